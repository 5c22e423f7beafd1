package com.selnevik.egoTimer.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.UI.TaskListFilter.FilterType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the task list's queries rest on: which list and order each filter asks for, and what is kept. */
@RunWith(RobolectricTestRunner.class)
public class TaskListFilterTest {

    AppPrefs prefs;
    TaskListFilter f;

    @Before
    public void setUp() {
        prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        f = new TaskListFilter(prefs, null);
    }

    /**
     * listMode is only worked out by updateListMode, so it is called after each setFilter.
     */
    private String listModeFor(FilterType type) {
        f.setFilter(type);
        f.updateListMode();
        return f.listMode;
    }

    @Test
    public void eachFilterAsksForItsList() {
        assertEquals("includeLater", listModeFor(FilterType.Today));
        assertEquals("Postponed", listModeFor(FilterType.Postponed));
        assertEquals("opentasks", listModeFor(FilterType.AllOpen));
        // hideCompleted changes only AllOpen's list; it stays set for the rest of this test.
        f.hideCompleted = true;
        assertEquals("opentasks_inclAssigned", listModeFor(FilterType.AllOpen));
        assertEquals("inactive", listModeFor(FilterType.InactiveForFilter));
        assertEquals("assigned", listModeFor(FilterType.Assigned));
        // All and Completed keep the list they had
        assertEquals("assigned", listModeFor(FilterType.All));
    }

    @Test
    public void theSavedOrderHoldsExceptForPostponedDefaultsAndCompleted() {
        // With no saved order, Postponed defaults to DateGT_sortingString and Completed to Date;
        // once an order is saved, Postponed and Today use it.
        listModeFor(FilterType.Postponed);
        assertEquals("DateGT_sortingString", f.sortOrder);
        listModeFor(FilterType.Completed);
        assertEquals("Date", f.sortOrder);

        prefs.setSortTasksBy("Priority");
        listModeFor(FilterType.Postponed);
        assertEquals("Priority", f.sortOrder);
        listModeFor(FilterType.Today);
        assertEquals("Priority", f.sortOrder);
    }

    @Test
    public void allAndCompletedUseTheAlternateList() {
        f.setFilter(FilterType.All);
        assertTrue(f.completedView);
        assertTrue(f.isAllOrCompleted());
        f.setFilter(FilterType.AllOpen);
        assertFalse(f.completedView);
        f.setFilter(FilterType.Completed);
        assertTrue(f.completedView);
    }

    @Test
    public void namesOfFiltersAreReadBack() {
        assertEquals(FilterType.Postponed, TaskListFilter.parseFilter("Postponed"));
        // The static parser maps "Inactive" and unknown names to Today, while setFilterFromString
        // keeps the current filter on an unknown name and maps "Inactive" to Inactive.
        assertEquals(FilterType.Today, TaskListFilter.parseFilter("Inactive"));
        assertEquals(FilterType.Today, TaskListFilter.parseFilter("nonsense"));
        f.setFilterFromString("Assigned");
        f.setFilterFromString("nonsense");
        assertEquals(FilterType.Assigned, f.filter);
        f.setFilterFromString("Inactive");
        assertEquals(FilterType.Inactive, f.filter);
    }

    @Test
    public void filterCategoryAndListSurviveARestartButNotTheSelection() {
        f.setFilter(FilterType.AllOpen);
        f.updateListMode();
        f.projectFilter = "Work";
        f.contextFilter = "12";
        f.hideCompleted = true;
        f.tagFilter.add("7");
        f.saveToSettings();

        // A new AppPrefs on the same application reads back what was saved, as after a restart.
        TaskListFilter again = new TaskListFilter(new AppPrefs(RuntimeEnvironment.getApplication()), null);
        again.loadFromSettings();
        assertEquals(FilterType.AllOpen, again.filter);
        assertEquals("opentasks", again.listMode);
        assertEquals("Work", again.projectFilter);
        assertEquals("12", again.contextFilter);
        assertTrue(again.hideCompleted);
        assertFalse(again.completedView);
        assertTrue(again.tagFilter.isEmpty());
    }
}
