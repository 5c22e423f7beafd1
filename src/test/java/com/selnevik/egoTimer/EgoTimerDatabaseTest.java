package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The data layer: a new install's schema and rows, round trips per item type, and the rules the queries rest on. */
@RunWith(RobolectricTestRunner.class)
public class EgoTimerDatabaseTest {

    private EgoTimerDatabase db;

    @Before
    public void openDatabase() {
        // This runs before each open, so no helper from an earlier test is carried into this one.
        AppHost.forgetDatabaseHelper();
        db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
    }

    @After
    public void closeDatabase() {
        // The database is closed after each test; a test that reopens it leaves the new one here
        // to close.
        db.close();
    }

    /**
     * The cursor is closed here, so callers hand in a fresh one and do not use it after.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    private static boolean contains(Cursor c, String column, String value) {
        boolean found = false;
        // All rows are scanned. An empty cursor gives false, and the cursor is closed either way.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            found |= value.equals(c.getString(c.getColumnIndex(column)));
        }
        c.close();
        return found;
    }

    /**
     * Now, moved by the given number of days, in the stored date format.
     */
    private String now(int days) {
        return CommonUtils.addDaysToDate(days, CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true),
                "yyyy-MM-dd HH:mm:ss");
    }

    private String task(String title, int priority, String date) {
        return Long.toString(db.addTask(title, "", "", "newTask", priority, "Work", "", "", "", "", "", date, false));
    }

    @Test
    public void newInstallHasSchemaAndDefaultRowsOnce() {
        for (String table : new String[]{"tasks", "appointments", "goals", "notes", "categories", "subtasks",
                "reminders", "ass_attachments", "sharings", "progress_items", "stickers"}) {
            assertTrue(table, db.tableExists(table));
        }
        assertEquals("Mo", db.getConfigValue("startWeekWith"));
        assertEquals(1, count(db.getLanguageByIsoCode("eng")));
        int suggestions = count(db.getAllFromTable("suggestions"));
        assertTrue(suggestions > 0);

        // the start's upgrades and defaults find everything there and add nothing
        db.upgradeTaskTable();
        db.upgradeAppointmentTable();
        db.upgradeSyncTable();
        db.updateSchema();
        db.createExtraTables();
        db.createDefaults();
        db.createDefaults();
        assertTrue(db.verifyTaskColumns() && db.verifyNoteColumns() && db.verifyGoalColumns() && db.verifyReminderColumns());
        assertTrue(db.upgradePurchaseTable());
        assertEquals(1, count(db.getAllFromTable("config")));
        assertEquals(suggestions, count(db.getAllFromTable("suggestions")));
    }

    @Test
    public void taskRoundTripSurvivesRestart() {
        String id = task("Write report", 2, now(0));
        // Adding the same open task again gives back the id of the stored one.
        assertEquals(id, task("Write report", 2, now(0)));   // the same open task is not stored twice
        db.updateTaskPriority(id, 3);
        db.setTaskStatus(id, "Later");
        // Closing and reopening shows the values come from the file, not from the open connection.
        db.close();
        db = new EgoTimerDatabase(RuntimeEnvironment.getApplication()).open();
        assertEquals("Write report", db.getTaskTitle(id));
        assertEquals(3, db.getTaskPriority(id));
        assertEquals("Later", db.getTaskStatus(id));
        db.markTaskDeleted(id);
        assertFalse(contains(db.getOpenTasks("Priority", 0), "_id", id));
    }

    @Test
    public void statusFiltersKeepTheirRows() {
        String open = task("open", 1, now(0));
        String done = task("done", 1, now(0));
        String idle = task("idle", 1, now(0));
        db.completeTask(done);
        db.setTaskStatus(idle, "inactive");
        Cursor openTasks = db.getOpenTasks("Priority", 0);
        assertTrue(contains(openTasks, "_id", open));
        assertFalse(contains(db.getOpenTasks("Priority", 0), "_id", done));
        assertTrue(contains(db.getCompletedTasks("Priority", 0), "_id", done));
        assertTrue(contains(db.getInactiveTasks(0), "_id", idle));
        assertTrue(contains(db.getInactiveTasks("Work", "", 0), "_id", idle));
        // All tasks here are filed under "Work", so filtering for "Home" finds none.
        assertEquals(0, count(db.getInactiveTasks("Home", "", 0)));
    }

    @Test
    public void sortingValuesPlaceTasksAtTopAndBottom() {
        String a = task("a", 1, now(0));
        String b = task("b", 1, now(0));
        db.updateSortingString(a, 10);
        db.updateSortingString(b, 20);
        // The top value is one below the smallest: 10 gives 9. The next value is one above the
        // largest of the other open tasks. After a, b's 20 gives 21; after b, a's 10 gives 11.
        // With b completed and "0" naming no task, only a's 10 counts, which gives 11.
        assertEquals(9, db.getTopSortingValue());
        assertEquals(21, db.getNextSortingValue(a));
        assertEquals(11, db.getNextSortingValue(b));
        db.setTaskStatus(b, "completed");
        assertEquals(11, db.getNextSortingValue("0"));   // completed tasks do not count

        long goal = db.insertGoal("Run", "", "myGoals", "Health", 3, 1, 0);
        // A subgoal added later gets the higher sorting value.
        long sub1 = db.insertGoal("5k", "", "myGoals", "Health", 0, 2, (int) goal);
        long sub2 = db.insertGoal("10k", "", "myGoals", "Health", 0, 2, (int) goal);
        assertTrue(Integer.parseInt(db.getGoalSortingString(Long.toString(sub2)))
                > Integer.parseInt(db.getGoalSortingString(Long.toString(sub1))));
    }

    @Test
    public void appointmentsFollowTheirDateRange() {
        String day = "2030-05-10 09:00:00";
        long id = db.addAppointment("Dentist", "", "", "", "", day, "09:00", "10:00", "2030-05-10 10:00:00",
                "", "", "", "", "false", "false", "false", "false", "false", "false", "false", "", "", "",
                "primary", now(0), "", "", new ArrayList<String>(), false, "", "");
        String sid = Long.toString(id);
        // A range of the single day finds the appointment, so both ends count as inside.
        assertTrue(contains(db.getAppointmentsInRange("2030-05-10", "2030-05-10"), "_id", sid));
        assertTrue(contains(db.getAppointmentsInRange("2030-05-01", "2030-05-31"), "_id", sid));
        // A range starting the next day leaves it out.
        assertFalse(contains(db.getAppointmentsInRange("2030-05-11", "2030-05-20"), "_id", sid));
        db.updateAppointmentTitle(sid, "Dentist appointment");
        Cursor c = db.getAppointmentDetails(sid);
        // The details cursor comes back already on its row; it is read without a move.
        assertEquals("Dentist appointment", c.getString(c.getColumnIndex("title")));
        c.close();
        db.markAppointmentDeleted(sid);
        assertFalse(contains(db.getAppointmentsInRange("2030-05-01", "2030-05-31"), "_id", sid));
    }

    @Test
    public void goalsNotesCategoriesRoundTripAndDeletedRowsDrop() {
        long goal = db.insertGoal("Learn piano", "", "myGoals", "Hobby", 3, 1, 0);
        // The same goal again gives back the stored id.
        assertEquals(goal, db.insertGoal("Learn piano", "", "myGoals", "Hobby", 3, 1, 0));
        db.updateGoalStatus(Long.toString(goal), "completed");
        assertEquals("completed", db.getGoalStatus(Long.toString(goal)));
        assertTrue(contains(db.getGoalsByStatus("completed"), "title", "Learn piano"));

        String note = Long.toString(db.addNote("Idea", "draft", "", "", "", false));
        db.updateNoteBody("final", note);
        Cursor n = db.getNote(note);
        assertEquals("final", n.getString(n.getColumnIndex("body")));
        n.close();
        db.markNoteDeleted(note);
        assertFalse(contains(db.getActiveNotes(), "_id", note));

        db.insertCategory("Family", "taskCategory");
        assertTrue(contains(db.getCategories("taskCategory", "title ASC"), "title", "Family"));
        db.markCategoryDeleted("Family", "taskCategory");
        assertFalse(contains(db.getCategories("taskCategory", "title ASC"), "title", "Family"));
    }

    @Test
    public void subtasksRemindersAttachmentsRoundTrip() {
        String parent = task("Move house", 2, now(0));
        String sub = Long.toString(db.insertSubtask("Pack books", "1", parent, "", "", ""));
        // A duplicate subtask gives -1 rather than the stored id, unlike tasks and goals.
        assertEquals(-1, db.insertSubtask("Pack books", "1", parent, "", "", ""));
        db.insertSubtask("Call movers", "1", parent, "", "", "");
        assertEquals(2, db.countActiveSubtasks(parent));
        db.setSubtaskStatus(sub, "completed");
        assertEquals("completed", db.getSubtaskStatus(sub));
        db.deleteSubtasksForParent(parent);
        assertEquals(0, db.countActiveSubtasks(parent));

        String rem = Long.toString(db.insertReminder(1000L, 15, "", parent, "tasks", parent, "tasks", 0L));
        // A reminder without a request code calls for a reset until one is set.
        assertTrue(db.needsReminderIdReset());
        db.setReminderRequestCode(rem, 5555);
        assertFalse(db.needsReminderIdReset());
        assertTrue(contains(db.getReminderRows(), "reminderID", "5555"));

        String att = Long.toString(db.insertAttachment("Contract", "", "file:///c.pdf", parent, "tasks", "file"));
        db.updateAttachmentDriveId(att, "drive-1");
        assertTrue(contains(db.getAttachments(parent, "tasks"), "gDriveID", "drive-1"));
        db.deleteAttachment(att);
        // After the delete, the parent has no attachments left.
        assertEquals(0, count(db.getAttachments(parent, "tasks")));
    }
}
