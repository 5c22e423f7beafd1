package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home pager: Plan, Focus and Review under the title indicator; the focus tab's goals and its task adder. */
@RunWith(RobolectricTestRunner.class)
public class HomePagerTest {

    AppHost host;
    GoalRows goals;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        goals = new GoalRows(host.app());
    }

    private TimeManagerActivity1 openHome() {
        TimeManagerActivity1 home = (TimeManagerActivity1) host.start(new Intent(host.app(), TimeManagerActivity1.class));
        host.settle();
        return home;
    }

    @Test
    public void opensOnFocusAndSwitchesItsThreeTabs() {
        goals.add("Run a marathon", "Health", 1, "0");
        TimeManagerActivity1 home = openHome();
        ViewPager pager = home.findViewById(R.id.pager);
        // Three pages in the order Plan, Focus, Review; the pager opens on index 1, Focus.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        host.settle();
        assertNotNull(home.findViewById(R.id.btnGoals));
        pager.setCurrentItem(2);
        host.settle();
        assertNotNull(home.findViewById(R.id.llOpenTasks));
        // The title is upper-cased before comparing, so the case used in the resource doesn't
        // matter.
        assertEquals("PLAN", pager.getAdapter().getPageTitle(0).toString().toUpperCase());
    }

    @Test
    public void focusTabListsTheGoalInFocusAndAddsATaskForIt() {
        String focus = goals.add("Learn Spanish", "Mind", 1, "0");
        // Priority 3 puts this goal in focus; the fence goal keeps its default priority and must
        // not be listed.
        goals.db.updateGoalPriority(focus, 3);
        goals.add("Paint the fence", "Home", 1, "0");
        TimeManagerActivity1 home = openHome();
        TextView title = (TextView) TaskRows.withText(home.getWindow().getDecorView(), "Learn Spanish");
        assertNotNull(title);
        assertEquals(null, TaskRows.withText(home.getWindow().getDecorView(), "Paint the fence"));

        // The focus button is found through the title's grandparent, so this depends on the row's
        // nesting.
        AppHost.tap(((android.view.View) title.getParent().getParent()).findViewById(R.id.btnFocusMain));
        host.settle();
        TaskRows.choose(home.getString(R.string.AddTask));
        host.settle();
        GoalRows.enter("Buy a grammar book");
        host.settle();
        // The new task is linked to the focus goal through assGoalId.
        assertEquals(focus, goals.first("SELECT assGoalId FROM tasks WHERE title=?", "Buy a grammar book"));
        assertTrue(home.getString(R.string.AddTask).length() > 0);
    }
}
