package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;

/** The plan-future timeline: zoom from months to days and to years, a goal span added and its ends dragged. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")  // a phone's screen: the timeline gives each day at least a pixel
public class PlanFutureTest {

    AppHost host;
    GoalRows goals;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        goals = new GoalRows(host.app());
    }

    /** A finger on the screen at the centre of the view, moved by dx, held for holdMs, then lifted. */
    private void press(Activity a, View target, int dx, long holdMs) {
        // Events go to the decor view, so they need window coordinates, not the view's own
        // coordinates.
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        View root = a.getWindow().getDecorView();
        // Every event of the gesture shares the down time t, as one touch sequence must.
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMs > 0) {
            // Idling the main looper runs the callbacks that the views posted for the hold; the
            // holds here last 500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        }
        // Five equal steps let the drag handlers see positions in between. A plain tap or hold
        // sends no move at all.
        for (int i = 1; i <= 5 && dx != 0; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 5f, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
        host.settle();
    }

    private boolean shows(Activity a, String text) {
        return TaskRows.withText(a.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void zoomsFromMonthsToDaysAndToYears() {
        // from the launcher: the first screen's main button, the home pager's plan tab, its plan-future button
        goals.add("Run a marathon", "Health", 1, "0");
        host.run(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app(), preMain.class));
        Activity first = host.screens.get(2);  // the first screen, under the log-in offer
        assertEquals(com.selnevik.egoTimer.Cal._Calendar.class, first.getClass());
        AppHost.tap(first.findViewById(R.id.btnMain));
        Activity home = host.open(host.nextStarted());
        host.settle();
        ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0);
        host.settle();
        AppHost.tap(home.findViewById(R.id.btnPlanFuture));
        Activity plan = host.open(host.nextStarted());
        host.settle();
        assertEquals(PlanFuture.class, plan.getClass());
        Calendar now = Calendar.getInstance();
        // At the start the timeline shows months with " - " ranges, and two years ahead is not on
        // screen.
        String year = Integer.toString(now.get(Calendar.YEAR) + 2);
        assertTrue(AppHost.texts(plan).toString(), AppHost.texts(plan).toString().contains(" - "));
        assertTrue(!shows(plan, year));

        press(plan, plan.findViewById(R.id.btnZoomIn), 0, 0);
        press(plan, plan.findViewById(R.id.btnZoomIn), 0, 0);
        // Two zoom-ins reach days, so today's day number shows.
        assertTrue(shows(plan, Integer.toString(now.get(Calendar.DAY_OF_MONTH))));

        // each step shows about half as much again, until more than three years show as years
        for (int i = 0; i < 24 && !shows(plan, year); i++) {
            press(plan, plan.findViewById(R.id.btnZoomOut), 0, 0);
        }
        assertTrue(shows(plan, year));
        // At year scale the range labels are gone.
        assertTrue(!AppHost.texts(plan).toString().contains(" - "));
    }

    @Test
    public void aGoalSpanIsAddedByAHoldAndItsEndsDragged() {
        String goal = goals.add("Learn Spanish", "Mind", 1, "0");
        ActivityController<PlanFuture> c = Robolectric.buildActivity(PlanFuture.class).setup();
        PlanFuture plan = c.get();
        host.settle();

        // A hold on the empty timeline asks which goal to add a span for.
        press(plan, plan.findViewById(R.id.rlHolder), 0, 500);
        Intent pick = host.nextStarted();
        assertEquals(myGoals_SelectGoal.class.getName(), pick.getComponent().getClassName());
        // The plan is paused while the chooser runs. The result is then handed back before resume,
        // in the order a device delivers it.
        c.pause();
        Activity chooser = host.open(pick);
        host.settle();
        GoalsTreeTest.row(chooser.findViewById(R.id.llContainer), goal).performClick();
        host.settle();
        GoalRows.ok();
        host.settle();
        shadowOf(plan).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        c.resume();
        host.settle();
        String start = goals.first("SELECT dateGT FROM goal_spans WHERE parent=?", goal);
        String end = goals.first("SELECT enddate FROM goal_spans WHERE parent=?", goal);
        // The chosen goal now has one span, with an end date.
        assertNotNull(end);

        View title = TaskRows.withText(plan.getWindow().getDecorView(), "Learn Spanish");
        // Holding the span's title shows its drag handles.
        press(plan, title, 0, 500);
        View handle = plan.findViewById(R.id.app_mover_right);
        assertEquals(View.VISIBLE, handle.getVisibility());
        press(plan, handle, 100, 0);
        String moved = goals.first("SELECT enddate FROM goal_spans WHERE parent=?", goal);
        // 100 px are about five days here
        assertTrue(end + " -> " + moved, moved.compareTo(CommonUtils.addDaysToDate(3, end, "yyyy-MM-dd HH:mm:ss")) > 0);
        // Dragging the right handle leaves the start where it was.
        assertEquals(start, goals.first("SELECT dateGT FROM goal_spans WHERE parent=?", goal));

        press(plan, TaskRows.withText(plan.getWindow().getDecorView(), "Learn Spanish"), 0, 500);
        press(plan, plan.findViewById(R.id.app_mover_left), 100, 0);
        String later = goals.first("SELECT dateGT FROM goal_spans WHERE parent=?", goal);
        // Dragging the left handle moves the start more than three days later.
        assertTrue(start + " -> " + later, later.compareTo(CommonUtils.addDaysToDate(3, start, "yyyy-MM-dd HH:mm:ss")) > 0);
    }
}
