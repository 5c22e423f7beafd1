package com.selnevik.egoTimer.Cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Models.TaskItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The calendar's grid maths: minutes and pixels, overlap columns, repeat expansion, week start. */
@RunWith(RobolectricTestRunner.class)
public class CalendarGridTest {

	/**
	 * Captured per test, so tests that switch to UTC can hand the default back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private CalendarGridHelper grid() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		EgoTimerDatabase db = new EgoTimerDatabase(a);
		db.open();
		CalendarGridHelper g = new CalendarGridHelper(a, a, new AppController(a), new AppPrefs(a), db, null);
		// The grid runs from 8:00 to 20:00, so 12 hours share the 600 px.
		g.setStartTime(8, 20);
		g.topHeight = 600;
		return g;
	}

	@Test
	public void minutesAndPixelsConvertBothWaysOnTheDayGrid() {
		CalendarGridHelper g = grid();
		// 12 hours on 600 px: 50 px an hour, as the day page sets it up.
		g.dayRowHeight = 50;
		g.dayColGap = 50;
		g.dayColWidth = 50;

		// 9:30 is 90 minutes after 8:00: 1.5 h × 50 px = 75.
		assertEquals(75, g.minuteToPixel(9 * 60 + 30, CalendarGridHelper.ViewMode.Day));
		assertEquals(9 * 60 + 30, g.pixelToMinuteWrapped(75, CalendarGridHelper.ViewMode.Day));
		// 13:00 is 5 h after the start, 250 px, and must come back to 780 minutes.
		assertEquals(13 * 60, g.pixelToMinuteWrapped(g.minuteToPixel(13 * 60, CalendarGridHelper.ViewMode.Day),
				CalendarGridHelper.ViewMode.Day));
		// A 30 minute block is 25 px long; a 30 px slot seen from 70 px ends 20 px further.
		assertEquals(30, g.durationPixelsToMinutes(25));
		assertEquals(20, g.snapOffset(30, 70));
		// 60 px lies on a 30 px border and gives -1, not 0.
		assertEquals(-1, g.snapOffset(30, 60));
		// The week grid keeps its own hour height.
		g.weekColGap = 40;
		g.weekColWidth = 40;
		g.weekRowHeight = 40;
		// At 40 px an hour, 9:30 gives 1.5 × 40 = 60.
		assertEquals(60, g.minuteToPixel(9 * 60 + 30, CalendarGridHelper.ViewMode.WeekHoriz));
	}

	/**
	 * All items fall on one day; "09:30" gives the sortDate "930".
	 */
	private static TaskItem item(String start, String end) {
		TaskItem t = new TaskItem();
		t.taskTitle = "at " + start;
		t.deadline = "2024-05-06";
		t.category = "2024-05-06";
		t.startTime = start;
		t.endTime = end;
		t.sortDate = Integer.toString(Integer.parseInt(start.replace(":", "")));
		return t;
	}

	@Test
	public void overlappingAppointmentsGetTheirOwnColumns() {
		TaskItem a = item("09:00", "10:00");
		TaskItem b = item("09:30", "10:30");
		TaskItem c = item("11:00", "12:00");
		// Given out of order, so layout must do its own sorting.
		List<TaskItem> items = new ArrayList<>(Arrays.asList(c, b, a));

		assertTrue(new OverlapLayout(items, 8, 20, 30).layout());

		// a and b overlap from 9:30 to 10:00 and take columns 0 and 1; c starts after both and
		// goes back to column 0.
		assertEquals(0, a.sortOrder);
		assertEquals(1, b.sortOrder);
		assertEquals(1, a.listOrder);
		assertEquals(1, b.listOrder);
		assertEquals(0, c.sortOrder);
		assertEquals(0, c.listOrder);
	}

	/**
	 * Works on a clone, so the caller's calendar is left as it is.
	 */
	private static String day(Calendar c, int plusDays) {
		Calendar d = (Calendar) c.clone();
		d.add(Calendar.DAY_OF_YEAR, plusDays);
		return String.format("%tY-%<tm-%<td", d);
	}

	private static List<String> instances(EgoTimerDatabase db, String id) {
		List<String> dates = new ArrayList<>();
		// The loop reads from the cursor's current position, so it must come back on its first
		// row.
		Cursor c = db.getRepeatingAppointments(id);
		while (!c.isAfterLast()) {
			dates.add(c.getString(c.getColumnIndex("dateGT")));
			c.moveToNext();
		}
		c.close();
		return dates;
	}

	@Test
	public void repeatingAppointmentsAreExpandedUpToTheEndWithoutExcludedDays() {
		// All-day dates are stored as they are; the repeat end is read as a UTC date.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		EgoTimerDatabase db = new EgoTimerDatabase(a);
		db.open();
		// Starting tomorrow keeps every instance in the future.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_YEAR, 1);

		// Every second day from tomorrow to tomorrow + 8, leaving out tomorrow + 4.
		new RecurringEventExpander(false, "11", a, "Swim", day(start, 0), day(start, 0), "", "2", "false", "false",
				"false", "false", "false", "false", "false", day(start, 8), "", "1", "1", "", Arrays.asList(day(start, 4)),
				false, false);
		// The first date itself is not listed; of 2, 4, 6 and 8, day 4 is excluded.
		assertEquals(Arrays.asList(day(start, 2), day(start, 6), day(start, 8)), instances(db, "11"));

		// Mondays and Wednesdays: the weekday rule moves on to the next chosen day.
		Calendar monday = Calendar.getInstance();
		// The Monday of next week; instances are Wednesday, the next Monday and the Wednesday
		// after, up to and including the end.
		monday.add(Calendar.WEEK_OF_YEAR, 1);
		monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		new RecurringEventExpander(false, "12", a, "Run", day(monday, 0), day(monday, 0), "", "", "true", "false",
				"true", "false", "false", "false", "false", day(monday, 9), "", "1", "1", "", null, false, false);
		assertEquals(Arrays.asList(day(monday, 2), day(monday, 7), day(monday, 9)), instances(db, "12"));
	}

	@Test
	public void aRepeatWithACountEndsOnItsLastOccurrence() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		EgoTimerDatabase db = new EgoTimerDatabase(a);
		db.open();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_YEAR, 1);

		// Every second day, four times: the first date and three more; the last is the repeat end.
		String id = Long.toString(db.addAppointment("Rowing", "", "Appointment", "", "", day(start, 0), "", "",
				day(start, 0), "", "", "", "2", "false", "false", "false", "false", "false", "false", "false", "", "4",
				"1", "", day(start, 0), "", "", null, false, "", ""));
		assertEquals(Arrays.asList(day(start, 2), day(start, 4), day(start, 6)), instances(db, id));
		Cursor c = db.getAppointment(id);
		// The end comes from the count: 3 more steps of 2 days is start + 6.
		assertEquals(day(start, 6), c.getString(c.getColumnIndex("repeats_enddate")));
		c.close();
	}

	@Test
	public void monthGridStartsOnTheWeekStartBeforeTheFirst() {
		// March 2024 begins on a Friday: with Monday first the grid's first cell is Monday 26 Feb,
		// with Sunday first it is Sunday 25 Feb (moveToWeekStart leaves the day before it).
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 15);
		MonthView.moveToWeekStart(c, true);
		assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
		assertEquals(25, c.get(Calendar.DAY_OF_MONTH));
		c.set(2024, Calendar.MARCH, 15);
		MonthView.moveToWeekStart(c, false);
		assertEquals(24, c.get(Calendar.DAY_OF_MONTH));
		// A month that begins on a Sunday shows the whole week before it when Monday comes first.
		c.set(2024, Calendar.SEPTEMBER, 10);
		MonthView.moveToWeekStart(c, true);
		assertEquals(Calendar.AUGUST, c.get(Calendar.MONTH));
		assertEquals(25, c.get(Calendar.DAY_OF_MONTH));
	}
}
