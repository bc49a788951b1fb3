/*
 * Exercises the Drive backup calls of MainActivity's bridge against the local server. Each step
 * goes through drive(), which clears the page's last script, runs one bridge call and parses the
 * JSON the activity passes to window.onDrive. Setup gives the server and the app the same token so
 * the app counts as signed in. The tests then connect, upload and download, force stale cached
 * ids, and force a rejected token.
 */
package com.fensabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fensabex.stubs.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    private static final String DOC = "{\"app\":\"FensaBex\",\"leads\":[{\"id\":\"l1\",\"n\":\"Asha\"}]}";
    private LocalServer server;
    private Host host;

    @Before
    public void signedIn() throws Exception {
        server = Stubs.server();
        // The server accepts only requests whose Bearer token equals driveToken, so it matches the
        // property set below; errorsReachThePage later changes it so the app's token fails.
        server.driveToken = "tok";
        server.driveEmail = "agent@example.com";
        System.setProperty("fensabex.google.token", "tok");
        host = new Host();
    }

    @After
    public void signOut() { System.clearProperty("fensabex.google.token"); }

    /** Runs one Drive step and returns what window.onDrive was given. */
    private JSONObject drive(Runnable step) throws Exception {
        // Without clearing, await could return the onDrive script of the previous step.
        host.clear();
        step.run();
        String js = host.await("window.onDrive(");
        // Eight is the length of onDrive(; the cut also drops the closing parenthesis, so the
        // script must end right after the JSON.
        return new JSONObject(js.substring(js.indexOf("onDrive(") + 8, js.length() - 1));
    }

    @Test
    public void connectBackUpAndRestore() throws Exception {
        JSONObject r = drive(host.bridge::driveConnect);
        assertEquals("connected", r.getString("type"));
        assertEquals("agent@example.com", r.getString("email"));
        assertFalse(r.getBoolean("exists"));

        assertEquals("uploaded", drive(() -> host.bridge.driveUpload(DOC)).getString("type"));
        assertEquals(DOC, drive(host.bridge::driveDownload).getString("data"));

        assertEquals("uploaded", drive(() -> host.bridge.driveUpload("{\"leads\":[]}")).getString("type"));
        assertEquals(2, server.drive.size()); // the folder and the one backup, overwritten in place
        assertEquals("{\"leads\":[]}", drive(host.bridge::driveDownload).getString("data"));
        assertTrue(drive(host.bridge::driveConnect).getBoolean("exists"));
    }

    @Test
    public void staleCachedIdIsLookedUpAgain() throws Exception {
        drive(host.bridge::driveConnect);
        // Both ids point at nothing on the server, whose files/{id} route then answers 404.
        Alarms.prefs(host.activity).edit().putString("drive_folder", "gone").putString("drive_file", "gone").apply();
        assertEquals("uploaded", drive(() -> host.bridge.driveUpload(DOC)).getString("type"));
        assertEquals(DOC, drive(host.bridge::driveDownload).getString("data"));
    }

    @Test
    public void errorsReachThePage() throws Exception {
        drive(host.bridge::driveConnect);
        JSONObject r = drive(host.bridge::driveDownload);
        assertEquals("download", r.getString("op"));
        assertEquals("No FensaBex backup found in this Google Drive", r.getString("message"));

        server.driveToken = "expired";
        r = drive(() -> host.bridge.driveUpload(DOC));
        assertEquals("error", r.getString("type"));
        assertEquals("needsAuth", r.getString("message"));
    }
}
