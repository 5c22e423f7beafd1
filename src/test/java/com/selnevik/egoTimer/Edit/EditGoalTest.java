package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.myGoals_SelectGoalParent;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The goal editor: deadline, list (category), focus, its checklist of tasks and scheduling. */
@RunWith(RobolectricTestRunner.class)
public class EditGoalTest {

    Editors e = new Editors();

    @Test
    public void aGoalGetsDeadlineListAndLosesFocusAndItsTaskIsTicked() {
        // The goal starts with priority 3. Tapping the focus button is expected to drop it to 0.
        String goal = Long.toString(e.db.insertGoal("Run a marathon", "", "", "Health", 3, 1, 0));
        // The goal's id is passed for the task so it shows in the goal's checklist.
        e.db.addTask("Buy shoes", "", "", "newTask", 1, "Health", goal, "", "", "", "", "2030-01-01 10:00:00", false);
        EditGoal screen = e.open(EditGoal.class, goal).get();

        e.tap(screen, R.id.txtDeadline);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so the deadline is 15 January 2031.
        picker.updateDate(2031, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        e.settle();

        e.tap(screen, R.id.llCategory);
        e.pick(e.string(R.string.NewGoalList));
        ((EditText) e.dialog().findViewById(R.id.editextEnterCategory)).setText("Fitness");
        e.ok();

        e.tap(screen, R.id.btnFocus);

        ViewGroup checklist = screen.findViewById(R.id.llAttachmentList);
        // The image in the first checklist row ticks that task as completed.
        e.tap(checklist.getChildAt(0).findViewById(R.id.img));

        assertEquals("2031-01-15", e.value("SELECT date(deadline, 'localtime') FROM goals WHERE _id=?", goal));
        assertEquals("Fitness", e.value("SELECT category FROM goals WHERE _id=?", goal));
        assertEquals("0", e.value("SELECT priority FROM goals WHERE _id=?", goal));
        assertEquals("completed", e.value("SELECT status FROM tasks WHERE title='Buy shoes'"));
    }

    @Test
    public void schedulingAndChoosingAParentOpenTheirPickersForTheGoal() {
        String goal = Long.toString(e.db.insertGoal("Learn Spanish", "", "", "Languages", 0, 1, 0));
        EditGoal screen = e.open(EditGoal.class, goal).get();

        // Each getNextStartedActivity consumes one started intent. The schedule intent must
        // therefore be read before the parent picker is opened.
        e.tap(screen, R.id.btnSchedule);
        Intent schedule = shadowOf(screen).getNextStartedActivity();
        e.tap(screen, R.id.llCategory);
        e.pick(e.string(R.string.SelectParentFromGoals));
        Intent parent = shadowOf(screen).getNextStartedActivity();

        assertEquals(_Calendar_Picker.class.getName(), schedule.getComponent().getClassName());
        assertEquals(goal, schedule.getStringExtra("rowId"));
        assertEquals(myGoals_SelectGoalParent.class.getName(), parent.getComponent().getClassName());
        assertEquals(goal, parent.getStringExtra("rowId"));
    }
}
