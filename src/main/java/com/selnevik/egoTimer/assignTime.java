/*
 * Builds an Android screen for assigning blocks of time to goals or spare-time entries on the
 * current day. Each refresh lays out goal buttons in pairs, reloads the clock and today's calendar
 * entries, and picks the first visible hour. It then builds an hour grid and, once the grid has
 * been measured, places appointment views over it. Picking a goal or spare time stores the parent
 * id and source; handleTouchOption then turns the picked hour into a two-hour assigned time,
 * inserts it and opens its editor. The shared fields (current time fields, title, startHourOfDay,
 * gridWidth) must be filled in the order refreshState calls its steps.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarPage.CalendarType;
import com.selnevik.egoTimer.Cal.OverlapLayout;
import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditAssignedTime;
import com.selnevik.egoTimer.Edit.EditOccurrence;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.StartMyDayBar;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class assignTime extends Activity_Template1 {

	/**
	 * Background indexes already handed out by pickUniqueColor; created lazily and never cleared
	 * here, so once all five indexes are used every later pick may repeat one.
	 */
	List<Integer> usedRandomIndexes;
	String currentDate;
	String currentTime;
	long nowMillis;
	LinearLayout goalRowsContainer;

	RelativeLayout appointmentsLayout;

	View gridView;

	int currentDay;
	int currentYear;
	int currentMonth;
	int currentHour;
	int currentMinute;

	AppointmentListBuilder dayCalendar;
	ScrollView scrollView;
	LinearLayout appContainer;

	List<String> goalParentIds;

	String action;
	String selectedSource;

	int startHour;
	int startMinute;

	String startTime;
	String endTime;

	String selectedParentId;

	Button spareTimeButton;
	/**
	 * Resource id of the last goal button color, so the next button can be given a different one;
	 * 0 before any button is colored.
	 */
	int buttonColorRes = 0;

	/**
	 * Total pixel height of the hour rows plus spacers, recomputed from zero by each buildGridView
	 * call.
	 */
	int gridAccumHeight = 0;
	/**
	 * Defaults only; computeVisibleStartHour overwrites the start and end hours on each refresh
	 * before the grid is built.
	 */
	int startHourOfDay = 6;
	int endHourOfDay = 23;
	int gridWidth = 0;
	int gridHeight;
	int minutesPerDay = 24 * 60;
	int hourHeightDp = 50;
	/**
	 * Pixel height of one hour row, set in onCreate from hourHeightDp; minutesToPixelHeight and
	 * colorOrDefault scale by it.
	 */
	int hourHeightPx;
	int timeColumnWidth = 0;

	/**
	 * Refreshed from AppState on each refreshState; it selects the Julian-day load in
	 * loadCalendarEvents and the bundle keys in openOccurrence.
	 */
	boolean useOccurrences = true;
	/**
	 * Forwarded to editors under "dfNumbering" and replaced by any "dfNumbering" extra returned
	 * from request 23.
	 */
	String numberingMode = "4";
	/**
	 * Three parallel lists filled by loadAppointments: index i of each holds the row id, local
	 * start and local end of the same assigned time.
	 */
	List<String> appointmentRowIds = new ArrayList<String>();
	List<String> appointmentStartTimes = new ArrayList<String>();
	List<String> appointmentEndTimes = new ArrayList<String>();

	private View buildGridView() {
		LinearLayout gridContent = new LinearLayout(this);
		gridContent.setOrientation(LinearLayout.VERTICAL);
		gridContent.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Resetting here keeps the total correct when the grid is rebuilt on a later refresh.
		gridAccumHeight = 0;

		int currHour = startHourOfDay;
		int spaceBetweenRowsPx = dpToPx(1);
		// One row per hour from start to end inclusive, each followed by a 1dp spacer; with the
		// defaults 6 and 23 that is 18 rows, so the grid is 18 * (hourHeightPx + 1dp) high.
		for (int i = 0; i <= endHourOfDay - startHourOfDay; i++) {

			View row = buildHourRow(hourHeightPx, currHour);
			gridContent.addView(row);
			gridAccumHeight += hourHeightPx;

			View spacer = buildSpacerRow(spaceBetweenRowsPx);
			gridContent.addView(spacer);
			gridAccumHeight += spaceBetweenRowsPx;

			currHour++;
		}

		return gridContent;
	}

	private int pickUniqueColor() {
		if (usedRandomIndexes == null) {
			usedRandomIndexes = new ArrayList<Integer>();
		}
		Random random = new Random();

		// Draws one of five indexes and redraws while it is already used; the 100-try cap ends the
		// loop once all five are taken, so the last draw is reused.
		int n = random.nextInt(5);

		int tries = 0;
		while (usedRandomIndexes.contains(n)) {
			n = random.nextInt(5);
			tries++;
			if (tries > 100) {
				break;
			}
		}
		usedRandomIndexes.add(n);

		return ViewHelpers.getBackgroundResource(n);
	}

	private void bindNextButton() {
		StartMyDayBar.bindNextButton(this, new ResultListener() {

			@Override
			public void onResult(Object result) {
				openToDoList2();
			}
		});
	}

	private void showNumbering() {
		ToolbarButtons.setNumbering(this, numberingMode);
	}

	private void setStartHourFromNow() {

		final Calendar c = Calendar.getInstance();
		// Sets the hour and minute fields used by handleTouchOption: Calendar.HOUR plus one,
		// limited to 23, on the full hour.
		hour = c.get(Calendar.HOUR);
		minute = 0;

		hour = hour < 23 ? hour + 1 : 23;
	}

	private View buildHourRow(int height, int hour) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height));
		row.setBackgroundResource(R.color.white);
		int leftPadding = dpToPx(2);
		row.setPadding(leftPadding /* left */, 0 /* top */, 0 /* right */,
				0 /* bottom */);
		// Bottom gravity puts the label at the row's lower edge, so each row shows the next hour's
		// number; the row for 6 shows "7" and the row for 23 shows none.
		row.setGravity(Gravity.BOTTOM);

		TextView txt = new TextView(this);
		if (hour < 23) {
			txt.setText(Integer.toString(hour + 1));
		}
		txt.setTextColor(Color.BLACK);
		txt.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		row.addView(txt);
		return row;
	}

	private int dpToPx(int dp) {
		// Adds 0.5 before truncating to round to the nearest pixel; at density 2, dpToPx(5) gives
		// 10.
		return (int) (dp * density + 0.5f);
	}

	private View buildSpacerRow(int spaceBetweenRowsPx) {

		LinearLayout spacer = new LinearLayout(this);
		spacer.setOrientation(LinearLayout.VERTICAL);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, spaceBetweenRowsPx));
		spacer.setBackgroundResource(R.color.blue);
		return spacer;
	}

	private boolean containsGoal(String parent) {
		return goalParentIds.contains(parent);
	}

	List<String> goalTitles = new ArrayList<String>();

	public void loadCalendarFields() {
		// Reads from the calendar field, which refreshCurrentTime replaces with a fresh instance;
		// without that step these values keep the time of the last refresh.
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);

		currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		currentMinute = calendar.get(Calendar.MINUTE);
	}

	public void updateDateStrings() {
		// The title string becomes the date filter for calendar loading, the "currDateString"
		// extra for editors and the isToday check for the time marker.
		title = CommonUtils.formatDateFromFieldsMinusMinutes(currentYear,
				currentMonth, currentDay, currentHour, currentMinute,
				0, 0, "yyyy-MM-dd HH:mm:ss");
		nowMillis = new Date().getTime();
		// currentDate and currentTime hold the start and end of today and bound the spare-time
		// load in loadCalendarEvents.
		currentDate = CommonUtils.currentStartOfDay();
		currentTime = CommonUtils.currentEndOfDay();
	}

	public int getCurrentHour() {
		loadCalendarFields();
		return currentHour;
	}

	/**
	 * Minutes since midnight; 14:30 gives 870.
	 */
	public int getCurrentMinuteOfDay() {
		loadCalendarFields();
		return currentHour * 60 + currentMinute;
	}

	public int getEarliestAppointmentHour() {
		// Reloads the assigned-time lists first, then parses the leading "HH" of each local start.
		loadAppointments();

		int earliestHour = currentHour;
		// Ends with the hour of the last start, in list order, that lies before currentHour, or
		// currentHour when none does; currentHour must already be loaded.
		for (String timeStart : appointmentStartTimes) {
			int hour = Integer.parseInt(timeStart.substring(0, 2));
			if (hour < currentHour) {
				earliestHour = hour;
			}
		}
		return earliestHour;
	}

	public List<String> getSpareTimeTitles() {
		List<String> titles = new ArrayList<String>();

		// Returns an empty list when the cursor is null or empty; the list is mutable because
		// showSpareTimeDialog appends to it.
		Cursor cursor = dbHelper.getNewSpareTimes();
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				// Reading starts without moving the cursor, so dbHelper must return it already on
				// its first row.
				while (!cursor.isAfterLast()) {
					String title = cursor.getString(cursor
							.getColumnIndex("title"));

					titles.add(title);

					cursor.moveToNext();
				}
			}
			cursor.close();
		}

		return titles;
	}

	public boolean loadGoalEntries() {

		boolean result = false;

		goalTitles = new ArrayList<String>();
		goalParentIds = new ArrayList<String>();

		// The same timestamp is both ends of the range, so only goal spans covering this moment
		// are returned.
		String dayFilter = CommonUtils.currentDateFormatted(
				"yyyy-MM-dd HH:mm:ss", false);

		Cursor cursor = dbHelper.getGoalSpansInRange(dayFilter,
				dayFilter);
		if (cursor.getCount() > 0) {
			while (!cursor.isAfterLast()) {

				String parent = cursor.getString(cursor
						.getColumnIndex("parent"));

				// A span is listed only when its parent goal row still exists; its title comes
				// from that goal row.
				Cursor goalCursor = dbHelper.getGoalById(parent);
				if (goalCursor.getCount() > 0) {

					String goalTitle = goalCursor.getString(goalCursor
							.getColumnIndex("title"));
					goalTitles.add(goalTitle);
					goalParentIds.add(parent);
				}

				cursor.moveToNext();
			}
			// True whenever either cursor had rows, even if no title was added; layoutGoalRows
			// then finds an empty list and leaves the screen.
			result = true;
		}
		cursor.close();

		Cursor priorityGoals = dbHelper.getGoalsByPriority("3");
		if (priorityGoals != null) {
			if (priorityGoals.getCount() > 0) {

				result = true;
				while (!priorityGoals.isAfterLast()) {

					String goalTitle = priorityGoals.getString(priorityGoals
							.getColumnIndex("title"));
					String parent = priorityGoals.getString(priorityGoals
							.getColumnIndex("_id"));

					// Priority "3" goals are appended after the span goals, skipping any id
					// already listed, so each goal appears once.
					if (!containsGoal(parent)) {
						goalTitles.add(goalTitle);
						goalParentIds.add(parent);
					}

					priorityGoals.moveToNext();
				}
			}

			priorityGoals.close();
		}

		return result;
	}

	public void loadAppointments() {
		// Clearing first keeps the three parallel lists aligned when this is called again.
		appointmentRowIds.clear();
		appointmentStartTimes.clear();
		appointmentEndTimes.clear();

		Cursor cursor = dbHelper.getAssignedTimes("all");
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (!cursor.isAfterLast()) {

					String start = cursor.getString(cursor
							.getColumnIndex("starttime"));
					String end = cursor.getString(cursor
							.getColumnIndex("endtime"));

					// Stored times are GMT; they are converted to local time before being kept.
					start = CommonUtils.gmtTimeToLocal(start);
					end = CommonUtils.gmtTimeToLocal(end);

					String goalID = cursor.getString(cursor
							.getColumnIndex("goalID"));
					String appointmentRowId = cursor.getString(cursor
							.getColumnIndex("_id"));

					// Rows whose goal no longer exists are skipped and never reach the lists.
					Cursor goalCursor = dbHelper.getGoalById(goalID);
					if (goalCursor != null) {
						if (goalCursor.getCount() > 0) {
							appointmentRowIds.add(appointmentRowId);
							appointmentStartTimes.add(start);
							appointmentEndTimes.add(end);
						}
						goalCursor.close();
					}

					cursor.moveToNext();
				}
			}
			cursor.close();
		}
	}

	public boolean isStartBeforeNow() {
		// Compares minutes since midnight; a 9:00 start (540) against 10:15 now (615) counts as
		// before now.
		int startInMinutes = startHour * 60 + startMinute;
		int nowInMinutes = currentHour * 60 + currentMinute;
		return startInMinutes < nowInMinutes;
	}

	public void loadCalendarEvents() {

		dayCalendar = new AppointmentListBuilder(dbHelper, this,
				CalendarType.Day);
		if (useOccurrences) {
			// In occurrence mode only the Julian day of now, in the local offset, is loaded, as
			// both start and end day.
			int gmtOffset = CommonUtils.getTimeZoneOffsetSeconds(nowMillis);
			int julianStartDay = Time.getJulianDay(nowMillis, gmtOffset);
			dayCalendar.loadMonth(title, julianStartDay, julianStartDay);
		} else {
			dayCalendar.setFilterAndLoad(title);
		}

		// Spare times for today are loaded into the same builder in both modes.
		dayCalendar.loadSpareTimes(currentDate, currentTime);
	}

	public void layoutAppointments() {
		int count = dayCalendar.getEntries().size();
		// OverlapLayout assigns each entry's listOrder (number of overlapping neighbours) and
		// sortOrder (its column), which drive width and left margin below.
		OverlapLayout layout = new OverlapLayout(dayCalendar.getEntries(),
				startHourOfDay, endHourOfDay, 30);
		layout.layout();

		for (int i = 0; i < count; i++) {

			TaskItem taskItem = dayCalendar.getEntries().get(i);
			String title = taskItem.taskTitle;
			String uid = taskItem.uid;
			String location = taskItem.location;
			String parentId = taskItem.parentId;
			String repeatRule = taskItem.repeatRule;
			String sortDate = taskItem.sortDate;
			String ownerId = taskItem.ownerId;
			String ownerName = taskItem.ownerName;
			String groupId = taskItem.groupId;
			String groupName = taskItem.groupName;
			boolean allDay = taskItem.allDay;
			String startText = taskItem.startTime;

			// Times are parsed as "HH:mm" from characters 0-2 and 3-5; any other format throws
			// here.
			int itemStartHour = Integer.parseInt(startText.substring(0, 2));
			int startInMinutes = itemStartHour * 60
					+ Integer.parseInt(startText.substring(3, 5));

			String endText = taskItem.endTime;
			int endInMinutes = Integer.parseInt(endText.substring(0, 2)) * 60
					+ Integer.parseInt(endText.substring(3, 5));

			boolean archived = taskItem.archived;
			boolean completed = taskItem.completed;

			// An end before the start is treated as running past midnight: the entry is marked
			// archived and its end moved to 1440.
			if (endInMinutes < startInMinutes) {
				archived = true;
			}

			if (archived) {
				endInMinutes = minutesPerDay;
			}

			// A completed entry starts at minute 0, which calcTopMargin maps to a top margin of 0.
			if (completed) {
				startInMinutes = 0;
				itemStartHour = 0;
			}

			// All-day entries are drawn as a fixed 6:00 to 6:20 block.
			if (allDay) {
				startInMinutes = 6 * 60;
				endInMinutes = 6 * 60 + 20;
			}

			int minuteSpan;
			// Archived entries span to midnight; a 22:00 start gives 1440 - 1320 = 120 minutes.
			if (archived) {
				minuteSpan = minutesPerDay - startInMinutes;
			} else if (archived && completed) {
				minuteSpan = 24 * 60;
			} else {
				minuteSpan = endInMinutes - startInMinutes;
			}

			int width = gridWidth / 3;
			int height = 0;

			// Spans under 30 minutes get a fixed 20dp height and the small layout, so short
			// entries stay readable.
			if (minuteSpan >= 30) {
				height = minutesToPixelHeight(minuteSpan);
			} else {
				height = dpToPx(20);
			}

			int numSplits = taskItem.listOrder;
			// With overlaps, the area right of the time column is split into listOrder + 1 equal
			// columns; gridWidth 600, timeColumnWidth 60 and listOrder 2 give 180 px each.
			if (numSplits > 0) {
				width = (gridWidth - timeColumnWidth) / (numSplits + 1);
			}

			int ordering = taskItem.sortOrder;

			LayoutInflater layoutInflater = LayoutInflater.from(this);

			Resources res = getResources();
			Drawable drawable = res
					.getDrawable(R.drawable.bg_shape_blue);

			// Appointments and occurrences take this branch; assigned-time entries ("assignedTime"
			// and "assignedTimeST") take the else branch.
			if (!parentId.equals("assignedTime")
					&& !parentId.equals("assignedTimeST")) {

				// set the layout parameters on the view
				RelativeLayout.LayoutParams viewLayout = new RelativeLayout.LayoutParams(
						width, height);
				viewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				int marginLeft = timeColumnWidth;
				// overlapping items are placed side by side
				if (numSplits > 0 && ordering != 0) {
					// Column n is shifted n widths plus 5dp per column; at density 2, column 1 of
					// the 180 px example starts at 60 + 180 + 10 = 250.
					marginLeft = marginLeft + ordering * width + dpToPx(5)
							* ordering;
				}
				viewLayout.leftMargin = marginLeft;

				int topMargin = calcTopMargin(startInMinutes, itemStartHour);
				viewLayout.topMargin = topMargin;

				View itemView;
				View itemInnerView;
				if (minuteSpan >= 30) {
					itemView = layoutInflater.inflate(
							R.layout.appointment_view, null);
					TextView txtTitle = (TextView) itemView
							.findViewById(R.id.txtTitle);
					txtTitle.setText(title);

					itemInnerView = itemView.findViewById(R.id.rlOuter);

					// Uses the event's own background; if reading it throws, gray is shown and the
					// touch restore keeps the blue shape drawable.
					try {
						itemInnerView.setBackgroundDrawable(taskItem.calendarEvent.background);
						drawable = taskItem.calendarEvent.background;
					} catch (Exception e) {
						e.printStackTrace();
						itemInnerView.setBackgroundResource(R.color.gray);
					}

					// With more than one overlap, the entry in column 0 is drawn dark grey.
					if (numSplits > 1 && ordering == 0) {
						itemInnerView.setBackgroundResource(R.color.DarkGrey99);
					}
				} else {
					itemView = layoutInflater.inflate(
							R.layout.appointment_view_small, null);
					TextView txtTitle = (TextView) itemView
							.findViewById(R.id.txtTitle);
					txtTitle.setTextColor(Color.BLACK);
					txtTitle.setText(title);

					itemInnerView = itemView.findViewById(R.id.rlOuter);
				}

				int heightSpec = View.MeasureSpec.makeMeasureSpec(height,
						View.MeasureSpec.EXACTLY);
				// Measuring and laying out at the exact size keeps the inflated view the computed
				// size before it is added.
				itemView.measure(View.MeasureSpec.makeMeasureSpec(width,
						View.MeasureSpec.EXACTLY), heightSpec);

				// layout (position) in the rectangle we gave it
				itemView.layout(0, 0, itemView.getMeasuredWidth(),
						itemView.getMeasuredHeight());

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// "Occurrence" entries open the occurrence editor with the listed TaskItem
						// fields passed in parameter order; all others open the appointment editor
						// by uid.
						if (parentId.equals("Occurrence")) {
							openOccurrence(uid, repeatRule, sortDate, ownerId,
									title, CommonUtils.boolToFlag(allDay),
									ownerName, groupId, groupName);
						} else {
							openEditAppointment(uid);
						}

					}
				});

				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (parentId.equals("Occurrence")) {
							openOccurrence(uid, repeatRule, sortDate, ownerId,
									title, CommonUtils.boolToFlag(allDay),
									ownerName, groupId, groupName);
						} else {
							openEditAppointment(uid);
						}
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});

				final View touchedInnerView = itemInnerView;
				final Drawable defaultDrawable = drawable;
				itemView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// The press shows OrangeRed and any later event restores the saved
						// drawable; returning false lets click and long-click listeners still run.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							touchedInnerView.setBackgroundResource(R.color.OrangeRed);
						} else {
							touchedInnerView.setBackgroundDrawable(defaultDrawable);
						}

						return false;
					}
				});

				appointmentsLayout.addView(itemView, viewLayout);
			} else {

				RelativeLayout.LayoutParams viewLayout = new RelativeLayout.LayoutParams(
						width, height);
				viewLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				viewLayout.leftMargin = numSplits > 0 && ordering != 0 ? timeColumnWidth
						+ width * ordering + dpToPx(5) * ordering
						: timeColumnWidth;
				viewLayout.topMargin = calcTopMargin(startInMinutes, itemStartHour);

				View itemView = layoutInflater.inflate(
						R.layout.appointment_view_assignedtime, null);
				TextView txtTitle = (TextView) itemView
						.findViewById(R.id.txtTitle);
				txtTitle.setText(title);

				// Spare-time blocks ("assignedTimeST") get gray bars and gray text to set them
				// apart from goal time.
				if (taskItem.parentId.equals("assignedTimeST")) {
					View vTop = itemView.findViewById(R.id.vTop);
					View vBottom = itemView.findViewById(R.id.vBottom);
					View llBar = itemView.findViewById(R.id.llBar);
					vTop.setBackgroundResource(R.color.gray);
					vBottom.setBackgroundResource(R.color.gray);
					llBar.setBackgroundResource(R.color.gray);
					txtTitle.setTextColor(Color.GRAY);
				}

				// Measured at the full grid width, while the layout params still use the computed
				// column width.
				itemView.measure(View.MeasureSpec.makeMeasureSpec(gridWidth,
						View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
						height, View.MeasureSpec.EXACTLY));
				itemView.layout(0, 0, itemView.getMeasuredWidth(),
						itemView.getMeasuredHeight());

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openAssignedTimeClick(uid, location, parentId, true);
					}
				});

				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						openAssignedTimeClick(uid, location, parentId, false);
						return false;
					}
				});

				itemView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setBackgroundResource(R.color.OrangeRed);
						} else {
							// Resource 0 removes the pressed highlight, leaving the view with no
							// background.
							v.setBackgroundResource(0);
						}
						return false;
					}
				});

				appointmentsLayout.addView(itemView, viewLayout);
			}

		}

		// line marking the current time
		if (CommonUtils.isToday(title, "yyyy-MM-dd HH:mm:ss")) {
			// The marker is drawn only when the loaded date is today, 1dp high across the grid, at
			// the current minute of the day.
			getCurrentMinuteOfDay();
			int markerWidth;

			markerWidth = (int) Math.floor(gridWidth / 1);

			int markerHeight = dpToPx(1);

			RelativeLayout.LayoutParams markerParams = new RelativeLayout.LayoutParams(
					markerWidth, markerHeight);
			markerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			markerParams.leftMargin = timeColumnWidth;

			int topMargin = calcTopMargin(getCurrentMinuteOfDay(),
					getCurrentHour());
			markerParams.topMargin = topMargin;

			View markerView = new View(this);
			markerView.setBackgroundResource(R.color.OrangeRed);

			markerView.measure(View.MeasureSpec.makeMeasureSpec(markerWidth,
					View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
					markerHeight, View.MeasureSpec.EXACTLY));
			markerView.layout(0, 0, markerView.getMeasuredWidth(),
					markerView.getMeasuredHeight());

			appointmentsLayout.addView(markerView, markerParams);

		}

		// Scrolls to 9:00, or to the grid start when that is earlier, less 50dp so the hour above
		// stays visible.
		int desiredTop = 9;
		if (startHourOfDay < desiredTop) {
			desiredTop = startHourOfDay;
		}

		// Converts the hour into a pixel offset; with start 6 and hourHeightPx 100, 9 becomes
		// ceil(3 * 100 + 4) = 304, and minus 100 px (50dp at density 2) scrolls to 204.
		desiredTop = colorOrDefault(desiredTop);

		desiredTop = desiredTop - dpToPx(50);

		scrollToY(desiredTop);

	}

	/**
	 * With occurrences on, the instance fields are passed under their bundle keys; otherwise only
	 * rowId is.
	 */
	public void openOccurrence(String rowId, String appointmentRowId, String instanceStart,
			String instanceEnd, String title, String allDay,
			String calendarId, String eventTimezone, String description) {
		// Refreshes title and the day strings so "currDateString" carries the current moment.
		updateDateStrings();

		Intent occ = new Intent(this, EditOccurrence.class);
		Bundle bundle = new Bundle();
		if (useOccurrences) {
			bundle.putString("instance_start", instanceStart);
			bundle.putString("instance_end", instanceEnd);

			bundle.putString("strTitle", title);
			bundle.putString("ALL_DAY", allDay);

			bundle.putString("appointment_rowid", appointmentRowId);
			bundle.putString("calendarID", calendarId);
			bundle.putString("event_timezone", eventTimezone);

			bundle.putString("description", description);
		} else {
			bundle.putString("RowId", rowId);
		}

		bundle.putString("currDateString", this.title);
		bundle.putString("origin", "taskCal");

		occ.putExtras(bundle);
		// Request code 23 is shared by all editors here; onActivityResult handles them alike.
		startActivityForResult(occ, 23);
	}

	/**
	 * Short and long click both open the editor; only rowId is used.
	 */
	public void openAssignedTimeClick(String rowId, String location,
			String parentId, boolean longClick) {
		openEditAssignedTime(rowId);
	}

	@Override
	public void onAdderDone(String text, boolean keepOpen, boolean isTypeChanged) {
		// Submits the text, clears the field and closes the adder before hiding the keyboard.
		submitInput(text);
		adder.getEditText().setText("");
		onAddButtonPressed();

		KeyboardUtil.hideKeyboard(this, adder.getEditText());
	}

	/**
	 * Returns {earliest, latest} start/end hours over all entries, with all-day entries adding
	 * 06:00 and 06:20.
	 */
	public int[] getHourRange(List<TaskItem> events) {
		List<String> allTimes = new ArrayList<String>();
		for (TaskItem event : events) {
			allTimes.add(event.startTime);
			allTimes.add(event.endTime);
			if (event.allDay) {
				allTimes.add("06:00");
				allTimes.add("06:20");
			}
		}

		int earliest = 25;
		int latest = -1;
		if (!allTimes.isEmpty()) {
			for (String time : allTimes) {
				int parsed = Integer.parseInt(time.substring(0, 2));
				if (parsed < earliest) {
					earliest = parsed;
				}
				if (parsed > latest) {
					latest = parsed;
				}
			}
		} else {
			// With no entries the range defaults to 6 through 24.
			earliest = 6;
			latest = 24;
		}
		// A single-hour range is widened by one on each side; times all in hour 10 give {9, 11}.
		if (earliest == latest) {
			earliest--;
			latest++;
		}
		return new int[] { earliest, latest };
	}

	public int minutesToPixelHeight(int minutes) {
		float hours = (float) minutes / 60;
		// Adds one pixel per hour for the spacer rows; 90 minutes with hourHeightPx 100 gives
		// ceil(150 + 1.5) = 152.
		return (int) Math.ceil(hours * hourHeightPx + hours);
	}

	public void scrollToY(final int y) {

		// Posted so the scroll runs after the pending layout pass, keeping the horizontal
		// position.
		scrollView.post(new Runnable() {
			@Override
			public void run() {

				int currScrollX = scrollView.getScrollX();
				scrollView.smoothScrollTo(currScrollX, y);
			}
		});
	}

	public void setEndTimeFromOffset(int endTimeOffsetMinutes) {

		// End is start plus the offset in minutes; 14:30 plus 120 is 990, i.e. hour 16 and minute
		// 30, formatted as "16:30".
		int endMinuteOfDay = startHour * 60 + startMinute;

		endMinuteOfDay = endMinuteOfDay + endTimeOffsetMinutes;

		int endMinute = (int) Math.floor(endMinuteOfDay % 60);
		int endHour = (int) Math.floor(endMinuteOfDay / 60);

		// Only the time part is formatted, so the fixed date passed along has no effect.
		endTime = CommonUtils.formatDateFromFields(2011, 0, 1, endHour,
				endMinute, 0, "HH:mm");
	}

	@Override
	public void onNewItemCreated(String item) {
		// Both new appointments and new tasks reload the whole screen; any other value is ignored.
		if (item.equals("newAppointment")) {
			refreshState();
		}

		if (item.equals("newTask")) {
			refreshState();
		}
	}

	@Override
	public void handleTouchOption(String name) {
		// Takes the picked hour and minute; a start before now is moved to the current full hour
		// and the user is told.
		startHour = hour;
		startMinute = minute;
		if (isStartBeforeNow()) {
			startHour = currentHour;
			startMinute = 0;

			Toast.makeText(
					this,
					getString(R.string.TimeBeforeCurrentTime) + " "
							+ getString(R.string.TimeResetToCurrentHour),
					Toast.LENGTH_SHORT).show();
		}
		// Inserts the new assigned time before opening its editor on the returned row id.
		String spareTimeId = restoreInputState();
		openEditAssignedTime(spareTimeId);
	}

	@Override
	public void openEditAppointment(String rowID) {
		Intent appointment = new Intent(this, EditAppointment.class);
		Bundle bundle = new Bundle();
		bundle.putString("RowId", rowID);
		bundle.putString("currDateString", title);
		bundle.putString("origin", "DFassignTime");
		bundle.putString("dfNumbering", numberingMode);

		appointment.putExtras(bundle);

		startActivityForResult(appointment, 23);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The numbering mode changes only for an OK result that carries "dfNumbering"; other
		// results leave it as it is.
		if (requestCode == 23 && resultCode == Activity.RESULT_OK
				&& data != null && data.hasExtra("dfNumbering")) {
			numberingMode = data.getStringExtra("dfNumbering");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(AppState.getScreenOrientation());

		setupContentView();

		origin = "DF";

		// Pixel sizes must be known before the first refreshState in onResume builds the grid.
		hourHeightPx = dpToPx(hourHeightDp);
		timeColumnWidth = dpToPx(30);

		goalTitles = new ArrayList<String>();
		goalParentIds = new ArrayList<String>();

		bindViews();
		// Reads the action extra before the spare-time button is bound, so a "showSpareTimeDialog"
		// action opens the dialog on creation.
		readActionExtra();

		bindNextButton();
		showNumbering();

		setSpareTimeClickListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.optionsmenu_assigntime, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.editFocus) {
			onEditFocus();
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		// Every resume rebuilds the whole screen, so edits made in other editors show on return.
		refreshState();
	}

	public String handleDateTouch(String spareTimeId) {
		// The start and end fields are overwritten with their GMT form before being joined with
		// today's date as "yyyy-MM-dd HH:mm:00".
		startTime = CommonUtils.formatTimeInGmt(startTime);
		endTime = CommonUtils.formatTimeInGmt(endTime);

		String today = CommonUtils.currentDateFormatted("yyyy-MM-dd", true);
		String startDate = today + " " + startTime + ":00";
		String endDate = today + " " + endTime + ":00";

		// The new row is tied to selectedParentId, set when a goal or spare time was picked.
		long insertedId = dbHelper.insertAssignedTime(selectedParentId,
				startDate, endDate, spareTimeId);

		String rowId = Long.toString(insertedId);
		// Then asks cloudSyncer to delete the new row id from the assigned-time cloud table.
		cloudSyncer.deleteFromCloud(rowId, SyncTable.ASSIGNEDTIME);

		return rowId;
	}

	@Override
	public void refreshState() {
		useOccurrences = AppState.isOccurrencesEnabled();
		// Order matters: the clock fields feed loadCalendarEvents, its entries feed
		// computeVisibleStartHour, and that start hour sizes the grid.
		refreshGoalRows();
		refreshCurrentTime();
		loadCalendarEvents();
		computeVisibleStartHour();

		gridView = buildGridView();

		// Replaces the container's content with a new RelativeLayout holding the grid, so views
		// from the last refresh are dropped.
		readIntentExtras();

		appContainer.setVisibility(View.VISIBLE);

		// the appointments can only be placed once the grid has been measured
		gridView.post(new Runnable() {

			@Override
			public void run() {
				gridWidth = gridView.getWidth();
				gridHeight = gridView.getHeight();

				layoutAppointments();

			}
		});

	}

	public void showDatePicker(String parent) {

		// Only stores the parent id; no picker is shown here.
		selectedParentId = parent;
	}

	public void openEditAssignedTime(String spareTimeId) {
		Intent form = new Intent(this, EditAssignedTime.class);
		Bundle bundle = new Bundle();
		bundle.putString("RowId", spareTimeId);
		bundle.putString("currDateString", title);
		bundle.putString("origin", "calendar");
		form.putExtras(bundle);
		startActivityForResult(form, 23);
	}

	@Override
	public void setDateToToday() {
		Calendar cal = Calendar.getInstance();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void setAdderVisible(boolean recenter, boolean bottom) {
	}

	public void readIntentExtras() {

		appContainer = (LinearLayout) findViewById(R.id.llAppContainer);
		appContainer.removeAllViews();
		appointmentsLayout = new RelativeLayout(this);
		appContainer.addView(appointmentsLayout);
		appointmentsLayout.addView(gridView);
	}

	@Override
	public void openMainMenu(boolean animate) {

	}

	public int shouldShowTopButtons() {

		int spareTimes = 0;
		Cursor cur = dbHelper.getNewSpareTimes();
		// Used as a count: zero sends the button straight to MySpareTime, otherwise the dialog
		// lists the entries.
		spareTimes = cur.getCount();
		cur.close();

		return spareTimes;
	}

	public String restoreInputState() {

		this.formatStartTime();
		// The new assigned time always lasts two hours from the start.
		setEndTimeFromOffset(120);

		return handleDateTouch(selectedSource);
	}

	public void onEditFocus() {

	}

	public void formatStartTime() {
		startTime = CommonUtils.formatDateFromFields(2011, 0, 1, startHour,
				startMinute, 0, "HH:mm");
	}

	public void setupContentView() {
		setContentView(R.layout.assigntime);

		ViewHelpers.setBulletText(this, R.string.AssignTime);

		findViewById(R.id.llContainer).setBackgroundResource(
				R.drawable.gradient_royal_blue1);
	}

	public void bindViews() {
		goalRowsContainer = (LinearLayout) findViewById(R.id.llWrapper);
		scrollView = (ScrollView) findViewById(R.id.svCal);
		appContainer = (LinearLayout) findViewById(R.id.llAppContainer);

		spareTimeButton = (Button) findViewById(R.id.btnSpareTime);
	}

	public void layoutGoalRows() {

		boolean hadGoals = loadGoalEntries();
		if (hadGoals) {

			// When no goal titles remain the screen hands over to the to-do list, and also when no
			// rows were found at all.
			if (goalTitles.size() == 0) {
				exitToDoList();
				return;
			}

			goalRowsContainer.removeAllViews();
			// Goals are consumed two per row; three goals give one full row and a second row whose
			// right button is hidden.
			while (0 != goalTitles.size()) {

				View v = inflateGoalRow();
				goalRowsContainer.addView(v);

				TextView txtCtrGoal1 = (TextView) v
						.findViewById(R.id.txtGoal1);
				TextView txtCtrGoal2 = (TextView) v
						.findViewById(R.id.txtGoal2);

				View btnGoal1 = v.findViewById(R.id.btnGoal1);

				View btnGoal2 = v.findViewById(R.id.btnGoal2);

				// each button gets a color different from the previous one
				int colorGoal1;
				// Repeats until the color differs from the previous button's, so neighbouring
				// buttons never share a color.
				do {
					colorGoal1 = pickUniqueColor();
				} while (colorGoal1 == buttonColorRes);
				buttonColorRes = colorGoal1;

				btnGoal1.setBackgroundResource(colorGoal1);

				int colorGoal2;
				do {
					colorGoal2 = pickUniqueColor();
				} while (colorGoal2 == buttonColorRes);
				buttonColorRes = colorGoal2;

				btnGoal2.setBackgroundResource(colorGoal2);

				if (goalTitles.size() >= 2) {
					txtCtrGoal1.setText(goalTitles.get(0));

					setGoalTouchListener(btnGoal1, goalParentIds.get(0),
							colorGoal1);

					txtCtrGoal2.setText(goalTitles.get(1));

					setGoalTouchListener(btnGoal2, goalParentIds.get(1),
							colorGoal2);
				}
				if (goalTitles.size() == 1) {
					txtCtrGoal1.setText(goalTitles.get(0));

					setGoalTouchListener(btnGoal1, goalParentIds.get(0),
							colorGoal1);

					btnGoal2.setVisibility(View.INVISIBLE);
				}

				goalTitles.remove(0);
				goalParentIds.remove(0);
				if (goalTitles.size() > 0) {
					goalTitles.remove(0);
					goalParentIds.remove(0);
				}

			}
		} else {
			exitToDoList();
		}

	}

	public void refreshCurrentTime() {
		calendar = Calendar.getInstance();
		loadCalendarFields();
		updateDateStrings();
	}

	public void openToDoList2() {
		AppState.finishAssignTimeStep();
		Intent intent = new Intent(this, ToDoList.class);
		startActivity(intent);
		finish();
	}

	public View inflateGoalRow() {
		return inflater.inflate(R.layout.assigntime_buttonrow, null);
	}

	public void exitToDoList() {
		openToDoList2();
	}

	public void setSpareTimeClickListener() {
		spareTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedSource = "mysparetime";

				if (shouldShowTopButtons() == 0) {
					openMySpareTime();
				} else {
					showSpareTimeDialog();
				}

			}
		});
	}

	public void readActionExtra() {
		action = getIntent().hasExtra("action") ? getIntent().getExtras()
				.getString("action") : "";

		if (action.equals("showSpareTimeDialog")) {
			showSpareTimeDialog();
		}

		// Replacing the extras with an empty bundle means a later read of this intent finds no
		// action.
		getIntent().replaceExtras(new Bundle());
	}

	public void computeVisibleStartHour() {
		int earliestEntryHour = getEarliestAppointmentHour();
		int[] appointmentRange = getHourRange(dayCalendar.getEntries());
		startHourOfDay = appointmentRange[0];
		int currHour = currentHour;
		// Starts at the current hour unless both the earliest assigned-time hour and the entry
		// range start lie before it; then the assigned-time hour wins. Current 14, earliest 9,
		// range 8 gives 9.
		startHourOfDay = earliestEntryHour >= currHour || startHourOfDay >= currHour ? currentHour
				: earliestEntryHour;
		endHourOfDay = 23;
	}

	public void refreshGoalRows() {
		this.layoutGoalRows();
	}

	public void showSpareTimeDialog() {

		List<String> items = getSpareTimeTitles();
		// The edit entry is last, so the indexes of the real spare times stay aligned with
		// getSpareTimeTitles.
		items.add(getString(R.string.EditMySpareTime));

		final String[] options = items.toArray(new String[items.size()]);

		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.createDialog(getString(R.string.SpareTime), options,
				new ResultListener() {

					@Override
					public void onResult(Object result) {
						int index = (Integer) result;
						String spareTimeTitle = options[index].toString();

						// Matched by title, so a spare time named like the edit entry would open
						// MySpareTime too.
						if (spareTimeTitle.equals(getString(R.string.EditMySpareTime))) {
							openMySpareTime();
						} else {
							selectedSource = "mysparetime";
							String parentId = dbHelper
									.getSpareTimeIdByTitle(spareTimeTitle);
							showDatePicker(parentId);
							showTimePicker("");
						}

						dialog.dismiss();
					}
				}).show();
	}

	public void openMySpareTime() {
		Intent intent = new Intent(this, MySpareTime.class);
		Bundle bundle = new Bundle();
		bundle.putString("parent", "mySpareTime");
		bundle.putString("origin", "DF_Edit");
		bundle.putString("dfNumbering", numberingMode);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	public int colorOrDefault(int desiredTop) {
		return (int) Math.ceil((desiredTop - startHourOfDay)
				* ((float) hourHeightPx) + (desiredTop - startHourOfDay + 1f));
	}

	public int calcTopMargin(int startInMinutes, final int startHour) {
		// Hours from the grid start times (51dp in pixels) per hour; 9:00 (540) with start 6 is 3
		// hours, and at density 2 gives round(102 * 3) = 306. Minute 0 always maps to 0.
		float hoursFromGridStart = ((float) startInMinutes - (float) startHourOfDay * 60) / 60f;

		return startInMinutes != 0 ? Math
				.round((dpToPx(hourHeightDp + 1)) * hoursFromGridStart) : 0;
	}

	public void setGoalTouchListener(View view, final String goalParent,
			int buttonColorRes) {

		view.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {

					@Override
					public void onResult(Object result) {
						// Marks the pick as a goal, stores its id, and sets hour and minute to the
						// next full hour for the time picker.
						selectedSource = "goal";
						showDatePicker(goalParent);
						setStartHourFromNow();
						showTimePicker("");
					}
				}, buttonColorRes,
				R.drawable.bg_shape_app_red_newlight));
	}
}
