/*
 * Keeps the app's device calendars and events in step with the cloud in both directions. sync
 * first pulls through applyCloudChanges, which applies the calendars of the response and then its
 * events, so events can find their calendars through getCloudCalendarId. It then pushes:
 * buildSyncJson gathers calendar and event rows through getCalendarsJson and getEventsJson, and
 * CloudSync2.sendBatch sends them. init fixes the enabled flag, the account name, syncDate and
 * startTime once per instance, and every outgoing row carries that same syncDate. After the cloud
 * accepts a row, setCalendarSynced or setEventSynced write its cloud id, relink it and clear its
 * dirty flag.
 */
package com.selnevik.egoTimer.Cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimerLight.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calendar.provider.access.CalendarProvider;

public class CalendarSync {

    /**
     * Calendar provider wrapper that all device reads and writes go through; most calls pass
     * accountName along.
     */
    CalendarProvider db;
    /**
     * Wall-clock milliseconds taken in init; setCalendarSynced and setEventSynced pass it as the
     * link value, so every row synced by one instance gets the same number.
     */
    long startTime;
    EgoTimerDatabase timerDb;
    /**
     * 'yyyy-MM-dd HH:mm:ss' stamp from init, sent as the 'date' of every outgoing row and stored
     * on rows written from the cloud.
     */
    String syncDate;

    CloudSync2 cloudHelper;
    Context context;
    /**
     * Copied from the auto-sync preference in init; when false, the public entry points return
     * early and touch neither the provider nor the cloud.
     */
    boolean enabled;

    AppPrefs prefs;
    /**
     * Login email from prefs, passed to the provider as the owning account for calendar and event
     * rows.
     */
    String accountName;

    /**
     * Per-instance map from calendar row id to CalendarInfo, filled by getCalendarInfo so a push
     * queries each calendar once.
     */
    Map<String, CalendarInfo> calendarCache;

    AppController appController;

    /**
     * Builds its own provider, database, prefs and controller and opens the database before prefs
     * and controller receive it.
     */
    public CalendarSync(Context context, String timestampCloud, CloudSync2 cloudSync) {
        super();
        this.db = new CalendarProvider(context);
        this.cloudHelper = cloudSync;
        this.context = context;
        this.timerDb = new EgoTimerDatabase(context);
        timerDb.open();

        this.prefs = new AppPrefs(context, timerDb);
        this.appController = new AppController(context, timerDb, prefs);

        init(timestampCloud);

    }

    /**
     * Takes ready collaborators from the caller but still calls open on the given database, so the
     * caller need not open it first.
     */
    public CalendarSync(Context context, String timestampCloud, CloudSync2 cloudSync, CalendarProvider calendarProvider,
                        EgoTimerDatabase timerDb, AppPrefs prefs, AppController appController) {
        super();
        this.db = calendarProvider;
        this.cloudHelper = cloudSync;
        this.context = context;
        this.timerDb = timerDb;
        timerDb.open();

        this.prefs = prefs;
        this.appController = appController;
        init(timestampCloud);

    }

    /**
     * Cancels a queued or running calendar-authority sync for the account, so the expedited
     * request that requestSyncForAccount makes next does not wait behind it.
     */
    private static void cancelPendingSync(Account account) {
        if (ContentResolver.isSyncPending(account, "com.android.calendar") || ContentResolver.isSyncActive(account, "com.android.calendar")) {
            Log.i("ContentResolver", "SyncPending, canceling");
            ContentResolver.cancelSync(account, "com.android.calendar");
        }
    }

    /**
     * Appends one cloud calendar object to jArr for each cursor row from the current position to
     * the end, then closes the cursor. A null cursor returns jArr unchanged. An exception ends the
     * loop, but rows already appended stay in the result.
     */
    private JSONArray calendarsToJson(Cursor c, JSONArray jArr, String tblName) {
        if (c == null) {
            return jArr;
        }
        try {

            // Column indexes are read once before the loop, so the cursor must carry every one of
            // these columns.
            int columnId = c.getColumnIndex("_id");
            int columnName = c.getColumnIndex("name");
            int columnDisplayName = c.getColumnIndex("calendar_displayName");
            int columnColor = c.getColumnIndex("calendar_color");
            int columnTimeZone = c.getColumnIndex("calendar_timezone");
            int columnSyncId = c.getColumnIndex("_sync_id");
            int columnSyncDate = c.getColumnIndex("cal_sync5");
            int columnDirty = c.getColumnIndex("dirty");
            int columnDeleted = c.getColumnIndex("deleted");

            while (c.isAfterLast() == false) {
                JSONObject jObj = new JSONObject();
                String row_id = c.getString(columnId);
                boolean dirty = false;
                boolean deleted = false;

                jObj.put("CalProv_id", row_id);
                jObj.put("cloudID", CommonUtils.nullToEmpty(c.getString(columnSyncId)));
                jObj.put("time_zone", CommonUtils.nullToEmpty(c.getString(columnTimeZone)));
                jObj.put("display_name", c.getString(columnDisplayName));
                jObj.put("name", c.getString(columnName));

                // An empty stored color falls back to Color.BLUE for the contrast test below.
                String color = c.getString(columnColor);
                int intEventColor;

                if (CommonUtils.isNotEmpty(color)) {
                    intEventColor = CommonUtils.parseIntOrZero(color);
                } else {
                    intEventColor = Color.BLUE;
                }
                String hexEventColor = CommonUtils.formatHexColor(CommonUtils.parseIntOrZero(color));
                // White text on dark backgrounds and black otherwise, as judged by isDarkColorInt
                // on intEventColor.
                String textColor = "#FFFFFF";
                boolean isDark = CommonUtils.isDarkColorInt(intEventColor);
                if (!isDark) {
                    textColor = "#000000";

                }

                jObj.put("bg_color", hexEventColor);
                jObj.put("fg_color", textColor);

                jObj.put("last_sync_date", c.getString(columnSyncDate));

                deleted = CommonUtils.isOne(c.getInt(columnDeleted));
                dirty = CommonUtils.isOne(c.getInt(columnDirty));

                // Deleted wins over dirty: a row that is both is sent as 'deleted', and a clean
                // row gets no status key at all.
                if (deleted) {
                    jObj.put("status", "deleted");
                } else if (dirty) {
                    jObj.put("status", "new");
                }

                jObj.put("date", syncDate);

                jArr.put(jObj);

                c.moveToNext();
            }
            c.close();


        } catch (Exception e) {
            e.printStackTrace();

        }

        return jArr;
    }

    /**
     * Creates the app calendar for the login account at most once, guarded by a preference flag.
     */
    public static void ensureDefaultCalendar(Context context) {

        AppPrefs prefs = new AppPrefs(context);
        DeviceUtils deviceUtils = new DeviceUtils(context);

        // Runs only while the check flag is unset, auto-sync is on and the device is unlocked;
        // setting the flag afterwards makes later calls do nothing.
        if (!prefs.isIsotimerCalendarChecked() && prefs.isAutoSyncCloud() && !deviceUtils.isDeviceLocked()) {
            AppController appController = new AppController(context);
            createCalendar(context.getString(R.string.MyCalendar), context, appController);
            prefs.setIsotimerCalendarExistsChecked(true);

            CommonUtils.logDebug("isoTimer calendar created FIRST TIME");
            // Asks the controller to sync right after creation, so the new calendar is not left
            // waiting for the next scheduled sync.
            appController.syncCloudIfEnabled();
        }
    }

    /** The calendar's changes are on the cloud: it is no longer dirty. */
    public void markCalendarSynced(long aRowId) {
        db.updateCalendar(aRowId, cleanValues(), accountName);
    }

    /**
     * Event counterpart of markCalendarSynced: clears the dirty flag on the event row.
     */
    public void markEventSynced(long aRowId) {
        db.updateEvent(aRowId, cleanValues(), accountName);
    }

    /**
     * Writes only dirty = 0 and leaves the other columns as they are; hasPendingChanges and
     * hasPendingCalendarChanges then see the row as clean unless it is also deleted.
     */
    private ContentValues cleanValues() {
        ContentValues values = new ContentValues();
        values.put("dirty", 0);
        return values;
    }

    /**
     * Records the pair of local event id and cloud goal id in the app database; saveEvent calls it
     * only for newly inserted events that have a goal.
     */
    private void saveCloudId(long localEventId, String cloudEventId) {
        timerDb.insertGoalParentAppointment(Long.toString(localEventId), cloudEventId);
    }

    /**
     * Stores a task-event record for a new event that is tied to a cloud task, with start and end
     * formatted by formatMillisUtc; getTaskType later checks hasTaskEvents for the same event id
     * when pushing.
     */
    private void updateEventTimes(long localEventId, String cloudTaskId, long startMillis, long endMillis) {
        String startDate = CommonUtils.formatMillisUtc(startMillis, "yyyy-MM-dd HH:mm:ss");
        String endDate = CommonUtils.formatMillisUtc(endMillis, "yyyy-MM-dd HH:mm:ss");
        timerDb.insertTaskEvent(Long.toString(localEventId), "", cloudTaskId, "isotimer_events", startDate, endDate);
    }

    /**
     * Applies the 'isotimer_calendars' array of a cloud response. Each entry is matched to a local
     * row by its cloud id and handed to saveCalendar. Returns true when sync is disabled or every
     * entry is applied. A missing key or any other exception ends the loop, is reported to
     * cloudHelper and gives false, and entries applied before it stay applied.
     */
    public boolean applyCalendarsJson(JSONObject jObj, boolean fetchIfNeeded) {

        if (!enabled) {
            return true;
        }
        try {
            JSONArray jArr = jObj.getJSONArray("isotimer_calendars");

            for (int i = 0; i < jArr.length(); i++) {

                JSONObject cal = jArr.getJSONObject(i);
                String lastSyncFromCloud = cal.getString("date");
                String cloudID = cal.getString("_id");

                Cursor cursor;
                // -1 stands for no row matched by cloud id; saveCalendar can still match the
                // calendar by its names.
                long localId = -1;
                cursor = db.queryCalendarByCloudId(cloudID, accountName);
                if (cursor != null) {
                    int rowIdColumn = cursor.getColumnIndex("_id");
                    if (cursor.getCount() > 0) {
                        localId = cursor.getLong(rowIdColumn);
                    }
                    cursor.close();
                }

                // The cloud 'name' becomes saveCalendar's acc_name; name and display_name turn
                // from null into empty strings.
                saveCalendar(localId, cloudID, CommonUtils.nullToEmpty(cal.getString("name")),
                        CommonUtils.nullToEmpty(cal.getString("display_name")), cal.getString("status"),
                        cal.getString("time_zone"), cal.getString("bg_color"), cal.getString("fg_color"), lastSyncFromCloud);

            }
        } catch (Exception e) {
            e.printStackTrace();
            cloudHelper.reportError(e);
            return false;
        }
        return true;
    }

    /**
     * Applies the 'isotimer_events' array. For each entry it finds the local row by cloud id,
     * resolves the linked task and goal through cloudHelper, picks a local calendar, and hands
     * everything to saveEvent. Returns true when disabled or when every entry is saved. The first
     * exception is reported and gives false, and events saved before it are kept.
     */
    public boolean applyEventsJson(JSONObject jObj, boolean fetchIfNeeded) {

        if (!enabled) {
            return true;
        }
        try {
            JSONArray jArr = jObj.getJSONArray("isotimer_events");

            for (int i = 0; i < jArr.length(); i++) {

                JSONObject event_cloud = jArr.getJSONObject(i);
                String lastSyncFromCloud = event_cloud.getString("date");
                String cloudID = event_cloud.getString("_id");

                Cursor cursor;
                long localId = -1;
                cursor = db.queryEventByCloudId(cloudID, accountName);
                if (cursor != null) {
                    int rowIdColumn = cursor.getColumnIndex("_id");
                    if (cursor.getCount() > 0) {
                        localId = cursor.getLong(rowIdColumn);
                    }
                    cursor.close();
                }

                String title = event_cloud.getString("title");
                String status = event_cloud.getString("status");
                String taskType = event_cloud.getString("tasktype");
                String description = event_cloud.getString("description");
                String timeZone = event_cloud.getString("eventTimezone");
                String location = event_cloud.getString("eventLocation");
                String startMillis = event_cloud.getString("startMillis");
                // Empty optional fields become null, so saveEvent gets null for an absent end
                // time, recurrence, end date or duration.
                String endMillis = nullIfEmpty(event_cloud.getString("endMillis"));
                // ALL_DAY must be a number or a numeric string; any other value throws and stops
                // the rest of the batch.
                int allDay = event_cloud.getInt("ALL_DAY");
                String rrule = nullIfEmpty(event_cloud.getString("RRULE"));
                String eXdate = nullIfEmpty(event_cloud.getString("EXDATE"));
                String eXrule = nullIfEmpty(event_cloud.getString("EXRULE"));
                String rDate = nullIfEmpty(event_cloud.getString("RDATE"));
                String repeatsEndDate = nullIfEmpty(event_cloud.getString("repeats_enddate"));
                String duration = nullIfEmpty(event_cloud.getString("DURATION"));

                // The task lookup always passes true, while the goal lookup below follows
                // fetchIfNeeded.
                String cloudTaskId = cloudHelper.resolveParentByType(event_cloud.getString("assTaskId"), "tasks", true);

                String assGoalId = event_cloud.getString("assGoalId");
                String cloudGoalId;
                // Keys that PlanFuture treats as categories are stripped, resolved through
                // resolveCategoryCloudId and rebuilt with 'cat_' in front.
                if (PlanFuture.isCategoryKey(assGoalId)) {
                    String planFutureGoalId = PlanFuture.stripCategoryPrefix(assGoalId);
                    cloudGoalId = "cat_" + cloudHelper.resolveCategoryCloudId(planFutureGoalId, true);
                } else {
                    cloudGoalId = cloudHelper.resolveParentByType(event_cloud.getString("assGoalId"), "goals", fetchIfNeeded);
                }

                // An absent or empty isShared stays 0; any value above 0 counts as shared.
                int isShared = 0;
                if (event_cloud.has("isShared") ) {
                    String strShared = event_cloud.getString("isShared");
                    if (CommonUtils.isNotEmpty(strShared)) {
                        isShared = CommonUtils.parseIntOrZero(strShared);
                    }
                }

                String calendarId;

                // Shared events go into the first calendar queryCalendars returns, and that
                // calendar is flagged as shared. Other events map their cloud calendar_id to a
                // local id and may fetch the calendar when it is missing.
                if (isShared > 0) {
                    long currentCalId = findCalendarId();
                    db.setCalendarShared(currentCalId, true);
                    calendarId = Long.toString(currentCalId);
                } else {
                    calendarId = getCloudCalendarId(event_cloud.getString("calendar_id"), true);
                }

                String event_color = event_cloud.getString("eventColor");

                saveEvent(localId, cloudID, title, status, taskType, description,
                        timeZone, startMillis, endMillis, allDay, rrule, eXdate, eXrule, rDate,
                        repeatsEndDate, duration, cloudTaskId, cloudGoalId, calendarId, event_color,
                        location, lastSyncFromCloud, isShared);
            }
        } catch (Exception e) {
            e.printStackTrace();
            cloudHelper.reportError(e);
            return false;
        }
        return true;
    }

    /**
     * Writes the link values for newRowId onto event row oldRowId; setEventSynced passes startTime
     * as newRowId.
     */
    public void linkEventWithLocal(long oldRowId, long newRowId) {
        db.updateEvent(oldRowId, db.eventLinkValues(Long.toString(newRowId)), accountName);
    }

    public void linkCalendar(long oldRowId, long newRowId) {
        db.updateCalendar(oldRowId, db.calendarLinkValues(Long.toString(newRowId)), accountName);
    }

    /**
     * setEventSynced passes the cloud id here, so the event row gets it through eventSyncIdValues.
     */
    public void unlinkEventWithLocal(long oldID, String newID) {
        db.updateEvent(oldID, db.eventSyncIdValues(newID), accountName);
    }

    /**
     * Stores the cloud id in the calendar row's _sync_id, which calendarsToJson sends back as
     * cloudID on later pushes.
     */
    public void setCloudId(long id, String cloudId) {
        ContentValues values = createSyncValues(cloudId);
        db.updateCalendar(id, values, accountName);
    }

    /**
     * After an upload: stamps the cloud id, links the row to startTime, and clears its dirty flag,
     * so the next push sends it again only when it changes.
     */
    public void setCalendarSynced(long delId, String cloudID) {

        setCloudId(delId, cloudID);

        // Link local
        long newRowId = startTime;
        linkCalendar(delId, newRowId);

        markCalendarSynced(delId);

    }

    /**
     * Event counterpart of setCalendarSynced. The dirty flag is cleared last, so an exception in
     * the earlier steps leaves the row dirty and it goes out again on the next push.
     */
    public void setEventSynced(long delId, String cloudID) {

        // unlink
        unlinkEventWithLocal(delId, cloudID);

        // Link locally
        long newRowId = startTime;
        linkEventWithLocal(delId, newRowId);

        markEventSynced(delId);

    }

    /**
     * Empty when disabled; otherwise the rows of queryEventsForSync, converted by eventsToJson.
     * The client is passed through as given, and it may be null.
     */
    public JSONArray getEventsJson(ContentProviderClient contentProviderClient) {
        JSONArray jArr = new JSONArray();
        if (!enabled) {
            return jArr;
        }
        Cursor cursor = db.queryEventsForSync(accountName, contentProviderClient);
        String tblName = "isotimer_events";
        return eventsToJson(cursor, jArr, tblName);
    }

    /**
     * Turns each event row into a cloud object and closes the cursor at the end. The calendar id,
     * the fallback time zone and the fallback color come from getCalendarInfo. The local task and
     * goal ids in sync_data8 and sync_data9 are sent as the ids cloudHelper resolves for them.
     * Status follows the same deleted-over-dirty rule as calendars. Errors are reported, and rows
     * collected so far are still returned.
     */
    private JSONArray eventsToJson(Cursor c, JSONArray jArr, String tblName) {
        if (c == null) {
            return jArr;
        }
        try {

            int columnId = c.getColumnIndex("_id");

            int columnTitle = c.getColumnIndex("title");
            int columnStart = c.getColumnIndex("dtstart");
            int columnEnd = c.getColumnIndex("dtend");
            int columnRRule = c.getColumnIndex("rrule");
            int columnEXdate = c.getColumnIndex("exdate");
            int columnRDate = c.getColumnIndex("rdate");
            int columnEXrule = c.getColumnIndex("exrule");
            int columnLastDate = c.getColumnIndex("lastDate");
            int columnDuration = c.getColumnIndex("duration");
            int columnLocation = c.getColumnIndex("eventLocation");
            int columnTimeZone = c.getColumnIndex("eventTimezone");

            int columnAllDay = c.getColumnIndex("allDay");
            int columnCalEventCalId = c.getColumnIndex("calendar_id");
            int columnEventColor = c.getColumnIndex("eventColor");
            int columnSyncId = c.getColumnIndex("_sync_id");

            int columnDescription = c.getColumnIndex("description");
            int columnTaskId = c.getColumnIndex("sync_data8");
            int columnGoalId = c.getColumnIndex("sync_data9");

            int columnDirty = c.getColumnIndex("dirty");
            int columnDeleted = c.getColumnIndex("deleted");

            while (c.isAfterLast() == false) {
                JSONObject jObj = new JSONObject();
                boolean dirty = false;
                boolean deleted = false;

                String row_id = c.getString(columnId);
                String eventid_cloud = CommonUtils.nullToEmpty(c.getString(columnSyncId));
                jObj.put("cloudID", eventid_cloud);
                // Served from calendarCache after the first event of each calendar, so many events
                // in one calendar cost one calendar query.
                CalendarInfo calendarInfo = getCalendarInfo(c.getString(columnCalEventCalId));
                jObj.put("calendar_id", calendarInfo.calendarId);
                jObj.put("title", c.getString(columnTitle));
                // 'task_event' when the app database has task events for this row, otherwise
                // empty.
                String taskType = getTaskType(row_id);
                jObj.put("tasktype", taskType);

                jObj.put("startMillis", c.getString(columnStart));
                jObj.put("endMillis", c.getString(columnEnd));
                jObj.put("ALL_DAY", c.getString(columnAllDay));
                // An event with no time zone of its own takes its calendar's.
                String kEventTimeZone = c.getString(columnTimeZone);
                if (!CommonUtils.isNotEmpty(kEventTimeZone)) {
                    kEventTimeZone = calendarInfo.timeZone;
                }
                jObj.put("eventTimezone", kEventTimeZone);
                jObj.put("RRULE", CommonUtils.nullToEmpty(c.getString(columnRRule)));
                jObj.put("EXDATE", CommonUtils.nullToEmpty(c.getString(columnEXdate)));
                jObj.put("EXRULE", CommonUtils.nullToEmpty(c.getString(columnEXrule)));
                jObj.put("RDATE", CommonUtils.nullToEmpty(c.getString(columnRDate)));
                jObj.put("eventLocation", CommonUtils.nullToEmpty(c.getString(columnLocation)));

                jObj.put("repeats_enddate", c.getString(columnLastDate));
                jObj.put("DURATION", c.getString(columnDuration));

                String localTaskId = CommonUtils.nullToEmpty(c.getString(columnTaskId));
                String localGoalId = CommonUtils.nullToEmpty(c.getString(columnGoalId));

                // Both lookups get true as their second argument, as the task lookup does in
                // applyEventsJson.
                String assTaskId = cloudHelper.resolveTaskId(localTaskId, true);
                String assGoalId = cloudHelper.resolveGoalId(localGoalId, true);

                jObj.put("assTaskId", assTaskId);
                jObj.put("assgoalid", assGoalId);
                jObj.put("event_id", row_id);

                int intEventColor = c.getInt(columnEventColor);

                CommonUtils.logDebug("___________SYNC EVENT TO CLOUD Title " + c.getString(columnTitle));
                CommonUtils.logDebug("SYNC EVENT TO CLOUD intEventColor " + intEventColor);

                if (intEventColor == -1 || intEventColor == 0) {
                    // event color is not set, use the calendar color
                    intEventColor = calendarInfo.color;
                }

                String hexEventColor = CommonUtils.formatHexColor(intEventColor);
                jObj.put("event_color", hexEventColor);

                jObj.put("description", CommonUtils.nullToEmpty(c.getString(columnDescription)));

                // Read after the other columns, so the status reflects the row as the cursor holds
                // it.
                deleted = CommonUtils.isOne(c.getInt(columnDeleted));
                dirty = CommonUtils.isOne(c.getInt(columnDirty));

                if (deleted) {
                    jObj.put("status", "deleted");
                } else if (dirty) {
                    jObj.put("status", "new");
                }

                jObj.put("date", syncDate);

                jArr.put(jObj);

                c.moveToNext();
            }
            c.close();


        } catch (Exception e) {
            cloudHelper.reportError(e);
            e.printStackTrace();

        }

        return jArr;
    }

    /**
     * Values that set only _sync_id, the column that calendarsToJson and eventsToJson read back as
     * cloudID.
     */
    public ContentValues createSyncValues(String cloudId) {
        ContentValues values = new ContentValues();
        values.put("_sync_id", cloudId);
        return values;
    }

    /**
     * True when any row returned for the event is dirty or deleted; a null cursor means false.
     */
    private boolean hasPendingChanges(long eventId) {
        boolean dirty = false;
        boolean deleted = false;

        Cursor c = db.queryEvent(Long.toString(eventId), accountName);
        if (c != null) {
            while (c.isAfterLast() == false) {

                int columnDirty = c.getColumnIndex("dirty");
                int columnDeleted = c.getColumnIndex("deleted");
                if (c.getInt(columnDirty) == 1) {
                    dirty = true;
                }
                if (c.getInt(columnDeleted) == 1) {
                    deleted = true;
                }
                c.moveToNext();

            }
            c.close();
        }

        if (dirty || deleted) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Scans every calendar that queryCalendarsForSync returns for the account and reports whether
     * the row with calendarId is dirty or deleted. A null cursor or no matching row gives false.
     * saveCalendar uses it so a cloud update does not overwrite local edits that have not been
     * sent.
     */
    private boolean hasPendingCalendarChanges(long calendarId) {
        boolean pending = false;
        Cursor c = db.queryCalendarsForSync(null, accountName);
        if (c != null) {
            int columnId = c.getColumnIndex("_id");
            int columnDirty = c.getColumnIndex("dirty");
            int columnDeleted = c.getColumnIndex("deleted");
            while (c.isAfterLast() == false) {
                if (c.getLong(columnId) == calendarId
                        && (c.getInt(columnDirty) == 1 || c.getInt(columnDeleted) == 1)) {
                    pending = true;
                }
                c.moveToNext();
            }
            c.close();
        }
        return pending;
    }

    /**
     * Chooses insert, delete or update for one cloud calendar. A row that findCalendarRowId
     * returns for the display name and name takes precedence over the cloud-id match. With no row
     * and a live status it inserts. With status 'deleted' it deletes any existing row. Otherwise
     * it updates only when the row has no pending local changes. A 'deleted' entry with no local
     * row does nothing.
     */
    private void saveCalendar(long id, String cloudID, String acc_name, String displ_name,
                              String status, String time_zone, String bg_colr, String txt_color, String lastSyncFromCloud) {
        long aRowId = id;

        long existingRowId = db.findCalendarRowId(displ_name, acc_name, accountName);
        if (existingRowId != -1) {
            aRowId = existingRowId;
        }
        int intBgColor = CommonUtils.parseColorValue(bg_colr);
        if (aRowId == -1 && !status.equals("deleted")) {
            if (!status.equals("deleted")) {
                db.insertCalendar(acc_name, displ_name, intBgColor, accountName, cloudID);
            }
        } else {
            if (status.equals("deleted")) {
                // Delete local
                if (aRowId != -1) {
                    db.deleteCalendar(aRowId, accountName);
                }
            } else {
                // Update

                if (!hasPendingCalendarChanges(aRowId)) {
                    db.updateCalendar(aRowId,
                            db.calendarValues(cloudID, acc_name, displ_name, time_zone,
                                    intBgColor, syncDate), accountName);
                }
            }
        }
    }

    /**
     * Makes the same insert, delete or update choice as saveCalendar, keyed only by rowId. First
     * it settles the calendar, the time zone and the color. A calendarId that parseLongOrMinusOne
     * turns into -1 falls back to the account's first calendar, and the app calendar is created
     * when the account has none.
     */
    private void saveEvent(long rowId, String eventId, String title, String status, String taskType, String description,
                           String timeZone, String startTime, String endTime, int allDay, String rRule,
                           String eXdate, String eXrule, String rDate, String repeatsEndDate, String duration,
                           String assTaskId, String assGoalId, String calendarId, String event_color,
                           String location, String lastSyncFromCloud, int isShared) {

        // Start in milliseconds, used only for the task-event record of a newly inserted event.
        long initialStartTime = CommonUtils.parseLongOrZero(startTime);

        long currentCalendarId = CommonUtils.parseLongOrMinusOne(calendarId);

        if (currentCalendarId == -1) {
            currentCalendarId = findCalendarId();
        }
        // After creation the calendar is looked up again; the id stays -1 if that lookup also
        // finds none.
        if (currentCalendarId == -1) {
            // NEED TO CREATE NEW CALENDAR
            createCalendar(this.context.getString(R.string.MyCalendar), this.context, appController);
            currentCalendarId = findCalendarId();
        }


        String timezoneCurrent = "";
        // All-day events are stored in UTC; other events use the given zone id, or the device
        // default when it is empty. TimeZone.getTimeZone returns GMT for an unknown id instead of
        // throwing, so an unknown zone such as 'Foo/Bar' is stored as 'GMT'.
        if (allDay == 1) {
            timezoneCurrent = "UTC";
        } else {

            if (CommonUtils.isNotEmpty(timeZone)) {
                try {
                    timezoneCurrent = TimeZone.getTimeZone(timeZone).getID();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (timezoneCurrent.equals("")) {

                timezoneCurrent = TimeZone.getDefault().getID();
            }
        }

        String hexColor = null;

        // Stored as the decimal string of the parsed int, so a color that parses to 255 becomes
        // '255'; an empty color leaves it null.
        if (CommonUtils.isNotEmpty(event_color)) {

            int intColor = CommonUtils.parseColorValue(event_color);
            hexColor = Integer.toString(intColor);
        }

        long insertRowId = rowId;

        // A new event gets its location in a separate update after the insert, because insertEvent
        // takes no location; its task and goal links are then recorded in the app database.
        if (insertRowId == -1) {
            if (!status.equals("deleted")) {
                // NEW EVENT
                insertRowId = db.insertEvent(title, timezoneCurrent, startTime, endTime, allDay, duration, rRule,
                        eXdate, eXrule, rDate, repeatsEndDate, currentCalendarId, hexColor, assTaskId, assGoalId, description, accountName, eventId, syncDate, isShared);

                if (CommonUtils.isNotEmpty(location)) {
                    ContentValues locationValues = new ContentValues();
                    locationValues.put("eventLocation", location);
                    db.updateEvent(insertRowId, locationValues, accountName);
                }

                if (CommonUtils.isNotEmpty(assTaskId)) {
                    long endTimeInner = CommonUtils.parseLongOrZero(endTime);

                    updateEventTimes(insertRowId, assTaskId, initialStartTime, endTimeInner);
                }

                if (CommonUtils.isNotEmpty(assGoalId)) {
                    saveCloudId(insertRowId, assGoalId);
                }
            }
        } else {
            // A cloud deletion applies even when the local row is dirty, while an update is
            // skipped if the row still has unsent changes.
            if (status.equals("deleted")) {
                // Delete local
                db.deleteEvent(insertRowId, accountName);
            } else {
                // Update
                ContentValues valuesFromFriend = db.eventValues(title, timezoneCurrent, startTime, endTime, allDay, duration, rRule, eXdate,
                        eXrule, rDate, repeatsEndDate, currentCalendarId,
                        hexColor, location, assTaskId, assGoalId, description, accountName, eventId, syncDate, isShared);

                if (!hasPendingChanges(rowId)) {
                    db.updateEvent(rowId, valuesFromFriend, accountName);
                }
            }
        }
    }

    /**
     * Despite the name, this returns the local _id for a cloud id. With fetchIfMissing true it
     * fetches once and retries, passing false so the retry cannot loop.
     */
    public String getCloudEventId(String cloudEventId, boolean fetchIfMissing) {
        String localEventId = "";
        Cursor c = db.queryEventByCloudId(cloudEventId, accountName);
        if (c != null) {

            if (c.getCount() > 0) {

                int columnEventId = c.getColumnIndex("_id");

                localEventId = c.getString(columnEventId);

            }

            c.close();
        }

        if (!CommonUtils.isNotEmpty(localEventId)) {
            if (fetchIfMissing) {
                boolean success = cloudHelper.fetchAndApply(cloudEventId, CloudSync2.SyncTable.ISOTIMER_EVENTS, false);
                if (success) {
                    localEventId = getCloudEventId(cloudEventId, false);
                }
            }
        }

        return localEventId;
    }

    /**
     * Returns the cloud id stored on a local event row. When none is stored yet, it pushes all
     * pending calendars and events with a null client and reads the id again after a successful
     * push. If the push fails, the first, empty result is returned.
     */
    public String convertLocalToCloudId(String eventID) {

        String c = db.getEventCloudId(eventID, accountName);
        String eventId_cloud = c;
        CommonUtils.logDebug("convertLocalId_isoTimerEvents_ToCloudID " + c);
        if (!CommonUtils.isNotEmpty(c)) {

            ContentProviderClient contentProviderClient = null;
            boolean success = this.pushToCloud(contentProviderClient);

            if (success) {
                CommonUtils.logDebug("II: Send batch to cloud success");
                c = db.getEventCloudId(eventID, accountName);
                eventId_cloud = c;
                CommonUtils.logDebug("II: convertLocalId_isoTimerEvents_ToCloudID " + c);
            }
        }

        return eventId_cloud;
    }

    /**
     * Returns null for strings that isNotEmpty rejects and returns every other string unchanged.
     */
    private String nullIfEmpty(String value) {
        if (!CommonUtils.isNotEmpty(value)) {
            return null;
        }
        return value;
    }

    /**
     * Id, color and time zone of one calendar row as read by getCalendarInfo; when the query
     * returns no row they stay null, 0 and null.
     */
    class CalendarInfo {
        String calendarId;
        int color;
        String timeZone;
    }

    /**
     * Reads columns 0, 1 and 2 of queryCalendarInfo by position, so that query must return id,
     * color and time zone in this order. When several rows come back, the last one wins. Misses
     * are cached too, so a calendar not found on first lookup stays empty for the rest of this
     * instance.
     */
    private CalendarInfo getCalendarInfo(String rowId) {
        if (calendarCache.containsKey(rowId)) {
            return calendarCache.get(rowId);
        }
        CalendarInfo info = new CalendarInfo();
        Cursor c = db.queryCalendarInfo(rowId, accountName);
        if (c != null) {

            while (c.isAfterLast() == false) {
                info.calendarId = CommonUtils.nullToEmpty(c.getString(0));
                info.color = c.getInt(1);
                info.timeZone = CommonUtils.nullToEmpty(c.getString(2));
                c.moveToNext();
            }
            c.close();

        }

        calendarCache.put(rowId, info);
        return info;
    }

    /**
     * _id of the first calendar that queryCalendars returns for the account, or -1 when the cursor
     * is null or empty.
     */
    private long findCalendarId() {
        long cursorID = -1;
        Cursor calendarCursor = db.queryCalendars(accountName);
        if (calendarCursor != null) {
            if (calendarCursor.getCount() > 0) {
                int columnId = calendarCursor.getColumnIndex("_id");
                cursorID = calendarCursor.getLong(columnId);
            }
            calendarCursor.close();
        }
        return cursorID;
    }

    /**
     * Empty when disabled; otherwise the rows of queryCalendarsForSync, converted by
     * calendarsToJson.
     */
    public JSONArray getCalendarsJson(ContentProviderClient contentProviderClient) {
        JSONArray jArr = new JSONArray();
        if (!enabled) {
            return jArr;
        }
        Cursor cursor = db.queryCalendarsForSync(contentProviderClient, accountName);
        String tblName = "isotimer_calendars";
        return calendarsToJson(cursor, jArr, tblName);
    }

    /**
     * Maps a cloud calendar id to a local one. With fetchIfMissing true, it fetches from the cloud
     * and retries with false. With fetchIfMissing false, it falls back to the first calendar and
     * creates one if none exist.
     */
    public String getCloudCalendarId(String rowID, boolean fetchIfMissing) {
        String calendarID = "";
        Cursor calendarCursor = db.queryLinkedCalendar(rowID, accountName);
        if (calendarCursor != null) {

            if (calendarCursor.getCount() > 0) {
                int columnId = calendarCursor.getColumnIndex("_id");
                calendarID = calendarCursor.getString(columnId);
            }
            calendarCursor.close();
        }

        if (!CommonUtils.isNotEmpty(calendarID)) {
            if (!fetchIfMissing) {
                long cursorID = findOrCreateCalendarId();

                if (cursorID != -1) {
                    calendarID = Long.toString(cursorID);
                }
            } else {
                boolean success = cloudHelper.fetchAndApply(rowID, CloudSync2.SyncTable.ISOTIMER_CALENDARS, false);
                if (success) {
                    calendarID = getCloudCalendarId(rowID, false);
                }
            }
        }

        return calendarID;

    }

    private String getTaskType(String eventId) {
        boolean isTimerEvent = timerDb.hasTaskEvents(eventId);
        String taskType = "";

        if (isTimerEvent) {
            taskType = "task_event";
        }
        return taskType;
    }

    /**
     * Asks Android for an immediate calendar sync of the app's account named accName. The
     * expedited, manual and ignore-settings extras move the request ahead of normal scheduling and
     * past the account's sync settings. The account is made syncable and any pending run is
     * cancelled first. No request is made when no account of the app's type has that name, and
     * exceptions are printed and swallowed.
     */
    public static void requestSyncForAccount(Context context, String accName) {


        Bundle extras = new Bundle();

        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, true);
        try {
            AccountManager aManagr = AccountManager.get(context);
            Account[] accounts = null;

            accounts = aManagr.getAccountsByType("com.selnevik.egoTimer.account");

            for (Account account : accounts) {
                if (account != null && account.name != null) {

                    if (account.name.equals(accName)) {

                        ContentResolver.setIsSyncable(account, "com.android.calendar", 1);
                        cancelPendingSync(account);
                        ContentResolver.requestSync(account, "com.android.calendar", extras);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the given device calendar belongs to the app's own account, asks for a sync of that
     * account so the calendar and its events travel through the sync adapter.
     */
    public static void registerCalendar(Context context, String calendarId) {
        Cursor c = new CalendarProvider(context).getCalendar(calendarId);
        if (c == null) {
            return;
        }
        String accName = null;
        // The calendar must belong to CalendarProvider.ACCOUNT_TYPE; calendars of other accounts
        // are left alone.
        if (c.getCount() > 0 && CalendarProvider.ACCOUNT_TYPE.equals(
                c.getString(c.getColumnIndex(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE)))) {
            accName = c.getString(c.getColumnIndex(android.provider.CalendarContract.Calendars.ACCOUNT_NAME));
        }
        c.close();
        if (accName != null) {
            requestSyncForAccount(context, accName);
        }
    }

    /** Adds the app's own calendar, with this title, for the logged-in account. */
    private static void createCalendar(String title, Context context,
                                       AppController appController) {
        String eventTitle = title;
        // Default color rgb(84, 132, 237). The same title serves as name and display name, the
        // owner is the login email, and the cloud id is left empty.
        int timerDefaultColor = Color.rgb(84, 132, 237);


        new CalendarProvider(context).insertCalendar(eventTitle, eventTitle, timerDefaultColor,
                new AppPrefs(context).getLoginEmail(), "");

    }


    /**
     * Creates a calendar when none exists and looks it up once; returns -1 if creation yields no
     * row.
     */
    private long findOrCreateCalendarId() {
        long cursorID = -1;
        int rowsCount = 0;
        Cursor calendarCursor = db.queryCalendars(accountName);
        if (calendarCursor != null) {
            rowsCount = calendarCursor.getCount();
            if (rowsCount > 0) {
                int columnId = calendarCursor.getColumnIndex("_id");
                cursorID = calendarCursor.getLong(columnId);
            }
            calendarCursor.close();
        }

        if (rowsCount == 0) {
            // need to create a calendar first
            createCalendar(this.context.getString(R.string.MyCalendar), this.context, appController);
            cursorID = findCalendarId();
        }
        return cursorID;
    }

    /**
     * Both constructors call it last, after prefs is set, because it reads the enabled flag and
     * the account from prefs.
     */
    private void init(String timestampCloud) {

        this.enabled = prefs.isAutoSyncCloud();
        this.accountName = prefs.getLoginEmail();
        logTimestamp(timestampCloud);
        this.calendarCache = new HashMap<String, CalendarInfo>();
        this.syncDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        this.startTime = new Date().getTime();

    }

    public void logTimestamp(String lastSyncFromCloud) {
    }

    /**
     * Builds one object with the calendars array and then the events array, keyed by
     * CloudSync2.getTableName. It is empty when sync is disabled, and it may be partial if a put
     * fails; either way it is never null.
     */
    private JSONObject buildSyncJson(ContentProviderClient contentProviderClient) {
        JSONObject jsonToCloud = new JSONObject();

        if (!enabled) {
            return jsonToCloud;
        }

        String calendarsTable = CloudSync2.getTableName(CloudSync2.SyncTable.ISOTIMER_CALENDARS);
        JSONArray calendarsJson = getCalendarsJson(contentProviderClient);

        String eventsTable = CloudSync2.getTableName(CloudSync2.SyncTable.ISOTIMER_EVENTS);
        JSONArray eventsJson = getEventsJson(contentProviderClient);
        try {
            jsonToCloud.put(calendarsTable, calendarsJson);
            jsonToCloud.put(eventsTable, eventsJson);
        } catch (JSONException e) {
            e.printStackTrace();
            cloudHelper.reportError(e);
        }

        return jsonToCloud;
    }

    /**
     * Fetches the response from ISOCAL_SYNC_URL and applies calendars, then events. Events are
     * applied even when calendars fail. The result is false if either part fails and true when
     * nothing was fetched.
     */
    private boolean applyCloudChanges() {
        JSONObject jsonFromCloud = cloudHelper.fetchFromCloud(CloudSync2.ISOCAL_SYNC_URL, null, "", false);

        boolean success = true;

        if (jsonFromCloud != null) {
            // Passing true lets applyEventsJson fetch missing goal parents while applying events.
            boolean applyCalendarChanges = applyCalendarsJson(jsonFromCloud, true);
            if (!applyCalendarChanges)
                success = false;

            boolean applyEventChanges = applyEventsJson(jsonFromCloud, true);

            if (!applyEventChanges)
                success = false;

        }

        return success;
    }

    /**
     * Since buildSyncJson never returns null, sendBatch is called even with an empty object; its
     * result is returned as is.
     */
    public boolean pushToCloud(ContentProviderClient contentProviderClient) {
        JSONObject jsonToCloud = buildSyncJson(contentProviderClient);
        boolean success = false;
        if (jsonToCloud != null) {
            success = cloudHelper.sendBatch(jsonToCloud, false);
        }
        return success;
    }

    /**
     * Pulls before pushing, so cloud changes land first. Rows still dirty locally are kept from
     * being overwritten by the pending-change checks and are sent in the push. The pull result is
     * not checked, so a failed pull still pushes.
     */
    public void sync(ContentProviderClient contentProviderClient) {
        if (!enabled) {
            return;
        }
        applyCloudChanges();
        pushToCloud(contentProviderClient);
    }

}
