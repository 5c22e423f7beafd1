/*
 * Robolectric tests of the Google Calendar sync, run against GoogleServer, whose calendars and
 * events the tests fill and read through static calls; the job queue is replaced by
 * ShadowJobQueue. Data flows both ways: events put on the server come into the appointments table
 * after a sync, and appointments made or edited in the app show up as events on the server.
 * Results are not there when a call returns, so each step starts the sync and then polls with
 * host.waitFor until a database value or a server event appears. host and prefs are fields, so
 * each test gets its own pair.
 */
package com.selnevik.egoTimer.Sync;

import static com.selnevik.egoTimer.Sync.GoogleHost.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.Activity_Template1;
import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cloud.ShadowJobQueue;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.GoogleAccountChooser;
import com.selnevik.egoTimer.SideActivities.SelectGoogleCalendars;
import com.selnevik.egoTimer.stubs.GoogleServer;
import com.selnevik.egoTimerLight.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** The Google Calendar jobs, from the app's sync entry points against the Google stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobQueue.class)
public class GoogleCalendarJobsTest {

    final GoogleHost host = new GoogleHost();
    final AppPrefs prefs = new AppPrefs(host.app());

    /** Today at the hour, GMT, as Google writes it. */
    static String today(int hour) {
        // The hour is pasted into the pattern as a literal and the formatter runs in GMT, so hour
        // 9 gives the current GMT date followed by T09:00:00.000Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'" + String.format("%02d", hour) + ":00:00.000'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** The event of the summary on Google's side (the primary calendar), null when there is none. */
    static JSONObject googleEvent(String summary) {
        // Reads the primary calendar, addressed by the account's email as both account and
        // calendar id; the first exact summary match wins.
        for (JSONObject e : GoogleServer.events(EMAIL, EMAIL)) {
            if (summary.equals(e.optString("summary"))) {
                return e;
            }
        }
        return null;
    }

    static JSONObject event(String summary, String start, String end, String... recurrence) throws Exception {
        JSONObject e = new JSONObject().put("summary", summary);
        // A 10-character yyyy-MM-dd start makes an all-day event under the "date" key, and
        // anything longer makes a timed one under "dateTime"; end uses the same key as start.
        String key = start.length() == 10 ? "date" : "dateTime";
        e.put("start", new JSONObject().put(key, start)).put("end", new JSONObject().put(key, end));
        // recurrence is added only when rules are given, so plain events carry no such field.
        if (recurrence.length > 0) {
            e.put("recurrence", new JSONArray(recurrence));
        }
        return e;
    }

    /** The sync the app starts (AppController.startSyncFor and the background service). */
    void sync(String what, java.util.function.BooleanSupplier done) {
        // Starts the sync the app's entry points start, then waits under the given label until
        // done holds.
        new GoogleSyncManager(host.app()).syncCalendarsIfOnline();
        host.waitFor(what, done);
    }

    @Test
    public void aGoogleAccountAndTheCalendarsToSyncAreChosen() throws Exception {
        // A second calendar, Work, beside the primary, with one event today in each.
        GoogleServer.addCalendar(EMAIL, "work@group.calendar.google.com", "Work", "7");
        GoogleServer.putEvent(EMAIL, EMAIL, event("Dentist", today(12), today(13)));
        GoogleServer.putEvent(EMAIL, "work@group.calendar.google.com", event("Review", today(14), today(15)));

        GoogleAccountChooser chooser = Robolectric.buildActivity(GoogleAccountChooser.class).setup().get();
        // The chooser first starts the system account picker for a result. Answering it with the
        // account stores that account as the default tasks account and finishes the chooser.
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent; // the system's account chooser
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        assertEquals(EMAIL, prefs.getDefaultGoogleTasksAccount());
        assertTrue(chooser.isFinishing());

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Takes the first intent off the screen's list, so the one read after the sync is the
        // calendar choice.
        shadowOf(screen).getNextStartedActivity(); // the account chooser's, answered above
        new GoogleSyncManager(screen, true).syncAccountsAsync(); // reads the calendar lists, then opens the choice
        host.waitFor("the calendar choice", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        // Resolving through the package manager checks that the screen is declared, not only
        // named.
        assertEquals(SelectGoogleCalendars.class.getName(), // declared in the manifest, as a device needs
                screen.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        SelectGoogleCalendars choice = Robolectric.buildActivity(SelectGoogleCalendars.class, opened).setup().get();
        ViewGroup rows = choice.findViewById(R.id.llAccounts);
        // Row 0 is the account and rows 1 and 2 are its calendars, with Work last; unchecking Work
        // marks it unselected in google_calendars.
        assertEquals(3, rows.getChildCount()); // the account, then its calendars
        assertEquals("Work", ((TextView) rows.getChildAt(2).findViewById(R.id.txtTitle)).getText().toString());
        rows.getChildAt(2).findViewById(R.id.chkCheck).performClick();
        assertEquals("unselected", host.value("SELECT status FROM google_calendars WHERE title='Work'"));

        // The sync must bring in Dentist from the primary calendar but not Review, which sits only
        // in the unselected Work calendar.
        sync("the events", () -> host.value("SELECT _id FROM appointments WHERE title='Dentist'") != null);
        assertNull(host.value("SELECT _id FROM appointments WHERE title='Review'"));
    }

    @Test
    public void eventsOfAGoogleCalendarComeInAndFollowTheirChanges() throws Exception {
        // Turns off the device calendar provider, so events land in the appointments table checked
        // below.
        prefs.setUseCalendarProvider(false);
        String dentist = GoogleServer.putEvent(EMAIL, EMAIL, event("Dentist", today(12), today(13))).getString("id");
        String holiday = GoogleServer.putEvent(EMAIL, EMAIL, event("Holiday", "2031-03-06", "2031-03-07"))
                .getString("id");
        // Weekly on Monday and Wednesday, four times; the cancel below removes one instance, which
        // must come back as an exception.
        String yoga = GoogleServer.putEvent(EMAIL, EMAIL, event("Yoga", "2031-03-03T18:00:00.000Z",
                "2031-03-03T19:00:00.000Z", "RRULE:FREQ=WEEKLY;COUNT=4;BYDAY=MO,WE")).getString("id");
        GoogleServer.cancelEvent(EMAIL, EMAIL, yoga, "20310305T180000Z");

        firstSync();

        assertEquals("Dentist", host.value("SELECT title FROM appointments WHERE googleID=?", dentist));
        // A timed event keeps its GMT hour in dateGT, so 12:00 on Google gives 12:00:00 on the
        // same date; an all-day event keeps only the date.
        assertEquals(today(12).substring(0, 10) + " 12:00:00",
                host.value("SELECT dateGT FROM appointments WHERE googleID=?", dentist));
        assertEquals("2031-03-06", host.value("SELECT dateGT FROM appointments WHERE googleID=?", holiday));
        // The weekly rule maps to a 7-day repeat with the Wednesday flag, the rule's COUNT of 4 to
        // repeats_count, and the cancelled instance to an entry in EXDATE.
        assertEquals("7", host.value("SELECT repeatXdays FROM appointments WHERE googleID=?", yoga));
        assertEquals("true", host.value("SELECT isRoutineWe FROM appointments WHERE googleID=?", yoga));
        assertEquals("4", host.value("SELECT repeats_count FROM appointments WHERE googleID=?", yoga));
        assertTrue(host.value("SELECT EXDATE FROM appointments WHERE googleID=?", yoga).contains("2031-03-05 18:00:00"));

        // The daily sheet, once it has window focus and has settled, must list today's Dentist;
        // the joined texts serve as the failure message.
        _Calendar calendar = Robolectric.buildActivity(_Calendar.class, new Intent(host.app(), _Calendar.class)
                .putExtra("calendar_sheet", "daily")).setup().windowFocusChanged(true).get();
        host.settle();
        String shown = String.join(" | ", AppHost.texts(calendar));
        assertTrue(shown, shown.contains("Dentist"));

        // The changes are made only after the stamp has passed, so they count as newer than the
        // last sync.
        pastTheSyncStamp();
        JSONObject changed = event("Dentist (moved)", "2031-03-04T11:00:00.000Z", "2031-03-04T11:30:00.000Z");
        GoogleServer.putEvent(EMAIL, EMAIL, changed.put("id", dentist));
        // Moves Dentist and cancels Holiday; the next sync must update Dentist and leave no
        // newAppointment row for Holiday.
        GoogleServer.cancelEvent(EMAIL, EMAIL, holiday, null);
        sync("the changes", () -> "Dentist (moved)".equals(
                host.value("SELECT title FROM appointments WHERE googleID=?", dentist)));

        assertEquals("2031-03-04 11:00:00", host.value("SELECT dateGT FROM appointments WHERE googleID=?", dentist));
        assertNull(host.value("SELECT _id FROM appointments WHERE googleID=? AND status='newAppointment'", holiday));
    }

    /** The first sync: the calendar list, then the events. */
    void firstSync() {
        // The first run counts as done once the primary calendar's row in google_calendars has a
        // status.
        sync("the calendar list", () -> host.value("SELECT status FROM google_calendars WHERE googleID=?", EMAIL) != null);
        // the sync ends (its "finished" broadcast) before Google's side changes: it pushes its own rows last
        int[] finished = {0};
        // Each GoogleSyncCalendar broadcast whose SyncingGoogleCalendar extra is "false" adds one,
        // and the second sync counts as done after the first such broadcast.
        host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0] += "false".equals(intent.getStringExtra("SyncingGoogleCalendar")) ? 1 : 0;
            }
        }, new IntentFilter("GoogleSyncCalendar"), Context.RECEIVER_NOT_EXPORTED);
        sync("the events", () -> finished[0] > 0);
    }

    /** Waits until the wall clock's second is past the sync's stamp: a change on Google's side counts when later. */
    void pastTheSyncStamp() {
        // Compares the two timestamps as strings, which orders them in time when both use one
        // fixed-width layout; the wait ends once the current UTC second is later than the stamp.
        String stamp = host.value("SELECT date_last_sync FROM google_calendars WHERE googleID=?", EMAIL);
        host.waitFor("a second past the sync's stamp", () -> CommonUtils.currentUtcTimestamp().compareTo(stamp) > 0);
    }

    /** West of GMT (America/New_York) a change on Google's side comes in on the next sync. */
    @Test
    public void aChangeOnGoogleComesInWestOfGmt() throws Exception {
        // The default zone is saved and restored in finally, so the change of zone does not reach
        // later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            prefs.setUseCalendarProvider(false);
            JSONObject dentist = event("Dentist", "2031-03-04T11:00:00.000Z", "2031-03-04T12:00:00.000Z");
            String id = GoogleServer.putEvent(EMAIL, EMAIL, dentist).getString("id");
            firstSync();
            pastTheSyncStamp();
            // Same id with a new summary, so this is an update of the existing event.
            GoogleServer.putEvent(EMAIL, EMAIL, dentist.put("summary", "Dentist (moved)").put("id", id));
            sync("the change", () -> "Dentist (moved)".equals(
                    host.value("SELECT title FROM appointments WHERE googleID=?", id)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Opens the editor on an existing row by RowId and settles, so its fields are loaded.
     */
    EditAppointment editor(String rowId) {
        EditAppointment editor = Robolectric.buildActivity(EditAppointment.class,
                new Intent(host.app(), EditAppointment.class).putExtra("RowId", rowId)).setup().get();
        host.settle();
        return editor;
    }

    @Test
    public void aChangedAppointmentOnThePrimaryPlaceholderGoesToGoogle() {
        host.startApp();
        prefs.setUseCalendarProvider(false);
        prefs.setAutoSync(AppPrefs.SyncSource.GCalendar, true);
        firstSync(); // the account's calendar is now chosen by its id, not as "primary"
        Activity_Template1 first = (Activity_Template1) host.run(new Intent(host.app(), _Calendar.class));
        first.dispatchInput("Team lunch", "touchDaily");
        host.waitFor("the event on Google", () -> googleEvent("Team lunch") != null);
        String rowId = host.value("SELECT _id FROM appointments WHERE googleID=?", googleEvent("Team lunch").optString("id"));
        // The row made before the calendar list was read still names "primary", and the change
        // below must reach Google through that name.
        assertEquals("primary", host.value("SELECT assoc_calendar FROM appointments WHERE _id=?", rowId));

        prefs.setAutoSync(AppPrefs.SyncSource.GCalendar, false); // changed now, sent with the next sync
        EditAppointment editor = editor(rowId);
        ((TextView) editor.findViewById(R.id.edittextTask)).setText("Team lunch at noon");
        // Finishing the editor saves the new title; with auto-sync off, only the explicit sync
        // below sends it.
        editor.finish();
        host.settle();
        sync("the change on Google", () -> googleEvent("Team lunch at noon") != null);
    }

    @Test
    public void anAppointmentMadeInTheAppGoesToGoogleAndItsChangeAndDeletionFollow() {
        host.startApp();
        prefs.setUseCalendarProvider(false); // the app's own calendar, synced with Google
        prefs.setAutoSync(AppPrefs.SyncSource.GCalendar, true);
        Activity_Template1 first = (Activity_Template1) host.run(new Intent(host.app(), _Calendar.class));
        first.dispatchInput("Team lunch", "touchDaily"); // what the top bar's adder hands on for today
        host.waitFor("the event on Google", () -> googleEvent("Team lunch") != null);
        String id = googleEvent("Team lunch").optString("id");
        String rowId = host.value("SELECT _id FROM appointments WHERE googleID=?", id);
        assertEquals("Team lunch", host.value("SELECT title FROM appointments WHERE _id=?", rowId));

        EditAppointment editor = editor(rowId);
        ((TextView) editor.findViewById(R.id.edittextTask)).setText("Team lunch at noon");
        editor.finish();
        // With auto-sync on, finishing the editor is enough to send the change.
        host.waitFor("the change on Google", () -> googleEvent("Team lunch at noon") != null);
        // The same Google id shows the event was updated, not made anew.
        assertEquals(id, googleEvent("Team lunch at noon").optString("id"));

        EditAppointment again = editor(rowId);
        // Delete asks for confirmation and host.confirm answers it; the event must then turn
        // cancelled on Google rather than vanish.
        AppHost.tap(again.findViewById(R.id.btnDelete));
        host.settle();
        host.confirm();
        host.waitFor("the deletion on Google", () -> "cancelled".equals(googleEvent("Team lunch at noon").optString("status")));
    }
}
