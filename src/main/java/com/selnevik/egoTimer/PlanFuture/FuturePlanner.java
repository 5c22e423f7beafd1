/*
 * Builds a calendar plan around a start and end date. It counts the days between them, widens both
 * ends by a padding chosen from that count, and fills three lists over the padded range: one entry
 * per day, one per month and one per year. The constructor does all the filling, and each fill
 * method advances the Calendar it is given. After construction, the add methods can grow the
 * months and years lists at either end, working from the current first or last entry; the days
 * list and the padded bounds stay as built.
 */
package com.selnevik.egoTimer.PlanFuture;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FuturePlanner {

    Calendar startDate;
    Calendar endDate;
    /**
     * Days between startDate and endDate as counted by CommonUtils.daysBetweenCalendars. The
     * padding size comes from this value, so it must be set before getPadding runs.
     */
    int dayCount;
    List<CalendarDay> days;
    List<MonthSpan> months;
    List<DateRange> years;
    Calendar paddedStart;
    Calendar paddedEnd;

    FuturePlanner(Calendar startDate, Calendar endDate) {
        this.startDate = com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(startDate);
        this.endDate = com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(endDate);
        // Must come after startDate and endDate are set and before the padding lines below, which
        // read dayCount.
        this.dayCount = computeDayCount();
        this.days = new ArrayList<>();
        this.months = new ArrayList<>();
        this.years = new ArrayList<>();
        this.paddedStart = com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(startDate);
        this.paddedStart.add(Calendar.DAY_OF_YEAR, -getPadding());
        this.paddedEnd = com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(endDate);
        this.paddedEnd.add(Calendar.DAY_OF_YEAR, getPadding());
        // The fill methods step the Calendar they receive forward, so each one gets fresh copies
        // instead of the padded fields themselves.
        fillDays(com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(paddedStart), com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(paddedEnd));
        fillMonths(com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(paddedStart), com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(paddedEnd));
        fillYears(com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(paddedStart), com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(paddedEnd));
    }

    /**
     * Adds a CalendarDay for every date from currentDay through lastDay, both included. While the
     * loop is in an earlier year, the year test keeps it going; in the last year it stops once the
     * day of year passes lastDay's. For example, Dec 30 2023 to Jan 2 2024 gives four days.
     */
    private void fillDays(Calendar currentDay, Calendar lastDay) {
        while (currentDay.get(Calendar.DAY_OF_YEAR) <= lastDay.get(Calendar.DAY_OF_YEAR)
                || currentDay.get(Calendar.YEAR) < lastDay.get(Calendar.YEAR)) {
            if (currentDay.get(Calendar.YEAR) > lastDay.get(Calendar.YEAR)) break;
            CalendarDay day = new CalendarDay(currentDay.get(Calendar.YEAR),
                    currentDay.get(Calendar.MONTH),
                    currentDay.get(Calendar.DAY_OF_MONTH));
            this.days.add(day);
            // Only the last day of each month gets reset(), e.g. Feb 29 in a leap year and
            // Feb 28 otherwise.
            if (currentDay.get(Calendar.DAY_OF_MONTH)
                    == currentDay.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                day.reset();
            }
            currentDay.add(Calendar.DAY_OF_MONTH, 1);
        }
    }


    /**
     * Adds one MonthSpan for each month from currentMonth's through lastMonth's, both included,
     * holding the year, the zero-based month and that month's day count. It uses the same
     * year-aware test as fillDays; Nov 2023 to Feb 2024 gives four spans, with 29 days for
     * February.
     */
    private void fillMonths(Calendar currentMonth, Calendar lastMonth) {
        while (currentMonth.get(Calendar.MONTH) <= lastMonth.get(Calendar.MONTH)
                || currentMonth.get(Calendar.YEAR) < lastMonth.get(Calendar.YEAR)) {
            if (currentMonth.get(Calendar.YEAR) > lastMonth.get(Calendar.YEAR)) break;
            this.months.add(new MonthSpan(
                    currentMonth.get(Calendar.YEAR),
                    currentMonth.get(Calendar.MONTH),
                    currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
            ));
            com.selnevik.egoTimer.Helpers.CommonUtils.setStartOfMonth(currentMonth);
            currentMonth.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Adds one DateRange per calendar year from the first year through the last, holding the year
     * and its day count, which is 366 in a leap year.
     */
    private void fillYears(Calendar currentYear, Calendar lastYear) {
        while (currentYear.get(Calendar.YEAR) <= lastYear.get(Calendar.YEAR)) {
            this.years.add(new DateRange(
                    currentYear.get(Calendar.YEAR),
                    currentYear.getActualMaximum(Calendar.DAY_OF_YEAR)
            ));
            com.selnevik.egoTimer.Helpers.CommonUtils.setStartOfYear(currentYear);
            currentYear.add(Calendar.YEAR, 1);
        }
    }

    /**
     * Days added on each side of the range, growing with dayCount: under 30 gives 20, under 90
     * gives 60, under 365 gives 90, under 1825 gives 365, and anything longer gives 1095. For
     * example, a 45-day plan gains 60 days before and 60 after.
     */
    private int getPadding() {
        if (this.dayCount < 30) {
            return 20;
        }
        if (this.dayCount < 90) {
            return 60;
        }
        if (this.dayCount < 365) {
            return 90;
        }
        if (this.dayCount < 365 * 5) {
            return 365;
        }
        return 365 * 3;
    }

    private int computeDayCount() {
        return com.selnevik.egoTimer.Helpers.CommonUtils.daysBetweenCalendars(startDate, endDate);
    }

    /**
     * Appends the month after the last MonthSpan and returns it, or returns null when there are no
     * months. December 2024 (month 11) yields January 2025 (month 0) with 31 days.
     */
    public MonthSpan addNextMonth() {
        if (this.months.size() > 0) {
            MonthSpan lastMonth = this.months.get(this.months.size() - 1);
            Calendar noonToday = Calendar.getInstance();
            noonToday.set(Calendar.YEAR, lastMonth.getYear());
            noonToday.set(Calendar.MONTH, lastMonth.getMonth());
            // Day 1 must be set before the step. Otherwise today's day of month carries over, and
            // a day such as 31 set into February rolls into March, so the result would skip a
            // month.
            noonToday.set(Calendar.DAY_OF_MONTH, 1);
            noonToday.add(Calendar.MONTH, 1);
            MonthSpan newMonth = new MonthSpan(
                    noonToday.get(Calendar.YEAR),
                    noonToday.get(Calendar.MONTH),
                    noonToday.getActualMaximum(Calendar.DAY_OF_MONTH)
            );
            this.months.add(newMonth);
            return newMonth;
        }
        return null;
    }

    /**
     * Mirrors addNextMonth but inserts at the front: January 2025 yields December 2024, and an
     * empty list yields null.
     */
    public MonthSpan addPreviousMonth() {
        if (this.months.size() > 0) {
            MonthSpan firstMonth = this.months.get(0);
            Calendar noonToday = Calendar.getInstance();
            noonToday.set(Calendar.YEAR, firstMonth.getYear());
            noonToday.set(Calendar.MONTH, firstMonth.getMonth());
            noonToday.set(Calendar.DAY_OF_MONTH, 1);
            noonToday.add(Calendar.MONTH, -1);
            MonthSpan newMonth = new MonthSpan(
                    noonToday.get(Calendar.YEAR),
                    noonToday.get(Calendar.MONTH),
                    noonToday.getActualMaximum(Calendar.DAY_OF_MONTH)
            );
            this.months.add(0, newMonth);
            return newMonth;
        }
        return null;
    }

    /**
     * Appends the year after the last DateRange and returns it, or returns null on an empty list.
     * For example, 2023 yields 2024 with 366 days.
     */
    public DateRange addNextYear() {
        if (this.years.size() > 0) {
            DateRange lastYear = this.years.get(this.years.size() - 1);
            Calendar noonToday = Calendar.getInstance();
            noonToday.set(Calendar.YEAR, lastYear.getYear());
            noonToday.set(Calendar.DAY_OF_YEAR, 1);
            noonToday.add(Calendar.YEAR, 1);
            DateRange newYear = new DateRange(
                    noonToday.get(Calendar.YEAR),
                    noonToday.getActualMaximum(Calendar.DAY_OF_YEAR)
            );
            this.years.add(newYear);
            return newYear;
        }
        return null;
    }

    /**
     * Inserts the year before the first DateRange at the front; 2025 yields 2024.
     */
    public DateRange addPreviousYear() {
        if (this.years.size() > 0) {
            DateRange firstYear = this.years.get(0);
            Calendar noonToday = Calendar.getInstance();
            noonToday.set(Calendar.YEAR, firstYear.getYear());
            noonToday.set(Calendar.DAY_OF_YEAR, 1);
            noonToday.add(Calendar.YEAR, -1);
            DateRange newYear = new DateRange(
                    noonToday.get(Calendar.YEAR),
                    noonToday.getActualMaximum(Calendar.DAY_OF_YEAR)
            );
            this.years.add(0, newYear);
            return newYear;
        }
        return null;
    }

    public int getLeadingDays() {
        // Days from the first day of the padded start's month up to the start date
        Calendar startOfPaddedMonth = com.selnevik.egoTimer.Helpers.CommonUtils.copyCalendar(this.paddedStart);
        com.selnevik.egoTimer.Helpers.CommonUtils.setStartOfMonth(startOfPaddedMonth);
        return com.selnevik.egoTimer.Helpers.CommonUtils.daysBetweenCalendars(startOfPaddedMonth, this.startDate);
    }


    /**
     * Returns the planner's own list, so months added later appear in it, and any change a caller
     * makes alters the planner.
     */
    public List<MonthSpan> getMonths() {
        return this.months;
    }

    public int getStartMonth() { return this.startDate.get(Calendar.MONTH); }

    public int getDayCount() {
        return this.dayCount;
    }

    public List<DateRange> getYears() {
        return this.years;
    }
}
