/*
 * Tests progress reports under Robolectric: creating one from a task's editor, entering values on
 * the review screen and reading them back on the overview. Each test starts the stubs, a fresh
 * AppHost and TaskRows, and makes reports either through the screens or directly with addReport().
 * cells() walks the review screen's view tree from a report's description to the row of period
 * cells beneath it. weekStartLabel() rebuilds the label a week cell shows, so the overview test
 * can check which weeks the current year covers.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.ProgressReport.CreateProgressReport;
import com.selnevik.egoTimer.ProgressReport.ProgressOverview;
import com.selnevik.egoTimer.ProgressReport.ProgressReportItem;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** Progress reports: made from an item's editor, filled in on the review screen, seen over time. */
@RunWith(RobolectricTestRunner.class)
public class ProgressReportTest {

    AppHost host;
    TaskRows tasks;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        tasks = new TaskRows(host.app());
    }

    /**
     * Runs the query through AppHost.value and returns its result as a string.
     */
    private String first(String sql) {
        return AppHost.value(sql);
    }

    private String report(String column) {
        // Reads one column of progress_reports; the test that calls it makes only one report.
        return first("SELECT " + column + " FROM progress_reports");
    }

    @Test
    public void aNumberReportIsMadeForATaskFromItsEditor() {
        String task = tasks.add("Read more", 1, "Home", 0);
        Activity editor = Robolectric.buildActivity(EditTask.class,
                new Intent(host.app(), EditTask.class).putExtra("RowId", task)).setup().get();
        host.settle();
        // The attachment menu offers a progress report; choosing it must start
        // CreateProgressReport.
        AppHost.tap(editor.findViewById(R.id.txtAddAttachment));
        TaskRows.choose(editor.getString(R.string.ProgressReport));
        Intent next = host.nextStarted();
        assertEquals(CreateProgressReport.class.getName(), next.getComponent().getClassName());

        Activity create = host.open(next);
        create.findViewById(R.id.radioTypeNumber).performClick();
        ((EditText) create.findViewById(R.id.editTextNumber)).setText("20");
        ((EditText) create.findViewById(R.id.editTextDescription)).setText("Pages a day");
        AppHost.tap(create.findViewById(R.id.btnSubmit));
        host.settle();

        // The new report points back to the task by id and table name, keeps the number in
        // action_limit and the description in body.
        assertEquals(task, report("parent"));
        assertEquals("tasks", report("parent_type"));
        assertEquals("number", report("type"));
        assertEquals("20", report("action_limit"));
        assertEquals("Pages a day", report("body"));
    }

    /** The row of period cells the review screen shows under the report with this description. */
    private ViewGroup cells(Activity review, String body) {
        // Finds the view showing the description, then climbs until its grandparent is the report
        // container.
        View header = TaskRows.withText(review.getWindow().getDecorView(), body);
        assertNotNull("no report " + body, header);
        while (header.getParent().getParent() != review.findViewById(R.id.llProgressReports)) {
            header = (View) header.getParent();
        }
        // One step up is the report's block in the list; the row of cells is the next child after
        // that block.
        header = (View) header.getParent();
        ViewGroup list = (ViewGroup) header.getParent();
        return (ViewGroup) list.getChildAt(list.indexOfChild(header) + 1);
    }

    private String addReport(String task, String type, String interval, String body) {
        // The report is attached to the task; every report made here has an action limit of "5",
        // and its new row id is returned as a string.
        ProgressReportItem r = ProgressReportItem.create(task, "tasks");
        r.type = type;
        r.actionInterval = interval;
        r.actionLimit = "5";
        r.body = body;
        return Long.toString(tasks.db.insertProgressReport(r));
    }

    @Test
    public void numbersAndPercentagesAreEnteredOnTheReviewAndSeenOverTime() {
        // Progress reports are switched on so the review screen lists them.
        new AppPrefs(host.app()).setUseProgressReports(true);
        String task = tasks.add("Write the thesis", 1, "Work", 0);
        String pages = addReport(task, ProgressReportItem.TYPE_NUMBER, ProgressReportItem.INTERVAL_DAY, "Pages");
        String done = addReport(task, ProgressReportItem.TYPE_PERCENTAGE, ProgressReportItem.INTERVAL_NONSPECIFIC, "Done");
        Activity review = host.start(new Intent(host.app(), Review1.class));
        host.settle();

        ViewGroup days = cells(review, "Pages");
        // For a daily report the last cell is today.
        AppHost.tap(days.getChildAt(days.getChildCount() - 1));  // today
        Dialog number = ShadowDialog.getLatestDialog();
        ((EditText) number.findViewById(R.id.editextEnterCategory)).setText("7");
        GoalRows.ok();
        host.settle();
        // The number entered in the dialog is stored in action_number of the report's item.
        assertEquals("7", first("SELECT action_number FROM progress_items WHERE parent=" + pages));

        // A report with no set period is tapped on its whole row, which opens the seek-bar dialog.
        AppHost.tap(cells(review, "Done"));
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar)).setProgress(9);
        GoalRows.ok();
        host.settle();
        // Seek-bar progress 9 must be stored as 45 percent.
        assertEquals("45", first("SELECT percent FROM progress_items WHERE parent=" + done));

        View header = TaskRows.withText(review.getWindow().getDecorView(), "Pages");
        // The overview icon sits in the report header, two levels above the description text.
        AppHost.tap(((View) header.getParent().getParent()).findViewById(R.id.imgOverview));
        Intent next = host.nextStarted();
        assertEquals(ProgressOverview.class.getName(), next.getComponent().getClassName());
        Activity overview = host.open(next);
        host.settle();
        assertNotNull(TaskRows.withText(overview.getWindow().getDecorView(), "7"));
    }

    /** The date a week cell shows for the week of today plus the given days. */
    private String weekStartLabel(int plusDays) {
        // Adds the given days to today and moves back to the week start using the same setting the
        // app reads, then formats "Month day...".
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, plusDays);
        CommonUtils.adjustToWeekStart(c, new AppPrefs(host.app()).isUseProgressReports());
        return new AppController(host.app(), tasks.db).getMonthName(c.get(Calendar.MONTH), false)
                + " " + c.get(Calendar.DAY_OF_MONTH) + "...";
    }

    @Test
    public void aWeeklyReportStartedLastYearEndsThisYearAtTheCurrentWeek() {
        String task = tasks.add("Run", 1, "Home", 0);
        String id = addReport(task, ProgressReportItem.TYPE_CHECKBOX, ProgressReportItem.INTERVAL_WEEK, "Runs");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Moving the start back to March 1 of last year makes the overview span two years.
        tasks.db.updateProgressReportStartDate((year - 1) + "-03-01 12:00:00", id);
        Activity overview = host.open(new Intent(host.app(), ProgressOverview.class)
                .putExtra(ProgressOverview.ROWID_EXTRA, id));
        host.settle();

        List<String> shown = AppHost.texts(overview);
        // Only the texts after this year's heading are checked, so cells from last year cannot
        // satisfy the assertions.
        List<String> thisYear = shown.subList(shown.indexOf(Integer.toString(year)), shown.size());
        // The current week must appear and next week must not, so the weekly cells stop at today's
        // week.
        assertTrue(thisYear.contains(weekStartLabel(0)));
        assertFalse(thisYear.contains(weekStartLabel(7)));
    }
}
