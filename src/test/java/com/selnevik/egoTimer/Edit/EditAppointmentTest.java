/*
 * Checks the appointment editor against the device calendar and against the app's own appointments
 * table under Robolectric. Most tests grant calendar access, create calendars and insert an event
 * directly through CalendarProvider. They then open the editor on that event id, drive its dialogs
 * and read the event's columns back. The others switch the calendar provider off and insert into
 * the app table instead. Moving an event to another calendar gives it a new id, which moveTo reads
 * from the editor's intent and later assertions use. Reminders are counted in both stores, since
 * either may hold them.
 */
package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;

import calendar.provider.access.CalendarProvider;

/** The appointment editor on the device calendar (the app's default once calendar access is granted). */
@RunWith(RobolectricTestRunner.class)
public class EditAppointmentTest {

    Editors e = new Editors();

    /** A one-hour event next year, 9:00 on 2 March. */
    String event(String calendarId, String title) {
        Calendar start = Calendar.getInstance();
        // Seconds are zeroed here and milliseconds on the next line, so dtstart falls exactly on
        // 9:00:00.000 and the one-day shift checked later is exact.
        start.set(start.get(Calendar.YEAR) + 1, Calendar.MARCH, 2, 9, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        long begin = start.getTimeInMillis();
        // The end is begin plus 3,600,000 ms, which is one hour, so the event first runs from 9:00
        // to 10:00.
        return Long.toString(new CalendarProvider(e.host.app()).insertEvent(title, begin, begin + 3600000L, calendarId));
    }

    /** Picks 30 April next year as the repeat's end; returns that year. */
    private int endRepeatOn30April(EditAppointment screen) {
        e.tap(screen, R.id.txtRepeatEndDate);
        DatePickerDialog until = (DatePickerDialog) ShadowDialog.getLatestDialog();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // Calendar.APRIL is the zero-based month 3, as the date picker expects, so the rule's
        // UNTIL part reads as the year followed by 0430.
        until.updateDate(year, Calendar.APRIL, 30);
        until.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        e.settle();
        return year;
    }

    @Test
    public void titleEndRepeatEveryThreeDaysUntilAnEndReminderAndColour() {
        e.grantCalendar();
        String cal = e.calendar("Home");
        String id = event(cal, "Dentist");
        EditAppointment screen = e.open(EditAppointment.class, id).get();

        screen.findViewById(R.id.edittextTask).performClick();
        // The intent is peeked, not taken, so it is still queued when it is taken below and paired
        // with the entry screen's result.
        Intent toEntry = shadowOf(screen).peekNextStartedActivity();
        Note_Entry entry = e.open(Note_Entry.class, toEntry).get();
        ((EditText) entry.findViewById(R.id.edNoteEntry)).setText("Dentist check-up");
        e.tap(entry, R.id.btnOK);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), shadowOf(entry).getResultCode(),
                shadowOf(entry).getResultIntent());
        e.settle();

        e.tap(screen, R.id.btnEndTime);
        // Keys 1, 0, 3, 0 enter 10:30; with the 9:00 start that is 90 minutes, which the duration
        // check below expects as P5400S (90 × 60 seconds).
        for (int key : new int[]{R.id.txt1, R.id.txt0, R.id.txt3, R.id.txt0}) {
            e.tap(e.dialog().findViewById(key));
        }
        e.ok();

        screen.findViewById(R.id.chkRepeat).performClick();
        e.settle();
        e.pick(e.string(R.string.EveryXDays));
        ((SeekBar) e.dialog().findViewById(R.id.seekBar)).setProgress(2);
        e.ok();
        int year = endRepeatOn30April(screen);

        screen.findViewById(R.id.chkReminder).performClick();
        e.settle();
        e.ok();

        e.tap(screen, R.id.llAppointmentColor);
        e.tap(e.dialog().findViewById(R.id.btn3));

        assertEquals("Dentist check-up", e.event(id, "title"));
        String rrule = e.event(id, "rrule");
        assertTrue(rrule, rrule.contains("FREQ=DAILY;INTERVAL=3") && rrule.contains("UNTIL=" + year + "0430"));
        assertEquals("P5400S", e.event(id, "duration"));
        // The third colour button corresponds to drawable event_color_2, and its solid colour,
        // written as a decimal int, is what eventColor must hold.
        int third = ((android.graphics.drawable.GradientDrawable) e.host.app().getDrawable(R.drawable.event_color_2))
                .getColor().getDefaultColor();
        assertEquals(Integer.toString(third), e.event(id, "eventColor"));
        assertTrue(reminders(id) > 0);
    }

    int reminders(String id) {
        int inCalendar;
        try (android.database.Cursor c = e.host.app().getContentResolver().query(
                android.provider.CalendarContract.Reminders.CONTENT_URI, null,
                android.provider.CalendarContract.Reminders.EVENT_ID + "=?", new String[]{id}, null)) {
            // A null cursor counts as no calendar reminders, so the method still returns the app
            // table's count.
            inCalendar = c == null ? 0 : c.getCount();
        }
        // The sum covers a reminder stored in either place; a copy in both would give 2, which the
        // move test rejects by expecting exactly 1.
        return inCalendar + Integer.parseInt(e.value("SELECT count(*) FROM reminders WHERE parent=?", id));
    }

    @Test
    public void allDayWeeklyRepeatAnotherCalendarAndAGoal() {
        e.grantCalendar();
        new AppPrefs(e.host.app()).setLinkAppointmentsToGoals(true);
        String home = e.calendar("Home");
        String work = e.calendar("Work");
        String goal = Long.toString(e.db.insertGoal("Get fit", "", "", "Health", 0, 2, 0));
        String id = event(home, "Gym");
        EditAppointment screen = e.open(EditAppointment.class, id).get();

        e.tap(screen, R.id.btnStartTime);
        e.tap(e.dialog().findViewById(R.id.txtAllday));
        e.ok();
        screen.findViewById(R.id.chkRepeat).performClick();
        e.settle();
        e.pick(e.string(R.string.Weekly));
        ViewGroup days = e.dialog().findViewById(R.id.llHolder);
        // Child 4 of the day row toggles one weekday; only FREQ=WEEKLY is checked afterwards, not
        // which day was chosen.
        e.tap(days.getChildAt(4));
        e.ok();

        String moved = moveTo(screen, "Work");

        e.tap(screen, R.id.btnGoalParent);
        Intent picker = shadowOf(screen).getNextStartedActivity();
        // The goal picker's result is supplied directly, carrying the goal's row id and the type
        // "goal" as extras.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("goalRowId", goal).putExtra("type", "goal"));
        e.settle();

        // A null title means the original event row is gone, so the move deletes it and recreates
        // the event under the id that moveTo returned.
        assertNull(e.event(id, "title"));
        assertEquals("Gym", e.event(moved, "title"));
        assertEquals(work, e.event(moved, "calendar_id"));
        assertEquals("1", e.event(moved, "allDay"));
        assertTrue(e.event(moved, "rrule"), e.event(moved, "rrule").contains("FREQ=WEEKLY"));
        // The goal link must be keyed by the new event id, not the old one, and must have status
        // new.
        assertEquals(goal, e.value("SELECT assGoalId FROM goal_parents_app_cp WHERE appointment_id=? AND status='new'", moved));
    }

    /** Moves the event to another calendar with the calendar button; returns the event's new id. */
    String moveTo(EditAppointment screen, String calendar) {
        e.tap(screen, R.id.llBtnCalendar);
        ViewGroup calendars = e.dialog().findViewById(R.id.llContainer);
        for (int i = 0; i < calendars.getChildCount(); i++) {
            android.view.View row = calendars.getChildAt(i);
            android.widget.TextView name = row.findViewById(R.id.txtTitle);
            // contentEquals compares text content with the CharSequence from getText, which need
            // not be a String, so it matches where equals might not.
            if (name != null && calendar.contentEquals(name.getText())) {
                e.tap(row.findViewById(R.id.llTitle));
                break;
            }
        }
        // If no row matches, nothing is tapped and this returns whatever RowId the editor already
        // held.
        return screen.getIntent().getStringExtra("RowId");
    }

    @Test
    public void anotherCalendarKeepsTheColourAndTheReminder() {
        e.grantCalendar();
        String id = event(e.calendar("Home"), "Dentist");
        e.calendar("Work");
        EditAppointment screen = e.open(EditAppointment.class, id).get();
        e.tap(screen, R.id.llAppointmentColor);
        e.tap(e.dialog().findViewById(R.id.btn3));
        screen.findViewById(R.id.chkReminder).performClick();
        e.settle();
        e.ok();
        String colour = e.event(id, "eventColor");

        String moved = moveTo(screen, "Work");

        assertEquals(colour, e.event(moved, "eventColor"));
        // Exactly one reminder must survive the move: none lost and none duplicated across the two
        // stores.
        assertEquals(1, reminders(moved));
    }

    @Test
    public void allDayKeepsTheRepeatsEnd() {
        e.grantCalendar();
        String id = event(e.calendar("Home"), "Rent");
        EditAppointment screen = e.open(EditAppointment.class, id).get();
        screen.findViewById(R.id.chkRepeat).performClick();
        e.settle();
        e.pick(e.string(R.string.Daily));
        int year = endRepeatOn30April(screen);

        e.tap(screen, R.id.btnStartTime);
        e.tap(e.dialog().findViewById(R.id.txtAllday));
        e.ok();

        assertEquals("1", e.event(id, "allDay"));
        // Switching to all day after the end date is set must keep the UNTIL date in the rule.
        assertTrue(e.event(id, "rrule"), e.event(id, "rrule").contains("UNTIL=" + year + "0430"));
    }

    @Test
    public void aDeletedAppointmentOfTheAppsOwnTableIsDeletedForGood() {
        new AppPrefs(e.host.app()).setUseCalendarProvider(false);
        String id = Long.toString(e.db.addAppointment("Dentist", "", "", "", "", "2030-05-10 09:00:00", "", "",
                "2030-05-10 10:00:00", "", "", "x", "", "false", "false", "false", "false", "false", "false", "false",
                "", "", "", "", "2030-01-01 00:00:00", "", "", new ArrayList<String>(), false, "", ""));
        // The appointment is already marked deleted before the editor opens, so the delete
        // confirmed below moves it on to deleted_forever.
        e.db.markAppointmentDeleted(id);
        EditAppointment screen = e.open(EditAppointment.class, id).get();

        e.tap(screen, R.id.btnDelete);
        e.ok();

        assertEquals("deleted_forever", e.value("SELECT status FROM appointments WHERE _id=?", id));
    }

    @Test
    public void theCheckboxOfAnEventForASubTaskCompletesTheSubTask() {
        new AppPrefs(e.host.app()).setUseCalendarProvider(false);
        String sub = Long.toString(e.db.insertSubtask("Buy paint", "1", "7", "", "", ""));
        String id = Long.toString(e.db.addAppointment("Buy paint", "", "task_event", "", "", "2030-05-10 09:00:00", "",
                "", "2030-05-10 10:00:00", "", "", "x", "", "false", "false", "false", "false", "false", "false",
                "false", "", "", "", "", "2030-01-01 00:00:00", "", "", new ArrayList<String>(), false, "SUB_" + sub, ""));
        EditAppointment screen = e.open(EditAppointment.class, id).get();

        e.tap(screen, R.id.imgTaskCheckbox);

        assertEquals("completed", e.value("SELECT status FROM subtasks WHERE _id=?", sub));
    }

    @Test
    public void deletingOneOccurrenceMovesTheSeriesOnAndDeletingTheSeriesRemovesIt() {
        e.grantCalendar();
        String cal = e.calendar("Home");
        String id = event(cal, "Yoga");
        EditAppointment screen = e.open(EditAppointment.class, id).get();
        screen.findViewById(R.id.chkRepeat).performClick();
        e.settle();
        e.pick(e.string(R.string.Daily));
        long firstStart = Long.parseLong(e.event(id, "dtstart"));

        e.tap(screen, R.id.btnDelete);
        e.pick(e.string(R.string.DeleteOccurrence));
        // Deleting one occurrence of the daily series must push dtstart forward by 86,400,000 ms,
        // which is one day, instead of removing the event.
        assertEquals(firstStart + 86400000L, Long.parseLong(e.event(id, "dtstart")));

        // A fresh editor is opened on the same id, which still exists after the first delete,
        // before the whole series is deleted.
        EditAppointment again = e.open(EditAppointment.class, id).get();
        e.tap(again, R.id.btnDelete);
        e.pick(e.string(R.string.DeleteAllEventsInThisSeries));
        assertNull(e.event(id, "title"));
    }
}
