package com.selnevik.egoTimer.ProgressReport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.EgoTimerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** How a report's entered values are judged, kept per day and drawn. */
@RunWith(RobolectricTestRunner.class)
public class ReportValueTest {

    private static ProgressItem value(String v) {
        ProgressItem p = new ProgressItem();
        p.value = v;
        return p;
    }

    private static ProgressReportItem report(String type, String limit) {
        ProgressReportItem r = new ProgressReportItem();
        r.actionType = type;
        r.actionLimit = limit;
        return r;
    }

    @Test
    public void aNumberMeetsTheGoalByItsLimitType() {
        // At least: a value equal to the limit meets it.
        assertTrue(ProgressItem.meetsGoal(report(ProgressReportItem.LIMIT_AT_LEAST, "10"), value("10")));
        assertFalse(ProgressItem.meetsGoal(report(ProgressReportItem.LIMIT_AT_LEAST, "10"), value("9")));
        // Not more than: a value equal to the limit meets it, and one more fails.
        assertTrue(ProgressItem.meetsGoal(report(ProgressReportItem.LIMIT_NOT_MORE_THAN, "3"), value("3")));
        assertFalse(ProgressItem.meetsGoal(report(ProgressReportItem.LIMIT_NOT_MORE_THAN, "3"), value("4")));
        // With EMPTY as the limit type, 5 meets a limit of 5 and 6 does not.
        assertTrue(ProgressItem.meetsGoal(report(ProgressReportItem.EMPTY, "5"), value("5")));
        assertFalse(ProgressItem.meetsGoal(report(ProgressReportItem.EMPTY, "5"), value("6")));
        // no number entered counts as 0
        assertTrue(ProgressItem.meetsGoal(report(ProgressReportItem.LIMIT_NOT_MORE_THAN, "3"), value("")));
    }

    @Test
    public void aSecondValueOnTheSameDayReplacesTheFirst() {
        AppHost host = new AppHost();
        EgoTimerDatabase db = new EgoTimerDatabase(host.app()).open();
        // The parent id and the parent's type.
        ProgressReportItem r = ProgressReportItem.create("1", "tasks");
        r.itemId = "7";
        ProgressItem morning = ProgressItem.create(r);
        morning.dateText = "2026-03-05 08:00:00";
        morning.value = "2";
        // Returns the id of the day's value row: a new row for the first value of a day.
        String id = db.resolveReportValue(morning);
        ProgressItem evening = ProgressItem.create(r);
        evening.dateText = "2026-03-05 21:30:00";
        evening.value = "5";
        // A later value on the same day gets the same id, so it overwrites the morning's row.
        assertEquals(id, db.resolveReportValue(evening));
        ProgressItem nextDay = ProgressItem.create(r);
        nextDay.dateText = "2026-03-06 08:00:00";
        // The next day gets a row of its own.
        assertFalse(id.equals(db.resolveReportValue(nextDay)));
        // The range covers the whole of 5 March. Only one row is there, and it holds the evening's
        // 5.
        android.database.Cursor day = db.getProgressItemsInRange("7", "2026-03-05 00:00:00", "2026-03-05 23:59:59");
        assertEquals(1, day.getCount());
        assertEquals("5", day.getString(day.getColumnIndex("action_number")));
        day.close();
    }

    @Test
    public void aPercentageFillsTheBarInWholeTenths() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressReportItem r = new ProgressReportItem();
        r.type = ProgressReportItem.TYPE_PERCENTAGE;
        r.actionInterval = ProgressReportItem.INTERVAL_DAY;
        ProgressItem p = ProgressItem.create(r);
        // createView builds barFill and valueView, which updateViews then sets.
        p.createView(a, null, 0, r, 1, false, false);
        p.percent = "47";
        ProgressItem.updateViews(r, p);
        // The bar weight is the percent in whole tenths, rounded down: 47 gives 4 and 100 gives
        // 10. The text keeps the exact "47%".
        assertEquals(4f, ((LinearLayout.LayoutParams) p.barFill.getLayoutParams()).weight, 0f);
        assertEquals("47%", p.valueView.getText().toString());
        p.percent = "100";
        ProgressItem.updateViews(r, p);
        assertEquals(10f, ((LinearLayout.LayoutParams) p.barFill.getLayoutParams()).weight, 0f);
    }
}
