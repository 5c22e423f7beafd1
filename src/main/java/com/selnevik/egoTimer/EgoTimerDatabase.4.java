package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.ProgressReport.ProgressItem;
import com.selnevik.egoTimer.ProgressReport.ProgressReportItem;

import java.util.ArrayList;
import java.util.List;

public class EgoTimerDatabase {
	private static DatabaseHelper instance;
	public static String defaultOrder = "priority DESC";
	private SQLiteDatabase database;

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
            Cursor cursor2 = this.database.query(true, "google_calendars", new String[] { "title", "color_bg","color_fg" }, "assoc_account= ?",
                    new String[] { calendarID }, null, null, null, null);
            if (cursor2 != null) {
                if (cursor2.getCount() > 0) {
                    cursor2.moveToFirst();
                    colorBG = cursor2.getString(cursor2.getColumnIndex("color_bg"));
                    colorFG = cursor2.getString(cursor2.getColumnIndex("color_fg"));
                }
                cursor2.close();
            }
        }

        if (colorFG == null)
            colorFG = "";
        if (colorBG == null)
            colorBG = "";
        String[] colors = new String[]{colorBG, colorFG};
        return colors ;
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
            hasData();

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
             Cursor cur2 = this.database
                    .query("appointments", new String[] { "_id" },
                            "assoc_calendar=?",
                            new String[] { l }, null, null, null);
            if (cur2 != null) {
                int cur2Count = cur2.getCount();
                // The comparison is strictly greater than, starting from 0, so calendars with zero
                // appointments are never chosen.
                if (  cur2Count > max) {
                    max = cur2Count;
                    mostUsed_gogID = l;
                }
                cur2.close();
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
            long goalID = findGoalId(title, "newGoal", category, rankS, parentS);
            updateGoalStatus(Long.toString(goalID), "newGoal");
            return goalID;
		}

	}
}
