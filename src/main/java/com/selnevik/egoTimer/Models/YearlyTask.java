package com.selnevik.egoTimer.Models;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.Calendar;

/**
 * A task that repeats on the same month and day every year.
 */
public class YearlyTask extends TaskItem {

	public String label;
	public int year = 0;
	public int month;          // 1-12
	public int dayOfMonth;     // 1-31

	public YearlyTask() {
		this.allDay = true;
	}

	/** ms timestamp of the next occurrence of this yearly task from today */
	public long nextOccurrenceMillis() {
		Calendar now = Calendar.getInstance();
		int curMonth = now.get(Calendar.MONTH);
		int curDay = now.get(Calendar.DAY_OF_MONTH);

		// This is the same object as now, so now is changed too.
		Calendar target = now;
		target.set(Calendar.MONTH, month - 1);
		target.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		if (curMonth > (month - 1)) {
			target.set(Calendar.YEAR, target.get(Calendar.YEAR) + 1);
		} else if (curMonth == (month - 1) && curDay > dayOfMonth) {
			target.set(Calendar.YEAR, target.get(Calendar.YEAR) + 1);
		}
		return target.getTimeInMillis();
	}
}
