/*
 * Keeps medication dose reminders armed over a rolling 48-hour window and posts their
 * notifications. sync stores the schedule JSON and settings in one SharedPreferences file and then
 * calls scheduleWindow. scheduleWindow cancels every alarm it remembered earlier and sets one
 * alarm per untaken dose, plus an optional earlier pre-alert. Request codes of armed alarms go
 * into the "codes" set so cancelAll can find them again, and a six-hourly repeating re-arm
 * broadcast lets the window roll forward. Alarms and notification buttons all broadcast to
 * AlarmReceiver with the dose id and an attempt or act extra. Taken ids and queued actions also
 * live in preferences so the app can read them back.
 */
package com.zenratix.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Core engine: maintains a rolling window of concrete future alarms, posts dose
 * notifications and remembers taken doses.
 *
 * Time is always computed from epoch millis, so it never depends on timezone id.
 */
public final class ReminderEngine {

    /**
     * Single preferences file that holds the schedule JSON, the settings, taken ids, armed request
     * codes and queued actions; every method reaches it through prefs.
     */
    static final String PREFS = "zenratix";
    /**
     * Fixed channel ids for the no-tone cases; CH_LOUD is also what toneChannel returns when it
     * cannot create or look up a per-tone channel.
     */
    static final String CH_LOUD = "dose_loud";
    static final String CH_VIB = "dose_vib";
    static final String CH_SILENT = "dose_silent";

    /**
     * Tone ids that rawFor knows; any other stored id still plays the chime sound.
     */
    static final String[] TONES = { "chime", "bell", "pulse", "arp", "strong", "soft" };

    /**
     * Calling equals on the literal keeps this null-safe: a null or unknown id falls through to
     * the chime resource.
     */
    static int rawFor(String tone) {
        if ("bell".equals(tone)) return R.raw.tone_bell;
        if ("pulse".equals(tone)) return R.raw.tone_pulse;
        if ("arp".equals(tone)) return R.raw.tone_arp;
        if ("strong".equals(tone)) return R.raw.tone_strong;
        if ("soft".equals(tone)) return R.raw.tone_soft;
        return R.raw.tone_chime;
    }

    /** Chosen tone id; defaults to chime. */
    static String toneId(Context ctx) {
        // optString in sync only defaults when the key is missing, so an empty "tone" can be
        // stored; it is normalised to chime here.
        String t = prefs(ctx).getString("tone", "chime");
        return (t == null || t.length() == 0) ? "chime" : t;
    }

    /**
     * Notification channel for the chosen tone. A channel's sound is IMMUTABLE once created,
     * so each tone gets its own channel id. Returns the legacy dose_loud id on pre-O.
     */
    static String toneChannel(Context ctx) {
        String tone = toneId(ctx);
        // The channel id embeds the tone id, e.g. "bell" gives "tone_bell", so switching tones
        // creates a new channel instead of editing an old one; earlier tone channels stay
        // registered.
        String id = "tone_" + tone;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return CH_LOUD;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return CH_LOUD;
        // The channel is built only when the id is not registered yet; later calls just return the
        // id, so an existing channel's sound is never touched.
        if (nm.getNotificationChannel(id) == null) {
            NotificationChannel ch = new NotificationChannel(id, "نغمة التذكير", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("صوت التذكير اللي اخترته من إعدادات دواي");
            // The sound URI addresses the raw resource by its numeric id inside this package;
            // audio attributes are left null.
            ch.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + rawFor(tone)), null);
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 400, 220, 400});
            ch.setShowBadge(true);
            nm.createNotificationChannel(ch);
        }
        return id;
    }

    /** Preview a tone immediately, independent of any notification channel. */
    static void playTone(Context ctx, String tone) {
        // Any failure while creating or starting the player is swallowed, so a preview never
        // throws to the caller.
        try {
            MediaPlayer mp = MediaPlayer.create(ctx, rawFor(tone));
            // create returns null when the resource cannot be prepared, and nothing plays then.
            if (mp == null) return;
            // The player releases itself when playback ends; no reference is kept, so a preview
            // cannot be stopped early from here.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) {
                    try { p.release(); } catch (Exception e) {}
                }
            });
            mp.start();
        } catch (Exception ignored) {}
    }
    /**
     * cancelAll and cancelNags rebuild intents with ACTION_DOSE so that they match the
     * PendingIntents created in setAlarm.
     */
    static final String ACTION_DOSE = "com.zenratix.app.DOSE";
    static final String ACTION_REARM = "com.zenratix.app.REARM";
    /**
     * Reserved id for test alarms: doseInfo returns fixed text for it, and setAlarm never records
     * its code, so cancelAll leaves a pending test alarm alone.
     */
    static final String TEST_ID = "__test__";

    /**
     * Re-arming every 6h while scheduling 48h ahead leaves roughly 42h of doses still armed when
     * each refresh comes due.
     */
    static final long REFRESH_MS = 6L * 60L * 60L * 1000L;   // re-arm every 6h
    static final long WINDOW_MS = 48L * 60L * 60L * 1000L;   // schedule 48h ahead
    /**
     * Fixed request code, so only one re-arm PendingIntent ever exists and each scheduleRearm call
     * replaces it.
     */
    static final int REARM_CODE = 990011;

    // Re-ring interval and max re-rings per dose.
    static final int NAG_MINUTES = 3;
    /**
     * cancelNags walks attempts 1 through NAG_MAX + 1, which is ten request codes with the value
     * 9.
     */
    static final int NAG_MAX = 9;

    /**
     * Holder of static helpers only; it is never instantiated.
     */
    private ReminderEngine() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Called before every post. Re-creating a channel that already exists keeps that channel's
     * sound and vibration, so calling this repeatedly is harmless.
     */
    static void ensureChannels(Context ctx) {
        // Channels do not exist before O; the legacy builders in the notify methods set priority,
        // sound and vibration themselves.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel loud = new NotificationChannel(
            CH_LOUD, "تذكير الجرعات", NotificationManager.IMPORTANCE_HIGH);
        loud.setDescription("تنبيه في معاد كل جرعة، بصوت واهتزاز");
        loud.enableVibration(true);
        loud.setVibrationPattern(new long[]{0, 400, 220, 400});
        loud.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
        loud.setShowBadge(true);
        nm.createNotificationChannel(loud);

        NotificationChannel vib = new NotificationChannel(
            CH_VIB, "تذكير بهزّة", NotificationManager.IMPORTANCE_HIGH);
        vib.setDescription("تنبيه في معاد الجرعة، من غير صوت");
        vib.setSound(null, null);
        vib.enableVibration(true);
        vib.setVibrationPattern(new long[]{0, 400, 220, 400});
        nm.createNotificationChannel(vib);

        NotificationChannel silent = new NotificationChannel(
            CH_SILENT, "تذكير صامت", NotificationManager.IMPORTANCE_DEFAULT);
        silent.setDescription("تنبيه في معاد الجرعة، من غير صوت ولا اهتزاز");
        silent.setSound(null, null);
        silent.enableVibration(false);
        nm.createNotificationChannel(silent);

        // the user's chosen reminder tone (own channel on O+)
        toneChannel(ctx);
    }

    /** The REAL channel to post on, per the saved sound/vib switches */
    static String channelFor(Context ctx) {
        // Sound wins over vibration. With sound on and vib off, the tone channel is still returned
        // and it vibrates, because its vibration is always enabled.
        SharedPreferences p = prefs(ctx);
        boolean sound = p.getBoolean("sound", true);
        boolean vib = p.getBoolean("vib", true);
        if (sound) return toneChannel(ctx);          // plays the chosen tone (+ its vibe)
        if (vib) return CH_VIB;                      // haptic only
        return CH_SILENT;                            // silent, still a banner
    }

    /** Store schedule + preferences, (re)build the rolling window */
    static void sync(Context ctx, String json) {
        // A null string is ignored. Malformed JSON throws before anything is written, so the
        // previously stored settings stay in place.
        if (json == null) return;
        try {
            JSONObject o = new JSONObject(json);
            SharedPreferences p = prefs(ctx);
            // The raw JSON is kept as-is so scheduleWindow and doseInfo can reparse it. Missing
            // keys default to snooze 10, sound and vib on, pre 0 and tone chime.
            p.edit().putString("sched", json)
                    .putInt("snooze", o.optInt("snooze", 10))
                    .putBoolean("sound", o.optBoolean("sound", true))
                    .putBoolean("vib", o.optBoolean("vib", true))
                    .putInt("pre", o.optInt("pre", 0))
                    .putString("tone", o.optString("tone", "chime"))
                    .apply();

            // merge the synced taken ids into native storage
            JSONArray taken = o.optJSONArray("taken");
            if (taken != null) {
                // The set returned by getStringSet must not be modified, so a copy is edited. The
                // merge only adds, so an id dropped from the synced list stays taken here.
                Set<String> set = new HashSet<>(p.getStringSet("taken", new HashSet<>()));
                for (int i = 0; i < taken.length(); i++) {
                    String id = taken.optString(i, "");
                    if (id.length() > 0) set.add(id);
                }
                p.edit().putStringSet("taken", set).apply();
            }
            ensureChannels(ctx);  // creates the tone channel if the chosen sound changed
            // apply updates the in-memory preferences at once, so scheduleWindow already reads the
            // values just written.
            scheduleWindow(ctx);
        } catch (Exception ignored) {}
    }

    /** Cancel everything, then set an exact alarm for each upcoming dose in the window */
    static void scheduleWindow(Context ctx) {
        // Previously remembered alarms are cancelled first, so a dose that was removed or moved
        // never keeps its old alarm.
        cancelAll(ctx);
        SharedPreferences p = prefs(ctx);
        // now is read once, so every dose in this pass is judged against the same instant.
        long now = System.currentTimeMillis();
        try {
            String json = p.getString("sched", "");
            if (json != null && json.length() > 0) {
                JSONObject o = new JSONObject(json);
                JSONArray doses = o.optJSONArray("doses");
                if (doses != null) {
                    int pre = p.getInt("pre", 0);
                    for (int i = 0; i < doses.length(); i++) {
                        JSONObject d = doses.optJSONObject(i);
                        if (d == null) continue;
                        // A dose without "at" reads as 0, which always falls before the grace
                        // window, so it is skipped.
                        long at = d.optLong("at", 0);
                        String id = d.optString("id", "");
                        if (id.length() == 0) continue;
                        // 60s grace: a dose that has only just passed still gets scheduled
                        if (at < now - 60_000L || at > now + WINDOW_MS) continue;
                        // Taken doses are never re-armed; this is the only way markTaken keeps a
                        // dose from ringing on later passes.
                        if (isTaken(ctx, id)) continue;
                        // Attempt 0 is the dose alarm itself. A time already inside the 60s grace
                        // fires as soon as AlarmManager allows.
                        setAlarm(ctx, at, id, 0);
                        if (pre > 0) {
                            // pre is in minutes: pre 15 with a dose at T gives T - 900,000 ms. It
                            // is armed as attempt -1, so its request code differs from the dose
                            // alarm, and it is skipped when already past.
                            long preAt = at - pre * 60000L;
                            if (preAt > now) setAlarm(ctx, preAt, id, -1);
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // This runs even when the schedule was empty or failed to parse, so the periodic refresh
        // is always kept armed.
        scheduleRearm(ctx);
    }

    private static void scheduleRearm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent it = new Intent(ctx, AlarmReceiver.class);
        it.setAction(ACTION_REARM);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, REARM_CODE, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // The inexact repeat lets the system batch the refresh; the first run comes REFRESH_MS
            // after now. The same PendingIntent means each call replaces the previous repeat.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + REFRESH_MS, REFRESH_MS, pi);
        } catch (Exception ignored) {}
    }

    /**
     * Builds the request code from the id and attempt, e.g. id "a1" attempt 0 hashes "a1#0", so
     * the dose, pre-alert and each re-ring of one id get their own PendingIntent.
     */
    static int codeFor(String id, int attempt) {
        return (id + "#" + attempt).hashCode();
    }

    static void setAlarm(Context ctx, long at, String id, int attempt) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Intent it = new Intent(ctx, AlarmReceiver.class);
        it.setAction(ACTION_DOSE);
        it.putExtra("id", id);
        it.putExtra("attempt", attempt);
        // Extras don't take part in PendingIntent matching, so a second call with the same id and
        // attempt updates and replaces the earlier alarm instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, codeFor(id, attempt), it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            try {
                // On API 31+ without exact-alarm permission, this falls back to an inexact alarm
                // that still fires in idle, rather than failing.
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                }
            } catch (SecurityException se) {
                // The permission can be revoked between the check and the call, and the resulting
                // SecurityException lands here.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception ignored) {}
        // The code is recorded even if arming failed above; cancelling a PendingIntent that has no
        // alarm is a no-op.
        if (!TEST_ID.equals(id)) rememberCode(ctx, codeFor(id, attempt));
    }

    private static void rememberCode(Context ctx, int code) {
        SharedPreferences p = prefs(ctx);
        // The set is copied before editing, for the same reason as in sync.
        Set<String> s = new HashSet<>(p.getStringSet("codes", new HashSet<>()));
        s.add(String.valueOf(code));
        p.edit().putStringSet("codes", s).apply();
    }

    static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences p = prefs(ctx);
        Set<String> codes = new HashSet<>(p.getStringSet("codes", new HashSet<>()));
        if (am != null) {
            for (String cs : codes) {
                try {
                    // A stored code that fails to parse only skips that entry, because the catch
                    // is inside the loop.
                    int code = Integer.parseInt(cs);
                    // The intent is rebuilt without extras; matching uses action, component and
                    // request code, so it resolves to the PendingIntent created by setAlarm.
                    Intent it = new Intent(ctx, AlarmReceiver.class);
                    it.setAction(ACTION_DOSE);
                    PendingIntent pi = PendingIntent.getBroadcast(ctx, code, it,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    am.cancel(pi);
                    // Cancelling the PendingIntent itself as well invalidates it, besides removing
                    // the alarm.
                    pi.cancel();
                } catch (Exception ignored) {}
            }
        }
        // The record is cleared even when AlarmManager was unavailable, so codes are only ever
        // cancelled once from here.
        p.edit().putStringSet("codes", new HashSet<>()).apply();
    }

    /** Cancel only one dose's re-ring alarms */
    static void cancelNags(Context ctx, String id) {
        // Only re-ring attempts 1..NAG_MAX+1 are cancelled, while attempt 0 and the -1 pre-alert
        // stay. These codes also stay in the "codes" set for cancelAll.
        for (int a = 1; a <= NAG_MAX + 1; a++) {
            // If AlarmManager is unavailable, this returns on the first pass without cancelling
            // anything.
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent it = new Intent(ctx, AlarmReceiver.class);
            it.setAction(ACTION_DOSE);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, codeFor(id, a), it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
            pi.cancel();
        }
    }

    // ---------------- taken / queued actions ----------------

    static boolean isTaken(Context ctx, String id) {
        // This is read-only, so the returned set needs no copy.
        return prefs(ctx).getStringSet("taken", new HashSet<>()).contains(id);
    }

    /**
     * Existing alarms for this id are not cancelled here; the id is only filtered out on the next
     * scheduleWindow pass.
     */
    static void markTaken(Context ctx, String id) {
        SharedPreferences p = prefs(ctx);
        Set<String> s = new HashSet<>(p.getStringSet("taken", new HashSet<>()));
        s.add(id);
        p.edit().putStringSet("taken", s).apply();
    }

    /** Queue an action so the app can apply it on next open */
    static void addAction(Context ctx, String id, String action, long at) {
        // Actions are appended to a JSON array string. If the stored value cannot be parsed or
        // written, the exception is swallowed and this action is not queued.
        SharedPreferences p = prefs(ctx);
        try {
            JSONArray a = new JSONArray(p.getString("actions", "[]"));
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("action", action);
            o.put("at", at);
            a.put(o);
            p.edit().putString("actions", a.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Read-and-clear: the queued array is returned and the store is reset to "[]", so each call
     * hands out what has accumulated since the last one.
     */
    static String takeActions(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String s = p.getString("actions", "[]");
        p.edit().putString("actions", "[]").apply();
        return s != null ? s : "[]";
    }

    static int snoozeMinutes(Context ctx) {
        // Example: stored 0 or -5 gives 10, 240 is capped to 180, and 5 stays 5.
        int m = prefs(ctx).getInt("snooze", 10);
        if (m < 1) m = 10;                            // unset/invalid -> default 10
        return Math.min(180, m);
    }

    /** {title, body} of a dose from the last synced schedule */
    static String[] doseInfo(Context ctx, String id) {
        // The test alarm has no schedule entry, so it gets fixed text instead.
        if (TEST_ID.equals(id)) {
            return new String[]{"التنبيه التجريبي 🧪", "لو التنبيه ده وصلك والموبايل مقفول، يبقى المنبه شغال تمام."};
        }
        try {
            // When nothing has been synced, "{}" has no doses array and the generic fallback text
            // below is used.
            JSONObject o = new JSONObject(prefs(ctx).getString("sched", "{}"));
            JSONArray doses = o.optJSONArray("doses");
            if (doses != null) {
                for (int i = 0; i < doses.length(); i++) {
                    JSONObject d = doses.optJSONObject(i);
                    if (d != null && id.equals(d.optString("id", ""))) {
                        // The first entry with a matching id wins. A missing title gets the
                        // generic text, and a missing body becomes empty.
                        return new String[]{ d.optString("title", "وقت دواك"), d.optString("body", "") };
                    }
                }
            }
        } catch (Exception ignored) {}
        return new String[]{"وقت دواك", ""};
    }

    // ---------------- dose notifications ----------------

    static boolean notificationsOn(Context ctx) {
        // From API 33, posting needs the runtime permission; without it, every dose post is
        // skipped.
        if (Build.VERSION.SDK_INT >= 33
                && ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        // This covers the app-wide switch only; a single blocked channel is not detected here.
        if (Build.VERSION.SDK_INT >= 24) return nm.areNotificationsEnabled();
        return true;
    }

    /**
     * Clearing the sign bit keeps the id non-negative, e.g. a hashCode of -5 becomes 2147483643. A
     * null id maps to 0.
     */
    static int notifId(String id) { return (id == null ? 0 : id.hashCode()) & 0x7fffffff; }

    static PendingIntent actionPi(Context ctx, String id, String act, int code) {
        // PendingIntent identity is action+extras: keep ONE action per PI so each
        // button really does its own thing (taken / snooze / skip)
        Intent it = new Intent(ctx, AlarmReceiver.class);
        // Each button gets its own action string, e.g. "snooze" becomes "...ACTION_SNOOZE".
        it.setAction("com.zenratix.app.ACTION_" + act.toUpperCase());
        it.putExtra("id", id);
        it.putExtra("act", act);
        // Request code is the hash of "id@act" plus 1, 2 or 3, and the action string already
        // differs, so the three buttons never share a PendingIntent.
        return PendingIntent.getBroadcast(ctx, (id + "@" + act).hashCode() + code, it,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void notifyDose(Context ctx, String id, int attempt) {
        // When notifications are off, this returns silently; the alarm that triggered the call has
        // already fired.
        if (!notificationsOn(ctx)) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels must exist before channelFor's id is handed to the builder.
        ensureChannels(ctx);
        String[] info = doseInfo(ctx, id);

        // tapping the notification body just opens the app
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The content intent reuses notifId, so every dose opens the same activity and
        // FLAG_UPDATE_CURRENT only refreshes it.
        PendingIntent openPi = PendingIntent.getActivity(ctx, notifId(id), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // On O+ sound and vibration come only from the channel channelFor picks, so no
            // defaults are set on this builder.
            b = new Notification.Builder(ctx, channelFor(ctx));
        } else {
            // legacy path: use the channel-less builder and reproduce the channel behaviour
            // explicitly (sound / vibration driven by the saved toggles)
            b = new Notification.Builder(ctx);
            b.setPriority(Notification.PRIORITY_HIGH);
            boolean s = prefs(ctx).getBoolean("sound", true);
            boolean v = prefs(ctx).getBoolean("vib", true);
            if (s) b.setDefaults(Notification.DEFAULT_SOUND);
            if (v) b.setVibrate(new long[]{0, 400, 220, 400});
        }
        b.setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(info[0])
            .setContentText(info[1])
            .setStyle(new Notification.BigTextStyle().bigText(info[1]))
            .setContentIntent(openPi)
            .setOngoing(true)          // stays until acted on — no random dismiss
            .setAutoCancel(false)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            // 3 quick actions: taken / snooze / skip
            .addAction(action(ctx, "خدت ✅", actionPi(ctx, id, "taken", 1)))
            .addAction(action(ctx, "أجّل", actionPi(ctx, id, "snooze", 2)))
            .addAction(action(ctx, "فوّت", actionPi(ctx, id, "skip", 3)));
        // The accent colour is applied only on pre-26 devices.
        if (Build.VERSION.SDK_INT < 26) b.setColor(0xFF7C3AED);
        // The post is keyed by notifId(id), so a re-ring for the same dose replaces the visible
        // notification instead of stacking another one.
        try { nm.notify(notifId(id), b.build()); } catch (Exception ignored) {}
    }

    /**
     * All three buttons reuse the small status icon.
     */
    private static Notification.Action action(Context ctx, String title, PendingIntent pi) {
        return new Notification.Action.Builder(
            Icon.createWithResource(ctx, R.drawable.ic_stat), title, pi).build();
    }

    /**
     * Only the main dose notification is removed; a pre-alert posted at notifId(id) + 7 stays.
     */
    static void cancelNotification(Context ctx, String id) {
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(notifId(id));
    }

    /**
     * Schedule a test alarm: rings ~60s from now through the same alarm path as real doses.
     */
    static void scheduleTestAlarm(Context ctx) {
        // This uses attempt 0 and TEST_ID, so it rings through the normal dose path but is never
        // recorded for cancelAll.
        setAlarm(ctx, System.currentTimeMillis() + 60_000L, TEST_ID, 0);
    }

    static void notifyTest(Context ctx) {
        // Unlike the dose paths, this posts without the notificationsOn check, and a failed notify
        // is swallowed.
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannels(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code and notification id, so a repeated test replaces the previous test
        // notification.
        PendingIntent openPi = PendingIntent.getActivity(ctx, 5150, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(ctx, channelFor(ctx));
        } else {
            // legacy path: use the channel-less builder and reproduce the channel behaviour
            // explicitly (sound / vibration driven by the saved toggles)
            b = new Notification.Builder(ctx);
            b.setPriority(Notification.PRIORITY_HIGH);
            boolean s = prefs(ctx).getBoolean("sound", true);
            boolean v = prefs(ctx).getBoolean("vib", true);
            if (s) b.setDefaults(Notification.DEFAULT_SOUND);
            if (v) b.setVibrate(new long[]{0, 400, 220, 400});
        }
        b.setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("التنبيه التجريبي 🧪")
            .setContentText("لو التنبيه ده وصلك والموبايل مقفول، يبقى المنبه شغال تمام.")
            .setStyle(new Notification.BigTextStyle()
                .bigText("لو التنبيه ده وصلك والموبايل مقفول، يبقى المنبه شغال تمام. مفيش دواء اتسجل، ده اختبار بس."))
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        try { nm.notify(5150, b.build()); } catch (Exception ignored) {}
    }

    /** Pre-dose alert: a reminder N minutes before the dose */
    static void notifyPre(Context ctx, String id) {
        if (!notificationsOn(ctx)) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannels(ctx);
        // pre is read again when the alert fires, so setting it to 0 after arming suppresses an
        // alert that is already scheduled.
        int mins = prefs(ctx).getInt("pre", 0);
        if (mins <= 0) return;
        String[] info = doseInfo(ctx, id);
        // The heading is built from the current minutes setting and prefixed to the dose title.
        String head = "بعد " + mins + " دقيقة";
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // distinct code so the pre-alert doesn't overwrite the real dose notification
        PendingIntent openPi = PendingIntent.getActivity(ctx, notifId(id) + 7, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(ctx, channelFor(ctx));
        } else {
            b = new Notification.Builder(ctx);
            // On legacy devices the pre-alert uses default priority, no sound and only a short
            // buzz when vib is on.
            b.setPriority(Notification.PRIORITY_DEFAULT);
            if (prefs(ctx).getBoolean("vib", true)) b.setVibrate(new long[]{0, 200});
        }
        b.setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(head + ": " + info[0])
            .setContentText(info[1])
            .setStyle(new Notification.BigTextStyle().bigText(info[1]))
            .setContentIntent(openPi)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        // The +7 offset keeps this alert from replacing the dose notification posted under
        // notifId(id).
        try { nm.notify(notifId(id) + 7, b.build()); } catch (Exception ignored) {}
    }

    static void testNotification(Context ctx) {
        // Posts immediately without any alarm, using the same channel choice as a real dose.
        if (!notificationsOn(ctx)) return;
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannels(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPi = PendingIntent.getActivity(ctx, 424242, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(ctx, channelFor(ctx));
        } else {
            // legacy path: use the channel-less builder and reproduce the channel behaviour
            // explicitly (sound / vibration driven by the saved toggles)
            b = new Notification.Builder(ctx);
            b.setPriority(Notification.PRIORITY_HIGH);
            boolean s = prefs(ctx).getBoolean("sound", true);
            boolean v = prefs(ctx).getBoolean("vib", true);
            if (s) b.setDefaults(Notification.DEFAULT_SOUND);
            if (v) b.setVibrate(new long[]{0, 400, 220, 400});
        }
        b.setSmallIcon(R.drawable.ic_stat)
         .setContentTitle("التنبيه شغال ✅")
         .setContentText("كده بالظبط هيوصلك تنبيه في معاد الدوا، حتى لو التطبيق مقفول.")
         .setContentIntent(openPi)
         .setAutoCancel(true)
         .setCategory(Notification.CATEGORY_REMINDER);
        // A fixed id, so repeated checks replace one another rather than piling up.
        try { nm.notify(424242, b.build()); } catch (Exception ignored) {}
    }
}
