package com.zenratix.app;

import static com.zenratix.app.Jobs.app;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The update jobs against a server on this machine, where the build points UpdateChecker.URL. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    static final byte[] APK = "PK\3\4 update".getBytes(UTF_8);
    static final AtomicInteger checks = new AtomicInteger();
    static HttpServer server;
    static String base;
    static volatile int published;

    @BeforeClass public static void serve() throws Exception {
        URL url = new URL(UpdateChecker.URL);
        base = "http://127.0.0.1:" + url.getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), ex -> {
            checks.incrementAndGet();
            reply(ex, ("{\"versionCode\":" + published + ",\"versionName\":\"1.1\",\"apkUrl\":\"" + base
                + "/app.apk\",\"notes\":\"n\"}").getBytes(UTF_8));
        });
        server.createContext("/app.apk", ex -> reply(ex, APK));
        server.start();
    }

    @AfterClass public static void stop() { server.stop(0); }

    static void reply(HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = what.get();
            if (t != null) return t;
            Thread.sleep(20);
        }
        return null;
    }

    static WebView start() {
        Jobs.allowNotifications();
        return Jobs.page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test public void startOffersAStrictlyNewerBuildToThePage() throws Exception {
        published = 2;
        WebView web = start();
        String js = await(() -> shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(js.startsWith("window.__zenratixUpdate&&window.__zenratixUpdate({"));
        JSONObject u = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        assertEquals(2, u.getInt("versionCode"));
        assertEquals(base + "/app.apk", u.getString("apkUrl"));
    }

    @Test public void sameBuildOrACheckWithinADayOffersNothing() throws Exception {
        published = 1;
        int before = checks.get();
        WebView web = start();
        assertNotNull(await(() -> checks.get() > before ? true : null));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        published = 2;
        WebView again = start();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, checks.get());
        assertNull(shadowOf(again).getLastEvaluatedJavascript());
    }

    @Test public void installUpdateHandsTheInstallerAReadableContentUri() throws Exception {
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(start()).getJavascriptInterface("ZenratixNative");
        bridge.installUpdate(base + "/app.apk");
        Intent it = await(() -> shadowOf(app()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("application/vnd.android.package-archive", it.getType());
        assertEquals("content://com.zenratix.app.apkfile/update.apk", it.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, it.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertArrayEquals(APK, Files.readAllBytes(new File(app().getCacheDir(), "updates/update.apk").toPath()));
        try (InputStream in = app().getContentResolver().openInputStream(it.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        try {
            app().getContentResolver().openInputStream(Uri.parse("content://com.zenratix.app.apkfile/..%2Fupdates%2Fupdate.apk"));
            fail();
        } catch (FileNotFoundException expected) {}
    }
}
