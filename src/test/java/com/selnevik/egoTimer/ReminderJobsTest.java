package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.selnevik.egoTimer.Cloud.BackgroundSyncService;
import com.selnevik.egoTimer.Cloud.ShadowJobQueue;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Helpers.AlarmReceiver;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.AutoBackup_Service;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.SideActivities.ReminderAlert;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import calendar.provider.access.CalendarProvider;

/**
 * The reminder and background jobs from the program's start: the host plays the device's alarm
 * clock (Robolectric's AlarmManager, whose alarms the test fires), its notification shade, its
 * calendar's reminder broadcast, its job queue (ShadowJobQueue) and its boot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobQueue.class)
public class ReminderJobsTest {

    AppHost host;
    TaskRows rows;
    AppPrefs prefs;

    @Before
    public void setUp() {
        // The job queue is shared across tests, so it is emptied first; otherwise jobs from an
        // earlier test would run in this one.
        ShadowJobQueue.clear();
        AppHost.startStubs();
        host = new AppHost();
        rows = new TaskRows(host.app());
        // the device plays every sound file it is handed (a minute long, as an alarm tone)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The launcher start runs the app's start-up, and runAll runs the jobs it queued. Each
        // test then begins after start-up.
        host.run(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app(), preMain.class));
        ShadowJobQueue.runAll();
        prefs = new AppPrefs(host.app());
    }

    AlarmManager alarmManager() {
        return (AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE);
    }

    Intent intentOf(PendingIntent p) {
        return shadowOf(p).getSavedIntent();
    }

    /** The scheduled alarms whose broadcast goes to the receiver class or carries the action. */
    List<ScheduledAlarm> alarms(String receiverOrAction) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            // The alarm's PendingIntent and the intent it will send.
            Intent i = intentOf(a.operation);
            // An alarm matches either by its action or by its explicit receiver class.
            if (receiverOrAction.equals(i.getAction())
                    || (i.getComponent() != null && receiverOrAction.equals(i.getComponent().getClassName()))) {
                found.add(a);
            }
        }
        return found;
    }

    ScheduledAlarm onlyAlarm(String receiverOrAction) {
        List<ScheduledAlarm> found = alarms(receiverOrAction);
        // Exactly one matching alarm. A second alarm, such as a snooze left over, fails here.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The alarm clock rings: the alarm's broadcast goes out and what it starts runs. */
    void fire(ScheduledAlarm alarm) {
        // fireAlarm sends the alarm's broadcast. settle lets whatever it starts run.
        shadowOf(alarmManager()).fireAlarm(alarm);
        host.settle();
    }

    /** The screen the app started last, shown. */
    Activity shown() {
        Intent next = host.nextStarted();
        assertNotNull("no screen was started", next);
        return host.start(next);
    }

    static long tomorrowAt(int hour) {
        Calendar c = Calendar.getInstance();
        // Tomorrow, so the reminder 10 minutes before 9:00 is always in the future, whatever hour
        // the test runs.
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** An appointment of the app's own table, tomorrow 9:00 to 10:00. */
    String localAppointment(String title) {
        // The times are written in local time, then converted to UTC, the form the table stores.
        String start = CommonUtils.formatMillis(tomorrowAt(9), "yyyy-MM-dd HH:mm:ss");
        String end = CommonUtils.formatMillis(tomorrowAt(10), "yyyy-MM-dd HH:mm:ss");
        return Long.toString(rows.db.addAppointment(title, "", "", "", "",
                CommonUtils.localToUtc(start, "yyyy-MM-dd HH:mm:ss"), "", "",
                CommonUtils.localToUtc(end, "yyyy-MM-dd HH:mm:ss"), "", "", "x", "",
                "false", "false", "false", "false", "false", "false", "false", "", "", "", "",
                CommonUtils.getTimestamp(), "", "", new ArrayList<String>(), false, "", ""));
    }

    /** Sets the editor's reminder as the user does: the reminder box, then OK on the default time (10 min). */
    void setReminder(String rowId) {
        EditAppointment editor = (EditAppointment) host.start(new Intent(host.app(), EditAppointment.class)
                .putExtra("RowId", rowId));
        host.settle();
        editor.findViewById(R.id.chkReminder).performClick();
        host.settle();
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        host.settle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void anAppointmentReminderRingsIsSnoozedComesBackAndIsDismissed() {
        // The reminder uses the app's own table and rings as a pop-up. It repeats if it goes
        // unnoticed, which adds the five-minute snooze alarm.
        prefs.setUseCalendarProvider(false);
        prefs.setReminderMode(AppPrefs.ReminderMode.PopUp);
        prefs.setRepeatReminderIfUnnoticed(true);
        setReminder(localAppointment("Dentist"));

        ScheduledAlarm reminder = onlyAlarm(AlarmReceiver.class.getName());
        // The default reminder is 10 minutes, 600000 ms, before 9:00 tomorrow, so 8:50.
        assertEquals(tomorrowAt(9) - 10 * 60000L, reminder.triggerAtTime);
        fire(reminder);
        Activity alert = shown();
        assertTrue(alert instanceof ReminderAlert);
        assertEquals("Dentist", text(alert, R.id.txtNote));
        // unnoticed, it would come back after five minutes
        assertEquals(1, alarms("com.selnevik.egoTimer.INTENT_SNOOZE").size());

        AppHost.tap(alert.findViewById(R.id.btnSnooze));
        host.settle();
        // The time is taken before choosing, so the snooze should fall 10 minutes after it, within
        // 5 s.
        long chosen = System.currentTimeMillis();
        host.pick("10 min");
        assertTrue(alert.isFinishing());
        // The chosen snooze replaces the unnoticed repeat, so still only one snooze alarm exists.
        ScheduledAlarm snooze = onlyAlarm("com.selnevik.egoTimer.INTENT_SNOOZE");
        assertTrue(Math.abs(snooze.triggerAtTime - (chosen + 600000L)) < 5000);

        fire(snooze);
        Activity again = shown();
        assertTrue(again instanceof ReminderAlert);
        assertEquals("Dentist", text(again, R.id.txtNote));
        // The snoozed alert comes back with the same title as the first.
        assertEquals(text(alert, R.id.txtTitle), text(again, R.id.txtTitle));

        AppHost.tap(again.findViewById(R.id.btnDismiss));
        host.settle();
        assertTrue(again.isFinishing());
        // Dismissing cancels any snooze still scheduled.
        assertEquals(0, alarms("com.selnevik.egoTimer.INTENT_SNOOZE").size());
    }

    @Test
    public void aDeviceCalendarReminderShowsANotificationWhoseSnoozeBringsItBack() {
        // Reminders show as notifications, not pop-ups.
        prefs.setReminderMode(AppPrefs.ReminderMode.Notification);
        ContentValues v = new ContentValues();
        // A visible device calendar to hold the event.
        v.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.org");
        v.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home");
        v.put(CalendarContract.Calendars.VISIBLE, 1);
        String cal = host.app().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v)
                .getLastPathSegment();
        // the app started with no device calendar and keeps its own table until the device calendar is turned on
        prefs.setUseCalendarProvider(true);
        long begin = tomorrowAt(9);
        String id = Long.toString(new CalendarProvider(host.app()).insertEvent("Yoga", begin, begin + 3600000L, cal));
        setReminder(id);

        int minutes;
        // The editor saved the reminder in the device calendar's Reminders table. Its minutes give
        // the alarm time.
        try (Cursor c = host.app().getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
                new String[]{CalendarContract.Reminders.MINUTES}, CalendarContract.Reminders.EVENT_ID + "=?",
                new String[]{id}, null)) {
            assertTrue(c.moveToFirst());
            minutes = c.getInt(0);
        }
        // the device's calendar announces the reminder at its time
        long alarmTime = begin - minutes * 60000L;
        Intent announce = new Intent("android.intent.action.EVENT_REMINDER",
                Uri.parse("content://com.android.calendar/" + alarmTime));
        // the device matches it to the app's receiver by the manifest's filter (action and data);
        // Robolectric registers a manifest receiver with the actions alone, so it is sent to the
        // receiver that the filter resolves to
        List<ResolveInfo> to = host.app().getPackageManager().queryBroadcastReceivers(announce, 0);
        // Exactly one of the app's receivers takes the announcement.
        assertEquals(1, to.size());
        host.app().sendBroadcast(announce.setClassName(host.app(), to.get(0).activityInfo.name));
        host.settle();

        NotificationManager nm = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shade = shadowOf(nm).getAllNotifications();
        assertEquals(1, shade.size());
        assertEquals("Yoga", shade.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The notification's first action is its snooze, which asks for the snooze length.
        host.start(intentOf(shade.get(0).actions[0].actionIntent));
        host.pick("30 min");
        // Snoozing clears the notification.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // When the snooze rings, the same notification is posted again.
        fire(onlyAlarm("com.selnevik.egoTimer.INTENT_SNOOZE"));
        shade = shadowOf(nm).getAllNotifications();
        assertEquals(1, shade.size());
        assertEquals("Yoga", shade.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aTaskTimerCountsDownAndRings() {
        // Due today.
        String id = Long.toString(rows.db.addTask("Write report", "", "Dump", "Now", 1, "unsorted", "", "x", "",
                "", "", TaskRows.daysFromNow(0), false));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer as it is created, so the one that rings, the last created, can
        // be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ToDoList list = (ToDoList) host.start(new Intent(host.app(), ToDoList.class));
        host.settle();
        AppHost.tap(row(list, "Write report").findViewById(34));
        host.settle();
        // Taken before the start, so the ring should fall 10 minutes later, within 5 s.
        long started = System.currentTimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnStartStop).performClick();
        host.settle();

        // Starting the timer marks the task "TimerStarted".
        assertEquals("TimerStarted", rows.get(id, "status"));
        ScheduledAlarm ring = onlyAlarm(com.selnevik.egoTimer.Helpers.AlarmReceiver_TaskTimer.class.getName());
        assertTrue(Math.abs(ring.triggerAtTime - (started + 10 * 60000L)) < 5000);
        // the countdown runs in its service and tells the list each second
        assertTrue(ShadowJobQueue.pending().contains(mTimerService.class.getName()));
        ShadowJobQueue.runAll();
        host.settle();
        TextView time = (TextView) row(list, "Write report").findViewById(20);
        // After a second or so, the time left reads 9:50 to 9:59, with or without a leading zero.
        assertTrue(time.getText().toString(), time.getText().toString().matches("0?9:5\\d"));

        fire(ring);
        // Ringing starts the last player created.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    static View row(ToDoList list, String title) {
        // Matches rows by their title text, trimmed.
        for (int i = 0; i < list.taskList.getChildCount(); i++) {
            View child = list.taskList.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(32)).getText().toString().trim())) {
                return child;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void aRepeatingAppointmentGetsItsInstancesAndTheirReminders() {
        prefs.setUseCalendarProvider(false);
        String id = localAppointment("Lesson");
        setReminder(id);
        EditAppointment editor = (EditAppointment) host.start(new Intent(host.app(), EditAppointment.class)
                .putExtra("RowId", id));
        host.settle();
        editor.findViewById(R.id.chkRepeat).performClick();
        host.settle();
        host.pick(host.app().getString(R.string.Weekly));
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        host.settle();
        editor.onBackPressed();   // leaving the editor saves the appointment
        host.settle();
        // Runs jobs until a pass finds none, since a job run here may queue another.
        while (ShadowJobQueue.runAll() > 0) {
            host.settle();
        }

        int instances = count("SELECT count(*) FROM repeating_appointments WHERE appointment_id=?"
                + " AND status!='deleted'", id);
        // A weekly repeat has more than one instance.
        assertTrue(instances > 1);
        int reminders = count("SELECT count(*) FROM reminders WHERE parent=? AND remindertype='repeating'"
                + " AND status!='deleted'", id);
        // Each instance has its reminder, with at most one short.
        assertTrue(reminders + " of " + instances, reminders >= instances - 1);
        // each reminder ahead has its alarm
        assertTrue(alarms(AlarmReceiver.class.getName()).size() >= reminders);
    }

    @Test
    public void bothRemindersOfARepeatingAppointmentKeepTheirInstanceReminders() {
        prefs.setUseCalendarProvider(false);
        String id = localAppointment("Lesson");
        setReminder(id);
        EditAppointment editor = (EditAppointment) host.start(new Intent(host.app(), EditAppointment.class)
                .putExtra("RowId", id));
        host.settle();
        // a second reminder, an hour before
        AppHost.tap(editor.findViewById(R.id.btnAddReminder));
        host.settle();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar))
                .setProgress(EditAppointment.minutesToReminderPosition(60));
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        host.settle();
        editor.findViewById(R.id.chkRepeat).performClick();
        host.settle();
        host.pick(host.app().getString(R.string.Weekly));
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        host.settle();
        editor.onBackPressed();
        host.settle();
        while (ShadowJobQueue.runAll() > 0) {
            host.settle();
        }

        int instances = count("SELECT count(*) FROM repeating_appointments WHERE appointment_id=?"
                + " AND status!='deleted'", id);
        // The default 10-minute reminder and the added 60-minute one must each reach the
        // instances.
        for (String minutes : new String[]{"10", "60"}) {
            int reminders = count("SELECT count(*) FROM reminders WHERE parent=? AND remindertype='repeating'"
                    + " AND status!='deleted' AND reminder=?", id, minutes);
            assertTrue(minutes + " min: " + reminders + " of " + instances, reminders >= instances - 1);
        }
    }

    int count(String sql, String... args) {
        // count(*) always returns exactly one row, whose first column is parsed.
        return Integer.parseInt(AppHost.value(sql, args));
    }

    @Test
    public void theAutomaticBackupWritesABackupFileWhenDue() {
        // the device's start-up initializes WorkManager, its work and its database off the UI thread, in
        // the app's process, which a device names after the package (Robolectric leaves the name out of
        // the app's info): there WorkManager runs work that has no constraints at once
        host.app().getApplicationInfo().processName = host.app().getPackageName();
        // WorkManager is initialized here before the app asks for it. Two background threads run
        // the work and its bookkeeping, which waitForWork then polls.
        WorkManager.initialize(host.app(), new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        // An interval of 7 days and a last backup long ago make the backup due.
        prefs.setAutoBackupInterval(7);
        prefs.setLastAutoBackup("2020-01-01 00:00:00");
        // Opening the task list is what starts the due backup here.
        host.start(new Intent(host.app(), ToDoList.class));
        host.settle();
        waitForWork(AutoBackup_Service.class.getName());

        File[] files = new File(host.app().getExternalFilesDir(null), "isoTimer/Backups").listFiles();
        assertNotNull(files);
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("isoTimer_AutoBackup_"));
        assertTrue(files[0].length() > 0);
        // A finished backup records its time, so the backup is no longer due.
        assertTrue(!prefs.isAutoBackupDue());
    }

    /** Waits (up to 20 s) until the unique work of the name has run to its end. */
    void waitForWork(String name) {
        try {
            // 400 polls of 50 ms make 20 s. Each lookup itself waits at most 10 s.
            for (int i = 0; i < 400; i++) {
                List<WorkInfo> infos = WorkManager.getInstance(host.app()).getWorkInfosForUniqueWork(name)
                        .get(10, TimeUnit.SECONDS);
                // isFinished is also true for work that failed or was cancelled. The file checks
                // after the wait decide whether the backup worked.
                if (!infos.isEmpty() && infos.get(0).getState().isFinished()) {
                    return;
                }
                Thread.sleep(50);
                // settle between polls runs whatever the work posted to the main thread.
                host.settle();
            }
        } catch (Exception e) {
            // A timeout, interruption or failed lookup fails the test.
            throw new AssertionError(e);
        }
        throw new AssertionError("the work " + name + " did not finish");
    }

    @Test
    public void afterABootTheSyncAlarmsAreScheduledAgain() {
        prefs.setAutoSyncCloud(true);
        alarmManager().cancelAll();   // a restart clears the device's alarms

        // The boot broadcast goes to the app's receiver, which schedules the sync again.
        host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();

        for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent i = intentOf(a.operation);
            // Only the alarm for BackgroundSyncService carrying "what" = "SYNC_CLOUD" counts.
            // Other alarms are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(BackgroundSyncService.class.getName())
                    && "SYNC_CLOUD".equals(i.getStringExtra("what"))) {
                // It repeats at the interval set in the preferences.
                assertEquals(prefs.getCloudSyncInterval(), a.interval);
                return;
            }
        }
        throw new AssertionError("no cloud sync alarm after the boot");
    }
}
