package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Jobs run as a user does from the launcher: the app starts on a new install, an item is added
 * with the top bar of the first screen, and its editor, opened by the app, changes it.
 */
@RunWith(RobolectricTestRunner.class)
public class FromTheStartTest {

    /**
     * JUnit makes a new test object for each test, so each test gets its own host and freshly
     * opened database.
     */
    Editors e = new Editors();

    /** The first screen after the start (the calendar), on a device with a calendar account. */
    Activity start() {
        // The calendar exists before the launch, so the app finds an account on its start.
        e.calendar("Home");
        return launch();
    }

    /** The first screen after the start on the device as it is. */
    Activity launch() {
        e.host.run(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(e.host.app(), preMain.class));
        // The launcher's activity hands on to the first screen; the first screen that is not
        // preMain is the one a user sees.
        for (Activity screen : e.host.screens) {
            if (!(screen instanceof preMain)) {
                return screen;
            }
        }
        throw new AssertionError("the app did not get past its start");
    }

    void add(Activity screen, int kind, String title) {
        e.tap(screen, R.id.btnAdd);  // opens the adder
        e.tap(screen, kind);
        ((EditText) screen.findViewById(R.id.edittext)).setText(title);
        // The same button, once a kind is chosen, adds the item with the typed title and starts
        // its editor.
        e.tap(screen, R.id.btnAdd);
    }

    @Test
    public void aNoteAddedOnTheFirstScreenIsEditedInItsEditor() {
        Activity first = start();
        add(first, R.id.llAddAsNote, "Gift ideas");
        // The app only asks for the editor to start; the test builds it from that intent.
        EditNote editor = (EditNote) e.host.open(e.host.nextStarted());
        e.settle();

        ((EditText) editor.findViewById(R.id.edNoteBody)).setText("a scarf for Ann");
        // The body is read back only after finish, so the test covers the editor storing it on the
        // way out.
        editor.finish();

        assertEquals("a scarf for Ann", e.value("SELECT body FROM notes WHERE title='Gift ideas'"));
    }

    @Test
    public void anAppointmentAddedOnTheFirstScreenRepeatsDailyFromItsEditor() {
        Activity first = start();
        add(first, R.id.llAddAsAppointment, "Stand-up");
        e.ok();  // the date picker, on today
        e.ok();  // the time picker
        EditAppointment editor = (EditAppointment) e.host.open(e.host.nextStarted());
        e.settle();

        editor.findViewById(R.id.chkRepeat).performClick();
        e.settle();
        e.pick(e.string(R.string.Daily));

        String id = editor.getIntent().getStringExtra("RowId");
        String rule = e.event(id, "rrule");
        String local = e.value("SELECT repeatXdays FROM appointments WHERE title='Stand-up'");
        // With a device calendar, the rule may go to the provider event as FREQ=DAILY or to the
        // app's table as repeatXdays 1; either passes.
        assertEquals("1", rule != null && rule.contains("FREQ=DAILY") ? "1" : local);
    }

    /** No calendar on the device: the appointment goes to the app's table on the day tapped in the month picker. */
    @Test
    public void withNoDeviceCalendarAnAppointmentKeepsThePickedDayRepeatAndReminderInTheAppsTable() {
        Activity first = launch();
        e.ok();  // "No calendar found!"
        add(first, R.id.llAddAsAppointment, "Dentist Dr Berg");
        TextView cell = e.dialog().findViewById(R.id.we3);  // the third week lies in the shown month
        e.tap((View) cell.getParent());
        e.ok();
        e.ok();  // the time picker, on 9:00
        EditAppointment editor = (EditAppointment) e.host.open(e.host.nextStarted());
        e.settle();
        editor.findViewById(R.id.chkRepeat).performClick();
        e.settle();
        e.pick(e.string(R.string.Daily));
        editor.findViewById(R.id.chkReminder).performClick();
        e.settle();
        e.ok();

        // The expected start is the tapped day of the current month at 9:00 local time. It is then
        // written in GMT, as dateGT holds it: at UTC+2, 9:00 on the 17th reads "…-17 07:00:00".
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, Integer.parseInt(cell.getText().toString()));
        day.set(Calendar.HOUR_OF_DAY, 9);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String id = editor.getIntent().getStringExtra("RowId");
        // " 1" after the date is repeatXdays for a daily repeat.
        assertEquals(gmt.format(day.getTime()) + " 1", e.value("SELECT dateGT||' '||repeatXdays FROM appointments WHERE _id=?", id));
        // A reminder switched on and confirmed with OK alone stores 10.
        assertEquals("10", e.value("SELECT reminder FROM reminders WHERE parent=?", id));
    }
}
