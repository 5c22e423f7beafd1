package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** Going through tasks one at a time: do, postpone, forget, delete, priority. */
@RunWith(RobolectricTestRunner.class)
public class GTTasksTest {

    AppHost host;
    TaskRows rows;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        rows = new TaskRows(host.app());
    }

    private GTTasks goThrough(String... ids) {
        GTTasks screen = (GTTasks) host.start(new Intent(host.app(), GTTasks.class)
                .putStringArrayListExtra("ARRAYLIST", new ArrayList<>(Arrays.asList(ids))));
        host.settle();
        return screen;
    }

    private void press(GTTasks screen, int id) {
        AppHost.tap(screen.topBox.findViewById(id));
        host.settle();
    }

    @Test
    public void doesForgetsToTheNextFreeDayAndDeletes() {
        // These are dated two days back, so each is due.
        String done = rows.add("First", 1, "unsorted", -2);
        String forgotten = rows.add("Second", 1, "unsorted", -2);
        String deleted = rows.add("Third", 1, "unsorted", -2);
        // Six tasks fill tomorrow, which pushes the forgotten task one day further.
        for (int i = 0; i < 6; i++) {
            rows.add("Busy " + i, 1, "unsorted", 1);
        }
        GTTasks screen = goThrough(done, forgotten, deleted);
        // The counter shows the position and the total.
        assertEquals("1 / 3", ((android.widget.TextView) screen.findViewById(R.id.txtGTNumber)).getText().toString());
        // There is one press per task, in order; the asserts below read what each press did to its
        // task.
        press(screen, R.id.btnDo);
        press(screen, R.id.btnPostpone);
        press(screen, R.id.btnForget);

        // The done task is dated today and stays newTask.
        assertEquals(TaskRows.daysFromNow(0).substring(0, 10), rows.get(done, "substr(dateGT, 1, 10)"));
        assertEquals("newTask", rows.get(done, "status"));
        // tomorrow already holds six tasks, so the forgotten one goes to the day after
        assertEquals(TaskRows.daysFromNow(2).substring(0, 10), rows.get(forgotten, "substr(dateGT, 1, 10)"));
        assertEquals("deleted", rows.get(deleted, "status"));
        assertEquals(ToDoList.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void withTheChoicesOnItAsksPriorityPostponeAndRemoval() {
        AppPrefs prefs = new AppPrefs(host.app());
        // With these choices, Do asks for a priority, Postpone asks for a day, and Forget asks how
        // to remove the task.
        prefs.setGoogleTasksChoosePriority(true);
        prefs.setGoogleTasksAutoPostpone(false);
        prefs.setGoogleTasksShowDialogRemove(true);
        String important = rows.add("First", 1, "unsorted", -2);
        String later = rows.add("Second", 1, "unsorted", -2);
        String idle = rows.add("Third", 1, "unsorted", -2);
        GTTasks screen = goThrough(important, later, idle);
        press(screen, R.id.btnDo);
        press(screen, R.id.btnA);
        press(screen, R.id.btnPostpone);
        press(screen, R.id.btnTomorrow);
        press(screen, R.id.btnForget);
        press(screen, R.id.btnSetInactive);

        // btnA stores priority 3.
        assertEquals("3", rows.get(important, "priority"));
        assertEquals(TaskRows.daysFromNow(1).substring(0, 10), rows.get(later, "substr(dateGT, 1, 10)"));
        assertEquals("inactive", rows.get(idle, "status"));
    }
}
