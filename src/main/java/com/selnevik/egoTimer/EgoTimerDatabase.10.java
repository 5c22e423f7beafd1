package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import calendar.provider.access.CalendarProvider;

public class EgoTimerDatabase {
    private static DatabaseHelper instance;
    public static String defaultOrder = "priority DESC";
    private SQLiteDatabase database;
    private Context context;

    public long insertBackup(String title, String file_path) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        initialValues.put("path", file_path);
        initialValues.put("date", date);
        long id = database.insert("backups", null, initialValues);

        return id;
    }

    public long insertDeletedInstance(String dateGT_deletedInstanceStartTime, String deletedInstanceEnd, String appID) {
        String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        ContentValues initialValues = new ContentValues();
        initialValues.put("date", date);
        initialValues.put("parent", appID);
        initialValues.put("startMillis", dateGT_deletedInstanceStartTime);
        initialValues.put("endMillis", deletedInstanceEnd);
        long id = database.insert("deleted_instances_calendar_provider", null, initialValues);

        return id;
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
        boolean bool = false;
        // Priority 3 is sorted DESC, so the first row is the largest value. The result is that
        // value plus one, which places the task after every priority-3 task. For example, values
        // 7, 9 and 12 give 13.
        Cursor cTestSort = database.query("tasks", new String[]{"sortingString"},
                "priority= ? AND _id!=? AND status!=? AND status!=? AND status!=? AND status!=?" +
                        " AND date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + currentFormattedDateGT + "')",
                new String[]{Integer.toString(3), excludeId, "completed",
                        "deleted", "deleted_forever", "inactive"},
                null, null, "sortingString DESC");

        if (cTestSort != null) {
            int count = cTestSort.getCount();
            if (count > 0) {
                bool = true;
                cTestSort.moveToFirst();
                int index = cTestSort.getColumnIndex("sortingString");
                out = cTestSort.getInt(index);
                out++;
            }
            cTestSort.close();

        }

        // This runs only if priority 3 gave nothing. Here the order is ASC, so the first row is
        // the smallest priority-2 value. The result is that value plus one. For example, 5 and 8
        // give 6.
        if (!bool) {
            Cursor cTestSort1 = database.query("tasks", new String[]{"sortingString"},

                    "priority= ? AND _id!=? AND status!=? AND status!=? AND status!=? AND status!=?" +
                            " AND date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + currentFormattedDateGT + "')",
                    new String[]{Integer.toString(2), excludeId, "completed",
                            "deleted_forever", "deleted", "inactive"},
                    null, null, "sortingString ASC");

            if (cTestSort1 != null) {
                int asd = cTestSort1.getCount();
                if (asd > 0) {
                    bool = true;
                    cTestSort1.moveToFirst();
                    int index1 = cTestSort1.getColumnIndex("sortingString");
                    out = cTestSort1.getInt(index1);
                    out++;
                }
                cTestSort1.close();
            }
            // This runs only if priorities 3 and 2 both gave nothing. The result is the smallest
            // priority-1 value minus one, which places the task ahead of all of them. For example,
            // 2 and 6 give 1. The result can go to zero or below.
            if (!bool) {

                Cursor cTestSort2 = database.query("tasks", new String[]{"sortingString"},
                        "priority= ? AND _id!=? AND status!=? AND status!=? AND status!=? AND status!=?" +
                                " AND date(dateGT, 'localtime')  BETWEEN date('2010-01-01 00:00:00') AND date('" + currentFormattedDateGT + "')",
                        new String[]{Integer.toString(1), excludeId, "completed",
                                "deleted", "deleted_forever", "inactive"},
                        null, null, "sortingString ASC");
                if (cTestSort2 != null) {
                    int asd = cTestSort2.getCount();
                    if (asd > 0) {
                        bool = true;
                        cTestSort2.moveToFirst();
                        int index1 = cTestSort2.getColumnIndex("sortingString");
                        out = cTestSort2.getInt(index1);
                        out--;
                    }
                    cTestSort2.close();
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
            long testlong = CommonUtils.parseLongOrZero(test);

            return testlong;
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

        long out = database.insert("goal_parents_app_cp", null, cValues);
        return out;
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
        long out = 1;
        return out;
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
        long id = database.insert("timeralarms", null, initialValues);

        return id;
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


}
