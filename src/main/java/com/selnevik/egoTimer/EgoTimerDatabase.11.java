package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class EgoTimerDatabase {

	private static DatabaseHelper instance;

	private SQLiteDatabase database;

	private Context context;

	public static String defaultOrder = "priority DESC";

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
	 * type chooses the source. "calendars" looks up a calendar by calendar_type. "isotimer_events"
	 * looks up an event by calendar_type and buberType. Any other value is used as a table name,
	 * and table is the row _id in it. Every failure or unmatched case returns "" instead of
	 * throwing.
	 */
	public String getDisplayName(String calendar_type, String table, String type, String buberType) {

		try {
			if (CommonUtils.isNotEmpty(type)) {

				if (type.equals("calendars")) {
					if (CommonUtils.isNotEmpty(calendar_type)) {

						CalendarProvider cp = new CalendarProvider(context);
						// The provider cursor is read without moving it, so this relies on
						// getCalendar returning a cursor already positioned on a row.
						Cursor cal = cp.getCalendar(calendar_type);
						if (cal != null) {
							String calname = cal.getString(cal.getColumnIndex("name"));
							calname = CommonUtils.nullToEmpty(calname);
							return calname;
						}
					} else {
						return "";
					}
				}

				else if (type.equals("isotimer_events")) {
					if (CommonUtils.isNotEmpty(buberType)) {
						CalendarProvider cp = new CalendarProvider(context);
						Cursor cal = cp.getEvent(calendar_type, buberType);
						if (cal != null) {
							String calname = cal.getString(cal.getColumnIndex("title"));
							calname = CommonUtils.nullToEmpty(calname);
							return calname;
						}
					}
				} else {
					if (CommonUtils.isNotEmpty(table)) {
						// type becomes part of the SQL as a table name, so it must name an
						// existing table with a title column. Otherwise the exception is caught
						// below and "" is returned.
						String query = "SELECT title FROM " + type + " WHERE _id = ?";
						Cursor cursor = database.rawQuery(query, new String[] { table });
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

	public Cursor getNotesByCategory2(String categoryName) {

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

}
