package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import calendar.provider.access.CalendarProvider;
import com.selnevik.egoTimer.Cal.RecurringEventExpander;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.Models.FacebookPicture;
import com.selnevik.egoTimer.Models.FocusItem;
import com.selnevik.egoTimer.Models.GoalRecord;
import com.selnevik.egoTimer.ProgressReport.ProgressItem;
import com.selnevik.egoTimer.ProgressReport.ProgressReportItem;
import com.selnevik.egoTimer.billing.PurchaseModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Data-access layer over one SQLiteDatabase; query methods return cursors already moved to the
 * first row, and the caller must close them.
 */
// Queries and updates for appointments, tasks, goals, notes, contacts and sharing,
// plus helpers that add missing columns to existing tables.
/**
 * Holds the SQLite helper for the app's local tables; both static helper fields are shared by
 * every instance of this class.
 */
/**
 * Wraps the app's SQLiteDatabase with table-specific reads and writes. Query methods that return a
 * Cursor hand ownership to the caller, who must close it; boolean and String lookups close their
 * own cursors.
 */
public class EgoTimerDatabase {


    private static DatabaseHelper instance;
    private static DatabaseHelper dbHelper = null;
    public static String defaultOrder = "priority DESC";
    private SQLiteDatabase database = null;
    private Context context = null;
    // Columns of ass_contacts as MinorActivities/Ass_Contacts reads them; a contact's lookup key
    // is kept in path.
    public static final String COL_ROW_ID = "_id";
    public static final String COL_NAME = "title";
    public static final String COL_EMAILS = "email_address";
    public static final String COL_DATE = "date";
    public static final String COL_CONTACT_ID = "contact_id";
    public static final String COL_LOOKUP_KEY = "path";
    public static final String DEFAULT_TABLE_TYPE = "tasks";

    public EgoTimerDatabase(Context context) {
        // Keeps the application context so this object does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }


    private String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * With several notes sharing the _id, the newest by date wins. Returns "" when none match.
     */
    private String getNoteParent(String assId) {
        Cursor c = database.query("ass_notes", new String[]{"parent"}, "_id=?",
                new String[]{assId}, null, null, "date DESC");
        String eParent = "";

        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {

                eParent = c.getString(c.getColumnIndex("parent"));

            }
            c.close();
        }
        return eParent;
    }


    /**
     * Returns false when the ALTER fails, for example when the column already exists, so the call
     * can be repeated on every start. The other add*Column helpers below follow the same pattern.
     */
    private boolean addAssocCalendarColumn() {
        try {
            String sql = "ALTER TABLE appointments ADD COLUMN " + "assoc_calendar";
            database.execSQL(sql);
        } catch (SQLException e) {
            return false;
        }
        return true;
    }


    public boolean addColorFgColumn() {
        try {
            String sql = "ALTER TABLE appointments ADD COLUMN " + "color_fg";
            database.execSQL(sql);
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Lazily creates one shared helper for the whole process. Later calls return it even if a
     * different Context is passed.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (dbHelper == null)
            dbHelper = new DatabaseHelper(context);

        return dbHelper;
    }


    // Returns the first non-empty value of the column and closes the cursor.
    private String getFirstNonEmptyValue(Cursor c, String fieldName) {
        String value = "";
        if (c != null) {
            c.moveToFirst();

            int colIndex = c.getColumnIndex(fieldName);
            // The loop stops at the first value CommonUtils.isNotEmpty accepts. Otherwise it keeps
            // the latest value read, which may be null or empty.
            while (!c.isAfterLast()) {
                value = c.getString(colIndex);
                if (CommonUtils.isNotEmpty(value)) {
                    break;
                }
                c.moveToNext();

            }

            c.close();
        }
        return value;

    }

    private boolean addRepeatsCountColumn() {
        try {
            String sql = "ALTER TABLE appointments ADD COLUMN " + "repeats_count";
            database.execSQL(sql);
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    public boolean addRepeatsEnddateColumn() {
        try {
            String sql = "ALTER TABLE appointments ADD COLUMN " + "repeats_enddate";
            database.execSQL(sql);
        } catch (SQLException e) {
            return false;
        }
        return true;
    }


    private boolean addIntervalColumn() {
        try {
            String sql = "ALTER TABLE appointments ADD COLUMN " + "interval";
            database.execSQL(sql);
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * IF NOT EXISTS lets this run on every open without failing.
     */
    private void createReminderDuplFixerTable() {
        String sql = "CREATE TABLE IF NOT EXISTS reminder_dupl_fixer ("
                + "_id" + " integer primary key autoincrement, " +

                "appointment_id" + " integer, " + "title" + " text, " +
                "startMillis" + " integer, " + "type" + " text, " + "status" + " text, "
                + "reminder" + " integer, " + "date" + " text" + ");";
        database.execSQL(sql);
    }

    /**
     * Ranks rows by status: newTask sorts first, then newAppointment, newNote, newGoal and new.
     * completed comes sixth, and any other status, including NULL, sorts last. Inside each rank
     * the newest date comes first.
     */
    private String getTaskOrderSql() {
        return "CASE "
                + "WHEN status = 'newTask' THEN 1 "
                + "WHEN status = 'newAppointment' THEN 2 "
                + "WHEN status = 'newNote' THEN 3 "
                + "WHEN status = 'newGoal' THEN 4 "
                + "WHEN status = 'new' THEN 5 "
                + "WHEN status = 'completed' THEN 6 "
                + "ELSE 7 END, " + "date" + " DESC ";
    }

    /**
     * Keeps rows that are unassigned (id 0 or below) or assigned to userId. For example, userId 5
     * gives "assigned_user_id <= 0 OR assigned_user_id = 5". The string starts with AND, so it
     * must be appended to an existing WHERE clause.
     */
    private String assignedUserClause(long userId) {
        return " AND ( " + "assigned_user_id" + " <= 0 OR " +
                "  " + "assigned_user_id" + " = " + Long.toString(userId) + " ) ";
    }

    /**
     * The week bounds are spliced into the SQL text, so they must be date strings SQLite's date()
     * accepts. A row matches when its start date or its end date, in local time, falls inside the
     * range; both bounds are inclusive. Only rows with status newAppRepeatInstance are returned,
     * and the cursor is left on the first row.
     */
    public Cursor getRepeatingAppointmentsBetween(String dateWeekbegin, String dateWeekend) {
        Cursor c = database.query(true, "repeating_appointments", new String[]{
                        "_id", "title", "enddate", "dateGT", "color"},
                "((date(" + "dateGT" + ", 'localtime') BETWEEN date('" + dateWeekbegin + "')  AND date('" + dateWeekend + "')) OR "
                        +
                        "(date(" + "enddate" + ", 'localtime') BETWEEN date('" + dateWeekbegin + "')  AND date('" + dateWeekend + "')) ) AND status =? "
                , new String[]{"newAppRepeatInstance"}, null, null, "dateGT" + " ASC", null);
        if (c != null) {
            c.moveToFirst();
        }

        return c;
    }

    // Adds the cloud sync columns to tables that lack them.
    public void ensureSyncColumns() {

        // Each table gets cloudID and last_cloud_sync_date when missing. A missing
        // cloud_sync_status also leads to addLastCloudSyncColumn.
        String[] tables = new String[]{"goal_spans", "goal_parents_app_cp", "reminders"};
        for (String table : tables) {

            if (!columnExists(table, "cloudID")) {
                addCloudIdColumn(table);
            }
            if (!columnExists(table, "last_cloud_sync_date")) {
                addLastCloudSyncColumn(table);
            }
            if (!columnExists(table, "cloud_sync_status")) {
                addLastCloudSyncColumn(table);
            }

        }

    }

    public boolean deleteBirthday(String id) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("status", "deleted");
        args.put("date", nowDate);

        // Birthdays are soft-deleted: status and date are updated instead of removing the row.
        return database.update("birthdays", args, "_id=?", new String[]{id}) > 0;
    }

    public boolean insertLanguage(String  isoCode, String title, String languageID) {

        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("languageID", languageID);
        initialValues.put("isoCode", isoCode);
        initialValues.put("date", nowDate);

        // The insert happens only when no matching language exists. A duplicate returns false, the
        // same as a failed insert.
        if (!languageExists(languageID, isoCode)) {

            return database.insert("languages", null, initialValues) > 0;
        }

        return false;

    }


    public Cursor getGoalParentAppointmentIds() {
        // The WHERE has no parentheses around the whole test, so a NULL status or any status other
        // than deleted and deleted_forever keeps the row.
        String sql = "select " + "appointment_id" + "  from " + "goal_parents_app_cp"
                + " WHERE " + "status" + " IS NULL OR (" + "status" + "!= '" + "deleted" + "'"
                + " AND " + "status" + "!= '" + "deleted_forever" + "'" + ")";
        return database.rawQuery(sql, null);
    }

    /**
     * Returns "" when no row matches or the stored value is null, so callers never receive null.
     */
    public String getAppointmentIdByCloudId(String cloudId) {

        String appointment_id = "";

        Cursor c = database.query(true, "appointments_google", new String[]{"appointment_id"},
                "cloudID" + " =?",
                new String[]{cloudId}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();

            if (c.getCount() > 0) {

                appointment_id = c.getString(c.getColumnIndex("appointment_id"));

            }
            c.close();
        }

        if (appointment_id == null) {
            appointment_id = "";
        }
        return appointment_id;
    }

    /**
     * The fieldname is used as a column name, so it must be an existing column of config. Only the
     * row with user_id 1 is updated.
     */
    public boolean updateConfigValue(String fieldname, String value) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put(fieldname, value);
        args.put("date", nowDate);

        return database.update("config", args, "user_id" + " = ?", new String[]{"1"}) > 0;
    }


    /**
     * Unlike the other getters, this one does no null check before moveToFirst.
     */
    public Cursor getAppointmentsByTaskId(String taskId) {

        Cursor mCursor = database.query("appointments", new String[]{"_id"}, "assTaskId" + "=?"
                , new String[]{taskId}, null, null, "dateGT" + " ASC");

        mCursor.moveToFirst();
        return mCursor;
    }

    public boolean updateBulletDate(String bulletId) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues updateBullet = new ContentValues();
        updateBullet.put("dateGT", nowDate);

        return database.update("bullets", updateBullet, "_id" + " = ?", new String[]{bulletId}) > 0;
    }


    /**
     * Besides rows of the given type, any row whose type starts with URI_ is also returned.
     */
    public Cursor getAttachments(String id, String type) {
        Cursor c = database.query("ass_attachments", new String[]{"_id", "title",
                        "body", "path",
                        "attachment_type", "gDriveID", "date"},
                "parent=? AND (type = ? OR type LIKE 'URI_%') AND (status IS NULL OR (status != 'deleted' AND status!='deleted_forever'))"
                , new String[]{id, type}, null, null, "date DESC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public void ensureStatusColumns() {

        String[] tables = new String[]{"deletedrepeats", "assignedtime", "purchases",
                "ass_attachments", "ass_location", "ass_notes", "ass_contacts", "reminders", "goal_parents_app_cp"};
        for (String table : tables) {

            if (!columnExists(table, "status")) {
                addStatusColumn(table);
            }

        }


    }

    public boolean deleteCategory(String id) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("status", "deleted");
        args.put("date", nowDate);

        return database.update("categories", args, "_id=?", new String[]{id}) > 0;
    }

    public boolean updateAppointmentGoogleLink(String appointmentId, String googleID, String assignedCalendar) {
        String nowDate = CommonUtils.currentDateFormatted(
                "yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("googleID", googleID);
        args.put("assoc_calendar", assignedCalendar);
        args.put("date", nowDate);
        return database.update("appointments", args, "_id=?",
                new String[]{appointmentId}) > 0;
    }

    public Cursor getTaskEventRowIds() {
        String sql = "select " + "ass_rowid" + "  from " + "taskevents" + " WHERE "
                + "status" + " IS NULL OR (" + "status" + "!= '" + "deleted" + "'" + " AND " + "status" + "!= '" + "deleted_forever" + "'" + ")";
        return database.rawQuery(sql, null);

    }

    public Cursor getCategory(String categoryId) {

        Cursor c = database.query("categories", new String[]{"_id",
                "title", "type", "status", "date", "isShared"},
                "_id=? AND status!=? AND status!=?",
                new String[]{categoryId, "deleted", "deleted_forever"}, null, null, "_id"
                        + " DESC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;


    }

    public boolean updateDeletedInstanceParent(String eGoTimerId, String googleId) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("parent", googleId);
        args.put("date", nowDate);

        return database.update("deleted_instances_calendar_provider", args, "parent" + " =?", new String[]{eGoTimerId}) > 0;
    }

    public Cursor getUpcomingAppointmentsByTaskId(String taskId) {

        // The lower bound is today's date; the upper bound is a far-future date, so the range is
        // effectively open-ended. Deleted, permanently deleted and completed appointments are
        // excluded.
        Cursor mCursor = database.query("appointments", new String[]{"_id", "dateGT"},
                "assTaskId=? AND status !=? AND status !=? AND status !=? AND  date(dateGT, 'localtime')  BETWEEN date('"
                        + CommonUtils.currentDateFormatted(
                        "yyyy-MM-dd HH:mm:ss", false) + "') AND date('2500-01-01 00:00:00')"
                , new String[]{taskId, "deleted", "deleted_forever", "completed"}, null, null,
                "dateGT" + " ASC");

        mCursor.moveToFirst();
        return mCursor;
    }

    /**
     * Always returns 0, whether or not any row was updated.
     */
    public long updateGoogleCalendarSync(String googleID) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("date_last_sync", nowDate);
        args.put("date", nowDate);

        database.update("google_calendars", args, "googleID" + "=?",
                new String[]{googleID});
        return 0L;

    }

    public Cursor getContacts(String id, String type) {
        Cursor c = database.query("ass_contacts",
                new String[]{"_id", "email_address", "phone_number", "title",
                        "contact_id", "date", "account_name_for_calendar_provider"},
                "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted' AND status != 'deleted_forever'))", new String[]{id, type}, null, null,
                "date DESC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    public boolean hasUnreadSharings() {
        // AND binds tighter than OR, so this reads as (status 'new' AND SHARE_RECEIVED) OR any
        // COMMENT row. A COMMENT row counts as unread whatever its status.
        String query = "status = 'new' AND log = 'SHARE_RECEIVED' OR log = 'COMMENT'";
        Cursor cursor = database.query(true, "sharings_log", new String[]{"_id", "log_date", "status"},
                query, null, null, null, null, null);
        // The cursor is not closed on either path.
        if (cursor == null || cursor.getCount() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * This marks the row deleted_forever rather than removing it.
     */
    public boolean deleteGoalPermanently(String appointmentId) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("status", "deleted_forever");
        args.put("date", nowDate);

        return database.update("goals", args, "_id=?", new String[]{appointmentId}) > 0;
    }

    public boolean updateAppointmentDates(String id, String startTime, String endTime) {
        String nowDate = CommonUtils.currentDateFormatted(
                "yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("dateGT", startTime);
        args.put("enddate", endTime);
        args.put("date", nowDate);
        return database.update("appointments", args, "_id=?",
                new String[]{id}) > 0;
    }


    /**
     * Counts rows whose parent matches the LIKE pattern. The spaces are part of the pattern, so
     * the parent must contain " ", then any text, then " SUB_", then any text, then " ".
     */
    public int countSubtasks() {
        int count = 0;

        Cursor c = database.query(true, "subtasks", new String[]{"_id", "title",
                        "priority", "dateGT", "status", "date",
                        "googleID", "google_tasklist_ID", "googleAccount"},
                "parent LIKE ' % SUB_ % '", null, null, null,
                null, null);

        if (c != null) {
            c.moveToFirst();

            count = c.getCount();

            c.close();
        }
        return count;
    }

    public Cursor getCategoryByTitle(String categoryTitle) {

        Cursor c = database.query("categories", new String[]{"_id",
                "title", "type", "status", "date", "isShared"},
                "title=? AND status !=? AND status !=?",
                new String[]{categoryTitle, "deleted", "deleted_forever"}, null, null, "_id"
                        + " DESC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;


    }

    public boolean updateGoalBody(String goalId, String text) {
        String nowDate = CommonUtils.currentDateFormatted(
                "yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("body", text);
        args.put("date", nowDate);
        return database.update("goals", args, "_id=?", new String[]{goalId}) > 0;
    }

    public Cursor getSharingsLog(String limit) {

        Cursor c = database.query("sharings_log", new String[]{"_id",
                "table_type",
                "status", "assId", "assId_cloud", "predicate", "log",
                "comment", "user_id_cloud", "user_name",
                "affected_user_ids_cloud",
                "date", "log_date", "cloud_sync_status"}, null, null, null, null, "log_date" + " DESC", limit);
        if (c != null) {
            c.moveToFirst();
        }
        return c;

    }

    public boolean completeSubtask(String taskId) {
        String nowDate = CommonUtils.currentDateFormatted(
                "yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("status", "completed");
        args.put("dateCompleted", nowDate);
        args.put("date", nowDate);
        return database.update("subtasks", args, "_id=?", new String[]{taskId}) > 0;
    }

    public Cursor getContactsWithFields(String id, String type) {

        Cursor c = database.query("ass_contacts",
                new String[]{"_id", "title", "contact_id", "path",
                        "parent", "phone_number", "email_address", "type",
                        "contact_id"},
                "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))", new String[]{id, type}, null, null,
                "date DESC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;

    }

    // On a schema error the missing sharing columns are added.
    public boolean checkSharingsLogOrRepair() {
        String query = "status" + " != '" + "deleted" + "'";
        Cursor cursor = null;
        try {
            cursor = database.query(true, "sharings_log", new String[]{"_id", "log_date", "status"},
                    query, null, null, null, null, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (SQLiteException e) {
            // The return value is ignored; only the call's side effects matter here.
            createSharingTables();
            addIsSharedColumn("tasks");
            addIsSharedColumn("notes");
            addIsSharedColumn("goals");
            addIsSharedColumn("categories");
            addIsSharedColumn("assignedtime");
            addIsSharedColumn("goal_spans");
            addIsSharedColumn("ass_notes");
            addIsSharedColumn("ass_attachments");
            addIsSharedColumn("ass_contacts");
            addIsSharedColumn("ass_location");
            addIsSharedColumn("subtasks");
            addIsSharedColumn("subtasks");

            // These four helpers run after the isShared columns are added, so a later sharing
            // query sees the full set of columns.
            addTasksAssignedUserColumn();
            addTaskAssignedUserColumn();
            addSubtasksAssignedUserColumn();
            addSubtaskAssignedUserColumn();

            return false;
        }
    }


    /**
     * This matches by appointment_id, not _id, so every parent row for the appointment is marked.
     */
    public boolean deleteGoalParent(String appId) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("status", "deleted_forever");
        args.put("date", nowDate);

        return database.update("goal_parents_app_cp", args, "appointment_id" + "=?",
                new String[]{appId}) > 0;
    }


    public boolean updateAttachmentParent(String id, String tasks, String type) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("parent", tasks);
        args.put("type", type);
        args.put("date", nowDate);

        return database.update("ass_attachments", args, "_id=?", new String[]{id}) > 0;
    }

    public String getDatabasePath() {
        String paths = null;
        if (database != null) {
            paths = database.getPath();
        }
        return paths;
    }

    /**
     * Only rows with status "deleted" are excluded here, unlike getCategoryByTitle, which also
     * excludes "deleted_forever". With several matches, the highest _id wins. The cursor is not
     * closed.
     */
    public String getCategoryIdByTitle(String category) {
        String result = "";

        Cursor c = database.query("categories", new String[]{"_id",
                "title", "type", "status", "date"},
                "title=? AND status!=?", new String[]{category, "deleted"}, null,
                null, "_id" + " DESC");

        if (c != null) {
            c.moveToFirst();
            // Returns "" when no category matches. A null _id is turned into "" on the next step.
            if (c.getCount() > 0) {
                result = c.getString(c.getColumnIndex("_id"));
            }
        }
        result = CommonUtils.nullToEmpty(result);

        return result;

    }

    public boolean updateGoalCategory(String categoryId, String goalId) {
        String nowDate = CommonUtils.currentDateFormatted(
                "yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("category", categoryId);
        args.put("date", nowDate);
        return database.update("goals", args, "_id" + " =?", new String[]{goalId}) > 0;
    }

    /**
     * "" is returned when nothing matches, but "0" is returned when the matched _id is null.
     */
    public String getSpareTimeIdByTitle(String title) {
        String id = "";
        Cursor c = database.query("sparetime", new String[]{"_id", "title"},
                "title" + "=?", new String[]{title}, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {

                id = c.getString(c.getColumnIndex("_id"));

            }

            c.close();
        }
        if (id == null) {
            id = "0";
        }
        return id;
    }

    public boolean completeTask(String taskId) {
        String nowDate = CommonUtils.currentDateFormatted(
                "yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("status", "completed");
        args.put("dateCompleted", nowDate);
        args.put("date", nowDate);
        return database.update("tasks", args, "_id=?", new String[]{taskId}) > 0;
    }

    public Cursor getLocations(String id, String string) {
        Cursor c = database
                .query("ass_location", new String[]{"_id", "title", "body",
                                "longitude", "latitude", "date"},
                        "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted' AND status!='deleted_forever'))",
                        new String[]{id, string}, null, null, "date DESC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;

    }

    public boolean hasNewSharings() {
        String query = "status = 'new'";
        // Every row with status 'new' counts, whatever its log type. The cursor is not closed.
        Cursor cursor = database.query(true, "sharings_log", new String[]{"_id", "log_date"},
                query, new String[]{}, null, null, null, null);
        if (cursor == null || cursor.getCount() <= 0) {
            return false;
        }
        return true;
    }

    public boolean deleteGoalSpan(String goalSpanId) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("status", "deleted");
        args.put("date", nowDate);

        return database.update("goal_spans", args, "_id=?", new String[]{goalSpanId}) > 0;
    }


    public boolean updateContactParent(String id, String tasks, String type) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("parent", tasks);
        args.put("type", type);
        args.put("date", nowDate);

        return database.update("ass_contacts", args, "_id=?", new String[]{id}) > 0;
    }

    /**
     * Falls back to "primary" when getMostUsedCalendar returns an empty string.
     */
    public String getDefaultAccountName() {
        String defaultCalendar = getMostUsedCalendar();
        if (defaultCalendar.length() == 0) {
            defaultCalendar = "primary";
        }

        return defaultCalendar;
    }


    /**
     * Returns the raw status, including deleted ones, or "" when the row is missing or the status
     * is null.
     */
    public String getCategoryStatus(String categoryId) {
        String status = "";

        Cursor c = database.query(true, "categories", new String[]{"_id",
                        "status"},
                "_id" + " =?", new String[]{categoryId}, null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                status = c.getString(c.getColumnIndex("status"));
            }

            c.close();
        }
        if (status == null) {
            status = "";
        }

        return status;

    }

    public boolean updateGoalDate(String goalID, String date) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("dateGT", date);
        args.put("date", nowDate);
        return database.update("goals", args, "_id=?", new String[]{goalID}) > 0;
    }

    public String getSpareTimeTitle(String spareTimeID) {
        String title = "";
        Cursor mCursor = database.query("sparetime",
                new String[]{"_id", "title"}, "_id=?",
                new String[]{spareTimeID}, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                title = mCursor.getString(mCursor.getColumnIndex("title"));

            }

            mCursor.close();
        }
        if (title == null) {
            title = "";
        }
        return title;
    }

    public boolean updateTaskDate(String taskId) {
        String nowDate = CommonUtils.currentDateFormatted(
                "yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("dateGT", nowDate);
        args.put("date", nowDate);
        return database.update("tasks", args, "_id=?", new String[]{taskId}) > 0;
    }

    public Cursor getNotes(String id, String type) {
        Cursor c = database.query("ass_notes",
                new String[]{"_id", "title", "body", "path",
                        "notetype", "parent", "gDriveID", "date",
                        "account_name_for_calendar_provider"},
                "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted' AND status!='deleted_forever'))",
                new String[]{id, type}, null, null, "date ASC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Closes only this instance's database handle. The shared DatabaseHelper stays open.
     */
    public EgoTimerDatabase close() {
        database.close();
        return this;
    }

    /**
     * A soft delete: the row stays, is marked deleted, and has its priority reset to "0".
     */
    public boolean deleteGoal(String id) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("status", "deleted");
        args.put("priority", "0");
        args.put("date", nowDate);

        return database.update("goals", args, "_id=?", new String[]{id}) > 0;
    }


    public boolean updateLocationParent(String id, String tasks, String type) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("parent", tasks);
        args.put("type", type);
        args.put("date", nowDate);

        return database.update("ass_location", args, "_id=?", new String[]{id}) > 0;
    }

    public String getCategoryTitle(String categoryId) {
        String title = "";

        Cursor c = database.query(true, "categories", new String[]{"_id",
                        "title"},
                "_id" + " =?", new String[]{categoryId}, null, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                title = c.getString(c.getColumnIndex("title"));
            }

            c.close();
        }
        if (title == null) {
            title = "";
        }

        return title;
    }

    /**
     * True if any purchased row has goalID 1, 12 or 21. The purchase state is compared as its
     * toString() text.
     */
    public boolean hasPurchasedGoals() {

        Cursor e = database.query("purchases", new String[]{"_id", "goalID", "dateGT"},
                "purchase_status=?" + " AND ( " + "goalID" + "=? OR " + "goalID" + "=? OR " + "goalID" + "=?)",
                new String[]{PurchaseModel.PurchaseState.PURCHASED.toString(), "1", "12", "21"}, null, null, null);
        int eCount = 0;
        if (e != null) {
            e.moveToFirst();
            eCount = e.getCount();
            e.close();
        }

        if (eCount > 0) {
            return true;
        }
        return false;
    }









    /**
     * open() must run before any other method, because they all use the database field set here.
     * The helper is kept in a static field, so it is shared by every instance.
     */
    public EgoTimerDatabase open() {
        instance = getHelper(this.context);
        this.database = instance.getWritableDatabase();
        return this;
    }


    /**
     * Each index is created in its own try, so a failure on one table, such as a missing table,
     * does not stop the rest. IF NOT EXISTS makes repeat calls harmless.
     */
    public void createIndexes() {

        try {
            String newIndex = "CREATE INDEX IF NOT EXISTS IndexNotesA ON " + "notes" + " (status, type)";
            database.execSQL(newIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String newIndex = "CREATE INDEX IF NOT EXISTS IndexGoalsA ON " + "goals" + " (status)";
            database.execSQL(newIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String newIndex = "CREATE INDEX IF NOT EXISTS IndexGoalsB ON " + "goals" + " (parent)";
            database.execSQL(newIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String newIndex = "CREATE INDEX IF NOT EXISTS IndexStatus ON " + "tasks" + " (status)";
            database.execSQL(newIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public boolean createSharingTables() {
        return DatabaseHelper.createSharingTables(database);
    }

    public boolean createStickersTable() {
        return DatabaseHelper.createStickersTable(database);
    }


    /**
     * These are hard deletes of all rows, unlike the status-based deletes elsewhere in this class.
     * The four tables are cleared one after another, with no transaction around them.
     */
    public void deleteBulletTables() {
        database.delete("concepts", null, null);
        database.delete("bullets", null, null);
        database.delete("bulletentries", null, null);
        database.delete("info", null, null);
    }

    public boolean initTables() {
        DatabaseHelper.createMainTables(database);
        return true;
    }

    /**
     * Each add...Column call runs in turn, even after an earlier one fails, so one failed upgrade
     * does not stop the later ones from being tried.
     */
    public boolean addRepeatColumns() {

        // all three upgrades always run; the result is true only if each succeeded
        boolean allAdded = addRepeatsEnddateColumn();
        if (!addRepeatsCountColumn()) {
            allAdded = false;
        }

        if (!addIntervalColumn()) {
            allAdded = false;
        }
        return allAdded;
    }

    public boolean addAssocCalendarColumnIfMissing() {
        return addAssocCalendarColumn();
    }

    public boolean addColorFgColumnIfMissing() {
        // This short-circuits, so addColorFgColumn runs only when the column is absent. The result
        // is false when the column already exists, not only when adding it fails.
        return !columnExists("appointments", "color_fg") && addColorFgColumn();
    }

    public boolean createProgressTables() {
        return DatabaseHelper.createProgressTables(database);
    }


    /**
     * The key is used as a column name in the projection, not as a bound value. Only the row with
     * user_id 1 is read. With no row the fallback timestamp is returned, and a NULL column value
     * comes back as an empty string.
     */
    public String getConfigValue(String key) {
        String value = "2010-01-01 00:00:00";
        Cursor c = database.query(true, "config", new String[]{key}, "user_id = ?",
                new String[]{"1"}, null, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            value = c.getString(c.getColumnIndex(key));
        }
        c.close();
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * The coordinates are stored as given, as strings, and date is refreshed. It returns false for
     * an unknown id.
     */
    public boolean updateLocationCoordinates(String locationId, String latitude, String longitude) {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("longitude", longitude);
        args.put("latitude", latitude);
        args.put("date", date_entered);
        return database.update("ass_location", args, "_id=?",
                new String[]{locationId}) > 0;
    }

    /**
     * This is a soft delete. The row stays with status deleted, and date is stamped so the change
     * is picked up as a modification.
     */
    public boolean markLocationDeleted(String locationId) {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("status", "deleted");
        args.put("date", date_entered);
        return database.update("ass_location", args, "_id=?",
                new String[]{locationId}) > 0;
    }

    /**
     * This is a real row delete, not a status mark. It returns false when no row had that id.
     */
    public boolean deleteRepeatingAppointment(String id) {
        return database.delete("repeating_appointments", "_id=?",
                new String[]{id}) > 0;
    }


    /**
     * This is a soft delete, and it writes the same as hideProgressReport.
     */
    public boolean deleteProgressReport(String id) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("status", "deleted");
        args.put("date", date_entered);
        return database.update("progress_reports", args, "_id =?",
                new String[]{id}) > 0;
    }

    /**
     * This is true when at least one row has the PURCHASED state for goalID 12 or 21. The state is
     * compared through its toString() form, so it must match what was stored.
     */
    public boolean hasPurchases() {
        boolean ret = false;

        int countAll = 0;
        Cursor c = database.query("purchases", new String[]{"_id", "goalID",
                        "dateGT"}, "purchase_status=? AND ( goalID=? OR goalID=?)",
                new String[]{PurchaseModel.PurchaseState.PURCHASED.toString(),
                        "12",
                        "21"}, null, null, null);

        if (c != null) {
            c.moveToFirst();

            countAll = c.getCount();
            c.close();
        }
        if (countAll > 0) {
            ret = true;
        }
        return ret;
    }

    public void doNothing() {
    }

    /**
     * With no where clause, every appointment row is marked deleted_forever and stamped. The rows
     * stay in the table.
     */
    public boolean markAllAppointmentsDeleted() {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("status", "deleted_forever");
        args.put("date", date_entered);
        return database.update("appointments", args, null, null) > 0;
    }

    /**
     * Every assignedtime row is marked and stamped, with no filter.
     */
    public boolean markAllAssignedTimesDeleted() {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("status", "deleted_forever");
        args.put("date", date_entered);
        return database.update("assignedtime", args, null, null) > 0;
    }

    /**
     * A missing row or a NULL cloudID both become "".
     */
    public String getCloudIdByAppointment(String idCal) {
        String ret = "";
        Cursor c = database.query(true, "appointments_google",
                new String[]{"cloudID"}, "appointment_id =?",
                new String[]{idCal}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            int count = c.getCount();
            if (count > 0) {
                ret = c.getString(c.getColumnIndex("cloudID"));
            } else {
                ret = "";
            }
            c.close();
        }
        return CommonUtils.emptyIfNull(ret);
    }

    /**
     * This returns "" when no row matches or when the id is NULL.
     */
    public String getGoalParentId(String appointment_id, String assGoalId) {
        String ret = "";
        Cursor c = database.query(true, "goal_parents_app_cp",
                new String[]{"_id"},
                "appointment_id=? AND assGoalId=?", new String[]{
                        appointment_id, assGoalId}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                ret = c.getString(c.getColumnIndex("_id"));
            } else {
                ret = "";
            }
            c.close();
        }
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     * dateName is used as a table name. The 2010 fallback is returned when there is no matching
     * cloudID or when date is NULL.
     */
    public String getDateByCloudId(String dateName, String cloudId) {
        String date = "2010-01-01 00:00:00";
        Cursor c = database.query(true, dateName, new String[]{"date"},
                "cloudID =?", new String[]{cloudId}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                date = c.getString(c.getColumnIndex("date"));
            } else {
                date = "2010-01-01 00:00:00";
            }
            c.close();
        }
        if (date == null) {
            date = "2010-01-01 00:00:00";
        }
        return date;
    }

    /**
     * Empty table names or ids return "" before any query runs.
     */
    public String getCloudId(String dateName, String id) {
        String cloudID = "";
        if (!CommonUtils.isNotEmpty(dateName)) {
            return "";
        }
        if (!CommonUtils.isNotEmpty(id)) {
            return "";
        }

        Cursor c = database.query(true, dateName, new String[]{"cloudID"},
                "_id =?", new String[]{id}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                cloudID = c.getString(c.getColumnIndex("cloudID"));
            } else {
                cloudID = "";
            }
            c.close();
        }
        if (cloudID == null) {
            cloudID = "";
        }

        return cloudID;
    }

    /**
     * The argument is matched against appointment_id and the row's _id is returned. A missing row
     * gives "".
     */
    public String getAppointmentGoogleId(String cloudID) {
        String ret = "";
        Cursor c = database.query(true, "appointments_google",
                new String[]{"_id"}, "appointment_id=?",
                new String[]{cloudID}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            int count = c.getCount();
            if (count > 0) {
                ret = c.getString(c.getColumnIndex("_id"));
            } else {
                ret = "";
            }
            c.close();
        }
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     * Matching is by old title and type. Every row that matches is renamed, so duplicate titles
     * are all changed.
     */
    public boolean updateCategoryTitle(String type, String oldTitle, String newTitle) {

        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("title", newTitle);
        args.put("date", date);
        int rowCount = database.update("categories", args,
                "title=? AND type=?", new String[]{oldTitle, type});
        return rowCount > 0;

    }


    /**
     * This always returns 0. The number of updated rows is dropped, so callers cannot tell whether
     * the account existed.
     */
    public long updateGoogleTasksAccount(String acc, String lc) {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();

        args.put("date_last_sync", lc);
        args.put("date", date_entered);

        database.update("google_tasks_accounts", args,
                "assoc_account=?", new String[]{acc});
        return 0;
    }


    /**
     * This is an upsert keyed on assoc_account. An existing row gets title, status and date and
     * returns 0. A new row also gets the 2010 date_last_sync default, so its first sync starts
     * from that date. The insert returns the row id, or -1 on failure.
     */
    public long saveGoogleTasksAccount(String acc, String taskname, String syncableId) {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("title", taskname);
        cv.put("status", syncableId);
        cv.put("date", date_entered);

        if (googleTasksAccountExists(acc)) {
            database.update("google_tasks_accounts", cv,
                    "assoc_account=?", new String[]{acc});
            return 0;
        } else {
            cv.put("date_last_sync", "2010-01-01 00:00:00");
            cv.put("assoc_account", acc);
            return database.insert("google_tasks_accounts", null, cv);
        }

    }

    /**
     * This always returns 0, whether or not a calendar with that googleID was updated.
     */
    public long updateGoogleCalendarLastSync(String acc, String lc) {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("date_last_sync", lc);
        args.put("date", date_entered);
        database.update("google_calendars", args, "googleID=?",
                new String[]{acc});
        return 0;
    }

    /**
     * This always returns 0, whatever the update did.
     */
    public long updateGoogleCalendarStatus(String acc, String lc) {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("status", lc);
        args.put("date", date_entered);
        database.update("google_calendars", args, "googleID=?",
                new String[]{acc});
        return 0;
    }

    /**
     * Only date is refreshed, with no other change.
     */
    public boolean touchTask(String taskId) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("date", date_entered);
        return database.update("tasks", args, "_id=?", new String[]{taskId}) > 0;

    }


    /**
     * The table name comes from the caller. Only last_cloud_sync_date is stamped here, not date.
     */
    public boolean updateCloudId(String table, String id, String cloudId) {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("cloudID", cloudId);
        args.put("last_cloud_sync_date", date_entered);
        return database.update(table, args, "_id=?", new String[]{id}) > 0;
    }

    public boolean markSparetimeDeleted(String sparetimeID) {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("status", "deleted");
        cv.put("date", date_entered);

        return database.update("sparetime", cv, "_id=?",
                new String[]{sparetimeID}) > 0;

    }

    /**
     * The date of every row in the named table is refreshed. This returns false only when the
     * table is empty.
     */
    public boolean touchTable(String tablename) {
        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("date", date_entered);
        return database.update(tablename, args, null, null) > 0;
    }

    public Cursor queryParentIdsJoined(String childTable, String parentTable) {

        // The table names are joined into the SQL text, so they must be real table names. Child
        // rows count only when their type column holds the parent table's name. Only parents that
        // are not deleted, deleted_forever or completed are kept. GROUP BY gives one row per
        // distinct parent id, read as column "p". The cursor is returned at the first row, and the
        // caller must close it.
        String sql = "SELECT " + childTable + "." + "parent" + " as p " + "  FROM "
                + childTable + " INNER JOIN " + parentTable + " ON "
                + childTable + "." + "parent" + "=" + parentTable + "." + "_id"
                + "  WHERE " + parentTable + "." + "status" + " != 'deleted' AND "
                + parentTable + "." + "status" + " != 'deleted_forever' AND "
                + parentTable + "." + "status" + " != 'completed' AND "
                + childTable + "." + "type" + " = '" + parentTable + "' AND "
                + childTable + "." + "status" + " != 'deleted' AND "
                + childTable + "." + "status" + " != 'deleted_forever'  "
                + "GROUP BY " + childTable + "." + "parent";
        Cursor c = database.rawQuery(sql, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public Cursor queryParentIdsJoinedNoType(String childTable, String parentTable) {

        // This is the same join as queryParentIdsJoined, but it has no check on the child's type
        // column. Any child with a live parent matches, whatever it points to.
        String sql = "SELECT " + childTable + "." + "parent" + " as p " + "  FROM "
                + childTable + " INNER JOIN " + parentTable + " ON "
                + childTable + "." + "parent" + "=" + parentTable + "." + "_id"
                + "  WHERE " + parentTable + "." + "status" + " != 'deleted' AND "
                + parentTable + "." + "status" + " != 'deleted_forever' AND "
                + parentTable + "." + "status" + " != 'completed' AND "
                + childTable + "." + "status" + " != 'deleted' AND "
                + childTable + "." + "status" + " != 'deleted_forever'  "
                + "GROUP BY " + childTable + "." + "parent";
        Cursor c = database.rawQuery(sql, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public boolean updateGoalDeadline(String Deadline, String goalID) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        // A null id would fail as a bind argument, so it is replaced with "0". The update then
        // most likely touches no row and returns false.
        if (goalID == null) {
            goalID = "0";
        }
        args.put("date", date_entered);

        args.put("deadline", Deadline);

        return database.update("goals", args, "_id =?",
                new String[]{goalID}) > 0;
    }

    public boolean updateGoalStatus(String goalID, String status) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("status", status);
        // The dateGT completion stamp is set only when the new status is completed. Going back to
        // another status leaves the old dateGT in place.
        if (status != null) {
            if (status.equals(myGoals.completedTab)) {
                args.put("dateGT", date_entered);
            }
        }

        args.put("date", date_entered);

        int affected = database.update("goals", args, "_id =?",
                new String[]{goalID});
        return affected > 0;

    }

    public boolean updateGoalParentRank(String parent, String rank, String _id) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("parent", parent);
        args.put("rank", rank);
        args.put("date", date_entered);

        return database.update("goals", args, "_id =?", new String[]{_id}) > 0;
    }

    public boolean updateGoalRankCategory(String _id, String rank, String category) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("rank", rank);
        args.put("category", category);
        args.put("date", date_entered);

        return database.update("goals", args, "_id =?", new String[]{_id}) > 0;
    }

    public String getGoalDeadline(String goalID) {
        String ret = "";
        Cursor c = database.query(true, "goals", new String[]{"deadline"},
                "_id =?", new String[]{goalID}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            int count = c.getCount();
            if (count > 0) {
                ret = c.getString(c.getColumnIndex("deadline"));
            } else {
                ret = "";
            }
            c.close();
        }
        return CommonUtils.emptyIfNull(ret);
    }

    /**
     * With duplicate title and type pairs, the first row returned wins.
     */
    public String getSparetimeIdByTitle(String title, String type) {
        String ret = "";
        Cursor c = database.query("sparetime", new String[]{"_id"},
                "title=? AND type =?", new String[]{title, type}, null, null,
                null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                ret = c.getString(c.getColumnIndex("_id"));
            } else {
                ret = "";
            }
            c.close();
        }
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    public String getGoalCategory(String id) {
        String ret = "";
        Cursor c = database.query(true, "goals", new String[]{"category"},
                "_id =?", new String[]{id}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                ret = c.getString(c.getColumnIndex("category"));
            } else {
                ret = "";
            }
            c.close();
        }
        if (ret == null) {
            ret = "";
        }
        return ret;
    }

    /**
     * When several goals share the title, the id comes from whichever row the cursor returns
     * first.
     */
    public String getGoalIdByTitle(String title) {
        String ret = "";
        Cursor c = database.query(true, "goals", new String[]{"_id", "title"},
                "title =?", new String[]{title}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                ret = c.getString(c.getColumnIndex("_id"));
            } else {
                ret = "";
            }
            c.close();
        }
        return CommonUtils.emptyIfNull(ret);
    }


    public Cursor getDiaryEntriesBetween(String dateStart, String dateEnd) {
        // dateGT is turned to local time before the BETWEEN test. The bounds are used as given, so
        // callers should pass local-time strings in a form that datetime() can parse. Both ends
        // are inclusive.
        Cursor c = database.query("notes", new String[]{"_id", "title", "body",
                        "priority", "type", "status", "date"},
                "status!= 'deleted' AND status !='deleted_forever' AND " + "type=? AND  "
                        + "datetime(dateGT, 'localtime')  "
                        + "BETWEEN datetime(?) AND datetime(?)",
                new String[]{"type_diary", dateStart, dateEnd}, null, null, "_id DESC");

        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public Cursor getGoalsWithDeadlineBetween(String dateStart, String dateEnd) {
        // Only open goals are matched. The deadline is compared by calendar day in local time, and
        // both ends are inclusive. The cursor is returned at the first row and must be closed by
        // the caller.
        Cursor c = database.query(true, "goals", new String[]{"_id", "title", "deadline"},
                "status= '" + myGoals.newGoalTab + "'  AND date(deadline, 'localtime')  "
                        + "BETWEEN date(?) AND date(?)",
                new String[]{dateStart, dateEnd}, null, null, "dateGT ASC, _id DESC", null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    /**
     * A NULL title is returned as is. A missing row gives "".
     */
    public String getSubtaskTitle(String id) {
        String ret = "";
        Cursor c = database.query("subtasks", new String[]{"title"}, "_id=?",
                new String[]{id}, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                ret = c.getString(c.getColumnIndex("title"));
            } else {
                ret = "";
            }
            c.close();
        }
        return ret;
    }

    public String getSubtaskParent(String id) {
        String ret = "";
        Cursor c = database.query("subtasks", new String[]{"parent"}, "_id=?",
                new String[]{id}, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                ret = c.getString(c.getColumnIndex("parent"));
            } else {
                ret = "";
            }
            c.close();
        }
        return ret;
    }

    /**
     * A missing row leaves "". Unlike the status getter, a NULL value is passed through as is.
     */
    public String getSubtaskPriority(String id) {
        String ret = "";
        Cursor c = database.query("subtasks", new String[]{"priority"}, "_id=?",
                new String[]{id}, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                ret = c.getString(c.getColumnIndex("priority"));
            }
            c.close();
        }
        return ret;
    }

    public String getSubtaskStatus(String id) {
        String ret = "";
        Cursor c = database.query("subtasks", new String[]{"status"}, "_id=?",
                new String[]{id}, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                ret = c.getString(c.getColumnIndex("status"));
            } else {
                ret = "";
            }
            c.close();
        }
        return CommonUtils.emptyIfNull(ret);
    }

    /**
     * Only rows that are not deleted are returned, newest first. The cursor starts at the first
     * row.
     */
    public Cursor getStickersByType(String type) {
        Cursor c = database.query("stickers", new String[]{"_id", "type",
                        "stickerID", "date", "parent"},
                "type = ? AND (status != 'deleted_forever' AND status != 'deleted')",
                new String[]{type}, null, null, "date DESC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * A NULL googleID is returned unchanged. A missing row gives "".
     */
    public String getSubtaskGoogleId(String id) {
        String ret = "";
        Cursor c = database.query("subtasks", new String[]{"googleID"},
                "_id=?", new String[]{id}, null, null, null);
        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                ret = c.getString(c.getColumnIndex("googleID"));
            } else {
                ret = "";
            }
            c.close();
        }
        return ret;
    }

    /**
     * The cursor is at the first match, if there is one, and the caller closes it.
     */
    public Cursor getSubtaskByGoogleId(String googleID) {
        Cursor c = database.query(true, "subtasks", new String[]{"_id",
                "status"}, "googleID=?", new String[]{googleID}, null,
                null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    /**
     * The cursor starts at the first row. The caller must check getCount and close it.
     */
    public Cursor getSubtaskById(String id) {
        Cursor c = database.query("subtasks", new String[]{"_id", "title",
                        "priority", "dateGT", "status", "date", "cloudID", "googleID",
                        "google_tasklist_ID", "dateCompleted", "timerTime",
                        "reminderID", "reminder", "repeatXdays", "enddate", "parent",
                        "category", "isShared"}, "_id=?",
                new String[]{id}, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    /**
     * The cursor starts at the first row, and the caller closes it.
     */
    public Cursor getGoalById(String id) {
        Cursor c = database.query(true, "goals",
                new String[]{"_id", "body", "title", "goaltype", "category",
                        "status", "parent", "rank", "priority", "dateGT", "deadline",
                        "sortingString", "points", "isShared"}, "_id =?",
                new String[]{id},
                null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }


    public boolean updateGoalSpanStatus(String goal_span_ID, String status) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("status", status);
        args.put("date", date_entered);
        return database.update("goal_spans", args, "_id=?",
                new String[]{goal_span_ID}) > 0;

    }


    public boolean updateAssignedTime(String row_ID, String starttime, String endtime) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("starttime", starttime);
        args.put("endtime", endtime);
        args.put("date", date_entered);

        return database.update("assignedtime", args, "_id=?",
                new String[]{row_ID}) > 0;

    }

    public boolean updateAssNote(String _id, String parent, String type) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("parent", parent);
        args.put("type", type);
        args.put("date", date_entered);
        // The parent task's date is refreshed before this update and whatever its result. The
        // parent is taken as a tasks row id even when the type names something else.
        touchTask(parent);

        return database.update("ass_notes", args, "_id=?", new String[]{_id}) > 0;

    }


    public boolean updateGoalTitle(String title, String goalID) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("title", title);
        args.put("date", date_entered);

        return database.update("goals", args, "_id =?", new String[]{goalID}) > 0;
    }

    /**
     * Every goal whose category equals the second argument is moved to the first argument, so this
     * renames a category across all goals at once.
     */
    public boolean renameGoalCategory(String newCategory, String oldCategory) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("category", newCategory);
        args.put("date", date_entered);
        return database.update("goals", args, "category =?",
                new String[]{oldCategory}) > 0;
    }


    public boolean hideProgressReport(String id) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("status", "deleted");
        args.put("date", date_entered);
        return database.update("progress_reports", args, "_id=?",
                new String[]{id}) > 0;
    }

    public boolean markNoteDeleted(String id) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("status", "deleted");
        args.put("date", date_entered);

        return database.update("notes", args, "_id=?",
                new String[]{id}) > 0;
    }


    /**
     * This marks every location of the given type deleted_forever. It returns false when none
     * matched.
     */
    public boolean deleteLocationsByType(String type) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("status", "deleted_forever");
        args.put("date", date_entered);
        return database.update("ass_location", args, "type= ?",
                new String[]{type}) > 0;
    }



	public boolean deleteCompletedTasks() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		// Rows are marked deleted_forever rather than removed, and date is refreshed so the change
		// carries a new timestamp.
		args.put("status", "deleted_forever");
		args.put("date", timeStamp);
		// Routines and repeating tasks are kept even when completed; only one-off tasks, whose
		// repeatXdays is '' or 'x', are purged. A NULL in any isRoutine or repeatXdays column
		// makes that comparison unknown, so such a row is never purged.
		String where = "status=?" + " AND isRoutineMo!= 'true'" + " AND isRoutineTu!= 'true'"
				+ " AND isRoutineWe!= 'true'" + " AND isRoutineTh!= 'true'" + " AND isRoutineFr!= 'true'"
				+ " AND isRoutineSa!= 'true'" + " AND isRoutineSu!= 'true'"
				+ " AND ( repeatXdays= '' OR repeatXdays= 'x')";
		return database.update("tasks", args, where, new String[] { "completed" }) > 0;
	}

	public boolean deleteSubtasksForParent(String parentId) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "deleted_forever");
		args.put("date", timeStamp);
		String where = "parent= ?";
		return database.update("subtasks", args, where, new String[] { parentId }) > 0;
	}

	public long saveGoogleCalendarAccount(String accountName, String status) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("date", timeStamp);

		// Upsert by title: a new account gets status and title, while an existing one only has its
		// date touched, so the status argument is then ignored.
		if (!googleCalendarAccountExists(accountName)) {
			args.put("status", status);
			args.put("title", accountName);
			return database.insert("google_calendars_accounts", null, args);
		} else {
			String where = "title=?";
			database.update("google_calendars_accounts", args, where, new String[] { accountName });

		}
		// 0 is returned when an existing row was updated; only an insert returns the new row id,
		// or -1 on failure.
		return 0;
	}

	public String getGoalParent(String id) {
		Cursor c = null;
		String ret = "";

		// Returns "" both when no goal has this id and when parent is NULL.
		c = database.query(true, "goals", new String[] { "parent" }, "_id =?",
				new String[] { id }, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				ret = c.getString(c.getColumnIndex("parent"));
			}
			c.close();
		}
		if (ret == null)
			ret = "";
		return ret;
	}

	public void deleteSuggestions() {
		database.delete("suggestions", null, null);
	}

	public Cursor getSubtasksForParent(String parentId) {
		Cursor c = null;

		c = database.query("subtasks", new String[] { "_id", "title", "priority", "dateGT", "status",
				"date", "googleID" }, "parent=? AND status!=? AND status !=?",
				new String[] { parentId, "deleted", "deleted_forever" }, null, null, "status DESC, priority DESC");

		if (c != null) {
			// Cursors returned from here are already positioned on the first row when one exists;
			// the caller owns them and must close them.
			c.moveToFirst();
		}

		return c;
	}

	public Cursor getGoalSpans(String parentId, String status) {
		Cursor c = null;
		c = database.query(true, "goal_spans", new String[] { "_id", "parent", "dateGT", "enddate",
				"status" }, "parent=?  AND status=?", new String[] { parentId, status }, null,
				null, null, null);
		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public boolean deleteDeletedTasks() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "deleted_forever");
		args.put("date", timeStamp);
		return database.update("tasks", args, "status= ?", new String[] { "deleted" }) > 0;
	}

	public boolean markTaskEventsDeleted(String ass_rowid) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "deleted_forever");
		args.put("date", timeStamp);
		return database.update("taskevents", args, "ass_rowid= ?", new String[] { ass_rowid }) > 0;
	}

	public boolean markSharingSeen(String assId, String type, String shareLog) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "seen");
		args.put("date", timeStamp);
		String where = "assId=? AND table_type=? AND log=?";
		return database.update("sharings_log", args, where, new String[] { assId, type, shareLog }) > 0;
	}

	public Cursor getGoalParentsForAppointment(String rowid) {

		Cursor c = null;
		String where = "appointment_id=? AND status != 'deleted_forever'";
		c = database.query(true, "goal_parents_app_cp", new String[] { "assGoalId", "status" },
				where, new String[] { rowid }, null, null, "date DESC", null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public boolean clearSubtaskGoogleIds() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("googleID", "");
		args.put("google_tasklist_ID", "");
		args.put("googleAccount", "");
		args.put("date", timeStamp);
		// With no where clause every subtask loses its Google sync ids, not only those of one
		// account.
		return database.update("subtasks", args, null, null) > 0;
	}

	public boolean updateHolidayStatus(String status, String descriptor) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", status);
		args.put("date", timeStamp);
		return database.update("holidays", args, "descriptor =?", new String[] { descriptor }) > 0;
	}

	public String getValidTaskGoalId(String taskId) {
		String assGoalId = "";
		Cursor c = null;
		c = database.query("tasks", new String[] { "assGoalId" }, "_id = ?",
				new String[] { taskId }, null, null, "_id DESC");
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				String tmp = "";
				tmp = c.getString(c.getColumnIndex("assGoalId"));
				// An empty assGoalId is treated the same as no task, so callers get "" in both
				// cases.
				if (CommonUtils.isNotEmpty(tmp))
					assGoalId = tmp;
			}
			c.close();
		}
		return assGoalId;
	}

	// New goals whose deadline falls between from and until (local time)
	public Cursor getGoalsByDeadlineRange(String from, String until) {
		// The bounds are concatenated into the SQL text, so from and until must be date strings
		// SQLite's date() accepts; a quote inside either breaks the statement. The second OR
		// branch requires deadline both on or before and on or after from, so it only matches a
		// deadline on that same day, which the first branch already covers.
		String where = "status = 'newGoal' AND ((date(deadline, 'localtime') >= date('" + from
				+ "') AND  date(deadline, 'localtime') <= date('" + until
				+ "')) OR  (date(deadline, 'localtime') <= date('" + from
				+ "') AND  date(deadline, 'localtime') >= date('" + from + "')))";

		Cursor c = null;
		c = database.query(true, "goals", new String[] { "_id", "title", "rank", "deadline",
				"parent" }, where, null, null, null, "dateGT ASC, _id DESC", null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public boolean deleteDiaryNotes() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "deleted_forever");
		args.put("date", timeStamp);

		return database.update("notes", args, "type=?", new String[] { "type_diary" }) > 0;
	}

	public boolean deleteTimerAlarm(String rowId) {
		return database.delete("timeralarms", "_id=?", new String[] { rowId }) > 0;
	}

	public boolean updateTaskCategoryAndGoal(String id, String category, String goalId) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("category", category);
		args.put("assGoalId", goalId);
		args.put("date", timeStamp);

		return database.update("tasks", args, "_id=?", new String[] { id }) > 0;
	}

	public String getGoalRank(String goalId) {
		Cursor c = null;
		String ret = "";

		c = database.query(true, "goals", new String[] { "rank" }, "_id =?",
				new String[] { goalId }, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				ret = c.getString(c.getColumnIndex("rank"));
			}
			c.close();
		}
		if (ret == null)
			ret = "";
		return ret;
	}

	public boolean clearTaskGoogleIds() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("googleID", "");
		args.put("google_tasklist_ID", "");
		args.put("googleAccount", "");
		args.put("date", timeStamp);
		// Every task row is cleared; the empty string is what the appointment queries treat as
		// having no Google id.
		return database.update("tasks", args, null, null) > 0;
	}

	public boolean updateHolidayTitle(String title, String descriptor) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("title", title);
		args.put("date", timeStamp);
		return database.update("holidays", args, "descriptor =?", new String[] { descriptor }) > 0;
	}

	public Cursor getTaskAssignedUser(String taskId) {
		Cursor c = null;

		c = database.query("tasks", new String[] { "assigned_user_id", "assigned_user_name" }, "_id = ?",
				new String[] { taskId }, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getGoalsByParentAndStatus(String parent, String status) {
		Cursor c = null;

		String where = "parent=? AND status =? ";

		String[] whereArgs = new String[] { parent, status };

		c = database.query("goals", new String[] { "_id", "title", "dateGT", "parent", "status",
				"rank", "priority", "deadline", "sortingString" }, where, whereArgs, null, null, "_id ASC");

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public boolean deleteAllGoals() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "deleted_forever");
		args.put("date", timeStamp);
		// Marks every goal deleted_forever, including ones already deleted.
		return database.update("goals", args, null, null) > 0;
	}

	public boolean markTaskDeleted(String id) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "deleted");
		args.put("date", timeStamp);
		return database.update("tasks", args, "_id=?", new String[] { id }) > 0;
	}

	public boolean updateTaskEvent(String rowId, String assRowId, String calId) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("ass_rowid", assRowId);
		args.put("account_name_for_calendar_provider", calId);
		args.put("status", "newTaskEvent");
		args.put("date", timeStamp);
		return database.update("taskevents", args, "_id=?", new String[] { rowId }) > 0;
	}

	public String getGoalSortingString(String id) {
		Cursor c = null;
		// A missing goal or a NULL sortingString falls back to "1", not "", unlike the other
		// getters here.
		String ret = "1";
		c = database.query(true, "goals", new String[] { "sortingString" }, "_id =?",
				new String[] { id }, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				ret = c.getString(c.getColumnIndex("sortingString"));
			}
			c.close();
		}
		if (ret == null)
			ret = "1";
		return ret;
	}

	/**
	 * Any task left in the Do state goes back to newTask.
	 */
	public boolean resetDoingTasks() { // UPDATE tasks SET status='newTask'
										// WHERE status='Do';
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "newTask");
		args.put("date", timeStamp);
		return database.update("tasks", args, "status=?", new String[] { "Do" }) > 0;
	}

	public boolean updateNoteBody(String noteBody, String key_row_id) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("body", noteBody);
		args.put("date", timeStamp);
		return database.update("notes", args, "_id =?", new String[] { key_row_id }) > 0;

	}

	public String getNonEmptyTaskGoalId(String taskId) {
		String assGoalId = "";
		Cursor c = null;
		c = database.query("tasks", new String[] { "assGoalId" }, "_id = ?",
				new String[] { taskId }, null, null, "_id DESC");
		if (c != null) {
			// The row count is checked before moving, so an empty result leaves assGoalId as "".
			if (c.getCount() > 0) {
				c.moveToFirst();
				String tmp = "";
				tmp = c.getString(c.getColumnIndex("assGoalId"));
				if (tmp != null && tmp.length() > 0)
					assGoalId = tmp;
			}
			c.close();
		}
		return assGoalId;
	}

	public Cursor getGoalsByRankParentAndNewStatus(String rank, String parent) {
		Cursor c = null;

		String where = "rank=? AND parent=? AND status=?";
		c = database.query("goals", new String[] { "_id", "title", "dateGT", "parent", "rank",
				"priority", "deadline", "sortingString" }, where, new String[] { rank, parent, "newGoal" },
				null, null, "sortingString ASC, _id ASC");

		if (c != null) {
			c.moveToFirst();
		}
		return c;

	}

	public boolean deleteGoogleCalendars() {
		return database.delete("google_calendars", null, null) > 0;
	}

	/**
	 * dbTable is used as the table name as given; every row of that table is removed.
	 */
	public boolean deleteTable(String dbTable) {
		return database.delete(dbTable, null, null) > 0;
	}

	public boolean setTasksStatusByCategory(String category, String assGoalId, String newStatus) {
		String strFilter;
		ContentValues args = new ContentValues();
		strFilter = "category=? AND assGoalId=?";
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		args.put("status", newStatus);
		args.put("date", timeStamp);
		return database.update("tasks", args, strFilter, new String[] { category, assGoalId }) > 0;
	}

	public Cursor getGoalSpan(String id) {
		Cursor c = null;

		c = database.query(true, "goal_spans", new String[] { "_id", "parent", "dateGT", "enddate",
				"status" }, "_id=?", new String[] { id }, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public boolean clearTaskGoalIds() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("assGoalId", "");
		args.put("date", timeStamp);
		return database.update("tasks", args, null, null) > 0;
	}

	public boolean updateNoteCategory(String category, String rowId) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("category", category);
		args.put("date", timeStamp);
		return database.update("notes", args, "_id=?", new String[] { rowId }) > 0;

	}

	public Cursor getTaskByGoogleId(String googleId) {
		Cursor c = null;
		c = database.query(true, "tasks", new String[] { "_id", "status" }, "googleID=?",
				new String[] { googleId }, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getAppointmentsWithGoogleId(String today) {
		Cursor c = null;
		c = database.query(true, "appointments", new String[] { "_id", "title", "status", "body",
				"priority", "date", "category", "tasktype", "starttime", "endtime", "enddate", "dateGT",
				"color", "googleID", "assoc_calendar", "repeatXdays", "repeats_enddate",
				"interval", "repeats_count", "isRoutineMo", "isRoutineTu", "isRoutineWe",
				"isRoutineTh", "isRoutineFr", "isRoutineSa", "isRoutineSu", "EXDATE" },
				"status =? AND googleID!=? AND googleID!=? AND googleID IS NOT NULL AND ( datetime (date) BETWEEN datetime('"
				+ today + "') AND datetime('2500-01-01 00:00:00'))", new String[] { "newAppointment", "", "x" }, null,
				null, null, null);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getSharings(String tableType, String assId) {
		Cursor c = null;

		String where = "table_type=? AND assId= ?";

		c = database.query(true, "sharings", new String[] { "_id", "status", "user_name",
				"shared_user_name", "sharer_user_email", "shared_user_email", "shared_user_id_cloud",
				"user_id_cloud", "shared_date", "message" }, where, new String[] { tableType, assId }, null,
				null, "shared_date ASC ", null);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public void deleteHolidays() {
		database.delete("holidays", null, null);
	}

	public String getGoalStatus(String id) {
		Cursor c = null;
		String ret = "";

		c = database.query(true, "goals", new String[] { "status" }, "_id =?",
				new String[] { id }, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				ret = c.getString(c.getColumnIndex("status"));
			}
			c.close();

		}
		if (ret == null)
			ret = "";
		return ret;
	}

	/**
	 * The caller must end this transaction on the same database, marking it successful first for
	 * the changes to be kept.
	 */
	public void beginDatabaseTransaction() {
		database.beginTransaction();
	}

	public boolean updateNoteTitle(String title, String noteRowId) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("title", title);
		args.put("date", timeStamp);
		return database.update("notes", args, "_id =?", new String[] { noteRowId }) > 0;
	}

	public String getTaskCategory(String taskId) {
		String ret = "";
		Cursor c = null;
		c = database.query("tasks", new String[] { "category" }, "_id = ?",
				new String[] { taskId }, null, null, "_id DESC");
		if (c != null) {
			c.moveToFirst();
			if (c.getCount() > 0) {
				String tmp = "";
				tmp = c.getString(c.getColumnIndex("category"));
				if (tmp != null && tmp.length() > 0) {
					ret = tmp;
				}
			}
			c.close();
		}
		return ret;
	}

	public int countAttachments(String parentId, String type) {
		int ret = 0;
		Cursor cursor = null;

		// A NULL status counts as live; only deleted and deleted_forever rows are left out of the
		// count.
		String where = "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))";

		cursor = database.query("ass_attachments", new String[] { "_id" }, where, new String[] { parentId, type },
				null, null, null);
		if (cursor != null) {
			ret = cursor.getCount();
			cursor.close();
		}

		return ret;

	}

	public Cursor getDeletedAppointments(String today) {
		Cursor c = null;
		c = database.query(true, "appointments", new String[] { "_id", "title", "status", "body",
				"priority", "date", "category", "tasktype", "starttime", "endtime", "enddate", "dateGT",
				"color", "googleID", "assoc_calendar" },
				"status ='deleted' AND googleID!='' AND googleID!='x' AND googleID IS NOT NULL AND ( datetime (date) BETWEEN datetime('"
				+ today + "') AND datetime('2500-01-01 00:00:00'))", null, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public boolean deleteNonDiaryNotes() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "deleted_forever");
		args.put("date", timeStamp);
		// Rows whose type is NULL are not touched, since type!=? is unknown for them.
		return database.update("notes", args, "type!=?", new String[] { "type_diary" }) > 0;

	}

	public String getGoalTitleByCloudId(String cloudId) {
		Cursor c = null;
		String ret = "";
		c = database.query(true, "goals", new String[] { "title" }, "cloudID =?",
				new String[] { cloudId }, null, null, null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				ret = c.getString(c.getColumnIndex("title"));
			}
			c.close();
		}
		if (ret == null)
			ret = "";
		return ret;
	}

	public boolean markAllSharingsDeleted() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "deleted");
		args.put("date", timeStamp);
		return database.update("sharings_log", args, null, null) > 0;
	}

	public boolean updateProgressReportStartDate(String date, String id) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("start_date", date);
		args.put("date", timeStamp);
		return database.update("progress_reports", args, "_id =?", new String[] { id }) > 0;
	}

	public Cursor getTaskEventByAssRowId(String ass_rowid) {
		// An empty or missing ass_rowid returns null rather than an empty cursor, so callers must
		// check for null.
		if (!CommonUtils.isNotEmpty(ass_rowid))
			return null;
		Cursor c = null;
		String where = "ass_rowid=?";
		c = database.query(true, "taskevents", new String[] { "_id", "status", "parent" }, where,
				new String[] { ass_rowid }, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;

	}

	public int countContacts(String parentId, String type) {
		int ret = 0;
		Cursor cursor = null;

		String where = "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))";

		cursor = database.query("ass_contacts", new String[] { "_id" }, where, new String[] { parentId, type },
				null, null, null);

		if (cursor != null) {
			ret = cursor.getCount();
			cursor.close();
		}

		return ret;

	}

	public Cursor getUpcomingAppointments(String today) {
		Cursor c = null;
		c = database.query(true, "appointments", new String[] { "_id", "title", "status", "body",
				"priority", "date", "category", "tasktype", "starttime", "endtime", "enddate",
				"assoc_calendar", "repeatXdays", "dateGT", "color", "googleID", "repeats_count",
				"repeats_enddate", "interval", "isRoutineMo", "isRoutineTu", "isRoutineWe",
				"isRoutineTh", "isRoutineFr", "isRoutineSa", "isRoutineSu", "EXDATE" },
				"status =? AND (googleID=? OR googleID=? OR googleID IS NULL) AND ( datetime (date) BETWEEN datetime('"
				+ today + "') AND datetime('2500-01-01 00:00:00'))", new String[] { "newAppointment", "", "x" },
				null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public boolean deleteRepeatingAppointments() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues args = new ContentValues();
		args.put("status", "deleted_forever");
		args.put("date", timeStamp);
		return database.update("repeating_appointments", args, null, null) > 0;
	}

	public long savePurchase(String goalId, String purchaseStatus) {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues args = new ContentValues();
		args.put("goalID", goalId);
		args.put("purchase_status", purchaseStatus);
		args.put("dateGT", timeStamp);

		// Keeps one purchase row per goalID; the insert or update result is dropped and the method
		// always returns 1.
		if (!hasPurchase(goalId)) {
			database.insert("purchases", null, args);
		} else {
			database.update("purchases", args, "goalID=?", new String[] { goalId });
		}

		return 1L;
	}

	public String getGoalTitle(String id) {
		Cursor c = null;
		String ret = "";

		c = database.query(true, "goals", new String[] { "_id", "title" },
				"_id =?", new String[] { id }, null, null, null, null);

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				ret = c.getString(c.getColumnIndex("title"));
			}
			c.close();
		}
		if (ret == null)
			ret = "";
		return ret;
	}

	public boolean markAllSharingsSeen() {
		String timeStamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues args = new ContentValues();
		args.put("status", "seen");
		args.put("date", timeStamp);
		return database.update("sharings_log", args, null, null) > 0;
	}

	public Cursor getTaskEventsByDate(String date) {
		Cursor c = null;

		c = database.query(true, "taskevents", new String[] { "ass_rowid", "account_name_for_calendar_provider",
				"parent", "status", "dateGT", "type" }, "date(dateGT) = date('" + date + "')",
				new String[] {}, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}



	/**
	 * Rows with a null status count as live. Only "deleted" and "deleted_forever" are excluded.
	 * Returns 0 when the query gives no cursor.
	 */
	public int countAssLocations(String parent, String type) {
		Cursor res = this.database.query("ass_location",
				new String[] { "_id" }, "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))", new String[]{ parent, type}, null, null, null);
		if (res != null) {
			int ret = res.getCount();
			res.close();
			return ret;
		} else {
			return 0;
		}
	}

    /**
     * Like the other cursor getters, the cursor is positioned on its first row and ownership
     * passes to the caller, who must close it. An empty result is still returned, with isAfterLast
     * true.
     */
    public Cursor getAppointmentsForGoal(String goalID) {
        Cursor res = this.database.query(true, "appointments", new String[] { "_id",
                "title", "status", "body", "priority", "date", "category", "tasktype", "starttime", "endtime",
                "enddate", "dateGT", "color", "googleID", "assoc_calendar", "repeatXdays" },
                "status =? AND assGoalId=?",
                new String[] { "newAppointment", goalID }, null, null, null, null);

        if (res != null) {
            res.moveToFirst();
        }
        return res;
    }

    /**
     * There is no where clause, so every task row is marked "deleted_forever" and re-dated.
     * Returns false only when the table has no rows.
     */
    public boolean markAllTasksDeleted() {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues newValues = new ContentValues();
        newValues.put("status", "deleted_forever");
        newValues.put("date", date);
        int ret = database.update("tasks", newValues, null, null);
        if (ret > 0)
            return true;
        else
            return false;
    }

    public Cursor getGoalsByParent(String parent) {
        Cursor getGoals = this.database
                .query("goals",
                        new String[] { "_id", "title", "dateGT", "parent",
                                "status", "rank", "priority", "deadline",
                                "sortingString" }, "parent=?",
                        new String[] { parent }, null, null, "sortingString ASC");
        if (getGoals != null) {
            getGoals.moveToFirst();
        }
        return getGoals;
    }

    /**
     * An exception from the update is printed and swallowed, so callers see false just as when no
     * row matched.
     */
    public boolean setCompletedTasksDateCompleted() {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("dateCompleted", "date_completed");
        cv.put("date", date);
        int ret = 0;
        try {
            ret = this.database
                    .update("tasks",
                            cv,
                            "status=? AND date_completed IS NOT NULL AND date_completed != '0000:00:00 00:00:00' ",
                            new String[] { "completed" });
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret > 0)
            return true;
        return false;
    }

    /**
     * All single-row updaters in this class stamp "date" with the current time and return true
     * only when a row with the id existed.
     */
    public boolean updateBulletSubmission(String bulletID, String submission) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues cv = new ContentValues();
        cv.put("sbsubmission", submission);
        cv.put("date", date);

        return this.database.update("bulletentries", cv, "_id = ?",
                new String[] { bulletID }) > 0;
    }

    public Cursor getTaskEventsByParent(String parent) {
        Cursor res = this.database.query(true, "taskevents",
                new String[] { "ass_rowid", "account_name_for_calendar_provider",
                        "status", "dateGT", "type" },
                "parent=? AND status!=? AND status!=? AND status !=? ",
                new String[] { parent, "deleted", "deleted_forever",
                        "completed" }, null, null, "dateGT ASC", null);
        if (res != null) {
            res.moveToFirst();
        }
        return res;
    }

	/**
	 * Same live-row rule as countAssLocations: a null status is counted, deleted rows are not.
	 */
	public int countAssNotes(String parent, String type) {
		Cursor res = this.database.query("ass_notes",
				new String[] { "_id", "title"}, "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))", new String[]{ parent, type}, null, null, null);
		if (res != null) {
			int res_real = res.getCount();
			res.close();
			return res_real;
		} else {
			return 0;
		}
	}

    /**
     * Empty and "x" googleIDs are excluded along with nulls, so only rows tied to a real remote
     * event are returned.
     */
    public Cursor getAppointmentsForCalendar(String calendar) {
        Cursor res = this.database
                .query(true,
                        "appointments",
                        new String[] { "_id", "title", "status", "body", "priority", "date",
                                "category", "tasktype", "starttime", "endtime", "enddate",
                                "dateGT", "color", "googleID", "assoc_calendar", "repeatXdays" },
                        "status =? AND googleID!=? AND googleID!=? AND googleID IS NOT NULL AND assoc_calendar=?",
                        new String[] { "newAppointment", "", "x",
                                calendar }, null, null, null, null);
        if (res != null) {
            res.moveToFirst();
        }
        return res;
    }

    public void deleteGoogleCalendarAccounts() {
        this.database.delete("google_calendars_accounts", null, null);
    }

    /**
     * Moves every task left in "TimerStarted" back to "Now". Returns whether any row changed.
     */
    public boolean setTimerStartedTasksNow() {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("status", "Now");
        cv.put("date", date);

        int ret = this.database
                .update("tasks", cv, "status=?", new String[] { "TimerStarted" });
        if (ret > 0)
            return true;
        return false;
    }

    public boolean updateSharingStatus(String status, String contactID) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues newValues = new ContentValues();
        newValues.put("status", status);
        newValues.put("date", date);

        return this.database.update("sharings", newValues, "_id =?",
                new String[] { contactID }) > 0;
    }

    /**
     * Always returns a two-element array {background, foreground}. Neither element is ever null,
     * and both are empty when nothing is found.
     */
    public String[] getGoogleCalendarColors(String calendarID) {
        String colorBG = "";
        String colorFG = "";
        Cursor cursor = this.database.query(true, "google_calendars", new String[] { "color_bg","color_fg", }, "googleID= ? ",
                new String[] { calendarID }, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                colorBG = cursor.getString(cursor.getColumnIndex("color_bg"));
                colorFG = cursor.getString(cursor.getColumnIndex("color_fg"));
            }
            cursor.close();
        }

        // no colors for this calendar id: try the calendar stored under it as account
        if (colorBG == null || colorBG.length() == 0) {
            Cursor accountCursor = this.database.query(true, "google_calendars", new String[] { "title", "color_bg","color_fg" }, "assoc_account= ?",
                    new String[] { calendarID }, null, null, null, null);
            if (accountCursor != null) {
                if (accountCursor.getCount() > 0) {
                    accountCursor.moveToFirst();
                    colorBG = accountCursor.getString(accountCursor.getColumnIndex("color_bg"));
                    colorFG = accountCursor.getString(accountCursor.getColumnIndex("color_fg"));
                }
                accountCursor.close();
            }
        }

        if (colorFG == null)
            colorFG = "";
        if (colorBG == null)
            colorBG = "";
        return new String[]{colorBG, colorFG};
    }


    /**
     * The start of today is spliced into the SQL text rather than bound as an argument. Its format
     * must therefore stay parseable by SQLite datetime(). The 2500 upper bound just leaves the
     * range open-ended.
     */
    public Cursor getUpcomingTaskEvents(String parent) {
        String today = CommonUtils.getStartOfDayFormatted();
        Cursor res = this.database.query(true, "taskevents",
                new String[] { "ass_rowid", "account_name_for_calendar_provider",
                        "status", "dateGT", "type" },
                "parent=? AND status!=? AND status!=? AND status !=?  AND date(dateGT, 'localtime')  BETWEEN datetime('"
                        + today + "') AND datetime('2500-01-01 00:00:00')",
                new String[] { parent, "deleted", "deleted_forever",
                        "completed" }, null, null, "dateGT ASC", null);
        if (res != null) {
            res.moveToFirst();
        }
        return res;
    }

    public Cursor getAllAssLocations() {
        Cursor cursor = this.database.query("ass_location", new String[] { "_id", "title", "latitude", "longitude" }, null,
                null, null, null, "date DESC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * The given date is compared against dateGT converted to local time, so the caller passes a
     * local calendar date.
     */
    public Cursor getAppointmentsForDay(String date) {
        Cursor cursor = this.database.query(true, "appointments", new String[] { "_id","googleID","assoc_calendar", "title",
                "status", "body", "priority", "date", "category", "tasktype", "starttime", "endtime",
                "enddate", "dateGT", "color" },
                "date(dateGT, 'localtime') = date(?) AND status =? ",
                new String[] { String.valueOf(date), "newAppointment"}, null, null, "dateGT ASC", null);

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }



    public Cursor getProgressReports(String parentID, String type) {
        Cursor res = this.database.query("progress_reports",
                new String[] {"_id",
                        "title",
                        "body",
                        "action_limit",
                        "start_date",
                        "action_type",
                        "action_interval",
                        "type",
                        "status",
                        "deadline",
                        "parent",
                        "parent_type"}, "status!= 'deleted' AND status !='deleted_forever' AND parent=? AND parent_type=?",
                new String[] { parentID, type}, null, null, "_id DESC");
        if (res != null) {
            res.moveToFirst();
        }
        return res;
    }


    /**
     * Picks the non-"primary" calendar of the account that has the most appointments. Ties keep
     * the calendar seen first. Returns "" when no calendar has any appointment.
     */
    public String getMostUsedGoogleCalendar(String account) {
        // older databases may lack the assoc_calendar column
        if (!columnExists("appointments", "assoc_calendar"))
            addAssocCalendarColumnIfMissing();

        List<String> calendars = new ArrayList<String>();

        Cursor cur = getGoogleCalendarsForAccount(account);
        if (cur != null) {
            while (!cur.isAfterLast()) {
                String gogID = cur.getString(cur.getColumnIndex("googleID"));
                // The primary calendar is excluded, so an account that only has "primary" yields
                // "".
                if (!gogID.equals("primary"))
                    calendars.add(gogID);

                cur.moveToNext();
            }
            cur.close();
        }

        int max = 0;
        String mostUsed_gogID = "";
        for (String l : calendars) {
             Cursor appointmentsCursor = this.database
                    .query("appointments", new String[] { "_id" },
                            "assoc_calendar=?",
                            new String[] { l }, null, null, null);
            if (appointmentsCursor != null) {
                int appointmentCount = appointmentsCursor.getCount();
                // The comparison is strictly greater than, starting from 0, so calendars with zero
                // appointments are never chosen.
                if (  appointmentCount > max) {
                    max = appointmentCount;
                    mostUsed_gogID = l;
                }
                appointmentsCursor.close();
            }
        }

        if (mostUsed_gogID == null) {
            mostUsed_gogID = "";
        }


        return mostUsed_gogID;
    }

    /**
     * Only marks the current transaction successful. The caller must still end the transaction for
     * the changes to be kept.
     */
    public void commitTransaction() {
        this.database.setTransactionSuccessful();
    }

    public boolean updateTaskStartTime(String taskId, String startTime) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues cv = new ContentValues();
        cv.put("starttime", startTime);
        cv.put("date", date);

        return this.database.update("tasks", cv, "_id=?", new String[] { taskId }) > 0;
    }


    /**
     * MIN(dateGT) together with GROUP BY dateGT gives one row per distinct dateGT, each holding
     * its own value. It does not give a single overall minimum.
     */
    public Cursor getTaskEventsMinDate(String parent) {
        Cursor res = this.database.query(true, "taskevents",
                new String[] {"MIN(dateGT) as minDateGT", "ass_rowid", "account_name_for_calendar_provider",
                        "status", "dateGT", "type" },
                "parent=? AND status!=? AND status!=? AND status !=?  AND date(dateGT, 'localtime')  BETWEEN date('"
                        + CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false) + "') AND date('2500-01-01 00:00:00')",
                new String[] { parent, "deleted", "deleted_forever",
                        "completed" }, "dateGT", null, null, null);
        if (res != null) {
            res.moveToFirst();
        }
        return res;
    }

    public Cursor getBirthdays() {
        Cursor cursor = this.database.query("birthdays", new String[] { "_id","title", "birthday_day", "birthday_month","birthday_year", "facebook_id","contact_id",
                "status","date","type" },
                "status=?" , new String[] {"new" }, null, null, "_id DESC");

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Passing "all" drops the type filter, and the selection args become null because no
     * placeholder is left. Any other value filters by that exact type.
     */
    public Cursor getAssignedTimes(String type) {
        String today = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
        String typeCl = "";
        String[] typeArgs = null;
        if (!type.equals("all")) {
            typeCl = "type =? AND ";
            typeArgs = new String[] { type };
        }
        // Only entries dated on today's local date are returned. Today's value is inserted as text
        // and must stay a format SQLite date() accepts.
        Cursor cursor = this.database
                .query("assignedtime",
                        new String[] { "_id", "goalID", "starttime", "color", "type",
                                "endtime", "type" },
                        typeCl + "status!='deleted' AND status!='deleted_forever' AND date(date, 'localtime') = date('"
                                + today + "')", typeArgs, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns at most one entry, chosen at random by ORDER BY RANDOM() LIMIT 1. Two calls can
     * return different rows.
     */
    public Cursor getRandomBulletEntries(String parentBulletID, String languageID) {
        Cursor cursor = this.database.query("bulletentries", new String[] { "_id", "listtitle", "listbody", "listinfobody", "sbentries", "listsubtitle", "sbtitle", "sbsubtitle", "sbbody", "sbinfobody", "sbnumber", "sbsubmission", "style" },
                "parentbulletid=? AND languageID=?", new String[] { parentBulletID, languageID }, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public String getGoogleCalendarAccount(String calendarID) {
        String account = "";
        Cursor cursor = this.database.query(true, "google_calendars", new String[] { "assoc_account" }, "googleID= ? ",
                new String[] { calendarID }, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                account = cursor.getString(cursor.getColumnIndex("assoc_account"));
            }
            cursor.close();
        }
     return account;
    }

    public boolean updateSubtaskParent(String subtaskID, String newTaskID) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues cv = new ContentValues();
        cv.put("parent", newTaskID);
        cv.put("date", date);

        return this.database.update("subtasks", cv, "_id=?", new String[] { subtaskID }) > 0;
    }

    /**
     * Returns 1 when no task has this id, and also when its priority is an empty string. Any other
     * text goes through parseIntOrZero, so non-numeric text gives 0 rather than 1.
     */
    public int getTaskPriority(String taskID) {
        int priority = 1;
        Cursor cursor = this.database
                .query("tasks", new String[] { "priority" }, "_id = ?",
                        new String[] { taskID }, null, null, "_id DESC");
        if (cursor != null) {
            int cursorCount = cursor.getCount();
            if (cursorCount > 0) {
                cursor.moveToFirst();
                String parsePriority = cursor.getString(cursor.getColumnIndex("priority"));
                if (parsePriority.length() > 0)
                    priority = CommonUtils.parseIntOrZero(parsePriority);
            }
            cursor.close();
        }
        return priority;

    }

    /**
     * An empty projection array asks for all columns.
     */
    public Cursor getGoogleAppointments() {
        Cursor cursor = this.database.query(true, "appointments_google", new String[] {}, "status != 'deleted' AND status !='deleted_forever'", null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getGoalsByPriority(String priority) {
        Cursor res = this.database
                .query("goals", new String[] { "_id", "title", "dateGT",
                        "category", "status", "priority", "deadline" },
                        "priority=? AND status=?",
                        new String[] { priority, "newGoal" }, null, null,
                        "_id DESC");
        if (res != null) {
            res.moveToFirst();
        }

        return res;
    }

    /**
     * Works on any table that has _id and cloudID columns. The table name is put into the SQL as
     * given. Returns "" when no row matches or the id is null.
     */
    public String getIdByCloudId(String table, String cloudID) {
        String _ID = "";
        Cursor cursor = this.database.query(true, table, new String[] { "_id" }, "cloudID =?",
                new String[] { cloudID }, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0)
                _ID = cursor.getString(cursor.getColumnIndex("_id"));
            cursor.close();
        }
        if (_ID == null)
            _ID = "";
        return _ID;
    }

    /**
     * When no calendar with this googleID exists, the date pattern string itself is returned
     * instead of a date.
     */
    public String getGoogleCalendarLastSync(String googleID) {
        String lastSync = "yyyy-MM-dd HH:mm:ss";
        Cursor cursor = this.database.query(true, "google_calendars", new String[] { "date_last_sync" }, "googleID= ? ",
                new String[] { googleID }, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                lastSync = cursor.getString(cursor.getColumnIndex("date_last_sync"));
            }
            cursor.close();
        }
        return lastSync;
    }

    public boolean updateSubtaskPriority(String subtaskID, String priority) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues cv = new ContentValues();
        cv.put("priority", priority);
        cv.put("date", date);

        return this.database.update("subtasks", cv, "_id=?", new String[] { subtaskID }) > 0;
    }

    /**
     * Returns 4 when the task is missing, has an empty or null sortingString, or has one that is
     * not an integer. Otherwise it returns the parsed value, so a stored "12" gives 12.
     */
    public int getTaskSortingValue(String taskID) {
        int sortingValue = 4;
        Cursor cur = this.database.query("tasks", new String[] { "sortingString" }, "_id = ?",
                new String[] { taskID }, null, null, "_id DESC");
        if (cur != null) {
            int cursorCount = cur.getCount();
            if (cursorCount > 0) {
                cur.moveToFirst();
                String sortingString= cur.getString(cur.getColumnIndex("sortingString"));
                if (sortingString != null && sortingString.length() > 0) {
                    try {
                        sortingValue = Integer.parseInt(sortingString);
                    }  catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            cur.close();
        }

        return sortingValue ;
    }


    /**
     * Returns the sortingString bound among tasks dated from "from" to "until", not counting
     * excludeID. With greater set it gives the largest value, otherwise the smallest. If no task
     * matches it returns the sentinel: Integer.MIN_VALUE for greater, Integer.MAX_VALUE otherwise.
     */
    public int getSortingBoundary(String from, String until, String excludeID, boolean greater) {
        int boundary;
        if (!greater)
            boundary = Integer.MAX_VALUE;
        else
            boundary = Integer.MIN_VALUE;

        // The rows come sorted ascending by sortingString, so the last row holds the maximum and
        // the first the minimum. If sortingString is stored as text, the sort is lexical: "10"
        // comes before "9".
        Cursor cursor = this.database.query("tasks", new String[] { "sortingString", "title" }, "_id!=?" + " AND date(dateGT, 'localtime') BETWEEN date(?, 'localtime') AND date(?, 'localtime')",
                    new String[] {excludeID, String.valueOf(from), String.valueOf(until)}, null, null, "sortingString ASC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (greater)  {
                    cursor.moveToLast();
                    // getInt reads the stored text as a number, so the boundary is compared
                    // numerically even though the sort above may not be.
                    boundary = cursor.getInt(cursor.getColumnIndex("sortingString"));
                } else {
                    cursor.moveToFirst();
                    boundary = cursor.getInt(cursor.getColumnIndex("sortingString"));
                }
            }
            cursor.close();
        }

        return boundary;
    }

    /**
     * parentRefId is stored in reminderID_CP and appID in the "action" column. Every reminder
     * starts with status "new".
     */
    public long insertReminder(long startMillis, int reminder, String reminderID, String appID, String remType, String parent, String type, long parentRefId) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("date", date);
        cv.put("parent", parent);
        cv.put("type", type);
        cv.put("reminder", reminder);
        cv.put("reminderID", reminderID);
        cv.put("action", appID);
        cv.put("startMillis", startMillis);
        cv.put("remindertype", remType);
        cv.put("reminderID_CP", parentRefId);
        cv.put("status", "new");
        return this.database.insert("reminders", null, cv);
    }

    /**
     * For snooze rows the appointment id goes into parent and the reminder index into reminderID.
     * Callers reading snoozes must use those columns.
     */
    public long insertSnoozeReminder(long startMillis, long appointmentId, int currentReminder) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("type", "SNOOZE");
        cv.put("startMillis", startMillis);
        cv.put("status", "new");
        cv.put("parent", appointmentId);
        cv.put("reminderID", currentReminder);
        cv.put("date", date);

        return this.database.insert("reminders", null, cv);
    }

    /**
     * Creates the reminder_dupl_fixer table on first use, so the insert works on databases that
     * lack it.
     */
    public long insertReminderDuplFixer(long appointmentID, String title, long startMillis, int currentReminder) {
        if (!tableExists("reminder_dupl_fixer"))
            createReminderDuplFixerTable();

        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("appointment_id", appointmentID);
        cv.put("startMillis", startMillis);
        cv.put("reminder", currentReminder);
        cv.put("status", "new");
        cv.put("date", date);

        return this.database.insert("reminder_dupl_fixer", null, cv);
    }

    /**
     * The row id is logged on every insert. A value of -1 means SQLite refused the row.
     */
    public long insertProgressItem(ProgressItem item) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues cv = new ContentValues();

        cv.put("title", CommonUtils.nullToEmpty(item.text));
        cv.put("type", item.type);
        cv.put("date", date);
        cv.put("parent", item.key);
        cv.put("success", item.checked);
        cv.put("action_number", item.value);
        cv.put("percent", item.percent);

        cv.put("status", item.state);
        cv.put("dateGT", item.dateText);
        long insert = this.database.insert("progress_items", null, cv);

        ErrorReporter.logError("createProgressItem CREATE " + insert);

        return insert;

    }

    public long insertProgressReport(ProgressReportItem report) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("title", report.title);
        cv.put("body", report.body);
        cv.put("action_limit", report.actionLimit);
        cv.put("action_type", report.actionType);
        cv.put("action_interval", report.actionInterval);
        cv.put("type", report.type);
        cv.put("parent_type", report.parentType);
        cv.put("status", report.status);
        cv.put("deadline", report.note);
        cv.put("parent", report.parent);
        cv.put("start_date", report.startDate);
        cv.put("showOnDiary", report.active);

        cv.put("date", date);
        return this.database.insert("progress_reports", null, cv);

    }

    /**
     * Looks for an existing birthday and updates it; only inserts when none is found. The lookup
     * key comes from the first non-empty of fbID and contactID. If both are empty, it matches on
     * name, day and month. The birth year never takes part in the match.
     */
    public long insertOrUpdateBirthday(String name, int bdayDay,int bdayMonth, int bdayYear, String fbID, String contactID, String type) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("title", name);
        cv.put("birthday_day", bdayDay);
        cv.put("birthday_month", bdayMonth);
        cv.put("birthday_year", bdayYear);
        cv.put("facebook_id", fbID);
        cv.put("contact_id", contactID);
        cv.put("status", "new");
        cv.put("type", type);
        // The fixed dateGT gives every birthday row the same placeholder value. The real date
        // lives only in the day, month and year columns.
        String dateGT = "2010-01-01 00:00:00";
        cv.put("dateGT", dateGT);
        cv.put("date", date);

        String id = "";

        if (CommonUtils.isNotEmpty(fbID))
            id = getBirthdayIdByFacebookId(fbID);
        else {
            if (CommonUtils.isNotEmpty(contactID)) {
                id = getBirthdayIdByContact(contactID);
            } else {
                id = getBirthdayId(name, bdayDay, bdayMonth);
            }
        }
        // On update, the id that was found is returned as a long, so callers get a row id on both
        // paths. An id that does not parse becomes 0.
        if (CommonUtils.isNotEmpty(id)) {
            this.database.update("birthdays", cv, "_id=?", new String[] { id });
            return CommonUtils.parseLongOrZero(id);
        }

        return this.database.insert("birthdays", null, cv);

    }

    /**
     * Every holiday is stored with officialHoliday "true" and status "show". The given date goes
     * into dateGT, while "date" records the creation time.
     */
    public long insertHoliday(String title, String descriptor, long startMillis, int day, int month, int year,
                              String date, String isoCodeCountry,String isoCodeRegion, String type) {
        String createdAt = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("descriptor", descriptor);
        cv.put("day", day);
        cv.put("month", month);
        cv.put("startMillis", startMillis);
        cv.put("year", year);
        cv.put("isoCodeCountry", isoCodeCountry);
        cv.put("isoCodeRegion", isoCodeRegion);
        cv.put("type", type);

        cv.put("officialHoliday", "true");

        cv.put("date", createdAt);
        cv.put("status", "show");

        cv.put("dateGT", date);

        return this.database.insert("holidays", null, cv);
    }

	/**
	 * Re-adding a goal with the same title, category, rank and parent under status "newGoal"
	 * returns the existing goal's id and resets its status. No duplicate row is inserted.
	 */
	public long insertGoal(String title, String thought, String currentSelection, String category,
			int currentPriority, int rank, int parent) {
		String createdAt = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		String rankS = Integer.toString(rank);
		String parentS = Integer.toString(parent);
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("date", createdAt);
		cv.put("priority", currentPriority);
		cv.put("body", thought);
        cv.put("status", "newGoal");
		cv.put("goaltype", currentSelection);
		// Same fixed placeholder dateGT as birthdays. Goals are ordered by sortingString, not by
		// this value.
		String dateGT = "2010-01-01 00:00:00";
        cv.put("dateGT", dateGT);
		cv.put("category", category);
		cv.put("rank", rank);
		cv.put("deadline", "");
		cv.put("parent", parent);

		// The sort position is computed before the existence check, so it is only used when a new
		// row is actually inserted.
		cv.put("sortingString", getNextPosition(parentS) );
		cv.put("points", 0);

        boolean goalExists = goalExists(title, "newGoal", category, rankS, parentS);
        if (!goalExists) {
            return this.database.insert("goals", null, cv);
		} else {
            long goalID = findGoalId(title, category, rankS, "newGoal", parentS);
            updateGoalStatus(Long.toString(goalID), "newGoal");
            return goalID;
		}

	}




	/**
	 * Inserts a task row, or reuses a matching one; returns the row id from insert (-1 on insert
	 * failure) or the id of the reused task.
	 */
	public long addTask(String tnam, String desc, String tasktype, String stat,
			int prio, String cat, String assGoalId, String googleTaskId_T,
			String google_tasklistId_T, String googleAccount, String osx_ID,
			String aDateGT, boolean isRestored) {

		String dateCreated = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);

		String dateGT = aDateGT;

		ContentValues values = new ContentValues();
		values.put("title", tnam);
		values.put("priority", prio);
		values.put("body", desc);
		values.put("status", stat);
		values.put("category", cat);
		values.put("tasktype", tasktype);
		values.put("dateGT", dateGT);
		values.put("starttime", "");
		values.put("endtime", "");
		values.put("enddate", "");
		values.put("assGoalId", assGoalId);
		values.put("color", CommonUtils.randomColorIndex("noAlpha"));
		values.put("isRoutineMo", "false");
		values.put("isRoutineTu", "false");
		values.put("isRoutineWe", "false");
		values.put("isRoutineTh", "false");
		values.put("isRoutineFr", "false");
		values.put("isRoutineSa", "false");
		values.put("isRoutineSu", "false");
		values.put("repeatXdays", "");
		values.put("reminder", "");
		values.put("googleID", googleTaskId_T);
		values.put("google_tasklist_ID", google_tasklistId_T);
		values.put("googleAccount", googleAccount);
		// Timer length in milliseconds: 900000 ms = 15 × 60 × 1000.
		values.put("timerTime", "900000");// initially 15 min.

		// reminderID and sortingString are computed before the duplicate check, so they are taken
		// even when the existing task is reused and these values are discarded.
		values.put("reminderID", getNextId("tasks"));
		values.put("sortingString", getNextSortingIndex(1));

		values.put("date", dateCreated);

		// A duplicate is an unassigned task (assigned_user_id -1, the column default) with the same
		// title, category, goal, status and priority; it is reused rather than inserted again.
		if (taskExists(tnam, cat, assGoalId, stat, prio, -1) && !isRestored) {
			long existingId = findTaskId(tnam, cat, assGoalId, stat, -1);
			String existingIdStr = Long.toString(existingId);
			setTaskStatus(existingIdStr, "newTask");
			updateTaskDate(existingIdStr);
			updateSortingString(existingIdStr, getNextSortingIndex(1));

			return existingId;
		} else {
			return database.insert("tasks", null, values);
		}
	}

	/**
	 * Returns the _id of the first task matching all five columns exactly, or -1 when none match
	 * or the id cannot be parsed as a long.
	 */
	public long findTaskId(String tnam, String cat, String assGoal,
			String aStatus, long assigned_user_id) {

		Cursor mCursor = database
				.query("tasks", new String[] { "_id" },
						"title=? AND category =? AND assGoalId =? AND status=? AND assigned_user_id=?",
						new String[] { tnam, cat, assGoal, aStatus,
								Long.toString(assigned_user_id) }, null, null,
						null);
		String aResult = "";
		long lResult = -1;
		if (mCursor != null && mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			aResult = mCursor.getString(mCursor.getColumnIndex("_id"));
			mCursor.close();
			try {
				lResult = Long.parseLong(aResult);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mCursor != null)
				mCursor.close();
			return -1;
		}

		return lResult;
	}

	/**
	 * Returns -1 without inserting when a contact with the same contactId, parent and type is
	 * already linked.
	 */
	public long addAssContact(String display_name, String contactId,
			String email, String phone, String parent, String type,
			String accountName) {

		String dateCreated = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		// Title and email are stored as empty strings rather than null; the other fields go in as
		// given.
		values.put("title", nullToEmpty(display_name));
		values.put("contact_id", contactId);
		values.put("phone_number", phone);
		values.put("email_address", nullToEmpty(email));
		values.put("type", type);
		values.put("parent", parent);
		values.put("status", "new");
		values.put("account_name_for_calendar_provider", accountName);

		values.put("date", dateCreated);

		if (!assContactExists(contactId, parent, type)) {
			return database.insert("ass_contacts", null, values);
		} else
			return -1;
	}

	/**
	 * Returns 0, not -1, when an instance with the same title and dateGT already exists, so
	 * callers can tell a skipped duplicate from a failed insert.
	 */
	public long addRepeatingInstance(String appointment_id, String dateGT,
			String endDate, String reminder, String title, String a_color,
			String a_colorFG, String aDate) {

		ContentValues values = new ContentValues();
		values.put("date", aDate);

		values.put("appointment_id", appointment_id);
		values.put("title", title);
		values.put("status", "newAppRepeatInstance");
		values.put("dateGT", dateGT);
		values.put("enddate", endDate);
		values.put("color", a_color);
		values.put("color_fg", a_colorFG);
		values.put("reminder", reminder);
		values.put("reminderID", getNextId("repeating_appointments"));

		if (!hasRepeatingAppointment(title, dateGT)) {
			return database.insert("repeating_appointments", null, values);
		} else
			return 0;
	}

	/**
	 * Inserts an appointment unless one with the same title, dateGT and enddate exists, in which
	 * case that row's id is returned and no recurrence expansion runs.
	 */
	public long addAppointment(String tnam, String desc, String tasktype,
			String cat, String assGoalId, String dateGT, String starttime,
			String endtime, String enddate, String reminder,
			String reminderID, String googleID, String repeatXdays,
			String isRoutineMo, String isRoutineTu, String isRoutineWe,
			String isRoutineTh, String isRoutineFr, String isRoutineSa,
			String isRoutineSu, String repeats_enddate, String repeats_count,
			String interval, String assoc_calendar, String date,
			String aColor, String aColorFG, List<String> aExDates,
			boolean isRestoring, String assTaskId, String cloudId) {

		String reminIDfnl = reminderID;

		// A null or empty reminderID gets a fresh id from the appointments sequence; a given one
		// is kept as is.
		if (reminderID == null || reminderID.length() == 0) {
			String remID = getNextId("appointments");

			reminIDfnl = remID;
		}

		String status = "newAppointment";

		ContentValues values = new ContentValues();
		values.put("title", tnam);
		values.put("date", date);
		values.put("priority", 1);
		values.put("body", desc);
		values.put("status", status);
		values.put("category", cat);
		values.put("tasktype", tasktype);
		values.put("dateGT", dateGT);
		values.put("starttime", starttime);
		values.put("endtime", endtime);
		values.put("enddate", enddate);
		values.put("assGoalId", assGoalId);
		values.put("color", aColor);
		values.put("color_fg", aColorFG);
		values.put("isRoutineMo", isRoutineMo);
		values.put("isRoutineTu", isRoutineTu);
		values.put("isRoutineWe", isRoutineWe);
		values.put("isRoutineTh", isRoutineTh);
		values.put("isRoutineFr", isRoutineFr);
		values.put("isRoutineSa", isRoutineSa);
		values.put("isRoutineSu", isRoutineSu);
		values.put("repeatXdays", repeatXdays);
		values.put("reminder", reminder);
		values.put("googleID", googleID);
		values.put("timerTime", "900000");// 15min initially
		values.put("assTaskId", assTaskId);
		values.put("cloudID", cloudId);
		values.put("reminderID", reminIDfnl);

		values.put("sortingString", 4);

		values.put("repeats_enddate", repeats_enddate);
		values.put("repeats_count", repeats_count);
		values.put("interval", interval);

		values.put("EXDATE", CommonUtils.joinWithComma(aExDates));

		// An empty or null assoc_calendar falls back to the default account name.
		String useAssoc_calRowID;
		if (assoc_calendar != null && assoc_calendar.length() != 0) {
			useAssoc_calRowID = assoc_calendar;
		} else {// default
			useAssoc_calRowID = getDefaultAccountName();
		}

		values.put("assoc_calendar", useAssoc_calRowID);

		long retID;
		if (!appointmentExists(tnam, dateGT, enddate)) {
			retID = database.insert("appointments", null, values);

			// Recurring instances are expanded only for a newly inserted row with repeatXdays set
			// or any weekday flag equal to "true" (case ignored); repeatXdays must be non-null
			// here or this throws.
			if (repeatXdays.length() > 0
					|| isRoutineMo.equalsIgnoreCase("true")
					|| isRoutineTu.equalsIgnoreCase("true")
					|| isRoutineWe.equalsIgnoreCase("true")
					|| isRoutineTh.equalsIgnoreCase("true")
					|| isRoutineFr.equalsIgnoreCase("true")
					|| isRoutineSa.equalsIgnoreCase("true")
					|| isRoutineSu.equalsIgnoreCase("true"))
				new RecurringEventExpander(false, Long.toString(retID),
						context, tnam, dateGT, enddate, reminder, repeatXdays,
						isRoutineMo, isRoutineTu, isRoutineWe, isRoutineTh,
						isRoutineFr, isRoutineSa, isRoutineSu, repeats_enddate,
						repeats_count, interval, aColor, aColorFG, aExDates,
						isRestoring, false);

		} else {
			retID = findAppointmentRowId(tnam, dateGT, enddate);
		}

		return retID;
	}

	/**
	 * While restoring, an identical "newNote" is reused by id instead of inserted again; outside a
	 * restore a new row is always inserted.
	 */
	public long addNote(String aTitle, String aDesc, String cat,
			String aNoteType, String aCalDate, boolean isRestoring) {

		String dateCreated = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("title", aTitle);
		values.put("date", dateCreated);
		values.put("priority", 0);
		values.put("body", aDesc);
		values.put("type", aNoteType);
		values.put("status", "newNote");
		values.put("dateGT", aCalDate);
		values.put("category", cat);

		long aNoteid = 0;
		if (isRestoring) {

			if (hasNote(aTitle, aDesc, "newNote", cat, aNoteType, aCalDate)) {
				String notId = findNoteId(aTitle, aDesc, "newNote", cat,
						aNoteType, aCalDate);
				aNoteid = CommonUtils.parseLongOrZero(notId);
			}
		}

		// An id that parses to 0 counts as "not found", so a new note is inserted in that case.
		if (aNoteid != 0)
			return aNoteid;
		else
			return database.insert("notes", null, values);
	}

	/**
	 * day and month are ints, so concatenating them into the selection cannot inject text.
	 */
	public Cursor getBirthdaysByDate(int day, int month) {
		Cursor mCursor = database.query("birthdays", new String[] { "_id",
				"title", "birthday_day", "birthday_month", "birthday_year",
				"facebook_id", "contact_id", "status", "date", "type" },
				"status=? AND birthday_day = " + day + " AND birthday_month = "
						+ month, new String[] { "new" }, null, null, "_id DESC");

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor getHolidaysByDate(int day, int month, int year) {
		Cursor mCursor = database.query("holidays",
				new String[] { "_id", "title", "descriptor", "year", "month",
						"day", "type", "officialHoliday" },
				"month = ? AND day = ? AND year = ? AND status = ?",
				new String[] { Integer.toString(month), Integer.toString(day),
						Integer.toString(year), "show" }, null, null,
				"_id DESC");

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * assigned_user_id is not used in the filter; rows are kept when assigned to any user above 0
	 * or shared with isShared 1 or 2.
	 */
	public Cursor getActiveTasks(long assigned_user_id) {
		Cursor mCursor = database
				.query(true, "tasks", new String[] { "_id", "title",
						"priority", "status", "dateGT", "category",
						"assGoalId", "repeatXdays", "isRoutineMo",
						"isRoutineTu", "isRoutineWe", "isRoutineTh",
						"isRoutineFr", "isRoutineSa", "isRoutineSu",
						"sortingString", "isShared", "assigned_user_id",
						"assigned_user_name" },
						"status !='deleted' AND status !='deleted_forever' AND status !='completed'"
								+ " AND (assigned_user_id > 0 OR (isShared = 1 OR isShared = 2))",
						new String[] {}, null, null,
						"priority DESC, dateGT DESC", null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor getHolidaysBetween(long aStartMillis, long aEndMillis,
			boolean showAll) {

		// startMillis is cast to INTEGER so the bounds compare numerically; both ends are
		// inclusive, and without showAll only rows with status 'show' are returned.
		String aSqlStatement = "SELECT * FROM holidays WHERE "
				+ " CAST(startMillis AS INTEGER) >= " + aStartMillis
				+ " "
				+ " AND "
				+ " CAST(startMillis AS INTEGER) <= "
				+ aEndMillis
				+ (showAll ? " " : " AND status = 'show'");

		Cursor mCursor = database.rawQuery(aSqlStatement, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor getTasksLater(String orderBy, int filterOption,
			long assigned_user_id) {
		return queryTasks(orderBy, "includeLater", false, "", null, false, "",
				filterOption, false, assigned_user_id);
	}

	public Cursor getCategoryCounts(String selectLater, int filterOption,
			boolean isFilter, long user_id) {

		String where = buildTaskFilter(selectLater, false, filterOption,
				isFilter, user_id);

		// Groups by category and goal; the HAVING clause drops groups with no non-null category,
		// sorted by most tasks first.
		Cursor mCursor = database.query("tasks", new String[] { "_id",
				"assGoalId", "category", "isShared", "COUNT(category) as CountCat" },
				where, null, "category, assGoalId", " CountCat > 0 ",
				"CountCat DESC");

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor getCompletedTasks(String orderBy, long assigned_user_id) {

		String where = " ( status='completed') " + assignedUserClause(assigned_user_id);

		String aOrderBy = getTaskSortOrder(orderBy, "completed");

		Cursor mCursor = database
				.query(true, "tasks",
						new String[] { "_id", "title", "priority", "status",
								"dateGT", "category", "assGoalId",
								"sortingString", "dateCompleted", "assigned_user_name", "assigned_user_id" }, where,
						new String[] {}, null, null, aOrderBy, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor searchAppointments(String aKeyword, SearchableActivity.TimeFilter aTimeFilter,
			String aColumnName, boolean inclDaysBetweenMonth) {

		String selTime = getDateRangeClause(aTimeFilter, aColumnName,
				inclDaysBetweenMonth);

		// The keyword is wrapped in % for a substring match on title, and results are capped at
		// 500 rows.
		Cursor mCursor = database
				.query("appointments",
						new String[] { "_id", "title", "body", "priority",
								"status", "date", "category", "tasktype" },
						"status!= 'deleted_forever'"
								+ " AND status!= 'deleted'"
								+ " AND title LIKE ? " + selTime,
						new String[] { "%" + aKeyword + "%" }, null, null,
						getTaskOrderSql(), "500");

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor getHolidaysByRegion(String countryCode, String regionCode,
			int aYear) {
		Cursor mCursor = database
				.query("holidays",
						new String[] { "_id", "title", "status", "descriptor",
								"year", "month", "day", "type",
								"officialHoliday" },
						"isoCodeCountry = ?" + " AND year = ?"
								+ " AND isoCodeRegion = ?",
						new String[] { countryCode, Integer.toString(aYear),
								regionCode }, null, null,
						"month ASC, day ASC");

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor getTasksByDate(String aDate, String orderBy, int dayOfWeek,
			long assigned_user_id) {

		// "DateGT" ordering is replaced by priority ordering here, since every row shares the
		// requested date.
		if (orderBy.equals("DateGT"))
			orderBy = "Priority";

		String aOrderBy = getTaskSortOrder(orderBy, "");

		String dayOfWeekRoutine = routineDayClause(dayOfWeek);

		// Matches tasks dated on aDate in local time, or routine tasks flagged for dayOfWeek,
		// excluding deleted, completed and inactive ones.
		String where = " ( "
				+ "status != 'deleted' AND status !='deleted_forever' AND " +

				"status!='completed' AND status!='inactive' AND ( date(dateGT, 'localtime')  = date(?) OR "
				+ dayOfWeekRoutine + ")) " +

				assignedUserClause(assigned_user_id);

		Cursor mCursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "priority", "category", "tasktype",
				"starttime" }, where, new String[] { aDate }, null, null,
				aOrderBy, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor getCompletedTasksByGoal(String category, String assGoalId,
			long assigned_user_id) {

		String where = " ( category = ? AND assGoalId = ? AND " +
				"status='completed') "+ assignedUserClause(assigned_user_id);

		Cursor mCursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "priority", "assGoalId", "category",
				"dateCompleted" }, where, new String[] { category, assGoalId },
				null, null, "dateCompleted DESC", null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor getTasksByGoalAndDate(String assGoalId, String aDate,
			String aOrderBy, long assigned_user_id) {

		String where = " ( " +
				"assGoalId=? AND status != 'deleted' AND status !='deleted_forever' AND "
				+ "status!='completed' AND status!='inactive' AND "
				+ " date(dateGT, 'localtime')  = date(?)) " +

				assignedUserClause(assigned_user_id);

		Cursor mCursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "priority", "category", "tasktype",
				"starttime", "dateGT", "assigned_user_id", "assigned_user_name" }, where, new String[] { assGoalId, aDate }, null,
				null, aOrderBy, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;

	}

	public Cursor getRoutineTasks(String assigned_user_nameOnly,
			String asc_desc, String orderBy, List<Integer> arrayDayOfWeek,
			long assigned_user_id) {

		// Routine tasks always sort by date first, then by the chosen order, with "DateGT" mapped
		// to priority.
		if (orderBy.equals("DateGT")) {
			orderBy = "date(dateGT) ASC, " + getTaskSortOrder("Priority", "");
		} else {
			orderBy = "date(dateGT) ASC, " + getTaskSortOrder(orderBy, "");
		}

		String where = " ( " + "status != 'deleted' AND status !='deleted_forever' AND "
				+ "status!='inactive' AND (( repeatXdays IS NOT NULL OR repeatXdays != '') OR "
				+ "( " + CommonUtils.buildRoutineWhereClause(arrayDayOfWeek)
				+ "))) " +

				assignedUserClause(assigned_user_id);

		Cursor mCursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "dateGT", "isRoutineMo",
				"isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr",
				"isRoutineSa", "isRoutineSu", "repeatXdays" }, where,

		new String[] {},

		null, null, orderBy, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	public Cursor queryTasks(String orderBy, String selLater,
			boolean isCategoryFilter, String category, String limit,
			boolean isGoal, String goal, int filterOption, boolean isFilter,
			long assigned_user_id) {

		String aOrderBy = getTaskSortOrder(orderBy, selLater);

		String where = buildTaskFilter(selLater, true, filterOption, isFilter,
				assigned_user_id);

		List<String> whereArgs = new ArrayList<String>();

		// The goal condition is added only when isGoal is set and goal is non-null; a null goal
		// leaves results unfiltered by goal.
		if (isGoal) {
			if (goal != null) {
				where = where + " AND assGoalId = ? ";
				whereArgs.add(goal);
			}
		}

		Cursor mCursor = null;

		// Without arguments the selection args are passed as null rather than an empty array.
		if (!isCategoryFilter) {
			mCursor = database.query("tasks", new String[] { "_id", "title",
					"priority", "status", "dateGT", "category", "assGoalId",
					"repeatXdays", "isRoutineMo", "isRoutineTu",
					"isRoutineWe", "isRoutineTh", "isRoutineFr",
					"isRoutineSa", "isRoutineSu", "sortingString",
					"isShared", "assigned_user_id", "assigned_user_name" }, where,
					whereArgs.isEmpty() ? null : whereArgs
							.toArray(new String[whereArgs.size()]), null, null,
					aOrderBy, limit);

		} else if (isCategoryFilter) {

			where = where + " AND category=?";
			whereArgs.add(category);

			mCursor = database.query("tasks", new String[] { "_id", "title",
					"priority", "status", "dateGT", "category", "assGoalId",
					"repeatXdays", "isRoutineMo", "isRoutineTu",
					"isRoutineWe", "isRoutineTh", "isRoutineFr",
					"isRoutineSa", "isRoutineSu", "sortingString",
					"isShared", "assigned_user_id", "assigned_user_name" }, where,
					whereArgs.toArray(new String[whereArgs.size()]), null, null,
					aOrderBy, limit);
		}

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}

	/**
	 * Returns "" when parent or type is null; otherwise updates the first sticker for that parent
	 * and type, or inserts one, and returns its id.
	 */
	public String saveSticker(int index, String parent, String type) {

		if (parent == null)
			return "";

		if (type == null)
			return "";

		String cloudID = "";

		String dateCreated = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();

		values.put("stickerID", index);
		values.put("type", type);
		values.put("parent", parent);

		values.put("status", "new");

		values.put("date", dateCreated);

		Cursor tc = getStickers(parent, type);

		String stickerID = "";

		if (tc != null) {

			int iCount = tc.getCount();

			if (iCount > 0) {
				tc.moveToFirst();
				stickerID = tc.getString(tc.getColumnIndex("_id"));
			}

			tc.close();

		}

		if (CommonUtils.isNotEmpty(stickerID)) {

			database.update("stickers", values, "_id=?",
					new String[] { stickerID });

			cloudID = stickerID;

		} else {
			long aIns = 0;
			// On insert failure the returned id is "-1".
			aIns = database.insert("stickers", null, values);

			cloudID = Long.toString(aIns);
		}

		return cloudID;

	}

	/**
	 * Date range clause for the keyword search filters "This Week",
	 * "This Month" and "This Year"; empty for all dates.
	 */
	public String getDateRangeClause(SearchableActivity.TimeFilter aTimeFilter, String aDateColumn,
			boolean inclCurrentDay) {
		String selTime = "";

		// Both bounds of BETWEEN are inclusive; This Year ends at the current moment rather than
		// year end.
		if (aTimeFilter != SearchableActivity.TimeFilter.All) {

			String aStartOfWeek = "";
			String aEndOfWeek = "";

			if (aTimeFilter == SearchableActivity.TimeFilter.ThisWeek) {
				aStartOfWeek = CommonUtils
						.formatWeekStartDateTime(inclCurrentDay);
				aEndOfWeek = CommonUtils
						.formatWeekEndDateTime(inclCurrentDay);

				selTime = " AND (" + "datetime(" + aDateColumn
						+ ", 'localtime') BETWEEN datetime('" + aStartOfWeek
						+ "') AND  datetime('" + aEndOfWeek + "')" + ")";
			} else if (aTimeFilter == SearchableActivity.TimeFilter.ThisMonth) {
				aStartOfWeek = CommonUtils.getStartOfMonthFormatted();
				aEndOfWeek = CommonUtils.getEndOfMonthFormatted();

				selTime = " AND (" + "datetime(" + aDateColumn
						+ ", 'localtime') BETWEEN datetime('" + aStartOfWeek
						+ "') AND  datetime('" + aEndOfWeek + "')" + ")";

			} else if (aTimeFilter == SearchableActivity.TimeFilter.ThisYear) {

				aStartOfWeek = CommonUtils.getStartOfYearFormatted();
				aEndOfWeek = CommonUtils.currentDateTime();

				selTime = " AND (" + "datetime(" + aDateColumn
						+ ", 'localtime') BETWEEN datetime('" + aStartOfWeek
						+ "') AND  datetime('" + aEndOfWeek + "')" + ")";
			}

		}

		return selTime;
	}

	/**
	 * Matches only birthdays whose facebook_id and contact_id are empty strings; returns "" when
	 * none is found.
	 */
	public String getBirthdayId(String aTitle, int dayOfMonth, int month) {

		String cloudID = "";

		String facebook_id = "";

		String contact_id = "";

		Cursor c = database.query("birthdays", new String[] { "_id" },
				"title=? AND facebook_id=? AND contact_id=? "
						+ "AND birthday_day = " + dayOfMonth
						+ " AND birthday_month= " + month, new String[] {
						aTitle, facebook_id, contact_id }, null, null, null);

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				cloudID = c.getString(c.getColumnIndex("_id"));
			}

			c.close();
		}

		return CommonUtils.nullToEmpty(cloudID);
	}

	public String getBirthdayIdWithYear(String aTitle, int dayOfMonth,
			int month, int year, String facebook_id, String contact_id) {

		String cloudID = "";

		Cursor c = database.query("birthdays", new String[] { "_id" },
				"title=? AND facebook_id=? AND contact_id=? "
						+ "AND birthday_day = " + dayOfMonth
						+ " AND birthday_year = " + year
						+ " AND birthday_month= " + month, new String[] {
						aTitle, facebook_id, contact_id }, null, null, null);

		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				cloudID = c.getString(c.getColumnIndex("_id"));
			}

			c.close();
		}

		return CommonUtils.nullToEmpty(cloudID);
	}

	public String addAssNote(String aTitle, String aDesc, String aPArent,
			String aType_GoalOr_Task_Or_Appointment,
			String aPath_FileOrContactOrGoalOrCategory, String notetype,
			String aAccountName, boolean isRestore) {

		String dateCreated = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("title", aTitle);
		values.put("body", aDesc);
		values.put("type", aType_GoalOr_Task_Or_Appointment);
		values.put("parent", aPArent);
		values.put("path", aPath_FileOrContactOrGoalOrCategory);
		values.put("notetype", notetype);
		values.put("status", "new");
		values.put("account_name_for_calendar_provider", aAccountName);

		values.put("date", dateCreated);

		String aAssNoteIdStr;
		// Only a restore reuses an identical note; otherwise a row is inserted each call.
		if (isRestore
				&& hasAssNote(aTitle, aDesc, aPArent,
						aType_GoalOr_Task_Or_Appointment)) {
			aAssNoteIdStr = findAssNoteId(aTitle, aDesc, aPArent,
					aType_GoalOr_Task_Or_Appointment);
		} else {
			aAssNoteIdStr = Long.toString(database.insert("ass_notes", null,
					values));
		}

		// The parent task is touched whether the note was inserted or reused.
		touchTask(aPArent);

		return aAssNoteIdStr;

	}






	/**
	 * Builds a SQL WHERE fragment for the tasks query from a filter name. Dates are concatenated
	 * straight into the SQL, so they must keep the "yyyy-MM-dd HH:mm:ss" shape that SQLite date()
	 * and datetime() parse. An unknown filter name falls through to the "newTask" clause, and a
	 * null taskFilter throws NullPointerException on the first equals.
	 */
	public String buildTaskFilter(String taskFilter, boolean isAssigned, int day_today_int, boolean weekstartsMonday, long user_id) {
		String where = "";

		// Passing false here, unlike the true used by the save methods, gives the form compared
		// against date(dateGT, 'localtime'). Both ends of each BETWEEN must be in the same time
		// basis.
		String now = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
		String relevantDate = now;
		// Postponed filters start at tomorrow. A task dated today therefore belongs to the "no" or
		// "includeLater" ranges and never to both.
		String tomorrowDate = CommonUtils.addDaysToDate(1, relevantDate, "yyyy-MM-dd HH:mm:ss");
		// Fixed outer bounds for the open-ended ranges. A dateGT before 2010-01-01 or after
		// 2500-01-01 matches none of the ranges.
		String futureDate = "2500-01-01 00:00:00";
		String startTime = "2010-01-01 00:00:00";

		String sql_next_day = CommonUtils.currentEndOfDay();

		// When isAssigned is true, "no" and "Postponed" also match routine tasks for day_today_int
		// through routineDayClause. "includeLater" and every case with isAssigned false use the
		// date range alone.
		if (taskFilter.equals("no") && isAssigned) {
			where = "status !='deleted' AND status !='deleted_forever' AND status !='completed' AND status !='inactive' "
					+ " AND ((date(dateGT, 'localtime') "
					+ " BETWEEN date('" + startTime + "') "
					+ "AND date('" + now + "')) "
					+ "OR " + routineDayClause(day_today_int) + ") ";
		} else if (taskFilter.equals("includeLater") && isAssigned) {
			where = "status !='deleted' AND status !='deleted_forever' AND status !='completed' AND status !='inactive' "
					+ " AND (date(dateGT, 'localtime') "
					+ " BETWEEN date('" + startTime + "') "
					+ "AND date('" + now + "')) ";
		} else if (taskFilter.equals("Postponed") && isAssigned) {
				where = "status !='deleted' AND status !='deleted_forever' AND status !='completed' AND status !='inactive' "
						+ " AND ((date(dateGT, 'localtime') "
						+ " BETWEEN date('" + tomorrowDate + "') "
						+ "AND date('" + futureDate + "')) "
						+ "OR " + routineDayClause(day_today_int) + ") ";
		} else if (taskFilter.equals("no") && !isAssigned) {

				where = "status !='deleted' AND status !='deleted_forever' "
						+ "AND status !='completed' AND status !='inactive' "
						+ " AND (date(dateGT, 'localtime') " + " BETWEEN date('"
						+ startTime + "') " + "AND date('" + now + "'))";
			
		} else if (taskFilter.equals("includeLater") && !isAssigned) {

				where = "status !='deleted' AND status !='deleted_forever' "
						+ "AND status !='completed' AND status !='inactive' "
						+ " AND (date(dateGT, 'localtime') " + " BETWEEN date('"
						+ startTime + "') " + "AND date('" + now + "'))";
			
		}  else if (taskFilter.equals("Postponed") && !isAssigned) {

			where = "status != 'deleted' " + "AND status !='deleted_forever' "
					+ "AND status != 'completed' " + "AND status != 'inactive' "
					+ " AND (date(dateGT, 'localtime') " + "BETWEEN date('"
					+ tomorrowDate + "') " + "AND date('" + futureDate
					+ "'))";
			
		} else if (taskFilter.equals("tasksonlyToday")) {

			where = "(" + "status !='deleted' AND status !='deleted_forever' "
					+ "AND status !='completed' AND status !='inactive' "
					+ " AND (date(dateGT, 'localtime') " + " BETWEEN date('"
					+ startTime + "') " + "AND date('" + now + "')))";
			
		} else if (taskFilter.equals("opentasks") || taskFilter.equals("opentasks_inclAssigned")) {

			where = "(status !='deleted' AND status !='deleted_forever' "
					+ "AND status !='completed' AND status !='inactive') ";
			
		} else if (taskFilter.equals("opentasks_incl_inactive")) {

			where = "(status !='deleted' AND status !='deleted_forever' "
					+ "AND status !='completed') ";
			
		} else if (taskFilter.equals("completed")) {
			where = "(status='completed')";

		} else if (taskFilter.equals("new") && !isAssigned) {
			where = "(status='newTask')";

		} else if (taskFilter.equals("deleted")) {

			// The second and third conditions are always true once status='deleted' holds, so only
			// that first test affects the result.
			where = "(status='deleted' AND status !='deleted_forever' AND status != 'newAppointment')";

		} else if (taskFilter.equals("allIncludingInactive")) {

			where = "(status !='deleted' AND status !='deleted_forever' "
					+ "AND status !='completed') ";
		} else if (taskFilter.equals("inactive")) {

			where = "(status='inactive')";

		} else if (taskFilter.equals("Open_ThisWeek")) {

			String endTo = CommonUtils
					.formatWeekEndDateTime(weekstartsMonday);
			// Unlike the branches above, this one compares datetime(dateGT) without 'localtime',
			// so dateGT is taken as stored.
			where = "status !='deleted' AND status !='deleted_forever' AND status !='completed'"
					+ " AND status !='inactive' "
					+ " AND ( datetime(dateGT) BETWEEN datetime('"
					+ startTime
					+ "') AND datetime('"
					+ endTo
					+ "'))";
		} else if (taskFilter.equals("Open_NextWeek")) {

			String startFrom = CommonUtils
					.formatNextWeekStart(weekstartsMonday);
			String endTo = CommonUtils
					.formatNextWeekEnd(weekstartsMonday);
			where = "status!='deleted' AND status !='deleted_forever' AND status!='completed' AND status!='inactive' "
					+ " AND ( datetime(dateGT) BETWEEN datetime('"
					+ startFrom
					+ "') AND  datetime('"
					+ endTo
					+ "'))";
		} else if (taskFilter.equals("Deleted_ThisWeek")) {
			String startFrom = CommonUtils.formatWeekStartDateTime(weekstartsMonday);
			String endTo = sql_next_day;
			// The Deleted_* filters range over the "date" column, which the save methods stamp
			// with the modification time. This means the deletion time is measured by the last
			// write, not by dateGT.
			where = "status='deleted'" + " AND ( datetime(date) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		} else if (taskFilter.equals("Deleted_LastWeek")) {

			String startFrom = CommonUtils.formatPreviousWeekStart(weekstartsMonday);
			String endTo = CommonUtils.formatPreviousWeekEnd(weekstartsMonday);
			where = "status='deleted'" + " AND ( datetime(date) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		} else if (taskFilter.equals("Deleted_LastMonth")) {

			String startFrom = CommonUtils.getPreviousMonthStart();
			String endTo = CommonUtils.getPreviousMonthEnd();
			where = "status='deleted'" + " AND ( datetime(date) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		}else if (taskFilter.equals("Completed_ThisWeek")) {
			String startFrom = CommonUtils.formatWeekStartDateTime(weekstartsMonday);
			String endTo = now;
			// Completed_* filters range over dateCompleted. The current week runs from week start
			// up to now.
			where = "status='completed' AND ( datetime(dateCompleted) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		} else if (taskFilter.equals("Completed_LastWeek")) {

			String startFrom = CommonUtils.formatPreviousWeekStart(weekstartsMonday);
			String endTo = CommonUtils.formatPreviousWeekEnd(weekstartsMonday);
			where = "status='completed' AND ( datetime(dateCompleted) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		} else if (taskFilter.equals("Completed_LastMonth")) {

			String startFrom = CommonUtils.getPreviousMonthStart();
			String endTo = CommonUtils.getPreviousMonthEnd();
			where = "status='completed' AND ( datetime(dateCompleted) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		} else {

			where = "(status='newTask') ";

		}
		
		// Filters in this list keep the bare clause; every other filter, including the fallback,
		// is wrapped in parentheses and followed by assignedUserClause(user_id).
		// "Deleted_LastMonth" appears twice, so "Deleted_LastWeek" is not in the list and does get
		// the user clause appended.
		if (!(taskFilter.equals("completed") ||
				taskFilter.equals("assigned") ||
				taskFilter.equals("inactive") ||
				taskFilter.equals("deleted")  ||
				taskFilter.equals("opentasks_inclAssigned") ||
				taskFilter.equals("Deleted_ThisWeek") ||
				taskFilter.equals("Deleted_LastMonth") ||
				taskFilter.equals("Deleted_LastMonth") ||
				taskFilter.equals("Completed_ThisWeek") ||
				taskFilter.equals("Completed_LastWeek") ||
				taskFilter.equals("Completed_LastMonth") ||
				taskFilter.equals("opentasks_incl_inactive"))) {
			// The wrap keeps the OR inside the routine-day branches bound to its own group before
			// the user clause is added.
			where = " ( " + where + ") " + assignedUserClause(user_id);
		
		}
		
		return where;
	}

	
	/**
	 * Collects the _id of every row returned by getGoalsByParent for each entry, in input order.
	 * An empty input list gives an empty list, and duplicate ids are kept.
	 */
	public List<String> collectIdsFromTables(List<String> tables) {
		List<String> ids = new ArrayList<String>();

	    for (String table : tables) {

		    Cursor cursor = getGoalsByParent(table);
			int indexGoalsId = cursor.getColumnIndex("_id");
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					String goalsId = cursor.getString(indexGoalsId);
					ids.add(goalsId);
					cursor.moveToNext();
				}
			}
			// Closed on every pass, including when the cursor is empty, so no cursor stays open
			// per table.
			cursor.close();
	    }

		return ids;
	}
	
	
	public void updateSharingAttempts(int nr_attempts, String assId, String tableType, String shared_user_email, String user_email) {

		String now = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();

		cv.put("nr_attempts", nr_attempts);
		cv.put("date", now);


		String where = "assId =? AND table_type =? AND shared_user_email =? AND user_email =?";
		String[] whereArgs = new String[]{assId, tableType, shared_user_email, user_email };

		database.update("cache_sharings", cv, where, whereArgs);

	}


	public void deleteSnoozeReminder(long snoozeParent, long snoozeStartMillis) {

		String where = "parent=? AND type = 'SNOOZE' AND startMillis =?";
		String[] whereArgs = new String[]{Long.toString(snoozeParent), Long.toString(snoozeStartMillis)};

		database.delete("reminders", where, whereArgs);

	}

	/**
	 * A nr_attempts value of 0 means a first attempt and inserts a new row. Any other value
	 * updates the row matched by assId, table type and both emails. If no such row exists, the
	 * update writes nothing and no row is created.
	 */
	public void saveCacheSharing(String status, int nr_attempts,
							String assIdCloud,
							String assId, String table_type, String share_type, String shared_user_email, String user_email,
							int do_not_send_email, int is_user_me, String message)  {
		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();


		cv.put("status", status);
		cv.put("nr_attempts", nr_attempts);
		cv.put("assId_cloud", assIdCloud);
		cv.put("assId", assId);
		cv.put("table_type", table_type);

		cv.put("share_type", share_type);

		cv.put("shared_user_email", shared_user_email);
		cv.put("do_not_send_email", do_not_send_email);
		cv.put("is_user_me", is_user_me);
		cv.put("user_email", user_email);
		cv.put("message", message);

		cv.put("date", now);


		if (nr_attempts == 0) {
			database.insert("cache_sharings", null, cv);

		} else {


			String where = "assId =? AND table_type =? AND shared_user_email =? AND user_email =?";
			String[] whereArgs = new String[]{assId, table_type, shared_user_email, user_email };

			database.update("cache_sharings", cv, where, whereArgs);


		}

	}

	/**
	 * Returns false when the ALTER fails, for example because the column already exists. Callers
	 * can run this repeatedly without error.
	 */
	public boolean addAssignedTaskIdColumn() {


			try {
				database.execSQL("ALTER TABLE appointments ADD COLUMN assTaskId");

				return true;
			} catch (SQLException e) {
			}
			return false;

	}
	
	
	/**
	 * True when at least one task has this sortingString. The number is compared as its decimal
	 * text.
	 */
	public boolean hasTaskWithSortingString(int sortingString) {
		boolean exists = false;
	    String whereClause = "sortingString = ?";
	    String sSortingString = Integer.toString(sortingString);
	    String[] args = new String[] {sSortingString};
	    Cursor mCursor = database.query("tasks", new String[] {"sortingString"},
	    		whereClause, args,
	                    null, null, null);
	    mCursor.moveToFirst();
	    int numRows = mCursor.getCount();
	    mCursor.close();
	    if (numRows > 0) {
	    	
	    	exists = true;
	    }
	    return exists;
	}

	public boolean updateCategoryFocus(int hasFocus, String taskcat_id) {
		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();
		cv.put("hasFocus", hasFocus);
		cv.put("date", now);
		
		return database.update("categories", cv, "_id =?", new String[] { taskcat_id }) > 0;
	}

	public boolean updateBirthday(FacebookPicture fbPicture) {

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();
		cv.put("title", fbPicture.cacheKey);
		cv.put("birthday_day", fbPicture.sortRank);
		cv.put("birthday_month", fbPicture.firstIndex);
		cv.put("birthday_year", fbPicture.baseIndex);
		
		// An empty contact id keeps the stored contact_id rather than clearing it.
		if (CommonUtils.isNotEmpty(fbPicture.imageName)) {
			cv.put("contact_id", fbPicture.imageName);
		}
		// Resetting the status to "new" marks the edited birthday as changed.
		cv.put("status", "new");
		cv.put("date", now);
		
		return database.update("birthdays", cv, "_id=?", new String[] { fbPicture.fbId }) > 0;

	}
 

	public boolean updateGoal(GoalRecord goalRecord) {


		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();
		cv.put("title", goalRecord.title);
		cv.put("parent", goalRecord.parent);
		cv.put("category", goalRecord.category);
		cv.put("rank", goalRecord.rank);
		cv.put("deadline", goalRecord.deadline);
		cv.put("priority", goalRecord.priority);
		cv.put("status", goalRecord.status);
		cv.put("sortingString", goalRecord.sortingString);
		

		cv.put("date", now);
		
		return database.update("goals", cv, "_id=?", new String[] { goalRecord.goalId }) > 0;

	}

	public boolean hasAppWidget(String app_widget_id) {
		Cursor mCursor = database.query("app_widgets",
				new String[] { "_id" },
				"app_widget_id=?",
				new String[] { app_widget_id }, null, null,
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			int numRows = mCursor.getCount();
			mCursor.close();
			if (numRows > 0) {
				 
				return true;
			}
		}
		 
		return false;
	}

	public boolean updateGoalPriority(String taskId, int priority) {

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		
		ContentValues cv = new ContentValues();
		cv.put("priority", priority);
		cv.put("date", now);
		
		return database.update("goals", cv, "_id =?", new String[] { taskId }) > 0;
	}
	
	
	public boolean saveSharing(String cloudId, int user_id_cloud, String user_name, String sharer_user_email,
			String assIdCloud,
			String assId, String table_type, String share_type, int shared_user_id_cloud, String shared_user_email, String shared_user_name,
			String status, String message, String shared_date, String date)  {
		 

			String where = "cloudID=?";

		    String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

			ContentValues cv = new ContentValues();
			cv.put("cloudID", cloudId);
			cv.put("status", status);
			cv.put("table_type", table_type);
			cv.put("user_id_cloud", user_id_cloud);
			cv.put("user_name", user_name);
			cv.put("sharer_user_email", sharer_user_email);
			cv.put("assId", assId);
			cv.put("assId_cloud", assIdCloud);
			cv.put("shared_user_id_cloud", shared_user_id_cloud);
			cv.put("shared_user_email", shared_user_email);
			cv.put("shared_user_name", shared_user_name);
			cv.put("message", message);
			cv.put("shared_date", shared_date);
			cv.put("share_type", share_type);
			cv.put("date", date);
			cv.put("last_cloud_sync_date", now);


			// This is an upsert keyed on cloudID. An existing cloud row is overwritten, and
			// otherwise a new row is inserted. last_cloud_sync_date records local time, while
			// "date" keeps the value passed in.
			if (cloudIdExists("sharings", cloudId)) {

				return database.update("sharings", cv,
						where, new String[] { cloudId }) > 0;

			} else {


				return database.insert("sharings", null, cv) > 0;

			}

	}
	
	
	public boolean saveSharingLog(String cloudId, int user_id_cloud,
			String assIdCloud,
			String assId, String table_type, String status, String predicate, String log, String comment,
			String user_name, String affected_user_ids_cloud, String log_date, String date)  {
		 

		String where = "cloudID=?";

		    String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

			ContentValues cv = new ContentValues();
			cv.put("cloudID", cloudId);
			cv.put("status", status);
			cv.put("table_type", table_type);
			cv.put("user_id_cloud", user_id_cloud);
			cv.put("assId", assId);
			cv.put("assId_cloud", assIdCloud);
			cv.put("predicate", predicate);
			cv.put("log", log);
			cv.put("comment", comment);
			cv.put("user_name", user_name);
			cv.put("affected_user_ids_cloud", affected_user_ids_cloud);
			cv.put("date", date);
			cv.put("log_date", log_date);
			cv.put("last_cloud_sync_date", now);


			if (cloudIdExists("sharings_log", cloudId)) {

				return database.update("sharings_log", cv,
						where, new String[] { cloudId }) > 0;

			} else {

				return database.insert("sharings_log", null, cv) > 0;

			}

	}


	public boolean updateSubtaskAssignee(String subtaskId, long assignedUserId, String assignedUserName, int isShared) {

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();
		cv.put("assigned_user_id", assignedUserId);
		cv.put("assigned_user_name", assignedUserName);
		cv.put("isShared", isShared);

		cv.put("date", now);

		return database.update("subtasks", cv, "_id=?", new String[] { subtaskId }) > 0;


	}


	public boolean hasGoalParentLink(String appointmentsId, String goalId) {

		  String sTable = "goal_parents_app_cp";
            boolean distinct = true;
            String[] columns = new String[] { "_id" };
            String selection = "assGoalId=? AND appointment_id=? AND status != 'deleted_forever'";
            String[] selectionArgs = new String[] { goalId, appointmentsId };
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;

            Cursor cursor = database.query(distinct, sTable, columns,
                    selection, selectionArgs, groupBy, having, orderBy,
                    limit);
		     
            if (cursor != null) {
            	
                if ((cursor.getCount()) > 0) {
                	cursor.close();
                	return true;
                }
            }
            
            if (cursor != null) {
            	cursor.close();
            }
            
            return false;

	}


	public boolean saveSticker(String cloudId, String parent, int stickerId, String type, String status, String date)  {

		String now = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("cloudID", cloudId);
		cv.put("parent", parent);
		cv.put("stickerID", stickerId);
		cv.put("type", type);
		cv.put("status", status);
		cv.put("date", date);
		cv.put("last_cloud_sync_date", now);

		// Matching runs first on cloudID and then on parent plus type. The second step means a
		// sticker from the cloud replaces a local one of the same type on the same parent instead
		// of adding a second one.
		if (cloudIdExists("stickers", cloudId)) {

			return database.update("stickers", cv, "cloudID=?", new String[] { cloudId }) > 0;

		} else {
			if (stickerExists(parent, type)) {
				return database.update("stickers", cv, "parent=? AND type=?", new String[] { parent, type }) > 0;

			} else {
				return database.insert("stickers", null, cv) > 0;

			}

		}

	}
	
	/**
	 * Any null argument returns false without a query. Rows with status 'deleted' or
	 * 'deleted_forever' are not counted.
	 */
	public boolean appointmentExists(String title, String dateGT, String enddate) {

	    String selection = "title=? AND dateGT=? AND enddate=? AND status!= 'deleted' AND status!= 'deleted_forever'";

	    String distinct = "_id";
	    String table = "appointments";
	    String groupBy = null;
	    String orderBy = null;
	    
	    Cursor mCursor = null;
		// A null title, dateGT or enddate skips the query entirely and returns false.
		if (title != null
	    		&& dateGT != null
	    		&& enddate != null) {
	    	
	    	mCursor = database.query(table, new String[]{distinct}, selection,
	                    new String[] { title, dateGT, enddate }, groupBy, null, orderBy);
	    }
	    
	    if (mCursor == null) {
	    	return false;
	    }
	    
	    int numResults = mCursor.getCount();
	    mCursor.close();
	    
	    if (numResults > 0) {
	    	return true;
	    }
	    
	    return false;
	    
	}

	
	public boolean markReminderDeleted(String parent, String type, 
			String remindertype, int reminder) {
			

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("status", "deleted");
		cv.put("date", now);
			return database.update("reminders", cv, 
					"parent = ?  AND type=? AND reminder=? AND remindertype=?", new String[] {  parent, 
						type, Integer.toString(reminder), remindertype}) > 0; 

	}
	

	public boolean saveNote(
	        String noteId,
	        String title,
	        String body,
	        int priority,
	        String deadline,
	        String category,
	        String status,
	        String type,
	        String parent,
	        String created,
	        int isShared
	)  {


		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		// An empty title is skipped but reported as success, so a sync caller does not treat it as
		// a failure.
		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		}
		
			ContentValues cv = new ContentValues();
			cv.put("cloudID", noteId);
			cv.put("title", title);
			cv.put("body" , body);
			cv.put("type", type);
			cv.put("priority", priority);
			cv.put("category", category);
			cv.put("status", status);
			cv.put("dateGT", deadline);
			cv.put("parent", parent);
			// -2 leaves the shared flag untouched
			if (isShared != -2) {
				cv.put("isShared", isShared);
			}
			cv.put("date", created);
			cv.put("last_cloud_sync_date", now);

			if (cloudIdExists("notes", noteId)) {
				
				return database.update("notes", cv, "cloudID=?", new String[] { noteId }) > 0;
				
			} else {
				
				// A local note without this cloud id but with matching content is linked to the
				// cloud id instead of being inserted again. Only its cloudID changes, and the
				// cloud values in cv are not written.
				if (hasNote(title, body, status, category, type, deadline)) {

					String currLoadedNoteId = findNoteId(title, body, status, category, type, deadline);

					return updateCloudId("notes", currLoadedNoteId, noteId);
					
				} else {
					return database.insert("notes", null, cv) > 0;
				}
			}

	}


	public boolean saveSparetime(String sparetimeId, String title, String memo,
			int priority, String date, String category, String status, String rank,
			String type, String parent, String created)  {
		
		// The same empty-title rule applies as in saveNote. The check runs before the timestamp is
		// taken.
		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		}

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

			ContentValues cv = new ContentValues();
			cv.put("cloudID", sparetimeId);
			cv.put("title", title);
			cv.put("body" , memo);
			cv.put("priority" , priority);
			cv.put("category" , category);
			cv.put("dateGT" , date);
			cv.put("status" , status);
			cv.put("rank", rank);
			cv.put("type", type);
			cv.put("parent", parent);
			cv.put("date", created);
			cv.put("last_cloud_sync_date", now);

		
			if (cloudIdExists("sparetime", sparetimeId)) {

				return database.update("sparetime", cv, "cloudID=?", new String[] { sparetimeId }) > 0;

			} else {
				
				// Local matching uses only title and type, so two spare-time rows sharing both
				// resolve to whichever getSparetimeIdByTitle returns.
				if (sparetimeExists(title, type)) {

					String currLoadedSparetimeId = getSparetimeIdByTitle(title, type);

					return updateCloudId("sparetime", currLoadedSparetimeId, sparetimeId);
					
				} else {
					return database.insert("sparetime", null, cv) > 0;
				}
				
			}

	}

	public boolean saveGoal(String goalId, String title, String body,
			int priority, String goaltype, String category, String status, String rank,
			String parent, String date, String deadline, String percent_completed, String points,
			String sortingString, String created, int isShared)  {

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		}
		
			ContentValues cv = new ContentValues();
			cv.put("cloudID", goalId);
			cv.put("title", title);
			cv.put("body" , body);
			cv.put("priority", priority);
			cv.put("goaltype", goaltype);
			cv.put("category", category);
			cv.put("status", status);
			cv.put("dateGT", date);
			cv.put("rank", rank);
			cv.put("parent", parent);
			cv.put("deadline", deadline);
			cv.put("percent_complete", percent_completed);
			cv.put("points", points);
			cv.put("sortingString", sortingString);
			// -2 leaves the shared flag untouched
			if (isShared != -2) {
				cv.put("isShared", isShared);
			}
			cv.put("date", created);
			cv.put("last_cloud_sync_date", now);

		
			if (cloudIdExists("goals", goalId)) {
				
				// The old title is read before the update. updateTaskCategory has to see both the
				// old and the new title, and after the update only the new one would remain.
				String currentTitle = getGoalTitleByCloudId(goalId);
				if (!title.equals(currentTitle)) {
					String currLoadedGoalId = getIdByCloudId("goals", goalId);
					updateTaskCategory(currentTitle, title, currLoadedGoalId, currLoadedGoalId);
				}

				return database.update("goals", cv, "cloudID=?", new String[] { goalId }) > 0;
				
			} else {
				
				// hasGoal also checks status, but getGoalId looks up without it. The id found may
				// therefore belong to a row with a different status that has the same title,
				// category, rank and parent.
				if (goalExists(title, status, category, rank, parent)) {

					String currLoadedGoalId = getGoalId(title, category, rank, parent);

					return updateCloudId("goals", currLoadedGoalId, goalId);
					
				} else {
					return database.insert("goals", null, cv) > 0;
				}

			}

	}






	/**
	 * Creates a task or updates an existing one from synced data, and returns whether a row was
	 * written.
	 */
	public boolean saveTask(String cloudID, String title, String body,
			int priority, String tasktype, String category, String status,
			String starttime, String dateGT, String assGoalId,
			String isRoutineMo, String isRoutineTu, String isRoutineWe,
			String isRoutineTh, String isRoutineFr, String isRoutineSa,
			String isRoutineSu, String dateCompleted, String endtime,
			String enddate, String sortingString, String repeatXdays,
			String reminder, String color, String googleId,
			String googleTaskListId, String dataDate, boolean resetSyncDate,
			int isShared, long assignedUserId, String assignedUserName) {

		// An empty title writes nothing but still reports success, so callers treat the record as
		// handled rather than failed.
		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		}

		String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("title", title);
		values.put("body", body);
		values.put("priority", priority);
		values.put("tasktype", tasktype);
		values.put("category", category);
		values.put("status", status);
		values.put("starttime", starttime);
		values.put("dateGT", dateGT);
		values.put("assGoalId", assGoalId);
		values.put("isRoutineMo", isRoutineMo);
		values.put("isRoutineTu", isRoutineTu);
		values.put("isRoutineWe", isRoutineWe);
		values.put("isRoutineTh", isRoutineTh);
		values.put("isRoutineFr", isRoutineFr);
		values.put("isRoutineSa", isRoutineSa);
		values.put("isRoutineSu", isRoutineSu);
		values.put("dateCompleted", dateCompleted);
		values.put("endtime", endtime);
		values.put("enddate", enddate);
		values.put("sortingString", sortingString);
		values.put("repeatXdays", repeatXdays);
		values.put("reminderID", reminder);
		values.put("googleID", googleId);
		values.put("google_tasklist_ID", googleTaskListId);
		// -2 means "leave unchanged": the column is left out of the values, so an update keeps the
		// stored isShared and an insert gets the column default.
		if (isShared != -2) {
			values.put("isShared", isShared);
		}
		if (assignedUserId != -2) {
			values.put("assigned_user_id", assignedUserId);
		}
		values.put("color", color);
		values.put("assigned_user_name", assignedUserName);

		// on reset both the date and the sync date take the default value
		String date = "2010-01-01 00:00:00";
		if (resetSyncDate) {
			localSyncDate = "2010-01-01 00:00:00";
		} else {
			date = dataDate;
		}

		values.put("date", date);
		values.put("last_cloud_sync_date", localSyncDate);

		// Matching runs in a fixed order: cloudID first, then googleID, then a content match on
		// title, category, goal, status, priority and assigned user. The first hit wins, so a row
		// found by cloudID is never checked against googleID.
		if (cloudIdExists("tasks", cloudID)) {
			if (title.equals("Help pages on website"))
				CommonUtils.logDebug(" UPDATE Help pages on website");
			int i = database.update("tasks", values,
					"cloudID=?",
					new String[] { cloudID });

			return i > 0;
		} else if (existsByGoogleId("tasks", googleId)) {
			int i = database.update("tasks", values,
					"googleID=?",
					new String[] { googleId });

			return i > 0;
		} else if (taskExists(title, category, assGoalId, status, priority,
				assignedUserId)) {
			String id = findTaskId(title, category, assGoalId, status, priority,
					assignedUserId); // cloud id missing
			return updateCloudId("tasks", id, cloudID);

		} else {

			// Only new rows get an empty googleID and a timerTime of 900000 ms (15 minutes);
			// updates above keep their stored values for these columns.
			values.put("googleID", "");
			values.put("timerTime", "900000");

			long rowId = database
					.insert("tasks", null, values);

			return rowId > 0;
		}

	}

	public boolean hasAssNote(String title, String body, String parent,
			String type) {

		// Notes marked deleted or deleted_forever do not count as existing, so saving the same
		// note again is possible.
		Cursor cursor = database.query(true, "ass_notes",
				new String[] { "_id" },
				"title=? AND body=? AND type=? AND parent=?"
						+ " AND status!= 'deleted' AND status!='deleted_forever'", new String[] {
						title, body, type, parent }, null, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * Matches a category by cloudID, then by title, type and status; otherwise a new row is
	 * inserted.
	 */
	public boolean saveCategory(String cloudID, String title, String status,
			String type, int priority, int sortingString, String dataDate,
			int isShared) {

		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		}

		String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("title", title);
		values.put("status", status);
		// hasFocus receives the same value as status.
		values.put("hasFocus", status);
		values.put("sortingString", sortingString);
		values.put("type", type);
		if (isShared != -2) {
			values.put("isShared", isShared);
		}
		values.put("date", dataDate);
		values.put("last_cloud_sync_date", localSyncDate);
		if (cloudIdExists("categories", cloudID)) {

			int i = database.update("categories", values,
					"cloudID=?",
					new String[] { cloudID });

			return i > 0;

		} else if (categoryExists(title, type, status)) {
			String id = findCategoryId(title, type, status);

			return updateCloudId("categories", id, cloudID);

		} else {
			long rowId = database.insert("categories",
					null, values);
			return rowId > 0;
		}
	}

	public boolean taskExists(String title, String category, String assGoalId,
			String status, int priority, long assignedUserId) {

		boolean exists = false;

		// A null goal id becomes empty so the selection argument is bound as a string.
		assGoalId = CommonUtils.nullToEmpty(assGoalId);

		// Priority and assigned user id are compared as text. An assignedUserId of -2 is still
		// bound here and only matches rows holding -2.
		Cursor cursor = database.query("tasks",
				new String[] { "_id" },
				"title = ? AND category = ? AND assGoalId = ? AND status = ? AND priority = ? AND assigned_user_id = ?",
				new String[] { title, category, assGoalId, status,
						Integer.toString(priority), Long.toString(assignedUserId)}, null,
				null, null);
		if (cursor != null) {

			if (cursor.getCount() > 0) {
				exists = true;
			}
			cursor.close();
		}

		return exists;
	}

	public boolean hasAttachment(String title, String gDriveId, String parent,
			String type, String attType) {

		// Only deleted_forever attachments are excluded; plain deleted ones still count as
		// existing.
		Cursor cursor = database
				.query(true, "ass_attachments",
						new String[] { "_id" },
						"title=? AND gDriveID=? AND type=? AND parent=? AND status!= 'deleted_forever'"
								+ " AND attachment_type = ?", new String[] { title, gDriveId,
								type, parent, attType }, null, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	public boolean hasNote(String gTitle, String body, String status,
			String category, String type, String dateGT) {

		Cursor cursor = null;
		// Diary notes with a dateGT must also match status and dateGT. All other notes match on
		// title, body, category and type only.
		if (type == null || dateGT == null || (!type.equals("type_diary"))) {

			cursor = database.query(true, "notes",
					new String[] { "_id" },
					"title=? AND body=? AND category=? AND type=? ",
					new String[] { gTitle, body, category, type }, null,
					null, null, null);
		} else {

			cursor = database.query(true, "notes",
					new String[] { "_id" },
					"title=? AND body=? AND status=? AND category=? AND type=? AND dateGT =?",
					new String[] { gTitle, body, status, category, type, dateGT },
					null, null, null, null);
		}

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	public boolean saveProgressItem(String cloudId, String type,
			String parent, String status, String actionNo, String percent,
			String success, String dateGT, String date) {

		String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudId);
		values.put("status", status);
		values.put("type", type);
		values.put("parent", parent);
		values.put("action_number", actionNo);
		values.put("percent", percent);
		values.put("success", success);
		values.put("dateGT", dateGT);
		values.put("date", date);
		values.put("last_cloud_sync_date", localSyncDate);

		if (cloudIdExists("progress_items", cloudId)) {

			int i = database.update("progress_items",
					values, "cloudID=?",
					new String[] { cloudId });

			return i > 0;

		} else if (hasProgressItemOnDate(parent, type, dateGT)) {

			// date() drops the time part, so "2020-05-01 08:00:00" and "2020-05-01 23:59:00" count
			// as the same day.
			String where = "parent=? AND type=? AND "
					+ "(date(dateGT) =  date(?))";

			int i = database.update("progress_items",
					values, where, new String[] { parent, type, String.valueOf(dateGT) });

			return i > 0;

		} else {
			long rowId = database.insert("progress_items",
					null, values);
			return rowId > 0;
		}
	}

	public boolean saveLocation(String cloudId, String title, String body,
			String path, String type, String parent, String latitude,
			String longitude, String status, String dataDate) {

		String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		String iLatitude = latitude;
		String iLongitude = longitude;
		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		} else {

			ContentValues values = new ContentValues();
			values.put("cloudID", cloudId);
			values.put("title", title);
			values.put("body", body);
			values.put("path", path);
			values.put("type", type);
			values.put("parent", parent);
			values.put("latitude", latitude);
			values.put("longitude", longitude);
			values.put("status", status);
			values.put("date", dataDate);
			values.put("last_cloud_sync_date",
					localSyncDate);

			if (cloudIdExists("ass_location", cloudId)) {

				int i = database.update("ass_location",
						values, "cloudID=?",
						new String[] { cloudId });

				return i > 0;

			} else if (locationExists(title, parent, type, iLatitude,
					iLongitude)) {

				String where = "title=? AND "
						+ "parent=? AND "
						+ "type=? AND "
						+ "latitude=? AND "
						+ "longitude=?";

				int i = database.update("ass_location",
						values, where, new String[] { title, parent, type,
								iLatitude, iLongitude });

				return i > 0;

			} else {
				long rowId = database.insert("ass_location",
						null, values);

				return rowId > 0;
			}
		}
	}

	public boolean saveAttachment(String cloudId, String title, String body,
			String path, String gDriveId, String type, String parent,
			String location, String status, String attType, String dataDate) {

		String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		} else {

			ContentValues values = new ContentValues();
			values.put("cloudID", cloudId);
			values.put("title", title);
			values.put("body", body);
			values.put("path", path);
			values.put("gDriveID", gDriveId);
			values.put("type", type);
			values.put("parent", parent);
			values.put("location", location);
			values.put("status", status);
			values.put("attachment_type", attType);
			values.put("date", dataDate);
			values.put("last_cloud_sync_date",
					localSyncDate);

			if (cloudIdExists("ass_attachments", cloudId)) {

				int i = database.update("ass_attachments",
						values, "cloudID=?",
						new String[] { cloudId });
				return i > 0;

			} else if (hasAttachment(title, gDriveId, parent, type, attType)) {
				// The fallback update uses the same five fields as hasAttachment, so it changes
				// exactly the rows that check found.
				int i = database.update(
						"ass_attachments",
						values,
						"title"
								+ "=? AND gDriveID=? AND parent=? AND type=? AND "
								+ "attachment_type"
								+ "=?", new String[] { title, gDriveId, parent,
								type, attType });

				return i > 0;
			} else {
				long rowId = database.insert(
						"ass_attachments", null, values);

				return rowId > 0;
			}
		}
	}

	/**
	 * Overwrites the appointment with this _id and sets "date" to the current time.
	 */
	public boolean updateAppointmentStatus(String id, String title, String body,
			 String priority,
			String category, String status, String tasktype, String dateGT,
			String starttime, String enddate, String endtime, String reminder,
			String repeatXdays) {

		String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("title", title);
		values.put("body", body);
		values.put("priority", priority);
		values.put("category", category);
		values.put("tasktype", tasktype);
		values.put("dateGT", dateGT);
		values.put("starttime", starttime);
		values.put("endtime", endtime);
		values.put("enddate", enddate);
		values.put("date", date);
		values.put("reminder", reminder);
		values.put("repeatXdays", repeatXdays);

		int i = database.update("appointments", values,
				"_id=?", new String[] { id });

		return i > 0;

	}

	public boolean saveSubtask(String cloudId, String title, String priority,
			String status, String category, String dateGT, String enddate,
			String reminder, String reminderId, String parent, String dataDate,
			String googleId, String googleTaskListId, int isShared,
			long assignedUserId, String assignedUserName) {

		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		}

		String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudId);
		values.put("title", title);
		values.put("priority", priority);
		values.put("category", category);
		values.put("status", status);
		values.put("dateGT", dateGT);
		values.put("enddate", enddate);
		values.put("reminder", reminder);
		values.put("reminderID", reminderId);
		values.put("parent", parent);
		values.put("googleID", googleId);
		if (isShared != -2) {
			values.put("isShared", isShared);
		}
		if (assignedUserId != -2) {
			values.put("assigned_user_id", assignedUserId);
		}
		values.put("assigned_user_name", assignedUserName);
		values.put("google_tasklist_ID", googleTaskListId);
		values.put("date", dataDate);
		values.put("last_cloud_sync_date", localSyncDate);

		if (cloudIdExists("subtasks", cloudId)) {
			int i = database.update("subtasks", values,
					"cloudID=?", new String[] { cloudId });

			return i > 0;
		} else if (existsByGoogleId("subtasks", googleId)) {
			int i = database.update("subtasks", values,
					"googleID=?", new String[] { googleId });

			return i > 0;
		} else if (subtaskExists(title, parent)) {
			// Without a cloudID or googleID match, a subtask is identified by title and parent
			// alone, and every row with that pair is updated.
			int i = database.update("subtasks", values,
					"title=? AND parent=?", new String[] { title, parent });

			return i > 0;
		} else {
			long rowId = database.insert("subtasks", null, values);

			return rowId > 0;
		}
	}

	public boolean saveBulletEntry(String entryID, String languageID,
			String listTitle, String listInfoBody, String listSubTitle,
			String listBody, String sbTitle, String sbSubTitle, String sbBody,
			String sbInfoBody, String sbNumber, String sbentries, String style,
			String parentBulletId, String sbSubmission) {

		String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("entryID", entryID);
		values.put("languageID", languageID);
		values.put("listtitle", listTitle);
		values.put("listinfobody", listInfoBody);
		values.put("listsubtitle", listSubTitle);
		values.put("listbody", listBody);
		values.put("sbtitle", sbTitle);
		values.put("sbsubtitle", sbSubTitle);
		values.put("sbbody", sbBody);
		values.put("sbinfobody", sbInfoBody);
		values.put("sbnumber", sbNumber);
		values.put("sbentries", sbentries);
		values.put("style", style);
		values.put("parentbulletid",
				parentBulletId);
		values.put("sbsubmission", sbSubmission);
		values.put("date", date);

		// A bullet entry is keyed by entryID, languageID and parentbulletid together, so the same
		// entryID can exist once per language and parent.
		if (bulletEntryExists(entryID, languageID, parentBulletId)) {

			int i = database.update("bulletentries", values,
					"entryID=? AND "
							+ "languageID"
							+ " =? AND "
							+ "parentbulletid"
							+ "=?", new String[] { entryID, languageID,
							parentBulletId });

			return i > 0;

		} else {
			long rowId = database.insert("bulletentries",
					null, values);
			return rowId > 0;
		}
	}

	public boolean saveAppointment(String cloudId, String title, String body,
			String priority, String category, String status, String dateGT,
			String tasktype, String starttime, String endtime, String enddate,
			String isRoutineMo, String isRoutineTu, String isRoutineWe,
			String isRoutineTh, String isRoutineFr, String isRoutineSa,
			String isRoutineSu, String repeatXdays, String reminderId,
			String repeats_enddate, String repeats_count, String interval,
			String assoc_calendar, String dateCompleted, String color,
			String color_fg, String EXDATE, String assTaskId,
			String assGoalId, String dataDate) {

		String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudId);
		values.put("title", title);
		values.put("body", body);
		values.put("priority", priority);
		values.put("category", category);
		values.put("status", status);
		values.put("dateGT", dateGT);
		values.put("tasktype", tasktype);
		values.put("starttime", starttime);
		values.put("endtime", endtime);
		values.put("enddate", enddate);
		values.put("isRoutineMo", isRoutineMo);
		values.put("isRoutineTu", isRoutineTu);
		values.put("isRoutineWe", isRoutineWe);
		values.put("isRoutineTh", isRoutineTh);
		values.put("isRoutineFr", isRoutineFr);
		values.put("isRoutineSa", isRoutineSa);
		values.put("isRoutineSu", isRoutineSu);
		values.put("repeatXdays", repeatXdays);
		values.put("reminderID", reminderId);
		values.put("repeats_enddate", repeats_enddate);
		values.put("repeats_count", repeats_count);
		values.put("interval", interval);
		values.put("assoc_calendar", assoc_calendar);
		values.put("dateCompleted", dateCompleted);
		values.put("color", color);
		values.put("color_fg", color_fg);
		values.put("EXDATE", EXDATE);

		values.put("reminder", "");
		values.put("assTaskId", assTaskId);
		values.put("assGoalId", assGoalId);
		values.put("date", dataDate);
		values.put("last_cloud_sync_date", localSyncDate);

		if (cloudIdExists("appointments", cloudId)) {

			int i = database.update("appointments", values,
					"cloudID=?",
					new String[] { cloudId });

			return i > 0;

		} else if (appointmentExists(title, dateGT, enddate)) {

			String id = findAppointmentId(title, dateGT, enddate);

			return updateCloudId("appointments", id, cloudId);

		} else {
			// New appointments go through addAppointment rather than a raw insert, and the current
			// sync time is passed along.
			long rowId = addAppointment(title, "", tasktype, category, assGoalId,
					dateGT, starttime, endtime, enddate, "", reminderId, "x",
					repeatXdays, isRoutineMo, isRoutineTu, isRoutineWe, isRoutineTh,
					isRoutineFr, isRoutineSa, isRoutineSu, repeats_enddate,
					repeats_count, interval, assoc_calendar, localSyncDate, color,
					color_fg, null, false, assTaskId, cloudId);
			return rowId > 0;
		}
	}

	public boolean updateAppointmentWithExdate(String id, String title, String body,
			String priority, String category, String status, String tasktype,
			String dateGT, String starttime, String enddate, String endtime,
			String reminder, String repeatXdays,
			String isRoutineMo, String isRoutineTu, String isRoutineWe,
			String isRoutineTh, String isRoutineFr, String isRoutineSa,
			String isRoutineSu, String repeats_enddate,
			String repeats_count, String interval, String color, String color_fg,
			List<String> EXDATE) {

		String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("title", nullToEmpty(title));
		values.put("body", body);
		values.put("priority", priority);
		values.put("category", category);
		values.put("tasktype", tasktype);
		values.put("dateGT", dateGT);
		values.put("starttime", starttime);
		values.put("endtime", endtime);
		values.put("enddate", enddate);
		values.put("reminder", reminder);
		values.put("repeatXdays", repeatXdays);
		values.put("isRoutineMo", isRoutineMo);
		values.put("isRoutineTu", isRoutineTu);
		values.put("isRoutineWe", isRoutineWe);
		values.put("isRoutineTh", isRoutineTh);
		values.put("isRoutineFr", isRoutineFr);
		values.put("isRoutineSa", isRoutineSa);
		values.put("isRoutineSu", isRoutineSu);
		values.put("repeats_enddate", repeats_enddate);
		values.put("repeats_count", repeats_count);
		values.put("interval", interval);
		values.put("color", color);
		values.put("color_fg", color_fg);
		// The EXDATE list is stored as a single comma-joined string.
		values.put("EXDATE",
				CommonUtils.joinWithComma(EXDATE));
		values.put("date", nullToEmpty(date));

		int i = database.update("appointments", values,
				"_id=?", new String[] { id });
		return i > 0;
	}

	public boolean updateRoutineDays(String id, boolean isRoutineMo,
			boolean isRoutineTu, boolean isRoutineWe, boolean isRoutineTh,
			boolean isRoutineFr, boolean isRoutineSa, boolean isRoutineSu

	) {

		String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		// Routine flags are stored as the strings "true" and "false", not as integers.
		values.put("isRoutineMo",
				String.valueOf(isRoutineMo));
		values.put("isRoutineTu",
				String.valueOf(isRoutineTu));
		values.put("isRoutineWe",
				String.valueOf(isRoutineWe));
		values.put("isRoutineTh",
				String.valueOf(isRoutineTh));
		values.put("isRoutineFr",
				String.valueOf(isRoutineFr));
		values.put("isRoutineSa",
				String.valueOf(isRoutineSa));
		values.put("isRoutineSu",
				String.valueOf(isRoutineSu));
		values.put("date", date);

		int i = database.update("tasks", values,
				"_id=?", new String[] { id });

		return i > 0;

	}

	/**
	 * The returned cursor is already moved to its first row, and the caller must close it. The
	 * same holds for the other cursor getters below.
	 */
	public Cursor getGoogleAppointmentIds() {
		Cursor cursor = database.query(true,
				"appointments_google",
				new String[] { "appointment_id" },
				null, null, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	// ################## GOALS
	// #################################################################
	public Cursor getGoalsByStatus(String status) {

		Cursor mCursor = database.query("goals",
				new String[] { "_id",
						"title", "dateGT",
						"date",
						"category",
						"status",
						"deadline",
						"priority",
						"rank", "parent",
						"points" },
				"status =?", new String[] { status },
				null, null, "dateGT DESC,"
						+ "date DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// ########################### SHARING COMMENTS##############################
	public Cursor getSharingComments(String assId, String tableType) {
		Cursor mCursor = database.query(
				"sharings_log",
				new String[] { "_id",
						"table_type",
						"status",
						"assId",
						"assId_cloud",
						"predicate",
						"log",
						"comment",
						"user_id_cloud",
						"user_name",
						"affected_user_ids_cloud",
						"date", "log_date",
						"cloud_sync_status" },

				"assId"
						+ "=? AND "
						+ "table_type"
						+ " = ?"
						+ " AND "
						+ "log"
						+ " ='COMMENT'"
						+ " AND "
						+ "status"
						+ " != 'deleted' AND "
						+ "status"
						+ "!='deleted_forever'", new String[] { assId,
						tableType }, null, null, "date ASC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getGoogleCalendar(String googleId) {
		Cursor mCursor = database.query(true,
				"google_calendars", new String[] {
						"_id",
						"title",
						"status",
						"date", "type",
						"color_bg",
						"color_fg",
						"googleID",
						"assoc_account",
						"date_last_sync" },
				"googleID= ? ",
				new String[] { googleId }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;

	}

	public boolean setSubtaskStatus(String id, String status) {

		String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("date", date);
		int i = database.update("subtasks", values,
				"_id=?", new String[] { id });

		return i > 0;

	}

	public String getTaskStatus(String taskId) {

		Cursor cursor = database.query("tasks",
				new String[] { "status" },
				"_id = ?", new String[] { taskId },
				null, null, "_id DESC");
		// "newTask" is returned when no task has this id or its status is null or empty.
		String taskStatus = "newTask";
		if (cursor != null) {

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				String tmp = cursor.getString(cursor
						.getColumnIndex("status"));
				if (tmp != null && tmp.length() > 0) {
					taskStatus = tmp;
				}
			}
			cursor.close();
		}
		return taskStatus;

	}

	public int getSnoozeReminderId(long taskId, long startMillis) {

		// The newest SNOOZE reminder for this task and start time wins, because the rows are
		// ordered by _id descending.
		Cursor cursor = database.query("reminders",
				new String[] { "reminderID" },
				"parent=? AND "
						+ "type = '"
						+ "SNOOZE" + "' AND "
						+ "startMillis=?",
				new String[] { Long.toString(taskId),
						Long.toString(startMillis) }, null, null,
				"_id DESC");

		// -1 means no snooze reminder was found.
		int reminderId = -1;

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				reminderId = cursor.getInt(cursor
						.getColumnIndex("reminderID"));
			}
			cursor.close();
		}

		return reminderId;
	}

	public long saveGoogleCalendar(String googleId, String title, String status,
			String assocAccount, String colorBg, String colorFg, String type) {

		String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("color_bg", colorBg);
		values.put("color_fg", colorFg);
		values.put("assoc_account", assocAccount);
		values.put("status", status);
		values.put("type", type);

		values.put("date", date);

		long rowId = 0;
		// date_last_sync and googleID are written only on insert, so an update keeps the last sync
		// time of the calendar.
		if (!googleCalendarExists(googleId)) {

			values.put("date_last_sync",
					"2010-01-01 00:00:00");
			values.put("googleID", googleId);

			rowId = database.insert("google_calendars",
					null, values);
			// Returns the new row id on insert and 0 on update, so 0 does not mean failure here.
			return rowId;
		} else {
			database.update("google_calendars", values,
					"googleID=?",
					new String[] { googleId });
			return 0;
		}

	}

	// ---------------------------------- HOLIDAYS

	public Cursor getHolidaysForYear(int year) {

		Cursor mCursor = database.query(
				"holidays",
				new String[] { "_id",
						"title",
						"descriptor",
						"startMillis",
						"dateGT",
						"year",
						"month",
						"day",
						"type",
						"officialHoliday" },
				"year=?", new String[] { Integer
						.toString(year) }, null, null, "_id"
						+ " DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}



	
	
	public Cursor getReminders(String parentID, String parentType,
			String reminderType, int reminder) {
		// Rows with a NULL status are kept on purpose; in SQL, status!='deleted' alone would drop
		// them.
		Cursor result = database.query(true, "reminders", new String[] { "_id",
				"reminder", "reminderID", "reminderID_CP", "action",
				"startMillis", "remindertype" }, "parent=?" + " AND "
				+ "type=?" + " AND " + "reminder=?" + " AND " + "remindertype=?" + " AND " + 
				"((" + "status!='deleted'" + " AND " + "status!='deleted_forever'" + ") OR "
												+ "status IS NULL )", new String[] { parentID, parentType,
				Integer.toString(reminder), reminderType }, null, null, null,
				null);
		if (result != null)
			result.moveToFirst();
		return result;
	}

	public boolean reminderExists(long eventId, String reminderId, long startMillis, int minutesBefore) {
		boolean result = false;

		// The fixer table is created on first use, so this check works on databases made before
		// the table existed.
		if (!tableExists("reminder_dupl_fixer")) {
			createReminderDuplFixerTable();
		}

		// A reminder counts as a duplicate by event, start time and minutes before; reminderId is
		// not part of the match.
		Cursor cursor = database.query("reminder_dupl_fixer", new String[] {
				"_id" }, "appointment_id =?" + " AND " + "startMillis =?"
				+ " AND " + "reminder =? ", new String[] {
				Long.toString(eventId), Long.toString(startMillis),
				Integer.toString(minutesBefore) }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	public boolean hasGoogleAppointment(String appointmentID) {
		// Permanently deleted rows don't count, so a new Google appointment can be saved for the
		// same appointment afterwards.
		Cursor cursor = database.query(true, "appointments_google",
				new String[] { "_id" }, "appointment_id=?" + " AND "
						+ "status != 'deleted_forever'", new String[] { appointmentID },
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}
	
	
	public Cursor getInactiveTasks(long assignedUserID) {
		
		String filter = " ( " + "status=?) " + assignedUserClause(assignedUserID);
		
		Cursor result = database.query(true, "tasks", new String[] { "_id",
				"title", "priority", "status", "dateGT", "category",
				"assGoalId", "repeatXdays", "isRoutineMo", "isRoutineTu",
				"isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa",
				"isRoutineSu", "sortingString", "isShared", "assigned_user_id", "assigned_user_name" }, filter, new String[] { "inactive" },
				null, null, "priority DESC" + ", " + "title COLLATE NOCASE ASC", null);
		if (result != null)
			result.moveToFirst();

		return result;
	}
	
	public Cursor getTasksByGoal(String goalID, int hideCompleted, long assignedUserID) {
		
		// The "no" status value goes to buildTaskFilter, which sets what it means for the task
		// filter.
		String statusClause = "no";
		String filter = buildTaskFilter(statusClause, false, hideCompleted, false, assignedUserID);
				
		Cursor result = database.query("tasks", new String[] { "_id", "title",
				"body", "priority", "status", "date", "category", "tasktype",
				"assGoalId" }, "assGoalId=?" + " AND " + filter, new String[] {
				goalID }, null, null, "_id DESC" );
		if (result != null)
			result.moveToFirst();
		return result;
	}
	
	
	public Cursor getGoalCategories(String goalStatus, int hideCompleted, boolean isGoal, long assignedUserID) {
		

		String filter = buildTaskFilter(goalStatus, false, hideCompleted, isGoal, assignedUserID);
		
		Cursor result = database
				.query("tasks", new String[] { "_id", "assGoalId", "category" },
						filter, null, "category, assGoalId", "", null);
		if (result != null)
			result.moveToFirst();
		return result;
	}
	
	
	public Cursor getCompletedTasksOnDate(String dateStr, long assignedUserID) {
		
		String status = "completed";
		// The status is inlined as a literal; only the date is bound, so the single argument fills
		// date(?).
		String statusClause = "status='" + status + "'";
		String dateClause = " AND "
				+ " date(dateCompleted, 'localtime')  = date(?)";
		
		String filter = " ( " + statusClause + dateClause + ") " + assignedUserClause(assignedUserID);
		
		Cursor cursor = database
				.query(true,
						"tasks",
						new String[] { "_id", "title", "status", "priority",
								"assGoalId", "category", "tasktype",
								"dateCompleted" }, filter, new String[] { dateStr }, null, null,
						"dateCompleted DESC", null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	public Cursor searchAttachments(String search, SearchableActivity.TimeFilter timeFilter, String dateColumn, boolean weekStartsSunday) {
		String searchValue = "%" + search + "%";
		String dateFilter = getDateRangeClause(timeFilter, dateColumn, weekStartsSunday);

		Cursor cursor = database.query("ass_attachments", new String[] { "_id", "title", "parent", "type", "date" },
				"status!= 'deleted_forever'" + " AND " + "status!= 'deleted'" + " AND " + "title LIKE ? " + dateFilter, 
				new String[] { searchValue }, null, null, getTaskOrderSql(), "500");
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	
	public Cursor getCompletedTasksBetween(String dateFrom, String dateTo, long assignedUserID) {

		String clause1 = "status='" + "completed" + "'";
		// dateCompleted is converted to local time before the compare, so dateFrom and dateTo must
		// be local-time strings.
		String clause2 = " datetime(dateCompleted, 'localtime') ";
		String clause3 = " BETWEEN ";
		String clause4 = "datetime(?)" + " AND "
				+ "datetime(?)";
		String filter1 = clause1 + " AND " + clause2 + clause3 + clause4;
		String filter = " ( " + filter1 + ") " + assignedUserClause(assignedUserID);
		
		Cursor cursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "dateGT", "dateCompleted" }, filter,
				new String[] { dateFrom, dateTo }, null, null, "dateGT ASC", null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	


	public Cursor getTasksBetweenDates(String dateFrom, String dateTo,
			String sort, long assignedUserID) {

		String orderBy;
		// "DateGT" sorts by due day and then priority; any other key still sorts by due day first
		// and then by that key.
		if (sort.equals("DateGT")) {
			String sortByPriority = getTaskSortOrder("Priority", "");
			String dateStr = "date(dateGT) ASC";
			orderBy =  dateStr + ", " + sortByPriority;
		} else {
			orderBy = "date(dateGT) ASC" + ", " + getTaskSortOrder(sort, "");
		}

		// Only open tasks count: deleted, inactive and completed ones are excluded before the date
		// range applies.
		String clause1 = "status != 'deleted'" + " AND " + "status !='deleted_forever'" + 
				" AND " + "status!='inactive'" + " AND " + "status!='completed'";
		String clause2 = " AND " + " datetime(dateGT, 'localtime') ";
		String clause3 = " BETWEEN ";
		String clause4 = "datetime(?)" + " AND "
				+ "datetime(?)";
		String filter1 = clause1 + clause2 + clause3 + clause4;
		
		String filter = " ( " + filter1 + ") " + assignedUserClause(assignedUserID);
		
		Cursor cursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "dateGT", "isRoutineMo",
				"isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr",
				"isRoutineSa", "isRoutineSu" },
						filter,
				new String[] { dateFrom, dateTo }, null, null, orderBy, null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	public String resolveReportValue(ProgressItem pitem) {
		boolean hasUpdated = false;

		// A ProgressItem with no rowID is matched to an existing row by key and date. It is
		// inserted only when neither a rowID nor a date match leads to a successful update.
		if (!CommonUtils.isNotEmpty(pitem.rowId)) {
			if (CommonUtils.isNotEmpty(pitem.dateText)) {
				pitem.rowId = ProgressItem.queryRowId(this, pitem.key, pitem.dateText);
				if (CommonUtils.isNotEmpty(pitem.rowId)) {
					// update the report by date
					hasUpdated = updateProgressItem(pitem);
				}
			}
		} else {
			hasUpdated = updateProgressItem(pitem);
		}

		// Also reached when an update with a known rowID changed no rows, for example if that row
		// is gone; a new row is inserted and rowID is replaced by the new id.
		if (!hasUpdated) {
			long reportId = insertProgressItem(pitem);
			// A failed insert gives -1, so rowID becomes "-1" and not empty.
			pitem.rowId = Long.toString(reportId);
		}

		return pitem.rowId;
	}

	/**
	 * Returns a fragment that starts with " AND " or is empty, so it can be appended directly to
	 * an existing WHERE clause.
	 */
	public String buildDateRangeClause(SearchableActivity.TimeFilter timeFilter, String dateColumn, boolean startWeekFromSun) {
		if (timeFilter == SearchableActivity.TimeFilter.All) {
			return "";
		}

		String toDate;
		// Fixed lower bound, so each filter covers everything from this date up to the computed
		// end point, not only the named period.
		String fromDate = "2010-01-01 00:00:00";

		if (timeFilter == SearchableActivity.TimeFilter.ThisWeek) {
			toDate = CommonUtils.formatWeekEndDateTime(startWeekFromSun);
		} else if (timeFilter == SearchableActivity.TimeFilter.ThisMonth) {
			toDate = CommonUtils.getEndOfMonthFormatted();
		} else if (timeFilter == SearchableActivity.TimeFilter.ThisYear) {
			toDate = CommonUtils.currentDateTime();
		} else {
			return "";
		}

		// dateColumn is concatenated into the SQL, so it must be a column name chosen by code.
		return " AND " + "(" + "datetime(" + dateColumn + ", 'localtime') " + "BETWEEN " + "datetime(" + "'" + fromDate + "')" + " AND "
				+  " datetime(" + "'" + toDate + "')" + ")";
	}
	
	
	public String findTaskId(String title, String category, String assGoalID,
			String status, int priority, long assignedUserID) {
		
		String result = "";
		
		// Every field must match exactly; a null argument can't be bound for "=?", so all values
		// must be non-null.
		Cursor cursor = database.query("tasks", new String[] { "_id" },
				
				"title=?" + " AND " + "category =?" + " AND " + "assGoalId =?" + " AND " + "status=?" + " AND " + 
	                                "priority=?" + " AND " + "assigned_user_id=?",

				new String[] { title,  category,  assGoalID, status, Integer.toString(priority), Long.toString(assignedUserID) }, 
				null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();

			if (cursor.getCount() > 0) {
				result = cursor.getString(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		
		// getString returns null for a NULL _id; this keeps the empty-string "not found" contract.
		if (result == null) { result = ""; }

		return result;
	}
	
	public void ensureAppointmentSyncColumns() {

		String table = "appointments";

		// Each sync column is added only if it is missing, so this is safe to run again on an
		// upgraded database.
		if (!columnExists(table, "last_cloud_sync_date")) {
			addLastCloudSyncColumn(table);
		}

		if (!columnExists(table, "cloud_sync_status")) {
			addCloudSyncStatusColumn(table);
		}

	}

	public boolean saveAssContact(String cloudID, String title, String body, String contactID, String type,
                                  String parent, String status, String phone_number, String website, String email_address, String date) {
		
		boolean result = true;
		String last_cloud_sync_date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		// An empty title writes nothing and still reports success.
		if (!CommonUtils.isNotEmpty(title)) { return true; }
		
		
		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("title", title);
		values.put("contact_id", contactID);
		values.put("body", body);
		values.put("type", type);
		values.put("parent", parent);
		values.put("phone_number", phone_number);
		values.put("website", website);
		values.put("email_address", email_address);
		values.put("status", status);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		// An existing contact is matched on contact_id, parent and type, and the same triple
		// limits the update, so each triple keeps only one row.
		if (assContactExists(contactID, parent, type)) {
			String where = "contact_id=?" + 
						" AND " + "type=?" + 
							" AND " + "parent=?";
			result = database.update("ass_contacts", values, where,	new String[] { contactID, type, parent} )  > 0;
		} else {
			result = database.insert("ass_contacts", null, values) > 0;
		}
		
		return result;
	}

	public boolean updateGoalSortingString(String rowID, int sortingString) {
		String currentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("sortingString", sortingString);
		values.put("date", currentDateTime);

		// The modification date is stamped too, so a sort change counts as an edit.
		return database.update("goals", values, "_id=?", new String[] { rowID }) > 0;
	}

	public boolean updateTaskAssignedUser(String rowID, long assignedUserID, String assignedUserName, int sharedFlag) {
		String currentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("assigned_user_id", assignedUserID);
		values.put("assigned_user_name", assignedUserName);
		values.put("isShared", sharedFlag);
		values.put("date", currentDateTime);

		return database.update("tasks", values, "_id=?", new String[] { rowID }) > 0;
	}

	public boolean languageExists(String id, String code) {
		boolean result = false;

		Cursor cursor = database.query("languages", new String[] { "_id" },
				"languageID =?" + " AND " + "isoCode=?",
				new String[] { id, code }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			result = true;
			cursor.close();
		} else {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public boolean updateTask(String rowID, String title, String body,
			String priority, String category, String status, String taskType,
			String dueDate, String startTime, String endDate, String endTime,
			String reminder, String repeatDays) {
		String currentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss",true);

		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("title", title);
		values.put("body", body);
		values.put("priority", priority);
		values.put("category", category);
		values.put("tasktype", taskType);
		values.put("dateGT", dueDate);
		values.put("starttime", startTime);
		values.put("endtime", endTime);
		values.put("enddate", endDate);

		values.put("date", currentDateTime);
		values.put("reminder", reminder);
		values.put("repeatXdays", repeatDays);

		return database.update("tasks", values, "_id=?", new String[] { rowID					} 
			) > 0;

	}

	public boolean updateSharedFlag(String table, String wrkstRowId, int sharedFlag) {
		String currentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss",true);

		ContentValues values = new ContentValues();

		values.put("isShared", sharedFlag);
		values.put("date", currentDateTime);

		return database.update(table, values, "_id=?", new String[] { wrkstRowId					} 
			) > 0;

	}
	
	public boolean assContactExists(String contactID, String parent, String type) {
		Cursor cursor = database.query("ass_contacts", new String[] { "_id" },
				"type=?" + " AND " + "parent =?" + " AND " + "contact_id =?",
				new String[] { type, parent, contactID }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}

	public boolean assignedTimeExists(String goalID, String startTime,
			String type, String status) {
		Cursor cursor = database.query(true, "assignedtime",
				new String[] { "_id" },
				"goalID=?" + 
						" AND "  + "type=?" + 
						" AND " + "starttime=?" + 
		                " AND " + "status = ?",
				new String[] { goalID, type, startTime, status,  }, null,
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}

	public boolean locationExists(String title, String parent, String remindertype, String lat, String longi) {
		Cursor cursor = database.query(true, "ass_location",
				new String[] { "_id" },
				"title=?" + " AND " +
						"type=?" + " AND " +
						"parent=?" + " AND " +
						"latitude = ?" + " AND " + "longitude=?" + " AND " + 
						"status!= 'deleted_forever'",
				new String[] { title, remindertype, parent, lat, longi }, null, null,
				null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}

	public boolean taskEventExists(String rowID, String taskEventType,
			String dueDate, String fromDate, String toDate, String status) {
		Cursor cursor = database.query(true, "taskevents",
				new String[] { "_id" },
				"ass_rowid=?" + " AND " + "type=?" + " AND " + "parent=?" + " AND " + "dateGT = ?" + " AND " + 
	                    "enddate=?" + " AND " + "status=?",
				new String[] { rowID, taskEventType, dueDate, fromDate, toDate, status }, null,
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}

	public boolean saveGoogleAppointment(String rowID, String cloudID,
			String googleID, String status, String title, String fromMillis,
			String toMillis, String date) {
		
		boolean result = true;
		
		String last_cloud_sync_date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		
		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("appointment_id", rowID);
		values.put("googleID", googleID);
		values.put("status", status);
		values.put("title", title);
		values.put("startMillis", fromMillis);
		values.put("endMillis", toMillis);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		if (cloudIdExists("appointments_google", cloudID)) {
			String where = "cloudID=?";
			result = database.update("appointments_google", values, where,
					new String[] { cloudID } ) > 0;
		} else {

			// No row has this cloudID yet, but the appointment already has a Google row: that row
			// is relinked to the new cloudID instead of inserting a duplicate, and the other
			// values passed in are not written.
			if (hasGoogleAppointment(rowID)) {

				String oldID = getAppointmentGoogleId(rowID);
				// Returns right away, so only the cloud ID changes on this path.
				return updateCloudId("appointments_google", oldID, cloudID);

			} else {

				result = database.insert("appointments_google", null, values) > 0;
			}
		}
		return result;
	}

	public boolean saveBirthday(String cloudID, String name, String birthdayDay,
			String birthdayMonth, String birthdayYear, String type,
			String facebookId, String contactId, String status, String date) {
		
		boolean result = true;
		String last_cloud_sync_date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		
		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("title", name);
		values.put("birthday_day", birthdayDay);
		values.put("birthday_month", birthdayMonth);
		values.put("birthday_year", birthdayYear);
		values.put("type", type);
		values.put("status", status);
		values.put("facebook_id", facebookId);
		values.put("contact_id", contactId);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		if (cloudIdExists("birthdays", cloudID)) {
			String where = "cloudID=?";
			result = database.update("birthdays", values, where,
					new String[] { cloudID } ) > 0;
		} else {
			// Day, month and year are parsed with a zero fallback, so a blank or non-numeric part
			// matches as 0 when looking for an existing birthday.
			String birthID = getBirthdayIdWithYear(name, CommonUtils.parseIntOrZero(birthdayDay), 
					CommonUtils.parseIntOrZero(birthdayMonth), CommonUtils.parseIntOrZero(birthdayYear), facebookId, contactId);
			if (CommonUtils.isNotEmpty(birthID)) {
 
				// The birthday matched by its fields only gets the new cloudID; the other values
				// in this call are not applied on this path.
				result = updateCloudId("birthdays", birthID, cloudID);

			} else {
				result = database.insert("birthdays", null, values) > 0;
			}
		}

		return result;

	}

	public boolean saveProgressReport(String cloudID, String title,
			String type, String body, String action, String actionType, String actionLimit, String actionInterval, String deadLine, 
			String showOnDiary, String parent, String parentType, String startDate, String status, String date) {

		boolean result = true;

		String last_cloud_sync_date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("status", status);
		values.put("title", title);
		values.put("type", type);
		values.put("body", body);
		values.put("action", action);
		values.put("action_type", actionType);
		values.put("action_limit", actionLimit);
		values.put("action_interval", actionInterval);
		values.put("deadline", deadLine);
		values.put("showOnDiary", showOnDiary);
		values.put("parent", parent);
		values.put("parent_type", parentType);
		values.put("start_date", startDate);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		if (cloudIdExists("progress_reports", cloudID)) {
			String where = "cloudID=?";
			result = database.update("progress_reports", values, where,
					new String[] { cloudID } ) > 0;
		} else {

			// Without a cloudID match, a report with the same parent, parent type, type, action
			// type and interval is overwritten in place, which keeps one report per such key.
			if (progressReportExists(parent, parentType, type, actionType, actionInterval)) {

				String where = "parent=?" + " AND " + "parent_type=?" + 
							" AND " + "type=?" + 
							" AND " + "action_type=?" + 
							" AND " + "action_interval=?";

				// Every row matching the five-part key is updated, and it returns at once.
				return database.update("progress_reports", values, where,
						new String[] { parent, parentType, type, actionType, actionInterval } ) > 0;
			} else {
				result = database.insert("progress_reports", null, values) > 0;
			}
		}
		return result;
	}
	
	public Cursor getUnsyncedGoogleAppointments() {
		
		Cursor cursor = database.query(true, "appointments_google",
				new String[] { }, "googleID IS NULL OR googleID= ''", null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}
	
	public Cursor getGoalsByStatusOrderedByTitle(String status) {

		Cursor cursor = database.query("goals", new String[] { "_id", "title",
				"dateGT", "date", "category", "status", "deadline", "priority",
				"rank", "parent", "points", "isShared" },
				"status =?",
				new String[] { status }, null, null, "title ASC");

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;

	}

	public Cursor getStickers(String parent, String type) {

		Cursor cursor = database.query("stickers", new String[] { "_id",
				"stickerID", "date", "parent", "type" },
				"parent=?" + " AND " + "type = ?"
						+ " AND " + "(" + "status != 'deleted_forever'"
						+ " AND " + "status != 'deleted')", new String[] {
						parent, type }, null, null, "date DESC");

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	public String getGoogleTasksLastSync(String account) {
		// Default used when the account has no row. A stored NULL date_last_sync is returned as
		// null, not as this default.
		String result = "2010-01-01 00:00:00";
		Cursor cursor = database.query(true, "google_tasks_accounts",
				new String[] { "date_last_sync" }, "assoc_account= ?",
				new String[] { account }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				result = cursor.getString(cursor
						.getColumnIndex("date_last_sync"));
			}

			cursor.close();
		}
		return result;
	}

	
	public boolean updateSubtaskTitle(String rowID, String title) {

		String currentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("title", title);

		values.put("date", currentDateTime);

		return database.update("subtasks", values, "_id=?", new String[] { rowID						} 
			) > 0;

	}

	
	public List<String> getTimerAlarmIds(String timerID) {
		List<String> arr = new ArrayList<String>();
		Cursor cursor = database.query("timeralarms", new String[] { "_id" },
				"parent=?", new String[] { timerID }, null, null, "date DESC");

		if (cursor != null) {

			// Moving only when the cursor has rows keeps the loop from reading an empty cursor;
			// ids come out newest date first.
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {

					String id = cursor
							.getString(cursor.getColumnIndex("_id"));
					arr.add(id);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}
		return arr;

	}
	
	public int getNextSortingIndex(int priority) {
		// Kept only when the query returns no cursor or no row; an aggregate query normally
		// returns one row, so in practice the value comes from MAX + 1.
		int result = 4;

		// Formatted without the boolean flag the other writes pass as true, so this upper bound
		// may be in a different time base than stored dates; keep that in mind when comparing it
		// with date(dateGT, 'localtime').
		String currDate = CommonUtils
				.currentDateFormatted("yyyy-MM-dd HH:mm:ss",false);

		Cursor cursor = database
				.query("tasks",
						new String[] { "MAX( sortingString) as maxSortingString" },
						"status!= 'deleted'"
								+ " AND " + "status!= 'deleted_forever'"
								+ " AND " + "status!= ?"
                + " AND " + "status!= ?" + 
						" AND " + "priority= ?"
						+ " AND " + "date(dateGT, 'localtime') " + " BETWEEN "
						+ "date('2010-01-01 00:00:00')" + " AND "
						+ "date('" + currDate + "')",
				
				new String[] { "completed", "inactive",
						Integer.toString(priority) },
				null, null, "_id DESC");

		if (cursor != null) {
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();
				// MAX over zero matching rows still yields one row holding NULL, and getInt reads
				// NULL as 0, so with no tasks for this priority the result is 1, not the default
				// of 4.
				int maxSortIndex = cursor.getInt(cursor
						.getColumnIndex("maxSortingString"));

				result = maxSortIndex + 1;
			}
			cursor.close();
		}

		// skip values that are already taken
		while (hasTaskWithSortingString(result)) {
			result = result + 1;
		}

		return result;
	}
	


	public int countTasksOnDate(String dateStr, int priority, long assignedUserID) {
		int result = 0;

		// Two branches are OR-ed: routine tasks for the day count whatever their date, and dated
		// tasks count only when due on dateStr. The bound values go in order to the three status
		// placeholders and then the date.
		String filter1 = "(" + routineDayClause(priority)
						+ " AND " + "status !='deleted'"
						+ " AND " + "status !='deleted_forever'"
						+ ") OR (" + "status !=?" 
						+ " AND " + "status !=?"
						+ " AND " + "status!=? "
						+ " AND " +

						"date(dateGT, 'localtime') = date(?)" + ") ";
		
		String filter = " ( " + filter1 + ") " + assignedUserClause(assignedUserID);
		

		Cursor cursor = database.query("tasks", new String[] { "_id", "title",	"body", "priority", "status", 
				"date", "category", "tasktype" },
				 filter, 
				new String[] { "deleted", "inactive", "completed", dateStr }, null, null,
				"priority DESC");
		
		// The columns fetched are unused; only the row count matters. An empty result and a
		// missing cursor both give 0.
		if (cursor != null) {

			if (cursor.getCount() > 0) {
				result = cursor.getCount();
			} else {
				result = 0;
			}
			cursor.close();
		}
		
		return result;
	}

	
	
	public long insertAttachment(String title, String description,
			String contentUri, String appointmentId, String type,
			String attachmentType) {
		
		String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", description);
		values.put("path", contentUri);
		values.put("type", type);
		values.put("parent", appointmentId);
		values.put("status", "new");
		values.put("attachment_type", attachmentType);
		values.put("account_name_for_calendar_provider", "");
		values.put("date", date);

		return database.insert("ass_attachments", null, values);
	}

	
	public Cursor getRepeatingTasks(long assignedUserID) {
		
		// Both the empty and NULL checks are needed: only tasks with a non-empty repeat value are
		// returned.
		String filter = " ( " + "repeatXdays"
						+ "!=''" + " AND "
						+ "repeatXdays"
						+ " IS NOT NULL" + " AND "
						+ "status !='deleted'" 
						+ " AND " + "status!= 'deleted_forever'"
						+ " AND " + "status !='inactive'" + " ) " + assignedUserClause(assignedUserID);
		Cursor cursor = database.query("tasks", new String[] { "_id",
				"date_completed", "title", "body", "priority", "status",
				"date", "dateGT", "category", "tasktype", "repeatXdays",
				"reminder", "reminderID" }, filter, new String[] {}, null, null,
				"_id DESC");

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor getOpenTasks(String sort, long assignedUserID) {
		String orderBy = getTaskSortOrder(sort, "AllOpen");
		
		String filter = " ( " + "status"
						+ "!=?" + " AND " + "status"
						+ "!=?" + " AND " + "status"
						+ " !=? "  + ") " + assignedUserClause(assignedUserID);
		Cursor cursor = database.query(true, "tasks", new String[] { "_id",
				"title", "priority", "status", "dateGT", "category",
				"assGoalId", "repeatXdays", "isRoutineMo", "isRoutineTu",
				"isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa",
				"isRoutineSu", "sortingString",
				"assigned_user_id", "assigned_user_name" }, filter,
				new String[] { "completed", "deleted",
						"deleted_forever" }, null, null, orderBy, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}




	/**
	 * Returns open tasks with no Google link, where googleID is empty, 'x' or NULL. The three
	 * status placeholders are bound in order to deleted, deleted_forever and completed. The cursor
	 * is already moved to its first row.
	 */
	public Cursor getLocalTasks(String order, long assignedUserId) {
		// 'x' is treated the same as an empty googleID here and in getGoogleTasksSince. Keep the
		// two filters in step.
		String filter = " ( status!=? AND status!=? AND status!=? AND ( googleID = '' OR googleID = 'x' OR googleID IS NULL )) ";
		filter += assignedUserClause(assignedUserId);
		Cursor c = database
				.query("tasks", new String[] { "_id", "title", "body",
						"priority", "status", "date", "dateGT", "category",
						"tasktype", "repeatXdays", "isRoutineMo",
						"isRoutineTu", "isRoutineWe", "isRoutineTh",
						"isRoutineFr", "isRoutineSa", "isRoutineSu" }, filter,
						new String[] { "deleted", "deleted_forever",
								"completed" }, null, null, order);
		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor searchAssNotes(String search, SearchableActivity.TimeFilter lastXdaysOrRange,
			String startDate, boolean createdOrLastModified) {
		// The search text is wrapped in % for a contains-match. Any % or _ typed by the user still
		// acts as a LIKE wildcard.
		String search1 = "%" + search + "%";
		String _dateRange = getDateRangeClause(lastXdaysOrRange, startDate,
				createdOrLastModified);
		Cursor c = database
				.query("ass_notes",
						new String[] { "_id", "title", "parent", "type",
								"date", "account_name_for_calendar_provider" },
						"status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? "
								+ _dateRange, new String[] { search1 }, null,
								null, getTaskOrderSql(), "500");
		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public Cursor getTasksByGoal(String goalID, String order,
			long assignedUserId) {
		// The five placeholders line up with the five selectionArgs below. Adding a status
		// condition needs a matching argument in the same position.
		String filter = " ( assGoalId =? AND status!=? AND status!=? AND status!=? AND status !=? ) ";
		filter += assignedUserClause(assignedUserId);
		Cursor c = database
				.query(true,
						"tasks",
						new String[] { "_id", "title", "status", "priority",
								"category", "tasktype", "starttime", "dateGT",
								"assigned_user_id", "assigned_user_name" },
								filter, new String[] { goalID, "completed", "deleted",
									"deleted_forever", "inactive" }, null, null,
									order, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * Builds the WHERE fragment for the routine flag of a Calendar day constant. Routine flags are
	 * stored as the text 'true'. Any value that is not a day gives " 1 = 2 ", which matches no
	 * rows.
	 */
	public String routineDayClause(int dayOfWeek) {
		String ret = " 1 = 2 ";
		if (dayOfWeek == Calendar.MONDAY)
			ret = "isRoutineMo='true' ";
		else if (dayOfWeek == Calendar.TUESDAY)
			ret = "isRoutineTu='true' ";
		else if (dayOfWeek == Calendar.WEDNESDAY)
			ret = "isRoutineWe='true' ";
		else if (dayOfWeek == Calendar.THURSDAY)
			ret = "isRoutineTh='true' ";
		else if (dayOfWeek == Calendar.FRIDAY)
			ret = "isRoutineFr='true' ";
		else if (dayOfWeek == Calendar.SATURDAY)
			ret = "isRoutineSa='true' ";
		else if (dayOfWeek == Calendar.SUNDAY)
			ret = "isRoutineSu='true' ";
		return ret;
	}

	/**
	 * Adds the column at most once. On a second call SQLite rejects the duplicate column and the
	 * method returns false instead of throwing.
	 */
	public boolean addExdateColumn() {
		try {
			String sql = "ALTER TABLE appointments ADD COLUMN EXDATE";
			database.execSQL(sql);
			return true;
		} catch (SQLException e) {

		}
		return false;
	}

	public boolean googleCalendarExists(String googleCalendarID) {
		Cursor c = database.query(true, "google_calendars",
				new String[] { "_id" }, "googleID=?",
				new String[] { googleCalendarID }, null, null, null, null);
		if (c == null) {
			return false;
		} else {
			int count = c.getCount();
			c.close();
			return count > 0;
		}
	}

	public boolean updateTaskPriority(String taskID, int priority) {

		String sNow = CommonUtils.getNowString("yyyy-MM-dd HH:mm:ss", true);

		boolean ret = false;

		ContentValues values = new ContentValues();
		values.put("priority", priority);
		values.put("date", sNow);

		int result = database.update("tasks", values, "_id=?",
				new String[] { taskID });
		if (result > 0)
			ret = true;

		return ret;
	}

	/**
	 * Rows with status deleted_forever do not count as existing, so a title purged this way can be
	 * added again.
	 */
	public boolean subtaskExists(String subtaskTitle, String ParentID) {
		Cursor c = database.query(true, "subtasks", new String[] { "_id" },
				"title=? AND parent=? AND status != 'deleted_forever'",
				new String[] { subtaskTitle, ParentID }, null, null, null,
				null);
		if (c != null && c.getCount() > 0) {
			c.close();
			return true;
		}
		if (c != null)
			c.close();
		return false;
	}

	public boolean categoryExists(String title, String type, String entityType) {
		Cursor c = database.query(true, "categories", new String[] { "_id" },
				"title=? AND type=? AND status=?", new String[] { title, type,
						entityType }, null, null, null, null);
		if (c != null && c.getCount() > 0) {
			c.close();
			return true;
		}
		if (c != null)
			c.close();
		return false;
	}

	public boolean suggestionExists(String bmentryID, String languageID,
			String parentID, String category) {
		Cursor c = database.query("suggestions", new String[] { "_id" },
				"entryID=? AND languageID =? AND parentid=? AND category=?",
				new String[] { bmentryID, languageID, parentID, category },
				null, null, null);
		if (c != null && c.getCount() > 0) {
			c.close();
			return true;
		}
		if (c != null)
			c.close();
		return false;
	}

	public boolean reminderExists(String type, String action,
			String startmillis, String parentID, String entityType) {
		Cursor c = database.query(true, "reminders", new String[] { "_id" },
				"type=? AND action=? AND startMillis=? AND parent=? AND status!='deleted_forever' AND remindertype=?",
				new String[] { type, action, startmillis, parentID, entityType },
				null, null, null, null);
		if (c != null && c.getCount() > 0) {
			c.close();
			return true;
		}
		if (c != null)
			c.close();
		return false;
	}

	public boolean saveConcept(String bmWord, String bmentryID,
			String languageID, String bmContent, String parentID,
			String dateGT, String style) {

		String sNow = CommonUtils.getNowString("yyyy-MM-dd HH:mm:ss", true);

		boolean ret = false;
		boolean success = false;

		ContentValues values = new ContentValues();
		values.put("title", bmWord);
		values.put("entryID", bmentryID);
		values.put("languageID", languageID);
		values.put("body", bmContent);
		values.put("parentid", parentID);
		values.put("style", style);
		values.put("dateGT", dateGT);
		values.put("date", sNow);

		boolean rowExist = false;
		// Chooses between update and insert using the same three keys as the update WHERE. The
		// check and the write are separate statements, so two writers running at once can both
		// insert.
		rowExist = conceptExists(bmentryID, languageID, parentID);
		if (rowExist) {
			int rows = database.update("concepts", values,
					"entryID=? AND languageID =? AND parentid=?", new String[] {
							bmentryID, languageID, parentID });
			if (rows > 0) {
				success = true;
			}
		} else {
			long rows = database.insert("concepts", null, values);
			// insert returns the new row id, or -1 on failure, so rows > 0 means success here.
			if (rows > 0) {
				success = true;
			}
		}

		if (success)
			ret = true;

		return ret;
	}

	public Cursor getAllGoals() {
		return database.query("goals", new String[] { "_id", "title",
				"parent", "goaltype", "rank", "category", "body", "priority",
				"status", "date", "points", "deadline" }, null, null, null,
				null, "sortingString ASC, _id DESC");
	}

	public Cursor getNotesByCategory(String subCategory) {
		Cursor c = database
				.query("notes",
						new String[] { "_id", "title", "body", "priority",
								"type", "status", "date" }, "category=?",
								new String[] { subCategory }, null, null, "_id DESC");
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * The table name is concatenated into the query, not bound, so tbl must be a known table name.
	 * A missing row or a NULL title gives "".
	 */
	public String getTitleById(String parentID, String tbl) {
		String ret = "";
		Cursor c = null;
		String[] cols = new String[] { "title" };
		c = database.query(true, tbl, cols, "_id=?",
				new String[] { parentID }, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
			int count = c.getCount();
			if (count > 0) {
				ret = c.getString(c.getColumnIndex("title"));
			}
			c.close();
		}

		if (ret == null)
			ret = "";
		return ret;
	}

	/**
	 * Takes the highest reminderID by numeric value, since the CAST keeps "10" above "9". An empty
	 * table, a NULL value, or a top value of exactly "1" is replaced by a random int from
	 * CommonUtils.randomInt(10000).
	 */
	public String getMaxReminderId(String tbl) {

		String ret = "1";
		Cursor c = database.query(tbl, new String[] { "reminderID" }, null,
				null, null, null, "CAST(reminderID AS INTEGER) DESC", "1");
		if (c != null) {
			c.moveToFirst();
			int count = c.getCount();
			if (count > 0) {
				ret = c.getString(c.getColumnIndex("reminderID"));
			}
			c.close();
		}

		// A stored maximum of "1" cannot be told apart from the default here, so it also gets a
		// random value.
		if (ret == null || ret.equals("1")) {
			ret = Integer.toString(CommonUtils.randomInt(10000));
		}

		return ret;
	}

	public boolean updateTaskDateGT(String taskID, String startTime) {
		boolean ret = false;

		String sNow = CommonUtils.getNowString("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("dateGT", startTime);
		values.put("date", sNow);

		int result = database.update("tasks", values, "_id=?",
				new String[] { taskID });
		if (result > 0)
			ret = true;

		return ret;
	}

	public String getTaskGoogleId(String taskID) {
		String ret = "";
		Cursor c = null;
		c = database.query(true, "tasks", new String[] { "googleID" }, "_id=?",
				new String[] { taskID }, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
			int count = c.getCount();
			if (count > 0) {
				ret = c.getString(c.getColumnIndex("googleID"));
			}
			c.close();
		}

		if (ret == null) {
			ret = "";
		}
		return ret;
	}

	/**
	 * The assignedUserId argument is not used in the filter. Every non-deleted, uncompleted task
	 * that has an assigned user or an isShared value of 1 or 2 is counted.
	 */
	public int countSharedTasks(long assignedUserId) {
		Cursor cSel = database.query(
				"tasks",
				new String[] { "_id", "title", "body", "priority", "status",
						"date", "category", "tasktype" },
				"status !='deleted' AND status !='deleted_forever' AND status !='completed' "
						+ "AND (assigned_user_id > 0 OR (isShared = 1 OR isShared = 2))",
				new String[] {}, null, null, null);
		int ret = 0;
		if (cSel != null) {
			ret = cSel.getCount();
			cSel.close();
		}
		return ret;
	}

	/**
	 * Returns a sorting position for the task, taken from its neighbours in the upcoming-task
	 * list. A result below 100000 or at either int limit falls back to 10010000.
	 */
	public int calculateSortPosition(String taskID, long assignedUserIdForSharedTasks) {
		String sDateGT = getTaskDateGT(taskID);
		Cursor c = getUpcomingTasks(assignedUserIdForSharedTasks);
		// Counts the other upcoming tasks, stopping after three. Only whether the count is zero
		// matters below, so the scan never needs to read more rows.
		c.moveToFirst();
		int countNotThis = 0;
		while (!c.isAfterLast()) {
			String curID = c.getString(c.getColumnIndex("_id"));
			if (!curID.equals(taskID))
				countNotThis = countNotThis + 1;
			if (countNotThis > 2) {
				break;
			}
			c.moveToNext();
		}
		c.close();
		int pos = 0;
		// With no other upcoming task the neighbour search is skipped and 10000000 is used.
		if (countNotThis > 0) {
			// First tries a task on the same day and places this one just after it.
			// Integer.MIN_VALUE is the marker for no neighbour found.
			pos = getSortingOnDay(sDateGT, taskID);
			if (pos == Integer.MIN_VALUE) {
				String fromDate = "2010-01-01 00:00:00";
				String tillDate = sDateGT;
				// Next tries the closest earlier task, searching from 2010-01-01 up to this task's
				// dateGT. The true flag selects that direction, and the result gets +1.
				pos = getSortingBoundary(fromDate, tillDate, taskID, true);
				if (pos == Integer.MIN_VALUE) {
					fromDate = sDateGT;
					tillDate = "2500-01-01 00:00:00";

					// Last tries the closest later task, searching up to 2500-01-01, and places
					// this task one below it. Integer.MAX_VALUE means nothing was found, so it is
					// left as is for the fallback below.
					pos = getSortingBoundary(fromDate, tillDate, taskID, false);
					if (pos != Integer.MAX_VALUE)
						pos = pos - 1;
				} else {
					pos = pos + 1;
				}

			} else {
				pos = pos + 1;
			}
		} else {
			pos = 10000000;
		}

		// no usable neighbouring position found: use the default position
		if (pos < 100000 || pos == Integer.MAX_VALUE
				|| pos == Integer.MIN_VALUE) {
			pos = 10010000;
		}
		return pos;
	}

	public long insertAssignedTime(String goalID, String strFrom, String strTo,
			String assignType) {
		String sNow = CommonUtils.getNowString("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("goalID", goalID);
		values.put("starttime", strFrom);
		values.put("endtime", strTo);
		values.put("type", assignType);
		values.put("status", "new");

		values.put("color", CommonUtils.randomColorIndex("noAlpha"));
		values.put("date", sNow);

		return database.insert("assignedtime", null, values);
	}

	public long findGoalId(String title, String category, String rank,
			String status, String parentGoal) {
		long entryID = -1;

		Cursor c = database.query(
				true,
				"goals",
				new String[] { "_id" },
				"title=? AND category=? AND rank=? AND status=? AND parent=?",
				new String[] { title, category, rank, status, parentGoal },
				null, null, null, null);
		// The cursor is closed before parsing, and then closed again at line 440. A non-numeric
		// _id leaves the result at -1.
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			String sID = c.getString(c.getColumnIndex("_id"));
			c.close();

			try {
				entryID = Long.parseLong(sID);
			} catch (Exception e) {
				e.printStackTrace();
			}

			c.close();
			return entryID;
		}
		if (c != null)
			c.close();
		return entryID;
	}

	public long insertSubtask(String nextSubtaskText, String taskid,
			String oldTaskParentID, String subtaskGoogleID1,
			String lastInsertedSubtasklistId, String subtaskAccountName1) {
		long retID = -1;
		String sNow = CommonUtils.getNowString("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("title", nextSubtaskText);
		// The taskid argument is stored in the priority column.
		values.put("priority", taskid);
		values.put("parent", oldTaskParentID);
		values.put("status", "newTask");
		values.put("dateGT", "2010-01-01 00:00:00");
		values.put("googleID", subtaskGoogleID1);
		values.put("google_tasklist_ID", lastInsertedSubtasklistId);
		values.put("googleAccount", subtaskAccountName1);
		values.put("date", sNow);

		// Inserts only when no subtask with this title and parent already has status newTask, and
		// returns -1 if one does.
		boolean alreadyExists = (subtaskExistsWithStatus(nextSubtaskText, oldTaskParentID,
				"newTask"));
		if (!alreadyExists) {
			retID = database.insert("subtasks", null, values);
		}

		return retID;

	}

	public Cursor searchGoals(String search, SearchableActivity.TimeFilter lastXdaysOrRange,
			String startDate, boolean createdOrLastModified) {
		String _dateRange = getDateRangeClause(lastXdaysOrRange, startDate,
				createdOrLastModified);
		String search1 = "%" + search + "%";

		Cursor c = database
				.query("goals",
						new String[] { "_id", "title", "body", "priority",
								"status", "deadline", "date", "category" },
								"status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? "
										+ _dateRange, new String[] { search1 }, null,
										null, getTaskOrderSql(), "500");
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getUnassignedTasks(String category, String order,
			long assignedUserId) {
		String filter = " (  ( assGoalId='' OR assGoalId IS NULL ) AND category = ? AND status!=? AND status!=? AND status!=? AND status !=? ) ";
		filter += assignedUserClause(assignedUserId);
		Cursor c = database
				.query(true,
						"tasks",
						new String[] { "_id", "title", "status", "priority",
								"category", "tasktype", "starttime", "dateGT",
								"assigned_user_id", "assigned_user_name" },
								filter, new String[] { category, "completed", "deleted",
									"deleted_forever", "inactive" }, null, null,
									order, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public boolean addGoogleAccountColumns() {
		try {
			String sql = "ALTER TABLE tasks ADD COLUMN googleAccount";
			database.execSQL(sql);
			sql = "ALTER TABLE subtasks ADD COLUMN googleAccount";
			database.execSQL(sql);
			return true;
		} catch (SQLException e) {

		}
		return false;
	}

	public boolean googleTasksAccountExists(String email) {
		Cursor c = database.query(true, "google_tasks_accounts",
				new String[] { "_id" }, "assoc_account=?",
				new String[] { email }, null, null, null, null);
		if (c == null) {
			return false;
		} else {
			int count = c.getCount();
			c.close();
			return count > 0;
		}
	}

	public boolean updateSortingString(String taskID, int intSortingPos) {
		boolean ret = false;

		ContentValues values = new ContentValues();
		values.put("sortingString", intSortingPos);

		int result = database.update("tasks", values, "_id= ?",
				new String[] { taskID });
		if (result > 0)
			ret = true;

		return ret;

	}

	public boolean cloudIdExists(String table, String CloudID) {

		// An empty or null CloudID is reported as not existing without querying the table.
		if (CommonUtils.isNotEmpty(CloudID)) {

			Cursor c = database.query(true, table,
					new String[] { "cloudID" }, "cloudID=?",
					new String[] { CloudID }, null, null, null, null);

			if (c != null && c.getCount() > 0) {
				c.close();
				return true;
			}
			if (c != null)
				c.close();

			return false;

		}

		return false;

	}

	public boolean conceptExists(String bmentryID, String languageID,
			String parentID) {
		Cursor c = database.query("concepts", new String[] { "_id" },
				"entryID=? AND languageID =? AND parentid=?", new String[] {
						bmentryID, languageID, parentID }, null, null, null);
		if (c != null && c.getCount() > 0) {
			c.close();
			return true;
		}
		if (c != null)
			c.close();
		return false;
	}

	public boolean saveInfo(String infoCategory, String bmentryID,
			String languageID, String bmContent, String parentID,
			String category, String status) {

		String sNow = CommonUtils.getNowString("yyyy-MM-dd HH:mm:ss", true);

		boolean ret = false;
		boolean success = false;

		ContentValues values = new ContentValues();
		values.put("title", infoCategory);
		values.put("entryID", bmentryID);
		values.put("languageID", languageID);
		values.put("body", bmContent);
		values.put("parentid", parentID);
		values.put("category", category);
		values.put("status", status);
		values.put("date", sNow);

		// Upserts with four keys: category is part of the match, while saveConcept uses only
		// three.
		boolean rowExist = infoExists(bmentryID, languageID, parentID, category);
		if (rowExist) {
			int rows = database
					.update("info", values,
							"entryID=? AND languageID =? AND parentid=? AND category=?",
							new String[] { bmentryID, languageID, parentID,
									category });
			if (rows > 0) {
				success = true;
			}
		} else {
			long rows = database.insert("info", null, values);
			if (rows > 0) {
				success = true;
			}
		}

		if (success)
			ret = true;

		return ret;
	}

	public Cursor getGoogleTasksSince(String sNow) {
		Cursor c = database.query(
				true,
				"tasks",
				new String[] { "_id", "title", "status", "body", "priority",
						"date", "category", "tasktype", "starttime", "endtime",
						"enddate", "dateGT", "color", "googleID",
						"googleAccount", "google_tasklist_ID", },
						"googleID!='' AND googleID!='x' AND googleID IS NOT NULL AND" +
						" ( datetime (date) BETWEEN datetime('"
						+ sNow
						+ "') AND datetime('" + "2500-01-01 00:00:00" + "'))", null,
						null, null, null, null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	/**
	 * Returns rows never uploaded (cloudID '0', empty or NULL) plus rows whose date falls between
	 * sSync and now. table and sSync are concatenated into the SQL, so both must come from code,
	 * not user input.
	 */
	public Cursor getRowsModifiedSince(String table, String sSync) {
		Cursor c = null;
		String sel = "select * from " + table + " WHERE " + "cloudID = '0' "
				+ "OR cloudID = '' "
				+ "OR cloudID IS NULL OR ("
				+ "(datetime(date) BETWEEN datetime('" + sSync
				+ "') AND datetime('now'))) ORDER BY _id";

		c = database.rawQuery(sel, null);
		return c;
	}

	/**
	 * Reads goals with priority 3 and status newGoal, newest first, into FocusItems. Returns an
	 * empty list when none match.
	 */
	public List<FocusItem> getNewGoalsList() {
		List<FocusItem> lst = new ArrayList<FocusItem>();
		Cursor c = database.query(true, "goals", new String[] { "_id", "title",
				"rank", "parent", "isShared" }, "priority=? AND status=?",
				new String[] { "3", "newGoal" }, null, null, "_id DESC", null);
		if (c != null) {
			c.moveToFirst();
			int iCount = c.getCount();
			for (int i = 0; i < iCount; i++) {
				String gaID = c.getString(c.getColumnIndex("_id"));
				String gaTitle = c.getString(c.getColumnIndex("title"));
				String gaRank = c.getString(c.getColumnIndex("rank"));
				String parent = c.getString(c.getColumnIndex("parent"));
				int isShared = c.getInt(c.getColumnIndex("isShared"));

				FocusItem goal = new FocusItem(gaID, gaTitle, gaRank, parent,
						isShared);
				lst.add(goal);
				c.moveToNext();
			}

			c.close();
		}
		return lst;
	}

	public String getMaxSortingString(String goalID) {

		// 10000 is the start value when the goal has no children. MAX over zero rows still returns
		// one row whose value is NULL, and the check below replaces that NULL.
		String ret = "10000";

		Cursor c = database.query("goals",
				new String[] { "MAX( sortingString) as maxSortingString" },
				"parent =?", new String[] { goalID }, null, null, null, null);
		if (c != null) {
			int count = c.getCount();
			if (count > 0) {
				c.moveToFirst();
				ret = c.getString(c.getColumnIndex("maxSortingString"));
			}
			c.close();
		}

		if (ret == null || ret.length() == 0) {
			ret = "10000";
		}

		return ret;
	}

	public boolean updateTaskTasklist(String taskID, String tasklistID) {
		boolean ret = false;
		String sNow = CommonUtils.getNowString("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("google_tasklist_ID", tasklistID);
		values.put("date", sNow);

		int result = database.update("tasks", values, "_id=?",
				new String[] { taskID });
		if (result > 0)
			ret = true;

		return ret;
	}

	public String getRepeatXdays(String taskID) {
		String ret = "";
		Cursor c = null;
		c = database.query(true, "tasks", new String[] { "repeatXdays" },
				"_id=?", new String[] { taskID }, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
			int count = c.getCount();
			if (count > 0) {
				ret = c.getString(c.getColumnIndex("repeatXdays"));
			}
			c.close();
		}

		if (ret == null) {
			ret = "";
		}
		return ret;
	}

	public long insertGoalSpan(String goalID, String strFrom, String strTo,
			String status) {
		String sNow = CommonUtils.getNowString("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("date", sNow);

		values.put("parent", goalID);

		values.put("dateGT", strFrom);
		values.put("enddate", strTo);

		values.put("status", status);

		return database.insert("goal_spans", null, values);
	}

	public long insertTaskEvent(String rowid, String bestMatchingCalendarID,
			String googleEventID, String googleCalendarID, String dtStart,
			String dtEnd) {
		String sNow = CommonUtils.getNowString("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();

		values.put("ass_rowid", rowid);

		values.put("account_name_for_calendar_provider",
				bestMatchingCalendarID);
		values.put("parent", googleEventID);
		values.put("type", googleCalendarID);
		values.put("status", "newTaskEvent");
		values.put("dateGT", dtStart);
		values.put("enddate", dtEnd);
		values.put("date", sNow);
		return database.insert("taskevents", null, values);

	}

	public Cursor getPendingSharings(long localUserID) {
		Cursor c = database.query("sharings", new String[] { "_id", "status",
				"user_name", "shared_user_name", "assId_cloud",
				"shared_user_email", "shared_user_id_cloud", "table_type",
				"assId", "user_id_cloud", "shared_date", "message" },
				"shared_user_id_cloud = ? AND status = 'PENDING'",
				new String[] { Long.toString(localUserID) }, null, null,
				"date DESC");
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor searchNotes(String search, SearchableActivity.TimeFilter lastXdaysOrRange,
			String startDate, boolean createdOrLastModified) {
		String _dateRange = getDateRangeClause(lastXdaysOrRange, startDate,
				createdOrLastModified);

		String search1 = "%" + search + "%";

		Cursor c = database
				.query("notes",
						new String[] { "_id", "title", "body", "priority",
								"type", "status", "dateGT", "date" },
								"status!= 'deleted_forever' AND status!= 'deleted' "
										+ "AND "
										+ " (title LIKE ? "
										+ " OR body LIKE ?) "
										+ _dateRange,
										new String[] { search1, search1 }, null, null,
										getTaskOrderSql(), "500");
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	public Cursor getTasksByCategoryAndGoal(String category, String goalID,
			long assignedUserId) {
		String date = CommonUtils.getNowString("yyyy-MM-dd HH:mm:ss", false);
		// Only tasks dated from tomorrow onward are returned, since dateGT is converted to local
		// time and compared by date only.
		String shiftedDate = CommonUtils.shiftDate(1, date,
				"yyyy-MM-dd HH:mm:ss");
		String whereClause = "category=? AND assGoalId=? AND status != 'deleted' AND status !="
				+ "'deleted_forever' AND status!='completed' AND status!='inactive' AND "
				+ " date(dateGT, 'localtime')  " + "BETWEEN date('"
				+ shiftedDate + "') AND date('2500-01-01 00:00:00')";
		String filter = " ( " + whereClause + ") "
				+ assignedUserClause(assignedUserId);
		Cursor c = database.query(true, "tasks", new String[] { "_id", "title",
				"status", "body", "priority", "date", "category", "tasktype",
				"starttime", "dateGT" }, filter, new String[] { category,
				goalID }, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	public boolean addHasFocusColumn() {
		try {
			String sql = "ALTER TABLE categories ADD COLUMN hasFocus integer";
			database.execSQL(sql);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();

		}
		return false;
	}

	/**
	 * True only when the account row exists and its status is selected.
	 */
	public boolean hasSelectedGoogleAccount(String assocAccount) {
		Cursor c = database.query(true, "google_tasks_accounts", new String[] {
				"_id", "status" }, "assoc_account=? AND status =?",
				new String[] { assocAccount, "selected" }, null, null, null,
				null);
		if (c == null) {
			return false;
		} else {
			int count = c.getCount();
			c.close();
			return count > 0;
		}
	}


    public long insertBackup(String title, String file_path) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("path", file_path);
        initialValues.put("date", date);
        return database.insert("backups", null, initialValues);
    }

    public long insertDeletedInstance(String dateGT_deletedInstanceStartTime, String deletedInstanceEnd, String appID) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues initialValues = new ContentValues();
        initialValues.put("date", date);
        initialValues.put("parent", appID);
        initialValues.put("startMillis", dateGT_deletedInstanceStartTime);
        initialValues.put("endMillis", deletedInstanceEnd);
        return database.insert("deleted_instances_calendar_provider", null, initialValues);
    }

    /**
     * Returns tasks of the given type and status whose dateGT falls on today's date in local time.
     * Newest _id comes first.
     */
    public Cursor getTasksForToday(String type, String status, long userid) {
        String where;

        String formattedCurrent = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);

        // The status and type placeholders are filled in that order by the arguments below. The
        // date comes from formatting the current time, not from a placeholder.
        String dateClause = "status=? AND tasktype =? AND date(dateGT, 'localtime') = date('" + formattedCurrent + "')";

        String andAssigned = assignedUserClause(userid);
        where = " ( " + dateClause + ") " + andAssigned;

        Cursor mCursor = database.query("tasks", new String[]{"_id", "title", "body",
                        "priority", "status", "date", "category", "tasktype"}, where, new String[]{status, type},
                null, null, "_id DESC");
        if (mCursor != null)
            mCursor.moveToFirst();
        return mCursor;
    }

    /**
     * Returns the first matching assignedtime _id, or "" when there is none.
     */
    public String getAssignedTimeId(String goalid, String starttime, String type, String status) {
        String __id = "";
        Cursor mCursor = database.query("assignedtime", new String[]{"_id"}, "goalID=?" +
                        " AND type=? AND starttime=? AND status=?",
                new String[]{goalid, type, starttime, status}, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
            int test = mCursor.getCount();
            if (test > 0) {
                int get__idColumn = mCursor.getColumnIndex("_id");
                __id = mCursor.getString(get__idColumn);
            }
            mCursor.close();
        }

        String out;
        out = (__id == null) ? "" : __id;
        return out;
    }

    /**
     * Schema migration step. It returns false when ALTER TABLE fails, which includes the case
     * where the column already exists, so calling it again is harmless.
     */
    public boolean addCategorySortingColumn() {
        boolean status = false;
        try {
            database.execSQL("ALTER TABLE categories ADD COLUMN sortingString integer");
            status = true;
        } catch (SQLException e) {
            e.printStackTrace();
            status = false;
        }
        return status;
    }

    /**
     * The table name is joined into the SQL text because table names cannot be bound as arguments.
     * It returns false when the column already exists.
     */
    public boolean addCloudIdColumn(String table) {
        boolean status = false;
        try {
            String a = "ALTER TABLE " + table + " ADD COLUMN cloudID";
            database.execSQL(a);
            status = true;
        } catch (SQLException e) {
            status = false;
        }
        return status;
    }

    /**
     * Upserts a goal span and stamps last_cloud_sync_date with the current time. A row is first
     * matched by cloudID. If none matches, a row with the same start, end, status and parent is
     * matched instead. Only when neither exists is a new row inserted.
     */
    public boolean saveGoalSpan(String cloudId, String status, String datestart, String dateEnd, String parent, String date) {
        boolean out = true;

        String formattedCurrent = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);


        ContentValues args = new ContentValues();
        args.put("cloudID", cloudId);
        args.put("status", status);
        args.put("dateGT", datestart);
        args.put("enddate", dateEnd);
        args.put("parent", parent);
        args.put("date", date);
        args.put("last_cloud_sync_date", formattedCurrent);


        boolean cloudIdExists = cloudIdExists("goal_spans", cloudId);

        if (cloudIdExists) {
            int update = database.update("goal_spans", args, "cloudID=?", new String[]{cloudId});
            if (update > 0) {
                out = true;
            } else {
                out = false;
            }
        } else {
            // This fallback adopts a span that was stored before it had a cloudID. Because args
            // includes cloudID, the update writes the cloudID onto that row and avoids a
            // duplicate.
            boolean alreadyAddedAnalogously = goalSpanExists(datestart, dateEnd, status, parent);
            if (alreadyAddedAnalogously) {
                int update = database.update("goal_spans", args, "dateGT=? AND enddate=? AND status=? AND parent=?", new String[]{datestart, dateEnd, status, parent});
                if (update > 0) {
                    out = true;
                } else {
                    out = false;
                }
            } else {
                // insert returns -1 on failure, so any id that is not positive counts as failure.
                long id = database.insert("goal_spans", null, args);
                if (id > 0) {
                    out = true;
                } else {
                    out = false;
                }
            }
        }

        return out;
    }


    public Cursor getSelectedGoogleCalendars() {
        Cursor mCursor = database.query(true, "google_calendars", new String[]{"_id",
                        "title", "status", "date", "type", "date_last_sync", "color_bg", "color_fg", "googleID", "assoc_account"},
                "status=?", new String[]{"selected"},
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getGoalCategories(String status) {
        Cursor mCursor = database.query("goals", new String[]{"category"}, "status=? ",
                new String[]{status}, "category", null, "category ASC");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Builds an ORDER BY clause from a sorting preference name. Names that match no branch fall
     * through to sortingString, then priority, then dateGT, then _id.
     */
    public String getTaskSortOrder(String sortingPrefs, String whichPriority) {
        String determinedOrder = "";
        if (sortingPrefs.equals("Time")) {
            String timeField = "sortingString";

            determinedOrder = timeField + " ASC, " + "dateGT" + " ASC, " + "_id" + " ASC";
        } else if (sortingPrefs.equals("Category")) {
            String categoryField = "category";

            String timeField = "sortingString";

            determinedOrder = categoryField + " ASC, " + timeField + " ASC, " + "dateGT" + " ASC, " + "_id" + " ASC";
        } else if (sortingPrefs.equals("Priority")) {
            String priorityField = "priority";
            String timeField = "dateGT";
            String nameField = "title";

            // With "includeLater" the dateGT key is dropped, so tasks of equal priority are
            // ordered by title alone.
            if (whichPriority.equals("includeLater")) {
                determinedOrder = priorityField + " DESC, " + nameField + " COLLATE NOCASE ASC ";
            } else {
                determinedOrder = priorityField + " DESC, " + timeField + " ASC, " + nameField + " COLLATE NOCASE ASC ";
            }
        } else if (sortingPrefs.equals("Title")) {
            String nameField = "title";
            String timeField = "dateGT";

            determinedOrder = nameField + " COLLATE NOCASE ASC, " + timeField + " ASC ";
        } else if (sortingPrefs.equals("Date")) {
            determinedOrder = "date" + " DESC";
        } else if (sortingPrefs.equals("Status")) {
            determinedOrder = "status" + " DESC";
        } else if (sortingPrefs.equals("DateGT")) {
            String priorityField = "priority";
            String timeField = "sortingString";
            String dateField = "dateGT";

            // Compares only the calendar day in local time. Within one day, higher priority comes
            // first, then sortingString.
            determinedOrder = "date(" + dateField + ", 'localtime')  ASC, " + priorityField + " DESC, " + timeField + " ASC";
        } else if (sortingPrefs.equals("DateGT_sortingString")) {
            String timeField = "sortingString";
            String dateField = "dateGT";

            String priorityField = "priority";
            // Same day key as "DateGT", but sortingString is ranked ahead of priority.
            determinedOrder = "date(" + dateField + ", 'localtime')  ASC, " + timeField + " ASC, " + priorityField + " DESC";
        } else {
            String timeField = "sortingString";

            String priorityField = "priority";
            String dateField = "dateGT";

            determinedOrder = timeField + " ASC, " + priorityField + " DESC, " + dateField + " ASC, " + "_id" + " ASC";
        }
        return determinedOrder;
    }

    // Looks for a neighbouring position among open tasks of priority 3, then 2, then 1
    public int getNextTaskSortingPosition(String excludeId) {
        // Returned unchanged when no open task of priority 3, 2 or 1 is in range, or when every
        // cursor is null.
        int out = 4;

        String currentFormattedDateGT = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
        boolean found = false;
        // Priority 3 is sorted DESC, so the first row is the largest value. The result is that
        // value plus one, which places the task after every priority-3 task. For example, values
        // 7, 9 and 12 give 13.
        Cursor priority3Cursor = database.query("tasks", new String[]{"sortingString"},
                "priority= ? AND _id!=? AND status!=? AND status!=? AND status!=? AND status!=?" +
                        " AND date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + currentFormattedDateGT + "')",
                new String[]{Integer.toString(3), excludeId, "completed",
                        "deleted", "deleted_forever", "inactive"},
                null, null, "sortingString DESC");

        if (priority3Cursor != null) {
            int count = priority3Cursor.getCount();
            if (count > 0) {
                found = true;
                priority3Cursor.moveToFirst();
                int index = priority3Cursor.getColumnIndex("sortingString");
                out = priority3Cursor.getInt(index);
                out++;
            }
            priority3Cursor.close();

        }

        // This runs only if priority 3 gave nothing. Here the order is ASC, so the first row is
        // the smallest priority-2 value. The result is that value plus one. For example, 5 and 8
        // give 6.
        if (!found) {
            Cursor priority2Cursor = database.query("tasks", new String[]{"sortingString"},

                    "priority= ? AND _id!=? AND status!=? AND status!=? AND status!=? AND status!=?" +
                            " AND date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + currentFormattedDateGT + "')",
                    new String[]{Integer.toString(2), excludeId, "completed",
                            "deleted_forever", "deleted", "inactive"},
                    null, null, "sortingString ASC");

            if (priority2Cursor != null) {
                int count = priority2Cursor.getCount();
                if (count > 0) {
                    found = true;
                    priority2Cursor.moveToFirst();
                    int index = priority2Cursor.getColumnIndex("sortingString");
                    out = priority2Cursor.getInt(index);
                    out++;
                }
                priority2Cursor.close();
            }
            // This runs only if priorities 3 and 2 both gave nothing. The result is the smallest
            // priority-1 value minus one, which places the task ahead of all of them. For example,
            // 2 and 6 give 1. The result can go to zero or below.
            if (!found) {

                Cursor priority1Cursor = database.query("tasks", new String[]{"sortingString"},
                        "priority= ? AND _id!=? AND status!=? AND status!=? AND status!=? AND status!=?" +
                                " AND date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + currentFormattedDateGT + "')",
                        new String[]{Integer.toString(1), excludeId, "completed",
                                "deleted", "deleted_forever", "inactive"},
                        null, null, "sortingString ASC");
                if (priority1Cursor != null) {
                    int count = priority1Cursor.getCount();
                    if (count > 0) {
                        found = true;
                        priority1Cursor.moveToFirst();
                        int index = priority1Cursor.getColumnIndex("sortingString");
                        out = priority1Cursor.getInt(index);
                        out--;
                    }
                    priority1Cursor.close();
                }
            }


        }
        return out;
    }

    public boolean updateTaskTimerTime(String id, String currentpassedtask) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("timerTime", currentpassedtask);
        args.put("date", date);

        int out = database.update("tasks", args, "_id=?", new String[]{id});
        if (out > 0) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Returns the task's fields. The cursor is left on its first row, and the caller closes it.
     */
    public Cursor getTaskById(String id) {
        Cursor mCursor = database.query(true, "tasks", new String[]{
                        "_id", "title", "status", "body", "priority", "date", "category", "tasktype",
                        "starttime", "enddate", "endtime", "dateGT", "reminder", "repeatXdays",
                        "reminderID", "assGoalId", "repeatXdays", "dateCompleted",
                        "googleID", "google_tasklist_ID", "isRoutineMo", "isRoutineTu",
                        "isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa",
                        "isRoutineSu", "assigned_user_id", "assigned_user_name", "cloudID"},
                "_id=?", new String[]{id}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Inserts a category with status "newCategory" unless one with the same title and type exists.
     * In that case the existing id is returned, or 0 if that id does not parse as a number.
     */
    public long insertCategory(String title, String type) {
        String formattedCurrent = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        long out = 0;
        boolean categoryexists = categoryExists(title, type, "newCategory");
        if (!categoryexists) {
            ContentValues cv = new ContentValues();
            cv.put("title", title);
            cv.put("date", formattedCurrent);
            cv.put("type", type);
            cv.put("status", "newCategory");
            out = database.insert("categories", null, cv);
            return out;

        } else {
            String test = findCategoryId(title, type, "newCategory");
            return CommonUtils.parseLongOrZero(test);
        }

    }

    /**
     * Returns active tasks that have a repeatXdays value, ordered first by the day of dateGT. The
     * cursor is left on its first row, and the caller closes it.
     */
    public Cursor getRoutineTasks(String status, String sortingPrefs, long userid) {
        String where;

        String orderAddon = "date(dateGT) ASC, ";
        // "DateGT" is swapped for "Priority" here. The day key is prefixed to the order in every
        // case, so keeping the DateGT order would only repeat the date key.
        if (!sortingPrefs.equals("DateGT")) {
            orderAddon = "date(dateGT) ASC, ";
        } else {
            sortingPrefs = "Priority";
        }

        // An empty whichPriority means the Priority order keeps its dateGT key.
        String order = getTaskSortOrder(sortingPrefs, "");

        order = orderAddon + order;

        String dateClause = " ( status != 'deleted' AND status !='deleted_forever' AND status!='inactive' AND ( repeatXdays IS NOT NULL OR repeatXdays != '')) ";

        String andAssigned = assignedUserClause(userid);
        where = dateClause + andAssigned;

        Cursor mCursor = database.query(true, "tasks", new String[]{
                        "_id", "title", "status", "body", "priority", "date", "category", "tasktype",
                        "starttime", "dateGT", "repeatXdays"},
                where, new String[]{}
                , null, null, order, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Looks up a goal's _id by title, category, rank and parent. Returns "" when nothing matches.
     */
    public String getGoalId(String title, String category, String rank, String parent) {
        String id = "";

        String query = "parent =?";
        // An empty parent is taken to mean a top-level goal. Rows whose parent is empty or 0 then
        // match as well. The parent argument still fills the fourth placeholder, so the argument
        // count stays at four.
        if (!CommonUtils.isNotEmpty(parent)) {
            query = " ( parent = ? OR parent = '' OR parent = 0 ) ";
        }
        Cursor mCursor = database.query("goals", new String[]{
                        "_id"},
                "title=? AND category =? AND rank=? AND " + query,
                new String[]{title, category, rank, parent}, null, null, null);

        if (mCursor != null) {
            mCursor.moveToFirst();
            int test = mCursor.getCount();
            if (test > 0) {
                int get__idColumn = mCursor.getColumnIndex("_id");
                id = mCursor.getString(get__idColumn);
            }
            mCursor.close();
        }
        String out = "";
        out = (id == null) ? "" : id;
        return out;
    }

    /**
     * Existing and new goals get sortingString 5555 unless another value is given.
     */
    public boolean addGoalSortingColumn() {
        boolean status = false;
        try {
            database.execSQL("ALTER TABLE goals ADD COLUMN sortingString INTEGER DEFAULT 5555");
            status = true;
        } catch (SQLException ex) {
            status = false;
        }
        return status;
    }

    public boolean addLastCloudSyncColumn(String table) {
        boolean status = false;
        try {
            String a = "ALTER TABLE " + table + " ADD COLUMN last_cloud_sync_date";
            database.execSQL(a);
            status = true;
        } catch (SQLException e) {
            status = false;
        }
        return status;
    }

    /**
     * Deletes a row by _id. It returns true only when the plain table delete removed at least one
     * row. Empty id or tablename returns false without touching the database.
     */
    public boolean deleteRow(String id, String tablename, String parentId) {
        boolean out = false;


        if (CommonUtils.isNotEmpty(id) && CommonUtils.isNotEmpty(tablename)) {
            // For categories and goals, the tasks linked to that title are deleted first. A
            // category passes an empty goalId, so only its tasks with an empty assGoalId match.
            if (tablename.equals("categories") || tablename.equals("goals")) {
                String categorytitle = "";
                String goalId = "";
                if (tablename.equals("categories")) {
                    categorytitle = getCategoryTitle(id);
                } else if (tablename.equals("goals")) {
                    categorytitle = getGoalTitle(id);
                    goalId = id;
                }

                String categoryName = "";
                categoryName = categorytitle;
                if (CommonUtils.isNotEmpty(categoryName)) {
                    database.delete("tasks", "category=? AND assGoalId =?",
                            new String[]{categoryName, goalId});
                }

            }

            try {
                // Calendar events and calendars are removed through CalendarProvider and not by a
                // local _id delete. parentId is passed to it, and a non-numeric id becomes 0.
                if (tablename.equals("isotimer_events")) {
                    CalendarProvider cp = new CalendarProvider(context);
                    cp.deleteEvent(CommonUtils.parseLongOrZero(id), parentId);
                } else if (tablename.equals("calendars")) {
                    CalendarProvider cp = new CalendarProvider(context);
                    cp.deleteCalendar(CommonUtils.parseLongOrZero(id), parentId);
                } else {
                    String formattedCurrent = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

                    int mInt = database.delete(tablename, "_id=?", new String[]{id});
                    if (mInt > 0) {
                        out = true;
                    } else {
                        out = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                out = false;
            }
        }
        return out;
    }

    public Cursor getSelectedGoogleTasksAccounts() {
        Cursor mCursor = database.query(true, "google_tasks_accounts",
                new String[]{"_id",
                        "title", "status", "date",
                        "date_last_sync", "assoc_account"},
                "status" + "=?", new String[]{"selected"},
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }


    /**
     * Several rows can share an app_widget_id. Ordering by _id DESC makes the newest row's type
     * win. Returns "" when nothing is found.
     */
    public String getAppWidgetType(String app_widget_id)

    {
        String type = "";
        Cursor mCursor = database.query("app_widgets", new String[]{"_id",
                        "app_widget_id", "app_widget_type"},
                "app_widget_id" + "=?",

                new String[]{app_widget_id},
                null,
                null,
                "_id" + " DESC");

        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                mCursor.moveToFirst();
                int indexType = mCursor.getColumnIndex("app_widget_type");
                type = mCursor.getString(indexType);

            }
            mCursor.close();
        }
        type = (type == null) ? "" : type;
        return type;
    }


    /**
     * True when at least one repeating appointment has this exact title and dateGT.
     */
    public boolean hasRepeatingAppointment(String title, String dateGT) {
        boolean out = false;
        Cursor mCursor = database.query("repeating_appointments",
                new String[]{"_id"},
                "title" + "=? AND " + "dateGT" + "=?",
                new String[]{title, dateGT}, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
            int test = mCursor.getCount();
            mCursor.close();
            if (test > 0) {
                out = true;
            }
        }
        return out;
    }

    /**
     * Returns one more than the highest sortingString among open tasks dated between 2010-01-01
     * and today, leaving out excludeId.
     */
    public int getMaxSortingValue(String excludeId) {
        int out = 4;

        String currentFormattedDateGT = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
        // MAX is an aggregate, so SQL returns one row even when no task matches. The fallback of 4
        // is therefore reached only when the cursor is null.
        Cursor cTestSort = database.query("tasks", new String[]{"MAX( sortingString) as maxSortingString"},
                "_id!=? AND status!= ? AND status!= ? AND status!= ? AND status!= ? AND " +
                        "date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + currentFormattedDateGT + "')",
                new String[]{excludeId, "deleted", "deleted_forever", "completed", "inactive"},
                null, null, "_id DESC");

        if (cTestSort != null) {
            int count = cTestSort.getCount();
            if (count > 0) {
                cTestSort.moveToFirst();
                int index = cTestSort.getColumnIndex("maxSortingString");
                out = cTestSort.getInt(index);
                out++;
            }
            cTestSort.close();

        }

        return out;
    }

    public boolean updateAppointmentGoogleId(String appid, String googleid) {
        boolean out = false;

        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues cv = new ContentValues();
        cv.put("googleID", CommonUtils.nullToEmpty(googleid));
        cv.put("date", date);

        int i = database.update("appointments_google", cv, "appointment_id" + "=?",
                new String[]{appid});
        if (i > 0)
            out = true;

        return out;
    }

    /**
     * A null contact_id is searched as "". Returns "" when no birthday matches.
     */
    public String getBirthdayIdByContact(String contact_id) {

        contact_id = CommonUtils.nullToEmpty(contact_id);

        String out = "";
        Cursor mCursor = database.query("birthdays", new String[]{"_id"},
                "contact_id" + "=?",
                new String[]{contact_id}, null, null, null);
        if (mCursor != null) {
            int i = mCursor.getCount();
            if (i > 0) {
                mCursor.moveToFirst();
                out = mCursor.getString(mCursor.getColumnIndex("_id"));

            }
            // Always close the cursor
            mCursor.close();
        }

        out = CommonUtils.nullToEmpty(out);

        return out;
    }


    public long insertGoalParentAppointment(String appointment_id, String argGoalParent) {

        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues cValues = new ContentValues();
        cValues.put("date", date);
        cValues.put("appointment_id", appointment_id);
        cValues.put("assGoalId", argGoalParent);
        cValues.put("status", "new");

        return database.insert("goal_parents_app_cp", null, cValues);
    }

    public Cursor getGoalsByCategoryAndRank(String category, String rank, String statusnew, String order) {
        Cursor mCursor = null;
        mCursor = database.query("goals", new String[]{"_id",
                        "title", "dateGT", "parent",
                        "rank", "sortingString"},
                "category" + "=? AND " + "rank" + "=? AND "
                        + "status" + " =? ", new String[]{category, rank, statusnew}, null, null, order);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * -1 is the default for subtasks with no assigned user.
     */
    public boolean addSubtaskAssignedUserColumn() {
        boolean out;
        try {
            database.execSQL("ALTER TABLE subtasks ADD COLUMN assigned_user_id integer DEFAULT -1");
            out = true;
        } catch (SQLException e) {
            e.printStackTrace();
            out = false;
        }
        return out;

    }

    public boolean addCloudSyncStatusColumn(String table) {
        boolean status = false;
        try {
            String a = "ALTER TABLE " + table + " ADD COLUMN cloud_sync_status";
            database.execSQL(a);
            status = true;
        } catch (SQLException e) {
            status = false;
        }
        return status;
    }

    /**
     * Soft-deletes reminders by setting their status to "deleted" instead of removing rows.
     * Returns true only when at least one row changed.
     */
    public boolean markRemindersDeleted(String parent, String type, String remindertype) {
        boolean out = false;

        String formattedCurrent = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("status", "deleted");
        args.put("date", formattedCurrent);

        int test = database.update("reminders", args, "parent" + " = ? " +
                " AND " + "type" + "=? AND " + "remindertype" + "=?", new String[]{parent, type, remindertype});

        if (test > 0) {
            out = true;
        }

        return out;
    }

    /**
     * Inserts the widget row or updates it by app_widget_id, and returns 1 in both cases.
     */
    public long saveAppWidget(String app_widget_id, String app_widget_type) {
        String formattedCurrent = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues args = new ContentValues();
        args.put("app_widget_id", app_widget_id);
        args.put("app_widget_type", app_widget_type);
        args.put("date", formattedCurrent);

        long add;
        boolean hasAppWidget = hasAppWidget(app_widget_id);
        if (!hasAppWidget)
            add = database.insert("app_widgets", null, args);
        else {
            int update = database.update("app_widgets", args, "app_widget_id" + "=?", new String[]{app_widget_id});
            add = update;
        }
        return 1;
    }

    public Cursor getActiveNotes() {

        // type IS NULL is listed on its own because in SQL NULL != 'type_diary' is not true.
        // Without it, notes with no type would be left out.
        String where =
                "status" + "!= 'deleted' AND " + "status" + " !='deleted_forever' AND ( " + "type" + " IS NULL OR " + "type" + "!=? )";
        Cursor mCursor = database.query("notes", new String[]{"_id", "title",
                        "body", "priority", "type", "status", "date"},
                where,
                new String[]{"type_diary"}, null, null, "date DESC");

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns "" when the appointment is missing or has no linked task.
     */
    public String getAppointmentTaskId(String id) {
        String out = "";
        Cursor mCursor = database.query("appointments", new String[]{"assTaskId"}, "_id = ?",
                new String[]{id}, null, null, "_id DESC");
        if (mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                String assTaskId = mCursor.getString(mCursor.getColumnIndex("assTaskId"));
                if (assTaskId != null && assTaskId.length() > 0) {
                    out = assTaskId;
                }
            }
            mCursor.close();
        }

        return out;
    }

    public String getNoteBody(String noteId) {
        String out = "";
        Cursor mCursor = database.query(true, "notes", new String[]{
                        "body"},
                "_id=?",
                new String[]{noteId}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() > 0) {
                out = mCursor.getString(mCursor.getColumnIndex("body"));
            }
            mCursor.close();
        }
        out = (out == null) ? "" : out;
        return out;

    }

    public String getBirthdayIdByFacebookId(String facebook_id) {
        facebook_id = CommonUtils.nullToEmpty(facebook_id);

        String out = "";
        Cursor mCursor = database.query("birthdays", new String[]{"_id"},
                "facebook_id" + " =? ",
                new String[]{facebook_id}, null, null, null);

        if (mCursor != null) {
            int i = mCursor.getCount();
            if (i > 0) {
                mCursor.moveToFirst();
                out = mCursor.getString(mCursor.getColumnIndex("_id"));
            }

            mCursor.close();
        }
        out = CommonUtils.nullToEmpty(out);

        return out;
    }

    public long insertTaskTimerAlarm(String startMillis, String appID) {

        String formattedCurrent = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues initialValues = new ContentValues();
        initialValues.put("parent", appID);
        initialValues.put("startMillis", startMillis);
        initialValues.put("type", "TaskTimer");
        initialValues.put("date", formattedCurrent);
        return database.insert("timeralarms", null, initialValues);
    }

    /**
     * With type "all" the type filter is dropped, and only the two range arguments are bound.
     * Otherwise type is bound first, to match the order of the placeholders.
     */
    public Cursor getAssignedTimeByDate(String type, String range_start, String range_end) {
        CommonUtils.logDebug("fetchAllAssignedTimeByDate range_start " + range_start);
        CommonUtils.logDebug("fetchAllAssignedTimeByDate range_end " + range_end);

        String typestring = "";
        String[] selectionArgs = new String[]{String.valueOf(range_start), String.valueOf(range_end)};
        if (!type.equals("all")) {
            typestring = "type =? AND ";
            selectionArgs = new String[]{type, String.valueOf(range_start), String.valueOf(range_end)};
        }

        Cursor mCursor = database.query("assignedtime", new String[]{"_id", "goalID", "starttime",
                        "color", "status", "type", "endtime", "type"},

                typestring + "status != 'deleted' AND status != 'deleted_forever' AND " +
                        " datetime (starttime)  BETWEEN datetime(?) AND datetime(?)", selectionArgs, null, null, null);
        if (mCursor != null)

        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns goals of one rank, category and status under a parent, ordered by sortingString and
     * then _id.
     */
    public Cursor getGoalsByRankAndParent(String rank, String parent, String category, String statusnew) {
        String where = "";
        // A parent of "0" or "" is treated as the root. Such a goal matches rows whose parent is
        // "0", empty or NULL. parent must not be null, or equals throws.
        if (parent.equals("0") || parent.equals("")) {
            where = "(parent = ? OR parent = '0' OR parent= '' OR parent IS NULL ) AND ";
        } else {
            where = "parent =? AND ";
        }

        Cursor mCursor = database.query("goals", new String[]{
                        "_id", "title", "dateGT", "parent", "rank", "priority", "deadline", "sortingString"},
                "rank" + "=? AND " + where + "status" + "=? AND "
                        + "category" + "=?",

                new String[]{rank, parent, statusnew, category}, null, null, "sortingString" + " ASC, " + "_id" + " ASC");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * -1 is the default for tasks with no assigned user.
     */
    public boolean addTaskAssignedUserColumn() {
        boolean out;
        try {
            database.execSQL("ALTER TABLE tasks ADD COLUMN assigned_user_id integer DEFAULT -1");
            out = true;
        } catch (SQLException e) {
            e.printStackTrace();
            out = false;
        }
        return out;

    }

    public boolean addStatusColumn(String table) {
        boolean status = false;
        try {
            String a = "ALTER TABLE " + table + " ADD COLUMN status";
            database.execSQL(a);
            status = true;
        } catch (SQLException e) {
            status = false;
        }
        return status;
    }

    /**
     * Unlike getActiveNotes, this filter uses only type != ?. Notes whose type is NULL are not
     * returned.
     */
    public Cursor getNotesExcludingDiary() {
        Cursor mCursor = database.query("notes", new String[]{"_id", "title",
                        "dateGT", "date", "status", "body", "type"},
                "type" + "!=?", new String[]{"type_diary"}, null, null,
                "_id DESC");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }








	/**
	 * Returns "" when no row matches. It can return null if the column itself holds NULL.
	 */
	public String getAssocCalendar(final String _id) {
		final Cursor cursor = database.query(true, "appointments", new String[] { "assoc_calendar" }, "_id=?",
				new String[] { _id }, null, null, null, null);
		String asc = "";
		if (cursor != null) {
			cursor.moveToFirst();
			final int nrRows = cursor.getCount();
			if (nrRows > 0) {
				asc = cursor.getString(cursor.getColumnIndex("assoc_calendar"));
			}

			cursor.close();
		}
		return asc;
	}

	
	/**
	 * Every update here also stamps the date column with the current time. That makes date a
	 * last-modified marker, which other queries order by.
	 */
	public boolean updateAppointmentBody(final String _id, final String body) {
		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("body", body);
		args.put("date", date);

		return database.update("appointments", args, "_id=?",
				new String[] { _id }) > 0;
	}

	/**
	 * The returned cursor is positioned on its first row, if any. The caller must close it.
	 */
	public Cursor getNote(final String _id) {

		final Cursor cursor = database.query(true, "notes", new String[] { "_id", "title", "body", "status",
				"category", "dateGT", "isShared" }, "_id=?", new String[] { _id }, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Returns entries whose date lies between datetime and the current UTC time. The datetime
	 * argument is inserted directly into the SQL text. An unparsable value makes datetime() return
	 * NULL, and then no rows match.
	 */
	public Cursor getSharingsLogSince(String datetime) {
		String sql = "select cloudID, status from sharings_log"
				+ " WHERE ((datetime(date) BETWEEN datetime('" + datetime + "') AND datetime('now'))) ORDER BY _id";

		return database.rawQuery(sql, null);
	}

	public int countCacheSharings(String sharedUserEmail, String assId, String tableType, String user_email) {
		int count = 0;
		Cursor cursor = database.query("cache_sharings", new String[] { "_id" },
				"assId =? AND table_type =? AND shared_user_email =? AND user_email =?",
				new String[] { assId, tableType, sharedUserEmail, user_email },
				null, null, null);

		if (cursor != null) {
			count = cursor.getCount();

			cursor.close();
		}

		return count;

	}

	/**
	 * Replacing means deleting every sparetime row with the same title and type, then inserting a
	 * fresh one. Returns the new row id, or -1 if the insert fails.
	 */
	public long replaceSpareTime(final String title, final String type) {
		final String deadline = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		// The existence check and the delete are separate statements. Duplicates are removed by
		// the delete itself, whatever the check returns.
		if (sparetimeExists(title, type)) {

			database.delete("sparetime", "title=? AND type =?", new String[] { title, type });
		}

		final ContentValues args = new ContentValues();
		args.put("title", title);
		args.put("date", deadline);
		args.put("body", "");
		args.put("status", "newSpareTime");
		args.put("category", "");
		args.put("type", type);

		return database.insert("sparetime", null, args);
	}

	public Cursor getGoalSpans(String englishNow, String englishEnd, String parent) {

		final Cursor cursor = database.query(true, "goal_spans",
				new String[] { "_id", "parent", "dateGT", "enddate" },
				"(status IS NULL OR (status!= 'deleted' AND status!= 'deleted_forever')) AND parent = ? AND ("
						+ "(date(dateGT, 'localtime') >= date('" + englishNow + "') AND "
						+ " date(dateGT, 'localtime') <= date('" + englishEnd + "'))" + " OR "
						+ " (date(dateGT, 'localtime') <= date('" + englishNow + "') AND "
						+ " date(enddate, 'localtime') >= date('" + englishNow + "'))" + ")",
				new String[] { parent },
				null, null, "dateGT ASC, _id DESC", null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Adding a column that already exists throws SQLException, so false usually means an upgrade
	 * that has already been applied.
	 */
	public boolean addSubtasksAssignedUserColumn() {
		try {
			database.execSQL("ALTER TABLE subtasks ADD COLUMN assigned_user_name text");
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean addAccountNameColumn(String table) {
		boolean rc = false;
		try {
			// The column is added without a type, so SQLite gives it no type affinity. Any
			// failure, including a column that already exists, is swallowed and reported as false.
			String db_upd = "ALTER TABLE " + table + " ADD COLUMN account_name_for_calendar_provider";
			database.execSQL(db_upd);
			rc = true;
		} catch (SQLException e) {
		}
		return rc;
	}

	public Cursor getProgressReports() {

		final Cursor cursor = database.query(true, "progress_reports",
				new String[] { "_id", "title", "body", "action_limit", "start_date", "action_type", "action_interval",
						"type", "showOnDiary", "status", "deadline", "parent", "parent_type" },
				"status != 'deleted' AND status != 'deleted_forever' AND showOnDiary = 'true'", null,
				null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public String getAppointmentDate(String _id) {

		Cursor cursor = database.query(true, "appointments", new String[] { "dateGT" }, "_id= ?",
				new String[] { _id }, null, null, null, null);

		String date = "";
		if (cursor != null) {
			cursor.moveToFirst();
			final int nrRows = cursor.getCount();

			if (nrRows > 0) {
				date = cursor.getString(cursor.getColumnIndex("dateGT"));
			}

			cursor.close();
		}

		return date;
	}

	public boolean updateAppointmentColor(final String _id, final String color) {
		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("color", color);
		args.put("date", date);

		return database.update("appointments", args, "_id=?",
				new String[] { _id }) > 0;
	}

	public String getNoteDate(final String id) {
		String date = "";

		final Cursor cursor = database.query(true, "notes", new String[] { "_id", "dateGT" }, "_id=?",
				new String[] { id }, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			final int nrRows = cursor.getCount();

			if (nrRows > 0) {
				date = cursor.getString(cursor.getColumnIndex("dateGT"));
			}
			cursor.close();
		}
		if (date == null) {
			date = "";
		}
		return date;
	}

	/**
	 * tablename is spliced into the SQL, and the table must have a date column.
	 */
	public Cursor getAllFromTable(String tablename) {
		String sql = "select * from " + tablename + " ORDER BY date DESC";
		return database.rawQuery(sql, null);
	}

	public Cursor getGoalsByCategoryStatusRank(String category, String status, String rank) {

		final Cursor cursor = database.query("goals", new String[] { "_id", "title", "dateGT", "category",
				"status", "priority", "rank", "parent", "sortingString", "deadline", "points" },
				"category=? AND status =? AND rank=?", new String[] { category, status, rank }, null, null,
				"sortingString ASC, _id ASC");

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * tableType chooses the source. "calendars" looks up a calendar by calendarOrEventId.
	 * "isotimer_events" looks up an event by calendarOrEventId as accountName's sync adapter sees
	 * it. Any other value is used as a table name, and rowId is the row _id in it. Every failure or
	 * unmatched case returns "" instead of throwing.
	 */
	public String getDisplayName(String calendarOrEventId, String rowId, String tableType, String accountName) {

		try {
			if (CommonUtils.isNotEmpty(tableType)) {

				if (tableType.equals("calendars")) {
					if (CommonUtils.isNotEmpty(calendarOrEventId)) {

						CalendarProvider cp = new CalendarProvider(context);
						// The provider cursor is read without moving it, so this relies on
						// getCalendar returning a cursor already positioned on a row.
						Cursor cal = cp.getCalendar(calendarOrEventId);
						if (cal != null) {
							String calname = cal.getString(cal.getColumnIndex("name"));
							calname = CommonUtils.nullToEmpty(calname);
							return calname;
						}
					} else {
						return "";
					}
				}

				else if (tableType.equals("isotimer_events")) {
					if (CommonUtils.isNotEmpty(accountName)) {
						CalendarProvider cp = new CalendarProvider(context);
						Cursor cal = cp.getEvent(calendarOrEventId, accountName);
						if (cal != null) {
							String calname = cal.getString(cal.getColumnIndex("title"));
							calname = CommonUtils.nullToEmpty(calname);
							return calname;
						}
					}
				} else {
					if (CommonUtils.isNotEmpty(rowId)) {
						// tableType becomes part of the SQL as a table name, so it must name an
						// existing table with a title column. Otherwise the exception is caught
						// below and "" is returned.
						String query = "SELECT title FROM " + tableType + " WHERE _id = ?";
						Cursor cursor = database.rawQuery(query, new String[] { rowId });
						String name_or_event_title = getFirstNonEmptyValue(cursor, "title");
						return name_or_event_title;
					} else {
						return "";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		return "";

	}

	public boolean addTasksAssignedUserColumn() {
		try {
			database.execSQL("ALTER TABLE tasks ADD COLUMN assigned_user_name text");
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean addIsSharedColumn(String table) {
		try {
			String db_upd = "ALTER TABLE " + table + " ADD COLUMN isShared integer DEFAULT 0";
			database.execSQL(db_upd);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean markCategoryDeleted(String firstCatName, String type) {
		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("status", "deleted");
		args.put("date", date);

		return database.update("categories", args, "title=? AND type=?", new String[] {
				firstCatName, type }) > 0;
	}

	public Cursor getRoutineAppointments() {

		final Cursor cursor = database.query(true, "appointments", new String[] { "_id", "title", "status",
				"date", "enddate", "dateGT", "color", "reminder", "repeatXdays", "isRoutineMo", "isRoutineTu",
				"isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa", "isRoutineSu" },

				"(isRoutineMo='true' OR isRoutineTu='true' OR isRoutineWe='true' OR "
						+ "isRoutineTh='true' OR isRoutineFr='true' OR isRoutineSa='true' OR "
						+ "isRoutineSu='true' OR repeatXdays!= '') " + "AND status =? ",

				new String[] { "newAppointment" }, null, null, "dateGT ASC", null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public String getGoogleId(final String _id) {
		final Cursor cursor = database.query(true, "appointments", new String[] { "googleID" },
				"_id= ?", new String[] { _id }, null, null, null, null);
		String gid = "";
		if (cursor != null) {
			cursor.moveToFirst();
			final int nrRows = cursor.getCount();

			if (nrRows > 0) {
				gid = cursor.getString(cursor.getColumnIndex("googleID"));
			}

			cursor.close();
		}

		return gid;
	}

	public boolean updateAppointmentExdate(final String exDate, final String _id) {
		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("EXDATE", exDate);
		args.put("date", date);

		return database.update("appointments", args, "_id=?",
				new String[] { _id }) > 0;
	}

	public String getNoteStatus(final String id) {
		String status = "";

		final Cursor cursor = database.query(true, "notes", new String[] { "_id", "status", "dateGT" },
				"_id=?", new String[] { id }, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			final int nrRows = cursor.getCount();

			if (nrRows > 0) {
				status = cursor.getString(cursor.getColumnIndex("status"));
			}
			cursor.close();
		}
		if (status == null) {
			status = "";
		}

		return status;
	}

	public List<String> getIdsWithChildren(String parentLevel) {

		List<String> allIds = new ArrayList<String>();

		Cursor cursor = getGoalsByParent(parentLevel);
		// getGoalsByParent is used without a null check, so this assumes it always returns a
		// cursor.
		final int columnIndexForName = cursor.getColumnIndex("_id");
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				String _id = cursor.getString(columnIndexForName);
				allIds.add(_id);
				cursor.moveToNext();
			}
		}

		cursor.close();

		// level1Ids starts as the same list object as allIds, not a copy. Before the first
		// collectIdsFromTables call, both names refer to the goals found directly under
		// parentLevel.
		List<String> level1Ids = allIds;

		level1Ids = collectIdsFromTables(level1Ids);

		// Appends the first level of descendants after the direct children collected above.
		allIds.addAll(level1Ids);

		// descend level by level, at most 100 levels deep
		int i = 0;
		// Descends one level per pass, stopping when a level yields no ids or after 100 passes.
		// The cap bounds the loop if parent links form a cycle. Each level's ids are appended to
		// allIds, so an id reachable by two paths can appear more than once.
		while (level1Ids.size() > 0 && i < 100) {
			level1Ids = collectIdsFromTables(level1Ids);
			allIds.addAll(level1Ids);
			i++;
		}

		return allIds;
	}

	public Cursor getGoalsSorted(String status, final String rank, String sortName) {

		final String orderByString;
		if (CommonUtils.isNotEmpty(sortName)) {
			if (sortName.equals("Title")) {
				orderByString = "title ASC";
			} else if (sortName.equals("CreationDate")) {
				orderByString = "_id DESC";
			} else if (sortName.equals("Category")) {
				orderByString = "category ASC";
			} else if (sortName.equals("Deadline")) {
				orderByString = "deadline ASC";
			} else {
				orderByString = "_id ASC";
			}

		} else {
			orderByString = "_id ASC";
		}

		// "parent" is listed twice, so the cursor has two columns with that name.
		final Cursor cursor = database.query("goals", new String[] { "_id", "title", "dateGT", "category",
				"status", "priority", "deadline", "rank", "parent", "points", "parent" },
				"status =? AND rank=?", new String[] { status, rank }, null, null,
				orderByString);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getReminders(String _id, String parentTable, String cDate, String reminder_type) {
		// All four keys must match exactly, including startMillis given as cDate. Rows with NULL
		// status count as live.
		final Cursor cursor = database.query(true, "reminders", new String[] { "_id", "reminder",
				"reminderID", "reminderID_CP", "action", "startMillis", "remindertype" },

				"parent=? AND type=? AND remindertype=? AND startMillis=? AND ((status"
						+ "!='deleted' AND status!='deleted_forever') OR status IS NULL )",

				new String[] { _id, parentTable, reminder_type, cDate }, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * The two ALTERs are not in a transaction. If tasks already has the column, the first one
	 * throws and subtasks is never altered.
	 */
	public boolean addGoogleTasklistColumns() {

		try {

			String tb_name = "tasks";

			database.execSQL("ALTER TABLE " + tb_name + " ADD COLUMN google_tasklist_ID");
			tb_name = "subtasks";
			database.execSQL("ALTER TABLE " + tb_name + " ADD COLUMN google_tasklist_ID");
			return true;
		} catch (SQLException e) {

		}
		return false;
	}

	/**
	 * The far-future literal serves as an open upper bound, so any log_date at or after startdate
	 * counts. The returned cursor is not closed here.
	 */
	public boolean hasSharingsLogSince(final String startdate) {
		Cursor cursor = database.query(true, "sharings_log", new String[] { "_id", "log_date" },

				"datetime(log_date) BETWEEN datetime('" + startdate + "') AND datetime('2500-01-01 00:00:00')",
				new String[] {}, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Repeating rows for an appointment are removed before the status change. They are removed
	 * even when no appointments row matches _id. The row itself stays in the table and is only
	 * marked deleted_forever.
	 */
	public boolean markDeletedForever(String tableName, String _id) {
		if (tableName.equals("appointments")) {
			deleteRepeatingAppointments(_id);
		}

		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("status", "deleted_forever");
		args.put("date", date);

		return database.update(tableName, args, "_id= ?", new String[] { _id }) > 0;
	}

	public Cursor getNewSpareTimes() {

		final Cursor cursor = database.query("sparetime", new String[] { "_id", "title", "body", "status" },

		"status=?", new String[] { "newSpareTime" }, null, null, "_id DESC");

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getAppointment(String _id) {
		final Cursor cursor = database.query(true, "appointments", new String[] { "_id", "status", "enddate",
				"dateGT", "repeatXdays", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr",
				"isRoutineSa", "isRoutineSu", "color", "color_fg", "repeats_enddate", "repeats_count", "interval" },
				"_id=?", new String[] { _id }, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public boolean updateRepeatsEndDate(final String eap_id, final String enddate) {
		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("repeats_enddate", enddate);
		args.put("date", date);

		return database.update("appointments", args, "_id=?",
				new String[] { eap_id }) > 0;
	}

	public String getNoteTitle(final String id) {
		String title = "";

		final Cursor cursor = database.query(true, "notes", new String[] { "_id", "title", "dateGT" },
				"_id=?", new String[] { id }, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
			final int nrRows = cursor.getCount();

			if (nrRows > 0) {
				title = cursor.getString(cursor.getColumnIndex("title"));
			}
			cursor.close();
		}
		if (title == null) {
			title = "";
		}

		return title;
	}

	/**
	 * If no Google calendar has been used most for the account, this falls back to "primary". This
	 * assumes getMostUsedGoogleCalendar never returns null.
	 */
	public String getCalendarOrPrimary(String account_name) {
		String calendar = getMostUsedGoogleCalendar(account_name);

		if (calendar.length() == 0) {
			calendar = "primary";
		}
		return calendar;
	}

	public Cursor getNotesByTypeAndDate(String type, String datefrom, String dateTo) {
		// datefrom and dateTo are compared with datetime() and must be in a format SQLite can
		// parse. A NULL status fails both != tests, so those notes are excluded.
		final Cursor cursor = database.query("notes", new String[] { "_id", "title", "dateGT", "body",
				"priority", "type", "status", "date" }, "type=? AND status!='deleted' AND status"
				+ " != 'deleted_forever' AND " + " datetime(dateGT)  BETWEEN datetime('" + datefrom
				+ "') AND datetime('" + dateTo + "')", new String[] { type }, null, null, "_id DESC");

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	public boolean addGoalsPercentCompleteColumn() {
		try {
			database.execSQL("ALTER TABLE goals ADD COLUMN percent_complete");
			return true;
		} catch (SQLException e) {
		}
		return false;
	}

	public boolean deleteRepeatingAppointments(String eap_id) {
		return database.delete("repeating_appointments", "appointment_id=?", new String[] { eap_id }) > 0;
	}

	public boolean markReminderDeleted(String _id, String reminder_type) {
		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("status", "deleted");
		args.put("date", date);

		return database.update("reminders", args, "_id=? AND type=?", new String[] { _id,
				reminder_type }) > 0;
	}

	public boolean updateTaskCategory(String firstCatName, String newCategory, String oldTaskID, String newTaskID) {

		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("category", newCategory);
		args.put("assGoalId", newTaskID);
		args.put("date", date);

		return database.update("tasks", args, "category=? AND assGoalId=?", new String[] {
				firstCatName, oldTaskID }) > 0;

	}

	// Get all goal parents
	public Cursor getGoalParentsAppCp() {

		final Cursor cursor = database.query(true, "goal_parents_app_cp", new String[] { "appointment_id",
				"status" }, "status IS NULL OR " + "(status!='deleted' AND status !='deleted_forever'"
				+ ")", null, null, null, "date ASC", null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;

	}

	public String getAppointmentTitle(final String _id) {

		Cursor cursor = database.query(true, "appointments", new String[] { "title" }, "_id= ?",
				new String[] { _id }, null, null, null, null);

		String title = "";
		if (cursor != null) {
			cursor.moveToFirst();
			final int nrRows = cursor.getCount();

			if (nrRows > 0) {
				title = cursor.getString(cursor.getColumnIndex("title"));
			}

			cursor.close();
		}
		return title;
	}

	public boolean updateRepeatXdays(String _id, String repeatXdays) {

		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("repeatXdays", repeatXdays);
		args.put("date", date);

		return database.update("appointments", args, "_id=?",
				new String[] { _id }) > 0;
	}

	public Cursor getActiveNonDiaryNotesByCategory(String categoryName) {

		// Excludes diary notes but keeps notes with a NULL type. Notes with a NULL status are
		// dropped.
		final Cursor cursor = database.query("notes", new String[] { "_id", "title", "body", "priority",
				"type", "status", "date" }, "status!= 'deleted' AND status !='deleted_forever' AND "

		+ "category =? AND ( type IS NULL OR type!=? )",

		new String[] { categoryName, "type_diary" }, null, null, "date DESC");

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * The next id is the stored maximum plus one. For example, a maximum of "41" gives "42". If
	 * the maximum is empty, null or not an integer, parseInt throws and the id becomes a random
	 * number below 10000. Such an id can collide with an existing one.
	 */
	public String getNextId(String dbTableName) {
		String _id;
		final String max_reminderID_cp = this.getMaxReminderId(dbTableName);

		try {
			_id = Integer.toString((Integer.parseInt(max_reminderID_cp) + 1));

		} catch (Exception e) {
			// no parsable maximum: fall back to a random id
			_id = Integer.toString(CommonUtils.getRandomInt(10000));
			e.printStackTrace();
		}

		return _id;
	}

	public Cursor getProgressItems(String parentId, String dateNow, String dbEnd) {
		final Cursor cursor = database.query(true, "progress_items", new String[] { "_id", "title", "status",
				"percent", "action_number", "parent", "dateGT", "type", "success" },

		"status != 'deleted' AND status !='deleted_forever' AND "
				+ "parent"
				+ "=? AND (datetime(dateGT) >=  datetime('" + dateNow + "') AND datetime(dateGT"
				+ ") <=  datetime('" + dbEnd + "'))",

		new String[] { parentId }, "dateGT", null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * A null id or type does nothing. Otherwise every sticker of that type under the parent is
	 * marked deleted, and the type value is rewritten unchanged.
	 */
	public void markStickersDeleted(String project_id, String project_type) {
		if (project_id == null) {
			return;
		}

		if (project_type == null) {
			return;
		}
		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("type", project_type);
		args.put("status", "deleted");
		args.put("date", date);

		database.update("stickers", args, "type=? AND " + " parent =?", new String[] {
				project_type, project_id });
	}

	public boolean addRemindersStartMillisColumn() {

		try {
			database.execSQL("ALTER TABLE reminders ADD COLUMN startMillis INTEGER");
			return true;
		} catch (SQLException e) {
		}
		return false;
	}

	public boolean markAppointmentDeleted(String _id) {

		deleteRepeatingAppointments(_id);

		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("status", "deleted");
		args.put("date", date);

		return database.update("appointments", args, "_id=?",
				new String[] { _id }) > 0;
	}

	public boolean updateAppointmentCalendarAndColors(String _id, String assocCalendar, String colorBg, String colorFg) {

		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("assoc_calendar", assocCalendar);
		args.put("color", colorBg);
		args.put("color_fg", colorFg);
		args.put("date", date);
		return database.update("appointments", args, "_id=?",
				new String[] { _id }) > 0;

	}

	public Cursor getTaskEventParents() {

		final String dateNow = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", false);
		final String sql = "SELECT parent FROM taskevents  WHERE status"
				+ " != 'deleted' AND  status != 'deleted_forever' AND  date(dateGT"
				+ ", 'localtime') BETWEEN date('" + dateNow + "') AND date('2500-01-01 00:00:00')"

				+ "  GROUP BY parent";

		final Cursor cursor = database.rawQuery(sql, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;

	}

	public Cursor getAppointmentByGoogleId(String _id) {
		final Cursor cursor = database.query(true, "appointments", new String[] { "_id", "title", "status",
				"body", "priority", "date", "category", "tasktype", "starttime", "enddate", "endtime", "dateGT",
				"reminder", "repeatXdays", "reminderID", "repeats_enddate", "repeats_count", "interval" },
				"googleID=?", new String[] { _id }, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public boolean updateAppointmentTaskType(String _id, String taskType) {

		final String date = CommonUtils.getCurrentDateTime("yyyy-MM-dd HH:mm:ss", true);

		final ContentValues args = new ContentValues();
		args.put("tasktype", taskType);
		args.put("date", date);

		return database.update("appointments", args, "_id=?",
				new String[] { _id }) > 0;
	}

	public int countAppointmentsForTask(String task_id) {
		int count = 0;
		// A NULL status fails the != tests, so such appointments are not counted.
		Cursor cursor = database.query("appointments", new String[] { "_id" },
				"assTaskId=? AND status !=? AND status !=? AND status !=?",

		new String[] { task_id, "deleted", "deleted_forever", "completed" }, null, null, null);

		if (cursor != null) {
			count = cursor.getCount();

			cursor.close();
		}

		return count;
	}

	public Cursor getParentsByType(String SQL_TABLE) {
		// Only rows created through the calendar provider type are returned. SQL_TABLE is spliced
		// in as a table name.
		String sql = "select parent from " + SQL_TABLE + " WHERE type = '"
				+ EditAppointment.calendarProviderType + "' AND (status IS NULL OR "
				+ "(status!= 'deleted_forever' AND status!= 'deleted'))";

		return database.rawQuery(sql, null);
	}



    public Cursor getAppointmentsBetweenDates(String fromDate, String toDate) {
        // The dates are concatenated into the SQL and not bound, so fromDate and toDate must be
        // strings that date() can parse. An appointment matches when its start or its end falls in
        // the range, compared by local calendar day.
        Cursor cursor = database.query(true, "appointments", new String[]{"_id", "title", "enddate", "dateGT", "color"},
                "((date(dateGT, 'localtime') BETWEEN date('" + fromDate + "')  AND date('" + toDate
                + "')) OR (date(enddate, 'localtime') BETWEEN date('" + fromDate + "')  AND date('" + toDate
                + "')) ) AND status =? ", new String[]{"newAppointment"}, null, null, "dateGT ASC", null);
        if (cursor != null) {
            // Cursors returned to callers are moved to their first row already, and callers must
            // close them.
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getRandomSuggestions(String parentId, String category, String languageId) {
        // The random order gives a new shuffle every call. No limit is set, so every matching
        // suggestion is returned.
        return database.query("suggestions", new String[]{"_id", "title", "body", "status", "date", "category", "languageID"},
                "parentid=? AND category=? AND languageID=?", new String[]{parentId, category, languageId}, null, null, "RANDOM()");
    }

    /**
     * ALTER TABLE throws when the column already exists, so false means the column was already
     * there or the statement failed. Either way it is safe to call again.
     */
    public boolean addReminderTypeColumn() {
        try {
            // The column is declared without a type, so SQLite gives it no type affinity and
            // stores values as they are given.
            database.execSQL("ALTER TABLE reminders ADD COLUMN remindertype");
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean deleteAttachmentsForeverByType(String type) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        // "deleted_forever" is a status and not a row delete, so queries have to filter it out the
        // way the status checks in this class do.
        values.put("status", "deleted_forever");
        values.put("date", nowDate);
        // This marks every attachment of the given type at once. The result is true if at least
        // one row changed.
        return database.update("ass_attachments", values, "type= ?", new String[]{type}) > 0;
    }

    public boolean updateGoalParent(String parent, String rank, String category, String id) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("parent", parent);
        values.put("rank", rank);
        values.put("category", category);
        // Every update also stamps "date" with the local time, which changes where the row falls
        // in any list ordered by date.
        values.put("date", nowDate);
        return database.update("goals", values, "_id =?", new String[]{id}) > 0;
    }

    public Cursor getBackups() {
        Cursor cursor = database.query("backups", new String[]{"_id", "title", "path"}, null, null, null, null, "date DESC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getAppointmentWithGoogleId(String id) {
        Cursor cursor = database.query(true, "appointments",
                new String[]{"_id", "title", "status", "body", "priority", "date", "googleID", "category", "tasktype",
                "starttime", "enddate", "endtime", "dateGT", "reminder", "repeatXdays", "reminderID", "repeats_enddate",
                "repeats_count", "interval", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr",
                "isRoutineSa", "isRoutineSu", "EXDATE", "assoc_calendar", "assGoalId"}, "_id=?", new String[]{id}, null,
                null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean updateAppointmentTitle(String id, String title) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("date", nowDate);
        return database.update("appointments", values, "_id=?", new String[]{id}) > 0;
    }

    public int countActiveSubtasks(String parentId) {
        int count = 0;
        Cursor cursor = database.query("subtasks", new String[]{"_id"}, "parent=? AND status !=? AND status !=?",
                new String[]{parentId, "deleted", "deleted_forever"}, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public int getNextPosition(String sortingType) {
        // The next value is the largest sortingString for this sorting type plus one. For example,
        // a maximum of "7" gives 8, and the result depends on how CommonUtils.toInt handles an
        // empty or non-numeric string.
        return CommonUtils.toInt(getMaxSortingString(sortingType)) + 1;
    }

    public Cursor getAppointmentsInRange(String fromDate, String toDate) {
        // There are two cases. Either the appointment starts inside the range, or it starts on or
        // before fromDate and ends on or after it, which catches appointments still running at the
        // start of the range.
        Cursor cursor = database.query(true, "appointments",
                new String[]{"_id", "googleID", "assoc_calendar", "title", "status", "body", "priority", "date",
                "category", "tasktype", "starttime", "endtime", "enddate", "dateGT", "color"},
                "((date(dateGT, 'localtime') >= date('" + fromDate + "') AND  date(dateGT, 'localtime') <= date('" + toDate
                + "')) OR  (date(dateGT, 'localtime') <= date('" + fromDate + "') AND  date(enddate, 'localtime') >= date('"
                + fromDate + "'))) AND status =? ", new String[]{"newAppointment"}, null, null, "dateGT ASC, title ASC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getAssociatedNotes(String parentId, String parentType, String noteType) {
        Cursor cursor = database.query("ass_notes", new String[]{"_id", "title", "body", "path", "notetype", "date"},
                "parent=? AND type = ? AND notetype=? AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))",
                new String[]{parentId, parentType, noteType}, null, null, "date DESC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean addDateCompletedColumn() {
        try {
            database.execSQL("ALTER TABLE tasks ADD COLUMN dateCompleted");
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean deleteAttachment(String id) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        // This is a soft delete, and restoring only needs to set the status back.
        values.put("status", "deleted");
        values.put("date", nowDate);
        return database.update("ass_attachments", values, "_id=?", new String[]{id}) > 0;
    }

    public boolean updateGoalSpan(String id, String dateGT, String endDate, String status) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("dateGT", dateGT);
        values.put("enddate", endDate);
        values.put("status", status);
        values.put("date", nowDate);
        return database.update("goal_spans", values, "_id=?", new String[]{id}) > 0;
    }

    public Cursor getAppointmentDetails(String id) {
        Cursor cursor = database.query(true, "appointments",
                new String[]{"_id", "title", "status", "body", "priority", "date", "category", "tasktype", "starttime",
                "enddate", "endtime", "dateGT", "reminder", "repeatXdays", "reminderID", "repeats_enddate", "interval",
                "repeats_count", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr",
                "isRoutineSa", "isRoutineSu", "assoc_calendar", "color", "color_fg", "EXDATE", "assTaskId", "assGoalId"},
                "_id=?", new String[]{id}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public String getMostUsedCalendar() {
        // Reading a column that the table lacks makes the query below fail, so when assoc_calendar
        // is missing, addAssocCalendarColumnIfMissing() runs first.
        if (!columnExists("appointments", "assoc_calendar")) {
            addAssocCalendarColumnIfMissing();
        }
        // COUNT with no GROUP BY gives one aggregate row, and the limit of "1" keeps a single row,
        // so assoc_calendar holds a value from only one appointment and not the most frequent
        // calendar.
        Cursor cursor = database.query("appointments", new String[]{"COUNT(assoc_calendar) AS maxCal", "assoc_calendar"},
                "status=?", new String[]{"newAppointment"}, null, null, "maxCal DESC", "1");
        String calendar = "";
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                calendar = "";
                // Calendars named "primary" or ending in "group.v.calendar.google.com" don't stop
                // the loop, but with one row the value from the last row read is returned even
                // when it is one of these.
                while (!cursor.isAfterLast()) {
                    calendar = cursor.getString(cursor.getColumnIndex("assoc_calendar"));
                    // A null calendar becomes "", so the equals and endsWith checks below never
                    // see null and the caller always gets a non-null string.
                    if (calendar == null) {
                        calendar = "";
                    }
                    if (!calendar.equals("primary") && !calendar.endsWith("group.v.calendar.google.com")) {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return calendar;
    }

    public boolean setAppointmentGoal(String id, String goalId) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("assGoalId", goalId);
        values.put("date", nowDate);
        return database.update("appointments", values, "_id=?", new String[]{id}) > 0;
    }

    public int countUpcomingTaskEvents(String sortingType) {
        // The whole upcoming query runs just to count its rows, and the cursor is closed here.
        Cursor cursor = getUpcomingTaskEvents(sortingType);
        int count;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        } else {
            count = 0;
        }
        return count;
    }

    public String getTaskIdByGoogleId(String googleId) {
        // The query is ordered by _id DESC so the row with the highest _id is read first.
        Cursor cursor = database.query("tasks", new String[]{"_id", "googleID"}, "googleID=?", new String[]{googleId}, null, null,
                "_id DESC");
        String taskId;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                taskId = cursor.getString(cursor.getColumnIndex("_id"));
            } else {
                taskId = "";
            }
            cursor.close();
        } else {
            taskId = "";
        }
        // A NULL _id in the cursor is turned into "", so callers only need to check for the empty
        // string.
        return taskId != null ? taskId : "";
    }

    public long findAppointmentRowId(String title, String dateGT, String endDate) {
        Cursor cursor;
        // If any key is null, the query is skipped and -1 is returned, since a bound null would
        // never equal a column in "=?" anyway.
        if (title != null && dateGT != null && endDate != null) {
            cursor = database.query("appointments", new String[]{"_id"}, "title=? AND dateGT=? AND enddate=?",
                    new String[]{title, dateGT, endDate}, null, null, null);
        } else {
            cursor = null;
        }
        long rowId = -1L;
        if (cursor == null) {
            return -1L;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return -1L;
        }
        cursor.moveToFirst();
        String idString = cursor.getString(cursor.getColumnIndex("_id"));
        cursor.close();
        // A non-numeric _id leaves the result at -1, the same value as "not found".
        try {
            rowId = Long.parseLong(idString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        cursor.close();
        return rowId;
    }

    public Cursor getBullets(String parentId, String languageId) {
        Cursor cursor = database.query(true, "bullets", new String[]{"_id", "title", "body", "parentid", "style", "date"},
                "parentid=? AND languageID=?", new String[]{parentId, languageId}, null, null, "entryID DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean addAttachmentDriveIdColumn() {
        try {
            database.execSQL("ALTER TABLE ass_attachments ADD COLUMN gDriveID");
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean deleteContact(String id) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("status", "deleted");
        values.put("date", nowDate);
        return database.update("ass_contacts", values, "_id=?", new String[]{id}) > 0;
    }

    public boolean updateTaskGoogleIds(String id, String googleId, String tasklistId, String googleAccount) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("googleID", googleId);
        values.put("google_tasklist_ID", tasklistId);
        values.put("googleAccount", googleAccount);
        values.put("date", nowDate);
        return database.update("tasks", values, "_id=?", new String[]{id}) > 0;
    }

    public int getTopSortingValue() {
        // An aggregate query always returns one row, so 4 is kept only when the cursor is null.
        // When no task is active, MIN gives NULL, getInt reads it as 0, and the result is -1.
        int sortingValue = 4;
        // Deleted, permanently deleted, completed and inactive tasks are left out, so their old
        // sorting values never pull the top value down.
        Cursor cursor = database.query("tasks", new String[]{"MIN( sortingString) as minSortingString"},
                "status!= ? AND status!= ? AND status!= ? AND status!= ?",
                new String[]{"deleted", "deleted_forever", "completed", "inactive"}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Moving one below the smallest active value puts a new task above all the others.
                // For example, a minimum of 3 gives 2, and values can go negative.
                sortingValue = cursor.getInt(cursor.getColumnIndex("minSortingString")) - 1;
            }
            cursor.close();
        }
        return sortingValue;
    }

    public Cursor getGoalAppointmentParents(String goalId) {
        // The status test is NULL-tolerant here too, so links that never got a status are still
        // returned.
        Cursor cursor = database.query(true, "goal_parents_app_cp", new String[]{"appointment_id", "status"},
                "assGoalId=? AND ( status IS NULL OR (status!='deleted'  AND status !='deleted_forever'))",
                new String[]{goalId}, null, null, "date ASC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean updateAppointmentTitleForTask(String taskId, String title) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        // A null or empty task id would match no appointments, so false is returned before any
        // update.
        if (taskId != null && taskId.length() > 0) {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("date", nowDate);
            // This updates every appointment linked to the task, so several rows can change at
            // once.
            return database.update("appointments", values, "assTaskId=?", new String[]{taskId}) > 0;
        }
        return false;
    }

    public Cursor getProgressReport(String id) {
        Cursor cursor = database.query(true, "progress_reports",
                new String[]{"_id", "title", "body", "action_limit", "start_date", "action_type", "action_interval",
                "type", "showOnDiary", "status", "deadline", "parent", "parent_type"}, "_id=?", new String[]{id}, null,
                null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean hasTaskEvents(String rowId) {
        boolean found = false;
        Cursor cursor = database.query(true, "taskevents", new String[]{"_id"}, "ass_rowid=?", new String[]{rowId}, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                found = true;
            }
            cursor.close();
        }
        return found;
    }

    public Cursor getCategories(String type, String orderBy) {
        Cursor cursor = database.query("categories",
                new String[]{"_id", "title", "type", "status", "date", "isShared", "hasFocus"},
                "type=? AND status != 'deleted'", new String[]{type}, null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public String findAppointmentId(String title, String dateGT, String endDate) {
        Cursor cursor = database.query("appointments", new String[]{"_id"}, "title=? AND dateGT =? AND enddate =?",
                new String[]{title, dateGT, endDate}, null, null, null);
        String appointmentId;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                appointmentId = cursor.getString(cursor.getColumnIndex("_id"));
            } else {
                appointmentId = "";
            }
            cursor.close();
        } else {
            appointmentId = "";
        }
        if (appointmentId == null) {
            return "";
        }
        return appointmentId;
    }

    public boolean addNoteDriveIdColumn() {
        try {
            database.execSQL("ALTER TABLE ass_notes ADD COLUMN gDriveID");
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean deleteContactsForeverByType(String type) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("status", "deleted_forever");
        values.put("date", nowDate);
        return database.update("ass_contacts", values, "type= ?", new String[]{type}) > 0;
    }

    public Cursor getNoteCategories() {
        // This gives one row per distinct category of notes that are not deleted. A NULL status
        // fails both != tests, so those notes are left out here.
        Cursor cursor = database.rawQuery("SELECT category FROM notes WHERE status != 'deleted' AND status != 'deleted_forever' GROUP BY category ORDER BY category ASC ",
                null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getAppointmentIdsForGoal(String goalId) {
        Cursor cursor = database.query(true, "appointments", new String[]{"_id"}, "assGoalId=?", new String[]{goalId}, null, null,
                "date DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    // Moves all appointments of one calendar to another and resets their colors.
    public boolean reassignCalendar(String oldCalendar, String newCalendar) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("assoc_calendar", newCalendar);
        // Both colours get the "noAlpha" colour value stored as a decimal string, so the old
        // calendar's colours don't stay on the moved appointments.
        values.put("color", Integer.toString(CommonUtils.randomColorIndex("noAlpha")));
        values.put("color_fg", Integer.toString(CommonUtils.randomColorIndex("noAlpha")));
        values.put("date", nowDate);
        // This returns false when no appointment used oldCalendar.
        return database.update("appointments", values, "assoc_calendar=?", new String[]{oldCalendar}) > 0;
    }

    public String getRepeatingAppointmentParentId(String id) {
        Cursor cursor = database.query(true, "repeating_appointments", new String[]{"appointment_id"}, "_id =? ",
                new String[]{id}, null, null, null, null);
        String appointmentId;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                appointmentId = cursor.getString(cursor.getColumnIndex("appointment_id"));
            } else {
                appointmentId = "";
            }
            cursor.close();
        } else {
            appointmentId = "";
        }
        // "" stands for both a missing row and a NULL appointment_id.
        return appointmentId != null ? appointmentId : "";
    }

    public boolean hasPurchase(String goalId) {
        Cursor cursor = database.query("purchases", new String[]{"_id", "goalID", "dateGT"}, "goalID=?", new String[]{goalId}, null,
                null, null);
        if (cursor != null) {
            // The row count alone decides the result. Moving to the first row has no effect on it.
            cursor.moveToFirst();
            boolean found = cursor.getCount() > 0;
            cursor.close();
            return found;
        }
        return false;
    }

    public Cursor getGoalSpansInRange(String fromDate, String toDate) {
        // This uses the same two-case overlap test as getAppointmentsInRange, plus a NULL-tolerant
        // status filter. Since status != 'x' is NULL for a NULL status, rows without a status
        // would be dropped if the IS NULL check were taken out.
        Cursor cursor = database.query(true, "goal_spans",
                new String[]{"_id", "parent", "dateGT", "enddate", "status", "isShared"},
                "(status IS NULL OR (status!= 'deleted' AND status!='deleted_forever')) AND ((date(dateGT, 'localtime') >= date('"
                + fromDate + "') AND  date(dateGT, 'localtime') <= date('" + toDate
                + "')) OR  (date(dateGT, 'localtime') <= date('" + fromDate + "') AND  date(enddate, 'localtime') >= date('"
                + fromDate + "')))", null, null, null, "dateGT ASC, _id DESC", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public String findCategoryId(String title, String type, String status) {
        Cursor cursor = database.query("categories", new String[]{"_id"}, "title=? AND type=? AND status=?",
                new String[]{title, type, status}, null, null, null);
        String categoryId;
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                categoryId = cursor.getString(cursor.getColumnIndex("_id"));
            } else {
                categoryId = "";
            }
            cursor.close();
        } else {
            categoryId = "";
        }
        if (categoryId == null) {
            return "";
        }
        return categoryId;
    }

    public boolean addLoginPasswordColumn() {
        try {
            database.execSQL("ALTER TABLE config ADD COLUMN loginPassword");
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public boolean deleteAssociatedNote(String id) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("status", "deleted");
        values.put("date", nowDate);
        return database.update("ass_notes", values, "_id=?", new String[]{id}) > 0;
    }

    public Cursor getSharings() {
        Cursor cursor = database.query("sharings",
                new String[]{"_id", "status", "user_name", "shared_user_name", "shared_user_email",
                "shared_user_id_cloud", "user_id_cloud", "shared_date", "message", "assId_cloud", "assId"}, null, null,
                "shared_user_email", null, "date DESC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getAssociatedContact(String id) {
        Cursor cursor = database.query("ass_contacts",
                new String[]{"_id", "title", "path", "parent", "location", "phone_number", "website", "email_address",
                "type", "status", "contact_id", "date"}, "_id=?", new String[]{id}, null, null, "date DESC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean updateLocationTitle(String id, String title) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("date", nowDate);
        return database.update("ass_location", values, "_id=?", new String[]{id}) > 0;
    }

    public Cursor getRepeatingAppointment(String id) {
        Cursor cursor = database.query(true, "repeating_appointments",
                new String[]{"appointment_id", "status", "dateGT", "title", "enddate", "color", "reminder",
                "reminderID"}, "_id =? ", new String[]{id}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean restoreAppointment(String id) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("status", "newAppointment");
        values.put("date", nowDate);
        return database.update("appointments", values, "_id=?", new String[]{id}) > 0;
    }

    public Cursor getProgressItemsInRange(String fromDate, String toDate) {
        Cursor cursor = database.query(true, "progress_items",
                new String[]{"_id", "title", "status", "percent", "action_number", "parent", "dateGT", "type",
                "success"},
                "status != 'deleted' AND status !='deleted_forever' AND (datetime(dateGT) >=  datetime('" + fromDate
                + "') AND datetime(dateGT) <=  datetime('" + toDate + "'))", new String[0], "dateGT", null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getChildGoals(String parentId, String status, String orderBy) {
        Cursor cursor = database.query("goals", new String[]{"_id", "title", "dateGT", "parent", "rank", "sortingString"},
                "parent=? AND status =? ", new String[]{parentId, status}, null, null, orderBy);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    // Adds the cloud sync columns to every table that still lacks them.
    public boolean upgradeCloudColumns() {
        // Each column is added only when missing, because a second ALTER would throw. The result
        // is always true, whatever each add returns.
        if (!columnExists("goals", "cloudID")) {
            addCloudIdColumn("goals");
        }
        if (!columnExists("appointments", "cloudID")) {
            addCloudIdColumn("appointments");
        }
        if (!columnExists("sparetime", "cloudID")) {
            addCloudIdColumn("sparetime");
        }
        if (!columnExists("notes", "cloudID")) {
            addCloudIdColumn("notes");
        }
        if (!columnExists("categories", "cloudID")) {
            addCloudIdColumn("categories");
        }
        if (!columnExists("deletedrepeats", "cloudID")) {
            addCloudIdColumn("deletedrepeats");
        }
        if (!columnExists("purchases", "cloudID")) {
            addCloudIdColumn("purchases");
        }
        if (!columnExists("assignedtime", "cloudID")) {
            addCloudIdColumn("assignedtime");
        }
        if (!columnExists("ass_notes", "cloudID")) {
            addCloudIdColumn("ass_notes");
        }
        if (!columnExists("reminders", "cloudID")) {
            addCloudIdColumn("reminders");
        }
        // Purchases also get a date column here, and config gets the login password column, so one
        // upgrade call covers all of them.
        if (!columnExists("purchases", "date")) {
            addPurchaseDateColumn();
        }
        if (!columnExists("config", "loginPassword")) {
            addLoginPasswordColumn();
        }
        return true;
    }

    public boolean deleteNotesForeverByType(String type) {
        String nowDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("status", "deleted_forever");
        values.put("date", nowDate);
        return database.update("ass_notes", values, "type= ?", new String[]{type}) > 0;
    }

    public Cursor getCachedSharings() {
        Cursor cursor = database.query("cache_sharings",
                new String[]{"_id", "status", "nr_attempts", "assId_cloud", "assId", "table_type", "share_type",
                "shared_user_email", "user_email", "shared_user_id_cloud", "do_not_send_email", "is_user_me", "message"},
                null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getActiveParents(String table) {
        // The table name and the parent type are concatenated into the SQL, because a table name
        // can't be bound. The table needs the parent, status and type columns.
        String query = "SELECT parent as p FROM " + table
                + " WHERE status != 'deleted' AND  status != 'deleted_forever' AND  type = '" + EditAppointment.calendarProviderType
                + "'  GROUP BY parent";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }


		private final static String ID = "_id";
		private final static String Date = "date";
		private final static String Status = "status";
		private final static String Title = "title";
		private final static String Body = "body";
		private final static String DateGT = "dateGT";



		/**
		 * Stamps the note with the current time and touches its parent task. The parent is touched
		 * even when no ass_notes row matches assTaskId. Returns true only if at least one row was
		 * updated.
		 */
		public boolean updateAssNoteTitle(String assTaskId, String title) {
			String date = CommonUtils.currentDateFormatted(
					"yyyy-MM-dd HH:mm:ss", true);
			ContentValues values = new ContentValues();
			values.put(Title, title);
			values.put(Date, date);

			// The parent is read before the update, so the lookup sees the row as it was. Title is
			// not a lookup column, so the order does not change which parent is found.
			String parent = getNoteParent(assTaskId);
			touchTask(parent);

			String where = ID + "=?";
			return (database.update("ass_notes", values, where,
					new String[] { assTaskId }) > 0);
		}

		/**
		 * Query methods in this class hand back the cursor moved to its first row. On an empty
		 * result moveToFirst returns false and the cursor stays before the first row, so callers
		 * must check the count. Callers own the cursor and must close it.
		 */
		public Cursor getRepeatingAppointments(String appt_id) {
			// Distinct rows for one appointment, oldest dateGT first.
			Cursor c = database.query(true, "repeating_appointments", new String[] {
					ID, DateGT }, "appointment_id =? ", new String[] {appt_id}, null, null,
					DateGT + " ASC", null);
			if (c != null) {
				c.moveToFirst();
			}
			return c;
		}
		/**
		 * Sets the goal's status to newGoal and stamps the modification date. Returns true only if
		 * a row with this id existed.
		 */
		public boolean markGoalNew(String id) {
			String date = CommonUtils.currentDateFormatted(
					"yyyy-MM-dd HH:mm:ss", true);
			ContentValues args = new ContentValues();
			args.put(Status, "newGoal");
			args.put(Date, date);

			String where = ID + "=?";
			return (database.update("goals", args, where, new String[] { id }) > 0);

		}

		/**
		 * Returns the bullet entries under one parent bullet for one language. The style filter is
		 * fixed to lisb, and od is bound to languageID.
		 */
		public Cursor getBulletEntries(String id, String od) {
			Cursor mCursor = database.query("bulletentries", new String[] { ID,
					"listtitle", "listbody", "listinfobody", "sbentries",
					"listsubtitle", "sbtitle", "sbsubtitle", "sbbody",
					"sbinfobody", "sbnumber", "sbsubmission", "style" },

					"parentbulletid=? AND style=? AND languageID=?",
					new String[] { id, "lisb", od }, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			return mCursor;
		}

		/**
		 * Returns the parent's progress items whose dateGT falls between the two bounds,
		 * inclusive. Deleted and deleted_forever rows are excluded. datetime() normalises both
		 * sides, so the timestamps are compared as times rather than as raw text. Grouping by
		 * dateGT yields at most one row per distinct timestamp.
		 */
		public Cursor getProgressItemsInRange(String parentId, String fromDateGTFormatted, String toDateGTFormatted) {
			Cursor cursor = database.query(true,
					"progress_items",
					new String[] { ID, Title, Status, "percent", "action_number", "parent", DateGT, "type", "success" },
					"parent =? AND " + Status + " != 'deleted' AND " + Status + " !='deleted_forever"
							+ "' AND (datetime(dateGT) >=  datetime(?) " + "AND datetime(dateGT) <=  datetime(?))",
					new String[] {parentId, fromDateGTFormatted, toDateGTFormatted}, "dateGT", null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}

		/**
		 * Adds a cloudID column to each of these five tables if it is missing. Every table is
		 * checked on its own, so the method is safe to call on every start. The CREATE statements
		 * for these tables already include cloudID, so only older databases change.
		 */
		public void ensureCloudIdColumns() {
			String mTable = "ass_attachments";
			boolean cloudId = columnExists(mTable, "cloudID");
			if (!cloudId) {
				addCloudIdColumn(mTable);
			}
			mTable = "ass_location";
			cloudId = columnExists(mTable, "cloudID");
			if (!cloudId) {
				addCloudIdColumn(mTable);
			}
			mTable = "ass_contacts";
			cloudId = columnExists(mTable, "cloudID");
			if (!cloudId) {
				addCloudIdColumn(mTable);
			}

			mTable = "taskevents";
			cloudId = columnExists(mTable, "cloudID");
			if (!cloudId) {
				addCloudIdColumn(mTable);
			}

			mTable = "ass_notes";
			cloudId = columnExists(mTable, "cloudID");
			if (!cloudId) {
				addCloudIdColumn(mTable);
			}

		}

		/**
		 * Soft delete: the row stays in place with status deleted and a fresh date. Queries that
		 * filter on status then skip it.
		 */
		public boolean markAssignedTimeDeleted(String id) {
			String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
			ContentValues values = new ContentValues();
			values.put("status", "deleted");
			values.put("date", date);

			String where = ID + "=?";
			return (database.update("assignedtime", values, where, new String[] { id }) > 0);

		}

		public Cursor getAssignedTime(String rowid) {
			Cursor mCursor = database.query("assignedtime", new String[] { ID,
						"type", "goalID", "starttime", "color", "endtime"},

						"_id=?", new String[] { rowid }, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			return mCursor;
		}

		/**
		 * Must pair with a beginTransaction on the same database. Unless setTransactionSuccessful
		 * was called before it, the transaction's changes are rolled back.
		 */
		public void endTransaction() {
			database.endTransaction();
		}

		/**
		 * Replaces the birthday title and resets its status to new. The date stamp is refreshed
		 * too.
		 */
		public boolean updateBirthday(String log, String id) {
			String date = CommonUtils.currentDateFormatted(
					"yyyy-MM-dd HH:mm:ss", true);
			ContentValues args = new ContentValues();
			args.put(Title, log);
			args.put(Status, "new");
			args.put(Date, date);

			String where = ID + "=?";
			return (database.update("birthdays", args, where,
					new String[] { id }) > 0);

		}

		/**
		 * Returns the task with this id only if it repeats and is not deleted. A task repeats when
		 * repeatXdays is neither empty nor NULL. Both tests are needed, because != '' alone is not
		 * true for NULL. The result holds at most one row, since it is keyed on _id.
		 */
		public Cursor getRepeatableTasks(String id) {
			Cursor c = database.query("tasks", new String[] { ID, Title, Body, "priority",
					Status, Date, DateGT, "date_completed","category",
					"tasktype", "repeatXdays", "reminder", "reminderID" }, ID
					+ " =?" + " AND repeatXdays!='' " + "AND repeatXdays IS NOT NULL "
					+ "AND " + Status + " !=?", new String[] { id, "deleted" },
					null, null, ID + " DESC");
			if (c != null) {
				c.moveToFirst();
			}
			return c;

		}

		/**
		 * Sets the note's status to newNote and refreshes its date. Returns false when no row has
		 * this id.
		 */
		public boolean markNoteNew(String id) {
			String date = CommonUtils.currentDateFormatted(
					"yyyy-MM-dd HH:mm:ss", true);
			ContentValues args = new ContentValues();
			args.put(Status, "newNote");
			args.put(Date, date);

			String where = ID + "=?";
			return (database.update("notes", args, where, new String[] { id }) > 0);

		}

		/**
		 * Returns repeat instances that fall in the window or are still running when it starts.
		 * The first arm keeps instances whose start date lies between fromDate and toDate,
		 * inclusive. The second arm keeps instances that start on or before fromDate and whose
		 * enddate is on or after fromDate. With fromDate 2020-03-10 and toDate 2020-03-16, an
		 * instance from 03-08 to 03-11 matches the second arm. One starting 03-12 matches the
		 * first arm.
		 */
		public Cursor getRepeatingAppointmentsInRange(String fromDate, String toDate) {

			// dateGT and enddate are shifted to local time before the day is taken, but the bound
			// parameters are not. Both bounds are compared by calendar day, so any time part of
			// fromDate and toDate is dropped. Only rows with status newAppRepeatInstance are kept,
			// and they come ordered by dateGT ascending.
			Cursor c = database.query(true, "repeating_appointments", new String[] {
					ID, "appointment_id", Status, DateGT, Title, "enddate", "color", "reminder", "reminderID" }, "("
					+ "(" + "date(" + DateGT + ", 'localtime') >= date(?"
					+ ") AND  date(" + DateGT + ", 'localtime') <= date(?"
					+ ")" + ")" + " OR  " + "(" + "date(" + DateGT
					+ ", 'localtime') <= date(?) AND  date(" + "enddate"
					+ ", 'localtime') >= date(?)" + ")" + ")" + " AND "
					+ Status + " =? ", new String[] { fromDate, toDate, fromDate, fromDate, "newAppRepeatInstance" }, null, null,
					DateGT + " ASC", null);
			if (c != null) {
				c.moveToFirst();
			}
			return c;

		}

		/**
		 * Returns reminders for one parent, type and reminder type that are not deleted. The IS
		 * NULL arm is needed because a NULL status fails both != tests in SQL. Without it, rows
		 * that never had a status would drop out.
		 */
		public Cursor getReminders(String parentId, String type, String remindertType) {
			Cursor cursor = database.query(true, "reminders", new String[] { ID,
					"reminder", "reminderID", "reminderID_CP", "action", "startMillis", "remindertype" },
					"parent=? AND " + "type" + "=? AND " + "remindertype" + "=? AND "
							+ "((" + Status + "!='deleted' AND " + Status + "!='deleted_forever"
							+ "') OR " + Status + " IS NULL )",
					new String[] {parentId, type, remindertType}, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}

		/**
		 * Adds last_cloud_sync_date and cloud_sync_status to each listed table where they are
		 * missing. Each column is checked before it is added, so the method can run repeatedly.
		 * Tables that appear twice in the list are left alone on the second pass.
		 * repeating_appointments gets both columns here, since its CREATE statement has neither.
		 */
		public void ensureSyncDateAndStatusColumns() {
			String[] tables = new String[] { "appointments", "ass_attachments",
					"repeating_appointments", "ass_location", "ass_notes",
					"ass_contacts", "taskevents", "subtasks", "goals", "tasks", "goals", "sparetime",
					"notes", "categories", "deletedrepeats", "assignedtime", "purchases", "ass_attachments",
					"ass_location", "ass_notes", "taskevents" };
			for (String mTable : tables) {
				boolean lastSync = columnExists(mTable, "last_cloud_sync_date");
				if (!lastSync) {
					addLastCloudSyncColumn(mTable);
				}
				boolean syncStatus = columnExists(mTable, "cloud_sync_status");
				if (!syncStatus) {
					addCloudSyncStatusColumn(mTable);
				}
			}
		}

		/**
		 * Hard delete from backups, with no status marking. Returns true if a row was removed.
		 */
		public boolean deleteBackup(String rowid) {
			String mTable = "backups";

			String where = ID + "=?";
			return database.delete(mTable, where, new String[] { rowid }) > 0;
		}

		/**
		 * Returns the bullet's title, or "" when no row matches or the stored title is NULL. The
		 * LIMIT of 1 means at most one row is read. The cursor is closed before returning.
		 */
		public String getBulletTitle(String bulletID) {
			String _title = "";
			Cursor c = database.query(true, "bullets", new String[] { ID, Title, Body,
					"parentid", "style", Date }, ID + "=?",
					new String[] { bulletID }, null, null, null, "1");
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					int iTitle = c.getColumnIndex(Title);
					_title = c.getString(iTitle);
				}
				c.close();
			}
			// A title column may hold NULL, and getString then returns null. This check keeps
			// callers from ever receiving null.
			if (_title != null) {
				return _title;
			} else {
				return "";
			}

		}

		/**
		 * Every statement uses IF NOT EXISTS, so this can run on an existing database without
		 * losing data. Tables that already exist are not altered here, so new columns need an
		 * ensure method.
		 */
		public void createTables() {
			DatabaseHelper.createMainTables(database);
		}

		/**
		 * Renames a category and refreshes its date. Returns whether a row matched.
		 */
		public boolean updateCategoryTitle(String input, String _rowIndex) {
			String date = CommonUtils.currentDateFormatted(
					"yyyy-MM-dd HH:mm:ss", true);
			ContentValues updateVal = new ContentValues();
			updateVal.put(Title, input);
			updateVal.put(Date, date);

			String where = ID + " =?";
			return (database.update("categories", updateVal, where,
					new String[] { _rowIndex }) > 0);

		}


		/**
		 * Returns the smallest dateGT among this assigned task's appointments dated today or
		 * later. Deleted, deleted_forever and completed appointments are skipped. Returns "" when
		 * no row matches.
		 */
		public String getEarliestAppointmentDate(String ass_rowid) {
			// The lower bound is the current time, formatted with the flag set to false. Every
			// write method in this class passes true instead. The value is pasted into the SQL
			// rather than bound, so it must stay in this fixed digit format.
			String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
			Cursor mCursor = database.query("appointments",

					new String[] { "MIN(dateGT) as minDateGT" },
					"assTaskId=? AND "
							+ Status
							+ " !=? AND "
							+ Status
							+ " !=? AND "
							+ Status
							+ " !=? AND "
							+ " date("
							+ DateGT
							+ ", 'localtime') "
							+ " BETWEEN date('"
							+ date
							+ "') AND "
							+ "date('2500-01-01 00:00:00')",

					new String[] { ass_rowid, "deleted",
							"deleted_forever", "completed" }, DateGT,
					null, null);
			// The query result is used without a null check. The cursor is not closed here.
			mCursor.moveToFirst();
			String _date = "";
			if (mCursor.getCount() > 0) {
				_date = mCursor.getString(mCursor.getColumnIndex("minDateGT"));
			}
			return _date;

		}

		/**
		 * Returns the latest date value in the named table, or "" when the table is empty. MAX
		 * over zero rows gives NULL, which is mapped to "". mTable is concatenated into the SQL,
		 * so it must be a known table name.
		 */
		public String getMaxDate(String mTable) {

			String query = "SELECT MAX(date) as myDate " + "FROM " + mTable ;
			String myDate = "";
			Cursor cursor = database.rawQuery(query, null);

			int colMyDate = cursor.getColumnIndex("myDate");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				myDate = cursor.getString(colMyDate);
			}
			cursor.close();
			if (myDate == null) {
				myDate = "";
			}

			return myDate;
		}




 




	/**
	 * Empty values and the "x" and "null" markers are treated as having no Google id, so they
	 * never match a row.
	 */
	public boolean existsByGoogleId(String table, String val) {
		if (!CommonUtils.isNotEmpty(val))
			return false;

		if (val.equals("x"))
			return false;

		if (val.equals("null"))
			return false;

		Cursor cursor = database.query(true, table,
				new String[] { "googleID" }, "googleID=?", new String[] { val },
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {

			cursor.close();
			return true;
		}

		if (cursor != null)
			cursor.close();

		return false;

	}

	public boolean hasProgressItemOnDate(String parentGoalId, String type,
			String date) {
		Cursor cursor = database
				.query(true,
						"progress_items",
						new String[] { "_id" },
						"parent=? AND type=? AND date(dateGT) =  date(?)",
						new String[] { parentGoalId, type, date }, null, null,
						null, null);
		if (cursor != null && cursor.getCount() > 0) {

			cursor.close();
			return true;
		}

		if (cursor != null)
			cursor.close();

		return false;
	}

	/**
	 * Upserts by cloudID. If the cloudID is unknown but a row already links this appointment and
	 * goal, only its cloudID is set and the other fields are not written. Otherwise a new row is
	 * inserted.
	 */
	public boolean saveGoalParent(String cloudId, String appointmentId,
			String assGoalId, String status, String date) {
		String lastCloudSyncDate = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);
		ContentValues i = new ContentValues();
		i.put("cloudID", cloudId);
		i.put("status", status);
		i.put("appointment_id", appointmentId);
		i.put("assGoalId", assGoalId);
		i.put("date", date);
		i.put("last_cloud_sync_date", lastCloudSyncDate);

		boolean exists = cloudIdExists("goal_parents_app_cp", cloudId);

		if (exists) {
			int numRowsAffected = database.update("goal_parents_app_cp", i,
					"cloudID=?", new String[] { cloudId });
			// Zero rows updated counts as failure, just like an insert returning -1.
			if (numRowsAffected <= 0)
				return false;
		} else {// cloudId NOT in DB

			boolean linkExists = hasGoalParentLink(appointmentId, assGoalId);
			if (linkExists) {
				String id = getGoalParentId(appointmentId, assGoalId);
				return updateCloudId("goal_parents_app_cp", id, cloudId);

			} else {
				long result = database.insert("goal_parents_app_cp", null, i);
				if (result <= 0)
					return false;
			}
		}

		return true;
	}

	public boolean saveSuggestion(String title, String entryId,
			String languageId, String body, String parentId, String category,
			String status) {
		String add_date = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);
		ContentValues i = new ContentValues();
		i.put("title", title);
		i.put("entryID", entryId);
		i.put("languageID", languageId);
		i.put("body", body);
		i.put("parentid", parentId);
		i.put("category", category);
		i.put("status", status);
		i.put("date", add_date);

		// A suggestion is identified by entryID, languageID, parentid and category together. The
		// update below must use the same four columns as suggestionExists.
		boolean exists = suggestionExists(entryId, languageId, parentId,
				category);

		if (exists) {
			int numRowsAffected = database
					.update("suggestions", i,
							"entryID=? AND languageID =? AND parentid=? AND category=?",
							new String[] { entryId, languageId, parentId,
									category });
			if (numRowsAffected <= 0)
				return false;
		} else {
			long result = database.insert("suggestions", null, i);
			if (result <= 0)
				return false;
		}

		return true;
	}

	public Cursor getGoogleCalendarAccounts() {
		Cursor cursor = database.query(true, "google_calendars_accounts",
				new String[] { "_id", "title", "status" }, null, null, null,
				null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;

	}

	public Cursor getProgressItems(String parentGoalId) {

		Cursor cursor = database.query(true, "progress_items", new String[] {
				"_id", "title", "status", "percent", "action_number",
				"parent", "dateGT", "type", "success" },
				"status != 'deleted' AND status !='deleted_forever' AND parent=?",
				new String[] { parentGoalId }, "dateGT", null, null, null);

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	/**
	 * The table name is concatenated into the SQL and must come from code, not user input. The
	 * caller closes the returned cursor.
	 */
	public Cursor selectRowsById(String table, String id) {

		String sqlGetRows = "select * from " + table
				+ " WHERE _id = ? ORDER BY _id";
		return database.rawQuery(sqlGetRows, new String[] { id });
	}

	/**
	 * Falls back to "100" when the parent has no goals, since MIN then yields NULL. The value is
	 * returned as stored text, not converted to a number.
	 */
	public String getMinGoalSorting(String parentId) {
		Cursor cursor = database.query("goals",
				new String[] { "MIN( sortingString) as minSortingString" },
				"parent =?", new String[] { parentId }, null, null, null, null);

		String max = "100";
		if (cursor != null) {

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				max = cursor.getString(cursor
						.getColumnIndex("minSortingString"));
			}
			cursor.close();
		}

		if (max == null || max.length() == 0)
			max = "100";

		return max;
	}

	public boolean setTaskRepeatXdays(String taskId, String val) {
		String settingDate = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);
		ContentValues i = new ContentValues();
		i.put("repeatXdays", val);
		i.put("date", settingDate);
		return database.update("tasks", i, "_id=?", new String[] { taskId }) > 0;
	}

	public String getTaskTitle(String taskId) {
		Cursor cursor = database.query(true, "tasks",
				new String[] { "title" }, "_id=?", new String[] { taskId },
				null, null, null, null);

		String title = "";
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0)
				title = cursor.getString(cursor.getColumnIndex("title"));
			cursor.close();
		}

		if (title == null) {
			title = "";
		}
		return title;
	}

	/**
	 * Applies the action to the goal itself and to every id returned by getIdsWithChildren.
	 * Returns how many of those ids were touched, not counting assGoalId. An unknown action
	 * changes nothing but still returns the count.
	 */
	public int applyGoalAction(String assGoalId, String action) {
		List<String> ids = getIdsWithChildren(assGoalId);

		if (action.equals("Delete")) {

			deleteGoal(assGoalId);
			for (String id : ids) {
				deleteGoal(id);
			}

		} else if (action.equals("SetInactive")) {
			updateGoalStatus(assGoalId, "inactive");

			for (String id : ids) {
				// Children get their own status, so they can be told apart from a goal set
				// inactive directly. Their priority is also reset to 0.
				updateGoalStatus(id, "inactiveChild");
				updateGoalPriority(id, 0);
			}

		} else if (action.equals("SetCompleted")) {
			updateGoalStatus(assGoalId, "completed");

			for (String id : ids) {
				updateGoalStatus(id, "completed");
				updateGoalPriority(id, 0);
			}

		} else if (action.equals("SetActive")) {
			// Reactivating restores the status only; priorities zeroed by SetInactive or
			// SetCompleted are left at 0.
			updateGoalStatus(assGoalId, "newGoal");

			for (String id : ids) {
				updateGoalStatus(id, "newGoal");

			}
		}

		return ids.size();
	}

	/**
	 * Returns the largest future SNOOZE startMillis for the parent, or -1 if there is none. The
	 * rows are sorted ascending, so the last row read wins.
	 */
	public long getLatestSnoozeStart(long parent) {
		long latestStart = -1;

		long now = System.currentTimeMillis();

		String table = "reminders";
		String[] columns = { "startMillis" };
		String selection = "parent=? AND type = 'SNOOZE' AND startMillis > ?";

		String[] selectionArgs = { Long.toString(parent), Long.toString(now) };
		String groupBy = null;
		String having = null;
		String sortOrder = "startMillis ASC";

		Cursor cursor = database.query(table, columns, selection,
				selectionArgs, groupBy, having, sortOrder);

		if (cursor != null) {
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				long startMillis = cursor.getLong(cursor
						.getColumnIndex("startMillis"));

				// The cursor advances before the comparison, so the value already read is not
				// affected.
				cursor.moveToNext();

				if (startMillis > latestStart)
					latestStart = startMillis;

			}

			cursor.close();

		}

		return latestStart;
	}

	public Cursor searchSubtasks(String query,
			SearchableActivity.TimeFilter timeFilter, String field,
			boolean showCompletedInactiveTasks) {

		String queryString = "%" + query + "%";

		String sDateRange = getDateRangeClause(timeFilter, field,
				showCompletedInactiveTasks);

		Cursor cursor = database
				.query("subtasks",
						new String[] { "_id", "title", "priority", "status",
								"date" },
						"status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? "
								+ sDateRange, new String[] { queryString },
						null, null, getTaskOrderSql(), "500");

		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	public Cursor getTasksByCategory(String category, String assGoalId,
			long activeUserId) {

		String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss",
				false);

		// The date is inlined as a literal rather than bound as an argument. Only tasks dated from
		// 2010-01-01 through today, local time, are included.
		String dateInterval = " (date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('"
				+ date + "'))";

		String selection = "category=? AND assGoalId=? AND status != 'deleted' AND status !='deleted_forever' AND status!='completed' AND status!='inactive' AND "
				+ dateInterval;

		String user = assignedUserClause(activeUserId);
		// The parentheses keep the OR-free base filter grouped before the user clause is appended.
		selection = " ( " + selection + ") " + user;

		Cursor cursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "dateGT" }, selection, new String[] {
				category, assGoalId }, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Returns the first matching note's _id, or "" if none. Status and dateGT are used only for
	 * diary entries that have a dateGT.
	 */
	public String findNoteId(String title, String body, String status,
			String category, String type, String dateGT) {
		String id = "";

		Cursor cursor = null;

		// diary entries are also matched on status and date
		if (CommonUtils.isNotEmpty(dateGT) && type != null
				&& type.equals("type_diary")) {
			cursor = database.query(
					"notes",
					new String[] { "_id" },
					"title=? AND body =? AND status =? AND category =? AND type =? AND dateGT=?",
					new String[] { title, body, status, category, type, dateGT },
					null, null, null);
		} else {
			cursor = database.query("notes", new String[] { "_id" },
					"title=? AND body =? AND category =? AND type =?",
					new String[] { title, body, category, type }, null, null,
					null);

		}

		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				id = cursor.getString(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}

		if (id == null)
			id = "";

		return id;
	}

	public void deleteCacheSharing(String shared_user_email, String assId,
			String tableType, String user_email) {
		database.delete(
				"cache_sharings",
				"assId =? AND table_type =? AND shared_user_email =? AND user_email =?",
				new String[] { assId, tableType, shared_user_email, user_email });

	}

	/**
	 * The ALTER fails with SQLException if the column already exists; false then means "not
	 * added", not necessarily an error.
	 */
	public boolean addNoteTypeColumn() {
		try {
			database.execSQL("ALTER TABLE ass_notes ADD COLUMN notetype INTEGER DEFAULT 5555");
			return true;
		} catch (SQLException e) {
		}

		return false;
	}

	/**
	 * Looks up sqlite_master by name. Any failure is logged and reported as false.
	 */
	public boolean tableExists(String table) {
		Cursor cursor;
		try {
			cursor = database
					.rawQuery(
							"Select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
							new String[] { table });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.close();
					return true;
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean subtaskExists(String title, String parentId, String status) {
		Cursor cursor = database.query(true, "subtasks",
				new String[] { "_id" }, "title=? AND parent=? AND status=? ",
				new String[] { title, parentId, status }, null, null, null,
				null);

		if (cursor != null && cursor.getCount() > 0) {

			cursor.close();
			return true;
		}

		if (cursor != null)
			cursor.close();

		return false;
	}

	/**
	 * googleID is written only when non-empty, so an empty argument keeps the stored id.
	 */
	public boolean updateGoogleAppointment(String appointment_id,
			String googleId, String title, String start, String end) {
		String add_date = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);

		ContentValues i = new ContentValues();
		if (googleId != null && googleId.length() > 0)
			i.put("googleID", CommonUtils.nullToEmpty(googleId));
		i.put("title", CommonUtils.nullToEmpty(title));
		i.put("startMillis", CommonUtils.nullToEmpty(start));
		i.put("endMillis", CommonUtils.nullToEmpty(end));
		i.put("date", add_date);

		return database.update("appointments_google", i, "appointment_id=?",
				new String[] { appointment_id }) > 0;
	}

	public Cursor getGoogleCalendars() {
		Cursor cursor = database.query(true, "google_calendars",
				new String[] { "_id", "title", "status", "date", "type",
						"color_bg", "color_fg", "googleID", "assoc_account",
						"date_last_sync" }, null, null, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	public Cursor getTasksWithGoogleIdSince(String since_time) {

		// Excludes deleted rows and the placeholder googleIDs "" and "x". The upper bound of 2500
		// makes this "changed since since_time".
		String selection = "(status =? OR status=?) AND googleID!=? AND googleID!=? AND googleID IS NOT NULL AND "
				+ " datetime (date) BETWEEN datetime(?) AND datetime('2500-01-01 00:00:00')";

		Cursor cursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "endtime", "enddate", "dateGT",
				"color", "googleID" }, selection, new String[] { "deleted",
				"deleted_forever", "", "x", since_time }, null, null, null,
				null);

		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	public Cursor getSyncRows(String table, String since_time) {
		// Rows never synced (cloudID '0', empty or NULL) are always returned, plus any row changed
		// between since_time and now.
		String sqlGetRows = "select status, cloudID from "
				+ table
				+ " WHERE cloudID = '0' OR cloudID = '' OR cloudID IS NULL OR ((datetime(date) BETWEEN datetime(?) AND datetime('now'))) ORDER BY _id";
		return database.rawQuery(sqlGetRows, new String[] { since_time });

	}

	/**
	 * MAX over no matching rows still returns one row, so the else branch that calls
	 * getMaxSortingValue never runs. A NULL maximum reads as 0, and the result is then 1.
	 */
	public int getNextSortingValue(String taskId) {
		int result = 500;

		Cursor cursor = database
				.query("tasks",
						new String[] { "MAX( sortingString) as maxSortingString" },
						"_id!=? AND status!= ? AND status!= ? AND status!= ? AND status!= ?",
						new String[] { taskId, "deleted", "deleted_forever",
								"completed", "inactive" }, null, null,
						"_id DESC");

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int intSorting = cursor.getInt(cursor
						.getColumnIndex("maxSortingString"));
				// One past the highest sortingString among the other open tasks, e.g. 700 gives
				// 701.
				result = intSorting += 1;

			} else {
				result = getMaxSortingValue(taskId) + 500;
			}
			cursor.close();
		}
		return result;
	}

	public boolean setTaskStatus(String taskId, String status) {
		String settingDate = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);

		ContentValues i = new ContentValues();
		i.put("status", status);
		i.put("date", settingDate);
		return database.update("tasks", i, "_id=?", new String[] { taskId }) > 0;
	}

	public String getTaskDateGT(String taskId) {
		// An empty id returns "" without querying.
		if (!CommonUtils.isNotEmpty(taskId))
			return "";

		String dateGT = "";

		Cursor cursor = database.query(true, "tasks",
				new String[] { "dateGT" }, "_id=?", new String[] { taskId },
				null, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				dateGT = cursor.getString(cursor.getColumnIndex("dateGT"));
			}
			cursor.close();
		}

		return CommonUtils.nullToEmpty(dateGT);
	}

	/**
	 * The userId argument is not applied. The counts are per category and goal pair, over open
	 * tasks only.
	 */
	public Cursor getTaskCountsByGoal(long userId) {

		String table = "tasks";
		String column1 = "category";
		String column2 = "assGoalId";
		String andOrInactive = "status!='inactive' AND status != 'deleted' AND status !='deleted_forever' AND status!='completed' ";

		String selectCols = "SELECT COUNT(*) as count, " + column1 + ", "
				+ column2 + " FROM " + table + " WHERE ";
		selectCols += andOrInactive;
		selectCols += " GROUP BY  " + column1 + ", " + column2;

		Cursor cursor = database.rawQuery(selectCols, null);

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	public Cursor searchTasks(String query,
			SearchableActivity.TimeFilter timeFilter, String dateField,
			boolean showCompletedInactiveTasks) {

		// Rows are ordered with newTask first, then completed, then the rest, newest dateGT first
		// within each group. At most 500 rows are returned.
		String queryString = "%" + query + "%";

		String sDateRange = buildDateRangeClause(timeFilter, dateField,
				showCompletedInactiveTasks);

		Cursor cursor = database
				.query("tasks",
						new String[] { "_id", "title", "body", "priority",
								"status", "date", "category", "tasktype" },
						"status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? "
								+ sDateRange,
						new String[] { queryString }, null, null,
						"CASE WHEN status = 'newTask' THEN 1 WHEN status = 'completed' THEN 2 ELSE 3 END, dateGT DESC ",
						"500");

		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	public Cursor getActiveTasksByCategory(String category, String assGoalId,
			long activeUserId) {

		String selection = " ( category=? AND assGoalId=? AND status!='inactive' AND status != 'deleted' AND status !='deleted_forever' AND status!='completed') ";

		String user = assignedUserClause(activeUserId);
		selection += user;

		Cursor cursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "dateGT" }, selection, new String[] {
				category, assGoalId }, null, null, null, null);

		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	/**
	 * The category argument is not used in the match.
	 */
	public String findAssNoteId(String title, String body, String category,
			String type) {

		String id = "";

		Cursor cursor = database.query(true, "ass_notes",
				new String[] { "_id" }, "title=? AND body=? AND type=?",
				new String[] { title, body, type }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				id = cursor.getString(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}

		if (id == null)
			id = "";

		return id;
	}

	public String findTaskEventId(String assRowId, String type, String parent,
			String dateGT, String endDate, String status) {

		String id = "";

		String selection = "ass_rowid=? AND type=? AND parent=? AND dateGT = ? AND enddate=? AND status=?";

		String[] projection = new String[] { "_id" };

		Cursor cursor = database.query(true, "taskevents", projection,
				selection, new String[] { assRowId, type, parent, dateGT,
						endDate, status }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				id = cursor.getString(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}

		if (id == null)
			id = "";

		return id;
	}

	/**
	 * No column type is given, so the new column has no declared affinity. False means the ALTER
	 * failed, for example because the column already exists.
	 */
	public boolean addReminderIdColumn() {
		try {
			database.execSQL("ALTER TABLE reminders ADD COLUMN reminderID_CP");
			return true;
		} catch (SQLException e) {
		}

		return false;
	}

	public boolean hasTaskWithGoogleId(String googleId) {
		boolean bFound = false;
		Cursor cursor = database.query("tasks", new String[] { "_id",
				"googleID" }, "googleID=?", new String[] { googleId }, null,
				null, "_id DESC");

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				bFound = true;
			}
			cursor.close();
		}
		return bFound;
	}

	/**
	 * Reads the column names of a LIMIT 1 query. This also works on an empty table, because the
	 * cursor still carries the column names.
	 */
	public boolean columnExists(String TABLE_NAME, String COLUMN_NAME) {
		try {
			Cursor c = database.rawQuery("SELECT * FROM " + TABLE_NAME
					+ " LIMIT 1", null);
			// Stays 0 if the cursor is null, which then reports the column as present.
			int i = 0;
			if (c != null) {
				i = c.getColumnIndex(COLUMN_NAME);
				c.close();
			}

			if (i != -1) {
				return true;
			}
			return false;
		} catch (SQLException e) {
			return false;
		}
	}

	public boolean isDeletedInstance(String parent, String startMillis,
			String endMillis) {
		Cursor cursor = database.query(true,
				"deleted_instances_calendar_provider", new String[] { "_id" },
				"parent=? AND startMillis=? AND endMillis=?", new String[] {
						parent, startMillis, endMillis }, null, null, null,
				null);

		if (cursor != null && cursor.getCount() > 0) {

			cursor.close();
			return true;
		}

		if (cursor != null)
			cursor.close();

		return false;
	}

	/**
	 * Grouping by assoc_calendar yields each calendar value once.
	 */
	public Cursor getAppointmentCalendars() {
		Cursor cursor = database.query(true, "appointments",
				new String[] { "assoc_calendar" }, null, null,
				"assoc_calendar", null, null, null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Matches tasks with the given status that repeat on at least one weekday. The flags are
	 * stored as the text 'true'.
	 */
	public Cursor getRoutineTasks(String status) {

		String selection = "status=?";

		selection += " AND (";

		selection += "isRoutineMo = 'true' OR ";
		selection += "isRoutineTu = 'true' OR ";
		selection += "isRoutineWe = 'true' OR ";
		selection += "isRoutineTh = 'true' OR ";
		selection += "isRoutineFr = 'true' OR ";
		selection += "isRoutineSa = 'true' OR ";
		selection += "isRoutineSu = 'true'";

		selection += ")";

		Cursor cursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "dateGT", "dateCompleted",
				"isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh",
				"isRoutineFr", "isRoutineSa", "isRoutineSu", "repeatXdays" },

		selection, new String[] { status }, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	public Cursor getUnsyncedRows(String tbl, String since_time) {
		// Unlike getSyncRows, an empty cloudID is not treated as unsynced here. Deleted rows are
		// returned only when they were never synced.
		String sqlGetRows = "select * from "
				+ tbl
				+ " WHERE cloudID = '0' OR cloudID IS NULL OR ((status IS NULL OR (status != 'deleted' AND status != 'deleted_forever')) AND (datetime(date) BETWEEN datetime(?) AND datetime('now') ) ) ORDER BY _id";
		return database.rawQuery(sqlGetRows, new String[] { since_time });
	}

	// Places the task just above the current top-priority tasks, else just
	// after the running tasks, else next to the lowest sorting value.
	public int getNextPrioritySorting(String taskId) {
		String nowString = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", false);
		int result = 4;
		boolean bDone = false;

		Cursor cursor = database
				.query("tasks",
						new String[] { "MIN( sortingString) as minSortingString" },
						"priority= ? AND _id!=? AND status!=? AND status!=? AND status!=? AND status!=? AND date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('"
								+ nowString + "')",
						new String[] { Integer.toString(3), taskId,
								"completed", "deleted", "deleted_forever",
								"inactive" }, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				bDone = true;
				cursor.moveToFirst();
				int intSorting = cursor.getInt(cursor
						.getColumnIndex("minSortingString"));
				result = intSorting -= 1;
			}
			cursor.close();
		}

		// An aggregate query always yields one row, so getCount() is 1 even when nothing matched,
		// and bDone is set by the first step. MIN over no rows is NULL, getInt reads that as 0,
		// and the result is -1.
		if (!bDone) {
			cursor = database
					.query("tasks",
							new String[] { "MAX( sortingString) as maxSortingString" },
							"_id!=? AND (status= ? OR status= ? OR status= ? OR status= ? )",
							new String[] { taskId, "Now", "TimerReset",
									"TimerStarted", "TimerStopped" }, null,
							null, "_id DESC");

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					bDone = true;
					cursor.moveToFirst();
					int intSorting = cursor.getInt(cursor
							.getColumnIndex("maxSortingString"));
					result = intSorting += 1;

				}
				cursor.close();
			}
		}

		// Last step: one above the lowest sortingString among all other tasks, e.g. 40 gives 41.
		// If the table holds no other task, the result stays at 4.
		if (!bDone) {
			cursor = database.query("tasks",
					new String[] { "MIN( sortingString) as minSortingString" },
					"_id!=?", new String[] { taskId }, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getInt(cursor
							.getColumnIndex("minSortingString"));
					result += 1;

				}
				cursor.close();
			}
		}

		return result;
	}

	public boolean setTaskTitle(String taskId, String newText) {
		String settingDate = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", true);
		ContentValues i = new ContentValues();
		i.put("title", newText);
		i.put("date", settingDate);
		return database.update("tasks", i, "_id=?", new String[] { taskId }) > 0;
	}

	public String getTaskDate(String taskId) {

		Cursor cursor = database.query(true, "tasks",
				new String[] { "date" }, "_id=?", new String[] { taskId },
				null, null, null, null);

		String date = "";
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				date = cursor.getString(cursor.getColumnIndex("date"));
			}
			cursor.close();
		}

		return CommonUtils.nullToEmpty(date);
	}



    // Members the callers use that no piece defined, written on the tables DatabaseHelper creates.

    private boolean rowExists(String table, String where, String[] args) {
        Cursor c = database.query(table, new String[]{"_id"}, where, args, null, null, null);
        boolean exists = c != null && c.getCount() > 0;
        if (c != null) {
            c.close();
        }
        return exists;
    }

    // The first row's value of one column, "" when no row matches or the value is null.
    private String firstValue(String table, String column, String where, String[] args, String orderBy) {
        Cursor c = database.query(table, new String[]{column}, where, args, null, null, orderBy);
        String value = null;
        if (c != null) {
            if (c.moveToFirst()) {
                value = c.getString(0);
            }
            c.close();
        }
        return CommonUtils.nullToEmpty(value);
    }

    public boolean goalExists(String title, String status, String category, String rank, String parent) {
        return findGoalId(title, category, rank, status, parent) != -1;
    }

    public boolean goalSpanExists(String dateGT, String endDate, String status, String parent) {
        return rowExists("goal_spans", "dateGT=? AND enddate=? AND status=? AND parent=?",
                new String[]{dateGT, endDate, status, parent});
    }

    public boolean sparetimeExists(String title, String type) {
        return !getSparetimeIdByTitle(title, type).isEmpty();
    }

    public boolean stickerExists(String parent, String type) {
        return rowExists("stickers", "parent=? AND type=?", new String[]{parent, type});
    }

    public boolean infoExists(String entryID, String languageID, String parentID, String category) {
        return rowExists("info", "entryID=? AND languageID=? AND parentid=? AND category=?",
                new String[]{entryID, languageID, parentID, category});
    }

    public boolean subtaskExistsWithStatus(String title, String parent, String status) {
        return subtaskExists(title, parent, status);
    }

    public boolean bulletEntryExists(String entryID, String languageID, String parentBulletId) {
        return rowExists("bulletentries", "entryID=? AND languageID=? AND parentbulletid=?",
                new String[]{entryID, languageID, parentBulletId});
    }

    public boolean progressReportExists(String parent, String parentType, String type, String actionType,
                                        String actionInterval) {
        return rowExists("progress_reports",
                "parent=? AND parent_type=? AND type=? AND action_type=? AND action_interval=?",
                new String[]{parent, parentType, type, actionType, actionInterval});
    }

    public boolean googleCalendarAccountExists(String accountName) {
        return rowExists("google_calendars_accounts", "title=?", new String[]{accountName});
    }

    public Cursor getGoogleCalendarsForAccount(String account) {
        Cursor cursor = database.query("google_calendars", new String[]{"_id", "googleID", "title", "status",
                "color_bg", "color_fg", "assoc_account", "date_last_sync"}, "assoc_account=?",
                new String[]{account}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    // Writes the item's values onto the row with its rowId; returns false when no row has that id.
    public boolean updateProgressItem(ProgressItem item) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("title", CommonUtils.nullToEmpty(item.text));
        cv.put("type", item.type);
        cv.put("date", date);
        cv.put("parent", item.key);
        cv.put("success", item.checked);
        cv.put("action_number", item.value);
        cv.put("percent", item.percent);
        cv.put("status", item.state);
        cv.put("dateGT", item.dateText);
        return database.update("progress_items", cv, "_id=?", new String[]{item.rowId}) > 0;
    }

    // Open tasks dated today or later, for the user and for unassigned tasks.
    public Cursor getUpcomingTasks(long assignedUserId) {
        String today = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
        Cursor c = database.query("tasks", new String[]{"_id", "dateGT", "sortingString"},
                " ( status!=? AND status!=? AND status!=? AND status!=? AND date(dateGT, 'localtime') >= date(?) ) "
                        + assignedUserClause(assignedUserId),
                new String[]{"completed", "deleted", "deleted_forever", "inactive", today}, null, null,
                "dateGT ASC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    // Largest sortingString among the other open tasks on the same day, or Integer.MIN_VALUE if none.
    public int getSortingOnDay(String dateGT, String taskID) {
        int pos = Integer.MIN_VALUE;
        Cursor c = database.query("tasks", new String[]{"sortingString"},
                "_id!=? AND status!=? AND status!=? AND status!=? AND status!=? AND sortingString IS NOT NULL"
                        + " AND date(dateGT, 'localtime') = date(?, 'localtime')",
                new String[]{taskID, "completed", "deleted", "deleted_forever", "inactive", dateGT}, null, null,
                "sortingString DESC");
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                pos = c.getInt(c.getColumnIndex("sortingString"));
            }
            c.close();
        }
        return pos;
    }

    public boolean addPurchaseDateColumn() {
        try {
            database.execSQL("ALTER TABLE purchases ADD COLUMN date");
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    // Inactive tasks of one category and goal.
    public Cursor getInactiveTasks(String category, String assGoalId, long activeUserId) {
        String selection = " ( category=? AND assGoalId=? AND status='inactive' ) " + assignedUserClause(activeUserId);
        Cursor cursor = database.query(true, "tasks", new String[]{"_id", "title", "status", "body", "priority",
                "date", "category", "tasktype", "starttime", "dateGT"}, selection,
                new String[]{category, assGoalId}, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    // Goals by their goaltype, e.g. the "draft1" goals of the goal finder.
    public Cursor fetchGoalsByCategory(String goalType) {
        Cursor c = database.query("goals", new String[]{"_id", "title", "category", "status", "rank", "parent"},
                "goaltype=? AND status!=? AND status!=?", new String[]{goalType, "deleted", "deleted_forever"},
                null, null, "_id ASC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    // The list shows high priority first: priority 3 is row group 1, 2 is group 2, 1 is group 3.
    public int getTaskRowGroup(String taskId) {
        int priority = getTaskPriority(taskId);
        if (priority >= 3) {
            return 1;
        } else if (priority == 2) {
            return 2;
        }
        return 3;
    }

    // 1 for a task, one more for each subtask level above it.
    public String getSubTaskLevel(String id) {
        int level = 1;
        String parent = getSubtaskParent(id);
        while (CommonUtils.isNotEmpty(parent) && level < 12) {
            level++;
            parent = getSubtaskParent(parent);
        }
        return Integer.toString(level);
    }

    // One day after the task's date, or tomorrow when the task's date has passed.
    public String getPostponeDate(String taskId) {
        String format = "yyyy-MM-dd HH:mm:ss";
        String now = CommonUtils.currentDateFormatted(format, true);
        String dateGT = getTaskDateGT(taskId);
        if (dateGT.length() != 19 || !CommonUtils.isDateOnOrAfter(dateGT, format, true)) {
            dateGT = now;
        }
        return CommonUtils.addDaysToDate(1, dateGT, format);
    }

    public String getSortingString(String taskId) {
        return firstValue("tasks", "sortingString", "_id=?", new String[]{taskId}, null);
    }

    public String getTitleForSorting(String sorting) {
        return firstValue("tasks", "title", "sortingString=?", new String[]{sorting}, "_id DESC");
    }

    public Cursor getTasksBySorting(int sorting) {
        Cursor c = database.query("tasks", new String[]{"_id", "status", "sortingString"}, "sortingString=?",
                new String[]{Integer.toString(sorting)}, null, null, "_id ASC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public Cursor getTasksByStatus(String status) {
        Cursor c = database.query("tasks", new String[]{"_id", "title", "status", "date", "dateGT", "dateCompleted",
                "date_completed", "repeatXdays", "isRoutineMo", "isRoutineTu", "isRoutineWe", "isRoutineTh",
                "isRoutineFr", "isRoutineSa", "isRoutineSu"}, "status=?", new String[]{status}, null, null, "_id ASC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    // The action of the first live progress report kept on the task, "" when it has none.
    public String getCheckBoxAction(String taskId) {
        return firstValue("progress_reports", "action",
                "parent=? AND parent_type=? AND (status IS NULL OR (status!='deleted' AND status!='deleted_forever'))",
                new String[]{taskId, "tasks"}, "_id ASC");
    }

    // Each verify* adds the columns the code reads that an older table lacks; true when all are there.
    public boolean verifyTaskColumns() {
        upgradeTaskTable();
        return columnExists("tasks", "assigned_user_id") && columnExists("tasks", "assigned_user_name")
                && columnExists("tasks", "dateCompleted") && columnExists("tasks", "googleAccount")
                && columnExists("tasks", "google_tasklist_ID") && columnExists("tasks", "isShared");
    }

    public boolean verifyNoteColumns() {
        upgradeNoteTable();
        return columnExists("ass_notes", "notetype") && columnExists("ass_notes", "gDriveID")
                && columnExists("notes", "isShared");
    }

    public boolean verifyGoalColumns() {
        upgradeGoalTable();
        return columnExists("goals", "sortingString") && columnExists("goals", "percent_complete")
                && columnExists("goals", "isShared");
    }

    public boolean verifyReminderColumns() {
        upgradeReminderTable();
        return columnExists("reminders", "reminderID_CP") && columnExists("reminders", "remindertype")
                && columnExists("reminders", "startMillis");
    }

    public long insertLocation(String title, String body, String parent, String type, String latitude,
                               String longitude) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("body", body);
        values.put("parent", parent);
        values.put("type", type);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("status", "new");
        values.put("date", date);
        return database.insert("ass_location", null, values);
    }

    public Cursor getLanguageByIsoCode(String isoCode) {
        Cursor c = database.query("languages", new String[]{"_id", "languageID", "isoCode", "title"}, "isoCode=?",
                new String[]{isoCode}, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    // The live reminders, whose reminderID holds the request code of their alarm.
    public Cursor getReminderRows() {
        Cursor c = database.query("reminders", new String[]{"_id", "reminderID", "parent", "type", "startMillis"},
                "status IS NULL OR (status!=? AND status!=?)", new String[]{"deleted", "deleted_forever"},
                null, null, "_id ASC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public boolean setReminderRequestCode(String rowId, int requestCode) {
        ContentValues cv = new ContentValues();
        cv.put("reminderID", Integer.toString(requestCode));
        return database.update("reminders", cv, "_id=?", new String[]{rowId}) > 0;
    }

    // True when a live reminder has no request code yet.
    public boolean needsReminderIdReset() {
        return rowExists("reminders",
                "(reminderID IS NULL OR reminderID='') AND (status IS NULL OR (status!=? AND status!=?))",
                new String[]{"deleted", "deleted_forever"});
    }

    public String getTaskTimerTime(String taskId) {
        return firstValue("tasks", "timerTime", "_id=?", new String[]{taskId}, null);
    }

    public boolean setTaskDateCompleted(String taskId, String dateCompleted) {
        return updateColumnStamped("tasks", taskId, "dateCompleted", dateCompleted);
    }

    // Sets one column of the row with this _id and stamps its date with now.
    private boolean updateColumnStamped(String table, String id, String column, String value) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        cv.put("date", date);
        return database.update(table, cv, "_id=?", new String[]{id}) > 0;
    }

    // A goal shows its subgoals when it has open ones.
    public boolean isGoalExpanded(String goalId) {
        return rowExists("goals", "parent=? AND status=?", new String[]{goalId, "newGoal"});
    }

    public boolean isGoalHighPriority(String goalId) {
        return rowExists("goals", "_id=? AND priority=?", new String[]{goalId, "3"});
    }

    public boolean isGoalStatusSet(String goalId) {
        return rowExists("goals", "_id=? AND status IS NOT NULL AND status!=''", new String[]{goalId});
    }

    public boolean markAppointmentEdited(String id) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues cv = new ContentValues();
        cv.put("date", date);
        return database.update("appointments", cv, "_id=?", new String[]{id}) > 0;
    }

    public Cursor getDiaryNotes() {
        Cursor mCursor = database.query("notes", new String[]{"_id", "title", "dateGT", "date", "status", "body",
                "type"}, "type=?", new String[]{"type_diary"}, null, null, "_id DESC");
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor getTodayTasks(String orderBy, int filterOption, long assignedUserId) {
        return queryTasks(orderBy, "tasksonlyToday", false, "", null, false, "", filterOption, false,
                assignedUserId);
    }

    // Postponed tasks, highest priority first, that can fill up today's list.
    public Cursor fetchPopulateCandidates(long assignedUserId) {
        return queryTasks("Priority", "Postponed", false, "", null, false, "", -1, false, assignedUserId);
    }

    public boolean saveAssNote(String cloudId, String title, String body, String path, String gDriveId, String type,
                               String parent, String location, String noteType, String status, String dataDate) {
        String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("cloudID", cloudId);
        values.put("title", title);
        values.put("body", body);
        values.put("path", path);
        values.put("gDriveID", gDriveId);
        values.put("type", type);
        values.put("parent", parent);
        values.put("location", location);
        values.put("notetype", noteType);
        values.put("status", status);
        values.put("date", dataDate);
        values.put("last_cloud_sync_date", localSyncDate);
        if (cloudIdExists("ass_notes", cloudId)) {
            return database.update("ass_notes", values, "cloudID=?", new String[]{cloudId}) > 0;
        }
        return database.insert("ass_notes", null, values) > 0;
    }

    public boolean saveAssignedTime(String cloudId, String goalID, String startTime, String endTime, String type,
                                    String status, String dataDate) {
        String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("cloudID", cloudId);
        values.put("goalID", goalID);
        values.put("starttime", startTime);
        values.put("endtime", endTime);
        values.put("type", type);
        values.put("status", status);
        values.put("date", dataDate);
        values.put("last_cloud_sync_date", localSyncDate);
        if (cloudIdExists("assignedtime", cloudId)) {
            return database.update("assignedtime", values, "cloudID=?", new String[]{cloudId}) > 0;
        } else if (assignedTimeExists(goalID, startTime, type, status)) {
            return database.update("assignedtime", values, "goalID=? AND type=? AND starttime=? AND status=?",
                    new String[]{goalID, type, startTime, status}) > 0;
        }
        return database.insert("assignedtime", null, values) > 0;
    }

    public boolean saveReminder(String cloudId, String reminder, String reminderID, String type, String action,
                                String startMillis, String status, String reminderType, String parent,
                                String dataDate) {
        String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("cloudID", cloudId);
        values.put("reminder", reminder);
        values.put("reminderID", reminderID);
        values.put("type", type);
        values.put("action", action);
        values.put("startMillis", startMillis);
        values.put("status", status);
        values.put("remindertype", reminderType);
        values.put("parent", parent);
        values.put("date", dataDate);
        values.put("last_cloud_sync_date", localSyncDate);
        if (cloudIdExists("reminders", cloudId)) {
            return database.update("reminders", values, "cloudID=?", new String[]{cloudId}) > 0;
        } else if (reminderExists(type, action, startMillis, parent, reminderType)) {
            return database.update("reminders", values,
                    "type=? AND action=? AND startMillis=? AND parent=? AND remindertype=?",
                    new String[]{type, action, startMillis, parent, reminderType}) > 0;
        }
        return database.insert("reminders", null, values) > 0;
    }

    public boolean saveTaskEvent(String cloudId, String dateGT, String endDate, String status, String type,
                                 String parent, String assRowId, String dataDate) {
        String localSyncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("cloudID", cloudId);
        values.put("dateGT", dateGT);
        values.put("enddate", endDate);
        values.put("status", status);
        values.put("type", type);
        values.put("parent", parent);
        values.put("ass_rowid", assRowId);
        values.put("date", dataDate);
        values.put("last_cloud_sync_date", localSyncDate);
        if (cloudIdExists("taskevents", cloudId)) {
            return database.update("taskevents", values, "cloudID=?", new String[]{cloudId}) > 0;
        } else if (taskEventExists(assRowId, type, parent, dateGT, endDate, status)) {
            return database.update("taskevents", values,
                    "ass_rowid=? AND type=? AND parent=? AND dateGT=? AND enddate=? AND status=?",
                    new String[]{assRowId, type, parent, dateGT, endDate, status}) > 0;
        }
        return database.insert("taskevents", null, values) > 0;
    }

    public Cursor searchContacts(String search, SearchableActivity.TimeFilter timeFilter, String dateColumn,
                                 boolean weekStartsSunday) {
        return searchTitles("ass_contacts", search, timeFilter, dateColumn, weekStartsSunday);
    }

    public Cursor searchLocations(String search, SearchableActivity.TimeFilter timeFilter, String dateColumn,
                                  boolean weekStartsSunday) {
        return searchTitles("ass_location", search, timeFilter, dateColumn, weekStartsSunday);
    }

    // Live rows of the table whose title holds the search text (searchAttachments does so for attachments).
    private Cursor searchTitles(String table, String search, SearchableActivity.TimeFilter timeFilter,
                                String dateColumn, boolean weekStartsSunday) {
        String dateFilter = getDateRangeClause(timeFilter, dateColumn, weekStartsSunday);
        Cursor cursor = database.query(table, new String[]{"_id", "title", "parent", "type", "date"},
                "status!= 'deleted_forever' AND status!= 'deleted' AND title LIKE ? " + dateFilter,
                new String[]{"%" + search + "%"}, null, null, getTaskOrderSql(), "500");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public boolean updateAttachmentDriveId(String id, String driveId) {
        return updateColumnStamped("ass_attachments", id, "gDriveID", driveId);
    }

    // Drawings are kept as notes of their item.
    public boolean updateDrawingDriveId(String id, String driveId) {
        return updateColumnStamped("ass_notes", id, "gDriveID", driveId);
    }

    public boolean updateRepeatsCount(String id, String repeatsCount) {
        return updateColumnStamped("appointments", id, "repeats_count", repeatsCount);
    }

    public boolean insertBullet(String title, String entryID, String languageID, String body, String parentID,
                                String dateGT, String style) {
        String now = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("entryID", entryID);
        values.put("languageID", languageID);
        values.put("body", body);
        values.put("parentid", parentID);
        values.put("style", style);
        values.put("dateGT", dateGT);
        values.put("date", now);
        if (rowExists("bullets", "entryID=? AND languageID=? AND parentid=?",
                new String[]{entryID, languageID, parentID})) {
            return database.update("bullets", values, "entryID=? AND languageID=? AND parentid=?",
                    new String[]{entryID, languageID, parentID}) > 0;
        }
        return database.insert("bullets", null, values) > 0;
    }

    public Cursor fetchContactRows(String parent, String type) {
        Cursor c = database.query("ass_contacts", new String[]{"_id", "title", "contact_id", "path",
                "email_address", "date"},
                "parent=? AND type=? AND (status IS NULL OR (status!='deleted' AND status!='deleted_forever'))",
                new String[]{parent, type}, null, null, "date DESC");
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    // A contact picked from the address book, once per item.
    public long saveContact(String contactId, String lookupKey, String displayName, String email, String address,
                            String parent, String type, String accountName) {
        if (assContactExists(contactId, parent, type)) {
            return -1;
        }
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("path", lookupKey);
        values.put("title", nullToEmpty(displayName));
        values.put("email_address", nullToEmpty(email));
        values.put("location", address);
        values.put("parent", parent);
        values.put("type", type);
        values.put("account_name_for_calendar_provider", accountName);
        values.put("status", "new");
        values.put("date", date);
        return database.insert("ass_contacts", null, values);
    }

    // Start-up schema upgrades. Each adds to an older database the tables and columns the code
    // reads; on a new install they are all there already, so a repeated call changes nothing.
    public void upgradeTaskTable() {
        if (!columnExists("tasks", "assigned_user_id")) addTaskAssignedUserColumn();
        if (!columnExists("tasks", "assigned_user_name")) addTasksAssignedUserColumn();
        if (!columnExists("subtasks", "assigned_user_id")) addSubtaskAssignedUserColumn();
        if (!columnExists("subtasks", "assigned_user_name")) addSubtasksAssignedUserColumn();
        if (!columnExists("tasks", "dateCompleted")) addDateCompletedColumn();
        if (!columnExists("tasks", "googleAccount")) addGoogleAccountColumns();
        if (!columnExists("tasks", "google_tasklist_ID")) addGoogleTasklistColumns();
        if (!columnExists("tasks", "isShared")) addIsSharedColumn("tasks");
        if (!columnExists("subtasks", "isShared")) addIsSharedColumn("subtasks");
    }

    public void upgradeGoalTable() {
        if (!columnExists("goals", "sortingString")) addGoalSortingColumn();
        if (!columnExists("goals", "percent_complete")) addGoalsPercentCompleteColumn();
        if (!columnExists("goals", "isShared")) addIsSharedColumn("goals");
        if (!columnExists("goal_spans", "isShared")) addIsSharedColumn("goal_spans");
    }

    public void upgradeNoteTable() {
        if (!columnExists("notes", "isShared")) addIsSharedColumn("notes");
        if (!columnExists("ass_notes", "notetype")) addNoteTypeColumn();
        if (!columnExists("ass_notes", "gDriveID")) addNoteDriveIdColumn();
        if (!columnExists("ass_notes", "isShared")) addIsSharedColumn("ass_notes");
    }

    public void upgradeContactTable() {
        if (!columnExists("ass_contacts", "isShared")) addIsSharedColumn("ass_contacts");
        if (!columnExists("ass_location", "isShared")) addIsSharedColumn("ass_location");
        if (!columnExists("ass_location", "account_name_for_calendar_provider")) addAccountNameColumn("ass_location");
    }

    public void upgradeCategoryTable() {
        if (!columnExists("categories", "sortingString")) addCategorySortingColumn();
        if (!columnExists("categories", "hasFocus")) addHasFocusColumn();
        if (!columnExists("categories", "isShared")) addIsSharedColumn("categories");
    }

    // Attachments and assigned times.
    public void upgradeExpenseTable() {
        if (!columnExists("ass_attachments", "gDriveID")) addAttachmentDriveIdColumn();
        if (!columnExists("ass_attachments", "isShared")) addIsSharedColumn("ass_attachments");
        if (!columnExists("ass_attachments", "account_name_for_calendar_provider")) addAccountNameColumn("ass_attachments");
        if (!columnExists("assignedtime", "isShared")) addIsSharedColumn("assignedtime");
    }

    public void upgradeAppointmentTable() {
        if (!columnExists("appointments", "assoc_calendar")) addAssocCalendarColumnIfMissing();
        if (!columnExists("appointments", "color_fg")) addColorFgColumn();
        if (!columnExists("appointments", "repeats_count")) addRepeatsCountColumn();
        if (!columnExists("appointments", "interval")) addIntervalColumn();
        if (!columnExists("appointments", "assTaskId")) addAssignedTaskIdColumn();
        ensureAppointmentSyncColumns();
    }

    // Returns whether the purchases table is there.
    public boolean upgradePurchaseTable() {
        if (!tableExists("purchases")) {
            database.execSQL(DatabaseHelper.CREATE_TABLE_PURCHASES);
        }
        if (!columnExists("purchases", "cloudID")) addCloudIdColumn("purchases");
        if (!columnExists("purchases", "date")) addPurchaseDateColumn();
        return tableExists("purchases");
    }

    public void upgradeReminderTable() {
        if (!columnExists("reminders", "reminderID_CP")) addReminderIdColumn();
        if (!columnExists("reminders", "remindertype")) addReminderTypeColumn();
        if (!columnExists("reminders", "startMillis")) addRemindersStartMillisColumn();
        if (!columnExists("reminders", "account_name_for_calendar_provider")) addAccountNameColumn("reminders");
        createReminderDuplFixerTable();
    }

    public void upgradeRepeatingTable() {
        database.execSQL(DatabaseHelper.CREATE_TABLE_DELETED_INSTANCES_CALENDAR_PROVIDER);
        if (!columnExists("repeating_appointments", "cloudID")) addCloudIdColumn("repeating_appointments");
    }

    public void upgradeSettingsTable() {
        if (!columnExists("config", "loginPassword")) addLoginPasswordColumn();
        database.execSQL(DatabaseHelper.CREATE_TABLE_APPWIDGETS);
    }

    public void upgradePackageTable() {
        createStickersTable();
        createProgressTables();
    }

    public void upgradeSyncTable() {
        ensureStatusColumns();
        ensureSyncColumns();
        ensureSyncDateAndStatusColumns();
        ensureCloudIdColumns();
        upgradeCloudColumns();
        createSharingTables();
    }

    public void updateSchema() {
        initTables();
        createIndexes();
    }

    public void upgradeHistoryTable() {
        database.execSQL(DatabaseHelper.CREATE_BACKUP);
        checkSharingsLogOrRepair();
    }

    public void upgradeTimerTable() {
        database.execSQL(DatabaseHelper.CREATE_TABLE_TIMERALARMS);
    }

    public void createExtraTables() {
        DatabaseHelper.createStickersTable(database);
        DatabaseHelper.createProgressTables(database);
        DatabaseHelper.createSharingTables(database);
        createReminderDuplFixerTable();
    }

    public void setUpNotificationTable() {
        database.execSQL(DatabaseHelper.CREATE_TABLE_REMINDERS);
        createReminderDuplFixerTable();
    }

    // Gives every task that has no sorting value one at the end of the list, highest priority first.
    public void initSortOrder() {
        Cursor c = database.query("tasks", new String[]{"_id"}, "sortingString IS NULL OR sortingString=''",
                null, null, null, "priority DESC, dateGT ASC, _id ASC");
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String id = c.getString(c.getColumnIndex("_id"));
                updateSortingString(id, getNextSortingValue(id));
                c.moveToNext();
            }
            c.close();
        }
    }

    // Creates missing tables and, when the config row is missing, the default rows a new
    // database gets, so the screens find them.
    public void createDefaults() {
        initTables();
        if (!rowExists("config", null, null)) {
            DatabaseHelper.insertInitialData(database);
        }
    }

    // The seeded English suggestions and bullets make way for those the data service loads in
    // the device's language.
    public void localizeDefaultEntries() {
        String[] args = new String[]{"init", "eng"};
        database.delete("suggestions", "body=? AND languageID=?", args);
        database.delete("bullets", "body=? AND languageID=?", args);
        database.delete("bulletentries", "body=? AND languageID=?", args);
    }

		/**
		 * Holds the schema as CREATE statements. The open helper uses the file name data at schema
		 * version 3.
		 */
    /**
     * Builds the schema on first creation and seeds it with default rows; onOpen runs on every
     * open, so whatever it calls must tolerate tables that already exist.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

			private static final String CREATE_BACKUP =
					"CREATE TABLE IF NOT EXISTS backups (" +
					"_id integer primary key autoincrement, " +
					"title text, " +
					"path text, " +
					"status text, " +
					"location text, " +
					"dateGT text, " +
					"date text);";

			// Goals and Projects
			private static final String CREATE_TABLE_GOALS =
					"CREATE TABLE IF NOT EXISTS goals (_id integer primary key autoincrement, " +
					"title text not null, body text, priority integer, " +
					"category text, status text, sortingString integer DEFAULT 5555, " +
					"goaltype text, deadline text, percent_complete text, points text, rank text, " +
					"parent integer, isShared integer DEFAULT 0, dateGT text, cloudID text, " +
					"last_cloud_sync_date text, cloud_sync_status text, date text);";

			private static final String CREATE_TABLE_GOAL_SPANS =
					"CREATE TABLE IF NOT EXISTS goal_spans " +
					"(_id integer primary key autoincrement, " +
					"dateGT text, " +
					"enddate integer, " +
					"parent text, " +
					"status text, " +
					"isShared integer DEFAULT 0, " +
					"cloudID text, " +
					"last_cloud_sync_date text, " +
					"cloud_sync_status text, " +
					"date text);";

			private static final String CREATE_TABLE_GOAL_PARENTS_APP_CP =
					"CREATE TABLE IF NOT EXISTS goal_parents_app_cp " +
					"(_id integer primary key autoincrement, " +
					"appointment_id text, " +
					"assGoalId integer, " +
					"cloudID text, " +
					"last_cloud_sync_date text, " +
					"cloud_sync_status text, " +
					"status text, " +
					"date text);";

			// Spare Time
			private static final String CREATE_TABLE_SPARETIME =
					"CREATE TABLE IF NOT EXISTS sparetime (_id integer primary key autoincrement, " +
					"title text not null, body text, priority integer, " +
					"category text, type text, status text, rank text, parent integer, " +
					"dateGT text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, " +
					"date text not null);";

			// Notes
			private static final String CREATE_TABLE_NOTES =
					"CREATE TABLE IF NOT EXISTS notes(_id integer primary key autoincrement, " +
					"title text not null, body text, priority integer, category text, " +
					"isShared integer DEFAULT 0, type text, status text, parent integer, " +
					"dateGT text, cloudID text, last_cloud_sync_date text, " +
					"cloud_sync_status text, date text not null);";

			/**
			 * loginEmail has no declared type, which SQLite accepts. The column then takes values
			 * of any type.
			 */
			private static final String CREATE_TABLE_CONFIG =
					"CREATE TABLE IF NOT EXISTS config (_id integer primary key autoincrement, " +
					"user_id integer, " +
					"loginEmail, dateLastMyDayStarted text," +
					"dateLastMyDayEnded text," +
					"LastActivityStartMyDay text," +
					"NumberOfStarts integer," +
					"DateLastTasklistUpdate text," +
					"GoalFinderDateLastStarted text," +
					"myProjectsDateLastStarted text," +
					"mySpareTimeDateLastStarted text," +
					"BulletsDateLastStarted text," +
					"ConceptsDateLastStarted text," +
					"myFocusDateLastStarted text," +
					"lastPickerchosen text,"+
					"lastCleanupAlertShown text,"+
					"lastStartMyDayReminderSet text,"+
					"lastCalendarDate text,"+
					"lastGoogleCalendarSync text,"+
					"lastGoogleTaskSync text,"+
					"NrOfCurrTasksDisplayed text,"+
					"ReminderTimeForStartMyDay text,"+
					"showUserGuide1 text,"+
					"showUserGuide2 text,"+
					"showUserGuide3 text,"+
					"showUserGuide4 text,"+
					"showUserGuide5 text,"+
					"showUserGuide6 text,"+
					"showUserGuide7 text,"+
					"showUserGuide8 text,"+
					"startWeekWith text,"+
					"lastDateUserGuide1 text,"+
					"buyLink1 text,"+
					"buyLink2 text,"+
					"date text,"+
					"DataInitNaiveState text, " +
					"loginPassword text);";

			private static final String CREATE_TABLE_CONCEPTS =
					"CREATE TABLE IF NOT EXISTS concepts (_id integer primary key autoincrement, " +
					"title text not null, body text, entryID text, parentid text, status text, " +
					"style text, languageID text, dateGT text, date text not null);";

			// Bullets
			private static final String CREATE_TABLE_BULLETS =
					"CREATE TABLE IF NOT EXISTS bullets (_id integer primary key autoincrement, " +
					"title text, body text, entryID text, " + "languageID text, parentid text, " +
					"style text, dateGT text, date text not null);";

			private static final String CREATE_TABLE_BULLETENTRIES =
					"CREATE TABLE IF NOT EXISTS bulletentries (_id integer primary key autoincrement, " +
					"title text, body text, entryID text, languageID text, parentid text, " +
					"listtitle text, listinfobody text, " + "listsubtitle text, listbody text, " +
					"sbtitle text, sbsubtitle text, sbbody text, sbinfobody text, sbnumber text, " +
					"sbentries text, style text, parentbulletid text, sbsubmission text, " +
					"date text not null);";

			private static final String CREATE_TABLE_SUGGESTIONS =
					"CREATE TABLE IF NOT EXISTS suggestions ( _id integer primary key autoincrement, " +
					"title text not null, entryID text, languageID text, body text, " +
					"parentid text, category text, status text, date text not null);";

			private static final String CREATE_TABLE_INFO =
					"CREATE TABLE IF NOT EXISTS info (_id integer primary key autoincrement, " +
					"title text not null, entryID text, languageID text, body text, " +
					"parentid text, category text, status text, date text not null);";

			private static final String CREATE_TABLE_CATEGORIES =
					"CREATE TABLE IF NOT EXISTS categories (_id integer primary key autoincrement, " +
					"title text not null, type text, status text, cloudID text, " +
					"hasFocus integer, sortingString integer, isShared integer DEFAULT 0, " +
					"last_cloud_sync_date text, cloud_sync_status text, date text not null);";

			private static final String CREATE_TABLE_DELETEDREPEATS =
					"CREATE TABLE IF NOT EXISTS deletedrepeats (_id integer primary key autoincrement, " +
					"title text not null, entryID text, repeatID text, status text, deletedDate text, " +
					"cloudID text, last_cloud_sync_date text, cloud_sync_status text, " +
					"date text not null);";

			private static final String CREATE_TABLE_LANGUAGES =
					"CREATE TABLE IF NOT EXISTS languages (_id integer primary key autoincrement, " +
					"languageID text not null, " +
					"body text, isoCode text, title text, date text not null);";

			private static final String CREATE_TABLE_ASSIGNEDTIME =
					"CREATE TABLE IF NOT EXISTS assignedtime (_id integer primary key autoincrement, " +
					"goalID text not null, starttime text, endtime text, isShared integer DEFAULT 0, " +
					"type text, status text, color text, cloudID text, last_cloud_sync_date text, " +
					"cloud_sync_status text, date text not null);";

			private static final String CREATE_TABLE_PURCHASES =
					"CREATE TABLE IF NOT EXISTS purchases (_id integer primary key autoincrement, " +
					"goalID text, "+
					"purchase_status text, " +
					"cloudID text, "+
					"status text, "+
					"last_cloud_sync_date text, " +
					"cloud_sync_status text, "+
					"date text, "+
					"dateGT text);";

			private static final String CREATE_TABLE_APPWIDGETS =
					"CREATE TABLE IF NOT EXISTS app_widgets (_id integer primary key autoincrement, " +
					"app_widget_id text, app_widget_type text, date text);";

			private static final String CREATE_TABLE_GOOGLECALENDARS =
					"CREATE TABLE IF NOT EXISTS google_calendars (_id integer primary key autoincrement, " +
					"googleID text, " +
					"title text, color_bg text, color_fg text, status text, type text, " +
					"assoc_account text, date_last_sync text, date text);";

			private static final String CREATE_TABLE_GOOGLECALENDARS_ACCTS =
					"CREATE TABLE IF NOT EXISTS google_calendars_accounts (_id integer primary key autoincrement, " +
					"title text, status text, type text, date text);";

			private static final String CREATE_TABLE_GOOGLETASKS_ACCTS =
					"CREATE TABLE IF NOT EXISTS google_tasks_accounts (_id integer primary key autoincrement, " +
					"title text, color_bg text, color_fg text, status text, type text, " +
					"assoc_account text, date_last_sync text, date text);";

			private static final String CREATE_TABLE_ASSATTACHMENTS =
					"CREATE TABLE IF NOT EXISTS ass_attachments (_id integer primary key autoincrement, " +
					"attachment_type text, title text, body text, path text, " +
					"parent text, isShared integer DEFAULT 0, " +
					"account_name_for_calendar_provider text, location text, type text, status text, " +
					"gDriveID text, last_cloud_sync_date text, cloud_sync_status text, " +
					"cloudID text, date text);";

			private static final String CREATE_TABLE_ASSLOCATION =
					"CREATE TABLE IF NOT EXISTS ass_location (_id integer primary key autoincrement, " +
					"title text, body text, path text, latitude text, longitude text, " +
					"parent text, isShared integer DEFAULT 0, " +
					"account_name_for_calendar_provider text, type text, status text, " +
					"last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

			private static final String CREATE_TABLE_ASSNOTES =
					"CREATE TABLE IF NOT EXISTS ass_notes (_id integer primary key autoincrement, " +
					"title text, body text, path text, gDriveID text, parent text, " +
					"isShared integer DEFAULT 0, " +
					"account_name_for_calendar_provider text, location text, notetype text, " +
					"type text, status text, last_cloud_sync_date text, cloud_sync_status text, " +
					"cloudID text, date text);";


			/**
			 * The column name is held in stickerColumn and concatenated into the statement. Returns true
			 * whenever execSQL does not throw.
			 */
			public static boolean createStickersTable(SQLiteDatabase db) {
				String stickerColumn = "stickerID";
				db.execSQL("CREATE TABLE IF NOT EXISTS stickers (_id integer primary key autoincrement, parent integer, "+stickerColumn+" integer, type text, status text, cloudID integer, cloud_sync_status text, last_cloud_sync_date text, date text);");
				return true;
			}

			/**
			 * Creates progress_reports and progress_items if absent. progress_items has no
			 * cloud_sync_status column and is not in the ensureSyncDateAndStatusColumns list.
			 */
			public static boolean createProgressTables(SQLiteDatabase db) {

				String reportsTable = "progress_reports";
				db.execSQL("CREATE TABLE IF NOT EXISTS " + reportsTable + "(_id integer primary key autoincrement, status text, title text, " +
						"body text, type text, action text, action_type text, action_limit text, action_interval text, deadline text, showOnDiary text, " +
						"parent text, parent_type text, start_date text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);");

				String itemsTable = "progress_items";
				db.execSQL("CREATE TABLE IF NOT EXISTS " + itemsTable + "(_id integer primary key autoincrement, status text, title text, " +
						"type text, action_number text, percent text, success text, dateGT text, parent text, last_cloud_sync_date text, cloudID text, " +
						"date text not null);");

				return true;

			}


			private static final String CREATE_TABLE_APPOINTMENTS =
					"CREATE TABLE IF NOT EXISTS appointments (_id integer primary key autoincrement, " +
					"title text not null, body text, priority integer, tasktype text, category text, " +
					"status text, assGoalId text, " +
					"starttime text,endtime text, enddate text, dateGT text, sortingString integer, " +
					"isRoutineMo text, " +
					"isRoutineTu text, " +
					"isRoutineWe text, " +
					"isRoutineTh text, " +
					"isRoutineFr text, " +
					"isRoutineSa text, " +
					"isRoutineSu text, " +
					"repeatXdays text, reminder text, reminderID text, " +
					"isShared integer DEFAULT 0, " +
					"googleID text, timerTime text, repeats_enddate text, " +
					"repeats_count text, interval text, " +
					"assoc_calendar text, dateCompleted text, " +
					"color text, color_fg text, " +
					"EXDATE text, " +
					"cloudID text, assTaskId text, " +
					"last_cloud_sync_date text, " +
					"cloud_sync_status text, " +
					"date text not null);";

			/**
			 * Lacks last_cloud_sync_date and cloud_sync_status. ensureSyncDateAndStatusColumns adds them to
			 * existing databases.
			 */
			private static final String CREATE_TABLE_REPEATING_APPOINTMENTS =
					"CREATE TABLE IF NOT EXISTS repeating_appointments" +
					"(_id integer primary key autoincrement, appointment_id text not null," +
					"starttime text, status text, title text, " +
					"endtime text, enddate text, dateGT text, reminder text, reminderID text, " +
					"color integer," +
					"cloudID text, " +
					"color_fg integer," +
					"date text not null);";

			public static final String CREATE_TABLE_ASS_CONTACTS =
					"CREATE TABLE IF NOT EXISTS ass_contacts (_id integer primary key autoincrement, " +
					"title text, body text, path text, isShared integer DEFAULT 0, " +
					"parent text, " +
					"account_name_for_calendar_provider text, contact_id text, location text, " +
					"phone_number text, website text, email_address text, path_photo text, " +
					"type text, status text, last_cloud_sync_date text, cloud_sync_status text, " +
					"cloudID text, date text);";

			public static final String CREATE_TABLE_SUBTASKS =
					"CREATE TABLE IF NOT EXISTS subtasks (_id integer primary key autoincrement, " +
					"title text not null, priority integer, category text, " +
					"status text, parent text, enddate text, dateGT text, sortingString integer," +
					"isRoutineMo text, " +
					"isRoutineTu text, " +
					"isRoutineWe text, " +
					"isRoutineTh text, " +
					"isRoutineFr text, " +
					"isRoutineSa text, " +
					"isRoutineSu text, " +
					"repeatXdays text, reminder text, reminderID text, googleID text, " +
					"google_tasklist_ID text, googleAccount text, timerTime text, " +
					"dateCompleted text, color integer, " +
					"last_cloud_sync_date text, " +
					"isShared integer DEFAULT 0, " +
					"assigned_user_name text, " +
					"assigned_user_id integer DEFAULT -1, " +
					"cloud_sync_status text, " +
					"cloudID text, " +
					"date text not null);";

			public static final String CREATE_TABLE_REMINDERS =
					"CREATE TABLE IF NOT EXISTS reminders" +
					" (_id integer primary key autoincrement, " +
					"reminder text, reminderID text, " +
					"reminderID_CP integer, " +
					"type text, " +
					"action text, parent text, " +
					"account_name_for_calendar_provider text, startMillis INTEGER, " +
					"remindertype text, status text, " +
					"cloudID text, last_cloud_sync_date text, " +
					"cloud_sync_status text, date text);";

			public static final String CREATE_TABLE_TASKEVENTS =
					"CREATE TABLE IF NOT EXISTS taskevents (_id integer primary key autoincrement, " +
					"ass_rowid text, account_name_for_calendar_provider text, " +
					"parent text, type text, dateGT text, enddate text, status text, " +
					"last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

			public static final String CREATE_TABLE_TIMERALARMS =
					"CREATE TABLE IF NOT EXISTS timeralarms (_id integer primary key autoincrement, " +
					"parent text, unique_id text, type text, status text, startMillis text, date text);";

			public static final String CREATE_TABLE_DELETED_INSTANCES_CALENDAR_PROVIDER =
					"CREATE TABLE IF NOT EXISTS deleted_instances_calendar_provider " +
					"(_id integer primary key autoincrement, startMillis text, endMillis " +
					"integer, parent text, date text);";

			public static final String CREATE_TABLE_BIRTHDAYS =
					"CREATE TABLE IF NOT EXISTS birthdays (_id integer primary key autoincrement, " +
					"cloudID integer, status text, title text, type text, " +
					"contact_id text, facebook_id text, dateGT text, birthday_day integer, " +
					"birthday_month integer, birthday_year integer, " +
					"last_cloud_sync_date text, cloud_sync_status text, date text);";

			public static final String CREATE_TABLE_HOLIDAYS =
					"CREATE TABLE IF NOT EXISTS holidays (_id integer primary key autoincrement, " +
					"title text, descriptor text, isoCodeCountry text, isoCodeRegion text, " +
					"officialHoliday text, startMillis integer, status text, type text, year integer, " +
					"month integer, day integer, dateGT text, date text);";

			public static final String CREATE_TABLE_REMINDER_DUPL_FIXER =
					"CREATE TABLE IF NOT EXISTS reminder_dupl_fixer " +
					"(_id integer primary key autoincrement, appointment_id integer, title text, " +
					"startMillis integer, type text, status text, reminder integer, date text);";


			DatabaseHelper(Context context) {
				super(context, "data", null, 3);
			}

			/**
			 * Creates every table only if it is missing, so the order carries no dependency. None
			 * of these tables declare foreign keys. Runs on a fresh or partial database.
			 */
			public static void createMainTables(SQLiteDatabase db) {

				db.execSQL(CREATE_TABLE_TASKS);
				db.execSQL(CREATE_TABLE_APPOINTMENTS);
				db.execSQL(CREATE_TABLE_GOALS);
				db.execSQL(CREATE_TABLE_SPARETIME);
				db.execSQL(CREATE_TABLE_NOTES);
				db.execSQL(CREATE_TABLE_CONFIG);
				db.execSQL(CREATE_TABLE_CONCEPTS);
				db.execSQL(CREATE_TABLE_BULLETS);
				db.execSQL(CREATE_TABLE_BULLETENTRIES);
				db.execSQL(CREATE_TABLE_SUGGESTIONS);
				db.execSQL(CREATE_TABLE_INFO);
				db.execSQL(CREATE_TABLE_CATEGORIES);
				db.execSQL(CREATE_TABLE_DELETEDREPEATS);
				db.execSQL(CREATE_TABLE_LANGUAGES);
				db.execSQL(CREATE_TABLE_ASSIGNEDTIME);
				db.execSQL(CREATE_TABLE_PURCHASES);
				db.execSQL(CREATE_TABLE_APPWIDGETS);
				db.execSQL(CREATE_TABLE_GOOGLECALENDARS);
				db.execSQL(CREATE_TABLE_GOOGLECALENDARS_ACCTS);
				db.execSQL(CREATE_TABLE_GOOGLETASKS_ACCTS);
				db.execSQL(CREATE_TABLE_ASSATTACHMENTS);
				db.execSQL(CREATE_TABLE_ASSLOCATION);
				db.execSQL(CREATE_TABLE_ASSNOTES);
				db.execSQL(CREATE_BACKUP);
				db.execSQL(CREATE_TABLE_REPEATING_APPOINTMENTS);
				db.execSQL(CREATE_TABLE_ASS_CONTACTS);
				db.execSQL(CREATE_TABLE_SUBTASKS);

				db.execSQL(CREATE_TABLE_REMINDERS);
				db.execSQL(CREATE_TABLE_TASKEVENTS);
				db.execSQL(CREATE_TABLE_TIMERALARMS);
				db.execSQL(CREATE_TABLE_DELETED_INSTANCES_CALENDAR_PROVIDER);
				db.execSQL(CREATE_TABLE_GOAL_SPANS);
				db.execSQL(CREATE_TABLE_GOAL_PARENTS_APP_CP);

				db.execSQL(CREATE_TABLE_APPOINTMENTS_GOOGLE);
				db.execSQL(CREATE_TABLE_BIRTHDAYS);

				db.execSQL(CREATE_TABLE_HOLIDAYS);

				db.execSQL(CREATE_TABLE_REMINDER_DUPL_FIXER);

				createStickersTable(db);
				createProgressTables(db);

				createSharingTables(db);

			}

			public static final String CREATE_TABLE_APPOINTMENTS_GOOGLE =
					"CREATE TABLE IF NOT EXISTS appointments_google (_id integer primary key " +
					"autoincrement, appointment_id text, cloudID integer, googleID text, status text, title text, " +
					"startMillis text, endMillis text, last_cloud_sync_date text, cloud_sync_status text, date text);";

			public static final String CREATE_TABLE_TASKS =
					"CREATE TABLE IF NOT EXISTS tasks (_id integer primary key autoincrement, " +
					"title text not null, body text, priority integer, tasktype text, category text, " +
					"status text, assGoalId text, " +
					"starttime text, endtime text, enddate text, dateGT text, sortingString integer," +
					"isRoutineMo text, " +
					"isRoutineTu text, " +
					"isRoutineWe text, " +
					"isRoutineTh text, " +
					"isRoutineFr text, " +
					"isRoutineSa text, " +
					"isRoutineSu text, " +
					"repeatXdays text, reminder text, reminderID text, googleID text, " +
					"google_tasklist_ID text, googleAccount text, timerTime text, " +
					"dateCompleted text, color integer, " +
					"cloudID text, last_cloud_sync_date text, " +
					"isShared integer DEFAULT 0, " +
					"assigned_user_name text, " +
					"assigned_user_id integer DEFAULT -1, " +
					"cloud_sync_status text, " +
					"date_completed text, " +
					"date text not null);";


        // creates the tables used for sharing entries with other users
        public static boolean createSharingTables(SQLiteDatabase db) {

            // The string holds only the table name and column list; the "CREATE TABLE IF NOT
            // EXISTS" prefix is added at execution, so the text must not repeat it.
            String key_sharings =

                    "sharings" +
                            "(" +
                            "_id integer primary key autoincrement, " +
                            "status text, " +
                            "table_type text, " +
                            "user_id_cloud integer, " +
                            "shared_user_id_cloud integer, " +
                            "shared_user_name text, " +
                            "shared_user_email text, " +
                            "sharer_user_email text, " +
                            "user_name text, " +
                            "assId integer, " +
                            "assId_cloud integer, " +
                            "share_type text, " +
                            "message text, " +
                            "shared_date text, " +
                            "last_cloud_sync_date text, " +
                            "cloud_sync_status text, " +
                            "cloudID text, " +
                            "date text not null);";
            // IF NOT EXISTS lets this method run on a database that already has the table; an
            // existing table keeps its old columns, so a column added here never reaches it.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + key_sharings);


            // Unlike in sharings, user_id_cloud here is text, so it can hold values that are not
            // plain integers; queries joining the two tables compare text with integer.
            String key_sharings_log = "sharings_log" +
                    "(" +
                    "_id integer primary key autoincrement, " +
                    "status text, " +
                    "table_type text, " +
                    "assId integer, " +
                    "assId_cloud integer, " +
                    "predicate text, " +
                    "log text, " +
                    "comment text, " +
                    "user_id_cloud text, " +
                    "user_name text, " +
                    "affected_user_ids_cloud text, " +
                    "last_cloud_sync_date text, " +
                    "cloud_sync_status text, " +
                    "cloudID text, " +
                    "log_date text, " +
                    "date text not null);";
            // Same idempotent creation as above; a second call does nothing and raises no error.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + key_sharings_log);



            // The retry cache for outgoing shares; nr_attempts counts send attempts, and
            // do_not_send_email and is_user_me are integer flags, as SQLite has no boolean type.
            String key_Cache_shares = "cache_sharings" + "(" + "_id integer primary key autoincrement, " + "status text, " + "nr_attempts integer, " + "assId_cloud integer, " + "assId integer, " + "table_type text, " +
                    "share_type text, " + "shared_user_email text, " + "user_email text, " + "shared_user_id_cloud integer, " + "do_not_send_email integer, " + "is_user_me integer, " + "message text, " + "date text not null);";
            // Each execSQL throws on malformed SQL, so a failure stops before later tables are
            // made and the true below is never returned.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + key_Cache_shares);

            // Every path that does not throw returns true, so callers cannot use the result to
            // tell a fresh table from one that already existed.
            return true;
        }

        /**
         * Seeds lookup and default rows right after table creation; it runs only from onCreate, so
         * these rows appear only in a newly made database.
         */
        private static void insertInitialData(SQLiteDatabase db) {
            // One ContentValues object is reused for all seven language rows, each put replacing
            // the key's previous value; every key set for one language must be set for all, or it
            // carries over into the next row.
            ContentValues cv = new ContentValues();
            cv.put("title", "English");
            cv.put("languageID", "1");
            cv.put("isoCode", "eng");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            // SQLiteDatabase.insert returns -1 on failure instead of throwing, and the result is
            // ignored here, so a rejected seed row is silently missing.
            db.insert("languages", null, cv);

            cv.put("title", "German");
            cv.put("languageID", "2");
            cv.put("isoCode", "deu");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            cv.put("title", "Spanish");
            cv.put("languageID", "3");
            cv.put("isoCode", "spa");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            cv.put("title", "Portugese");
            cv.put("languageID", "4");
            cv.put("isoCode", "por");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            cv.put("title", "Italian");
            cv.put("languageID", "5");
            cv.put("isoCode", "ita");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");

            db.insert("languages", null, cv);

            cv.put("title", "Russian");
            cv.put("languageID", "6");
            cv.put("isoCode", "rus");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");
            db.insert("languages", null, cv);

            cv.put("title", "French");
            cv.put("languageID", "7");
            cv.put("isoCode", "fra");
            cv.put("body", "init");
            cv.put("date", "2010-01-01 00:00:00");
            db.insert("languages", null, cv);

            // Suggestion lists are grouped by entryID; every row of a group shares entryID,
            // category and parentid, and only the title changes.
            List<String> list = new ArrayList<String>();
            list.add("..write a novel");
            list.add("..learn Spanish");
            list.add("..run a marathon");
            // Reused across the loop like cv above; because all keys are put again on each pass,
            // every row is complete.
            ContentValues cv11 = new ContentValues();
            for (String suggestionToAdd : list) {
                // entryID identifies the group, not the row, so several rows share one entryID,
                // for example three rows with "1".
                cv11.put("entryID", "1");
                // Suggestions and bullets store the isoCode ("eng") in languageID, while the
                // languages table stores a number there; lookups must match the scheme of the
                // table they read.
                cv11.put("languageID", "eng");
                cv11.put("title", suggestionToAdd);
                cv11.put("category", "Do");
                cv11.put("body", "");
                cv11.put("status", "new");
                // parentid names the screen or bullet the suggestion belongs to; the values
                // "myStamina" and "myNutrition" used further down must equal bullet titles for
                // those suggestions to be found.
                cv11.put("parentid", "myGoalFinder");

                cv11.put("body", "init");
                cv11.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv11);
            }

            list = new ArrayList<String>();
            list.add("..have good posture");
            list.add("..have my own boat");
            list.add("..have a cat");

            ContentValues cv12 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv12.put("entryID", "2");
                cv12.put("languageID", "eng");
                cv12.put("title", suggestionToAdd);
                cv12.put("category", "Have");
                cv12.put("body", "");
                cv12.put("status", "new");
                cv12.put("parentid", "myGoalFinder");

                cv12.put("body", "init");
                cv12.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv12);
            }

            list = new ArrayList<String>();
            list.add("..become financially independent");
            list.add("..become an actor");

            ContentValues cv13 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv13.put("entryID", "3");
                cv13.put("languageID", "eng");
                cv13.put("title", suggestionToAdd);
                cv13.put("category", "Be");
                cv13.put("body", "");
                cv13.put("parentid", "myGoalFinder");
                cv13.put("status", "new");

                cv13.put("body", "init");
                cv13.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv13);
            }

            list = new ArrayList<String>();
            list.add("Basketball");
            list.add("Baseball");
            list.add("Football");
            list.add("Skiing");
            list.add("Climbing");
            list.add("Boxing");
            list.add("Golf");
            list.add("Gymnastics");
            list.add("Rowing");
            list.add("Ice hockey");

            ContentValues cv14 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv14.put("entryID", "4");
                cv14.put("languageID", "eng");
                cv14.put("title", suggestionToAdd);
                cv14.put("category", "Sports");
                cv14.put("body", "");
                cv14.put("status", "new");
                cv14.put("parentid", "mySpareTime");

                cv14.put("body", "init");
                cv14.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv14);
            }

            list = new ArrayList<String>();
            list.add("Movies");
            list.add("TV");
            list.add("Computer games");
            list.add("Reading");
            list.add("Outdoor recreation");

            ContentValues cv15 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv15.put("entryID", "5");
                cv15.put("languageID", "eng");
                cv15.put("title", suggestionToAdd);
                cv15.put("category", "Entertainment");
                cv15.put("body", "");
                cv15.put("status", "new");
                cv15.put("parentid", "mySpareTime");

                cv15.put("body", "init");
                cv15.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv15);
            }

            list = new ArrayList<String>();
            list.add("Collecting");
            list.add("Photography");
            list.add("Scale modeling");
            list.add("Cooking");
            list.add("Gardening");
            list.add("Fishkeeping");

            ContentValues cv16 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv16.put("entryID", "6");
                cv16.put("languageID", "eng");
                cv16.put("title", suggestionToAdd);
                cv16.put("category", "Special Interests");
                cv16.put("body", "");
                cv16.put("status", "new");
                cv16.put("parentid", "mySpareTime");

                cv16.put("body", "init");
                cv16.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv16);
            }

            list = new ArrayList<String>();
            list.add("Juggling");
            list.add("Rope skipping");
            list.add("Push-ups");
            list.add("Pull-ups");
            list.add("Cleaning");
            list.add("Squats");
            list.add("Jumping Jack");
            list.add("Socializing");
            list.add("Yoga");

            ContentValues cv17 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv17.put("entryID", "7");
                cv17.put("languageID", "eng");
                cv17.put("title", suggestionToAdd);
                // An empty category, unlike Do, Have or Be, leaves these rows grouped only by
                // parentid.
                cv17.put("category", "");
                cv17.put("body", "");
                cv17.put("status", "new");
                cv17.put("parentid", "MiniBreaks");

                cv17.put("body", "init");
                cv17.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv17);
            }

            list = new ArrayList<String>();
            list.add("Have my endurance checked");
            list.add("Learn more about endurance training");
            list.add("Choose adequate endurance exercises");
            list.add("Establish an endurance training program");
            list.add("Exercise for half an hour every day");

            ContentValues cv18 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv18.put("entryID", "8");
                cv18.put("languageID", "eng");
                cv18.put("title", suggestionToAdd);
                cv18.put("category", "");
                cv18.put("body", "");
                cv18.put("parentid", "myStamina");
                cv18.put("status", "new");
                cv18.put("body", "init");
                cv18.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv18);
            }

            list = new ArrayList<String>();
            list.add("learn more about healthy nutrition");
            list.add("establish a plan to eat healthy");
            list.add("avoid drinking beverages containing sugar");
            list.add("cut down red meat intake");
            list.add("eat more vegetables");
            list.add("eat more fiber");
            list.add("start the day with a healthy breakfast.");

            ContentValues cv19 = new ContentValues();
            for (String suggestionToAdd : list) {
                cv19.put("entryID", "9");
                cv19.put("languageID", "eng");
                cv19.put("title", suggestionToAdd);
                cv19.put("category", "");
                cv19.put("body", "");
                cv19.put("parentid", "myNutrition");
                cv19.put("status", "new");
                cv19.put("body", "init");
                cv19.put("date", "2010-01-01 00:00:00");

                db.insert("suggestions", null, cv19);
            }

            // Bullets get separate ContentValues objects, so no value leaks from one bullet row to
            // the next.
            ContentValues cv2 = new ContentValues();

            cv2.put("entryID", "1");
            cv2.put("languageID", "eng");
            cv2.put("title", "myNutrition");
            cv2.put("parentid", "myBody");
            cv2.put("style", "seekbar");
            cv2.put("body", "init");
            cv2.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv2);

            ContentValues cv22 = new ContentValues();

            cv22.put("entryID", "2");
            cv22.put("languageID", "eng");
            cv22.put("title", "myStamina");
            cv22.put("parentid", "myBody");
            cv22.put("style", "seekbar");
            cv22.put("body", "init");
            cv22.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv22);

            ContentValues cv23 = new ContentValues();

            cv23.put("entryID", "3");
            cv23.put("languageID", "eng");
            cv23.put("title", "myMuscles");
            cv23.put("parentid", "myBody");
            cv23.put("style", "seekbar");
            cv23.put("body", "init");
            cv23.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv23);

            ContentValues cv24 = new ContentValues();

            cv24.put("entryID", "4");
            cv24.put("languageID", "eng");
            cv24.put("title", "Procrastination");
            cv24.put("parentid", "myMind");
            cv24.put("style", "seekbar");
            cv24.put("body", "init");
            cv24.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv24);

            ContentValues cv25 = new ContentValues();

            cv25.put("entryID", "5");
            cv25.put("languageID", "eng");
            cv25.put("title", "Being organized");
            cv25.put("parentid", "myMind");
            cv25.put("style", "seekbar");
            cv25.put("body", "init");
            cv25.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv25);

            ContentValues cv26 = new ContentValues();

            cv26.put("entryID", "6");
            cv26.put("languageID", "eng");
            cv26.put("title", "myPartner");
            cv26.put("parentid", "myBeloved");
            cv26.put("style", "seekbar");
            cv26.put("body", "init");
            cv26.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv26);

            ContentValues cv27 = new ContentValues();

            cv27.put("entryID", "7");
            cv27.put("languageID", "eng");
            cv27.put("title", "myIncome");
            cv27.put("parentid", "myMoney");
            cv27.put("style", "seekbar");
            cv27.put("body", "init");
            cv27.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv27);

            ContentValues cv28 = new ContentValues();

            cv28.put("entryID", "8");
            cv28.put("languageID", "eng");
            cv28.put("title", "myDebt");
            cv28.put("parentid", "myMoney");
            cv28.put("style", "seekbar");
            cv28.put("body", "init");
            cv28.put("date", "2010-01-01 00:00:00");

            db.insert("bullets", null, cv28);

            ContentValues cv29 = new ContentValues();

            // parentbulletid is the bullet's title, not its entryID; renaming a bullet title here
            // would orphan its entry row.
            cv29.put("parentbulletid", "myNutrition");
            cv29.put("languageID", "eng");
            cv29.put("sbtitle", "Am I satisfied with my nutrition?");
            cv29.put("sbsubtitle", "");
            // sbnumber gives the number of seekbar choices and must equal the count of
            // slash-separated labels in sbentries, three here.
            cv29.put("sbnumber", 3);
            // Labels are separated by "/", ordered from least to most satisfied; a label
            // containing "/" would be split into two.
            cv29.put("sbentries", "I'm not satisfied/I could do better/I'm satisfied");
            cv29.put("sbbody", "");
            cv29.put("sbinfobody", "");
            cv29.put("listtitle", "What can I do to improve my nutrition?");
            cv29.put("listsubtitle", "");
            cv29.put("listbody", "");

            cv29.put("body", "init");
            cv29.put("listinfobody",
                    "We are what we eat. There are a number of reasons why a proper nutrition should be on top of our list:" + "It will increase our immunity and our overall health. We will have more energy and look better. As a result we will" + " live longer and feel better as we do so.");
            // "lisb" is the style of the entry screens, while the bullets themselves use
            // "seekbar".
            cv29.put("style", "lisb");
            cv29.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv29);

            ContentValues cv210 = new ContentValues();

            cv210.put("parentbulletid", "myStamina");
            cv210.put("languageID", "eng");
            cv210.put("sbtitle", "Do I have a good stamina?");
            cv210.put("sbsubtitle", "");
            cv210.put("sbnumber", 3);
            cv210.put("sbentries", "I barely make it up the stairs/It's just sufficient/Yes, I can run long distances");
            cv210.put("sbbody", "");
            cv210.put("sbinfobody", "");
            cv210.put("listtitle", "What can I do to improve my stamina?");
            cv210.put("listsubtitle", "");

            cv210.put("body", "init");
            cv210.put("listbody", "");
            cv210.put("listinfobody", "");
            cv210.put("style", "lisb");
            cv210.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv210);

            ContentValues cv211 = new ContentValues();

            cv211.put("parentbulletid", "myMuscles");
            cv211.put("languageID", "eng");
            cv211.put("sbtitle", "Am I satisfied with my strength and my physique?");
            cv211.put("sbsubtitle", "");
            cv211.put("sbnumber", 3);
            cv211.put("sbentries", "I'm not satisfied/I could do better/I'm satisfied");
            cv211.put("sbbody", "");
            cv211.put("sbinfobody", "");
            cv211.put("listtitle", "What can I do to get in shape? ");
            cv211.put("listsubtitle", "");

            cv211.put("listbody", "");
            cv211.put("body", "init");
            cv211.put("listinfobody", "");
            cv211.put("style", "lisb");
            cv211.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv211);

            ContentValues cv212 = new ContentValues();

            cv212.put("parentbulletid", "Procrastination");
            cv212.put("languageID", "eng");
            cv212.put("sbtitle", "Am I a procrastinator?");
            cv212.put("sbsubtitle", "");
            cv212.put("sbnumber", 3);
            cv212.put("sbentries", "Yes, absolutely!/Sometimes/No, not at all!");
            cv212.put("sbbody", "");
            cv212.put("sbinfobody", "");
            cv212.put("listtitle", "What can I do to stop procrastinating?");
            cv212.put("listsubtitle", "");

            cv212.put("body", "init");
            cv212.put("listbody", "");
            cv212.put("listinfobody", "");
            cv212.put("style", "lisb");
            cv212.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv212);

            ContentValues cv213 = new ContentValues();

            cv213.put("parentbulletid", "Being organized");
            cv213.put("languageID", "eng");
            cv213.put("sbtitle", "Do I consider myself being organized?");
            cv213.put("sbsubtitle", "");
            cv213.put("sbnumber", 3);
            cv213.put("sbentries", "I'm not very organized/I'm somewhat organized/I'm absolutely organized");
            cv213.put("sbbody", "");
            cv213.put("sbinfobody", "");
            cv213.put("listtitle", "What can I do to better organize myself?");
            cv213.put("listsubtitle", "");

            cv213.put("listbody", "");
            cv213.put("listinfobody", "");
            cv213.put("body", "init");
            cv213.put("style", "lisb");
            cv213.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv213);

            ContentValues cv214 = new ContentValues();

            cv214.put("parentbulletid", "myPartner");
            cv214.put("languageID", "eng");
            cv214.put("sbtitle", "Is my relation satisfactory?");
            cv214.put("sbsubtitle", "");
            cv214.put("sbnumber", 3);
            cv214.put("sbentries", "No, not really/Sometimes/Yes, absolutely");
            cv214.put("sbbody", "");
            cv214.put("sbinfobody", "");
            cv214.put("listtitle", "What can I do to improve my relationship?");
            cv214.put("listsubtitle", "");

            cv214.put("listbody", "");
            cv214.put("listinfobody", "");
            cv214.put("body", "init");
            cv214.put("style", "lisb");
            cv214.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv214);

            ContentValues cv215 = new ContentValues();

            cv215.put("parentbulletid", "myIncome");
            cv215.put("languageID", "eng");
            cv215.put("sbtitle", "Am I satisfied with my income?");
            cv215.put("sbsubtitle", "");
            cv215.put("sbnumber", 3);
            cv215.put("sbentries", "I could earn more/It's OK/Yes, it couldn't be better");
            cv215.put("sbbody", "");
            cv215.put("sbinfobody", "");
            cv215.put("listtitle", " Is there anything I can do to improve my income?");
            cv215.put("listsubtitle", "");

            cv215.put("listbody", "");
            cv215.put("listinfobody", "");
            cv215.put("body", "init");
            cv215.put("style", "lisb");
            cv215.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv215);

            ContentValues cv216 = new ContentValues();

            cv216.put("parentbulletid", "myDebt");
            cv216.put("languageID", "eng");
            cv216.put("sbtitle", "Do I have debt?");
            cv216.put("sbsubtitle", "");
            cv216.put("sbnumber", 3);
            cv216.put("sbentries", "I have lots of debt/ I have a little debt/ I'm debt-free");
            cv216.put("sbbody", "");
            cv216.put("sbinfobody", "");
            cv216.put("listtitle", "What can I do to get rid of my debt?");
            cv216.put("listsubtitle", "");

            cv216.put("listbody", "");
            cv216.put("listinfobody", "");
            cv216.put("body", "init");
            cv216.put("style", "lisb");
            cv216.put("date", "2010-01-01 00:00:00");

            db.insert("bulletentries", null, cv216);

            // Only the creation date and the last calendar date use the current time; all other
            // timestamps start at the fixed earliest value, so every "last done" check treats them
            // as long past.
            String currentDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
            ContentValues cv3 = new ContentValues();
            // defaults
            cv3.put("user_id", 1);
            // Both MyDay dates start equal and in the past, so the first launch sees no day as
            // started.
            cv3.put("dateLastMyDayStarted", "2010-01-01 00:00:00");
            cv3.put("dateLastMyDayEnded", "2010-01-01 00:00:00");
            cv3.put("LastActivityStartMyDay", "myWork");
            // Starts at zero so the first launch is counted as start number one.
            cv3.put("NumberOfStarts", 0);
            cv3.put("DateLastTasklistUpdate", "2010-01-01 00:00:00");

            cv3.put("GoalFinderDateLastStarted", "2010-01-01 00:00:00");
            cv3.put("myProjectsDateLastStarted", "2010-01-01 00:00:00");

            cv3.put("mySpareTimeDateLastStarted", "2010-01-01 00:00:00");
            cv3.put("BulletsDateLastStarted", "2010-01-01 00:00:00");
            cv3.put("ConceptsDateLastStarted", "2010-01-01 00:00:00");

            // set initial value for myFocus
            cv3.put("myFocusDateLastStarted", "2010-01-01 00:00:00");
            // Default picker on first use; it must match a picker name the rest of the app
            // recognizes.
            cv3.put("lastPickerchosen", "GoalFinder");
            cv3.put("lastCleanupAlertShown", "2010-01-01 00:00:00");
            cv3.put("lastStartMyDayReminderSet", "2010-01-01 00:00:00");

            cv3.put("date", currentDate);
            cv3.put("lastCalendarDate", currentDate);

            cv3.put("lastGoogleCalendarSync", "2010-01-01 00:00:00");
            cv3.put("lastGoogleTaskSync", "2010-01-01 00:00:00");

            // Stored as text like the other settings, so readers must parse it; "3" means three
            // current tasks shown.
            cv3.put("NrOfCurrTasksDisplayed", "3");
            // 24-hour HH:mm text, here seven in the morning.
            cv3.put("ReminderTimeForStartMyDay", "07:00");
            // Every guide flag starts as the string "true", so each user guide is shown once on a
            // fresh install.
            cv3.put("showUserGuide1", "true");
            cv3.put("showUserGuide2", "true");
            cv3.put("showUserGuide3", "true");
            cv3.put("showUserGuide4", "true");
            cv3.put("showUserGuide5", "true");
            cv3.put("showUserGuide6", "true");
            cv3.put("showUserGuide7", "true");
            cv3.put("showUserGuide8", "true");
            cv3.put("showUserGuide8", "true");
            cv3.put("startWeekWith", "Mo");
            // Taken from AppPrefs when the database is created; later changes to that value do not
            // update rows already stored.
            cv3.put("buyLink1", AppPrefs.cloudUrl);
            cv3.put("buyLink2", "https://market.android.com/details?id=com.selnevik.egoTimerPlus");
            cv3.put("loginEmail", "");
            // Marks the config row as holding only seeded defaults until real user data replaces
            // it.
            cv3.put("DataInitNaiveState", "true");

            // The single config row with user_id 1; code reading config expects this row to exist
            // after creation.
            db.insert("config", null, cv3);
        }

        /**
         * Runs once, when the database file does not yet exist.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            // Tables must exist before the seed rows are inserted; swapping these calls would make
            // every insert fail and return -1.
            createMainTables(db);
            // Runs inside the helper's creation transaction, so a thrown error rolls back both
            // tables and seed data.
            insertInitialData(db);

        }

        /**
         * Runs on every open, including right after onCreate, so the tables made here are present
         * in both new and existing databases.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            // Must be idempotent, since it repeats on each open of the database.
            createProgressTables(db);

        }


        /**
         * Called when the stored version is lower than the helper's version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Only logs the version change; no table is altered or dropped here, so existing rows
            // survive an upgrade unchanged.
            Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

        }
    }

	/**
	 * The task's note text ("" when none): the description of the appointment the calendar
	 * picker makes for the task.
	 */
	public String getTaskSubtitle(String taskId) {
		return firstValue("tasks", "body", "_id=?", new String[] { taskId }, null);
	}

	/**
	 * A calendar-provider event was recreated under a new id: its goal links, sticker and reminders
	 * (kept under the "calendar_provider" type) take the new id.
	 */
	public void replaceProviderEventId(String oldEventId, String newEventId) {
		ContentValues goalLink = new ContentValues();
		goalLink.put("appointment_id", newEventId);
		database.update("goal_parents_app_cp", goalLink, "appointment_id=?", new String[] { oldEventId });
		ContentValues parent = new ContentValues();
		parent.put("parent", newEventId);
		String[] args = new String[] { oldEventId, EditAppointment.calendarProviderType };
		database.update("stickers", parent, "parent=? AND type=?", args);
		database.update("reminders", parent, "parent=? AND type=?", args);
	}

	/**
	 * The weekday repeat flags of a local appointment, stored as the text "true"/"false" as
	 * addAppointment writes them. The boolean overload writes the tasks table.
	 */
	public boolean updateRoutineDays(String id, String isRoutineMo, String isRoutineTu, String isRoutineWe,
			String isRoutineTh, String isRoutineFr, String isRoutineSa, String isRoutineSu) {
		String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("isRoutineMo", isRoutineMo);
		values.put("isRoutineTu", isRoutineTu);
		values.put("isRoutineWe", isRoutineWe);
		values.put("isRoutineTh", isRoutineTh);
		values.put("isRoutineFr", isRoutineFr);
		values.put("isRoutineSa", isRoutineSa);
		values.put("isRoutineSu", isRoutineSu);
		values.put("date", date);
		return database.update("appointments", values, "_id=?", new String[] { id }) > 0;
	}

    /**
     * Rows of ass_attachments or ass_notes (the table) that have a file but no Google Drive id
     * yet: their _id and path.
     */
    public Cursor getFilesWithoutDriveId(String table) {
        return database.query(table, new String[]{"_id", "path"},
                "path IS NOT NULL AND path != ? AND (gDriveID IS NULL OR gDriveID = ?)"
                        + " AND (status IS NULL OR (status != ? AND status != ?))",
                new String[]{"", "", "deleted", "deleted_forever"}, null, null, null);
    }

}
