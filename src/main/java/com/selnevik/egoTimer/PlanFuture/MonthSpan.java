/*
 * Represents a calendar month by year, zero-based month and a day, and turns it into Calendar
 * bounds and formatted start and end strings that the timeline loader uses as query limits.
 * Neighbouring months come from Calendar arithmetic, so year boundaries roll over, and equality
 * looks only at year and month.
 */
package com.selnevik.egoTimer.PlanFuture;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.Calendar;

class MonthSpan {

	private int day;

	private int month;

	private int year;

	// constructor
	MonthSpan(int year, int month, int day) {
		this.day = day;
		this.month = month; // 0-11 !!!
		this.year = year; // actual year
	}

	/**
	 * Day of month from the device clock, independent of any instance.
	 */
	public static int today() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Only year and month are set here; every other field comes from the current time as changed
	 * by CommonUtils.setStartOfMonth.
	 */
	public Calendar firstDayOfMonth() {
		Calendar monthStart = Calendar.getInstance();

		monthStart.set(Calendar.YEAR, year);
		monthStart.set(Calendar.MONTH, month);

		CommonUtils.setStartOfMonth(monthStart);
		return monthStart;
	}

	public Calendar lastDayOfMonth() {
		Calendar monthEnd = Calendar.getInstance();

		monthEnd.set(Calendar.YEAR, year);
		monthEnd.set(Calendar.MONTH, month);

		CommonUtils.setEndOfMonth(monthEnd);
		return monthEnd;

	}

	public String getStartDateString() {
		return CommonUtils.formatCalendarWith(firstDayOfMonth(),
				"yyyy-MM-dd HH:mm:ss");
	}

	public String getEndDateString() {
		return CommonUtils.formatCalendarWith(lastDayOfMonth(),
				"yyyy-MM-dd HH:mm:ss");
	}

	public int getMonth() {
		return month;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o == this)
			return true;
		if (!(o instanceof MonthSpan))
			return false;

		MonthSpan other = (MonthSpan) o;

		// The day field is not compared, so two spans in the same month with different days are
		// equal.
		return other.month == month && other.year == year;
	}

	public int[] nextMonthYearMonth() {
		Calendar wipDate = Calendar.getInstance();
		wipDate.set(Calendar.YEAR, year);
		wipDate.set(Calendar.MONTH, month);
		CommonUtils.setStartOfMonth(wipDate);
		// Adding through Calendar rolls the year, so month 11 gives {year + 1, 0}.
		wipDate.add(Calendar.MONTH, 1);
		int y = wipDate.get(Calendar.YEAR);
		int m = wipDate.get(Calendar.MONTH);

		return new int[] { y, m };
	}

	public int getDay() {
		return day;
	}

	public int[] previousMonthYearMonth() {
		Calendar wipDate = Calendar.getInstance();
		wipDate.set(Calendar.YEAR, year);
		wipDate.set(Calendar.MONTH, month);
		CommonUtils.setStartOfMonth(wipDate);
		// Subtracting through Calendar rolls the year back, so month 0 gives {year - 1, 11}.
		wipDate.add(Calendar.MONTH, -1);
		int y = wipDate.get(Calendar.YEAR);
		int m = wipDate.get(Calendar.MONTH);

		return new int[] { y, m };
	}

	public int getYear() {
		return year;
	}

	/**
	 * True only when year and month match the device clock; the day is ignored.
	 */
	public boolean isCurrentMonth() {
		Calendar wipDate = Calendar.getInstance();
		int y = wipDate.get(Calendar.YEAR);
		int m = wipDate.get(Calendar.MONTH);
		return (y == year && m == month);
	}
}
