package com.selnevik.egoTimer.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.google.android.gms.wearable.DataMap;
import com.selnevik.egoTimer.Cloud.ShadowJobQueue;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.WearService;
import com.selnevik.egoTimer.stubs.WearableStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The watch: it asks for an update and gets today's tasks and agenda, and completes a task in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobQueue.class)
public class WearJobsTest {

    final GoogleHost host = new GoogleHost();
    final EgoTimerDatabase db = new EgoTimerDatabase(host.app()).open();

    static String todayAt(int hour) {
        // Digits are not pattern letters, so the hour is inserted literally. For example, hour 9
        // gives today's date followed by " 09:00:00".
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd " + String.format("%02d", hour) + ":00:00");
        // dateGT is stored in UTC, so "today" is taken in GMT.
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /**
     * Returns the "title" of each map under the key, in order.
     */
    static List<String> titles(DataMap item, String key) {
        List<String> t = new ArrayList<>();
        for (DataMap m : item.getDataMapArrayList(key)) {
            t.add(m.getString("title"));
        }
        return t;
    }

    @Test
    public void theWatchGetsTodaysTasksAndAgendaAndCompletesATask() throws Exception {
        String plants = Long.toString(db.addTask("Water plants", "", "Task", "newTask", 1, "Home", "", "", "", "", "",
                todayAt(9), false));
        db.addTask("Call Ann", "", "Task", "newTask", 1, "Home", "", "", "", "", "", todayAt(10), false);
        // Calendar permissions are granted so the service can read the device calendar for the
        // agenda.
        shadowOf(host.app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        ContentValues cal = new ContentValues(); // the device's calendar, as the user's calendar app keeps it
        cal.put(Calendars.ACCOUNT_NAME, GoogleHost.EMAIL);
        cal.put(Calendars.ACCOUNT_TYPE, "com.google");
        cal.put(Calendars.CALENDAR_DISPLAY_NAME, "Personal");
        cal.put(Calendars.VISIBLE, 1);
        ContentValues event = new ContentValues();
        // The calendar is inserted first. Its id, the last segment of the returned URI, ties the
        // event to it.
        event.put(Events.CALENDAR_ID, host.app().getContentResolver().insert(Calendars.CONTENT_URI, cal).getLastPathSegment());
        event.put(Events.TITLE, "Dentist");
        // The event starts one hour from now (3600000 ms) and ends two hours from now (7200000
        // ms).
        event.put(Events.DTSTART, System.currentTimeMillis() + 3600000);
        event.put(Events.DTEND, System.currentTimeMillis() + 7200000);
        event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        host.app().getContentResolver().insert(Events.CONTENT_URI, event);
        WearService service = Robolectric.buildService(WearService.class).create().get();

        // "/request_sync" carries an empty payload. The reply is published as the "/synciso" data
        // item.
        service.onMessageReceived(WearableStandIn.message("/request_sync", new byte[0]));
        host.waitFor("the data item", () -> WearableStandIn.dataItem("/synciso") != null);
        DataMap item = WearableStandIn.dataItem("/synciso");
        assertTrue(titles(item, "tasks").toString(), titles(item, "tasks").containsAll(List.of("Water plants", "Call Ann")));
        assertTrue(titles(item, "events").toString(), titles(item, "events").contains("Dentist"));

        // The update names the task by its row id in the app, with "completed" as the status to
        // store.
        JSONObject done = new JSONObject().put("type", "task").put("rowId", plants).put("title", "Water plants")
                .put("status", "completed").put("dateGT", "").put("create", false);
        service.onMessageReceived(WearableStandIn.message("/request_update", done.toString().getBytes(StandardCharsets.UTF_8)));
        // The wait ends when a new data item no longer lists the completed task, which shows the
        // app sent fresh data after the change.
        host.waitFor("the new data item", () -> !titles(WearableStandIn.dataItem("/synciso"), "tasks").contains("Water plants"));
        assertEquals("completed", host.value("SELECT status FROM tasks WHERE _id=?", plants));
    }
}
