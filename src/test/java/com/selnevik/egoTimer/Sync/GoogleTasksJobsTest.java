package com.selnevik.egoTimer.Sync;

import static com.selnevik.egoTimer.Sync.GoogleHost.EMAIL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.selnevik.egoTimer.Cloud.ShadowJobQueue;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.SideActivities.SelectGoogleTasks;
import com.selnevik.egoTimer.stubs.GoogleServer;
import com.selnevik.egoTimerLight.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Google Tasks jobs, from the app's sync entry points against the Google stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobQueue.class)
public class GoogleTasksJobsTest {

    /**
     * Fields are initialised in textual order. host must come first, because db is built on
     * host.app().
     */
    final GoogleHost host = new GoogleHost();
    final EgoTimerDatabase db = new EgoTimerDatabase(host.app()).open();

    /** The user picks the account for Google Tasks: the default one, checked on the accounts screen. */
    void chooseTasksAccount() {
        // The default is set before the screen is built, so the screen lists it. The tap then
        // checks its box, which is asserted below.
        new AppPrefs(host.app()).setDefaultGoogleTasksAccount(EMAIL);
        SelectGoogleTasks screen = Robolectric.buildActivity(SelectGoogleTasks.class).setup().get();
        ViewGroup rows = screen.findViewById(R.id.llAccounts);
        rows.getChildAt(0).findViewById(R.id.chkCheck).performClick();
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.chkCheck)).isChecked());
    }

    /**
     * Every task is a new priority-1 "Task"; only the title, category and due time vary.
     */
    String task(String title, String category, String dateGT) {
        return Long.toString(db.addTask(title, "", "Task", "newTask", 1, category, "", "", "", "", "", dateGT, false));
    }

    /**
     * Searches every list of the account, matching list title and then task title. It returns null
     * if either is missing, so it can serve as a wait condition.
     */
    static JSONObject googleTask(String listTitle, String title) {
        for (JSONObject list : GoogleServer.taskLists(EMAIL)) {
            if (list.optString("title").equals(listTitle)) {
                for (JSONObject t : GoogleServer.tasks(EMAIL, list.optString("id"))) {
                    if (t.optString("title").equals(title)) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    void sync(String what, java.util.function.BooleanSupplier done) {
        new GoogleSyncManager(host.app()).syncTasksIfOnline(); // as AppController.startSyncFor does
        host.waitFor(what, done);
    }

    @Test
    public void tasksOfACategoryGoToTheirGoogleListAndTheirChangesComeBack() throws Exception {
        chooseTasksAccount();
        String report = task("Write report", "Work", "2031-03-04 09:00:00");
        String slides = task("Make slides", "Work", "2031-03-05 09:00:00");
        String milk = task("Buy milk", host.app().getString(R.string.unsorted), "2031-03-06 09:00:00");

        // "Work" tasks go to a Google list of that name. The unsorted category goes to the list
        // titled "My Tasks".
        sync("the tasks on Google", () -> googleTask("Work", "Make slides") != null
                && googleTask("My Tasks", "Buy milk") != null);
        JSONObject onGoogle = googleTask("Work", "Write report");
        assertTrue(onGoogle.getString("due"), onGoogle.getString("due").startsWith("2031-03-04T")); // a day: Google keeps no time
        // The Google task id is written back into the app's row.
        assertEquals(onGoogle.getString("id"), host.value("SELECT googleID FROM tasks WHERE _id=?", report));

        String work = host.value("SELECT google_tasklist_ID FROM tasks WHERE _id=?", report);
        GoogleServer.changeTask(EMAIL, work, onGoogle.getString("id"), new JSONObject().put("status", "completed"));
        GoogleServer.changeTask(EMAIL, work, googleTask("Work", "Make slides").getString("id"),
                new JSONObject().put("deleted", true));
        // "@default" addresses the default list, which is where the unsorted task went.
        GoogleServer.changeTask(EMAIL, "@default", googleTask("My Tasks", "Buy milk").getString("id"),
                new JSONObject().put("due", "2031-03-09T00:00:00.000Z"));
        // Only the completed status is waited on. The deleted status and the moved due day are
        // checked afterwards, on the assumption that the same sync brought them in.
        sync("the changes back", () -> "completed".equals(host.value("SELECT status FROM tasks WHERE _id=?", report)));

        assertEquals("deleted", host.value("SELECT status FROM tasks WHERE _id=?", slides));
        // Only the day is compared, since Google's due value carries no time of day.
        assertEquals("2031-03-09", host.value("SELECT substr(dateGT, 1, 10) FROM tasks WHERE _id=?", milk));
    }

    @Test
    public void clearingTheGoogleTaskListsDeletesThemAndForgetsTheirIds() {
        chooseTasksAccount();
        String report = task("Write report", "Work", "2031-03-04 09:00:00");
        sync("the task on Google", () -> googleTask("Work", "Write report") != null);

        // This entry point is expected to delete the synced task lists and clear the tasks' Google
        // ids.
        new GoogleSyncManager(host.app()).syncWithSavedAccount(46, "", "", false);
        // The clearing is done once only the default list remains and the task's googleID is
        // empty.
        host.waitFor("the lists cleared", () -> GoogleServer.taskLists(EMAIL).size() == 1
                && host.value("SELECT googleID FROM tasks WHERE _id=?", report).isEmpty());
        assertEquals("My Tasks", GoogleServer.taskLists(EMAIL).get(0).optString("title"));
        // The last-sync time goes back to its fixed starting value.
        assertEquals("2010-01-01 00:00:00", new AppPrefs(host.app()).getLastGoogleTaskSync(true));
    }
}
