/*
 * Backs up the app's data to one JSON file in a Drive folder and restores it, reporting every
 * outcome to the web page as a JSON event. Each operation first gets an OAuth access token through
 * token() on the UI thread, then does its HTTP work on the single io worker, so Drive requests run
 * one at a time. Folder and file ids are cached in shared preferences after the first lookup and
 * reused until disconnect or a 404 clears them. Interactive requests that need consent park their
 * callback in pending until onAuthResult delivers the consent window's outcome.
 */
package com.fensabex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Drive backup. One file, fensabex-backup.json, inside a "FensaBex Backup"
 * folder: uploads overwrite it in place, downloading fetches the current file.
 * Results are reported to the page through window.onDrive.
 */
final class DriveSync {
    /**
     * Request code sent with the consent intent; the activity result carrying it is the one
     * onAuthResult answers.
     */
    static final int REQ_AUTH = 21;
    private static final String SCOPE = "https://www.googleapis.com/auth/drive.file";
    private static final String FOLDER = "FensaBex Backup";
    private static final String FILE = "fensabex-backup.json";
    // The system properties fensabex.drive.api and fensabex.drive.upload point these elsewhere,
    // such as the local server in stubs/.
    private static final String API = System.getProperty("fensabex.drive.api", "https://www.googleapis.com/drive/v3/");
    private static final String UPLOAD = System.getProperty("fensabex.drive.upload", "https://www.googleapis.com/upload/drive/v3/");

    private final MainActivity activity;
    /**
     * One worker thread serializes every Drive call, so cache reads and writes in preferences from
     * different operations never interleave.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Callback waiting for the consent window; it holds one request, so a second interactive
     * request made before the first returns replaces it.
     */
    private TokenCb pending;

    interface TokenCb { void ok(String token); void fail(String message); }

    DriveSync(MainActivity activity) {
        this.activity = activity;
    }

    private SharedPreferences prefs() {
        return Alarms.prefs(activity);
    }

    /** Drops the cached folder and file ids, so the next lookup asks Drive again. */
    private void forgetIds() {
        prefs().edit().remove("drive_folder").remove("drive_file").apply();
    }

    boolean connected() {
        // Set only after a successful connect; upload does nothing until then.
        return prefs().getBoolean("drive_on", false);
    }

    // ── Sign-in ────────────────────────────────────────────────────────────

    private void token(boolean interactive, TokenCb cb) {
        // The authorization client is started on the UI thread and its task listeners run there
        // too, which is why callbacks hand network work to io.
        activity.runOnUiThread(() -> {
            AuthorizationRequest request = AuthorizationRequest.builder()
                    .setRequestedScopes(Collections.singletonList(new Scope(SCOPE)))
                    .build();
            Identity.getAuthorizationClient(activity).authorize(request)
                    .addOnSuccessListener(result -> {
                        // A resolution means the user must still grant the Drive scope; a token
                        // arrives directly only when consent already exists.
                        if (result.hasResolution()) {
                            // Consent needed: only an interactive call opens the
                            // consent window.
                            if (interactive && result.getPendingIntent() != null) {
                                pending = cb;
                                try {
                                    activity.startIntentSenderForResult(
                                            result.getPendingIntent().getIntentSender(),
                                            REQ_AUTH, null, 0, 0, 0, null);
                                } catch (IntentSender.SendIntentException e) {
                                    // Clearing pending keeps onAuthResult from answering this
                                    // callback a second time.
                                    pending = null;
                                    cb.fail("Could not open Google sign-in");
                                }
                            } else {
                                // Non-interactive callers such as upload get the marker
                                // "needsAuth", the same text error() sends for a 401, so the page
                                // can prompt for a new sign-in.
                                cb.fail("needsAuth");
                            }
                        } else if (result.getAccessToken() != null) {
                            cb.ok(result.getAccessToken());
                        } else {
                            cb.fail("Google did not return access");
                        }
                    })
                    .addOnFailureListener(e -> cb.fail(friendly(e)));
        });
    }

    /** Handles the consent window's result. */
    void onAuthResult(int resultCode, Intent data) {
        // Taking and clearing pending first means each parked callback is answered once, and a
        // result with nothing pending is ignored.
        TokenCb cb = pending;
        pending = null;
        if (cb == null) return;

        // An ApiException carries the real status code; otherwise fall back on
        // the activity result code.
        try {
            AuthorizationResult result =
                    Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data);
            if (result.getAccessToken() != null) {
                cb.ok(result.getAccessToken());
            } else {
                // cancelled(-1) leaves the code out of the message, since no status code exists on
                // this path.
                String msg = resultCode == Activity.RESULT_OK
                        ? "Google did not return access (no code)"
                        : cancelled(-1);
                cb.fail(msg);
            }
        } catch (ApiException e) {
            cb.fail(friendly(e));
        } catch (Exception e) {
            cb.fail(resultCode == Activity.RESULT_OK ? friendly(e)
                    : cancelled(-1));
        }
    }

    /** Turn a sign-in failure into a human reason. */
    private static String friendly(Exception e) {
        // An ApiException status code takes priority; -1 marks that no code is known.
        int code = e instanceof ApiException ? ((ApiException) e).getStatusCode() : -1;
        String msg = e.getMessage() == null ? "" : e.getMessage();
        // Without an ApiException, take a leading "<code>:" from the message.
        if (code < 0) {
            // Example: the message "12501: Cancelled" gives code 12501, which the switch turns
            // into the cancelled text ending in "(code 12501)".
            Matcher prefix = Pattern.compile("^(\\d+):").matcher(msg);
            if (prefix.find()) code = Integer.parseInt(prefix.group(1));
        }
        final int CANCELLED = 12501;        // sign-in cancelled
        final int FULL_FLOW_CANCELLED = 16; // request cancelled

        switch (code) {
            case 7: return "No internet connection (code 7)";
            case 10: return "Google says this app is not registered (code 10). In Google Cloud → Clients, the Android client must have package com.fensabex.app and SHA-1 E6:E2:80:7C:45:08:DB:B9:BD:38:2B:66:20:EB:7A:10:04:0F:50:9C, in the same project where the Drive API is enabled.";
            case 17: return "Google Play services can't do sign-in on this phone (code 17). Update Google Play services from the Play Store.";
            case CANCELLED: case FULL_FLOW_CANCELLED: return cancelled(code);
            // With code -1 and an empty message the result is just "Google sign-in failed"; with
            // code 8 and message "x" it is "Google sign-in failed (code 8): x".
            default: return "Google sign-in failed"
                    + (code >= 0 ? " (code " + code + ")" : "")
                    + (!msg.isEmpty() ? ": " + msg : "");
        }
    }

    /**
     * A negative code means no code is shown; the advice after it is the same for every caller.
     */
    private static String cancelled(int code) {
        return "Sign-in was cancelled" + (code >= 0 ? " (code " + code + ")" : "")
                + ". If you did not cancel it yourself: in Google Cloud → Audience, "
                + "click Publish app or add your Gmail under Test users, then try again.";
    }

    // ── Operations (worker thread) ─────────────────────────────────────────

    /** Sign in and report the connected account + whether a backup exists. */
    void connect() {
        // Interactive, since connecting is the step where consent can be granted.
        token(true, new TokenCb() {
            @Override public void ok(String tok) {
                io.execute(() -> {
                    try {
                        JSONObject about = new JSONObject(get(tok,
                                API + "about?fields=user(emailAddress)"));
                        String email = about.getJSONObject("user").optString("emailAddress");
                        // The flag and email are saved before the backup lookup, so a failure in
                        // remoteInfo still leaves the account marked connected.
                        prefs().edit().putBoolean("drive_on", true)
                                .putString("drive_email", email).apply();
                        // The page receives exists and, when a file is found, its modifiedTime and
                        // size, alongside type and email.
                        JSONObject out = remoteInfo(tok);
                        out.put("type", "connected");
                        out.put("email", email);
                        send(out);
                    } catch (Exception e) { error("connect", e); }
                });
            }
            @Override public void fail(String m) { sendError("connect", m); }
        });
    }

    void disconnect() {
        // The cached folder and file ids are removed too, so an account connected later does not
        // reuse ids from this one.
        prefs().edit().remove("drive_on").remove("drive_email")
               .remove("drive_folder").remove("drive_file").apply();
        try { send(new JSONObject().put("type", "disconnected")); }
        catch (JSONException ignored) { }
    }

    /** Overwrite fensabex-backup.json with the given backup document (silent). */
    void upload(String json) {
        // Backups are silent: with no connected account nothing happens, and missing consent ends
        // in "needsAuth" instead of a window.
        if (!connected()) return;
        token(false, new TokenCb() {
            @Override public void ok(String tok) {
                io.execute(() -> {
                    try {
                        // retry is true so a stale cached id gets one fresh lookup.
                        doUpload(tok, json, true);
                        send(new JSONObject().put("type", "uploaded")
                                .put("time", System.currentTimeMillis()));
                    } catch (Exception e) { error("upload", e); }
                });
            }
            @Override public void fail(String m) { sendError("upload", m); }
        });
    }

    /** Fetch the current backup Drive holds and hand it to the page to restore. */
    void download() {
        token(true, new TokenCb() {
            @Override public void ok(String tok) {
                io.execute(() -> {
                    try {
                        // A cached id is used when present; without one, the folder is searched
                        // but never created.
                        String id = findFile(tok);
                        if (id == null) {
                            sendError("download", "No FensaBex backup found in this Google Drive");
                            return;
                        }
                        // alt=media returns the file's contents rather than its metadata, and the
                        // raw text goes to the page unparsed.
                        String data;
                        try { data = get(tok, API + "files/" + id + "?alt=media"); }
                        catch (HttpError e) {
                            // On a 404 the cached ids are stale: forget them and look again once.
                            if (e.code != 404) throw e;
                            forgetIds();
                            if ((id = findFile(tok)) == null) {
                                sendError("download", "No FensaBex backup found in this Google Drive");
                                return;
                            }
                            data = get(tok, API + "files/" + id + "?alt=media");
                        }
                        send(new JSONObject().put("type", "downloaded").put("data", data));
                    } catch (Exception e) { error("download", e); }
                });
            }
            @Override public void fail(String m) { sendError("download", m); }
        });
    }

    private JSONObject remoteInfo(String tok) throws Exception {
        JSONObject out = new JSONObject();
        String id = findFile(tok);
        out.put("exists", id != null);
        if (id != null) {
            JSONObject meta;
            try { meta = new JSONObject(get(tok, API + "files/" + id + "?fields=modifiedTime,size")); }
            catch (HttpError e) {
                // On a 404 the cached ids are stale: forget them and look again.
                if (e.code != 404) throw e;
                forgetIds();
                return remoteInfo(tok);
            }
            // optString and optLong give an empty string and 0 when Drive omits a field.
            out.put("modifiedTime", meta.optString("modifiedTime"));
            out.put("size", meta.optLong("size"));
        }
        return out;
    }

    private String findFolder(String tok, boolean create) throws Exception {
        // A cached id skips the network entirely; only disconnect or a 404 on the cached file
        // removes it.
        String cached = prefs().getString("drive_folder", null);
        if (cached != null) return cached;
        String q = "name='" + FOLDER + "' and mimeType='application/vnd.google-apps.folder' and trashed=false";
        JSONArray files = new JSONObject(get(tok, API + "files?fields=files(id)&q="
                + URLEncoder.encode(q, "UTF-8"))).getJSONArray("files");
        // When several folders share the name, the first one in the response is used.
        String id = files.length() > 0 ? files.getJSONObject(0).getString("id") : null;
        // Only the upload path passes create, so lookups made for reading never make a folder.
        if (id == null && create) {
            JSONObject body = new JSONObject().put("name", FOLDER)
                    .put("mimeType", "application/vnd.google-apps.folder");
            id = new JSONObject(send(tok, "POST", API + "files?fields=id",
                    "application/json", body.toString().getBytes(StandardCharsets.UTF_8),
                    null)).getString("id");
        }
        // Caching the id, found or newly created, lets later calls skip this query.
        if (id != null) prefs().edit().putString("drive_folder", id).apply();
        return id;
    }

    private String findFile(String tok) throws Exception {
        String cached = prefs().getString("drive_file", null);
        if (cached != null) return cached;
        // With no folder there can be no file, so null is returned without creating anything.
        String folder = findFolder(tok, false);
        if (folder == null) return null;
        String q = "name='" + FILE + "' and '" + folder + "' in parents and trashed=false";
        // Sorted newest first, so if the folder holds several files with this name the most
        // recently modified one is used.
        JSONArray files = new JSONObject(get(tok,
                API + "files?orderBy=modifiedTime%20desc&fields=files(id)&q="
                        + URLEncoder.encode(q, "UTF-8"))).getJSONArray("files");
        String id = files.length() > 0 ? files.getJSONObject(0).getString("id") : null;
        if (id != null) prefs().edit().putString("drive_file", id).apply();
        return id;
    }

    private void doUpload(String tok, String json, boolean retry) throws Exception {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        try {
            String id = findFile(tok);
            if (id != null) {
                // Overwrite the existing file in place.
                send(tok, "POST", UPLOAD + "files/" + id + "?uploadType=media&fields=id",
                        "application/json", data, "PATCH");
                return;
            }
            String folder = findFolder(tok, true);
            // A multipart upload sends metadata and content in one request; the boundary separates
            // the parts and the closing delimiter ends with "--".
            String boundary = "lc" + System.currentTimeMillis();
            JSONObject meta = new JSONObject().put("name", FILE)
                    .put("mimeType", "application/json")
                    .put("parents", new JSONArray().put(folder));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The first part is the JSON metadata naming the file and its parent folder; the
            // second part is the backup bytes.
            body.write(("--" + boundary + "\r\n"
                    + "Content-Type: application/json; charset=UTF-8\r\n\r\n"
                    + meta + "\r\n--" + boundary + "\r\n"
                    + "Content-Type: application/json\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(data);
            body.write(("\r\n--" + boundary + "--").getBytes(StandardCharsets.UTF_8));
            String response = send(tok, "POST",
                    UPLOAD + "files?uploadType=multipart&fields=id",
                    "multipart/related; boundary=" + boundary, body.toByteArray(), null);
            // Caching the new id makes the next upload take the in-place overwrite branch.
            prefs().edit().putString("drive_file", new JSONObject(response).getString("id"))
                   .apply();
        } catch (HttpError e) {
            // On a 404 the cached folder/file id is stale: forget it and start over once.
            if (e.code == 404 && retry) {
                forgetIds();
                doUpload(tok, json, false);
            } else throw e;
        }
    }

    // ── HTTP helpers ───────────────────────────────────────────────────────

    static final class HttpError extends Exception {
        /**
         * HTTP status from Drive, used to tell 401 and 404 apart from other errors.
         */
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private String get(String tok, String url) throws Exception {
        return send(tok, "GET", url, null, null, null);
    }

    private String send(String tok, String method, String url, String contentType,
                        byte[] body, String overrideMethod) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 20 s to connect and 60 s per read; a timeout surfaces as an IOException, which error()
        // reports as no internet.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Bearer " + tok);
        if (overrideMethod != null) conn.setRequestProperty("X-HTTP-Method-Override", overrideMethod);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            // Fixed-length streaming sets Content-Length from body.length and sends the body
            // without buffering it again.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) { os.write(body); }
        }
        int code = conn.getResponseCode();
        // Statuses of 400 and above carry their body in the error stream; getInputStream would
        // throw for them.
        // Disconnecting in finally releases the connection and its stream also when the read fails.
        String response;
        try { response = read(code < 400 ? conn.getInputStream() : conn.getErrorStream()); }
        finally { conn.disconnect(); }
        // Clearing the rejected token from the Google auth cache keeps it from being handed back
        // from that cache.
        if (code == 401) {
            try { GoogleAuthUtil.clearToken(activity, tok); } catch (Exception ignored) { }
        }
        if (code >= 400) {
            String m = "";
            // Drive error bodies hold {"error":{"message":...}}; any other body leaves m empty.
            try { m = new JSONObject(response).getJSONObject("error").optString("message"); }
            catch (Exception ignored) { }
            // A 403 that mentions the Drive API gets setup instructions placed before Google's own
            // text.
            if (code == 403 && m.toLowerCase().contains("drive api")) {
                m = "The Google Drive API is not enabled in your Google Cloud project"
                        + " (APIs & Services → Library → Google Drive API → Enable). " + m;
            }
            // Example: a 404 with message "File not found: abc" becomes "Google Drive error 404:
            // File not found: abc".
            throw new HttpError(code, "Google Drive error " + code + (m.isEmpty() ? "" : ": " + m));
        }
        return response;
    }

    private static String read(InputStream in) throws Exception {
        // A missing error stream yields an empty body rather than an exception.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    // ── Results back to the page ───────────────────────────────────────────

    private void send(JSONObject o) {
        // The JSON text is embedded as a JavaScript object literal; the guard skips the call when
        // the page has set no onDrive handler.
        activity.emit("window.onDrive && window.onDrive(" + o + ")");
    }

    private void error(String op, Exception e) {
        // A 401 maps to "needsAuth" like the non-interactive sign-in path; IOExceptions, timeouts
        // included, become a connection message; anything else passes its own message.
        String m = e instanceof HttpError && ((HttpError) e).code == 401
                ? "needsAuth"
                : (e instanceof IOException ? "No internet connection" : e.getMessage());
        sendError(op, m);
    }

    private void sendError(String op, String message) {
        try {
            // Exceptions without a message arrive as null and get this fallback text.
            send(new JSONObject().put("type", "error").put("op", op)
                    .put("message", message == null ? "Something went wrong" : message));
        } catch (JSONException ignored) { }
    }
}
