/*
 * Builds the list of TaskItem rows that a calendar page shows. It merges event instances read from
 * the device calendar through CalendarProvider with appointments, repeating appointments, goal
 * tasks and assigned times read from EgoTimerDatabase. Each loader walks a cursor and turns stored
 * millis or UTC strings into local date and HH:mm strings. The page's CalendarType and Orientation
 * then pick an add method, and each add method fills a different set of TaskItem fields. Every
 * loader appends to one shared list read through getEntries. The multi-day clamping in isNotInPast
 * and isOngoing compares against whatever filter date was last set.
 */
package com.selnevik.egoTimer.Cal;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Models.YearlyTask;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimerLight.R;
import calendar.provider.access.CalendarProvider;
import calendar.provider.access.QueryType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One builder serves the single view mode fixed in its constructor, so the same loader can fill
 * different TaskItem fields depending on which builder runs it.
 */
public class AppointmentListBuilder {

    /**
     * Stored as parentId on entries that loadSpareTimes makes from goal and category rows;
     * assignedTimeStKey marks entries made from rows of type mysparetime.
     */
    public static String assignedTimeKey = "assignedTime";
    public static String assignedTimeStKey = "assignedTimeST";

    EgoTimerDatabase database;
    /**
     * Loaders only ever append to this list. The only removal is in loadSafely, which drops the
     * rows added by its own failed attempt, so calling loaders again on the same builder adds rows
     * next to the earlier ones.
     */
    private List<TaskItem> entries;

    Context context;
    /**
     * Chooses which add method each loader calls: Day and Agenda get styled, flagged entries; Week
     * depends on orientation; Month gets the minimal entry.
     */
    CalendarPage.CalendarType viewMode;

    /**
     * Date string that isNotInPast and isOngoing compare event bounds against. In Day mode it is
     * also the key hasRows passes to getTaskEventsByDate.
     */
    String filter;
    /**
     * Passed as the two bounds of calendarProvider.queryInstances in loadEntries; loadDay stores
     * the same julian day in both year and month.
     */
    int year;
    int month;

    /**
     * Set only by loadMonth in Day mode, then copied into the flagged field of every entry made by
     * the styled add methods.
     */
    boolean hasEvents = false;
    /**
     * Pixel paddings derived from screen density in the constructor and handed to every
     * EventStyle.create call.
     */
    int smallPadding;
    int largePadding;
    /**
     * Shared scratch buffer for formatDuration; it is cleared at the start of each use and
     * returned through toString, so callers receive their own string.
     */
    StringBuffer durationBuffer = new StringBuffer();
    CalendarProvider calendarProvider;

    /**
     * Only consulted in Week mode: Horizontal makes styled entries through addEntry or
     * addRepeatEntry, Vertical makes compact entries through addEntryWithCompleted.
     */
    public CalendarPage.Orientation orientation = CalendarPage.Orientation.Vertical;

    /**
     * Calendar ids for which isVisible returns true regardless of the name argument; null means no
     * id passes this test.
     */
    List<String> allowedIds;
    /**
     * When true, loadMonth goes through loadSafely, which retries once after reconnecting the
     * provider.
     */
    boolean retryOnError = false;
    /**
     * Starts true; ensureLoaded sets it to true again when an empty query comes from an already
     * initialized provider.
     */
    public boolean loaded = true;
    /**
     * Forced on for Agenda and off for Week in the constructor; for other modes it follows the app
     * preference.
     */
    boolean compactMode = false;

    public AppointmentListBuilder(EgoTimerDatabase database, Context context, CalendarPage.CalendarType viewMode) {
        this.database = database;
        // The database is opened before AppPrefs is built on it and before any loader queries it.
        this.database.open();
        AppPrefs appPrefs = new AppPrefs(context, this.database, null);
        compactMode = appPrefs.isCompactMode();

        // The view mode overrides the stored preference, so compact layout is only optional for
        // Day and Month.
        if (viewMode == CalendarPage.CalendarType.Agenda) {
            compactMode = true;
        } else if (viewMode == CalendarPage.CalendarType.Week) {
            compactMode = false;
        }

        this.context = context;
        this.viewMode = viewMode;
        // The preference read by isEnabledByDefault decides whether loadMonth retries on error.
        retryOnError = appPrefs.isEnabledByDefault();

        float density = ViewHelpers.getDensity(context);
        calendarProvider = new CalendarProvider(context);
        float commonPadding = 0.5f;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, small is
        // (int) 2.5 = 2 and large is (int) 8.5 = 8.
        smallPadding = (int) (1 * density + commonPadding);
        largePadding = (int) (4 * density + commonPadding);

        // Creates the list now so add methods can be called right after construction.
        ensureEntries();
    }

    /**
     * These values are stored as parentId on entries, telling a base appointment apart from a
     * single occurrence of a repeating series.
     */
    public static String appointmentType = "Appointment";
    public static String occurrenceType = "Occurrence";
    public static String goalDeadlineType = "Goal_Deadline";

    /**
     * Static helper that reads holiday rows between two millis bounds into YearlyTask objects; it
     * uses no instance state and closes the cursor itself.
     */
    public static List<YearlyTask> queryEvents(EgoTimerDatabase database, long startMillis, long endMillis) {
        List<YearlyTask> holidays = new ArrayList<YearlyTask>();

        Cursor cu = database.getHolidaysBetween(startMillis, endMillis, false);
        if (cu != null) {
            int titleIndex = cu.getColumnIndex("title");
            int descrIndex = cu.getColumnIndex("descriptor");
            int yearIndex = cu.getColumnIndex("year");
            int monthIndex = cu.getColumnIndex("month");
            int dayIndex = cu.getColumnIndex("day");
            int startIndex = cu.getColumnIndex("startMillis");
            int dateIndex = cu.getColumnIndex("dateGT");
            // The cursor is read from its current position; after the loop it is closed and the
            // collected list is returned, which is empty when the query gave no cursor.
            while (!cu.isAfterLast()) {
                YearlyTask item = new YearlyTask();

                item.taskTitle = cu.getString(titleIndex);
                item.label = cu.getString(descrIndex);

                String yearStr = cu.getString(yearIndex);
                String monthStr = cu.getString(monthIndex);
                String dayOfMonthStr = cu.getString(dayIndex);

                item.year = CommonUtils.parseIntOrZero(yearStr);
                item.month = CommonUtils.parseIntOrZero(monthStr);
                item.dayOfMonth = CommonUtils.parseIntOrZero(dayOfMonthStr);

                item.sortDate = cu.getString(startIndex);
                item.deadline = cu.getString(dateIndex);

                // Rows whose parsed month, day or year fall outside these ranges are dropped, so a
                // field that does not parse as a number keeps the row out of the result.
                if (item.month >= 1 && item.month <= 12 && item.dayOfMonth >= 1 && item.dayOfMonth <= 31 && item.year > 0) {
                    holidays.add(item);
                }

                cu.moveToNext();
            }
            cu.close();
        }

        return holidays;
    }

    /**
     * Returns "task_event" when the database has task events for this id, otherwise an empty
     * string; loadEntries stores the result as the entry's tag.
     */
    private String taskEventType(String appoID) {
        if (database.hasTaskEvents(appoID)) {
            return "task_event";
        }
        return "";
    }

    /**
     * Entries added by the failed attempt are removed before the retry, so the same rows are not
     * added twice.
     */
    private void loadSafely() {
        // Remembers how many entries existed before the attempt, so only rows from this attempt
        // are removed on failure.
        int mark = entries.size();
        try {
            ensureLoaded();
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the sublist view removes those rows from entries itself.
            entries.subList(mark, entries.size()).clear();
            calendarProvider.reconnect();
            // The second attempt is not wrapped, so a repeated failure propagates to the caller of
            // loadMonth.
            ensureLoaded();
        }
    }

    private void ensureEntries() {
        if (entries == null) {
            entries = new ArrayList<TaskItem>();
        }
    }

    /**
     * Linear search over allowedIds using equals; a null uid never matches a non-null id.
     */
    private boolean isAllowed(String uid) {
        if (allowedIds != null) {
            for (String allowedId : allowedIds) {
                if (allowedId.equals(uid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when getTaskEventsByDate for the current filter returns at least one row; the cursor is
     * closed right after counting.
     */
    private boolean hasRows() {
        Cursor cu;
        boolean hasData = false;
        if ((cu = database.getTaskEventsByDate(filter)) != null) {
            int count = cu.getCount();
            cu.close();
            if (count > 0) {
                hasData = true;
            }
        }
        return hasData;
    }

    /**
     * An entry counts as visible when its id is in allowedIds or when it carries a non-empty name;
     * the result is written to TaskItem.recurring.
     */
    private boolean isVisible(String uid, String name) {
        return (isAllowed(uid) || (name != null && name.length() > 0)) ? true : false;
    }

    /**
     * Reads the provider's instances between year and month and adds one entry per row according
     * to viewMode and orientation. It returns the cursor's row count, or 0 when no cursor came
     * back, and ensureLoaded treats 0 as a cue to initialize the provider.
     */
    public int loadEntries() {

        int size = 0;

        Cursor cursor = calendarProvider.queryInstances(year, month, QueryType.MONTH, true);
        if (cursor != null) {
            // looping through all rows and adding to list
            while (!cursor.isAfterLast()) {

                // Columns are read by position, so they depend on the projection of
                // queryInstances: 0 title, 1 all-day flag, 2 calendar color, 3 parent id, 4 event
                // id, 5 start, 6 end, 7 original start, 8 tag, 9 duration, 10 tag data, 11 uid, 12
                // event color.
                String title = cursor.getString(0);
                String tag = cursor.getString(8);
                String start = cursor.getString(5);
                String end = cursor.getString(6);
                String orig = cursor.getString(7);
                String duration = cursor.getString(9);
                String tagData = cursor.getString(10);
                String eventId = cursor.getString(4);
                String uid = cursor.getString(11);
                String color = cursor.getString(2);
                String eventColor = cursor.getString(12);

                // CommonUtils.isOne turns the integer all-day column into a boolean.
                boolean allDay = CommonUtils.isOne(cursor.getInt(1));

                String dateFormat;
                String startDate;
                String endDate;

                // All-day bounds are formatted in GMT, so the calendar day does not shift with the
                // device's time zone.
                if (allDay) {
                    dateFormat = "yyyy-MM-dd";
                    startDate = CommonUtils.formatMillisInGmt(start, "yyyy-MM-dd");
                    endDate = CommonUtils.formatMillisInGmt(end, "yyyy-MM-dd");
                    // The stored all-day end is the following midnight; stepping back one day
                    // makes a one-day event start and end on the same date, which formatDuration
                    // then treats as a same-day event.
                    endDate = CommonUtils.addDaysToDate(-1, endDate, "yyyy-MM-dd");
                } else {

                    dateFormat = "yyyy-MM-dd HH:mm:ss";
                    startDate = CommonUtils.millisToLocalDate(start, "yyyy-MM-dd HH:mm:ss");
                    // When there is no end value, the end is computed as start plus the ISO
                    // duration column in millis.
                    if (end == null || "".equals(startDate)) {
                        String calculatedEnd = CommonUtils.addToNumericString(start, CommonUtils.parseIsoDurationMillis(duration));
                        endDate = CommonUtils.millisToLocalDate(calculatedEnd, "yyyy-MM-dd HH:mm:ss");
                    } else {
                        endDate = CommonUtils.millisToLocalDate(end, "yyyy-MM-dd HH:mm:ss");
                    }
                }

                // HH:mm strings are cut from the date strings using the format that matches the
                // all-day branch.
                String startTime = CommonUtils.convertDateFormat(startDate, dateFormat, "HH:mm");
                String endTime = CommonUtils.convertDateFormat(endDate, dateFormat, "HH:mm");

                boolean nextDay = false;
                boolean previousDay = false;

                // Day and Agenda entries carry a full EventStyle and previous-day and next-day
                // clamping.
                if (viewMode == CalendarPage.CalendarType.Day || viewMode == CalendarPage.CalendarType.Agenda) {

                    if (eventColor != null) {
                        color = eventColor;
                    }

                    EventStyle style = EventStyle.create(context, database, color, "repeat", "", true, compactMode,
                            smallPadding, largePadding, false);

                    // For a timed event that crosses midnight, a start before the filter day is
                    // shown from 00:00 and an end after it runs to 23:59, so the row fits the
                    // single displayed day.
                    if (!allDay) {
                        previousDay = isNotInPast(startDate, endDate, dateFormat);
                        nextDay = isOngoing(startDate, endDate, dateFormat);
                        if (nextDay) {
                            endTime = "23:59";
                        }
                        startTime = previousDay ? "00:00" : startTime;
                    }

                    String aType = taskEventType(eventId);

                    // occurrences
                    if (orig.equals(start)) {

                        addEntryWithFlags(eventId, title, startTime, startDate, endTime, endDate, allDay, style, previousDay, nextDay,
                                appointmentType, "", aType, tag, tagData, eventId);

                    } else {

                        // Occurrences that the database marks as deleted for this event and time
                        // span are skipped.
                        if (!database.isDeletedInstance(eventId, start, end)) {

                            // get the parent id for the instance
                            String pid = cursor.getString(3);

                            // Here the raw start and end millis strings go in as the entry's start
                            // and end bounds, tagData as the source, and the column 3 parent id as
                            // pid.
                            addEntryWithDetails(title, startTime, startDate, endTime, endDate, allDay, style, previousDay, nextDay,
                                    occurrenceType, "", "", start, end, eventId, tag, pid, tagData);

                        }

                    }

                } else {

                    // The duration label is computed from the unclamped start time, before the
                    // Week vertical branch may move it to 00:00.
                    String dur = formatDuration(startDate, startTime, endDate, endTime, allDay);

                    if (viewMode == CalendarPage.CalendarType.Week) {

                        // Vertical week entries keep only title, start, duration label, all-day
                        // flag and the previous-day flag.
                        if (orientation == CalendarPage.Orientation.Vertical) {

                            if (!allDay) {
                                previousDay = isNotInPast(startDate, endDate, dateFormat);
                                if (previousDay) { // starts in previous day
                                    startTime = "00:00";
                                }

                            }

                            addEntryWithCompleted(uid, title, startTime, dur, allDay, previousDay);

                        } else if (orientation == CalendarPage.Orientation.Horizontal) {

                            // Unlike the Day branch, which only checks for null, this branch uses
                            // the event color only when it is not empty.
                            if (CommonUtils.isNotEmpty(eventColor)) {
                                color = eventColor;
                            }
                            EventStyle style = EventStyle.create(context, database, color, "repeat", "", true, compactMode, smallPadding, largePadding, false);

                            if (orig.equals(start)) {
                                addEntry(eventId, title, startTime, startDate, endTime, endDate, allDay, style, appointmentType, tag, tagData);

                            } else { // occurrence

                                if (!database.isDeletedInstance(eventId, start, end)) {

                                    // get the parent id for the instance
                                    String pid = cursor.getString(3);

                                    addRepeatEntry(title, startTime, startDate, endTime, endDate, allDay, style, previousDay, nextDay,
                                            occurrenceType, "", "", start, end, eventId, tag, pid, tagData);

                                }

                            }

                        }

                    } else if (viewMode == CalendarPage.CalendarType.Month) {

                        // Month entries hold only the title, start and the duration label.
                        addEntryBasic(uid, title, startTime, dur, allDay);

                    }
                }

                cursor.moveToNext();
            }
            // The returned size counts every row, including occurrences skipped as deleted and
            // rows that matched no view-mode branch.
            size = cursor.getCount();
            cursor.close();
        }
        return size;
    }

    /**
     * Turns rows of the appointments table into entries, reading columns by name. The cursor is
     * closed when the loop ends, so the caller must not reuse it.
     */
    public void addEntriesFromCursor(Cursor cursor) {
        while (!cursor.isAfterLast()) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String aType = cursor.getString(cursor.getColumnIndex("tasktype"));
            String cID = cursor.getString(cursor.getColumnIndex("_id"));
            String fromDate = cursor.getString(cursor.getColumnIndex("dateGT"));

            String start;
            String end;

            String endDate = "";

            String startDate;

            String dFormat;
            boolean allDay;

            // A ten-character dateGT, the length of yyyy-MM-dd, marks an all-day appointment; any
            // longer value is a UTC date-time.
            if (fromDate.length() == 10) {
                allDay = true;
                dFormat = "yyyy-MM-dd";
                start = CommonUtils.convertDateFormat(fromDate, "yyyy-MM-dd", "HH:mm");
            } else {
                allDay = false;
                dFormat = "yyyy-MM-dd HH:mm:ss";
                String format = "yyyy-MM-dd HH:mm:ss";
                // Timed values are converted from UTC to local time before the HH:mm part is
                // taken, and the converted string is also used as the start date.
                fromDate = CommonUtils.formatDateFromUtc(fromDate, format);
                start = CommonUtils.convertDateFormat(fromDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
            }

            // The end column is read in the same form as the start and converted the same way when
            // the row is timed.
            endDate = cursor.getString(cursor.getColumnIndex("enddate"));
            if (allDay) {
                end = CommonUtils.convertDateFormat(endDate, "yyyy-MM-dd", "HH:mm");
            } else {
                String format = "yyyy-MM-dd HH:mm:ss";
                endDate = CommonUtils.formatDateFromUtc(endDate, format);
                end = CommonUtils.convertDateFormat(endDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
            }

            boolean previousDay = false;
            boolean nextDay = false;

            String googID = cursor.getString(cursor.getColumnIndex("googleID"));
            String eventColorId = "";
            String assocCalendar = "";
            startDate = fromDate;

            // Day and Agenda rows are styled from the row's own color, googleID and associated
            // calendar columns.
            if (viewMode == CalendarPage.CalendarType.Day || viewMode == CalendarPage.CalendarType.Agenda) {

                assocCalendar = cursor.getString(cursor.getColumnIndex("assoc_calendar"));
                eventColorId = cursor.getString(cursor.getColumnIndex("color"));

                EventStyle style = EventStyle.create(context, database, eventColorId, googID, assocCalendar, false, compactMode, smallPadding, largePadding, false);

                if (!allDay) {
                    previousDay = isNotInPast(fromDate, endDate, dFormat);
                    nextDay = isOngoing(fromDate, endDate, dFormat);
                    if (nextDay) {
                        end = "23:59";
                    }

                    start = previousDay ? "00:00" : start;
                }

                // Real Tasks

                addEntryWithFlags(cID, title, start, startDate, end, endDate, allDay, style, previousDay, nextDay, appointmentType, "", aType,
                        "", "", cID);

            } else if (viewMode == CalendarPage.CalendarType.Week) {

                if (orientation == CalendarPage.Orientation.Horizontal) {

                    assocCalendar = cursor.getString(cursor.getColumnIndex("assoc_calendar"));
                    eventColorId = cursor.getString(cursor.getColumnIndex("color"));

                    EventStyle style = EventStyle.create(context, database, eventColorId, googID, assocCalendar, false, compactMode, smallPadding, largePadding, false);
                    addEntry(cID, title, start, startDate, end, endDate, allDay, style, appointmentType, "", "");

                } else {

                    if (!allDay) {
                        previousDay = isNotInPast(fromDate, endDate, dFormat);
                        if (previousDay) { // starts in previous day
                            start = "00:00";
                        }
                    }

                    // In this loader the duration label is computed after start may have been
                    // clamped to 00:00.
                    addEntryWithCompleted(cID, title, start, formatDuration(fromDate, start, endDate, end, allDay), allDay, previousDay);
                }

            } else if (viewMode == CalendarPage.CalendarType.Month) {

                addEntryBasic(cID, title, start, formatDuration(fromDate, start, endDate, end, allDay), allDay);

            }

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Loads appointments for a single day by passing the same value as both range bounds.
     */
    public void addEntriesFor(String dayIndex) {

        addEntriesFromCursor(database.getAppointmentsInRange(dayIndex, dayIndex));

    }

    /**
     * Stores the filter and query bounds, refreshes hasEvents in Day mode, then loads provider
     * instances, with one retry when retryOnError is set. hasEvents must be set before loading,
     * because the add methods copy it into each entry.
     */
    public void loadMonth(String filter, int year, int month) {

        this.filter = filter;
        this.year = year;
        this.month = month;

        // Other view modes keep whatever hasEvents value was last set.
        if (viewMode == CalendarPage.CalendarType.Day) {
            this.hasEvents = hasRows();
        }

        ensureEntries();

        // Without the retry setting, any exception from the provider propagates straight to the
        // caller.
        if (!retryOnError) {
            ensureLoaded();
        } else {
            loadSafely();
        }
    }

    /**
     * Same as addEntriesFor but with separate start and end bounds passed to
     * getAppointmentsInRange.
     */
    public void addEntriesForRange(String startDate, String endDate) {

        addEntriesFromCursor(database.getAppointmentsInRange(startDate, endDate));

    }

    /**
     * Adds a styled entry for Week horizontal. Callers pass the start date as deadline and the end
     * date as repeatRule, and the two are parsed into year, day-of-year and millis fields.
     */
    public void addEntry(String uid, String taskTitle, String startTime, String deadline, String endTime, String repeatRule,
            boolean allDay, EventStyle calendarEvent, String parentID, String location, String tag) {

        TaskItem item = new TaskItem();
        // The item joins the list before its fields are set, so it stays in the list even if date
        // parsing below fails.
        entries.add(item);

        item.uid = uid;
        // repeatRule on the item holds the uid, while the repeatRule argument, the end date, is
        // stored in category.
        item.repeatRule = uid;
        item.taskTitle = taskTitle;
        item.startTime = startTime;
        item.deadline = deadline;
        item.allDay = allDay;
        item.endTime = endTime;
        // The end date string is kept in category for later use by the item.
        item.category = repeatRule;
        item.calendarEvent = calendarEvent;
        item.parentId = parentID;
        item.flagged = hasEvents;
        item.ownerName = location;
        item.groupName = CommonUtils.nullToEmpty(tag);

        // scheduledDate holds the pattern the dates were written with, switched to date-only for
        // all-day entries.
        item.scheduledDate = "yyyy-MM-dd HH:mm:ss";
        try {
            if (allDay) {
                item.scheduledDate = "yyyy-MM-dd";
            }

            Calendar cal;
            cal = CommonUtils.parseCalendar(deadline, item.scheduledDate, false);

            Calendar repeatCal;
            repeatCal = CommonUtils.parseCalendar(repeatRule, item.scheduledDate, false);

            // priority and durationMinutes receive the year and day-of-year of the start;
            // reminderOffset and colorIndex receive the same pair for the end.
            item.priority = cal.get(Calendar.YEAR);
            item.durationMinutes = cal.get(Calendar.DAY_OF_YEAR);

            item.reminderOffset = repeatCal.get(Calendar.YEAR);
            item.colorIndex = repeatCal.get(Calendar.DAY_OF_YEAR);

            // sortDate and ownerId hold the start and end as epoch millis strings.
            item.sortDate = Long.toString(cal.getTimeInMillis());
            item.ownerId = Long.toString(repeatCal.getTimeInMillis());

        } catch (Exception e) {
            // On a parse failure the numeric and millis fields keep their defaults and the error
            // is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Adds the full entry used by Day and Agenda and by the spare-time and goal loaders. It stores
     * the same date-derived fields as addEntry, plus the previous-day flag, type tag and source
     * id, and sets recurring through isVisible.
     */
    public void addEntryWithFlags(String uid, String title, String startTime, String deadline, String endTime,
            String repeatRule, boolean allDay, EventStyle event, boolean previousDay, boolean nextDay,
            String parentID, String location, String aType, String tag, String name, String source) {

        TaskItem item = new TaskItem();
        entries.add(item);

        item.uid = uid;
        item.repeatRule = source;
        item.taskTitle = title;
        item.startTime = startTime;
        item.deadline = deadline;
        item.allDay = allDay;
        item.endTime = endTime;
        item.category = repeatRule;
        item.calendarEvent = event;
        // The previous-day flag is stored in completed.
        item.completed = previousDay;
        item.parentId = parentID;
        item.location = location;
        item.tag = aType;
        // hasEvents is only computed in Day mode, so other modes copy whatever value it last held.
        item.flagged = hasEvents; // only day

        item.ownerName = tag;
        item.groupName = CommonUtils.nullToEmpty(name);

        item.scheduledDate = "yyyy-MM-dd HH:mm:ss";
        try {
            if (allDay) {
                item.scheduledDate = "yyyy-MM-dd";
            }

            Calendar cal;
            cal = CommonUtils.parseCalendar(deadline, item.scheduledDate, false);

            Calendar repeatCal;
            repeatCal = CommonUtils.parseCalendar(repeatRule, item.scheduledDate, false);

            item.priority = cal.get(Calendar.YEAR);
            item.durationMinutes = cal.get(Calendar.DAY_OF_YEAR);

            item.reminderOffset = repeatCal.get(Calendar.YEAR);
            item.colorIndex = repeatCal.get(Calendar.DAY_OF_YEAR);

            item.sortDate = Long.toString(cal.getTimeInMillis());
            item.ownerId = Long.toString(repeatCal.getTimeInMillis());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // recurring is true when uid is in allowedIds or when name is non-empty.
        item.recurring = isVisible(uid, name);
        if (parentID.equals(assignedTimeKey)) {
            AppController app = new AppController(context);
            if (parentID != null && parentID.equals("goal")) {
                item.customTag = app.buildTaskPath(item.location, false);
            }
        }

    }

    /**
     * Adds an occurrence for Day and Agenda without parsing dates. The start and end bounds are
     * stored exactly as passed, which loadEntries supplies as millis strings.
     */
    public void addEntryWithDetails(String title, String startTime, String deadline, String endTime, String repeatRule,
            boolean allDay, EventStyle event, boolean previousDay, boolean nextDay, String parentID, String location, String aType,
            String startDate, String endDate, String uid, String tag, String pid, String source) {

        TaskItem item = new TaskItem();
        entries.add(item);

        item.taskTitle = title;
        item.startTime = startTime;
        item.deadline = deadline;
        item.endTime = endTime;
        item.category = repeatRule;
        item.allDay = allDay;
        item.calendarEvent = event;
        item.completed = previousDay;
        item.parentId = parentID;
        item.location = location;
        item.tag = aType;
        item.flagged = hasEvents;
        item.recurring = false;
        item.repeatRule = uid;
        // sortDate and ownerId receive the raw start and end, with no conversion.
        item.sortDate = startDate;
        item.ownerName = tag;
        item.ownerId = endDate;
        item.groupId = pid;
        item.groupName = CommonUtils.nullToEmpty(source);

        // Visibility here uses the source argument as the name, so a non-empty source makes the
        // entry visible.
        item.recurring = isVisible(uid, source);

    }

    /**
     * Minimal entry for Month views; the endTime argument actually receives the duration label,
     * stored in notes.
     */
    public void addEntryBasic(String uid, String title, String startTime, String endTime, boolean allDay) {

        TaskItem item = new TaskItem();
        entries.add(item);

        item.uid = uid;
        item.repeatRule = uid;
        item.taskTitle = title;
        item.startTime = startTime;
        // notes carries the duration label made by formatDuration.
        item.notes = endTime;
        item.allDay = allDay;

    }

    /**
     * Same as addEntryBasic plus the previous-day flag in completed, used by Week vertical.
     */
    public void addEntryWithCompleted(String uid, String title, String startTime, String endTime, boolean allDay, boolean previousDay) {

        TaskItem item = new TaskItem();
        entries.add(item);

        item.uid = uid;
        item.repeatRule = uid;
        item.taskTitle = title;
        item.startTime = startTime;
        item.notes = endTime;
        item.allDay = allDay;
        item.completed = previousDay;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list affect isVisible.
     */
    public void setAllowedIds(List<String> calendarIds) {
        allowedIds = calendarIds;
    }

    /**
     * True only when start and end fall on different dates and isDateOnOrBefore(filter, startDate)
     * is false. Callers treat true as the event having started before the displayed day and show
     * its start as 00:00.
     */
    public boolean isNotInPast(String startDate, String endDate, String format) {
        return !CommonUtils.isSameDate(startDate, endDate, format) && !CommonUtils.isDateOnOrBefore(filter, startDate, format, false);
    }

    /**
     * Builds a short label: minutes for a same-day span under an hour, whole hours for other
     * same-day spans, days otherwise. The time arguments must be in HH:mm form, since they are cut
     * at fixed positions.
     */
    public String formatDuration(String fDate, String fTime, String tillDate, String tillTime, boolean allDay) {

        String format = "yyyy-MM-dd";
        if (!allDay) {
            format += " HH:mm:ss";
        }

        // The day count comes from the full date strings using the pattern that matches the
        // all-day flag.
        int dur = CommonUtils.daysFromDate(fDate, tillDate, format);
        if (CommonUtils.isSameDate(fDate, tillDate, format)) {
            int oneHour = 60;
            // Minutes since midnight from HH:mm: for 09:15 this is 9 * 60 + 15 = 555.
            int timeFrom = Integer.parseInt(fTime.substring(0, 2)) * oneHour + Integer.parseInt(fTime.substring(3, 5));
            int timeTill = Integer.parseInt(tillTime.substring(0, 2)) * oneHour + Integer.parseInt(tillTime.substring(3, 5));
            int durN = timeTill - timeFrom;
            // 09:15 to 09:50 gives 35, so the label is "35 min". Zero or negative spans fall
            // through to the hour branch.
            if (durN < oneHour && durN > 0) {
                durationBuffer.setLength(0);
                durationBuffer.append(durN);
                durationBuffer.append(" ");
                durationBuffer.append(context.getString(R.string.min));
                return durationBuffer.toString();
            } else {
                // Integer division already drops the remainder: 09:00 to 11:45 gives 165 / 60 = 2,
                // so the label shows 2 hours, and a 30-minute negative span gives 0.
                int hrs = (int) Math.floor(durN / oneHour); // TODO - calculate + Remainder
                durationBuffer.setLength(0);
                durationBuffer.append(hrs);
                durationBuffer.append(" ");
                durationBuffer.append(context.getString(R.string.h));
                return durationBuffer.toString();
            }

        } else {

            // Spans of zero or one day both read "1 d"; three days reads "3 d".
            if (dur == 1 || dur == 0) {
                return "1 d";
            }
            durationBuffer.setLength(0);
            durationBuffer.append(dur);
            durationBuffer.append(" d");
            return durationBuffer.toString();

        }

    }

    /**
     * Returns the live list, so changes by the caller and later loads are seen through the same
     * reference.
     */
    public List<TaskItem> getEntries() {
        return entries;
    }

    /**
     * Builds a separate list of goals whose deadline lies in the range, with the id in title and
     * the goal name in detail. The builder's own entries are not touched.
     */
    public List<CalendarNames> loadDeadlines(String aStart, String aEnd) {

        List<CalendarNames> entries = new ArrayList<CalendarNames>();

        Cursor cursor = database.getGoalsByDeadlineRange(aStart, aEnd);

        while (!cursor.isAfterLast()) {

            String aName = cursor.getString(cursor.getColumnIndex("title"));
            String cID = cursor.getString(cursor.getColumnIndex("_id"));

            CalendarNames names = new CalendarNames();
            names.title = cID;
            names.detail = aName;
            entries.add(names);

            cursor.moveToNext();

        }
        cursor.close();

        return entries;

    }

    /**
     * Loads a day's plain appointments and then its repeating ones into the same list.
     */
    public void loadAll(String dayIndex) {
        addEntriesFor(dayIndex);
        loadAppointmentsByRange(dayIndex, dayIndex);

    }

    /**
     * Adds a styled occurrence for Week horizontal, combining the raw bounds of
     * addEntryWithDetails with the date parsing of addEntry.
     */
    public void addRepeatEntry(String taskTitle, String startTime, String deadline, String endTime, String repeatRule,
            boolean allDay, EventStyle calendarEvent, boolean previousDay, boolean nextDay, String parentID, String location, String aType,
            String startDate, String endDate, String repeatID, String tag, String pid, String source) {

        TaskItem item = new TaskItem();
        entries.add(item);

        item.taskTitle = taskTitle;
        item.startTime = startTime;
        item.deadline = deadline;
        item.allDay = allDay;
        item.endTime = endTime;
        item.category = repeatRule;
        item.calendarEvent = calendarEvent;
        item.completed = previousDay;
        item.parentId = parentID;
        item.location = location;
        item.tag = aType;
        item.flagged = hasEvents;
        item.recurring = false;
        item.repeatRule = repeatID;
        item.ownerName = tag;
        // These raw bounds stay only when parsing fails; on success they are replaced by the
        // parsed millis below.
        item.sortDate = startDate;
        item.ownerId = endDate;

        item.groupId = pid;
        item.groupName = CommonUtils.nullToEmpty(source);

        item.scheduledDate = "yyyy-MM-dd HH:mm:ss";
        try {
            if (allDay) {
                item.scheduledDate = "yyyy-MM-dd";
            }

            Calendar cal;
            cal = CommonUtils.parseCalendar(deadline, item.scheduledDate, false);

            Calendar repeatCal;
            repeatCal = CommonUtils.parseCalendar(repeatRule, item.scheduledDate, false);

            item.priority = cal.get(Calendar.YEAR);
            item.durationMinutes = cal.get(Calendar.DAY_OF_YEAR);

            item.reminderOffset = repeatCal.get(Calendar.YEAR);
            item.colorIndex = repeatCal.get(Calendar.DAY_OF_YEAR);

            // Both assignments come after every parse and get call, so a failure at any earlier
            // step leaves the raw values in place.
            item.sortDate = Long.toString(cal.getTimeInMillis());
            item.ownerId = Long.toString(repeatCal.getTimeInMillis());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only when start and end fall on different dates and isDateOnOrBefore(filter, endDate,
     * ..., true) holds. Callers treat true as the event continuing past the displayed day and show
     * its end as 23:59.
     */
    public boolean isOngoing(String startDate, String endDate, String format) {
        return !CommonUtils.isSameDate(startDate, endDate, format) && CommonUtils.isDateOnOrBefore(filter, endDate, format, true);
    }

    /**
     * Runs loadEntries and, when it returns no rows, initializes the provider if it is not yet
     * initialized, otherwise marks the builder as loaded.
     */
    public void ensureLoaded() {
        int count = loadEntries();
        if (count == 0) {
            boolean initialized = calendarProvider.isInitialized();
            if (!initialized) {
                calendarProvider.initialize();
            } else {
                loaded = true;
            }
        }
    }

    /**
     * The filter doubles as the day key passed to the database range queries, so it must be in the
     * form those queries expect.
     */
    public void setFilterAndLoad(String filter) {
        this.filter = filter;
        ensureEntries();
        loadAll(filter);
    }

    /**
     * Loads one day: through the device calendar's instances (the day's julian day as both bounds)
     * when useCursor is set, else through the database rows of that date. getOffset returns
     * milliseconds, while Time.getJulianDay expects seconds.
     */
    public void loadDay(Calendar day, boolean useCursor) {
        // This string becomes the filter in both branches, so the clamping checks compare against
        // the requested day.
        String dateString = CommonUtils.formatCalendarWith(day, "yyyy-MM-dd HH:mm:ss");
        if (useCursor) {
            int julian = Time.getJulianDay(day.getTimeInMillis(),
                    day.getTimeZone().getOffset(day.getTimeInMillis()) / 1000);
            loadMonth(dateString, julian, julian);
        } else {
            setFilterAndLoad(dateString);
        }
    }

    /**
     * Adds occurrences of repeating appointments in the range. The associated calendar is looked
     * up through each row's appointment_id, and the builder's view mode picks how each row is
     * added.
     */
    public void loadAppointmentsByRange(String aStart, String aEnd) {

        Cursor cursor = database.getRepeatingAppointmentsInRange(aStart, aEnd);

        if (cursor != null) {
            // This loader moves the cursor to its first row before reading.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                String repeatID = cursor.getString(cursor.getColumnIndex("_id"));
                String assocID = cursor.getString(cursor.getColumnIndex("appointment_id"));
                String taskTitle = cursor.getString(cursor.getColumnIndex("title"));
                String fromDate = cursor.getString(cursor.getColumnIndex("dateGT"));

                String start;
                String end;

                boolean allDay;
                String dFormat;

                String endDate;

                if (fromDate.length() == 10) {
                    allDay = true;
                    dFormat = "yyyy-MM-dd";
                    start = CommonUtils.convertDateFormat(fromDate, "yyyy-MM-dd", "HH:mm");
                } else {
                    allDay = false;
                    dFormat = "yyyy-MM-dd HH:mm:ss";
                    String format = "yyyy-MM-dd HH:mm:ss";
                    fromDate = CommonUtils.formatDateFromUtc(fromDate, format);
                    start = CommonUtils.convertDateFormat(fromDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                }

                String endD = cursor.getString(cursor.getColumnIndex("enddate"));
                if (allDay) {
                    end = CommonUtils.convertDateFormat(endD, "yyyy-MM-dd", "HH:mm");

                    // All-day end dates are kept as stored; timed ones are converted from UTC
                    // below.
                    endDate = endD;
                } else {
                    String format = "yyyy-MM-dd HH:mm:ss";
                    endD = CommonUtils.formatDateFromUtc(endD, format);
                    end = CommonUtils.convertDateFormat(endD, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                    endDate = endD;
                }

                // The duration label uses the unclamped start, before the Week branch may replace
                // it with 00:00.
                String dur = formatDuration(fromDate, start, endDate, end, allDay);

                String assocCalendar;
                String colorS;

                // Day and Agenda entries use the row's color and the calendar linked to the parent
                // appointment.
                if (viewMode == CalendarPage.CalendarType.Day || viewMode == CalendarPage.CalendarType.Agenda) {
                    colorS = cursor.getString(cursor.getColumnIndex("color"));
                    // The associated calendar is looked up per row from the parent appointment id.
                    assocCalendar = database.getAssocCalendar(assocID);

                    EventStyle style = EventStyle.create(context, database, colorS, "repeat", assocCalendar, false, compactMode,
                            smallPadding, largePadding, false);

                    boolean previousDay = false;
                    boolean nextDay = false;

                    if (!allDay) {
                        previousDay = isNotInPast(fromDate, endDate, dFormat);
                        nextDay = isOngoing(fromDate, endDate, dFormat);
                        if (nextDay) {
                            end = "23:59";
                        }

                        start = previousDay ? "00:00" : start;
                    }
                    // The parent appointment id goes in as source, while the repeat row id is the
                    // entry's uid.
                    addEntryWithFlags(repeatID, taskTitle, start, fromDate, end, endDate, allDay, style, previousDay, nextDay,
                            occurrenceType, "", "", "", "", assocID);

                } else if (viewMode == CalendarPage.CalendarType.Week) {
                    EventStyle style;

                    if (orientation == CalendarPage.Orientation.Horizontal) {
                        colorS = cursor.getString(cursor.getColumnIndex("color"));
                        assocCalendar = database.getAssocCalendar(assocID);

                        style = EventStyle.create(context, database, colorS, "repeat", assocCalendar, false, compactMode,
                                smallPadding, largePadding, false);
                        addEntry(repeatID, taskTitle, start, fromDate, end, endDate, allDay, style, occurrenceType, "", "");

                    } else if (viewMode == CalendarPage.CalendarType.Week) {
                        // Reached for every Week orientation other than Horizontal, because the
                        // enclosing branch already tested the view mode.
                        boolean previousDay = false;
                        if (!allDay) {
                            previousDay = isNotInPast(fromDate, endDate, dFormat);

                            if (previousDay) { // starts in previous day
                                start = "00:00";
                            }
                        }
                        // The label in dur was computed before start could become 00:00.
                        addEntryWithCompleted(repeatID, taskTitle, start, dur, allDay, previousDay);

                    }

                } else if (viewMode == CalendarPage.CalendarType.Month) {

                    // Month entries use the repeat row id as their uid.
                    addEntryBasic(repeatID, taskTitle, start, dur, allDay);

                }

                cursor.moveToNext();
            }
            cursor.close();
        }

    }

    /**
     * Adds every appointment that getAppointmentsForGoal returns for aStart as a full styled
     * entry. Unlike the other loaders, it makes the same kind of entry in every view mode.
     */
    public void loadTasks(String aStart, String aEnd, String dayIndex) {

        ensureEntries();

        Cursor cursor = database.getAppointmentsForGoal(aStart);

        while (!cursor.isAfterLast()) {

            String title = cursor.getString(cursor.getColumnIndex("title"));
            String aType = cursor.getString(cursor.getColumnIndex("tasktype"));
            String cID = cursor.getString(cursor.getColumnIndex("_id"));
            String fromDate = cursor.getString(cursor.getColumnIndex("dateGT"));

            String start;
            String end;

            boolean allDay;
            String dFormat;
            String endDate;

            if (fromDate.length() == 10) {
                allDay = true;
                dFormat = "yyyy-MM-dd";
                start = CommonUtils.convertDateFormat(fromDate, "yyyy-MM-dd", "HH:mm");
            } else {
                allDay = false;
                dFormat = "yyyy-MM-dd HH:mm:ss";
                String format = "yyyy-MM-dd HH:mm:ss";
                fromDate = CommonUtils.formatDateFromUtc(fromDate, format);
                start = CommonUtils.convertDateFormat(fromDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
            }

            String endD = cursor.getString(cursor.getColumnIndex("enddate"));
            if (allDay) {
                end = CommonUtils.convertDateFormat(endD, "yyyy-MM-dd", "HH:mm");
                endDate = endD;
            } else {
                String format = "yyyy-MM-dd HH:mm:ss";
                endD = CommonUtils.formatDateFromUtc(endD, format);
                end = CommonUtils.convertDateFormat(endD, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                endDate = endD;
            }

            String googID = cursor.getString(cursor.getColumnIndex("googleID"));
            String assocCalendar = cursor.getString(cursor.getColumnIndex("assoc_calendar"));

            String eventColor = cursor.getString(cursor.getColumnIndex("color"));

            boolean previousDay = false;
            boolean nextDay = false;

            // Style comes from the row's own color, googleID and associated calendar.
            EventStyle style = EventStyle.create(context, database, eventColor, googID, assocCalendar, false, compactMode,
                    smallPadding, largePadding, false);

            if (!allDay) {
                previousDay = isNotInPast(fromDate, endDate, dFormat);
                nextDay = isOngoing(fromDate, endDate, dFormat);
                if (nextDay) {
                    end = "23:59";
                }
                start = previousDay ? "00:00" : start;
            }

            // Real Tasks
            addEntryWithFlags(cID, title, start, fromDate, end, endDate, allDay, style, previousDay, nextDay, appointmentType, "", aType,
                    "", "", cID);

            cursor.moveToNext();
        }

        cursor.close();

    }

    /**
     * Loads plain appointments in the range and then repeating ones, without setting the filter.
     */
    public void loadEverything(String startDay, String endDay) {
        addEntriesForRange(startDay, endDay);
        loadAppointmentsByRange(startDay, endDay);
    }

    /**
     * Adds assigned time blocks in the range as full entries, titled by their goal, category or
     * spare-time record. Rows of any other type add nothing.
     */
    public void loadSpareTimes(String aStart, String aEnd) {

        // assigned times
        int startTimeIndex;
        int endTimeIndex;

        Cursor cursorST = database.getAssignedTimeByDate("all", aStart, aEnd);

        // No cursor or no rows means nothing is added; the empty cursor is closed before
        // returning.
        if (cursorST == null)
            return;

        // The empty cursor is closed before returning.
        if (cursorST.getCount() <= 0) {
            cursorST.close();
            return;
        }

        startTimeIndex = cursorST.getColumnIndex("starttime");
        endTimeIndex = cursorST.getColumnIndex("endtime");

        // looping through all rows and adding to list
        while (!cursorST.isAfterLast()) {

            String colorS = cursorST.getString(cursorST.getColumnIndex("color"));

            EventStyle style = EventStyle.create(context, database, colorS, "", "", false, compactMode, smallPadding, largePadding, false);

            String startDate;
            String endDate;

            String rawStart = cursorST.getString(startTimeIndex);
            String rawEnd = cursorST.getString(endTimeIndex);
            String startTime;
            String endTime;
            String heading;

            // A five-character start is a bare HH:mm time with no date, so the block is placed on
            // the current date.
            if (rawStart.length() == 5) {
                startTime = "";
                startDate = "";
                endDate = "";

                String formatStr = "yyyy-MM-dd HH:mm:ss";

                // time-only values are placed on the current date
                try {
                    // Both start and end dates are set to today; only the times are converted from
                    // GMT to local.
                    startDate = CommonUtils.currentDateFormatted(formatStr, false);
                    endDate = CommonUtils.currentDateFormatted(formatStr, false);

                    startTime = CommonUtils.gmtTimeToLocal(rawStart);
                    endTime = CommonUtils.gmtTimeToLocal(rawEnd);

                } catch (Exception e) {
                    // On failure endTime becomes empty, while startTime and the dates keep
                    // whatever had been assigned before the exception.
                    e.printStackTrace();
                    endTime = "";
                }

            } else {

                // Full values are UTC date-times, converted to local date and HH:mm strings.
                String format = "yyyy-MM-dd HH:mm:ss";
                startDate = CommonUtils.formatDateFromUtc(rawStart, format);
                endDate = CommonUtils.formatDateFromUtc(rawEnd, format);

                startTime = CommonUtils.formatDateFromUtc(rawStart, "HH:mm");
                endTime = CommonUtils.formatDateFromUtc(rawEnd, "HH:mm");
            }

            String goalID = cursorST.getString(cursorST.getColumnIndex("goalID"));
            String rowId = cursorST.getString(cursorST.getColumnIndex("_id"));
            String stType = cursorST.getString(cursorST.getColumnIndex("type"));

            // goalID holds the id of the goal, category or spare-time record, depending on the
            // row's type.
            if (stType.equals("goal")) {

                Cursor cursorT = database.getGoalById(goalID);

                if (cursorT != null) {
                    if (cursorT.getCount() > 0) {

                        int titleIndex = cursorT.getColumnIndex("title");
                        heading = cursorT.getString(titleIndex);

                        // All of these entries are timed, the goal id goes in as location, and the
                        // row id serves both as uid and source.
                        addEntryWithFlags(rowId, heading, startTime, startDate, endTime, endDate, false, style, false, false,
                                assignedTimeKey, goalID, "", "", "", rowId);
                    }
                    cursorT.close();
                }
            } else if (stType.equals("category")) {

                Cursor cursorC = database.getCategory(goalID);

                if (cursorC != null) {
                    if (cursorC.getCount() > 0) {
                        int titleIndex = cursorC.getColumnIndex("title");
                        heading = cursorC.getString(titleIndex);

                        // Category blocks whose category title is empty are skipped.
                        if (CommonUtils.isNotEmpty(heading)) {

                            addEntryWithFlags(rowId, heading, startTime, startDate, endTime, endDate, false, style, false, false,
                                    assignedTimeKey, goalID, "", "", "", rowId);
                        }
                    }
                    cursorC.close();
                }
            } else if (stType.equals("mysparetime")) {

                // Spare-time blocks are added with whatever title the database returns, with no
                // emptiness check.
                heading = database.getSpareTimeTitle(goalID);

                addEntryWithFlags(rowId, heading, startTime, startDate, endTime, endDate, false, style, false, false,
                        assignedTimeStKey, goalID, "", "", "", rowId);
            }

            cursorST.moveToNext();
        }

        cursorST.close();

    }

    /**
     * Sets the filter to curTime, then adds one full entry per device calendar event linked to a
     * goal for dayIndex. Missing events are skipped.
     */
    public void loadCalendarEvents(String dayIndex, String curTime) {

        // curTime drives the previous-day and next-day clamping for these entries.
        this.filter = curTime;

        ensureEntries();

        List<String> appointmentsList = new ArrayList<String>();
        Cursor cursor = database.getGoalAppointmentParents(dayIndex);

        // The database cursor is read to the end and closed before any provider query runs.
        while (!cursor.isAfterLast()) {

            String appointmentId = cursor.getString(cursor.getColumnIndex("appointment_id"));

            appointmentsList.add(appointmentId);
            cursor.moveToNext();
        }
        cursor.close();

        // Each linked appointment id is looked up on its own in the calendar provider.
        for (String appointmentStr : appointmentsList) {

            Cursor eventCursor = calendarProvider.queryEvent(appointmentStr);

            // Ids with no matching provider event add nothing, but their cursor is still closed
            // below.
            if (eventCursor.getCount() > 0) {

                String start = eventCursor.getString(eventCursor.getColumnIndex("dtstart"));
                String end = eventCursor.getString(eventCursor.getColumnIndex("dtend"));

                String title = eventCursor.getString(eventCursor.getColumnIndex("title"));
                String startTime;
                String endTime;

                // Bounds are handled as in loadEntries: GMT dates minus one day for all-day
                // events, and local times with a duration fallback when the end is missing.
                boolean allDay = CommonUtils.isOne(eventCursor.getInt(eventCursor.getColumnIndex("allDay")));

                String dFormat;
                String startDate;
                String endDate;

                if (allDay) {
                    dFormat = "yyyy-MM-dd";
                    startDate = CommonUtils.formatMillisInGmt(start, "yyyy-MM-dd");
                    endDate = CommonUtils.formatMillisInGmt(end, "yyyy-MM-dd");
                    endDate = CommonUtils.addDaysToDate(-1, endDate, "yyyy-MM-dd");
                } else {

                    dFormat = "yyyy-MM-dd HH:mm:ss";
                    startDate = CommonUtils.millisToLocalDate(start, "yyyy-MM-dd HH:mm:ss");
                    if (end == null || "".equals(startDate)) {
                        String duration = eventCursor.getString(eventCursor.getColumnIndex("duration"));
                        String calculatedEnd = CommonUtils.addToNumericString(start, CommonUtils.parseIsoDurationMillis(duration));
                        endDate = CommonUtils.millisToLocalDate(calculatedEnd, "yyyy-MM-dd HH:mm:ss");
                    } else {
                        endDate = CommonUtils.millisToLocalDate(end, "yyyy-MM-dd HH:mm:ss");
                    }
                }

                startTime = CommonUtils.convertDateFormat(startDate, dFormat, "HH:mm");
                endTime = CommonUtils.convertDateFormat(endDate, dFormat, "HH:mm");

                // A non-empty per-event color replaces the calendar's color.
                String colorS = eventCursor.getString(eventCursor.getColumnIndex("calendar_color"));
                String newColor = eventCursor.getString(eventCursor.getColumnIndex("eventColor"));

                if (CommonUtils.isNotEmpty(newColor)) {
                    colorS = newColor;
                }

                EventStyle style = EventStyle.create(context, database, colorS, "repeat", "", true, compactMode, smallPadding, largePadding,
                        false);

                boolean previousDay = false;
                boolean nextDay = false;
                if (!allDay) {
                    previousDay = isNotInPast(startDate, endDate, dFormat);
                    nextDay = isOngoing(startDate, endDate, dFormat);
                    if (nextDay) {
                        endTime = "23:59";
                    }
                    startTime = previousDay ? "00:00" : startTime;
                }

                String assocCal = eventCursor.getString(eventCursor.getColumnIndex("calendar_id"));

                // The calendar id goes in as the tag and the name is empty, so visibility depends
                // only on the appointment id being in allowedIds.
                addEntryWithFlags(appointmentStr, title, startTime, startDate, endTime, endDate, allDay, style, previousDay, nextDay,
                        appointmentType, "", "", assocCal, "", appointmentStr);

            }
            eventCursor.close();

        }

    }

    /**
     * Makes sure the list exists, then appends the range's appointments and repeating
     * appointments; entries already in the list are kept.
     */
    public void refresh(String aStart, String aEnd) {
        ensureEntries();
        loadEverything(aStart, aEnd);
    }

}
