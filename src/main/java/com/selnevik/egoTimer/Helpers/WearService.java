/*
 * Receives messages from a paired wearable and applies them to the local data. onMessageReceived
 * dispatches on the message path. "/request_update" carries a UTF-8 JSON payload that
 * handleJsonFromWear routes by its "type" field to task, calendar event or note handling, followed
 * by a sync and a completion broadcast. "/request_sync" flags a pending sync in preferences and
 * starts a sync. A GoogleApiClient for the Wearable API connects in onCreate and disconnects in
 * onDestroy, and its callbacks only log.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import calendar.provider.access.CalendarProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.selnevik.egoTimerLight.R;

import org.json.JSONObject;

public class WearService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * The client is created once per service instance in onCreate, and onDestroy disconnects it
     * only if it is still connected.
     */
    GoogleApiClient apiClient;

    private void handleJsonFromWear(String json) {
        try {
            JSONObject message = new JSONObject(json);

            // getString throws when "type" is missing, and the catch below absorbs that, so no
            // sync runs for such a message.
            String type = message.getString("type");
            if (!CommonUtils.isNotEmpty(type))
                return;

            CommonUtils.logDebug("handleJsonFromWear type " + type);
            // An unknown type value matches no branch but still reaches the sync and broadcast
            // below.
            if (type.equals("task"))
                updateTask(message);
            else if (type.equals("event"))
                updateEvent(message);
            else if (type.equals("note"))
                createNote(message);

            // The sync and broadcast run after the handler returns normally; an exception from
            // parsing or from a handler skips both.
            requestSync();
            sendSyncCompleteBroadcast();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createCalendarEvent(String title, long startMillis,
                                     long endMillis, boolean isAllDay) {

        CommonUtils.logDebug("CREATE EVENT WEAR " + title);
        CommonUtils.logDebug("CREATE EVENT WEAR startMillis " + startMillis);
        CommonUtils.logDebug("CREATE EVENT WEAR endMillis " + endMillis);
        CommonUtils.logDebug("CREATE EVENT WEAR allDay " + isAllDay);


        // The calendar provider receives the all-day flag as 0 or 1.
        int isAllDayAsInt = 0;
        if (isAllDay) {
            // An all-day event is forced to span exactly one day from its start, replacing the end
            // sent by the watch; for example, a start of 0 gives an end of 86,400,000 ms.
            endMillis = startMillis + DateUtils.DAY_IN_MILLIS;
            isAllDayAsInt = 1;
        }

        AppPrefs settings = new AppPrefs(this);
        String defCalID = settings.getDefaultCalendarId();

        CalendarProvider calendarProvider = new CalendarProvider(this);
        calendarProvider.addEvent(calendarProvider.buildEvent(title, startMillis, endMillis, defCalID, isAllDayAsInt), defCalID);

    }

    private void createTaskFromWear(String taskTitle, com.selnevik.egoTimer.EgoTimerDatabase db) {

        // A task created from the watch gets fixed values: column index 1, pin status "x", empty
        // reminder fields, an empty IS_Tomato_running value, the "unsorted" category string and
        // the current UTC timestamp as its schedule time.
        int columnIndexTaskType = 1;
        String pinStatus_default = "x";
        String flags_reminder = "";
        String rowId_reminder = "";
        String IS_Tomato_running = "";

        String schedTime = CommonUtils.currentUtcTimestamp();

        db.addTask(taskTitle, "", "Wear", "newTask", columnIndexTaskType, getString(R.string.unsorted), "", pinStatus_default, flags_reminder, rowId_reminder, IS_Tomato_running, schedTime, false);

    }

    private void createNote(JSONObject message) {
        com.selnevik.egoTimer.EgoTimerDatabase db = new com.selnevik.egoTimer.EgoTimerDatabase(this);
        db.open();
        try {
            // Each note message with a non-empty title adds a new note under "unsorted" with
            // source "wear" and a fixed schedule time; a missing "title" or "create" key throws
            // and is caught below.
            String title = message.getString("title");
            boolean isCreate = message.getBoolean("create");
            if (CommonUtils.isNotEmpty(title)) {
                String schedTime = "2010-01-01 00:00:00";
                db.addNote(title, "", "unsorted", "wear", schedTime, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * WearSync is wired to preferences and a controller that share one open database, and
     * connectWear is then called on it.
     */
    private void requestSync() {
        com.selnevik.egoTimer.EgoTimerDatabase db = new com.selnevik.egoTimer.EgoTimerDatabase(this);
        db.open();
        AppPrefs settings = new AppPrefs(this, db);
        com.selnevik.egoTimer.AppController appController = new com.selnevik.egoTimer.AppController(this, db, settings);
        WearSync wearSync = new WearSync(this, db, settings, appController);
        wearSync.connectWear(null, true);
    }

    private void updateEvent(JSONObject message) {
        CommonUtils.logDebug("UPDATE EVENT " + message.toString());

        AppPrefs settings = new AppPrefs(this);
        try {
            // All seven keys are required; a missing one throws, the catch below logs it, and
            // nothing is created or deleted.
            String rowId = message.getString("rowId");
            String status = message.getString("status");
            String title = message.getString("title");
            long startMillis = message.getLong("startMillis");
            long endMillis = message.getLong("endMillis");
            boolean isCreate = message.getBoolean("create");
            boolean isAllDay = message.getBoolean("isAllDay");
            // A create message ignores rowId and status. Otherwise only a "deleted" status with a
            // non-empty rowId has an effect, and it deletes that calendar event only when the
            // calendar provider is enabled in preferences.
            if (isCreate) {
                createCalendarEvent(title, startMillis, endMillis, isAllDay);
            } else {
                if (CommonUtils.isNotEmpty(rowId)) {
                    long eventId = CommonUtils.parseLongOrZero(rowId);
                    if (status.equals("deleted")) {
                        if (settings.isCalendarProviderEnabled()) {

                            CalendarProvider calendarProvider = new CalendarProvider(this);
                            calendarProvider.deleteEvent(eventId);

                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void updateTask(JSONObject message) {
        CommonUtils.logDebug("UPDATE TASK " + message.toString());
        com.selnevik.egoTimer.EgoTimerDatabase db = new com.selnevik.egoTimer.EgoTimerDatabase(this);
        db.open();

        try {
            // All five keys must be present, or the catch below drops the message.
            String rowId = message.getString("rowId");
            String title = message.getString("title");
            String status = message.getString("status");
            String dateGT = message.getString("dateGT");
            boolean isCreate = message.getBoolean("create");
            // A create message adds a new task from the title alone. An update applies dateGT and
            // status separately to the task with that rowId, each only when non-empty.
            if (isCreate) {
                createTaskFromWear(title, db);
            } else {
                if (CommonUtils.isNotEmpty(rowId)) {
                    if (CommonUtils.isNotEmpty(dateGT))
                        db.updateTaskDateGT(rowId, dateGT);
                    if (CommonUtils.isNotEmpty(status))
                        db.setTaskStatus(rowId, status);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendSyncCompleteBroadcast() {
        // The broadcast carries an extra whose key and value are both "SyncReceivedEnd", and it is
        // sent after each handled update message.
        Intent intent = new Intent("com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE");
        Bundle extras = new Bundle();
        extras.putString("SyncReceivedEnd", "SyncReceivedEnd");
        intent.putExtras(extras);
        sendBroadcast(intent);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.v("WEAR LISTENER SERVICE", "onConnected called");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.v("WEAR LISTENER SERVICE", "onConnectionFailed called");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.v("WEAR LISTENER SERVICE", "onConnectionSuspended called");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("WEAR LISTENER SERVICE", "Created");

        // The null check keeps one client per service instance, and a connect is requested only
        // when the client is not already connected.
        if (apiClient == null) {

            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();

            Log.v("WEAR LISTENER SERVICE", "GoogleApiClient created");
        }
        if (!apiClient.isConnected()) {
            apiClient.connect();
            Log.v("WEAR LISTENER SERVICE", "Connecting to GoogleApiClient..");
        }

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        super.onDataChanged(dataEventBuffer);

    }

    @Override
    public void onDestroy() {
        Log.v("WEAR LISTENER SERVICE", "Destroyed");
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
            Log.v("WEAR LISTENER SERVICE", "GoogleApiClient disconnected");
        }
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        CommonUtils.logDebug("onMessageReceived " + messageEvent.getPath());
        // Paths other than these two are ignored.
        if (messageEvent.getPath().equals("/request_update")) {

            String jsonStr = "";
            byte[] bytes = messageEvent.getData();

            try {
                // A decoding failure leaves jsonStr empty, so the check below does nothing.
                jsonStr = new String(bytes, "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            CommonUtils.logDebug("MESSAGE WEAR JSON: " + jsonStr);

            if (CommonUtils.isNotEmpty(jsonStr)) {
                handleJsonFromWear(jsonStr);
            }

        } else if (messageEvent.getPath().equals("/request_sync")) {
            AppPrefs settings = new AppPrefs(this);

            // The flag is stored in preferences before requestSync runs, and unlike the update
            // path, no completion broadcast follows.
            settings.setSyncRequested(true);
            CommonUtils.logDebug("WEAR SERVICE: MESSAGE_PATH_REQUEST_SYNC");
            requestSync();
        }

    }

    @Override
    public void onPeerConnected(Node node) {
        super.onPeerConnected(node);
        Log.v("WEAR LISTENER SERVICE", "Peer Connected " + node.getDisplayName());
    }

    @Override
    public void onPeerDisconnected(Node node) {
        super.onPeerDisconnected(node);
        Log.v("WEAR LISTENER SERVICE", "Peer Disconnected " + node.getDisplayName());
    }
}
