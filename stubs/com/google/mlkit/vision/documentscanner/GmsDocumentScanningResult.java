/*
 * Stand-in for ML Kit's document scanning result (the scanner is a Play-services screen, not
 * rebuilt here): the scanner's result intent carries its page's image URI as its data.
 */
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

public final class GmsDocumentScanningResult {
    private final List<Page> pages;

    private GmsDocumentScanningResult(List<Page> pages) { this.pages = pages; }

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null || data.getData() == null) return null;
        return new GmsDocumentScanningResult(Collections.singletonList(new Page(data.getData())));
    }

    public List<Page> getPages() { return pages; }

    public static final class Page {
        private final Uri imageUri;

        Page(Uri imageUri) { this.imageUri = imageUri; }

        public Uri getImageUri() { return imageUri; }
    }
}
