/*
 * Holds a year and a month. getStartDate and getEndDate take the current Calendar, replace its
 * year and hand it to CommonUtils.setStartOfYear or setEndOfYear, so the month never affects those
 * bounds and is only returned by getMonth. The string getters format freshly built calendars with
 * the pattern yyyy-MM-dd HH:mm:ss.
 */
package com.selnevik.egoTimer.PlanFuture;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.Calendar;

class DateRange {

    private int year;
    private int month;

    DateRange(int year, int month) {
        this.year = year;
        this.month = month;
    }

    public Calendar getStartDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        CommonUtils.setStartOfYear(cal);
        return cal;
    }

    public Calendar getEndDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        CommonUtils.setEndOfYear(cal);
        return cal;
    }

    public String getStartDateString() {
        return CommonUtils.formatCalendarWith(getStartDate(), "yyyy-MM-dd HH:mm:ss");
    }

    public String getEndDateString() {
        return CommonUtils.formatCalendarWith(getEndDate(), "yyyy-MM-dd HH:mm:ss");
    }

    public int getNextYear() {
        return year + 1;
    }

    public int getMonth() {
        return this.month;
    }

    public int getMonthsInYear() {
        return 12;
    }

    public int getPreviousYear() {
        return year -1;
    }

    public int getYear() {
        return this.year;
    }

    public boolean isCurrentYear() {
        // Reads the device clock on every call, so the answer changes when the calendar year turns
        // over.
        return Calendar.getInstance().get(Calendar.YEAR) == year;
    }
}
