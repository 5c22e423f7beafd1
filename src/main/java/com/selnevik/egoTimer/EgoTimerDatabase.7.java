package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnevik.egoTimer.Helpers.Utils;
import java.util.List;

public class EgoTimerDatabase {

	private SQLiteDatabase database;
	private static DatabaseHelper dbHelper;
	private Context context;

	public static String defaultOrder = "priority DESC";

	/**
	 * Creates a task or updates an existing one from synced data, and returns whether a row was
	 * written.
	 */
	public boolean saveTask(String cloudID, String title, String body,
			int priority, String tasktype, String category, String status,
			String starttime, String dateGT, String assGoalId,
			String isRoutineMo, String isRoutineTu, String isRoutineWe,
			String isRoutineTh, String isRoutineFr, String isRoutineSa,
			String isRoutineSu, String dateCompleted, String endtime,
			String enddate, String sortingString, String repeatXdays,
			String reminder, String color, String googleId,
			String googleTaskListId, String dataDate, boolean resetSyncDate,
			int isShared, long assignedUserId, String assignedUserName) {

		// An empty title writes nothing but still reports success, so callers treat the record as
		// handled rather than failed.
		if (!Utils.isNotEmpty(title)) {
			return true;
		}

		String localSyncDate = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("title", title);
		values.put("body", body);
		values.put("priority", priority);
		values.put("tasktype", tasktype);
		values.put("category", category);
		values.put("status", status);
		values.put("starttime", starttime);
		values.put("dateGT", dateGT);
		values.put("assGoalId", assGoalId);
		values.put("isRoutineMo", isRoutineMo);
		values.put("isRoutineTu", isRoutineTu);
		values.put("isRoutineWe", isRoutineWe);
		values.put("isRoutineTh", isRoutineTh);
		values.put("isRoutineFr", isRoutineFr);
		values.put("isRoutineSa", isRoutineSa);
		values.put("isRoutineSu", isRoutineSu);
		values.put("dateCompleted", dateCompleted);
		values.put("endtime", endtime);
		values.put("enddate", enddate);
		values.put("sortingString", sortingString);
		values.put("repeatXdays", repeatXdays);
		values.put("reminderID", reminder);
		values.put("googleID", googleId);
		values.put("google_tasklist_ID", googleTaskListId);
		// -2 means "leave unchanged": the column is left out of the values, so an update keeps the
		// stored isShared and an insert gets the column default.
		if (isShared != -2) {
			values.put("isShared", isShared);
		}
		if (assignedUserId != -2) {
			values.put("assigned_user_id", assignedUserId);
		}
		values.put("color", color);
		values.put("assigned_user_name", assignedUserName);

		// on reset both the date and the sync date take the default value
		String date = "2010-01-01 00:00:00";
		if (resetSyncDate) {
			localSyncDate = "2010-01-01 00:00:00";
		} else {
			date = dataDate;
		}

		values.put("date", date);
		values.put("last_cloud_sync_date", localSyncDate);

		// Matching runs in a fixed order: cloudID first, then googleID, then a content match on
		// title, category, goal, status, priority and assigned user. The first hit wins, so a row
		// found by cloudID is never checked against googleID.
		if (cloudIdExists("tasks", cloudID)) {
			if (title.equals("Help pages on website"))
				Utils.logDebug(" UPDATE Help pages on website");
			int i = database.update("tasks", values,
					"cloudID=?",
					new String[] { cloudID });

			return i > 0;
		} else if (existsByGoogleId("tasks", googleId)) {
			int i = database.update("tasks", values,
					"googleID=?",
					new String[] { googleId });

			return i > 0;
		} else if (taskExists(title, category, assGoalId, status, priority,
				assignedUserId)) {
			String id = findTaskId(title, category, assGoalId, status, priority,
					assignedUserId); // cloud id missing
			return updateCloudId("tasks", id, cloudID);

		} else {

			// Only new rows get an empty googleID and a timerTime of 900000 ms (15 minutes);
			// updates above keep their stored values for these columns.
			values.put("googleID", "");
			values.put("timerTime", "900000");

			long rowId = database
					.insert("tasks", null, values);

			return rowId > 0;
		}

	}

	public boolean hasAssNote(String title, String body, String parent,
			String type) {

		// Notes marked deleted or deleted_forever do not count as existing, so saving the same
		// note again is possible.
		Cursor cursor = database.query(true, "ass_notes",
				new String[] { "_id" },
				"title=? AND body=? AND type=? AND parent=?"
						+ " AND status!= 'deleted' AND status!='deleted_forever'", new String[] {
						title, body, type, parent }, null, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * Matches a category by cloudID, then by title, type and status; otherwise a new row is
	 * inserted.
	 */
	public boolean saveCategory(String cloudID, String title, String status,
			String type, int priority, int sortingString, String dataDate,
			int isShared) {

		if (!Utils.isNotEmpty(title)) {
			return true;
		}

		String localSyncDate = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		ContentValues values = new ContentValues();
		values.put("cloudID", cloudID);
		values.put("title", title);
		values.put("status", status);
		// hasFocus receives the same value as status.
		values.put("hasFocus", status);
		values.put("sortingString", sortingString);
		values.put("type", type);
		if (isShared != -2) {
			values.put("isShared", isShared);
		}
		values.put("date", dataDate);
		values.put("last_cloud_sync_date", localSyncDate);
		if (cloudIdExists("categories", cloudID)) {

			int i = database.update("categories", values,
					"cloudID=?",
					new String[] { cloudID });

			return i > 0;

		} else if (categoryExists(title, type, status)) {
			String id = findCategoryId(title, type, status);

			return updateCloudId("categories", id, cloudID);

		} else {
			long rowId = database.insert("categories",
					null, values);
			return rowId > 0;
		}
	}

	public boolean taskExists(String title, String category, String assGoalId,
			String status, int priority, long assignedUserId) {

		boolean exists = false;

		// A null goal id becomes empty so the selection argument is bound as a string.
		assGoalId = Utils.nullToEmpty(assGoalId);

		// Priority and assigned user id are compared as text. An assignedUserId of -2 is still
		// bound here and only matches rows holding -2.
		Cursor cursor = database.query("tasks",
				new String[] { "_id" },
				"title = ? AND category = ? AND assGoalId = ? AND status = ? AND priority = ? AND assigned_user_id = ?",
				new String[] { title, category, assGoalId, status,
						Integer.toString(priority), Long.toString(assignedUserId)}, null,
				null, null);
		if (cursor != null) {

			if (cursor.getCount() > 0) {
				exists = true;
			}
			cursor.close();
		}

		return exists;
	}

	public boolean hasAttachment(String title, String gDriveId, String parent,
			String type, String attType) {

		// Only deleted_forever attachments are excluded; plain deleted ones still count as
		// existing.
		Cursor cursor = database
				.query(true, "ass_attachments",
						new String[] { "_id" },
						"title=? AND gDriveID=? AND type=? AND parent=? AND status!= 'deleted_forever'"
								+ " AND attachment_type = ?", new String[] { title, gDriveId,
								type, parent, attType }, null, null, null, null);

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	public boolean hasNote(String gTitle, String body, String status,
			String category, String type, String dateGT) {

		Cursor cursor = null;
		// Diary notes with a dateGT must also match status and dateGT. All other notes match on
		// title, body, category and type only.
		if (type == null || dateGT == null || (!type.equals("type_diary"))) {

			cursor = database.query(true, "notes",
					new String[] { "_id" },
					"title=? AND body=? AND category=? AND type=? ",
					new String[] { gTitle, body, category, type }, null,
					null, null, null);
		} else {

			cursor = database.query(true, "notes",
					new String[] { "_id" },
					"title=? AND body=? AND status=? AND category=? AND type=? AND dateGT =?",
					new String[] { gTitle, body, status, category, type, dateGT },
					null, null, null, null);
		}

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	public boolean saveProgressItem(String cloudId, String type,
			String parent, String status, String actionNo, String percent,
			String success, String dateGT, String date) {

		String localSyncDate = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudId);
		values.put("status", status);
		values.put("type", type);
		values.put("parent", parent);
		values.put("action_number", actionNo);
		values.put("percent", percent);
		values.put("success", success);
		values.put("dateGT", dateGT);
		values.put("date", date);
		values.put("last_cloud_sync_date", localSyncDate);

		if (cloudIdExists("progress_items", cloudId)) {

			int i = database.update("progress_items",
					values, "cloudID=?",
					new String[] { cloudId });

			return i > 0;

		} else if (hasProgressItemOnDate(parent, type, dateGT)) {

			// date() drops the time part, so "2020-05-01 08:00:00" and "2020-05-01 23:59:00" count
			// as the same day.
			String where = "parent=? AND type=? AND "
					+ "(date(dateGT) =  date(?))";

			int i = database.update("progress_items",
					values, where, new String[] { parent, type, String.valueOf(dateGT) });

			return i > 0;

		} else {
			long rowId = database.insert("progress_items",
					null, values);
			return rowId > 0;
		}
	}

	public boolean saveLocation(String cloudId, String title, String body,
			String path, String type, String parent, String latitude,
			String longitude, String status, String dataDate) {

		String localSyncDate = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
		String iLatitude = latitude;
		String iLongitude = longitude;
		if (!Utils.isNotEmpty(title)) {
			return true;
		} else {

			ContentValues values = new ContentValues();
			values.put("cloudID", cloudId);
			values.put("title", title);
			values.put("body", body);
			values.put("path", path);
			values.put("type", type);
			values.put("parent", parent);
			values.put("latitude", latitude);
			values.put("longitude", longitude);
			values.put("status", status);
			values.put("date", dataDate);
			values.put("last_cloud_sync_date",
					localSyncDate);

			if (cloudIdExists("ass_location", cloudId)) {

				int i = database.update("ass_location",
						values, "cloudID=?",
						new String[] { cloudId });

				return i > 0;

			} else if (locationExists(title, parent, type, iLatitude,
					iLongitude)) {

				String where = "title=? AND "
						+ "parent=? AND "
						+ "type=? AND "
						+ "latitude=? AND "
						+ "longitude=?";

				int i = database.update("ass_location",
						values, where, new String[] { title, parent, type,
								iLatitude, iLongitude });

				return i > 0;

			} else {
				long rowId = database.insert("ass_location",
						null, values);

				return rowId > 0;
			}
		}
	}

	public boolean saveAttachment(String cloudId, String title, String body,
			String path, String gDriveId, String type, String parent,
			String location, String status, String attType, String dataDate) {

		String localSyncDate = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		if (!Utils.isNotEmpty(title)) {
			return true;
		} else {

			ContentValues values = new ContentValues();
			values.put("cloudID", cloudId);
			values.put("title", title);
			values.put("body", body);
			values.put("path", path);
			values.put("gDriveID", gDriveId);
			values.put("type", type);
			values.put("parent", parent);
			values.put("location", location);
			values.put("status", status);
			values.put("attachment_type", attType);
			values.put("date", dataDate);
			values.put("last_cloud_sync_date",
					localSyncDate);

			if (cloudIdExists("ass_attachments", cloudId)) {

				int i = database.update("ass_attachments",
						values, "cloudID=?",
						new String[] { cloudId });
				return i > 0;

			} else if (hasAttachment(title, gDriveId, parent, type, attType)) {
				// The fallback update uses the same five fields as hasAttachment, so it changes
				// exactly the rows that check found.
				int i = database.update(
						"ass_attachments",
						values,
						"title"
								+ "=? AND gDriveID=? AND parent=? AND type=? AND "
								+ "attachment_type"
								+ "=?", new String[] { title, gDriveId, parent,
								type, attType });

				return i > 0;
			} else {
				long rowId = database.insert(
						"ass_attachments", null, values);

				return rowId > 0;
			}
		}
	}

	/**
	 * Overwrites the appointment with this _id and sets "date" to the current time.
	 */
	public boolean updateAppointmentStatus(String id, String title, String body,
			 String priority,
			String category, String status, String tasktype, String dateGT,
			String starttime, String enddate, String endtime, String reminder,
			String repeatXdays) {

		String date = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("title", title);
		values.put("body", body);
		values.put("priority", priority);
		values.put("category", category);
		values.put("tasktype", tasktype);
		values.put("dateGT", dateGT);
		values.put("starttime", starttime);
		values.put("endtime", endtime);
		values.put("enddate", enddate);
		values.put("date", date);
		values.put("reminder", reminder);
		values.put("repeatXdays", repeatXdays);

		int i = database.update("appointments", values,
				"_id=?", new String[] { id });

		return i > 0;

	}

	public boolean saveSubtask(String cloudId, String title, String priority,
			String status, String category, String dateGT, String enddate,
			String reminder, String reminderId, String parent, String dataDate,
			String googleId, String googleTaskListId, int isShared,
			long assignedUserId, String assignedUserName) {

		if (!Utils.isNotEmpty(title)) {
			return true;
		}

		String localSyncDate = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudId);
		values.put("title", title);
		values.put("priority", priority);
		values.put("category", category);
		values.put("status", status);
		values.put("dateGT", dateGT);
		values.put("enddate", enddate);
		values.put("reminder", reminder);
		values.put("reminderID", reminderId);
		values.put("parent", parent);
		values.put("googleID", googleId);
		if (isShared != -2) {
			values.put("isShared", isShared);
		}
		if (assignedUserId != -2) {
			values.put("assigned_user_id", assignedUserId);
		}
		values.put("assigned_user_name", assignedUserName);
		values.put("google_tasklist_ID", googleTaskListId);
		values.put("date", dataDate);
		values.put("last_cloud_sync_date", localSyncDate);

		if (cloudIdExists("subtasks", cloudId)) {
			int i = database.update("subtasks", values,
					"cloudID=?", new String[] { cloudId });

			return i > 0;
		} else if (existsByGoogleId("subtasks", googleId)) {
			int i = database.update("subtasks", values,
					"googleID=?", new String[] { googleId });

			return i > 0;
		} else if (subtaskExists(title, parent)) {
			// Without a cloudID or googleID match, a subtask is identified by title and parent
			// alone, and every row with that pair is updated.
			int i = database.update("subtasks", values,
					"title=? AND parent=?", new String[] { title, parent });

			return i > 0;
		} else {
			long rowId = database.insert("subtasks", null, values);

			return rowId > 0;
		}
	}

	public boolean saveBulletEntry(String entryID, String languageID,
			String listTitle, String listInfoBody, String listSubTitle,
			String listBody, String sbTitle, String sbSubTitle, String sbBody,
			String sbInfoBody, String sbNumber, String sbentries, String style,
			String parentBulletId, String sbSubmission) {

		String date = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("entryID", entryID);
		values.put("languageID", languageID);
		values.put("listtitle", listTitle);
		values.put("listinfobody", listInfoBody);
		values.put("listsubtitle", listSubTitle);
		values.put("listbody", listBody);
		values.put("sbtitle", sbTitle);
		values.put("sbsubtitle", sbSubTitle);
		values.put("sbbody", sbBody);
		values.put("sbinfobody", sbInfoBody);
		values.put("sbnumber", sbNumber);
		values.put("sbentries", sbentries);
		values.put("style", style);
		values.put("parentbulletid",
				parentBulletId);
		values.put("sbsubmission", sbSubmission);
		values.put("date", date);

		// A bullet entry is keyed by entryID, languageID and parentbulletid together, so the same
		// entryID can exist once per language and parent.
		if (bulletEntryExists(entryID, languageID, parentBulletId)) {

			int i = database.update("bulletentries", values,
					"entryID=? AND "
							+ "languageID"
							+ " =? AND "
							+ "parentbulletid"
							+ "=?", new String[] { entryID, languageID,
							parentBulletId });

			return i > 0;

		} else {
			long rowId = database.insert("bulletentries",
					null, values);
			return rowId > 0;
		}
	}

	public boolean saveAppointment(String cloudId, String title, String body,
			String priority, String category, String status, String dateGT,
			String tasktype, String starttime, String endtime, String enddate,
			String isRoutineMo, String isRoutineTu, String isRoutineWe,
			String isRoutineTh, String isRoutineFr, String isRoutineSa,
			String isRoutineSu, String repeatXdays, String reminderId,
			String repeats_enddate, String repeats_count, String interval,
			String assoc_calendar, String dateCompleted, String color,
			String color_fg, String EXDATE, String assTaskId,
			String assGoalId, String dataDate) {

		String localSyncDate = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("cloudID", cloudId);
		values.put("title", title);
		values.put("body", body);
		values.put("priority", priority);
		values.put("category", category);
		values.put("status", status);
		values.put("dateGT", dateGT);
		values.put("tasktype", tasktype);
		values.put("starttime", starttime);
		values.put("endtime", endtime);
		values.put("enddate", enddate);
		values.put("isRoutineMo", isRoutineMo);
		values.put("isRoutineTu", isRoutineTu);
		values.put("isRoutineWe", isRoutineWe);
		values.put("isRoutineTh", isRoutineTh);
		values.put("isRoutineFr", isRoutineFr);
		values.put("isRoutineSa", isRoutineSa);
		values.put("isRoutineSu", isRoutineSu);
		values.put("repeatXdays", repeatXdays);
		values.put("reminderID", reminderId);
		values.put("repeats_enddate", repeats_enddate);
		values.put("repeats_count", repeats_count);
		values.put("interval", interval);
		values.put("assoc_calendar", assoc_calendar);
		values.put("dateCompleted", dateCompleted);
		values.put("color", color);
		values.put("color_fg", color_fg);
		values.put("EXDATE", EXDATE);

		values.put("reminder", "");
		values.put("assTaskId", assTaskId);
		values.put("assGoalId", assGoalId);
		values.put("date", dataDate);
		values.put("last_cloud_sync_date", localSyncDate);

		if (cloudIdExists("appointments", cloudId)) {

			int i = database.update("appointments", values,
					"cloudID=?",
					new String[] { cloudId });

			return i > 0;

		} else if (appointmentExists(title, dateGT, enddate)) {

			String id = findAppointmentIdByTitleAndDates(title, dateGT, enddate);

			return updateCloudId("appointments", id, cloudId);

		} else {
			// New appointments go through addAppointment rather than a raw insert, and the current
			// sync time is passed along.
			long rowId = addAppointment(title, "", tasktype, category, assGoalId,
					dateGT, starttime, endtime, enddate, "", reminderId, "x",
					repeatXdays, isRoutineMo, isRoutineTu, isRoutineWe, isRoutineTh,
					isRoutineFr, isRoutineSa, isRoutineSu, repeats_enddate,
					repeats_count, interval, assoc_calendar, localSyncDate, color,
					color_fg, null, false, assTaskId, cloudId);
			return rowId > 0;
		}
	}

	public boolean updateAppointmentWithExdate(String id, String title, String body,
			String priority, String category, String status, String tasktype,
			String dateGT, String starttime, String enddate, String endtime,
			String reminder, String repeatXdays,
			String isRoutineMo, String isRoutineTu, String isRoutineWe,
			String isRoutineTh, String isRoutineFr, String isRoutineSa,
			String isRoutineSu, String repeats_enddate,
			String repeats_count, String interval, String color, String color_fg,
			List<String> EXDATE) {

		String date = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("title", nullToEmpty(title));
		values.put("body", body);
		values.put("priority", priority);
		values.put("category", category);
		values.put("tasktype", tasktype);
		values.put("dateGT", dateGT);
		values.put("starttime", starttime);
		values.put("endtime", endtime);
		values.put("enddate", enddate);
		values.put("reminder", reminder);
		values.put("repeatXdays", repeatXdays);
		values.put("isRoutineMo", isRoutineMo);
		values.put("isRoutineTu", isRoutineTu);
		values.put("isRoutineWe", isRoutineWe);
		values.put("isRoutineTh", isRoutineTh);
		values.put("isRoutineFr", isRoutineFr);
		values.put("isRoutineSa", isRoutineSa);
		values.put("isRoutineSu", isRoutineSu);
		values.put("repeats_enddate", repeats_enddate);
		values.put("repeats_count", repeats_count);
		values.put("interval", interval);
		values.put("color", color);
		values.put("color_fg", color_fg);
		// The EXDATE list is stored as a single comma-joined string.
		values.put("EXDATE",
				Utils.joinWithComma(EXDATE));
		values.put("date", nullToEmpty(date));

		int i = database.update("appointments", values,
				"_id=?", new String[] { id });
		return i > 0;
	}

	public boolean updateRoutineDays(String id, boolean isRoutineMo,
			boolean isRoutineTu, boolean isRoutineWe, boolean isRoutineTh,
			boolean isRoutineFr, boolean isRoutineSa, boolean isRoutineSu

	) {

		String date = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		// Routine flags are stored as the strings "true" and "false", not as integers.
		values.put("isRoutineMo",
				String.valueOf(isRoutineMo));
		values.put("isRoutineTu",
				String.valueOf(isRoutineTu));
		values.put("isRoutineWe",
				String.valueOf(isRoutineWe));
		values.put("isRoutineTh",
				String.valueOf(isRoutineTh));
		values.put("isRoutineFr",
				String.valueOf(isRoutineFr));
		values.put("isRoutineSa",
				String.valueOf(isRoutineSa));
		values.put("isRoutineSu",
				String.valueOf(isRoutineSu));
		values.put("date", date);

		int i = database.update("tasks", values,
				"_id=?", new String[] { id });

		return i > 0;

	}

	/**
	 * The returned cursor is already moved to its first row, and the caller must close it. The
	 * same holds for the other cursor getters below.
	 */
	public Cursor getGoogleAppointmentIds() {
		Cursor cursor = database.query(true,
				"appointments_google",
				new String[] { "appointment_id" },
				null, null, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	// ################## GOALS
	// #################################################################
	public Cursor getGoalsByStatus(String status) {

		Cursor mCursor = database.query("goals",
				new String[] { "_id",
						"title", "dateGT",
						"date",
						"category",
						"status",
						"deadline",
						"priority",
						"rank", "parent",
						"points" },
				"status =?", new String[] { status },
				null, null, "dateGT DESC,"
						+ "date DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	// ########################### SHARING COMMENTS##############################
	public Cursor getSharingComments(String assId, String tableType) {
		Cursor mCursor = database.query(
				"sharings_log",
				new String[] { "_id",
						"table_type",
						"status",
						"assId",
						"assId_cloud",
						"predicate",
						"log",
						"comment",
						"user_id_cloud",
						"user_name",
						"affected_user_ids_cloud",
						"date", "log_date",
						"cloud_sync_status" },

				"assId"
						+ "=? AND "
						+ "table_type"
						+ " = ?"
						+ " AND "
						+ "log"
						+ " ='COMMENT'"
						+ " AND "
						+ "status"
						+ " != 'deleted' AND "
						+ "status"
						+ "!='deleted_forever'", new String[] { assId,
						tableType }, null, null, "date ASC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getGoogleCalendar(String googleId) {
		Cursor mCursor = database.query(true,
				"google_calendars", new String[] {
						"_id",
						"title",
						"status",
						"date", "type",
						"color_bg",
						"color_fg",
						"googleID",
						"assoc_account",
						"date_last_sync" },
				"googleID= ? ",
				new String[] { googleId }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;

	}

	public boolean setSubtaskStatus(String id, String status) {

		String date = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("date", date);
		int i = database.update("subtasks", values,
				"_id=?", new String[] { id });

		return i > 0;

	}

	public String getTaskStatus(String taskId) {

		Cursor cursor = database.query("tasks",
				new String[] { "status" },
				"_id = ?", new String[] { taskId },
				null, null, "_id DESC");
		// "newTask" is returned when no task has this id or its status is null or empty.
		String taskStatus = "newTask";
		if (cursor != null) {

			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				String tmp = cursor.getString(cursor
						.getColumnIndex("status"));
				if (tmp != null && tmp.length() > 0) {
					taskStatus = tmp;
				}
			}
			cursor.close();
		}
		return taskStatus;

	}

	public int getSnoozeReminderId(long taskId, long startMillis) {

		// The newest SNOOZE reminder for this task and start time wins, because the rows are
		// ordered by _id descending.
		Cursor cursor = database.query("reminders",
				new String[] { "reminderID" },
				"parent=? AND "
						+ "type = '"
						+ "SNOOZE" + "' AND "
						+ "startMillis=?",
				new String[] { Long.toString(taskId),
						Long.toString(startMillis) }, null, null,
				"_id DESC");

		// -1 means no snooze reminder was found.
		int reminderId = -1;

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				reminderId = cursor.getInt(cursor
						.getColumnIndex("reminderID"));
			}
			cursor.close();
		}

		return reminderId;
	}

	public long saveGoogleCalendar(String googleId, String title, String status,
			String assocAccount, String colorBg, String colorFg, String type) {

		String date = Utils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("color_bg", colorBg);
		values.put("color_fg", colorFg);
		values.put("assoc_account", assocAccount);
		values.put("status", status);
		values.put("type", type);

		values.put("date", date);

		long rowId = 0;
		// date_last_sync and googleID are written only on insert, so an update keeps the last sync
		// time of the calendar.
		if (!googleCalendarExists(googleId)) {

			values.put("date_last_sync",
					"2010-01-01 00:00:00");
			values.put("googleID", googleId);

			rowId = database.insert("google_calendars",
					null, values);
			// Returns the new row id on insert and 0 on update, so 0 does not mean failure here.
			return rowId;
		} else {
			database.update("google_calendars", values,
					"googleID=?",
					new String[] { googleId });
			return 0;
		}

	}

	// ---------------------------------- HOLIDAYS

	public Cursor getHolidaysForYear(int year) {

		Cursor mCursor = database.query(
				"holidays",
				new String[] { "_id",
						"title",
						"descriptor",
						"startMillis",
						"dateGT",
						"year",
						"month",
						"day",
						"type",
						"officialHoliday" },
				"year=?", new String[] { Integer
						.toString(year) }, null, null, "_id"
						+ " DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

}
