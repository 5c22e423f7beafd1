package com.selnevik.egoTimer.Cal;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Holds created calendar pages in creation order; lookups scan from the newest.
 */
public class CalendarViewRegistry {

  private List<CalendarPage> views = new ArrayList<CalendarPage>();

  public void addView(CalendarPage view) {
    views.add(view);
  }

  public DayView findDayView(Calendar pDate) {
    int toa = pDate.get(Calendar.DAY_OF_YEAR);
    int y = pDate.get(Calendar.YEAR);

    int count = 0;

    // Only the two newest day pages are checked; older matches are not found.
    for (int i = views.size() - 1; i >= 0; i--) {
      CalendarPage p = views.get(i);
      if (p != null && p.getType().equals(CalendarPage.CalendarType.Day)) {
        count++;
        if (count > 2) {
          break;
        }

        DayView dp = (DayView) p;

        if (toa == dp.dayOfYear && y == dp.year) {
          return dp;
        }
      }
    }
    return null;
  }

  public MonthView findMonthView(Calendar pDate) {

    Calendar tmpDate = CommonUtils.copyCalendar(pDate);
    CommonUtils.toMonthStart(tmpDate);

    int toa = tmpDate.get(Calendar.DAY_OF_YEAR);
    int y = tmpDate.get(Calendar.YEAR);

    CommonUtils.toMonthEnd(tmpDate);

    int toa2 = tmpDate.get(Calendar.DAY_OF_YEAR);
    int y2 = tmpDate.get(Calendar.YEAR);

    int count = 0;

    for (int i = views.size() - 1; i >= 0; i--) {

      CalendarPage p = views.get(i);
      if (p != null && p.getType().equals(CalendarPage.CalendarType.Month)) {

        count++;
        if (count > 2) {
          break;
        }

        MonthView dp = (MonthView) p;

        // monthDays rows are {year, dayOfYear}. A page matches when its first and last rows equal
        // the month's first and last day.
        int pos2 = dp.cellDates.length - 1;

        if (dp.cellDates[0][1] == toa && dp.cellDates[pos2][1] == toa2) {

          if (dp.cellDates[0][0] == y && dp.cellDates[pos2][0] == y2) {
            return dp;
          }

        }
      }
    }
    return null;
  }

  public WeekView findVerticalWeekView(Calendar pDate, boolean monthStartWithSunday) {

    Calendar tmpDate = CommonUtils.copyCalendar(pDate);
    CommonUtils.toWeekStart(tmpDate, monthStartWithSunday);

    int toa = tmpDate.get(Calendar.DAY_OF_YEAR);
    int y = tmpDate.get(Calendar.YEAR);

    CommonUtils.toWeekEnd(tmpDate, monthStartWithSunday);

    int toa2 = tmpDate.get(Calendar.DAY_OF_YEAR);
    int y2 = tmpDate.get(Calendar.YEAR);

    int count = 0;

    // Week pages match on their first and last {year, dayOfYear} rows. The week start depends on
    // monthStartWithSunday, so it must be the same setting the page was built with.
    for (int i = views.size() - 1; i >= 0; i--) {

      CalendarPage p = views.get(i);
      if (p != null && p.getType() == CalendarPage.CalendarType.Week
          && p.getOrientation() == CalendarPage.Orientation.Vertical) {

        count++;
        if (count > 2) {
          break;
        }

        WeekView dp = (WeekView) p;

        int pos2 = dp.dayDates.length - 1;

        if (dp.dayDates[0][1] == toa && dp.dayDates[pos2][1] == toa2) {

          if (dp.dayDates[0][0] == y && dp.dayDates[pos2][0] == y2) {
            return dp;
          }

        }
      }
    }
    return null;
  }

  public WeekView2 findHorizontalWeekView(Calendar pDate, boolean monthStartWithSunday) {

    Calendar tmpDate = CommonUtils.copyCalendar(pDate);
    CommonUtils.toWeekStart(tmpDate, monthStartWithSunday);

    int toa = tmpDate.get(Calendar.DAY_OF_YEAR);
    int y = tmpDate.get(Calendar.YEAR);

    CommonUtils.toWeekEnd(tmpDate, monthStartWithSunday);

    int toa2 = tmpDate.get(Calendar.DAY_OF_YEAR);
    int y2 = tmpDate.get(Calendar.YEAR);

    int count = 0;

    for (int i = views.size() - 1; i >= 0; i--) {

      CalendarPage p = views.get(i);
      if (p != null && p.getType() == CalendarPage.CalendarType.Week
          && p.getOrientation() == CalendarPage.Orientation.Horizontal) {

        count++;
        if (count > 2) {
          break;
        }

        WeekView2 dp = (WeekView2) p;

        int pos2 = dp.dayData.length - 1;

        if (dp.dayData[0][1] == toa && dp.dayData[pos2][1] == toa2) {

          if (dp.dayData[0][0] == y && dp.dayData[pos2][0] == y2) {
            return dp;
          }

        }
      }
    }
    return null;

  }

  public void clearViews() {
    views.clear();
  }

}
