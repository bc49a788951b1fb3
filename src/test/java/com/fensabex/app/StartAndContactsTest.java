/*
 * Tests start-up and saving leads to the phone's contacts. Phonebook stands in for the contacts
 * provider: a lookup answers one row only when the number in the URI's last segment is listed in
 * known, and each insert is recorded in rows. LEADS holds a lead with phone and email, one with a
 * blank phone and one whose phone is already known, so a save should add only the first. A last
 * test refuses the permissions and expects the page to be told.
 */
package com.fensabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAndContactsTest {
    /** The phone's contacts: answers PhoneLookup for known numbers and records inserted rows. */
    public static class Phonebook extends ContentProvider {
        static final List<String> known = new ArrayList<>();
        static final List<ContentValues> rows = new ArrayList<>();
        private long next = 1;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ ContactsContract.PhoneLookup._ID });
            // The number must match an entry of known exactly as the app puts it in the lookup
            // URI; nothing is normalised here.
            if (known.contains(uri.getLastPathSegment())) c.addRow(new Object[]{ 1 });
            return c;
        }
        /**
         * Each insert gets the next id, 1, 2 and so on, appended to its URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, next++); }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final String LEADS = "[{\"n\":\"Asha Rao\",\"p\":\"+91 98765 43210\",\"e\":\"asha@example.com\",\"c\":\"Pune\",\"s\":\"Hot\"},"
            + "{\"n\":\"No Phone\",\"p\":\" \"},{\"n\":\"Old Friend\",\"p\":\"5550001\"}]";

    @Test
    public void startShowsThePageWithTheBridge() {
        Host host = new Host();
        assertEquals(MainActivity.PAGE, shadowOf(host.activity.web).getLastLoadedUrl());
        assertNotNull(host.bridge);
        // Starting MainActivity is expected to mark the app visible and register the activity as
        // LeadSources.app.
        assertTrue(LeadSources.appVisible);
        assertEquals(host.activity, LeadSources.app);
    }

    @Test
    public void savesNewLeadsAndSkipsBlankAndKnownPhones() {
        Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
        Phonebook.known.add("5550001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Host host = new Host();
        host.bridge.saveContacts(LEADS);
        // added:1 skipped:2: the blank phone and the known 5550001 are skipped.
        assertEquals("window.onContactsSaved && window.onContactsSaved({added:1,skipped:2})",
                host.await("onContactsSaved"));
        assertTrue(Phonebook.rows.stream().anyMatch(v -> "+91 98765 43210".equals(v.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER))));
        assertTrue(Phonebook.rows.stream().anyMatch(v -> "asha@example.com".equals(v.getAsString(ContactsContract.CommonDataKinds.Email.DATA))));
    }

    @Test
    public void refusedPermissionIsReported() {
        Host host = new Host();
        host.bridge.saveContacts(LEADS);
        // No permissions are granted in this test, so saving first asks for them with
        // Contacts.REQ; -1 is PERMISSION_DENIED for both.
        assertEquals(Contacts.REQ, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        host.activity.onRequestPermissionsResult(Contacts.REQ,
                new String[]{ Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }, new int[]{ -1, -1 });
        assertTrue(host.await("onContactsSaved").contains("Contacts permission was not given"));
    }
}
