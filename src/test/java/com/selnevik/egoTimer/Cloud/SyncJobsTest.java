package com.selnevik.egoTimer.Cloud;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.widget.EditText;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.QuickAdder;
import com.selnevik.egoTimer.stubs.CloudServer;
import com.selnevik.egoTimerLight.R;

import calendar.provider.access.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The sync jobs from the app's start against the server stand-in; a second install is new app data in the same run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobQueue.class)
public class SyncJobsTest {

    /** Adds a task with the top bar's adder, as the user does. */
    static void addTask(CloudHost host, String title) {
        Activity adder = host.start(new Intent(host.app(), QuickAdder.class));
        host.settle();
        ((EditText) adder.findViewById(R.id.edittext)).setText(title);
        CloudHost.tap(adder.findViewById(R.id.btnAdd));
        host.settle();
    }

    /** title → status of the tasks on this install. */
    static java.util.Map<String, String> tasks(CloudHost host) {
        java.util.Map<String, String> m = new java.util.HashMap<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app().getDatabasePath("data").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT title, status FROM tasks", null);
        while (c.moveToNext()) {
            m.put(c.getString(0), c.getString(1));
        }
        c.close();
        db.close();
        return m;
    }

    static String taskId(CloudHost host, String title) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app().getDatabasePath("data").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT _id FROM tasks WHERE title=?", new String[]{title});
        c.moveToFirst();
        String id = c.getString(0);
        c.close();
        db.close();
        return id;
    }

    @Test
    public void itemsAChangeAndADeletionReachTheOtherInstalls() throws Exception {
        CloudHost host = new CloudHost();
        host.signUp(host.startApp(), "eve@example.org", "secret4");
        host.runJobs();
        addTask(host, "Call Tom");
        addTask(host, "Pay rent");
        host.runJobs();
        assertEquals(2, CloudServer.rows("eve@example.org", "tasks").size());

        host.newInstall();
        host.logIn(host.startApp(), "eve@example.org", "secret4");
        host.runJobs();
        assertEquals("newTask", tasks(host).get("Call Tom"));
        assertEquals("newTask", tasks(host).get("Pay rent"));

        // as the task editor saves a title and deletes
        EgoTimerDatabase db = new EgoTimerDatabase(host.app()).open();
        AppController app = new AppController(host.app());
        String tom = taskId(host, "Call Tom");
        db.setTaskTitle(tom, "Call Tom at 5");
        app.pushCloudChangeForId(tom, CloudSync2.SyncTable.TASKS);
        String rent = taskId(host, "Pay rent");
        db.markTaskDeleted(rent);
        app.pushCloudChangeForId(rent, CloudSync2.SyncTable.TASKS);
        host.runJobs();

        host.newInstall();
        host.logIn(host.startApp(), "eve@example.org", "secret4");
        host.runJobs();
        assertEquals("newTask", tasks(host).get("Call Tom at 5"));
        assertEquals("deleted", tasks(host).get("Pay rent"));
        assertEquals(2, tasks(host).size());
    }

    /** The app calendar's events on the device calendar (the provider stand-in) of this install. */
    static java.util.List<String> appCalendarEvents(CloudHost host, String email) {
        java.util.List<String> l = new java.util.ArrayList<>();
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
        Cursor cal = new CalendarProvider(host.app()).queryCalendars("kim@example.org");
        assertEquals(1, cal.getCount());
        String calendarId = cal.getString(cal.getColumnIndex("_id"));
        cal.close();
        long start = System.currentTimeMillis() + 86400000L;
        new CalendarProvider(host.app()).insertEvent("Dentist", start, start + 3600000L, calendarId);
        host.runCalendarSync("kim@example.org");
        assertEquals("Dentist", CloudServer.rows("kim@example.org", "isotimer_events").get(0).optString("title"));

        host.newInstall();
        host.logIn(host.startApp(), "kim@example.org", "secret5");
        assertEquals(0, appCalendarEvents(host, "kim@example.org").size());
        host.runCalendarSync("kim@example.org");
        assertEquals(java.util.List.of("Dentist"), appCalendarEvents(host, "kim@example.org"));
    }
}
