/*
 * Lets the user pick one image, reads its text on the device with ML Kit, and reports back to the
 * page through act.emit calls to window.onOcr. start tries the document scanner first and falls
 * back to pickImage if it cannot launch. The activity must pass its results to onResult, which
 * routes both request codes into read. read signals busy and runs recognition; deliver then builds
 * the word list and preview on a worker thread. Every path ends in exactly one final onOcr call:
 * success, cancelled or error.
 */
package com.fensabex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// Photo import. The image comes from the Google document scanner (with gallery
// import allowed inside it) or, if the scanner cannot start, from a plain image picker.
//
// Text is recognised on-device with ML Kit and returned to the page as word boxes,
// together with a downscaled JPEG preview of the same image.
class PhotoImport {
    /**
     * onResult matches only these two codes and returns false for any other, so the activity can
     * route that result elsewhere.
     */
    static final int REQ_SCAN = 31;
    static final int REQ_PICK = 32;

    private final MainActivity act;
    /**
     * Created lazily on the first read and reused for every later image.
     */
    private TextRecognizer recognizer;

    PhotoImport(MainActivity activity) { act = activity; }

    // Opens the document scanner, with gallery import offered inside it.
    void start() {
        // With a page limit of 1, onResult only ever needs the first page of the scan result.
        GmsDocumentScannerOptions opts = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(true)
                .setPageLimit(1)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build();
        GmsDocumentScanning.getClient(opts).getStartScanIntent(act)
                .addOnSuccessListener(sender -> {
                    try {
                        // The scan result comes back through the activity under REQ_SCAN; if the
                        // sender cannot be fired, gallery picking is used instead.
                        act.startIntentSenderForResult(sender, REQ_SCAN, null, 0, 0, 0);
                    } catch (IntentSender.SendIntentException e) { pickImage(); }
                })
                // Scanner could not be started: fall back to plain gallery picking.
                .addOnFailureListener(e -> pickImage());
    }

    /**
     * Shared fallback for both scanner failures: a missing scanner client and a sender that will
     * not fire.
     */
    void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // Launching the chooser throws when nothing can handle it; that case is reported as an
            // error rather than left silent.
            act.startActivityForResult(Intent.createChooser(i, "Choose a photo or screenshot"), REQ_PICK);
        } catch (Exception e) { fail("No app found to pick a photo"); }
    }

    // Handles an activity result. Returns true if the request code was ours.
    boolean onResult(int req, int code, Intent data) {
        // Both of our codes always return true, even when cancelled, so the page always gets a
        // closing onOcr call.
        if (req == REQ_SCAN) {
            if (code != Activity.RESULT_OK || data == null) { cancelled(); return true; }
            GmsDocumentScanningResult res = GmsDocumentScanningResult.fromActivityResultIntent(data);
            if (res == null || res.getPages() == null || res.getPages().isEmpty()) { cancelled(); return true; }
            read(res.getPages().get(0).getImageUri());
            return true;
        }
        if (req == REQ_PICK) {
            if (code != Activity.RESULT_OK || data == null || data.getData() == null) { cancelled(); return true; }
            read(data.getData());
            return true;
        }
        return false;
    }

    private void read(Uri uri) {
        // Busy is sent before the image is opened, so every later failure or success replaces it.
        act.emit("window.onOcr && window.onOcr({busy:true})");
        InputImage input;
        try { input = InputImage.fromFilePath(act, uri); }
        catch (Exception e) { fail("Could not open that image"); return; }
        if (recognizer == null) recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        recognizer.process(input)
                .addOnSuccessListener(text -> new Thread(() -> deliver(text, uri)).start())
                .addOnFailureListener(e -> fail("Could not read text from the photo"));
    }

    // Flattens the result into one object per word with its four corner points
    // (x, y pairs in image pixels), then sends it with the preview to the page.
    private void deliver(Text text, Uri uri) {
        try {
            JSONArray words = new JSONArray();
            for (Text.TextBlock block : text.getTextBlocks()) {
                for (Text.Line line : block.getLines()) {
                    for (Text.Element el : line.getElements()) {
                        Point[] c = el.getCornerPoints();
                        // Elements without four corners are skipped instead of sending a partial
                        // box.
                        if (c == null || c.length < 4) continue;
                        JSONArray pts = new JSONArray();
                        // Corners are flattened in order, for example
                        // (10,20),(50,20),(50,35),(10,35) becomes p = [10,20,50,20,50,35,10,35].
                        for (int i = 0; i < 4; i++) { pts.put(c[i].x); pts.put(c[i].y); }
                        JSONObject w = new JSONObject();
                        w.put("t", el.getText());
                        w.put("p", pts);
                        words.put(w);
                    }
                }
            }
            JSONObject out = new JSONObject();
            out.put("ok", true);
            out.put("words", words);
            // Coordinates refer to the full-size image, while the preview is downscaled; preview
            // also puts the "scale" that takes them onto it. The page gets "" here if the preview
            // failed.
            out.put("img", preview(uri, out));
            // The JSONObject's string form is also a valid JavaScript object literal, so it can be
            // spliced straight into the call.
            act.emit("window.onOcr && window.onOcr(" + out + ")");
        } catch (Exception e) { fail("Could not read text from the photo"); }
    }

    // A downscaled JPEG data URI for the work area; the image is sampled down by
    // powers of two until its longer side is at most 1600 px, and turned upright by its EXIF
    // tag as the recogniser reads it. Empty on failure.
    private String preview(Uri uri, JSONObject out) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels; if it fails,
            // outWidth and outHeight stay negative, the loop never runs and sample stays 1.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = act.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp;
            // The first stream was consumed by the bounds pass, so the URI is opened again.
            try (InputStream in = act.getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in, null, opts);
            }
            if (bmp == null) return "";
            int tag;
            try (InputStream in = act.getContentResolver().openInputStream(uri)) {
                tag = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            int turn = tag == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : tag == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : tag == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (turn != 0) {
                Matrix m = new Matrix();
                m.postRotate(turn);
                Bitmap upright = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
                bmp.recycle();
                bmp = upright;
            }
            // A word box's coordinates times scale give its place on the preview.
            out.put("scale", 1.0 / sample);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 72, baos);
            // The pixels are already encoded into baos, so the bitmap is freed before the Base64
            // step.
            bmp.recycle();
            return "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    private void cancelled() { act.emit("window.onOcr && window.onOcr({ok:false,cancelled:true})"); }
    /**
     * quote escapes the message so it cannot break the emitted script.
     */
    private void fail(String m) { act.emit("window.onOcr && window.onOcr({ok:false,error:" + JSONObject.quote(m) + "})"); }
}
