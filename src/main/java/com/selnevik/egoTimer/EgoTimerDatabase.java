package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.billing.BillingConstants;

public class EgoTimerDatabase {

    private static DatabaseHelper instance;
    private static DatabaseHelper dbHelper = null;
    public static String defaultOrder = "priority DESC";
    private SQLiteDatabase database = null;
    private Context context = null;

    public EgoTimerDatabase(Context context) {
        // Keeps the application context so this object does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }


    private String nullToEmpty(String string2) {
        return string2 == null ? "" : string2;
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


    private boolean addColorFgColumn() {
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

    private boolean addRepeatsEnddateColumn() {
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
        String order = "CASE "
                + "WHEN status = 'newTask' THEN 1 "
                + "WHEN status = 'newAppointment' THEN 2 "
                + "WHEN status = 'newNote' THEN 3 "
                + "WHEN status = 'newGoal' THEN 4 "
                + "WHEN status = 'new' THEN 5 "
                + "WHEN status = 'completed' THEN 6 "
                + "ELSE 7 END, " + "date" + " DESC ";
        return order;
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
            isHelperDropped();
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
                new String[]{BillingConstants.PurchaseState.PURCHASED.toString(), "1", "12", "21"}, null, null, null);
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

}
