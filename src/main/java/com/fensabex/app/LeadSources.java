/*
 * Pulls new leads from two configured sources on a repeating three-minute alarm, turns them into
 * one JSON shape, and hands the unseen ones to the app and the user. The stored config decides
 * which sources run. poll runs one sweep at a time, moves per-source time cursors forward in
 * shared preferences and saves a status report. It then passes the results to enqueue, which drops
 * ids already seen and appends the rest to an "incoming" queue that consume later drains. A sweep
 * that finds new leads signals the visible web view and, unless forced, raises a ringing screen or
 * a notification.
 */
package com.fensabex.app;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Automatic lead intake from Meta (lead forms, polled per form) and Google
 * (a script URL answering with leads since a given time).
 * <p>
 * Polling runs on an alarm every ~3 minutes. Per-source "new since time T"
 * cursors decide what counts as new, and leads are de-duplicated by id before
 * they are queued. Alerting: in the foreground or with the overlay permission
 * on an unlocked, awake screen the incoming-lead screen is started directly;
 * otherwise a full-screen notification is posted.
 */
final class LeadSources {
    private LeadSources() {
    }

    /**
     * Base of every Meta lead request; a form id and path are appended to it. The system property
     * fensabex.graph points it elsewhere, such as the local server in stubs/.
     */
    private static final String GRAPH = System.getProperty("fensabex.graph", "https://graph.facebook.com/");
    /**
     * Delay of each alarm: 3 × 60 × 1000 = 180,000 ms after the moment schedule is called.
     */
    private static final long BG_EVERY_MS = 3 * 60 * 1000L;

    /**
     * Channel id shared by the ringing and the quiet notification; ensureChannel creates it once.
     */
    static final String CHANNEL = "new_lead_v1";
    /**
     * Id of the ringing notification and request code of its full-screen intent; the quiet
     * notification uses the next id up, so the two never replace each other and cancelAlert leaves
     * the quiet one alone.
     */
    static final int NOTIF_ID = 0x4C454144;

    /**
     * Both are set outside this class and read from the poll thread, hence volatile; appVisible
     * also lets alert start the lead screen directly.
     */
    static volatile boolean appVisible = false;
    static volatile MainActivity app;

    /**
     * True while a sweep runs; poll claims it atomically so overlapping alarms and pollAsync
     * threads never sweep at once, and status reports it.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private static SharedPreferences prefs(Context c) {
        return Alarms.prefs(c);
    }

    /**
     * A missing or corrupt stored value yields an empty object, which anyOn treats as every source
     * off.
     */
    static JSONObject config(Context c) {
        try {
            return new JSONObject(prefs(c).getString("src_cfg", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * A source counts as on only when its object exists and its "on" flag is true; optBoolean
     * gives false for a missing or non-boolean flag.
     */
    static boolean anyOn(JSONObject cfg) {
        JSONObject m = cfg.optJSONObject("meta");
        JSONObject g = cfg.optJSONObject("google");
        return (m != null && m.optBoolean("on")) || (g != null && g.optBoolean("on"));
    }

    /**
     * Stores the source config. An optional "reset" map sets per-source since
     * values; that key is stripped before storing.
     */
    static synchronized void setConfig(Context c, String json) {
        JSONObject cfg;
        // Unparseable input is ignored whole: nothing is stored and the alarm is not rearmed.
        try {
            cfg = new JSONObject(json);
        } catch (JSONException e) {
            return;
        }
        SharedPreferences.Editor ed = prefs(c).edit();
        // For example {"reset":{"meta":0,"google":5000}} stores since_meta=0 and
        // since_google=5000; a non-numeric value becomes 0 through optLong.
        JSONObject reset = cfg.optJSONObject("reset");
        if (reset != null) {
            Iterator<String> it = reset.keys();
            while (it.hasNext()) {
                String k = it.next();
                long v = reset.optLong(k);
                ed.putLong("since_" + k, v);
                if ("meta".equals(k)) {
                    // clear per-form cursors wholesale (only meta uses it)
                    for (String key : prefs(c).getAll().keySet()) {
                        // Removing each per-form cursor makes every Meta form fall back to the new
                        // since_meta base on the next sweep; these removals and the puts land
                        // together on apply.
                        if (key.startsWith("since_mf_")) ed.remove(key);
                    }
                }
            }
            // The reset map is one-shot: it is stripped so it is not replayed when the config is
            // read again.
            cfg.remove("reset");
        }
        ed.putString("src_cfg", cfg.toString()).apply();
        // Rearming here makes a source switch take effect: turning all sources off cancels the
        // alarm, turning one on starts it.
        schedule(c);
    }

    /** Per-source last poll report plus whether a sweep is running. */
    static String status(Context c) {
        try {
            // The stored report holds the per-source entries written by poll; the running flag is
            // added on each read and never stored.
            JSONObject st = new JSONObject(prefs(c).getString("src_status", "{}"));
            st.put("running", running.get());
            return st.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    // ---- scheduling ----

    private static PendingIntent pollPi(Context c, int flags) {
        // A fixed action and request code always yield the same PendingIntent, so
        // FLAG_UPDATE_CURRENT replaces the pending alarm instead of adding another, and
        // FLAG_NO_CREATE can find it to cancel.
        Intent i = new Intent(c, LeadPollReceiver.class).setAction("com.fensabex.POLL_LEADS");
        return PendingIntent.getBroadcast(c, 0x504F4C4C, i, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arms the ~3-minute poll, or cancels it when no source is on. */
    static void schedule(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        if (!anyOn(config(c))) {
            // FLAG_NO_CREATE returns null when no poll intent exists, so nothing is created just
            // to be cancelled.
            PendingIntent existing = pollPi(c, PendingIntent.FLAG_NO_CREATE);
            if (existing != null) {
                am.cancel(existing);
                existing.cancel();
            }
            return;
        }
        PendingIntent pi = pollPi(c, PendingIntent.FLAG_UPDATE_CURRENT);
        // One-shot alarm on the elapsed-realtime clock, so wall-clock changes do not move it; it
        // fires once, 180,000 ms from now.
        long at = SystemClock.elapsedRealtime() + BG_EVERY_MS;
        try {
            // Exact alarms are used when allowed; otherwise, or if the system refuses with
            // SecurityException, the inexact idle-allowed form lets the system defer delivery.
            if (Alarms.canExact(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            } else {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            }
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
        }
    }

    // ---- polling ----

    static void pollAsync(Context c, boolean force, Runnable done) {
        // Runs the sweep off the caller's thread; done runs in finally, so it fires even when the
        // sweep throws or returns at once because another sweep holds the flag.
        new Thread(() -> {
            try {
                poll(c.getApplicationContext(), force);
            } finally {
                if (done != null) done.run();
            }
        }, "lead-poll").start();
    }

    static void poll(Context c, boolean force) {
        if (!running.compareAndSet(false, true)) return;   // a sweep is in flight
        // A call arriving mid-sweep is dropped, not queued: it returns with no work done.
        List<JSONObject> fresh = new ArrayList<>();
        JSONObject status;
        try {
            // Starting from the stored report keeps the last entry of a source that is now off
            // instead of erasing it.
            status = new JSONObject(prefs(c).getString("src_status", "{}"));
        } catch (JSONException e) {
            status = new JSONObject();
        }
        try {
            JSONObject cfg = config(c);
            JSONObject meta = cfg.optJSONObject("meta");
            if (meta != null && meta.optBoolean("on")) {
                try {
                    // Each source fails on its own: its exception is recorded as err with a
                    // timestamp and the other source still runs; leads appended before the failure
                    // stay in fresh.
                    pollMeta(c, meta, fresh);
                    status.put("meta", new JSONObject().put("ok", System.currentTimeMillis()));
                } catch (Exception e) {
                    status.put("meta", new JSONObject().put("err", errorMessage(e))
                            .put("at", System.currentTimeMillis()));
                }
            }
            JSONObject google = cfg.optJSONObject("google");
            if (google != null && google.optBoolean("on")) {
                try {
                    pollGoogle(c, google, fresh);
                    status.put("google", new JSONObject().put("ok", System.currentTimeMillis()));
                } catch (Exception e) {
                    status.put("google", new JSONObject().put("err", errorMessage(e))
                            .put("at", System.currentTimeMillis()));
                }
            }
            // The report is saved before enqueue, so status shows this sweep even if queuing
            // fails.
            status.put("checked", System.currentTimeMillis());
            prefs(c).edit().putString("src_status", status.toString()).apply();
            // Only ids never seen before come back; fresh may repeat leads queued by an earlier
            // sweep.
            List<JSONObject> newOnes = enqueue(c, fresh);
            if (!newOnes.isEmpty()) {
                // The volatile is read once into a local so the null check and the call see the
                // same activity.
                MainActivity app = LeadSources.app;
                if (app != null && appVisible) {
                    app.emit("window.onIncomingLeads && window.onIncomingLeads()");
                }
                // A forced sweep still queues and signals the web view but raises no ring or
                // notification.
                if (!force) alert(c, cfg, newOnes);
            }
        } catch (JSONException ignored) {
        } finally {
            // Always released, also after a JSONException from status.put, so later sweeps can
            // run.
            running.set(false);
        }
    }

    private static String errorMessage(Exception e) {
        // Falls back to the exception's class name when it has no message, so the status never
        // shows an empty error.
        String m = e.getMessage();
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }

    // ---- Meta (lead retrieval, across several forms) ----

    private static void pollMeta(Context c, JSONObject meta, List<JSONObject> out) throws Exception {
        // With no stored base the cursor starts at the current time, so the first sweep after
        // setup picks up only leads created from then on.
        long base = prefs(c).getLong("since_meta", System.currentTimeMillis());
        // Stored at once, so later sweeps keep asking from this moment, not from their own start.
        if (!prefs(c).contains("since_meta")) prefs(c).edit().putLong("since_meta", base).apply();
        JSONArray pages = meta.optJSONArray("pages");
        if (pages == null) return;
        // The Z pattern reads numeric offsets such as +0000; a new formatter is made on each call.
        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        // One lead-retrieval call per form (not per page): each form keeps its own cursor.
        for (int p = 0; p < pages.length(); p++) {
            JSONObject page = pages.optJSONObject(p);
            if (page == null) continue;
            String token = page.optString("token");
            JSONArray forms = page.optJSONArray("forms");
            // A page without a token or form list is skipped quietly and does not mark the source
            // as failed.
            if (forms == null || token.isEmpty()) continue;
            for (int f = 0; f < forms.length(); f++) {
                JSONObject form = forms.optJSONObject(f);
                if (form == null || !form.optBoolean("on", true)) continue; // form switched off
                String formId = form.optString("id");
                // A form with no cursor of its own starts at the shared base, since_meta.
                long since = prefs(c).getLong("since_mf_" + formId, base);
                // The filter takes seconds: a cursor of 5,000 ms becomes value 5, so only leads
                // created after second 5 are requested; limit=100 caps each page.
                String url = GRAPH + formId + "/leads?fields=created_time,id,field_data&limit=100"
                        + "&filtering=" + Uri.encode("[{\"field\":\"time_created\",\"operator\":\"GREATER_THAN\",\"value\":"
                        + (since / 1000) + "}]")
                        + "&access_token=" + Uri.encode(token);
                long newest = since;
                // follow paging.next, at most 5 pages
                for (int leadPage = 0; leadPage < 5 && url != null; leadPage++) {
                    // getJson throws on a non-2xx reply, which ends the Meta part of the sweep;
                    // cursors of forms finished earlier stay saved.
                    JSONObject res = new JSONObject(getJson(url));
                    JSONArray data = res.optJSONArray("data");
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject lead = data.optJSONObject(i);
                        if (lead == null) continue;
                        long created;
                        try {
                            Date d = isoFmt.parse(lead.optString("created_time"));
                            // An unreadable or missing time is taken as now, which is after since,
                            // so the lead is kept rather than lost.
                            created = d == null ? System.currentTimeMillis() : d.getTime();
                        } catch (Exception e) {
                            created = System.currentTimeMillis();
                        }
                        if (created <= since) continue; // belt and braces
                        // Parsed times are whole seconds, so a lead created at 7,000 ms becomes
                        // the cursor and the next request asks for value greater than 7.
                        newest = Math.max(newest, created);
                        out.add(fromMeta(lead, created, form.optString("name"), page.optString("name")));
                    }
                    JSONObject paging = res.optJSONObject("paging");
                    // A missing paging object or next key ends the loop; otherwise it stops after
                    // five pages of up to 100 leads each.
                    url = paging == null ? null : paging.optString("next", null);
                }
                // The cursor moves only after all pages of the form are read, and only forward.
                if (newest > since) prefs(c).edit().putLong("since_mf_" + formId, newest).apply();
            }
        }
    }

    /**
     * Known field names fill fixed keys; every other non-empty answer goes into extra under a
     * readable label.
     */
    private static JSONObject fromMeta(JSONObject lead, long created, String form, String page) throws JSONException {
        JSONObject norm = new JSONObject();
        JSONObject extra = new JSONObject();
        JSONArray fields = lead.optJSONArray("field_data");
        String name = "", first = "", last = "", phone = "", email = "", city = "";
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) continue;
            String fname = field.optString("name");
            JSONArray vals = field.optJSONArray("values");
            StringBuilder sb = new StringBuilder();
            // Multi-valued answers are joined, e.g. values a and b give "a, b".
            for (int j = 0; vals != null && j < vals.length(); j++) {
                if (j > 0) sb.append(", ");
                sb.append(vals.optString(j));
            }
            String val = sb.toString().trim();
            // Matching ignores case, so Phone_Number and phone_number both fill phone.
            String lname = fname.toLowerCase(Locale.US);
            if (lname.equals("full_name") || lname.equals("name")) name = val;
            else if (lname.equals("first_name")) first = val;
            else if (lname.equals("last_name")) last = val;
            else if (lname.equals("phone_number") || lname.equals("phone")) phone = val;
            else if (lname.equals("email")) email = val;
            else if (lname.equals("city")) city = val;
            else if (!val.isEmpty()) extra.put(prettyLabel(fname), val);
        }
        // Without a full name, the name is built from first and last; first Ann with an empty last
        // gives "Ann".
        if (name.isEmpty()) name = (first + " " + last).trim();
        // The m_ prefix keeps Meta ids apart from Google ids, which start with g_, in the shared
        // seen list.
        norm.put("id", "m_" + lead.optString("id"));
        norm.put("src", "Meta");
        norm.put("name", name);
        norm.put("phone", phone);
        norm.put("email", email);
        norm.put("city", city);
        norm.put("form", form);
        norm.put("page", page);
        norm.put("created", created);
        norm.put("extra", extra);
        return norm;
    }

    private static String prettyLabel(String fname) {
        // Underscores become spaces and trailing ? and : are dropped before the first letter is
        // capitalized; what_is_your_budget? becomes "What is your budget".
        String s = fname.replace('_', ' ').replaceAll("[?:]+$", "").trim();
        // If nothing is left, e.g. for "_?", the raw field name is kept.
        if (s.isEmpty()) return fname;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // ---- Google (script URL answering with leads since a time) ----

    private static void pollGoogle(Context c, JSONObject google, List<JSONObject> out) throws Exception {
        String url = google.optString("url");
        String key = google.optString("key");
        // No URL means nothing to poll, and the source is still reported ok.
        if (url.isEmpty()) return;
        // As with Meta, the first sweep asks only for leads from now on.
        long since = prefs(c).getLong("since_google", System.currentTimeMillis());
        if (!prefs(c).contains("since_google")) prefs(c).edit().putLong("since_google", since).apply();
        // The key and the since time in milliseconds are appended as query parameters, joined with
        // & when the URL already has a query.
        String u = url + (url.contains("?") ? "&" : "?") + "key=" + Uri.encode(key) + "&since=" + since;
        JSONObject res = new JSONObject(getJson(u));
        // A reply whose ok is not true fails the source with the script's error text, which poll
        // stores as err.
        if (!res.optBoolean("ok")) throw new Exception(res.optString("error", "The script said no"));
        JSONArray leads = res.optJSONArray("leads");
        long newest = since;
        for (int i = 0; leads != null && i < leads.length(); i++) {
            JSONObject lead = leads.optJSONObject(i);
            if (lead == null) continue;
            long created = lead.optLong("created");
            // Leads at or before since are dropped here even if the script returns them.
            if (created <= since) continue;
            newest = Math.max(newest, created);
            JSONObject norm = new JSONObject();
            String id = lead.optString("id");
            // Ids get exactly one g_ prefix: 42 becomes g_42 and g_42 stays as is, so the seen
            // ledger matches across sweeps.
            if (!id.startsWith("g_")) id = "g_" + id;
            norm.put("id", id);
            norm.put("src", "Google");
            norm.put("name", lead.optString("name"));
            norm.put("phone", lead.optString("phone"));
            norm.put("email", lead.optString("email"));
            norm.put("city", lead.optString("city"));
            // A lead flagged test gets " (test)" after its form name, e.g. "Google Ads form
            // (test)".
            norm.put("form", lead.optString("form", "Google Ads form") + (lead.optBoolean("test") ? " (test)" : ""));
            norm.put("created", created);
            norm.put("extra", lead.optJSONObject("extra") == null ? new JSONObject() : lead.optJSONObject("extra"));
            out.add(norm);
        }
        // The cursor moves forward only, and only when a newer lead came back.
        if (newest > since) prefs(c).edit().putLong("since_google", newest).apply();
    }

    // ---- HTTP (follows redirects manually, up to 5 hops) ----

    static String getJson(String url) throws Exception {
        // get returns the status code as text in r[0] and the body in r[1].
        String[] r = get(url);
        int code = Integer.parseInt(r[0]);
        if (code < 200 || code >= 300) {
            String msg = "HTTP " + code;
            try {
                // The message comes from an error.message field in a JSON body if present;
                // otherwise it stays e.g. "HTTP 500".
                JSONObject err = new JSONObject(r[1]).optJSONObject("error");
                if (err != null) msg = err.optString("message", msg);
            } catch (JSONException ignored) {
            }
            throw new Exception(msg);
        }
        return r[1];
    }

    static String[] get(String urlStr) throws Exception {
        // Redirects are followed by hand, up to five hops; needing a sixth reaches the throw
        // below.
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection con = (HttpURLConnection) new URL(urlStr).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Accept", "application/json");
            try {
                int code = con.getResponseCode();
                if (code >= 300 && code < 400 && con.getHeaderField("Location") != null) {
                    // Resolving against the current URL lets a relative Location such as /next
                    // keep the current host.
                    urlStr = new URL(new URL(urlStr), con.getHeaderField("Location")).toString();
                    continue;
                }
                // Bodies of 4xx and 5xx replies come from the error stream so error JSON can still
                // be read; a 3xx without Location is returned as it is.
                InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
                return new String[]{String.valueOf(code), read(is)};
            } finally {
                // Runs on every path, including the redirect continue.
                con.disconnect();
            }
        }
        throw new Exception("Too many redirects");
    }

    private static String read(InputStream is) throws Exception {
        // A null stream, which getErrorStream can return, reads as an empty body.
        if (is == null) return "";
        try (InputStream in = is) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toString(StandardCharsets.UTF_8.name());
        }
    }

    // ---- queue ----

    /** Queues only ids not seen before and returns those. */
    private static synchronized List<JSONObject> enqueue(Context c, List<JSONObject> fresh) {
        // Synchronized on the class, like consume and setConfig, so queuing and draining the
        // incoming list never interleave.
        List<JSONObject> added = new ArrayList<>();
        if (fresh.isEmpty()) return added;
        try {
            JSONArray seen = new JSONArray(prefs(c).getString("src_seen", "[]"));
            JSONArray queue = new JSONArray(prefs(c).getString("incoming", "[]"));
            List<String> seenIds = new ArrayList<>();
            for (int i = 0; i < seen.length(); i++) seenIds.add(seen.optString(i));
            for (JSONObject l : fresh) {
                String id = l.optString("id");
                // Duplicates are skipped against earlier sweeps and within this batch, since each
                // new id joins seenIds at once.
                if (seenIds.contains(id)) continue;
                seenIds.add(id);
                queue.put(l);
                added.add(l);
            }
            while (seenIds.size() > 600) seenIds.remove(0); // bound the ledger
            // Oldest ids go first: 598 stored plus 5 new gives 603, so the first 3 are dropped.
            // The queue itself empties only through consume.
            prefs(c).edit().putString("src_seen", new JSONArray(seenIds).toString())
                    .putString("incoming", queue.toString()).apply();
        } catch (JSONException ignored) {
        }
        // On corrupt stored JSON nothing is written and the empty list means no alert.
        return added;
    }

    static synchronized String consume(Context c) {
        // Returns the queued leads as JSON array text and clears the queue; with nothing queued it
        // returns "[]".
        String out = prefs(c).getString("incoming", "[]");
        prefs(c).edit().remove("incoming").apply();
        return out;
    }

    // ---- alerting ----

    static void ensureChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Returning early when the channel exists means the settings below apply only on first
        // creation; Android keeps an existing channel's importance and sound.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "New leads", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Shows a new lead from Meta or Google the moment it arrives");
        // The channel makes no sound or vibration; alert plays the chime itself.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    private static void alert(Context c, JSONObject cfg, List<JSONObject> fresh) {
        // ring for the newest; the others are counted in the text
        JSONObject lead = fresh.get(fresh.size() - 1);
        int more = fresh.size() - 1;
        // ring and chime default to true when absent from the config.
        boolean ring = cfg.optBoolean("ring", true);
        boolean chime = cfg.optBoolean("chime", true);
        if (!ring) {
            notifyQuiet(c, lead, more);
            return;
        }
        Intent alert = NewLeadActivity.intent(c, lead, more, chime);
        KeyguardManager km = c.getSystemService(KeyguardManager.class);
        PowerManager pm = c.getSystemService(PowerManager.class);
        boolean locked = km != null && km.isKeyguardLocked();
        boolean interactive = pm != null && pm.isInteractive();
        // The lead screen starts at once when the app is visible, or with overlay permission on an
        // awake, unlocked screen; if startActivity throws, the notification below is used instead.
        if (appVisible || (Settings.canDrawOverlays(c) && interactive && !locked)) {
            try {
                c.startActivity(alert);
                return;
            } catch (Exception ignored) {
            }
        }
        ensureChannel(c);
        PendingIntent fullScreen = PendingIntent.getActivity(c, NOTIF_ID, alert,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The same intent is the full-screen and the tap target; the notification removes itself
        // after 60,000 ms or on tap.
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle("New lead · " + lead.optString("src") + ": " + label(lead))
                .setContentText(detail(lead, more))
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setFullScreenIntent(fullScreen, true)
                .setContentIntent(fullScreen)
                .setAutoCancel(true)
                .setTimeoutAfter(60000)
                .build();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(NOTIF_ID, n);
        // The chime plays only when the screen is on and unlocked.
        if (interactive && !locked && chime) Chime.playOnce(c);
    }

    /**
     * Uses the name, falling back to the phone field, or to "New lead" when that is empty too.
     */
    static String label(JSONObject lead) {
        String n = lead.optString("name");
        if (n.isEmpty()) n = lead.optString("phone");
        return n.isEmpty() ? "New lead" : n;
    }

    /**
     * For phone 555, form Quote and more 2 this gives "555 · Quote · +2 more"; a separator is
     * added only after earlier text.
     */
    static String detail(JSONObject lead, int more) {
        StringBuilder s = new StringBuilder();
        if (!lead.optString("phone").isEmpty()) s.append(lead.optString("phone"));
        if (!lead.optString("form").isEmpty()) s.append(s.length() > 0 ? " · " : "").append(lead.optString("form"));
        if (more > 0) s.append(" · +").append(more).append(" more");
        return s.toString();
    }

    /** Plain notification used when ringing is off; a tap opens the lead in the app. */
    static void notifyQuiet(Context c, JSONObject lead, int more) {
        ensureChannel(c);
        // The action carries the lead id, so intents for different leads are not equal and each
        // keeps its own extras under FLAG_UPDATE_CURRENT; lc_action and lc_id tell the activity
        // which lead to open.
        Intent open = new Intent(c, MainActivity.class).setAction("com.fensabex.LEAD." + lead.optString("id"))
                .putExtra("lc_action", "open").putExtra("lc_id", lead.optString("id"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, NOTIF_ID + 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_call)
                .setContentTitle("New lead · " + lead.optString("src") + ": " + label(lead))
                .setContentText(detail(lead, more) + " · in New")
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // A later quiet alert replaces this one; the ringing alert stays separate.
        if (nm != null) nm.notify(NOTIF_ID + 1, n);
    }

    static void cancelAlert(Context c) {
        // Only the ringing notification is removed; a quiet one stays.
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NOTIF_ID);
    }
}
