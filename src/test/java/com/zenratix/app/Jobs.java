package com.zenratix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What the tests share: the app, its armed alarms and posted notifications, a fired intent. */
final class Jobs {
    static final long MIN = 60_000L;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void allowNotifications() { shadowOf(app()).grantPermissions("android.permission.POST_NOTIFICATIONS"); }

    static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The armed alarm for a dose id and attempt, or null. */
    static ScheduledAlarm alarm(String id, int attempt) {
        for (ScheduledAlarm a : alarms()) {
            Intent it = shadowOf(a.operation).getSavedIntent();
            if (id.equals(it.getStringExtra("id")) && it.getIntExtra("attempt", 0) == attempt
                    && !shadowOf(a.operation).isCanceled()) return a;
        }
        return null;
    }

    /** The six-hourly REARM alarm, or null. */
    static ScheduledAlarm rearm() {
        for (ScheduledAlarm a : alarms()) if (a.interval == ReminderEngine.REFRESH_MS) return a;
        return null;
    }

    /** The WebView that a started MainActivity shows. */
    static WebView page(Activity act) {
        return (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Notification posted(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Sends a PendingIntent as AlarmManager or the notification shade would, and delivers it. */
    static void fire(PendingIntent pi) throws PendingIntent.CanceledException {
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dose(String id, long at, String title) {
        return "{\"id\":\"" + id + "\",\"at\":" + at + ",\"title\":\"" + title + "\",\"body\":\"b\"}";
    }
}
