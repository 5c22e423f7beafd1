package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.FocusItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EgoTimerDatabase {

	private static DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	public static String defaultOrder = "priority DESC";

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
		Cursor c = database.query("goals", new String[] { "_id", "title",
				"parent", "goaltype", "rank", "category", "body", "priority",
				"status", "date", "points", "deadline" }, null, null, null,
				null, "sortingString ASC, _id DESC");
		return c;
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

		values.put("color", CommonUtils.getColor("noAlpha"));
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
}
