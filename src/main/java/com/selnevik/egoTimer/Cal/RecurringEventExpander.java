/*
 * Expands a repeating calendar event into dated occurrences, stores them and asks the reminder
 * manager to refresh. The constructor opens the database, copies its inputs and calls prepare,
 * which runs every step. prepare can reload the event's settings from the stored appointment.
 * parseRepeatSettings then picks at most one repeat mode and derives the end date, step size and
 * day offset. computeDates parses the start and end into calendars, and generateOccurrences steps
 * currentDate forward with advanceDate, collecting Occurrence objects. saveInTransaction writes
 * them and notifyEventChanged follows. All state lives in fields shared by these steps, so the
 * call order inside prepare is required.
 */
package com.selnevik.egoTimer.Cal;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.ReminderManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecurringEventExpander {

    /**
     * Opened in the constructor and used for every read, write and transaction call afterwards.
     */
    EgoTimerDatabase db;
    ReminderManager reminder;


    /**
     * Set by prepare; only when true are settings parsed, occurrences generated and saved, and the
     * reminder notified.
     */
    boolean isNewEvent;
    /**
     * True when the start value is ten characters long (yyyy-MM-dd); it selects the date-only
     * format everywhere and skips the GMT conversion of occurrence strings.
     */
    boolean isDateOnly;

    String eventId;
    String startDate; /*      yyyy-MM-dd     or yyyy-MM-dd HH:mm:ss       */
    String endDate;
    String category;

    String repeatTitle;

    String nowString;

    /**
     * Multiplier for each monthly or every-N-days step; the weekly and weekday rules do not use
     * it.
     */
    int interval = 1;

    /**
     * Day offset from the event start to its end, added to each occurrence's date to build its
     * end; 0 when daysFromDate returns -1.
     */
    int dayDifference;

    /**
     * Parsed from repeatXdays, falling back to 7. The values 7, 30 and 365 select week, month and
     * year steps; any other value is a plain day count.
     */
    int repeatDays;
    /**
     * Hour and minute of the event end, which computeOccurrenceTime puts on every occurrence's
     * end.
     */
    int occurrenceHour;
    int occurrenceMinute;

    /**
     * parseRepeatSettings sets at most one of these four, and advanceDate branches on them.
     */
    boolean isMonthly = false;
    boolean isEveryNDays = false;
    boolean isWeekly = false;
    boolean isWeekdays = false;

    String repeatXdays;
    String repeatsMonday;
    String repeatsTuesday;
    String repeatsWednesday;
    String repeatsThursday;
    String repeatsFriday;
    String repeatsSaturday;
    String repeatsSunday;

    /**
     * Repeat end as a string in the event's date format; computeDates parses it into
     * repeatEndDate.
     */
    String repeatEndDateStr;
    String startDateTime;
    String endDateTime;

    /**
     * When true, each generation loop stops after about maxLoops passes, whatever the end date or
     * count.
     */
    boolean limitLoops;

    String repeatEndInput;
    String repeatCountStr;
    String title;
    String intervalStr;

    String color;
    String colorFg;

    /**
     * True only when no repeat end date was given and a count string is present; the count then
     * bounds generation instead of the end date.
     */
    boolean hasRepeatCount = false;

    /**
     * Walking cursor that advanceDate moves in place; occurrenceTime is a per-occurrence copy
     * holding the end.
     */
    Calendar currentDate;
    Calendar repeatEndDate;
    Calendar occurrenceTime;

    // currentDate
    int currentYear;
    /**
     * Refreshed after each advance so the loop can compare against endYear and endDayOfYear.
     */
    int currentDayOfYear;

    // repeatEndDate
    int endYear;
    int endDayOfYear;

    /**
     * Dates to skip, compared on their yyyy-MM-dd part only; may be null.
     */
    List<String> excludedDates;
    List<Occurrence> occurrences;

    /**
     * State for keepDayOfMonth: the day of month captured on its first call, and whether that day
     * was the month's last.
     */
    int savedDayOfMonth = 0;
    boolean dayOfMonthSaved = false;
    boolean isLastDayOfMonth = false;

    /**
     * Pass limit applied by both generation loops when limitLoops is true.
     */
    private static int maxLoops = 30;

    /**
     * When true, all occurrences are written inside one database transaction.
     */
    boolean useTransaction = false;

    /**
     * All work happens here: after the inputs are copied, prepare parses, generates, saves and
     * notifies, so creating an instance writes to the database.
     */
    public RecurringEventExpander(
            boolean newEvent,
            String eventId,
            Context context,
            String title,
            String startDate,
            String endDate,
            String category,
            String repeatXdays,
            String repeatsMonday,
            String repeatsTuesday,
            String repeatsWednesday,
            String repeatsThursday,
            String repeatsFriday,
            String repeatsSaturday,
            String repeatsSunday,
            String repeatEndDate,
            String repeatCount,
            String repeatInterval,
            String color,
            String color_fg,
            List<String> excludedDates,
            boolean useTransaction,
            boolean limitLoop
    ) {
        db = new EgoTimerDatabase(context);
        db.open();
        reminder = new ReminderManager(context);

        this.eventId = eventId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.useTransaction = useTransaction;

        this.category = category;
        // A null category becomes empty, so every stored occurrence gets a non-null category.
        if (this.category == null) {
            this.category = "";
        }

        // repeat settings
        this.repeatXdays = repeatXdays;
        this.repeatsMonday = repeatsMonday;
        this.repeatsTuesday = repeatsTuesday;
        this.repeatsWednesday = repeatsWednesday;
        this.repeatsThursday = repeatsThursday;
        this.repeatsFriday = repeatsFriday;
        this.repeatsSaturday = repeatsSaturday;
        this.repeatsSunday = repeatsSunday;
        this.limitLoops = limitLoop;
        this.repeatEndInput = repeatEndDate;
        this.repeatCountStr = repeatCount;
        this.title = title;
        this.intervalStr = repeatInterval;
        this.color = color;
        this.colorFg = color_fg;
        this.excludedDates = excludedDates;

        prepare(newEvent);
    }

    /**
     * Steps interval months while keeping the original day. It moves to day 1 first so that adding
     * months cannot roll over into the following month, then restores the saved day, clamped to
     * the new month's length. Example with interval 1: a saved 30 in a 31-day month gives 28 in a
     * 28-day month, then 30 again. A saved 31 that was the month's last day gives 30, then 31 in
     * the next 31-day month, because isLastDayOfMonth keeps it on the last day.
     */
    private Calendar keepDayOfMonth(Calendar calendar) {
        final int currentDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        // Only the first call records the day, so one short month does not shrink the day for
        // every later month.
        if (!dayOfMonthSaved) {
            savedDayOfMonth = currentDayOfMonth;
            dayOfMonthSaved = true;

            if (savedDayOfMonth == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                isLastDayOfMonth = true;
            } else {
                isLastDayOfMonth = false;
            }
        }

        if (!isLastDayOfMonth) {

            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, interval * 1);

            final int maxDayInNewMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            if (savedDayOfMonth <= maxDayInNewMonth) {
                calendar.set(Calendar.DAY_OF_MONTH, savedDayOfMonth);
            } else {
                calendar.set(Calendar.DAY_OF_MONTH, maxDayInNewMonth);
            }
        } else if (isLastDayOfMonth) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, interval * 1);

            final int maxDayInNewMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendar.set(Calendar.DAY_OF_MONTH, maxDayInNewMonth);
        }

        return calendar;
    }

    /**
     * Builds the occurrence end from the current date: same date, end hour and minute, then
     * dayDifference days forward. Example: with dayDifference 1 and an end time of 10:30, an
     * occurrence starting on the 17th ends on the 18th at 10:30.
     */
    private void computeOccurrenceTime() {
        this.occurrenceTime = (Calendar) currentDate.clone();
        occurrenceTime.set(Calendar.HOUR_OF_DAY, occurrenceHour);
        occurrenceTime.set(Calendar.MINUTE, occurrenceMinute);
        occurrenceTime.add(Calendar.DAY_OF_YEAR, dayDifference);
    }

    // Moves currentDate to the next selected weekday after dayOfWeek, wrapping into the next week
    private void applyWeekdayRule(int dayOfWeek) {
        // For each current day, later days of the same week are tried first, then days that wrap
        // into the next week. set(DAY_OF_WEEK) stays in the current week, so wrapped days first
        // add one week; the branches treat Sunday as the week's first day. Example: from Wednesday
        // with Monday and Friday selected, Friday of the same week is picked; from Friday, next
        // week's Monday. If no flag is true the date does not move.
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                if (repeatsMonday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (repeatsTuesday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (repeatsWednesday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (repeatsThursday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (repeatsFriday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (repeatsSaturday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (repeatsSunday.equalsIgnoreCase("true")) {
                    // With only Sunday selected, the next occurrence is one week later.
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                }
                break;
            case Calendar.MONDAY:
                if (repeatsTuesday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (repeatsWednesday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (repeatsThursday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (repeatsFriday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (repeatsSaturday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (repeatsSunday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (repeatsMonday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                }
                break;
            case Calendar.TUESDAY:
                if (repeatsWednesday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (repeatsThursday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (repeatsFriday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (repeatsSaturday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (repeatsSunday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (repeatsMonday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (repeatsTuesday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                }
                break;
            case Calendar.WEDNESDAY:
                if (repeatsThursday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (repeatsFriday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (repeatsSaturday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (repeatsSunday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (repeatsMonday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (repeatsTuesday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (repeatsWednesday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                }
                break;
            case Calendar.THURSDAY:
                if (repeatsFriday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (repeatsSaturday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (repeatsSunday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (repeatsMonday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (repeatsTuesday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (repeatsWednesday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (repeatsThursday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                }
                break;
            case Calendar.FRIDAY:
                if (repeatsSaturday.equalsIgnoreCase("true")) {
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                } else if (repeatsSunday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (repeatsMonday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (repeatsTuesday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (repeatsWednesday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (repeatsThursday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (repeatsFriday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                }
                break;
            case Calendar.SATURDAY:
                if (repeatsSunday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                } else if (repeatsMonday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                } else if (repeatsTuesday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                } else if (repeatsWednesday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                } else if (repeatsThursday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                } else if (repeatsFriday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                } else if (repeatsSaturday.equalsIgnoreCase("true")) {
                    currentDate.add(Calendar.WEEK_OF_YEAR, 1);
                    currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                }
                break;
        }
    }

    /**
     * Writes one occurrence row, using the fields filled in by generateOccurrences.
     */
    private void saveOccurrence(Occurrence occurrence) {
        db.addRepeatingInstance(
                occurrence.eventId,
                occurrence.start,
                occurrence.end,
                occurrence.category,
                occurrence.title,
                occurrence.color,
                occurrence.colorFg,
                occurrence.createdAt
        );
    }

    /**
     * Fills occurrences up to the repeat end date, or up to the repeat count, stepping with
     * advanceDate and formatting start and end with dateFormat. Nothing is written to the database
     * here.
     */
    private void generateOccurrences(String dateFormat) {
        if (!hasRepeatCount) {
            int counter = 0;
            // Bounded by the end year, a hard cap of 1000 passes, and the end-day check below.
            while (currentYear <= endYear && counter < 1000) {
                // Stops once the date passes the end day in the end year, so the end day itself is
                // still included. With limitLoops the break comes at counter 31, giving at most 30
                // occurrences, since pass 0 adds none.
                if ((currentYear >= endYear && currentDayOfYear > endDayOfYear)
                        || limitLoops && counter > maxLoops) {
                    break;
                }

                // Pass 0 is the start date itself and only serves as the base for stepping.
                if (counter != 0) {
                    // Dates before today are dropped, but they still use up passes of the counter.
                    if (CommonUtils.isDateOnOrAfterToday(
                            currentDate.get(Calendar.YEAR),
                            currentDate.get(Calendar.MONTH),
                            currentDate.get(Calendar.DAY_OF_MONTH),
                            false)) {
                        computeOccurrenceTime();
                        String start = CommonUtils.formatCalendar(currentDate, dateFormat);
                        String end = CommonUtils.formatCalendar(occurrenceTime, dateFormat);

                        // Timed values go through formatDateInGmt; date-only values are kept as
                        // formatted.
                        if (!isDateOnly) {
                            start = CommonUtils.formatDateInGmt(start, dateFormat);
                            end = CommonUtils.formatDateInGmt(end, dateFormat);
                        }

                        if (!isExcluded(start)) {
                            if (title != null && start != null) {

                                Occurrence occurrence = new Occurrence();
                                occurrence.eventId = eventId;
                                occurrence.start = start;
                                occurrence.end = end;
                                occurrence.category = category;
                                occurrence.title = title;
                                occurrence.color = color;
                                occurrence.colorFg = colorFg;
                                occurrence.createdAt = nowString;

                                occurrences.add(occurrence);
                            }
                        }
                    }
                }
                counter++;

                advanceDate();

                currentYear = currentDate.get(Calendar.YEAR);
                currentDayOfYear = currentDate.get(Calendar.DAY_OF_YEAR);
            }
        } else {
            // Falls back to 10 when the count string cannot be parsed.
            int count = 10;
            try {
                count = Integer.parseInt(repeatCountStr);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            int loopCounter = 0;
            // The start itself counts as the first occurrence, so one fewer is generated. Example:
            // a count of 5 gives 4 passes, each advancing before it builds, and the pass where
            // loopCounter reaches 4 is marked last.
            count--;
            while (loopCounter < count && loopCounter < 1000) {
                // Breaks once loopCounter exceeds 30, so this branch produces at most 31
                // occurrences when limiting.
                if (limitLoops && loopCounter > maxLoops) {
                    break;
                }
                loopCounter++;
                advanceDate();

                computeOccurrenceTime();

                String start = CommonUtils.formatCalendar(currentDate, dateFormat);
                String end = CommonUtils.formatCalendar(occurrenceTime, dateFormat);
                if (!isDateOnly) {
                    start = CommonUtils.formatDateInGmt(start, dateFormat);
                    end = CommonUtils.formatDateInGmt(end, dateFormat);
                }

                // An excluded date still uses up one of the count, so fewer rows than the count
                // can be written. Unlike the end-date branch, dates before today are kept.
                if (!isExcluded(start)) {
                    Occurrence occurrence = new Occurrence();
                    occurrence.eventId = eventId;
                    occurrence.start = start;
                    occurrence.end = end;
                    occurrence.category = category;
                    occurrence.title = title;
                    occurrence.color = color;
                    occurrence.colorFg = colorFg;
                    occurrence.createdAt = nowString;
                    occurrences.add(occurrence);
                    // Marks the last loop pass; saveOccurrences writes that start as the
                    // repeat end date. If that date is excluded, nothing is marked.
                    if (loopCounter == count) {
                        occurrence.isLast = true;
                    }
                }
            }
        }
    }

    /**
     * Runs the whole pipeline. A true argument reloads the stored appointment and continues only
     * if its row was found; a false argument continues with the constructor values. nowString is
     * taken once, so every occurrence gets the same creation time.
     */
    private void prepare(boolean newEvent) {
        this.occurrences = new ArrayList<Occurrence>();
        this.nowString = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        isNewEvent = false;
        if (newEvent) {
            loadFromCursor();
        } else {
            isNewEvent = true;
        }
        if (isNewEvent) {

            parseRepeatSettings();
            // With no mode set, no dates are computed, but the empty list is still saved and the
            // reminder still notified.
            if (isMonthly
                    || isEveryNDays
                    || isWeekly
                    || isWeekdays) {
                computeDates();
            }

            saveInTransaction();

            notifyEventChanged();
        }
    }

    /**
     * endTransaction sits in finally, so the transaction is closed even when saving throws. A
     * SQLException is printed and not rethrown, so the caller does not see the failure.
     */
    private void saveInTransaction() {
        if (useTransaction) {
            try {
                db.beginDatabaseTransaction();
                saveOccurrences();

                db.commitTransaction();
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } else {
            saveOccurrences();
        }
    }

    /**
     * Compares the yyyy-MM-dd part of start against each non-null excluded entry, converting both
     * from the full timestamp format. A null list excludes nothing.
     */
    private boolean isExcluded(String start) {
        boolean isExcluded = false;
        if (excludedDates != null) {
            for (String ex : excludedDates) {
                if (ex != null) {
                    ex = CommonUtils.convertDateFormat(ex, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                    String startDay = CommonUtils.convertDateFormat(start, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
                    if (ex.equals(startDay)) {
                        isExcluded = true;
                        break;
                    }
                }
            }
        }
        return isExcluded;
    }

    /**
     * Replaces title, start, end, repeat flags, colors, count and interval with the stored
     * appointment's values. Category, excluded dates and the repeat end input keep their
     * constructor values. isNewEvent becomes true only if the query returned rows, and the cursor
     * is closed either way.
     */
    private void loadFromCursor() {
        Cursor c = db.getAppointment(eventId);
        if (c != null) {
            if (c.getCount() > 0) {

                isNewEvent = true;

                title = c.getString(c.getColumnIndex("title"));

                // A 10-character value is taken to be date-only, yyyy-MM-dd.
                startDate = c.getString(c.getColumnIndex("dateGT"));
                if (startDate.length() == 10) {
                    isDateOnly = true;
                }


                endDate = c.getString(c.getColumnIndex("enddate"));

                repeatXdays = c.getString(c.getColumnIndex("repeatXdays"));
                repeatsMonday = c.getString(c.getColumnIndex("isRoutineMo"));
                repeatsTuesday = c.getString(c.getColumnIndex("isRoutineTu"));
                repeatsWednesday = c.getString(c.getColumnIndex("isRoutineWe"));
                repeatsThursday = c.getString(c.getColumnIndex("isRoutineTh"));
                repeatsFriday = c.getString(c.getColumnIndex("isRoutineFr"));
                repeatsSaturday = c.getString(c.getColumnIndex("isRoutineSa"));
                repeatsSunday = c.getString(c.getColumnIndex("isRoutineSu"));
                color = c.getString(c.getColumnIndex("color"));
                colorFg = c.getString(c.getColumnIndex("color_fg"));
                repeatEndDateStr = c.getString(c.getColumnIndex("repeats_enddate"));
                repeatCountStr = c.getString(c.getColumnIndex("repeats_count"));
                intervalStr = c.getString(c.getColumnIndex("interval"));
            }
            c.close();
        }
    }

    /**
     * Moves currentDate one step in the active mode. Monthly adds interval months through
     * addMonthsClamped, then moves to a selected weekday in that week. Every-N-days uses weeks,
     * keepDayOfMonth or years for 7, 30 and 365; otherwise it adds repeatDays times interval days,
     * so 3 with interval 2 steps 6 days. Weekly and weekday modes move to the next selected day.
     */
    private void advanceDate() {
        if (isMonthly) {
            CommonUtils.addMonthsClamped(currentDate, interval * 1);
            alignToRepeatDay();
        } else if (isEveryNDays) {
            if (repeatDays == 7) {
                currentDate.add(Calendar.WEEK_OF_YEAR, interval * 1);
            } else if (repeatDays == 30) {
                // keepDayOfMonth changes the Calendar it is given and returns that same object.
                currentDate = keepDayOfMonth(currentDate);
            } else if (repeatDays == 365) {
                currentDate.add(Calendar.YEAR, interval * 1);
            } else {
                currentDate.add(Calendar.DAY_OF_YEAR, repeatDays * interval);
            }
        } else if (isWeekdays || isWeekly) {
            applyWeekdayRule(currentDate.get(Calendar.DAY_OF_WEEK));
        }
    }

    /**
     * Parses the start and the repeat end into calendars and reads the end hour and minute, then
     * generates. It needs parseRepeatSettings to have filled startDateTime, endDateTime and
     * repeatEndDateStr first.
     */
    private void computeDates() {

        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        String endDateFormat = "yyyy-MM-dd";
        // currentDate, repeatEndDate, occurenceTime
        if (isDateOnly) DATE_FORMAT = "yyyy-MM-dd";
        currentDate = CommonUtils.parseCalendar(startDateTime, DATE_FORMAT, false);

        currentYear = currentDate.get(Calendar.YEAR);
        currentDayOfYear = currentDate.get(Calendar.DAY_OF_YEAR);

        // The end string picks its own format by length, separately from whether the start is
        // date-only.
        if (repeatEndDateStr.length() != 10) endDateFormat = "yyyy-MM-dd HH:mm:ss";
        // With a repeat count, repeatEndDate, endYear and endDayOfYear stay unset; the count
        // branch does not read them.
        if (!hasRepeatCount) {
            repeatEndDate = CommonUtils.parseCalendar(repeatEndDateStr, endDateFormat, false);
            endYear = repeatEndDate.get(Calendar.YEAR);
            endDayOfYear = repeatEndDate.get(Calendar.DAY_OF_YEAR);
        }
        // Only the hour and minute of the end are kept; the date offset comes from dayDifference.
        occurrenceTime = CommonUtils.parseCalendar(endDateTime, DATE_FORMAT, false);
        occurrenceHour = occurrenceTime.get(Calendar.HOUR_OF_DAY);
        occurrenceMinute = occurrenceTime.get(Calendar.MINUTE);
        generateOccurrences(DATE_FORMAT);
    }

    /**
     * True when any weekday flag equals "true", ignoring case.
     */
    private boolean hasRepeatDays() {
        return repeatsMonday.equalsIgnoreCase("true")
                || repeatsTuesday.equalsIgnoreCase("true")
                || repeatsWednesday.equalsIgnoreCase("true")
                || repeatsThursday.equalsIgnoreCase("true")
                || repeatsFriday.equalsIgnoreCase("true")
                || repeatsSaturday.equalsIgnoreCase("true")
                || repeatsSunday.equalsIgnoreCase("true");
    }

    /**
     * Writes every collected occurrence. For the one the count branch marked last, it also stores
     * that occurrence's start as the event's repeat end date.
     */
    private void saveOccurrences() {
        for (Occurrence o : occurrences) {
            saveOccurrence(o);
            if (o.isLast) {
                db.updateRepeatsEndDate(o.eventId, o.start);
            }
        }
    }

    /**
     * Derives the date format, repeat end, step size, interval, start and end strings and day
     * offset, then chooses the mode. "30" with days selected is monthly and "7" with days selected
     * is weekly. An empty value is weekdays if any day is selected, otherwise no mode. Every other
     * value, including "30" or "7" with no days selected, is every N days.
     */
    private void parseRepeatSettings() {
        Calendar calendar = Calendar.getInstance();
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        if (startDate.length() == 10) isDateOnly = true;
        if (isDateOnly) DATE_FORMAT = "yyyy-MM-dd";
        // A given end date is converted into the event's format. Without one, the end is one year
        // after now, and only in that case can a repeat count apply.
        if (this.repeatEndInput != null && this.repeatEndInput.length() != 0) {
            repeatEndDateStr = CommonUtils.formatDateFromUtc(this.repeatEndInput, DATE_FORMAT);
        } else {
            // no end date given: use one year from now, pushed forward past today
            calendar.add(Calendar.YEAR, 1);
            int counter = 0;
            while (calendar.before(Calendar.getInstance()) && counter < 10) {
                calendar.add(Calendar.YEAR, 1);
                counter++;
            }
            repeatEndDateStr = CommonUtils.formatCalendar(calendar, DATE_FORMAT);

            if (this.repeatCountStr != null && this.repeatCountStr.length() > 0) hasRepeatCount = true;
        }

        // A non-numeric repeat value falls back to a 7-day step.
        try {
            repeatDays = Integer.parseInt(repeatXdays);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            repeatDays = 7;
        }

        interval = 1;
        // An empty or non-numeric interval leaves the multiplier at 1.
        if (intervalStr.length() != 0) {
            try {
                interval = Integer.parseInt(intervalStr);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        // Date-only values are used as given; timed values pass through formatDateFromUtc.
        if (isDateOnly) {
            startDateTime = startDate;
            endDateTime = endDate;
        } else {
            startDateTime = CommonUtils.formatDateFromUtc(startDate, DATE_FORMAT);
            endDateTime = CommonUtils.formatDateFromUtc(endDate, DATE_FORMAT);
        }

        dayDifference = CommonUtils.daysFromDate(startDateTime, endDateTime, DATE_FORMAT);
        // A result of -1 from daysFromDate is treated as a same-day event.
        if (dayDifference == -1) dayDifference = 0;

        if (repeatXdays.equals("30")) {
            if (hasRepeatDays()) {
                isMonthly = true;
                return;
            }
        } else if (repeatXdays.length() > 0) {
            if (repeatXdays.equals("7")) {
                if (hasRepeatDays()) {
                    isWeekly = true;
                    return;
                }
            }
        } else {
            if (hasRepeatDays()) isWeekdays = true;
            return;
        }

        isEveryNDays = true;
    }

    /**
     * Moves currentDate to the first selected day, checked Monday through Sunday, within its
     * current week. Only the first true flag is used, so with Tuesday and Thursday selected every
     * monthly occurrence lands on Tuesday.
     */
    private void alignToRepeatDay() {
        if (repeatsMonday.equalsIgnoreCase("true")) {
            currentDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else if (repeatsTuesday.equalsIgnoreCase("true")) {
            currentDate.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        } else if (repeatsWednesday.equalsIgnoreCase("true")) {
            currentDate.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        } else if (repeatsThursday.equalsIgnoreCase("true")) {
            currentDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
        } else if (repeatsFriday.equalsIgnoreCase("true")) {
            currentDate.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        } else if (repeatsSaturday.equalsIgnoreCase("true")) {
            currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        } else if (repeatsSunday.equalsIgnoreCase("true")) {
            currentDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        }
    }

    /**
     * Asks the reminder manager to refresh this event's reminders; prepare calls it after the rows
     * are saved.
     */
    private void notifyEventChanged() {
        reminder.requestRepeatingUpdate(eventId);
    }

    /**
     * One generated instance holding the values that saveOccurrence writes. isLast marks the row
     * whose start becomes the event's repeat end date.
     */
    class Occurrence {
        String eventId;
        String start;
        String end;
        String category;
        String title;
        String color;
        String colorFg;
        String createdAt;

        boolean isLast = false;
    }


}
