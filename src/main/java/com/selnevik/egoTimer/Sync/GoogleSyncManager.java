/*
 * Connects the app's local tasks and appointments to Google Calendar and Google Tasks, using OAuth
 * tokens that AccountManager issues for the device's Google accounts. Token requests are
 * asynchronous. A multi-account sync walks an index through an accounts array, one callback per
 * account, and stores each token (or an empty string on failure) in a parallel tokens array. At
 * the end it either reads and saves calendar lists on a worker thread or hands names and tokens to
 * a sync service. Single changes go through syncAccountLater or syncWithSavedAccount, which pick
 * an account, get one token and run a numbered operation on a background thread. The credential
 * and the Calendar and Tasks clients are shared fields that each run replaces, so the code that
 * swaps and uses them holds this object's lock.
 */
package com.selnevik.egoTimer.Sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.CalendarRequestInitializer;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.ColorDefinition;
import com.google.api.services.calendar.model.Colors;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksRequest;
import com.google.api.services.tasks.TasksRequestInitializer;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.SideActivities.SelectGoogleCalendars;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class GoogleSyncManager {

    public AppController appController;
    /**
     * Null when built from a plain Context. Every branch that would launch a consent screen or
     * open the calendar picker checks it first, so such runs skip those steps.
     */
    Activity activity;
    /**
     * Replaced with a fresh credential holding a new access token at the start of each sync run,
     * inside a block synchronized on this object. The clients built from it read its token, so
     * they must be used under that same lock.
     */
    GoogleCredential credential;
    AccountManager accountManager;
    Context context;
    EgoTimerDatabase database;
    /**
     * Read on the UI thread after a calendar-list sync finishes; when true, the calendar selection
     * screen is opened. Only the Activity constructor can set it to true.
     */
    boolean openCalendarSelection = false;
    /**
     * Rebuilt for each tasks operation in runSyncTaskDelayed with that run's token and account.
     * deleteTaskFromList, pushTaskChange, purgeDeletedTasks and pushTaskFromDb use whatever
     * instance is current, so they rely on a run having set it.
     */
    TaskSyncer tasksSyncHelper;
    /**
     * Rebuilt by initCalendarService from the current credential. Every Calendar API request in
     * the class goes through this one client.
     */
    com.google.api.services.calendar.Calendar calendarService;
    Tasks tasksService;
    /**
     * One transport shared by every client this instance builds.
     */
    private final HttpTransport httpTransport = new NetHttpTransport();
    /**
     * The retry counters are instance fields, not per request, so two chains running on the same
     * instance add to the same count. Each chain resets its own counter before it moves to a new
     * account or starts a new operation.
     */
    int calendarListRetries = 0;
    int calendarTokenRetries = 0;
    int tasksTokenRetries = 0;

    int calendarAccountRetries = 0;
    /**
     * Set by the first failed calendar-list read, which starts syncAccountsAsync, and never
     * cleared afterwards. Later failures on this instance therefore do not start another resync.
     */
    boolean calendarListResyncStarted = false;
    DeviceUtils connectionHelper;
    public AppPrefs calendarPrefs;

    /**
     * The Activity form also adds the Google account columns to the database, which the Context
     * form skips. Both forms open the database right away, so it is usable as soon as construction
     * returns.
     */
    public GoogleSyncManager(Activity activity, boolean openCalendarSelection) {
        this.activity = activity;
        this.context = activity;
        this.openCalendarSelection = openCalendarSelection;
        database = new EgoTimerDatabase(context);
        database.open();
        database.addGoogleAccountColumns();
        appController = new AppController(context);
        connectionHelper = new DeviceUtils(context);
        calendarPrefs = new AppPrefs(context);

        accountManager = AccountManager.get(context);
        credential = new GoogleCredential();
    }

    /**
     * For use without a UI. activity stays null, so consent intents returned by AccountManager are
     * dropped and the calendar picker is never opened.
     */
    public GoogleSyncManager(Context ctxt) {
        this.context = ctxt;
        this.activity = null;
        this.openCalendarSelection = false;
        database = new EgoTimerDatabase(context);
        database.open();
        appController = new AppController(context);
        connectionHelper = new DeviceUtils(context);
        calendarPrefs = new AppPrefs(context);
        accountManager = AccountManager.get(context);
        credential = new GoogleCredential();
    }

    /**
     * Compares the exact name against the device's com.google accounts. A null name, or a name
     * that is no longer on the device, yields null; callers then fall back to another account or
     * store an empty token.
     */
    public Account findAccountByName(String accountName) {
        if (accountName != null) {
            Account[] accounts = getGoogleAccounts();

            for (Account acc : accounts) {
                if (accountName.equals(acc.name)) {
                    return acc;
                }
            }
        }
        return null;
    }

    /**
     * Returns six lists of equal length, in this order: ids, summaries, background colours,
     * foreground colours, time zones and account names. saveCalendarListRows reads them by these
     * positions. When offline it returns null. When the first request fails it returns six empty
     * lists, and it also drops the token and, the first time only, starts a full account resync.
     */
    private List<List<String>> readCalendarList(Account acc, String token) {

        List<List<String>> calendarColumns = new ArrayList<List<String>>();

        List<String> calendarIds = new ArrayList<String>();
        List<String> calendarSummaries = new ArrayList<String>();
        List<String> calendarColorBackgrounds = new ArrayList<String>();
        List<String> calendarColorForegrounds = new ArrayList<String>();
        List<String> calendarTimeZones = new ArrayList<String>();
        List<String> accounts = new ArrayList<String>();

        if (connectionHelper.isOnline()) {

            CalendarList calendarList;
            try {
                calendarList = calendarService.calendarList().list().execute();
            } catch (IOException e1) {
                e1.printStackTrace();
                reportSyncError(acc, Log.getStackTraceString(e1), token);
                invalidateToken(acc, token);
                if (!calendarListResyncStarted) {
                    calendarListResyncStarted = true;
                    syncAccountsAsync();
                }
                calendarList = null;
            }
            if (calendarList != null) {
                // Pages are followed until the server returns no page token. A failed page request
                // stops the loop but keeps the calendars already read, so the lists may be partial
                // but stay equal in length.
                while (true) {

                    for (CalendarListEntry calendarListEntry : calendarList.getItems()) {
                        String cId = calendarListEntry.getId();
                        String summary = calendarListEntry.getSummary();
                        String colorId = calendarListEntry.getColorId();
                        String tz = calendarListEntry.getTimeZone();
                        // getCalendarInfo makes its own colors request for every entry. If that
                        // request fails or the color id is unknown, both colour slots are null,
                        // and null goes into both lists.
                        String[] colorInfo = getCalendarInfo(colorId);
                        String colorBackground = colorInfo[0];
                        String colorForeground = colorInfo[1];

                        calendarIds.add(cId);
                        calendarSummaries.add(summary);
                        calendarColorBackgrounds.add(colorBackground);
                        calendarColorForegrounds.add(colorForeground);
                        calendarTimeZones.add(tz);
                        // The account name is repeated for each calendar, so every row keeps its
                        // owner once the columns are saved.
                        accounts.add(acc.name);
                    }

                    String pageToken = calendarList.getNextPageToken();
                    if (pageToken == null || pageToken.length() <= 0) {
                        break;
                    }

                    try {
                        calendarList = calendarService.calendarList().list().setPageToken(pageToken).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

            calendarColumns.add(calendarIds);
            calendarColumns.add(calendarSummaries);
            calendarColumns.add(calendarColorBackgrounds);
            calendarColumns.add(calendarColorForegrounds);
            calendarColumns.add(calendarTimeZones);
            calendarColumns.add(accounts);

            return calendarColumns;
        }
        return null;
    }

    /**
     * Gets a calendar-scope token for one account and, when the device is online, runs one
     * calendar operation with it on a new thread; offline, the token is discarded and nothing
     * runs. Each exception invalidates the cached token and asks again. calendarAccountRetries,
     * reset by syncAccountLater, allows four such retries, and the fifth failure ends the request
     * with nothing reported.
     */
    public void requestCalendarToken(final int operation, final Account acc,
                                     final String taskID, final String eventGT, final String summary,
                                     final String oldCalSummary) {

        // With a null Handler the callback runs on the main thread once the request is done, so
        // getResult inside it does not wait.
        accountManager.getAuthToken(acc,
                "oauth2:https://www.googleapis.com/auth/calendar", true,
                new AccountManagerCallback<Bundle>() {

                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle bundle = future.getResult();

                            if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                if (connectionHelper.isOnline()) {
                                    final String token = bundle
                                            .getString(AccountManager.KEY_AUTHTOKEN);

                                    runCalendarSyncThread(operation, taskID,
                                            eventGT, summary, token,
                                            acc, oldCalSummary);
                                }

                            } else if ((bundle
                                    .containsKey(AccountManager.KEY_INTENT))) {
                                if (activity != null) {
                                    Intent intent = bundle
                                            .getParcelable(AccountManager.KEY_INTENT);
                                    // FLAG_ACTIVITY_NEW_TASK is cleared because
                                    // startActivityForResult with that flag returns a cancelled
                                    // result at once instead of waiting for the user. Request code
                                    // 1 sets this consent screen apart from the calendar-list
                                    // requests (2) and the tasks requests (0).
                                    int flags = intent.getFlags();
                                    flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                    intent.setFlags(flags);
                                    activity.startActivityForResult(intent, 1);
                                }
                            }
                        } catch (Exception e) {
                            calendarAccountRetries++;
                            if (calendarAccountRetries < 5) {
                                e.printStackTrace();
                                invalidateToken(acc, null);
                                requestCalendarToken(operation, acc, taskID,
                                        eventGT, summary, oldCalSummary);
                            }
                        }
                    }
                }, null);
    }

    private void runCalendarSyncThread(final int operation, final String taskID,
                                       final String eventGT, final String summary,
                                       final String token, final Account acc,
                                       final String oldCalSummary) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock covers replacing the credential, rebuilding calendarService and every
                // request the operation makes. This stops another run from swapping the client
                // mid-request. A return inside the block releases the lock as well.
                synchronized (GoogleSyncManager.this) {
                credential = new GoogleCredential();
                credential.setAccessToken(token);
                initCalendarService();

                // 0 = update, 2 = delete, 1 = insert, 3 = find instance and delete
                if (operation == 0) {
                    // Operation 0 passes the summary argument, which syncAccountLater fills with a
                    // calendar id, into updateEventIfFound's eventGT slot. updateCalendarEvent
                    // then uses it as the calendar id.
                    if (updateEventIfFound(taskID, summary, acc.name)) {
                        return;
                    }
                } else if (operation == 2) {
                    // Operation 2 deletes event eventGT from the calendar whose id arrives as
                    // summary.
                    if (deleteCalendarEvent(eventGT, summary, token)) {
                        return;
                    }
                } else {
                    // Reaching this point means the operation is neither 0 nor 2. Code 1 falls
                    // through to the update below. Code 3 looks up and deletes one recurring
                    // instance and returns without touching the token. Any other code returns and
                    // does nothing.
                    if (operation != 1) {
                        if (operation == 3) {
                            findAndUpdateEvent(eventGT, summary, token, oldCalSummary);
                        }
                        return;
                    }
                    if (updateEventInCalendar(taskID, eventGT, summary, token, acc.name)) {
                        return;
                    }
                }

                // A null credential.getAccessToken() would only clear a token if AccountManager allows it.
                // Normally this drops the token that failed.
                invalidateToken(acc, credential.getAccessToken());
                }
            }
        }).start();
    }

    /**
     * Stores one account's calendar token in the slot for its index, then either requests the next
     * account or, after the last index, reads all calendar lists. With three accounts, offsets 0
     * and 1 lead to fetchCalendarToken for 1 and 2. At offset 2, next is 3, which exceeds length
     * minus one, so syncCalendarsInBackground runs. The retry counter is reset so each account
     * gets its own attempts.
     */
    private void storeTokenAndNextAccount(final String token,
                                          final Account[] accounts, final String[] tokens, final int offset) {
        tokens[offset] = token;
        int next = offset + 1;
        if (next <= accounts.length - 1) {
            calendarListRetries = 0;
            fetchCalendarToken(accounts, tokens, next);
        } else {
            syncCalendarsInBackground(accounts, tokens);
        }

    }

    /**
     * A null result (offline) is skipped. An all-empty result still passes the size check, since
     * it always holds six lists, but it writes no rows.
     */
    private void saveCalendarList(List<List<String>> calendarColumns) {
        if (calendarColumns != null && calendarColumns.size() > 0) {
            saveCalendarListRows(calendarColumns);
        }
    }

    /**
     * Reads and saves each account's calendar list on one worker thread. It then reassigns
     * appointments whose calendar is gone and, for the Activity form, may open the calendar
     * picker. Accounts with a null or empty token, which the token walk stores for failures, are
     * skipped.
     */
    private void syncCalendarsInBackground(final Account[] accounts,
                                           final String[] tokens) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                if (accounts != null && connectionHelper.isOnline()) {
                    int numberOfAccounts = accounts.length;
                    if (numberOfAccounts > 0) {

                        // Runs once, before any account is read, and only when the device is
                        // online and there is at least one account; an offline run leaves the
                        // saved rows in place.
                        database.deleteGoogleCalendarAccounts();

                        for (int i = 0; i < numberOfAccounts; i++) {
                            String token = tokens[i];

                            if (token != null && token.length() > 0) {

                                // The lock spans the credential swap, the client rebuild, the list
                                // read and the save for this account. A concurrent single-event
                                // run cannot replace calendarService between these steps.
                                synchronized (GoogleSyncManager.this) {
                                credential = new GoogleCredential();
                                credential.setAccessToken(token);
                                initCalendarService();

                                List<List<String>> calendarColumns = readCalendarList(
                                        accounts[i], token);

                                saveCalendarList(calendarColumns);
                                }
                            }
                        }
                    }
                }

                // Runs even when offline or when no calendar list was read.
                cleanOrphanCalendars();

                if (activity != null) {
                    // Starting an activity has to happen on the UI thread, so both the flag check
                    // and the launch are posted there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (openCalendarSelection) {
                                Intent i = new Intent(activity,
                                        SelectGoogleCalendars.class);
                                activity.startActivity(i);
                            }

                        }
                    });
                }

            }
        });
        thread.start();

    }

    /**
     * Reads the six parallel lists by position and writes one row per calendar, each with the
     * literal state "selected". The loop bound comes from the id list, so the other five must be
     * at least as long; readCalendarList keeps this by appending to all six together.
     */
    private void saveCalendarListRows(List<List<String>> calendarColumns) {
        if (calendarColumns != null && calendarColumns.size() > 0) {

            List<String> calendarIds = calendarColumns.get(0);
            List<String> calendarSummaries = calendarColumns.get(1);
            List<String> calendarColorBackgrounds = calendarColumns.get(2);

            List<String> calendarColorForegrounds = calendarColumns.get(3);

            List<String> calendarTimeZones = calendarColumns.get(4);

            List<String> accounts = calendarColumns.get(5);

            int nrOfCalendars = calendarIds.size();
            for (int i = 0; i < nrOfCalendars; i++) {
                String calId = calendarIds.get(i);
                String calSum = calendarSummaries.get(i);

                String colorBG = calendarColorBackgrounds.get(i);
                String colorFG = calendarColorForegrounds.get(i);

                String tZ = calendarTimeZones.get(i);
                String acc = accounts.get(i);
                database.saveGoogleCalendar(calId, calSum, "selected", acc, colorBG,
                        colorFG, tZ);
            }
        }
    }

    /**
     * Walks the accounts array one index per callback, collecting calendar-scope tokens into the
     * parallel tokens array, and ends by handing names and tokens to the calendar sync service. A
     * null account, such as a saved name no longer on the device, gets an empty token so the
     * indexes stay aligned. The array must be non-empty, since accounts[offset] is read before any
     * check.
     */
    public void requestCalendarTokens(final Account[] accounts,
                                      final String[] tokens, final int offset) {
        final Account acc = accounts[offset];

        if (acc != null) {
            accountManager.getAuthToken(acc,
                    "oauth2:https://www.googleapis.com/auth/calendar", true,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                Bundle bundle = future.getResult();

                                // This method does not check for a connection; the token is stored
                                // whether or not the device is online.
                                if (bundle
                                        .containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                    String token = bundle
                                            .getString(AccountManager.KEY_AUTHTOKEN);
                                    storeTokenAndNextCalendar(token, accounts,
                                            tokens, offset);
                                } else if (activity != null
                                        && bundle
                                        .containsKey(AccountManager.KEY_INTENT)) {
                                    // When a consent intent is shown, nothing is stored for this
                                    // index, so the walk stops here and the service is not
                                    // started.
                                    Intent intent = bundle
                                            .getParcelable(AccountManager.KEY_INTENT);
                                    int flags = intent.getFlags();
                                    flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                    intent.setFlags(flags);
                                    activity.startActivityForResult(intent, 2);
                                }
                            } catch (Exception e) {

                                // Each exception counts toward calendarTokenRetries. The first
                                // four invalidate the cached token and retry the same index. The
                                // fifth stores an empty token and moves on, so one failing account
                                // does not block the others.
                                calendarTokenRetries++;
                                e.printStackTrace();
                                if (calendarTokenRetries < 5) {
                                    e.printStackTrace();
                                    invalidateToken(acc, null);
                                    requestCalendarTokens(accounts, tokens,
                                            offset);

                                } else {
                                    storeTokenAndNextCalendar("", accounts,
                                            tokens, offset);
                                }

                            }

                        }
                    }, null);
        } else {
            storeTokenAndNextCalendar("", accounts, tokens, offset);
        }

    }

    /**
     * Removes the token from AccountManager's cache for this account type, so the next
     * getAuthToken call fetches a new one instead of returning the same one.
     */
    private void invalidateToken(Account acc, String token) {
        accountManager.invalidateAuthToken(acc.type, token);
    }

    /**
     * Same index walk as storeTokenAndNextAccount, but the last step builds a names array aligned
     * with tokens and enqueues the calendar sync service instead of reading lists here. Null
     * accounts get an empty name. For example, accounts {a, null} with tokens {t, ""} end as names
     * {a, ""} and tokens {t, ""}.
     */
    private void storeTokenAndNextCalendar(final String token,
                                           final Account[] accounts, final String[] tokens, final int offset) {
        tokens[offset] = token;
        int next = offset + 1;
        if (next <= accounts.length - 1) {
            calendarTokenRetries = 0;
            requestCalendarTokens(accounts, tokens, next);
        } else {
            String[] accountNames = new String[accounts.length];
            for (int i = 0; i < accountNames.length; i++) {
                if (accounts[i] != null) {
                    accountNames[i] = accounts[i].name;
                } else {
                    accountNames[i] = "";
                }
            }
            startCalendarSyncService(accountNames, tokens);

        }

    }

    /**
     * Runs one Google Tasks operation under this object's lock, with a tasks client and TaskSyncer
     * built for this token and account. Any operation that reports failure invalidates the token.
     * An unknown code leaves success true and does nothing.
     */
    private void runSyncTaskDelayed(final int operation, final String taskID,
                                    final String eventGT, final String token,
                                    final Account acc, final boolean subtask) {

        Runnable task = new Runnable() {

            @Override
            public void run() {
                synchronized (GoogleSyncManager.this) {
                credential = new GoogleCredential();
                credential.setAccessToken(token);
                initTasksService();

                tasksSyncHelper = new TaskSyncer(context, tasksService,
                        token, acc.name);

                // 0 = push, 2 = delete from list, 1 = update, 46 = purge deleted
                boolean success = true;
                if (operation == 0) {
                    success = pushTaskChange(taskID, acc.name, subtask);

                } else if (operation == 2) {
                    success = deleteTaskFromList(eventGT, acc.name);

                } else if (operation == 1) {
                    success = updateTaskEntry(taskID, eventGT, acc.name,
                            subtask);

                } else if (operation == 46) {
                    success = purgeDeletedTasks(acc.name);

                }

                if (!success) {
                    invalidateToken(acc, credential.getAccessToken());
                }
                }

            }

        };

        // wait a bit if the tasks sync service is already running
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // The delay is 5 seconds when mGoogleTasksSyncService is running and none otherwise.
        // Calling shutdown right after scheduling still lets this one delayed task run under the
        // executor's default policy, and then the thread ends, so each call uses one short-lived
        // thread.
        executor.schedule(task,
                appController.isServiceRunning(mGoogleTasksSyncService.class
                        .getName()) ? 5L : 0L, TimeUnit.SECONDS);
        executor.shutdown();

    }

    /**
     * Queues a tasks operation for the default Google Tasks account. If the saved name no longer
     * matches a device account, appController picks a default and the lookup is tried once more.
     * If that also fails, nothing is queued.
     */
    public void syncWithSavedAccount(final int operation, final String id,
                                     final String gtID, final boolean isSubtask) {

        Runnable task = new Runnable() {

            @Override
            public void run() {
                String name = CommonUtils.nullToEmpty(calendarPrefs
                        .getDefaultGoogleTasksAccount());

                Account acc = findAccountByName(name);

                if (acc == null) {
                    appController.selectDefaultGoogleAccount();

                    name = CommonUtils.nullToEmpty(calendarPrefs
                            .getDefaultGoogleTasksAccount());
                    acc = findAccountByName(name);
                    if (acc != null) {
                        scheduleSync(operation, id, gtID, acc, isSubtask);
                    }
                } else {

                    scheduleSync(operation, id, gtID, acc, isSubtask);

                }

            }

        };

        // new Handler() binds to the calling thread's Looper. This method must therefore be called
        // on a thread that has one, such as the main thread, and the account lookup runs later on
        // that thread.
        Handler handler = new Handler();
        handler.post(task);

    }

    /**
     * Resets the shared tasks retry counter, so each queued operation starts with a full set of
     * attempts in requestTasksToken.
     */
    private void scheduleSync(final int operation, final String id, final String gtID,
                              final Account acc, final boolean isSubtask) {

        tasksTokenRetries = 0;
        requestTasksToken(operation, acc, id, gtID, isSubtask);
    }

    /**
     * Queues operation 1 for a task's event, which ends in insertCalendarEvent. An eventGT that is
     * empty or equal to "x" queues nothing, and eventGT must not be null. A task with no linked
     * calendar is first linked to the most-used calendar and given its colours. That id may still
     * be empty, in which case insertCalendarEvent picks a calendar for the account.
     */
    public void startCalendarSync(final String taskID, final String eventGT) {
        if (eventGT.length() > 0 && !eventGT.equals("x")) {
            String calID = database.getAssocCalendar(taskID);

            if (calID == null || calID.length() == 0) {
                calID = database.getMostUsedCalendar();
                // Both colours are read with getCalendarBackgroundColorOrDefault, so the color_fg
                // column receives the background colour too.
                final String selectedCalendarBgColor = calendarPrefs
                        .getCalendarBackgroundColorOrDefault(calID);
                final String selectedCalendarColor = calendarPrefs
                        .getCalendarBackgroundColorOrDefault(calID);
                database.updateAppointmentCalendarAndColors(taskID, calID,
                        selectedCalendarBgColor, selectedCalendarColor);
            }
            syncAccountLater(1, taskID, eventGT, calID, "");
        }

    }

    /**
     * Finds the account that owns the calendar passed as summary. If no saved account matches, it
     * uses the first Google account on the device; with none, the operation is dropped. It then
     * resets calendarAccountRetries and requests a token, and the operation itself runs later on a
     * worker thread.
     */
    public void syncAccountLater(final int operation, final String taskID,
                                 final String eventGT, final String summary,
                                 final String oldCalSummary) {

        Runnable task = new Runnable() {

            @Override
            public void run() {

                String accName = database.getGoogleCalendarAccount(summary);

                Account acc = findAccountByName(accName);

                if (acc == null) {

                    Account[] accounts = getGoogleAccounts();
                    if (accounts.length > 0) {
                        acc = accounts[0];
                    }

                }

                if (acc != null) {
                    calendarAccountRetries = 0;
                    requestCalendarToken(operation, acc, taskID, eventGT,
                            summary, oldCalSummary);
                }
            }
        };

        // As in syncWithSavedAccount, the posted lookup runs on the calling thread's Looper, so
        // the caller needs one.
        Handler handler = new Handler();
        handler.post(task);
    }

    /**
     * True when at least one com.google account is on the device, whether or not any is saved for
     * sync.
     */
    public boolean hasAccounts() {
        Account[] accounts = getGoogleAccounts();
        if (accounts.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when a delete (operation 2) was queued, not when the event was deleted; the
     * delete runs later and its outcome is not reported back. An empty calendarId falls back to
     * the most-used calendar, without the colour rewrite that startCalendarSync does.
     */
    public boolean queueEventDelete(String taskID, String eventGT,
                                    String calendarId) {
        if (eventGT.length() > 0 && !eventGT.equals("x")) {
            String calID = calendarId;

            if (calID == null || calID.length() == 0) {
                calID = database.getMostUsedCalendar();
            }

            syncAccountLater(2, taskID, eventGT, calID, "");
            return true;
        }
        return false;
    }

    /**
     * Operation 1 lands here. insertCalendarEvent reads the appointment row, settles the calendar
     * id and the date format, and sends the result through GoogleEventSync.updateEvent with
     * eventGT as the event id.
     */
    public boolean updateEventInCalendar(final String taskID, final String eventGT,
                                         final String summary, final String token,
                                         final String accountName) {

        if (insertCalendarEvent(taskID, eventGT, summary, accountName)) {
            return true;
        }

        return false;
    }

    /**
     * Operation 0 lands here through updateEventIfFound; the eventGT argument carries a calendar
     * id, not an event id. An empty id is replaced by the account's most-used Google calendar,
     * then by "primary", and each fallback rewrites the appointment's calendar and colours. The
     * event is created with GoogleEventSync.insertEvent, and the result is false when the row is
     * missing.
     */
    public boolean updateCalendarEvent(final String taskID, final String eventGT,
                                       final String accountName) {

        Cursor c = database.getAppointmentDetails(taskID);
        if (c != null) {

            // The cursor is read without being moved, so getAppointmentDetails must return it
            // already on its first row.
            if (c.getCount() > 0) {
                final String summary = c.getString(c.getColumnIndex("title"));
                final String description = c.getString(c.getColumnIndex("body"));
                String startDate = c.getString(c.getColumnIndex("dateGT"));
                String endDate = c.getString(c.getColumnIndex("enddate"));
                final String repeatDays = c.getString(c
                        .getColumnIndex("repeatXdays"));
                final String repeatCountDate = c.getString(c
                        .getColumnIndex("repeats_enddate"));
                final String repeatCount = c.getString(c
                        .getColumnIndex("repeats_count"));
                final String repeatInterval = c.getString(c
                        .getColumnIndex("interval"));
                final String monday = c.getString(c.getColumnIndex("isRoutineMo"));
                final String tuesday = c
                        .getString(c.getColumnIndex("isRoutineTu"));
                final String wednesday = c.getString(c
                        .getColumnIndex("isRoutineWe"));
                final String thursday = c.getString(c
                        .getColumnIndex("isRoutineTh"));
                final String friday = c.getString(c.getColumnIndex("isRoutineFr"));
                final String saturday = c.getString(c
                        .getColumnIndex("isRoutineSa"));
                final String sunday = c.getString(c.getColumnIndex("isRoutineSu"));
                final String exdate = c.getString(c.getColumnIndex("EXDATE"));

                String calID = eventGT;

                if (calID == null || calID.length() == 0) {
                    calID = database.getMostUsedGoogleCalendar(accountName);

                    String selectedCalendarBgColor = calendarPrefs
                            .getCalendarBackgroundColorOrDefault(calID);

                    String selectedCalendarColor = calendarPrefs
                            .getCalendarBackgroundColorOrDefault(calID);

                    database.updateAppointmentCalendarAndColors(taskID, calID,
                            selectedCalendarBgColor, selectedCalendarColor);
                }

                if (calID == null || calID.length() == 0) {
                    calID = "primary";

                    String selectedCalendarBgColor = calendarPrefs
                            .getCalendarBackgroundColorOrDefault(calID);
                    String selectedCalendarColor = calendarPrefs
                            .getCalendarBackgroundColorOrDefault(calID);

                    database.updateAppointmentCalendarAndColors(taskID, calID,
                            selectedCalendarBgColor, selectedCalendarColor);
                }

                // A 10-character start is a date-only yyyy-MM-dd value, which marks an all-day
                // event. Calendar.add carries across month and year ends, so an end on the 31st of
                // a month becomes the 1st of the next.
                if (startDate.length() == 10) {
                    Calendar cal = CommonUtils.parseCalendar(endDate,
                            "yyyy-MM-dd", false);
                    cal.add(Calendar.DAY_OF_YEAR, 1);// full day events need
                    // DTEND(+1day)
                    String sEndNew = CommonUtils.formatCalendar(cal,
                            "yyyy-MM-dd");
                    endDate = sEndNew;
                } else {
                    // Timed values of both ends go through formatDateFromUtc into yyyy-MM-dd
                    // HH:mm:ss form.
                    startDate = CommonUtils.formatDateFromUtc(startDate,
                            "yyyy-MM-dd HH:mm:ss");

                    endDate = CommonUtils.formatDateFromUtc(endDate,
                            "yyyy-MM-dd HH:mm:ss");

                }

                GoogleEventSync ges = new GoogleEventSync(context);

                return ges.insertEvent(calendarService, database,
                        taskID, summary, description, startDate, endDate,
                        repeatDays, calID, repeatCountDate, repeatInterval,
                        repeatCount, monday, tuesday, wednesday, thursday,
                        friday, saturday, sunday, exdate);

            }

        }

        return false;

    }

    /**
     * Tasks operation 1: pushes the stored task or subtask row to its Google list through
     * pushTaskFromDb.
     */
    public boolean updateTaskEntry(final String taskID, final String taskListID,
                                   final String accountName, final boolean subtask) {
        if (pushTaskFromDb(taskID, taskListID, accountName, subtask)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the TaskSyncer that runSyncTaskDelayed built for this run. taskListID is the eventGT
     * value queued with the operation.
     */
    public boolean deleteTaskFromList(final String taskListID,
                                      final String accountName) {
        if (tasksSyncHelper.deleteTaskFromList(taskListID, accountName, null)) {
            return true;
        }
        return false;
    }

    /**
     * Gives updateCalendarEvent's result, which is false when the appointment row is missing.
     */
    public boolean updateEventIfFound(final String taskID, final String eventGT,
                                      final String accountName) {

        if (updateCalendarEvent(taskID, eventGT, accountName)) {
            return true;
        }
        return false;
    }

    /**
     * syncAllAccounts runs on the new thread, but the AccountManager callbacks it starts run on
     * the main thread, and the rest of the token walk continues there.
     */
    public void startCalendarSyncThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                syncAllAccounts();
            }
        });

        thread.start();
    }

    public void startTasksSyncThread() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                syncTasksAccounts();
            }
        });
        thread.start();
    }

    /**
     * true means a sync thread was started, not that the sync succeeded. Offline, nothing starts
     * and false is returned.
     */
    public boolean syncCalendarsIfOnline() {
        if (connectionHelper.isOnline()) {
            startCalendarSyncThread();
            return true;
        }

        return false;
    }

    public boolean syncTasksIfOnline() {
        if (connectionHelper.isOnline()) {
            startTasksSyncThread();
            return true;
        }
        return false;
    }

    /**
     * Queues an update (operation 0) for a task's event after making sure the task has a calendar:
     * the linked one, else the most-used one, else "primary". Each fallback rewrites the
     * appointment's calendar and colours. eventGT is passed empty because operation 0 only uses
     * the task id and the calendar id.
     */
    public void syncCalendarAccount(String taskID) {

        String calID = database.getAssocCalendar(taskID);

        if (calID == null || calID.length() == 0) {
            calID = database.getMostUsedCalendar();
            final String selectedCalendarBgColor = calendarPrefs
                    .getCalendarBackgroundColorOrDefault(calID);
            final String selectedCalendarColor = calendarPrefs
                    .getCalendarBackgroundColorOrDefault(calID);
            database.updateAppointmentCalendarAndColors(taskID, calID,
                    selectedCalendarBgColor, selectedCalendarColor);
        }

        if (calID == null || calID.length() == 0) {
            calID = "primary";

            String selectedCalendarBgColor = calendarPrefs
                    .getCalendarBackgroundColorOrDefault(calID);
            String selectedCalendarColor = calendarPrefs
                    .getCalendarBackgroundColorOrDefault(calID);

            database.updateAppointmentCalendarAndColors(taskID, calID,
                    selectedCalendarBgColor, selectedCalendarColor);
        }

        syncAccountLater(0, taskID, "", calID, "");

    }

    /**
     * Rewrites the saved account list from the device, then requests calendar tokens only for
     * accounts that own at least one selected calendar, one entry per distinct name. If no
     * calendar is selected yet, the calendar lists are fetched and saved instead. With no Google
     * account on the device, nothing happens.
     */
    public void syncAllAccounts() {

        Account[] accounts = loadAccounts();
        int numberOfAccounts = accounts.length;

        if (numberOfAccounts > 0) {

            // Names that are no longer on the device become null entries below, and the token walk
            // gives them empty tokens.
            List<String> accNames = getCalendarAccountNames();

            if (accNames != null && accNames.size() > 0) {

                Account[] acc = new Account[accNames.size()];
                for (int i = 0; i < accNames.size(); i++) {
                    acc[i] = findAccountByName(accNames.get(i));
                }

                String[] tokens = new String[acc.length];

                requestCalendarTokens(acc, tokens, 0);

            } else {
                syncAccountsAsync();
            }
        }

    }

    /**
     * Collects the distinct account names of the selected Google Tasks lists and starts the tasks
     * token walk; with none selected, nothing happens. Unlike syncAllAccounts, it does not rewrite
     * the saved account list first.
     */
    public void syncTasksAccounts() {
        CommonUtils.logDebug("getAccounts_Tokens_StartService_Tasks");
        List<String> accNames = getTaskAccountNames();
        int numberOfAccounts = accNames.size();
        if (numberOfAccounts > 0) {
            Account[] acc = new Account[numberOfAccounts];
            for (int i = 0; i < numberOfAccounts; i++) {
                acc[i] = findAccountByName(accNames.get(i));
            }
            String[] tokens = new String[numberOfAccounts];
            requestTasksTokens(acc, tokens, 0);
        }
    }

    /**
     * Device accounts are written to the database on every call. An empty device list leaves the
     * saved rows untouched, because saveAccounts skips it.
     */
    public Account[] loadAccounts() {
        Account[] accounts = getAccountsForSync();
        saveAccounts(accounts);
        return accounts;
    }

    /**
     * Fetches and saves every device account's calendar list. The token chain starts at index 0
     * with a fresh retry count. Without device accounts, nothing starts.
     */
    public void syncAccountsAsync() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                Account[] googleAccounts = loadAccounts();
                if (googleAccounts != null && googleAccounts.length > 0) {
                    String[] tokens = new String[googleAccounts.length];
                    calendarListRetries = 0;
                    fetchCalendarToken(googleAccounts, tokens, 0);
                }

            }
        });
        t.start();

    }

    /*
     * Fetch a calendar token per account, then read and save the calendar lists
     */
    public void fetchCalendarToken(final Account[] accounts, final String[] tokens,
                                   final int offset) {

        // Unlike requestCalendarTokens, a missing consent path does not stop the walk here. A
        // bundle with no token and no intent that can be shown stores an empty token, and the next
        // account follows.
        final Account acc = accounts[offset];

        if (acc != null) {
            accountManager.getAuthToken(acc,
                    "oauth2:https://www.googleapis.com/auth/calendar", true,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                Bundle bundle = future.getResult();

                                if (bundle
                                        .containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                    String token = bundle
                                            .getString(AccountManager.KEY_AUTHTOKEN);
                                    storeTokenAndNextAccount(token, accounts,
                                            tokens, offset);
                                } else {
                                    // When consent is needed and an Activity is present, the walk
                                    // pauses: no token is stored and the later accounts are not
                                    // requested.
                                    if (bundle
                                            .containsKey(AccountManager.KEY_INTENT)
                                            && activity != null) {
                                        /*
                                         * ask the user for permission
                                         */
                                        Intent intent = bundle
                                                .getParcelable(AccountManager.KEY_INTENT);
                                        int flags = intent.getFlags();
                                        flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                        intent.setFlags(flags);
                                        activity.startActivityForResult(intent,
                                                2);

                                    } else {
                                        reportSyncError(acc,
                                                "NO KEY_INTENT TRIGGERED", "");

                                        storeTokenAndNextAccount("", accounts,
                                                tokens, offset);
                                    }

                                }
                            } catch (Exception e) {

                                // Exceptions retry the same index while calendarListRetries stays
                                // under 3, invalidating the cached token first. That gives two
                                // retries; the third failure stores an empty token and moves on.
                                e.printStackTrace();
                                calendarListRetries++;
                                if (calendarListRetries < 3) {
                                    invalidateToken(acc, null);
                                    fetchCalendarToken(accounts, tokens, offset);

                                } else {
                                    reportSyncError(acc,
                                            "AUTHENTICATION FAILURE", "error");

                                    storeTokenAndNextAccount("", accounts,
                                            tokens, offset);

                                }

                            }
                        }
                    }, null);
        } else {
            reportSyncError(acc, "CalendarList ACCOUNT IS NULL", "");

            storeTokenAndNextAccount("", accounts, tokens, offset);
        }
    }

    private void reportSyncError(Account account, String message, String token) {

        String accountName = "";
        if (token == null) {
            token = "";
        }

        if (account != null) {
            accountName = account.name;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("SYNC ERROR REPORT    ").append(message).append("___\n\n__")
                .append("TOKEN: ").append(token);

    }

    /**
     * The two arrays are index-aligned: tokens[i] belongs to names[i]. An empty token marks an
     * account whose token could not be obtained.
     */
    private void startCalendarSyncService(String[] names, String[] tokens) {
        Intent intent = new Intent(context, mGoogleCalendarSyncService.class);
        Bundle extras = new Bundle();
        extras.putStringArray("account_names", names);
        extras.putStringArray("tokens", tokens);
        intent.putExtras(extras);
        mGoogleCalendarSyncService.enqueueSync(context, intent);
    }

    /**
     * Collects distinct assoc_account values in first-seen order. The cursor is not moved to its
     * first row here, so getSelectedGoogleTasksAccounts must return it non-null and already
     * positioned.
     */
    private List<String> getTaskAccountNames() {
        Cursor c = database.getSelectedGoogleTasksAccounts();

        List<String> names = new ArrayList<String>();

        while (!c.isAfterLast()) {
            String key = c.getString(c.getColumnIndex("assoc_account"));
            if (!names.contains(key)) {
                names.add(key);
            }
            c.moveToNext();
        }

        c.close();

        return names;
    }

    /**
     * Same as getTaskAccountNames, but over the selected calendars. Duplicates are dropped, so two
     * selected calendars on one account give one name.
     */
    public List<String> getCalendarAccountNames() {
        Cursor c = database.getSelectedGoogleCalendars();

        List<String> names = new ArrayList<String>();

        while (!c.isAfterLast()) {
            String key = c.getString(c.getColumnIndex("assoc_account"));
            if (!names.contains(key)) {
                names.add(key);
            }
            c.moveToNext();
        }

        c.close();

        return names;
    }

    /**
     * Tasks counterpart of requestCalendarTokens, but with notifyAuthFailure set to false. A token
     * obtained while offline is neither stored nor passed on, so the walk ends there and the
     * service is not started.
     */
    public void requestTasksTokens(final Account[] accounts,
                                   final String[] tokens, final int offset) {
        CommonUtils.logDebug("getToken_and_Sync_Tasks");

        final Account acc = accounts[offset];
        if (acc != null) {
            accountManager.getAuthToken(acc, "Manage your tasks", false,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                Bundle bundle = future.getResult();
                                if (bundle
                                        .containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                    if (connectionHelper.isOnline()) {
                                        final String token = bundle
                                                .getString(AccountManager.KEY_AUTHTOKEN);
                                        storeTokenAndNextTasks(token, accounts,
                                                tokens, offset);
                                    }
                                } else {
                                    CommonUtils
                                            .logDebug("DOESNT CONTAIN TOKEN ");

                                    // Logs the bundle's keys to show what AccountManager returned
                                    // instead of a token.
                                    Set<String> s = bundle.keySet();
                                    for (String k : s) {
                                        CommonUtils.logDebug("BUNDLE " + k);
                                    }
                                    if (bundle
                                            .containsKey(AccountManager.KEY_INTENT)
                                            && activity != null) {
                                        Intent intent = bundle
                                                .getParcelable(AccountManager.KEY_INTENT);
                                        int flags = intent.getFlags();
                                        flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                        intent.setFlags(flags);
                                        CommonUtils
                                                .logDebug("DOESNT CONTAIN TOKEN startActivityForResult");
                                        activity.startActivityForResult(intent,
                                                0);

                                    } else {
                                        CommonUtils
                                                .logDebug("DOESNT CONTAIN TOKEN NOR INTENT ");

                                        // A bundle with neither a token nor an intent that can be
                                        // shown counts as a failure, like an exception. It gets
                                        // four retries after invalidating the cached token, then
                                        // an empty token for this index.
                                        tasksTokenRetries++;
                                        if (tasksTokenRetries < 5) {
                                            invalidateToken(acc, null);
                                            requestTasksTokens(accounts,
                                                    tokens, offset);
                                        } else {
                                            storeTokenAndNextTasks("", accounts,
                                                    tokens, offset);
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                tasksTokenRetries++;
                                if (tasksTokenRetries < 5) {
                                    invalidateToken(acc, null);
                                    requestTasksTokens(accounts, tokens, offset);
                                } else {
                                    storeTokenAndNextTasks("", accounts,
                                            tokens, offset);
                                }
                            }

                        }
                    }, null);
        }

        else {
            CommonUtils.logDebug("ACCOUNT IS NULL");

            storeTokenAndNextTasks("", accounts, tokens, offset);
        }

    }

    /**
     * Same index walk as storeTokenAndNextCalendar, but it ends in the tasks sync service; the
     * retry counter is reset for each account.
     */
    private void storeTokenAndNextTasks(final String token,
                                        final Account[] accounts, final String[] tokens, final int offset) {

        tokens[offset] = token;

        int next = offset + 1;
        if (next <= accounts.length - 1) {
            tasksTokenRetries = 0;
            requestTasksTokens(accounts, tokens, next);
        } else {
            String[] accountNames = new String[accounts.length];
            for (int i = 0; i < accountNames.length; i++) {
                if (accounts[i] != null) {
                    accountNames[i] = accounts[i].name;
                } else {
                    accountNames[i] = "";
                }
            }
            startTasksSyncService(accountNames, tokens);
        }

    }

    private void startTasksSyncService(String[] names, String[] tokens) {
        for (int i = 0; i < names.length; i++) {

            CommonUtils.logDebug("startTasksService account_names " + names[i]);

        }
        for (int i = 0; i < tokens.length; i++) {

            // Only whether a token is present is logged, as "***" or empty, so the token itself
            // never reaches the debug log.
            CommonUtils.logDebug("startTasksService tokens "
                    + (tokens[i] == null || tokens[i].length() == 0 ? "" : "***"));

        }
        Intent intent = new Intent(context, mGoogleTasksSyncService.class);
        Bundle extras = new Bundle();
        extras.putStringArray("account_names", names);
        extras.putStringArray("tokens", tokens);
        intent.putExtras(extras);
        mGoogleTasksSyncService.enqueue(context, intent);
    }

    public Account[] getAccountsForSync() {
        return getGoogleAccounts();
    }

    /**
     * Writes each device account with the literal state "selected" after
     * deleteGoogleCalendarAccounts runs, so the saved list matches the device. An empty array
     * changes nothing.
     */
    public void saveAccounts(Account[] accounts) {
        int numberOfAccounts = accounts.length;

        if (numberOfAccounts > 0) {
            database.deleteGoogleCalendarAccounts();
            for (Account acc : accounts) {
                database.saveGoogleCalendarAccount(acc.name, "selected");
            }
        }
    }

    /**
     * Returns only accounts of the com.google type. The array is empty, never null, when there are
     * none, which the length checks in callers rely on.
     */
    public Account[] getGoogleAccounts() {
        return accountManager.getAccountsByType("com.google");
    }

    /**
     * The root URL for a Google REST client: the server stored by AppPrefs.setGoogleApiAddress
     * (one that stands in for Google's), else the service's own defaultRootUrl.
     */
    public static String getApiRootUrl(Context context, String defaultRootUrl) {
        String address = AppPrefs.getGoogleApiAddress(context);
        if (address.length() == 0) {
            return defaultRootUrl;
        }
        // A stored value of host/api comes back as host/api/, and one already ending in a slash
        // comes back unchanged.
        return address.endsWith("/") ? address : address + "/";
    }

    /**
     * Gets a tasks token for one account and, when online, runs one tasks operation through
     * runSyncTaskDelayed; offline, nothing runs. Exceptions retry after invalidating the cached
     * token while tasksTokenRetries, reset by scheduleSync, stays under five. A consent intent is
     * shown only when an Activity is present.
     */
    public void requestTasksToken(final int operation, final Account acc,
                                  final String taskID, final String eventGT, final boolean subtask) {

        if (acc != null) {
            accountManager.getAuthToken(acc, "Manage your tasks", false,
                    new AccountManagerCallback<Bundle>() {

                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                Bundle bundle = future.getResult();

                                if (bundle
                                        .containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                    if (connectionHelper.isOnline()) {
                                        final String token = bundle
                                                .getString(AccountManager.KEY_AUTHTOKEN);

                                        runSyncTaskDelayed(operation, taskID,
                                                eventGT, token, acc, subtask);

                                    }

                                } else if ((bundle
                                        .containsKey(AccountManager.KEY_INTENT))) {
                                    if (activity != null) {
                                        Intent intent = bundle
                                                .getParcelable(AccountManager.KEY_INTENT);
                                        int flags = intent.getFlags();
                                        flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                                        intent.setFlags(flags);
                                        activity.startActivityForResult(intent,
                                                0);
                                    }
                                }
                            } catch (Exception e) {
                                tasksTokenRetries++;
                                if (tasksTokenRetries < 5) {
                                    e.printStackTrace();
                                    invalidateToken(acc, null);
                                    requestTasksToken(operation, acc, taskID,
                                            eventGT, subtask);
                                }

                            }
                        }
                    }, null);
        } else {
            requestTasksToken(operation, acc, taskID, eventGT, subtask);
        }
    }

    /**
     * Any exception from TaskSyncer is caught and turned into false, which makes
     * runSyncTaskDelayed invalidate the token.
     */
    public boolean pushTaskChange(final String taskID,
                                  final String assocAccount, final boolean subTask) {

        try {
            tasksSyncHelper.syncCursorTask(taskID, subTask, assocAccount, true,
                    null);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * ListFixer works through the current TaskSyncer for this account. The stored last task-sync
     * time is rewound to a fixed early value only on success; on failure it stays as it was.
     */
    private boolean purgeDeletedTasks(final String accountName) {

        ListFixer tT = new ListFixer(tasksSyncHelper, accountName);
        if (tT.fixLists()) {
            calendarPrefs.setLastGoogleTaskSync("2010-01-01 00:00:00");

            return true;
        }
        return false;

    }

    /**
     * Builds the Calendar client from the current credential, which also serves as the request
     * initializer, so every request carries its access token. The root URL comes from
     * getApiRootUrl. It must run after the credential is replaced and before any calendar call in
     * the same locked block.
     */
    private boolean initCalendarService() {
        try {
            CalendarRequestInitializer apiKeyInitializer = new CalendarRequestInitializer("YOUR_GOOGLE_API_KEY");
            calendarService = new com.google.api.services.calendar.Calendar.Builder(httpTransport, GsonFactory.getDefaultInstance(), credential)
                    .setHttpRequestInitializer(credential).setApplicationName("egoTimer").setGoogleClientRequestInitializer(apiKeyInitializer)
                    .setRootUrl(getApiRootUrl(context, com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL)).build();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void initTasksService() {
        tasksService = new Tasks.Builder(httpTransport, GsonFactory.getDefaultInstance(), credential)
                .setApplicationName("egoTimer").setHttpRequestInitializer(credential).setGoogleClientRequestInitializer(new TasksRequestInitializer() {
                    @Override
                    public void initializeTasksRequest(TasksRequest<?> request) {
                        // The initializer reads the credential field each time a request is made,
                        // so a request sees whichever credential is current at that moment.
                        // Keeping requests inside the same lock keeps that the token this client
                        // was built for.
                        request.setKey("YOUR_GOOGLE_API_KEY");
                        request.setOauthToken(credential.getAccessToken());
                    }
                }).setRootUrl(getApiRootUrl(context, Tasks.DEFAULT_ROOT_URL)).build();
    }

    /**
     * Returns {background, foreground} for a calendar color id, fetching the full color table on
     * every call. On any failure, including an id missing from the table (which leaves colorDef
     * null), the exception is caught and both slots come back null.
     */
    public String[] getCalendarInfo(String colorId) {
        String[] colors = new String[2];
        try {

            Colors colorLists = calendarService.colors().get().execute();

            ColorDefinition colorDef = colorLists.getCalendar().get(colorId);
            String colorBackground = colorDef.getBackground();
            String colorForeground = colorDef.getForeground();

            colors[0] = colorBackground;
            colors[1] = colorForeground;
            return colors;

        } catch (Exception e) {
            e.printStackTrace();
            return colors;
        }
    }

    /**
     * Reads a task or subtask row into a LocalTask. It pushes the task through
     * TaskSyncer.syncTaskWithList only when the row has a Google task id other than "x"; other
     * rows are left alone. The cursor must arrive on its first row.
     */
    public boolean pushTaskFromDb(final String taskID, final String taskGT,
                                  final String assocAccount, final boolean subtask) {

        Cursor c;
        if (subtask) {
            c = database.getSubtaskById(taskID);
        } else {
            c = database.getTaskById(taskID);
        }
        if (c != null) {

            if (c.getCount() > 0) {

                LocalTask lT = new LocalTask();
                lT.googleTaskId = taskGT;
                lT.rowId = taskID;
                lT.accountName = assocAccount;
                lT.referenceDate = c.getString(c.getColumnIndex("date"));
                lT.title = c.getString(c.getColumnIndex("title"));
                lT.dueDate = c.getString(c.getColumnIndex("dateGT"));
                lT.status = c.getString(c.getColumnIndex("status"));
                // This replaces the taskGT value set above with the row's googleID. googleListId
                // is likewise replaced below by findListIdForType, so the row and the list lookup
                // decide what is sent.
                lT.googleTaskId = c.getString(c.getColumnIndex("googleID"));
                lT.googleListId = c.getString(c
                        .getColumnIndex("google_tasklist_ID"));
                lT.category = c.getString(c.getColumnIndex("category"));

                String tableName;
                if (subtask) {
                    // For subtasks, the category holds the title that appController returns for
                    // this id instead of the row's category column.
                    lT.category = appController.getTaskTitle(taskID, true);
                    tableName = "subtasks";
                } else {
                    tableName = "tasks";
                }
                lT.googleListId = tasksSyncHelper.findListIdForType(taskID, tableName);

                if (CommonUtils.isNotEmpty(lT.googleTaskId) && !lT.googleTaskId.equals("x")) {
                    tasksSyncHelper.syncTaskWithList(lT, assocAccount, (List) null, "");
                }

            }
            c.close();
        }

        return false;
    }

    /**
     * summary carries the calendar id; GoogleEventSync.deleteEvent decides the result.
     */
    public boolean deleteCalendarEvent(String eventGT, String summary,
                                       String token) {
        return GoogleEventSync.deleteEvent(calendarService, eventGT, summary);
    }

    /**
     * Always returns true. Cursors from getGoogleCalendar are closed after each check.
     */
    public boolean cleanOrphanCalendars() {

        // The loop starts without moving the cursor, so getAppointmentCalendars must return it
        // already on its first row.
        Cursor cApp = database.getAppointmentCalendars();
        if (cApp != null) {
            while (!cApp.isAfterLast()) {
                String assocCal = cApp.getString(cApp
                        .getColumnIndex("assoc_calendar"));
                if (assocCal != null) {
                    Cursor c = database.getGoogleCalendar(assocCal);
                    if (c != null) {
                        // No saved Google calendar row has this id, so reassignCalendar moves it
                        // to "primary".
                        if (c.getCount() <= 0) {
                            database.reassignCalendar(assocCal,
                                    "primary");
                        }
                        c.close();
                    }
                }
                cApp.moveToNext();
            }
            cApp.close();
        }
        return true;
    }

    /**
     * Reads the appointment row and updates event eventGT in the calendar passed as summary
     * through GoogleEventSync.updateEvent. The description sent is always empty. Returns false
     * when the row is missing.
     */
    public boolean insertCalendarEvent(String taskID, String eventGT,
                                       String summary, String accountName) {

        Cursor c = database.getAppointmentDetails(taskID);
        if (c != null) {

            if (c.getCount() > 0) {
                String title = c.getString(c.getColumnIndex("title"));
                final String description = "";
                String startDate = c.getString(c.getColumnIndex("dateGT"));
                String endDate = c.getString(c.getColumnIndex("enddate"));
                final String repeatDays = c.getString(c
                        .getColumnIndex("repeatXdays"));
                final String repeatCountDate = c.getString(c
                        .getColumnIndex("repeats_enddate"));

                final String repeatInterval = c.getString(c
                        .getColumnIndex("interval"));
                final String repeatCount = c.getString(c
                        .getColumnIndex("repeats_count"));
                final String monday = c.getString(c.getColumnIndex("isRoutineMo"));
                final String tuesday = c
                        .getString(c.getColumnIndex("isRoutineTu"));
                final String wednesday = c.getString(c
                        .getColumnIndex("isRoutineWe"));
                final String thursday = c.getString(c
                        .getColumnIndex("isRoutineTh"));
                final String friday = c.getString(c.getColumnIndex("isRoutineFr"));
                final String saturday = c.getString(c
                        .getColumnIndex("isRoutineSa"));
                final String sunday = c.getString(c.getColumnIndex("isRoutineSu"));
                String exdate = c.getString(c.getColumnIndex("EXDATE"));

                String calID = summary;

                // A null, empty or "primary" calendar is replaced by getCalendarOrPrimary for the
                // account, and the appointment's calendar and colours are rewritten to match.
                if (calID == null || calID.length() == 0 || calID.equals("primary")) {
                    calID = database.getCalendarOrPrimary(accountName);

                    String selectedCalendarBgColor = calendarPrefs
                            .getCalendarBackgroundColorOrDefault(calID);

                    String selectedCalendarColor = calendarPrefs
                            .getCalendarBackgroundColorOrDefault(calID);

                    database.updateAppointmentCalendarAndColors(taskID, calID,
                            selectedCalendarBgColor, selectedCalendarColor);
                }

                // Date-only starts split two ways. A one-off all-day event gets an end one day
                // later, while a repeating one becomes a timed span from midnight of the start day
                // to 23:59:59.999 of the end day.
                if (startDate.length() == 10) {
                    if (repeatDays.length() == 0) {
                        Calendar cal = CommonUtils.parseCalendar(endDate,
                                "yyyy-MM-dd", false);
                        cal.add(Calendar.DAY_OF_YEAR, 1);// full day events need
                        // DTEND(+1day)
                        String sEndNew = CommonUtils.formatCalendar(cal,
                                "yyyy-MM-dd");
                        endDate = sEndNew;

                    } else {

                        Calendar sC = CommonUtils.parseCalendar(startDate,
                                "yyyy-MM-dd", false);
                        sC.set(Calendar.HOUR, 0);
                        sC.set(Calendar.MINUTE, 0);
                        sC.set(Calendar.SECOND, 0);
                        sC.set(Calendar.MILLISECOND, 0);

                        String sStart = CommonUtils.formatCalendar(sC,
                                "yyyy-MM-dd HH:mm:ss");
                        startDate = sStart;

                        Calendar cal = CommonUtils.parseCalendar(endDate,
                                "yyyy-MM-dd", false);
                        cal.set(Calendar.HOUR, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                        cal.set(Calendar.MILLISECOND, 999);
                        String sEndNew = CommonUtils.formatCalendar(cal,
                                "yyyy-MM-dd HH:mm:ss");
                        endDate = sEndNew;

                    }
                } else {
                    startDate = CommonUtils.formatDateFromUtc(startDate,
                            "yyyy-MM-dd HH:mm:ss");
                    endDate = CommonUtils.formatDateFromUtc(endDate,
                            "yyyy-MM-dd HH:mm:ss");
                }

                return GoogleEventSync.updateEvent(
                        calendarService, title, description, startDate,
                        endDate, eventGT, repeatDays, calID, repeatCountDate,
                        repeatInterval, repeatCount, monday, tuesday,
                        wednesday, thursday, friday, saturday, sunday, exdate);

            }
        }

        return false;

    }

    /**
     * Queues operation 3, which deletes the instance of recurring event eventGT whose start string
     * equals oldCalSummary. The task id is not needed and is passed empty. Returns false without
     * queueing when eventGT is empty or "x".
     */
    public boolean queueCalendarSync(final String eventGT,
                                     final String calendarId, final String oldCalSummary) {
        if (eventGT.length() > 0 && !eventGT.equals("x")) {
            String calID = calendarId;

            if (calID == null || calID.length() == 0) {
                calID = database.getMostUsedCalendar();
            }

            syncAccountLater(3, "", eventGT, calID, oldCalSummary);
            return true;
        }
        return false;
    }

    /**
     * Pages through the instances of recurring event eventGT in calendar summary, 500 per page
     * with deleted ones included. It deletes the first instance whose
     * GoogleEventSync.getEventStart value equals oldCalSummary. A failed request for the first
     * page or any later page ends the search without reporting anything.
     */
    public void findAndUpdateEvent(final String eventGT, final String summary,
                                   final String token, final String oldCalSummary) {

        Events eventList;

        try {
            eventList = calendarService.events().instances(summary, eventGT)
                    .setShowDeleted(Boolean.valueOf(true)).setMaxResults(Integer.valueOf(500)).execute();

        } catch (IOException e) {
            e.printStackTrace();
            eventList = null;
        }
        // breaker counts instances across pages but is checked only before each page. With pages
        // of 200 and no match, three pages (600 items) are read, then a fourth is fetched, and the
        // loop exits without reading it.
        int breaker = 0;
        while (breaker < 500) {

            if (eventList == null) {
                return;
            }

            for (Event evt : eventList.getItems()) {
                breaker++;
                String key = GoogleEventSync.getEventStart(evt);
                // equals is called on oldCalSummary, so it must not be null; syncAccountLater
                // passes it through unchanged.
                if (oldCalSummary.equals(key)) {
                    GoogleEventSync.deleteEvent(calendarService, evt.getId(),
                            summary);
                    return;
                }
            }

            String pageToken = eventList.getNextPageToken();
            if (pageToken != null && pageToken.length() > 0) {

                try {
                    eventList = calendarService.events().instances(summary, eventGT)
                            .setShowDeleted(Boolean.valueOf(true)).setMaxResults(Integer.valueOf(500))
                            .setPageToken(pageToken).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            } else {

                return;
            }

        }

    }

}
