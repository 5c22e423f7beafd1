/*
 * Drives the screen for one occurrence of a repeating event through Robolectric and checks what it
 * leaves in the calendar and app tables. occurrence() inserts a weekly series into the calendar
 * provider. It returns the intent the calendar would send for the series' second week, and it
 * stores that week's start in begin and the new event id in series for the assertions. The last
 * test instead builds a local series with one date already skipped and opens the screen by row id.
 * Editing or deleting a single provider occurrence is expected to leave one row in
 * deleted_instances_calendar_provider.
 */
package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;

import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/** One occurrence of a repeating calendar event, as the calendar opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditOccurrenceTest {

    /**
     * Test helper that supplies the host, the database, dialogs and the screens; each test method
     * gets a fresh instance.
     */
    Editors e = new Editors();
    long begin;
    String series;

    /**
     * Calendar access is granted before the event is inserted into the "Home" calendar that the
     * helper makes.
     */
    Intent occurrence(String title) {
        e.grantCalendar();
        String cal = e.calendar("Home");
        Calendar start = Calendar.getInstance();
        // March 2 at 18:00 of next year keeps the whole series in the future; zeroing the
        // milliseconds makes begin a whole second.
        start.set(start.get(Calendar.YEAR) + 1, Calendar.MARCH, 2, 18, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.CALENDAR_ID, cal);
        v.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        // RFC 5545 duration of 3600 seconds, one hour, matching instance_end below at begin + 3
        // 600 000 ms.
        v.put(CalendarContract.Events.DURATION, "P3600S");
        v.put(CalendarContract.Events.RRULE, "FREQ=WEEKLY");
        v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        series = e.host.app().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v).getLastPathSegment();
        // 7 × 86 400 000 ms is one week, so a series starting March 2 at 18:00 gives a begin of
        // March 9 at 18:00.
        begin = start.getTimeInMillis() + 7 * 86400000L;   // the second week's occurrence
        // Every extra is passed as a string, including both times as decimal milliseconds.
        return new Intent(e.host.app(), EditOccurrence.class)
                .putExtra("instance_start", Long.toString(begin))
                .putExtra("instance_end", Long.toString(begin + 3600000L))
                .putExtra("strTitle", title)
                .putExtra("ALL_DAY", "0")
                .putExtra("appointment_rowid", series)
                .putExtra("calendarID", cal)
                .putExtra("event_timezone", TimeZone.getDefault().getID())
                .putExtra("description", "")
                .putExtra("origin", "Calendar");
    }

    @Test
    public void editingOnlyThisOccurrenceMakesItAnEventOfItsOwn() {
        EditOccurrence screen = e.open(EditOccurrence.class, occurrence("Choir")).get();

        // Changing the reminder on a series occurrence asks how far the change reaches; choosing
        // only this event starts the appointment editor.
        screen.findViewById(R.id.chkReminder).performClick();
        e.settle();
        e.pick(e.string(R.string.EditOnlyThisEvent));
        EditAppointment editor = e.open(EditAppointment.class, shadowOf(screen).getNextStartedActivity()).get();

        // The editor's RowId is the new standalone event; it must keep the title and start at
        // begin, the second week.
        String own = editor.getIntent().getStringExtra("RowId");
        assertEquals("Choir", e.event(own, "title"));
        assertEquals(Long.toString(begin), e.event(own, "dtstart"));
        // Splitting off the occurrence is recorded as exactly one deleted instance.
        assertEquals("1", e.value("SELECT count(*) FROM deleted_instances_calendar_provider"));
    }

    @Test
    public void deletingOnlyThisOccurrenceKeepsTheSeries() {
        EditOccurrence screen = e.open(EditOccurrence.class, occurrence("Choir")).get();

        e.tap(screen, R.id.btnDelete);
        e.pick(e.string(R.string.DeleteOccurrence));

        assertEquals("1", e.value("SELECT count(*) FROM deleted_instances_calendar_provider"));
        // The series row itself must still exist with its title after the single deletion.
        assertEquals("Choir", e.event(series, "title"));
    }

    @Test
    public void deletingOneLocalOccurrenceKeepsTheDatesSkippedBefore() {
        // A local weekly series from 2030-03-04 whose exception list already holds 2030-03-11.
        long series = e.db.addAppointment("Yoga", "", "", "", "", "2030-03-04 17:00:00", "", "",
                "2030-03-04 18:00:00", "", "", "", "", "false", "false", "false", "false", "false", "false",
                "false", "", "", "", "", "2030-01-01 00:00:00", "", "",
                java.util.Collections.singletonList("2030-03-11 17:00:00"), false, "", "");
        // The stored instance for the third week, 2030-03-18, which the screen opens by its RowId.
        long occurrence = e.db.addRepeatingInstance(Long.toString(series), "2030-03-18 17:00:00",
                "2030-03-18 18:00:00", "", "Yoga", "", "", "2030-01-01 00:00:00");
        EditOccurrence screen = e.open(EditOccurrence.class, new Intent(e.host.app(), EditOccurrence.class)
                .putExtra("RowId", Long.toString(occurrence)).putExtra("origin", "Calendar")).get();

        e.tap(screen, R.id.btnDelete);
        e.pick(e.string(R.string.DeleteOccurrence));

        // EXDATE must list the newly deleted date first, then the earlier skip, comma-separated,
        // so the old exception survives.
        assertEquals("2030-03-18 17:00:00,2030-03-11 17:00:00",
                e.value("SELECT EXDATE FROM appointments WHERE _id=?", Long.toString(series)));
    }
}
