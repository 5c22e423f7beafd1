package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.widget.EditText;

import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The top bar's adder (here on QuickAdder, the screen that is only the top bar). */
@RunWith(RobolectricTestRunner.class)
public class TopBarAdderTest {

    /**
     * Set fresh before each test, so no test sees another's screen.
     */
    AppHost host;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
    }

    /**
     * Settles after starting, so the screen's views and dialogs exist before the first lookup.
     */
    private Activity openAdder() {
        Activity adder = host.start(new Intent(host.app(), QuickAdder.class));
        host.settle();
        return adder;
    }

    private void submit(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.edittext)).setText(text);
        AppHost.tap(screen.findViewById(R.id.btnAdd));
        host.settle();
    }

    /**
     * Opens the app's "data" database read-only on each call and closes it again, so each count
     * reads what the app has written by then.
     */
    private long rows(String table, String where, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app().getDatabasePath("data").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        long n = DatabaseUtils.queryNumEntries(db, table, where, args);
        db.close();
        return n;
    }

    @Test
    public void quickAdderAddsATaskAndCloses() {
        Activity screen = openAdder();
        submit(screen, "Buy milk");

        assertEquals(1, rows("tasks", "title=? AND status=?", "Buy milk", "newTask"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anEmptyTitleAddsNothing() {
        Activity screen = openAdder();
        // Counts all rows first, so the test holds whatever tasks already exist.
        long before = rows("tasks", null);
        submit(screen, "");

        assertEquals(before, rows("tasks", null));
        // An empty title keeps the adder open as well as adding nothing.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aNoteIsAddedAndOpensInItsEditor() {
        Activity screen = openAdder();
        AppHost.tap(screen.findViewById(R.id.llAddAsNote));
        submit(screen, "Gift ideas");

        assertEquals(1, rows("notes", "title=?", "Gift ideas"));
        assertEquals(EditNote.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void anAppointmentGetsItsDateAndTimeAndOpensInItsEditor() {
        Activity screen = openAdder();
        AppHost.tap(screen.findViewById(R.id.llAddAsAppointment));
        submit(screen, "Dentist");
        tapOk();  // the date picker, on today
        tapOk();  // the time picker

        long inApp = rows("appointments", "title=?", "Dentist");
        // The appointment may be stored in the app's table or in the calendar provider; exactly
        // one of the two must hold it.
        long inCalendar = 0;
        try (android.database.Cursor c = host.app().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID}, CalendarContract.Events.TITLE + "=?", new String[]{"Dentist"},
                null)) {
            // ContentResolver.query returns null when nothing answers for the URI; that counts as
            // zero.
            if (c != null) {
                inCalendar = c.getCount();
            }
        }
        assertEquals(1, inApp + inCalendar);
        assertEquals(EditAppointment.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aCategoryIsAddedFromTheTaskListPicker() {
        Activity screen = openAdder();
        AppHost.tap(screen.findViewById(R.id.btnTaskList_Adder));
        // Tapping the task list button shows the list picker, the latest dialog; its new-list
        // button opens the text input dialog.
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnAddNewList));
        host.settle();
        // Settled before this lookup, so the latest dialog is the input one and not the list
        // picker.
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.editextEnterCategory)).setText("Garden");
        tapOk();

        assertEquals(1, rows("categories", "title=? AND type=?", "Garden", "taskCategory"));
        // The new category also becomes the adder's chosen list, shown as the button's text.
        assertEquals("Garden", ((android.widget.TextView) screen.findViewById(R.id.btnTaskList_Adder)).getText()
                .toString());
    }

    /**
     * Requires the latest dialog to still be showing, so a dialog that already closed is never
     * tapped twice by mistake.
     */
    private void tapOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AppHost.tap(dialog.findViewById(R.id.btnOK));
        host.settle();
    }
}
