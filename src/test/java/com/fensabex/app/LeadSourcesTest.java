/*
 * Tests the lead polling path from config to queue. configure hands the app a sources config
 * through setSources; pollAlarm broadcasts the poll action to LeadPollReceiver and idles the main
 * looper until sourceStatus shows a new checked time with running false. Setup loads the shared
 * local server with a Meta page token, a Google script key, two Meta leads on form f1 and one
 * Google lead, all made within the last minute. The tests read the queue through incoming() and
 * check lead mapping, the ring screen, one source failing alone, and a first sweep without a
 * reset.
 */
package com.fensabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensabex.stubs.LocalServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeadSourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private LocalServer server;
    private Host host;

    @Before
    public void sources() throws Exception {
        // Granted so that, with ring off, lead notifications are posted and can be read back.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = Stubs.server();
        server.metaToken = "page-token";
        server.googleKey = "k1";
        server.metaLeads.put("f1", new ArrayList<>(Arrays.asList(
                LocalServer.metaLead("101", now - 60_000, "full_name", "Asha Rao", "phone_number", "+919876543210",
                        "email", "asha@example.com", "city", "Pune", "what_is_your_budget?", "60 L"),
                LocalServer.metaLead("102", now - 30_000, "first_name", "Ravi", "last_name", "K", "phone_number", "555"))));
        server.googleLeads.add(new JSONObject().put("id", "77").put("created", now - 20_000)
                .put("name", "Meera").put("phone", "999").put("form", "Search ad"));
        host = new Host();
    }

    private void configure(String googleKey, boolean ring, boolean reset) throws Exception {
        JSONObject cfg = new JSONObject()
                .put("meta", new JSONObject().put("on", true).put("pages", new JSONArray().put(new JSONObject()
                        .put("name", "Homes").put("token", "page-token")
                        .put("forms", new JSONArray().put(new JSONObject().put("id", "f1").put("name", "2BHK form"))))))
                .put("google", new JSONObject().put("on", true).put("url", server.base() + "script").put("key", googleKey))
                .put("ring", ring);
        // reset moves both start times an hour back, so the seeded leads, 20 to 60 seconds old,
        // fall after it and get queued.
        if (reset) cfg.put("reset", new JSONObject().put("meta", now - 3_600_000).put("google", now - 3_600_000));
        host.bridge.setSources(cfg.toString());
    }

    /** The poll alarm goes off; waits for its sweep to end and returns the status. */
    private JSONObject pollAlarm() throws Exception {
        long before = new JSONObject(host.bridge.sourceStatus()).optLong("checked");
        app.sendBroadcast(new Intent(app, LeadPollReceiver.class).setAction("com.fensabex.POLL_LEADS"));
        // At most 500 rounds with a 20 ms sleep each, about ten seconds plus the looper's own
        // work.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject st = new JSONObject(host.bridge.sourceStatus());
            if (st.optLong("checked") != before && !st.getBoolean("running")) return st;
            Thread.sleep(20);
        }
        throw new AssertionError("the poll did not end");
    }

    @Test
    public void pollQueuesNewLeadsOnceAndRings() throws Exception {
        configure("k1", true, true);
        pollAlarm();
        JSONArray leads = new JSONArray(host.bridge.incoming());
        // Expected order is Meta's reply, newest first as the server sorts it (102 at 30 s before
        // 101 at 60 s), then the Google lead.
        assertEquals(3, leads.length());
        JSONObject ravi = leads.getJSONObject(0), asha = leads.getJSONObject(1), meera = leads.getJSONObject(2);
        assertEquals("m_102", ravi.getString("id"));
        // Built from first_name and last_name, since this lead has no full_name field.
        assertEquals("Ravi K", ravi.getString("name"));
        assertEquals("Meta", asha.getString("src"));
        assertEquals("+919876543210", asha.getString("phone"));
        assertEquals("2BHK form", asha.getString("form"));
        assertEquals("Homes", asha.getString("page"));
        // The budget field is expected in extra, its name turned from what_is_your_budget? into
        // What is your budget.
        assertEquals("60 L", asha.getJSONObject("extra").getString("What is your budget"));
        assertEquals("g_77", meera.getString("id"));
        assertEquals("Google", meera.getString("src"));
        assertEquals("Search ad", meera.getString("form"));

        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(NewLeadActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("g_77", new JSONObject(ring.getStringExtra("lead")).getString("id"));
        // The ring intent carries g_77, the last queued lead, and counts the other two in more.
        assertEquals(2, ring.getIntExtra("more", 0));
        NewLeadActivity screen = Robolectric.buildActivity(NewLeadActivity.class, ring).setup().get();
        // Children are found by position: 1 holds the name and 4 the open button, so a layout
        // change in NewLeadActivity must update these indexes.
        ViewGroup box = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Meera", ((TextView) box.getChildAt(1)).getText().toString());
        box.getChildAt(4).performClick(); // Open in FensaBex
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("open", open.getStringExtra("lc_action"));
        assertEquals("g_77", open.getStringExtra("lc_id"));

        // A second sweep over the same server data must queue nothing and start no ring screen.
        pollAlarm();
        assertEquals("[]", host.bridge.incoming());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFailingSourceIsReportedWhileTheOtherRuns() throws Exception {
        // A wrong key makes the script answer ok:false with Wrong key while Meta still queues its
        // two leads; ring is off, so a notification is posted instead of the screen.
        configure("wrong", false, true);
        JSONObject st = pollAlarm();
        assertEquals("Wrong key", st.getJSONObject("google").getString("err"));
        assertTrue(st.getJSONObject("meta").has("ok"));
        assertEquals(2, new JSONArray(host.bridge.incoming()).length());
        Notification quiet = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("New lead · Meta: Asha Rao", quiet.extras.getString(Notification.EXTRA_TITLE));

        // The config's page token no longer matches the server's, which answers 400 Invalid OAuth
        // access token; the reset lets the Google lead through again.
        server.metaToken = "other";
        configure("k1", false, true);
        st = pollAlarm();
        assertEquals("Invalid OAuth access token", st.getJSONObject("meta").getString("err"));
        assertTrue(st.getJSONObject("google").has("ok"));
        assertEquals("g_77", new JSONArray(host.bridge.incoming()).getJSONObject(0).getString("id"));
    }

    @Test
    public void withoutAResetTheFirstSweepSetsTheCursors() throws Exception {
        // With no reset the first sweep queues nothing and only records where each source stands.
        configure("k1", false, false);
        pollAlarm();
        assertEquals("[]", host.bridge.incoming());
        // The Meta server compares created times in whole seconds, so the sleep keeps made at
        // least 1.5 s after the first sweep and the new leads still fall after its cursor.
        Thread.sleep(2000);
        long made = System.currentTimeMillis() - 500;
        server.metaLeads.get("f1").add(LocalServer.metaLead("103", made, "full_name", "Kiran"));
        server.googleLeads.add(new JSONObject().put("id", "78").put("created", made).put("name", "Lata"));
        pollAlarm();
        JSONArray leads = new JSONArray(host.bridge.incoming());
        assertEquals(2, leads.length());
        assertEquals("m_103", leads.getJSONObject(0).getString("id"));
        assertEquals("g_78", leads.getJSONObject(1).getString("id"));
    }
}
