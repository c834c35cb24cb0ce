/*
 * Records a check time in the "zenratix" preferences, then fetches and parses the version manifest on
 * a background daemon thread. fetch returns the body or null; the worker compares the manifest's
 * versionCode with the installed one. When it is newer, the worker builds a JSON payload and posts
 * a JavaScript call to the WebView on the main looper. The only state shared between calls is the
 * upd_at timestamp.
 */
package com.zenratix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Silently checks the published version manifest at most once every 24 h and,
// only when a STRICTLY newer build exists, tells the web layer. All failures
// are swallowed: no connection or a bad response means no update is reported.
public final class UpdateChecker {
    static final String URL = System.getProperty("zenratix.update.url", "https://apps.example/app/zenratix-version.json");
    private static final long EVERY = 24L * 60 * 60 * 1000;   // 24 h

    private UpdateChecker() {}

    static void maybeCheck(final MainActivity act, final WebView web) {
        SharedPreferences sp = act.getSharedPreferences("zenratix", Context.MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        // If the clock was set back, the difference is negative and checks stay skipped until the
        // clock passes the stored time plus 24 h.
        if (now - sp.getLong("upd_at", 0) < EVERY) return;           // checked < 24h ago
        // The time is saved before the fetch, so a failed or offline attempt still waits a full
        // day before retrying.
        sp.edit().putLong("upd_at", now).apply();

        Thread th = new Thread(new Runnable() { public void run() {
            String json = fetch();
            if (json == null) return;                                 // fail silently
            try {
                JSONObject j = new JSONObject(json);
                int latest = j.optInt("versionCode", 0);
                final String apk = j.optString("apkUrl", "");
                // A missing versionCode becomes 0 and a missing apkUrl becomes empty; either one
                // ends the check.
                if (latest <= 0 || apk.length() == 0) return;
                int current = 0;
                // If the package lookup throws, current stays 0, so any positive manifest version
                // counts as newer.
                try { current = act.getPackageManager()
                        .getPackageInfo(act.getPackageName(), 0).versionCode; }
                catch (Exception ig) {}
                if (latest <= current) return;                        // up to date
                JSONObject out = new JSONObject();
                out.put("versionCode", latest);
                out.put("versionName", j.optString("versionName", ""));
                out.put("apkUrl", apk);
                out.put("notes", j.optString("notes", ""));
                // The && guard makes this a no-op when the page has not defined __zenratixUpdate. The
                // payload is embedded as a JavaScript object literal.
                final String js = "window.__zenratixUpdate&&window.__zenratixUpdate(" + out.toString() + ")";
                // evaluateJavascript is called from the main thread, so the result is posted
                // there.
                new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                    try { web.evaluateJavascript(js, null); } catch (Throwable ig) {}
                }});
            } catch (Throwable ig) { /* malformed → no update detected */ }
        }});
        th.setDaemon(true);
        th.start();
    }

    // GET the manifest. null on ANY failure (timeout/offline/HTTP error) — the
    // silent no-update path.
    private static String fetch() {
        HttpURLConnection c = null;
        try {
            // Cache-buster: a query string forces a fresh copy of the manifest.
            c = (HttpURLConnection) new URL(URL + "?t=" + System.currentTimeMillis()).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setRequestMethod("GET");
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Cache-Control", "no-cache");
            // Returning here still runs the finally block, which disconnects.
            if (c.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            String ln;
            while ((ln = r.readLine()) != null) sb.append(ln);
            r.close();
            return sb.toString();
        } catch (Throwable e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
