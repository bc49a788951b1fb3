/*
 * Shows who is calling when an incoming number matches a lead in a JSON snapshot stored in app
 * files, and reports a missed call when such a call ends unanswered. save writes the snapshot that
 * find reads. onReceive runs a small state machine over phone-state broadcasts, keeping the
 * matched lead and an answered flag in static fields between the RINGING, OFFHOOK and IDLE
 * broadcasts. On RINGING it shows the overlay card, or the live-call notification when the card
 * cannot be shown. On IDLE, hide tears both down, and if no OFFHOOK came in between, the miss is
 * logged and a per-lead missed-call notification is posted.
 */
package com.fensabex.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Incoming-call watcher. On RINGING we look the number up in a local snapshot;
 * if it matches a lead we show a floating caller-ID card with the name, status,
 * city and the agent's last note, or a "<name> is calling" notification when
 * the overlay can't be shown.
 *
 * A lead's call that goes back to IDLE without being answered is recorded as
 * missed and raises a notification to open the lead or call back.
 */
public class CallerId extends BroadcastReceiver {

    /**
     * Channel for the live-call notification; notify creates it on first use with sound and
     * vibration off.
     */
    private static final String CHANNEL = "caller_id_v1";
    /**
     * Serves as both the live-call notification id and its PendingIntent request code; hide
     * cancels it, and missed-call ids start at 7400, so they never collide with it.
     */
    private static final int NOTIF_ID = 7301;
    /**
     * Resolved under getFilesDir and shared by save and find.
     */
    private static final String FILE = "caller_directory.json";

    /**
     * Channel for missed-call alerts, created by notifyMissed at high importance.
     */
    private static final String MISSED_CHANNEL = "missed_lead_v1";

    /**
     * Cleared on a matched RINGING and set on any OFFHOOK; IDLE reads it only when a lead was
     * ringing, so OFFHOOK for calls that matched nothing has no effect.
     */
    private static boolean answered;
    /** The lead that was ringing — kept so IDLE can tell a missed call from one we took. */
    private static JSONObject ringing;

    /** Replace the on-disk snapshot. */
    static synchronized void save(Context ctx, String json) {
        // FileOutputStream truncates, so each save replaces the whole snapshot; the method shares
        // the class lock with find, so a lookup in this process never reads a half-written file.
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), FILE))) {
            // Precondition: json must be an array of lead objects whose "p" already holds the
            // number in last9 form, because find compares against "p" verbatim.
            out.write(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Worst case the receiver finds nothing and stays quiet.
        }
    }

    /** Match the LAST 9 digits so "+91 98765 43210" == "9876543210". */
    static synchronized JSONObject find(Context ctx, String number) {
        // Example: "+91 98765 43210" and "9876543210" both reduce to "876543210".
        String key = last9(number);
        // A 5-digit short code, for example, yields a 5-character key and never matches.
        if (key.length() < 7) return null; // too short to match reliably
        File f = new File(ctx.getFilesDir(), FILE);
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized to the whole file; the loop keeps reading until it is full or
            // the stream ends, and only the bytes actually read are decoded.
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) break;
                off += n;
            }
            // Any read or parse failure lands in the catch and yields null, so a corrupt snapshot
            // behaves like an empty one.
            JSONArray arr = new JSONArray(new String(buf, 0, off, StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject l = arr.getJSONObject(i);
                // First match wins, so a duplicate "p" later in the array is never returned;
                // optString gives "" for a missing "p", which never equals a key of 7 or more
                // digits.
                if (key.equals(l.optString("p"))) return l;
            }
        } catch (Exception ignored) {}
        return null;
    }

    static String last9(String s) {
        // Strips every non-digit; null becomes "".
        String d = s == null ? "" : s.replaceAll("\\D", "");
        // Keeps at most the last 9 digits, e.g. 12 digits "919876543210" become "876543210";
        // shorter input is returned whole.
        return d.length() > 9 ? d.substring(d.length() - 9) : d;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        Context app = ctx.getApplicationContext();
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // With no number there is nothing to match, so the call is ignored.
            if (number == null || number.isEmpty()) return;
            JSONObject lead = find(app, number);
            if (lead == null) return;
            // Stored before any UI is shown so the IDLE branch can tell this call ended; answered
            // is reset so an earlier call cannot mark this one as taken.
            ringing = lead;
            answered = false;
            // Prefer the floating card (it looks like a caller-ID screen); fall
            // back to a notification when the overlay permission isn't granted
            // or the window can't be attached.
            if (Overlays.allowed(app)) showCard(app, lead);
            else notify(app, lead);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // Set for any off-hook, incoming or outgoing; it matters only while ringing holds a
            // lead.
            answered = true;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // Runs first on every IDLE: it removes the card and cancels the live-call
            // notification, whichever one was shown.
            hide(app);
            JSONObject lead = ringing;
            // Cleared before reporting so a repeated IDLE broadcast cannot log the same miss
            // twice.
            ringing = null;
            // A lead rang, but we never picked up: a miss.
            if (lead != null && !answered) {
                // Record the miss so the app can re-rank this lead.
                Alarms.pushAction(app, "missed", lead.optString("id"), System.currentTimeMillis());
                // Uses its own channel and ids, so a later hide does not cancel it.
                notifyMissed(app, lead);
            }
        }
    }

    /** A lead that called and we missed: one tap to open their record, one to call back. */
    private static void notifyMissed(Context ctx, JSONObject lead) {
        // From API 33, posting needs the runtime POST_NOTIFICATIONS grant; without it the miss is
        // still pushed but no alert appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Created only when absent, so the name and importance set here apply only the first time.
        if (nm.getNotificationChannel(MISSED_CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(MISSED_CHANNEL, "Missed calls from leads", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("When a lead calls and you miss it");
            nm.createNotificationChannel(ch);
        }
        String id = lead.optString("id");
        // The low 12 bits of the id's hash give 0–4095, so reqBase runs from 7400 to 11495; a hash
        // ending in 0x345 (837) gives 8237 for open and 8238 for call back. Two leads whose hashes
        // share those bits replace each other's alert.
        int reqBase = (id.hashCode() & 0xFFF) + 7400; // stable-ish per lead, clear of the live-call id
        Intent open = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("lc_action", "open")
            .putExtra("lc_id", id);
        // Same target and flags as open, differing only in the lc_action extra, so the separate
        // request code below is what keeps the two PendingIntents distinct.
        Intent call = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("lc_action", "call")
            .putExtra("lc_id", id);
        // FLAG_UPDATE_CURRENT refreshes the extras when a request code is reused; an explicit
        // mutability flag is required on API 31 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent openPi = PendingIntent.getActivity(ctx, reqBase, open, flags);
        PendingIntent callPi = PendingIntent.getActivity(ctx, reqBase + 1, call, flags);
        // optString gives "" for a missing note, so the quoted line is left off the expanded text.
        String note = lead.optString("note");
        Notification n = new Notification.Builder(ctx, MISSED_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle("Missed call from " + lead.optString("n"))
            .setContentText(lead.optString("s") + " · moved to the top of today's queue")
            .setStyle(new Notification.BigTextStyle().bigText(lead.optString("s")
                + " · moved to the top of today's queue" + (note.isEmpty() ? "" : "\n“" + note + "”")))
            .setCategory(Notification.CATEGORY_MISSED_CALL)
            .setContentIntent(openPi)
            .addAction(new Notification.Action.Builder(null, "Call back", callPi).build())
            .setAutoCancel(true)
            .build();
        nm.notify(reqBase, n); // id per lead, so missing two different leads usually keeps both alerts
    }

    /** Show the floating card with dummy data for 8s — so the user can SEE it. */
    static boolean test(Context ctx) {
        // Returns false only when the overlay is not allowed; otherwise it returns true, even if
        // building the card failed inside the try.
        if (!Overlays.allowed(ctx)) return false;
        try {
            JSONObject demo = new JSONObject();
            demo.put("id", "test_lead");
            demo.put("n", "Test Lead");
            demo.put("s", "Interested");
            demo.put("c", "Pune");
            demo.put("note", "Wants a 2BHK near Baner, budget 60–70 L. Call after 6 pm.");
            // The id "test_lead" is what makes a tap on this demo card skip opening a record.
            showCard(ctx, demo);
            // hide runs on the main thread 8000 ms later and also cancels a fallback notification
            // if the card could not attach.
            new Handler(Looper.getMainLooper()).postDelayed(() -> hide(ctx), 8000L);
        } catch (Exception ignored) {}
        return true;
    }

    // ---- The on-call card ----

    private static View card; // the live overlay, so we can remove it when the call ends

    private static void showCard(Context ctx, JSONObject lead) {
        // Removing any previous card first keeps at most one overlay attached, since card holds a
        // single view.
        hide(ctx);
        WindowManager wm = ctx.getSystemService(WindowManager.class);
        if (wm == null) return;
        final String name = lead.optString("n");
        final String status = lead.optString("s");
        final String city = lead.optString("c");
        final String note = lead.optString("note");
        final String id = lead.optString("id");

        LinearLayout root = Overlays.card(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        // Header: initials avatar + name + status, and a dismiss X
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);

        // Avatar built from the name with fixed background and text colours.
        head.addView(Overlays.avatar(ctx, name, 0xFF1D9E75, 0xFFFFFFFF));

        LinearLayout title = new LinearLayout(ctx);
        title.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the title column take all the space left over, which keeps
        // the close button at the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView tag = Overlays.text(ctx, "YOUR LEAD · FENSABEX", 10, 0xFF085041, true, 1);
        tag.setLetterSpacing(0.06f);
        tag.setBackground(Overlays.round(0xFFE1F5EE, Overlays.dp(ctx, 99)));
        tag.setPadding(Overlays.dp(ctx, 8), Overlays.dp(ctx, 2), Overlays.dp(ctx, 8), Overlays.dp(ctx, 2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Overlays.dp(ctx, 3);
        tag.setLayoutParams(lp);
        title.addView(tag);

        title.addView(Overlays.text(ctx, name, 17, 0xFF09090B, true, 1));
        // Status "Interested" with city "Pune" gives "Interested  ·  Pune"; with no city only the
        // status shows.
        title.addView(Overlays.text(ctx, status + (city.isEmpty() ? "" : "  ·  " + city), 13, 0xFF3F3F46, false, 1));
        head.addView(title);

        ImageView close = Overlays.roundButton(ctx, R.drawable.ic_close, 0xFFF4F4F5, 0xFF3F3F46, 34);
        // Closing also cancels the live-call notification, since hide does both.
        close.setOnClickListener(v -> hide(ctx));
        head.addView(close);
        root.addView(head);

        // The agent's last note, when there is one
        if (!note.isEmpty()) {
            TextView n = Overlays.text(ctx, "“" + note + "”", 13.5f, 0xFF3F3F46, false, 2);
            n.setBackground(Overlays.round(0xFFF4F4F5, Overlays.dp(ctx, 10)));
            n.setPadding(Overlays.dp(ctx, 10), Overlays.dp(ctx, 7), Overlays.dp(ctx, 10), Overlays.dp(ctx, 7));
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            np.topMargin = Overlays.dp(ctx, 8);
            n.setLayoutParams(np);
            root.addView(n);
        }

        // Passes 30% of the screen height in pixels, e.g. 720 on a 2400-pixel-tall display.
        WindowManager.LayoutParams params = Overlays.params(ctx,
            (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.30f));

        // Fade in; tap to open the lead, drag to move
        root.setAlpha(0f); root.setTranslationY(Overlays.dp(ctx, 12));
        // The card starts transparent and 12 dp low, then fades in and slides up over 260 ms.
        root.animate().alpha(1f).translationY(0).setDuration(260).start();
        // The tap callback hides the card before opening the lead; the demo id is excluded so test
        // never opens a record.
        Overlays.draggable(root, root, wm, params, () -> { hide(ctx); if (!"test_lead".equals(id)) Overlays.openApp(ctx, id); });

        // card is set only after addView succeeds, so hide never tries to remove a view that was
        // never attached; on failure the lead still gets the notification.
        try { wm.addView(root, params); card = root; }
        catch (Exception e) { notify(ctx, lead); } // overlay can't attach → fall back to a notification
    }

    /**
     * Can be called when nothing is shown: it then only cancels the NOTIF_ID notification.
     */
    static void hide(Context ctx) {
        if (card != null) {
            try {
                WindowManager wm = ctx.getSystemService(WindowManager.class);
                if (wm != null) wm.removeView(card);
            } catch (Exception ignored) {}
            // Cleared even when removeView throws, so the same view is never removed twice.
            card = null;
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIF_ID);
    }

    private static void notify(Context ctx, JSONObject lead) {
        // Same API 33 gate as notifyMissed; without the grant, a ringing lead gets no alert at all
        // when the overlay is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return; // notifications not permitted
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // The silent, vibration-free settings below take effect only when the channel is first
        // created.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Caller ID for leads",
                NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Shows which lead is calling you");
            ch.setSound(null, null); // the phone is already ringing
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }

        Intent open = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("lc_action", "open")
            .putExtra("lc_id", lead.optString("id"));
        // With request code NOTIF_ID and FLAG_UPDATE_CURRENT, each ringing lead overwrites the
        // lc_id of the previous open intent.
        PendingIntent pi = PendingIntent.getActivity(ctx, NOTIF_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String note = lead.optString("note");
        // The collapsed text joins status and note on one line, e.g. "Interested · Call after 6
        // pm"; the expanded style puts the quoted note on a line of its own.
        Notification n = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_call)
            .setContentTitle(lead.optString("n") + " is calling")
            .setContentText(lead.optString("s") + (note.isEmpty() ? "" : " · " + note))
            .setStyle(new Notification.BigTextStyle()
                .bigText(lead.optString("s") + (note.isEmpty() ? "" : "\n“" + note + "”")))
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setTimeoutAfter(90_000) // cancelled by itself after 90 s
            .build();
        // The same id is used each time, so a new ringing lead replaces the earlier alert instead
        // of stacking with it.
        nm.notify(NOTIF_ID, n);
    }
}
