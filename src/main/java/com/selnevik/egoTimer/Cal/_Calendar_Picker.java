/*
 * Calendar screen for choosing a time slot for an existing goal, category, task or subtask,
 * identified by the "rowId" extra. onCreate reads the intent and the reopen preference, and
 * refreshState loads the item's title. When a time cell or an item is chosen, showDatePicker turns
 * the selected cell's minute of day into time fields. It then creates an assigned-time row for
 * goals and categories or an appointment for tasks, pushes it to cloud sync, and reopens the
 * calendar in daily view with a mover for the new row. The menu, main, add and calendar button
 * hooks are left empty.
 */
package com.selnevik.egoTimer.Cal;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Models.ModelConstants;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.Cal.CalendarPage.CalendarType;
import com.selnevik.egoTimer.Cal.CalendarPage.Orientation;
import com.selnevik.egoTimer.UI.SetupDialogButtonTextColor;
import com.selnevik.egoTimerLight.R;

import calendar.provider.access.CalendarProvider;

import java.util.Calendar;

public class _Calendar_Picker extends _Calendar {

	TextView titleView, descriptionView;
	ImageView removeFilterView;

	/**
	 * Set by refreshState when pickedRowId is a subtask id; saveAppointmentForPick then skips the
	 * task's cloud update.
	 */
	boolean subTaskMode = false;
	String pickedRowId, subTaskRowId;
	String taskTitle, taskSubtitle;

	/**
	 * Any value other than "goals" or "categories" is handled as a task.
	 */
	String pickType = "tasks";
	boolean reopenOnFinish = false;
	/**
	 * Written by addAppointment and read afterwards in saveAppointmentForPick to decide whether
	 * replaceEvent runs.
	 */
	boolean hasCalendarEvent = false;

	private void readIntent() {

		Intent in = getIntent();
		if (in.hasExtra("rowId")) {
			pickedRowId = in.getStringExtra("rowId");
			// finish() only asks the activity to close, so readIntent and onCreate carry on after
			// it. With no "type" extra, pickType stays "tasks".
			if (pickedRowId == null || pickedRowId.length() == 0) {
				finish();
			}

			if (in.hasExtra("type"))
				pickType = in.getStringExtra("type");

		} else
			finish();

	}

	@Override
	public void refreshState() {
		super.refreshState();

		findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBgColor());

		if (pickType.equals("goals")) {
			taskTitle = dbHelper.getGoalTitle(pickedRowId);
			taskSubtitle = "";
		} else if (pickType.equals("categories")) {
			taskTitle = dbHelper.getCategoryTitle(pickedRowId);
			taskSubtitle = "";
		} else {

			// The subtask title is looked up by the stripped id, while pickedRowId keeps its
			// prefix for the later saves.
			if (EditSubTask.isSubTaskId(pickedRowId)) {
				subTaskRowId = EditSubTask.stripSubPrefix(pickedRowId);
				taskTitle = dbHelper.getSubtaskTitle(subTaskRowId);
				taskSubtitle = "";
				subTaskMode = true;

			} else {
				taskTitle = dbHelper.getTaskTitle(pickedRowId);
				taskSubtitle = dbHelper.getTaskSubtitle(pickedRowId);
			}

		}

		titleView.setText(taskTitle);

		int intAccentColor = Settings.getThemeAccentColor();
		titleView.setTextColor(intAccentColor);
		descriptionView.setTextColor(intAccentColor);

		if (prefs.isCompactMode()) {
			int fontSize = 20;
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		}

		removeFilterView.setImageResource(Settings.getCancelButtonIcon());
		removeFilterView.requestFocus();

		SetupDialogButtonTextColor.apply(this, removeFilterView);

	}

	private void closePicker() {

		finish();

	}

	private void showPickPrompt() {

		titleView.setText(taskTitle);
		descriptionView.setText(getString(R.string.PickATimeForEvent));

	}

	@Override
	public void showDatePicker() {

		if (selectedCell != null) {

			Vibrator vibe = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			if (!DeviceUtils.isSilentMode(this))
				vibe.vibrate(50);

			// stateCounter holds a minute of day. handleItemClick stores hour * 60 + minute there,
			// so 14:30 arrives as 870.
			int minuteOfDay = selectedCell.stateCounter;
			int selectedYear = selectedCell.year;

			calendarHelper.setDateFields(selectedYear, selectedCell.dayOfYear);
			setDateToToday();
			int[] hourMinute = splitTimeToHalfHour(minuteOfDay);
			// hour and minute are fields read by createAssignedTime, createAppointment,
			// addAppointment and linkToPickedTask, so they are set before any of those run.
			hour = hourMinute[0];
			minute = hourMinute[1];
			boolean assignedTimeCreated = false;

			// The local date and time are converted to GMT for storage; openDailyCalendar converts
			// them back before putting them in the intent.
			String newDateGT = CommonUtils.toGMT(
					CommonUtils.formatDateTime(year, month, day, hour, minute, 0, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");

			CommonUtils.log("mNewDateGT " + newDateGT);

			String rowId = "";
			if (pickType.equals("goals")) {
				assignedTimeCreated = true;
				rowId = createAssignedTime(pickedRowId, "goal");
			} else if (pickType.equals("categories")) {
				assignedTimeCreated = true;
				rowId = createAssignedTime(pickedRowId, "category");
			} else {
				rowId = saveAppointmentForPick(newDateGT);
			}

			// The flag goes out as showMoverTypeAssignedTime and is true only for goals and
			// categories.
			openDailyCalendar(rowId, newDateGT, assignedTimeCreated);

		}

	}

	private void openDailyCalendar(String pRowId, String pDateGT, boolean pIsAssignedTime) {

		Intent in = new Intent(this, _Calendar.class);
		in.putExtra("showMoverForRowId", pRowId);
		pDateGT = CommonUtils.fromGMT(pDateGT, "yyyy-MM-dd HH:mm:ss");
		in.putExtra("currDateString", pDateGT);
		in.putExtra("calendar_sheet", "daily");
		in.putExtra("showMoverTypeAssignedTime", pIsAssignedTime);
		in.putExtra("cal_picker_result", true);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// finish runs before the new activity starts, so the picker's finish override stores the
		// reopen flag first.
		finish();
		startActivity(in);

	}

	private String saveAppointmentForPick(String pDateGT) {

		String rowId;

		// With the device calendar provider enabled, the event is inserted there, possibly swapped
		// for an earlier one, and linked to the task; otherwise a local appointment row is
		// created.
		if (prefs.isCalendarProviderEnabled()) {

			rowId = addAppointment(false, true);

			// The row id returned by addAppointment is parsed to a long and passed to replaceEvent
			// as its first argument; the id replaceEvent returns becomes the row id.
			long newEventId = CommonUtils.toLong(rowId);
			String calId = prefs.getDefaultCalendarIdFromProvider();
			if (CommonUtils.hasText(calId)) {

				// hasCalendarEvent and calendarProvider are both set by the addAppointment call
				// above, so that call must come first.
				if (hasCalendarEvent) {

					long oldEventId = calendarProvider.findEventId(pickedRowId);
					rowId = Long.toString(calendarProvider.replaceEvent(newEventId, oldEventId, calId));
				}
			}
			linkToPickedTask(rowId);
		} else {
			rowId = createAppointment(false);
		}
		// Subtasks get no task update. Otherwise the provider path sends the new GMT date and the
		// local path asks for a refresh.
		if (!subTaskMode) {
			if (prefs.isCalendarProviderEnabled()) {
				cloudSyncer.setTaskDate(pickedRowId, pDateGT);
			} else {
				cloudSyncer.refreshTask(pickedRowId);
			}
		}

		return rowId;
	}

	/**
	 * Links the row to the picked task as a one-hour span starting at the current hour and minute.
	 */
	private void linkToPickedTask(String pRowId) {

		// With hour 14 and minute 30, the span runs from 14:30 to 15:30 local time, and each end
		// is converted to GMT before the row is inserted.
		String strStartTime = CommonUtils.formatDateTime(year, month, day, hour, minute, 0, "yyyy-MM-dd HH:mm:ss");
		String strEndTime = CommonUtils.addMinutes(60, strStartTime, "yyyy-MM-dd HH:mm:ss", false);
		String strStartTimeGT = CommonUtils.toGMT(strStartTime, "yyyy-MM-dd HH:mm:ss");
		String strEndTimeGT = CommonUtils.toGMT(strEndTime, "yyyy-MM-dd HH:mm:ss");

		dbHelper.insertTaskEvent(pRowId, "", pickedRowId, AppointmentListBuilder.appointmentType, strStartTimeGT,
				strEndTimeGT);

	}

	private void syncAppointment(String pRowId) {

		cloudSyncer.pushCloudChangeForId(pRowId, CloudSync2.SyncTable.APPOINTMENTS);
	}

	@Override
	public String createAppointment(boolean pAllDay) {

		String strStartTime = CommonUtils.formatDateTime(year, month, day, hour, minute, 0, "yyyy-MM-dd HH:mm:ss");
		String strStartTimeOnly = CommonUtils.formatDateTime(year, month, day, hour, minute, 0, "HH:mm");

		// The inherited dateTimeText and timeText fields are overwritten with the end time, one
		// hour after the start, in full and in HH:mm form.
		dateTimeText = CommonUtils.addMinutes(60, strStartTime, "yyyy-MM-dd HH:mm:ss", false);
		timeText = CommonUtils.addMinutes(60, strStartTimeOnly, "HH:mm", false);
		String strStartTimeGT = CommonUtils.toGMT(strStartTime, "yyyy-MM-dd HH:mm:ss");
		String strStartTimeOnlyGT = CommonUtils.toGMT(strStartTimeOnly, "HH:mm");
		String strEndTimeGT = CommonUtils.toGMT(dateTimeText, "yyyy-MM-dd HH:mm:ss");
		String strEndTimeOnlyGT = CommonUtils.toGMT(timeText, "HH:mm");

		// The default account name also selects the background and foreground colours sent with
		// the appointment.
		String milestoneCalId = dbHelper.getDefaultAccountName();
		long appointmentId;
		String taskRowId = pickedRowId;

		String repeatsEndDate = "";
		String repeatXdays = "";
		String repeatsCount = "";
		String googleId = "x";
		String isRoutineSa = "false";
		String isRoutineMo = "false";
		String isRoutineTu = "false";
		String isRoutineWe = "false";
		String isRoutineTh = "false";
		String isRoutineFr = "false";
		String interval = "";
		String isRoutineSu = "false";

		// The repeat fields are empty, every weekday routine flag is "false", and pickedRowId is
		// passed as taskRowId.
		appointmentId = dbHelper.addAppointment(taskTitle, taskSubtitle, "task_event", "", "", strStartTimeGT, strStartTimeOnlyGT,
				strEndTimeOnlyGT, strEndTimeGT, notes, "", googleId, repeatXdays, isRoutineMo, isRoutineTu,
				isRoutineWe, isRoutineTh, isRoutineFr, isRoutineSa, isRoutineSu, repeatsEndDate,
				repeatsCount, interval, milestoneCalId, currentDateTime,
				prefs.getCalendarBackgroundColorOrDefault(milestoneCalId), prefs.getCalendarForegroundColorOrDefault(milestoneCalId), null,
				true, taskRowId, "");

		String rowId = Long.toString(appointmentId);

		syncAppointment(rowId);

		entrySaver.scheduleReminderForDate(
				rowId,
				taskTitle, strStartTimeGT, pAllDay, ModelConstants.APPOINTMENT);

		return rowId;
	}

	/**
	 * Inserts a one-hour event into the target device calendar and maps it to a local row. It also
	 * replaces calendarProvider, the field saveAppointmentForPick reads afterwards.
	 */
	@Override
	public String addAppointment(boolean pAllDay, boolean isFromZero) {
		long currentTimeInMillis = CommonUtils.getMillis(year, month, day, hour, minute, 0, 0);

		long endTimeInMillis = CommonUtils.getMillis(year, month, day, hour, minute, 0, 60);

		String calendarId = prefs.getDefaultCalendarId();
		calendarProvider = new CalendarProvider(this);
		// Queried before insertEvent runs, so its answer cannot include the event inserted below.
		hasCalendarEvent = calendarProvider.hasCalendarEvent(calendarId);

		long eventId = calendarProvider.insertEvent(taskTitle, currentTimeInMillis, endTimeInMillis, calendarId);

		String rowId = Long.toString(calendarProvider.addAppointmentForEvent(eventId, calendarId));

		cloudSyncer.pushCloudChangeForId(rowId, CloudSync2.SyncTable.APPOINTMENTS);

		entrySaver.scheduleReminder(
				rowId,
				taskTitle, currentTimeInMillis, ModelConstants.APPOINTMENT);

		return rowId;

	}

	@Override
	public void readIntentExtras() {

		// Only sets the picker layout; the title, description and close views that
		// shouldShowTopButtons looks up come from it.
		setContentView(R.layout.calendar_picker);

	}

	@Override
	public void shouldShowTopButtons() {

		super.shouldShowTopButtons();

		// refreshState and showPickPrompt dereference these views, so they must be found before
		// either runs.
		titleView = (TextView) findViewById(R.id.txtTitle);
		descriptionView = (TextView) findViewById(R.id.txtDescription);
		removeFilterView = (ImageView) findViewById(R.id.imgRemoveFilter);

		removeFilterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closePicker();
			}
		});

	}

	/**
	 * Left empty, so the picker sets up no menu, main, add or calendar button.
	 */
	@Override
	public void setupMenuButton() {

	}

	@Override
	public void setupMainButton() {

	}

	@Override
	public void setupAddButton() {

	}

	@Override
	public void setupCalButton() {

	}

	@Override
	public void setViewMode(CalendarType type, boolean loadGoal, boolean restorePosition) {
		// The type and flags passed in are ignored: the view starts as Week unless the "startWith"
		// extra equals CalendarType.Month.toString().
		CalendarType defaultView = CalendarType.Week;
		Intent in = getIntent();
		if (in.hasExtra("startWith")) {
			String start = in.getStringExtra("startWith");
			if (start != null && start.equals(CalendarType.Month.toString()))
				defaultView = CalendarType.Month;
		}
		calendarHelper.setCurrentView(defaultView);
	}

	@Override
	public void highlightCell(Orientation orientation) {
		super.highlightCell(orientation);
		showPickPrompt();
	}

	@Override
	public void selectMonthDay(int year, int day) {

		// Selecting a month day only redraws the prompt; the year and day are not used.
		refreshHeader(year, day);

	}

	@Override
	public void onTouchDayTime(int year, int day, int minute) {
		// The touched year, day and minute are ignored; showDatePicker works from selectedCell.
		showDatePicker();
	}

	public void refreshHeader(int year, int day) {

		showPickPrompt();
	}

	@Override
	public void openMainMenu(boolean animate) {

	}

	@Override
	public void updateMainMenu(boolean expanded) {
		// Collapses the info bar whatever value of expanded is passed.
		infoBar.setExpanded(false, false);

	}

	public String createAssignedTime(String pGoalRowId, String pAssignedTimeKind) {
		// Covers two hours from the chosen time. Calendar.add rolls over midnight, so 23:00 on one
		// day ends at 01:00 the next. Both ends are stored in GMT with pAssignedTimeKind "goal" or
		// "category".
		Calendar calNewDate = CommonUtils.createCalendar(year, month, day, hour, minute, 0, 0);

		String startText = CommonUtils.formatCalendar(calNewDate, "yyyy-MM-dd HH:mm:ss");
		calNewDate.add(Calendar.HOUR_OF_DAY, 2);
		String endText = CommonUtils.formatCalendar(calNewDate, "yyyy-MM-dd HH:mm:ss");

		String strStartTimeGT = CommonUtils.toGMT(startText, "yyyy-MM-dd HH:mm:ss");
		String strEndTimeGT = CommonUtils.toGMT(endText, "yyyy-MM-dd HH:mm:ss");

		CommonUtils.log("createAssignedTime strStartTime " + strStartTimeGT);
		CommonUtils.log("createAssignedTime strEndTime " + strEndTimeGT);

		long insId = dbHelper.insertAssignedTime(pGoalRowId, strStartTimeGT, strEndTimeGT,
				pAssignedTimeKind);

		String rowId = Long.toString(insId);
		cloudSyncer.pushCloudChangeForId(rowId, CloudSync2.SyncTable.ASSIGNEDTIME);
		return rowId;
	}

	@Override
	public void finish() {

		if (reopenOnFinish) {
			// Only turns the reopen preference on, and only when it was already on at onCreate.
			prefs.setReopenEnabled(true);
		}

		super.finish();

	}

	@Override
	public void openEditAppointment(String pRowId) {

		Intent createNew = new Intent(this, EditAppointment.class);

		Bundle extras = new Bundle();
		extras.putString("RowId", pRowId);
		extras.putString("currDateString", title);
		extras.putString("origin", "Calendar");

		createNew.putExtras(extras);

		startActivity(createNew);
		finish();

	}

	@Override
	public void onBackPressed() {
		// With the main menu open, back gets the default handling; otherwise it finishes the
		// picker.
		if (isMainMenuOpen) {
			super.onBackPressed();
		} else
			finish();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		readIntent();

		// A new AppPrefs instance, not the prefs field, read once for the reopen flag.
		AppPrefs prefs = new AppPrefs(this);

		reopenOnFinish = prefs.isReopenEnabled();

	}

	@Override
	public void handleItemClick(String pAppointmentId, String pAppointmentSource, int pAppointmentType,
			boolean pAllday) {

		// The click parameters are ignored. The time comes from the appointment found by
		// selectedCell.titleText and falls back to 09:00 when none is found or parsing fails.
		if (selectedCell != null) {

			if (selectedCell.titleText != null) {

				int minute = 0;
				int hour = 9;

				Cursor c = dbHelper.getAppointment(selectedCell.titleText);
				if (c != null) {

					if (c.getCount() > 0) {
						String dateGT = c.getString(c.getColumnIndex("dateGT"));
						String localStart = CommonUtils.fromGMT(dateGT, "yyyy-MM-dd HH:mm:ss");

						// 19 characters is the length of a "yyyy-MM-dd HH:mm:ss" string. For
						// example, a local start of "2015-06-01 14:30:00" becomes "14:30", giving
						// hour 14, minute 30 and a stateCounter of 870.
						if (dateGT.length() == 19) {

							localStart = CommonUtils.convertFormat(localStart, "yyyy-MM-dd HH:mm:ss", "HH:mm");

							if (localStart.length() > 0) {

								try {
									hour = Integer.parseInt(localStart.substring(0, 2));
									minute = Integer.parseInt(localStart.substring(3, 5));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

							}

						}
					}
					c.close();
				}

				selectedCell.stateCounter = minute + (hour * 60);
				showDatePicker();

			}
		}

	}

}
