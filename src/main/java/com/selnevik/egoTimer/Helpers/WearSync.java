/*
 * Sends the user's open tasks and upcoming agenda events to a paired wearable through the Play
 * services data layer. connectWear builds and connects a GoogleApiClient, and startSync does
 * nothing until that client is connected. A sync runs on a new thread: it builds the task and
 * event DataMap lists, deletes the existing "/synciso" data items, and only in that delete's
 * callback puts the new item. The connected client is shared as a field by every data-layer call.
 */
package com.selnevik.egoTimer.Helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.agenda.AgendaBuilder;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Models.YearlyTask;
import com.selnevik.egoTimer.UI.callback.ResultListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WearSync {

    Context context;
    AppPrefs settings;
    AppController formatter;

    EgoTimerDatabase database;

    public WearSync(Context context, EgoTimerDatabase database, AppPrefs settings, AppController formatter) {
        this.context = context;
        this.settings = settings;
        this.formatter = formatter;

        this.database = database;

        // sinceId starts as the cloud user id and is passed to getOpenTasks as the task filter.
        this.sinceId = settings.getCloudUserId();
    }

    long sinceId = 0;

    GoogleApiClient client;

    /**
     * The wearable data layer: Play services' API and DataApi. A device without Play services (the
     * host) sets its stand-in for both.
     */
    public static Api<? extends Api.ApiOptions.NotRequiredOptions> wearableApi = Wearable.API;
    public static DataApi dataApi = Wearable.DataApi;


    /**
     * Stamps the map with the current time before asPutDataRequest so the stamp is part of the
     * request, making each put differ from the last; urgent requests are sent without batching
     * delay.
     */
    private void sendDataItem(PutDataMapRequest dataMap, DataMap mapToPut, boolean isUrgent) {

        mapToPut.putLong("time", (new Date()).getTime());

        PutDataRequest request = dataMap.asPutDataRequest();

        if (isUrgent) {
            request.setUrgent();
        }

        dataApi.putDataItem(client, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {

                    @Override
                    public void onResult(DataApi.DataItemResult result) {
                        CommonUtils.logDebug("RESULT SEND DATA TO WEAR  " + result.getStatus().toString());
                    }

                });

    }

    /**
     * Deletes every data item whose path is url, on all nodes, and calls callbackF with the result
     * of any status; callbackF must not be null.
     */
    private void deleteWearData(String url, final ResultListener callbackF) {
        Uri u = Uri.parse("wear:" + url);
        dataApi.deleteDataItems(client, u).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                CommonUtils.logDebug("RESULT DELETE ALL " + result.getStatus());

                callbackF.onResult(null);
            }
        });
    }

    /**
     * Collects agenda items from the start of today to fifteenDays, plus yearly calendar entries
     * when the setting is on. The agenda setting chooses between a millisecond query that is then
     * sorted by start and a range query on UTC date strings.
     */
    private ArrayList<DataMap> buildEventMaps() {
        ArrayList<DataMap> eventList = new ArrayList<>();

        long datetime = CommonUtils.startOfDayMillis(Calendar.getInstance());
        long fifteenDays = 1296000000L + datetime;
        List<YearlyTask> cevents = null;
        if (settings.showCalendarEvents()) {
            cevents = AppointmentListBuilder.queryEvents(database, datetime, fifteenDays);
        }
        List<TaskItem> items = null;

        AgendaBuilder vh = new AgendaBuilder(database, formatter, context, settings, null);

        if (settings.isAgendaSorted()) {
            items = vh.loadEvents(datetime, fifteenDays);
            vh.sortByStart(items);
        } else {

            String dateStart = CommonUtils.formatMillisUtc(datetime, "yyyy-MM-dd HH:mm:ss");
            String dateEnd = CommonUtils.formatMillisUtc(fifteenDays, "yyyy-MM-dd HH:mm:ss");
            items = vh.loadEventsForRange(dateStart, dateEnd);

        }

        // Agenda items carry event data in reused TaskItem fields: uid, or repeatRule if uid is
        // empty, becomes rowId, sortDate becomes the start, ownerId the end, notes the duration
        // text and ownerName the calendar id. Numbers are read with parseLongOrZero.
        for (TaskItem task : items) {
            DataMap m = new DataMap();
            String title = task.taskTitle;
            if (CommonUtils.isNotEmpty(task.uid)) {
                m.putLong("rowId", CommonUtils.parseLongOrZero(task.uid));
            } else {
                if (CommonUtils.isNotEmpty(task.repeatRule)) {
                    m.putLong("rowId", CommonUtils.parseLongOrZero(task.repeatRule));
                }
            }
            m.putString("title", title);
            m.putLong("startMillis", CommonUtils.parseLongOrZero(task.sortDate));
            m.putLong("endMillis", CommonUtils.parseLongOrZero(task.ownerId));
            m.putString("Duration", task.notes);
            m.putLong("calendarID", CommonUtils.parseLongOrZero(task.ownerName));
            m.putBoolean("isAllDay", task.allDay);

            eventList.add(m);
        }

        if (cevents != null) {
            for (YearlyTask cv : cevents) {
                DataMap m = new DataMap();
                // Yearly entries have no row or calendar, so both use -1; each is sent as an
                // all-day item lasting 1000 ms from its next occurrence.
                m.putLong("rowId", -1);
                m.putString("title", cv.label);
                m.putLong("startMillis", cv.nextOccurrenceMillis());
                m.putLong("endMillis", cv.nextOccurrenceMillis() + 1000);
                m.putString("Duration", "");
                m.putLong("calendarID", -1);
                m.putBoolean("isAllDay", true);

                eventList.add(m);
            }
        }

        return eventList;
    }

    /**
     * Turns each open task row, ordered by dateGT ascending, into a DataMap with id, title,
     * category, due date, priority and status as strings.
     */
    private ArrayList<DataMap> buildTaskMaps() {
        ArrayList<DataMap> list = new ArrayList<>();

        String order = "dateGT ASC";
        Cursor cur = database.getOpenTasks(order, sinceId);

        if (cur != null) {

            int idIdx = cur.getColumnIndex("_id");
            int titleIdx = cur.getColumnIndex("title");
            int dateIdx = cur.getColumnIndex("dateGT");
            int catIdx = cur.getColumnIndex("category");
            int prioIdx = cur.getColumnIndex("priority");
            int statusIdx = cur.getColumnIndex("status");

            while (!cur.isAfterLast()) {

                long id = cur.getLong(idIdx);
                String dateGT = cur.getString(dateIdx);
                String title = cur.getString(titleIdx);

                String category = cur.getString(catIdx);
                String priority = cur.getString(prioIdx);
                String status = cur.getString(statusIdx);
                CommonUtils.logDebug("WEAR: COMPILE TASKS " + title);
                DataMap m = new DataMap();
                m.putLong("rowId", id);
                m.putString("title", title);

                m.putString("category", category);
                m.putString("dateGT", dateGT);
                m.putString("priority", priority);
                m.putString("status", status);

                list.add(m);

                cur.moveToNext();
            }

            cur.close();
        }
        return list;
    }

    /**
     * Both lists go into one "/synciso" item. The put runs only after the old items are deleted,
     * so the wearable is left with this one item and no stale entries.
     */
    private void syncTasks() {
        CommonUtils.logDebug("SYNC TASKS WEAR");
        final PutDataMapRequest dataMap = PutDataMapRequest.create("/synciso");
        final DataMap map = dataMap.getDataMap();

        ArrayList<DataMap> taskMaps = buildTaskMaps();
        CommonUtils.logDebug("tasks SIZE " + taskMaps.size());
        map.putDataMapArrayList("tasks", taskMaps);

        ArrayList<DataMap> eventMaps = buildEventMaps();
        map.putDataMapArrayList("events", eventMaps);

        deleteWearData("/synciso", new ResultListener() {

            @Override
            public void onResult(Object object) {
                sendDataItem(dataMap, map, true);

            }
        });
    }

    /**
     * Each call builds and connects a new client. On connect it optionally syncs, then runs the
     * callback; on suspension or failure it only logs, and the callback is not called.
     */
    public void connectWear(final ResultListener callback, final boolean syncOnConnect) {
        CommonUtils.logDebug("INIT WEAR");


        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        Log.d("", "onConnected: " + connectionHint);
                        if (syncOnConnect) {
                            startSync();
                        }

                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.d("", "onConnectionSuspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        Log.d("", "onConnectionFailed: " + result);
                    }
                })
                .addApi(wearableApi)
                .build();

        client.connect();
    }

    /**
     * False before connectWear has been called as well as while the client is not connected.
     */
    public boolean isConnected() {
        if (client == null) {
            return false;
        }
        return client.isConnected();
    }

    /**
     * Returns silently when not connected; otherwise the database queries and data-layer calls run
     * on a new thread each time, so overlapping calls can run at the same time.
     */
    public void startSync() {

        if (!isConnected()) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                syncTasks();
            }
        }).start();

    }
}
