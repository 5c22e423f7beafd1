package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.selnevik.egoTimer.Cal.CalendarPage.CalendarType;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.ProgressReport.ProgressOverview;
import com.selnevik.egoTimer.ProgressReport.ProgressReportItem;
import com.selnevik.egoTimer.Settings.FontSizeTarget;
import com.selnevik.egoTimer.UI.CalendarViewSelector;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;

import calendar.provider.access.CalendarProvider;

/** The settings screen stores what the user changes and tells the other screens; the theme reaches the getters. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void freshFlags() {
        // The settings flags and the theme id are static fields of Settings, so they keep their
        // values from one test to the next. Each test starts from the professional theme with
        // every flag lowered.
        AppHost.startStubs();
        host = new AppHost();
        Settings.themeId = Settings.THEME_PROFI;
        Settings.themeChanged = Settings.initialized = Settings.settingsRefresh = false;
        Settings.textSizeChanged = Settings.fontSizeChanged = false;
    }

    /**
     * Picks a control in the font size row tagged with the target. Child 3 is the "+" that the
     * first test's last assertions rely on.
     */
    private static void click(Settings s, FontSizeTarget target, int child) {
        ((ViewGroup) s.findViewById(R.id.llFontSizes).findViewWithTag(target)).getChildAt(child).performClick();
    }

    /**
     * Settles after starting so the screen has finished laying out before a test looks up its
     * views.
     */
    private Settings open() {
        Settings s = (Settings) host.start(new Intent(ctx, Settings.class));
        host.settle();
        return s;
    }

    /** Opens the settings screen and taps the row. */
    private void tap(int row) {
        AppHost.tap(open().findViewById(row));
        host.settle();
    }

    /**
     * Selects by the item's exact text. With no match nothing is selected, and with several the
     * last one wins. The settle lets the spinner's listener run.
     */
    private void choose(Settings s, int spinner, String item) {
        Spinner list = s.findViewById(spinner);
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                list.setSelection(i);
            }
        }
        host.settle();
    }

    @Test
    public void themeAndFontSizeChangesAreStoredAndRaiseTheReloadFlags() {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        int lightBackground = Settings.getMainBgColor();

        ((RadioGroup) s.findViewById(R.id.rgTheme)).findViewById(Settings.THEME_DARK).performClick();
        assertEquals(Settings.THEME_DARK, new AppPrefs(ctx).getTheme());
        assertTrue(Settings.isDarkTheme());
        // One theme change raises all three flags together.
        assertTrue(Settings.themeChanged && Settings.initialized && Settings.settingsRefresh);
        assertNotEquals(lightBackground, Settings.getMainBgColor());

        int taskSize = new AppPrefs(ctx).getFontSize(FontSizeTarget.Task);
        // The Task row's "+" raises only textSizeChanged, while the Daily row below raises
        // fontSizeChanged, so the two flags follow different targets.
        click(s, FontSizeTarget.Task, 3);
        assertEquals(taskSize + 1, new AppPrefs(ctx).getFontSize(FontSizeTarget.Task));
        assertTrue(Settings.textSizeChanged);
        assertFalse(Settings.fontSizeChanged);
        click(s, FontSizeTarget.Daily, 1);
        assertTrue(Settings.fontSizeChanged);

        // at the largest size "+" changes nothing
        new AppPrefs(ctx).setFontSize(FontSizeTarget.Notes, Settings.MAX_FONT_SIZE);
        click(s, FontSizeTarget.Notes, 3);
        assertEquals(Settings.MAX_FONT_SIZE, new AppPrefs(ctx).getFontSize(FontSizeTarget.Notes));
    }

    @Test
    public void calendarViewsFollowTheSelectorAndTheLastOneStays() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings s = controller.get();
        AppPrefs prefs = new AppPrefs(ctx);
        // Agenda starts switched off, so the first tap below turns it on.
        assertFalse(CalendarViewSelector.getViewTypes(prefs).contains(CalendarType.Agenda));

        s.findViewById(R.id.holderAgenda).performClick();
        s.findViewById(R.id.holderMonth).performClick();
        assertTrue(CalendarViewSelector.getViewTypes(prefs).contains(CalendarType.Agenda));
        assertFalse(CalendarViewSelector.getViewTypes(prefs).contains(CalendarType.Month));
        // The refresh flag is checked after pausing, the point where the screen is left.
        controller.pause();
        assertTrue(Settings.settingsRefresh);

        // the week view was the current one: disabling it makes the day view current
        s.findViewById(R.id.holderWeekVertic).performClick();
        assertEquals("daily", prefs.getStartCalendarWithView());
        // With month, week and day off, agenda is the only view left. Tapping it again must keep
        // it, so exactly one view type remains.
        s.findViewById(R.id.holderDay).performClick();
        s.findViewById(R.id.holderAgenda).performClick();
        assertEquals(1, CalendarViewSelector.getViewTypes(prefs).size());
        assertTrue(prefs.isShowCalendarViewAgenda());
    }

    @Test
    public void aThemeChangeReachesTheGetters() {
        // The colour getters read themeId on every call, so assigning the field is enough to
        // switch them.
        Settings.themeId = Settings.THEME_LIGHT;
        int light = Settings.getThemeTextColor();
        Settings.themeId = Settings.THEME_DARK;
        assertEquals(Color.WHITE, Settings.getThemeTextColor());
        assertNotEquals(light, Settings.getThemeTextColor());
        // an id no theme has gets the professional colours
        Settings.themeId = 0;
        int unknown = Settings.getAccentColor();
        Settings.themeId = Settings.THEME_PROFI;
        assertEquals(unknown, Settings.getAccentColor());
    }

    @Test
    public void openingTheScreenKeepsACustomSound() {
        AppPrefs prefs = new AppPrefs(ctx);
        // The sound is stored by its enum ordinal, so reordering AlarmSound changes which sound a
        // stored value means.
        prefs.setTimerSound(Settings.AlarmSound.Custom.ordinal());
        Robolectric.buildActivity(Settings.class).setup();
        assertEquals(Settings.AlarmSound.Custom.ordinal(), new AppPrefs(ctx).getTimerSound());
    }

    @Test
    public void theChosenCountrysHolidaysAreStored() {
        String christmas = "SELECT title FROM holidays WHERE month=12 AND day=25";
        Settings s = open();
        // No holidays are stored until a country is chosen.
        assertNull(AppHost.value(christmas));
        choose(s, R.id.spHolidayCountry, "United States of America");
        // The country is stored as its two-letter ISO code.
        assertEquals("US", new AppPrefs(ctx).getCurrentHolidayIso());
        assertEquals("Christmas", AppHost.value(christmas));
    }

    @Test
    public void progressReportsShowOnTheReviewWithTheirOverviewOnceTurnedOn() {
        TaskRows tasks = new TaskRows(ctx);
        ProgressReportItem report = ProgressReportItem.create(tasks.add("Read more", 1, "Home", 0), "tasks");
        report.type = ProgressReportItem.TYPE_NUMBER;
        report.body = "Pages";
        tasks.db.insertProgressReport(report);
        // The setting is turned on after the report exists, so the review must pick up reports
        // added earlier.
        tap(R.id.chkUseProgressReports);

        View review = host.start(new Intent(ctx, Review1.class)).getWindow().getDecorView();
        host.settle();
        // The overview icon sits two levels above the "Pages" text, in the report's row. Changing
        // that nesting breaks this lookup.
        AppHost.tap(((View) TaskRows.withText(review, "Pages").getParent().getParent()).findViewById(R.id.imgOverview));
        assertEquals(ProgressOverview.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void cleanUpOnTheTaskListOpensTheChosenMode() {
        tap(R.id.rbCleanupSelectMostImportant);
        ToDoList list = (ToDoList) host.start(new Intent(ctx, ToDoList.class));
        host.settle();
        AppHost.tap(list.findViewById(R.id.imgMainMenu));
        host.settle();
        AppHost.tap(list.menuPopup.findViewById(R.id.llCleanup));
        host.settle();
        assertEquals(CleanupTasks.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theStartMyDayBarShowsOnATickedDayAndLeadsIntoTheWizard() {
        Settings s = open();
        // today's box, and tomorrow's should midnight pass meanwhile
        Calendar day = Calendar.getInstance();
        // Ticks two boxes: today's, then the next day's after the increment at the end of the
        // first pass. The tags are Calendar.DAY_OF_WEEK values.
        for (int i = 0; i < 2; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            AppHost.tap(s.findViewById(R.id.llStartMyDayDays).findViewWithTag(day.get(Calendar.DAY_OF_WEEK)));
        }
        host.settle();
        ToDoList list = (ToDoList) host.start(new Intent(ctx, ToDoList.class));
        host.settle();
        // isShown is true only when the bar and all its parents are visible.
        assertTrue(list.findViewById(R.id.llStartMyDay).isShown());
        AppHost.tap(list.findViewById(R.id.llStartMyDay));
        host.settle();
        assertEquals(Step1_myFocus.class.getName(), host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theCalendarsTaskPanelListsAGoalInFocusOnceGoalsAreOn() {
        new EgoTimerDatabase(ctx).open().insertGoal("Run a marathon", "", "", "", 3, 1, 0);
        new AppPrefs(ctx).setShowExpView(true);
        tap(R.id.chkShowGoalsInTasks);
        // "daily" is the same name the settings store for the day view.
        Activity c = host.start(new Intent(ctx, _Calendar.class).putExtra("calendar_sheet", "daily"));
        host.settle();
        AppHost.tap(c.findViewById(R.id.rlRootExpanded).findViewById(634));  // the panel's list
        host.settle();
        assertTrue(AppHost.texts(c).contains("Run a marathon"));
    }

    @Test
    public void anAppointmentIsLinkedToAGoalInItsEditorOnceLinkingIsOn() {
        shadowOf(host.app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        CalendarProvider provider = new CalendarProvider(ctx);
        String home = Long.toString(provider.insertCalendar("Home", "Home", 0xff3366cc, "me@example.com", "cal-1"));
        // The event runs from 0 to 3,600,000 ms, which is one hour.
        String event = Long.toString(provider.insertEvent("Gym", 0, 3600000L, home));
        String goal = new GoalRows(ctx).add("Get fit", "Health", 1, "0");
        tap(R.id.chkLinkAppointmentsToGoals);

        Activity editor = host.start(new Intent(ctx, EditAppointment.class).putExtra("RowId", event));
        host.settle();
        assertTrue(editor.findViewById(R.id.btnGoalParent).isShown());
        AppHost.tap(editor.findViewById(R.id.btnGoalParent));
        // Answers the goal picker as if this goal had been chosen.
        shadowOf(editor).receiveResult(host.nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra("goalRowId", goal).putExtra("type", "goal"));
        host.settle();
        assertEquals(goal, AppHost.value("SELECT assGoalId FROM goal_parents_app_cp WHERE appointment_id=?", event));
    }

    @Test
    public void aTappedTaskRowUnfoldsAndNowStartsItsTimerOnceTheRowTimerIsOn() {
        TaskRows rows = new TaskRows(ctx);
        String task = rows.add("Write report", 1, "unsorted", 0);
        tap(R.id.chkRowTimer);
        ToDoList list = (ToDoList) host.start(new Intent(ctx, ToDoList.class));
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));  // the list lays its rows out
        // The only task is the last child of the list.
        View row = list.taskList.getChildAt(list.taskList.getChildCount() - 1);
        // Coordinates are relative to the list, so y adds the row's top to half its height.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap, well short of a long press.
        list.taskList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.taskList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();

        // Nothing is started, because the tap unfolds the row instead of opening an editor.
        assertNull(host.nextStarted());
        // The row is looked up again because unfolding may have replaced its views.
        View now = list.taskList.getChildAt(list.taskList.getChildCount() - 1).findViewById(R.id.imgNow);
        assertTrue(now.isShown());
        AppHost.tap(now);
        host.settle();
        assertEquals("Now", rows.get(task, "status"));
    }
}
