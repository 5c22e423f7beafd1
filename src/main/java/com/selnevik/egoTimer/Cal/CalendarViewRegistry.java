/*
 * Keeps every registered calendar page in a list and finds an already-built page that covers a
 * given date. Each finder walks the list from the newest page backwards, considers only pages of
 * its type (and, for weeks, its orientation), and stops after examining two such pages. The month
 * and week finders get period boundaries from the CommonUtils helpers. They require the page's
 * first and last date entries to match those boundaries, with entry [0] holding the year and [1]
 * the day of year.
 */
package com.selnevik.egoTimer.Cal;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarViewRegistry {

  /**
   * Accepts duplicates and nulls; the finders skip null entries.
   */
  private List<CalendarPage> views = new ArrayList<CalendarPage>();

  public void addView(CalendarPage view) {
    views.add(view);
  }

  public DayView findDayView(Calendar pDate) {
    int dayOfYear = pDate.get(Calendar.DAY_OF_YEAR);
    int year = pDate.get(Calendar.YEAR);

    int count = 0;

    for (int i = views.size() - 1; i >= 0; i--) {
      CalendarPage p = views.get(i);
      if (p != null && p.getType().equals(CalendarPage.CalendarType.Day)) {
        count++;
        // Only the two most recently added Day pages are compared. With Day A, Month, Day B and
        // Day C added in that order, the loop checks C, then B, and breaks on reaching A.
        if (count > 2) {
          break;
        }

        // The cast relies on every page that reports Day type being a DayView.
        DayView page = (DayView) p;

        if (dayOfYear == page.dayOfYear && year == page.year) {
          return page;
        }
      }
    }
    return null;
  }

  public MonthView findMonthView(Calendar pDate) {

    // Works on a copy so the caller's pDate is not moved.
    Calendar tmpDate = CommonUtils.copyCalendar(pDate);
    CommonUtils.toMonthStart(tmpDate);

    int startDayOfYear = tmpDate.get(Calendar.DAY_OF_YEAR);
    int startYear = tmpDate.get(Calendar.YEAR);

    CommonUtils.toMonthEnd(tmpDate);

    int endDayOfYear = tmpDate.get(Calendar.DAY_OF_YEAR);
    int endYear = tmpDate.get(Calendar.YEAR);

    int count = 0;

    for (int i = views.size() - 1; i >= 0; i--) {

      CalendarPage p = views.get(i);
      if (p != null && p.getType().equals(CalendarPage.CalendarType.Month)) {

        count++;
        if (count > 2) {
          break;
        }

        MonthView page = (MonthView) p;

        int last = page.cellDates.length - 1;

        // If the computed period runs from day 60 to day 90 of 2015, a page matches only when its
        // first cell is (2015, 60) and its last is (2015, 90). cellDates must not be empty.
        if (page.cellDates[0][1] == startDayOfYear && page.cellDates[last][1] == endDayOfYear) {

          if (page.cellDates[0][0] == startYear && page.cellDates[last][0] == endYear) {
            return page;
          }

        }
      }
    }
    return null;
  }

  public WeekView findVerticalWeekView(Calendar pDate, boolean monthStartWithSunday) {

    Calendar tmpDate = CommonUtils.copyCalendar(pDate);
    // monthStartWithSunday goes to both week boundary helpers, so it decides which days the week
    // spans.
    CommonUtils.toWeekStart(tmpDate, monthStartWithSunday);

    int startDayOfYear = tmpDate.get(Calendar.DAY_OF_YEAR);
    int startYear = tmpDate.get(Calendar.YEAR);

    CommonUtils.toWeekEnd(tmpDate, monthStartWithSunday);

    int endDayOfYear = tmpDate.get(Calendar.DAY_OF_YEAR);
    int endYear = tmpDate.get(Calendar.YEAR);

    int count = 0;

    for (int i = views.size() - 1; i >= 0; i--) {

      CalendarPage p = views.get(i);
      if (p != null && p.getType() == CalendarPage.CalendarType.Week
          && p.getOrientation() == CalendarPage.Orientation.Vertical) {

        count++;
        if (count > 2) {
          break;
        }

        WeekView page = (WeekView) p;

        int last = page.dayDates.length - 1;

        if (page.dayDates[0][1] == startDayOfYear && page.dayDates[last][1] == endDayOfYear) {

          if (page.dayDates[0][0] == startYear && page.dayDates[last][0] == endYear) {
            return page;
          }

        }
      }
    }
    return null;
  }

  public WeekView2 findHorizontalWeekView(Calendar pDate, boolean monthStartWithSunday) {

    Calendar tmpDate = CommonUtils.copyCalendar(pDate);
    CommonUtils.toWeekStart(tmpDate, monthStartWithSunday);

    int startDayOfYear = tmpDate.get(Calendar.DAY_OF_YEAR);
    int startYear = tmpDate.get(Calendar.YEAR);

    CommonUtils.toWeekEnd(tmpDate, monthStartWithSunday);

    int endDayOfYear = tmpDate.get(Calendar.DAY_OF_YEAR);
    int endYear = tmpDate.get(Calendar.YEAR);

    int count = 0;

    for (int i = views.size() - 1; i >= 0; i--) {

      CalendarPage p = views.get(i);
      if (p != null && p.getType() == CalendarPage.CalendarType.Week
          && p.getOrientation() == CalendarPage.Orientation.Horizontal) {

        count++;
        if (count > 2) {
          break;
        }

        WeekView2 page = (WeekView2) p;

        int last = page.dayData.length - 1;

        if (page.dayData[0][1] == startDayOfYear && page.dayData[last][1] == endDayOfYear) {

          if (page.dayData[0][0] == startYear && page.dayData[last][0] == endYear) {
            return page;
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
