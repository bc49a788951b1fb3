package com.fensabex.app;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfettiTest {
    private static int painted(ConfettiView v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        int n = 0;
        for (int y = 0; y < b.getHeight(); y += 2) for (int x = 0; x < b.getWidth(); x += 2) if (b.getPixel(x, y) != 0) n++;
        return n;
    }

    @Test
    public void thePageBurstsConfettiOverItself() {
        Host host = new Host();
        ConfettiView v = host.activity.confetti;
        v.layout(0, 0, 400, 800);
        assertTrue(painted(v) == 0); // nothing before the burst
        host.bridge.confetti();
        assertTrue(painted(v) > 0);
    }
}
