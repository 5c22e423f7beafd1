package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.FacebookPicture;
import com.selnevik.egoTimer.Models.GoalRecord;

import java.util.ArrayList;
import java.util.List;

public class EgoTimerDatabase {

	private SQLiteDatabase database;
	private static DatabaseHelper instance;
	private static DatabaseHelper dbHelper;

	public static String defaultOrder = "priority DESC";


	/**
	 * Builds a SQL WHERE fragment for the tasks query from a filter name. Dates are concatenated
	 * straight into the SQL, so they must keep the "yyyy-MM-dd HH:mm:ss" shape that SQLite date()
	 * and datetime() parse. An unknown filter name falls through to the "newTask" clause, and a
	 * null taskFilter throws NullPointerException on the first equals.
	 */
	public String buildTaskFilter(String taskFilter, boolean isAssigned, int day_today_int, boolean weekstartsMonday, long user_id) {
		String where4 = "";

		// Passing false here, unlike the true used by the save methods, gives the form compared
		// against date(dateGT, 'localtime'). Both ends of each BETWEEN must be in the same time
		// basis.
		String now = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
		String relevantDate = now;
		// Postponed filters start at tomorrow. A task dated today therefore belongs to the "no" or
		// "includeLater" ranges and never to both.
		String tomorrowDate = CommonUtils.addDaysToDate(1, relevantDate, "yyyy-MM-dd HH:mm:ss");
		// Fixed outer bounds for the open-ended ranges. A dateGT before 2010-01-01 or after
		// 2500-01-01 matches none of the ranges.
		String futureDate = "2500-01-01 00:00:00";
		String startTime = "2010-01-01 00:00:00";

		String sql_next_day = CommonUtils.currentEndOfDay();

		// When isAssigned is true, "no" and "Postponed" also match routine tasks for day_today_int
		// through routineDayClause. "includeLater" and every case with isAssigned false use the
		// date range alone.
		if (taskFilter.equals("no") && isAssigned) {
			where4 = "status !='deleted' AND status !='deleted_forever' AND status !='completed' AND status !='inactive' "
					+ " AND ((date(dateGT, 'localtime') "
					+ " BETWEEN date('" + startTime + "') "
					+ "AND date('" + now + "')) "
					+ "OR " + routineDayClause(day_today_int) + ") ";
		} else if (taskFilter.equals("includeLater") && isAssigned) {
			where4 = "status !='deleted' AND status !='deleted_forever' AND status !='completed' AND status !='inactive' "
					+ " AND (date(dateGT, 'localtime') "
					+ " BETWEEN date('" + startTime + "') "
					+ "AND date('" + now + "')) ";
		} else if (taskFilter.equals("Postponed") && isAssigned) {
				where4 = "status !='deleted' AND status !='deleted_forever' AND status !='completed' AND status !='inactive' "
						+ " AND ((date(dateGT, 'localtime') "
						+ " BETWEEN date('" + tomorrowDate + "') "
						+ "AND date('" + futureDate + "')) "
						+ "OR " + routineDayClause(day_today_int) + ") ";
		} else if (taskFilter.equals("no") && !isAssigned) {

				where4 = "status !='deleted' AND status !='deleted_forever' "
						+ "AND status !='completed' AND status !='inactive' "
						+ " AND (date(dateGT, 'localtime') " + " BETWEEN date('"
						+ startTime + "') " + "AND date('" + now + "'))";
			
		} else if (taskFilter.equals("includeLater") && !isAssigned) {

				where4 = "status !='deleted' AND status !='deleted_forever' "
						+ "AND status !='completed' AND status !='inactive' "
						+ " AND (date(dateGT, 'localtime') " + " BETWEEN date('"
						+ startTime + "') " + "AND date('" + now + "'))";
			
		}  else if (taskFilter.equals("Postponed") && !isAssigned) {

			where4 = "status != 'deleted' " + "AND status !='deleted_forever' "
					+ "AND status != 'completed' " + "AND status != 'inactive' "
					+ " AND (date(dateGT, 'localtime') " + "BETWEEN date('"
					+ tomorrowDate + "') " + "AND date('" + futureDate
					+ "'))";
			
		} else if (taskFilter.equals("tasksonlyToday")) {

			where4 = "(" + "status !='deleted' AND status !='deleted_forever' "
					+ "AND status !='completed' AND status !='inactive' "
					+ " AND (date(dateGT, 'localtime') " + " BETWEEN date('"
					+ startTime + "') " + "AND date('" + now + "'))";
			
		} else if (taskFilter.equals("opentasks") || taskFilter.equals("opentasks_inclAssigned")) {

			where4 = "(status !='deleted' AND status !='deleted_forever' "
					+ "AND status !='completed' AND status !='inactive') ";
			
		} else if (taskFilter.equals("opentasks_incl_inactive")) {

			where4 = "(status !='deleted' AND status !='deleted_forever' "
					+ "AND status !='completed') ";
			
		} else if (taskFilter.equals("completed")) {
			where4 = "(status='completed')";

		} else if (taskFilter.equals("new") && !isAssigned) {
			where4 = "(status='newTask')";

		} else if (taskFilter.equals("deleted")) {

			// The second and third conditions are always true once status='deleted' holds, so only
			// that first test affects the result.
			where4 = "(status='deleted' AND status !='deleted_forever' AND status != 'newAppointment')";

		} else if (taskFilter.equals("allIncludingInactive")) {

			where4 = "(status !='deleted' AND status !='deleted_forever' "
					+ "AND status !='completed') ";
		} else if (taskFilter.equals("inactive")) {

			where4 = "(status='inactive')";

		} else if (taskFilter.equals("Open_ThisWeek")) {

			String startFrom = CommonUtils
					.formatWeekStartString(weekstartsMonday);
			// Unlike the branches above, this one compares datetime(dateGT) without 'localtime',
			// so dateGT is taken as stored.
			where4 = "status !='deleted' AND status !='deleted_forever' AND status !='completed'"
					+ " AND status !='inactive' "
					+ " AND ( datetime(dateGT) BETWEEN datetime('"
					+ startTime
					+ "') AND datetime('"
					+ startFrom
					+ "'))";
		} else if (taskFilter.equals("Open_NextWeek")) {

			String startFrom = CommonUtils
					.formatNextWeekStart(weekstartsMonday);
			String endTo = CommonUtils
					.formatNextWeekDateTime(weekstartsMonday);
			where4 = "status!='deleted' AND status !='deleted_forever' AND status!='completed' AND status!='inactive' "
					+ " AND ( datetime(dateGT) BETWEEN datetime('"
					+ startFrom
					+ "') AND  datetime('"
					+ endTo
					+ "'))";
		} else if (taskFilter.equals("Deleted_ThisWeek")) {
			String startFrom = CommonUtils.formatWeekStartDateTime(weekstartsMonday);
			String endTo = sql_next_day;
			// The Deleted_* filters range over the "date" column, which the save methods stamp
			// with the modification time. This means the deletion time is measured by the last
			// write, not by dateGT.
			where4 = "status='deleted'" + " AND ( datetime(date) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		} else if (taskFilter.equals("Deleted_LastWeek")) {

			String startFrom = CommonUtils.formatPreviousWeekStart(weekstartsMonday);
			String endTo = CommonUtils.formatPreviousWeekEnd(weekstartsMonday);
			where4 = "status='deleted'" + " AND ( datetime(date) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		} else if (taskFilter.equals("Deleted_LastMonth")) {

			String startFrom = CommonUtils.getPreviousMonthStart();
			String endTo = CommonUtils.getPreviousMonthEnd();
			where4 = "status='deleted'" + " AND ( datetime(date) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		}else if (taskFilter.equals("Completed_ThisWeek")) {
			String startFrom = CommonUtils.formatWeekStartDateTime(weekstartsMonday);
			String endTo = now;
			// Completed_* filters range over dateCompleted. The current week runs from week start
			// up to now.
			where4 = "status='completed' AND ( datetime(dateCompleted) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		} else if (taskFilter.equals("Completed_LastWeek")) {

			String startFrom = CommonUtils.formatPreviousWeekStart(weekstartsMonday);
			String endTo = CommonUtils.formatPreviousWeekEnd(weekstartsMonday);
			where4 = "status='completed' AND ( datetime(dateCompleted) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		} else if (taskFilter.equals("Completed_LastMonth")) {

			String startFrom = CommonUtils.getPreviousMonthStart();
			String endTo = CommonUtils.getPreviousMonthEnd();
			where4 = "status='completed' AND ( datetime(dateCompleted) BETWEEN datetime('"
					+ startFrom + "') "
					+ "AND  datetime('" + endTo + "'))";
		} else {

			where4 = "(status='newTask') ";

		}
		
		// Filters in this list keep the bare clause; every other filter, including the fallback,
		// is wrapped in parentheses and followed by assignedUserClause(user_id).
		// "Deleted_LastMonth" appears twice, so "Deleted_LastWeek" is not in the list and does get
		// the user clause appended.
		if (!(taskFilter.equals("completed") ||
				taskFilter.equals("assigned") ||
				taskFilter.equals("inactive") ||
				taskFilter.equals("deleted")  ||
				taskFilter.equals("opentasks_inclAssigned") ||
				taskFilter.equals("Deleted_ThisWeek") ||
				taskFilter.equals("Deleted_LastMonth") ||
				taskFilter.equals("Deleted_LastMonth") ||
				taskFilter.equals("Completed_ThisWeek") ||
				taskFilter.equals("Completed_LastWeek") ||
				taskFilter.equals("Completed_LastMonth") ||
				taskFilter.equals("opentasks_incl_inactive"))) {
			// The wrap keeps the OR inside the routine-day branches bound to its own group before
			// the user clause is added. For "tasksonlyToday" the clause opens with "(" and is
			// never closed here, so the closing parenthesis must come from assignedUserClause.
			where4 = " ( " + where4 + ") " + assignedUserClause(user_id);
		
		}
		
		return where4;
	}

	
	/**
	 * Collects the _id of every row returned by getGoalsByParent for each entry, in input order.
	 * An empty input list gives an empty list, and duplicate ids are kept.
	 */
	public List<String> collectIdsFromTables(List<String> tables) {
		List<String> ids = new ArrayList<String>();

	    for (String table : tables) {

		    Cursor cursor = getGoalsByParent(table);
			int indexGoalsId = cursor.getColumnIndex("_id");
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					String goalsId = cursor.getString(indexGoalsId);
					ids.add(goalsId);
					cursor.moveToNext();
				}
			}
			// Closed on every pass, including when the cursor is empty, so no cursor stays open
			// per table.
			cursor.close();
	    }

		return ids;
	}
	
	
	public void updateSharingAttempts(int nr_attempts, String assId, String tableType, String shared_user_email, String user_email) {

		String now = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();

		cv.put("nr_attempts", nr_attempts);
		cv.put("date", now);


		String where = "assId =? AND table_type =? AND shared_user_email =? AND user_email =?";
		String[] whereArgs = new String[]{assId, tableType, shared_user_email, user_email };

		database.update("cache_sharings", cv, where, whereArgs);

	}


	public void deleteSnoozeReminder(long snoozeParent, long snoozeStartMillis) {

		String where = "parent=? AND type = 'SNOOZE' AND startMillis =?";
		String[] whereArgs = new String[]{Long.toString(snoozeParent), Long.toString(snoozeStartMillis)};

		database.delete("reminders", where, whereArgs);

	}

	/**
	 * A nr_attempts value of 0 means a first attempt and inserts a new row. Any other value
	 * updates the row matched by assId, table type and both emails. If no such row exists, the
	 * update writes nothing and no row is created.
	 */
	public void saveCacheSharing(String status, int nr_attempts,
							String assIdCloud,
							String assId, String table_type, String share_type, String shared_user_email, String user_email,
							int do_not_send_email, int is_user_me, String message)  {
		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();


		cv.put("status", status);
		cv.put("nr_attempts", nr_attempts);
		cv.put("assId_cloud", assIdCloud);
		cv.put("assId", assId);
		cv.put("table_type", table_type);

		cv.put("share_type", share_type);

		cv.put("shared_user_email", shared_user_email);
		cv.put("do_not_send_email", do_not_send_email);
		cv.put("is_user_me", is_user_me);
		cv.put("user_email", user_email);
		cv.put("message", message);

		cv.put("date", now);


		if (nr_attempts == 0) {
			database.insert("cache_sharings", null, cv);

		} else {


			String where = "assId =? AND table_type =? AND shared_user_email =? AND user_email =?";
			String[] whereArgs = new String[]{assId, table_type, shared_user_email, user_email };

			database.update("cache_sharings", cv, where, whereArgs);


		}

	}

	/**
	 * Returns false when the ALTER fails, for example because the column already exists. Callers
	 * can run this repeatedly without error.
	 */
	public boolean addAssignedTaskIdColumn() {


			try {
				database.execSQL("ALTER TABLE appointments ADD COLUMN assTaskId");

				return true;
			} catch (SQLException e) {
			}
			return false;

	}
	
	
	/**
	 * True when at least one task has this sortingString. The number is compared as its decimal
	 * text.
	 */
	public boolean hasTaskWithSortingString(int sortingString) {
		boolean exists = false;
	    String whereClause = "sortingString = ?";
	    String sSortingString = Integer.toString(sortingString);
	    String[] args = new String[] {sSortingString};
	    Cursor mCursor = database.query("tasks", new String[] {"sortingString"},
	    		whereClause, args,
	                    null, null, null);
	    mCursor.moveToFirst();
	    int numRows = mCursor.getCount();
	    mCursor.close();
	    if (numRows > 0) {
	    	
	    	exists = true;
	    }
	    return exists;
	}

	public boolean updateCategoryFocus(int hasFocus, String taskcat_id) {
		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();
		cv.put("hasFocus", hasFocus);
		cv.put("date", now);
		
		return database.update("categories", cv, "_id =?", new String[] { taskcat_id }) > 0;
	}

	public boolean updateBirthday(FacebookPicture fbPicture) {

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();
		cv.put("title", fbPicture.fbName);
		cv.put("birthday_day", fbPicture.fbSize);
		cv.put("birthday_month", fbPicture.fbMonth);
		cv.put("birthday_year", fbPicture.fbYear);
		
		// An empty contact id keeps the stored contact_id rather than clearing it.
		if (CommonUtils.isNotEmpty(fbPicture.fbData)) {
			cv.put("contact_id", fbPicture.fbData);
		}
		// Resetting the status to "new" marks the edited birthday as changed.
		cv.put("status", "new");
		cv.put("date", now);
		
		return database.update("birthdays", cv, "_id=?", new String[] { fbPicture.fbId }) > 0;

	}
 

	public boolean updateGoal(GoalRecord goalRecord) {


		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();
		cv.put("title", goalRecord.title);
		cv.put("parent", goalRecord.parent);
		cv.put("category", goalRecord.category);
		cv.put("rank", goalRecord.rank);
		cv.put("deadline", goalRecord.deadline);
		cv.put("priority", goalRecord.priority);
		cv.put("status", goalRecord.status);
		cv.put("sortingString", goalRecord.sortingString);
		

		cv.put("date", now);
		
		return database.update("goals", cv, "_id=?", new String[] { goalRecord.goalId }) > 0;

	}

	public boolean hasAppWidget(String app_widget_id) {
		Cursor mCursor = database.query("app_widgets",
				new String[] { "_id" },
				"app_widget_id=?",
				new String[] { app_widget_id }, null, null,
				null);
		if (mCursor != null) {
			mCursor.moveToFirst();
			int numRows = mCursor.getCount();
			mCursor.close();
			if (numRows > 0) {
				 
				return true;
			}
		}
		 
		return false;
	}

	public boolean updateGoalPriority(String taskId, int priority) {

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		
		ContentValues cv = new ContentValues();
		cv.put("priority", priority);
		cv.put("date", now);
		
		return database.update("goals", cv, "_id =?", new String[] { taskId }) > 0;
	}
	
	
	public boolean saveSharing(String cloudId, int user_id_cloud, String user_name, String sharer_user_email,
			String assIdCloud,
			String assId, String table_type, String share_type, int shared_user_id_cloud, String shared_user_email, String shared_user_name,
			String status, String message, String shared_date, String date)  {
		 

			String where = "cloudID=?";

		    String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

			ContentValues cv = new ContentValues();
			cv.put("cloudID", cloudId);
			cv.put("status", status);
			cv.put("table_type", table_type);
			cv.put("user_id_cloud", user_id_cloud);
			cv.put("user_name", user_name);
			cv.put("sharer_user_email", sharer_user_email);
			cv.put("assId", assId);
			cv.put("assId_cloud", assIdCloud);
			cv.put("shared_user_id_cloud", shared_user_id_cloud);
			cv.put("shared_user_email", shared_user_email);
			cv.put("shared_user_name", shared_user_name);
			cv.put("message", message);
			cv.put("shared_date", shared_date);
			cv.put("share_type", share_type);
			cv.put("date", date);
			cv.put("last_cloud_sync_date", now);


			// This is an upsert keyed on cloudID. An existing cloud row is overwritten, and
			// otherwise a new row is inserted. last_cloud_sync_date records local time, while
			// "date" keeps the value passed in.
			if (cloudIdExists("sharings", cloudId)) {

				return database.update("sharings", cv,
						where, new String[] { cloudId }) > 0;

			} else {


				return database.insert("sharings", null, cv) > 0;

			}

	}
	
	
	public boolean saveSharingLog(String cloudId, int user_id_cloud,
			String assIdCloud,
			String assId, String table_type, String status, String predicate, String log, String comment,
			String user_name, String affected_user_ids_cloud, String log_date, String date)  {
		 

		String where = "cloudID=?";

		    String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

			ContentValues cv = new ContentValues();
			cv.put("cloudID", cloudId);
			cv.put("status", status);
			cv.put("table_type", table_type);
			cv.put("user_id_cloud", user_id_cloud);
			cv.put("assId", assId);
			cv.put("assId_cloud", assIdCloud);
			cv.put("predicate", predicate);
			cv.put("log", log);
			cv.put("comment", comment);
			cv.put("user_name", user_name);
			cv.put("affected_user_ids_cloud", affected_user_ids_cloud);
			cv.put("date", date);
			cv.put("log_date", log_date);
			cv.put("last_cloud_sync_date", now);


			if (cloudIdExists("sharings_log", cloudId)) {

				return database.update("sharings_log", cv,
						where, new String[] { cloudId }) > 0;

			} else {

				return database.insert("sharings_log", null, cv) > 0;

			}

	}


	public boolean updateSubtaskAssignee(String subtaskId, long assignedUserId, String assignedUserName, int isShared) {

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues cv = new ContentValues();
		cv.put("assigned_user_id", assignedUserId);
		cv.put("assigned_user_name", assignedUserName);
		cv.put("isShared", isShared);

		cv.put("date", now);

		return database.update("subtasks", cv, "_id=?", new String[] { subtaskId }) > 0;


	}


	public boolean hasGoalParentLink(String appointmentsId, String goalId) {

		  String sTable = "goal_parents_app_cp";
            boolean distinct = true;
            String[] columns = new String[] { "_id" };
            String selection = "assGoalId=? AND appointment_id=? AND status != 'deleted_forever'";
            String[] selectionArgs = new String[] { goalId, appointmentsId };
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;

            Cursor cursor = database.query(distinct, sTable, columns,
                    selection, selectionArgs, groupBy, having, orderBy,
                    limit);
		     
            if (cursor != null) {
            	
                if ((cursor.getCount()) > 0) {
                	cursor.close();
                	return true;
                }
            }
            
            if (cursor != null) {
            	cursor.close();
            }
            
            return false;

	}


	public boolean saveSticker(String cloudId, String parent, int stickerId, String type, String status, String date)  {

		String now = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("cloudID", cloudId);
		cv.put("parent", parent);
		cv.put("stickerID", stickerId);
		cv.put("type", type);
		cv.put("status", status);
		cv.put("date", date);
		cv.put("last_cloud_sync_date", now);

		// Matching runs first on cloudID and then on parent plus type. The second step means a
		// sticker from the cloud replaces a local one of the same type on the same parent instead
		// of adding a second one.
		if (cloudIdExists("stickers", cloudId)) {

			return database.update("stickers", cv, "cloudID=?", new String[] { cloudId }) > 0;

		} else {
			if (stickerExists(parent, type)) {
				return database.update("stickers", cv, "parent=? AND type=?", new String[] { parent, type }) > 0;

			} else {
				return database.insert("stickers", null, cv) > 0;

			}

		}

	}
	
	/**
	 * Any null argument returns false without a query. Rows with status 'deleted' or
	 * 'deleted_forever' are not counted.
	 */
	public boolean appointmentExists(String title, String dateGT, String enddate) {

	    String selection = "title=? AND dateGT=? AND enddate=? AND status!= 'deleted' AND status!= 'deleted_forever'";

	    String distinct = "_id";
	    String table = "appointments";
	    String groupBy = null;
	    String orderBy = null;
	    
	    Cursor mCursor = null;
		// A null title, dateGT or enddate skips the query entirely and returns false.
		if (title != null
	    		&& dateGT != null
	    		&& enddate != null) {
	    	
	    	mCursor = database.query(table, new String[]{distinct}, selection,
	                    new String[] { title, dateGT, enddate }, groupBy, null, orderBy);
	    }
	    
	    if (mCursor == null) {
	    	return false;
	    }
	    
	    int numResults = mCursor.getCount();
	    mCursor.close();
	    
	    if (numResults > 0) {
	    	return true;
	    }
	    
	    return false;
	    
	}

	
	public boolean markReminderDeleted(String parent, String type, 
			String remindertype, int reminder) {
			

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues cv = new ContentValues();
		cv.put("status", "deleted");
		cv.put("date", now);
			return database.update("reminders", cv, 
					"parent = ?  AND type=? AND reminder=? AND remindertype=?", new String[] {  parent, 
						type, Integer.toString(reminder), remindertype}) > 0; 

	}
	

	public boolean saveNote(
	        String noteId,
	        String title,
	        String body,
	        int priority,
	        String deadline,
	        String category,
	        String status,
	        String type,
	        String parent,
	        String created,
	        int isShared
	)  {


		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		// An empty title is skipped but reported as success, so a sync caller does not treat it as
		// a failure.
		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		}
		
			ContentValues cv = new ContentValues();
			cv.put("cloudID", noteId);
			cv.put("title", title);
			cv.put("body" , body);
			cv.put("type", type);
			cv.put("priority", priority);
			cv.put("category", category);
			cv.put("status", status);
			cv.put("dateGT", deadline);
			cv.put("parent", parent);
			// -2 leaves the shared flag untouched
			if (isShared != -2) {
				cv.put("isShared", isShared);
			}
			cv.put("date", created);
			cv.put("last_cloud_sync_date", now);

			if (cloudIdExists("notes", noteId)) {
				
				return database.update("notes", cv, "cloudID=?", new String[] { noteId }) > 0;
				
			} else {
				
				// A local note without this cloud id but with matching content is linked to the
				// cloud id instead of being inserted again. Only its cloudID changes, and the
				// cloud values in cv are not written.
				if (hasNote(title, body, status, category, type, deadline)) {

					String currLoadedNoteId = findNoteId(title, body, status, category, type, deadline);

					return updateCloudId("notes", currLoadedNoteId, noteId);
					
				} else {
					return database.insert("notes", null, cv) > 0;
				}
			}

	}


	public boolean saveSparetime(String sparetimeId, String title, String memo,
			int priority, String date, String category, String status, String rank,
			String type, String parent, String created)  {
		
		// The same empty-title rule applies as in saveNote. The check runs before the timestamp is
		// taken.
		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		}

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

			ContentValues cv = new ContentValues();
			cv.put("cloudID", sparetimeId);
			cv.put("title", title);
			cv.put("body" , memo);
			cv.put("priority" , priority);
			cv.put("category" , category);
			cv.put("dateGT" , date);
			cv.put("status" , status);
			cv.put("rank", rank);
			cv.put("type", type);
			cv.put("parent", parent);
			cv.put("date", created);
			cv.put("last_cloud_sync_date", now);

		
			if (cloudIdExists("sparetime", sparetimeId)) {

				return database.update("sparetime", cv, "cloudID=?", new String[] { sparetimeId }) > 0;

			} else {
				
				// Local matching uses only title and type, so two spare-time rows sharing both
				// resolve to whichever getSparetimeIdByTitle returns.
				if (sparetimeExists(title, type)) {

					String currLoadedSparetimeId = getSparetimeIdByTitle(title, type);

					return updateCloudId("sparetime", currLoadedSparetimeId, sparetimeId);
					
				} else {
					return database.insert("sparetime", null, cv) > 0;
				}
				
			}

	}

	public boolean saveGoal(String goalId, String title, String body,
			int priority, String goaltype, String category, String status, String rank,
			String parent, String date, String deadline, String percent_completed, String points,
			String sortingString, String created, int isShared)  {

		String now  = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		if (!CommonUtils.isNotEmpty(title)) {
			return true;
		}
		
			ContentValues cv = new ContentValues();
			cv.put("cloudID", goalId);
			cv.put("title", title);
			cv.put("body" , body);
			cv.put("priority", priority);
			cv.put("goaltype", goaltype);
			cv.put("category", category);
			cv.put("status", status);
			cv.put("dateGT", date);
			cv.put("rank", rank);
			cv.put("parent", parent);
			cv.put("deadline", deadline);
			cv.put("percent_complete", percent_completed);
			cv.put("points", points);
			cv.put("sortingString", sortingString);
			// -2 leaves the shared flag untouched
			if (isShared != -2) {
				cv.put("isShared", isShared);
			}
			cv.put("date", created);
			cv.put("last_cloud_sync_date", now);

		
			if (cloudIdExists("goals", goalId)) {
				
				// The old title is read before the update. updateTaskCategory has to see both the
				// old and the new title, and after the update only the new one would remain.
				String currentTitle = getGoalTitleByCloudId(goalId);
				if (!title.equals(currentTitle)) {
					String currLoadedGoalId = getIdByCloudId("goals", goalId);
					updateTaskCategory(currentTitle, title, currLoadedGoalId, currLoadedGoalId);
				}

				return database.update("goals", cv, "cloudID=?", new String[] { goalId }) > 0;
				
			} else {
				
				// hasGoal also checks status, but getGoalId looks up without it. The id found may
				// therefore belong to a row with a different status that has the same title,
				// category, rank and parent.
				if (hasGoal(title, status, category, rank, parent)) {

					String currLoadedGoalId = getGoalId(title, category, rank, parent);

					return updateCloudId("goals", currLoadedGoalId, goalId);
					
				} else {
					return database.insert("goals", null, cv) > 0;
				}

			}

	}


}
