package com.fensabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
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
        String js = host.await("ok"); // the busy signal comes first
        return new JSONObject(js.substring(js.indexOf("onOcr(") + 6, js.length() - 1));
    }

    private Intent file(String resource, String name) throws Exception {
        File f = new File(host.activity.getCacheDir(), name);
        try (InputStream in = getClass().getResourceAsStream(resource)) {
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
        assertTrue(box.getInt(2) > box.getInt(0) && box.getInt(5) > box.getInt(1)); // right of left, bottom below top
        String img = r.getString("img");
        assertTrue(img.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(img.substring(img.indexOf(',') + 1), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void cancelledPickAndUnreadableFileEndTheImport() throws Exception {
        assertTrue(pick(Activity.RESULT_CANCELED, null).getBoolean("cancelled"));
        JSONObject r = pick(Activity.RESULT_OK, file("/robolectric.properties", "notes.png"));
        assertEquals("Could not read text from the photo", r.getString("error"));
    }
}
