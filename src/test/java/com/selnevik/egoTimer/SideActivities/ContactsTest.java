/*
 * Tests birthdays and contacts against stub device providers and a freshly opened app database.
 * contact() writes a raw contact with a name row and one data row, then looks the contact up by
 * display name to get its contacts Uri. pick() answers the ACTION_PICK the screen started with
 * that Uri, as the device's contact picker would. rows() and collect() flatten a list's row views
 * into their texts in view-tree order, so the tests can check what sits under a month heading. One
 * test reads a contact's address straight through ContactsHelper without any screen.
 */
package com.selnevik.egoTimer.SideActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.Cloud.ContactsHelper;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.MinorActivities.Ass_Contacts;
import com.selnevik.egoTimerLight.R;
import com.selnevik.egoTimer.stubs.DeviceProviders;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Birthdays from the device contacts and by hand; contacts attached to an item. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    ContentResolver resolver;
    EgoTimerDatabase db;

    @Before
    public void setUp() {
        // The host's database helper is dropped before the providers are registered and this
        // test's database is opened.
        AppHost.forgetDatabaseHelper();
        DeviceProviders.register();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        db.open();
    }

    /** A device contact with a name and the given kind of data; its contacts Uri. */
    private Uri contact(String name, String mimetype, String data1, Integer type) {
        // The raw contact is inserted with no values; its id is parsed from the returned Uri and
        // used to attach the data rows.
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        insert(raw, StructuredName.CONTENT_ITEM_TYPE, name, null);
        insert(raw, mimetype, data1, type);
        // The contact's id is found by display name, so each name used in a test must be unique;
        // the cursor is closed by the try block.
        try (Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            c.moveToFirst();
            return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
        }
    }

    private void insert(long raw, String mimetype, String data1, Integer type) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, mimetype);
        v.put(ContactsContract.Data.DATA1, data1);
        // DATA2 holds the kind's type, such as TYPE_BIRTHDAY; the name row passes null.
        v.put(ContactsContract.Data.DATA2, type);
        resolver.insert(ContactsContract.Data.CONTENT_URI, v);
    }

    private static void pick(Activity screen, Uri picked) {
        // The screen must have asked for a result with ACTION_PICK; the picked Uri is returned as
        // RESULT_OK data, and queued work is then run.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Screens.host.settle();
    }

    /**
     * Each adapter position is built with no view to reuse, and the texts of all rows are gathered
     * into one list.
     */
    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            collect(a.getView(i, null, list), texts);
        }
        return texts;
    }

    /**
     * Depth-first walk: a TextView adds its text, a ViewGroup visits its children in order, and
     * any other view adds nothing.
     */
    private static void collect(android.view.View v, List<String> out) {
        if (v instanceof android.widget.TextView) {
            out.add(((android.widget.TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void birthdaysFromContactsAndByHandListedByMonth() {
        Uri ada = contact("Ada Lovelace", Event.CONTENT_ITEM_TYPE, "1815-12-10", Event.TYPE_BIRTHDAY);
        // the device's contact picker
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.contacts";
        picker.activityInfo.name = "ContactPicker";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), picker);
        Birthdays screen = Screens.open(Birthdays.class);

        Screens.tap(screen.findViewById(R.id.btnAdd));
        Screens.choose(screen.getString(R.string.PickFromContacts));
        pick(screen, ada);

        Screens.tap(screen.findViewById(R.id.btnAdd));
        Screens.choose(screen.getString(R.string.EnterManually));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editextEnterCategory)).setText("Grace Hopper");
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        // the date dialog: the preset date is taken
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));

        List<String> rows = rows((ListView) screen.findViewById(R.id.listView1));
        // under its month's heading, with the age the contact turns
        int december = rows.indexOf(new java.text.DateFormatSymbols().getMonths()[java.util.Calendar.DECEMBER]);
        assertTrue(rows.toString(), december >= 0 && rows.get(december + 1).equals("10.")
                && rows.get(december + 2).startsWith("Ada Lovelace"));
        assertTrue(rows.toString(), rows.contains("Grace Hopper"));
        try (Cursor c = db.getBirthdays()) {
            // One birthday from contacts and one entered by hand make two rows.
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void attachAContactToATaskAndViewIt() {
        // Reading contacts is granted so the screen can read the picked contact.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Uri alan = contact("Alan Turing", Email.CONTENT_ITEM_TYPE, "alan@example.org", Email.TYPE_WORK);
        long task = db.addTask("Write paper", "", "x", "newTask", 1, "Work", "", "", "", "", "", "", false);
        Ass_Contacts screen = Screens.open(Ass_Contacts.class, new Intent()
                .putExtra("parent_rowId", Long.toString(task)).putExtra("TABLE_TYPE", "tasks"));

        Screens.tap(screen.findViewById(R.id.ass_middlebutton));
        pick(screen, alan);

        try (Cursor c = db.getContacts(Long.toString(task), "tasks")) {
            // Exactly one contact row is stored for the task.
            assertEquals(1, c.getCount());
        }
        android.widget.TextView row = Screens.find(screen.findViewById(R.id.linContactList), "Alan Turing");
        row.performClick();
        Intent view = Screens.started(screen);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Resolving the viewed Uri back to a contact must give the contact that was picked.
        assertEquals(ContactsContract.Contacts.lookupContact(resolver, view.getData()),
                Uri.parse(alan.toString()));
    }

    @Test
    public void aContactsHomeAddressIsSentAsHome() throws Exception {
        Uri ada = contact("Ada Lovelace", StructuredPostal.CONTENT_ITEM_TYPE, "12 St James's Square, London", StructuredPostal.TYPE_HOME);
        // The contact is read by its id and turned into JSON, where the addresses field is a
        // single string.
        String addresses = ContactsHelper.getContact(resolver, Long.toString(ContentUris.parseId(ada))).toJson().getString("addresses");
        // Each address is followed by "{{^}}", its type name "HOME", and another "{{^}}".
        assertTrue(addresses, addresses.startsWith("12 St James's Square, London{{^}}HOME{{^}}"));
    }
}
