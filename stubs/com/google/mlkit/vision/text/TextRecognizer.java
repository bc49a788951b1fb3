/*
 * Stand-in for ML Kit's TextRecognizer (outside code that can't be had here). It hands the image on
 * to Debian's tesseract-ocr (the tesseract command, TSV output), which does the real reading, and
 * turns tesseract's word boxes into Text's blocks, lines and elements.
 */
package com.google.mlkit.vision.text;

import android.graphics.Point;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class TextRecognizer {
    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        Task<Text> task = new Task<>();
        new Thread(() -> {
            try { task.setResult(read(image)); }
            catch (Exception e) { task.setException(e); }
            finally { image.getFile().delete(); }
        }, "tesseract").start();
        return task;
    }

    private static Text read(InputImage image) throws Exception {
        Process p = new ProcessBuilder("tesseract", image.getFile().getPath(), "stdout", "tsv")
                .redirectErrorStream(false).start();
        String tsv;
        try (InputStream in = p.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            tsv = out.toString(StandardCharsets.UTF_8.name());
        }
        if (p.waitFor() != 0) throw new Exception("tesseract could not read the image");
        // Columns: level page block par line word left top width height conf text; level 5 is a word.
        Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
        Map<String, Text.Line> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
            int x = Integer.parseInt(c[6]), y = Integer.parseInt(c[7]);
            int w = Integer.parseInt(c[8]), h = Integer.parseInt(c[9]);
            Point[] corners = { new Point(x, y), new Point(x + w, y), new Point(x + w, y + h), new Point(x, y + h) };
            Text.TextBlock block = blocks.computeIfAbsent(c[2], k -> new Text.TextBlock());
            Text.Line line = lines.computeIfAbsent(c[2] + "." + c[3] + "." + c[4], k -> {
                Text.Line l = new Text.Line();
                block.lines.add(l);
                return l;
            });
            line.elements.add(new Text.Element(c[11].trim(), corners));
        }
        return new Text(new java.util.ArrayList<>(blocks.values()));
    }
}
