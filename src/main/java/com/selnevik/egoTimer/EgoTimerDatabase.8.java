package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.ProgressReport.ProgressItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Data-access layer over one SQLiteDatabase; query methods return cursors already moved to the
 * first row, and the caller must close them.
 */
public class EgoTimerDatabase {

	private static DatabaseHelper dbHelper;
	private static DatabaseHelper instance = null;
	private SQLiteDatabase database;
	private Context context;
	
	public static String defaultOrder = "priority DESC";
	
	public Cursor getReminders(String parentID, String parentType,
			String reminderType, int reminder) {
		// Rows with a NULL status are kept on purpose; in SQL, status!='deleted' alone would drop
		// them.
		Cursor result = database.query(true, "reminders", new String[] { "_id",
				"reminder", "reminderID", "reminderID_CP", "action",
				"startMillis", "remindertype" }, "parent=?" + " AND "
				+ "type=?" + " AND " + "reminder=?" + " AND " + "remindertype=?" + " AND " + 
				"((" + "status!='deleted'" + " AND " + "status!='deleted_forever'" + ") OR "
												+ "status IS NULL )", new String[] { parentID, parentType,
				Integer.toString(reminder), reminderType }, null, null, null,
				null);
		if (result != null)
			result.moveToFirst();
		return result;
	}

	public boolean reminderExists(long eventId, String reminderId, long startMillis, int minutesBefore) {
		boolean result = false;

		// The fixer table is created on first use, so this check works on databases made before
		// the table existed.
		if (!tableExists("reminder_dupl_fixer")) {
			createReminderDuplFixerTable();
		}

		// A reminder counts as a duplicate by event, start time and minutes before; reminderId is
		// not part of the match.
		Cursor cursor = database.query("reminder_dupl_fixer", new String[] {
				"_id" }, "appointment_id =?" + " AND " + "startMillis =?"
				+ " AND " + "reminder =? ", new String[] {
				Long.toString(eventId), Long.toString(startMillis),
				Integer.toString(minutesBefore) }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			result = true;
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	public boolean hasGoogleAppointment(String appointmentID) {
		// Permanently deleted rows don't count, so a new Google appointment can be saved for the
		// same appointment afterwards.
		Cursor cursor = database.query(true, "appointments_google",
				new String[] { "_id" }, "appointment_id=?" + " AND "
						+ "status != 'deleted_forever'", new String[] { appointmentID },
				null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}
	
	
	public Cursor getInactiveTasks(long assignedUserID) {
		
		String filter = " ( " + "status=?) " + assignedUserClause(assignedUserID);
		
		Cursor result = database.query(true, "tasks", new String[] { "_id",
				"title", "priority", "status", "dateGT", "category",
				"assGoalId", "repeatXdays", "isRoutineMo", "isRoutineTu",
				"isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa",
				"isRoutineSu", "sortingString", "isShared", "assigned_user_id", "assigned_user_name" }, filter, new String[] { "inactive" },
				null, null, "priority DESC" + ", " + "title COLLATE NOCASE ASC", null);
		if (result != null)
			result.moveToFirst();

		return result;
	}
	
	public Cursor getTasksByGoal(String goalID, int hideCompleted, long assignedUserID) {
		
		// The "no" status value goes to buildTaskFilter, which sets what it means for the task
		// filter.
		String statusClause = "no";
		String filter = buildTaskFilter(statusClause, false, hideCompleted, false, assignedUserID);
				
		Cursor result = database.query("tasks", new String[] { "_id", "title",
				"body", "priority", "status", "date", "category", "tasktype",
				"assGoalId" }, "assGoalId=?" + " AND " + filter, new String[] {
				goalID }, null, null, "_id DESC" );
		if (result != null)
			result.moveToFirst();
		return result;
	}
	
	
	public Cursor getGoalCategories(String goalStatus, int hideCompleted, boolean isGoal, long assignedUserID) {
		

		String filter = buildTaskFilter(goalStatus, false, hideCompleted, isGoal, assignedUserID);
		
		Cursor result = database
				.query("tasks", new String[] { "_id", "assGoalId", "category" },
						filter, null, "category, assGoalId", "", null);
		if (result != null)
			result.moveToFirst();
		return result;
	}
	
	
	public Cursor getCompletedTasksOnDate(String dateStr, long assignedUserID) {
		
		String status = "completed";
		// The status is inlined as a literal; only the date is bound, so the single argument fills
		// date(?).
		String statusClause = "status='" + status + "'";
		String dateClause = " AND "
				+ " date(dateCompleted, 'localtime')  = date(?)";
		
		String filter = " ( " + statusClause + dateClause + ") " + assignedUserClause(assignedUserID);
		
		Cursor cursor = database
				.query(true,
						"tasks",
						new String[] { "_id", "title", "status", "priority",
								"assGoalId", "category", "tasktype",
								"dateCompleted" }, filter, new String[] { dateStr }, null, null,
						"dateCompleted DESC", null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	
	public Cursor searchAttachments(String search, SearchableActivity.TimeFilter timeFilter, String dateColumn, boolean weekStartsSunday) {
		String searchValue = "%" + search + "%";
		String dateFilter = getDateRangeClause(timeFilter, dateColumn, weekStartsSunday);

		Cursor cursor = database.query("ass_attachments", new String[] { "_id", "title", "parent", "type", "date" },
				"status!= 'deleted_forever'" + " AND " + "status!= 'deleted'" + " AND " + "title LIKE ? " + dateFilter, 
				new String[] { searchValue }, null, null, getTaskOrderSql(), "500");
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}
	
	
	public Cursor getCompletedTasksBetween(String dateFrom, String dateTo, long assignedUserID) {

		String clause1 = "status='" + "completed" + "'";
		// dateCompleted is converted to local time before the compare, so dateFrom and dateTo must
		// be local-time strings.
		String clause2 = " datetime(dateCompleted, 'localtime') ";
		String clause3 = " BETWEEN ";
		String clause4 = "datetime(?)" + " AND "
				+ "datetime(?)";
		String filter1 = clause1 + " AND " + clause2 + clause3 + clause4;
		String filter = " ( " + filter1 + ") " + assignedUserClause(assignedUserID);
		
		Cursor cursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "dateGT", "dateCompleted" }, filter,
				new String[] { dateFrom, dateTo }, null, null, "dateGT ASC", null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}
	


	public Cursor getTasksBetweenDates(String dateFrom, String dateTo,
			String sort, long assignedUserID) {

		String orderBy;
		// "DateGT" sorts by due day and then priority; any other key still sorts by due day first
		// and then by that key.
		if (sort.equals("DateGT")) {
			String sortByPriority = getTaskSortOrder("Priority", "");
			String dateStr = "date(dateGT) ASC";
			orderBy =  dateStr + ", " + sortByPriority;
		} else {
			orderBy = "date(dateGT) ASC" + ", " + getTaskSortOrder(sort, "");
		}

		// Only open tasks count: deleted, inactive and completed ones are excluded before the date
		// range applies.
		String clause1 = "status != 'deleted'" + " AND " + "status !='deleted_forever'" + 
				" AND " + "status!='inactive'" + " AND " + "status!='completed'";
		String clause2 = " AND " + " datetime(dateGT, 'localtime') ";
		String clause3 = " BETWEEN ";
		String clause4 = "datetime(?)" + " AND "
				+ "datetime(?)";
		String filter1 = clause1 + clause2 + clause3 + clause4;
		
		String filter = " ( " + filter1 + ") " + assignedUserClause(assignedUserID);
		
		Cursor cursor = database.query(true, "tasks", new String[] { "_id",
				"title", "status", "body", "priority", "date", "category",
				"tasktype", "starttime", "dateGT", "isRoutineMo",
				"isRoutineTu", "isRoutineWe", "isRoutineTh", "isRoutineFr",
				"isRoutineSa", "isRoutineSu" },
						filter,
				new String[] { dateFrom, dateTo }, null, null, orderBy, null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	public String resolveReportValue(ProgressItem pitem) {
		boolean hasUpdated = false;

		// A ProgressItem with no rowID is matched to an existing row by key and date. It is
		// inserted only when neither a rowID nor a date match leads to a successful update.
		if (!CommonUtils.isNotEmpty(pitem.rowID)) {
			if (CommonUtils.isNotEmpty(pitem.date)) {
				pitem.rowID = ProgressItem.queryRowId(this, pitem.key, pitem.date);
				if (CommonUtils.isNotEmpty(pitem.rowID)) {
					// update the report by date
					hasUpdated = updateProgressItem(pitem);
				}
			}
		} else {
			hasUpdated = updateProgressItem(pitem);
		}

		// Also reached when an update with a known rowID changed no rows, for example if that row
		// is gone; a new row is inserted and rowID is replaced by the new id.
		if (!hasUpdated) {
			long reportId = insertProgressItem(pitem);
			// A failed insert gives -1, so rowID becomes "-1" and not empty.
			pitem.rowID = Long.toString(reportId);
		}

		return pitem.rowID;
	}

	/**
	 * Returns a fragment that starts with " AND " or is empty, so it can be appended directly to
	 * an existing WHERE clause.
	 */
	public String buildDateRangeClause(SearchableActivity.TimeFilter timeFilter, String dateColumn, boolean startWeekFromSun) {
		if (timeFilter == SearchableActivity.TimeFilter.All) {
			return "";
		}

		String toDate;
		// Fixed lower bound, so each filter covers everything from this date up to the computed
		// end point, not only the named period.
		String fromDate = "2010-01-01 00:00:00";

		if (timeFilter == SearchableActivity.TimeFilter.ThisWeek) {
			toDate = CommonUtils.formatWeekStartString(startWeekFromSun);
		} else if (timeFilter == SearchableActivity.TimeFilter.ThisMonth) {
			toDate = CommonUtils.getEndOfMonthFormatted();
		} else if (timeFilter == SearchableActivity.TimeFilter.ThisYear) {
			toDate = CommonUtils.currentDateTime();
		} else {
			return "";
		}

		// dateColumn is concatenated into the SQL, so it must be a column name chosen by code.
		return " AND " + "(" + "datetime(" + dateColumn + ", 'localtime') " + "BETWEEN " + "datetime(" + "'" + fromDate + "')" + " AND "
				+  " datetime(" + "'" + toDate + "')" + ")";
	}
	
	
	public String findTaskId(String title, String category, String assGoalID,
			String status, int priority, long assignedUserID) {
		
		String result = "";
		
		// Every field must match exactly; a null argument can't be bound for "=?", so all values
		// must be non-null.
		Cursor cursor = database.query("tasks", new String[] { "_id" },
				
				"title=?" + " AND " + "category =?" + " AND " + "assGoalId =?" + " AND " + "status=?" + " AND " + 
	                                "priority=?" + " AND " + "assigned_user_id=?",

				new String[] { title,  category,  assGoalID, status, Integer.toString(priority), Long.toString(assignedUserID) }, 
				null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();

			if (cursor.getCount() > 0) {
				result = cursor.getString(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		
		// getString returns null for a NULL _id; this keeps the empty-string "not found" contract.
		if (result == null) { result = ""; }

		return result;
	}
	
	public void ensureSyncColumns2() {

		String table = "appointments";

		// Each sync column is added only if it is missing, so this is safe to run again on an
		// upgraded database.
		if (!columnExists(table, "last_cloud_sync_date")) {
			addLastCloudSyncColumn(table);
		}

		if (!columnExists(table, "cloud_sync_status")) {
			addCloudSyncStatusColumn(table);
		}

	}

	public boolean saveAssContact(String cloudID, String title, String body, String contactID, String type,
                                  String parent, String status, String phone_number, String website, String email_address, String date) {
		
		boolean result = true;
		String last_cloud_sync_date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		// An empty title writes nothing and still reports success.
		if (!CommonUtils.isNotEmpty(title)) { return true; }
		
		
		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("title", title);
		values.put("contact_id", contactID);
		values.put("body", body);
		values.put("type", type);
		values.put("parent", parent);
		values.put("phone_number", phone_number);
		values.put("website", website);
		values.put("email_address", email_address);
		values.put("status", status);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		// An existing contact is matched on contact_id, parent and type, and the same triple
		// limits the update, so each triple keeps only one row.
		if (assContactExists(contactID, parent, type)) {
			String where = "contact_id=?" + 
						" AND " + "type=?" + 
							" AND " + "parent=?";
			result = database.update("ass_contacts", values, where,	new String[] { contactID, type, parent} )  > 0;
		} else {
			result = database.insert("ass_contacts", null, values) > 0;
		}
		
		return result;
	}

	public boolean updateGoalSortingString(String rowID, int sortingString) {
		String currentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("sortingString", sortingString);
		values.put("date", currentDateTime);

		// The modification date is stamped too, so a sort change counts as an edit.
		return database.update("goals", values, "_id=?", new String[] { rowID }) > 0;
	}

	public boolean updateTaskAssignedUser(String rowID, long assignedUserID, String assignedUserName, int sharedFlag) {
		String currentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("assigned_user_id", assignedUserID);
		values.put("assigned_user_name", assignedUserName);
		values.put("isShared", sharedFlag);
		values.put("date", currentDateTime);

		return database.update("tasks", values, "_id=?", new String[] { rowID }) > 0;
	}

	public boolean languageExists(String id, String code) {
		boolean result = false;

		Cursor cursor = database.query("languages", new String[] { "_id" },
				"languageID =?" + " AND " + "isoCode=?",
				new String[] { id, code }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			result = true;
			cursor.close();
		} else {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public boolean updateTask(String rowID, String title, String body,
			String priority, String category, String status, String taskType,
			String dueDate, String startTime, String endDate, String endTime,
			String reminder, String repeatDays) {
		String currentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss",true);

		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("title", title);
		values.put("body", body);
		values.put("priority", priority);
		values.put("category", category);
		values.put("tasktype", taskType);
		values.put("dateGT", dueDate);
		values.put("starttime", startTime);
		values.put("endtime", endTime);
		values.put("enddate", endDate);

		values.put("date", currentDateTime);
		values.put("reminder", reminder);
		values.put("repeatXdays", repeatDays);

		return database.update("tasks", values, "_id=?", new String[] { rowID					} 
			) > 0;

	}

	public boolean updateSharedFlag(String table, String wrkstRowId, int sharedFlag) {
		String currentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss",true);

		ContentValues values = new ContentValues();

		values.put("isShared", sharedFlag);
		values.put("date", currentDateTime);

		return database.update(table, values, "_id=?", new String[] { wrkstRowId					} 
			) > 0;

	}
	
	public boolean assContactExists(String contactID, String parent, String type) {
		Cursor cursor = database.query("ass_contacts", new String[] { "_id" },
				"type=?" + " AND " + "parent =?" + " AND " + "contact_id =?",
				new String[] { type, parent, contactID }, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}

	public boolean assignedTimeExists(String goalID, String startTime,
			String type, String status) {
		Cursor cursor = database.query(true, "assignedtime",
				new String[] { "_id" },
				"goalID=?" + 
						" AND "  + "type=?" + 
						" AND " + "starttime=?" + 
		                " AND " + "status = ?",
				new String[] { goalID, type, startTime, status,  }, null,
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}

	public boolean locationExists(String title, String parent, String remindertype, String lat, String longi) {
		Cursor cursor = database.query(true, "ass_location",
				new String[] { "_id" },
				"title=?" + " AND " +
						"type=?" + " AND " +
						"parent=?" + " AND " +
						"latitude = ?" + " AND " + "longitude=?" + " AND " + 
						"status!= 'deleted_forever'",
				new String[] { title, remindertype, parent, lat, longi }, null, null,
				null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}

	public boolean taskEventExists(String rowID, String taskEventType,
			String dueDate, String fromDate, String toDate, String status) {
		Cursor cursor = database.query(true, "taskevents",
				new String[] { "_id" },
				"ass_rowid=?" + " AND " + "type=?" + " AND " + "parent=?" + " AND " + "dateGT = ?" + " AND " + 
	                    "enddate=?" + " AND " + "status=?",
				new String[] { rowID, taskEventType, dueDate, fromDate, toDate, status }, null,
				null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			if (cursor != null)
				cursor.close();
			return false;
		}
	}

	public boolean saveGoogleAppointment(String rowID, String cloudID,
			String googleID, String status, String title, String fromMillis,
			String toMillis, String date) {
		
		boolean result = true;
		
		String last_cloud_sync_date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		
		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("appointment_id", rowID);
		values.put("googleID", googleID);
		values.put("status", status);
		values.put("title", title);
		values.put("startMillis", fromMillis);
		values.put("endMillis", toMillis);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		if (cloudIdExists("appointments_google", cloudID)) {
			String where = "cloudID=?";
			result = database.update("appointments_google", values, where,
					new String[] { cloudID } ) > 0;
		} else {

			// No row has this cloudID yet, but the appointment already has a Google row: that row
			// is relinked to the new cloudID instead of inserting a duplicate, and the other
			// values passed in are not written.
			if (hasGoogleAppointment(rowID)) {

				String oldID = getAppointmentGoogleId(rowID);
				// Returns right away, so only the cloud ID changes on this path.
				return updateCloudId("appointments_google", oldID, cloudID);

			} else {

				result = database.insert("appointments_google", null, values) > 0;
			}
		}
		return result;
	}

	public boolean saveBirthday(String cloudID, String name, String birthdayDay,
			String birthdayMonth, String birthdayYear, String type,
			String facebookId, String contactId, String status, String date) {
		
		boolean result = true;
		String last_cloud_sync_date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		
		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("title", name);
		values.put("birthday_day", birthdayDay);
		values.put("birthday_month", birthdayMonth);
		values.put("birthday_year", birthdayYear);
		values.put("type", type);
		values.put("status", status);
		values.put("facebook_id", facebookId);
		values.put("contact_id", contactId);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		if (cloudIdExists("birthdays", cloudID)) {
			String where = "cloudID=?";
			result = database.update("birthdays", values, where,
					new String[] { cloudID } ) > 0;
		} else {
			// Day, month and year are parsed with a zero fallback, so a blank or non-numeric part
			// matches as 0 when looking for an existing birthday.
			String birthID = hasNote(name, CommonUtils.parseIntOrZero(birthdayDay), 
					CommonUtils.parseIntOrZero(birthdayMonth), CommonUtils.parseIntOrZero(birthdayYear), facebookId, contactId);
			if (CommonUtils.isNotEmpty(birthID)) {
 
				// The birthday matched by its fields only gets the new cloudID; the other values
				// in this call are not applied on this path.
				result = updateCloudId("birthdays", birthID, cloudID);

			} else {
				result = database.insert("birthdays", null, values) > 0;
			}
		}

		return result;

	}

	public boolean saveProgressReport(String cloudID, String title,
			String type, String body, String action, String actionType, String actionLimit, String actionInterval, String deadLine, 
			String showOnDiary, String parent, String parentType, String startDate, String status, String date) {

		boolean result = true;

		String last_cloud_sync_date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("status", status);
		values.put("title", title);
		values.put("type", type);
		values.put("body", body);
		values.put("action", action);
		values.put("action_type", actionType);
		values.put("action_limit", actionLimit);
		values.put("action_interval", actionInterval);
		values.put("deadline", deadLine);
		values.put("showOnDiary", showOnDiary);
		values.put("parent", parent);
		values.put("parent_type", parentType);
		values.put("start_date", startDate);
		values.put("date", date);
		values.put("last_cloud_sync_date", last_cloud_sync_date);

		if (cloudIdExists("progress_reports", cloudID)) {
			String where = "cloudID=?";
			result = database.update("progress_reports", values, where,
					new String[] { cloudID } ) > 0;
		} else {

			// Without a cloudID match, a report with the same parent, parent type, type, action
			// type and interval is overwritten in place, which keeps one report per such key.
			if (progressReportExists(parent, parentType, type, actionType, actionInterval)) {

				String where = "parent=?" + " AND " + "parent_type=?" + 
							" AND " + "type=?" + 
							" AND " + "action_type=?" + 
							" AND " + "action_interval=?";

				// Every row matching the five-part key is updated, and it returns at once.
				return database.update("progress_reports", values, where,
						new String[] { parent, parentType, type, actionType, actionInterval } ) > 0;
			} else {
				result = database.insert("progress_reports", null, values) > 0;
			}
		}
		return result;
	}
	
	public Cursor getUnsyncedGoogleAppointments() {
		
		Cursor cursor = database.query(true, "appointments_google",
				new String[] { }, "googleID IS NULL OR googleID= ''", null, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}
	
	public Cursor getGoalsByStatus2(String status) {

		Cursor cursor = database.query("goals", new String[] { "_id", "title",
				"dateGT", "date", "category", "status", "deadline", "priority",
				"rank", "parent", "points", "isShared" },
				"status =?",
				new String[] { status }, null, null, "title ASC");

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;

	}

	public Cursor getStickers(String parent, String type) {

		Cursor cursor = database.query("stickers", new String[] { "_id",
				"stickerID", "date", "parent", "type" },
				"parent=?" + " AND " + "type = ?"
						+ " AND " + "(" + "status != 'deleted_forever'"
						+ " AND " + "status != 'deleted')", new String[] {
						parent, type }, null, null, "date DESC");

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

	public String getGoogleTasksLastSync(String account) {
		// Default used when the account has no row. A stored NULL date_last_sync is returned as
		// null, not as this default.
		String result = "2010-01-01 00:00:00";
		Cursor cursor = database.query(true, "google_tasks_accounts",
				new String[] { "date_last_sync" }, "assoc_account= ?",
				new String[] { account }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				result = cursor.getString(cursor
						.getColumnIndex("date_last_sync"));
			}

			cursor.close();
		}
		return result;
	}

	
	public boolean updateSubtaskTitle(String rowID, String title) {

		String currentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("title", title);

		values.put("date", currentDateTime);

		return database.update("subtasks", values, "_id=?", new String[] { rowID						} 
			) > 0;

	}

	
	public List<String> getTimerAlarmIds(String timerID) {
		List<String> arr = new ArrayList<String>();
		Cursor cursor = database.query("timeralarms", new String[] { "_id" },
				"parent=?", new String[] { timerID }, null, null, "date DESC");

		if (cursor != null) {

			// Moving only when the cursor has rows keeps the loop from reading an empty cursor;
			// ids come out newest date first.
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {

					String id = cursor
							.getString(cursor.getColumnIndex("_id"));
					arr.add(id);

					cursor.moveToNext();
				}
			}

			cursor.close();
		}
		return arr;

	}
	
	public int getNextSortingIndex(int priority) {
		// Kept only when the query returns no cursor or no row; an aggregate query normally
		// returns one row, so in practice the value comes from MAX + 1.
		int result = 4;

		// Formatted without the boolean flag the other writes pass as true, so this upper bound
		// may be in a different time base than stored dates; keep that in mind when comparing it
		// with date(dateGT, 'localtime').
		String currDate = CommonUtils
				.currentDateFormatted("yyyy-MM-dd HH:mm:ss",false);

		Cursor cursor = database
				.query("tasks",
						new String[] { "MAX( sortingString) as maxSortingString" },
						"status!= 'deleted'"
								+ " AND " + "status!= 'deleted_forever'"
								+ " AND " + "status!= ?"
                + " AND " + "status!= ?" + 
						" AND " + "priority= ?"
						+ " AND " + "date(dateGT, 'localtime') " + " BETWEEN "
						+ "date('2010-01-01 00:00:00')" + " AND "
						+ "date('" + currDate + "')",
				
				new String[] { "completed", "inactive",
						Integer.toString(priority) },
				null, null, "_id DESC");

		if (cursor != null) {
			if (cursor.getCount() > 0) {

				cursor.moveToFirst();
				// MAX over zero matching rows still yields one row holding NULL, and getInt reads
				// NULL as 0, so with no tasks for this priority the result is 1, not the default
				// of 4.
				int maxSortIndex = cursor.getInt(cursor
						.getColumnIndex("maxSortingString"));

				result = maxSortIndex + 1;
			}
			cursor.close();
		}

		// skip values that are already taken
		while (hasTaskWithSortingString(result)) {
			result = result + 1;
		}

		return result;
	}
	


	public int countTasksOnDate(String dateStr, int priority, long assignedUserID) {
		int result = 0;

		// Two branches are OR-ed: routine tasks for the day count whatever their date, and dated
		// tasks count only when due on dateStr. The bound values go in order to the three status
		// placeholders and then the date.
		String filter1 = "(" + routineDayClause(priority)
						+ " AND " + "status !='deleted'"
						+ " AND " + "status !='deleted_forever'"
						+ ") OR (" + "status !=?" 
						+ " AND " + "status !=?"
						+ " AND " + "status!=? "
						+ " AND " +

						"date(dateGT, 'localtime') = date(?)" + ") ";
		
		String filter = " ( " + filter1 + ") " + assignedUserClause(assignedUserID);
		

		Cursor cursor = database.query("tasks", new String[] { "_id", "title",	"body", "priority", "status", 
				"date", "category", "tasktype" },
				 filter, 
				new String[] { "deleted", "inactive", "completed", dateStr }, null, null,
				"priority DESC");
		
		// The columns fetched are unused; only the row count matters. An empty result and a
		// missing cursor both give 0.
		if (cursor != null) {

			if (cursor.getCount() > 0) {
				result = cursor.getCount();
			} else {
				result = 0;
			}
			cursor.close();
		}
		
		return result;
	}

	
	
	public long insertAttachment(String title, String description,
			String contentUri, String appointmentId, String type,
			String attachmentType) {
		
		String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", description);
		values.put("path", contentUri);
		values.put("type", type);
		values.put("parent", appointmentId);
		values.put("status", "new");
		values.put("attachment_type", attachmentType);
		values.put("account_name_for_calendar_provider", "");
		values.put("date", date);

		return database.insert("ass_attachments", null, values);
	}

	
	public Cursor getRepeatingTasks(long assignedUserID) {
		
		// Both the empty and NULL checks are needed: only tasks with a non-empty repeat value are
		// returned.
		String filter = " ( " + "repeatXdays"
						+ "!=''" + " AND "
						+ "repeatXdays"
						+ " IS NOT NULL" + " AND "
						+ "status !='deleted'" 
						+ " AND " + "status!= 'deleted_forever'"
						+ " AND " + "status !='inactive'" + " ) " + assignedUserClause(assignedUserID);
		Cursor cursor = database.query("tasks", new String[] { "_id",
				"date_completed", "title", "body", "priority", "status",
				"date", "dateGT", "category", "tasktype", "repeatXdays",
				"reminder", "reminderID" }, filter, new String[] {}, null, null,
				"_id DESC");

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	public Cursor getOpenTasks(String sort, long assignedUserID) {
		String orderBy = getTaskSortOrder(sort, "AllOpen");
		
		String filter = " ( " + "status"
						+ "!=?" + " AND " + "status"
						+ "!=?" + " AND " + "status"
						+ " !=? "  + ") " + assignedUserClause(assignedUserID);
		Cursor cursor = database.query(true, "tasks", new String[] { "_id",
				"title", "priority", "status", "dateGT", "category",
				"assGoalId", "repeatXdays", "isRoutineMo", "isRoutineTu",
				"isRoutineWe", "isRoutineTh", "isRoutineFr", "isRoutineSa",
				"isRoutineSu", "sortingString",
				"assigned_user_id", "assigned_user_name" }, filter,
				new String[] { "completed", "deleted",
						"deleted_forever" }, null, null, orderBy, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

}
