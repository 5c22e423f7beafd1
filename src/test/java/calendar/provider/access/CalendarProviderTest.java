package calendar.provider.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.text.format.Time;

import com.selnevik.egoTimer.stubs.DeviceProviders;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The calendar-provider wrapper against the device calendar's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CalendarProviderTest {

	private TimeZone zone;
	private CalendarProvider provider;
	private String calendarId;

	@Before
	public void setUp() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		DeviceProviders.register();
		provider = new CalendarProvider(RuntimeEnvironment.getApplication());
		calendarId = Long.toString(provider.insertCalendar("Work", "Work", 0xff3366cc, "me@example.com", "cloud-cal-1"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private static long millis(int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, month - 1, day, hour, 0);
		return c.getTimeInMillis();
	}

	private static int julian(int month, int day) {
		long m = millis(month, day, 12);
		return Time.getJulianDay(m, TimeZone.getDefault().getOffset(m) / 1000);
	}

	/** Instance begins (column 5 of the calendar views' projection) between two days. */
	private List<Long> begins(int fromMonth, int fromDay, int toMonth, int toDay) {
		List<Long> begins = new ArrayList<>();
		Cursor c = provider.queryInstances(julian(fromMonth, fromDay), julian(toMonth, toDay), QueryType.MONTH, true);
		while (!c.isAfterLast()) {
			begins.add(c.getLong(5));
			c.moveToNext();
		}
		c.close();
		return begins;
	}

	@Test
	public void insertedEventIsReadBackAsAnInstanceOfItsDays() {
		long id = provider.insertEvent("Dentist", millis(3, 5, 10), millis(3, 5, 11), calendarId);

		Cursor c = provider.queryInstances(julian(3, 4), julian(3, 6), QueryType.MONTH, true);
		assertEquals(1, c.getCount());
		assertEquals("Dentist", c.getString(0));
		assertEquals(id, c.getLong(4));
		assertEquals(millis(3, 5, 10), c.getLong(5));
		assertEquals(millis(3, 5, 11), c.getLong(6));
		assertEquals(calendarId, c.getString(8));
		c.close();
		assertTrue(begins(3, 6, 3, 8).isEmpty());
	}

	@Test
	public void weeklyRuleExpandsToItsDaysAndCount() {
		long start = millis(3, 4, 9); // a Monday
		long id = provider.insertEvent(provider.newEventValues("Gym", start, start + 3600000L,
				"FREQ=WEEKLY;INTERVAL=2;COUNT=4;BYDAY=MO,WE", null, 0, "", calendarId), calendarId);
		provider.updateEvent(id, provider.recurrenceValues("FREQ=WEEKLY;INTERVAL=2;COUNT=4;BYDAY=MO,WE", null, "P3600S",
				"", "", Long.toString(start), null));

		List<Long> expected = new ArrayList<>();
		for (int day : new int[]{4, 6, 18, 20}) {
			expected.add(millis(3, day, 9));
		}
		assertEquals(expected, begins(3, 1, 4, 30));
		// COUNT counts the occurrences before the range too.
		assertEquals(expected.subList(2, 4), begins(3, 10, 4, 30));
	}

	@Test
	public void monthEndRuleEndsAtUntilAndAllDayInstancesKeepTheirUtcDate() {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2024, Calendar.JANUARY, 31);
		long start = utc.getTimeInMillis();
		provider.insertEvent(provider.newEventValues("Rent", start, start + 86400000L,
				"FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=-1;WKST=SU;UNTIL=20240731", "P1D", 1, "", calendarId), calendarId);

		List<Long> expected = new ArrayList<>();
		for (int[] md : new int[][]{{0, 31}, {2, 31}, {4, 31}, {6, 31}}) {
			utc.set(2024, md[0], md[1]);
			expected.add(utc.getTimeInMillis());
		}
		assertEquals(expected, begins(1, 1, 12, 31));
		// 31 March 2024 is the day the clocks change here; the all-day instance stays on it alone.
		assertEquals(expected.subList(1, 2), begins(3, 31, 3, 31));
		assertTrue(begins(3, 30, 3, 30).isEmpty());
		assertTrue(begins(4, 1, 4, 1).isEmpty());
	}

	@Test
	public void deletingRemovesTheEventAndFlagsASyncedOne() {
		long local = provider.insertEvent("Once", millis(3, 12, 8), millis(3, 12, 9), calendarId);
		long synced = provider.insertEvent("Shared", "Europe/Berlin",
				Long.toString(millis(3, 12, 14)), Long.toString(millis(3, 12, 15)), 0, null, null, null, null, null, null,
				Long.parseLong(calendarId), null, "", "", "", "me@example.com", "cloud-ev-1", "2024-03-01 00:00:00", 0);
		assertEquals(2, begins(3, 12, 3, 12).size());

		provider.deleteEvent(local);
		provider.deleteEvent(synced);

		assertFalse(provider.hasCalendarEvent(Long.toString(local)));
		assertTrue(begins(3, 12, 3, 12).isEmpty());
		// The synced event stays, flagged, until its deletion is sent to the cloud.
		Cursor c = provider.queryEventsForSync("me@example.com", null);
		assertEquals(1, c.getCount());
		assertEquals(synced, c.getLong(c.getColumnIndex("_id")));
		assertEquals(1, c.getInt(c.getColumnIndex("deleted")));
		c.close();
	}
}
