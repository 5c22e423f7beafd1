package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.billing.Constants;

public class EgoTimerDatabase {

    private Context context;

    private SQLiteDatabase database;

    private static DatabaseHelper dbHelper;

    private static DatabaseHelper instance;

    public static String defaultOrder = "priority DESC";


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

    public boolean isHelperDropped() {
        return DatabaseHelper.createSharingTables(database);
    }

    public boolean isHelperOpen() {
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
    public boolean isDatabaseReady() {

        // all three upgrades always run; the result is true only if each succeeded
        boolean isReady = addRepeatsEnddateColumn();
        if (!addRepeatsCountColumn()) {
            isReady = false;
        }

        if (!addIntervalColumn()) {
            isReady = false;
        }
        return isReady;
    }

    public boolean hasData() {
        return addAssocCalendarColumn();
    }

    public boolean addColorFgColumnIfMissing() {
        // This short-circuits, so addColorFgColumn runs only when the column is absent. The result
        // is false when the column already exists, not only when adding it fails.
        return !columnExists("appointments", "color_fg") && addColorFgColumn();
    }

    public boolean isHelperCleared() {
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
        boolean ret = database.delete("repeating_appointments", "_id=?",
                new String[]{id}) > 0;
        return ret;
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
                new String[]{Constants.PurchaseState.PURCHASED.toString(),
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
            if (status.equals(myGoals.STATUS_COMPLETED)) {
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
                "status= '" + myGoals.STATUS_OPEN + "'  AND date(deadline, 'localtime')  "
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
    public boolean updateGoalCategory2(String title, String category) {

        String date_entered = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        ContentValues args = new ContentValues();
        args.put("category", title);
        args.put("date", date_entered);
        return database.update("goals", args, "category =?",
                new String[]{category}) > 0;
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

}
