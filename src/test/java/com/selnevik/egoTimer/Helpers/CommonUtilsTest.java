package com.selnevik.egoTimer.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/** The date, range and parsing rules that task lists, calendar pages, filters and sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private static final String F = "yyyy-MM-dd HH:mm:ss";
    private TimeZone saved;

    @Before
    public void berlin() {
        // The default time zone is shared by the whole JVM, so it is restored after each test.
        saved = TimeZone.getDefault();
        // Berlin has a fixed DST shape: +1 in winter, +2 in summer, with clocks jumping from 02:00
        // to 03:00 on 2024-03-31.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    private static String day(Calendar c) {
        return CommonUtils.formatCalendar(c, F);
    }

    @Test
    public void weekBoundsFollowTheWeekStartSetting() {
        // 2024-03-10 is a Sunday. With true the week runs Monday 03-04 to Sunday 03-10; with false
        // it runs Sunday 03-10 to Saturday 03-16.
        Calendar sunday = CommonUtils.createCalendar(2024, Calendar.MARCH, 10, 15, 30, 0, 0);
        Calendar c = CommonUtils.copyCalendar(sunday);
        CommonUtils.adjustToWeekStart(c, true);
        assertEquals("2024-03-04 00:00:00", day(c));
        c = CommonUtils.copyCalendar(sunday);
        CommonUtils.adjustToWeekEnd(c, true);
        assertEquals("2024-03-10 23:59:59", day(c));
        c = CommonUtils.copyCalendar(sunday);
        CommonUtils.adjustToWeekStart(c, false);
        assertEquals("2024-03-10 00:00:00", day(c));
        c = CommonUtils.copyCalendar(sunday);
        CommonUtils.adjustToWeekEnd(c, false);
        assertEquals("2024-03-16 23:59:59", day(c));

        Calendar feb = CommonUtils.createCalendar(2024, Calendar.FEBRUARY, 10, 9, 0, 0, 0);
        CommonUtils.setEndOfMonth(feb);
        // 2024 is a leap year, so February ends on the 29th.
        assertEquals("2024-02-29 23:59:59", day(feb));
        CommonUtils.setStartOfYear(feb);
        assertEquals("2024-01-01 00:00:00", day(feb));
    }

    @Test
    public void dayArithmeticKeepsWallClockAndCountsCalendarDays() {
        // Over the spring DST change and a year end the time of day stays.
        assertEquals("2024-04-02 08:00:00", CommonUtils.addDaysToDate(7, "2024-03-26 08:00:00", F));
        assertEquals("2025-01-01 23:30:00", CommonUtils.addDaysToDate(1, "2024-12-31 23:30:00", F));
        // 02:00 on 2024-03-31 does not exist in Berlin. The result 01:55 is five real minutes
        // before 03:00 CEST (00:55 UTC), and empty input stays empty.
        assertEquals("2024-03-31 01:55:00", CommonUtils.addMinutesToDate(-5, "2024-03-31 02:00:00", F));
        assertEquals("", CommonUtils.addDaysToDate(1, "", F));

        // Later second date gives a positive count; 23:59 to 00:01 is one calendar day.
        assertEquals(1, CommonUtils.daysFromDate("2024-03-05 23:59:00", "2024-03-06 00:01:00", F));
        assertEquals(-3, CommonUtils.daysFromDate("2024-03-08", "2024-03-05", "yyyy-MM-dd"));
        // The word "today" is accepted in place of the first date.
        assertEquals(2, CommonUtils.daysFromDate("today",
                CommonUtils.addDaysToDate(2, CommonUtils.currentDateFormatted(F, false), F), F));
        assertTrue(CommonUtils.isSameDate("2024-03-05 00:00:00", "2024-03-05 23:59:59", F));
    }

    @Test
    public void storedGmtTextConvertsToAndFromLocalTime() {
        // A Berlin time turns into GMT text: July is +2, so 10:00 gives 08:00; January is +1, so
        // 10:00 gives 09:00. The reverse adds the offset back, and null gives "".
        assertEquals("2024-07-01 08:00:00", CommonUtils.formatDateInGmt("2024-07-01 10:00:00", F));
        assertEquals("2024-01-01 09:00:00", CommonUtils.formatDateInGmt("2024-01-01 10:00:00", F));
        assertEquals("10:00", CommonUtils.formatDateFromUtc("2024-07-01 08:00:00", "HH:mm"));
        assertEquals("", CommonUtils.formatDateFromUtc(null, F));

        // With the flag set the text is read as GMT: 22:30 UTC is 00:30 on July 2 in Berlin.
        Calendar c = CommonUtils.parseCalendar("2024-07-01 22:30:00", F, true);
        assertEquals(2, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
        // A date without a time keeps its day whatever the flag.
        assertEquals(1, CommonUtils.parseCalendar("2024-07-01", "yyyy-MM-dd", true).get(Calendar.DAY_OF_MONTH));

        // 1709596800000 ms is 2024-03-05 00:00 UTC, which is 64 days after 2024-01-01.
        assertEquals("2024-03-05", CommonUtils.formatMillisInGmt("1709596800000", "yyyy-MM-dd"));
        assertEquals("20240701T080000Z", CommonUtils.toCompactUtcDate("2024-07-01 10:00:00"));
        // The extracted dates come back as one string of local times, so splitting every 19
        // characters (the length of "yyyy-MM-dd HH:mm:ss") separates them.
        assertEquals(Arrays.asList("2024-07-01 10:00:00", "2024-07-08 10:00:00"), CommonUtils.splitEvery(
                CommonUtils.extractDates("EXDATE:20240701T080000Z,20240708T080000Z"), 19));
    }

    @Test
    public void parsingFallsBackToZeroDefaults() {
        assertEquals(0, CommonUtils.parseIntOrZero(null));
        // Surrounding spaces are trimmed, but any other non-digit makes the whole value 0.
        assertEquals(0, CommonUtils.parseIntOrZero("12a"));
        assertEquals(7, CommonUtils.parseIntOrZero(" 7 "));
        assertEquals(0L, CommonUtils.parseLongOrZero(""));
        assertEquals(-1L, CommonUtils.parseLongOrMinusOne("x"));
        assertEquals(0d, CommonUtils.parseDoubleOrZero("n/a"), 0d);
        assertEquals("", CommonUtils.nullToEmpty(null));
        assertFalse(CommonUtils.isNotEmpty(""));

        // Colours come as decimal ints from the provider and as #hex from the cloud.
        assertEquals(0xFF0000FF, CommonUtils.parseColorNoAlpha("-16776961"));
        assertEquals(0xFF336699, CommonUtils.parseColorNoAlpha("#336699"));
        assertEquals("#336699", CommonUtils.formatHexColor(0xFF336699));

        // PT1H is 3,600,000 ms and P5400S is 90 minutes. Formatting takes end minus start:
        // 5,401,000 - 1,000 = 5,400,000 ms, which gives P5400S.
        assertEquals(3600000L, CommonUtils.parseIsoDurationMillis("PT1H"));
        assertEquals(5400000L, CommonUtils.parseIsoDurationMillis("P5400S"));
        assertEquals(86400000L, CommonUtils.parseIsoDurationMillis("P1D"));
        assertEquals(0L, CommonUtils.parseIsoDurationMillis(null));
        assertEquals("P5400S", CommonUtils.formatIsoDuration(1000L, 5401000L));
    }

    @Test
    public void recurrenceRuleIsReadIntoEditorFields() {
        // UNTIL 20240331T220000Z is shown as local time 2024-04-01 00:00:00 (CEST, +2). MO and WE
        // set the second and fourth entries, and INTERVAL=2 fills entry 10.
        assertEquals(Arrays.asList("7", "true", "false", "true", "false", "false", "false", "false", "",
                        "2024-04-01 00:00:00", "2", "false"),
                CommonUtils.parseRRule("RRULE:FREQ=WEEKLY;INTERVAL=2;UNTIL=20240331T220000Z;BYDAY=MO,WE"));
        // BYMONTHDAY=-1 sets entry 11 to "true".
        assertEquals("true", CommonUtils.parseRRule("FREQ=MONTHLY;INTERVAL=3;BYMONTHDAY=-1;WKST=SU").get(11));
        assertEquals(" isRoutineMo='true' OR isRoutineSu='true' ",
                CommonUtils.buildRoutineWhereClause(Arrays.asList(Calendar.MONDAY, Calendar.SUNDAY)));
        // An empty day list yields a clause that matches no rows.
        assertEquals(" 1 = 2 ", CommonUtils.buildRoutineWhereClause(Arrays.<Integer>asList()));
    }
}
