/*
 * Converts the app's appointment fields (date strings, a repeat code, weekday flags and exclusion
 * dates) into Google Calendar Event objects and writes them with the Calendar client. Insert and
 * update share the same date handling: a ten-character start string makes an all-day event, and
 * any longer one makes a timed event. Both methods hand recurrence to buildRecurrenceLines, which
 * joins an RRULE line from buildRRule with an EXDATE line from buildExDates. Most helpers are
 * static; the instance methods read calendar selections and appointment links from the app
 * database.
 */
package com.selnevik.egoTimer.Sync;

import android.content.Context;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GoogleEventSync {

    public GoogleEventSync(Context mContext) {
    }

    /**
     * Subtracts the given number of years from the current moment in the default calendar, so 2
     * gives the same instant two years back and a negative value moves forward.
     */
    public static long getMillisYearsAgo(int years) {
        Calendar oCalendar = Calendar.getInstance();
        oCalendar.add(Calendar.YEAR, years * -1);
        return oCalendar.getTimeInMillis();
    }

    /**
     * Builds an unsaved Event whose start, end, reminders and recurrence follow the same rules
     * updateEvent applies to an existing event; insertEvent is its caller here.
     */
    public static Event buildCalendarEvent(String id, String title,
            String description, String startDate, String endDate, String repeatInterval, String repeatEndDate, String pInterval,
             String pCount,
             String pMon,
             String pTue,
             String pWed,
             String pThu,
             String pFri,
             String pSat,
             String pSun,
             String exDates
    ) {

        Event calendarEvent = new Event();

        calendarEvent.setSummary(title);
        calendarEvent.setDescription(description);
                                                                        // Defaults to current date if parsing fails
        Date startDateParsed = new Date();
        String startDateString = startDate;
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        // A ten-character value such as "yyyy-MM-dd" selects the date-only pattern, and the same
        // formatter is then reused for the end string.
        if(startDate.length() == 10) {
            dateFormat = "yyyy-MM-dd";
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);

        try {
            startDateParsed = dateFormatter.parse(startDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
                                                                        // Defaults to current date if parsing fails
        Date endDateParsed = new Date();
        String endDateString = endDate;
        try {
            endDateParsed = dateFormatter.parse(endDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

    String hasTimeZone = "Europe/London";

    EventDateTime start = new EventDateTime();
    DateTime start_ = new DateTime(startDateParsed, TimeZone.getTimeZone("UTC"));
    // All-day events take the raw date string as a date-only value, while timed events take the
    // parsed instant; the parsed start is built either way but used only in the timed case.
    if(startDate.length() == 10) {
      start.setDate(new DateTime(startDate));
    } else {
      start.setDateTime(start_);
    }
    start.setTimeZone(hasTimeZone);
    calendarEvent.setStart(start);

   EventDateTime end = new EventDateTime();
    DateTime end_ = new DateTime(endDateParsed, TimeZone.getTimeZone("UTC"));
    // The end follows the start's format decision, so an all-day start also makes the end
    // date-only, whatever the end string's length.
    if(startDate.length() == 10) {
      end.setDate(new DateTime(endDate));
    } else {
      end.setDateTime(end_);
    }
    end.setTimeZone(hasTimeZone);
    calendarEvent.setEnd(end);

        // Attaches an empty Reminders object to the new event.
        Event.Reminders rem = new Event.Reminders();
        rem.clear();
        calendarEvent.setReminders(rem);
        // An empty repeat code leaves the event without recurrence; otherwise it gets two lines,
        // an RRULE and an EXDATE line.
        if(repeatInterval.length() > 0) {
            List<String> rrule = buildRecurrenceLines(repeatInterval, repeatEndDate, pInterval, pCount, pMon, pTue, pWed, pThu, pFri, pSat, pSun, exDates);
           calendarEvent.setRecurrence (rrule);
        }

      return calendarEvent;
    }

    /**
     * Timed starts are formatted in UTC as "yyyy-MM-dd HH:mm:ss"; when there is no date-time, the
     * all-day date is printed, which the client library renders as "yyyy-MM-dd".
     */
    public static String getEventStart(Event event) {
        String res = "";

        DateTime s = event.getStart().getDateTime();
        if(!isNullDateTime(s)) {
            res = CommonUtils.formatMillisUtc( s .getValue(), "yyyy-MM-dd HH:mm:ss");
        } else {
        res = event.getStart().getDate().toString();
        }

        return res;

    }


    /**
     * With lclWinTime false the end date-time is formatted in UTC; with it true the all-day end
     * date is read and moved back one day.
     */
    public static String getEventDate(Event event, boolean lclWinTime) {
        String res = "";

        DateTime e = event.getEnd().getDateTime();
        if(!lclWinTime) {
            res = CommonUtils.formatMillisUtc(e.getValue(), "yyyy-MM-dd HH:mm:ss");
        } else {
            DateTime googleDateTime = event.getEnd().getDate();
            String val = googleDateTime.toString();

           Calendar calMend = CommonUtils.parseCalendar(val, "yyyy-MM-dd", false);
           // Moving back one day turns the all-day end, which Google stores as the day after the
           // event, into its last day, so an end on the 11th becomes the 10th.
           calMend.add(Calendar.DAY_OF_YEAR, -1);
           res =  CommonUtils.formatCalendar(calMend, "yyyy-MM-dd" );
        }


        return res;


    }


    /**
     * Builds one recurrence rule from the app's repeat code, where "1", "7", "30" and "365" mean
     * daily, weekly, monthly and yearly and other codes are day counts. For example, code "7",
     * interval "2", count "10", Monday and Wednesday, with hasRRule, gives
     * "RRULE:FREQ=WEEKLY;INTERVAL=2;COUNT=10;BYDAY=MO,WE".
     */
    public static String buildRRule(String intervalCode, String rendDate, String pInterval, String pCount, String pMon, String pTue, String pWed, String pThu, String pFri, String pSat, String pSun, boolean hasRRule, boolean hasEndDate, String fallbackDays, boolean wildCard) {




            // The wildCard path ignores every argument except the code, which it maps to a month
            // step of 1, 2, 3, 6 or 12 before delegating.
            if(wildCard) {

                int mOutInterval = 1;

                if(intervalCode.equals("60")) mOutInterval = 2;
                if(intervalCode.equals("90")) mOutInterval = 3;
                if(intervalCode.equals("180")) mOutInterval = 6;
                if(intervalCode.equals("365")) mOutInterval = 12;



                return EditAppointment.buildLastDayOfMonthRule(mOutInterval);

            } else {
                StringBuffer buf = new StringBuffer("");


                if (hasRRule) buf.append("RRULE:");
                // For these four codes the frequency alone carries the unit, so the interval
                // argument is copied as given.
                if (intervalCode.equals("7")) {
                    buf.append("FREQ=WEEKLY;");
                    appendInterval(buf, pInterval);
                } else if (intervalCode.equals("1")) {
                    buf.append("FREQ=DAILY;");
                    appendInterval(buf, pInterval);
                } else if (intervalCode.equals("30")) {
                    buf.append("FREQ=MONTHLY;");
                    appendInterval(buf, pInterval);
                } else if (intervalCode.equals("365")) {
                    buf.append("FREQ=YEARLY;");
                    appendInterval(buf, pInterval);
                } else {
                    // An empty code adds no FREQ part at all. With no interval or an interval of
                    // "1", 60, 90 and 180 become 2, 3 and 6 months.
                    if (intervalCode.length() > 0) {
                        if (pInterval.length() == 0 || pInterval.equals("1")) {
                            if (intervalCode.equals("90")) {
                                buf.append("FREQ=MONTHLY;INTERVAL=3;");
                            } else if (intervalCode.equals("60")) {
                                buf.append("FREQ=MONTHLY;INTERVAL=2;");
                            } else if (intervalCode.equals("180")) {
                                buf.append("FREQ=MONTHLY;INTERVAL=6;");
                            } else {
                                // Any other code is treated as a day count, so "14" gives
                                // FREQ=DAILY;INTERVAL=14;.
                                buf.append("FREQ=DAILY;INTERVAL=");
                                buf.append(intervalCode);
                                buf.append(";");
                            }
                        } else {
                            // An explicit interval multiplies the step, so 60 with 2 gives
                            // FREQ=MONTHLY;INTERVAL=4; and 14 with 2 gives FREQ=DAILY;INTERVAL=28;.
                            int steps = CommonUtils.parseInt(intervalCode) * CommonUtils.parseInt(pInterval);
                            if (intervalCode.equals("60") || intervalCode.equals("90") || intervalCode.equals("180")) {
                                buf.append("FREQ=MONTHLY;INTERVAL=" + steps / 30 + ";");
                            } else {
                                buf.append("FREQ=DAILY;INTERVAL=" + steps + ";");
                            }
                        }
                    }
                }

                // UNTIL wins over COUNT: a count is used only when there is no end date or
                // hasEndDate is false, so the two never appear together.
                if (rendDate.length() > 0 && hasEndDate) {
                    buf.append("UNTIL=");
                    String rRuleOut = CommonUtils.toCompactUtcDate(rendDate);

                    buf.append(rRuleOut);
                    buf.append(";");
                } else if (pCount.length() > 0) {

                    buf.append("COUNT=");
                    buf.append(pCount);
                    buf.append(";");
                }

                // Flags are matched case-insensitively against "true" and emitted in
                // Monday-to-Sunday order, whatever order the caller thinks in.
                java.util.List<String> days = new java.util.ArrayList<String>();

                if (pMon.equalsIgnoreCase("true")) days.add("MO");
                if (pTue.equalsIgnoreCase("true")) days.add("TU");
                if (pWed.equalsIgnoreCase("true")) days.add("WE");
                if (pThu.equalsIgnoreCase("true")) days.add("TH");
                if (pFri.equalsIgnoreCase("true")) days.add("FR");
                if (pSat.equalsIgnoreCase("true")) days.add("SA");
                if (pSun.equalsIgnoreCase("true")) days.add("SU");
                int daysCount = days.size();
                if (daysCount > 0) {


                    buf.append("BYDAY=");
                    for (int i = 0; i < daysCount; i++) {
                        buf.append(days.get(i));
                        if (i + 1 < daysCount) {
                            buf.append(",");
                        }
                    }
                    buf.append(";");
                } else {
                    // The fallback text is appended only when no weekday flag is set, and it is
                    // copied as given, with no separator added.
                    if (fallbackDays != null && fallbackDays.length() > 0) {
                        buf.append(fallbackDays);
                    }
                }


                String rule = buf.toString();
                // The regular expression strips one trailing semicolon, since every part above
                // ends with one.
                rule = rule.replaceAll(";$", "");

                return rule;
            }

    }

    /**
     * Converts each non-empty comma-separated entry with toCompactUtcDate and joins them with
     * commas, prefixed by "EXDATE:" when keyExDate is true; an empty exDat yields an empty string
     * with no prefix.
     */
    public static String buildExDates(String exDat, boolean keyExDate) {


        List<String> exDatList = CommonUtils.splitCommaList(exDat, 19);
         StringBuffer buf = new StringBuffer();
            if (exDat != null &&  exDat.length() > 0) {
                if (keyExDate) buf.append("EXDATE:");

                for (String exDate : exDatList) {
                    if (exDate != null && exDate.length() > 0) {
                        String exDateFormatted = CommonUtils.toCompactUtcDate(exDate);

                        buf.append(exDateFormatted);
                        buf.append(",");
                    }
                }


            }

        String exDates = buf.toString();
        exDates = exDates.replaceAll(",$", "");

        return exDates;

    }

         /**
          * Always returns two entries, the RRULE line first and the EXDATE line second. The fixed
          * flags mean the rule always has its "RRULE:" prefix, prefers UNTIL over COUNT and never
          * uses the wildCard path.
          */
         public static List<String> buildRecurrenceLines(String intervalCode, String rendDate, String pInterval, String pCount, String pMon, String pTue, String pWed, String pThu, String pFri, String pSat, String pSun, String exdateForLocalDB) {

        List<String> recurrences = new ArrayList<String>();

		 String rRule = buildRRule(intervalCode, rendDate, pInterval, pCount, pMon, pTue, pWed, pThu, pFri, pSat, pSun, true, true, "", false);
		 recurrences.add(rRule);
         recurrences.add(buildExDates(exdateForLocalDB, true));
            return recurrences;
        }


    /**
     * An empty interval adds nothing, which leaves the rule at the RFC 5545 default interval of 1.
     */
    private static void appendInterval(StringBuffer buf, String pInterval) {
        if (pInterval.length() > 0) {

            buf.append("INTERVAL=");
            buf.append(pInterval);
            buf.append(";");
        }

    }

    public static boolean isNullDateTime(DateTime d) {
        if(d == null) return true;

        return false;
    }

    /**
     * A null or empty calendar id falls back to "primary". Any exception from the request is
     * printed and reported as false.
     */
    public static boolean deleteEvent(com.google.api.services.calendar.Calendar client, String gId, String mApptCalendarId) {

        String mResCalendarID = mApptCalendarId;
        if(mApptCalendarId == null || mApptCalendarId.length() == 0) mResCalendarID = "primary";


        // Delete event from calendar

        try {
            client.events().delete(mResCalendarID, gId).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


	/**
	 * Updates an existing event in place and returns true only when both the fetch and the update
	 * succeed.
	 */
	public static boolean updateEvent(com.google.api.services.calendar.Calendar client, String title, String description,
                                         String startDate, String endDate, String gId, String repeatInterval, String calendarId, String repeatEndDate, String pInterval,
                                         String pCount,
                                         String pMon,
                                         String pTue,
                                         String pWed,
                                         String pThu,
                                         String pFri,
                                         String pSat,
                                         String pSun,
                                         String exDates
                                         ) {


		String mResCalendarID = calendarId;
		if(calendarId == null || calendarId.length() == 0) mResCalendarID = "primary";

        Event patchedEvent = null;
        try {
            // The stored event is fetched first so that fields not set below, such as reminders
            // and attendees, go back unchanged in the full update.
            patchedEvent = client.events().get(mResCalendarID, gId).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(patchedEvent != null) {

            patchedEvent.setSummary(title);
            patchedEvent.setDescription(description);


            // Defaults to current date if parsing fails
            Date outDateParsed = new Date();
            String outDateString = startDate;
            String dateFormat = "yyyy-MM-dd HH:mm:ss";
            if(startDate.length() == 10) {
                dateFormat = "yyyy-MM-dd";
            }

            SimpleDateFormat outDateformatter = new SimpleDateFormat(dateFormat);

            try {
                outDateParsed = outDateformatter.parse(outDateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Defaults to current date if parsing fails
            Date endDateParsed = new Date();
            String endDateString = endDate;
            try {
                endDateParsed = outDateformatter.parse(endDateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String hasTimeZone = "Europe/London";

            EventDateTime start = new EventDateTime();
            DateTime start_ = new DateTime(outDateParsed, TimeZone.getTimeZone("UTC"));
            if(startDate.length() == 10) {
                start.setDate(new DateTime(startDate));
            } else {
                start.setDateTime(start_);

            }

            start.setTimeZone(hasTimeZone);
            patchedEvent.setStart(start);

            EventDateTime end = new EventDateTime();
            DateTime end_ = new DateTime(endDateParsed, TimeZone.getTimeZone("UTC"));
            if(startDate.length() == 10) {
                end.setDate(new DateTime(endDate));
            } else {
            end.setDateTime(end_);

            }

            end.setTimeZone(hasTimeZone);
            patchedEvent.setEnd(end);

            // An empty repeat code leaves the fetched event's existing recurrence as it was
            // instead of clearing it.
            if(repeatInterval.length() > 0) {
                List<String> rrule = buildRecurrenceLines(repeatInterval, repeatEndDate, pInterval, pCount, pMon, pTue, pWed, pThu, pFri, pSat, pSun, exDates);
                patchedEvent.setRecurrence(rrule);
            }

            // Update the event
            Event updatedEvent = null;
                try {
                    // Sends the whole modified event; a failure is printed and falls through to
                    // return false.
                    updatedEvent = client.events().update(mResCalendarID, gId, patchedEvent).execute();
                    System.out.println(updatedEvent.getUpdated());
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

		return false;

	}

    /**
     * This and the next three checks are case-sensitive substring searches anywhere in the joined
     * recurrence text, not checks of a line's property name.
     */
    public static boolean hasExdate(String linJoin) {
        String mCmp = "EXDATE";
        int s = linJoin.indexOf(mCmp);
        return s != -1;
    }

    public static boolean hasExrule(String linJoin) {
        String mCmp = "EXRULE";
        int s = linJoin.indexOf(mCmp);
        return s != -1;
    }

    public static boolean hasRdate(String linJoin) {
        String mCmp = "RDATE";
        int s = linJoin.indexOf(mCmp);
        return s != -1;
    }

    public static boolean hasRrule(String linJoin) {
        String mCmp = "RRULE";
        int s = linJoin.indexOf(mCmp);
        return s != -1;
    }


    /**
     * Walks the account's calendar cursor from its current position to the end, keeping the
     * googleID of each row whose status is exactly "selected".
     */
    public List<String> getSelectedCalendarIds(com.selnevik.egoTimer.EgoTimerDatabase db, String accountName) {

        List<String> allCalendars = new ArrayList<String>();
        android.database.Cursor calendarCursor = db.getGoogleCalendarsForAccount(accountName);
        while(!calendarCursor.isAfterLast()) {
            String CAL_ID_FIELD = "googleID";
            String calendarID = calendarCursor.getString(calendarCursor.getColumnIndex(CAL_ID_FIELD));
            String stat = calendarCursor.getString(calendarCursor.getColumnIndex("status"));
            String STATUS_SELECTED = "selected";
            if(stat.equals(STATUS_SELECTED)) allCalendars.add(calendarID);
            calendarCursor.moveToNext();
        }

        // With no selected calendar the sync still has one target, the primary calendar.
        if(allCalendars.size() == 0) {
            allCalendars.add("primary");
        }

        calendarCursor.close();


return allCalendars;
    }

    /**
     * Builds the event, inserts it into the given calendar or "primary", and on success links the
     * new Google id back to the appointment row.
     */
    public boolean insertEvent(com.google.api.services.calendar.Calendar client, com.selnevik.egoTimer.EgoTimerDatabase database, String mPrGoogleID, String title,
                               String description, String startDate, String endDate, String repeatInterval, String mResCalendarID, String repeatEndDate, String PINTERVAL,
                               String PCOUNT,
                               String PMON,
                               String PTUE,
                               String PWED,
                               String PTHU,
                               String PFRI,
                               String PSAT,
                               String PSUN,
                               String exDates) {


        String mCalendarID = mResCalendarID;
        if(mResCalendarID == null || mResCalendarID.length() == 0) mCalendarID = "primary";


        Event createdEvent = null;

        Event newEvent = buildCalendarEvent(mPrGoogleID, title, description, startDate, endDate, repeatInterval, repeatEndDate, PINTERVAL, PCOUNT, PMON, PTUE, PWED, PTHU, PFRI, PSAT, PSUN, exDates);

        try {
            // Only IOException is caught here, so it yields false, while other exceptions reach
            // the caller.
            createdEvent = client.events().insert(mCalendarID, newEvent).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(createdEvent != null) {
                String eventId = createdEvent.getId();
                // The calendar id actually used is stored, so an empty one is saved as "primary".
                database.updateAppointmentGoogleLink(mPrGoogleID, eventId, mCalendarID);
            return true;
        } else {
            return false;
        }
    }

}
