package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chooser that files a task under a goal, and the one that hands back a category. */
@RunWith(RobolectricTestRunner.class)
public class GoalChooserTest {

    AppHost host;
    GoalRows goals;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        goals = new GoalRows(host.app());
    }

    @Test
    public void filesATaskUnderThePickedGoal() {
        // Parent "0" makes this a top-level goal.
        String spanish = goals.add("Learn Spanish", "Mind", 1, "0");
        String task = new TaskRows(host.app()).add("Buy a dictionary", 1, "unsorted", 0);
        // "rowId" names the task to be filed, and "type" names its table.
        Activity chooser = host.start(new Intent(host.app(), myGoals_SelectCat.class)
                .putExtra("type", "tasks").putExtra("rowId", task));
        host.settle();
        // The row is found by the goal's id within the list.
        GoalsTreeTest.row(chooser.findViewById(R.id.llContainer), spanish).performClick();
        host.settle();
        GoalRows.ok();
        host.settle();
        // The task takes the goal's id, and the goal's title as its category.
        assertEquals(spanish, goals.get("tasks", task, "assGoalId"));
        assertEquals("Learn Spanish", goals.get("tasks", task, "category"));
        // The chooser ends with result code 11.
        assertEquals(11, shadowOf(chooser).getResultCode());
    }

    @Test
    public void handsBackAPickedCategory() {
        goals.db.insertCategory("Health", "goalCategory");
        goals.add("Run a marathon", "Health", 1, "0");
        Activity chooser = host.start(new Intent(host.app(), myGoals_SelectGoal.class)
                .putExtra("INCLUDE_CATEGORIES", true));
        host.settle();
        // the categories come after the goals, the last "Health" is the category row
        android.view.ViewGroup list = chooser.findViewById(R.id.llContainer);
        android.view.View section = list.getChildAt(0);
        // The last child of the first section.
        section = ((android.view.ViewGroup) section).getChildAt(((android.view.ViewGroup) section).getChildCount() - 1);
        TaskRows.withText(section, "Health").performClick();
        host.settle();
        GoalRows.ok();
        host.settle();
        Intent result = shadowOf(chooser).getResultIntent();
        // The result names what was picked and its title.
        assertEquals("category", result.getStringExtra("type"));
        assertEquals("Health", result.getStringExtra("title"));
    }
}
