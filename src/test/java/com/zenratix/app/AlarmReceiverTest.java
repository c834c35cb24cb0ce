package com.zenratix.app;

import static com.zenratix.app.Jobs.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    long now;

    @Before public void setUp() {
        allowNotifications();
        now = System.currentTimeMillis();
    }

    private void sync(String extra, String... doses) {
        ReminderEngine.sync(app(), "{\"doses\":[" + String.join(",", doses) + "]" + extra + "}");
    }

    private Notification ring(String id) throws Exception {
        fire(alarm(id, 0).operation);
        return posted(ReminderEngine.notifId(id));
    }

    @Test public void systemEventsAndRearmRebuildTheStoredSchedule() throws Exception {
        ReminderEngine.prefs(app()).edit().putString("sched", "{\"doses\":[" + dose("a", now + 60 * MIN, "A") + "]}").commit();
        for (String act : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            ReminderEngine.cancelAll(app());
            assertNull(alarm("a", 0));
            app().sendBroadcast(new Intent(act));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(act, now + 60 * MIN, alarm("a", 0).triggerAtTime);
        }
        ScheduledAlarm rearm = rearm();
        ReminderEngine.cancelAll(app());
        fire(rearm.operation);
        assertNotNull(alarm("a", 0));
    }

    @Test public void doseAlarmPostsThreeButtonsAndReRingsUpToAttemptNine() throws Exception {
        sync("", dose("a", now + MIN, "Aspirin"));
        Notification n = ring("a");
        assertEquals("Aspirin", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, n.actions.length);
        long next = alarm("a", 1).triggerAtTime - System.currentTimeMillis();
        assertTrue(next > 2 * MIN && next <= 3 * MIN);
        ReminderEngine.setAlarm(app(), now, "a", 9);
        fire(alarm("a", 9).operation);
        assertNull(alarm("a", 10));
    }

    @Test public void preAlertNamesTheMinutesAndTitle() throws Exception {
        sync(",\"pre\":15", dose("a", now + 60 * MIN, "Aspirin"));
        assertEquals(now + 45 * MIN, alarm("a", -1).triggerAtTime);
        fire(alarm("a", -1).operation);
        assertEquals("بعد 15 دقيقة: Aspirin",
            posted(ReminderEngine.notifId("a") + 7).extras.getString(Notification.EXTRA_TITLE));
        assertNull(posted(ReminderEngine.notifId("a")));
    }

    @Test public void takenAndSkipStopTheChain() throws Exception {
        sync("", dose("a", now + MIN, "A"), dose("b", now + MIN, "B"));
        String[] ids = {"a", "b"};
        String[] done = {"taken", "skipped"};
        for (int i = 0; i < 2; i++) {
            fire(ring(ids[i]).actions[i == 0 ? 0 : 2].actionIntent);
            assertTrue(ReminderEngine.isTaken(app(), ids[i]));
            assertNull(posted(ReminderEngine.notifId(ids[i])));
            assertNull(alarm(ids[i], 1));
            assertTrue(ReminderEngine.takeActions(app()).contains("\"action\":\"" + done[i] + "\""));
            fire(alarm(ids[i], 0).operation);
            assertNull(posted(ReminderEngine.notifId(ids[i])));
        }
    }

    @Test public void snoozeReRingsAfterTheSnoozeMinutes() throws Exception {
        sync(",\"snooze\":5", dose("a", now + MIN, "A"));
        fire(ring("a").actions[1].actionIntent);
        assertNull(alarm("a", 1));
        long in = alarm("a", 0).triggerAtTime - System.currentTimeMillis();
        assertTrue(in > 4 * MIN && in <= 5 * MIN);
        assertTrue(ReminderEngine.takeActions(app()).contains("\"action\":\"snooze\""));
        assertNotNull(ring("a"));
    }

    @Test public void windowTakesDosesFromSixtySecondsAgoToFortyEightHoursAhead() {
        long h48 = ReminderEngine.WINDOW_MS;
        sync(",\"taken\":[\"t\"]", dose("late", now - 3 * MIN / 2, "x"), dose("grace", now - MIN / 2, "x"),
            dose("edge", now + h48 - MIN, "x"), dose("far", now + h48 + MIN, "x"), dose("t", now + MIN, "x"));
        assertNull(alarm("late", 0));
        assertNotNull(alarm("grace", 0));
        assertNotNull(alarm("edge", 0));
        assertNull(alarm("far", 0));
        assertNull(alarm("t", 0));
    }

    @Test public void snoozeMinutesAreClamped() {
        int[][] cases = {{0, 10}, {-5, 10}, {5, 5}, {240, 180}};
        for (int[] c : cases) {
            ReminderEngine.prefs(app()).edit().putInt("snooze", c[0]).commit();
            assertEquals(c[1], ReminderEngine.snoozeMinutes(app()));
        }
    }

    @Test public void soundAndVibChooseTheChannel() throws Exception {
        String[][] cases = {{"true", "false", "tone_chime"}, {"false", "true", ReminderEngine.CH_VIB},
            {"false", "false", ReminderEngine.CH_SILENT}};
        for (String[] c : cases) {
            sync(",\"sound\":" + c[0] + ",\"vib\":" + c[1], dose("a", now + MIN, "A"));
            assertEquals(c[2], ring("a").getChannelId());
        }
    }
}
