/*
 * Tests photo import into the page: pick calls importPhoto, expects the chooser started for a
 * result with PhotoImport.REQ_PICK, answers it with a result code and a file Uri, and parses the
 * JSON passed to onOcr. Native graphics mode makes the drawn, compressed and decoded bitmaps hold
 * real pixels. The tests cover a picked image, a cancelled pick, a file that is not an image, and
 * large or EXIF-turned photos whose word boxes must fit their preview.
 */
package com.fensabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoImportTest {
    private final Host host = new Host();

    /** Import photo: with no scanner on the phone, the picker opens; it answers with code and data. */
    private JSONObject pick(int code, Intent data) throws Exception {
        host.bridge.importPhoto();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(PhotoImport.REQ_PICK, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(host.activity).receiveResult(picker.intent, code, data);
        // The result is caught by the text ok, so the cancel and error results are expected to
        // contain it too.
        String js = host.await("ok"); // the busy signal comes first
        // Six is the length of onOcr(; the last character, the closing parenthesis, is dropped.
        return new JSONObject(js.substring(js.indexOf("onOcr(") + 6, js.length() - 1));
    }

    private Intent file(String resource, String name) throws Exception {
        File f = new File(host.activity.getCacheDir(), name);
        try (InputStream in = getClass().getResourceAsStream(resource)) {
            // Copied into the cache dir so the app reads it through a file Uri; REPLACE_EXISTING
            // lets the same name be reused.
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return new Intent().setData(Uri.fromFile(f));
    }

    @Test
    public void pickedPhotoSendsItsWordsAndPreview() throws Exception {
        JSONObject r = pick(Activity.RESULT_OK, file("/two-words.png", "photo.png"));
        assertTrue(r.getBoolean("ok"));
        JSONArray words = r.getJSONArray("words");
        assertEquals(2, words.length());
        assertEquals("CALL", words.getJSONObject(0).getString("t"));
        assertEquals("PRIYA", words.getJSONObject(1).getString("t"));
        JSONArray box = words.getJSONObject(1).getJSONArray("p");
        assertEquals(8, box.length());
        // p holds four x,y corners, eight numbers in all.
        assertTrue(box.getInt(2) > box.getInt(0) && box.getInt(5) > box.getInt(1)); // right of left, bottom below top
        String img = r.getString("img");
        assertTrue(img.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(img.substring(img.indexOf(',') + 1), Base64.DEFAULT);
        // FF D8 is the start-of-image marker every JPEG begins with.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void cancelledPickAndUnreadableFileEndTheImport() throws Exception {
        assertTrue(pick(Activity.RESULT_CANCELED, null).getBoolean("cancelled"));
        // A properties file renamed to .png is not an image, so reading text from it fails.
        JSONObject r = pick(Activity.RESULT_OK, file("/robolectric.properties", "notes.png"));
        assertEquals("Could not read text from the photo", r.getString("error"));
    }

    /** A photo of "CALL PRIYA" that is w x h as shown; stored turned a quarter left with EXIF tag 6 when turned. */
    private Intent photo(int w, int h, boolean turned, String name) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(turned ? h : w, turned ? w : h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        // With translate(0, w) then rotate(-90), a point (x, y) of the shown picture lands at (y,
        // w − x) in storage, so the top-left corner goes to the stored bottom-left; EXIF
        // orientation 6, a quarter turn right, brings it back upright.
        if (turned) { canvas.translate(0, w); canvas.rotate(-90); }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(h / 3f);
        // Text is h/3 high with its baseline at 0.6 h, starting h/4 from the left.
        canvas.drawText("CALL PRIYA", h / 4f, h * 0.6f, paint);
        File f = new File(host.activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Only the turned photo is a JPEG, the file that gets the EXIF tag written below.
            bmp.compress(turned ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
        }
        if (turned) {
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        }
        return new Intent().setData(Uri.fromFile(f));
    }

    /** The word boxes, times the scale sent, lie on the preview as it is shown. */
    private void assertBoxesOnPreview(JSONObject r, int previewW, int previewH) throws Exception {
        String img = r.getString("img");
        byte[] jpeg = Base64.decode(img.substring(img.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap preview = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(previewW, preview.getWidth(), 2);
        assertEquals(previewH, preview.getHeight(), 2);
        JSONArray words = r.getJSONArray("words");
        assertEquals("PRIYA", words.getJSONObject(1).getString("t"));
        JSONArray box = words.getJSONObject(1).getJSONArray("p");
        double scale = r.getDouble("scale");
        // Indices 4 and 5 are the third corner; times scale it must stay inside the preview, which
        // holds only if box and scale agree with the preview's size and turn.
        assertTrue(box.getInt(4) * scale <= preview.getWidth() && box.getInt(5) * scale <= preview.getHeight());
    }

    @Test
    public void largeAndTurnedPhotosGetBoxesThatFitTheirPreview() throws Exception {
        // The wide photo is expected at a quarter of its size, 3400×600 to 850×150; the turned one
        // at half, in its shown orientation, 1800×500 to 900×250, though it is stored 500×1800.
        assertBoxesOnPreview(pick(Activity.RESULT_OK, photo(3400, 600, false, "wide.png")), 850, 150);
        assertBoxesOnPreview(pick(Activity.RESULT_OK, photo(1800, 500, true, "turned.jpg")), 900, 250);
    }
}
