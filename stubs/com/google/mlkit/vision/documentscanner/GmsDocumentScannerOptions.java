/* Stand-in for ML Kit's document scanner options (the scanner is a Play-services screen, not rebuilt here). */
package com.google.mlkit.vision.documentscanner;

/**
 * Keeps only the gallery-import flag and page limit; result formats and scanner mode are ignored
 * here, unlike ML Kit, which applies them.
 */
public final class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int SCANNER_MODE_FULL = 1;

    final boolean galleryImportAllowed;
    final int pageLimit;

    private GmsDocumentScannerOptions(Builder b) {
        galleryImportAllowed = b.galleryImportAllowed;
        pageLimit = b.pageLimit;
    }

    public static final class Builder {
        private boolean galleryImportAllowed;
        private int pageLimit;

        public Builder setGalleryImportAllowed(boolean allowed) { galleryImportAllowed = allowed; return this; }
        public Builder setPageLimit(int limit) { pageLimit = limit; return this; }
        public Builder setResultFormats(int format, int... more) { return this; }
        public Builder setScannerMode(int mode) { return this; }
        public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(this); }
    }
}
