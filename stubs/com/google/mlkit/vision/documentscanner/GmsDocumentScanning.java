/*
 * Stand-in for ML Kit's document scanner client, which is a Play-services screen and is not
 * rebuilt here. Its start intent is an intent sender for the scanner's action; where no installed
 * activity answers that action, as everywhere but a phone with Play services' scanner, starting
 * fails, and the caller falls back to its picker.
 */
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;

public final class GmsDocumentScanning {
    static final String ACTION_SCAN = "com.google.android.gms.mlkit.ACTION_SCAN_DOCUMENT";

    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }

    public static final class GmsDocumentScanner {
        private final GmsDocumentScannerOptions options;

        GmsDocumentScanner(GmsDocumentScannerOptions options) { this.options = options; }

        public Task<IntentSender> getStartScanIntent(Activity activity) {
            Task<IntentSender> task = new Task<>();
            Intent scan = new Intent(ACTION_SCAN)
                    .putExtra("pageLimit", options.pageLimit)
                    .putExtra("galleryImport", options.galleryImportAllowed);
            if (scan.resolveActivity(activity.getPackageManager()) == null) {
                task.setException(new IllegalStateException("The document scanner is not available"));
            } else {
                task.setResult(PendingIntent.getActivity(activity, 0, scan, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
            }
            return task;
        }
    }
}
