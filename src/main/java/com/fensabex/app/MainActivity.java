/*
 * The app's one screen: a WebView showing the page from the app's assets, with a JavaScript
 * bridge through which the page reaches every native job. Results go back to the page through
 * emit, which runs its script on the UI thread. The lc_action and lc_id extras of the starting or
 * a new intent are parked until the page asks for them, and the page is signalled when they come.
 */
package com.fensabex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class MainActivity extends Activity {
    static final String PAGE = "file:///android_asset/index.html";
    private static final int REQ_PHONE = 15;

    WebView web;
    ConfettiView confetti;
    private Contacts contacts;
    private DriveSync drive;
    private PhotoImport photo;
    /** The lc_action / lc_id of the latest intent, until the page takes it. */
    private JSONObject launch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contacts = new Contacts(this);
        drive = new DriveSync(this);
        photo = new PhotoImport(this);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "FensaBex");
        confetti = new ConfettiView(this);
        root.addView(web, -1, -1);
        root.addView(confetti, -1, -1);
        setContentView(root);
        LeadSources.app = this;
        take(getIntent());
        web.loadUrl(PAGE);
        LeadSources.schedule(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (take(intent)) emit("window.onLaunch && window.onLaunch()");
    }

    private boolean take(Intent intent) {
        String action = intent == null ? null : intent.getStringExtra("lc_action");
        if (action == null) return false;
        try { launch = new JSONObject().put("action", action).put("id", intent.getStringExtra("lc_id")); }
        catch (Exception ignored) { }
        return true;
    }

    @Override protected void onResume() { super.onResume(); LeadSources.appVisible = true; }
    @Override protected void onPause() { LeadSources.appVisible = false; super.onPause(); }

    @Override
    protected void onDestroy() {
        if (LeadSources.app == this) LeadSources.app = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        if (photo.onResult(req, code, data)) return;
        if (req == DriveSync.REQ_AUTH) drive.onAuthResult(code, data);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] permissions, int[] results) {
        if (req == Contacts.REQ) contacts.onPermission();
    }

    /** Runs a script in the page, from any thread. */
    void emit(String js) {
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /** What the page calls as window.FensaBex. */
    class Bridge {
        @JavascriptInterface public String launch() {
            String out = launch == null ? "" : launch.toString();
            launch = null;
            return out;
        }
        @JavascriptInterface public String actions() { return Alarms.takeActions(MainActivity.this); }
        @JavascriptInterface public void saveContacts(String json) { contacts.save(json); }
        @JavascriptInterface public void confetti() { runOnUiThread(() -> confetti.burst()); }
        @JavascriptInterface public void dial(String phone) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        }

        @JavascriptInterface public void callerDirectory(String json) { CallerId.save(MainActivity.this, json); }
        @JavascriptInterface public boolean testCard() {
            String[] need = { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.POST_NOTIFICATIONS };
            for (String p : need) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) { requestPermissions(need, REQ_PHONE); break; }
            }
            if (CallerId.test(MainActivity.this)) return true;
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return false;
        }

        @JavascriptInterface public void setAlarm(String id, double time, String title, String body, String phone) {
            Alarms.set(MainActivity.this, id, (long) time, title, body, phone);
        }
        @JavascriptInterface public void cancelAlarm(String id) { Alarms.cancel(MainActivity.this, id); }

        @JavascriptInterface public void setSources(String json) { LeadSources.setConfig(MainActivity.this, json); }
        @JavascriptInterface public String sourceStatus() { return LeadSources.status(MainActivity.this); }
        @JavascriptInterface public String sources() { return LeadSources.config(MainActivity.this).toString(); }
        @JavascriptInterface public void checkNow() {
            LeadSources.pollAsync(MainActivity.this, true,
                    () -> emit("window.onSourceStatus && window.onSourceStatus()"));
        }
        @JavascriptInterface public String incoming() { return LeadSources.consume(MainActivity.this); }

        @JavascriptInterface public void driveConnect() { drive.connect(); }
        @JavascriptInterface public void driveDisconnect() { drive.disconnect(); }
        @JavascriptInterface public void driveUpload(String json) { drive.upload(json); }
        @JavascriptInterface public void driveDownload() { drive.download(); }
        @JavascriptInterface public boolean driveConnected() { return drive.connected(); }

        @JavascriptInterface public void importPhoto() { runOnUiThread(() -> photo.start()); }
    }
}
