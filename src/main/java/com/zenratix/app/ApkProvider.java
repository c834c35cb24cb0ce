/*
 * Hands update APKs from the cache's updates folder to other apps as read-only file descriptors,
 * looked up by the URI's last path segment. openFile is the only working operation: query and
 * insert return null, delete and update return 0, and getType always reports the APK MIME type.
 */
package com.zenratix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves cached update APKs from cache/updates to the installer as a
 * content:// URI, read-only.
 */
public class ApkProvider extends ContentProvider {
    static final String AUTHORITY = "com.zenratix.app.apkfile";

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Rejecting slashes and ".." keeps the resolved file inside the updates folder.
        if (name == null || name.indexOf('/') >= 0 || name.indexOf("..") >= 0) {
            throw new FileNotFoundException("bad name");
        }
        File f = new File(new File(getContext().getCacheDir(), "updates"), name);
        // A missing file surfaces to the caller as FileNotFoundException rather than an empty
        // descriptor.
        if (!f.exists()) throw new FileNotFoundException(name);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
