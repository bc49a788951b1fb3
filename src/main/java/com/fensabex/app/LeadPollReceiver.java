/*
 * Receives a broadcast, runs a background lead poll, and schedules the next poll once that poll
 * finishes.
 */
package com.fensabex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs a background lead poll, then schedules the next one. */
public class LeadPollReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive until finish() runs in the poll's completion callback.
        final PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        LeadSources.pollAsync(app, false, () -> { LeadSources.schedule(app); pending.finish(); });
    }
}
