/*
 * Drives the calendar screens under Robolectric with native graphics and checks what they show and
 * what they write to the database. setUp builds a device calendar through CalendarProvider, opens
 * the database and marks the calendar's hints as shown before any screen starts. Each test then
 * adds rows to the database or the provider, opens a screen, acts on it with synthetic touch
 * events and compares the stored rows or the screen's texts. Times are built in the local zone by
 * at and compared as GMT strings made by gmt, the form the tables hold; tests that change the
 * default zone get it back from restoreZone.
 */
package com.selnevik.egoTimer.Cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.R;
import com.selnevik.egoTimer.assignTime;

import calendar.provider.access.CalendarProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The calendar's jobs on the real screens: views, dates, swipes, appointments of the local table
 * and of the device calendar, long-press creation, dragging, the task panel, the task picker and
 * the day planner. Screenshots go to target/calendar/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {

	/**
	 * Used for settling pending work (settle), the launcher flow (run), the started screens and
	 * intents (screens, nextStarted, open), taps, texts, database reads and screenshots into
	 * shotDir.
	 */
	private final AppHost host = new AppHost();
	private Application app;
	private AppPrefs prefs;
	private EgoTimerDatabase db;
	private CalendarProvider provider;
	private String calendarId;
	/**
	 * Read when the test object is built, before any test changes the JVM-wide default zone;
	 * restoreZone puts it back after each test.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		AppHost.startStubs();
		app = RuntimeEnvironment.getApplication();
		// The screens get these permissions so the device calendar and contacts are open to them.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
				Manifest.permission.READ_CONTACTS);
		host.shotDir = new File("target/calendar");
		provider = new CalendarProvider(app);
		// The returned id is kept both as the calendar the events go into and, below, as the app's
		// default calendar.
		calendarId = Long.toString(provider.insertCalendar("Home", "Home", 0xff3366cc, "me@example.com", "cal-1"));
		db = new EgoTimerDatabase(app);
		db.open();
		prefs = new AppPrefs(app);
		// Hints the calendar shows on first use are marked as shown, so each test starts past
		// them.
		prefs.setDefaultCalendarId(calendarId);
		prefs.markHintCalendarScrollShown();
		prefs.markHintLongClickAddAppShown();
		prefs.markHintMoveResizeAppShown();
		prefs.markHintLongClickOnAppShown();
		prefs.markLongClickDailyTasks();
	}

	@After
	public void restoreZone() {
		// Tests that set their own default zone would otherwise leak it into the tests after them,
		// and at reads the default zone.
		TimeZone.setDefault(zone);
	}

	/** Starts the screen as the device does, window focus included (the first page is built then). */
	private <T extends Activity> T start(Class<T> type, Intent extras) {
		// setup() runs create, start and resume; settle then lets the work they posted finish
		// before the test reads any view.
		T a = Robolectric.buildActivity(type, new Intent(app, type).putExtras(extras)).setup().windowFocusChanged(true)
				.get();
		host.settle();
		return a;
	}

	private _Calendar open(Class<? extends _Calendar> type, Intent extras) {
		// Narrows start to the calendar screen and its subclasses, such as the picker.
		return start(type, extras);
	}

	/** The app as the launcher starts it: preMain opens the calendar, the home screen. */
	private _Calendar fromTheStart() {
		host.run(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app,
				com.selnevik.egoTimer.preMain.class));
		// Takes the first calendar among the screens started; the failure message lists which
		// screens did start.
		for (Activity a : host.screens) {
			if (a instanceof _Calendar) {
				return (_Calendar) a;
			}
		}
		throw new AssertionError("the start did not open the calendar: " + host.screens);
	}

	private _Calendar openCalendar(String sheet) {
		return open(_Calendar.class, new Intent().putExtra("calendar_sheet", sheet));
	}

	/**
	 * Local time, in the default zone at the call, plusDays from today at hour:minute with seconds
	 * and milliseconds zeroed: at(1, 9, 0) is tomorrow at 09:00:00.000.
	 */
	private static long at(int plusDays, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, plusDays);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** An appointment of the local table, stored in GMT as the app stores it. */
	private String localAppointment(String title, long start, long end) {
		String from = gmt(start);
		String to = gmt(end);
		// Characters 11 to 15 of the GMT string are its hours and minutes, so a time of 14:30:00
		// gives "14:30". The new row's id comes back as a string.
		return Long.toString(db.addAppointment(title, "", "Appointment", "", "", from, from.substring(11, 16),
				to.substring(11, 16), to, "", "", "x", "", "false", "false", "false", "false", "false", "false",
				"false", "", "", "", "", from, "", "", null, true, "", ""));
	}

	private static String gmt(long millis) {
		// Formats in GMT whatever the default zone is, so at(0, 14, 0) in a zone three hours ahead
		// of GMT gives the time 11:00:00; the assertions compare with stored strings in this form.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		return f.format(new java.util.Date(millis));
	}

	private static String texts(Activity a) {
		// All the screen's texts in one string, used both for contains checks and as the failure
		// message.
		return String.join(" | ", AppHost.texts(a));
	}

	/** A finger on the activity: down, moves and up from (x1, y1) to (x2, y2). */
	private void swipe(Activity a, float x1, float y1, float x2, float y2) {
		// Event times come from one start: a move every 20 ms, the up at 120 ms. The i-th of five
		// moves is i fifths of the way, so from y 100 to 600 they pass 200, 300, 400, 500 and 600.
		// With equal start and end points it acts as a tap.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 5; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5,
					y1 + (y2 - y1) * i / 5, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
		host.settle();
	}

	/** A finger held on one point of the screen for half a second. */
	private void longPress(Activity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The main looper is run for half a second while the finger is down, so a long-press
		// callback posted on the down event can fire before the up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y, 0));
		host.settle();
	}

	/** Screen position of a point of the day grid: x inside the grid, y at the minute of the day. */
	private static float[] dayGridPoint(_Calendar c, int minuteOfDay) {
		DayView day = c.calendarHelper.getDayView();
		int[] loc = new int[2];
		day.dayCellLayout.getLocationInWindow(loc);
		// The grid's window position plus the minute's pixel offset plus 2, with x at the middle
		// of the grid; 14 * 60 + 10 asks for 14:10.
		int y = c.calendarHelper.settings.minuteToPixel(minuteOfDay, CalendarGridHelper.ViewMode.Day);
		return new float[] { loc[0] + day.dayCellLayout.getWidth() / 2f, loc[1] + y + 2 };
	}

	/** In the week view, today's day is tapped open and its day grid long-pressed at the minute of the day. */
	private void longPressTodayAt(_Calendar c, int minuteOfDay) {
		WeekView week = c.calendarHelper.getVerticalWeekView();
		int cell = 0;
		// Walks the week's cells until the day of year in column 1 of dayDates is today's.
		while (week.dayDates[cell][1] != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
			cell++;
		}
		int[] loc = new int[2];
		View day = week.rows.get(cell);
		day.getLocationInWindow(loc);
		float x = loc[0] + day.getWidth() / 2f, y = loc[1] + day.getHeight() / 2f;
		// A swipe with no movement is a tap on the cell, which opens that day; the long press then
		// lands on its day grid.
		swipe(c, x, y, x, y);
		float[] p = dayGridPoint(c, minuteOfDay);
		longPress(c, p[0], p[1]);
	}

	@Test
	public void switchesBetweenDayWeekHorizontalWeekMonthAndAgenda() {
		// The agenda is switched on so the swipe after the day view can reach it.
		prefs.setShowCalendarViewAgenda(true);
		provider.insertEvent("Dentist", at(0, 10, 0), at(0, 11, 0), calendarId);
		_Calendar c = openCalendar("monthly");
		assertNotNull(c.calendarHelper.getMonthView());
		assertTrue(texts(c), texts(c).contains("Dentist"));
		host.shot(c, new File(host.shotDir, "view-month.png"));
		View root = c.findViewById(R.id.llRoot);
		float x = root.getWidth() / 2f;
		// Upward swipes run from 80% to 20% of the root's height; the test expects each to step
		// month to week, week to day and day to agenda, with the event on screen after every step.
		float top = root.getTop() + root.getHeight() * 0.8f;
		float bottom = root.getTop() + root.getHeight() * 0.2f;

		swipe(c, x, top, x, bottom);
		assertNotNull(c.calendarHelper.getVerticalWeekView());
		assertTrue(texts(c), texts(c).contains("Dentist"));
		host.shot(c, new File(host.shotDir, "view-week.png"));
		swipe(c, x, top, x, bottom);
		assertNotNull(c.calendarHelper.getDayView());
		assertTrue(texts(c), texts(c).contains("Dentist"));
		host.shot(c, new File(host.shotDir, "view-day.png"));
		swipe(c, x, top, x, bottom);
		assertNotNull(c.calendarHelper.getAgendaView());
		assertTrue(texts(c), texts(c).contains("Dentist"));
		host.shot(c, new File(host.shotDir, "view-agenda.png"));

		// With the vertical week switched off and the horizontal week on, going back to today and
		// swiping the other way must give the horizontal week.
		prefs.setShowCalendarViewWeek(false);
		prefs.setShowCalendarViewWeekHoriz(true);
		AppHost.tap(c.findViewById(R.id.llToday));
		host.settle();
		swipe(c, x, bottom, x, top);
		assertNotNull(c.calendarHelper.getHorizontalWeekView());
		assertTrue(texts(c), texts(c).contains("Dentist"));
		host.shot(c, new File(host.shotDir, "view-week-horizontal.png"));
	}

	@Test
	public void theDayPagesScrollAreaReportsItsTouchesToTheCalendar() {
		_Calendar c = openCalendar("daily");
		long t = SystemClock.uptimeMillis();
		// The down goes straight to the day page's content root, not through the activity, and
		// must still reach the calendar's touchPressed.
		c.calendarHelper.getDayView().contentRoot
				.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(c.touchPressed);
	}

	@Test
	public void goesToTodayAndToAChosenDate() {
		_Calendar c = openCalendar("daily");
		View root = c.findViewById(R.id.llRoot);
		// A right-to-left swipe from 90% to 10% of the width leaves today.
		swipe(c, root.getWidth() * 0.9f, root.getTop() + 200, root.getWidth() * 0.1f, root.getTop() + 200);
		assertTrue(!c.calendarHelper.isToday());

		AppHost.tap(c.findViewById(R.id.llToday));
		host.settle();
		assertTrue(c.calendarHelper.isToday());
		assertNotNull(c.calendarHelper.getDayView());

		AppHost.tap(c.findViewById(R.id.llGoToDate));
		host.settle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.JUNE is the zero-based month constant, and getMonth is compared with it, not
		// with 6.
		picker.updateDate(2030, Calendar.JUNE, 15);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(2030, c.calendarHelper.getYear());
		assertEquals(Calendar.JUNE, c.calendarHelper.getMonth());
		assertEquals(15, c.calendarHelper.getDayOfMonth());
	}

	@Test
	public void swipesToTheNextAndPreviousPeriod() {
		_Calendar c = openCalendar("daily");
		View root = c.findViewById(R.id.llRoot);
		float y = root.getTop() + root.getHeight() / 2f;
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// Right to left goes one day on; two swipes back from tomorrow land on yesterday. Only the
		// day of year is compared.
		swipe(c, root.getWidth() * 0.9f, y, root.getWidth() * 0.1f, y);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), c.calendarHelper.getDayView().dayOfYear);
		swipe(c, root.getWidth() * 0.1f, y, root.getWidth() * 0.9f, y);
		swipe(c, root.getWidth() * 0.1f, y, root.getWidth() * 0.9f, y);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), c.calendarHelper.getDayView().dayOfYear);

		c = openCalendar("monthly");
		int month = c.calendarHelper.getMonth();
		swipe(c, root.getWidth() * 0.9f, y, root.getWidth() * 0.1f, y);
		// The month wraps: December, 11, goes to January, 0.
		assertEquals((month + 1) % 12, c.calendarHelper.getMonthView().month);
	}

	@Test
	public void showsAppointmentsOfTheLocalTableTheDeviceCalendarHolidaysAndBirthdays() {
		Calendar now = Calendar.getInstance();
		// Holiday and birthday fall on today; Calendar.MONTH is zero-based, so 1 is added to store
		// the month as 1 to 12.
		db.insertHoliday("Founders Day", "founders", at(0, 0, 0), now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR), gmt(at(0, 0, 0)).substring(0, 10), "us", "", "public");
		db.saveBirthday("b-1", "Ada", Integer.toString(now.get(Calendar.DAY_OF_MONTH)),
				Integer.toString(now.get(Calendar.MONTH) + 1), "1990", "contact", "", "", "new", gmt(at(0, 0, 0)));
		provider.insertEvent("Dentist", at(0, 10, 0), at(0, 11, 0), calendarId);
		// Read at the start, so the launcher flow opens the day view.
		prefs.setStartCalendarWithView("daily");

		_Calendar c = fromTheStart();
		String shown = texts(c);
		host.shot(c, new File(host.shotDir, "day-device-calendar.png"));
		assertTrue(shown, shown.contains("Dentist"));
		assertTrue(shown, shown.contains("Founders Day"));
		assertTrue(shown, shown.contains("Ada"));

		// Without the device calendar the local table is shown.
		prefs.setUseCalendarProvider(false);
		// Added after the first screen was built; the new screen opened below reads the local
		// table.
		localAppointment("Team meeting", at(0, 14, 0), at(0, 15, 0));
		c = openCalendar("daily");
		shown = texts(c);
		host.shot(c, new File(host.shotDir, "day-local-table.png"));
		assertTrue(shown, shown.contains("Team meeting"));
	}

	@Test
	public void theAgendaShowsTheHolidaysOfItsDays() {
		Calendar now = Calendar.getInstance();
		db.insertHoliday("Founders Day", "founders", at(0, 0, 0), now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR), gmt(at(0, 0, 0)).substring(0, 10), "us", "", "public");
		prefs.setShowCalendarViewAgenda(true);
		_Calendar c = openCalendar("agenda");
		assertNotNull(c.calendarHelper.getAgendaView());
		assertTrue(texts(c), texts(c).contains("Founders Day"));
	}

	@Test
	public void createsAnAppointmentByLongPress() {
		prefs.setUseCalendarProvider(false);
		_Calendar c = openCalendar("daily");
		// A long press at 14:10 inside the day grid opens a dialog; the stored start is expected
		// at the full hour, 14:00.
		float[] p = dayGridPoint(c, 14 * 60 + 10);
		longPress(c, p[0], p[1]);

		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText6)).setText("Lunch with Bo");
		AppHost.tap(dialog.findViewById(R.id.btnOK));
		host.settle();

		// Both ends are the date part, the first ten characters, of local midnight written in GMT.
		Cursor rows = db.getAppointmentsInRange(gmt(at(0, 0, 0)).substring(0, 10), gmt(at(0, 0, 0)).substring(0, 10));
		boolean found = false;
		while (!rows.isAfterLast()) {
			// The title is matched among all the day's rows, and found makes sure one of them was
			// checked.
			if ("Lunch with Bo".equals(rows.getString(rows.getColumnIndex("title")))) {
				found = true;
				assertEquals(gmt(at(0, 14, 0)), rows.getString(rows.getColumnIndex("dateGT")));
			}
			rows.moveToNext();
		}
		rows.close();
		assertTrue(found);
		assertTrue(texts(c), texts(c).contains("Lunch with Bo"));
	}

	@Test
	public void movesAndResizesAnAppointmentByDragging() {
		prefs.setUseCalendarProvider(false);
		String id = localAppointment("Gym", at(0, 10, 0), at(0, 11, 0));
		_Calendar c = openCalendar("daily");

		// A long press on the appointment picks it up; dragging it down an hour moves it to 11:00.
		float[] p = dayGridPoint(c, 10 * 60 + 20);
		longPress(c, p[0], p[1]);
		// An hour in pixels: the offset of 11:00 less that of 10:00, so the drag follows the
		// grid's own scale.
		float hour = c.calendarHelper.settings.minuteToPixel(11 * 60, CalendarGridHelper.ViewMode.Day)
				- c.calendarHelper.settings.minuteToPixel(10 * 60, CalendarGridHelper.ViewMode.Day);
		// Dragged one hour down from 10:20, the stored start goes from 10:00 to 11:00 and the end
		// keeps the hour's length, 12:00.
		swipe(c, p[0], p[1], p[0], p[1] + hour);
		Cursor row = db.getAppointment(id);
		assertEquals(gmt(at(0, 11, 0)), row.getString(row.getColumnIndex("dateGT")));
		assertEquals(gmt(at(0, 12, 0)), row.getString(row.getColumnIndex("enddate")));
		row.close();
		host.shot(c, new File(host.shotDir, "day-moved.png"));

		// Picked up again, its lower handle pulled down half an hour makes it end at 12:30.
		p = dayGridPoint(c, 11 * 60 + 20);
		longPress(c, p[0], p[1]);
		View handle = c.findViewById(R.id.app_mover_bottom);
		// The array named at does not hide the method at: Java keeps the names of variables and
		// methods apart.
		int[] at = new int[2];
		handle.getLocationInWindow(at);
		float hx = at[0] + handle.getWidth() / 2f;
		float hy = at[1] + handle.getHeight() / 2f;
		// Half an hour of pixels down from the handle's middle; only the end may move.
		swipe(c, hx, hy, hx, hy + hour / 2);
		row = db.getAppointment(id);
		assertEquals(gmt(at(0, 11, 0)), row.getString(row.getColumnIndex("dateGT")));
		assertEquals(gmt(at(0, 12, 30)), row.getString(row.getColumnIndex("enddate")));
		row.close();
		host.shot(c, new File(host.shotDir, "day-resized.png"));
	}

	@Test
	public void movesAGoalsAssignedTimeByDragging() {
		prefs.setUseCalendarProvider(false);
		String goal = Long.toString(db.insertGoal("Learn piano", "", "", "", 3, 1, 0));
		// The goal's time is an assigned-time row, not an appointment; its start and end are read
		// back from the assignedtime table.
		String id = Long.toString(db.insertAssignedTime(goal, gmt(at(0, 10, 0)), gmt(at(0, 11, 0)), "goal"));
		_Calendar c = openCalendar("daily");

		// Picked up and dragged down an hour, the hour-long time keeps its length.
		float[] p = dayGridPoint(c, 10 * 60 + 20);
		longPress(c, p[0], p[1]);
		float hour = c.calendarHelper.settings.minuteToPixel(11 * 60, CalendarGridHelper.ViewMode.Day)
				- c.calendarHelper.settings.minuteToPixel(10 * 60, CalendarGridHelper.ViewMode.Day);
		swipe(c, p[0], p[1], p[0], p[1] + hour);
		assertEquals(gmt(at(0, 11, 0)), AppHost.value("SELECT starttime FROM assignedtime WHERE _id=?", id));
		assertEquals(gmt(at(0, 12, 0)), AppHost.value("SELECT endtime FROM assignedtime WHERE _id=?", id));
	}

	@Test
	public void taskPanelListsTheSelectedDaysTasksAndGoals() {
		prefs.setShowExpView(true);
		// The setting is written to the shared preferences file directly and with commit, so it is
		// on disk before the screen reads it.
		app.getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE).edit()
				.putBoolean("ShowGoalsInTasks", true).commit();
		String goal = Long.toString(db.insertGoal("Run a marathon", "", "", "", 3, 1, 0));
		// Today's task shows in the panel; the one three days later, under the goal, shows only in
		// the list view.
		db.addTask("Buy milk", "", "task", "newTask", 2, "", "", "", "", "", "", gmt(at(0, 9, 0)), false);
		db.addTask("Run 5 km", "", "task", "newTask", 2, "", goal, "", "", "", "", gmt(at(3, 9, 0)), false);
		_Calendar c = openCalendar("daily");
		String shown = texts(c);
		host.shot(c, new File(host.shotDir, "day-task-panel.png"));
		assertTrue(shown, shown.contains("Buy milk"));

		// The panel's list button shows the goals with their tasks.
		AppHost.tap(c.findViewById(R.id.rlRootExpanded).findViewById(634));
		host.settle();
		shown = texts(c);
		host.shot(c, new File(host.shotDir, "day-task-panel-by-list.png"));
		assertTrue(shown, shown.contains("Run a marathon"));
		assertTrue(shown, shown.contains("Run 5 km"));
	}

	@Test
	public void taskPanelListsAGoalOnceWhenTwoOfItsSpansFallOnTheDay() {
		prefs.setShowExpView(true);
		app.getSharedPreferences("MyPrefs", android.content.Context.MODE_PRIVATE).edit()
				.putBoolean("ShowGoalsInTasks", true).commit();
		String goal = Long.toString(db.insertGoal("Run a marathon", "", "", "", 3, 1, 0));
		// Both spans cover today: one from yesterday to tomorrow, the other from two days back to
		// two days on. The list must still show the goal and its task once each.
		db.insertGoalSpan(goal, gmt(at(-1, 12, 0)), gmt(at(1, 12, 0)), "new");
		db.insertGoalSpan(goal, gmt(at(-2, 12, 0)), gmt(at(2, 12, 0)), "new");
		db.addTask("Run 5 km", "", "task", "newTask", 2, "", goal, "", "", "", "", gmt(at(3, 9, 0)), false);
		_Calendar c = openCalendar("daily");
		AppHost.tap(c.findViewById(R.id.rlRootExpanded).findViewById(634));
		host.settle();
		List<String> shown = AppHost.texts(c);
		// frequency counts exact matches only, so texts that merely contain the title are not
		// counted.
		assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, "Run a marathon"));
		assertEquals(shown.toString(), 1, java.util.Collections.frequency(shown, "Run 5 km"));
	}

	@Test
	public void taskPanelListsARepeatingTaskOnALaterDayAfterTheCurrentTime() {
		// A zone where now is in the first hour of the day: the 9:00 repeat is later than now.
		int h = (int) (System.currentTimeMillis() / 3600000 % 24);
		// h is the current GMT hour, and Etc zones have the sign reversed: h = 5 gives Etc/GMT+5,
		// five hours behind GMT, where it is now 0:xx; h = 20 gives Etc/GMT-4, four hours ahead,
		// where it is 0:xx of the next day.
		TimeZone.setDefault(TimeZone.getTimeZone(h <= 12 ? "Etc/GMT+" + h : "Etc/GMT-" + (24 - h)));
		prefs.setShowExpView(true);
		String task = Long.toString(db.addTask("Water the plants", "", "task", "newTask", 2, "", "", "", "", "", "",
				gmt(at(0, 9, 0)), false));
		// The task is saved again with the time "09:00"; the day after today must then list it.
		db.updateTask(task, "Water the plants", "", "2", "", "newTask", "task", gmt(at(0, 9, 0)), "09:00", "", "", "",
				"1");
		_Calendar c = openCalendar("daily");
		View root = c.findViewById(R.id.llRoot);
		float y = root.getTop() + root.getHeight() / 2f;
		swipe(c, root.getWidth() * 0.9f, y, root.getWidth() * 0.1f, y);
		assertTrue(!c.calendarHelper.isToday());
		assertTrue(texts(c), texts(c).contains("Water the plants"));
	}

	@Test
	public void picksATimeSlotForATaskFromItsEditor() {
		prefs.setUseCalendarProvider(false);
		String task = Long.toString(db.addTask("Write report", "", "task", "newTask", 2, "", "", "", "", "", "",
				gmt(at(1, 9, 0)), false));
		// The picker is opened for the task by its row id and starts on the week view.
		_Calendar c = open(_Calendar_Picker.class, new Intent().putExtra("rowId", task));
		assertNotNull(c.calendarHelper.getVerticalWeekView());
		assertTrue(texts(c), texts(c).contains("Write report"));
		host.shot(c, new File(host.shotDir, "picker-week.png"));
		// A tap on tomorrow opens its day, a long press at 16:00 takes the slot.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		WeekView week = c.calendarHelper.getVerticalWeekView();
		int cell = -1;
		// Tomorrow is looked for among the seven cells; when it is not in the shown week, the next
		// week is swiped in and its first cell taken.
		for (int i = 0; i < 7; i++) {
			if (week.dayDates[i][1] == tomorrow.get(Calendar.DAY_OF_YEAR)) {
				cell = i;
			}
		}
		if (cell == -1) {
			View root = c.findViewById(R.id.llRoot);
			float y = root.getTop() + root.getHeight() / 2f;
			swipe(c, root.getWidth() * 0.9f, y, root.getWidth() * 0.1f, y);
			week = c.calendarHelper.getVerticalWeekView();
			cell = 0;
		}
		View day = week.rows.get(cell);
		int[] loc = new int[2];
		day.getLocationInWindow(loc);
		swipe(c, loc[0] + day.getWidth() / 2f, loc[1] + day.getHeight() / 2f, loc[0] + day.getWidth() / 2f,
				loc[1] + day.getHeight() / 2f);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), c.calendarHelper.getDayView().dayOfYear);
		float[] p = dayGridPoint(c, 16 * 60 + 5);
		// The long press at 16:05 takes the slot at 16:00 tomorrow; the calendar started next
		// carries the new appointment's id, which must be linked to the task.
		longPress(c, p[0], p[1]);

		Intent next = host.nextStarted();
		assertEquals(_Calendar.class.getName(), next.getComponent().getClassName());
		String appointment = next.getStringExtra("showMoverForRowId");
		Cursor row = db.getAppointment(appointment);
		assertEquals(gmt(at(1, 16, 0)), row.getString(row.getColumnIndex("dateGT")));
		row.close();
		assertEquals(task, db.getAppointmentTaskId(appointment));
	}

	@Test
	public void aTaskPickedIntoTheDeviceCalendarKeepsTheIdOfItsEventMovedToThePrimaryCalendar() {
		// Etc/GMT-3 is three hours ahead of GMT, so local 09:00 is stored as 06:00 GMT; the last
		// check makes sure the task's time is written in GMT.
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-3"));
		// Home, the default calendar, is not primary; the primary calendar is Work
		ContentValues home = new ContentValues();
		home.put(Calendars.IS_PRIMARY, 0);
		// Home is made non-primary; Work, inserted next for the same account, is the primary one.
		provider.updateCalendar(Long.parseLong(calendarId), home, "me@example.com");
		ContentValues work = new ContentValues();
		work.put(Calendars.ACCOUNT_NAME, "me@example.com");
		work.put(Calendars.ACCOUNT_TYPE, "com.google");
		work.put(Calendars.IS_PRIMARY, 1);
		String workId = app.getContentResolver().insert(Calendars.CONTENT_URI, work).getLastPathSegment();
		String task = Long.toString(db.addTask("Write report", "", "task", "newTask", 2, "", "", "", "", "", "",
				gmt(at(0, 9, 0)), false));
		// the task's earlier event in Home, the default calendar (its id is also Home's, which the picker checks)
		ContentValues earlier = new ContentValues();
		earlier.put(Events.TITLE, "Write report");
		earlier.put(Events.DTSTART, at(0, 7, 0));
		earlier.put(Events.DTEND, at(0, 8, 0));
		earlier.put(Events.SYNC_DATA8, task);
		assertEquals(calendarId, Long.toString(provider.insertEvent(earlier, calendarId)));
		_Calendar c = open(_Calendar_Picker.class, new Intent().putExtra("rowId", task));
		longPressTodayAt(c, 9 * 60 + 5);

		String appointment = host.nextStarted().getStringExtra("showMoverForRowId");
		Cursor event = provider.getEvent(appointment);
		// After the pick there is exactly one event with that id, and it now belongs to Work.
		assertEquals(1, event.getCount());
		assertEquals(workId, event.getString(event.getColumnIndex(Events.CALENDAR_ID)));
		event.close();
		assertEquals(gmt(at(0, 9, 0)), AppHost.value("SELECT dateGT FROM tasks WHERE _id=?", task));
	}

	@Test
	public void aGoalScheduledLaterThanNowShowsOnTheDayView() {
		// A zone where now is in the first hour of the day: the 9:00 slot is later than now.
		int h = (int) (System.currentTimeMillis() / 3600000 % 24);
		TimeZone.setDefault(TimeZone.getTimeZone(h <= 12 ? "Etc/GMT+" + h : "Etc/GMT-" + (24 - h)));
		String goal = Long.toString(db.insertGoal("Learn piano", "", "", "Music", 0, 1, 0));
		// Opened with type "goals", the picker works on the goal rather than on a task.
		_Calendar c = open(_Calendar_Picker.class, new Intent().putExtra("type", "goals").putExtra("rowId", goal));
		longPressTodayAt(c, 9 * 60 + 5);

		// The calendar the picker starts next is opened and settled, and must show the goal at its
		// new time, stored as an assigned time starting at 09:00.
		_Calendar shown = (_Calendar) host.open(host.nextStarted());
		host.settle();
		assertEquals(gmt(at(0, 9, 0)), AppHost.value("SELECT starttime FROM assignedtime WHERE goalID=?", goal));
		assertTrue(texts(shown), texts(shown).contains("Learn piano"));
	}

	@Test
	public void plansTheDayByAssigningTimeToGoals() {
		String goal = Long.toString(db.insertGoal("Learn piano", "", "", "", 3, 1, 0));
		Activity a = start(assignTime.class, new Intent().putExtra("dfNumbering", "4"));
		host.shot(a, new File(host.shotDir, "assign-time.png"));
		// Tapping the first goal button opens a picker, and its OK assigns the time.
		AppHost.tap(a.findViewById(R.id.btnGoal1));
		host.settle();
		Dialog picker = ShadowDialog.getLatestDialog();
		AppHost.tap(picker.findViewById(R.id.btnOK));
		host.settle();

		Cursor times = db.getAssignedTimes("all");
		// Exactly one assigned time exists afterwards and it belongs to the goal; the planner must
		// show the goal's title.
		assertEquals(1, times.getCount());
		assertEquals(goal, times.getString(times.getColumnIndex("goalID")));
		times.close();
		List<String> shown = AppHost.texts(a);
		assertTrue(shown.toString(), shown.contains("Learn piano"));
	}
}
