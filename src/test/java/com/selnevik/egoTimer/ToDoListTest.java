package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The task list: its filters and sorting, adding, completing, postponing, deleting, bulk actions. */
@RunWith(RobolectricTestRunner.class)
public class ToDoListTest {

    AppHost host;
    TaskRows rows;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        // The database helper is opened on this test's app.
        rows = new TaskRows(host.app());
    }

    private ToDoList open() {
        // Settling lets the list's first load finish before the test reads rows.
        ToDoList list = (ToDoList) host.start(new Intent(host.app(), ToDoList.class));
        host.settle();
        return list;
    }

    private List<String> titles(ToDoList list) {
        // the list lays its rows out in the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> t = new ArrayList<>();
        for (int i = 0; i < list.taskList.getChildCount(); i++) {
            // Rows are read in on-screen order, so the comparisons below check order too.
            TextView title = (TextView) list.taskList.getChildAt(i).findViewById(32);
            t.add(title.getText().toString().trim());
        }
        return t;
    }

    private View row(ToDoList list, String title) {
        for (int i = 0; i < list.taskList.getChildCount(); i++) {
            View child = list.taskList.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(32)).getText().toString().trim())) {
                return child;
            }
        }
        // The failure lists the titles shown, so a missing row can be told apart from a
        // mislabelled one.
        throw new AssertionError("no row " + title + " in " + titles(list));
    }

    private void select(ToDoList list, String title) {
        // Selection goes through the row's view 41. A plain touch on the row opens the editor
        // instead; see tappingARowOpensTheTaskInItsEditor.
        AppHost.tap(row(list, title).findViewById(41));
        host.settle();
    }

    private void tap(ToDoList list, int id) {
        AppHost.tap(list.findViewById(id));
        host.settle();
    }

    @Test
    public void showsTodayThenPostponedAndSortsByPriority() {
        // Alpha is due today, Beta one day ago, Gamma in three days. The default view holds the
        // first two; Gamma only shows under postponed.
        rows.add("Alpha", 1, "unsorted", 0);
        rows.add("Beta", 3, "unsorted", -1);
        rows.add("Gamma", 2, "unsorted", 3);
        ToDoList list = open();
        List<String> today = titles(list);
        assertEquals(2, today.size());
        assertTrue(today.containsAll(Arrays.asList("Alpha", "Beta")));

        tap(list, R.id.imgMainMenu);
        AppHost.tap(list.menuPopup.findViewById(R.id.llSort));
        TaskRows.choose(list.getString(R.string.Priority));
        host.settle();
        // Beta, with priority 3, comes before Alpha, with 1, so higher numbers sort first.
        assertEquals(Arrays.asList("Beta", "Alpha"), titles(list));
        // The chosen sort order is saved in prefs.
        assertEquals("Priority", list.prefs.getSortTasksBy());

        tap(list, R.id.txtHeaderPostponed);
        assertEquals(Arrays.asList("Gamma"), titles(list));
    }

    @Test
    public void addsATaskAndNothingForAnEmptyTitle() {
        ToDoList list = open();
        // The first tap brings up the entry field; the second adds what was typed.
        tap(list, R.id.btnAdd);
        ((EditText) list.findViewById(R.id.edittext)).setText("Call mom");
        tap(list, R.id.btnAdd);
        assertEquals(1, rows.count("title=? AND status='newTask'", "Call mom"));
        assertTrue(titles(list).contains("Call mom"));

        int all = rows.count("1");
        // Two taps with the field empty must add no row.
        tap(list, R.id.btnAdd);
        tap(list, R.id.btnAdd);
        assertEquals(all, rows.count("1"));
    }

    @Test
    public void aStrokeAcrossARowCompletesTheTask() {
        String alpha = rows.add("Alpha", 1, "unsorted", 0);
        rows.add("Beta", 1, "unsorted", 0);
        ToDoList list = open();
        View holder = list.findViewById(R.id.taskListHolder);
        View r = row(list, "Alpha");
        // y is in the holder's coordinates: the list's top within the holder, plus the row's top
        // within the list, plus half the row's height.
        float y = list.taskList.getTop() + r.getTop() + r.getHeight() / 2f;
        // A stroke from left to right, from 10% to 70% of the width, across the row completes that
        // task.
        TaskRows.stroke(holder, holder.getWidth() * 0.1f, y, holder.getWidth() * 0.7f, y);
        host.settle();

        assertEquals("completed", rows.get(alpha, "status"));
    }

    @Test
    public void postponesASelectedTaskByAWeek() {
        String alpha = rows.add("Alpha", 1, "unsorted", 0);
        ToDoList list = open();
        select(list, "Alpha");
        tap(list, R.id.imgPostponeAB);
        tap(list, R.id.btnPPPostpone);
        // The confirmation accepts the postpone; the week checked below is the result.
        TaskRows.choose(list.getString(R.string.OK));

        // Only the day is compared, since the clock time can shift by the time the app writes.
        String week = TaskRows.daysFromNow(7).substring(0, 10);
        // The postpone is written off the UI thread, so the test waits for the value.
        assertEquals(week, rows.await(host, alpha, "substr(dateGT, 1, 10)", week));
        assertEquals("newTask", rows.get(alpha, "status"));
    }

    @Test
    public void deletesASelectedTaskAndUndoBringsItBack() {
        String alpha = rows.add("Alpha", 1, "unsorted", 0);
        ToDoList list = open();
        select(list, "Alpha");
        tap(list, R.id.imgTrashAB);
        // Deleting sets the status to deleted and keeps the row, which lets undo bring it back.
        assertEquals("deleted", rows.get(alpha, "status"));
        assertEquals(0, titles(list).size());

        tap(list, R.id.imgMainMenu);
        AppHost.tap(list.menuPopup.findViewById(R.id.llUndo));
        host.settle();
        assertEquals("newTask", rows.get(alpha, "status"));
        assertEquals(Arrays.asList("Alpha"), titles(list));
    }

    @Test
    public void givesSeveralSelectedTasksTheTopPriority() {
        String alpha = rows.add("Alpha", 1, "unsorted", 0);
        String beta = rows.add("Beta", 2, "unsorted", 0);
        String gamma = rows.add("Gamma", 1, "unsorted", 0);
        ToDoList list = open();
        select(list, "Alpha");
        select(list, "Beta");
        // The label reads "2 " followed by the localized "Selected".
        assertEquals("2 " + list.getString(R.string.Selected), list.selectedCount.getText().toString());
        // The bulk-action panel opens here; imgA in it sets priority 3 on every selected task.
        tap(list, R.id.imgPostponeAB);
        tap(list, R.id.imgA);

        // Only selected rows change; Gamma keeps priority 1.
        assertEquals("3", rows.get(alpha, "priority"));
        assertEquals("3", rows.get(beta, "priority"));
        assertEquals("1", rows.get(gamma, "priority"));
    }

    @Test
    public void tappingARowOpensTheTaskInItsEditor() {
        String beta = rows.add("Beta", 1, "unsorted", 0);
        ToDoList list = open();
        View r = row(list, "Beta");
        // x and y are in taskList coordinates, at the middle of the row.
        float x = r.getWidth() / 2f, y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.taskList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same spot 50 ms apart make a tap, not a stroke.
        list.taskList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();

        Intent next = shadowOf(host.app()).getNextStartedActivity();
        assertEquals(EditTask.class.getName(), next.getComponent().getClassName());
        // The editor receives the row id as the "RowId" string extra.
        assertEquals(beta, next.getStringExtra("RowId"));
    }

    /** The row of a list panel or picker that shows the list's title. */
    private static View listRow(View container, String title) {
        View row = TaskRows.withText(container, title);
        // Climbs from the matched text up to the ancestor tagged with a ListEntry, which is the
        // row itself.
        while (!(row.getTag() instanceof ListEntry)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Picks the category in the category panel, as a finger does. */
    private void filterBy(ToDoList list, String category) {
        tap(list, R.id.btnFilter);
        AppHost.tap(listRow(list.findViewById(R.id.llContainerSlider), category));
        host.settle();
    }

    @Test
    public void movesSelectedTasksToAListPickedAcrossTheScreen() {
        rows.db.insertCategory("Work", "taskCategory");
        String alpha = rows.add("Alpha", 1, "unsorted", 0);
        String beta = rows.add("Beta", 1, "unsorted", 0);
        ToDoList list = open();
        select(list, "Alpha");
        select(list, "Beta");
        tap(list, R.id.imgPostponeAB);
        tap(list, R.id.btnBulkChangeList);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The picker dialog spans the full width of the screen.
        assertEquals(list.getWindow().getDecorView().getWidth(), picker.getWidth());
        AppHost.tap(listRow(picker, "Work"));
        host.settle();

        assertEquals("Work", rows.get(alpha, "category"));
        assertEquals("Work", rows.get(beta, "category"));
    }

    @Test
    public void setsSelectedInactiveTasksOfACategoryActive() {
        rows.db.insertCategory("Work", "taskCategory");
        String alpha = rows.add("Alpha", 1, "Work", 0);
        String beta = rows.add("Beta", 1, "Work", 0);
        String gamma = rows.add("Gamma", 1, "Work", 0);
        for (String id : Arrays.asList(alpha, beta, gamma)) {
            // The tasks are set inactive in the database before the list opens.
            rows.db.setTaskStatus(id, "inactive");
        }
        ToDoList list = open();
        filterBy(list, "Work");
        tap(list, R.id.txtHeaderInactive);
        select(list, "Alpha");
        select(list, "Beta");
        tap(list, R.id.imgPostponeAB);
        // In the inactive view, this button makes the selected tasks active again.
        tap(list, R.id.btnPPPostpone);

        assertEquals("newTask", rows.get(alpha, "status"));
        assertEquals("newTask", rows.get(beta, "status"));
        assertEquals("inactive", rows.get(gamma, "status"));
        // Gamma was not selected, so it stays inactive and is the only row left in this view.
        assertEquals(Arrays.asList("Gamma"), titles(list));
    }

    @Test
    public void theCategoryPanelFiltersTheListByCategory() {
        rows.db.insertCategory("Work", "taskCategory");
        rows.add("Report", 1, "Work", 0);
        rows.add("Alpha", 1, "unsorted", 0);
        ToDoList list = open();
        filterBy(list, "Work");

        assertEquals(Arrays.asList("Report"), titles(list));
        assertEquals("Work", ((TextView) list.findViewById(R.id.txtFilter1)).getText().toString());
    }

    @Test
    public void draggingATaskByItsHandleMovesItToTheTop() {
        // The mode is set before the list opens, because the screen reads it when it starts.
        new com.selnevik.egoTimer.Helpers.AppPrefs(host.app()).setSortDragDropModeTasks("sort_handle");
        String a = rows.add("Alpha", 1, "unsorted", 0);
        String b = rows.add("Beta", 1, "unsorted", 0);
        String c = rows.add("Gamma", 1, "unsorted", 0);
        ToDoList list = open();
        // With equal priorities, the tasks start in insertion order.
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), titles(list));
        View handle = row(list, "Gamma").findViewById(28);
        int[] from = new int[2];
        handle.getLocationInWindow(from);
        int[] to = new int[2];
        row(list, "Alpha").getLocationInWindow(to);
        // Window coordinates are used, so the stroke goes to the decor view. It ends 2 px below
        // Alpha's top, which drops Gamma above Alpha.
        TaskRows.stroke(list.getWindow().getDecorView(), from[0] + handle.getWidth() / 2f,
                from[1] + handle.getHeight() / 2f, from[0] + handle.getWidth() / 2f, to[1] + 2);
        host.settle();

        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), titles(list));
        // sortingString numbers run on consecutively from the moved task. For example, if Gamma
        // gets 5, then Alpha gets 6 and Beta 7.
        int top = Integer.parseInt(rows.get(c, "sortingString"));
        assertEquals(top + 1, Integer.parseInt(rows.get(a, "sortingString")));
        assertEquals(top + 2, Integer.parseInt(rows.get(b, "sortingString")));
    }
}
