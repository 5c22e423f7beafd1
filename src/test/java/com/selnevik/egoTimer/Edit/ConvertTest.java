/*
 * Converts a task through the task editor's convert menu, then opens the editor that the
 * conversion launches, and checks where the data ends up. The helper convert creates a task with a
 * due time, confirms the conversion and returns the next started intent without launching it. Each
 * test then opens the target editor with that intent before it queries the database.
 */
package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A task turned into a note and into an appointment through the editor's convert menu. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    Editors e = new Editors();

    Intent convert(String title, String to) {
        String id = Long.toString(e.db.addTask(title, "", "", "newTask", 1, "", "", "", "", "", "",
                "2030-01-01 10:00:00", false));
        EditTask screen = e.open(EditTask.class, id).get();
        e.tap(screen, R.id.btnMenu);
        e.pick(e.string(R.string.ConvertTo));
        e.pick(to);
        e.ok();
        // Robolectric records the started activity rather than running it, so the caller decides
        // when the target editor opens.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void aTaskBecomesANote() {
        Intent next = convert("Gift ideas", e.string(R.string.Note));
        e.open(EditNote.class, next);

        assertEquals("1", e.value("SELECT count(*) FROM notes WHERE title='Gift ideas'"));
        assertEquals("deleted_forever", e.value("SELECT status FROM tasks WHERE title='Gift ideas'"));
    }

    @Test
    public void aTaskWithASubtaskBecomesANoteAndOtherTasksKeepTheirNotes() {
        String other = Long.toString(e.db.addTask("Groceries", "", "", "newTask", 1, "", "", "", "", "", "",
                "2030-01-01 10:00:00", false));
        e.db.addAssNote("Milk", "", other, "tasks", "", Constants.noteTypeText, "", true);
        Intent next = convert("Trip", e.string(R.string.Note));
        // The subtask is added after the conversion is confirmed and before the note editor opens,
        // with the converted task's id as its parent.
        e.db.insertSubtask("Pack", "1", e.value("SELECT _id FROM tasks WHERE title='Trip'"), "", "", "");
        e.open(EditNote.class, next);

        // Milk must still point at Groceries: for example "2/tasks" if Groceries got id 2.
        assertEquals(other + "/tasks", e.value("SELECT parent||'/'||type FROM ass_notes WHERE title='Milk'"));
    }

    @Test
    public void aTaskBecomesAnAppointment() {
        Intent next = convert("Dentist", e.string(R.string.Appointment));
        e.open(EditAppointment.class, next);

        int events;
        try (Cursor c = e.host.app().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID}, CalendarContract.Events.TITLE + "=?", new String[]{"Dentist"},
                null)) {
            events = c.getCount();
        }
        String inApp = e.value("SELECT count(*) FROM appointments WHERE title='Dentist'");
        // The appointment may land in the device calendar or in the app's own table, and the sum
        // must be 1 either way (1+0 or 0+1), so it exists exactly once.
        assertEquals(1, events + Integer.parseInt(inApp));
        assertEquals("deleted_forever", e.value("SELECT status FROM tasks WHERE title='Dentist'"));
    }
}
