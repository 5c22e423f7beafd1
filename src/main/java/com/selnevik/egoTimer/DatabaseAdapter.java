package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import java.util.List;

/**
 * Wraps the app's SQLiteDatabase with table-specific reads and writes. Query methods that return a
 * Cursor hand ownership to the caller, who must close it; boolean and String lookups close their
 * own cursors.
 */
public class DatabaseAdapter {
	public static String defaultOrder = "priority DESC";
	private SQLiteDatabase database;
	private Context context;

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
		Cursor c = database.rawQuery(sqlGetRows, new String[] { id });

		return c;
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
		Cursor c = database.rawQuery(sqlGetRows, new String[] { since_time });

		return c;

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
		Cursor c = database.rawQuery(sqlGetRows, new String[] { since_time });

		return c;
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

}
