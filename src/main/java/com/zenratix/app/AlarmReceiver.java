/*
 * Routes three kinds of broadcast to ReminderEngine. System events and REARM rebuild the schedule.
 * Intents carrying both "id" and "act" apply a notification button. Intents with only "id" are
 * alarm fires. A fire with a negative attempt posts an advance warning; otherwise it posts the
 * dose notification and re-arms itself three minutes later with attempt + 1, so repeats chain
 * through this receiver until the dose is marked taken.
 */
package com.zenratix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles scheduled reminder alarms, notification actions and reschedule triggers. */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent it) {
        if (it == null) return;
        String act = it.getAction() == null ? "" : it.getAction();

        // boot / package update / time change -> recompute today's schedule
        if (Intent.ACTION_BOOT_COMPLETED.equals(act)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(act)
                || Intent.ACTION_TIME_CHANGED.equals(act)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(act)
                || ReminderEngine.ACTION_REARM.equals(act)) {
            ReminderEngine.ensureChannels(ctx);
            ReminderEngine.scheduleWindow(ctx);
            return;
        }

        // user actions from the notification
        String id = it.getStringExtra("id");
        String actAction = it.getStringExtra("act");
        if (actAction != null && id != null) {
            long now = System.currentTimeMillis();
            if ("taken".equals(actAction)) {
                ReminderEngine.markTaken(ctx, id);
                ReminderEngine.addAction(ctx, id, "taken", now);
                ReminderEngine.cancelNags(ctx, id);
            } else if ("skip".equals(actAction)) {
                // Marking a skip as taken makes later fires for this id stop at the isTaken check.
                ReminderEngine.markTaken(ctx, id); // stop the nag train
                ReminderEngine.addAction(ctx, id, "skipped", now);
                ReminderEngine.cancelNags(ctx, id);
            } else if ("snooze".equals(actAction)) {
                // With a 10-minute snooze, snoozeUntil is now + 600000 ms; this target time, not now,
                // is what addAction records.
                long snoozeUntil = now + ReminderEngine.snoozeMinutes(ctx) * 60000L;
                ReminderEngine.addAction(ctx, id, "snooze", snoozeUntil);
                ReminderEngine.cancelNags(ctx, id);
                // Attempt 0 restarts the repeat count from the snoozed time.
                ReminderEngine.setAlarm(ctx, snoozeUntil, id, 0);
            }
            ReminderEngine.cancelNotification(ctx, id);
            return;
        }

        // scheduled alarm fire (id present)
        if (id == null) return;
        if (ReminderEngine.TEST_ID.equals(id)) { ReminderEngine.notifyTest(ctx); return; }
        // Once taken, the chain stops here, because no further alarm is set.
        if (ReminderEngine.isTaken(ctx, id)) { ReminderEngine.cancelNotification(ctx, id); return; }

        int attempt = it.getIntExtra("attempt", 0);
        if (attempt < 0) {                       // advance warning
            ReminderEngine.notifyPre(ctx, id);
            return;
        }
        ReminderEngine.notifyDose(ctx, id, attempt);
        // Attempts 0 to 9 give ten notifications; nine 3-minute gaps make about 27 minutes, and
        // attempt 9 sets no alarm.
        if (attempt < ReminderEngine.NAG_MAX) {  // re-arm until taken/cancelled (~27 min)
            long next = System.currentTimeMillis() + ReminderEngine.NAG_MINUTES * 60_000L;
            ReminderEngine.setAlarm(ctx, next, id, attempt + 1);
        }
    }
}
