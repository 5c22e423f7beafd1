package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;

import android.widget.DatePicker;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A time assigned to a goal, and a goal span of the plan. */
@RunWith(RobolectricTestRunner.class)
public class EditAssignedTimeTest {

    Editors e = new Editors();

    @Test
    public void theEndOfAnAssignedTimeIsMovedOnTheDigitPad() {
        String goal = Long.toString(e.db.insertGoal("Write a book", "", "", "Writing", 0, 1, 0));
        String id = Long.toString(e.db.insertAssignedTime(goal, "2030-04-02 09:00:00", "2030-04-02 10:00:00", "goal"));
        EditAssignedTime screen = e.open(EditAssignedTime.class, id).get();

        e.tap(screen, R.id.btnEndTime);
        // The digits 1, 4, 4, 5 enter 14:45.
        for (int key : new int[]{R.id.txt1, R.id.txt4, R.id.txt4, R.id.txt5}) {
            e.tap(e.dialog().findViewById(key));
        }
        e.ok();

        // SQLite's 'localtime' modifier treats the stored value as UTC, so the time reads back as
        // entered.
        assertEquals("14:45", e.value("SELECT strftime('%H:%M', endtime, 'localtime') FROM assignedtime WHERE _id=?", id));
        assertEquals("Write a book", ((android.widget.TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void aNewStartOfATimeOnlyAssignedTimeKeepsItsEnd() {
        String goal = Long.toString(e.db.insertGoal("Write a book", "", "", "Writing", 0, 1, 0));
        // Time-only values are stored in GMT form, the same way the editor expects them.
        String id = Long.toString(e.db.insertAssignedTime(goal, CommonUtils.formatTimeInGmt("09:00"),
                CommonUtils.formatTimeInGmt("17:00"), "goal"));
        EditAssignedTime screen = e.open(EditAssignedTime.class, id).get();

        e.tap(screen, R.id.btnStartTime);
        // The digits 0, 8, 3, 0 enter 08:30. The end must stay at 17:00.
        for (int key : new int[]{R.id.txt0, R.id.txt8, R.id.txt3, R.id.txt0}) {
            e.tap(e.dialog().findViewById(key));
        }
        e.ok();

        assertEquals("08:30", e.value("SELECT strftime('%H:%M', starttime, 'localtime') FROM assignedtime WHERE _id=?", id));
        assertEquals("17:00", e.value("SELECT strftime('%H:%M', endtime, 'localtime') FROM assignedtime WHERE _id=?", id));
    }

    @Test
    public void aGoalSpanGetsALaterEndButNotOneBeforeItsStart() {
        // The Classic picker type gives the dialog the datePicker view the test sets.
        new AppPrefs(e.host.app()).setDatePickerType(AppPrefs.DatePickerType.Classic);
        String goal = Long.toString(e.db.insertGoal("Write a book", "", "", "Writing", 0, 1, 0));
        String id = Long.toString(e.db.insertGoalSpan(goal, "2030-04-01 00:00:00", "2030-04-30 00:00:00", "new"));
        EditGoalSpan screen = e.open(EditGoalSpan.class, id).get();

        e.tap(screen, R.id.btnEndTime);
        ((DatePicker) e.dialog().findViewById(R.id.datePicker)).updateDate(2030, 4, 15);
        e.ok();
        String end = e.value("SELECT enddate FROM goal_spans WHERE _id=?", id);
        e.tap(screen, R.id.btnEndTime);
        ((DatePicker) e.dialog().findViewById(R.id.datePicker)).updateDate(2030, 2, 1);
        e.ok();

        assertEquals("2030-05-15", e.value("SELECT date(?, 'localtime')", end));
        assertEquals(end, e.value("SELECT enddate FROM goal_spans WHERE _id=?", id));
    }
}
