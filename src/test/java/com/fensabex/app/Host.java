package com.fensabex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the started MainActivity, its bridge, and waiting for what it emits to the page. */
final class Host {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final MainActivity.Bridge bridge =
            (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("FensaBex");

    /** Forgets the last script run in the page, so await sees only what comes after. */
    void clear() { activity.web.evaluateJavascript("cleared", null); }

    /** Runs the main looper until the page is sent a script containing marker; returns that script. */
    String await(String marker) {
        long until = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(activity.web).getLastEvaluatedJavascript();
            if (js != null && js.contains(marker)) return js;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        fail("The page was not sent " + marker + "; last: " + shadowOf(activity.web).getLastEvaluatedJavascript());
        return null;
    }
}
