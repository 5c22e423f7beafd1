package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The review screen: its counts, the task and goal lists it opens, and what the task lists do to a task. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    AppHost host;
    TaskRows tasks;
    GoalRows goals;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        tasks = new TaskRows(host.app());
        goals = new GoalRows(host.app());
    }

    private String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void countsTasksAndGoalsAndOpensEachList() {
        // One task per status and one goal per state, so each count below must be exactly 1.
        tasks.add("Call the bank", 1, "Home", 0);
        tasks.db.setTaskStatus(tasks.add("Buy stamps", 1, "Home", 0), "completed");
        tasks.db.markTaskDeleted(tasks.add("Old idea", 1, "Home", 0));
        tasks.db.setTaskStatus(tasks.add("Someday trip", 1, "Home", 0), "inactive");
        goals.add("Run a marathon", "Health", 1, "0");
        goals.db.updateGoalStatus(goals.add("Learn to swim", "Health", 1, "0"), "completed");
        goals.db.updateGoalStatus(goals.add("Write a book", "Mind", 1, "0"), "inactive");

        Review1 review = (Review1) host.start(new Intent(host.app(), Review1.class));
        host.settle();
        assertEquals("1", text(review, R.id.txtNrTasksOpen));
        assertEquals("1", text(review, R.id.txtNrTasksCompleted));
        assertEquals("1", text(review, R.id.txtNrTasksDeleted));
        assertEquals("1", text(review, R.id.txtNrTasksInactive));
        assertEquals("1", text(review, R.id.txtNrGoalsCurrent));
        assertEquals("1", text(review, R.id.txtNrGoalsCompleted));
        assertEquals("1", text(review, R.id.txtNrGoalsInactive));

        review.findViewById(R.id.llDeletedTasks).performClick();
        Intent next = host.nextStarted();
        // Deleted tasks open Review1List filtered by this extra.
        assertEquals("Deleted", next.getStringExtra("Filter"));
        Review1List list = (Review1List) host.open(next);
        host.settle();
        assertNotNull(TaskRows.withText(list.getWindow().getDecorView(), "Old idea"));

        review.findViewById(R.id.llInactiveTasks).performClick();
        // Inactive tasks open their own screen rather than Review1List with a filter.
        assertEquals(InactiveTasks.class.getName(), host.nextStarted().getComponent().getClassName());
        review.findViewById(R.id.llCompletedGoals).performClick();
        // Completed goals are chosen by myGoals.completedTab, while inactive goals use the literal
        // "inactive".
        assertEquals(myGoals.completedTab, host.nextStarted().getStringExtra("selectedTab"));
        review.findViewById(R.id.llInactiveGoals).performClick();
        assertEquals("inactive", host.nextStarted().getStringExtra("selectedTab"));
    }

    @Test
    public void theInactiveRowShowsAgainOnceATaskTurnsInactive() {
        String trip = tasks.add("Someday trip", 1, "Home", 0);
        // A controller is used so the same screen can be paused and resumed. With no inactive task
        // yet, the row is hidden.
        ActivityController<Review1> review = Robolectric.buildActivity(Review1.class).setup();
        host.settle();
        assertEquals(View.GONE, review.get().findViewById(R.id.llInactiveTasks).getVisibility());

        // The status changes while the screen is paused, so the row only shows if resume recounts.
        review.pause();
        tasks.db.setTaskStatus(trip, "inactive");
        review.resume();
        host.settle();
        assertEquals(View.VISIBLE, review.get().findViewById(R.id.llInactiveTasks).getVisibility());
        review.get().findViewById(R.id.llInactiveTasks).performClick();
        assertEquals(InactiveTasks.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    /** The list row of the task with this title (its llparent, which takes the touches). */
    private android.view.View row(android.app.Activity list, String title) {
        android.view.View v = TaskRows.withText(list.getWindow().getDecorView(), title);
        // Walks up the parents to the row's llparent. It ends at null if the title is missing or
        // not inside a row, and the assert then names the title.
        while (v != null && v.getId() != R.id.llparent) {
            v = (android.view.View) v.getParent();
        }
        assertNotNull("no row " + title, v);
        return v;
    }

    private Review1List openList(String filter) {
        Review1List list = (Review1List) host.start(new Intent(host.app(), Review1List.class).putExtra("Filter", filter));
        host.settle();
        return list;
    }

    @Test
    public void deletedTasksAreReactivatedOrDeletedForever() {
        String back = tasks.add("Fix the bike", 1, "Home", 0);
        String gone = tasks.add("Old idea", 1, "Home", 0);
        tasks.db.markTaskDeleted(back);
        tasks.db.markTaskDeleted(gone);
        Review1List list = openList("Deleted");

        AppHost.tap(row(list, "Fix the bike"));
        // Making a task active again, once confirmed, sets its status back to "newTask".
        TaskRows.choose(list.getString(R.string.MakeActive));
        GoalRows.ok();
        host.settle();
        assertEquals("newTask", tasks.get(back, "status"));
        // the group's row changed with the list, so it shows closed: open it as the user does
        ((ExpandableListView) list.findViewById(android.R.id.list)).expandGroup(0);
        host.settle();

        AppHost.tap(row(list, "Old idea"));
        TaskRows.choose(list.getString(R.string.DeleteForever));
        GoalRows.ok();
        host.settle();
        // Deleting forever sets its own status; the row stays in the table.
        assertEquals("deleted_forever", tasks.get(gone, "status"));
    }

    @Test
    public void anOpenTaskIsDeletedFromTheList() {
        String id = tasks.add("Water plants", 1, "Home", 0);
        Review1List list = openList("Open");
        // The delete button in an open task's row only marks the task "deleted" once confirmed.
        row(list, "Water plants").findViewById(R.id.btnDel).performClick();
        GoalRows.ok();
        host.settle();
        assertEquals("deleted", tasks.get(id, "status"));
    }

    @Test
    public void completedTabsFilterByWhenTheTaskWasCompleted() {
        String recent = tasks.add("Paid the rent", 1, "Home", 0);
        String older = tasks.add("Filed the taxes", 1, "Home", -60);
        tasks.db.setTaskStatus(recent, "completed");
        tasks.db.setTaskStatus(older, "completed");
        // dateCompleted is written straight into the "data" file so the two tasks lie 60 days
        // apart. Flag 0 is OPEN_READWRITE.
        android.database.sqlite.SQLiteDatabase file = android.database.sqlite.SQLiteDatabase.openDatabase(
                host.app().getDatabasePath("data").getPath(), null, 0);
        file.execSQL("UPDATE tasks SET dateCompleted=? WHERE _id=?", new Object[]{TaskRows.daysFromNow(0), recent});
        file.execSQL("UPDATE tasks SET dateCompleted=? WHERE _id=?", new Object[]{TaskRows.daysFromNow(-60), older});
        // Closed before the list opens the same file.
        file.close();
        Review1List list = openList("Completed");
        // The default Completed view still includes the 60-day-old task.
        assertNotNull(TaskRows.withText(list.getWindow().getDecorView(), "Filed the taxes"));

        AppHost.tap(list.findViewById(R.id.txtMenu2));  // this week
        host.settle();
        assertNotNull(TaskRows.withText(list.getWindow().getDecorView(), "Paid the rent"));
        // The "this week" tab drops the task completed 60 days ago.
        assertNull(TaskRows.withText(list.getWindow().getDecorView(), "Filed the taxes"));
    }
}
