package com.selnevik.egoTimer.SideActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Freemium;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.DataTransfer;
import com.selnevik.egoTimer.Models.exp_appointments_object;
import com.selnevik.egoTimer.Models.exp_goals_object_2;
import com.selnevik.egoTimer.Models.exp_notes_object;
import com.selnevik.egoTimer.Models.exp_tasks_object;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** CSV export and import of tasks, appointments, notes and goals, and its lock for the unpaid edition. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    EgoTimerDatabase db;
    long task;

    @Before
    public void setUp() {
        AppHost.forgetDatabaseHelper();
        db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // One start keeps the export unlocked. The last test raises it to 11 to reach the lock.
        db.updateConfigValue("NumberOfStarts", "1");
        task = db.addTask("Buy milk", "", "x", "newTask", 2, "Home", "", "", "", "", "", "2024-05-01 10:00:00", false);
        // The subtask hangs under the task by the task's row id.
        db.insertSubtask("Skim", "1", Long.toString(task), "", "", "");
    }

    /** The tasks that are not deleted with this title. */
    private int count(String title) {
        try (Cursor c = db.getAllFromTable("tasks")) {
            int n = 0;
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                n += title.equals(c.getString(c.getColumnIndex("title")))
                        && !"deleted".equals(c.getString(c.getColumnIndex("status"))) ? 1 : 0;
            }
            return n;
        }
    }

    @Test
    public void csvRoundTripKeepsEveryColumn() throws Exception {
        // The comma in the title checks that fields are quoted.
        db.addAppointment("Dentist, Dr. Lee", "", "shared", "", "", "2024-06-03 09:00:00", "", "", "2024-06-03 10:00:00",
                "", "", "x", "", "false", "false", "false", "false", "false", "false", "false", "", "", "", "",
                "2024-06-01 08:00:00", "12345678", "#FFFFFF", new ArrayList<>(), true, "", "");
        // A newline, quotes and a comma in one body check the CSV escaping.
        db.addNote("Idea", "first line\n\"quoted\", second", "", "", "2010-01-01 00:00:00", false);
        db.insertGoal("Run a marathon", "", "myGoals", "Health", 0, 1, 0);
        AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        DataTransfer csv = new DataTransfer(RuntimeEnvironment.getApplication(),
                new AppController(RuntimeEnvironment.getApplication()), db, prefs);
        // The list the exporter records its files in must exist before an export.
        csv.exportedPaths = new ArrayList<>();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(csv.exportTasks(out, "t.csv"));
        List<exp_tasks_object> tasks = csv.importTasks(null, new ByteArrayInputStream(out.toByteArray()));
        // The two rows are the task and its subtask.
        assertEquals(2, tasks.size());
        assertEquals("Buy milk|2|Home|newTask", tasks.get(0).getTitle() + "|" + tasks.get(0).getPriority() + "|"
                + tasks.get(0).getCategory() + "|" + tasks.get(0).getStatus());
        // a subtask follows its task, with the task's title as its category
        assertEquals("Skim|Buy milk", tasks.get(1).getTitle() + "|" + tasks.get(1).getCategory());

        out = new ByteArrayOutputStream();
        assertTrue(csv.exportAppointments(out, "a.csv"));
        exp_appointments_object a = csv.importAppointments(null, new ByteArrayInputStream(out.toByteArray())).get(0);
        assertEquals("Dentist, Dr. Lee|2024-06-03 09:00:00|2024-06-03 10:00:00",
                a.getTitle() + "|" + a.getDateGT() + "|" + a.getEnddate());

        out = new ByteArrayOutputStream();
        assertTrue(csv.exportNotes(false, out, "n.csv"));
        exp_notes_object n = csv.importNotes(null, new ByteArrayInputStream(out.toByteArray())).get(0);
        assertEquals("Idea|first line\n\"quoted\", second", n.getTitle() + "|" + n.getBody());

        out = new ByteArrayOutputStream();
        assertTrue(csv.exportGoals(out, "g.csv"));
        List<exp_goals_object_2> goals = csv.importGoals(null, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, goals.size());
        assertEquals("Run a marathon|Health", goals.get(0).getTitle() + "|" + goals.get(0).getCategory());
    }

    /**
     * Answers the screen's next document request with the uri. Unlike pick, it does not check the
     * request's action.
     */
    private void answer(Activity screen, Uri uri) {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.host.settle();
    }

    @Test
    public void exportTasksToADocumentAndImportThemBack() {
        ImportExport screen = Screens.open(ImportExport.class);
        // The file lies inside the app's files directory, where both the export and the import
        // reach.
        Uri file = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tasks.csv"));

        Screens.tap(screen.findViewById(R.id.btnExportCSV));
        Screens.choose(screen.getString(R.string.Tasks));
        answer(screen, file);
        assertEquals(screen.getString(R.string.ExportSuccessful), ShadowToast.getTextOfLatestToast());
        // Once marked deleted the task no longer counts, so the import below must bring it back.
        db.setTaskStatus(Long.toString(task), "deleted");
        assertEquals(0, count("Buy milk"));

        Screens.tap(screen.findViewById(R.id.btnImportCSV));
        Screens.choose(screen.getString(R.string.Tasks));
        answer(screen, file);
        assertEquals(screen.getString(R.string.ImportSuccessful), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("Buy milk"));
        // The subtask comes back too, exactly once.
        assertEquals(1, count("Skim"));
    }

    @Test
    public void unpaidExportAfterTheFreeStartsLeadsToFreemium() {
        // Past the free starts the export is locked.
        db.updateConfigValue("NumberOfStarts", "11");
        ImportExport screen = Screens.open(ImportExport.class);
        Screens.tap(screen.findViewById(R.id.btnExportCSV));
        // Confirms the lock notice.
        Screens.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        assertEquals(Freemium.class.getName(), Screens.className(Screens.started(screen)));
    }
}
