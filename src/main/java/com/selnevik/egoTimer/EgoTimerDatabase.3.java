package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Helpers.CommonUtils;

public class EgoTimerDatabase {
	// Database fields
	private static DatabaseHelper dbHelper;
	private SQLiteDatabase database;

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
		Cursor c2 = null;

		// A NULL status counts as live; only deleted and deleted_forever rows are left out of the
		// count.
		String where = "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))";

		c2 = database.query("ass_attachments", new String[] { "_id" }, where, new String[] { parentId, type },
				null, null, null);
		if (c2 != null) {
			ret = c2.getCount();
			c2.close();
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
		Cursor c2 = null;

		String where = "parent=? AND type = ? AND (status IS NULL OR (status != 'deleted_forever' AND status != 'deleted'))";

		c2 = database.query("ass_contacts", new String[] { "_id" }, where, new String[] { parentId, type },
				null, null, null);

		if (c2 != null) {
			ret = c2.getCount();
			c2.close();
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

}
