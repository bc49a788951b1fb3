/*
 * Prints, rather than asserts, what the started activity shows: the asset page the WebView loaded,
 * its length and title, and the names of the bridge methods the page can call.
 */
package com.fensabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host (Robolectric): `mvn test -Dtest=Start` (see README). Not part of the test run. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        String url = shadowOf(host.activity.web).getLastLoadedUrl();
        try (InputStream in = host.activity.getAssets().open(url.substring(url.lastIndexOf('/') + 1))) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            System.out.println("MainActivity loaded " + url + " (" + page.length() + " characters, "
                    + page.substring(page.indexOf("<title>"), page.indexOf("</title>") + 8) + ")");
        }
        System.out.println("Bridge window.FensaBex:");
        // Only methods marked @JavascriptInterface are reachable from the page's script.
        for (Method m : host.bridge.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) System.out.println("  " + m.getName());
        }
    }
}
