/*
 * Draws a one-shot confetti burst. burst fills parallel arrays with each piece's launch velocity,
 * rotation, spin, size and colour. onDraw computes every position from elapsed time alone, so no
 * per-frame state is stored. Each frame schedules the next until 1800 ms have passed; then the
 * arrays are dropped, which stops the animation and marks the view idle.
 */
package com.fensabex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

/**
 * A short particle burst: coloured rounded rectangles thrown out from one point,
 * spinning and falling under gravity while the whole burst fades out.
 */
public class ConfettiView extends View {

    /**
     * Number of pieces; every per-piece array has this length.
     */
    private static final int COUNT = 70;
    /** How long the burst runs, in ms. */
    private static final long LIFE = 1800L;

    /**
     * Assigned by index modulo 6, so the 70 pieces give four colours 12 pieces each and two
     * colours 11.
     */
    private static final int[] COLORS = {
        0xFF1D9E75, 0xFFEF9F27, 0xFF378ADD, 0xFFD4537E, 0xFF7F77DD, 0xFF97C459
    };

    /**
     * Parallel per-piece arrays; pieceX also serves as the running flag and is null when no burst
     * is live.
     */
    private float[] pieceX, pieceY, velocityX, velocityY, rotation, spinSpeed, pieceWidth, pieceHeight;
    private int[] colors;
    /**
     * -1 means the clock has not started; onDraw sets it on the first frame.
     */
    private long start = -1L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ConfettiView(Context context) {
        super(context);
        // Not clickable or focusable, so the view takes neither clicks nor focus.
        setClickable(false);
        setFocusable(false);
    }

    /** Start a new burst, replacing any that is still running. */
    public void burst() {
        final float dp = getResources().getDisplayMetrics().density;
        final Random rng = new Random();

        pieceX = new float[COUNT]; pieceY = new float[COUNT];
        velocityX = new float[COUNT]; velocityY = new float[COUNT];
        rotation = new float[COUNT]; spinSpeed = new float[COUNT];
        pieceWidth = new float[COUNT]; pieceHeight = new float[COUNT];
        colors = new int[COUNT];

        for (int i = 0; i < COUNT; i++) {
            double angle = rng.nextDouble() * Math.PI * 2;
            // Launch speed of 380–900 dp per second.
            float speed = (380 + rng.nextFloat() * 520) * dp;
            velocityX[i] = (float) Math.cos(angle) * speed;
            velocityY[i] = (float) Math.sin(angle) * speed - 260f * dp; // bias upward, then gravity wins
            rotation[i] = rng.nextFloat() * 360f;
            // Spin of up to ±450 degrees per second.
            spinSpeed[i] = (rng.nextFloat() - 0.5f) * 900f;
            pieceWidth[i] = (5 + rng.nextFloat() * 4) * dp;
            pieceHeight[i] = (8 + rng.nextFloat() * 6) * dp;
            colors[i] = COLORS[i % COLORS.length];
        }

        // Resetting here restarts the timing when this burst replaces a running one.
        start = -1L; // the next frame begins the clock
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pieceX == null) return;
        final long now = System.currentTimeMillis();
        // The clock starts at the first drawn frame, not at burst, so any delay before the first
        // draw does not eat into the burst.
        if (start < 0) start = now;
        final float t = (now - start) / 1000f;
        // Checked before drawing, so nothing is drawn past LIFE and no further frame is posted.
        if (now - start > LIFE) { pieceX = null; return; } // release it; the next burst re-allocates

        final float dp = getResources().getDisplayMetrics().density;
        // Emitted from the horizontal centre, 30% down the view.
        final float startX = getWidth() / 2f;
        final float startY = getHeight() * 0.30f;
        final float gravity = 900f * dp;
        // Fade on the WHOLE burst, easing out towards the end of LIFE.
        final int alpha = (int) (255 * Math.max(0, 1 - Math.pow((now - start) / (float) LIFE, 2)));

        for (int i = 0; i < pieceX.length; i++) {
            // The initial velocity eases out exponentially while gravity pulls the piece down.
            final float ease = (float) Math.exp(-t * 1.6f);
            // This is the integral of a velocity that decays as e^(−1.6t), so a piece drifts at
            // most velocityX/1.6 from the centre, e.g. about 562 dp at 900 dp/s.
            final float x = startX + velocityX[i] * (1 - ease) / 1.6f;
            // The gravity term is scaled by 0.55, giving an effective pull of 495 dp/s².
            final float y = startY + velocityY[i] * (1 - ease) / 1.6f + 0.5f * gravity * t * t * 0.55f;

            paint.setColor(colors[i]);
            paint.setAlpha(alpha);

            canvas.save();
            // Rotates about the piece's own centre; save and restore keep each rotation from
            // affecting the next piece.
            canvas.rotate(rotation[i] + spinSpeed[i] * t, x, y);
            canvas.drawRoundRect(x - pieceWidth[i] / 2, y - pieceHeight[i] / 2,
                                 x + pieceWidth[i] / 2, y + pieceHeight[i] / 2, 2 * dp, 2 * dp, paint);
            canvas.restore();
        }

        // Keep painting until the clock runs out; onDraw releases the arrays
        // on the first frame past LIFE, so this stops itself.
        postInvalidateOnAnimation();
    }
}
