package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.SideActivities.SelectTaskParent;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/** The task editor. */
@RunWith(RobolectricTestRunner.class)
public class EditTaskTest {

    Editors e = new Editors();

    /**
     * Adds a new task due 1 January 2030 at 10:00 and returns its id.
     */
    String task(String title) {
        return Long.toString(e.db.addTask(title, "", "", "newTask", 1, "", "", "", "", "", "",
                "2030-01-01 10:00:00", false));
    }

    /** Answers the screen's last started activity with what the user does in it. */
    void answer(Activity caller, Activity callee) {
        ShadowActivity result = shadowOf(callee);
        Intent started = shadowOf(caller).getNextStartedActivity();
        shadowOf(caller).receiveResult(started, result.getResultCode(), result.getResultIntent());
        e.settle();
    }

    @Test
    public void dueDatePriorityRepeatCategoryAndDone() {
        new AppPrefs(e.host.app()).setDatePickerType(AppPrefs.DatePickerType.Classic);
        // With weeks starting on Monday, the first weekday button is Monday, which sets
        // isRoutineMo.
        new AppPrefs(e.host.app()).setStartWeekWith("Mo");
        String id = task("Pay rent");
        EditTask screen = e.open(EditTask.class, id).get();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;

        e.tap(screen, R.id.btnDate);
        ((DatePicker) e.dialog().findViewById(R.id.datePicker)).updateDate(year, 2, 14);
        e.ok();
        // btnA is expected to store priority 3.
        screen.findViewById(R.id.btnA).performClick();
        screen.findViewById(R.id.chkRoutine).performClick();
        e.settle();
        e.pick(e.string(R.string.Weekly));
        e.tap(((android.view.ViewGroup) e.dialog().findViewById(R.id.llHolder)).getChildAt(0));  // Monday
        e.ok();
        e.tap(screen, R.id.llCategory);
        e.tap(e.dialog().findViewById(R.id.btnAddNewList));
        ((EditText) e.dialog().findViewById(R.id.editextEnterCategory)).setText("Home");
        e.ok();
        // The task is ticked last, after all the other edits, and must end as completed.
        e.tap(screen, R.id.imgTaskCheckbox);

        assertEquals(year + "-03-14", e.value("SELECT date(dateGT, 'localtime') FROM tasks WHERE _id=?", id));
        assertEquals("3", e.value("SELECT priority FROM tasks WHERE _id=?", id));
        assertEquals("true", e.value("SELECT isRoutineMo FROM tasks WHERE _id=?", id));
        assertEquals("Home", e.value("SELECT category FROM tasks WHERE _id=?", id));
        assertEquals("completed", e.value("SELECT status FROM tasks WHERE _id=?", id));
    }

    @Test
    public void anEmptyTitleKeepsTheStoredTitle() {
        String id = task("Pay rent");
        EditTask screen = e.open(EditTask.class, id).get();

        screen.findViewById(R.id.txtTask).performClick();
        Note_Entry entry = e.open(Note_Entry.class, shadowOf(screen).peekNextStartedActivity()).get();
        ((EditText) entry.findViewById(R.id.edNoteEntry)).setText("");
        e.tap(entry, R.id.btnOK);
        answer(screen, entry);
        // Leaving the screen must not save the empty title either.
        screen.finish();

        assertEquals("Pay rent", e.value("SELECT title FROM tasks WHERE _id=?", id));
    }

    @Test
    public void aNewTitleIsSaved() {
        String id = task("Pay rent");
        EditTask screen = e.open(EditTask.class, id).get();

        screen.findViewById(R.id.txtTask).performClick();
        Note_Entry entry = e.open(Note_Entry.class, shadowOf(screen).peekNextStartedActivity()).get();
        ((EditText) entry.findViewById(R.id.edNoteEntry)).setText("Pay the rent");
        e.tap(entry, R.id.btnOK);
        answer(screen, entry);

        assertEquals("Pay the rent", e.value("SELECT title FROM tasks WHERE _id=?", id));
    }

    @Test
    public void duplicateThenDelete() {
        String id = task("Water plants");
        EditTask screen = e.open(EditTask.class, id).get();

        e.tap(screen, R.id.btnMenu);
        e.pick(e.string(R.string.CreateDuplicate));
        // The duplicate is a second newTask row with the same title.
        assertEquals("2", e.value("SELECT count(*) FROM tasks WHERE title='Water plants' AND status='newTask'"));

        // The copy's editor is opened from the intent the duplicate started. Deleting the copy
        // must leave the original as newTask.
        EditTask copy = e.open(EditTask.class, shadowOf(screen).getNextStartedActivity()).get();
        e.tap(copy, R.id.btnDelete);
        e.ok();
        assertEquals("1", e.value("SELECT count(*) FROM tasks WHERE title='Water plants' AND status='newTask'"));
        assertEquals("newTask", e.value("SELECT status FROM tasks WHERE _id=?", id));
    }

    @Test
    public void deletingAllTasksOfARepeatingSeriesDeletesTheTask() {
        String id = Long.toString(e.db.addTask("Water plants", "", "", "newTask", 1, "", "", "", "", "", "",
                "2020-01-01 10:00:00", false));
        e.db.setTaskRepeatXdays(id, "3");
        EditTask screen = e.open(EditTask.class, id).get();

        e.tap(screen, R.id.btnDelete);
        // After the delete is confirmed, a choice of scope follows. The whole series ends with
        // status deleted, not deleted_forever.
        e.ok();
        e.pick(e.string(R.string.DeleteAllTasksInSeries));

        assertEquals("deleted", e.value("SELECT status FROM tasks WHERE _id=?", id));
    }

    @Test
    public void aTaskBecomesASubtaskOfItsNewParentAndGetsOneItself() {
        String parent = task("Move house");
        String id = task("Pack books");
        EditTask screen = e.open(EditTask.class, id).get();

        e.tap(screen, R.id.btnMenu);
        e.pick(e.string(R.string.ConvertTo));
        e.pick(e.string(R.string.Subtask));
        // Confirming the conversion opens the parent picker.
        e.ok();
        SelectTaskParent picker = e.open(SelectTaskParent.class, shadowOf(screen).peekNextStartedActivity()).get();
        ListView list = picker.findViewById(R.id.lvTasks);
        int row = 0;
        // The loop has no bound, so the list must contain the parent.
        while (!"Move house".equals(list.getAdapter().getItem(row))) {
            row++;
        }
        // The row index is passed as both position and id.
        list.performItemClick(null, row, row);
        answer(screen, picker);

        EditSubTask sub = e.open(EditSubTask.class, shadowOf(screen).getNextStartedActivity()).get();
        ((EditText) sub.findViewById(R.id.edNewSubTask)).setText("Buy boxes");
        e.tap(sub, R.id.btnAddSubTask);

        // The converted task now exists as a subtask under its new parent, and its task row is
        // deleted_forever.
        String subId = e.value("SELECT _id FROM subtasks WHERE title='Pack books'");
        assertEquals(parent, e.value("SELECT parent FROM subtasks WHERE _id=?", subId));
        assertEquals("deleted_forever", e.value("SELECT status FROM tasks WHERE _id=?", id));
        // A subtask of a subtask stores its parent as SUB_ followed by the parent subtask's id.
        assertEquals("SUB_" + subId, e.value("SELECT parent FROM subtasks WHERE title='Buy boxes'"));
    }
}
