package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.ReminderManager;
import com.selnevik.egoTimer.Models.ModelConstants;
import com.selnevik.egoTimer.SideActivities.ReminderAlert;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** When a reminder rings, and how snoozing and the repeat of an unnoticed reminder go. */
@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {

    AppHost host;
    TaskRows rows;
    AppPrefs prefs;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        rows = new TaskRows(host.app());
        prefs = new AppPrefs(host.app());
        prefs.setUseCalendarProvider(false);
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** The default reminder of an appointment starting minutesAhead from now (stored in GMT, as the adder does). */
    void addWithDefaultReminder(String title, long start) {
        // The same GMT string serves as both the start and the end, and is what the scheduler
        // reads.
        String gmt = CommonUtils.formatMillisInGmt(start, "yyyy-MM-dd HH:mm:ss");
        // addAppointment returns a long row id, but scheduleReminderForDate takes the id as a
        // String.
        String id = Long.toString(rows.db.addAppointment(title, "", "", "", "", gmt, "", "", gmt, "", "", "x", "",
                "false", "false", "false", "false", "false", "false", "false", "", "", "", "",
                CommonUtils.getTimestamp(), "", "", new ArrayList<String>(), false, "", ""));
        new ReminderManager(host.app()).scheduleReminderForDate(id, title, gmt, false, ModelConstants.APPOINTMENT);
    }

    @Test
    public void theDefaultReminderRingsItsMinutesBeforeTheStartOnlyWhenThatIsAheadAndRemindersAreOn() {
        prefs.setShowDefaultReminder(true);
        prefs.setDefaultReminderMinutes(15);
        // Rounds down to the whole minute, e.g. 12:34:56.789 becomes 12:34:00.000, so the minute
        // sums below can equal triggerAtTime exactly.
        long now = System.currentTimeMillis() / 60000L * 60000L;

        // With a 15-minute default, a start 10 minutes ahead puts the reminder 5 minutes in the
        // past, so no alarm is set.
        addWithDefaultReminder("Soon", now + 10 * 60000L);
        assertEquals(0, alarms().size());

        addWithDefaultReminder("Later", now + 120 * 60000L);
        assertEquals(1, alarms().size());
        ScheduledAlarm later = alarms().get(0);
        // 120 minutes to the start minus the 15-minute default gives 105.
        assertEquals(now + 105 * 60000L, later.triggerAtTime);
        Intent ring = shadowOf(later.operation).getSavedIntent();
        assertEquals("Later", ring.getStringExtra("note"));
        // The start was stored in GMT, but the title ends with it formatted by formatMillis, not
        // the GMT formatter.
        assertTrue(ring.getStringExtra("title"),
                ring.getStringExtra("title").endsWith(CommonUtils.formatMillis(now + 120 * 60000L, "HH:mm")));

        // The count stays at 1: the earlier alarm remains and none is added for this appointment.
        prefs.setEnableReminders(false);
        addWithDefaultReminder("Off", now + 240 * 60000L);
        assertEquals(1, alarms().size());
    }

    Activity alert(Intent intent) {
        Activity a = host.start(intent);
        host.settle();
        return a;
    }

    List<ScheduledAlarm> snoozes() {
        List<ScheduledAlarm> s = new ArrayList<>();
        for (ScheduledAlarm a : alarms()) {
            // Only alarms with the snooze action count, so reminder alarms left by other steps are
            // ignored.
            if ("com.selnevik.egoTimer.INTENT_SNOOZE".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                s.add(a);
            }
        }
        return s;
    }

    @Test
    public void anUnnoticedReminderComesBackOnceAsMissedAndASnoozeWaitsTheChosenTime() {
        prefs.setRepeatReminderIfUnnoticed(true);
        long shown = System.currentTimeMillis();
        alert(new Intent(host.app(), ReminderAlert.class).putExtra("title", "Call Anna").putExtra("note", "10:00"));
        List<ScheduledAlarm> repeat = snoozes();
        assertEquals(1, repeat.size());
        // shown is read before the alert starts, so the 5-second margin covers the time the alert
        // takes to schedule.
        assertTrue(Math.abs(repeat.get(0).triggerAtTime - (shown + prefs.getMillisSnoozeRepeatReminder())) < 5000);

        shadowOf((AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(repeat.get(0));
        host.settle();
        Activity missed = alert(host.nextStarted());
        String title = ((TextView) missed.findViewById(R.id.txtTitle)).getText().toString();
        assertEquals(host.app().getString(R.string.MissedAlarm) + "Call Anna", title);
        // A missed alert sets no further repeat, so the reminder comes back only once.
        assertEquals(0, snoozes().size());

        AppHost.tap(missed.findViewById(R.id.btnSnooze));
        host.settle();
        // Read before the tap, like shown above; "1h" is 3,600,000 ms.
        long chosen = System.currentTimeMillis();
        ViewGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.llHolder);
        View hour = TaskRows.withText(choices, "1h");
        AppHost.tap(hour);
        host.settle();
        List<ScheduledAlarm> snooze = snoozes();
        assertEquals(1, snooze.size());
        assertTrue(Math.abs(snooze.get(0).triggerAtTime - (chosen + 3600000L)) < 5000);
        // A snooze the user picks is not flagged as a missed alarm.
        assertFalse(shadowOf(snooze.get(0).operation).getSavedIntent().hasExtra("missedAlarm"));
    }
}
