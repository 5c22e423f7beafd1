package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notes list by folder, its add, open and delete; simple mode, where the notes are the home screen. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    AppHost host;
    TaskRows rows;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        rows = new TaskRows(host.app());
    }

    /**
     * Inserts straight into the database and returns the row id as a string, the form that "RowId"
     * extras and the status query use.
     */
    private String note(String title, String folder) {
        return Long.toString(rows.db.addNote(title, "", folder, "Dump", "2010-01-01 00:00:00", false));
    }

    private String status(String id) {
        return AppHost.value("SELECT status FROM notes WHERE _id=?", id);
    }

    private View shown(Activity a, String text) {
        return TaskRows.withText(a.getWindow().getDecorView(), text);
    }

    /** Taps the folder's row in the folder dialog. */
    private void folder(String name) {
        // The folder dialog is the latest dialog. The tap goes to the row enclosing the name
        // (llRow), not to the text itself.
        View v = TaskRows.withText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), name);
        // If the text has no llRow above it, the climb reaches the window's root, whose parent is
        // not a View, and the cast fails.
        while (v.getId() != R.id.llRow) {
            v = (View) v.getParent();
        }
        AppHost.tap(v);
        host.settle();
    }

    @Test
    public void listsNotesByFolderAndAddsOpensAndDeletesOne() {
        note("Gift ideas", "Family");
        String plumber = note("Plumber", "Home");
        Activity notes = host.start(new Intent(host.app(), Notes.class));
        host.settle();
        assertNotNull(shown(notes, "Gift ideas"));
        assertNotNull(shown(notes, "Plumber"));

        // The focus label opens the folder dialog.
        AppHost.tap(notes.findViewById(R.id.txtFocus));
        folder("Family");
        assertNotNull(shown(notes, "Gift ideas"));
        // Filtering to Family hides the Home note.
        assertNull(shown(notes, "Plumber"));

        AppHost.tap(notes.findViewById(R.id.txtFocus));
        // Choosing "All" removes the filter, so the row can be found again.
        folder(notes.getString(R.string.All));
        ListView list = notes.findViewById(android.R.id.list);
        // The list item is three levels above the title text. performItemClick needs the list's
        // own child and its position.
        View row = (View) shown(notes, "Plumber").getParent().getParent().getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        Intent open = host.nextStarted();
        assertEquals(EditNote.class.getName(), open.getComponent().getClassName());
        assertEquals(plumber, open.getStringExtra("RowId"));

        row.findViewById(R.id.btnDel).performClick();
        // Deleting asks for confirmation first.
        GoalRows.ok();
        host.settle();
        // A deleted note keeps its row and is only marked "deleted".
        assertEquals("deleted", status(plumber));
        assertNull(shown(notes, "Plumber"));

        // The first tap opens the title field. The second adds the note with that title and opens
        // its editor.
        AppHost.tap(notes.findViewById(R.id.btnAdd));
        ((EditText) notes.findViewById(R.id.edittext)).setText("Call mum");
        AppHost.tap(notes.findViewById(R.id.btnAdd));
        host.settle();
        open = host.nextStarted();
        assertEquals(EditNote.class.getName(), open.getComponent().getClassName());
        // A note just added has the status "newNote".
        assertEquals("newNote", status(open.getStringExtra("RowId")));
    }

    @Test
    public void simpleModeOpensTheNotesHomeAndFromItTheReview() {
        note("Gift ideas", "Family");
        Activity chooser = host.start(new Intent(host.app(), ChooseMode.class));
        chooser.findViewById(R.id.radioSimple).performClick();
        chooser.findViewById(R.id.btnStart).performClick();
        Activity tasks = host.open(host.nextStarted());
        host.settle();

        AppHost.tap(tasks.findViewById(R.id.btnMain));
        Activity home = host.open(host.nextStarted());
        host.settle();
        assertEquals(Notes_Main.class, home.getClass());
        assertNotNull(shown(home, "Gift ideas"));
        // In simple mode the notes home shows its own header.
        assertEquals(View.VISIBLE, home.findViewById(R.id.llNotesHeaderMain).getVisibility());

        home.findViewById(R.id.btnMain).performClick();
        assertEquals(Review1.class.getName(), host.nextStarted().getComponent().getClassName());
    }
}
