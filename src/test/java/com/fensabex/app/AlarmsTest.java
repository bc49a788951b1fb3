package com.fensabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** Fires the next scheduled alarm and returns the activity it started. */
    private Intent ring(long expectedAt) throws Exception {
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(expectedAt, next.getTriggerAtMs(), 1000);
        next.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private RingActivity screen(Intent ring) {
        return Robolectric.buildActivity(RingActivity.class, ring).setup().get();
    }

    private static void press(RingActivity a, String label) {
        LinearLayout box = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChildAt(i) instanceof Button && label.equals(((Button) box.getChildAt(i)).getText().toString())) {
                box.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void followUpRingsSnoozesAndDismisses() throws Exception {
        Host host = new Host();
        long at = System.currentTimeMillis() + 3_600_000;
        host.bridge.setAlarm("l7", at, "Call Asha", "Send the brochure", "98765");
        Intent ring = ring(at);
        assertEquals(RingActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("l7", ring.getStringExtra("id"));
        assertEquals("Call Asha", ring.getStringExtra("title"));
        assertEquals("Send the brochure", ring.getStringExtra("body"));
        assertEquals("98765", ring.getStringExtra("phone"));

        press(screen(ring), "Snooze 10 min");
        Intent again = ring(System.currentTimeMillis() + 600_000);
        assertEquals("l7", again.getStringExtra("id"));

        press(screen(again), "Dismiss");
        JSONArray actions = new JSONArray(host.bridge.actions());
        assertEquals(1, actions.length());
        assertEquals("dismiss", actions.getJSONObject(0).getString("action"));
        assertEquals("l7", actions.getJSONObject(0).getString("id"));
        assertEquals("[]", host.bridge.actions());
    }

    @Test
    public void callNowOpensTheLeadToCall() throws Exception {
        Host host = new Host();
        host.bridge.setAlarm("l8", System.currentTimeMillis(), "Call Ravi", "", "555");
        press(screen(ring(System.currentTimeMillis())), "Call now");
        Intent main = shadowOf(app).getNextStartedActivity();
        host.controller.newIntent(main);
        assertEquals("{\"action\":\"call\",\"id\":\"l8\"}", host.bridge.launch());
    }

    @Test
    public void testAlarmRecordsNothing() throws Exception {
        Host host = new Host();
        host.bridge.setAlarm("test", System.currentTimeMillis(), "Test alarm", "", "");
        press(screen(ring(System.currentTimeMillis())), "Dismiss");
        assertEquals("[]", host.bridge.actions());
        assertNull(alarms.getNextScheduledAlarm());
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
