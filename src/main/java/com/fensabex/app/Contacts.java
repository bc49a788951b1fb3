/*
 * Saves leads sent from the web layer as local phone contacts. save parks the JSON and asks for
 * READ and WRITE_CONTACTS when needed, and onPermission then resumes the save or reports the
 * refusal. run works on a background thread: it skips leads with no phone or an existing match and
 * inserts each remaining one as a raw contact with name, phone, optional email, an organisation
 * and a note, in batches. Every outcome ends in one window.onContactsSaved callback through
 * activity.emit, carrying added and skipped counts and an error when one occurred.
 */
package com.fensabex.app;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes contacts from JS into the phone's contact list.
 */
class Contacts {

    /**
     * Request code passed to requestPermissions.
     */
    static final int REQ = 14;

    private final MainActivity activity;
    /**
     * Only one save can wait: a second call while the dialog is up replaces this JSON.
     */
    private String pending; // JSON held while the permission dialog is up

    Contacts(MainActivity activity) { this.activity = activity; }

    /** Ask for permission (if needed) and then write [{n,p,e,c,s}, ...]. */
    void save(String json) {
        if (!granted()) {
            pending = json;
            activity.requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }, REQ);
            return;
        }
        run(json);
    }

    /**
     * Takes and clears pending first, so a repeated call does nothing; without a parked save it
     * returns silently.
     */
    void onPermission() {
        String json = pending;
        pending = null;
        if (json == null) return;
        if (granted()) run(json);
        else activity.emit("window.onContactsSaved && window.onContactsSaved({error:'Contacts permission was not given'})");
    }

    private boolean granted() {
        // Both permissions are required, because exists reads contacts while run writes them.
        return activity.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
            && activity.checkSelfPermission(Manifest.permission.READ_CONTACTS)  == PackageManager.PERMISSION_GRANTED;
    }

    private void run(String json) {
        new Thread(() -> {
            int added = 0;
            // Leads whose operations are queued but not yet applied; they count as added only
            // once their batch is written.
            int unwritten = 0;
            int skipped = 0;
            String error = null;
            try {
                JSONArray arr = new JSONArray(json);
                ContentResolver cr = activity.getContentResolver();
                // Collects the operations of several leads and is flushed in chunks.
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                // Phones queued in this call, which PhoneLookup cannot see before their batch is
                // applied.
                HashSet<String> queued = new HashSet<>();

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject lead = arr.getJSONObject(i);
                    String phone = lead.optString("p").trim();
                    // Blank phones, numbers already queued and numbers found by PhoneLookup count
                    // as skipped.
                    if (phone.isEmpty() || !queued.add(phone) || exists(cr, phone)) { skipped++; continue; }

                    String name = lead.optString("n").trim();
                    // Index of the raw-contact insert inside ops; each data row refers back to it
                    // and receives the new raw contact's id when the batch is applied.
                    int ref = ops.size();

                    // The raw contact. A null account keeps it as a local contact on the phone.
                    ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .build());

                    // Falls back to the phone number as the display name when no name is given.
                    ops.add(data(ref, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name.isEmpty() ? phone : name)
                        .build());

                    ops.add(data(ref, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                        .build());

                    String email = lead.optString("e").trim();
                    if (!email.isEmpty()) {
                        ops.add(data(ref, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                            .build());
                    }

                    // Where this came from — and why it is in their contacts.
                    ops.add(data(ref, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, "FensaBex lead")
                        .build());

                    String city = lead.optString("c").trim();
                    String status = lead.optString("s").trim();
                    ops.add(data(ref, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Note.NOTE,
                            "FensaBex" + (status.isEmpty() ? "" : " · " + status) + (city.isEmpty() ? "" : " · " + city))
                        .build());

                    // The flush below happens only after a whole lead is queued, so back references
                    // never span two batches; a lead adds 5 or 6 operations, so a batch holds just
                    // over 300.
                    unwritten++;

                    // Apply in chunks of a few hundred operations.
                    if (ops.size() > 300) { cr.applyBatch(ContactsContract.AUTHORITY, ops); ops.clear(); added += unwritten; unwritten = 0; }
                }
                // Applies the remainder; when no lead was new, nothing is sent.
                if (!ops.isEmpty()) cr.applyBatch(ContactsContract.AUTHORITY, ops);
                added += unwritten;
            } catch (Exception e) {
                // Any failure, such as bad JSON or a rejected batch, stops the loop; the counts
                // of leads skipped and of batches written so far are still reported.
                error = "Could not save to contacts";
            }

            // Produces e.g. {added:3,skipped:1}, with the error appended as a string escaped by
            // JSONObject.quote; emitted from this background thread.
            activity.emit("window.onContactsSaved && window.onContactsSaved({added:" + added
                + ",skipped:" + skipped + (error == null ? "" : ",error:" + JSONObject.quote(error)) + "})");
        }).start();
    }

    /**
     * Starts a data-row insert tied to the raw contact at operation index ref within the same
     * batch.
     */
    private static ContentProviderOperation.Builder data(int ref, String mime) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, ref)
            .withValue(ContactsContract.Data.MIMETYPE, mime);
    }

    /** Already in the phone book? Looked up through PhoneLookup. */
    private static boolean exists(ContentResolver cr, String phone) {
        // The number is URI-encoded so characters such as + and spaces survive in the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
        try (Cursor c = cr.query(uri, new String[]{ ContactsContract.PhoneLookup._ID }, null, null, null)) {
            // Any row counts as a match; a null cursor or a query error counts as not found, so
            // the lead is then inserted.
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }
}
