package com.selnevik.egoTimer.Cal.agenda;

import android.widget.LinearLayout;

import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarGridHelper;
import com.selnevik.egoTimer.Cal.CalendarPage;
import com.selnevik.egoTimer.Cal.MonthView;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Holidays.HolidayColors;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Models.YearlyTask;
import com.selnevik.egoTimer.Settings;

import java.util.Calendar;
import java.util.List;

/**
 * Loads the entries of the 42 cells of a month page for MonthLoadTask: holidays on a coloured
 * strip, then each day's appointments ("HH:mm title", all-day ones on a coloured strip). Each
 * entry goes to the task as (text, cell index, colour, coloured background).
 */
public class MonthGrid {

	public CalendarGridHelper screen;
	public MonthView monthView;
	MonthLoadTask task;
	boolean loading = true;

	public LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	public LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	public MonthGrid(MonthView view, CalendarGridHelper config, MonthLoadTask task) {
		this.monthView = view;
		this.screen = config;
		this.task = task;
		// Leaves a one-minute pixel gap above each cell entry.
		cellParams.topMargin = config.pxFor1Min;
	}

	/**
	 * The calendar button shows the loading icon while the month loads.
	 */
	public void updateImage() {
		if (screen.imageView != null) {
			// Shows the loading icon from construction until onHide.
			screen.imageView.setImageResource(loading ? Settings.getLoadingIcon(screen.isCompact)
					: Settings.getCalendarIcon(screen.isCompact));
		}
	}

	/**
	 * Runs in the background.
	 */
	public void onShow() {
		int textColor = Settings.getCalendarTextColor();
		int allDayColor = Settings.getThemeAccentColor();
		if (screen.showDates) {
			// Holidays are queried once for the whole grid, from the first cell's start to the end
			// of the last cell's day.
			Calendar first = cellDate(0);
			Calendar last = cellDate(monthView.cellDates.length - 1);
			CommonUtils.setEndOfDay(last);
			List<YearlyTask> holidays = AppointmentListBuilder.queryEvents(screen.db, first.getTimeInMillis(),
					last.getTimeInMillis());
			for (YearlyTask holiday : holidays) {
				Calendar day = Calendar.getInstance();
				// holiday.month counts from 1 while Calendar months count from 0; for example, 12
				// becomes 11.
				day.set(holiday.year, holiday.month - 1, holiday.dayOfMonth);
				// cellIndex gives -1 when the holiday falls outside the page.
				task.publishUpdate(holiday.taskTitle, Integer.valueOf(cellIndex(day)),
						Integer.valueOf(HolidayColors.HOLIDAY_COLOR), Boolean.TRUE);
			}
		}
		// Cancellation is checked before each cell; the holiday loop above does not check it.
		for (int i = 0; i < monthView.cellDates.length && !task.isCancelled(); i++) {
			Calendar day = cellDate(i);
			AppointmentListBuilder builder = new AppointmentListBuilder(screen.db, screen.activity,
					CalendarPage.CalendarType.Month);
			builder.loadDay(day, screen.useCursor);
			for (TaskItem entry : builder.getEntries()) {
				if (entry.allDay) {
					task.publishUpdate(entry.taskTitle, Integer.valueOf(i), Integer.valueOf(allDayColor), Boolean.TRUE);
				} else {
					String time = screen.use12HourClock ? CommonUtils.formatTimeTo12Hour(entry.startTime) : entry.startTime;
					task.publishUpdate(time + " " + entry.taskTitle, Integer.valueOf(i), Integer.valueOf(textColor),
							Boolean.FALSE);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread once the month is loaded.
	 */
	public void onHide() {
		loading = false;
		updateImage();
	}

	private Calendar cellDate(int index) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.YEAR, monthView.cellDates[index][0]);
		day.set(Calendar.DAY_OF_YEAR, monthView.cellDates[index][1]);
		// Each cell date is a fresh Calendar at the start of its day.
		CommonUtils.setStartOfDay(day);
		return day;
	}

	/**
	 * The cell showing the day, or -1 when the page does not show it.
	 */
	private int cellIndex(Calendar day) {
		// A linear search over all cells of the page.
		for (int i = 0; i < monthView.cellDates.length; i++) {
			if (monthView.cellDates[i][0] == day.get(Calendar.YEAR)
					&& monthView.cellDates[i][1] == day.get(Calendar.DAY_OF_YEAR)) {
				return i;
			}
		}
		return -1;
	}
}
