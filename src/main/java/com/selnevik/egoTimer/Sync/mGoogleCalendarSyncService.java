/*
 * Keeps the local appointment database and the user's Google calendars in step, as a
 * JobIntentService that does its work on a background thread. onHandleWork reads parallel arrays
 * of account names and tokens from the intent and starts one sync thread, which runs runSync. For
 * each usable account, runSync builds a Calendar client and calls syncCalendars. That call pulls
 * changed and cancelled events per calendar into thirteen parallel lists, drops cancelled rows,
 * pushes local deletions, stores the pulled events, pushes local edits and new rows, then marks
 * calendars as synced. Accounts whose sync failed are retried one by one with a fresh token
 * obtained through AccountManager; the chain ends in updateLastSyncTime and completeSync, which
 * broadcast the state and release the thread.
 */
package com.selnevik.egoTimer.Sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.CalendarRequestInitializer;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal.RecurringEventExpander;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.ReminderManager;
import com.selnevik.egoTimer.Models.ModelConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Sync state lives in instance fields that runSync and syncCalendars reset for each account. The
 * methods below therefore share data through those fields, and must run in the order syncCalendars
 * calls them.
 */
public class mGoogleCalendarSyncService extends JobIntentService {

    public mGoogleCalendarSyncService() {
        new Handler();
    }

    EgoTimerDatabase database;

    /**
     * Identifies the one live sync thread: startSyncThread creates a thread only while this is
     * null, the thread's run body acts only if it is still this thread, and stopSyncThread clears
     * it.
     */
    private volatile Thread syncThread;

    AppController appController;

    AppPrefs preferences;

    ReminderManager syncNotifier;

    /**
     * Set once when the sync thread starts, in "yyyy-MM-dd HH:mm:ss" form, and written with every
     * appointment that insertAppointment adds during this run.
     */
    String syncStartTime;

    AccountManager accountManager;

    /**
     * Paired by index with accountNames, so runSync reads authTokens[i] for accountNames[i] and
     * needs this array to be at least as long.
     */
    String[] authTokens;

    /**
     * Filled from the "account_names" extra; runSync walks it in order, skipping empty names.
     */
    String[] accountNames;

    /**
     * Position in failedAccounts of the account being retried; static, so every instance of the
     * service shares it, and runSync resets it to 0 before a retry chain.
     */
    private static int accountIndex;

    /**
     * Each entry is a two-element list of account name then the token that failed;
     * recordFailedAccount keeps one entry per name.
     */
    List<List<String>> failedAccounts;

    /**
     * Set for each account in runSync and used as the account label in error reports, including
     * from the token callback.
     */
    String currentToken, currentAccount;

    /**
     * The event's last change (updated), else its creation. If neither is set, it uses now minus 30 days, which is 30
     * * 24 * 60 * 60 * 1000 = 2,592,000,000 ms.
     */
    private String eventStartTime(Event event) {
        DateTime start = event.getUpdated();
        if (start == null) {
            start = event.getCreated();
        }

        long millis = 0;

        // without a timestamp, fall back to 30 days ago
        if (start != null) {
            millis = start.getValue();
        } else {
            millis = Calendar.getInstance().getTimeInMillis();
            millis = millis - 30L * 24 * 60 * 60 * 1000;
        }

        // Formatted with the same "yyyy-MM-dd HH:mm:ss" pattern that isEventChanged uses when it
        // compares this value with the calendar's last sync.
        return CommonUtils.formatMillisUtc(millis, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Returns the starts of the instances whose status is "cancelled" and whose start is set. If the
     * request throws IOException, the list comes back empty rather than failing the caller.
     */
    private List<String> fetchCancelledEvents(String id, String account,
                                              String lastSync) {
        List<String> cancelledEvents = new ArrayList<String>();
        Events events = null;
        try {
            // The account argument carries the calendar id and id carries the event id, as
            // classifyEvents passes them, so this asks for the occurrences of one recurring event
            // in that calendar.
            com.google.api.services.calendar.Calendar.Events.Instances request = calendarClient
                    .events().instances(account, id);
            // Without showDeleted, cancelled occurrences would not appear in the result, and this
            // list would always be empty.
            request.setShowDeleted(true);
            // Only this one page of at most 50 occurrences is read; no page token is followed.
            request.setMaxResults(50);

            events = request.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (events != null) {
            List<Event> items = events.getItems();
            if (items != null) {
                for (Event event : items) {
                    String status = event.getStatus();

                    if ((event.getStart() != null)) {
                        // The value kept is the occurrence's start from getEventStart, not its id;
                        // processPendingEvents uses these starts as the appointment's excluded
                        // dates.
                        String googleID = GoogleEventSync.getEventStart(event);

                        if (status.equalsIgnoreCase("cancelled")) {
                            cancelledEvents.add(googleID);
                        }
                    }
                }
            }
        }
        return cancelledEvents;
    }

    // Events fetched from Google, kept as parallel lists
    List<String> calendarAccountNames;

    /**
     * Holds, per event, the recurrence line that hasRrule accepted, or null; processPendingEvents
     * parses it into repeat fields.
     */
    List<String> eventParams;

    /**
     * Receives the recurrence line that hasRdate accepted, or null.
     */
    List<String> recurrenceRules;

    /**
     * Receives the recurrence line that hasExrule accepted, or null.
     */
    List<String> reminderValues;

    /**
     * Google event ids of pulled events; the lookup key used in removeDeletedEvents and
     * processPendingEvents.
     */
    List<String> eventIds;

    List<String> eventSummaries;

    List<String> eventDescriptions;

    /**
     * True when the event's start has no time part, as computed in fetchEvents.
     */
    List<Boolean> allDayFlags;

    /**
     * Last-update (or creation) time from eventStartTime, compared with a local row's date to
     * decide whether to overwrite it.
     */
    List<String> eventStarts;

    /**
     * The event's start value from getEventStart, stored as the appointment's start.
     */
    List<String> eventStartTimes;

    /**
     * The event's end from getEventDate, in date-only or full form according to the all-day flag.
     */
    List<String> eventEnds;

    /**
     * Ids of events that Google reports as cancelled for the calendar being fetched; recreated per
     * calendar in syncCalendars and read by deleteCancelledAppointments right after.
     */
    List<String> cancelledEventIds;

    /**
     * One transport is shared by every client that initCalendarClient builds.
     */
    private final HttpTransport httpTransport = new NetHttpTransport();

    /**
     * Created fresh in runSync and used for calendar lookups and for inserting new events in
     * processCalendarEvents.
     */
    GoogleEventSync eventSync;

    /**
     * Replaced with a credential carrying the current account's token before each
     * initCalendarClient call.
     */
    GoogleCredential credential;

    /**
     * Rebuilt for each account; every Google request in this class goes through it.
     */
    com.google.api.services.calendar.Calendar calendarClient;

    /**
     * Job id 1001 puts all sync work for this class in one JobIntentService queue; the intent
     * needs "account_names" and "tokens" string-array extras or onHandleWork does nothing.
     */
    static void enqueueSync(Context c, Intent work) {
        JobIntentService.enqueueWork(c, mGoogleCalendarSyncService.class, 1001, work);
    }

    /**
     * Retry path for an account that failed in runSync, run on a thread started by the
     * AccountManager callback with a fresh token. An empty token, or the literal string "null",
     * skips the sync. Either way the index advances and the next failed account is tried, so one
     * bad account never stops the chain.
     */
    private void syncAccount(String name, String token, int accIndex) {

        if (token != null && token.length() > 0 && !token.equals("null")) {
            // The new token replaces the credential before the client is rebuilt, so the retry
            // uses it rather than the token that failed.
            credential = new GoogleCredential().setAccessToken(token);

            initCalendarClient();

            GoogleEventSync googleEventSync = new GoogleEventSync(this);
            // The account's selected calendar ids, read through a separate GoogleEventSync built
            // for this retry.
            List<String> calendars = googleEventSync.getSelectedCalendarIds(database,
                    name);
            // A retry that fails again is only reported and is not added back to failedAccounts,
            // so the chain does not loop on one account.
            if (!syncCalendars(calendars)) {
                logSyncError(name, "resumeFailedAccount FAILED");
            }
        }
        // Advancing before the next call is what ends the chain: once accountIndex reaches
        // failedAccounts.size(), syncNextAccount finishes the whole sync.
        accountIndex++;
        syncNextAccount();

    }

    /**
     * Sorts an event's recurrence lines into four lists by kind and pads each kind that is absent
     * with null, so every list gains an entry for this event. For example, a rule line plus an
     * EXDATE line puts the rule in eventParams with its fetched cancelled occurrences, the EXDATE
     * line in exceptionDates, and null in recurrenceRules and reminderValues.
     */
    private void classifyEvents(List<String> params, String calId,
                                String account, String googleID) {

        // A non-recurring event has no recurrence; one null goes into each of the five lists to
        // keep the indexes aligned.
        if (params == null) {
            eventParams.add(null);
            recurrenceRules.add(null);
            reminderValues.add(null);
            exceptionDates.add(null);
            cancelledInstances.add(null);
            return;
        }

        boolean hasParams = false;
        boolean hasREC = false;
        boolean hasReminder = false;
        boolean hasExdate = false;
        for (String desc : params) {

            if (GoogleEventSync.hasRrule(desc)) {
                eventParams.add(desc);
                // A rule line triggers a network request for that event's occurrences, so each
                // recurring event costs one extra call during fetchEvents.
                List<String> cancelledInstances = fetchCancelledEvents(
                        calId, account, googleID);
                this.cancelledInstances.add(cancelledInstances);
                hasParams = true;
            } else {
                if (GoogleEventSync.hasRdate(desc)) {
                    recurrenceRules.add(desc);
                    hasREC = true;
                } else if (GoogleEventSync.hasExrule(desc)) {
                    reminderValues.add(desc);
                    hasReminder = true;
                } else if (GoogleEventSync.hasExdate(desc)) {
                    exceptionDates.add(desc);
                    hasExdate = true;
                }
            }
        }
        // cancelledInstances is padded together with eventParams because both are filled only by
        // the rule branch.
        if (!hasParams) {
            eventParams.add(null);
            cancelledInstances.add(null);
        }
        if (!hasREC) {
            recurrenceRules.add(null);
        }
        if (!hasReminder) {
            reminderValues.add(null);
        }
        if (!hasExdate) {
            exceptionDates.add(null);
        }

    }

    /**
     * True when the event changed after lastSync or when it has any recurrence lines, so recurring
     * events are taken again on every sync. A null eventStart counts only through the recurrence
     * test.
     */
    private boolean isEventChanged(String eventStart, String lastSync,
                                   List<String> params) {
        boolean hasUpdate = false;
        if (eventStart != null && CommonUtils.isEarlier(lastSync, eventStart,
                "yyyy-MM-dd HH:mm:ss")) {
            hasUpdate = true;
        }
        if (params != null) {
            hasUpdate = true;
        }
        return hasUpdate;
    }

    /**
     * A name already recorded keeps its first token; a second failure for the same name adds
     * nothing.
     */
    private void recordFailedAccount(String account, String token) {
        if (!hasFailedAccount(account)) {
            List<String> failedAccount = new ArrayList<String>();
            failedAccount.add(account);
            failedAccount.add(token);
            failedAccounts.add(failedAccount);
        }
    }

    /**
     * Per event, the starts of its cancelled occurrences from fetchCancelledEvents, or null for an
     * event without a rule line; processPendingEvents merges EXDATE dates into it.
     */
    List<List<String>> cancelledInstances;

    private void logSyncError(String account, String errMsg) {
        StringBuffer sb = new StringBuffer();

        sb.append("SYNC ERROR REPORT    ").append(errMsg);
    }

    /**
     * Linear scan on the name, the first element of each entry.
     */
    private boolean hasFailedAccount(String account) {
        boolean hasAccount = false;
        for (List<String> failedAccount : failedAccounts) {
            if (failedAccount.get(0).equals(account)) {
                hasAccount = true;
                break;
            }
        }
        return hasAccount;
    }

    /**
     * The per-calendar last sync from the database; for a calendar at the default marker the same
     * marker string is returned.
     */
    private String getLastSyncTime(String calId) {
        String time;
        if (!isDefaultStartTime(calId)) {
            time = database.getGoogleCalendarLastSync(calId);
        } else {
            time = "2010-01-01 00:00:00";
        }
        return time;
    }

    /**
     * The account-wide last sync from preferences, or the default marker when none has been
     * recorded; used as the cutoff for local deletions and pushes.
     */
    private String getSyncStartTime() {
        String current;

        if (!hasNoLastSync()) {
            current = preferences.getLastGoogleCalendarSync(true);
        } else {
            current = "2010-01-01 00:00:00";
        }

        return current;
    }

    /**
     * Retries failedAccounts[accountIndex] with a new token, or finishes the sync once every entry
     * has been tried. Each step continues on the thread that runs the token callback or the retry,
     * not on the original sync thread.
     */
    private void syncNextAccount() {
        if (failedAccounts.size() > accountIndex) {

            List<String> failedAccount = failedAccounts.get(accountIndex);
            String account = failedAccount.get(0);
            String token = failedAccount.get(1);

            // Invalidating the failed token first makes getAuthToken fetch a new one instead of
            // returning the cached token again.
            accountManager.invalidateAuthToken("com.google", token);
            requestAuthToken(findAccount(account), accountIndex);

        } else {
            updateLastSyncTime();
            completeSync();
        }
    }

    /**
     * Builds the Calendar client from the current credential, used both as credential and as HTTP
     * request initializer, plus a key initializer and the root URL from
     * GoogleSyncManager.getApiRootUrl. Returns false if building throws.
     */
    private boolean initCalendarClient() {
        boolean success = false;
        try {
            CalendarRequestInitializer apiKeyInitializer = new CalendarRequestInitializer(
                    "YOUR_API_KEY");

            calendarClient = new com.google.api.services.calendar.Calendar.Builder(httpTransport,
                    GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName("egoTimer").setHttpRequestInitializer(credential)
                    .setGoogleClientRequestInitializer(apiKeyInitializer)
                    .setRootUrl(GoogleSyncManager.getApiRootUrl(this, com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL))
                    .build();
            success = true;
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * True when the stored account-wide last sync equals the default marker, meaning no sync has
     * finished yet.
     */
    public boolean hasNoLastSync() {
        String lastSync = preferences.getLastGoogleCalendarSync(true);
        if (lastSync.equals("2010-01-01 00:00:00")) { // default
            return true;
        }
        return false;
    }

    /**
     * Matches by exact name among the device's "com.google" accounts; returns null for a null name
     * or when no account matches.
     */
    public Account findAccount(String accountName) {
        if (accountName != null) {
            Account[] accounts = accountManager.getAccountsByType("com.google");
            for (Account acc : accounts) {
                if (accountName.equals(acc.name)) {
                    return acc;
                }
            }
        }
        return null;
    }

    /**
     * Asks AccountManager for a Calendar-scope token for the account and continues the retry chain
     * from the callback. A null account skips straight to the next failed account.
     */
    public void requestAuthToken(Account account, final int aIndex) {
        if (account != null) {
            String scope = "oauth2:https://www.googleapis.com/auth/calendar";

            // With a null handler, AccountManager runs the callback on the main thread; the true
            // flag lets AccountManager notify the user when the account needs attention.
            accountManager.getAuthToken(account, scope, true,
                    new AccountManagerCallback<Bundle>() {

                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                // Throws if the request was cancelled or failed; the catch below
                                // then moves on to the next account.
                                Bundle bundle = future.getResult();
                                if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                    String token = bundle
                                            .getString(AccountManager.KEY_AUTHTOKEN);
                                    // The callback runs on the main thread, so the retry and its
                                    // network calls run on a thread of their own; the rest of the
                                    // retry chain runs from there.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            syncAccount(account.name, token, aIndex);
                                        }
                                    }).start();
                                } else if (bundle
                                        .containsKey(AccountManager.KEY_INTENT)) {

                                    logSyncError(
                                            currentAccount,
                                            "GET TOKEN FAILED: KEY INTENT ");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                String trace = Log.getStackTraceString(e);

                                logSyncError(currentAccount,
                                        "GET TOKEN FAILED ACCOUNT FAILED "
                                                + trace);
                                accountIndex++;
                                syncNextAccount();

                            }

                        }
                    }, null);
        } else {
            logSyncError(currentAccount, "GET TOKEN FAILED: ACCOUNT NULL ");
            accountIndex++;
            syncNextAccount();
        }
    }

    /**
     * Opens the database and builds the helpers the sync needs, then starts the sync thread only
     * when both arrays are present. The method returns as soon as the thread has started, and the
     * sync runs on that thread.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        database = new EgoTimerDatabase(this);
        database.open();

        appController = new AppController(this);
        preferences = new AppPrefs(this);
        accountManager = AccountManager.get(this);

        credential = new GoogleCredential();
        syncNotifier = new ReminderManager(this, appController, preferences,
                database);

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {

                accountNames = extras
                        .getStringArray("account_names");

                authTokens = extras.getStringArray("tokens");

                if (accountNames != null && authTokens != null) {
                    startSyncThread();
                }

            }
        }
    }

    /**
     * Adds one pulled Google event as a local appointment with source "googleCal", the calendar's
     * colours from preferences and this run's syncStartTime, then schedules its reminder.
     * processPendingEvents passes the event's start as dateGT, its HH:mm start and end as
     * startTime and endTime, and its end as endDate.
     */
    public void insertAppointment(String msg, String body, String dateGT,
                                  String startTime, String endTime, String endDate,
                                  String googleID, String repeatDays, String isRoutineMo,
                                  String isRoutineTu, String isRoutineWe, String isRoutineTh,
                                  String isRoutineFr, String isRoutineSa, String isRoutineSu,
                                  String repeats_enddate, String repeats_count, String interval,
                                  String calendarId, List<String> nonadmittedDates,
                                  String recurrenceDetailsString) {
        // A null title is replaced so the row and its reminder always have one.
        if (msg == null) {
            msg = "title";
        }
        long insertedID = database.addAppointment(msg, body, "googleCal",
                "", "", dateGT, startTime, endTime, endDate, "",
                "", googleID, repeatDays, isRoutineMo, isRoutineTu,
                isRoutineWe, isRoutineTh, isRoutineFr, isRoutineSa,
                isRoutineSu, repeats_enddate, repeats_count, interval,
                calendarId, syncStartTime,
                preferences.getCalendarBackgroundColorOrDefault(calendarId),
                preferences.getCalendarForegroundColorOrDefault(calendarId), nonadmittedDates,
                false, recurrenceDetailsString, "");

        boolean isAllDay;

        if (dateGT.length() == 10) {
            isAllDay = true;
        } else {
            isAllDay = false;
        }

        // The reminder is keyed by the new row id and timed from dateGT parsed as UTC
        // milliseconds.
        syncNotifier.scheduleReminder(Long.toString(insertedID), msg,
                CommonUtils.parseUtcMillis(dateGT, null), ModelConstants.APPOINTMENT);

    }

    // push local events changed since lastSync to Google; on the first sync only the new ones
    public void processCalendarEvents(List<String> calendars, String lastSync,
                                      boolean exportMyGroupCalsOnly) {

        // timezoneID is reused: first for the colour value written back with the row, then for the
        // row's calendar id.
        String timezoneID;

        // PUSH, Already existing Entries
        if (!exportMyGroupCalsOnly) {


            // Rows that already have a Google id and changed since lastSync; each one is sent as
            // an update.
            Cursor c = database.getAppointmentsWithGoogleId(lastSync);
            if (c != null) {
                int count = c.getCount();

                if (count > 0) {
                    while ((!c.isAfterLast())) {

                        String _id = c.getString(c
                                .getColumnIndex("_id"));
                        String msg = c.getString(c
                                .getColumnIndex("title"));

                        String body = c.getString(c
                                .getColumnIndex("body"));
                        String dateGT = c.getString(c
                                .getColumnIndex("dateGT"));
                        String endDate = c.getString(c
                                .getColumnIndex("enddate"));
                        String googleID = c.getString(c
                                .getColumnIndex("googleID"));

                        String assocCalendar = c
                                .getString(c
                                        .getColumnIndex("assoc_calendar"));
                        String dateRepeatXDays = c
                                .getString(c
                                        .getColumnIndex("repeatXdays"));
                        String dateRepeatEndDate = c
                                .getString(c
                                        .getColumnIndex("repeats_enddate"));

                        String repeatsInterval = c
                                .getString(c
                                        .getColumnIndex("interval"));
                        String repeatsCount = c
                                .getString(c
                                        .getColumnIndex("repeats_count"));

                        String isRoutineMon = c
                                .getString(c
                                        .getColumnIndex("isRoutineMo"));
                        String isRoutineTue = c
                                .getString(c
                                        .getColumnIndex("isRoutineTu"));
                        String isRoutineWed = c
                                .getString(c
                                        .getColumnIndex("isRoutineWe"));
                        String isRoutineThu = c
                                .getString(c
                                        .getColumnIndex("isRoutineTh"));
                        String isRoutineFri = c
                                .getString(c
                                        .getColumnIndex("isRoutineFr"));
                        String isRoutineSat = c
                                .getString(c
                                        .getColumnIndex("isRoutineSa"));
                        String isRoutineSun = c
                                .getString(c
                                        .getColumnIndex("isRoutineSu"));

                        String eXDATE = c.getString(c
                                .getColumnIndex("EXDATE"));

                        // A changed row with no calendar, or with "primary", gets the default Google
                        // calendar. If that calendar is not one of this account's calendars, the
                        // row falls back to "primary". The choice is saved on the row so later
                        // syncs use the same calendar.
                        if (assocCalendar == null
                                || assocCalendar.length() == 0
                                || assocCalendar.equals("primary")) {
                            assocCalendar = database.getMostUsedCalendar();
                            if (!calendars.contains(assocCalendar)) {
                                assocCalendar = "primary";
                            }
                            timezoneID = preferences
                                    .getCalendarBackgroundColorOrDefault(assocCalendar);
                            String calendarBgColor = preferences
                                    .getCalendarBackgroundColorOrDefault(assocCalendar);

                            database
                                    .updateAppointmentCalendarAndColors(_id, assocCalendar,
                                            timezoneID,
                                            calendarBgColor);
                        }

                        // From here timezoneID holds the row's calendar id, which updateEvent
                        // receives as the target calendar.
                        timezoneID = assocCalendar;

                        // Rows whose calendar is not among this account's selected calendar ids
                        // are left for the account that owns them.
                        if (calendars.contains(timezoneID) || timezoneID.equals("primary")) {

                            // A 10-character dateGT is a bare "yyyy-MM-dd", which marks an all-day
                            // row.
                            if (dateGT.length() == 10) {

                                // Google treats an all-day end date as exclusive, so a single
                                // all-day event that ends on the 14th is sent as ending on the
                                // 15th.
                                if (dateRepeatXDays.length() == 0) {// ALLDAY, NO REPEAT

                                    Calendar cal = CommonUtils.parseCalendar(
                                            endDate, "yyyy-MM-dd",
                                            false);

                                    cal.add(Calendar.DAY_OF_YEAR, 1);
                                    endDate = CommonUtils.formatCalendar(cal,
                                            "yyyy-MM-dd");
                                } else {// ALLDAY, REPEAT

                                    // A repeating all-day row is sent as timed values instead: the
                                    // start at the top of its day and the end at 23:59:59.999 of
                                    // its end date, both in "yyyy-MM-dd HH:mm:ss".
                                    Calendar cal = CommonUtils.parseCalendar(
                                            dateGT, "yyyy-MM-dd",
                                            false);

                                    cal.set(Calendar.HOUR, 0);
                                    cal.set(Calendar.MINUTE, 0);
                                    cal.set(Calendar.SECOND, 0);
                                    cal.set(Calendar.MILLISECOND, 0);
                                    dateGT = CommonUtils.formatCalendar(cal,
                                            "yyyy-MM-dd HH:mm:ss");

                                    Calendar calEnd = CommonUtils
                                            .parseCalendar(endDate,
                                                    "yyyy-MM-dd",
                                                    false);

                                    calEnd.set(Calendar.HOUR, 23);
                                    calEnd.set(Calendar.MINUTE, 59);
                                    calEnd.set(Calendar.SECOND, 59);
                                    calEnd.set(Calendar.MILLISECOND, 999);
                                    endDate = CommonUtils.formatCalendar(calEnd,
                                            "yyyy-MM-dd HH:mm:ss");
                                }

                            } else {
                                // Timed rows are brought to the full "yyyy-MM-dd HH:mm:ss" form
                                // before the update.
                                dateGT = CommonUtils.normalizeDate(dateGT,
                                        "yyyy-MM-dd HH:mm:ss");

                                endDate = CommonUtils.normalizeDate(endDate,
                                        "yyyy-MM-dd HH:mm:ss");
                            }

                            GoogleEventSync.updateEvent(
                                    calendarClient, msg, body, dateGT, endDate,
                                    googleID, dateRepeatXDays, timezoneID,
                                    dateRepeatEndDate, repeatsInterval,
                                    repeatsCount, isRoutineMon,
                                    isRoutineTue, isRoutineWed, isRoutineThu,
                                    isRoutineFri, isRoutineSat,
                                    isRoutineSun, eXDATE);

                        }

                        // The cursor advances for every row, including ones skipped by the
                        // calendar filter.
                        c.moveToNext();
                    }
                } // if (count > 0)
            }
            if (c != null) {
                c.close();
            }
        }

        // PUSH, new Entries
        Cursor c = database.getUpcomingAppointments(lastSync);

        if (c != null) {
            int count = c.getCount();

            if (count > 0) {
                while ((!c.isAfterLast())) {

                    String _id = c.getString(c
                            .getColumnIndex("_id"));
                    String msg = c.getString(c.getColumnIndex("title"));

                    String body = c.getString(c
                            .getColumnIndex("body"));
                    String dateGT = c.getString(c
                            .getColumnIndex("dateGT"));
                    String endDate = c.getString(c
                            .getColumnIndex("enddate"));
                    String assocCalendar = c.getString(c
                            .getColumnIndex("assoc_calendar"));

                    String dateRepeatXDays = c.getString(c
                            .getColumnIndex("repeatXdays"));
                    String dateRepeatEndDate = c
                            .getString(c
                                    .getColumnIndex("repeats_enddate"));
                    String repeatsCount = c.getString(c
                            .getColumnIndex("repeats_count"));
                    String repeatsInterval = c
                            .getString(c
                                    .getColumnIndex("interval"));

                    String isRoutineMon = c
                            .getString(c
                                    .getColumnIndex("isRoutineMo"));
                    String isRoutineTue = c
                            .getString(c
                                    .getColumnIndex("isRoutineTu"));
                    String isRoutineWed = c
                            .getString(c
                                    .getColumnIndex("isRoutineWe"));
                    String isRoutineThu = c
                            .getString(c
                                    .getColumnIndex("isRoutineTh"));
                    String isRoutineFri = c
                            .getString(c
                                    .getColumnIndex("isRoutineFr"));
                    String isRoutineSat = c
                            .getString(c
                                    .getColumnIndex("isRoutineSa"));
                    String isRoutineSun = c
                            .getString(c
                                    .getColumnIndex("isRoutineSu"));

                    String EXDATE = c.getString(c
                            .getColumnIndex("EXDATE"));

                    // A new row with no calendar first gets the last-used calendar. If that is
                    // also empty, the next block sets "primary". Each choice is written back to
                    // the row.
                    if (assocCalendar == null || assocCalendar.length() == 0) {

                        assocCalendar = database.getMostUsedCalendar();
                        timezoneID = preferences
                                .getCalendarBackgroundColorOrDefault(assocCalendar);
                        String calendarBgColor = preferences
                                .getCalendarBackgroundColorOrDefault(assocCalendar);

                        database.updateAppointmentCalendarAndColors(_id, assocCalendar,
                                timezoneID, calendarBgColor);
                    }

                    if (assocCalendar == null || assocCalendar.length() == 0) {
                        timezoneID = preferences
                                .getCalendarBackgroundColorOrDefault("primary");
                        String calendarBgColor = preferences
                                .getCalendarBackgroundColorOrDefault("primary");

                        database.updateAppointmentCalendarAndColors(_id, "primary",
                                timezoneID, calendarBgColor);

                        assocCalendar = "primary";
                    }

                    // The same calendar filter as the update pass, so each account inserts only
                    // into its own calendars.
                    if (calendars.contains(assocCalendar)
                            || assocCalendar.equals("primary")) {

                        // Unlike the update pass, every all-day new row gets the one-day end
                        // shift, repeating or not.
                        if (dateGT.length() == 10) {

                            Calendar cal = CommonUtils.parseCalendar(endDate,
                                    "yyyy-MM-dd", false);
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                            endDate = CommonUtils.formatCalendar(cal, "yyyy-MM-dd");

                        } else {
                            dateGT = CommonUtils.normalizeDate(dateGT, "yyyy-MM-dd HH:mm:ss");

                            endDate = CommonUtils.normalizeDate(endDate, "yyyy-MM-dd HH:mm:ss");
                        }

                        // The local _id and the database go along with the event, so insertEvent
                        // can tie the created Google event to this row.
                        eventSync.insertEvent(
                                calendarClient, database, _id, msg, body, dateGT,
                                endDate, dateRepeatXDays, assocCalendar,
                                dateRepeatEndDate, repeatsInterval,
                                repeatsCount, isRoutineMon, isRoutineTue,
                                isRoutineWed, isRoutineThu, isRoutineFri,
                                isRoutineSat, isRoutineSun, EXDATE);

                    }
                    c.moveToNext();
                }
            } // if (count > 0)
        }
        if (c != null) {
            c.close();
        }

    }

    /**
     * Pulls every event in the calendar that Google updated within the last two years, deleted
     * ones included, page by page. Cancelled events add only their id to cancelledEventIds; others
     * are added to the parallel lists when isEventChanged accepts them and they have a start.
     * Returns false only when the first request fails or returns nothing.
     */
    public boolean fetchEvents(String calId, String lastSync) {
        // The window comes from getMillisYearsAgo(2) and does not depend on lastSync; the
        // per-event lastSync check happens in isEventChanged.
        Date eightdaysago = new Date(GoogleEventSync.getMillisYearsAgo(2));
        DateTime start = new DateTime(eightdaysago,
                TimeZone.getTimeZone("UTC"));

        Events feed = null;
        // At most 25 pages are read per calendar; events on later pages are not seen in this run.
        final int maxPage = 25;
        int pageReached = 0;
        try {
            feed = calendarClient.events().list(calId)
                    .setShowDeleted(true).setUpdatedMin(start).execute();
            if (feed == null) {
                return false;
            }
            pageReached = 0;
            while (pageReached < maxPage) {
                pageReached++;
                List<Event> items = feed.getItems();
                if (items != null) {

                    for (Event current : items) {
                        if (current == null) {
                            continue;
                        }

                        String Id = current.getId();
                        String EventStatus = current.getStatus();
                        // A cancelled event stops here, so it never reaches the parallel lists.
                        if (EventStatus.equalsIgnoreCase("cancelled")) {

                            cancelledEventIds.add(Id);
                            continue;

                        }

                        String title = current.getSummary();
                        String descr = current.getDescription();

                        String eventStart = eventStartTime(current);

                        List<String> params = current.getRecurrence();

                        boolean hasChanged = isEventChanged(eventStart,
                                lastSync, params);

                        // An event needs both a change and a start, because the start supplies
                        // the all-day flag.
                        if (hasChanged && (current.getStart() != null)) {
                            // All-day events carry only a date in their start, so a null start
                            // date-time means all-day.
                            boolean isAllDay = GoogleEventSync
                                    .isNullDateTime(current.getStart()
                                            .getDateTime());

                            String googleID = GoogleEventSync.getEventStart(current);
                            String eventEnd = GoogleEventSync.getEventDate(current, isAllDay);

                            eventIds.add(Id);
                            eventSummaries.add(title);
                            eventDescriptions.add(descr);
                            allDayFlags.add(isAllDay);
                            eventStarts.add(eventStart);
                            eventStartTimes.add(googleID);
                            eventEnds.add(eventEnd);

                            // This list receives the calendar id, which later chooses the colours
                            // and which calendars get their sync time updated.
                            calendarAccountNames.add(calId);

                            // The event id goes in the calId position and the calendar id in the
                            // account position, which is the order fetchCancelledEvents needs for
                            // its instances request.
                            classifyEvents(params, Id, calId, googleID);

                        }

                    }
                }

                // An empty or missing page token means the last page was read.
                String pageToken = feed.getNextPageToken();
                try {
                    if (pageToken != null && pageToken.length() > 0) {
                        feed = calendarClient.events().list(calId).setShowDeleted(true)
                                .setUpdatedMin(start).setPageToken(pageToken).execute();
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            String trace = Log.getStackTraceString(e);
            logSyncError(currentAccount, "CalendarService.events().list"
                    + calId + trace);
        }
        return false;
    }

    /**
     * Holds, per event, the recurrence line that hasExdate accepted, or null; processPendingEvents
     * turns it into excluded dates.
     */
    List<String> exceptionDates;

    /**
     * Runs a full two-way sync for one account's calendar ids. Pull and cancelled-row cleanup run
     * per calendar; the rest runs only if every calendar was fetched. Order matters:
     * removeDeletedEvents drops pulled copies of locally deleted events before
     * processPendingEvents could write them back, and the calendars are marked synced last.
     */
    public boolean syncCalendars(List<String> calendars) {

        // All thirteen lists start empty for each account, so events from a previous account are
        // never stored again.
        eventIds = new ArrayList<String>();
        eventSummaries = new ArrayList<String>();
        eventDescriptions = new ArrayList<String>();
        allDayFlags = new ArrayList<Boolean>();
        eventStarts = new ArrayList<String>();
        eventStartTimes = new ArrayList<String>();
        eventEnds = new ArrayList<String>();
        calendarAccountNames = new ArrayList<String>();
        eventParams = new ArrayList<String>();
        recurrenceRules = new ArrayList<String>();
        reminderValues = new ArrayList<String>();
        exceptionDates = new ArrayList<String>();
        cancelledInstances = new ArrayList<List<String>>();

        boolean success = false;
        // Without a client or a calendar list nothing runs and the account counts as failed.
        if ((calendarClient != null) && (calendars != null)) {
            success = true;

            Iterator<String> iterator = calendars.iterator();
            while (iterator.hasNext()) {
                String current = iterator.next();
                String currentID = current;

                String lastSync = getLastSyncTime(currentID);

                cancelledEventIds = new ArrayList<String>();
                boolean calEvs = fetchEvents(currentID, lastSync);
                if (calEvs) {
                    // PULL: REMOVE DELETED
                    deleteCancelledAppointments(currentID);
                } else {
                    // One failed calendar makes the whole account fail, so none of the pulled
                    // events are stored and nothing is pushed for it in this run.
                    success = false;
                }

            }

            if (success) {
                // deleteCancelledAppointments checks for null, so after this point it would delete
                // nothing.
                cancelledEventIds = null;

                String syncDate = getSyncStartTime();
                // On a first sync the update pass in processCalendarEvents is skipped and only new
                // rows are pushed.
                boolean noLastSync = hasNoLastSync();

                removeDeletedEvents(syncDate);
                processPendingEvents();

                processCalendarEvents(calendars, syncDate, noLastSync);

                // Passes the calendar ids of the pulled events, so only calendars that produced at
                // least one stored event get their sync time moved forward.
                deleteAppointmentsById(calendarAccountNames);

            }

        }
        return success;
    }

    /**
     * Sends local deletions made since lastSync to Google. Each deleted row's Google id is also
     * removed from the pulled lists, so processPendingEvents does not recreate it. The Google
     * deletes run after the cursor is closed.
     */
    public void removeDeletedEvents(String lastSync) {

        List<String> deletedEventIds = new ArrayList<String>();
        List<String> calendarNames = new ArrayList<String>();

        Cursor c = database.getDeletedAppointments(lastSync);
        if (c != null) {
            int count = c.getCount();
            if (count > 0) {
                while ((!c.isAfterLast())) {

                    String googleEventId = c.getString(c
                            .getColumnIndex("googleID"));
                    String assocCalendar = c.getString(c
                            .getColumnIndex("assoc_calendar"));

                    deletedEventIds.add(googleEventId);
                    calendarNames.add(assocCalendar);

                    // indexOf finds the first match only; with eventIds [a, b, c] and b deleted
                    // locally, index 1 is removed from all thirteen lists, leaving [a, c].
                    int exists = eventIds.indexOf(googleEventId);

                    if (exists >= 0) {
                        eventIds.remove(exists);
                        eventSummaries.remove(exists);
                        eventDescriptions.remove(exists);
                        allDayFlags.remove(exists);
                        eventStarts.remove(exists);
                        eventStartTimes.remove(exists);
                        eventEnds.remove(exists);
                        calendarAccountNames.remove(exists);
                        eventParams.remove(exists);
                        recurrenceRules.remove(exists);
                        reminderValues.remove(exists);
                        exceptionDates.remove(exists);
                        cancelledInstances.remove(exists);

                    }

                    c.moveToNext();
                }
            }
            c.close();
        }
        int size = deletedEventIds.size();
        for (int i = 0; i < size; i++) {
            String event = deletedEventIds.get(i);
            String calendarName = calendarNames.get(i);

            GoogleEventSync.deleteEvent(calendarClient, event, calendarName);
        }
    }

    /**
     * Calls updateGoogleCalendarSync once per distinct value in the list; the parameter shadows
     * the field of the same name. For example, [x, x, y] gives two calls, one for x and one for y.
     */
    public void deleteAppointmentsById(List<String> eventIds) {
        List<String> distinctValues = new ArrayList<String>();
        for (String current : eventIds) {
            if (!distinctValues.contains(current)) {
                distinctValues.add(current);
            }

        }
        Iterator<String> iter = distinctValues.iterator();
        while (iter.hasNext()) {
            String current = iter.next();
            database.updateGoogleCalendarSync(current);
        }
    }

    /**
     * Deletes local rows of one calendar whose Google id is in cancelledEventIds, but only after a
     * first sync has finished and only when the cancelled list is larger than half of the
     * calendar's local rows.
     */
    public void deleteCancelledAppointments(String assocCalendar) {

        List<String> cancelledRegister = new ArrayList<String>();

        if (!hasNoLastSync()) {

            List<String> googleEventIds = new ArrayList<String>();
            List<String> localEventIds = new ArrayList<String>();

            int size = 0;

            Cursor c = database.getAppointmentsForCalendar(assocCalendar);
            if (c != null) {
                int count = c.getCount();

                // size counts every row of the calendar, including rows without a Google id, and
                // feeds the half-count check below.
                size = count;

                if (count > 0) {
                    while ((!c.isAfterLast())) {
                        String googleID = c.getString(c
                                .getColumnIndex("googleID"));

                        String localEventID = c.getString(c
                                .getColumnIndex("_id"));
                        // Empty and "x" both mean the row has no Google event, so such rows are
                        // never deleted here.
                        if (googleID != null && googleID.length() > 0 && !googleID.equals("x")) {
                            googleEventIds.add(googleID);
                            localEventIds.add(localEventID);
                        }

                        c.moveToNext();
                    }
                }
                c.close();
            }

            // only trust the cancelled list when it covers more than half of the local events
            if (cancelledEventIds != null && cancelledEventIds.size() > (size / 2) ) {

                int total = googleEventIds.size();
                for (int i = 0; i < total; i++) {
                    String possiblyDeleted = googleEventIds.get(i);
                    if (cancelledEventIds.contains(possiblyDeleted)) {
                        String localEvent = localEventIds.get(i);
                        cancelledRegister.add(localEvent);
                    }
                }

            }
        }

        // Rows are removed by local _id from the "appointments" table after the cursor is closed.
        Iterator<String> iterator = cancelledRegister.iterator();
        while (iterator.hasNext()) {
            String currentNr = iterator.next();
            String currentName = "appointments";
            database.deleteRow(currentNr, currentName, "");
        }

    }

    /**
     * True when the calendar's stored last sync equals the default marker, meaning it has never
     * been synced.
     */
    public boolean isDefaultStartTime(String syncCalendarID) {

        boolean isStart = false;

        String lastSync = database.getGoogleCalendarLastSync(syncCalendarID);
        if (lastSync.equals("2010-01-01 00:00:00")) { // default
            return true;
        }

        return isStart;

    }

    public void notifySyncStarted() {
        broadcastSyncStarted();
    }

    public void notifySyncFinished() {
        broadcastSyncFinished();
    }

    /**
     * Sends the "GoogleSyncCalendar" broadcast with "Stop" set to "stop"; it goes out first in
     * completeSync.
     */
    public void notifySyncStopped() {

        Intent intent;
        intent = new Intent("GoogleSyncCalendar");

        Bundle extras = new Bundle();
        extras.putString("Stop", "stop");

        intent.putExtras(extras);

        Context context = getApplicationContext();
        context.sendBroadcast(intent);

    }

    /**
     * Sends the "GoogleSyncCalendar" broadcast with "SyncingGoogleCalendar" set to "false"; it
     * goes out last in completeSync.
     */
    public void broadcastSyncFinished() {
        Intent intent;
        intent = new Intent("GoogleSyncCalendar");

        Bundle extras = new Bundle();
        extras.putString("SyncingGoogleCalendar", "false");

        intent.putExtras(extras);

        Context context = getApplicationContext();
        context.sendBroadcast(intent);
    }

    /**
     * Sends the "GoogleSyncCalendar" broadcast with "SyncingGoogleCalendar" set to "true" when the
     * sync thread starts.
     */
    public void broadcastSyncStarted() {
        Intent intent;
        intent = new Intent("GoogleSyncCalendar");

        Bundle extras = new Bundle();
        extras.putString("SyncingGoogleCalendar", "true");

        intent.putExtras(extras);

        Context context = getApplicationContext();
        context.sendBroadcast(intent);

    }

    /**
     * Syncs each account in accountNames with its paired token and records the ones whose
     * syncCalendars failed. If none failed, the sync finishes here. Otherwise the retry chain
     * starts at index 0 and finishes the sync itself when it runs out of entries.
     */
    public void runSync() {

        failedAccounts = new ArrayList<List<String>>();

        eventSync = new GoogleEventSync(this);


        boolean successful = true;

        for (int i = 0, il = accountNames.length; i < il; i++) {
            currentAccount = accountNames[i];
            currentToken = authTokens[i];


            // An empty name or token, or the literal "null", skips the account without counting it
            // as a failure.
            if (!CommonUtils.isNotEmpty(currentAccount) || !CommonUtils.isNotEmpty(currentToken) || currentToken.equals("null")) {
                continue;
            }

                credential = new GoogleCredential();
                credential.setAccessToken(currentToken);
                initCalendarClient();

                List<String> calendars = eventSync.getSelectedCalendarIds(database, currentAccount);
                if (!syncCalendars(calendars)) {
                    recordFailedAccount(currentAccount, currentToken);
                    successful = false;
                }


        }

        // Only this branch finishes directly; in the other branch completion happens at the end of
        // the retry chain in syncNextAccount.
        if (successful) {
            updateLastSyncTime();
            completeSync();
        } else {
            accountIndex = 0;
            syncNextAccount();
        }
    }

    /**
     * Synchronized with stopSyncThread so that at most one sync thread exists. A thread that was
     * replaced or cleared before it ran does nothing, because of the identity check in run.
     */
    public synchronized void startSyncThread() {
        if (syncThread == null) {
            syncThread = new Thread() {

                @Override
                public void run() {
                    if (currentThread() == syncThread) {
                        syncStartTime = CommonUtils.currentDateString(
                                "yyyy-MM-dd HH:mm:ss", true);

                        notifySyncStarted();
                        runSync();
                    }

                }

            };
            syncThread.start();
        }
    }

    /**
     * Announces the stop, pushes the appointments table to cloud sync, clears the sync thread so a
     * later job can start a new one, then announces the finish.
     */
    public void completeSync() {
        notifySyncStopped();
        appController.pushCloudChange(CloudSync2.SyncTable.APPOINTMENTS);
        stopSyncThread();
        notifySyncFinished();
    }

    /**
     * The field is cleared before the old thread gets its interrupt flag, so startSyncThread can
     * create a new thread at once.
     */
    public synchronized void stopSyncThread() {
        if (syncThread != null) {
            Thread copy;
            copy = syncThread;
            syncThread = null;
            copy.interrupt();
        }
    }

    /**
     * Stores each pulled event locally: it parses the rule line into repeat fields, merges EXDATE
     * dates into the cancelled-occurrence list and works out HH:mm times. Then it either updates
     * the row that already has this Google id or inserts a new one, and re-expands repeating rows.
     */
    public void processPendingEvents() {
        int size = eventSummaries.size();

        for (int i = 0; i < size; i++) {
            String eventID = eventIds.get(i);
            String title = eventSummaries.get(i);
            String end = eventEnds.get(i);
            boolean isAllDay = allDayFlags.get(i);
            String desc = eventDescriptions.get(i);

            String accountName = calendarAccountNames.get(i);
            String start = eventStartTimes.get(i);
            String eventStart = eventStarts.get(i);

            // The RRULE read into the fields the appointment keeps, by position: repeat days, the
            // seven weekday flags Mon to Sun, count, end date and interval.
            List<String> params = CommonUtils.parseRRule(eventParams.get(i));
            String repeatsdays = params.get(0);
            String isRoutineMon = params.get(1);
            String isRoutineTue = params.get(2);
            String isRoutineWed = params.get(3);
            String isRoutineThu = params.get(4);
            String isRoutineFri = params.get(5);
            String isRoutineSat = params.get(6);
            String isRoutineSun = params.get(7);
            String repeatsCount = params.get(8);
            String repeatsEnd = params.get(9);
            String interval = params.get(10);

            // Null for events without a rule line; then EXDATE dates below have nowhere to go.
            List<String> eXDATEs = cancelledInstances.get(i);

            String exceptionDate = exceptionDates.get(i);

            if (exceptionDate != null) {
                // extractDates pulls the dates out of the EXDATE line, and 19 is the length of
                // "yyyy-MM-dd HH:mm:ss", so a 38-character string gives two dates.
                String exdateString = CommonUtils
                        .extractDates(exceptionDates.get(i));

                // split into single "yyyy-MM-dd HH:mm:ss" dates
                List<String> exdate = CommonUtils.splitEvery(exdateString,
                        19);
                // removeAll then addAll merges without duplicates: cancelled [A, B] with EXDATE
                // [B, C] becomes [A, B, C].
                if (eXDATEs != null) {
                    eXDATEs.removeAll(exdate);
                    eXDATEs.addAll(exdate);
                }
            }

            String pattern;
            if (isAllDay) {
                pattern = "yyyy-MM-dd";
            } else {
                pattern = "yyyy-MM-dd HH:mm:ss";
            }
            CommonUtils.reformatDate(start, pattern, "HH:mm");

            CommonUtils.reformatDate(end, pattern, "HH:mm");

            String sDate;
            String eDate;
            // Timed events keep their own hours, so a start ending in "14:30:00" gives "14:30".
            if (!isAllDay) {

                CommonUtils.timeBetween(start, end,
                        "yyyy-MM-dd HH:mm:ss");
                sDate = CommonUtils.reformatDate(start,
                        "yyyy-MM-dd HH:mm:ss", "HH:mm");
                eDate = CommonUtils.reformatDate(end,
                        "yyyy-MM-dd HH:mm:ss", "HH:mm");

            } else {
                // all-day events get a default time slot
                sDate = "09:00";
                eDate = "10:00";
            }

            // Only a real Google id can match an existing row; events without one are always
            // inserted.
            if (eventID != null && !eventID.equals("x") && eventID.length() > 0) {

                Cursor existingEntry = database.getAppointmentByGoogleId(eventID);

                int hasReminderField;
                // Defaults used when no existing row is found; then the update branch is not
                // taken.
                String reminderDate = "2010-01-01 00:00:00";
                String remID = "1";
                String reminder;
                if (existingEntry != null) {
                    hasReminderField = existingEntry.getCount();
                    if (hasReminderField > 0) {
                        reminderDate = existingEntry
                                .getString(existingEntry
                                        .getColumnIndex("date"));
                        remID = existingEntry
                                .getString(existingEntry
                                        .getColumnIndex("_id"));
                        reminder = existingEntry
                                .getString(existingEntry
                                        .getColumnIndex("reminder"));
                    } else {
                        reminder = "";
                    }
                } else {
                    reminder = "";
                    hasReminderField = 0;
                }
                if (existingEntry != null) {
                    existingEntry.close();
                }

                // An existing row is overwritten only if its stored date is earlier than the
                // event's last-update time, or if the event has a rule line. In both cases the
                // continue below skips the insert, so a known event never gets a second row.
                if (hasReminderField > 0 && (remID != null && remID.length() > 0)) {

                    boolean updateReminder_1 = CommonUtils.isEarlier(
                            reminderDate, eventStart,
                            "yyyy-MM-dd HH:mm:ss");

                    if (updateReminder_1
                            || eventParams.get(i) != null) {

                        database.updateAppointmentWithExdate(remID, title, desc,
                                "1", "", "newAppointment", "googleCal",
                                start, sDate, end, eDate,
                                reminder, repeatsdays,
                                isRoutineMon, isRoutineTue,
                                isRoutineWed, isRoutineThu,
                                isRoutineFri, isRoutineSat,
                                isRoutineSun, repeatsEnd,
                                repeatsCount, interval,
                                preferences.getCalendarBackgroundColorOrDefault(accountName),
                                preferences.getCalendarForegroundColorOrDefault(accountName), eXDATEs);

                        // Any repeat days or weekday flag set means the row repeats, so its
                        // occurrences are built again with the new fields and excluded dates.
                        if (repeatsdays.length() > 0
                                || isRoutineMon
                                .equalsIgnoreCase("true")
                                || isRoutineTue
                                .equalsIgnoreCase("true")
                                || isRoutineWed
                                .equalsIgnoreCase("true")
                                || isRoutineThu
                                .equalsIgnoreCase("true")
                                || isRoutineFri
                                .equalsIgnoreCase("true")
                                || isRoutineSat
                                .equalsIgnoreCase("true")
                                || isRoutineSun
                                .equalsIgnoreCase("true")) {

                            new RecurringEventExpander(
                                    false, remID, this, title, start,
                                    end, reminder,
                                    repeatsdays,
                                    isRoutineMon, isRoutineTue,
                                    isRoutineWed, isRoutineThu,
                                    isRoutineFri, isRoutineSat,
                                    isRoutineSun, repeatsEnd,
                                    repeatsCount, interval,
                                    preferences.getCalendarBackgroundColorOrDefault(accountName),
                                    preferences.getCalendarForegroundColorOrDefault(accountName), eXDATEs, false, false);
                        }

                    }
                    continue;
                }
            }

            // Reached for events with no usable Google id or no matching local row.
            insertAppointment(title, desc, start, sDate, eDate, end, eventID, repeatsdays,
                    isRoutineMon, isRoutineTue,
                    isRoutineWed, isRoutineThu, isRoutineFri,
                    isRoutineSat, isRoutineSun, repeatsEnd,
                    repeatsCount, interval, accountName,
                    eXDATEs, "");

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reopens the database, since this can run on the retry thread after the main pass, then
     * writes the current time under "lastGoogleCalendarSync".
     */
    public void updateLastSyncTime() {
        database.open();
        // insert this as last sync
        database.updateConfigValue("lastGoogleCalendarSync",
                CommonUtils.currentDateString("yyyy-MM-dd HH:mm:ss", true));
    }

}
