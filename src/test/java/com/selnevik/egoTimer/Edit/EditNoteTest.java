package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The note editor and the diary entry. */
@RunWith(RobolectricTestRunner.class)
public class EditNoteTest {

    Editors e = new Editors();

    @Test
    public void aNoteGetsItsTitleBodyAndANewCategory() {
        String id = Long.toString(e.db.addNote("Groceries", "", "", "text", "", false));
        EditNote screen = e.open(EditNote.class, id).get();

        ((EditText) screen.findViewById(R.id.edNoteTitle)).setText("Weekend groceries");
        ((EditText) screen.findViewById(R.id.edNoteBody)).setText("milk, bread");
        e.tap(screen, R.id.llCategory);
        // The new-list button opens the name entry, and the typed name becomes the note's
        // category.
        e.tap(e.dialog().findViewById(R.id.btnAddNewList));
        ((EditText) e.dialog().findViewById(R.id.editextEnterCategory)).setText("Home");
        e.ok();
        // Finishing the screen is what writes title, body and category.
        screen.finish();

        assertEquals("Weekend groceries", e.value("SELECT title FROM notes WHERE _id=?", id));
        assertEquals("milk, bread", e.value("SELECT body FROM notes WHERE _id=?", id));
        assertEquals("Home", e.value("SELECT category FROM notes WHERE _id=?", id));
    }

    @Test
    public void theDiaryEntryOfADayIsWrittenOnLeaving() {
        Calendar day = Calendar.getInstance();
        // The diary entry is identified by today's year and day of year.
        Intent intent = new Intent(e.host.app(), EditDiary.class)
                .putExtra(EditDiary.YEAR_EXTRA, day.get(Calendar.YEAR))
                .putExtra(EditDiary.DAY_OF_YEAR_EXTRA, day.get(Calendar.DAY_OF_YEAR));
        org.robolectric.android.controller.ActivityController<EditDiary> c = e.open(EditDiary.class, intent);
        EditDiary screen = c.get();

        ((EditText) screen.findViewById(R.id.edNoteTitle)).setText("A good day");
        ((EditText) screen.findViewById(R.id.edNoteBody)).setText("Walked by the lake.");
        // The entry is written on leaving. The lifecycle is driven through pause and stop before
        // the database is read.
        screen.onBackPressed();
        c.pause().stop();

        // Diary entries are stored as notes of type type_diary.
        assertEquals("Walked by the lake.", e.value("SELECT body FROM notes WHERE type='type_diary' AND title=?", "A good day"));
    }
}
