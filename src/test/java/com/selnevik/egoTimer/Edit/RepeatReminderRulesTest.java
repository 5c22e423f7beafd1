package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import calendar.provider.access.CalendarProvider;

/** The rules behind the repeat and reminder choices of the editors. */
@RunWith(RobolectricTestRunner.class)
public class RepeatReminderRulesTest {

    /**
     * This is a new Editors for each test, as JUnit makes a new test object per test.
     */
    Editors e = new Editors();

    @Test
    public void everyReminderChoiceKeepsItsMinutesAndHasItsOwnLabel() {
        List<String> labels = new ArrayList<>();
        // There are thirteen choices in all; each minute value goes to a position and back
        // unchanged.
        for (int minutes : new int[]{0, 5, 10, 15, 30, 60, 120, 180, 300, 600, 1440, 2880, 10080}) {
            int position = EditAppointment.minutesToReminderPosition(minutes);
            assertEquals(minutes, EditAppointment.reminderPositionToMinutes(position));
            labels.add(EditAppointment.getReminderText(e.host.app(), position));
        }
        // Thirteen distinct labels means no two positions share a text.
        assertEquals(13, new HashSet<>(labels).size());
        // The third choice, 10 minutes, shows a label starting with the number.
        assertTrue(labels.get(2).startsWith("10 "));
    }

    /** A local appointment (the app's own table) starting at the given local time. */
    String appointment(String start, String end, String repeatXdays, String interval, String... weekdays) {
        List<String> days = Arrays.asList(weekdays);
        // The flags run Monday to Sunday as "true"/"false" strings, in the places addAppointment
        // takes them.
        String[] flags = new String[7];
        String[] names = {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};
        for (int i = 0; i < 7; i++) {
            flags[i] = Boolean.toString(days.contains(names[i]));
        }
        // Start and end are given in local time and stored in UTC, as the app keeps dateGT.
        return Long.toString(e.db.addAppointment("Lesson", "", "", "", "",
                CommonUtils.localToUtc(start, "yyyy-MM-dd HH:mm:ss"), "", "",
                CommonUtils.localToUtc(end, "yyyy-MM-dd HH:mm:ss"), "", "", "x", repeatXdays,
                flags[0], flags[1], flags[2], flags[3], flags[4], flags[5], flags[6], "", "", interval, "",
                CommonUtils.getTimestamp(), "", "", new ArrayList<String>(), false, "", ""));
    }

    String startAfterDeletingTheOccurrence(String id) {
        EditAppointment screen = e.open(EditAppointment.class, id).get();
        e.tap(screen, R.id.btnDelete);
        e.pick(e.string(R.string.DeleteOccurrence));
        // dateGT is read back in local time to the minute, so the expected values are wall-clock
        // times.
        return CommonUtils.utcToLocal(e.value("SELECT dateGT FROM appointments WHERE _id=?", id), "yyyy-MM-dd HH:mm");
    }

    @Test
    public void aWeeklySeriesMovesToItsNextMarkedWeekday() {
        // 2031-03-03 is a Monday; the series runs on Mondays and Thursdays
        String id = appointment("2031-03-03 18:00:00", "2031-03-03 19:00:00", "7", "", "Mo", "Th");
        // Monday's occurrence goes, so the start moves to Thursday the 6th at the same 18:00.
        assertEquals("2031-03-06 18:00", startAfterDeletingTheOccurrence(id));
    }

    @Test
    public void aSeriesOfThirtyDayStepsMovesByCalendarMonths() {
        // Thirty-day steps with interval 2 land on 31 March, two calendar months on. Sixty days
        // would give 1 April.
        String id = appointment("2031-01-31 08:00:00", "2031-01-31 09:00:00", "30", "2");
        assertEquals("2031-03-31 08:00", startAfterDeletingTheOccurrence(id));
    }

    @Test
    public void aMonthlyRepeatOnTheLastWeekdayCountsFromTheMonthsEnd() {
        // The permissions come before the event is made and the editor opens, so the editor works
        // with the provider event.
        e.grantCalendar();
        String cal = e.calendar("Home");
        Calendar start = Calendar.getInstance();
        start.set(2031, Calendar.MARCH, 28, 9, 0, 0);   // the last Friday of March 2031
        // Milliseconds are cleared so begin falls on a whole second.
        start.set(Calendar.MILLISECOND, 0);
        long begin = start.getTimeInMillis();
        // The event is one hour long: 3 600 000 ms.
        String id = Long.toString(new CalendarProvider(e.host.app()).insertEvent("Review", begin, begin + 3600000L, cal));
        EditAppointment screen = e.open(EditAppointment.class, id).get();

        screen.findViewById(R.id.chkRepeat).performClick();
        e.settle();
        e.pick(e.string(R.string.Monthly));
        // The label comes from the screen's own controller, so the pick matches the weekday names
        // the list shows.
        e.pick(e.string(R.string.Last) + " " + screenWeekday(screen, Calendar.FRIDAY));

        String rrule = e.event(id, "rrule");
        // BYDAY=-1FR is the iCalendar form of the last Friday of the month; a failure prints the
        // rule.
        assertTrue(rrule, rrule.contains("FREQ=MONTHLY") && rrule.contains("BYDAY=-1FR"));
    }

    String screenWeekday(EditAppointment screen, int day) {
        return screen.controller.getWeekdayLabel(day, true);
    }

    @Test
    public void skippingADueOccurrenceOfAnEveryThreeDaysTaskDatesItThreeDaysFromNow() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // The task is dated yesterday, so its occurrence is already due when skipped.
        String id = Long.toString(e.db.addTask("Water plants", "", "", "newTask", 1, "", "", "", "", "", "",
                CommonUtils.localToUtc(CommonUtils.formatCalendarWith(yesterday, "yyyy-MM-dd HH:mm:ss"),
                        "yyyy-MM-dd HH:mm:ss"), false));
        e.db.setTaskRepeatXdays(id, "3");
        EditTask screen = e.open(EditTask.class, id).get();

        e.tap(screen, R.id.btnDelete);
        // The first dialog is answered with OK before the list of delete choices shows.
        e.ok();
        e.pick(e.string(R.string.DeleteOccurrence));

        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_YEAR, 3);
        // Three days count from today, not from the due day, which would give two days from now.
        // date(..., 'localtime') compares the local day.
        assertEquals(CommonUtils.formatCalendarWith(expected, "yyyy-MM-dd"),
                e.value("SELECT date(dateGT, 'localtime') FROM tasks WHERE _id=?", id));
    }
}
