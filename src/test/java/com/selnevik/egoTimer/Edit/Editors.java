package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerLight.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the editor tests share: the host, the app's database, and answering dialogs as a user does. */
class Editors {

    final AppHost host;
    final EgoTimerDatabase db;

    Editors() {
        // The stubs start before the host and the database are made, so both find them already
        // running.
        AppHost.startStubs();
        host = new AppHost();
        db = new EgoTimerDatabase(host.app()).open();
    }

    /** Opens the editor as the lists do: "RowId" names the item. */
    <T extends Activity> ActivityController<T> open(Class<T> editor, String rowId) {
        Intent intent = new Intent(host.app(), editor).putExtra("RowId", rowId);
        return open(editor, intent);
    }

    <T extends Activity> ActivityController<T> open(Class<T> editor, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. The settle then
        // lets the work the editor starts on opening finish before a test reads its views.
        ActivityController<T> c = Robolectric.buildActivity(editor, intent).setup();
        settle();
        return c;
    }

    /** One value of the first row the query finds (null when none). */
    String value(String sql, String... args) {
        return AppHost.value(sql, args);
    }

    void tap(View v) {
        // A view that was not found fails here, at the test line that asked for it, rather than
        // inside the tap.
        assertNotNull(v);
        AppHost.tap(v);
        settle();
    }

    /** Lets background work that a tap starts (AsyncTask, handed on by the serial executor) run out. */
    void settle() {
        // Three rounds of settle, each with a 30 ms pause (about 90 ms in all). Work that one
        // round hands on to the next task still gets a round to run. The last settle runs whatever
        // finished during the final pause.
        for (int i = 0; i < 3; i++) {
            host.settle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException ex) {
                // The interrupt flag is set again so the caller still sees it; the waiting goes
                // on.
                Thread.currentThread().interrupt();
            }
        }
        host.settle();
    }

    void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    /** The dialog on top: the last one shown that is still showing. */
    Dialog dialog() {
        Dialog top = null;
        // Shown dialogs come in the order they were shown. Keeping the last one still showing
        // skips any dismissed since.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                top = d;
            }
        }
        assertNotNull("no dialog is showing", top);
        return top;
    }

    /** Taps the row of the shown list dialog that reads text. */
    void pick(String text) {
        ViewGroup rows = dialog().findViewById(R.id.llHolder);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Only direct TextView children of llHolder count, matched on their whole text; the
            // first match is tapped.
            if (row instanceof TextView && text.equals(((TextView) row).getText().toString())) {
                tap(row);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    void ok() {
        tap(dialog().findViewById(R.id.btnOK));
    }

    /** A calendar of the device's calendar provider, as a synced account has it; returns its id. */
    String calendar(String name) {
        android.content.ContentValues v = new android.content.ContentValues();
        v.put(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
        v.put(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        v.put(android.provider.CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(android.provider.CalendarContract.Calendars.CALENDAR_COLOR, -16776961);
        v.put(android.provider.CalendarContract.Calendars.VISIBLE, 1);
        // The last path segment of the returned row URI is the new calendar's id.
        return host.app().getContentResolver().insert(android.provider.CalendarContract.Calendars.CONTENT_URI, v)
                .getLastPathSegment();
    }

    /** One column of a provider event (null when the event is gone). */
    String event(String id, String column) {
        // Rows the provider marks DELETED=1 are left out, so an event deleted but still kept reads
        // as gone.
        try (Cursor c = host.app().getContentResolver().query(android.provider.CalendarContract.Events.CONTENT_URI,
                new String[]{column}, android.provider.CalendarContract.Events._ID + "=? AND "
                        + android.provider.CalendarContract.Events.DELETED + "=0", new String[]{id}, null)) {
            // A null cursor and an empty result both give null.
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Calendar access as the user grants it on the permission screen: the app then keeps appointments there. */
    void grantCalendar() {
        // Both read and write are granted; the app's calendar work needs both.
        org.robolectric.Shadows.shadowOf(host.app()).grantPermissions(android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR);
    }

    String string(int res) {
        return host.app().getString(res);
    }
}
