/*
 * Syncs the app's local tasks with Google Tasks for one or more Google accounts, as a queued
 * background job. onHandleWork reads account names and matching auth tokens from the intent extras
 * and passes a Runnable to CommonUtils.runInBackground. That Runnable calls syncAllAccounts, which
 * builds a Tasks API client and a TaskSyncer for each account and calls performSync. performSync
 * runs a fixed sequence: fetch lists and tasks, delete locally deleted tasks remotely, load local
 * changes, collect remote entries into pendingTasks, prune stale ones, save remote entries
 * locally, then push local changes. The steps share state in fields such as pendingTasks,
 * completedTasks, afterDate, firstSync and syncOk, so they must run in that order for one account
 * at a time. Start, end, stop and failure are announced by broadcasts with the action
 * "GoogleSyncTasks".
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
import android.os.NetworkOnMainThreadException;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksRequest;
import com.google.api.services.tasks.TasksRequestInitializer;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;

public class mGoogleTasksSyncService extends JobIntentService {


    /**
     * Queues the work under job id 1016. The intent must carry both the "account_names" and
     * "tokens" string arrays, and they must be index-aligned, because syncAllAccounts reads the
     * token for account i from position i.
     */
    public static void enqueue(Context context, Intent work) {
        JobIntentService.enqueueWork(context, mGoogleTasksSyncService.class, 1016, work);
    }

    /**
     * Task lists of the account being synced. fetchTaskLists replaces this list at the start of
     * each performSync, and purgeDeletedTasks, fetchTaskTitles and updateLocalTasks read it.
     */
    List<TaskList> taskLists = null;

    EgoTimerDatabase database;

    String accountName;
    /**
     * Local tasks changed since afterDate that belong to this account or to no account.
     * loadPendingTasks builds them and updateLocalTasks pushes them.
     */
    List<LocalTask> localTasks;
    /**
     * Start of the sync window, formatted as "yyyy-MM-dd HH:mm:ss". It is the account's stored
     * last sync time minus 20 minutes, so a last sync at 10:15:00 gives 09:55:00.
     */
    String afterDate;
    /**
     * Taken when performSync starts for an account. It is stored as that account's last sync only
     * if syncOk is still true at the end.
     */
    String syncTime;
    long dayRange;
    GoogleCredential credential;
    /**
     * True while the account's stored last sync equals the "2010-01-01 00:00:00" marker. In that
     * case no local changes are loaded or purged, and remote tasks are fetched with no date
     * filter.
     */
    boolean firstSync;
    List<Task> googleTasks;
    /**
     * Remote tasks flagged deleted or with status "cancelled". buildEntry collects them and
     * removeDeletedRemote applies them locally.
     */
    List<Task> completedTasks;

    /**
     * Cleared by failed fetches. When it is false, performSync returns false and the account's
     * last sync time is not advanced.
     */
    boolean syncOk;
    String[] accountNames;
    /**
     * Index-aligned with accountNames. requestAuthToken overwrites an entry here when it gets a
     * new token.
     */
    String[] authTokens;
    /**
     * The default Google Tasks account from prefs. Only when the synced account equals it does
     * syncTasks run pushLocalTasks.
     */
    String lastAccount;
    String currentToken;
    AppController appController;

    AppPrefs prefs;
    /**
     * Counts failed performSync runs over all accounts and retries within this job. Once it
     * reaches 3, syncAllAccounts stops asking for new tokens.
     */
    int failCount = 0;
    AccountManager accountManager;

    /**
     * Remote entries waiting to be saved locally, looked up by Google id through indexOfEntry.
     * clearState empties it at the start of every performSync.
     */
    List<SyncEntry> pendingTasks = new ArrayList<SyncEntry>();
    List<String> pendingIds = new ArrayList<String>();
    List<String> processedIds = new ArrayList<String>();


    /**
     * Set once per runSync. saveEntry uses it as the date of tasks it creates from remote entries.
     */
    String syncStartTime;

    private final HttpTransport httpTransport = new NetHttpTransport();
    Tasks tasksService;

    public mGoogleTasksSyncService() {
        new Handler();
        accountName = "";
        syncTime = "";
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // The database is opened and addGoogleAccountColumns is called before any of the sync
        // queries below run.
        database = new EgoTimerDatabase(this);
        appController = new AppController(this);

        prefs = new AppPrefs(this);
        dayRange = prefs.getCloudUserId();

        database.open();
        database.addGoogleAccountColumns();

        // One credential object serves every account. syncAllAccounts swaps its access token per
        // account, and the request initializer in initTasksService reads the token from it on each
        // request.
        credential = new GoogleCredential();
        accountManager = AccountManager.get(this);

        Bundle bundle;
        googleTasks = new ArrayList<Task>();

        lastAccount = prefs.getDefaultGoogleTasksAccount();

        new ArrayList<String>();

        if (intent != null) {

            bundle = intent.getExtras();

            if (bundle != null) {

                accountNames = bundle.getStringArray("account_names");
                authTokens = bundle.getStringArray("tokens");

                // If either array is missing, the job ends here with no sync and no broadcast.
                if (accountNames != null && authTokens != null) {

                    runSyncInBackground();

                }
            }
        }

    }


    private void notifySyncStart() {
        broadcastSyncStart();
    }

    private void notifySyncEnd() {
        /*
         * Called when the sync ends.
         */

        broadcastSyncEnd();
    }


    private void clearState() {
        pendingTasks.clear();
        pendingIds.clear();
        processedIds.clear();
    }

    /**
     * Broadcasts the start, syncs every account, then broadcasts the end and stop and reports the
     * task table change. syncAllAccounts can return early while a new token is requested, so
     * finishSync may run here before that retried sync has finished.
     */
    private void runSync() {

        CommonUtils.logDebug("GTASKSYNC doStart");

        syncStartTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        credential.setAccessToken(currentToken);

        notifySyncStart();

        syncAllAccounts();

        finishSync();

    }

    /**
     * Walks every local task returned for the cloud user id, in date order. Each one is pushed
     * through taskSyncer.syncTaskToList, with concatenateTaskTitles(taskID, "tasks") passed as its
     * sync key. Only syncTasks calls this, and only for the default account.
     */
    private void pushLocalTasks() {

        // Passes dayRange, the cloud user id, as the assigned user whose tasks are pushed.
        Cursor tasks = database.getLocalTasks("date ASC", dayRange);

        if (tasks != null) {

            if (tasks.getCount() > 0) {
                // A new cursor sits before its first row, so it must be moved to the first row
                // before any getString call.
                tasks.moveToFirst();
                while (!tasks.isAfterLast()) {

                    String taskID = tasks.getString(tasks
                            .getColumnIndex("_id"));

                    String title = tasks.getString(tasks
                            .getColumnIndex("title"));


                    String status = tasks.getString(tasks
                            .getColumnIndex("status"));

                    String category = tasks.getString(tasks
                            .getColumnIndex("category"));
                    
                    String dateGT = tasks.getString(tasks
                            .getColumnIndex("dateGT"));

                    String syncKey = taskSyncer.concatenateTaskTitles(taskID, "tasks");

                    taskSyncer.syncTaskToList(title, status, taskID, category, dateGT, syncKey, accountName);

                    tasks.moveToNext();

                }
            }

            tasks.close();

        }
    }

    private boolean fetchAllTasks() {

        googleTasks = new ArrayList<Task>();
        String next_page_token = "";
        int page = 0;

        try {
            // The first page is requested without a token. Each later page is requested with the
            // token from the page before it.
            com.google.api.services.tasks.model.Tasks taskList = tasksService.tasks().list("@default").execute();

            while (page < 25) {

                page++;
                if (taskList != null && taskList.getItems() != null) {
                    googleTasks.addAll(taskList.getItems());

                    next_page_token = taskList.getNextPageToken();

                    if (next_page_token != null && next_page_token.length() > 0) {


                        try {
                            taskList = tasksService.tasks().list(("@default")).setPageToken(next_page_token).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;

                        }
                    } else  {
                        /*
                         * No more pages to fetch.
                         */
                        return false;
                    }
                } else {
                    /*
                     * No tasks.
                     */
                    return false;
                }

            }

            return false;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the Tasks client for the current credential, with the root URL from
     * GoogleSyncManager.getApiRootUrl and the library's default URL passed to it. If building
     * throws, the exception is printed and tasksService keeps whatever it held before, which is
     * null for the first account.
     */
    private void initTasksService() {
        try {
            tasksService = new Tasks.Builder(httpTransport, GsonFactory.getDefaultInstance(), credential)
                    .setApplicationName("egoTimer")
                    .setHttpRequestInitializer(credential)
                    .setGoogleClientRequestInitializer(new TasksRequestInitializer() {

                        @Override
                        public void initializeTasksRequest(TasksRequest<?> request) {
                            request.setKey("YOUR_API_KEY");
                            // The token is read when each request is initialized, so a later
                            // change to the credential's token applies to requests built after
                            // that change.
                            request.setOauthToken(credential.getAccessToken());
                        }
                    })
                    .setRootUrl(GoogleSyncManager.getApiRootUrl(this, Tasks.DEFAULT_ROOT_URL))
                    .build();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runSyncInBackground() {
        CommonUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                runSync();
            }
        });
    }

    /**
     * Order: the end broadcast, then the stop broadcast, then appController.pushCloudChange is
     * called for the TASKS table.
     */
    private void finishSync() {
        notifySyncEnd();
        broadcastStop();
        appController.pushCloudChange(CloudSync2.SyncTable.TASKS);
    }

    /**
     * Asks AccountManager for a fresh token for the account at position index. When the callback
     * runs, syncAllAccounts restarts from the first account on a new thread. If the result holds
     * KEY_INTENT instead of a token, nothing further runs, so the remaining accounts are not
     * synced in this job.
     */
    public void requestAuthToken(Account account, final int index) {

        if (account != null) {


            // The callback runs with a null handler, so the account manager delivers it on the
            // main thread; the rerun of syncAllAccounts is started on a new thread from there.
            accountManager.getAuthToken(account, "Manage your tasks", true, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {

                    try {

                        Bundle bundle = future.getResult();

                        if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                            // The new token goes into the same index, so the restarted
                            // syncAllAccounts picks it up for this account.
                            authTokens[index] = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    syncAllAccounts();

                                }
                            }).start();
                        } else if (bundle.containsKey(AccountManager.KEY_INTENT)){

                        }


                    } catch (Exception e) {
                        // On failure the old token is invalidated and the whole loop runs again.
                        // This chain stays bounded because syncAllAccounts only calls back here
                        // while failCount is below 3.
                        accountManager.invalidateAuthToken("com.google", authTokens[index]);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                syncAllAccounts();

                            }
                        }).start();

                    }




                }
            }, null );
        } else {
            /*
             * No matching account.
             */
            new Thread(new Runnable() {
                @Override
                public void run() {
                    syncAllAccounts();

                }
            }).start();
        }
    }

    /**
     * Deletes the remote task only if pendingTasks still holds an entry with this Google id. That
     * entry supplies the list id; without it, getTaskIdFor returns "" and nothing is sent.
     */
    public void deleteTask(String googleId) {
        final String taskId = getTaskIdFor(googleId);


        if (taskId.length() > 0) {

            try {
                // The Tasks API takes the list id first and the task id second. Here taskId holds
                // the list id and googleId the task id.
                tasksService.tasks().delete(taskId, googleId).execute();

            } catch (Exception e) {

                e.printStackTrace();

            }

        }
    }

    /**
     * All local tasks are pushed only for the default account. The changed tasks gathered by
     * loadPendingTasks are pushed for every account.
     */
    public void syncTasks(List<LocalTask> localTasks) {
        if (isCurrentAccount(accountName)) {
            pushLocalTasks();
        }

        updateLocalTasks(localTasks);
    }

    /**
     * Returns the "com.google" account whose name equals account_name exactly. Returns null for a
     * null name or when no account matches.
     */
    public Account findAccount(String account_name) {


        Account[] accounts = null;

        Account account = null;

        if (account_name != null) {

            accounts = accountManager
                    .getAccountsByType("com.google");

            for (Account candidate : accounts) {
                if (account_name.equals(candidate.name)) {
                    account = candidate;
                    break;
                }
            }
        }
        return account;
    }

    /**
     * Returns the list id of the first pendingTasks entry with this Google id, or "" when there is
     * none.
     */
    public String getTaskIdFor(String googleId) {

        int index = indexOfEntry(googleId);

        if (index > -1) {
            SyncEntry entry = pendingTasks.get(index);

            if (entry != null) {
                return entry.taskList.getId();
            }
        }

        return "";
    }


    /**
     * Remote deletions are applied first. removeStaleLocal then shrinks pendingTasks, so
     * mergeRemoteEntries, which runs after this, never saves the entries it removed.
     */
    public void removeStaleTasks(String account_name) {

        removeDeletedRemote(account_name);

        removeStaleLocal();


    }


    /**
     * Sends the extra "Stop"="stop" on the "GoogleSyncTasks" action through the application
     * context.
     */
    public void broadcastStop() {


        Intent i = new Intent("GoogleSyncTasks");

        Bundle bun = new Bundle();
        bun.putString("Stop", "stop");

        i.putExtras(bun);

        getApplicationContext().sendBroadcast(i);

    }

    /**
     * For each remote task in completedTasks, marks the local task with that Google id as deleted
     * unless its status is "inactive". When no task matches, the subtask with that Google id gets
     * status "deleted". Only one row is read per Google id.
     */
    public void removeDeletedRemote(String account_name) {

        for (Task task : completedTasks) {

            String googleId = task.getId();

            boolean found = false;

            Cursor tasks = database.getTaskByGoogleId(googleId);

            if (tasks != null) {

                if (tasks.getCount() > 0) {

                    found = true;

                    String taskID = tasks.getString(tasks
                            .getColumnIndex("_id"));

                    if (!tasks.getString(tasks
                            .getColumnIndex("status")).equals("inactive")) {
                        database.markTaskDeleted(taskID);
                    }

                    tasks.moveToNext();

                }

                tasks.close();
            }

            if (!found) {
                tasks = database.getSubtaskByGoogleId(googleId);

                if (tasks != null) {

                    if (tasks.getCount() > 0) {

                        String subtaskID = tasks.getString(tasks
                                .getColumnIndex("_id"));

                        database.setSubtaskStatus(subtaskID, "deleted");

                        tasks.moveToNext();

                    }

                    tasks.close();
                }
            }
        }
    }





    /**
     * Sends "SyncingGoogleTasks"="false", the counterpart of the "true" sent by
     * broadcastSyncStart.
     */
    public void broadcastSyncEnd() {


        Intent i = new Intent("GoogleSyncTasks");

        Bundle bun = new Bundle();
        bun.putString("SyncingGoogleTasks", "false");

        i.putExtras(bun);

        getApplicationContext().sendBroadcast(i);

    }







    /**
     * The stored value "2010-01-01 00:00:00" marks an account that has never synced.
     * getLastSyncDate returns the same value for that case.
     */
    public boolean isFirstSync(String account_name) {

        String lastTasksSync = database
                .getGoogleTasksLastSync(account_name);

        if (lastTasksSync
                .equals("2010-01-01 00:00:00"))
            return true;
        else
            return false;

    }



    /**
     * Only on its first call does it invalidate the credential's token and clear it. Every call
     * broadcasts "Failure"="true" and stops the service. fetchTaskTitles calls it when taskLists
     * is null.
     */
    public void handleFailure() {

        if(retryAuth){
            accountManager.invalidateAuthToken("com.google", credential.getAccessToken());
            credential.setAccessToken(null);
            retryAuth = false;
        }

        Intent i = new Intent("GoogleSyncTasks");

        Bundle bun = new Bundle();
        bun.putString("Failure", "true");

        i.putExtras(bun);

        getApplicationContext().sendBroadcast(i);

        stopSelf();

    }

    /**
     * One-shot flag: handleFailure invalidates the token at most once per service instance.
     */
    boolean retryAuth = true;

    /**
     * A linear search of googleTasks by task id. It returns false when googleTasks is null or when
     * no task matches.
     */
    public boolean containsTask(String google_id) {

        if (googleTasks != null) {
            for (Task task : googleTasks) {

                if (task.getId().equals(google_id))
                    return true;
            }
        }

        return false;
    }

    /**
     * Sends "SyncingGoogleTasks"="true" on the "GoogleSyncTasks" action. notifySyncStart calls it
     * once per runSync.
     */
    public void broadcastSyncStart() {


        Intent i = new Intent("GoogleSyncTasks");

        Bundle bun = new Bundle();
        bun.putString("SyncingGoogleTasks", "true");

        i.putExtras(bun);

        getApplicationContext().sendBroadcast(i);

    }



    /**
     * The steps below depend on one another in this order. fetchTaskLists fills taskLists and
     * googleTasks, which fetchTaskTitles and buildEntry read. fetchTaskTitles fills pendingTasks
     * and completedTasks. removeStaleTasks prunes pendingTasks before mergeRemoteEntries saves it.
     * syncTasks then pushes local changes. The method returns false without touching the last sync
     * time when tasksService is null or when any step cleared syncOk.
     */
    public boolean performSync(String account_name) {

        clearState();

        firstSync = isFirstSync(account_name);

        syncOk = true;

        afterDate = getLastSyncDate(account_name);

        // Widens the window by 20 minutes. A last sync at 10:15:00 becomes 09:55:00, so changes
        // stamped up to 20 minutes before the previous sync fall inside the window again.
        afterDate = CommonUtils.addMinutesFormatted(-20, afterDate,
                "yyyy-MM-dd HH:mm:ss", false);

        // Taken before any fetch runs. On success it becomes the account's last sync time in
        // updateGoogleTasksAccount.
        syncTime = CommonUtils.currentDateFormatted(
                "yyyy-MM-dd HH:mm:ss", true);


        if (tasksService != null) {

            fetchTaskLists();

            // saveEntry later compares entry categories with taskSyncer.defaultListId, so that
            // value is refreshed here before any entry is saved.
            taskSyncer.refreshDefaultListId();

            purgeDeletedTasks();

            localTasks = loadPendingTasks();

            fetchTaskTitles();

            removeStaleTasks(account_name);

            mergeRemoteEntries();

            syncTasks(localTasks);

            if (syncOk) {

                database.updateGoogleTasksAccount(account_name, syncTime);

                return true;
            }

            return false;
        } else {

            return false;
        }


    }

    TaskSyncer taskSyncer;

    /**
     * For local tasks changed since afterDate with status "deleted" or "deleted_forever", deletes
     * the remote copy through taskSyncer.deleteTaskFromList. Tasks tied to a different Google
     * account are skipped. Nothing runs on a first sync.
     */
    public void purgeDeletedTasks() {
        /*
         * Method for getting rid of already deleted tasks.
         *
         */

        if (!firstSync) {

            Cursor cursor = database.getGoogleTasksSince(afterDate);

            if (cursor != null) {

                if (cursor.getCount() > 0) {

                    while (!cursor.isAfterLast()) {

                        LocalTask item = new LocalTask();

                        item.rowId = cursor.getString(cursor
                                .getColumnIndex("_id"));

                        item.googleTaskId = cursor.getString(cursor
                                .getColumnIndex("googleID"));

                        item.googleListId = cursor
                                .getString(cursor
                                        .getColumnIndex("google_tasklist_ID"));
                        item.title = cursor.getString(cursor
                                .getColumnIndex("title"));
                        cursor.getString(cursor.getColumnIndex("body"));



                        item.category = cursor.getString(cursor
                                .getColumnIndex("category"));

                        item.status = cursor.getString(cursor.getColumnIndex("status"));

                        item.dueDate = cursor
                                .getString(cursor.getColumnIndex("dateGT"));


                        item.accountName = cursor.getString(cursor.getColumnIndex("googleAccount"));

                        item.notes = taskSyncer.concatenateTaskTitles(item.rowId, "tasks");

                        boolean del = false;

                        if (item.status.equals("deleted") || item.status.equals("deleted_forever") ) {

                            /*
                             * If an item has a Google account set, it should
                             * remain untouched, unless the sync account and the
                             * item's account are the same.
                             */
                            boolean itemBelongsToThisAccount = true;

                            // Example: while syncing account "a", an item with an empty account or
                            // with account "a" is deleted remotely, and an item with account "b"
                            // is left alone.
                            if (CommonUtils.isNotEmpty(item.accountName)) {
                                if (!item.accountName.equals(accountName)) {
                                    itemBelongsToThisAccount = false;
                                }
                            }

                            if (itemBelongsToThisAccount) {
                                del = true;
                            }

                        }

                        if (del) {
                            taskSyncer.deleteTaskFromList(item.googleTaskId, accountName, taskLists);
                        }

                        cursor.moveToNext();

                    }
                }
            }

            cursor.close();
        }
    }

    /**
     * Reads the same window as purgeDeletedTasks and keeps tasks whose status is not exactly
     * "deleted" and that belong to this account or to none. A "deleted_forever" task passes this
     * status check. On a first sync the list is empty.
     */
    public List<LocalTask> loadPendingTasks() {

        List<LocalTask> pendingTasks = new ArrayList<LocalTask>();

        if (firstSync)
            return pendingTasks;

        Cursor cursor = database.getGoogleTasksSince(afterDate);

        if (cursor != null) {

            if (cursor.getCount() > 0) {

                while (!cursor.isAfterLast()) {

                    LocalTask sync_entry = new LocalTask();

                    sync_entry.rowId = cursor.getString(cursor
                            .getColumnIndex("_id"));

                    sync_entry.googleTaskId = cursor.getString(cursor
                            .getColumnIndex("googleID"));

                    sync_entry.googleListId = cursor
                            .getString(cursor
                                    .getColumnIndex("google_tasklist_ID"));

                    sync_entry.title = cursor.getString(cursor
                            .getColumnIndex("title"));
                    cursor.getString(cursor.getColumnIndex("body"));


                    sync_entry.category = cursor.getString(cursor
                            .getColumnIndex("category"));

                    sync_entry.status = cursor.getString(cursor
                            .getColumnIndex("status"));

                    sync_entry.dueDate = cursor.getString(cursor
                            .getColumnIndex("dateGT"));

                    sync_entry.accountName = cursor
                            .getString(cursor.getColumnIndex("googleAccount"));

                    // The local "date" column. updateLocalTasks passes it to hasMatchingEntry as
                    // the time the local change is compared by.
                    sync_entry.referenceDate = cursor.getString(cursor.getColumnIndex("date"));


                    sync_entry.notes = taskSyncer.concatenateTaskTitles(sync_entry.rowId, "tasks");

                    if (!sync_entry.status.equals("deleted")) {

                        {

                            boolean add = false;

                            /*
                             * If an item has a Google account set, it should
                             * remain untouched, unless the sync account and the
                             * item's account are the same.
                             */
                            boolean itemBelongsToThisAccount = true;

                            if (CommonUtils.isNotEmpty(sync_entry.accountName)) {
                                if (!sync_entry.accountName.equals(accountName)) {
                                    itemBelongsToThisAccount = false;
                                }
                            }

                            if (itemBelongsToThisAccount) {
                                add = true;
                            } else {
                                add = false;
                            }

                            if (add) {
                                pendingTasks.add(sync_entry);
                            }
                        }

                    }

                    cursor.moveToNext();

                }
            }

            cursor.close();
        }

        return pendingTasks;
    }

    /**
     * True only when both names are non-empty and equal.
     */
    private boolean isCurrentAccount(String account_name) {
        if (CommonUtils.isNotEmpty(account_name)) {
            if (CommonUtils.isNotEmpty(lastAccount)) {
                if (account_name.equals(lastAccount)) {
                    return true;
                } else {

                    return false;
                }
            } else {


                return false;
            }
        } else {


            return false;
        }
    }

    /**
     * Fetches the tasks of each list and turns them into entries in pendingTasks and
     * completedTasks. A null result for one list clears syncOk, but the other lists are still
     * fetched.
     */
    public void fetchTaskTitles() {

        CommonUtils.logDebug("getTaskTitlesFromGoogle");
        completedTasks = new ArrayList<Task>();

        if (taskLists != null) {

            for (TaskList taskList : taskLists) {

                CommonUtils.logDebug("getTaskTitlesFromGoogle TASKLIST: " + taskList.getTitle());
                CommonUtils.logDebug("getTasks afterThisDate: " + afterDate);

               boolean forceRefresh = true;
               boolean showCompleted = false;
                String afterThisDate = afterDate;

                // On a first sync the fetch uses no date, no completed tasks and no forced
                // refresh. Later syncs ask for tasks after afterDate, including completed ones,
                // with forceRefresh true.
                if (firstSync) {
                    forceRefresh = false;
                    showCompleted = false;
                    afterThisDate = null;
                } else {
                    showCompleted = true;
                }

                final List<Task> tasks = taskSyncer.fetchTasks(taskList, afterThisDate, showCompleted, forceRefresh);


                if (tasks != null) {

                    // Runs before the tasks are added, so a list with at most one task and no
                    // titled task still gets a local category.
                    cleanupEmptyCategory(taskList, tasks);

                    for (Task task : tasks) {
                        addTaskIfValid(task, taskList);
                    }


                } else {

                    syncOk = false;
                }
            }


        } else {

            handleFailure();
        }

    }

    /**
     * Pages through the account's task lists, up to 5000 pages. If a follow-up page fails, the
     * lists fetched so far are kept and the call still counts as fetched. An API error response
     * clears syncOk. Any other exception also clears syncOk and invalidates currentToken. A
     * NetworkOnMainThreadException is counted as fetched.
     */
    public boolean fetchTaskLists() {

        CommonUtils.logDebug("getTasklistsFromGoogle");
        taskLists = new ArrayList<TaskList>();

        boolean fetched = false;

        if (tasksService != null) {

            try {
                TaskLists result = tasksService.tasklists().list().execute();
                int page = 0;

                while (page < 5000) {

                    page++;
                    if (result == null || result.getItems() == null) {
                        break;
                    }

                    taskLists.addAll(result.getItems());

                    String nextPageToken = result.getNextPageToken();

                    if (nextPageToken == null || nextPageToken.length() <= 0) {
                        break;
                    }

                    try {
                        result = tasksService.tasklists().list().setPageToken(nextPageToken).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }

                fetched = true;

            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                syncOk = false;
            } catch (NetworkOnMainThreadException e) {
                e.printStackTrace();
                fetched = true;
            } catch (Exception e) {
                syncOk = false;
                e.printStackTrace();
                try {
                    accountManager.invalidateAuthToken("com.google", currentToken);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Runs whatever happened above, so googleTasks is ready before fetchTaskTitles calls
        // buildEntry and containsTask.
        fetchAllTasks();

        return fetched;
    }

    /**
     * Builds an entry and queues it in pendingTasks only when its title, Google id and update time
     * are all present.
     */
    private void addTaskIfValid(Task task, TaskList taskList) {
        if (task != null) {
            SyncEntry entry = buildEntry(task, taskList);

            // Deleted tasks and cancelled tasks are left out of pendingTasks;
            // buildEntry has already put them in completedTasks.
            if (entry.title != null && entry.googleId != null && entry.updated != null
                    && !(task.getDeleted() != null && task.getDeleted()) && !entry.status.equalsIgnoreCase("cancelled")) {
                pendingTasks.add(entry);
            }
        }
    }

    /**
     * Applies to a list holding at most one task where no task has a non-empty title, which
     * includes an empty list. For such a list it makes sure a local category named after the list
     * exists. An empty list "Work" therefore yields a "Work" category even though no task is
     * added.
     */
    private void cleanupEmptyCategory(TaskList taskList, List<Task> tasks) {
        if (tasks.size() <= 1) {
            boolean taskTitlesEmpty = true;
            for (Task task : tasks) {
                String localTitle = task.getTitle();
                if (localTitle != null) {
                    if (!localTitle.equals("")) {
                        taskTitlesEmpty = false;
                    }
                }
            }
            if (taskTitlesEmpty) {
                ensureCategoryExists(taskList.getTitle());
            }
        }
    }

    /**
     * Writes one remote entry locally. An entry whose category equals the default list id is
     * mapped to unsorted. A task already found by Google id gets the new title, subject to the
     * date check below; otherwise a new "newTask" is created in the entry's category, its list and
     * the synced account. Status, due date and notes are applied after that.
     */
    private void saveEntry(SyncEntry entry) {

        if (entry.category.equals(taskSyncer.defaultListId)) {
            entry.category = getString(R.string.unsorted);
        }

        String taskID;

        if (database.hasTaskWithGoogleId(entry.googleId)) {

            taskID = database.getTaskIdByGoogleId(entry.googleId);

            boolean isOnOrAfter = CommonUtils.isParsedDateOnOrAfter(
                    entry.updated, database.getTaskDate(taskID),
                    "yyyy-MM-dd HH:mm:ss");

            // The remote title replaces the local one only when the remote update time is on or
            // after the local task date; otherwise the whole entry is skipped, including status and
            // notes.
            if (isOnOrAfter) {
                database.setTaskTitle(taskID, entry.title);
            } else {
                return;
            }

        } else {
            /*
             * Create new task.
             */

            taskID = Long.toString(database.addTask(entry.title, "",
                    "googleTasks", "newTask", 1,
                    entry.category, database.getCategoryIdByTitle(entry.category), entry.googleId, entry.taskList.getId(), accountName,
                    "", syncStartTime, false));
        }

        if (CommonUtils.isNotEmpty(taskID)) {

            // Mapping: "completed" calls completeTask, and "cancelled" becomes local status
            // "deleted". Any other status updates the due date, unless the local task is
            // "inactive".
            if (entry.status.equals("completed")) {

                database.completeTask(taskID);

            } else if (entry.status.equals("cancelled")) {


                database.setTaskStatus(taskID, "deleted");
            } else {
                /*
                 * Check if the sync item is already completed.
                 */

                if (database.getTaskStatus(taskID).equals("inactive")) {

                } else {

                    // Only a due date of exactly 19 characters, the length of "yyyy-MM-dd
                    // HH:mm:ss", is written, together with a reset of the status to "newTask".
                    if (entry.dueDate != null && entry.dueDate.length() == 19) {
                        // Read before the update, so the old day can be compared with the new one
                        // afterwards.
                        String dateGT = database.getTaskDateGT(taskID);

                          database.updateTaskDateGT(taskID, entry.dueDate);
                        database.setTaskStatus(taskID, "newTask");

                        // Compares only the first 10 characters, the date part. Moving a task from
                        // 09:00 to 18:00 on the same day does not reschedule it, but moving it to
                        // another day does. Any exception here, for example from a short or null
                        // old value, is printed, and the update above still stands.
                        try {
                            /*
                             * Reschedule only if the day has changed.
                             */
                            if (!dateGT.substring(0, 10).equals(
                                    entry.dueDate.substring(0, 10))) {

                                appController.rescheduleTask(taskID,
                                        entry.status);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            if (entry.notes != null) {
                if (entry.notes.length() > 0) {
                    saveTaskLinks(entry.notes, taskID, "tasks");
                }
            }
        }
    }

    /**
     * Each line of the notes text is stored as its own text note on the task through
     * database.addAssNote.
     */
    private void saveTaskLinks(String taskLinks, String taskId, String type) {
        for (String link : CommonUtils.splitLines(taskLinks)) {

            database.addAssNote(link, "", taskId, type, "", Constants.noteTypeText, "", true);

        }
    }

    private boolean saveIfNonEmpty(SyncEntry entry, boolean pending) {
        // Subtasks (entries with a parent) are not saved here, and a null title would throw.
        if (entry.title.length() > 0) {
            if (entry.parent.length() == 0) {
                // Returns true whenever saveEntry ran, even if saveEntry skipped the entry because
                // the local task was newer.
                saveEntry(entry);
                return true;
            }
        }
        return false;
    }

    /**
     * True when some pending entry with this Google id has an update time no later than updated.
     * For example, a local change at 10:00:00 matches a remote entry updated at 09:30:00.
     */
    private boolean hasMatchingEntry(String updated, String googleId) {
        int size = pendingTasks.size();
        for (int i = 0; i < size; i++) {
            SyncEntry item = pendingTasks.get(i);
            if (item != null) {
                if (item.googleId.equals(googleId)) {
                    if (CommonUtils.isParsedDateOnOrAfter(updated,
                            item.updated, "yyyy-MM-dd HH:mm:ss")) {
                        return true;
                    }
                }
            }
        }
        // A task counts as matched whenever its local date is on or after the sync window start,
        // even if no fetched entry carries its Google id.
        if (CommonUtils.isParsedDateOnOrAfter(updated, afterDate,
                "yyyy-MM-dd HH:mm:ss")) {
            return true;
        }
        return false;
    }

    private SyncEntry buildEntry(Task task, TaskList taskList) {
        if (task != null) {
            SyncEntry entry = new SyncEntry();
            // This value is the one that mergeRemoteEntries checks against afterDate and that
            // hasMatchingEntry compares with local dates.
            entry.updated = taskSyncer.formatDueDate(task);
            entry.title = task.getTitle();
            entry.googleId = task.getId();


            entry.category = getString(R.string.unsorted);

            /*
             * Tasks outside the default list take their list's name as category.
             */
            if (!containsTask(entry.googleId)) {
                entry.category = taskList.getTitle();
            }


            entry.status = task.getStatus();
            // Deleted or cancelled tasks go into completedTasks, which removeDeletedRemote uses
            // to mark the matching local tasks or subtasks as deleted.
            if (task.getDeleted() != null && task.getDeleted() || (entry.status.equalsIgnoreCase("cancelled"))) {
                completedTasks.add(task);
            }

            entry.notes = task.getNotes();

            DateTime dueDate = task.getDue() == null ? null : DateTime.parseRfc3339(task.getDue());

            // With no due date on the task, the current time is used as the due date.
            entry.dueDate = CommonUtils.currentDateFormatted(
                    "yyyy-MM-dd HH:mm:ss", true);

            if (dueDate != null) {
                // The RFC 3339 due date is first formatted as UTC in "yyyy-MM-dd HH:mm:ss". Its
                // year, month and day are then parsed back out of that string.
                entry.dueDate = CommonUtils.formatMillisUtc(dueDate.getValue(),
                        "yyyy-MM-dd HH:mm:ss");

                int entryYear = CommonUtils.parseYearFromString(entry.dueDate);
                int entryMonth = CommonUtils.parseMonthFromString(entry.dueDate);
                int entryDay = CommonUtils.parseDayFromString(entry.dueDate);

                // Only the year, month and day fields are set, so the time of day comes from the
                // current clock (parseMonthFromString is zero-based, like Calendar.MONTH).
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, entryYear);
                cal.set(Calendar.MONTH, entryMonth);
                cal.set(Calendar.DAY_OF_MONTH, entryDay);

                entry.dueDate = CommonUtils.formatMillisUtc(cal.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss");
            }

            // Top-level tasks get an empty parent. saveIfNonEmpty relies on this to tell them
            // apart from subtasks.
            entry.parent = CommonUtils.nullToEmpty(task.getParent());
            entry.taskList = taskList;

            return entry;
        }

        return null;

    }

    /**
     * For each local change that hasMatchingEntry accepts, fills in a missing list id from the
     * pendingTasks entry with the same Google id, then pushes the change through
     * taskSyncer.syncTaskWithList. By this point removeStaleLocal and mergeRemoteEntries have
     * pruned pendingTasks, so the lookup only sees the entries that remain.
     */
    private void updateLocalTasks(List<LocalTask> cloudChanges) {
        for (ListIterator<LocalTask> itr = cloudChanges.listIterator(); itr
                .hasNext();) {
            LocalTask sync_entry = itr.next();

            if (hasMatchingEntry(sync_entry.referenceDate, sync_entry.googleTaskId)) {

                if (!CommonUtils.isNotEmpty(sync_entry.googleListId)) {

                    TaskList taskList = findTaskListById(sync_entry.googleTaskId);

                    if (taskList != null) {
                        sync_entry.googleListId = taskList.getId();
                    }
                }


                taskSyncer.syncTaskWithList(sync_entry, accountName, taskLists, "");
            }
        }
    }

    /**
     * Inserts the category with type "taskCategory" only when appController.categoryExists reports
     * it missing, so no duplicate is created.
     */
    private void ensureCategoryExists(String taskCategory) {
        if (!appController.categoryExists(taskCategory)) {

            /*
             * Create category.
             */

            database.insertCategory(taskCategory, "taskCategory");

        }
    }

    /**
     * The id searched for is a task's Google id, not a list id. The method returns the list of the
     * first pending entry with that task id, or null.
     */
    private TaskList findTaskListById(String id) {
        if (id == null) {
            return null;
        }

        int size = pendingTasks.size();
        for (int i = 0; i < size; i++) {
            SyncEntry entry = pendingTasks.get(i);
            if (id.equals(entry.googleId)) {
                return entry.taskList;
            }
        }

        return null;
    }

    /**
     * Returns the index of the first entry with this Google id, or -1. Entries with a null Google
     * id are skipped.
     */
    private int indexOfEntry(String googleId) {
        if (googleId != null) {
            int size = pendingTasks.size();
            for (int i = 0; i < size; i++) {
                SyncEntry entry = pendingTasks.get(i);
                if (entry.googleId != null && entry.googleId.equals(googleId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the stored last sync time, or the "2010-01-01 00:00:00" marker for an account that
     * has never synced.
     */
    private String getLastSyncDate(String account_name) {
        if (!isFirstSync(account_name)) {
            return database.getGoogleTasksLastSync(account_name);
        }
        return "2010-01-01 00:00:00";
    }



    /**
     * Collects local tasks that have a Google id and changed since afterDate. Their remote entries
     * are removed from pendingTasks so that mergeRemoteEntries does not overwrite them, and
     * deleteTask is then called for each of those ids. The deletes run after the cursor loop, once
     * all ids are collected.
     */
    public void removeStaleLocal() {

        List<String> items = new ArrayList<String>();

        Cursor cursor = database.getTasksWithGoogleIdSince(afterDate);

        if (cursor != null && cursor.getCount() > 0) {

            while (!cursor.isAfterLast()) {

                String googleID = cursor.getString(cursor
                        .getColumnIndex("googleID"));

                items.add(googleID);

                int index = indexOfEntry(googleID);

                if (index != -1) {
                    pendingTasks.remove(index);
                }

                cursor.moveToNext();

            }
        }

        cursor.close();

        for (String googleID : items) {
            deleteTask(googleID);
        }

    }

    /**
     * On later syncs, drops entries whose update time is before afterDate and saves the rest. On a
     * first sync every entry is saved. Removal goes through the iterator so the list can change
     * while it is being walked.
     */
    public void mergeRemoteEntries() {

        ListIterator<SyncEntry> pendingIterator = pendingTasks.listIterator();

        while (pendingIterator.hasNext()) {

            SyncEntry entry = pendingIterator.next();

            String updated = entry.updated;

            if (!(firstSync)) {

                if (!CommonUtils.isParsedDateOnOrAfter(updated, afterDate,
                        "yyyy-MM-dd HH:mm:ss")) {
                    pendingIterator.remove();
                    continue;
                }
            }

            saveIfNonEmpty(entry, true);

        }
    }

    /**
     * Syncs each account that has both a non-empty name and a token. If a sync fails, the token is
     * invalidated, and while failCount is below 3 a new token is requested and this method
     * returns. The retry then restarts at the first account, so accounts before the failed one are
     * synced again. Example: the first two failures each trigger a retry; the third moves on to
     * the next account and leaves success false.
     */
    public void syncAllAccounts() {

        final int count = accountNames.length;

        CommonUtils.logDebug("GTASKSYNC SYNC FOR EACH ACCOUNT " + count);

        boolean success = true;

        for (int i = 0; i < count; i++) {

            accountName = accountNames[i];

            currentToken = authTokens[i];

            CommonUtils.logDebug("GTASKSYNC FOR EACH ACCOUNT account_name "
                    + accountName);

            if (CommonUtils.isNotEmpty(accountName) && CommonUtils.isNotEmpty(currentToken)) {
                ErrorReporter
                        .logError("account_name " + accountName);

                credential.setAccessToken(currentToken);

                initTasksService();

                 taskSyncer = new TaskSyncer(this, tasksService, currentToken, accountName);

                ErrorReporter.logError("GTASKSYNC start sync "
                        + accountName);

                boolean performed = performSync(accountName);

                if (performed) {

                } else {

                    ErrorReporter.logError("sync failed I");
                    failCount++;
                    success = false;

                    /*
                     * Request a new auth token.
                     *
                     */

                    accountManager.invalidateAuthToken(
                            "com.google",
                            currentToken);

                    if (failCount < 3) {

                        requestAuthToken(findAccount(accountName), i);
                        return;
                    }
                }
            }
        }

        // The last sync time in prefs is marked only when every account in this pass succeeded.
        // The started-once flag is set whenever the loop runs to its end, but not after an early
        // return for a token request.
        if (success==true) {

            prefs.markLastGoogleTaskSync();
        }

        prefs.setGoogleTasksSyncStartedOnce(true);

    }
}
