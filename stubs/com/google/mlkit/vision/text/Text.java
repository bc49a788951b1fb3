/* Stand-in for ML Kit's Text (outside code that can't be had here): blocks of lines of words, each word with its text and four corner points. */
package com.google.mlkit.vision.text;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> blocks;

    Text(List<TextBlock> blocks) { this.blocks = blocks; }

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() { return elements; }
    }

    public static class Element {
        private final String text;
        private final Point[] corners;

        Element(String text, Point[] corners) { this.text = text; this.corners = corners; }

        public String getText() { return text; }

        public Point[] getCornerPoints() { return corners; }
    }
}
