/*
 * Exports tasks, appointments, goals and notes to CSV and imports them back, using Super CSV bean
 * readers and writers. Each export first builds a list of model objects, from the database or, for
 * appointments, from the calendar provider when prefs enable it. It then writes a header from the
 * table's column array and one row per object. Each import skips the header row and maps every
 * later row onto a model through the same column array. createProcessors sizes its processor array
 * from these column arrays, so the two stay in step.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Models.exp_appointments_object;
import com.selnevik.egoTimer.Models.exp_goals_object_2;
import com.selnevik.egoTimer.Models.exp_notes_object;
import com.selnevik.egoTimer.Models.exp_tasks_object;
import com.selnevik.egoTimerLight.R;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.io.CsvBeanWriter;
import org.supercsv.prefs.CsvPreference;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DataTransfer {

	/**
	 * Each array serves as the CSV header and as the bean property mapping, so its order sets the
	 * column order and each name has to match a property of the model class.
	 */
	static final String[] taskColumns = new String[] { "title", "priority", "category", "status", "dateGT", "date" };
	static final String[] appointmentColumns = new String[] { "title", "dateGT", "enddate", "status", "date" };
    static final String[] goalColumns = new String[] { "title", "status", "deadline", "date" };
	static final String[] goals2Columns = new String[] { "title", "status", "deadline", "parent", "category", "datecompleted" };
	static final String[] noteColumns = new String[] { "title", "body", "status", "date" };

	Context context;
	AppController appController;
	EgoTimerDatabase database;
	AppPrefs prefs;

	/**
	 * Starts as null, and each successful export appends its path here, so a caller assigns a list
	 * before exporting. Otherwise the append throws after the rows are written, and the catch
	 * turns that into a false return.
	 */
	public List<String> exportedPaths = null;

	public DataTransfer(Context context, AppController appController, EgoTimerDatabase database, AppPrefs prefs) {
		this.context = context;
		this.appController = appController;
		this.database = database;
		this.prefs = prefs;
	}

	/**
	 * Picks the appointment source from prefs: device calendar instances when the calendar
	 * provider is enabled, otherwise the app's own "appointments" table.
	 */
	private List<exp_appointments_object> getAppointments() {
		if (prefs.isCalendarProviderEnabled()) {
			return queryCalendarAppointments();
		} else {
			return queryAppointments();
		}
	}

	/**
	 * The flag selects either diary notes only or every note except the diary, so one export never
	 * mixes the two.
	 */
	private List<exp_notes_object> getNotes(boolean bDiaryIsWanted) {
		List<exp_notes_object> list = new ArrayList<exp_notes_object>();
		Cursor c = null;

		if (bDiaryIsWanted) {
			c = database.getDiaryNotes();
		} else {
			c = database.getNotesExcludingDiary();
		}
		if (c != null) {
			// The cursor is moved to the first row before the isAfterLast loop, because the loop
			// relies on the cursor starting on a row.
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				String sTitle, sBody, sStatus, sDate;

				sTitle = c.getString(c.getColumnIndex("title"));
				sBody = c.getString(c.getColumnIndex("body"));
				sStatus = c.getString(c.getColumnIndex("status"));
				sDate = c.getString(c.getColumnIndex("date"));

				list.add(new exp_notes_object(sTitle, sBody, sStatus, sDate));
				c.moveToNext();
			}
			c.close();
		}
		return list;
	}

	/**
	 * Maps a table name to its column array. Any name not matched, such as "foo", falls back to
	 * taskColumns.
	 */
	private String[] getColumns(String sTableName) {

		if (sTableName.equals("tasks")) {
			return taskColumns;
		} else if (sTableName.equals("appointments")) {
			return appointmentColumns;
		} else if (sTableName.equals("notes")) {
			return noteColumns;
		} else if (sTableName.equals("goals")) {
			return goalColumns;
		} else if (sTableName.equals("goals2")) {
			return goals2Columns;
		}
		return taskColumns;

	}

	/**
	 * Queries calendar instances in a window from one year before now to one year after: the
	 * second add of 2 years starts from the already shifted date. Each end of the window gets its
	 * own time zone offset before the Julian day conversion, so a daylight-saving difference
	 * between the two dates is handled.
	 */
	private List<exp_appointments_object> queryCalendarAppointments() {

		List<exp_appointments_object> list = new ArrayList<exp_appointments_object>();

		calendar.provider.access.CalendarProvider cp = new calendar.provider.access.CalendarProvider(context);

		Calendar ca = Calendar.getInstance();
		ca.add(Calendar.YEAR, -1);
		long dateFromMillis = ca.getTimeInMillis();
		ca.add(Calendar.YEAR, 2);
		long dateToMillis = ca.getTimeInMillis();

		int iOffsetSecFrom = CommonUtils.getTimeZoneOffsetSeconds(dateFromMillis);
		int iOffsetSecTo = CommonUtils.getTimeZoneOffsetSeconds(dateToMillis);
		int startJulianDay = Time.getJulianDay(dateFromMillis, iOffsetSecFrom);
		int endJulianDay = Time.getJulianDay(dateToMillis, iOffsetSecTo);

		String sTimeReplacement = "";

		// Columns are read by fixed index (0 id, 1 all-day flag, 5 start, 6 end, 9 duration, 10
		// title), so these indexes depend on the projection that queryInstances uses for the
		// EXPORT type.
		Cursor cursor = cp.queryInstances(startJulianDay, endJulianDay, calendar.provider.access.QueryType.EXPORT, true);
		if (cursor != null) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {

				String sStartDate = cursor.getString(5);
				String sEndDate = cursor.getString(6);
				String sTitle = cursor.getString(10);
				String sID = cursor.getString(0); // For
												// reference
				boolean bAllday = CommonUtils.isOne(cursor.getInt(1));

				if (bAllday) {

					// All-day instances are formatted in GMT as date only, because their start and
					// end millis mark UTC midnights. Their end is exclusive, so without the shift
					// below a one-day event would show an end date one day after its start.
					String sAlldayDtStart = CommonUtils.formatMillisInGmt(sStartDate, "yyyy-MM-dd");
					String sAlldayDtEnd = CommonUtils.formatMillisInGmt(sEndDate, "yyyy-MM-dd");
					// all-day events: shift the end date back by one day
					sAlldayDtEnd = CommonUtils.addDaysToDate(-1, sAlldayDtEnd, "yyyy-MM-dd");

					sStartDate = sAlldayDtStart;
					sEndDate = sAlldayDtEnd;

				} else {
					String sDtStart = CommonUtils.millisToLocalDate(sStartDate, "yyyy-MM-dd HH:mm:ss");
					// When there is no end value, the end is computed as the start millis plus the
					// duration string from column 9 converted to milliseconds. It is then
					// formatted as local time, like the start.
					if (sEndDate == null || "".equals(sDtStart)) {

						String sDuration = cursor.getString(9);
						long durationMillis = CommonUtils.parseIsoDurationMillis(sDuration);

						sEndDate = CommonUtils.addToNumericString(sStartDate, durationMillis);
						sEndDate = CommonUtils.millisToLocalDate(sEndDate, "yyyy-MM-dd HH:mm:ss");
					} else {
						sEndDate = CommonUtils.millisToLocalDate(sEndDate, "yyyy-MM-dd HH:mm:ss");
					}
					sStartDate = sDtStart;
				}

				// Status and date are filled with an empty string, so calendar rows export blank
				// "status" and "date" columns.
				list.add(new exp_appointments_object(sTitle, sStartDate, sEndDate, sTimeReplacement, sTimeReplacement));

				cursor.moveToNext();

			}
			cursor.close();
		}

		return list;
	}

	
	/**
	 * Builds one Optional processor per column of the named table, which lets null or empty cells
	 * pass through unchanged in both directions. A name not matched gives a zero-length array.
	 */
	private static CellProcessor[] createProcessors(String sTableName) {

		int iColumnCount = 0;

		boolean bAppointments = sTableName.equals("appointments");
		boolean bTasks = sTableName.equals("tasks");
		boolean bGoals = sTableName.equals("goals");
		boolean bGoals2 = sTableName.equals("goals2");
		boolean bNotes = sTableName.equals("notes");

		if (bAppointments) {
			iColumnCount = appointmentColumns.length;
		} else if (bTasks) {
			iColumnCount = taskColumns.length;
		} else if (bGoals) {
			iColumnCount = goalColumns.length;
		} else if (bGoals2) {
			iColumnCount = goals2Columns.length;
			CommonUtils.logDebug("GET PROCESSORS " + iColumnCount);

		} else if (bNotes) {
			iColumnCount = noteColumns.length;

		}

		CellProcessor[] processors = new CellProcessor[iColumnCount];
		for (int i = 0; i < iColumnCount; i++) {
			processors[i] = new Optional();
		}
		return processors;
	}

	/**
	 * Reads every row of the "goals" table in the order of goals2Columns. The "deadline" column
	 * goes into the deadline slot, and "dateGT" fills "datecompleted".
	 */
	private List<exp_goals_object_2> queryGoals() {
		List<exp_goals_object_2> list = new ArrayList<exp_goals_object_2>();

		String sTableName = "goals";
		Cursor c = database.getAllFromTable(sTableName);
		if (c != null) {
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				String sTitle, sStatus, sDateGT, sParent, sCategory, sDateCompleted;

				sTitle = c.getString(c.getColumnIndex("title"));
				sStatus = c.getString(c.getColumnIndex("status"));
				sDateGT = c.getString(c.getColumnIndex("deadline"));
				sParent = c.getString(c.getColumnIndex("parent"));
				sCategory = c.getString(c.getColumnIndex("category"));
				// dateGT holds the completion date, as for tasks
				sDateCompleted = c.getString(c.getColumnIndex("dateGT"));

				list.add(new exp_goals_object_2(sTitle, sStatus, sDateGT, sParent, sCategory, sDateCompleted));
				c.moveToNext();
			}
			c.close();
		}

		return list;
	}

	/**
	 * Each top-level task row is followed at once by its subtasks, with one subtask query per
	 * task. Subtask rows put the parent's title in the category column and the localized SubTask
	 * label in the dateGT column.
	 */
	private List<exp_tasks_object> queryTasks() {
		List<exp_tasks_object> list = new ArrayList<exp_tasks_object>();
		String sTableName = "tasks";
		Cursor coTasks = database.getAllFromTable(sTableName);
		if (coTasks != null) {
			coTasks.moveToFirst();
			while (coTasks.isAfterLast() == false) {

				String sTitle, sPriority, sCategory, sStatus, sDateGT, sDate, sID;

				sID = coTasks.getString(coTasks.getColumnIndex("_id"));
				sTitle = coTasks.getString(coTasks.getColumnIndex("title"));
				sPriority = coTasks.getString(coTasks.getColumnIndex("priority"));
				sCategory = coTasks.getString(coTasks.getColumnIndex("category"));
				sStatus = coTasks.getString(coTasks.getColumnIndex("status"));
				sDateGT = coTasks.getString(coTasks.getColumnIndex("dateGT"));
				sDate = coTasks.getString(coTasks.getColumnIndex("date"));

				list.add(new exp_tasks_object(sTitle, sPriority, sCategory, sStatus, sDateGT, sDate));

				Cursor coSubTasks = database.getSubtasksForParent(sID);
				if (coSubTasks != null) {
					coSubTasks.moveToFirst();
					while (coSubTasks.isAfterLast() == false) {
						String sSubTitle, sSubPriority, sSubStatus, sSubDate;

						sSubTitle = coSubTasks.getString(coSubTasks.getColumnIndex("title"));
						sSubPriority = coSubTasks.getString(coSubTasks.getColumnIndex("priority"));
						sSubStatus = coSubTasks.getString(coSubTasks.getColumnIndex("status"));
						sSubDate = coSubTasks.getString(coSubTasks.getColumnIndex("date"));

						// Reusing sCategory is harmless here because the parent's own row was
						// already added above with its real category.
						sCategory = context.getString(R.string.SubTask);
						list.add(new exp_tasks_object(sSubTitle, sSubPriority, sTitle, sSubStatus, sCategory, sSubDate));
						coSubTasks.moveToNext();
					}
					coSubTasks.close();
				}

				coTasks.moveToNext();
			}
			coTasks.close();
		}

		return list;
	}

	/**
	 * The "enddate" column is held in the variable named sCategory and passed in the enddate
	 * position, matching appointmentColumns.
	 */
	private List<exp_appointments_object> queryAppointments() {
		List<exp_appointments_object> list = new ArrayList<exp_appointments_object>();
		String sTableName = "appointments";
		Cursor c = database.getAllFromTable(sTableName);
		if (c != null) {
			c.moveToFirst();
			while (c.isAfterLast() == false) {

				String sTitle, sCategory, sStatus, sDateGT, sDate;

				sTitle = c.getString(c.getColumnIndex("title"));
				sStatus = c.getString(c.getColumnIndex("status"));
				sCategory = c.getString(c.getColumnIndex("enddate"));
				sDateGT = c.getString(c.getColumnIndex("dateGT"));
				sDate = c.getString(c.getColumnIndex("date"));

				list.add(new exp_appointments_object(sTitle, sDateGT, sCategory, sStatus, sDate));

				c.moveToNext();
			}
			c.close();
		}
		return list;
	}

	/**
	 * Builds a name such as "<module>_<yyyy><month name><dd>_<HH_mm_ss>.csv" from the localized
	 * module name. A module name not matched leaves the prefix empty, so the name starts with "_".
	 */
	public String buildExportFileName(String sModuleName, boolean bDiaryIsWanted) {
		String sReturn = "";
		String sModuleNameLoc = "";
		if (sModuleName.equals("tasks")) {
			sModuleNameLoc = context.getString(R.string.Tasks);
		} else if (sModuleName.equals("appointments")) {
			sModuleNameLoc = context.getString(R.string.Appointments);
		} else if (sModuleName.equals("notes")) {
			if (bDiaryIsWanted) {
				sModuleNameLoc = context.getString(R.string.Diary);
			} else {
				sModuleNameLoc = context.getString(R.string.Notes);
			}
		} else if (sModuleName.equals("goals") || sModuleName.equals("goals2")) {
			sModuleNameLoc = context.getString(R.string.Goals);
		}

		StringBuffer sb = new StringBuffer();

		// Only when DeviceUtils.isSdkAtLeast29() is false does the name get the app's external
		// files directory plus "/isoTimer/Exports/" in front. Otherwise the result is a bare file
		// name.
		boolean sdCardIsWritable = DeviceUtils.isSdkAtLeast29();
		if (!sdCardIsWritable)
			sb.append(context.getExternalFilesDir(null)).append("/isoTimer/Exports/");
		sb.append(sModuleNameLoc).append("_");
		sb.append(CommonUtils.currentDateFormatted("yyyy", false));

		// The raw Calendar.MONTH value, which is zero-based in java.util.Calendar, is passed
		// unchanged to getMonthName.
		int iMonth = CommonUtils.getCalendarField(Calendar.MONTH, false);

		sb.append(appController.getMonthName(iMonth, false));

		sb.append(CommonUtils.currentDateFormatted("dd", false)).append("_");
		sb.append(CommonUtils.currentDateFormatted("HH_mm_ss", false)).append(".csv");

		sReturn = sb.toString();
		return sReturn;
	}

	/**
	 * A non-empty path takes priority over the stream. There is no catch, so I/O and CSV parsing
	 * errors reach the caller once the reader has been closed.
	 */
	public List<exp_appointments_object> importAppointments(String sPath, InputStream is) throws IOException {

		List<exp_appointments_object> beans = new ArrayList<exp_appointments_object>();

		CsvBeanReader br = null;

		try {
			if (CommonUtils.isNotEmpty(sPath)) {
				br = new CsvBeanReader(new FileReader(sPath), CsvPreference.STANDARD_PREFERENCE);
			} else {
				br = new CsvBeanReader(new InputStreamReader(is), CsvPreference.STANDARD_PREFERENCE);
			}

			// the first row is the header that the export writes
			br.getHeader(true);

			String[] columnMapping = getColumns("appointments");

			CellProcessor[] processors = createProcessors("appointments");

			exp_appointments_object bean = null;

			// read returns null at the end of input. The counter caps an import at 100000 rows,
			// and any rows after that are ignored without a warning.
			for (int i = 0; i < 100000; i++) {
				bean = br.read(exp_appointments_object.class, columnMapping, processors);
				if (bean == null) {
					break;
				}
				beans.add(bean);
			}

		} finally {
			if (br != null)
				br.close();
		}
		return beans;
	}

	/**
	 * Has three outcomes. With no stream and DeviceUtils.isSdkAtLeast29() false, it writes to the
	 * file path and creates the parent folders. With a stream, it writes to the stream. With no
	 * stream when that check is true, it returns false without writing. Exceptions from the query
	 * above and from close() still propagate, and the rest become a false return.
	 */
	public boolean exportAppointments(OutputStream os, String sFilePathName) throws IOException {

		boolean bReturn = false;

		List<exp_appointments_object> beans = getAppointments();

		CsvBeanWriter fileWriter = null;

		try {

			if (os == null && !DeviceUtils.isSdkAtLeast29()) {
				File file = new File(sFilePathName);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				fileWriter = new CsvBeanWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE);

			} else {
				if (os != null) {
					fileWriter = new CsvBeanWriter(new OutputStreamWriter(os), CsvPreference.STANDARD_PREFERENCE);
				} else {
					return bReturn;
				}
			}

			String[] headerMapping = getColumns("appointments");

			CellProcessor[] processors = createProcessors("appointments");

			fileWriter.writeHeader(headerMapping);

			for (exp_appointments_object bean : beans) {
				fileWriter.write(bean, headerMapping, processors);
			}

			bReturn = true;
			// The path is recorded even when the rows went to the stream, so callers get back the
			// name they passed in.
			exportedPaths.add(sFilePathName);
		} catch (final Exception e) {
			e.printStackTrace();
			bReturn = false;
		} finally {
			if (fileWriter != null)
				fileWriter.close();
		}

		return bReturn;
	}

	/**
	 * Works like exportAppointments, with the diary flag choosing which notes are written.
	 */
	public boolean exportNotes(boolean bDiaryIsWanted, OutputStream os, String sFilePathName) throws IOException {
		boolean bReturn = false;

		List<exp_notes_object> beans = getNotes(bDiaryIsWanted);

		CsvBeanWriter fileWriter = null;

		try {

			if (os == null && !DeviceUtils.isSdkAtLeast29()) {
				File file = new File(sFilePathName);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				fileWriter = new CsvBeanWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE);

			} else {
				if (os != null) {
					fileWriter = new CsvBeanWriter(new OutputStreamWriter(os), CsvPreference.STANDARD_PREFERENCE);
				} else {
					return bReturn;
				}
			}

			String[] headerMapping = getColumns("notes");
			CellProcessor[] processors = createProcessors("notes");
			fileWriter.writeHeader(headerMapping);
			for (exp_notes_object bean : beans) {
				fileWriter.write(bean, headerMapping, processors);
			}
			bReturn = true;
			exportedPaths.add(sFilePathName);
		} catch (final Exception e) {
			e.printStackTrace();
			bReturn = false;
		} finally {
			if (fileWriter != null)
				fileWriter.close();
		}
		return bReturn;
	}

	/**
	 * Unlike the other imports, this one catches every exception, so malformed input returns the
	 * goals read before the error instead of throwing. It uses the goals2 mapping that exportGoals
	 * writes.
	 */
	public List<exp_goals_object_2> importGoals(String sPath, InputStream is) throws IOException {
		List<exp_goals_object_2> beans = new ArrayList<exp_goals_object_2>();
		CsvBeanReader br = null;

		try {
			if (CommonUtils.isNotEmpty(sPath)) {
				br = new CsvBeanReader(new FileReader(sPath), CsvPreference.STANDARD_PREFERENCE);
			} else {
				br = new CsvBeanReader(new InputStreamReader(is), CsvPreference.STANDARD_PREFERENCE);
			}

			// the first row is the header that the export writes
			br.getHeader(true);

			String[] columnMapping = getColumns("goals2");

			CellProcessor[] processors = createProcessors("goals2");

			exp_goals_object_2 bean = null;

			for (int i = 0; i < 100000; i++) {
				bean = br.read(exp_goals_object_2.class, columnMapping,
						processors);
				if (bean == null)
					break;
				beans.add(bean);

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null)
				br.close();
		}

		return beans;
	}

	/**
	 * Writes goals with goals2Columns, which include parent and category, and logs each processor
	 * before the header. Its stream and file branches are the same as in exportAppointments.
	 */
	public boolean exportGoals(OutputStream os, String sFilePathName) throws IOException {

		boolean bReturn = false;

		List<exp_goals_object_2> beans = queryGoals();

		CsvBeanWriter fileWriter = null;

		try {

			if (os == null && !DeviceUtils.isSdkAtLeast29()) {
				File file = new File(sFilePathName);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				fileWriter = new CsvBeanWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE);

			} else {
				if (os != null) {
					fileWriter = new CsvBeanWriter(new OutputStreamWriter(os), CsvPreference.STANDARD_PREFERENCE);
				} else {
					return bReturn;
				}
			}

			String[] headerMapping = getColumns("goals2");
			CellProcessor[] processors = createProcessors("goals2");

			for (CellProcessor p : processors)
				CommonUtils.logDebug("SDF " + p.toString());

			fileWriter.writeHeader(headerMapping);

			for (exp_goals_object_2 bean : beans) {
				fileWriter.write(bean, headerMapping, processors);
			}

			bReturn = true;
			exportedPaths.add(sFilePathName);
		} catch (final Exception e) {
			e.printStackTrace();
			bReturn = false;
		} finally {
			if (fileWriter != null)
				fileWriter.close();
		}

		return bReturn;
	}

	/**
	 * Errors propagate to the caller, as in importAppointments.
	 */
	public List<exp_notes_object> importNotes(String sPath, InputStream is) throws IOException {
		List<exp_notes_object> beans = new ArrayList<exp_notes_object>();
		CsvBeanReader br = null;

		try {
			if (CommonUtils.isNotEmpty(sPath)) {
				br = new CsvBeanReader(new FileReader(sPath), CsvPreference.STANDARD_PREFERENCE);
			} else {
				br = new CsvBeanReader(new InputStreamReader(is), CsvPreference.STANDARD_PREFERENCE);
			}

			// the first row is the header that the export writes
			br.getHeader(true);

			String[] columnMapping = getColumns("notes");

			CellProcessor[] processors = createProcessors("notes");

			exp_notes_object bean = null;

			for (int i = 0; i < 100000; i++) {
				bean = br.read(exp_notes_object.class, columnMapping,
						processors);
				if (bean == null)
					break;
				beans.add(bean);

			}

		} finally {
			if (br != null)
				br.close();
		}

		return beans;
	}

	/**
	 * The stream branch here also requires DeviceUtils.isSdkAtLeast29() to be true. When a stream
	 * is passed and that check is false, the method returns false without writing.
	 */
	public boolean exportTasks(OutputStream os, String sFilePathName) throws IOException {

		boolean bReturn = false;

		List<exp_tasks_object> beans = queryTasks();

		CsvBeanWriter fileWriter = null;

		try {
			if (os == null && !DeviceUtils.isSdkAtLeast29()) {
				File file = new File(sFilePathName);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				fileWriter = new CsvBeanWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE);

			} else {
				if (os != null && DeviceUtils.isSdkAtLeast29()) {
					fileWriter = new CsvBeanWriter(new OutputStreamWriter(os), CsvPreference.STANDARD_PREFERENCE);
				} else {
					return bReturn;
				}
			}

			String[] headerMapping = getColumns("tasks");
			CellProcessor[] processors = createProcessors("tasks");
			fileWriter.writeHeader(headerMapping);

			for (exp_tasks_object bean : beans) {
				fileWriter.write(bean, headerMapping, processors);
			}
			bReturn = true;
			exportedPaths.add(sFilePathName);
		} catch (final Exception e) {
			e.printStackTrace();
			bReturn = false;
		} finally {
			if (fileWriter != null)
				fileWriter.close();
		}

		return bReturn;
	}

	/**
	 * Subtask rows come back as ordinary task beans, with the parent title and the SubTask label
	 * sitting in the category and dateGT fields where the export put them.
	 */
	public List<exp_tasks_object> importTasks(String sPath, InputStream is) throws IOException {
		List<exp_tasks_object> beans = new ArrayList<exp_tasks_object>();

		CsvBeanReader br = null;

		try {
			if (CommonUtils.isNotEmpty(sPath)) {
				br = new CsvBeanReader(new FileReader(sPath), CsvPreference.STANDARD_PREFERENCE);
			} else {
				br = new CsvBeanReader(new InputStreamReader(is), CsvPreference.STANDARD_PREFERENCE);
			}

			// the first row is the header that the export writes
			br.getHeader(true);

			String[] columnMapping = getColumns("tasks");
			CellProcessor[] processors = createProcessors("tasks");

			exp_tasks_object bean = null;

			for (int i = 0; i < 100000; i++) {
				bean = br.read(exp_tasks_object.class, columnMapping, processors);
				if (bean == null) {
					break;
				}
				beans.add(bean);
			}
		} finally {
			if (br != null)
				br.close();
		}
		return beans;
	}

}
