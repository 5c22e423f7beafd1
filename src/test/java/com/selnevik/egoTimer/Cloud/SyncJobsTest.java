package com.selnevik.egoTimer.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.widget.EditText;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.QuickAdder;
import com.selnevik.egoTimer.stubs.CloudServer;
import com.selnevik.egoTimerLight.R;

import calendar.provider.access.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sync jobs from the app's start against the server stand-in; a second install is new app data in the same run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobQueue.class)
public class SyncJobsTest {

    /** Adds a task with the top bar's adder, as the user does. */
    static void addTask(CloudHost host, String title) {
        // The screen's posted work has to run before the field is filled.
        Activity adder = host.start(new Intent(host.app(), QuickAdder.class));
        host.settle();
        ((EditText) adder.findViewById(R.id.edittext)).setText(title);
        CloudHost.tap(adder.findViewById(R.id.btnAdd));
        host.settle();
    }

    /** title → status of the tasks on this install. */
    static java.util.Map<String, String> tasks(CloudHost host) {
        java.util.Map<String, String> m = new java.util.HashMap<>();
        // Opens the database file directly and read-only, so the rows are read as they are on
        // disk, apart from the app's helper.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app().getDatabasePath("data").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT title, status FROM tasks", null);
        while (c.moveToNext()) {
            // A title found twice keeps only the status of the last row read.
            m.put(c.getString(0), c.getString(1));
        }
        c.close();
        db.close();
        return m;
    }

    static String taskId(CloudHost host, String title) {
        // The title is the failure message, so a missing task fails here by name instead of later
        // with a null RowId.
        return java.util.Objects.requireNonNull(host.value("SELECT _id FROM tasks WHERE title=?", title), title);
    }

    @Test
    public void itemsAChangeAndADeletionReachTheOtherInstalls() throws Exception {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "eve@example.org", "secret4");
        host.runJobs();
        addTask(host, "Call Tom");
        addTask(host, "Pay rent");
        host.runJobs();
        // Both tasks went up in the one run of the queue.
        assertEquals(2, CloudServer.rows("eve@example.org", "tasks").size());

        host.newInstall();
        host.logIn(host.startApp(), "eve@example.org", "secret4");
        host.runJobs();
        // The second install gets the tasks from the cloud together with their status.
        assertEquals("newTask", tasks(host).get("Call Tom"));
        assertEquals("newTask", tasks(host).get("Pay rent"));

        // as the task editor saves a title and deletes
        EgoTimerDatabase db = new EgoTimerDatabase(host.app()).open();
        AppController app = new AppController(host.app());
        String tom = taskId(host, "Call Tom");
        db.setTaskTitle(tom, "Call Tom at 5");
        // A write to the database alone queues nothing, so each change is pushed by hand.
        app.pushCloudChangeForId(tom, CloudSync2.SyncTable.TASKS);
        String rent = taskId(host, "Pay rent");
        // Deleting only marks the row, so the third install still sees it with status "deleted".
        db.markTaskDeleted(rent);
        app.pushCloudChangeForId(rent, CloudSync2.SyncTable.TASKS);
        host.runJobs();

        host.newInstall();
        host.logIn(host.startApp(), "eve@example.org", "secret4");
        host.runJobs();
        assertEquals("newTask", tasks(host).get("Call Tom at 5"));
        assertEquals("deleted", tasks(host).get("Pay rent"));
        // Two rows: the renamed task replaced its old title instead of adding a row.
        assertEquals(2, tasks(host).size());
    }

    /** The app calendar's events on the device calendar (the provider stand-in) of this install. */
    static java.util.List<String> appCalendarEvents(CloudHost host, String email) {
        java.util.List<String> l = new java.util.ArrayList<>();
        // Only rows of this user under the app's account type, and none marked deleted.
        Cursor c = host.app().getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"title"},
                "account_name=? AND account_type=? AND deleted=0", new String[]{email, "com.selnevik.egoTimer.account"}, null);
        while (c.moveToNext()) {
            l.add(c.getString(0));
        }
        c.close();
        return l;
    }

    @Test
    public void appCalendarEventsReachTheOtherDeviceCalendarThroughTheSyncAdapter() throws Exception {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "kim@example.org", "secret5");
        host.runJobs();
        // Signing up makes exactly one app calendar for the account.
        Cursor cal = new CalendarProvider(host.app()).queryCalendars("kim@example.org");
        assertEquals(1, cal.getCount());
        String calendarId = cal.getString(cal.getColumnIndex("_id"));
        cal.close();
        // The event starts one day ahead (86,400,000 ms) and lasts one hour (3,600,000 ms).
        long start = System.currentTimeMillis() + 86400000L;
        new CalendarProvider(host.app()).insertEvent("Dentist", start, start + 3600000L, calendarId);
        // The calendar sync runs through the sync adapter, not through the job queue.
        host.runCalendarSync("kim@example.org");
        assertEquals("Dentist", CloudServer.rows("kim@example.org", "isotimer_events").get(0).optString("title"));

        host.newInstall();
        host.logIn(host.startApp(), "kim@example.org", "secret5");
        // Logging in alone brings no events; only the calendar sync does.
        assertEquals(0, appCalendarEvents(host, "kim@example.org").size());
        host.runCalendarSync("kim@example.org");
        assertEquals(java.util.List.of("Dentist"), appCalendarEvents(host, "kim@example.org"));
    }

    @Test
    public void anEventEditedOnTheDeviceKeepsItsEditThroughTheCalendarSync() throws Exception {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "lia@example.org", "secret11");
        host.runJobs();
        CalendarProvider calendar = new CalendarProvider(host.app());
        Cursor cal = calendar.queryCalendars("lia@example.org");
        String calendarId = cal.getString(cal.getColumnIndex("_id"));
        cal.close();
        long start = System.currentTimeMillis() + 86400000L;
        long event = calendar.insertEvent("Dentist", start, start + 3600000L, calendarId);
        host.runCalendarSync("lia@example.org");

        // the user renames it in the device's calendar before the next sync
        android.content.ContentValues title = new android.content.ContentValues();
        title.put(CalendarContract.Events.TITLE, "Dentist at 3");
        calendar.updateEvent(event, title);
        // This sync has to keep the device's newer title instead of restoring the cloud's. The
        // asserts then expect it on both sides.
        host.runCalendarSync("lia@example.org");

        assertEquals(java.util.List.of("Dentist at 3"), appCalendarEvents(host, "lia@example.org"));
        assertEquals(java.util.List.of("Dentist at 3"), titles("lia@example.org", "isotimer_events"));
    }

    @Test
    public void resettingTheAppointmentsDeletesTheirCloudRowsAndKeepsTheNotes() {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "max@example.org", "secret12");
        host.runJobs();
        EgoTimerDatabase db = new EgoTimerDatabase(host.app()).open();
        db.addAppointment("Dentist", "", "shared", "", "", "2030-06-03 09:00:00", "", "", "2030-06-03 10:00:00",
                "", "", "x", "", "false", "false", "false", "false", "false", "false", "false", "", "", "", "",
                "2030-06-01 08:00:00", "12345678", "#FFFFFF", new java.util.ArrayList<>(), true, "", "");
        db.addNote("Idea", "", "", "", "2010-01-01 00:00:00", false);
        // The rows were stored without a push, so only this full sync takes them up.
        new AppController(host.app()).startBackgroundCloudSync();
        host.runJobs();
        assertEquals(java.util.List.of("Dentist"), titles("max@example.org", "appointments"));
        assertEquals(java.util.List.of("Idea"), titles("max@example.org", "notes"));

        // More's reset of the appointments, confirmed twice, and for the cloud too
        Activity more = host.start(new Intent(host.app(), com.selnevik.egoTimer.MinorActivities.More.class));
        host.settle();
        // The reset is reached from the export button.
        CloudHost.tap(more.findViewById(R.id.btnExport));
        host.settle();
        host.pick(host.app().getString(R.string.appointments));
        host.confirm();
        host.confirm();
        host.confirm();
        host.runJobs();

        assertEquals(0, titles("max@example.org", "appointments").size());
        // The reset leaves the notes on the cloud.
        assertEquals(java.util.List.of("Idea"), titles("max@example.org", "notes"));
    }

    static java.util.List<String> titles(String email, String table) {
        java.util.List<String> l = new java.util.ArrayList<>();
        for (org.json.JSONObject o : CloudServer.rows(email, table)) {
            // A row without a title gives "".
            l.add(o.optString("title"));
        }
        return l;
    }

    @Test
    public void spareTimeActivitiesStayOnTheCloudWhenTheScreenIsLeft() {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "ann@example.org", "secret11");
        host.runJobs();
        org.robolectric.android.controller.ActivityController<com.selnevik.egoTimer.MySpareTime> spare =
                Robolectric.buildActivity(com.selnevik.egoTimer.MySpareTime.class,
                        new Intent(host.app(), com.selnevik.egoTimer.MySpareTime.class).putExtra("origin", "myLife")).setup();
        host.settle();
        ((EditText) spare.get().findViewById(R.id.myEditText)).setText("Play the guitar");
        CloudHost.tap(spare.get().findViewById(R.id.btnAddSpareTime));
        host.settle();
        // Adding only stores the activity, so the change is pushed by hand.
        new AppController(host.app()).pushCloudChange(CloudSync2.SyncTable.SPARETIME);
        host.runJobs();
        assertEquals(java.util.List.of("Play the guitar"), titles("ann@example.org", "sparetime"));

        // Jobs queued by leaving the screen are run before the check, so a deletion they made
        // would show.
        spare.pause().stop();
        host.runJobs();
        assertEquals(java.util.List.of("Play the guitar"), titles("ann@example.org", "sparetime"));
    }

    @Test
    public void anOutdatedTokenIsRefreshedAndTheUploadRepeated() {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "ray@example.org", "secret8");
        host.runJobs();
        // Kept to prove that the token was replaced.
        String token = new AppPrefs(host.app()).getCloudToken();

        // The server now refuses this token. The upload has to refresh it and then repeat.
        CloudServer.expireToken("ray@example.org");
        addTask(host, "Water plants");
        host.runJobs();

        assertEquals(java.util.List.of("Water plants"), titles("ray@example.org", "tasks"));
        assertNotEquals(token, new AppPrefs(host.app()).getCloudToken());
    }

    @Test
    public void aPushMessageStartsAFullSync() {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "sue@example.org", "secret9");
        host.runJobs();
        // a row the app stores without pushing it goes up with the next full sync
        new EgoTimerDatabase(host.app()).open().addTask("Read book", "", "Dump", "newTask", 1, "", "", "", "", "", "",
                "", false);
        // Nothing goes up before the push message arrives.
        assertEquals(0, titles("sue@example.org", "tasks").size());

        android.os.Bundle data = new android.os.Bundle();
        data.putString("syncUpdate", "TASKS");
        Robolectric.buildService(com.selnevik.egoTimer.Cloud.GCM.MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        // The message only queues work, exactly one job for the sync service. It does not run it.
        assertEquals(java.util.List.of(BackgroundSyncService.class.getName()), ShadowJobQueue.pending());
        host.runJobs();

        assertEquals(java.util.List.of("Read book"), titles("sue@example.org", "tasks"));
    }

    @Test
    public void theSyncAlarmRunsTheCloudSync() {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "tim@example.org", "secret10");
        host.runJobs();
        host.startApp(); // the next start sets the sync alarms: cloud on, Google syncs off

        android.app.AlarmManager am = (android.app.AlarmManager) host.app().getSystemService(android.content.Context.ALARM_SERVICE);
        java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // One alarm only: the cloud sync. The Google syncs are off.
        assertEquals(1, alarms.size());
        // Every 15 minutes, that is 900,000 ms.
        assertEquals(15 * 60000L, alarms.get(0).getIntervalMs());
        new EgoTimerDatabase(host.app()).open().addTask("Fix bike", "", "Dump", "newTask", 1, "", "", "", "", "", "",
                "", false);

        // the alarm goes off: the system starts the service with the alarm's intent
        try {
            // Robolectric records the service the alarm would start instead of starting it. The
            // test takes that intent and starts the service itself.
            alarms.get(0).operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        Intent started = shadowOf(host.app()).getNextStartedService();
        Robolectric.buildService(BackgroundSyncService.class, started).create().startCommand(0, 1);
        host.runJobs();

        assertEquals(java.util.List.of("Fix bike"), titles("tim@example.org", "tasks"));
    }

    @Test
    public void theDataServiceFillsSuggestionsAndLanguages() throws Exception {
        CloudHost host = new CloudHost();
        // Put on the server before the app starts, so the data service finds it on its first run.
        CloudServer.putContent("languages", java.util.Map.of("isoCode", "deu", "title", "Deutsch", "languageID", "deu"));
        CloudServer.putContent("suggestions", java.util.Map.of("title", "Drink water", "entry_id", "7",
                "languageID", "eng", "body", "Two litres a day", "parentid", "0", "category", "health", "status", "new"));
        host.startApp();
        host.runJobs();

        // Polls every 100 ms for up to 20 s. On a timeout the loop falls through to the asserts,
        // which then fail.
        long until = System.currentTimeMillis() + 20000;
        while (!"false".equals(new EgoTimerDatabase(host.app()).open().getConfigValue("DataInitNaiveState"))
                && System.currentTimeMillis() < until) {
            Thread.sleep(100); // the service syncs on its own thread
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app().getDatabasePath("data").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Exactly one row, with the server's values.
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "suggestions", "title=?", new String[]{"Drink water"}));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "languages", "isoCode=? AND title=?",
                new String[]{"deu", "Deutsch"}));
        db.close();
    }
}
