package com.selnevik.egoTimer.PlanFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.RelativeLayout;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * Where the timeline draws a goal span: from the left edge of its first day over its last day,
 * the x of each edge read back as that day; spans that overlap in time take separate rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelinePositionTest {

    /**
     * Midnight at the start of the day, fromToday days from now, in local time.
     */
    private static Calendar day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        CommonUtils.setStartOfDay(c);
        return c;
    }

    /**
     * The spans are stored as GMT times, so local midnight is converted before it is inserted.
     */
    private static String gmt(Calendar c) {
        return CommonUtils.formatDateInGmt(CommonUtils.formatCalendar(c, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
    }

    private static String dayOf(Calendar c) {
        return CommonUtils.formatCalendar(c, "yyyy-MM-dd");
    }

    private PlanDetails span(PlanFuture plan, String spanId) {
        // Drawn spans are found by their title, which here holds the span's id.
        for (PlanDetails d : plan.controller.layout.rows) {
            if (d.title.equals(spanId)) {
                return d;
            }
        }
        throw new AssertionError("span not drawn " + spanId);
    }

    @Test
    public void aSpanCoversItsDaysAndOverlappingSpansTakeSeparateRows() {
        AppHost.startStubs();
        AppHost host = new AppHost();
        EgoTimerDatabase db = new EgoTimerDatabase(host.app()).open();
        String goal = Long.toString(db.insertGoal("Learn Spanish", "", "myGoals", "Mind", 0, 1, 0));
        // Span a covers days -10 to -4 and b covers -8 to -2, so they overlap. c, from 20 to 26,
        // overlaps neither.
        String a = Long.toString(db.insertGoalSpan(goal, gmt(day(-10)), gmt(day(-4)), "new"));
        String b = Long.toString(db.insertGoalSpan(goal, gmt(day(-8)), gmt(day(-2)), "new"));
        String c = Long.toString(db.insertGoalSpan(goal, gmt(day(20)), gmt(day(26)), "new"));

        PlanFuture plan = (PlanFuture) host.start(new Intent(host.app(), PlanFuture.class));
        host.settle();

        PlanDetails first = span(plan, a);
        int left = ((RelativeLayout.LayoutParams) first.getRootView().getLayoutParams()).leftMargin;
        // The title starts at the span's left edge.
        assertEquals(left, ((RelativeLayout.LayoutParams) first.getTitleView().getLayoutParams()).leftMargin);
        assertEquals(dayOf(day(-10)), dayOf(plan.controller.dateAtX(left)));
        // Here getTop() gives the span's width in pixels. For example, at 10 px a day, 7 days make
        // 70 px: left+69 still falls on day -4 and left+70 on day -3.
        assertEquals(dayOf(day(-4)), dayOf(plan.controller.dateAtX(left + first.getTop() - 1)));
        assertEquals(dayOf(day(-3)), dayOf(plan.controller.dateAtX(left + first.getTop())));

        int row = ((RelativeLayout.LayoutParams) first.getTitleView().getLayoutParams()).topMargin;
        // b overlaps a, so it takes another row. c does not overlap a, so it reuses a's row.
        assertNotEquals(row, ((RelativeLayout.LayoutParams) span(plan, b).getTitleView().getLayoutParams()).topMargin);
        assertEquals(row, ((RelativeLayout.LayoutParams) span(plan, c).getTitleView().getLayoutParams()).topMargin);
    }
}
