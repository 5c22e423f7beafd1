/*
 * Turns a time range and a list of TaskItem records into a list of DayCell objects, one per
 * calendar day, each holding copies of the tasks that fall on it plus an optional matching
 * YearlyTask. buildAgenda is the entry point. prepareEvents first parses each task's deadline and
 * category strings into year/day-of-year pairs and millisecond strings. buildDays then creates the
 * cells, and attachEvents matches tasks to cells through isOnDay. The loading methods fetch tasks
 * through AppointmentListBuilder, and the sort helpers order lists in place.
 */
package com.selnevik.egoTimer.Cal.agenda;

import android.content.Context;
import android.text.format.Time;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.DayCell;
import com.selnevik.egoTimer.Cal.CalendarPage.CalendarType;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Models.YearlyTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AgendaBuilder {

    Context context;
    /**
     * Handed to every DayCell built here, so all cells from one builder share the same buffer.
     */
    StringBuffer buffer = new StringBuffer();
    EgoTimerDatabase database;
    AppController appController; /* Used by DayCell */
    List<String> calendarIds;

    public AgendaBuilder(EgoTimerDatabase db, AppController appController, Context context, AppPrefs prefs, List<String> ids) {
        database = db;
        this.appController = appController;
        this.context = context;
        // Only triggers loading of the preferences; the prefs reference itself is not kept.
        prefs.ensureLoaded();
        calendarIds = ids;
    }

    /**
     * Mutates and returns the same dayList. Matching calls isOnDay once per cell and task, so cost
     * grows with the number of days times the number of tasks.
     */
    private List<DayCell> attachEvents(List<TaskItem> events, List<YearlyTask> holidays, List<DayCell> dayList) {

        Boolean hasHolidays = holidays != null && holidays.size() > 0 ? true : false;

        for (DayCell cell : dayList) {

            for (TaskItem original : events) {

                if (isOnDay(original, cell.year, cell.dayOfYear)) {
                    TaskItem event = original.copy(); // each day gets its own copy
                    cell.events.add(event);
                    // Flags are set on the copy only, so a task spanning three days ends up with
                    // different flag and time values in each of its cells.
                    applyTimeFlags(cell, event);
                }
            }

            // When several entries in holidays match a cell, the last match wins as selectedEvent.
            if (hasHolidays) {
                for (YearlyTask holiday : holidays) {
                    if (cell.matchesEvent(holiday)) {
                        cell.mSelectedEvent = holiday;
                    }
                }
            }
        }
        return dayList;
    }

    /**
     * Marks how the task relates to the days around the cell: completed means it also covers the
     * previous day, archived means it also covers the next day. For a task running from Monday
     * into Tuesday, Tuesday's cell gets completed true and endTime rebuilt from ownerId as HH:mm.
     * Monday's cell gets archived true and startTime rebuilt from sortDate.
     */
    private void applyTimeFlags(DayCell cell, TaskItem event) {

        if (isOnDay(event, cell.previousYear, cell.previousDay)) {
            event.completed = true;
        }

        if (isOnDay(event, cell.nextYear, cell.nextDay)) {
            event.archived = true;
        }

        // A middle day of a three-day task has both flags set, and neither time is rewritten.
        if (event.completed && (!event.archived)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(CommonUtils.parseLongOrZero(event.ownerId));
            event.endTime = CommonUtils.formatCalendarWith(cal, "HH:mm");
        } else if ((!event.completed) && event.archived) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(CommonUtils.parseLongOrZero(event.sortDate));
            event.startTime = CommonUtils.formatCalendarWith(cal, "HH:mm");
        }
    }

    /**
     * Only runs while priority is 0, so a task already prepared keeps its values across repeated
     * calls. A parse failure is printed; if the start cannot be parsed, priority stays 0.
     */
    private void fillDateFields(TaskItem taskItem) {

        if (taskItem.priority == 0) {
            try {
                // scheduledDate is reused to hold the parse pattern: all-day tasks are read as a
                // date only, timed tasks with hours, minutes and seconds.
                taskItem.scheduledDate = taskItem.allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                Calendar calStart = CommonUtils.parseCalendar(taskItem.deadline,
                        taskItem.scheduledDate, false);
                Calendar calEnd = CommonUtils.parseCalendar(taskItem.category,
                        taskItem.scheduledDate, false);

                taskItem.priority = calStart.get(Calendar.YEAR); // needed for comparison with year
                taskItem.durationMinutes = calStart.get(Calendar.DAY_OF_YEAR);
                // The end pair goes into reminderOffset and colorIndex; isOnDay reads all four
                // fields as an inclusive span.
                taskItem.reminderOffset = calEnd.get(Calendar.YEAR);
                taskItem.colorIndex = calEnd.get(Calendar.DAY_OF_YEAR);

                // The milliseconds are kept as strings; applyTimeFlags parses them back to format
                // the start and end times.
                taskItem.sortDate = Long.toString(calStart.getTimeInMillis());
                taskItem.ownerId = Long.toString(calEnd.getTimeInMillis());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inclusive test against the span that fillDateFields stored. For a task from day 360 of year
     * Y to day 5 of year Y+1, day 3 of Y+1 passes every check and returns true. Day 6 of Y+1 fails
     * the last check.
     */
    public static boolean isOnDay(TaskItem event, final int year,
                                  final int dayOfYear) {

        // compares (year, day of year) pairs so events spanning a year change match
        if (year < event.priority || year > event.reminderOffset) {
            return false;
        }
        if (year == event.priority && dayOfYear < event.durationMinutes) {
            return false;
        }
        if (year == event.reminderOffset && dayOfYear > event.colorIndex) {
            return false;
        }
        return true;
    }

    /**
     * Creates one cell per day, starting at local midnight of fromMillis, while that midnight is
     * before toMillis. From Monday 15:00 to Wednesday 10:00 this gives Monday, Tuesday and
     * Wednesday. The counter caps the list at 1999 cells.
     */
    private List<DayCell> buildDays(final long fromMillis, final long toMillis) {

        List<DayCell> dayList = new ArrayList<DayCell>();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(fromMillis);

        // Without this, each step would keep fromMillis' time of day, and in the example above
        // Wednesday 15:00 would not be before Wednesday 10:00, so Wednesday would be dropped.
        CommonUtils.setStartOfDay(cal);

        Calendar calLimit = Calendar.getInstance();
        calLimit.setTimeInMillis(toMillis);

        int day = 1;

        while (cal.before(calLimit) && day < 2000) {
            day++;

            // The counter is incremented first, so the first cell receives 2.
            dayList.add(new DayCell(cal, day, appController, buffer));
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        return dayList;
    }

    private void prepareEvents(List<TaskItem> events) {
        for (TaskItem taskItem : events) {
            fillDateFields(taskItem);
        }
    }

    /**
     * Queries the same range twice, first by Julian day numbers and then by time strings, and
     * returns the entries collected after both loads.
     */
    public List<TaskItem> loadEvents(long fromMillis, long toMillis) {

        AppointmentListBuilder aep = new AppointmentListBuilder(database, context, CalendarType.Agenda);

        aep.setAllowedIds(calendarIds);
        // The offset is computed for each bound separately, so a range crossing a daylight-saving
        // change still maps both ends to the right local day.
        int gmtOffset = CommonUtils.getTimeZoneOffsetSeconds(fromMillis);
        int julianFromDay = Time.getJulianDay(fromMillis, gmtOffset);
        gmtOffset = CommonUtils.getTimeZoneOffsetSeconds(toMillis);
        int julianToDay = Time.getJulianDay(toMillis, gmtOffset);
        aep.loadMonth("", julianFromDay, julianToDay);

        Calendar calFrom = Calendar.getInstance();
        Calendar calTo = Calendar.getInstance();

        calFrom.setTimeInMillis(fromMillis);
        calTo.setTimeInMillis(toMillis);

        aep.loadSpareTimes(CommonUtils.getUtcBeginningOfDay(calFrom), CommonUtils.formatDateTimeInGmt(calTo));
        return aep.getEntries();
    }

    /**
     * prepareEvents must run before attachEvents, because isOnDay reads the fields it fills. The
     * tasks in events are modified in place, while the cells receive copies.
     */
    public List<DayCell> buildAgenda(long fromMillis, long toMillis,
                                     List<TaskItem> events, List<YearlyTask> holidays) {

        prepareEvents(events);

        List<DayCell> dayList = buildDays(fromMillis, toMillis);
        attachEvents(events, holidays, dayList);
        return dayList;
    }

    /**
     * Unlike loadEvents, passes the bounds through as strings and returns the list sorted by
     * compareByDeadline.
     */
    public List<TaskItem> loadEventsForRange(String fromMillis, String toMillis) {
        AppointmentListBuilder aep = new AppointmentListBuilder(database, this.context, CalendarType.Agenda);
        aep.refresh(fromMillis, toMillis);
        List<TaskItem> list = aep.getEntries();
        sortByEnd(list);
        return list;
    }

    class EventStartComparator implements Comparator<TaskItem> {

        @Override
        public int compare(TaskItem first, TaskItem second) {
            return first.compareTo(second);
        }
    }

    class EventEndComparator implements Comparator<TaskItem> {

        @Override
        public int compare(TaskItem first, TaskItem second) {
            return first.compareByDeadline(second);
        }
    }

    /**
     * Both sort helpers sort the given list in place and return that same list object.
     */
    public List<TaskItem> sortByStart(List<TaskItem> events) {
        Collections.sort(events, new EventStartComparator());
        return events;
    }

    public List<TaskItem> sortByEnd(List<TaskItem> events) {
        Collections.sort(events, new EventEndComparator());
        return events;
    }
}
