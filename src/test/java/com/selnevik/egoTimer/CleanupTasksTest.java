package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cleaning up overdue tasks, and setting inactive tasks active again. */
@RunWith(RobolectricTestRunner.class)
public class CleanupTasksTest {

    AppHost host;
    TaskRows rows;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        rows = new TaskRows(host.app());
    }

    private Activity cleanup() {
        Activity screen = host.start(new Intent(host.app(), CleanupTasks.class).putExtra("cleanup_state", "Today"));
        host.settle();
        return screen;
    }

    /** Taps the rows to keep, then the button, then the action for the rest. */
    private void cleanUp(Activity screen, int action, String... keep) {
        for (String title : keep) {
            // The title's parent is the whole row, and tapping it marks the task to keep.
            AppHost.tap((View) TaskRows.withText(screen.getWindow().getDecorView(), title).getParent());
            host.settle();
        }
        AppHost.tap(screen.findViewById(R.id.btnCleanUp));
        host.settle();
        // The action is picked by its label in the list offered after the button.
        TaskRows.choose(screen.getString(action));
        host.settle();
    }

    @Test
    public void fromTheListTheRestIsPostponedByAWeek() {
        // Both tasks are dated three days back, so both are overdue.
        String kept = rows.add("Old one", 1, "unsorted", -3);
        String moved = rows.add("Old two", 1, "unsorted", -3);
        ToDoList list = (ToDoList) host.start(new Intent(host.app(), ToDoList.class));
        host.settle();
        AppHost.tap(list.findViewById(R.id.imgMainMenu));
        host.settle();
        AppHost.tap(list.menuPopup.findViewById(R.id.llCleanup));
        host.settle();
        // This mode starts the cleanup screen, which is then opened from the started intent.
        TaskRows.choose(list.getString(R.string.GTModeSelectMostImportantTasks));
        host.settle();
        Activity screen = host.open(host.nextStarted());
        host.settle();

        cleanUp(screen, R.string.PostponeFor, "Old one");
        // Postponing asks for a confirmation before it moves anything.
        TaskRows.choose(screen.getString(R.string.OK));
        // Only the first ten characters of dateGT are compared, so the time of day plays no part.
        String week = TaskRows.daysFromNow(7).substring(0, 10);
        // Waits until the row holds the value, since the change lands in the background.
        assertEquals(week, rows.await(host, moved, "substr(dateGT, 1, 10)", week));
        // A kept overdue task is moved to today rather than left in the past.
        assertEquals(TaskRows.daysFromNow(0).substring(0, 10), rows.get(kept, "substr(dateGT, 1, 10)"));
    }

    @Test
    public void theRestIsSetInactive() {
        String kept = rows.add("Old one", 1, "unsorted", -3);
        String rest = rows.add("Old two", 1, "unsorted", -3);
        cleanUp(cleanup(), R.string.SetTaskInactive, "Old one");

        assertEquals("inactive", rows.await(host, rest, "status", "inactive"));
        assertEquals("newTask", rows.get(kept, "status"));
    }

    @Test
    public void theRestIsDeleted() {
        String rest = rows.add("Old two", 1, "unsorted", -3);
        cleanUp(cleanup(), R.string.Delete);

        assertEquals("deleted", rows.await(host, rest, "status", "deleted"));
    }

    /**
     * Seven overdue tasks: six fill tomorrow and the seventh goes to the day after.
     */
    @Test
    public void theRestIsSpreadAtMostSixADayFromTomorrow() {
        String[] ids = new String[7];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.add("Old " + i, 1, "unsorted", -3);
        }
        cleanUp(cleanup(), R.string.AutoDistribute);

        String tomorrow = TaskRows.daysFromNow(1).substring(0, 10);
        String after = TaskRows.daysFromNow(2).substring(0, 10);
        // The last task is placed last, so once it arrives all seven are placed.
        rows.await(host, ids[6], "substr(dateGT, 1, 10)", after);
        assertEquals(6, rows.count("substr(dateGT, 1, 10)=? AND status='newTask'", tomorrow));
        assertEquals(1, rows.count("substr(dateGT, 1, 10)=?", after));
    }

    /**
     * Work has one overdue task and two future ones; Home, the last category, has only a future
     * one.
     */
    @Test
    public void tasksOfAnEarlierCategoryAreListedWhenTheLastCategoryHasNone() {
        rows.add("Call the bank", 1, "Work", -3);
        rows.add("Plan the offsite", 1, "Work", 3);
        rows.add("Write the report", 1, "Work", 4);
        rows.add("Paint the fence", 1, "Home", 3);
        Activity screen = host.start(new Intent(host.app(), CleanupTasks.class)
                .putExtra("cleanup_filter", "Postponed").putExtra("cleanup_state", "Today"));
        host.settle();

        // The screen stays open and lists the earlier category's overdue task.
        assertFalse(screen.isFinishing());
        assertNotNull(TaskRows.withText(screen.getWindow().getDecorView(), "Call the bank"));
    }

    @Test
    public void chosenInactiveTasksAreSetActiveAndTheRestStays() {
        // Inactive tasks dated five days back.
        String chosen = Long.toString(rows.db.addTask("Idle one", "", "Dump", "inactive", 1, "unsorted", "", "x", "",
                "", "", TaskRows.daysFromNow(-5), false));
        String rest = Long.toString(rows.db.addTask("Idle two", "", "Dump", "inactive", 1, "unsorted", "", "x", "",
                "", "", TaskRows.daysFromNow(-5), false));
        Activity screen = host.start(new Intent(host.app(), InactiveTasks.class));
        host.settle();
        // The tapped task is the one set active; the rest keep their status.
        cleanUp(screen, R.string.No, "Idle one");

        assertEquals("newTask", rows.await(host, chosen, "status", "newTask"));
        assertEquals("inactive", rows.get(rest, "status"));
    }
}
