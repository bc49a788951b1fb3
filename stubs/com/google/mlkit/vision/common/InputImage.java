/*
 * Stand-in for ML Kit's InputImage (outside code that can't be had here): the image's bytes,
 * copied from its URI into a file of the app's cache for the text reader, and turned upright by
 * its EXIF orientation tag, as ML Kit reads a file.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class InputImage {
    private final File file;

    private InputImage(File file) { this.file = file; }

    public File getFile() { return file; }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        File f = File.createTempFile("ocr", ".img", context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(f)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException | RuntimeException e) {
            f.delete();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        int tag = new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int turn = tag == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : tag == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : tag == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (turn != 0) {
            Bitmap bmp;
            try (InputStream in = new FileInputStream(f)) { bmp = BitmapFactory.decodeStream(in); }
            Matrix m = new Matrix();
            m.postRotate(turn);
            Bitmap upright = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            try (OutputStream out = new FileOutputStream(f)) {
                upright.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return new InputImage(f);
    }
}
