/*
 * Incoming-lead screen, built in code like RingActivity and shown over the lock screen. It shows
 * the lead's label and detail and loops the chime when asked; Call dials the lead and Open opens it
 * in the app, and each stops the chime and cancels the ringing notification.
 */
package com.fensabex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class NewLeadActivity extends Activity {
    private final Chime chime = new Chime();

    static Intent intent(Context ctx, JSONObject lead, int more, boolean chime) {
        return new Intent(ctx, NewLeadActivity.class)
                .putExtra("lead", lead.toString())
                .putExtra("more", more)
                .putExtra("chime", chime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent in = getIntent();
        JSONObject lead;
        try { lead = new JSONObject(in.getStringExtra("lead")); }
        catch (Exception e) { lead = new JSONObject(); }
        final String id = lead.optString("id");
        final String phone = lead.optString("phone");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        int p = dp(28);
        root.setPadding(p, p, p, p);
        root.addView(text("NEW LEAD · " + lead.optString("src").toUpperCase(), 13, 0xFF71717A, true), at(0, -1));
        root.addView(text(LeadSources.label(lead), 28, 0xFF09090B, true), at(12, -1));
        root.addView(text(LeadSources.detail(lead, in.getIntExtra("more", 0)), 17, 0xFF3F3F46, false), at(8, -1));

        Button call = button("Call now", true);
        Button open = button("Open in FensaBex", false);
        root.addView(call, at(40, 58));
        root.addView(open, at(12, 58));
        setContentView(root);

        if (in.getBooleanExtra("chime", false)) chime.start(this, 30000);

        call.setOnClickListener(v -> {
            stop();
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            finish();
        });
        open.setOnClickListener(v -> {
            stop();
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra("lc_action", "open")
                    .putExtra("lc_id", id)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }

    private void stop() {
        chime.stop();
        LeadSources.cancelAlert(this);
    }

    @Override
    protected void onDestroy() {
        chime.stop();
        super.onDestroy();
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView tv = Overlays.text(this, s, sp, color, bold, 3);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private Button button(String label, boolean primary) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(primary ? Color.WHITE : 0xFF09090B);
        GradientDrawable bg = Overlays.round(primary ? 0xFF1D9E75 : Color.WHITE, dp(16));
        bg.setStroke(dp(1), primary ? 0xFF1D9E75 : 0xFFD4D4D8);
        b.setBackground(bg);
        return b;
    }

    /** Full width, height wrapping its content (heightDp < 0) or heightDp, topDp below the view above. */
    private LinearLayout.LayoutParams at(int topDp, int heightDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                heightDp < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(heightDp));
        lp.topMargin = dp(topDp);
        return lp;
    }

    private int dp(int n) { return Overlays.dp(this, n); }
}
