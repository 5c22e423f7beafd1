/*
 * Keeps the app's local tables and a cloud service in step over HTTP POST. synchronizeAll first
 * downloads everything changed since the stored sync date and writes it through the receive
 * methods. It then uploads local changes as one batch, and falls back to per-row sends when the
 * batch fails. On upload, local row IDs in reference columns become cloud IDs, and a referenced
 * row may be pushed first; on download, cloud IDs become local IDs, and a missing row may be
 * fetched by cloud ID. Every request shares the email and token fields, and a TOKEN OUTDATED reply
 * triggers refreshToken and one repeat.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Feedback;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimer.billing.PurchaseModel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync2 {

    /**
     * Every endpoint below is built when the class loads, by joining AppPrefs.cloudUrl with a
     * fixed path, so each constant keeps the base address it had at that moment.
     */
    public static final String AJAX_SERVER_URL = AppPrefs.cloudUrl + "/ajaxServer/";
    public static final String REMOTE_URL = AppPrefs.cloudUrl + "/remote/";
    /**
     * Download endpoint used by fetchFromCloud, both for the full receive and for single-table
     * syncs; its replies are JSON objects whose keys are the names returned by getTableName.
     */
    public static final String SYNC_URL = REMOTE_URL + "sync.php";
    public static final String ISOCAL_SYNC_URL = REMOTE_URL + "_sync_isocal.php";
    /**
     * Receives the whole upload built by buildSendBatch in one request; the reply lists, per
     * table, the cloud ID given to each local row, and it can carry remoteSyncTimeStamp.
     */
    public static final String BATCH_SYNC_URL = REMOTE_URL + "sync_batch.php";
    public static final String TASK_SYNC_URL = REMOTE_URL + "sync_task.php";
    public static final String APPOINTMENT_SYNC_URL = REMOTE_URL + "sync_appointment.php";
    public static final String GOAL_SYNC_URL = REMOTE_URL + "sync_goal.php";
    public static final String SPARETIME_SYNC_URL = REMOTE_URL + "sync_sparetime.php";
    public static final String NOTE_SYNC_URL = REMOTE_URL + "sync_note.php";
    public static final String CATEGORY_SYNC_URL = REMOTE_URL + "sync_category.php";
    public static final String ASSIGNEDTIME_SYNC_URL = REMOTE_URL + "sync_assignedtime.php";
    public static final String ASS_NOTE_SYNC_URL = REMOTE_URL + "sync_ass_note.php";
    public static final String ASS_CONTACT_SYNC_URL = REMOTE_URL + "sync_ass_contact.php";
    public static final String SUBTASK_SYNC_URL = REMOTE_URL + "sync_subtask.php";
    public static final String GOALSPAN_SYNC_URL = REMOTE_URL + "sync_goalspan.php";
    public static final String ASS_ATTACHMENT_SYNC_URL = REMOTE_URL + "sync_ass_attachments.php";
    public static final String ASS_LOCATION_SYNC_URL = REMOTE_URL + "sync_ass_location.php";
    public static final String REMINDER_SYNC_URL = REMOTE_URL + "sync_reminder.php";
    public static final String TASKEVENT_SYNC_URL = REMOTE_URL + "sync_taskevents.php";
    public static final String GOALPARENT_SYNC_URL = REMOTE_URL + "sync_goalparent.php";
    public static final String STICKER_SYNC_URL = REMOTE_URL + "sync_stickers.php";
    public static final String BIRTHDAY_SYNC_URL = REMOTE_URL + "sync_birthdays.php";
    public static final String PROGRESS_REPORT_SYNC_URL = REMOTE_URL + "sync_progress_reports.php";
    public static final String PROGRESS_ITEM_SYNC_URL = REMOTE_URL + "sync_progress_items.php";
    public static final String GOOGLE_APPOINTMENT_SYNC_URL = REMOTE_URL + "sync_appointments_google.php";
    public static final String ISOTIMER_CALENDAR_SYNC_URL = REMOTE_URL + "sync_isotimer_calendars.php";
    /**
     * Field names read from each element of a batch reply by applyCloudIds: the local row ID and
     * the cloud ID the server gave it. They are static but not final, so a change affects every
     * instance.
     */
    public static String ROW_ID_KEY = "egoTimer_rowId";
    public static String CLOUD_ID_KEY = "cloudId";
    public static final String ISOTIMER_EVENT_SYNC_URL = REMOTE_URL + "sync_isotimer_events.php";
    /**
     * deleteFromCloud uses this endpoint for one row and deleteAllOnCloud uses the next one for a
     * whole table; both count only an exact RESULT_OK reply as success.
     */
    public static final String DELETE_URL = REMOTE_URL + "sync_delete.php";
    public static final String DELETE_ALL_URL = REMOTE_URL + "sync_delete_all.php";
    /**
     * Single-row download used by fetchAndApply; fetchFromCloud adds the table and cloudID
     * parameters only when it is given this exact URL.
     */
    public static final String FETCH_BY_CLOUD_ID_URL = REMOTE_URL + "sync_fetchByCloudID.php";
    public static final String SIGNUP_URL = AJAX_SERVER_URL + "signup_app.php";
    public static final String LOGIN_URL = AJAX_SERVER_URL + "login_app.php";
    public static final String GOOGLE_PLUS_ACCESS_URL = AJAX_SERVER_URL + "request_access_google_plus.php";

    /**
     * refreshToken posts the email and the refresh token here and expects a JSON object holding a
     * new token and refresh token.
     */
    public static final String REFRESH_TOKEN_URL = REMOTE_URL + "/Tokens/refreshToken.php";
    /**
     * Returns the challenge text that loginWithChallenge uses to encode the password before the
     * LOGIN_URL request.
     */
    public static final String LOGIN_CHALLENGE_URL = AJAX_SERVER_URL + "login_app_request_challenge.php";

    /**
     * Both purchase endpoints receive the email Base64-encoded together with a product ID, and
     * they reply with plain text that is compared exactly.
     */
    public static final String CHECK_PURCHASE_URL = REMOTE_URL + "check_purchase.php";
    public static final String UPDATE_PURCHASE_URL = REMOTE_URL + "update_purchase.php";

    public static final String FORGOT_PASSWORD_URL = AppPrefs.cloudUrl + "/ajaxServer/forgot_password.php";
    public static final String INVITE_USER_URL = AppPrefs.cloudUrl + "/ajaxServer/invite_user.php";
    /** The sharings endpoint: invites, accepts, comments and log entries. */
    public static final String API_URL = INVITE_USER_URL;

    Context context;
    /**
     * Static, so these counters are shared by every instance. resolveGoalCloudId and
     * resolveCategoryCloudId reset their counter to zero whenever they are called with isAI true,
     * and they fetch only while it is below five.
     */
    private static int goalRetryCount = 0;
    private static int categoryRetryCount = 0;
    /**
     * Credentials sent with every request. email comes from the loginEmail config value and the
     * tokens come from preferences; login, account creation and refreshToken replace both tokens
     * in memory and in preferences together.
     */
    String email = "";
    String token = "";
    String refreshToken = "";
    /**
     * Lower bound used to select changed local rows. It starts at the same sentinel date the
     * receive methods compare against. The constructor, synchronizeAll and pushTable reload it
     * from preferences.
     */
    String lastSyncDate = "2010-01-01 00:00:00";
    AppController localHelper;
    EgoTimerDatabase database;
    com.selnevik.egoTimer.Helpers.AppPrefs preferences;
    /**
     * Handles the isotimer_events and isotimer_calendars tables: it builds their upload JSON,
     * applies their downloads and converts their IDs for this class.
     */
    com.selnevik.egoTimer.Cloud.CalendarSync isoTimerSync;
    /**
     * Device calendar access. The constructor always sets it, although several lookups below still
     * check it for null.
     */
    CalendarProvider googleCalendar;
    ContentResolver contentResolver;
    /**
     * Maps a local calendar event ID to a cloud ID. Only resolveGoogleAppointmentId fills it, and
     * only with non-empty IDs, so a failed lookup is tried again on the next call. It lasts as
     * long as this instance.
     */
    Map<String, String> cloudIdCache;
    /**
     * Gate for reportError: while it is false, failures are only printed and no report is sent.
     */
    boolean reportErrors = false;
    /**
     * Server time from the last successful batch reply, cleaned by storeRemoteTimestamp and read
     * by updateLastSyncDate; it is empty when that reply had none.
     */
    String remoteTimestamp = "";

    /**
     * Opens the database and builds the helpers in the order they depend on each other.
     * Preferences need the open database, AppController needs both, and CalendarSync receives this
     * instance, the calendar provider and the sync date read just before it. Creating an instance
     * also runs AppController's startup cleanup and table checks, so construction changes local
     * data.
     */
    public CloudSync2(Context context, boolean isSettingsOpen) {
        this.context = context;
        database = new EgoTimerDatabase(context);
        database.open();
        database.ensureAppointmentSyncColumns();
        preferences = new com.selnevik.egoTimer.Helpers.AppPrefs(context, database);
        localHelper = new AppController(context, database, preferences);
        email = database.getConfigValue("loginEmail");
        token = preferences.getCloudToken();
        refreshToken = preferences.getCloudRefreshToken();

        localHelper.runStartupCleanup();
        localHelper.checkDatabaseTables();

        contentResolver = context.getContentResolver();

        // Read here so CalendarSync can get its copy; synchronizeAll and pushTable read it again,
        // so a long-lived instance still uses the newest stored value for its own queries.
        lastSyncDate = preferences.getLastCloudSync(true);
        CommonUtils.logDebug("LAST SYNC DATE " + lastSyncDate);

        googleCalendar = new CalendarProvider(context);
        isoTimerSync = new CalendarSync(context, lastSyncDate, this, googleCalendar, database, preferences, localHelper);

        cloudIdCache = new HashMap<>();
    }

    /**
     * Posts the credentials to LOGIN_URL and turns the reply into a code. 0 means the reply is
     * JSON with a token and a refresh token each longer than 10 characters. 1 means WRONG PASSWORD
     * or WRONG CREDENTIAL, 2 means EMAIL NOT FOUND, 3 means NO HASH SET, and -1 covers everything
     * else.
     */
    private int loginUser(String etEmail, String password, String
            username, boolean googleSignIn) {

        String result = "ERROR";

        try {

            List<AbstractMap.SimpleEntry<String, String>> postParams = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
            postParams.add(new AbstractMap.SimpleEntry<String, String>("email", etEmail));
            postParams.add(new AbstractMap.SimpleEntry<String, String>("password", password));
            postParams.add(new AbstractMap.SimpleEntry<String, String>("fromMobile", "true"));

            // Google sign-in adds a flag and the username; the password field is still sent
            // exactly as the caller gave it.
            if (googleSignIn) {
                postParams.add(new AbstractMap.SimpleEntry<String, String>("googlePlusSignIn", "true"));
                postParams.add(new AbstractMap.SimpleEntry<String, String>("username", username));
            }

            // postFormDataTrimmed does not throw; failures come back as "" or FAILURE, which then
            // fail the JSON parse and reach the error mapping below.
            result = postFormDataTrimmed(LOGIN_URL, postParams);

            try {

                JSONObject resObject = new JSONObject(result);
                // getString throws when either key is missing, which sends the reply to the catch
                // block, where plain-text server messages are mapped to codes.
                String token = resObject.getString("token");
                String refreshToken = resObject.getString("refreshToken");

                int user_id = 0;
                if (resObject.has("user_id")) {
                    user_id = resObject.getInt("user_id");
                }

                // Both tokens must pass the length check before the fields are updated. A valid
                // token with a short refresh token is still saved to preferences, but the method
                // goes on to return -1.
                if (token != null && token.length() > 10) {

                    preferences.setCloudToken(token);

                    if (refreshToken != null && refreshToken.length() > 10) {

                        preferences.setCloudRefreshToken(refreshToken);

                        this.token = token;
                        this.refreshToken = refreshToken;

                        return 0;
                    }
                }

                // Reached when the tokens were not accepted; a positive user_id is still stored
                // before the method returns -1.
                if (user_id > 0) {
                    preferences.setCloudUserId((long) user_id);
                }

            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.logError("LOGIN RESULT " + result);
                // The reply was not JSON. The known server messages map to codes, and anything
                // else, including "" or FAILURE, ends at the final -1.
                if (result.equals("ERROR")) {
                    return -1;
                } else if (result.equals("WRONG PASSWORD")) {
                    return 1;
                } else if (result.equals("WRONG CREDENTIAL")) {
                    return 1;
                } else if (result.equals("EMAIL NOT FOUND")) {
                    return 2;
                } else if (result.equals("NO HASH SET")) {
                    return 3;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;

    }


    /**
     * Maps each column position of the cursor to its name, so callers can read values by position
     * with getString(i) and still know which column they hold. Positions run from 0 to
     * getColumnCount() - 1.
     */
    public static SparseArray<String> getColumnNames(Cursor cursor) {

        SparseArray<String> columns = new SparseArray<String>();
        int numColumns = cursor.getColumnCount();

        for (int i = 0; i < numColumns; i++) {
            columns.put(i, cursor.getColumnName(i));
        }

        return columns;
    }


    private String nullToEmpty(String input) {
        if (input == null) {
            return "";
        } else return input;
    }


    /**
     * Converts one outgoing column value. Fields that hold a local ID of another row are swapped
     * for that row's cloud ID. Which fields are swapped depends on the pair of table name and
     * column name. A null value always becomes "", and any pair not listed is sent unchanged.
     * With doImmediately true, a referenced row that has no cloud ID yet is pushed first so its ID
     * can be filled in. Without it, that field is sent as "".
     */
    private String resolveColumnValue(String value, String tableName, String columnName, Cursor cursor, boolean doImmediately) {
        if (value == null) {
            return "";
        } else if (tableName.equals("tasks") && columnName.equals("assGoalId")) {
            return resolveGoalId(value, doImmediately);
        } else if (tableName.equals("goals") && columnName.equals("parent")) {
            return resolveGoalId(value, doImmediately);
        } else if ((tableName.equals("ass_notes") || tableName.equals("ass_contacts") || tableName.equals("ass_attachments") ||
                tableName.equals("ass_location") || tableName.equals("stickers")) &&
                columnName.equals("parent")) {
            // The row's own type column names the table that the parent ID belongs to;
            // resolveByTable returns "" for a type it does not know, so such a parent is sent
            // empty.
            String type = cursor.getString(cursor.getColumnIndex("type"));
            return resolveByTable(type, value, doImmediately);
        } else if (tableName.equals("subtasks") && columnName.equals("parent")) {
            return resolveTaskId(value, doImmediately);
        } else if (columnName.equals("assTaskId") && tableName.equals("appointments")) {
            return resolveTaskId(value, doImmediately);
        } else if (tableName.equals("reminders") && columnName.equals("parent")) {
            String type = cursor.getString(cursor.getColumnIndex("type"));
            // Reminders on calendar-provider events point at a device calendar event, so the
            // Google appointment mapping is used; every other reminder parent is treated as a row
            // of appointments.
            if (type.equals(EditAppointment.calendarProviderType)) {
                return resolveGoogleAppointmentId(value, doImmediately);
            } else return resolveAppointmentId(value, doImmediately);
        } else if (tableName.equals("taskevents")) {
            if (columnName.equals("ass_rowid")) {
                // ass_rowid can hold either a CalendarSync event or a calendar-provider event, and
                // the calendar provider decides which. CalendarSync IDs are converted without
                // pushing anything, whatever doImmediately says.
                if (googleCalendar.isIsoTimerEvent(value)) {
                    return resolveIsoTimerId(value);
                } else {
                    return resolveGoogleAppointmentId(value, doImmediately);
                }
            } else if (columnName.equals("parent")) {
                return resolveTaskId(value, doImmediately);
            }
        } else if (tableName.equals("goal_parents_app_cp")) {
            if (columnName.equals("assGoalId")) {
                // Category keys are stripped, mapped to the category's cloud ID and sent back with
                // a cat_ prefix, so a category with cloud ID 42 goes out as cat_42. If the
                // category cannot be resolved, the value sent is just cat_.
                if(PlanFuture.isCategoryKey(value)) {
                    String cat = PlanFuture.stripCategoryPrefix(value);
                    String catId = resolveCategoryId(cat, doImmediately);
                    return "cat_" + catId;
                } else return resolveGoalId(value, doImmediately);
            }
        } else if (tableName.equals("goal_spans")) {
            if (columnName.equals("parent")) {
                if(PlanFuture.isCategoryKey(value)) {
                    String cat = PlanFuture.stripCategoryPrefix(value);
                    String catId = resolveCategoryId(cat, doImmediately);
                    return "cat_" + catId;
                } else return resolveGoalId(value, doImmediately);
            }
        } else if (tableName.equals("progress_reports")) {
            if (columnName.equals("parent")) {
                // parent_type names the parent's table. notes and type_diary both resolve through
                // the notes table, and any type not listed sends the local ID unchanged.
                String parentType = cursor.getString(cursor.getColumnIndex("parent_type"));
                if (parentType.equals("tasks")) {
                    return resolveTaskId(value, doImmediately);
                } else if (parentType.equals("appointments")) {
                    return resolveAppointmentId(value, doImmediately);
                } else if (parentType.equals("notes")) {
                    return resolveNoteId(value, doImmediately);
                } else if (parentType.equals("type_diary")) {
                    return resolveNoteId(value, doImmediately);
                } else if (parentType.equals("goals")) {
                    return resolveGoalId(value, doImmediately);
                } else if (parentType.equals("subtasks")) {
                    return resolveSubtaskId(value, doImmediately);
                } else return value;
            }
        } else if (tableName.equals("progress_items")) {
            if (columnName.equals("parent")) {
                return resolveProgressReportId(value, doImmediately);
            }
        } else if (tableName.equals("assignedtime")) {
            if (columnName.equals("goalID")) {
                if(PlanFuture.isCategoryKey(value)) {
                    String cat = PlanFuture.stripCategoryPrefix(value);
                    String catId = resolveCategoryId(cat, doImmediately);
                    return "cat_" + catId;
                } else return resolveGoalId(value, doImmediately);
            }
        }
        // Reached by every table without a rule, and by a listed table whose column is not the
        // mapped one, such as taskevents columns other than ass_rowid and parent.
        return value;
    }

    /**
     * Posts URL-encoded form fields and returns the reply body read as UTF-8, untrimmed. Any
     * failure returns "", and that includes error statuses of 400 and up, because getInputStream
     * throws for them.
     */
    public static String postFormData(String myurl, ArrayList<AbstractMap.SimpleEntry<String, String>> params) {
        InputStream is = null;

        String resultString = "";
        try {

            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 10 seconds to wait for data and 15 seconds to connect; every request method in this
            // class uses the same values.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeFormParams(params));
            writer.flush();
            writer.close();
            os.close();

            // The connection is already open after getOutputStream, so this call changes nothing;
            // the request goes out when the reply is read.
            conn.connect();

            is = conn.getInputStream();

            resultString = CommonUtils.readStream(is, "UTF-8");

            return resultString;
        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Sends the same request as postFormData, but trims the result and keeps failures apart: an
     * I/O failure, including an error status, gives "", and any other exception gives FAILURE.
     * Callers compare the result with exact server words, so trimming keeps a trailing newline
     * from breaking those matches.
     */
    public static String postFormDataTrimmed(String myurl, List<AbstractMap.SimpleEntry<String, String>> params) {
        InputStream is = null;

        String resultString = "";
        try {

            URL url = new URL(myurl);
            CommonUtils.logDebug("myUrl: " + myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeFormParams(params));
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            // Waits for the reply status before the body is read; for an error status
            // getInputStream then throws IOException and the result becomes "".
            conn.getResponseCode();

            is = conn.getInputStream();

            resultString = CommonUtils.readStream(is, "UTF-8");

        } catch (IOException ie) {
            ie.printStackTrace();
            resultString = "";
        } catch (Exception e) {
            e.printStackTrace();
            resultString = "FAILURE";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return CommonUtils.nullToEmpty(resultString).trim();
    }

    /**
     * Builds a form body in list order, joining pairs with & and URL-encoding keys and values as
     * UTF-8; a null value is sent as an empty value. For example (email, "a b") and (x, null) give
     * email=a+b&x=. A repeated key is kept and sent twice.
     */
    public static String encodeFormParams(List<AbstractMap.SimpleEntry<String, String>> params)
            throws UnsupportedEncodingException {

        final StringBuilder result = new StringBuilder();

        boolean first = true;

        for (final AbstractMap.SimpleEntry<String, String> pair : params) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(com.selnevik.egoTimer.Helpers.CommonUtils.nullToEmpty(pair.getValue()), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Selects the local rows to upload for one table and turns them into JSON, with references
     * converted to cloud IDs. doImmediately is true, so a referenced row without a cloud ID is
     * pushed on its own first. Contacts are rebuilt from the device address book, the two
     * CalendarSync tables come from CalendarSync, and the sharings tables use their own queries. A
     * null result becomes an empty array, so the batch always has a key for this table.
     */
    private JSONArray buildTableJson(SyncTable tableEnum, String tableName) {
        String tableUrl = getSyncUrl(tableEnum);
        JSONArray json;
        if (tableEnum == SyncTable.ASS_CONTACTS) {
            json = getContactsJson(true);
        } else if (tableEnum == SyncTable.APPOINTMENTS_GOOGLE) {
            // cleanupOrphanedRows adds and refreshes appointments_google rows before the unsynced
            // rows are read, so rows it creates can go out in this same batch.
            cleanupOrphanedRows();
            Cursor cur = database.getUnsyncedRows(tableName, lastSyncDate);
            json = cursorToSyncJson(cur, tableUrl, tableName, true);
        } else if (tableEnum == SyncTable.ISOTIMER_EVENTS) {
            json = isoTimerSync.getEventsJson(null);
        } else if (tableEnum == SyncTable.ISOTIMER_CALENDARS) {
            json = isoTimerSync.getCalendarsJson(null);
        } else if (tableEnum == SyncTable.SHARINGS) {
            Cursor cur = database.getSyncRows(tableName, lastSyncDate);
            json = cursorToSyncJson(cur, tableUrl, tableName, true);
        } else if (tableEnum == SyncTable.SHARINGS_LOG) {
            Cursor cur = database.getSharingsLogSince(lastSyncDate);
            json = cursorToSyncJson(cur, tableUrl, tableName, true);
        } else {
            Cursor cur = database.getRowsModifiedSince(tableName, lastSyncDate);
            json = cursorToSyncJson(cur, tableUrl, tableName, true);
        }
        if (json == null) {
            json = new JSONArray();
        }
        return json;
    }

    /**
     * Builds the upload object for the contact row under the cursor: the contact is read from the
     * device and the row's own sync fields are added. Returns null when contacts permission is
     * missing, when no lookup key is found, or on any exception.
     */
    private JSONObject cursorToContactJson(Cursor cur, ContentResolver cr, boolean doImmediately) {
        try {


            if (!PermissionHelper.hasContactsPermission(context)) {
                return null;
            }

            String androidUId = cur.getString(cur.getColumnIndex("contact_id"));
            String date = cur.getString(cur.getColumnIndex("date"));
            String parent = cur.getString(cur.getColumnIndex("parent"));
            String type = cur.getString(cur.getColumnIndex("type"));
            String cloudId = cur.getString(cur.getColumnIndex("cloudID"));
            String status = cur.getString(cur.getColumnIndex("status"));
            String rowId = cur.getString(cur.getColumnIndex("_id"));
            cur.getString(cur.getColumnIndex("title"));

            String lookupKey = androidUId;
            // When isParsedDateOnOrAfter accepts the stored preference date and the row's date,
            // contact_id is first converted with ContactsHelper.getContactId; otherwise contact_id
            // itself is used as the lookup key.
            if (CommonUtils.isParsedDateOnOrAfter(preferences.getContactsDateChangedIdToLookupKey(), date, "yyyy-MM-dd HH:mm:ss"))
                lookupKey = ContactsHelper.getContactId(cr, androidUId);

            if (lookupKey != null) {

                JSONObject json = ContactsHelper.getContact(cr, lookupKey).toJson();
                // The parent goes through the same reference mapping as other ass_contacts
                // uploads, so with doImmediately true a parent without a cloud ID may be pushed
                // from here.
                json.put("parent", resolveColumnValue(parent, "ass_contacts", "parent", cur, doImmediately));
                json.put("type", type);
                json.put("cloudID", cloudId);
                json.put("status", status);
                json.put("date", date);
                json.put("_id", rowId);

                return json;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the full stack trace of the exception, under a fixed heading, through
     * Feedback.postFeedback together with the given email.
     */
    private static void sendErrorReport(Context context, Exception e, String email) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String stacktrace = sw.toString();

        StringBuffer sb = new StringBuffer();
        sb.append("CLOUD SYNC ERROR REPORT    \n\n");
        sb.append(stacktrace);

        Feedback.postFeedback(context, sb.toString(), email);
    }

    /**
     * Normalises a weekday flag from the server: null and 0 become false, 1 and true become true,
     * and every other value becomes false. That includes TRUE or yes, because the comparisons are
     * case-sensitive.
     */
    private String toBooleanString(String val) {
        if (val == null) {
            return "false";
        } else if (val.equals("0")) {
            return "false";
        } else if (val.equals("1")) {
            return "true";
        } else if (val.equals("true")) {
            return "true";
        } else if (!val.equals("true")) {
            return "false";
        } else {
            if (val.equals("false")) {
                return "false";
            } else return val;
        }
    }

    /**
     * Posts the JSON text as the request body and returns the raw reply, untrimmed; any failure,
     * including an error status, returns "". postAndCheckResult, updatePurchase and checkPurchase
     * compare this result exactly, while sendCursorRows and pushGoogleAppointment trim it first.
     */
    public static String postJson(JSONObject json, String myurl) {
        InputStream is = null;

        String resultString = "";
        try {

            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(json.toString());
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            conn.getResponseCode();

            is = conn.getInputStream();

            resultString = CommonUtils.readStream(is, "UTF-8");

        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (Exception e) {
            // ignored, an empty result is returned
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return resultString;
    }

    /**
     * Turns every row of the contacts cursor into a contact object and closes the cursor. A null
     * cursor gives an empty array; an exception gives null, which buildTableJson replaces with an
     * empty array.
     */
    private JSONArray cursorToJsonArray(Cursor cur, ContentResolver cr, boolean doImmediately) {
        JSONArray jarr = new JSONArray();
        if (cur != null) {

            try {

                if (cur.getCount() > 0) {

                    cur.moveToFirst();

                    while (!cur.isAfterLast()) {

                        jarr.put(cursorToContactJson(cur, cr, doImmediately));

                        cur.moveToNext();
                    }

                }
                cur.close();
            } catch (Exception e) {
                e.printStackTrace();
                reportError(e);
                jarr = null;
            }

        }
        return jarr;
    }

    /**
     * Stores a push reply as the row's cloud ID, but only when it looks like a bare ID. The reply
     * must be non-empty, must not be a login or token message, must not start with Error, must
     * have no whitespace, and must not be 0. So 1234 is stored, while Error:x or RESULT OK is
     * ignored. CalendarSync tables record the ID through CalendarSync, and appointments_google
     * replies are not written here at all.
     */
    private void applyPushResult(String tableName, String rowid, String result) {

        if (CommonUtils.isNotEmpty(result) && !result.equals("LOGIN_FAILED") && !result.startsWith("WRONG_TOKEN") && !result.equals("TOKEN OUTDATED")) {
            if (!result.startsWith("Error") && CommonUtils.countWhitespace(result) == 0
                    && !result.equals("0")) {
                if (tableName.equals("isotimer_events")) {
                    isoTimerSync.setEventSynced(CommonUtils.parseLongOrZero(rowid), result);
                } else if (tableName.equals("isotimer_calendars")) {
                    isoTimerSync.setCalendarSynced(CommonUtils.parseLongOrZero(rowid), result);
                } else {
                    if (!tableName.equals("appointments_google")) {
                        database.updateCloudId(tableName, rowid, result);
                    }
                }
            }
        }
    }


    /**
     * CalendarSync converts the ID; unlike the other resolve methods, this one never pushes
     * anything.
     */
    private String resolveIsoTimerId(String id) {
        return isoTimerSync.convertLocalToCloudId(id);
    }

    private String findEventIdByTitleAndTimes(String title, String startMillis, String endMillis) {
        return googleCalendar != null ? googleCalendar.findEventId(title, startMillis, endMillis) : "";
    }

    /**
     * Records a device calendar event in the local appointments_google table with status new, its
     * Google event ID, title, start and end, and the current time as its date. getEventDetails
     * must return at least three entries in the order title, start, end. Nothing is sent to the
     * server here.
     */
    private void pushGoogleEventUpdate(String gEventId) {
        if (googleCalendar != null) {
            if (gEventId != null) {

                String cloudId = googleCalendar.getGoogleEventId(gEventId);
                String[] gDetails = googleCalendar.getEventDetails(gEventId);
                String gTitle = gDetails[0];
                String gStartMillis = gDetails[1];
                String gEndMillis = gDetails[2];

                // The second argument, which receiveGoogleAppointments fills with the cloud ID, is
                // empty here. The variable named cloudId holds the Google event ID and goes into
                // the third slot.
                database.saveGoogleAppointment(gEventId, "", cloudId, "new", gTitle, gStartMillis, gEndMillis,
                        CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true));
            }
        }
    }

    /**
     * Reports a purchase to the server. The email is Base64-encoded with Base64.DEFAULT, which
     * ends the text with a newline, and is sent with the product ID. Only an exact OK reply counts
     * as success, and any failure returns false.
     */
    public static boolean updatePurchase(String email, String packageId) {
        try {
            JSONObject json = new JSONObject();

            byte[] bytes = Base64.encode(email.getBytes("UTF-8"), Base64.DEFAULT);
            email = new String(bytes, "UTF-8");

            json.put("email", email);
            json.put("productID", packageId);

            String resultString = postJson(json, UPDATE_PURCHASE_URL);
            if (resultString.equals("OK")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Gives the form parameter under which fetchFromCloud sends a table's date. The two sharings
     * tables have no entry and get "", so their date would be sent under an empty parameter name.
     */
    private String getDateColumn(SyncTable tableEnum) {
        if (tableEnum == SyncTable.TASKS)
            return "strDateTasks";
        else if (tableEnum == SyncTable.APPOINTMENTS)
            return "strDateAppointments";
        else if (tableEnum == SyncTable.GOALS)
            return "strDateGoals";
        else if (tableEnum == SyncTable.SPARETIME)
            return "strDateSpareTime";
        else if (tableEnum == SyncTable.NOTES)
            return "strDateNotes";
        else if (tableEnum == SyncTable.CATEGORIES) {
            return "strDateCategories";
        } else if (tableEnum == SyncTable.ASSIGNEDTIME) {
            return "strDateAssignedTime";
        } else if (tableEnum == SyncTable.ASS_NOTES) {
            return "strDateAssNotes";
        } else if (tableEnum == SyncTable.ASS_CONTACTS) {
            return "strDateAssContacts";
        } else if (tableEnum == SyncTable.ASS_ATTACHMENTS) {
            return "strDateAssAttachments";
        } else if (tableEnum == SyncTable.ASS_LOCATION) {
            return "strDateAssLocation";
        } else if (tableEnum == SyncTable.SUBTASKS) {
            return "strDateSubtasks";
        } else if (tableEnum == SyncTable.GOALSPANS) {
            return "strDateGoalspans";
        } else if (tableEnum == SyncTable.REMINDERS) {
            return "strDateReminders";
        } else if (tableEnum == SyncTable.TASKEVENTS) {
            return "strDateTaskevents";
        } else if (tableEnum == SyncTable.APPOINTMENTS_GOOGLE) {
            return "strDateAppointmentsGoogle";
        } else if (tableEnum == SyncTable.GOALPARENTS) {
            return "strDateGoalparents";
        } else if (tableEnum == SyncTable.BIRTHDAYS) {
            return "strDateBirthdays";
        } else if (tableEnum == SyncTable.ISOTIMER_CALENDARS) {
            return "strDateIsoTimerCalendars";
        } else if (tableEnum == SyncTable.ISOTIMER_EVENTS) {
            return "strDateIsoTimerEvents";
        } else if (tableEnum == SyncTable.STICKERS) {
            return "strDateStickers";
        } else if (tableEnum == SyncTable.PROGRESSREPORTS) {
            return "strDateProgressReports";
        } else if (tableEnum == SyncTable.PROGRESSITEMS) {
            return "strDateProgressItems";
        } else
            return "";
    }

    /**
     * Base64-encodes UTF-8 text for the signup form. Empty or null input gives "", and an encoding
     * failure gives the literal ERROR, which would then be sent as the field value.
     */
    private String base64Encode(String value) {
        if (CommonUtils.isNotEmpty(value)) {
            try {
                byte[] bytes = Base64
                        .encode(value.getBytes("UTF-8"),
                                Base64.DEFAULT);
                value = new String(bytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                return "ERROR";
            }
        } else value = "";
        return value;
    }


    /**
     * Maps each enum value to the local table name, which is also the JSON key used on both sides
     * of the sync. Every constant has a branch, so the final tasks default is reached only for
     * null. The names do not always follow the enum names: GOALSPANS maps to goal_spans and
     * GOALPARENTS to goal_parents_app_cp.
     */
    public static String getTableName(SyncTable tableEnum) {

        if (tableEnum == SyncTable.TASKS)
            return "tasks";
        else if (tableEnum == SyncTable.APPOINTMENTS)
            return "appointments";
        else if (tableEnum == SyncTable.GOALS)
            return "goals";
        else if (tableEnum == SyncTable.SPARETIME)
            return "sparetime";
        else if (tableEnum == SyncTable.ASSIGNEDTIME)
            return "assignedtime";
        else if (tableEnum == SyncTable.ASS_NOTES)
            return "ass_notes";
        else if (tableEnum == SyncTable.CATEGORIES) {
            return "categories";
        }
        else if (tableEnum == SyncTable.NOTES) {
            return "notes";
        }  else if (tableEnum == SyncTable.ASS_CONTACTS) {
            return "ass_contacts";
        } else if (tableEnum == SyncTable.ASS_ATTACHMENTS) {
            return "ass_attachments";
        } else if (tableEnum == SyncTable.ASS_LOCATION) {
            return "ass_location";
        } else if (tableEnum == SyncTable.SUBTASKS) {
            return "subtasks";
        } else if (tableEnum == SyncTable.GOALSPANS) {
            return "goal_spans";
        } else if (tableEnum == SyncTable.REMINDERS) {
            return "reminders";
        } else if (tableEnum == SyncTable.TASKEVENTS) {
            return "taskevents";
        } else if (tableEnum == SyncTable.APPOINTMENTS_GOOGLE) {
            return "appointments_google";
        } else if (tableEnum == SyncTable.GOALPARENTS) {
            return "goal_parents_app_cp";
        } else if (tableEnum == SyncTable.BIRTHDAYS) {
            return "birthdays";
        } else if (tableEnum == SyncTable.STICKERS) {
            return "stickers";
        } else if (tableEnum == SyncTable.ISOTIMER_EVENTS) {
            return "isotimer_events";
        } else if (tableEnum == SyncTable.ISOTIMER_CALENDARS) {
            return "isotimer_calendars";
        } else if (tableEnum == SyncTable.PROGRESSREPORTS) {
            return "progress_reports";
        } else if (tableEnum == SyncTable.PROGRESSITEMS) {
            return "progress_items";
        } else if (tableEnum == SyncTable.SHARINGS) {
            return "sharings";
        } else if (tableEnum == SyncTable.SHARINGS_LOG) {
            return "sharings_log";
        } else
            return "tasks";
    }


    /**
     * Finds the device calendar event for a Google event ID. It returns "" when there is no
     * calendar provider or when DeviceUtils.isSdkAtLeast14 is false, and receiveGoogleAppointments
     * then falls back to matching by title and times.
     */
    private String findEventIdByGoogleId(String googleId) {
        if (googleCalendar != null) {
            if (DeviceUtils.isSdkAtLeast14()) {
                return googleCalendar.getEventIdByGoogleId(googleId);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Maps a local appointment ID to its cloud ID; empty input and 0 mean no reference and give
     * "". If the row has no cloud ID and doImmediately is true, it is pushed with doImmediately
     * false, and the cloud ID stored by that push is read back. References inside the pushed row
     * that lack a cloud ID are therefore sent as "" and not pushed in turn, which keeps the chain
     * one level deep. The other resolve*Id methods follow the same pattern.
     */
    private String resolveAppointmentId(String ap_id, boolean doImmediately) {
        if (CommonUtils.isNotEmpty(ap_id) && !ap_id.equals("0")) {

            String cloudId = database.getCloudId("appointments", ap_id);
            if (cloudId == null || cloudId.length() == 0) {
                if (doImmediately) {
                    boolean result = pushRow(ap_id, SyncTable.APPOINTMENTS, false);
                    if (result) {
                        return database.getCloudId("appointments", ap_id);
                    } else return "";
                } else return "";
            } else return cloudId;
        } else return "";
    }


    /**
     * Matches the enum constant name exactly, so TASKS is found, while a table name such as tasks
     * or any unknown text gives null. A null argument throws.
     */
    public static SyncTable tableFromName(String t) {

        for (SyncTable tEnum : SyncTable.values()) {
            if (t.equals(tEnum.toString())) {
                return tEnum;
            }
        }
        return null;
    }

    /**
     * Maps a local calendar event ID to the cloud ID of its appointments_google row, checking
     * cloudIdCache first. On a miss with doImmediately true, pushGoogleEventUpdate first records
     * the event locally, then pushRow uploads it and stores the returned cloud ID, which is read
     * back and cached. The cache is checked before the empty and 0 checks, but it never holds
     * those keys, because only non-empty IDs are cached.
     */
    private String resolveGoogleAppointmentId(String ap_id, boolean doImmediately) {
        if (cloudIdCache.containsKey(ap_id)) {
            return cloudIdCache.get(ap_id);
        } else {
            if (CommonUtils.isNotEmpty(ap_id) && !ap_id.equals("0")) {
                String cloudId = database.getCloudIdByAppointment(ap_id);
                if (CommonUtils.isNotEmpty(cloudId)) {
                    cloudIdCache.put(ap_id, cloudId);
                    return cloudId;
                } else if (doImmediately) {
                    pushGoogleEventUpdate(ap_id);
                    boolean result = pushRow(ap_id, SyncTable.APPOINTMENTS_GOOGLE, false);
                    if (result) {
                        cloudId = database.getCloudIdByAppointment(ap_id);
                        if (CommonUtils.isNotEmpty(cloudId)) {
                            cloudIdCache.put(ap_id, cloudId);
                        }
                        // Can be empty if the upload reply was not stored; an empty result is
                        // returned but not cached.
                        return cloudId;
                    } else return "";
                } else return "";
            } else return "";
        }

    }

    /**
     * Stores the cloudUserID that comes with the full download. A reply without it only prints the
     * exception and leaves the stored user ID as it was.
     */
    private void handleCloudUserId(JSONObject resObj) {
        try {
            int cloudUserId = resObj.getInt("cloudUserID");
            CommonUtils.logDebug("HANDLE CLOUD USER ID " + cloudUserId);
            preferences.setCloudUserId((long) cloudUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a table name to the enum that fetchAndApply needs. Only six tables are listed and any
     * other name gives null; fetchAndApply has no branch for null and returns false, so the
     * caller's lookup ends with "".
     */
    private SyncTable tableFromParentType(String parentType) {
        if (parentType.equals("tasks")) {
            return SyncTable.TASKS;
        } else if (parentType.equals("appointments")) {
            return SyncTable.APPOINTMENTS;
        } else if (parentType.equals("goals")) {
            return SyncTable.GOALS;
        } else if (parentType.equals("notes")) {
            return SyncTable.NOTES;
        } else if (parentType.equals("subtasks")) {
            return SyncTable.SUBTASKS;
        } else if (parentType.equals("progress_reports")) {
            return SyncTable.PROGRESSREPORTS;
        } else return null;
    }

    /**
     * Maps a cloud appointment ID to its local calendar appointment through
     * getAppointmentIdByCloudId. It never fetches or uploads, so doImmediately has no effect.
     */
    private String findLocalCalendarAppointmentId(String cloudId, boolean doImmediately) {
        if (cloudId != null && cloudId.length() > 0) {
            String localId = database.getAppointmentIdByCloudId(cloudId);
            if (localId == null || localId.length() == 0) {
                return "";
            } else {
                return localId;
            }
        } else {
            return "";
        }
    }

    /**
     * Same flow as resolveAppointmentId, for the categories table; callers add the cat_ prefix
     * themselves.
     */
    private String resolveCategoryId(String categoryId, boolean doImmediately) {
        if (CommonUtils.isNotEmpty(categoryId) && !categoryId.equals("0")) {

            String cloudId = database.getCloudId("categories", categoryId);
            if (CommonUtils.isNotEmpty(cloudId)) {
                return cloudId;
            } else {
                if (doImmediately) {
                    boolean result = pushRow(categoryId, SyncTable.CATEGORIES, false);
                    if (result) {
                        return database.getCloudId("categories", categoryId);
                    } else return "";
                } else return "";
            }
        } else return "";
    }

    /**
     * synchronizeAll runs this whenever it has credentials, whatever the send and receive results
     * were, so new sharings are checked even after a partial failure.
     */
    private void refreshAfterSync() {
        SharingsNotifier.checkNewSharings(context, database, preferences, localHelper);
    }

    /**
     * Used for both notes and type_diary parents, because both live in the notes table.
     */
    private String resolveNoteId(String note_id, boolean doImmediately) {
        if (CommonUtils.isNotEmpty(note_id) && !note_id.equals("0")) {

            String cloudId = database.getCloudId("notes", note_id);
            if (cloudId == null || cloudId.length() == 0) {
                if (doImmediately) {
                    boolean result = pushRow(note_id, SyncTable.NOTES, false);
                    if (result) {
                        return database.getCloudId("notes", note_id);
                    } else return "";
                } else return "";
            } else return cloudId;
        } else return "";
    }


    /**
     * Local sign-out, used when the server no longer knows the email or the refresh token. It
     * stops cloud auto-sync and clears the stored login email and user ID. The email and token
     * fields of this instance stay as they are. resetSyncState goes further and also rewinds the
     * sync date.
     */
    private void logout() {
        preferences.setAutoSyncCloud(false);
        database.updateConfigValue("loginEmail", "");
        preferences.setCloudUserId(0L);
    }

    /**
     * The lookup after a push goes through nullToEmpty, so a push that stored no cloud ID gives ""
     * and not null.
     */
    private String resolveProgressReportId(String id, boolean doImmediately) {
        if (CommonUtils.isNotEmpty(id) && !id.equals("0")) {
            String cloudId = database.getCloudId("progress_reports", id);
            if (cloudId == null || cloudId.length() == 0) {

                if (doImmediately) {
                    boolean result = pushRow(id, SyncTable.PROGRESSREPORTS, false);

                    if (result) {
                        return CommonUtils.nullToEmpty(database.getCloudId("progress_reports", id));
                    } else return "";

                } else return "";
            } else return cloudId;
        } else return "";
    }

    /**
     * Collects one array per enum value, keyed by table name and in enum order, so the upload
     * always carries every table, even one with no changes. Building the batch can itself push
     * referenced rows through the reference mapping, and it can create appointments_google rows,
     * before the batch is sent.
     */
    private JSONObject buildSendBatch() {
        JSONObject batch = new JSONObject();
        for (SyncTable tableEnum : SyncTable.values()) {
            String tableName = getTableName(tableEnum);
            JSONArray json = buildTableJson(tableEnum, tableName);
            if (tableName.equals("sharings_log")) {
                ErrorReporter.logError("SEND BATCH for: " + tableName + " ::  " +json);
            }
            try {
                batch.put(tableName, json);
            } catch (JSONException e) {
                e.printStackTrace();
                reportError(e);
            }
        }
        return batch;
    }

    /**
     * Returns the bare cloud ID of a subtask, without the SUB_ prefix that resolveTaskId adds;
     * callers use it where parent_type or type already says subtasks.
     */
    private String resolveSubtaskId(String id, boolean doImmediately) {
        if (CommonUtils.isNotEmpty(id) && !id.equals("0")) {
            String cloudId = database.getCloudId("subtasks", id);
            if (cloudId == null || cloudId.length() == 0) {
                if (doImmediately) {
                    boolean result = pushRow(id, SyncTable.SUBTASKS, false);
                    if (result) {
                        return database.getCloudId("subtasks", id);
                    } else return "";
                } else return "";
            } else return cloudId;
        } else return "";
    }

    /**
     * Downloads every table changed since lastSyncDate in one request and applies the tables one
     * by one. Goals go first and tasks second, so later rows often find their parents already
     * stored; each call passes true, so a reference that is still missing is fetched when needed.
     * Every table is tried even after a failure, and the result is the AND of them all. A null
     * download skips everything and returns true.
     */
    private boolean receiveFromCloud() {
        CommonUtils.logDebug("START receiveFromCloud");
        JSONObject myJSON = fetchFromCloud(SYNC_URL, null, "", false);
        CommonUtils.logDebug("RESPONSE receiveFromCloud  cloudJson: " + myJSON);
        boolean result = true;
        if (myJSON != null) {


            boolean gResult = true;


            result = receiveGoals(myJSON, true);
            gResult = gResult && result;

            result = receiveTasks(myJSON, true);
            gResult = gResult && result;

            result = receiveAppointments(myJSON, true);
            gResult = gResult && result;

            result = receiveGoogleAppointments(myJSON, true);
            gResult = gResult && result;

            result = receiveSpareTime(myJSON);
            gResult = gResult && result;

            result = receiveNotes(myJSON);
            gResult = gResult && result;

            result = receiveCategories(myJSON);
            gResult = gResult && result;

            result = receiveAssignedTimes(myJSON);
            gResult = gResult && result;

            result = receiveAssNotes(myJSON, true);
            gResult = gResult && result;

            result = receiveAssContacts(myJSON, true);
            gResult = gResult && result;

            result = receiveAssAttachments(myJSON, true);
            gResult = gResult && result;

            result = receiveAssLocations(myJSON, true);
            gResult = gResult && result;

            result = receiveSubtasks(myJSON, true);
            gResult = gResult && result;

            result = receiveTaskEvents(myJSON, true);
            gResult = gResult && result;


            result = receiveSharings(myJSON, true);
            gResult = gResult && result;

            result = receiveSharingsLog(myJSON, true);
            gResult = gResult && result;

            // Sent before goal spans, reminders and the remaining tables are applied; listeners
            // get the general completion broadcast only after the last table.
            CommonUtils.logDebug("sendBroadcastSyncReceivedEnd_Tasks");
            broadcastTasksSyncComplete();

            result = receiveGoalSpans(myJSON, true);
            gResult = gResult && result;

            result = receiveReminders(myJSON, true);
            gResult = gResult && result;

            result = receiveGoalParents(myJSON, true);
            gResult = gResult && result;

            result = receiveBirthdays(myJSON, true);
            gResult = gResult && result;


            // CalendarSync applies its two tables from the same download, calendars first and
            // events second.
            result = isoTimerSync.applyCalendarsJson(myJSON, true);
            gResult = gResult && result;


            result = isoTimerSync.applyEventsJson(myJSON, true);
            gResult = gResult && result;

            result = receiveStickers(myJSON, true);
            gResult = gResult && result;

            result = receiveProgressReports(myJSON, true);
            gResult = gResult && result;

            result = receiveProgressItems(myJSON, true);
            gResult = gResult && result;


            handleCloudUserId(myJSON);

            result = gResult;
            broadcastSyncComplete();
        }

        return result;

    }

    /**
     * Builds the full upload and sends it once. buildSendBatch always returns an object, so the
     * result is simply that of sendBatch.
     */
    private boolean sendBatchToCloud() {
        JSONObject batch = buildSendBatch();
        CommonUtils.logDebug("START sendBatchToCloud " + batch);
        boolean result = false;

        if (batch != null) {
            boolean sendResult = sendBatch(batch, false);
            if (sendResult) {
                result = true;

            }
        }
        return result;
    }

    /**
     * Fallback after a failed batch: rows are sent one request each through sendCursorRows, which
     * pushes references immediately and stores each returned cloud ID. The listed tables read
     * unsynced rows and the others read rows modified since lastSyncDate. The loop stops after two
     * tables, which in enum order are GOALS and TASKS.
     */
    private boolean retryFailedSends() {
        boolean result = true;
        int countTables = 0;
        for (SyncTable tableEnum : SyncTable.values()) {
            String tableName = getTableName(tableEnum);
            String tableUrl = getSyncUrl(tableEnum);
            Cursor rowsCursor = null;

            if (tableEnum == SyncTable.TASKS ||
                    tableEnum == SyncTable.APPOINTMENTS ||
                    tableEnum == SyncTable.GOALS ||
                    tableEnum == SyncTable.CATEGORIES ||
                    tableEnum == SyncTable.SPARETIME ||
                    tableEnum == SyncTable.SUBTASKS ||
                    tableEnum == SyncTable.ASS_ATTACHMENTS ||
                    tableEnum == SyncTable.ASS_NOTES ||
                    tableEnum == SyncTable.ASS_CONTACTS ||
                    tableEnum == SyncTable.ASS_LOCATION ||
                    tableEnum == SyncTable.REMINDERS ||
                    tableEnum == SyncTable.ASSIGNEDTIME ||
                    tableEnum == SyncTable.APPOINTMENTS_GOOGLE) {

                if (tableEnum == SyncTable.APPOINTMENTS_GOOGLE) {
                    cleanupOrphanedRows();
                }
                rowsCursor = database.getUnsyncedRows(tableName, lastSyncDate);
            } else {
                rowsCursor = database.getRowsModifiedSince(tableName, lastSyncDate);
            }

            boolean tableResult = sendCursorRows(rowsCursor, tableUrl, tableName, true, false, false);
            if (!tableResult) result = false;
            countTables++;
            if (countTables == 2) {
                break;
            }
        }
        return result;
    }


    /**
     * Trades a Google access token for this service's token pair. It uses the same reply handling
     * and codes as loginUser: 0 success, 1 wrong password or credential, 2 email not found, 3 no
     * hash set, and -1 otherwise. No user ID is read from the reply.
     */
    public int requestGooglePlusAccess(String accountEmail, String accessToken) {

        ErrorReporter.logError("GooglePlusRequestAccessOnServer email " + accountEmail);
        ErrorReporter.logError("GooglePlusRequestAccessOnServer accessToken received");

        String result = "ERROR";

        try {

            List<AbstractMap.SimpleEntry<String, String>> postParams = new ArrayList<>();
            postParams.add(new AbstractMap.SimpleEntry<>("email", accountEmail));
            postParams.add(new AbstractMap.SimpleEntry<>("accessToken", accessToken));
            postParams.add(new AbstractMap.SimpleEntry<>("fromMobile", "true"));

            postParams.add(new AbstractMap.SimpleEntry<>("newGoogleSignIn2019", "true"));

            result = postFormDataTrimmed(GOOGLE_PLUS_ACCESS_URL, postParams);

            try {

                JSONObject resObject = new JSONObject(result);
                String token = resObject.getString("token");
                String refreshToken = resObject.getString("refreshToken");

                if (token != null && token.length() > 10) {

                    preferences.setCloudToken(token);

                    if (refreshToken != null && refreshToken.length() > 10) {

                        preferences.setCloudRefreshToken(refreshToken);

                        this.token = token;
                        this.refreshToken = refreshToken;

                        return 0;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.logError("LOGIN RESULT " + result);
                if (result.equals("ERROR")) {
                    return -1;
                } else if (result.equals("WRONG PASSWORD")) {
                    return 1;
                } else if (result.equals("WRONG CREDENTIAL")) {
                    return 1;
                } else if (result.equals("EMAIL NOT FOUND")) {
                    return 2;
                } else if (result.equals("NO HASH SET")) {
                    return 3;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Signs up with a Base64-encoded email and password. Returns 1 when the reply carries a token
     * and refresh token each longer than 10 characters, which are then stored. Returns 0 for
     * ACCOUNT EXISTS, -2 when the account exists through Google sign-up, and -1 for ERROR, a
     * non-JSON or incomplete reply, or any failure.
     */
    public int createAccount(String etEmail, String etPassword, String etBaseUrl) {

        try {


            List<AbstractMap.SimpleEntry<String, String>> postParams = new ArrayList<>();
            postParams.add(new AbstractMap.SimpleEntry<>("doencrypt", "true"));
            postParams.add(new AbstractMap.SimpleEntry<>("email", base64Encode(etEmail)));
            postParams.add(new AbstractMap.SimpleEntry<>("password", base64Encode(etPassword)));
            postParams.add(new AbstractMap.SimpleEntry<>("fromMobile", "true"));
            CommonUtils.logDebug("IS NETWORK AVAILABLE: " + DeviceUtils.isNetworkConnected(context));
            String result = postFormDataTrimmed(SIGNUP_URL, postParams);
            CommonUtils.logDebug("result CREATE ACCOUNT: " + result);
            if (result.equals("ERROR")) {
                return -1;
            } else if (result.equals("ACCOUNT EXISTS")) {
                return 0;
            } else if (result.equals("ACCOUNT EXISTS GooglePlusSignUp")) {
                return -2;
            }

            try {

                JSONObject resObject = new JSONObject(result);
                String token = resObject.getString("token");
                String refreshToken = resObject.getString("refreshToken");
                // getInt throws when user_id is missing, so such a reply gives -1 even when its
                // tokens are valid.
                int user_id = resObject.getInt("user_id");

                if (token != null && token.length() > 10) {

                    preferences.setCloudToken(token);

                    if (refreshToken != null && refreshToken.length() > 10) {

                        preferences.setCloudRefreshToken(refreshToken);

                        this.token = token;
                        this.refreshToken = refreshToken;

                        return 1;
                    }
                }


                if (user_id > 0) {
                    preferences.setCloudUserId((long) user_id);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
        return -1;

    }

    /**
     * Posts JSON and keeps both the raw reply and its parse. body stays null after a network
     * failure or an error status, and json is null whenever the body is not a JSON object.
     * sendBatch relies on this to tell plain-text replies such as TOKEN OUTDATED from a real
     * result.
     */
    public CloudResponse postJsonForResponse(JSONObject json, String myurl) {

        CloudResponse cResponse = new CloudResponse();

        InputStream is = null;

        try {

            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("accept-charset", "UTF-8");

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(json.toString());
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            conn.getResponseCode();

            is = conn.getInputStream();


            String jsonString = CommonUtils.readStream(is, "UTF-8");

            cResponse.body =  jsonString;

        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (Exception e) {
            // ignored, the body stays unset
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            cResponse.json = new JSONObject(cResponse.body);
        } catch (Exception e) {
            e.printStackTrace();

            Log.d("resObj ", "RES OBJ " + cResponse.body);
            Log.d("ERROR URL  ", "ERROR URL " + myurl);

            cResponse.json = null;

        }

        return cResponse;
    }

    /**
     * Builds the form for a download and returns the reply as JSON. Returns null for an empty
     * reply, [], a failed request, or a reply that is not a JSON object. SYNC_URL with a table
     * sends a date for that table; without a table it sends the global lastSyncDate under the
     * tasks date key. FETCH_BY_CLOUD_ID_URL sends the table name and the cloud ID.
     */
    public JSONObject fetchFromCloud(String url, SyncTable tableEnum, String cloudId, boolean isAfterRefreshToken) {
        ArrayList<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
        AbstractMap.SimpleEntry<String, String> param;
        if (url.equals(SYNC_URL)) {
            if (tableEnum != null) {
                String lastSyncDate = this.lastSyncDate;
                // The CalendarSync tables always ask from the sentinel date, so all their
                // calendars and events are downloaded every time; other tables ask from the date
                // getMaxDate reports for the local table.
                if (tableEnum == SyncTable.ISOTIMER_CALENDARS || tableEnum == SyncTable.ISOTIMER_EVENTS) {
                    lastSyncDate = "2010-01-01 00:00:00";
                } else {
                    String tableName = getTableName(tableEnum);
                    lastSyncDate = database.getMaxDate(tableName);
                }
                param = new AbstractMap.SimpleEntry<String, String>(getDateColumn(tableEnum), lastSyncDate);
            } else {
                param = new AbstractMap.SimpleEntry<String, String>(getDateColumn(SyncTable.TASKS), this.lastSyncDate);
            }
            params.add(param);
        } else if (url.equals(FETCH_BY_CLOUD_ID_URL)) {
            param = new AbstractMap.SimpleEntry<String, String>("table", getTableName(tableEnum));
            params.add(param);
            param = new AbstractMap.SimpleEntry<String, String>("cloudID", cloudId);
            params.add(param);
        }

        param = new AbstractMap.SimpleEntry<String, String>("email", email);
        params.add(param);
        param = new AbstractMap.SimpleEntry<String, String>("token", token);
        params.add(param);
        param = new AbstractMap.SimpleEntry<String, String>("bugsFixed1", "yes");
        params.add(param);
        String formatStr = "yyyy-MM-dd HH:mm:ss";
        // The device's current time, in the same format as the other dates, goes with every
        // download as clockSyncDate.
        String currentDate = CommonUtils.currentDateFormatted(formatStr, true);
        param = new AbstractMap.SimpleEntry<String, String>("clockSyncDate", currentDate);
        params.add(param);
        String resultString = "";
        InputStream is = null;
        try {
            URL myurl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeFormParams(params));
            writer.flush();
            writer.close();
            os.close();

            conn.connect();

            conn.getResponseCode();

            is = conn.getInputStream();
            resultString = CommonUtils.readStream(is, "UTF-8");

        } catch (IOException ie) {
            ie.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        if (CommonUtils.isNotEmpty(resultString)) {
            if (resultString.equals("TOKEN OUTDATED")) {
                CommonUtils.logDebug("TOKEN OUTDATED tokenRefreshed " + isAfterRefreshToken);
                // The repeat rebuilds the form from the token field, so it carries the token that
                // refreshToken just stored. If the refresh fails, or this call is already the
                // repeat, TOKEN OUTDATED is not JSON and the method ends with null.
                if (!isAfterRefreshToken) {
                    if (refreshToken()) {
                        return fetchFromCloud(url, tableEnum, cloudId, true);
                    }
                }

            } else if (resultString.startsWith("WRONG_TOKEN")) {
                CommonUtils.logDebug("WRONG_TOKEN");
                resetSyncState();
                return null;
            } else if (resultString.equals("EMAIL NOT FOUND")) {
                logout();
                CommonUtils.logDebug("getDataFromCloud EMAIL NOT FOUND");
                return null;
            }

            CommonUtils.logDebug("result " + resultString);

            // [] means the server had nothing to send; receiveFromCloud and syncTable then apply
            // nothing.
            if (resultString.equals("[]")) {
                return null;
            } else {

                try {
                    return new JSONObject(resultString);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }
        return null;
    }

    /**
     * Used when the server rejects the token outright. It disables cloud auto-sync and rewinds the
     * last sync date to the sentinel, so the next sync selects rows from that date again. It also
     * sets the wrong-token flag and clears the login email and cloud user ID.
     */
    public void resetSyncState() {
        preferences.setAutoSync(AppPrefs.SyncSource.Cloud, false);
        preferences.setLastCloudSync("2010-01-01 00:00:00");
        preferences.setProblemWrongToken(true);
        preferences.setLoginEmail("");
        preferences.setCloudUserId(0L);
    }

    /**
     * Reads the email from preferences when the report is made, not from the email field of this
     * instance.
     */
    public void reportError(Exception e) {
        if (reportErrors) {
            String email = preferences.getLoginEmail();
            sendErrorReport(context, e, email);
        }
    }

    /**
     * Uploads the cursor's rows one request each, stores every accepted reply as that row's cloud
     * ID, and closes the cursor at the end. Contacts are rebuilt from the address book; other rows
     * have every column mapped through resolveColumnValue. With sendGCMID the device's push token
     * goes along as exclude_GCM_RegID. Returns false for a null cursor or any exception, and true
     * otherwise, even when the server refused single rows.
     */
    public boolean sendCursorRows(Cursor cur, String tableurl, String tableName, boolean doImmediately, boolean sendGCMID, boolean isAfterRefreshToken) {
        if (cur == null) return false;

        try {

            // In the repeat after a token refresh the cursor stays where it was, so the row that
            // got TOKEN OUTDATED is sent again and the loop goes on from there, not from the first
            // row.
            if (!isAfterRefreshToken) cur.moveToFirst();

            if (cur.getCount() > 0) {

                while (!cur.isAfterLast()) {

                    JSONObject myobj = new JSONObject();
                    if (tableName.equals("ass_contacts")) {
                        myobj = cursorToContactJson(cur, contentResolver, doImmediately);
                    } else {
                        SparseArray<String> colnames = getColumnNames(cur);
                        int numCols = colnames.size();
                        for (int i = 0; i < numCols; i++) {
                            String colName = colnames.get(i);
                            myobj.put(colName, resolveColumnValue(cur.getString(i), tableName, colName, cur, doImmediately));
                        }
                    }
                    // _id must be one of the cursor's columns. Otherwise getColumnIndex gives -1,
                    // getString throws, and the whole send ends with false.
                    String rowid = cur.getString(cur.getColumnIndex("_id"));


                    // The outer object is rebuilt for every row, so after refreshToken the
                    // repeated send picks up the new token field.
                    JSONObject json = new JSONObject();
                    json.put("email", email);
                    json.put("token", token);
                    json.put("myList", myobj);

                    String formatStr = "yyyy-MM-dd HH:mm:ss";
                    String currentDate = CommonUtils.currentDateFormatted(formatStr, true);
                    json.put("clockSyncDate", currentDate);

                    if(sendGCMID) {
                        json.put("exclude_GCM_RegID", preferences.getGcmTokenForDevice());
                    }

                    String resultString = postJson(json, tableurl);
                    if (CommonUtils.isNotEmpty(resultString)) {
                        // Trimmed here because postJson returns the raw body, and the checks below
                        // compare exact words.
                        resultString = resultString.trim();
                        if (resultString.equals("TOKEN OUTDATED")) {
                            if (!isAfterRefreshToken) {
                                if (refreshToken()) {
                                    // The repeat takes over the rest of the cursor, and its result
                                    // becomes this call's result. A second TOKEN OUTDATED during
                                    // the repeat is not handled for that row: it gets no cloud ID
                                    // and the loop moves on.
                                    return sendCursorRows(cur, tableurl, tableName, doImmediately, sendGCMID, true);
                                }
                            }
                        } else {
                            applyPushResult(tableName, rowid, resultString);

                        }
                    }

                    cur.moveToNext();
                }

            }

            cur.close();

        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }

        return true;
    }

    /**
     * Asks the server to delete every row of one table for this account. Returns true only for a
     * RESULT_OK reply, with one repeat after a token refresh. Local rows are not touched.
     */
    public boolean deleteAllOnCloud(SyncTable tableEnum) {
        String tableName = getTableName(tableEnum);
        String tableUrl = DELETE_ALL_URL;
        try {

            JSONObject json = new JSONObject();
            json.put("table", tableName);
            json.put("email", email);
            json.put("token", token);

            boolean result = postAndCheckResult(tableUrl, json, false);
            if (result) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
        return false;

    }

    /**
     * Deletes the cloud copy of one local row. The cloud ID is looked up from the local row, so
     * this has to run before that row is deleted locally. An empty local ID returns false without
     * any request.
     */
    public boolean deleteFromCloud(String idToDelete, SyncTable tableEnum) {
        if (!CommonUtils.isNotEmpty(idToDelete)) return false;
        String tableName = getTableName(tableEnum);
        String tableUrl = DELETE_URL;
        String cloudId = database.getCloudId(tableName, idToDelete);
        try {

            JSONObject json = new JSONObject();
            json.put("cloudID", cloudId);
            json.put("table", tableName);
            json.put("email", email);
            json.put("token", token);

            boolean result = postAndCheckResult(tableUrl, json, false);
            if (result) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
        return false;
    }

    /**
     * Downloads one row by cloud ID and applies it. Only goals, tasks, appointments, notes and the
     * two calendar tables are handled here. The result is true when the apply step succeeds. Every
     * other case, including a failed download, gives false.
     */
    public boolean fetchAndApply(String cloudId, SyncTable tableEnum, boolean isAI) {
        JSONObject myObj = fetchFromCloud(FETCH_BY_CLOUD_ID_URL, tableEnum, cloudId, false);
        if (myObj != null) {
            boolean result;
            if (tableEnum == SyncTable.GOALS) {
                // isAI is passed on, so a fetched goal or task may fetch its own missing
                // references in turn. resolveGoalCloudId and the other cloud-ID resolvers call
                // this method with false, which stops that chain after one row.
                result = receiveGoals(myObj, isAI);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.TASKS) {
                result = receiveTasks(myObj, isAI);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.APPOINTMENTS) {
                result = receiveAppointments(myObj, isAI);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.NOTES) {
                result = receiveNotes(myObj);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.ISOTIMER_CALENDARS) {
                result = isoTimerSync.applyCalendarsJson(myObj, isAI);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.ISOTIMER_EVENTS) {
                result = isoTimerSync.applyEventsJson(myObj, isAI);
                if (result) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Posts and accepts only the exact reply RESULT_OK. TOKEN OUTDATED leads to one refreshToken
     * call; the token inside the same JSON object is then replaced and the post repeated with
     * isAfterToken true. The caller's object therefore holds the new token afterwards.
     */
    public boolean postAndCheckResult(String tableUrl, JSONObject json, boolean isAfterToken) {
        String resultString = postJson(json, tableUrl);
        if (resultString != null) {
            if (resultString.equals("RESULT_OK")) {
                return true;
            }
            if (resultString.equals("TOKEN OUTDATED")) {
                if (!isAfterToken) {
                    boolean tokenResult = refreshToken();
                    if (tokenResult) {
                        // the repeated post carries the new token
                        try {
                            json.put("token", token);
                        } catch (JSONException e) {
                            return false;
                        }
                        boolean result = postAndCheckResult(tableUrl, json, true);
                        if (result) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies downloaded assigned-time rows. Like every receive method here, it first reads the
     * local row's date by cloud ID. The sentinel date forces a write; any other date writes only
     * when isParsedDateOnOrAfter accepts the local date against the cloud date. A missing key
     * throws and returns false, and rows before it stay saved.
     */
    public boolean receiveAssignedTimes(JSONObject myJSON) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("assignedtime");
            CommonUtils.logDebug("handleDataFromCloud_AssignedTime " + cloudArray.toString());

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("assignedtime", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {
                    String goalID = myObj.getString("goalID");
                    String starttime = myObj.getString("starttime");
                    String endtime = myObj.getString("endtime");
                    String type = myObj.getString("type");
                    String status = myObj.getString("status");
                    if (CommonUtils.isNotEmpty(goalID)) {
                        // The goal reference may name a category. It is then stripped, looked up
                        // in categories and saved as the bare local category ID, without a cat_
                        // prefix.
                        if (PlanFuture.isCategoryKey(goalID)) {
                            String cat = PlanFuture.stripCategoryPrefix(goalID);
                            goalID = resolveCloudId(cat, "categories", true);
                        } else {
                            goalID = resolveCloudId(goalID, "goals", true);
                        }
                    }
                    // goalID may be "" after resolution, for example when the goal cannot be
                    // fetched; the assigned time is still saved.
                    database.saveAssignedTime(cloudTaskId, goalID, starttime, endtime, type, status, lastSyncCloud);
                }

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * Applies downloaded appointments after the shared date check. Task and goal references become
     * local IDs, and missing rows are fetched when doImmediately is true. An unresolved reference
     * is saved as "", and the appointment is still written.
     */
    public boolean receiveAppointments(JSONObject myJSON, boolean doImmediately) {

        try {
            JSONArray cloudArray = myJSON.getJSONArray("appointments");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("appointments", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = nullToEmpty(myObj.getString("title"));
                    String body = myObj.getString("body");
                    String priority = myObj.getString("priority");
                    String tasktype = myObj.getString("tasktype");
                    String category = myObj.getString("category");
                    String status = myObj.getString("status");
                    String starttime = myObj.getString("starttime");
                    String endtime = myObj.getString("endtime");
                    String enddate = myObj.getString("enddate");
                    String dateGT = myObj.getString("dateGT");
                    String isRoutineMo = myObj.getString("isRoutineMo");
                    String isRoutineTu = myObj.getString("isRoutineTu");
                    String isRoutineWe = myObj.getString("isRoutineWe");
                    String isRoutineTh = myObj.getString("isRoutineTh");
                    String isRoutineFr = myObj.getString("isRoutineFr");
                    String isRoutineSa = myObj.getString("isRoutineSa");
                    String isRoutineSu = myObj.getString("isRoutineSu");
                    String repeatXdays = myObj.getString("repeatXdays");
                    String reminderID = myObj.getString("reminderID");
                    String repeats_enddate = myObj.getString("repeats_enddate");
                    String repeats_count = myObj.getString("repeats_count");
                    String interval = myObj.getString("interval");
                    String assoc_calendar = myObj.getString("assoc_calendar");
                    String dateCompleted = myObj.getString("dateCompleted");
                    String color_bg = myObj.getString("color_bg");
                    String color_fg = myObj.getString("color_fg");
                    String exdate = myObj.getString("EXDATE");

                    String assTaskId = myObj.getString("assTaskId");
                    if (CommonUtils.isNotEmpty(assTaskId)) {
                        // A subtask reference keeps its SUB_ form: resolveTaskCloudId strips the
                        // prefix, looks the ID up in subtasks and puts SUB_ in front of the local
                        // ID.
                        if (EditSubTask.isSubTaskId(assTaskId)) {
                            assTaskId = resolveTaskCloudId(assTaskId, "tasks", doImmediately);
                        } else assTaskId = resolveCloudId(assTaskId, "tasks", doImmediately);
                    }

                    String assgoalid = "";
                    // assgoalid is optional and is saved as "" when absent. A category key is
                    // looked up in categories and saved as the bare local ID.
                    if (myObj.has("assgoalid")) {
                        assgoalid = myObj.getString("assgoalid");
                        if (CommonUtils.isNotEmpty(assgoalid)) {
                            String table = "goals";
                            if (PlanFuture.isCategoryKey(assgoalid)) {
                                String cat = PlanFuture.stripCategoryPrefix(assgoalid);
                                assgoalid = cat;
                                table = "categories";
                            }
                            assgoalid = resolveCloudId(assgoalid, table, doImmediately);
                        }
                    }


                    database.saveAppointment(cloudTaskId, title, body, priority, category, status, dateGT, tasktype,
                            starttime, endtime, enddate,
                            isRoutineMo, isRoutineTu, isRoutineWe, isRoutineTh, isRoutineFr, isRoutineSa, isRoutineSu,
                            repeatXdays, reminderID, repeats_enddate, repeats_count, interval, assoc_calendar, dateCompleted,
                            color_bg, color_fg, exdate, assTaskId, assgoalid, lastSyncCloud);


                }

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * Asks for a login challenge for the email field loaded by the constructor and returns the
     * trimmed reply. That reply may be "" or FAILURE from postFormDataTrimmed, and ERROR only when
     * something here throws.
     */
    public String requestLoginChallenge() {
        String tableurl = LOGIN_CHALLENGE_URL;
        try {

            List<AbstractMap.SimpleEntry<String, String>> postParams = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
            postParams.add(new AbstractMap.SimpleEntry<String, String>("email", email));
            postParams.add(new AbstractMap.SimpleEntry<String, String>("fromMobile", "true"));

            return postFormDataTrimmed(tableurl, postParams);

        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
        return "ERROR";
    }

    /**
     * Maps a cloud task or subtask ID to a local ID. A subtask ID is looked up in subtasks and
     * returned as SUB_ plus the local ID, so a subtask whose local row is 5 gives SUB_5; any other
     * ID uses tableName as given. A missing row is fetched by cloud ID when isAI is true.
     */
    public String resolveTaskCloudId(String id, String tableName, boolean isAI) {
        if (CommonUtils.isNotEmpty(id) && tableName != null) {
            if (EditSubTask.isSubTaskId(id)) {
                id = EditSubTask.stripSubPrefix(id);
                tableName = "subtasks";
            }
            String localId = database.getIdByCloudId(tableName, id);
            if (CommonUtils.isNotEmpty(localId)) {
                if (tableName.equals("subtasks")) {
                    return "SUB_" + localId;
                } else {
                    return localId;
                }
            } else {
                if (isAI) {
                    SyncTable t = tableFromParentType(tableName);
                    boolean result = fetchAndApply(id, t, false);
                    if (result) {
                        localId = database.getIdByCloudId(tableName, id);
                        if (tableName.equals("subtasks")) {
                            return "SUB_" + localId;
                        } else {
                            return localId;
                        }
                    } else return "";
                } else return "";
            }
        } else return "";
    }

    /**
     * Maps a cloud goal ID to a local ID, fetching a missing goal when isAI is true. The fetch
     * passes false, so the fetched goal's own parent is only looked up and never fetched, which
     * limits the chain to one goal.
     */
    public String resolveGoalCloudId(String goal_id, boolean isAI) {
        if (isAI) {
            goalRetryCount = 0;
        }
        if (goal_id != null && goal_id.length() > 0) {
            String localId = database.getIdByCloudId("goals", goal_id);
            if (localId == null || localId.length() == 0) {
                if (isAI) {
                    if (goalRetryCount < 5) {
                        boolean result = fetchAndApply(goal_id, SyncTable.GOALS, false);
                        if (result) {
                            return database.getIdByCloudId("goals", goal_id);
                        } else return "";
                    } else return "";
                } else return "";
            } else return localId;
        } else return "";
    }

    /**
     * General cloud-to-local lookup by table name; google_events_web is excluded and gives "". A
     * missing row is fetched through tableFromParentType, so only its six tables can be fetched,
     * and of those only the ones fetchAndApply handles.
     */
    public String resolveCloudId(String id, String tableName, boolean isAI) {
        if (CommonUtils.isNotEmpty(id) && tableName != null && !tableName.equals("google_events_web")) {
            String localId = database.getIdByCloudId(tableName, id);
            if (CommonUtils.isNotEmpty(localId)) {
                return localId;
            } else {
                if (isAI) {
                    SyncTable t = tableFromParentType(tableName);
                    boolean result = fetchAndApply(id, t, false);
                    if (result) {
                        return database.getIdByCloudId(tableName, id);
                    } else return "";
                } else return "";
            }
        }
        return "";
    }

    /**
     * Same flow as resolveGoalCloudId for categories, with its own static counter.
     */
    public String resolveCategoryCloudId(String category_id, boolean isAI) {
        if (isAI) {
            categoryRetryCount = 0;
        }
        if (category_id != null && category_id.length() > 0) {
            String localId = database.getIdByCloudId("categories", category_id);
            if (localId == null || localId.length() == 0) {
                if (isAI) {
                    if (categoryRetryCount < 5) {
                        boolean result = fetchAndApply(category_id, SyncTable.CATEGORIES, false);
                        if (result) {
                            return database.getIdByCloudId("categories", category_id);
                        } else return "";
                    } else return "";
                } else return "";
            } else return localId;
        } else return "";
    }

    /**
     * Turns every cursor row into a JSON object that maps each column name to its mapped value,
     * then closes the cursor. A null cursor gives an empty array; an exception gives null.
     */
    public JSONArray cursorToSyncJson(Cursor cur, String tableUrl, String tableName, boolean doImmediately) {
        JSONArray jarr = new JSONArray();
        if (cur != null) {

            try {

                if (cur.getCount() > 0) {

                    SparseArray<String> colnames = getColumnNames(cur);
                    int numCols = colnames.size();

                    cur.moveToFirst();

                    while (!cur.isAfterLast()) {

                        JSONObject myobj = new JSONObject();
                        for (int i = 0; i < numCols; i++) {
                            String colName = colnames.get(i);
                            myobj.put(colName, resolveColumnValue(cur.getString(i), tableName, colName, cur, doImmediately));
                        }
                        jarr.put(myobj);

                        cur.moveToNext();
                    }

                }
                cur.close();
            } catch (Exception e) {
                e.printStackTrace();
                reportError(e);
                jarr = null;
            }

        }
        return jarr;
    }

    /**
     * Takes the ass_contacts rows that getUnsyncedRows selects for lastSyncDate and rebuilds each
     * one from the address book.
     */
    public JSONArray getContactsJson(boolean doImmediately) {
        return cursorToJsonArray(database.getUnsyncedRows("ass_contacts", lastSyncDate), contentResolver, doImmediately);
    }

    /**
     * Downloads one table and applies it, fetching missing references on demand. Every enum value
     * has a branch. The result is true only when the download returned JSON and the apply
     * succeeded, and the reply must contain the table's key unless the table is one of the two
     * sharings tables.
     */
    public boolean syncTable(SyncTable tableEnum) {
        JSONObject myJSON = fetchFromCloud(SYNC_URL, tableEnum, "", false);
        if (myJSON != null) {
            boolean result;
            if (tableEnum == SyncTable.TASKS) {
                result = receiveTasks(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.GOALS) {
                result = receiveGoals(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.APPOINTMENTS) {
                result = receiveAppointments(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.APPOINTMENTS_GOOGLE) {
                result = receiveGoogleAppointments(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.SPARETIME) {
                result = receiveSpareTime(myJSON);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.NOTES) {
                result = receiveNotes(myJSON);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.CATEGORIES) {
                result = receiveCategories(myJSON);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.ASSIGNEDTIME) {
                result = receiveAssignedTimes(myJSON);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.ASS_NOTES) {
                result = receiveAssNotes(myJSON, true);
                if (result) {
                    return true;
                }
            }  else if (tableEnum == SyncTable.ASS_CONTACTS) {
                result = receiveAssContacts(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.ASS_ATTACHMENTS) {
                result = receiveAssAttachments(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.ASS_LOCATION) {
                result = receiveAssLocations(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.SUBTASKS) {
                result = receiveSubtasks(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.GOALSPANS) {
                result = receiveGoalSpans(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.REMINDERS) {
                result = receiveReminders(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.TASKEVENTS) {
                result = receiveTaskEvents(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.GOALPARENTS) {
                result = receiveGoalParents(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.BIRTHDAYS) {
                result = receiveBirthdays(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.ISOTIMER_CALENDARS) {
                result = isoTimerSync.applyCalendarsJson(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.ISOTIMER_EVENTS) {
                result = isoTimerSync.applyEventsJson(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.PROGRESSREPORTS) {
                result = receiveProgressReports(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.PROGRESSITEMS) {
                result = receiveProgressItems(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.STICKERS) {
                result = receiveStickers(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.SHARINGS) {
                result = receiveSharings(myJSON, true);
                if (result) {
                    return true;
                }
            } else if (tableEnum == SyncTable.SHARINGS_LOG) {
                result = receiveSharingsLog(myJSON, true);
                if (result) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Uploads one local row by ID. Google appointments go through pushGoogleAppointment, and the
     * two CalendarSync tables through CalendarSync.pushToCloud. For other tables a category key
     * switches the local table to categories, and the push includes the device's push token as
     * exclude_GCM_RegID.
     */
    public boolean pushRow(String id, SyncTable tableEnum, boolean doImmediately) {
        if (!CommonUtils.isNotEmpty(id)) return false;
        String tableName = getTableName(tableEnum);
        String tableUrl = getSyncUrl(tableEnum);
        if (tableEnum == SyncTable.APPOINTMENTS_GOOGLE) {
            return pushGoogleAppointment(id, false);
        }
        if (tableEnum != SyncTable.ISOTIMER_EVENTS && tableEnum != SyncTable.ISOTIMER_CALENDARS) {
            // category ids are sent to the categories table
            if (PlanFuture.isCategoryKey(id)) {
                id = PlanFuture.stripCategoryPrefix(id);
                tableName = "categories";
            }
            if (sendCursorRows(database.selectRowsById(tableName, id), tableUrl, tableName, doImmediately, true, false)) {
                return true;
            }
            return false;
        }
        // For the CalendarSync tables the ID is ignored; CalendarSync.pushToCloud(null) runs its
        // own upload, and the result here is always true.
        isoTimerSync.pushToCloud(null);
        return true;
    }

    /**
     * Asks the server whether the email, Base64-encoded as in updatePurchase, owns the product.
     * Returns true only for an exact, untrimmed match with the string form of
     * PurchaseState.PURCHASED.
     */
    public boolean checkPurchase(String email, String packageId) {
        try {
            JSONObject json = new JSONObject();

            byte[] bytes = Base64.encode(email.getBytes("UTF-8"), Base64.DEFAULT);
            json.put("email", new String(bytes, "UTF-8"));
            json.put("productID", packageId);

            String resultString = postJson(json, CHECK_PURCHASE_URL);
            if (resultString.equals(PurchaseModel.PurchaseState.PURCHASED.toString())) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
        return false;
    }

    /**
     * Applies downloaded categories after the shared date check. hasFocus and sortingString must
     * be integers, or the table fails. isShared is -2 when absent, the same default the goal,
     * note, task and subtask receivers use.
     */
    public boolean receiveCategories(JSONObject myJSON) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("categories");
            CommonUtils.logDebug("receiveFromCloud  categories: " + cloudArray.toString());

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("categories", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = myObj.getString("title");
                    String status = myObj.getString("status");
                    String type = myObj.getString("type");
                    int hasFocus = myObj.getInt("hasFocus");
                    int sortingString = myObj.getInt("sortingString");

                    int isShared = -2;
                    if(myObj.has("isShared"))
                        isShared = myObj.getInt("isShared");

                    database.saveCategory(cloudTaskId, title, status, type, hasFocus, sortingString, lastSyncCloud, isShared);
                }
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * Links downloaded Google appointments to events in the device calendar. The event is found by
     * Google ID, or failing that by title, start and end; a row with no matching local event is
     * not stored.
     */
    public boolean receiveGoogleAppointments(JSONObject myJSON, boolean doImmediately) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("appointments_google");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("appointments_google", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String googleId = myObj.getString("googleID");
                    String localId = findEventIdByGoogleId(googleId);
                    String title = myObj.getString("title");
                    String startMillis = myObj.getString("startMillis");
                    String endMillis = myObj.getString("endMillis");

                    // fall back to matching the event by title and times
                    if (localId == null || localId.length() == 0) {
                        localId = findEventIdByTitleAndTimes(title, startMillis, endMillis);
                    }
                    if (localId != null && localId.length() > 0) {
                        String status = myObj.getString("status");
                        database.saveGoogleAppointment(localId, cloudTaskId, googleId, status, title, startMillis, endMillis, lastSyncCloud);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * Logs in with the password encoded against a fresh challenge. A challenge of 10 characters or
     * fewer, such as "" or FAILURE, gives -1 without a login request. An empty password is sent
     * unencoded. Otherwise the codes are those of loginUser.
     */
    public int loginWithChallenge(String etEmail, String password) {
        String challenge = requestLoginChallenge();
        if (challenge != null) {
            if (challenge.equals("ERROR")) {
                return -1;
            }
            if (challenge.length() > 10) {
                return loginUser(etEmail, CommonUtils.isNotEmpty(password) ? new Base64Encoder(challenge).encode(password) : password, "", false);
            }
        }
        return -1;
    }

    /**
     * Gives the per-row upload endpoint for each table. Both sharings tables get an empty URL;
     * postJson then fails and returns "", so a per-row push of them stores no cloud ID.
     */
    public String getSyncUrl(SyncTable tableEnum) {
        if (tableEnum == SyncTable.TASKS) {
            return TASK_SYNC_URL;
        } else if (tableEnum == SyncTable.APPOINTMENTS) {
            return APPOINTMENT_SYNC_URL;
        } else if (tableEnum == SyncTable.GOALS) {
            return GOAL_SYNC_URL;
        } else if (tableEnum == SyncTable.SPARETIME) {
            return SPARETIME_SYNC_URL;
        } else if (tableEnum == SyncTable.ASS_NOTES) {
            return ASS_NOTE_SYNC_URL;
        } else if (tableEnum == SyncTable.ASSIGNEDTIME) {
            return ASSIGNEDTIME_SYNC_URL;
        } else if (tableEnum == SyncTable.CATEGORIES) {
            return CATEGORY_SYNC_URL;
        } else if (tableEnum == SyncTable.NOTES) {
            return NOTE_SYNC_URL;
        } else if (tableEnum == SyncTable.ASS_ATTACHMENTS) {
            return ASS_ATTACHMENT_SYNC_URL;
        } else if (tableEnum == SyncTable.ASS_LOCATION) {
            return ASS_LOCATION_SYNC_URL;
        } else if (tableEnum == SyncTable.SUBTASKS) {
            return SUBTASK_SYNC_URL;
        } else if (tableEnum == SyncTable.GOALSPANS) {
            return GOALSPAN_SYNC_URL;
        } else if (tableEnum == SyncTable.TASKEVENTS) {
            return TASKEVENT_SYNC_URL;
        } else if (tableEnum == SyncTable.ASS_CONTACTS) {
            return ASS_CONTACT_SYNC_URL;
        } else if (tableEnum == SyncTable.REMINDERS) {
            return REMINDER_SYNC_URL;
        } else if (tableEnum == SyncTable.APPOINTMENTS_GOOGLE) {
            return GOOGLE_APPOINTMENT_SYNC_URL;
        } else if (tableEnum == SyncTable.GOALPARENTS) {
            return GOALPARENT_SYNC_URL;
        } else if (tableEnum == SyncTable.BIRTHDAYS) {
            return BIRTHDAY_SYNC_URL;
        } else if (tableEnum == SyncTable.ISOTIMER_EVENTS) {
            return ISOTIMER_EVENT_SYNC_URL;
        } else if (tableEnum == SyncTable.ISOTIMER_CALENDARS) {
            return ISOTIMER_CALENDAR_SYNC_URL;
        } else if (tableEnum == SyncTable.STICKERS) {
            return STICKER_SYNC_URL;
        } else if (tableEnum == SyncTable.PROGRESSREPORTS) {
            return PROGRESS_REPORT_SYNC_URL;
        } else if (tableEnum == SyncTable.PROGRESSITEMS) {
            return PROGRESS_ITEM_SYNC_URL;
        } else if (tableEnum == SyncTable.SHARINGS) {
            return "";
        } else if (tableEnum == SyncTable.SHARINGS_LOG) {
            return "";
        } else
            return TASK_SYNC_URL;
    }

    /**
     * Chooses the local-to-cloud resolver from a row's type value. notes and type_diary share the
     * notes table, CalendarSync events convert without pushing, and an unknown type gives "".
     */
    public String resolveByTable(String type, String id, boolean doImmediately) {
        if (type.equals("tasks")) {
            return resolveTaskId(id, doImmediately);
        } else if (type.equals("appointments")) {
            return resolveAppointmentId(id, doImmediately);
        } else if (type.equals("notes")) {
            return resolveNoteId(id, doImmediately);
        } else if (type.equals("type_diary")) {
            return resolveNoteId(id, doImmediately);
        } else if (type.equals("goals")) {
            return resolveGoalId(id, doImmediately);
        } else if (type.equals("subtasks")) {
            return resolveSubtaskId(id, doImmediately);
        } else if (type.equals(EditAppointment.isotimerEventsType)) {
            return resolveIsoTimerId(id);
        } else if (type.equals(EditAppointment.calendarProviderType)) {
            return resolveGoogleAppointmentId(id, doImmediately);
        } else {
            return "";
        }
    }

    /**
     * Same flow as resolveAppointmentId, for goals; it serves task goal references, goal parents,
     * goal spans and assigned times.
     */
    public String resolveGoalId(String goalId, boolean doImmediately) {
        if (CommonUtils.isNotEmpty(goalId) && !goalId.equals("0")) {

            String cloudId = database.getCloudId("goals", goalId);
            if (CommonUtils.isNotEmpty(cloudId)) {
                return cloudId;
            } else {
                if (doImmediately) {
                    boolean result = pushRow(goalId, SyncTable.GOALS, false);
                    if (result) {
                        return database.getCloudId("goals", goalId);
                    } else return "";
                } else return "";
            }
        } else return "";
    }

    /**
     * Both completion broadcasts use the same action; listeners tell them apart by the extra key,
     * SyncReceivedEnd or SyncReceivedEndTasks, whose value repeats the key.
     */
    public void broadcastSyncComplete() {
        Intent intent = new Intent("com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE");
        Bundle bundle = new Bundle();
        bundle.putString("SyncReceivedEnd", "SyncReceivedEnd");
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Applies downloaded notes after the shared date check; priority must be an integer, and
     * parent is stored as received, without any mapping to a local ID.
     */
    public boolean receiveNotes(JSONObject myJSON) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("notes");
            CommonUtils.logDebug("receiveFromCloud  notes: " + cloudArray.toString());

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("notes", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = myObj.getString("title");
                    String body = myObj.getString("body");
                    int priority = myObj.getInt("priority");
                    String dateGT = myObj.getString("dateGT");
                    String category = myObj.getString("category");
                    String status = myObj.getString("status");
                    String type = myObj.getString("type");
                    String parent = myObj.getString("parent");

                    int isShared = -2;
                    if(myObj.has("isShared"))
                        isShared = myObj.getInt("isShared");

                    database.saveNote(cloudTaskId, title, body, priority, dateGT, category, status, type, parent, lastSyncCloud, isShared);
                }
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * Rows of type googleEventsWeb are skipped, and an attachment is saved only when its parent
     * resolves to a local ID; otherwise the row is dropped from this download.
     */
    public boolean receiveAssAttachments(JSONObject myJSON, boolean doImmediately) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("ass_attachments");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("ass_attachments", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = myObj.getString("title");
                    String body = myObj.getString("body");
                    String path = myObj.getString("path");
                    String type = myObj.getString("type");

                    if (!type.equals("googleEventsWeb")) {

                        String gDriveID = myObj.getString("gDriveID");
                        String status = myObj.getString("status");
                        String attachmentType = myObj.getString("attachment_type");
                        String parent = myObj.getString("parent");
                        parent = resolveParentByType(parent, type, doImmediately);

                        if (CommonUtils.isNotEmpty(parent)) {
                            String location = myObj.getString("location");
                            database.saveAttachment(cloudTaskId, title, body, path, gDriveID, type, parent, location,
                                    status, attachmentType, lastSyncCloud);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * Unlike notes, attachments and locations, a contact is saved even when its parent resolves to
     * "". The address-book lookup key is found from the name, phone numbers and email addresses,
     * and is "" when nothing matches.
     */
    public boolean receiveAssContacts(JSONObject myJSON, boolean doImmediately) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("ass_contacts");
            CommonUtils.logDebug("receiveFromCloud  ass_contacts: " + cloudArray.toString());
            for (int i = 0; i < cloudArray.length(); i++) {


                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("ass_contacts", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String name = myObj.getString("name");
                    String notes = myObj.getString("notes");
                    String type = myObj.getString("type");

                    if (!type.equals("google_events_web")) {

                        String status = myObj.getString("status");
                        String parent = myObj.getString("parent");
                        parent = resolveParentByType(parent, type, doImmediately);
                        String phone_numbers = myObj.getString("phone_numbers");
                        String websites = myObj.getString("websites");
                        String emails = myObj.getString("email_addresses");

                        // try finding AndroidID
                        String androidUId = CommonUtils.nullToEmpty(ContactsHelper.findLookupKey(name, phone_numbers, emails, context));

                        database.saveAssContact(cloudTaskId, name, notes, androidUId, type, parent, status,
                                phone_numbers, websites, emails, lastSyncCloud);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
        return true;
    }

    /**
     * Maps a cloud parent ID to a local ID, chosen by the row's type. A 0 or empty parent, or an
     * empty type, gives "". CalendarSync events go through getCloudEventId, calendar-provider
     * appointments through the appointment cloud-ID map, type_diary through notes, and any other
     * type is used as the table name.
     */
    public String resolveParentByType(String parent, String type, boolean doImmediately) {
        if (CommonUtils.isNotEmpty(parent)) {

            if (parent.equals("0")) {
                return "";
            } else if (type != null && type.length() > 0) {

                if (type.equals("isotimer_events")) {
                    return isoTimerSync.getCloudEventId(parent, doImmediately);
                } else if (type.equals(EditAppointment.calendarProviderType)) {
                    return findLocalCalendarAppointmentId(parent, doImmediately);
                } else if (type.equals("type_diary")) {
                    return resolveCloudId(parent, "notes", doImmediately);
                } else
                    return resolveCloudId(parent, type, doImmediately);


            } else return "";
        } else return "";
    }


    /**
     * Maps a local task or subtask ID to a cloud ID. A subtask ID is stripped, looked up in
     * subtasks and returned with SUB_ before the cloud ID, so a subtask with cloud ID 77 goes out
     * as SUB_77.
     */
    public String resolveTaskId(String taskId, boolean doImmediately) {
        if (CommonUtils.isNotEmpty(taskId) && !taskId.equals("0")) {
            String table = "tasks";
            SyncTable tableEnum = SyncTable.TASKS;
            if (EditSubTask.isSubTaskId(taskId)) {
                table = "subtasks";
                tableEnum = SyncTable.SUBTASKS;
                taskId = EditSubTask.stripSubPrefix(taskId);
            }
            String cloudId = database.getCloudId(table, taskId);
            if (cloudId == null || cloudId.length() == 0) {
                if (doImmediately) {
                    boolean result = pushRow(taskId, tableEnum, false);
                    if (result) {
                        cloudId = database.getCloudId(table, taskId);
                        if (table.equals("subtasks"))
                            cloudId = "SUB_" + cloudId;
                        return cloudId;
                    } else return "";
                } else return "";
            } else {
                if (table.equals("subtasks"))
                    cloudId = "SUB_" + cloudId;
                return cloudId;
            }
        } else return "";
    }

    public void broadcastTasksSyncComplete() {
        Intent intent = new Intent("com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE");
        Bundle bundle = new Bundle();
        bundle.putString("SyncReceivedEndTasks", "SyncReceivedEndTasks");
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Uploads the rows of one table changed since the stored sync date, one request each, with
     * references pushed first and the device push token sent as exclude_GCM_RegID. The
     * CalendarSync tables are skipped and report success.
     */
    public boolean pushTable(SyncTable tableEnum) {
        // Reloaded so that a sync date stored after construction is the one used.
        lastSyncDate = preferences.getLastCloudSync(true);
        String tableName = getTableName(tableEnum);
        String tableUrl = getSyncUrl(tableEnum);
        if (tableEnum == SyncTable.ISOTIMER_EVENTS || tableEnum == SyncTable.ISOTIMER_CALENDARS) {
            return true;
        } else {
            Cursor rowsCursor = database.getRowsModifiedSince(tableName, lastSyncDate);
            return sendCursorRows(rowsCursor, tableUrl, tableName, true, true, false);
        }
    }

    /**
     * Applies downloaded spare-time rows after the shared date check; priority must be an integer,
     * and parent and category are stored as received.
     */
    public boolean receiveSpareTime(JSONObject myJSON) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("sparetime");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("sparetime", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = myObj.getString("title");
                    String body = myObj.getString("body");
                    int priority = myObj.getInt("priority");
                    String dateGT = myObj.getString("dateGT");
                    String category = myObj.getString("category");
                    String status = myObj.getString("status");
                    String rank = myObj.getString("rank");
                    String type = myObj.getString("type");
                    String parent = myObj.getString("parent");
                    database.saveSparetime(cloudTaskId, title, body, priority, dateGT, category, status, rank, type, parent, lastSyncCloud);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }


    /**
     * Keeps the server time from a batch reply for updateLastSyncDate. The value may come wrapped
     * in brackets and quotes, and the two replacements strip them, so ["T"] becomes T. A reply
     * without the key leaves it empty.
     */
    void storeRemoteTimestamp(JSONObject json) {
        remoteTimestamp = "";
        try {
            remoteTimestamp = json.getString("remoteSyncTimeStamp");

            // strip brackets and quotes around the timestamp
            remoteTimestamp = remoteTimestamp.replaceAll("\\[|\\]","");

            remoteTimestamp = remoteTimestamp.replaceAll("\"","");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Trades the refresh token for a new token pair. TOKEN NOT FOUND or EMAIL NOT FOUND logs out
     * and returns false, and ERROR returns false. An empty reply fails the JSON parse. Success
     * needs both new tokens longer than 10 characters, and only then are the fields updated, so a
     * repeated request uses the new token.
     */
    public boolean refreshToken() {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("token_r", refreshToken);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String result = postJson(json, REFRESH_TOKEN_URL);
        if (CommonUtils.isNotEmpty(result)) {
            if (result.equals("TOKEN NOT FOUND") || result.equals("EMAIL NOT FOUND")) {
                logout();
                return false;
            } else if (result.equals("ERROR")) {
                return false;
            }
        }

        try {

            JSONObject resObject = new JSONObject(result);
            String token = resObject.getString("token");
            String refreshToken = resObject.getString("refreshToken");

            if (token != null && token.length() > 10) {

                preferences.setCloudToken(token);

                if (refreshToken != null && refreshToken.length() > 10) {

                    preferences.setCloudRefreshToken(refreshToken);

                    this.token = token;
                    this.refreshToken = refreshToken;

                    return true;
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
        return false;
    }


    /**
     * Uploads one device calendar event as an appointments_google row with status new and the
     * sentinel date, then stores the trimmed reply locally as its cloud ID. Here doImmediately
     * only marks the repeat after a token refresh. Returns true when the event exists and nothing
     * threw, whatever the server replied, and false for a null or empty cursor.
     */
    public boolean pushGoogleAppointment(String _id, boolean doImmediately) {
        String tableurl = GOOGLE_APPOINTMENT_SYNC_URL;

        Cursor cur = googleCalendar.getEventCursor(_id);

        String googleEventId = googleCalendar.getGoogleEventId(_id);

        if (cur != null) {
            if (cur.getCount() > 0) {
                String title = cur.getString(cur.getColumnIndex("title"));
                String gStartMillis = cur.getString(cur.getColumnIndex("dtstart"));
                String gEndMillis = cur.getString(cur.getColumnIndex("dtend"));

                // The cursor is closed before the network call, since the values it held are
                // already copied.
                cur.close();
                try {

                    JSONObject myobj = new JSONObject();
                    myobj.put("cloudID", "");
                    myobj.put("googleID", googleEventId);
                    myobj.put("status", "new");
                    myobj.put("title", title);
                    myobj.put("startMillis", gStartMillis);
                    myobj.put("endMillis", gEndMillis);
                    myobj.put("date", "2010-01-01 00:00:00");

                    JSONObject json = new JSONObject();
                    json.put("email", email);
                    json.put("token", token);
                    json.put("myList", myobj);

                    String resultString = postJson(json, tableurl);
                    if (CommonUtils.isNotEmpty(resultString)) {
                        resultString = resultString.trim();
                        if (resultString.equals("TOKEN OUTDATED")) {
                            if (!doImmediately) {
                                if (refreshToken()) {
                                    return pushGoogleAppointment(_id, true);
                                }
                            }
                        } else {
                            database.saveGoogleAppointment(_id, resultString, googleEventId, "new", title, gStartMillis, gEndMillis, "2010-01-01 00:00:00");

                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    reportError(e);
                    return false;
                }

                return true;
            }

            cur.close();
        }
        return false;
    }


    /**
     * Same rules as for ass_notes: google_events_web rows are skipped, and a location is saved
     * only when its parent resolves to a local ID.
     */
    public boolean receiveAssLocations(JSONObject myJSON, boolean doImmediately) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("ass_location");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("ass_location", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = myObj.getString("title");
                    String body = myObj.getString("body");
                    String path = myObj.getString("path");
                    String type = myObj.getString("type");

                    if (!type.equals("google_events_web")) {

                        String status = myObj.getString("status");
                        String latitude = myObj.getString("latitude");
                        String longitude = myObj.getString("longitude");
                        String parent = myObj.getString("parent");
                        parent = resolveParentByType(parent, type, doImmediately);
                        if (CommonUtils.isNotEmpty(parent)) {
                            database.saveLocation(cloudTaskId, title, body, path, type, parent, latitude, longitude, status, lastSyncCloud);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }


    /**
     * Walks every table key of the batch reply and stores each returned cloud ID against the local
     * row named by egoTimer_rowId, with the same filtering as single pushes. A malformed element
     * stops the whole walk, and later tables stay unapplied.
     */
    public void applyCloudIds(JSONObject myJSON) {

        try {

            for (SyncTable tableEnum : SyncTable.values()) {
                String tableName = getTableName(tableEnum);

                if (myJSON.has(tableName)) {

                    JSONArray cloudArray = myJSON.getJSONArray(tableName);

                    for (int i = 0; i < cloudArray.length(); i++) {

                        JSONObject myObj = cloudArray.getJSONObject(i);
                        String egoTimerId = myObj.getString(ROW_ID_KEY);
                        String cloudId = myObj.getString(CLOUD_ID_KEY);
                        applyPushResult(tableName, egoTimerId, cloudId);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
    }


    /**
     * Full two-way sync; it returns false at once when email or token is empty. lastSyncDate is
     * reloaded first and logged through CalendarSync. The download runs before the upload. A
     * failed batch is followed by the per-row retry, and the sharings check runs at the end in
     * every case.
     */
    public boolean synchronizeAll() {
        CommonUtils.logDebug("synchronizeAll");
        if (CommonUtils.isNotEmpty(email) && CommonUtils.isNotEmpty(token)) {

            boolean result;
            boolean errors = false;

            lastSyncDate = preferences.getLastCloudSync(true);
            CommonUtils.logDebug("lastSyncDate " + lastSyncDate);

            isoTimerSync.logTimestamp(lastSyncDate);


            result = receiveFromCloud();

            if (!result) {
                CommonUtils.logDebug("PROBLEM RECEIVE FROM CLOUD");
                errors = true;
            }

            result = sendBatchToCloud();

            if (!result) {

                CommonUtils.logDebug("PROBLEM sendBatchToCloud");

                result = retryFailedSends();
                if (!result) {
                    errors = true;
                } else {
                    CommonUtils.logDebug("PROBLEM sendBatchToCloud RESOLVED");
                    errors = false;
                }
            }

            refreshAfterSync();

            result = !errors;
            CommonUtils.logDebug("END OF CLOUD SYNC " + result);


            return result;
        } else {
            return false;
        }

    }

    /**
     * Rows typed google_events_web are skipped. The parent is mapped through resolveParentByType,
     * and the note is saved only when that gives a local ID.
     */
    public boolean receiveAssNotes(JSONObject myJSON, boolean doImmediately) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("ass_notes");
            CommonUtils.logDebug("receiveFromCloud  ass_notes: " + cloudArray.toString());

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("ass_notes", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = myObj.getString("title");
                    String body = myObj.getString("body");
                    String path = myObj.getString("path");
                    String type = myObj.getString("type");

                    if (!type.equals("google_events_web")) {

                        String gDriveID = myObj.getString("gDriveID");
                        String status = myObj.getString("status");
                        String notetype = myObj.getString("notetype");
                        String location = myObj.getString("location");
                        String parent = myObj.getString("parent");
                        parent = resolveParentByType(parent, type, doImmediately);

                        if (CommonUtils.isNotEmpty(parent)) {
                            database.saveAssNote(cloudTaskId, title, body, path, gDriveID, type,
                                    parent, location, notetype, status, lastSyncCloud);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * Stores the next lower bound for selecting changes: the server timestamp from the last batch
     * reply, or else the device's current time, moved back five minutes. For example 10:03:00
     * becomes 09:58:00, so rows changed in those last minutes are selected again on the next sync.
     */
    public void updateLastSyncDate() {
        String postpString = "";
        if(CommonUtils.isNotEmpty(remoteTimestamp)) {

            CommonUtils.logDebug("RRR remoteTimestamp " + remoteTimestamp);

            postpString = remoteTimestamp;
        } else {
            // If server gives no timestamp, use local
            postpString = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        }

        CommonUtils.logDebug("RRR UPDATE LAST SYNC DATE BEFORE POSTP MIN: " + postpString);
        postpString = CommonUtils.addMinutesToDate(-5, postpString, "yyyy-MM-dd HH:mm:ss");
        CommonUtils.logDebug("RRR UPDATE LAST SYNC DATE " + postpString);
        preferences.setLastCloudSync(postpString);
    }

    /**
     * Birthday rows carry no references to resolve, so after the shared date check they are stored
     * as received.
     */
    public boolean receiveBirthdays(JSONObject myJSON, boolean isAI) {
        try {
            JSONArray array = myJSON.getJSONArray("birthdays");
            CommonUtils.logDebug("handleDataFromCloud_Birthdays " + array);

            for (int i = 0; i < array.length(); i++) {

                JSONObject myObj = array.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("birthdays", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String status = myObj.getString("status");
                    String title = myObj.getString("title");
                    String type = myObj.getString("type");
                    String facebook_id = myObj.getString("facebook_id");
                    String contact_id = myObj.getString("contact_id");
                    String birthday_day = myObj.getString("birthday_day");
                    String birthday_month = myObj.getString("birthday_month");
                    String birthday_year = myObj.getString("birthday_year");
                    database.saveBirthday(cloudTaskId, title, birthday_day, birthday_month, birthday_year, type, facebook_id, contact_id, status, lastSyncCloud);
                }

            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * Brings the local appointments_google table in line with calendar events referenced
     * elsewhere. It gathers local event IDs used as parents by notes, contacts, attachments,
     * locations, reminders and stickers, plus task-event row IDs and goal-parent appointment IDs.
     * Each ID not yet in the table gets a new row; existing rows get title and times refreshed,
     * and unsynced rows get their Google event ID. Without a calendar provider it does nothing.
     */
    public void cleanupOrphanedRows() {
        if (googleCalendar != null) {

            List<String> parents = new ArrayList<>();

            Cursor cur = database.getParentsByType("ass_notes");
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String parentId = cur.getString(cur.getColumnIndex("parent"));
                        parents.add(parentId);
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

            cur = database.getParentsByType("ass_contacts");
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String parentId = cur.getString(cur.getColumnIndex("parent"));
                        parents.add(parentId);
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

            cur = database.getParentsByType("ass_attachments");
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String parentId = cur.getString(cur.getColumnIndex("parent"));
                        parents.add(parentId);
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

            cur = database.getParentsByType("ass_location");
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String parentId = cur.getString(cur.getColumnIndex("parent"));
                        parents.add(parentId);
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

            cur = database.getParentsByType("reminders");
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String parentId = cur.getString(cur.getColumnIndex("parent"));
                        parents.add(parentId);
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

            // Task events keep the calendar event in ass_rowid, and goal parents keep it in
            // appointment_id, instead of in parent.
            cur = database.getTaskEventRowIds();
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String parentId = cur.getString(cur.getColumnIndex("ass_rowid"));
                        parents.add(parentId);
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

            cur = database.getGoalParentAppointmentIds();
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String parentId = cur.getString(cur.getColumnIndex("appointment_id"));
                        parents.add(parentId);
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

            cur = database.getParentsByType("stickers");

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String parentId = cur.getString(cur.getColumnIndex("parent"));
                        parents.add(parentId);
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

            List<String> currentGoogleIds = new ArrayList<>();
            cur = database.getGoogleAppointmentIds();
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String parentId = cur.getString(cur.getColumnIndex("appointment_id"));
                        currentGoogleIds.add(parentId);
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

            List<String> notSyncedRows = new ArrayList<>();

            // An ID referenced by several rows appears once per reference, so
            // pushGoogleEventUpdate runs once per reference for it.
            for (String rowId : parents) {
                if (!currentGoogleIds.contains(rowId)) {
                    notSyncedRows.add(rowId);
                }
            }

            for (String notSynced : notSyncedRows) {
                pushGoogleEventUpdate(notSynced);
            }

            // Rows added just above are skipped here, since they were filled from the calendar a
            // moment ago.
            cur = database.getGoogleAppointments();
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String appId = cur.getString(cur.getColumnIndex("appointment_id"));
                        if (!notSyncedRows.contains(appId)) {
                            String[] gEventDetails = googleCalendar.getEventDetails(appId);
                            String gTitle = gEventDetails[0];
                            String gStartMillis = gEventDetails[1];
                            String gEndMillis = gEventDetails[2];
                            database.updateGoogleAppointment(appId, null, gTitle, gStartMillis, gEndMillis);
                        }
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

            // Fills in the Google event ID from the calendar provider where one is known; an empty
            // ID leaves the row as it is.
            cur = database.getUnsyncedGoogleAppointments();
            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    while (!cur.isAfterLast()) {
                        String appId = cur.getString(cur.getColumnIndex("appointment_id"));
                        String gEventId = googleCalendar.getGoogleEventId(appId);
                        if (gEventId != null && gEventId.length() > 0) {
                            database.updateAppointmentGoogleId(appId, gEventId);
                        }
                        cur.moveToNext();
                    }
                }
                cur.close();
            }

        }
    }


    /**
     * Links a device calendar appointment to a goal or category. The appointment's cloud ID
     * becomes its local calendar ID, and the goal or category becomes its local ID; the link is
     * saved only when both resolve.
     */
    public boolean receiveGoalParents(JSONObject myJSON, boolean doImmediately) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("goal_parents_app_cp");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("goal_parents_app_cp", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {


                    String appId = myObj.getString("appointment_id");
                    appId = findLocalCalendarAppointmentId(appId, doImmediately);
                    String goalId = myObj.getString("assGoalId");
                    String table = "goals";
                    if(PlanFuture.isCategoryKey(goalId)) {
                        goalId = PlanFuture.stripCategoryPrefix(goalId);
                        table = "categories";
                    }
                    // The goal or category is fetched when missing only if doImmediately is true;
                    // the appointment lookup never fetches.
                    goalId = resolveCloudId(goalId, table, doImmediately);
                    String status = myObj.getString("status");

                    if (appId != null && appId.length() > 0 && goalId != null && goalId.length() > 0) {
                        database.saveGoalParent(cloudTaskId, appId, goalId, status, lastSyncCloud);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
        return true;
    }

    /**
     * Applies downloaded goals after the shared date check. After each saved goal,
     * AppController.assignRowNumbers runs with the goal's local parent, category, rank and status.
     * A missing parent is fetched only when isAI is true.
     */
    public boolean receiveGoals(JSONObject myJSON, boolean isAI) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("goals");
            CommonUtils.logDebug("receiveFromCloud  goals: " + cloudArray.toString());

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("goals", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = myObj.getString("title");
                    String body = myObj.getString("body");
                    int priority = myObj.getInt("priority");
                    String tasktype = myObj.getString("goaltype");
                    String category = myObj.getString("category");
                    String status = myObj.getString("status");
                    String rank = myObj.getString("rank");
                    String parent = myObj.getString("parent");
                    parent = resolveGoalCloudId(parent, isAI);
                    String dateGT = myObj.getString("dateGT");
                    String deadline = myObj.getString("deadline");
                    String percentComplete = myObj.getString("percent_complete");
                    String points = myObj.getString("points");
                    String sortingString = myObj.getString("sortingString");

                    int isShared = -2;
                    if(myObj.has("isShared"))
                        isShared = myObj.getInt("isShared");

                    database.saveGoal(cloudTaskId, title, body, priority, tasktype, category, status, rank, parent, dateGT, deadline, percentComplete, points, sortingString, lastSyncCloud, isShared);

                    localHelper.assignRowNumbers(parent, category, rank, status);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * A category parent is stored as cat_ plus the local category ID, and a goal parent as the
     * bare local goal ID. The span is saved even when its parent cannot be resolved, for example
     * as cat_ alone.
     */
    public boolean receiveGoalSpans(JSONObject myJSON, boolean doImmediately) {

        try {
            JSONArray cloudArray = myJSON.getJSONArray("goal_spans");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("goal_spans", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {


                    String parent = myObj.getString("parent");
                    if(PlanFuture.isCategoryKey(parent)) {
                        String cat = PlanFuture.stripCategoryPrefix(parent);
                        String catCloudId = resolveCategoryCloudId(cat, doImmediately);
                        parent = "cat_" + catCloudId;
                    } else parent = resolveGoalCloudId(parent, doImmediately);

                    String status = myObj.getString("status");
                    String startDate = myObj.getString("dateGT");
                    String endDate = myObj.getString("enddate");
                    database.saveGoalSpan(cloudTaskId, status, startDate, endDate, parent, lastSyncCloud);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * receiveFromCloud applies items after progress reports. An item whose report cannot be
     * resolved to a local ID is not saved.
     */
    public boolean receiveProgressItems(JSONObject myJSON, boolean doImmediately) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("progress_items");
            CommonUtils.logDebug("receiveFromCloud  progress_items: " + cloudArray.toString());

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("progress_items", cloudId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String status = myObj.getString("status");
                    String type = myObj.getString("type");
                    String action_number = myObj.getString("action_number");
                    String percent = myObj.getString("percent");
                    String success = myObj.getString("success");
                    String dateGT = myObj.getString("dateGT");
                    String parent = myObj.getString("parent");
                    parent = resolveCloudId(parent, "progress_reports", doImmediately);
                    if (CommonUtils.isNotEmpty(parent)) {
                        database.saveProgressItem(cloudId, type, parent, status, action_number, percent, success, dateGT, lastSyncCloud);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
        return true;

    }

    /**
     * parent_type names the parent's table and is used directly for the lookup; a report whose
     * parent has no local row, and cannot be fetched, is skipped.
     */
    public boolean receiveProgressReports(JSONObject myJSON, boolean doImmediately) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("progress_reports");
            CommonUtils.logDebug("receiveFromCloud  progress_reports: " + cloudArray.toString());

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("progress_reports", cloudId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = myObj.getString("title");
                    String status = myObj.getString("status");
                    String type = myObj.getString("type");
                    String body = myObj.getString("body");
                    String action = myObj.getString("action");
                    String action_type = myObj.getString("action_type");
                    String action_limit = myObj.getString("action_limit");
                    String action_interval = myObj.getString("action_interval");
                    String deadline = myObj.getString("deadline");
                    String showOnDiary = myObj.getString("showOnDiary");
                    String parent_type = myObj.getString("parent_type");
                    String start_date = myObj.getString("start_date");
                    String parent = myObj.getString("parent");
                    parent = resolveCloudId(parent, parent_type, doImmediately);

                    if (CommonUtils.isNotEmpty(parent)) {
                        database.saveProgressReport(cloudId, title, type, body, action, action_type, action_limit, action_interval, deadline,
                                showOnDiary, parent, parent_type, start_date, status, lastSyncCloud);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
        return true;
    }

    /**
     * The parent depends on type. Calendar-provider reminders map to the local calendar
     * appointment, repeating_appointments reminders and an empty type keep an empty parent, and
     * any other type is treated as a table name. The reminder is saved in every case.
     */
    public boolean receiveReminders(JSONObject myJSON, boolean doImmediately) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("reminders");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("reminders", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String reminder = myObj.getString("reminder");
                    String reminderID = myObj.getString("reminderID");
                    String type = myObj.getString("type");
                    String action = myObj.getString("action");
                    String startMillis = myObj.getString("startMillis");
                    String status = myObj.getString("status");
                    String remindertype = myObj.getString("remindertype");

                    String parent = "";
                    if (type != null && type.length() > 0) {
                        if (type.equals(EditAppointment.calendarProviderType)) {
                            parent = myObj.getString("parent");
                            parent = findLocalCalendarAppointmentId(parent, doImmediately);
                        } else if (!type.equals("repeating_appointments")) {
                            parent = myObj.getString("parent");
                            parent = resolveCloudId(parent, type, doImmediately);
                        }

                    }

                    database.saveReminder(cloudTaskId, reminder, reminderID, type, action, startMillis, status, remindertype, parent, lastSyncCloud);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
        return true;
    }

    /**
     * A missing sharings key counts as success, unlike the other table keys. Both the cloud assId
     * and its local counterpart are saved, and the shared user's name falls back to their email
     * when it is absent or empty.
     */
    public boolean receiveSharings(JSONObject myJSON, boolean isAI) {
        if(!myJSON.has("sharings"))
            return true;
        try {

            JSONArray array = myJSON.getJSONArray("sharings");
            CommonUtils.logDebug("handleDataFromCloud_Sharings: " + array);

            for (int i = 0; i < array.length(); i++) {

                JSONObject myObj = array.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("sharings", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    int user_id = myObj.getInt("user_id");
                    String user_name = myObj.getString("user_name");
                    String sharer_user_email = myObj.getString("sharer_user_email");
                    String assId = myObj.getString("assId");
                    String table_type = myObj.getString("table_type");

                    String localAssId = resolveParentByType(assId, table_type, isAI);
                    String share_type = myObj.getString("share_type");
                    int shared_user_id = myObj.getInt("shared_user_id");
                    String shared_user_email = myObj.getString("shared_user_email");

                    String shared_user_name = shared_user_email;
                    if(myObj.has("shared_user_name")) {
                       String tempName = myObj.getString("shared_user_name");
                        if(CommonUtils.isNotEmpty(tempName)) {
                            shared_user_name = tempName;
                        }
                    }

                    String status = myObj.getString("status");
                    String message = myObj.getString("message");
                    String shared_date = myObj.getString("shared_date");

                    database.saveSharing(cloudTaskId, user_id, user_name, sharer_user_email, assId, localAssId, table_type,
                            share_type, shared_user_id, shared_user_email, shared_user_name, status, message, shared_date,
                            lastSyncCloud);


                }
            }
            return true;  // SUCCESS
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;  // ERROR
        }
    }

    /**
     * Handled like sharings: a missing key is success, and each entry is saved with both the cloud
     * assId and the local ID, which may be empty.
     */
    public boolean receiveSharingsLog(JSONObject myJSON, boolean isAI) {
        if(!myJSON.has("sharings_log"))
            return true;
        try {

            JSONArray array = myJSON.getJSONArray("sharings_log");
            CommonUtils.logDebug("handleDataFromCloud_SharingsLog " + array);

            for (int i = 0; i < array.length(); i++) {

                JSONObject myObj = array.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("sharings_log", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String assId = myObj.getString("assId");
                    String table_type = myObj.getString("table_type");
                    String localAssId = resolveParentByType(assId, table_type, isAI);

                    int user_id = myObj.getInt("user_id");
                    String log = myObj.getString("log");
                    String status = myObj.getString("status");
                    String predicate = myObj.getString("predicate");
                    String comment = myObj.getString("comment");
                    String user_name = myObj.getString("user_name");
                    String affected_users = myObj.getString("affected_users");
                    String log_date = myObj.getString("log_date");

                    database.saveSharingLog(cloudTaskId, user_id, assId, localAssId, table_type, status, predicate, log, comment,
                            user_name, affected_users, log_date, lastSyncCloud);
                }
            }
            return true;  // SUCCESS
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;  // ERROR
        }
    }

    /**
     * stickerID becomes 0 when it is not a number, and the sticker is saved even when its parent
     * resolves to "".
     */
    public boolean receiveStickers(JSONObject myJSON, boolean doImmediately) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("stickers");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("stickers", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String stickerId = myObj.getString("stickerID");
                    int stickerIdInt = CommonUtils.parseIntOrZero(stickerId);
                    String status = myObj.getString("status");
                    String type = myObj.getString("type");

                    String parent = myObj.getString("parent");
                    parent = resolveParentByType(parent, type, doImmediately);

                    database.saveSticker(cloudTaskId, parent, stickerIdInt, type, status, lastSyncCloud);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
        return true;
    }

    /**
     * The parent task is resolved with resolveTaskCloudId, so a parent given as a subtask
     * reference comes back in SUB_ form. Missing optional fields default to isShared -2,
     * assigned_user_id -2 and an empty assigned_user_name.
     */
    public boolean receiveSubtasks(JSONObject myJSON, boolean isAI) {
        try {
            JSONArray cloudArray = myJSON.getJSONArray("subtasks");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("subtasks", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = myObj.getString("title");
                    String priority = myObj.getString("priority");
                    String category = myObj.getString("category");
                    String status = myObj.getString("status");
                    String dateGT = myObj.getString("dateGT");
                    String enddate = myObj.getString("enddate");
                    String reminder = myObj.getString("reminder");
                    String reminderID = myObj.getString("reminderID");
                    String googleId = myObj.getString("googleID");
                    String googleTasklistId = myObj.getString("google_tasklist_ID");
                    String parent = myObj.getString("parent");
                    parent = resolveTaskCloudId(parent, "tasks", isAI);

                    int isShared = -2;
                    if(myObj.has("isShared"))
                        isShared = myObj.getInt("isShared");

                    long assigned_user_id = -2;
                    if(myObj.has("assigned_user_id"))
                        assigned_user_id = myObj.getLong("assigned_user_id");

                    String assigned_user_name = "";
                    if(myObj.has("assigned_user_name"))
                        assigned_user_name = myObj.getString("assigned_user_name");

                    database.saveSubtask(cloudTaskId, title, priority, status, category, dateGT, enddate, reminder, reminderID, parent, lastSyncCloud, googleId, googleTasklistId, isShared, assigned_user_id, assigned_user_name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
        return true;
    }

    /**
     * parent is mapped by type, while ass_rowid is saved as received; on upload,
     * resolveColumnValue maps ass_rowid through the calendar lookup instead.
     */
    public boolean receiveTaskEvents(JSONObject myJSON, boolean doImmediately) {

        try {
            JSONArray cloudArray = myJSON.getJSONArray("taskevents");

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("taskevents", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String type = myObj.getString("type");
                    String dateGT = myObj.getString("dateGT");
                    String enddate = myObj.getString("enddate");
                    String status = myObj.getString("status");
                    String rowid = myObj.getString("ass_rowid");

                    String parent = myObj.getString("parent");
                    parent = resolveParentByType(parent, type, doImmediately);
                    database.saveTaskEvent(cloudTaskId, dateGT, enddate, status, type, parent, rowid, lastSyncCloud);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
        return true;
    }

    /**
     * Goal references become local IDs; a non-empty reference that cannot be resolved is saved as
     * "" with growRank true. Weekday flags go through toBooleanString, and a non-numeric priority
     * becomes 0. repairSortingStrings runs once after all rows, and only if no row threw.
     */
    public boolean receiveTasks(JSONObject myJSON, boolean doImmediately) {
        try {

            JSONArray cloudArray = myJSON.getJSONArray("tasks");
            CommonUtils.logDebug("receiveFromCloud  tasks: " + cloudArray.toString());

            for (int i = 0; i < cloudArray.length(); i++) {

                JSONObject myObj = cloudArray.getJSONObject(i);
                String lastSyncCloud = myObj.getString("date");
                String cloudTaskId = myObj.getString("_id");
                String localDate = database.getDateByCloudId("tasks", cloudTaskId);
                boolean syncToLocal = true;
                if (!localDate.equals("2010-01-01 00:00:00")) {
                    if (!CommonUtils.isParsedDateOnOrAfter(localDate, lastSyncCloud, "yyyy-MM-dd HH:mm:ss")) {
                        syncToLocal = false;  // Up-to-date
                    }
                }
                if (syncToLocal) {

                    String title = myObj.getString("title");
                    String body = myObj.getString("body");
                    int priority = CommonUtils.parseIntOrZero(myObj.getString("priority"));
                    String tasktype = myObj.getString("tasktype");
                    String category = myObj.getString("category");
                    String status = myObj.getString("status");
                    String assGoalId = myObj.getString("assGoalId"); // of Goal
                    boolean growRank = false;
                    if (CommonUtils.isNotEmpty(assGoalId)) {
                        assGoalId = resolveGoalCloudId(assGoalId, doImmediately);
                        if (assGoalId.length() == 0) {
                           growRank = true;
                        }
                    }
                    String starttime = myObj.getString("starttime");

                    String isRoutineMo = toBooleanString(myObj.getString("isRoutineMo"));
                    String isRoutineTu = toBooleanString(myObj.getString("isRoutineTu"));
                    String isRoutineWe = toBooleanString(myObj.getString("isRoutineWe"));
                    String isRoutineTh = toBooleanString(myObj.getString("isRoutineTh"));
                    String isRoutineFr = toBooleanString(myObj.getString("isRoutineFr"));
                    String isRoutineSa = toBooleanString(myObj.getString("isRoutineSa"));
                    String isRoutineSu = toBooleanString(myObj.getString("isRoutineSu"));
                    String dateCompleted = myObj.getString("dateCompleted");
                    String endtime = myObj.getString("endtime");
                    String enddate = myObj.getString("enddate");
                    String dateGT = myObj.getString("dateGT");
                    String sortingString = myObj.getString("sortingString");
                    String repeatXdays = myObj.getString("repeatXdays");
                    String reminderID = myObj.getString("reminderID");
                    String color_bg = myObj.getString("color_bg");
                    String googleId = myObj.getString("googleID");
                    String googleTasklistId = myObj.getString("google_tasklist_ID");

                    int isShared = -2;
                    if(myObj.has("isShared"))
                        isShared = myObj.getInt("isShared");

                    long assigned_user_id = -2;
                    if(myObj.has("assigned_user_id"))
                        assigned_user_id = myObj.getLong("assigned_user_id");

                    String assigned_user_name = "";
                    if(myObj.has("assigned_user_name"))
                        assigned_user_name = myObj.getString("assigned_user_name");

                    database.saveTask(cloudTaskId, title, body, priority, tasktype, category, status, starttime, dateGT,
                            assGoalId, isRoutineMo, isRoutineTu, isRoutineWe, isRoutineTh, isRoutineFr, isRoutineSa, isRoutineSu, dateCompleted,
                            endtime, enddate, sortingString, repeatXdays, reminderID, color_bg, googleId, googleTasklistId, lastSyncCloud, growRank, isShared, assigned_user_id, assigned_user_name);
                }
            }
            localHelper.repairSortingStrings();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
            return false;
        }
    }

    /**
     * Posts the batch with the credentials and device time, then reads the reply. An empty body,
     * Error in any letter case, WRONG_TOKEN (which also resets the sync state) or a non-JSON body
     * gives false. A JSON reply has its cloud IDs applied and its server timestamp kept for
     * updateLastSyncDate. TOKEN OUTDATED leads to one refresh and a repeat with isAI true, and
     * that flag marks the repeat.
     */
    public boolean sendBatch(JSONObject batchObj, boolean isAI) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            json.put("token", token);
            json.put("myBatch", batchObj);
            String currentDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
            json.put("clockSyncDate", currentDate);


            CloudResponse res = postJsonForResponse(json, BATCH_SYNC_URL);

            if (CommonUtils.isNotEmpty(res.body)) {

                if (res.body.equals("TOKEN OUTDATED")) {
                    if (!isAI) {
                        if (refreshToken()) {
                            return sendBatch(batchObj, true);
                        }
                    }
                } else if (res.body.startsWith("WRONG_TOKEN")) {
                    resetSyncState();
                    return false;
                } else {
                    if (res.body.equalsIgnoreCase("Error")) {
                        return false;
                    } else if (res.json == null) {
                        return false;
                    } else {
                        applyCloudIds(res.json);
                        storeRemoteTimestamp(res.json);
                    }
                }
            } else return false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Holds a reply from postJsonForResponse: body is the raw text, and json is its parse, or null
     * when the text is not a JSON object.
     */
    class CloudResponse {
        JSONObject json;
        String body;
    }




    /**
     * The order of these constants matters. buildSendBatch and applyCloudIds walk them in this
     * order, and retryFailedSends handles only the first two. tableFromName matches these constant
     * names, not the table names from getTableName.
     */
    public enum SyncTable {
        GOALS, TASKS, APPOINTMENTS, APPOINTMENTS_GOOGLE, SPARETIME, NOTES, CATEGORIES, ASSIGNEDTIME, ASS_NOTES, ASS_CONTACTS, ASS_ATTACHMENTS, ASS_LOCATION, SUBTASKS, GOALSPANS, REMINDERS, TASKEVENTS, GOALPARENTS, BIRTHDAYS,
        ISOTIMER_EVENTS, ISOTIMER_CALENDARS, STICKERS, PROGRESSREPORTS, PROGRESSITEMS, SHARINGS, SHARINGS_LOG
    }

}
