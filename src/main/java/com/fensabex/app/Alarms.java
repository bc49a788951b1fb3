/*
 * Follow-up alarms. set arms an alarm for a follow-up; at its time onReceive rings it: the chime
 * loops and RingActivity shows the follow-up, started directly where the app may start it and
 * always through a full-screen notification. stopRing and snooze end the ring; pushAction records
 * what happened to a lead (dismiss, missed) for the page, which drains the records with
 * takeActions. prefs is the app's one SharedPreferences file.
 */
package com.fensabex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alarms extends BroadcastReceiver {
    private static final String CHANNEL = "follow_up_v1";
    private static final long SNOOZE_MS = 10 * 60 * 1000L;
    /** How long one ring lasts at the most. */
    private static final long RING_MS = 60 * 1000L;
    /** The chime of the ringing alarm, so stopRing can end it. */
    private static final Chime chime = new Chime();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("fensabex", Context.MODE_PRIVATE);
    }

    static boolean canExact(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        return am != null && (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms());
    }

    private static PendingIntent pi(Context c, String id, String title, String body, String phone, int flags) {
        Intent i = new Intent(c, Alarms.class).setAction("com.fensabex.FOLLOW_UP." + id)
                .putExtra("id", id).putExtra("title", title).putExtra("body", body).putExtra("phone", phone);
        return PendingIntent.getBroadcast(c, id.hashCode(), i, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arms the follow-up id to ring at time (ms since the epoch), replacing an earlier one. */
    static void set(Context c, String id, long time, String title, String body, String phone) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = pi(c, id, title, body, phone, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            if (canExact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        }
    }

    static void cancel(Context c, String id) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        PendingIntent pi = pi(c, id, null, null, null, PendingIntent.FLAG_NO_CREATE);
        if (am != null && pi != null) { am.cancel(pi); pi.cancel(); }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Context c = context.getApplicationContext();
        String id = intent.getStringExtra("id");
        if (id == null) return;
        Intent ring = new Intent(c, RingActivity.class).putExtras(intent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        chime.start(c, RING_MS);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) {
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "Follow-up alarms", NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null); // the chime rings instead
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
            PendingIntent show = PendingIntent.getActivity(c, id.hashCode(), ring,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nm.notify(id.hashCode(), new Notification.Builder(c, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_call)
                    .setContentTitle("Follow-up: " + intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("body"))
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setFullScreenIntent(show, true)
                    .setContentIntent(show)
                    .setOngoing(true)
                    .build());
        }
        if (LeadSources.appVisible || Settings.canDrawOverlays(c)) {
            try { c.startActivity(ring); } catch (Exception ignored) { }
        }
    }

    static void stopRing(Context c, String id) {
        chime.stop();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(id.hashCode());
    }

    static void snooze(Context c, String id, String title, String body, String phone) {
        stopRing(c, id);
        set(c, id, System.currentTimeMillis() + SNOOZE_MS, title, body, phone);
    }

    /** Records what happened to a lead for the page, and tells the page when it is open. */
    static synchronized void pushAction(Context c, String action, String id, long time) {
        try {
            JSONArray list = new JSONArray(prefs(c).getString("actions", "[]"));
            list.put(new JSONObject().put("action", action).put("id", id).put("time", time));
            prefs(c).edit().putString("actions", list.toString()).apply();
        } catch (Exception ignored) { }
        MainActivity app = LeadSources.app;
        if (app != null) app.emit("window.onActions && window.onActions()");
    }

    /** The recorded actions as JSON array text, cleared once read. */
    static synchronized String takeActions(Context c) {
        String out = prefs(c).getString("actions", "[]");
        prefs(c).edit().remove("actions").apply();
        return out;
    }
}
