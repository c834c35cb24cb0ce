package com.zenratix.app;

import static com.zenratix.app.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity act;
    WebView web;
    MainActivity.Bridge bridge;
    long now = System.currentTimeMillis();

    @Before public void start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = page(act);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("ZenratixNative");
        allowNotifications();
    }

    @Test public void startShowsThePageWithTheBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        String page = new Scanner(act.getAssets().open("index.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("ZenratixNative"));
        assertNotNull(act.getSystemService(NotificationManager.class).getNotificationChannel(ReminderEngine.CH_LOUD));
        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
            .contains("android.permission.POST_NOTIFICATIONS"));
    }

    @Test public void syncArmsDosesPreAlertsAndRearm() {
        bridge.sync("{\"doses\":[" + dose("a", now + 60 * MIN, "A") + "," + dose("b", now + 120 * MIN, "B")
            + "],\"pre\":10}");
        assertEquals(now + 60 * MIN, alarm("a", 0).triggerAtTime);
        assertEquals(now + 120 * MIN, alarm("b", 0).triggerAtTime);
        assertEquals(now + 50 * MIN, alarm("a", -1).triggerAtTime);
        assertEquals(now + 110 * MIN, alarm("b", -1).triggerAtTime);
        assertNotNull(rearm());
    }

    @Test public void takeActionsHandsOverAndClearsTheQueuedButtons() throws Exception {
        bridge.sync("{\"doses\":[" + dose("a", now + MIN, "A") + "]}");
        fire(alarm("a", 0).operation);
        fire(posted(ReminderEngine.notifId("a")).actions[0].actionIntent);
        assertEquals("taken", new JSONArray(bridge.takeActions()).getJSONObject(0).getString("action"));
        assertEquals("[]", bridge.takeActions());
    }

    @Test public void tonesArePreviewedAndTheChosenToneGetsItsChannel() throws Exception {
        assertEquals(new JSONArray(Arrays.asList(ReminderEngine.TONES)).toString(), bridge.tones());
        for (String t : ReminderEngine.TONES) assertNotNull(act.getResources().openRawResourceFd(ReminderEngine.rawFor(t)));
        String bell = "android.resource://com.zenratix.app/" + R.raw.tone_bell;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bell), new ShadowMediaPlayer.MediaInfo(500, 0));
        final MediaPlayer[] played = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = player);
        bridge.playTone("bell");
        assertEquals(R.raw.tone_bell, shadowOf(played[0]).getSourceResId());
        assertTrue(played[0].isPlaying());

        bridge.sync("{\"doses\":[" + dose("a", now + MIN, "A") + "],\"tone\":\"bell\"}");
        NotificationChannel ch = act.getSystemService(NotificationManager.class).getNotificationChannel("tone_bell");
        assertEquals(bell, ch.getSound().toString());
        fire(alarm("a", 0).operation);
        assertEquals("tone_bell", posted(ReminderEngine.notifId("a")).getChannelId());
    }

    @Test public void testAlarmRingsAboutAMinuteLater() throws Exception {
        bridge.scheduleTestAlarm();
        ScheduledAlarm a = alarm(ReminderEngine.TEST_ID, 0);
        assertTrue(a.triggerAtTime - now >= MIN && a.triggerAtTime - now < 2 * MIN);
        assertNull(posted(5150));
        fire(a.operation);
        assertEquals("التنبيه التجريبي 🧪", posted(5150).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void testNotificationPostsAtOnce() {
        bridge.testNotification();
        assertEquals("التنبيه شغال ✅", posted(424242).extras.getString(Notification.EXTRA_TITLE));
    }
}
