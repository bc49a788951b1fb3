package com.fensabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void directory() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host = new Host();
        host.bridge.callerDirectory("[{\"id\":\"l1\",\"n\":\"Asha Rao\",\"s\":\"Hot\",\"c\":\"Pune\",\"note\":\"Wants 2BHK\",\"p\":\""
                + CallerId.last9("+91 98765 43210") + "\"}]");
    }

    private void phone(String state, String number) {
        new CallerId().onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void ringingLeadShowsTheCard() {
        ShadowSettings.setCanDrawOverlays(true);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "098765 43210");
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
                assertTrue(views.stream().anyMatch(v -> shows(v, "Asha Rao")));
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews()
                .stream().noneMatch(v -> shows(v, "Asha Rao")));
        assertEquals("[]", host.bridge.actions());
    }

    @Test
    public void withoutOverlayItNotifiesAndAMissedCallIsRecorded() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        assertEquals("Asha Rao is calling", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(1, notifications().size());
        assertEquals("Missed call from Asha Rao", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        JSONArray actions = new JSONArray(host.bridge.actions());
        assertEquals("missed", actions.getJSONObject(0).getString("action"));
        assertEquals("l1", actions.getJSONObject(0).getString("id"));
    }

    @Test
    public void unknownOrShortNumbersShowNothing() {
        ShadowSettings.setCanDrawOverlays(false);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+91 91111 22222");
        phone(TelephonyManager.EXTRA_STATE_RINGING, "43210");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(notifications().isEmpty());
        assertEquals("[]", host.bridge.actions());
    }
}
