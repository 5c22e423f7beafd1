/*
 * Captures one day from a Calendar at construction, along with its neighbours' day-of-year and
 * year and localized month and weekday labels. Later calls only compare or format these stored
 * values, except isToday, which reads the clock.
 */
package com.selnevik.egoTimer.Cal;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Models.YearlyTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DayCell {

	public YearlyTask mSelectedEvent;

	public int year = 2015;
	public int dayOfYear = 1;

	public int columnIndex;

	public List<TaskItem> events = new ArrayList<TaskItem>();

	private int month, dayOfMonth;

	public int previousDay, nextDay, previousYear, nextYear;

	/**
	 * Supplied by the caller and possibly shared with other cells. formatDate clears it before
	 * each use, so its earlier contents are lost.
	 */
	StringBuffer textBuilder;

	String yearText, monthName, dayText, weekdayName;

	public DayCell(Calendar cal, int columnIndex, AppController appController, StringBuffer pTextBuilder) {
		super();

		this.dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		this.year = cal.get(Calendar.YEAR);

		this.columnIndex = columnIndex;
		this.textBuilder = pTextBuilder;

		month = cal.get(Calendar.MONTH);
		dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		int weekDay = cal.get(Calendar.DAY_OF_WEEK);
		// Steps back one day, forward two, then back one, so cal ends on its original date. From
		// January 1, 2016 this gives previousDay 365 with previousYear 2015, and nextDay 2 with
		// nextYear 2016.
		cal.add(Calendar.DATE, -1);
		previousDay = cal.get(Calendar.DAY_OF_YEAR);
		previousYear = cal.get(Calendar.YEAR);
		cal.add(Calendar.DATE, 2);
		nextDay = cal.get(Calendar.DAY_OF_YEAR);
		nextYear = cal.get(Calendar.YEAR);
		cal.add(Calendar.DATE, -1);

		yearText = Integer.toString(year);
		monthName = appController.getMonthName(month, true);
		dayText = Integer.toString(dayOfMonth);
		weekdayName = appController.getWeekdayLabel(weekDay, true);
	}

	public String formatDate() {
		textBuilder.setLength(0);
		textBuilder.append(dayText);
		textBuilder.append(" ");
		textBuilder.append(monthName);
		textBuilder.append(", ");
		textBuilder.append(yearText);
		return textBuilder.toString();
	}

	public boolean matchesYearDay(int pYear, int day) {
		return year == pYear && dayOfYear == day;
	}

	public boolean matchesEvent(YearlyTask e) {
		// One is subtracted from e.month before it is compared with the zero-based Calendar.MONTH,
		// so a task with month 3 matches month index 2, which is March.
		return e != null && e.year == year && e.month - 1 == month && e.dayOfMonth == dayOfMonth;
	}

	public String getWeekdayName() {
		return weekdayName;
	}

	public boolean isInWeek(int weekOfYear, int pYear) {
		return CommonUtils.isLaterThan(dayOfYear, year, pYear, weekOfYear);
	}

	public boolean isToday() {
		Calendar today = Calendar.getInstance();
		return matchesYearDay(today.get(Calendar.YEAR), today.get(Calendar.DAY_OF_YEAR));
	}
}
