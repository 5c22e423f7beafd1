package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Cal.RecurringEventExpander;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import java.util.ArrayList;
import java.util.List;

public class EgoTimerDatabase {

	public static String defaultOrder = "priority DESC";

	// Database fields
	private SQLiteDatabase database;
	private static DatabaseAdapter instance;
	private Context context;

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
		values.put("color", CommonUtils.randomEightDigits("noAlpha"));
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

		// A duplicate is matched with priority and a trailing 0 passed to taskExists, but the id
		// is then looked up with assigned_user_id -1, so the returned id is only found when such a
		// row has assigned_user_id -1; otherwise -1 is returned without inserting.
		if (taskExists(tnam, cat, assGoalId, stat, prio, 0) && !isRestored) {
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
			retID = findAppointmentIdByTitleAndDates(tnam, dateGT, enddate);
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
						.formatWeekStartString(inclCurrentDay);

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

}
