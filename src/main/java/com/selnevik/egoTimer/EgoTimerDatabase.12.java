package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Helpers.CommonUtils;

// Queries and updates for appointments, tasks, goals, notes, contacts and sharing,
// plus helpers that add missing columns to existing tables.
public class EgoTimerDatabase {
    private static DatabaseHelper dbHelper;
    public static String defaultOrder = "priority DESC";
    private SQLiteDatabase database;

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

    public int getNextSortingValue(String sortingType) {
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
        // is missing, hasData() runs first.
        if (!columnExists("appointments", "assoc_calendar")) {
            hasData();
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
        values.put("color", Integer.toString(CommonUtils.getColor("noAlpha")));
        values.put("color_fg", Integer.toString(CommonUtils.getColor("noAlpha")));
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
                + " WHERE status != 'deleted' AND  status != 'deleted_forever' AND  type = '" + EditAppointment.PARENT_TYPE
                + "'  GROUP BY parent";
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
}
