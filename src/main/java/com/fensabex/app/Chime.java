/*
 * Synthesises a 1.05-second two-note chime as 16-bit mono PCM and plays it through an AudioTrack
 * with ringtone usage on a background thread. start loops the chime with a gap of about 2.2 s
 * until stop is called or maxMs passes. playOnce plays it a single time on its own thread. Both
 * skip playback unless the ringer is in normal mode, and both release their track when done.
 */
package com.fensabex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a two-note chime, either looping or once, using the ringtone audio
 * usage. Stays quiet unless the ringer is in normal mode.
 */
final class Chime {
    /**
     * Sample rate shared by the timing math in tone and by the track format.
     */
    private static final int RATE = 44100;

    /**
     * Volatile because stop writes it from the caller's thread while the worker reads it; a second
     * start launches another worker, and a single stop ends both because they share this flag.
     */
    private volatile boolean on;
    private Thread worker;

    /** Begin looping. Stops itself after maxMs. No-op unless the ringer is in normal mode. */
    void start(Context ctx, long maxMs) {
        if (!audible(ctx)) return;
        on = true;
        // The deadline is fixed at start; with maxMs 30000, no new pass begins after 30 s.
        final long until = System.currentTimeMillis() + maxMs;
        worker = new Thread(() -> {
            // Built once per worker and reused for every pass.
            short[] pcm = tone();
            AudioTrack t = track(pcm.length);
            try {
                while (on && System.currentTimeMillis() < until) {
                    t.play();
                    // Writes the whole chime on each pass; track sizes the buffer to hold it.
                    t.write(pcm, 0, pcm.length);
                    t.stop();
                    // Sleeping in 100 ms slices lets stop take effect within about 100 ms instead
                    // of waiting out the full gap.
                    for (int i = 0; i < 22 && on; i++) Thread.sleep(100); // ~2.2s gap
                }
            } catch (Exception ignored) {
            } finally {
                // Runs on any exit, including an interrupt during sleep, so the native track is
                // always released.
                t.release();
            }
        }, "chime");
        worker.start();
    }

    void stop() { on = false; }

    /** One-shot play. Independent of any looping instance. */
    static void playOnce(Context ctx) {
        if (!audible(ctx)) return;
        new Thread(() -> {
            short[] pcm = tone();
            AudioTrack t = track(pcm.length);
            try {
                t.play();
                t.write(pcm, 0, pcm.length);
                // The write returns once the chime is queued, so this waits for it to play out
                // (about 1.05 s), plus 200 ms, before stopping and releasing the track.
                Thread.sleep(pcm.length * 1000L / RATE + 200);
                t.stop();
            } catch (Exception ignored) {
            } finally {
                t.release();
            }
        }, "chime-once").start();
    }

    private static boolean audible(Context ctx) {
        AudioManager am = ctx.getSystemService(AudioManager.class);
        // A missing AudioManager counts as audible, so the chime plays when the ringer mode cannot
        // be read.
        return am == null || am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    private static AudioTrack track(int samples) {
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        AudioFormat fmt = new AudioFormat.Builder()
            .setSampleRate(RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build();
        // The buffer is the larger of 2 bytes per sample and the platform minimum; 46305 samples
        // need 92610 bytes, so one write queues the whole chime.
        return new AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(fmt)
            .setBufferSizeInBytes(Math.max(samples * 2, AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build();
    }

    /** Two-note ascending chime (G5 → C6), each note with a gentle decay. */
    private static short[] tone() {
        // {freq, start(s), length(s)}
        double[][] notes = { {783.99, 0.00, 0.22}, {1046.50, 0.16, 0.85} };
        int total = 46305; // 1.05 s at RATE
        double[] mix = new double[total];

        for (double[] n : notes) {
            // The second note starts at 0.16 s, which is sample 7056, and runs 37485 samples; it
            // overlaps the end of the first note (samples 0–9701), where the two are summed.
            int start = (int) (n[1] * RATE);
            int len = (int) (n[2] * RATE);
            for (int i = 0; i < len; i++) {
                int idx = start + i;
                // Stops any note whose start plus length would run past the buffer.
                if (idx >= total) break;
                double t = i / (double) RATE;
                // Quick 6ms attack, then an exponential decay — a soft "ding"
                double env = Math.min(1.0, t / 0.006) * Math.exp(-t * 4.2);
                // A fundamental + its 2nd and 3rd harmonics = a bell, not a beep
                double s = Math.sin(2 * Math.PI * n[0] * t)
                         + 0.28 * Math.sin(2 * Math.PI * n[0] * 2 * t)
                         + 0.08 * Math.sin(2 * Math.PI * n[0] * 3 * t);
                mix[idx] += env * s;
            }
        }

        short[] pcm = new short[total];
        for (int i = 0; i < total; i++) {
            // The last 2000 samples, about 45 ms, ramp linearly to zero.
            double fade = i > total - 2000 ? (total - i) / 2000.0 : 1.0; // click-free cut
            double v = mix[i] * fade * 0.42;
            // Two notes with harmonics can sum above 1 even after the 0.42 gain; clamping to
            // ±32767 keeps the short cast from wrapping into a loud click.
            pcm[i] = (short) Math.max(-32767, Math.min(32767, (int) (v * 32767)));
        }
        return pcm;
    }
}
