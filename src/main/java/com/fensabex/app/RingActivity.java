/*
 * Alarm screen that turns the screen on and shows over the lock screen with the follow-up's title,
 * phone and note, built in code without a layout file. Its content and id come from intent extras,
 * never null thanks to orEmpty. Call stops the ring and opens MainActivity with a call action, first
 * asking to unlock if the device is locked. Snooze hands all fields to Alarms.snooze, and Dismiss
 * stops the ring and reports the dismissal; each button finishes the activity.
 */
package com.fensabex.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// Full-screen alarm shown over the lock screen, with buttons to call, snooze or
// dismiss the follow-up.
public class RingActivity extends Activity {
    private String id, title, body, phone;
    /**
     * Screen density, which dp uses to turn dp values into pixels.
     */
    private float density;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 (O_MR1) and later use the activity methods; older versions use the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the screen from timing out while the alarm is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.WHITE);

        Intent in = getIntent();
        id = orEmpty(in.getStringExtra("id"));
        title = orEmpty(in.getStringExtra("title"));
        body = orEmpty(in.getStringExtra("body"));
        phone = orEmpty(in.getStringExtra("phone"));
        density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        int p = dp(28);
        root.setPadding(p, p, p, p);

        root.addView(text("FOLLOW-UP CALL", 13, 0xFF71717A, true), wrap(0));
        root.addView(text(title, 28, 0xFF09090B, true), wrap(12));
        // The phone and body rows are added only when their extras are non-empty.
        if (!phone.isEmpty()) root.addView(text(phone, 20, 0xFF3F3F46, false), wrap(8));
        if (!body.isEmpty()) root.addView(text(body, 15, 0xFF71717A, false), wrap(8));

        Button call = button("Call now", true);
        Button snooze = button("Snooze 10 min", false);
        Button dismiss = button("Dismiss", false);
        root.addView(call, full(40));
        root.addView(snooze, full(12));
        root.addView(dismiss, full(12));
        setContentView(root);

        call.setOnClickListener(v -> {
            Alarms.stopRing(RingActivity.this, id);
            // Together these flags reuse an existing MainActivity at the top of its task instead
            // of stacking a new one, and allow starting it from this activity.
            Intent main = new Intent(RingActivity.this, MainActivity.class)
                    .putExtra("lc_action", "call")
                    .putExtra("lc_id", id)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            KeyguardManager km = getSystemService(KeyguardManager.class);
            // When locked, MainActivity starts only after a successful unlock; if the unlock is
            // cancelled, nothing starts and this screen stays open.
            if (km != null && km.isKeyguardLocked()) {
                km.requestDismissKeyguard(RingActivity.this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override public void onDismissSucceeded() {
                        startActivity(main); finish();
                    }
                });
            } else {
                startActivity(main);
                finish();
            }
        });
        snooze.setOnClickListener(v -> {
            // All four fields are passed so the snoozed alarm can show the same content again.
            Alarms.snooze(RingActivity.this, id, title, body, phone);
            finish();
        });
        dismiss.setOnClickListener(v -> {
            Alarms.stopRing(RingActivity.this, id);
            // The "test" id stops ringing locally but skips pushAction.
            if (!"test".equals(id)) Alarms.pushAction(RingActivity.this, "dismiss", id, 0);
            finish();
        });
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    private Button button(String label, boolean primary) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(primary ? Color.WHITE : 0xFF09090B);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(16));
        bg.setColor(primary ? 0xFF09090B : Color.WHITE);
        bg.setStroke(dp(1), primary ? 0xFF09090B : 0xFFD4D4D8);
        b.setBackground(bg);
        b.setStateListAnimator(null);
        return b;
    }

    private LinearLayout.LayoutParams wrap(int topDp) {
        // Full width and content height, used for the text rows.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(topDp);
        return lp;
    }

    private LinearLayout.LayoutParams full(int topDp) {
        // Buttons are full width with a fixed 58 dp height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58));
        lp.topMargin = dp(topDp);
        return lp;
    }

    /**
     * Rounded to the nearest pixel, for example dp(28) at density 2.75 gives 77.
     */
    private int dp(int n) { return Math.round(n * density); }
    private static String orEmpty(String s) { return s == null ? "" : s; }
}
