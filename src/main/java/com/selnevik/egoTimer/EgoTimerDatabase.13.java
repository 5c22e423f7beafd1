package com.selnevik.egoTimer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selnevik.egoTimer.Helpers.CommonUtils;

public class EgoTimerDatabase {
		private SQLiteDatabase database;
		private Context context;

		private final static String ID = "_id";
		private final static String Date = "date";
		private final static String Status = "status";
		private final static String Title = "title";
		private final static String Body = "body";
		private final static String DateGT = "dateGT";


		private static DatabaseHelper instance;
		private static DatabaseHelper dbHelper;

		/**
		 * Stamps the note with the current time and touches its parent task. The parent is touched
		 * even when no ass_notes row matches assTaskId. Returns true only if at least one row was
		 * updated.
		 */
		public boolean updateAssNoteTitle(String assTaskId, String title) {
			String date = CommonUtils.currentDateFormatted(
					"yyyy-MM-dd HH:mm:ss", true);
			ContentValues values = new ContentValues();
			values.put(Title, title);
			values.put(Date, date);

			// The parent is read before the update, so the lookup sees the row as it was. Title is
			// not a lookup column, so the order does not change which parent is found.
			String parent = getNoteParent(assTaskId);
			touchTask(parent);

			String where = ID + "=?";
			return (database.update("ass_notes", values, where,
					new String[] { assTaskId }) > 0);
		}

		/**
		 * Query methods in this class hand back the cursor moved to its first row. On an empty
		 * result moveToFirst returns false and the cursor stays before the first row, so callers
		 * must check the count. Callers own the cursor and must close it.
		 */
		public Cursor getRepeatingAppointments(String appt_id) {
			// Distinct rows for one appointment, oldest dateGT first.
			Cursor c = database.query(true, "repeating_appointments", new String[] {
					ID, DateGT }, "appointment_id =? ", new String[] {appt_id}, null, null,
					DateGT + " ASC", null);
			if (c != null) {
				c.moveToFirst();
			}
			return c;
		}
		/**
		 * Sets the goal's status to newGoal and stamps the modification date. Returns true only if
		 * a row with this id existed.
		 */
		public boolean markGoalNew(String id) {
			String date = CommonUtils.currentDateFormatted(
					"yyyy-MM-dd HH:mm:ss", true);
			ContentValues args = new ContentValues();
			args.put(Status, "newGoal");
			args.put(Date, date);

			String where = ID + "=?";
			return (database.update("goals", args, where, new String[] { id }) > 0);

		}

		/**
		 * Returns the bullet entries under one parent bullet for one language. The style filter is
		 * fixed to lisb, and od is bound to languageID.
		 */
		public Cursor getBulletEntries(String id, String od) {
			Cursor mCursor = database.query("bulletentries", new String[] { ID,
					"listtitle", "listbody", "listinfobody", "sbentries",
					"listsubtitle", "sbtitle", "sbsubtitle", "sbbody",
					"sbinfobody", "sbnumber", "sbsubmission", "style" },

					"parentbulletid=? AND style=? AND languageID=?",
					new String[] { id, "lisb", od }, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			return mCursor;
		}

		/**
		 * Returns the parent's progress items whose dateGT falls between the two bounds,
		 * inclusive. Deleted and deleted_forever rows are excluded. datetime() normalises both
		 * sides, so the timestamps are compared as times rather than as raw text. Grouping by
		 * dateGT yields at most one row per distinct timestamp.
		 */
		public Cursor getProgressItemsInRange(String parentId, String fromDateGTFormatted, String toDateGTFormatted) {
			Cursor cursor = database.query(true,
					"progress_items",
					new String[] { ID, Title, Status, "percent", "action_number", "parent", DateGT, "type", "success" },
					"parent =? AND " + Status + " != 'deleted' AND " + Status + " !='deleted_forever"
							+ "' AND (datetime(dateGT) >=  datetime(?) " + "AND datetime(dateGT) <=  datetime(?))",
					new String[] {parentId, fromDateGTFormatted, toDateGTFormatted}, "dateGT", null, null, null);

			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}

		/**
		 * Adds a cloudID column to each of these five tables if it is missing. Every table is
		 * checked on its own, so the method is safe to call on every start. The CREATE statements
		 * for these tables already include cloudID, so only older databases change.
		 */
		public void ensureCloudIdColumns() {
			String mTable = "ass_attachments";
			boolean cloudId = columnExists(mTable, "cloudID");
			if (!cloudId) {
				addCloudIdColumn(mTable);
			}
			mTable = "ass_location";
			cloudId = columnExists(mTable, "cloudID");
			if (!cloudId) {
				addCloudIdColumn(mTable);
			}
			mTable = "ass_contacts";
			cloudId = columnExists(mTable, "cloudID");
			if (!cloudId) {
				addCloudIdColumn(mTable);
			}

			mTable = "taskevents";
			cloudId = columnExists(mTable, "cloudID");
			if (!cloudId) {
				addCloudIdColumn(mTable);
			}

			mTable = "ass_notes";
			cloudId = columnExists(mTable, "cloudID");
			if (!cloudId) {
				addCloudIdColumn(mTable);
			}

		}

		/**
		 * Soft delete: the row stays in place with status deleted and a fresh date. Queries that
		 * filter on status then skip it.
		 */
		public boolean markAssignedTimeDeleted(String id) {
			String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
			ContentValues values = new ContentValues();
			values.put("status", "deleted");
			values.put("date", date);

			String where = ID + "=?";
			return (database.update("assignedtime", values, where, new String[] { id }) > 0);

		}

		public Cursor getAssignedTime(String rowid) {
			Cursor mCursor = database.query("assignedtime", new String[] { ID,
						"type", "goalID", "starttime", "color", "endtime"},

						"_id=?", new String[] { rowid }, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}
			return mCursor;
		}

		/**
		 * Must pair with a beginTransaction on the same database. Unless setTransactionSuccessful
		 * was called before it, the transaction's changes are rolled back.
		 */
		public void endTransaction() {
			database.endTransaction();
		}

		/**
		 * Replaces the birthday title and resets its status to new. The date stamp is refreshed
		 * too.
		 */
		public boolean updateBirthday(String log, String id) {
			String date = CommonUtils.currentDateFormatted(
					"yyyy-MM-dd HH:mm:ss", true);
			ContentValues args = new ContentValues();
			args.put(Title, log);
			args.put(Status, "new");
			args.put(Date, date);

			String where = ID + "=?";
			return (database.update("birthdays", args, where,
					new String[] { id }) > 0);

		}

		/**
		 * Returns the task with this id only if it repeats and is not deleted. A task repeats when
		 * repeatXdays is neither empty nor NULL. Both tests are needed, because != '' alone is not
		 * true for NULL. The result holds at most one row, since it is keyed on _id.
		 */
		public Cursor getRepeatableTasks(String id) {
			Cursor c = database.query("tasks", new String[] { ID, Title, Body, "priority",
					Status, Date, DateGT, "date_completed","category",
					"tasktype", "repeatXdays", "reminder", "reminderID" }, ID
					+ " =?" + " AND repeatXdays!='' " + "AND repeatXdays IS NOT NULL "
					+ "AND " + Status + " !=?", new String[] { id, "deleted" },
					null, null, ID + " DESC");
			if (c != null) {
				c.moveToFirst();
			}
			return c;

		}

		/**
		 * Sets the note's status to newNote and refreshes its date. Returns false when no row has
		 * this id.
		 */
		public boolean markNoteNew(String id) {
			String date = CommonUtils.currentDateFormatted(
					"yyyy-MM-dd HH:mm:ss", true);
			ContentValues args = new ContentValues();
			args.put(Status, "newNote");
			args.put(Date, date);

			String where = ID + "=?";
			return (database.update("notes", args, where, new String[] { id }) > 0);

		}

		/**
		 * Returns repeat instances that fall in the window or are still running when it starts.
		 * The first arm keeps instances whose start date lies between fromDate and toDate,
		 * inclusive. The second arm keeps instances that start on or before fromDate and whose
		 * enddate is on or after fromDate. With fromDate 2020-03-10 and toDate 2020-03-16, an
		 * instance from 03-08 to 03-11 matches the second arm. One starting 03-12 matches the
		 * first arm.
		 */
		public Cursor getRepeatingAppointmentsInRange(String fromDate, String toDate) {

			// dateGT and enddate are shifted to local time before the day is taken, but the bound
			// parameters are not. Both bounds are compared by calendar day, so any time part of
			// fromDate and toDate is dropped. Only rows with status newAppRepeatInstance are kept,
			// and they come ordered by dateGT ascending.
			Cursor c = database.query(true, "repeating_appointments", new String[] {
					ID, "appointment_id", Status, DateGT, Title, "enddate", "color", "reminder", "reminderID" }, "("
					+ "(" + "date(" + DateGT + ", 'localtime') >= date(?"
					+ ") AND  date(" + DateGT + ", 'localtime') <= date(?"
					+ ")" + ")" + " OR  " + "(" + "date(" + DateGT
					+ ", 'localtime') <= date(?) AND  date(" + "enddate"
					+ ", 'localtime') >= date(?)" + ")" + ")" + " AND "
					+ Status + " =? ", new String[] { fromDate, toDate, fromDate, fromDate, "newAppRepeatInstance" }, null, null,
					DateGT + " ASC", null);
			if (c != null) {
				c.moveToFirst();
			}
			return c;

		}

		/**
		 * Returns reminders for one parent, type and reminder type that are not deleted. The IS
		 * NULL arm is needed because a NULL status fails both != tests in SQL. Without it, rows
		 * that never had a status would drop out.
		 */
		public Cursor getReminders(String parentId, String type, String remindertType) {
			Cursor cursor = database.query(true, "reminders", new String[] { ID,
					"reminder", "reminderID", "reminderID_CP", "action", "startMillis", "remindertype" },
					"parent=? AND " + "type" + "=? AND " + "remindertype" + "=? AND "
							+ "((" + Status + "!='deleted' AND " + Status + "!='deleted_forever"
							+ "') OR " + Status + " IS NULL )",
					new String[] {parentId, type, remindertType}, null, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();
			}
			return cursor;
		}

		/**
		 * Adds last_cloud_sync_date and cloud_sync_status to each listed table where they are
		 * missing. Each column is checked before it is added, so the method can run repeatedly.
		 * Tables that appear twice in the list are left alone on the second pass.
		 * repeating_appointments gets both columns here, since its CREATE statement has neither.
		 */
		public void ensureSyncColumns3() {
			String[] tables = new String[] { "appointments", "ass_attachments",
					"repeating_appointments", "ass_location", "ass_notes",
					"ass_contacts", "taskevents", "subtasks", "goals", "tasks", "goals", "sparetime",
					"notes", "categories", "deletedrepeats", "assignedtime", "purchases", "ass_attachments",
					"ass_location", "ass_notes", "taskevents" };
			for (String mTable : tables) {
				boolean lastSync = columnExists(mTable, "last_cloud_sync_date");
				if (!lastSync) {
					addLastCloudSyncColumn(mTable);
				}
				boolean syncStatus = columnExists(mTable, "cloud_sync_status");
				if (!syncStatus) {
					addCloudSyncStatusColumn(mTable);
				}
			}
		}

		/**
		 * Hard delete from backups, with no status marking. Returns true if a row was removed.
		 */
		public boolean deleteBackup(String rowid) {
			String mTable = "backups";

			String where = ID + "=?";
			return database.delete(mTable, where, new String[] { rowid }) > 0;
		}

		/**
		 * Returns the bullet's title, or "" when no row matches or the stored title is NULL. The
		 * LIMIT of 1 means at most one row is read. The cursor is closed before returning.
		 */
		public String getBulletTitle(String bulletID) {
			String _title = "";
			Cursor c = database.query(true, "bullets", new String[] { ID, Title, Body,
					"parentid", "style", Date }, ID + "=?",
					new String[] { bulletID }, null, null, null, "1");
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					int iTitle = c.getColumnIndex(Title);
					_title = c.getString(iTitle);
				}
				c.close();
			}
			// A title column may hold NULL, and getString then returns null. This check keeps
			// callers from ever receiving null.
			if (_title != null) {
				return _title;
			} else {
				return "";
			}

		}

		/**
		 * Every statement uses IF NOT EXISTS, so this can run on an existing database without
		 * losing data. Tables that already exist are not altered here, so new columns need an
		 * ensure method.
		 */
		public void createTables() {
			DatabaseHelper.createMainTables(database);
		}

		/**
		 * Renames a category and refreshes its date. Returns whether a row matched.
		 */
		public boolean updateCategoryTitle(String input, String _rowIndex) {
			String date = CommonUtils.currentDateFormatted(
					"yyyy-MM-dd HH:mm:ss", true);
			ContentValues updateVal = new ContentValues();
			updateVal.put(Title, input);
			updateVal.put(Date, date);

			String where = ID + " =?";
			return (database.update("categories", updateVal, where,
					new String[] { _rowIndex }) > 0);

		}


		/**
		 * Returns the smallest dateGT among this assigned task's appointments dated today or
		 * later. Deleted, deleted_forever and completed appointments are skipped. Returns "" when
		 * no row matches.
		 */
		public String getEarliestAppointmentDate(String ass_rowid) {
			// The lower bound is the current time, formatted with the flag set to false. Every
			// write method in this class passes true instead. The value is pasted into the SQL
			// rather than bound, so it must stay in this fixed digit format.
			String date = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
			Cursor mCursor = database.query("appointments",

					new String[] { "MIN(dateGT) as minDateGT" },
					"assTaskId=? AND "
							+ Status
							+ " !=? AND "
							+ Status
							+ " !=? AND "
							+ Status
							+ " !=? AND "
							+ " date("
							+ DateGT
							+ ", 'localtime') "
							+ " BETWEEN date('"
							+ date
							+ "') AND "
							+ "date('2500-01-01 00:00:00')",

					new String[] { ass_rowid, "deleted",
							"deleted_forever", "completed" }, DateGT,
					null, null);
			// The query result is used without a null check. The cursor is not closed here.
			mCursor.moveToFirst();
			String _date = "";
			if (mCursor.getCount() > 0) {
				_date = mCursor.getString(mCursor.getColumnIndex("minDateGT"));
			}
			return _date;

		}

		/**
		 * Returns the latest date value in the named table, or "" when the table is empty. MAX
		 * over zero rows gives NULL, which is mapped to "". mTable is concatenated into the SQL,
		 * so it must be a known table name.
		 */
		public String getMaxDate(String mTable) {

			String query = "SELECT MAX(date) as myDate " + "FROM " + mTable ;
			String myDate = "";
			Cursor cursor = database.rawQuery(query, null);

			int colMyDate = cursor.getColumnIndex("myDate");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				myDate = cursor.getString(colMyDate);
			}
			cursor.close();
			if (myDate == null) {
				myDate = "";
			}

			return myDate;
		}


		/**
		 * Holds the schema as CREATE statements. The open helper uses the file name data at schema
		 * version 3.
		 */
		private static class DatabaseHelper extends SQLiteOpenHelper {

			private static final String CREATE_BACKUP =
					"CREATE TABLE IF NOT EXISTS backups (" +
					"_id integer primary key autoincrement, " +
					"title text, " +
					"path text, " +
					"status text, " +
					"location text, " +
					"dateGT text, " +
					"date text);";

			// Goals and Projects
			private static final String CREATE_TABLE_GOALS =
					"CREATE TABLE IF NOT EXISTS goals (_id integer primary key autoincrement, " +
					"title text not null, body text, priority integer, " +
					"category text, status text, sortingString integer DEFAULT 5555, " +
					"goaltype text, deadline text, percent_complete text, points text, rank text, " +
					"parent integer, isShared integer DEFAULT 0, dateGT text, cloudID text, " +
					"last_cloud_sync_date text, cloud_sync_status text, date text);";

			private static final String CREATE_TABLE_GOAL_SPANS =
					"CREATE TABLE IF NOT EXISTS goal_spans " +
					"(_id integer primary key autoincrement, " +
					"dateGT text, " +
					"enddate integer, " +
					"parent text, " +
					"status text, " +
					"isShared integer DEFAULT 0, " +
					"cloudID text, " +
					"last_cloud_sync_date text, " +
					"cloud_sync_status text, " +
					"date text);";

			private static final String CREATE_TABLE_GOAL_PARENTS_APP_CP =
					"CREATE TABLE IF NOT EXISTS goal_parents_app_cp " +
					"(_id integer primary key autoincrement, " +
					"appointment_id text, " +
					"assGoalId integer, " +
					"cloudID text, " +
					"last_cloud_sync_date text, " +
					"cloud_sync_status text, " +
					"status text, " +
					"date text);";

			// Spare Time
			private static final String CREATE_TABLE_SPARETIME =
					"CREATE TABLE IF NOT EXISTS sparetime (_id integer primary key autoincrement, " +
					"title text not null, body text, priority integer, " +
					"category text, type text, status text, rank text, parent integer, " +
					"dateGT text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, " +
					"date text not null);";

			// Notes
			private static final String CREATE_TABLE_NOTES =
					"CREATE TABLE IF NOT EXISTS notes(_id integer primary key autoincrement, " +
					"title text not null, body text, priority integer, category text, " +
					"isShared integer DEFAULT 0, type text, status text, parent integer, " +
					"dateGT text, cloudID text, last_cloud_sync_date text, " +
					"cloud_sync_status text, date text not null);";

			/**
			 * loginEmail has no declared type, which SQLite accepts. The column then takes values
			 * of any type.
			 */
			private static final String CREATE_TABLE_CONFIG =
					"CREATE TABLE IF NOT EXISTS config (_id integer primary key autoincrement, " +
					"user_id integer, " +
					"loginEmail, dateLastMyDayStarted text," +
					"dateLastMyDayEnded text," +
					"LastActivityStartMyDay text," +
					"NumberOfStarts integer," +
					"DateLastTasklistUpdate text," +
					"GoalFinderDateLastStarted text," +
					"myProjectsDateLastStarted text," +
					"mySpareTimeDateLastStarted text," +
					"BulletsDateLastStarted text," +
					"ConceptsDateLastStarted text," +
					"myFocusDateLastStarted text," +
					"lastPickerchosen text,"+
					"lastCleanupAlertShown text,"+
					"lastStartMyDayReminderSet text,"+
					"lastCalendarDate text,"+
					"lastGoogleCalendarSync text,"+
					"lastGoogleTaskSync text,"+
					"NrOfCurrTasksDisplayed text,"+
					"ReminderTimeForStartMyDay text,"+
					"showUserGuide1 text,"+
					"showUserGuide2 text,"+
					"showUserGuide3 text,"+
					"showUserGuide4 text,"+
					"showUserGuide5 text,"+
					"showUserGuide6 text,"+
					"showUserGuide7 text,"+
					"showUserGuide8 text,"+
					"startWeekWith text,"+
					"lastDateUserGuide1 text,"+
					"buyLink1 text,"+
					"buyLink2 text,"+
					"date text,"+
					"DataInitNaiveState text, " +
					"loginPassword text);";

			private static final String CREATE_TABLE_CONCEPTS =
					"CREATE TABLE IF NOT EXISTS concepts (_id integer primary key autoincrement, " +
					"title text not null, body text, entryID text, parentid text, status text, " +
					"style text, languageID text, dateGT text, date text not null);";

			// Bullets
			private static final String CREATE_TABLE_BULLETS =
					"CREATE TABLE IF NOT EXISTS bullets (_id integer primary key autoincrement, " +
					"title text, body text, entryID text, " + "languageID text, parentid text, " +
					"style text, dateGT text, date text not null);";

			private static final String CREATE_TABLE_BULLETENTRIES =
					"CREATE TABLE IF NOT EXISTS bulletentries (_id integer primary key autoincrement, " +
					"title text, body text, entryID text, languageID text, parentid text, " +
					"listtitle text, listinfobody text, " + "listsubtitle text, listbody text, " +
					"sbtitle text, sbsubtitle text, sbbody text, sbinfobody text, sbnumber text, " +
					"sbentries text, style text, parentbulletid text, sbsubmission text, " +
					"date text not null);";

			private static final String CREATE_TABLE_SUGGESTIONS =
					"CREATE TABLE IF NOT EXISTS suggestions ( _id integer primary key autoincrement, " +
					"title text not null, entryID text, languageID text, body text, " +
					"parentid text, category text, status text, date text not null);";

			private static final String CREATE_TABLE_INFO =
					"CREATE TABLE IF NOT EXISTS info (_id integer primary key autoincrement, " +
					"title text not null, entryID text, languageID text, body text, " +
					"parentid text, category text, status text, date text not null);";

			private static final String CREATE_TABLE_CATEGORIES =
					"CREATE TABLE IF NOT EXISTS categories (_id integer primary key autoincrement, " +
					"title text not null, type text, status text, cloudID text, " +
					"hasFocus integer, sortingString integer, isShared integer DEFAULT 0, " +
					"last_cloud_sync_date text, cloud_sync_status text, date text not null);";

			private static final String CREATE_TABLE_DELETEDREPEATS =
					"CREATE TABLE IF NOT EXISTS deletedrepeats (_id integer primary key autoincrement, " +
					"title text not null, entryID text, repeatID text, status text, deletedDate text, " +
					"cloudID text, last_cloud_sync_date text, cloud_sync_status text, " +
					"date text not null);";

			private static final String CREATE_TABLE_LANGUAGES =
					"CREATE TABLE IF NOT EXISTS languages (_id integer primary key autoincrement, " +
					"languageID text not null, " +
					"body text, isoCode text, title text, date text not null);";

			private static final String CREATE_TABLE_ASSIGNEDTIME =
					"CREATE TABLE IF NOT EXISTS assignedtime (_id integer primary key autoincrement, " +
					"goalID text not null, starttime text, endtime text, isShared integer DEFAULT 0, " +
					"type text, status text, color text, cloudID text, last_cloud_sync_date text, " +
					"cloud_sync_status text, date text not null);";

			private static final String CREATE_TABLE_PURCHASES =
					"CREATE TABLE IF NOT EXISTS purchases (_id integer primary key autoincrement, " +
					"goalID text, "+
					"purchase_status text, " +
					"cloudID text, "+
					"status text, "+
					"last_cloud_sync_date text, " +
					"cloud_sync_status text, "+
					"date text, "+
					"dateGT text);";

			private static final String CREATE_TABLE_APPWIDGETS =
					"CREATE TABLE IF NOT EXISTS app_widgets (_id integer primary key autoincrement, " +
					"app_widget_id text, app_widget_type text, date text);";

			private static final String CREATE_TABLE_GOOGLECALENDARS =
					"CREATE TABLE IF NOT EXISTS google_calendars (_id integer primary key autoincrement, " +
					"googleID text, " +
					"title text, color_bg text, color_fg text, status text, type text, " +
					"assoc_account text, date_last_sync text, date text);";

			private static final String CREATE_TABLE_GOOGLECALENDARS_ACCTS =
					"CREATE TABLE IF NOT EXISTS google_calendars_accounts (_id integer primary key autoincrement, " +
					"title text, status text, type text, date text);";

			private static final String CREATE_TABLE_GOOGLETASKS_ACCTS =
					"CREATE TABLE IF NOT EXISTS google_tasks_accounts (_id integer primary key autoincrement, " +
					"title text, color_bg text, color_fg text, status text, type text, " +
					"assoc_account text, date_last_sync text, date text);";

			private static final String CREATE_TABLE_ASSATTACHMENTS =
					"CREATE TABLE IF NOT EXISTS ass_attachments (_id integer primary key autoincrement, " +
					"attachment_type text, title text, body text, path text, " +
					"parent text, isShared integer DEFAULT 0, " +
					"account_name_for_calendar_provider text, location text, type text, status text, " +
					"gDriveID text, last_cloud_sync_date text, cloud_sync_status text, " +
					"cloudID text, date text);";

			private static final String CREATE_TABLE_ASSLOCATION =
					"CREATE TABLE IF NOT EXISTS ass_location (_id integer primary key autoincrement, " +
					"title text, body text, path text, latitude text, longitude text, " +
					"parent text, isShared integer DEFAULT 0, " +
					"account_name_for_calendar_provider text, type text, status text, " +
					"last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

			private static final String CREATE_TABLE_ASSNOTES =
					"CREATE TABLE IF NOT EXISTS ass_notes (_id integer primary key autoincrement, " +
					"title text, body text, path text, gDriveID text, parent text, " +
					"isShared integer DEFAULT 0, " +
					"account_name_for_calendar_provider text, location text, notetype text, " +
					"type text, status text, last_cloud_sync_date text, cloud_sync_status text, " +
					"cloudID text, date text);";


			/**
			 * The column name is held in str2 and concatenated into the statement. Returns true
			 * whenever execSQL does not throw.
			 */
			public static boolean createStickersTable(SQLiteDatabase db) {
				String str2 = "stickerID";
				db.execSQL("CREATE TABLE IF NOT EXISTS stickers (_id integer primary key autoincrement, parent integer, "+str2+" integer, type text, status text, cloudID integer, cloud_sync_status text, last_cloud_sync_date text, date text);");
				return true;
			}

			/**
			 * Creates progress_reports and progress_items if absent. progress_items has no
			 * cloud_sync_status column and is not in the ensureSyncColumns3 list.
			 */
			public static boolean createProgressTables(SQLiteDatabase db) {

				String str1 = "progress_reports";
				db.execSQL("CREATE TABLE IF NOT EXISTS " + str1 + "(_id integer primary key autoincrement, status text, title text, " +
						"body text, type text, action text, action_type text, action_limit text, action_interval text, deadline text, showOnDiary text, " +
						"parent text, parent_type text, start_date text, cloudID text, last_cloud_sync_date text, cloud_sync_status text, date text not null);");

				String str2 = "progress_items";
				db.execSQL("CREATE TABLE IF NOT EXISTS " + str2 + "(_id integer primary key autoincrement, status text, title text, " +
						"type text, action_number text, percent text, success text, dateGT text, parent text, last_cloud_sync_date text, cloudID text, " +
						"date text not null);");

				return true;

			}


			private static final String CREATE_TABLE_APPOINTMENTS =
					"CREATE TABLE IF NOT EXISTS appointments (_id integer primary key autoincrement, " +
					"title text not null, body text, priority integer, tasktype text, category text, " +
					"status text, assGoalId text, " +
					"starttime text,endtime text, enddate text, dateGT text, sortingString integer, " +
					"isRoutineMo text, " +
					"isRoutineTu text, " +
					"isRoutineWe text, " +
					"isRoutineTh text, " +
					"isRoutineFr text, " +
					"isRoutineSa text, " +
					"isRoutineSu text, " +
					"repeatXdays text, reminder text, reminderID text, " +
					"isShared integer DEFAULT 0, " +
					"googleID text, timerTime text, repeats_enddate text, " +
					"repeats_count text, interval text, " +
					"assoc_calendar text, dateCompleted text, " +
					"color text, color_fg text, " +
					"EXDATE text, " +
					"cloudID text, assTaskId text, " +
					"last_cloud_sync_date text, " +
					"cloud_sync_status text, " +
					"date text not null);";

			/**
			 * Lacks last_cloud_sync_date and cloud_sync_status. ensureSyncColumns3 adds them to
			 * existing databases.
			 */
			private static final String CREATE_TABLE_REPEATING_APPOINTMENTS =
					"CREATE TABLE IF NOT EXISTS repeating_appointments" +
					"(_id integer primary key autoincrement, appointment_id text not null," +
					"starttime text, status text, title text, " +
					"endtime text, enddate text, dateGT text, reminder text, reminderID text, " +
					"color integer," +
					"cloudID text, " +
					"color_fg integer," +
					"date text not null);";

			public static final String CREATE_TABLE_ASS_CONTACTS =
					"CREATE TABLE IF NOT EXISTS ass_contacts (_id integer primary key autoincrement, " +
					"title text, body text, path text, isShared integer DEFAULT 0, " +
					"parent text, " +
					"account_name_for_calendar_provider text, contact_id text, location text, " +
					"phone_number text, website text, email_address text, path_photo text, " +
					"type text, status text, last_cloud_sync_date text, cloud_sync_status text, " +
					"cloudID text, date text);";

			public static final String CREATE_TABLE_SUBTASKS =
					"CREATE TABLE IF NOT EXISTS subtasks (_id integer primary key autoincrement, " +
					"title text not null, priority integer, category text, " +
					"status text, parent text, enddate text, dateGT text, sortingString integer," +
					"isRoutineMo text, " +
					"isRoutineTu text, " +
					"isRoutineWe text, " +
					"isRoutineTh text, " +
					"isRoutineFr text, " +
					"isRoutineSa text, " +
					"isRoutineSu text, " +
					"repeatXdays text, reminder text, reminderID text, googleID text, " +
					"google_tasklist_ID text, googleAccount text, timerTime text, " +
					"dateCompleted text, color integer, " +
					"last_cloud_sync_date text, " +
					"isShared integer DEFAULT 0, " +
					"assigned_user_name text, " +
					"assigned_user_id integer DEFAULT -1, " +
					"cloud_sync_status text, " +
					"cloudID text, " +
					"date text not null);";

			public static final String CREATE_TABLE_REMINDERS =
					"CREATE TABLE IF NOT EXISTS reminders" +
					" (_id integer primary key autoincrement, " +
					"reminder text, reminderID text, " +
					"reminderID_CP integer, " +
					"type text, " +
					"action text, parent text, " +
					"account_name_for_calendar_provider text, startMillis INTEGER, " +
					"remindertype text, status text, " +
					"cloudID text, last_cloud_sync_date text, " +
					"cloud_sync_status text, date text);";

			public static final String CREATE_TABLE_TASKEVENTS =
					"CREATE TABLE IF NOT EXISTS taskevents (_id integer primary key autoincrement, " +
					"ass_rowid text, account_name_for_calendar_provider text, " +
					"parent text, type text, dateGT text, enddate text, status text, " +
					"last_cloud_sync_date text, cloud_sync_status text, cloudID text, date text);";

			public static final String CREATE_TABLE_TIMERALARMS =
					"CREATE TABLE IF NOT EXISTS timeralarms (_id integer primary key autoincrement, " +
					"parent text, unique_id text, type text, status text, startMillis text, date text);";

			public static final String CREATE_TABLE_DELETED_INSTANCES_CALENDAR_PROVIDER =
					"CREATE TABLE IF NOT EXISTS deleted_instances_calendar_provider " +
					"(_id integer primary key autoincrement, startMillis text, endMillis " +
					"integer, parent text, date text);";

			public static final String CREATE_TABLE_BIRTHDAYS =
					"CREATE TABLE IF NOT EXISTS birthdays (_id integer primary key autoincrement, " +
					"cloudID integer, status text, title text, type text, " +
					"contact_id text, facebook_id text, dateGT text, birthday_day integer, " +
					"birthday_month integer, birthday_year integer, " +
					"last_cloud_sync_date text, cloud_sync_status text, date text);";

			public static final String CREATE_TABLE_HOLIDAYS =
					"CREATE TABLE IF NOT EXISTS holidays (_id integer primary key autoincrement, " +
					"title text, descriptor text, isoCodeCountry text, isoCodeRegion text, " +
					"officialHoliday text, startMillis integer, status text, type text, year integer, " +
					"month integer, day integer, dateGT text, date text);";

			public static final String CREATE_TABLE_REMINDER_DUPL_FIXER =
					"CREATE TABLE IF NOT EXISTS reminder_dupl_fixer " +
					"(_id integer primary key autoincrement, appointment_id integer, title text, " +
					"startMillis integer, type text, status text, reminder integer, date text);";


			DatabaseHelper(Context context) {
				super(context, "data", null, 3);
			}

			/**
			 * Creates every table only if it is missing, so the order carries no dependency. None
			 * of these tables declare foreign keys. Runs on a fresh or partial database.
			 */
			public static void createMainTables(SQLiteDatabase db) {

				db.execSQL(CREATE_TABLE_TASKS);
				db.execSQL(CREATE_TABLE_APPOINTMENTS);
				db.execSQL(CREATE_TABLE_GOALS);
				db.execSQL(CREATE_TABLE_SPARETIME);
				db.execSQL(CREATE_TABLE_NOTES);
				db.execSQL(CREATE_TABLE_CONFIG);
				db.execSQL(CREATE_TABLE_CONCEPTS);
				db.execSQL(CREATE_TABLE_BULLETS);
				db.execSQL(CREATE_TABLE_BULLETENTRIES);
				db.execSQL(CREATE_TABLE_SUGGESTIONS);
				db.execSQL(CREATE_TABLE_INFO);
				db.execSQL(CREATE_TABLE_CATEGORIES);
				db.execSQL(CREATE_TABLE_DELETEDREPEATS);
				db.execSQL(CREATE_TABLE_LANGUAGES);
				db.execSQL(CREATE_TABLE_ASSIGNEDTIME);
				db.execSQL(CREATE_TABLE_PURCHASES);
				db.execSQL(CREATE_TABLE_APPWIDGETS);
				db.execSQL(CREATE_TABLE_GOOGLECALENDARS);
				db.execSQL(CREATE_TABLE_GOOGLECALENDARS_ACCTS);
				db.execSQL(CREATE_TABLE_GOOGLETASKS_ACCTS);
				db.execSQL(CREATE_TABLE_ASSATTACHMENTS);
				db.execSQL(CREATE_TABLE_ASSLOCATION);
				db.execSQL(CREATE_TABLE_ASSNOTES);
				db.execSQL(CREATE_BACKUP);
				db.execSQL(CREATE_TABLE_REPEATING_APPOINTMENTS);
				db.execSQL(CREATE_TABLE_ASS_CONTACTS);
				db.execSQL(CREATE_TABLE_SUBTASKS);

				db.execSQL(CREATE_TABLE_REMINDERS);
				db.execSQL(CREATE_TABLE_TASKEVENTS);
				db.execSQL(CREATE_TABLE_TIMERALARMS);
				db.execSQL(CREATE_TABLE_DELETED_INSTANCES_CALENDAR_PROVIDER);
				db.execSQL(CREATE_TABLE_GOAL_SPANS);
				db.execSQL(CREATE_TABLE_GOAL_PARENTS_APP_CP);

				db.execSQL(CREATE_TABLE_APPOINTMENTS_GOOGLE);
				db.execSQL(CREATE_TABLE_BIRTHDAYS);

				db.execSQL(CREATE_TABLE_HOLIDAYS);

				db.execSQL(CREATE_TABLE_REMINDER_DUPL_FIXER);

				createStickersTable(db);
				createProgressTables(db);

				createSharingTables(db);

			}

			public static final String CREATE_TABLE_APPOINTMENTS_GOOGLE =
					"CREATE TABLE IF NOT EXISTS appointments_google (_id integer primary key " +
					"autoincrement, appointment_id text, cloudID integer, googleID text, status text, title text, " +
					"startMillis text, endMillis text, last_cloud_sync_date text, cloud_sync_status text, date text);";

			public static final String CREATE_TABLE_TASKS =
					"CREATE TABLE IF NOT EXISTS tasks (_id integer primary key autoincrement, " +
					"title text not null, body text, priority integer, tasktype text, category text, " +
					"status text, assGoalId text, " +
					"starttime text, endtime text, enddate text, dateGT text, sortingString integer," +
					"isRoutineMo text, " +
					"isRoutineTu text, " +
					"isRoutineWe text, " +
					"isRoutineTh text, " +
					"isRoutineFr text, " +
					"isRoutineSa text, " +
					"isRoutineSu text, " +
					"repeatXdays text, reminder text, reminderID text, googleID text, " +
					"google_tasklist_ID text, googleAccount text, timerTime text, " +
					"dateCompleted text, color integer, " +
					"cloudID text, last_cloud_sync_date text, " +
					"isShared integer DEFAULT 0, " +
					"assigned_user_name text, " +
					"assigned_user_id integer DEFAULT -1, " +
					"cloud_sync_status text, " +
					"date_completed text, " +
					"date text not null);";
		}
}
