package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;

import android.widget.DatePicker;
import android.widget.EditText;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The category editor: its name, and its tasks shifted to a new first date. */
@RunWith(RobolectricTestRunner.class)
public class EditCategoryTest {

    Editors e = new Editors();

    @Test
    public void shiftingMovesEveryTaskByTheSameDaysLater() {
        new AppPrefs(e.host.app()).setDatePickerType(AppPrefs.DatePickerType.Classic);
        String cat = Long.toString(e.db.insertCategory("Garden", "taskCategory"));
        e.db.addTask("Rake", "", "", "newTask", 1, "Garden", "", "", "", "", "", "2030-05-03 10:00:00", false);
        e.db.addTask("Weed", "", "", "newTask", 1, "Garden", "", "", "", "", "", "2030-05-05 10:00:00", false);
        EditCategory screen = e.open(EditCategory.class, cat).get();

        e.tap(screen, R.id.btnMenu);
        e.pick(e.string(R.string.ShiftTasks));
        ((DatePicker) e.dialog().findViewById(R.id.datePicker)).updateDate(2030, 4, 10);
        e.ok();
        // A second confirmation follows the date dialog before the shift is applied.
        e.ok();

        assertEquals("2030-05-10", e.value("SELECT date(dateGT) FROM tasks WHERE title='Rake'"));
        assertEquals("2030-05-12", e.value("SELECT date(dateGT) FROM tasks WHERE title='Weed'"));
    }

    @Test
    public void aRenamedCategoryIsSaved() {
        String cat = Long.toString(e.db.insertCategory("Garden", "taskCategory"));
        EditCategory screen = e.open(EditCategory.class, cat).get();

        ((EditText) screen.findViewById(R.id.edTitle)).setText("Garden and yard");
        // The new name is saved by leaving the screen; no save button is tapped.
        screen.finish();

        assertEquals("Garden and yard", e.value("SELECT title FROM categories WHERE _id=?", cat));
    }
}
