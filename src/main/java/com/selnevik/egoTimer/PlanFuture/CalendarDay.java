/*
 * Holds a year, a month in java.util.Calendar's zero-based numbering and a day of month, and
 * answers weekday questions by loading them into a fresh Calendar.
 */
package com.selnevik.egoTimer.PlanFuture;

import java.util.Calendar;

class CalendarDay {

    int year;
    int month;
    int day;

    CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /**
     * Starts from the current instant and replaces only the date fields. The default lenient
     * Calendar rolls an out-of-range value such as day 32 into the next month instead of failing.
     */
    public int dayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public boolean isSunday() {
        return dayOfWeek() == Calendar.SUNDAY;
    }

    public boolean isToday() {
        Calendar cal = Calendar.getInstance();
        int thisYear = cal.get(Calendar.YEAR);
        int thisMonth = cal.get(Calendar.MONTH);
        int thisDay = cal.get(Calendar.DAY_OF_MONTH);
        return (thisYear == year) && (thisMonth == month) && (thisDay == day);
    }

    void reset() {
    }
}
