/*
 * Shares and assigns tasks, subtasks, goals, categories and calendar events with other cloud
 * users. It builds the sharing row in an activity's layout, opens the user picker, and posts
 * invites, comments and invite answers as form data to CloudSync2.API_URL from AsyncTask
 * background work. The state for one item (rowId, tableType, cloudRowId, shareType and the chosen
 * user) lives in fields, so initIds must run before any send, and onActivityResult with request
 * code 3450 passes the picker's choice on to inviteUser. A "TOKEN OUTDATED" reply triggers one
 * token refresh and one retry, while a reply starting with "WRONG_TOKEN" resets the sync state. An
 * invite whose cloud id cannot be resolved is cached in the database and retried by
 * handleSharingsCache, which is driven by a repeating 10-second alarm that starts
 * BackgroundSyncService.
 */
package com.selnevik.egoTimer.Helpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.BackgroundSyncService;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Cloud.LoginChooser;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.InviteUser;
import com.selnevik.egoTimer.SideActivities.ShareMessage;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SharingsHelper {

	/**
	 * Set by the Activity constructor and replaced in onActivityResult; it stays null when the
	 * Context constructor is used. The layout, dialog and picker methods call it directly, so they
	 * need it to be non-null, while the toast helpers check it first.
	 */
	Activity activity;

	/**
	 * Set only by the Context constructor, which handleSharingsCache uses; it serves as the
	 * fallback context for the network check and CalendarProvider when activity is null.
	 */
	Context appContext;

	/**
	 * Cloud token sent with every authenticated post; reloaded from prefs after a successful
	 * refreshToken so the retry uses the new value.
	 */
	String token;

	/**
	 * Login email read at construction; handleSharingsCache overwrites it with the user_email
	 * stored in each cached row before resending.
	 */
	String userEmail;

	EgoTimerDatabase database;

	AppPrefs sharingInfo;



	/**
	 * "assign" for tasks and subtasks, "invite" for every other table; set by both initIds and
	 * inviteUser.
	 */
	String shareType;
	String sharedUserEmail = "";
	/**
	 * Server-side id of the item; empty means not resolved yet, and ensureCloudRowId and
	 * openShareMessage load it lazily.
	 */
	String cloudRowId = "";
	String rowId = "";
	String tableType = "";
	String message = "";

	/**
	 * When false, or when sharedUserIsMe is true, sendInviteUser adds doNotSendEmail=1; stored as
	 * 0/1 in the sharing cache.
	 */
	boolean sendEmail = true;

	String sharedUserName;

    String goalRowId;
    String categoryRowId;
	/**
	 * Chooses between direct invite and the confirm dialog in onActivityResult, and makes
	 * applyShareResult store shared flag 2 instead of 1.
	 */
	boolean sharedUserIsMe = false;
    /**
     * When true, an unassigned task shows the Assign button, and the assign picker is limited to
     * categoryRowId and goalRowId instead of pick-all.
     */
    boolean goalOrCategoryMode = false;

	/**
	 * Called with null only after an invite reply parses successfully in handlePostResult; the
	 * cached-retry path never calls it.
	 */
	ResultListener callback;

	long sharedUserId;
	/**
	 * Id returned by the server in the invite reply's shared_user_id, copied into sharedUserId
	 * before the local database is updated.
	 */
	long sharedUserIdAfterSend = 0;

	CloudSync2 cloudClient;

	/**
	 * May be null; startBackgroundCloudSync then builds one from activity and database.
	 */
	AppController helper;

	/**
	 * UI-capable constructor: activity is set and appContext stays null.
	 */
	public SharingsHelper(Activity act, EgoTimerDatabase db,
			AppController helper, AppPrefs prefs) {
		super();
		this.database = db;
		this.activity = act;
		sharingInfo = prefs;
		this.helper = helper;

		token = prefs.getCloudToken();
		this.cloudClient = new CloudSync2(act, true);

		userEmail = prefs.getLoginEmail();

	}

	/**
	 * Background constructor used by handleSharingsCache: activity stays null, so toasts are
	 * skipped and lookups fall back to appContext.
	 */
	public SharingsHelper(Context act, EgoTimerDatabase db,
			AppController helper, AppPrefs prefs) {
		super();
		this.database = db;
		this.appContext = act;
		sharingInfo = prefs;
		this.helper = helper;

		token = prefs.getCloudToken();
		this.cloudClient = new CloudSync2(act, true);

		userEmail = prefs.getLoginEmail();

	}

	/**
	 * Runs on the AsyncTask worker thread. Returns the sentinel "cloudIDNotExists" when no cloud
	 * id can be found, otherwise the server's trimmed reply, or "" when the post or trim throws (a
	 * null response also lands in the catch).
	 */
	private String sendComment(String comment) {
		String result = "";
		CommonUtils.logDebug("sendPostSendComment I cloud_rowId " + cloudRowId);


        if (!ensureCloudRowId()) {
            return "cloudIDNotExists";
        }

        CommonUtils.logDebug("sendPostSendComment II cloud_rowId " + cloudRowId);



		try {
			List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
			params.add(new AbstractMap.SimpleEntry<String, String>("rowId",
					cloudRowId));
			params.add(new AbstractMap.SimpleEntry<String, String>(
					"table_type", tableType));
			params.add(new AbstractMap.SimpleEntry<String, String>("comment",
					comment));
			params.add(new AbstractMap.SimpleEntry<String, String>("isClient",
					"true"));
			params.add(new AbstractMap.SimpleEntry<String, String>("email",
					userEmail));
			params.add(new AbstractMap.SimpleEntry<String, String>("token",
					token));

			String response = CloudSync2.postFormDataTrimmed(
					CloudSync2.API_URL, params);

			CommonUtils.logDebug("strRowId: " + rowId);
			CommonUtils.logDebug("cloud_rowId: " + cloudRowId);
			CommonUtils.logDebug("table_type:  " + tableType);
			CommonUtils.logDebug("comment:  " + comment);

			CommonUtils.logDebug("RESULT sendPostSendComment: " + response);

			result = response.trim();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * cancel matches the alarm because createSyncIntent always builds an equal PendingIntent: same
	 * service class and request code 0 (extras are not part of the match).
	 */
	private static void cancelAlarm(Context context) {
		PendingIntent pendingIntent = createSyncIntent(context);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Resolves the cloud id on the calling thread, then posts the log entry on a new plain Thread;
	 * the server reply is discarded, and the log text is click_type.toString() with an empty
	 * comment.
	 */
	public static void updateLog(final Context context,
			final AppPrefs prefs, final SharingsNotifier.LogAction click_type,
			final String rowId, final String table_type) {

		final String user_id = Long.toString(prefs.getCloudUserId());

		final String sharer_name = prefs.getLoginEmail();

		CommonUtils.logDebug("updateLog rowId "
				+ rowId);

		CloudSync2 cloudSync = new CloudSync2(context, true);
		// The lookup happens before the thread starts, so the Runnable captures only final strings
		// and does network work alone.
		final String m_rowId_cloud = cloudSync.resolveByTable(
				table_type, rowId, true);


		CommonUtils.logDebug("updateLog m_rowId_cloud "
				+ m_rowId_cloud);

		Runnable r = new Runnable() {

			@Override
			public void run() {

				String log = click_type.toString();
				String comment = "";

				sendCreateSharingsLog(log, m_rowId_cloud,
						table_type, user_id, comment, sharer_name);

			}

		};

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * For a task or subtask assigned to the current cloud user the message button is hidden;
	 * otherwise it is shown, and touching it opens ShareMessage while ImageTouchListener swaps
	 * between the normal and pressed drawables.
	 */
	private void setAssignedIcon(ImageView imgView, long assigned_id) {
		boolean isAssignedTaskToMe = isAssignedTaskToMe(assigned_id);
		if (isAssignedTaskToMe) {
			CommonUtils.logDebug("IS ASSIGNED TASK TO ME");
			imgView.setVisibility(View.GONE);
		} else {
			imgView.setVisibility(View.VISIBLE);

			CommonUtils.logDebug("IS NOT ASSIGNED TASK TO ME");

			int myDrawable = Settings.getShareMessageIcon(false);
			int myDrawablePressed = Settings.getShareMessageIcon(true);

			imgView.setImageResource(myDrawable);
			imgView.setOnTouchListener(new ImageTouchListener(
					new ResultListener() {

						@Override
						public void onResult(Object result) {
							openShareMessage();
						}
					}, myDrawable, myDrawablePressed));
		}
	}

	/**
	 * Styles the view with the white-corner background and opens the assign picker on touch, using
	 * the yellow selector as the pressed background.
	 */
	private void setupAssignButton(TextView txt) {
		ViewStyler.styleTextView(txt);
		int parent = Settings.getWhiteCornerDrawable();
		txt.setBackgroundResource(parent);
		txt.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				openAssignTaskPicker();
			}
		}, parent, R.drawable.bg_shape_selector_yellow));

	}

	/**
	 * Runs on the UI thread from onPostExecute and needs a non-null activity. null is ignored and
	 * "OK" is silent. A first "TOKEN OUTDATED" refreshes and resends with wasTokenOutdated true,
	 * so a second one cannot refresh again. A failed refresh, a repeated outdated reply, or any
	 * other text, including "" and "cloudIDNotExists", falls through to the error toast.
	 */
	private void handleSendMessageResult(String result,
			final boolean wasTokenOutdated, final String comment) {
		if (result == null) {
			return;
		}

		if (result.equals("TOKEN OUTDATED")) {

			if (!wasTokenOutdated) {

				boolean refreshSucc = cloudClient.refreshToken();

				if (refreshSucc) {
					token = sharingInfo.getCloudToken();
					// The return matters: without it the error toast below would also show for a
					// retry that may still succeed.
					sendCommentAsync(comment, true);
					return;
				}

			}

		} else if (result.startsWith("WRONG_TOKEN")) {
			cloudClient.resetSyncState();

			Toast.makeText(activity, activity.getString(R.string.Error),
					Toast.LENGTH_LONG).show();
			return;
		} else if (result.equals("OK")) {
			return;
		} else {
			CommonUtils.logDebug("ERROR SENDING MESSAGE");
		}

		Toast.makeText(activity, activity.getString(R.string.Error),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Like handleSendMessageResult, the retry passes true, so the token is refreshed at most once.
	 */
	private void handleInviteResult(String result,
			final boolean wasTokenOutdated, final boolean isAccepted) {
		if (result == null) {
			return;
		}

		if (result.equals("TOKEN OUTDATED")) {

			if (!wasTokenOutdated) {

				boolean refreshSucc = cloudClient.refreshToken();

				if (refreshSucc) {
					token = sharingInfo.getCloudToken();
					sendAcceptInviteAsync(isAccepted, true);
				} else {
					Toast.makeText(activity,
							activity.getString(R.string.Error),
							Toast.LENGTH_LONG).show();
				}

			} else {

				Toast.makeText(activity, activity.getString(R.string.Error),
						Toast.LENGTH_LONG).show();
			}

		} else if (result.startsWith("WRONG_TOKEN")) {
			cloudClient.resetSyncState();

			Toast.makeText(activity, activity.getString(R.string.Error),
					Toast.LENGTH_LONG).show();
			return;
		} else if (!result.equals("OK")) {

			CommonUtils.logDebug("ERROR SENDING INVITE ACCEPTED");

		}
	}

	/**
	 * Ids of zero or less mean unassigned; setupGoalsCategoriesSharingsLayout passes -1 to force
	 * false. Only tasks and subtasks compare the id with the current cloud user id; every other
	 * table returns false.
	 */
	private boolean isAssignedTaskToMe(long assigned_id) {
		CommonUtils.logDebug("isAssignedTaskToMe table_type " + tableType);
		if (assigned_id <= 0) {
			return false;
		}

		if (tableType.equals("tasks")
				|| tableType.equals("subtasks")) {
			return assigned_id == sharingInfo.getCloudUserId();
		} else {
			return false;
		}
	}

	/**
	 * Every call yields a matching PendingIntent, so cancelAlarm and setUpRepeatingSharingsCheck
	 * address the same alarm. FLAG_IMMUTABLE supplies the mutability flag the platform requires on
	 * recent releases.
	 */
	private static PendingIntent createSyncIntent(Context context) {
		Intent i = new Intent(context, BackgroundSyncService.class);
		i.putExtra("STR_HANDLE_SHARINGS_CACHE", "");
		return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Static and sends no token or email; the entry is identified by user_id and sharer_name.
	 * Returns the trimmed reply, or "" when the post throws.
	 */
	private static String sendCreateSharingsLog(String log, String rowId,
			String table_type, String user_id, String comment,
			String sharer_name) {
		String result = "";
		try {

			List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
			params.add(new AbstractMap.SimpleEntry<String, String>(
					"createLogEntry", "YOUR_LOG_ENTRY_KEY"));

			params.add(new AbstractMap.SimpleEntry<String, String>("user_id",
					user_id));
			params.add(new AbstractMap.SimpleEntry<String, String>(
					"sharer_name", sharer_name));

			params.add(new AbstractMap.SimpleEntry<String, String>("rowId",
					rowId));

			params.add(new AbstractMap.SimpleEntry<String, String>(
					"table_type", table_type));

			params.add(new AbstractMap.SimpleEntry<String, String>("log", log));
			params.add(new AbstractMap.SimpleEntry<String, String>("comment",
					comment));

			String response = CloudSync2.postFormDataTrimmed(
					CloudSync2.API_URL, params);

			CommonUtils.logDebug("RESULT sendPost_CreateSharingsLog: "
					+ response);

			result = CommonUtils.nullToEmpty(response.trim());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same styling as setupAssignButton, but a touch opens the invite screen instead of the assign
	 * picker.
	 */
	private void setupInviteButton(TextView txt) {
		ViewStyler.styleTextView(txt);
		int parent = Settings.getWhiteCornerDrawable();
		txt.setBackgroundResource(parent);
		txt.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				openInviteUserScreen();
			}
		}, parent, R.drawable.bg_shape_selector_yellow));
	}

	/**
	 * The sentinel strings are checked before JSON parsing because they are not JSON.
	 * "cloudIDNotExists" goes to the caching path. null, a failed or repeated refresh, and
	 * "WRONG_TOKEN" end in an error toast. An empty reply from a failed send reaches the parser,
	 * throws, and also ends in the error toast.
	 */
	private void handlePostResult(String result, final boolean isTokenValid) {
		CommonUtils.logDebug("HANDLE POST RESULT " + result);
		if (result == null) {
			handleInviteFailure(false);
			return;
		} else if (result.equals("cloudIDNotExists")) {
			CommonUtils.logDebug("HANDLE POST RESULT cloudIDNotExists");
			handleInviteFailure(true);
			return;
		} else if (result.equals("TOKEN OUTDATED")) {

			if (!isTokenValid) {

				boolean refreshSucc = cloudClient.refreshToken();

				if (refreshSucc) {
					token = sharingInfo.getCloudToken();
					inviteUserAsync(true);
				} else {
					handleInviteFailure(false);
				}

			} else {
				handleInviteFailure(false);
			}
			return;
		} else if (result.startsWith("WRONG_TOKEN")) {

			cloudClient.resetSyncState();

			handleInviteFailure(false);
			return;
		}

		String myResult = "";

		try {
			JSONObject json = new JSONObject(result);
			// The reply must contain both "result" and "shared_user_id", or the catch reports
			// failure; myResult is only logged.
			myResult = json.getString("result");
			sharedUserIdAfterSend = json.getLong("shared_user_id");
			sharedUserId = sharedUserIdAfterSend;
			// The display name stored locally becomes the email, replacing any picker name.
			sharedUserName = sharedUserEmail;

			CommonUtils.logDebug("myResult " + myResult);
			CommonUtils.logDebug("shared_user_id_aftersend "
					+ sharedUserIdAfterSend);
		} catch (Exception e) {
			e.printStackTrace();
			handleInviteFailure(false);
			return;
		}

		// Order: local database first, then the toast, then the caller's callback so it sees the
		// updated rows.
		applyShareResult();
		showUserInvitedToast();
		if (callback != null) {
			callback.onResult(null);
		}

	}

	/**
	 * With false it only shows the error toast, when an activity exists. With true the invite is
	 * queued: the count of existing cache rows for the same user, item, table and sender is passed
	 * to saveCacheSharing, the booleans become 0/1, a background sync and the 10-second retry
	 * alarm start, and the user sees the same invited toast as on success.
	 */
	private void handleInviteFailure(boolean cloudIDNotExists) {
		if (!cloudIDNotExists) {
			if (activity != null) {
				Toast.makeText(activity, activity.getString(R.string.Error),
						Toast.LENGTH_LONG).show();
			}
			return;
		}

		int nrOfRows = database.countCacheSharings(sharedUserEmail, rowId,
				tableType, userEmail);

		CommonUtils.logDebug("handleInviteUserFailure  START CACHE PROCESS "
				+ nrOfRows);

		int intSendEmail = 0;
		if (sendEmail) {
			intSendEmail = 1;
		}
		int intSharedUserIsMe = 0;
		if (sharedUserIsMe) {
			intSharedUserIsMe = 1;
		}
		database.saveCacheSharing("send", nrOfRows, cloudRowId, rowId,
				tableType, shareType, sharedUserEmail, userEmail, intSendEmail,
				intSharedUserIsMe, message);

		startBackgroundCloudSync();

		setUpRepeatingSharingsCheck(activity);

		showUserInvitedToast();
	}

	/**
	 * Does not call ensureCloudRowId, so cloudRowId must already be set by initIds; it is sent as
	 * assId, with the accept flag as "true" or "false".
	 */
	private String sendAcceptInvite(boolean acceptedInvite) {
		String result = "";
		CommonUtils.logDebug("sendPostAcceptInvite I cloud_rowId " + cloudRowId);
		CommonUtils.logDebug("sendPostAcceptInvite I table_type " + tableType);
		CommonUtils.logDebug("sendPostAcceptInvite I user_email " + userEmail);
		CommonUtils.logDebug("sendPostAcceptInvite I acceptInvite "
				+ Boolean.toString(acceptedInvite));

		try {
			List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
			params.add(new AbstractMap.SimpleEntry<String, String>(
					"acceptInvite", Boolean.toString(acceptedInvite)));
			params.add(new AbstractMap.SimpleEntry<String, String>("assId",
					cloudRowId));
			params.add(new AbstractMap.SimpleEntry<String, String>(
					"table_type", tableType));

			params.add(new AbstractMap.SimpleEntry<String, String>("isClient",
					"true"));
			params.add(new AbstractMap.SimpleEntry<String, String>("email",
					userEmail));
			params.add(new AbstractMap.SimpleEntry<String, String>("token",
					token));

			String response = CloudSync2.postFormDataTrimmed(
					CloudSync2.API_URL, params);

			CommonUtils.logDebug("RESULT sendPostAcceptInvite: " + response);

			result = response.trim();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Retries queued invites. An empty cache cancels the alarm and stops. Otherwise one
	 * Context-based helper is reconfigured for each row. A row with more than 5 attempts is
	 * deleted, and a row whose cloud id now resolves is deleted and resent; both cases close the
	 * cursor and restart from a fresh query. A row that still fails gets its attempt count raised,
	 * and the alarm is rescheduled once the loop ends.
	 */
	public static void handleSharingsCache(Context myContext) {
		CommonUtils.logDebug("handleSharingsCache ");

		EgoTimerDatabase db = new EgoTimerDatabase(myContext);
		db.open();

		Cursor c = db.getCachedSharings();

		if (c != null) {

			CommonUtils.logDebug("handleSharingsCache c.getCount(): "
					+ c.getCount());

			if (c.getCount() == 0) {

				cancelAlarm(myContext);

				c.close();
				return;

			} else {

				SharingsHelper sHelper;

				AppPrefs prefs = new AppPrefs(myContext, db);

				AppController helper = new AppController(myContext, db,
						prefs);

				sHelper = new SharingsHelper(myContext, db, helper,
						prefs);

				int col_status = c.getColumnIndex("status");
				int col_nr_attempts = c.getColumnIndex("nr_attempts");
				int col_assId = c.getColumnIndex("assId");
				int col_table_type = c.getColumnIndex("table_type");
				int col_share_type = c.getColumnIndex("share_type");
				int col_shared_user_email = c
						.getColumnIndex("shared_user_email");
				int col_user_email = c.getColumnIndex("user_email");
				// The column is named do_not_send_email, but handleInviteFailure stores 1 when
				// sendEmail is true, so a stored 1 means the email is sent.
				int col_send_email = c.getColumnIndex("do_not_send_email");
				int col_shared_user_isMe = c.getColumnIndex("is_user_me");
				int col_message = c.getColumnIndex("message");

				while (!c.isAfterLast()) {

					String status = c.getString(col_status);
					int nrAttempts = c.getInt(col_nr_attempts);
					CommonUtils.logDebug("handleSharingsCache for cursor nrAttempts: "
							+ nrAttempts);
					String assId = c.getString(col_assId);
					String table_type = c.getString(col_table_type);
					String share_type = c.getString(col_share_type);
					String shared_user_email = c.getString(col_shared_user_email);
					String user_email = c.getString(col_user_email);

					String message = c.getString(col_message);
					int send_email = c.getInt(col_send_email);
					int shared_user_isMe = c.getInt(col_shared_user_isMe);

					CommonUtils.logDebug("handleSharingsCache assId: " + assId);

					// Loads the cloud id with myContext, which is non-null here, so event ids can
					// be looked up through CalendarProvider.
					sHelper.initIds(myContext, assId, table_type);

					sHelper.shareType = share_type;
					sHelper.sharedUserEmail = shared_user_email;
					sHelper.userEmail = user_email;
					sHelper.sendEmail = send_email == 1 ? true : false;

					sHelper.sharedUserIsMe = shared_user_isMe == 1 ? true
							: false;
					sHelper.message = message;

					// Give up on this cached sharing after too many attempts
					if (nrAttempts > 5) {
						// Example: a row stored with nr_attempts 5 fails and is saved as 6; on the
						// next run 6 > 5, so it is deleted here.
						db.deleteCacheSharing(shared_user_email, assId,
								table_type, user_email);
						c.close();
						cancelAlarm(myContext);
						// Each recursive call follows a deletion, so the recursion depth is
						// bounded by the number of cached rows.
						handleSharingsCache(myContext);
						return;
					}

					// initIds already tried the lookup; a second try runs with a null activity, so
					// for events the calendar lookup is skipped and only the database tables can
					// still resolve.
					boolean cloudRowIdRes = sHelper.ensureCloudRowId();

					if (cloudRowIdRes) {
						CommonUtils.logDebug("handleSharingsCache for cursor SUCCESS ");

						db.deleteCacheSharing(shared_user_email, assId,
								table_type, user_email);

						// Asynchronous: the row is already deleted, and the network check uses
						// appContext because activity is null.
						sHelper.resendInvite();

						c.close();
						cancelAlarm(myContext);
						handleSharingsCache(myContext);
						return;

					} else {
						CommonUtils.logDebug("handleSharingsCache FAILURE");

						db.updateSharingAttempts(nrAttempts + 1, assId,
								table_type, shared_user_email, user_email);
						c.moveToNext();
					}

				}

				// Reached only after every remaining row failed, so the check fires again later.
				setUpRepeatingSharingsCheck(myContext);
				c.close();

			}
		}

	}

	/**
	 * Cancelling first replaces any earlier alarm instead of stacking one. RTC does not wake the
	 * device; the first run is about 10,000 ms from now, then every 10,000 ms, and the system may
	 * shift inexact alarms.
	 */
	private static void setUpRepeatingSharingsCheck(Context mContext) {
		CommonUtils.logDebug("setUpRepeatingSharingsCacheCheck ");

		PendingIntent pendingIntent = createSyncIntent(mContext);
		final int _10_SEC = 10 * 1000;

		AlarmManager alarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);

		alarmManager.cancel(pendingIntent);
		alarmManager.setInexactRepeating(AlarmManager.RTC,
				System.currentTimeMillis() + _10_SEC, _10_SEC, pendingIntent);

	}

	/**
	 * Without a network it returns after the toast and nothing is cached. The post runs in the
	 * background and handlePostResult runs on the main thread.
	 */
	private void inviteUserAsync(final boolean wasTokenOutdated) {

		boolean hasNetworkConnection = checkInternet();
		if (!hasNetworkConnection) {
			return;
		}

		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return sendInviteUser();
			}

			protected void onPostExecute(String result) {
				handlePostResult(result, wasTokenOutdated);
			}

		}.execute();

	}

	/**
	 * isotimer_events ids come from CalendarProvider with the login email, and only when a context
	 * is given; calendars and appointments keep the current value; every other table reads the
	 * database.
	 */
	private void loadCloudRowId(Context c) {

		if (tableType.equals("isotimer_events")) {

			if (c != null) {

				CalendarProvider cProvider = new CalendarProvider(c);

				cloudRowId = cProvider.getCloudEventId(rowId, sharingInfo.getLoginEmail());
			}

			CommonUtils.logDebug("SET ROWID isotimer_events cloud_rowId: "
					+ cloudRowId);
		} else if (tableType.equals("calendars")
				|| tableType.equals("appointments")) {
			// Calendars and appointments keep the current cloud row id
		} else {

			cloudRowId = database.getCloudId(tableType, rowId);

		}

	}

	/**
	 * Uses activity when present, else appContext; the no-connection toast appears only with an
	 * activity.
	 */
	private boolean checkInternet() {
		boolean networkAvailable = DeviceUtils.isNetworkConnected(
				activity != null ? activity : appContext);
		if (!networkAvailable) {
			if (activity != null) {
				Toast.makeText(activity,
						activity.getString(R.string.NoInternetConnectionAvailable),
						Toast.LENGTH_SHORT).show();
			}

			return false;
		}
		return true;
	}

	/**
	 * A non-empty cached id is reused; otherwise one lookup runs with activity as context, which
	 * may be null.
	 */
	private boolean ensureCloudRowId() {
		if (CommonUtils.isNotEmpty(cloudRowId)) {
			return true;
		}

		loadCloudRowId(activity);

		return CommonUtils.isNotEmpty(cloudRowId);
	}

	private void showUserInvitedToast() {
		if (this.activity != null) {
			Toast.makeText(activity, activity.getString(R.string.UserInvited),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Tries the lazy lookup once, but starts ShareMessage even if the cloud id is still empty.
	 */
	private void openShareMessage() {
		if (!CommonUtils.isNotEmpty(cloudRowId)) {
			loadCloudRowId(activity);
		}

		Intent i = new Intent(activity, ShareMessage.class);
		i.putExtra("EXTRA_ROWID", rowId);
		i.putExtra("EXTRA_CLOUD_ROWID", cloudRowId);
		i.putExtra("EXTRA_TABLE_TYPE", tableType);
		activity.startActivity(i);
	}

	/**
	 * Requires a valid login email. The goal or category id is added only for those two tables,
	 * and the choice returns through onActivityResult with request code 3450.
	 */
	private void openInviteUserScreen() {
		if (!sharingInfo.isLoginEmailValid()) {
			showLoginRequired();
			return;
		}

		Intent i = new Intent(activity, InviteUser.class);
		i.putExtra("EXTRA_TABLE_TYPE", tableType);
        if (tableType.equals("goals")) {
            i.putExtra("EXTRA_GOAL_ROWID", goalRowId);
        } else if (tableType.equals("categories")) {
            i.putExtra("EXTRA_CATEGORY_ROWID", categoryRowId);
        }

		i.putExtra("EXTRA_MODE_PICK_ALL", true);
		activity.startActivityForResult(i, 3450);
	}

	/**
	 * Keeps the first token: "  one, two" becomes "one", and "one two" also becomes "one". The
	 * comma is cut before the space, and the initial trim stops leading spaces from emptying the
	 * result.
	 */
	private void trimSharedUserEmail() {
		sharedUserEmail = sharedUserEmail.trim();

		int commaPos = sharedUserEmail.indexOf(",");

		if (commaPos >= 0) {
			sharedUserEmail = sharedUserEmail.substring(0, commaPos);
		}
		int spacePos = sharedUserEmail.indexOf(" ");
		if (spacePos >= 0) {
			sharedUserEmail = sharedUserEmail.substring(0, spacePos);
		}
	}

	/**
	 * Background work, like sendComment: returns "cloudIDNotExists" when the cloud id cannot be
	 * found, "" if the post throws, otherwise the trimmed reply.
	 */
	private String sendInviteUser() {

		String result = "";
		CommonUtils.logDebug("sendPostInviteUser I cloud_rowId " + cloudRowId);


        if (!ensureCloudRowId()) {
            return "cloudIDNotExists";
        }


        CommonUtils.logDebug("sendPostInviteUser II cloud_rowId " + cloudRowId);


		try {

			List<AbstractMap.SimpleEntry<String, String>> params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
			params.add(new AbstractMap.SimpleEntry<String, String>("rowId",
					cloudRowId));
			params.add(new AbstractMap.SimpleEntry<String, String>(
					"table_type", tableType));
			params.add(new AbstractMap.SimpleEntry<String, String>(
					"share_type", shareType));

			params.add(new AbstractMap.SimpleEntry<String, String>(
					"shared_user_email", sharedUserEmail));
			params.add(new AbstractMap.SimpleEntry<String, String>("message",
					message));
			params.add(new AbstractMap.SimpleEntry<String, String>("isClient",
					"true"));

			params.add(new AbstractMap.SimpleEntry<String, String>("email",
					userEmail));
			params.add(new AbstractMap.SimpleEntry<String, String>("token",
					token));

			// Example: sendEmail true and sharedUserIsMe false adds nothing; either sendEmail
			// false or a self-invite adds the flag.
			if (!sendEmail || sharedUserIsMe) {
				params.add(new AbstractMap.SimpleEntry<String, String>(
						"doNotSendEmail", "1"));
			}

			params.add(new AbstractMap.SimpleEntry<String, String>(
					"pas4sd15", "YOUR_SHARINGS_PASSWORD"));

			String response = CloudSync2.postFormDataTrimmed(
					CloudSync2.API_URL, params);

			CommonUtils.logDebug("strRowId: " + rowId);
			CommonUtils.logDebug("cloud_rowId: " + cloudRowId);
			CommonUtils.logDebug("table_type:  " + tableType);
			CommonUtils.logDebug("share_type:  " + shareType);
			CommonUtils.logDebug("shared_user_email:  " + sharedUserEmail);
			CommonUtils.logDebug("user_id:  " + sharedUserId);

			CommonUtils.logDebug("message:  " + message);
			CommonUtils.logDebug("email:  " + userEmail);

			CommonUtils.logDebug("RESULT sendPostInviteUser: " + response);

			result = CommonUtils.nullToEmpty(response.trim());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The helper is created lazily with the two-argument AppController constructor when neither
	 * constructor received one.
	 */
	private void startBackgroundCloudSync() {
		if (helper == null) {
			helper = new AppController(activity, database);

		}

		helper.startBackgroundCloudSync();
	}

	/**
	 * Updates the local sharing state after a successful invite: shared flag 1 for another user, 2
	 * for self. Tasks and subtasks store assignee id and name, events update the calendar
	 * assignee, and other tables just set the shared flag. It then removes any cached copy of this
	 * invite and, with an activity, cancels the retry alarm.
	 */
	private void applyShareResult() {
		// Updates the local sharing state of the shared item
        int intShared = 1;

        if (sharedUserIsMe) {
            intShared = 2;
        }

        if (tableType.equals("tasks")) {
            CommonUtils.logDebug("updateTaskAssignedUserID user_id "
                    + sharedUserId);
            CommonUtils.logDebug("updateTaskAssignedUserID shared_user_id_aftersend "
                    + sharedUserIdAfterSend);

            database.updateTaskAssignedUser(rowId, sharedUserId, sharedUserName, intShared);
        } else if (tableType.equals("subtasks")) {

            database.updateSubtaskAssignee(rowId, sharedUserId, sharedUserName, intShared);
        } else if (tableType
                .equals("isotimer_events")) {

            CalendarProvider cProvider = new CalendarProvider(activity != null ? activity : appContext);
            // rowId holds the event's numeric id as text for this table.
            long eventRowId = CommonUtils.parseLongOrZero(rowId);

            String user_email = this.sharingInfo.getLoginEmail();

            // With no login email the event assignee is left unchanged.
            if (CommonUtils.isNotEmpty(user_email)) {
                cProvider.updateAssignee(eventRowId, cProvider.getAssigneeId(intShared), user_email);
            }
        } else {

            database.updateSharedFlag(tableType, rowId, intShared);

        }

        database.deleteCacheSharing(sharedUserEmail, rowId, tableType,
                userEmail);
        if (activity != null) {
            cancelAlarm(activity);
        }
    }


	public void hideSharings() {

		CommonUtils.logDebug("hide Sharings");

		// Assumes activity is set; returns quietly when the layout has no llSharings view.
		LinearLayout llSharings = (LinearLayout) activity
                .findViewById(R.id.llSharings);

		if (llSharings != null) {
			llSharings.setVisibility(View.GONE);
		}
	}

	public void setSharedUser(int userId, String userEmail, String userName,
			boolean isUserMe) {
		// The int id is widened to long; unlike onActivityResult, this does not trim the email.
		this.sharedUserId = userId;
		this.sharedUserEmail = userEmail;
		this.sharedUserName = userName;
		this.sharedUserIsMe = isUserMe;
	}

	/**
	 * Counts feature use, stores the chosen user, picks "assign" or "invite" from tableType, and
	 * posts with wasTokenOutdated false so one token refresh remains available.
	 */
	public void inviteUser(long user_id, String user_email, String user_name) {
		sharingInfo.incrementInviteUserFeatureUsed();

		this.sharedUserName = user_name;
		if (!CommonUtils.isNotEmpty(user_name)) {
			this.sharedUserName = user_email;
		}

		if (!CommonUtils.isNotEmpty(user_name)) {
			this.sharedUserName = "";
		}

		this.sharedUserId = user_id;

		shareType = "invite";
		if (tableType.equals("tasks")
				|| tableType
						.equals("subtasks")) {
			shareType = "assign";
		}

		inviteUserAsync(false);

	}

	/**
	 * Three states. An assigned task (id > 0) shows the assigned label and the name, or "assigned
	 * to me", and the name opens the reassign picker. An unassigned task in goal/category mode
	 * shows the Assign button. Otherwise the row is hidden. Text is 16sp on tablets and 12sp
	 * elsewhere.
	 */
	public void setupTasksSharingsLayout(long assigned_to, String assignee_name,
			boolean goalOrCategoryMode, String categoryRowId, String goalRowId) {
		CommonUtils.logDebug("setSharingsLayoutTasks");

        this.goalOrCategoryMode = goalOrCategoryMode;
        this.categoryRowId = categoryRowId;
        this.goalRowId = goalRowId;

        // Requires the activity's layout to contain llSharings and its child views, since they are
        // used without null checks.
        LinearLayout llSharings = (LinearLayout) activity
				.findViewById(R.id.llSharings);

		TextView txtShared = (TextView) llSharings
				.findViewById(R.id.txtShared);
		TextView txtAssignedTo = (TextView) llSharings
				.findViewById(R.id.txtAssignedTo);

		TextView btnAssignTo = (TextView) llSharings
                .findViewById(R.id.btnAssign);

		ImageView imgShareMessage = (ImageView) llSharings
                .findViewById(R.id.btnSendShareMessage);
		ImageView imgUserIcon = (ImageView) llSharings
                .findViewById(R.id.imgAssignedTo);

		ViewStyler.styleSecondaryText(txtShared);
		ViewStyler.styleSecondaryText(txtAssignedTo);

		if (sharingInfo.isTablet()) {
			txtShared.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			txtAssignedTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			btnAssignTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			imgUserIcon.setImageResource(R.drawable.task_assigned);

		} else {

			txtShared.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			txtAssignedTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			btnAssignTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

			imgUserIcon.setImageResource(R.drawable.task_assigned_tiny);

		}

		if (assigned_to > 0) {
			llSharings.setVisibility(View.VISIBLE);

			btnAssignTo.setVisibility(View.GONE);

			txtShared.setText(activity.getString(R.string.AssignedTask));

			boolean isUserMe = sharingInfo.isCloudUserId(assigned_to);

			if (isUserMe) {
				txtAssignedTo.setVisibility(View.VISIBLE);
				assignee_name = activity.getString(R.string.AssignedToMe);
				txtAssignedTo.setText(assignee_name);
				setupAssignButton(txtAssignedTo);
			} else {

				if (!CommonUtils.isNotEmpty(assignee_name)) {
					// An empty assignee name hides the label, so there is nothing to tap for
					// reassigning.
					txtAssignedTo.setVisibility(View.GONE);
				} else {
					txtAssignedTo.setVisibility(View.VISIBLE);
					txtAssignedTo.setText(assignee_name);
					setupAssignButton(txtAssignedTo);
				}

			}

        } else if (goalOrCategoryMode) {
            llSharings.setVisibility(View.VISIBLE);
            btnAssignTo.setVisibility(View.VISIBLE);
            txtAssignedTo.setVisibility(View.GONE);
            setupAssignButton(btnAssignTo);

        } else {
			llSharings.setVisibility(View.GONE);
		}

		// Runs in every state, so the message icon follows the assignment even when the row is
		// hidden.
		setAssignedIcon(imgShareMessage, assigned_to);
	}

	public void onActivityResult(Activity act, int requestCode, int resultCode,
			Intent intent) {
		// Rebinding keeps toasts and dialogs on the activity that received the result.
		this.activity = act;

		// Only the picker's request code 3450 with RESULT_OK and data is handled; cancelled picks
		// change nothing.
		if (requestCode == 3450) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {

					sharedUserId = intent
							.getLongExtra("CHOSEN_USER_ID", 0);
					sharedUserEmail = intent
							.getStringExtra("CHOSEN_USER_EMAIL");

					trimSharedUserEmail();

					sharedUserName = intent
							.getStringExtra("CHOSEN_USER_NAME");
					sharedUserIsMe = intent.getBooleanExtra(
							"CHOSEN_USER_ISME", false);

					message = intent.getStringExtra("MESSAGE");

					// Choosing oneself skips the confirmation dialog.
					if (sharedUserIsMe) {
						inviteUser(sharedUserId, sharedUserEmail,
								sharedUserName);
					} else {
						confirmInviteParticipant();
					}

				}
			}
		}
	}

	/**
	 * Must be called before any send, since every post reads these fields. Example: "subtasks"
	 * gives shareType "assign" and "goals" gives "invite". For calendars and appointments the
	 * previous cloudRowId is kept.
	 */
	public void initIds(Context c, String rowId, String table_type) {
		this.rowId = rowId;
		this.tableType = table_type;
		loadCloudRowId(c);

		shareType = "invite";
		if (tableType.equals("tasks")
				|| tableType
						.equals("subtasks")) {
			shareType = "assign";
		}

	}

	public void setCallback(ResultListener callback) {
		this.callback = callback;
	}

	/**
	 * Callers pass false; the token-refresh retry in handleSendMessageResult passes true.
	 */
	public void sendCommentAsync(final String comment,
			final boolean wasTokenOutdated) {

		boolean hasNetworkConnection = checkInternet();
		if (!hasNetworkConnection) {
			return;
		}

		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return sendComment(comment);
			}

			protected void onPostExecute(String result) {
				handleSendMessageResult(result, wasTokenOutdated, comment);
			}

		}.execute();

	}

	/**
	 * Returns early when the layout has no llSharings. A shared item shows the Invite button,
	 * while an unshared one hides the row. Passing -1 to setAssignedIcon always shows the message
	 * icon, since isAssignedTaskToMe is false for ids of zero or less.
	 */
	public void setupGoalsCategoriesSharingsLayout(boolean isShared) {

        LinearLayout llSharings = (LinearLayout) activity
				.findViewById(R.id.llSharings);

		if (llSharings == null) {
			return;
		}

		if (isShared) {
			CommonUtils.logDebug("setSharingsLayoutGoalsCategories IS SHARED");

            TextView txtShared = (TextView) activity
                    .findViewById(R.id.txtShared);
			TextView txtAssignedTo = (TextView) activity
					.findViewById(R.id.txtAssignedTo);
			TextView btnAssignTo = (TextView) activity
                    .findViewById(R.id.btnAssign);

			ViewStyler.styleSecondaryText(txtShared);
			ViewStyler.styleSecondaryText(txtAssignedTo);

			llSharings.setVisibility(View.VISIBLE);
			btnAssignTo.setVisibility(View.VISIBLE);
            btnAssignTo.setText(activity.getString(R.string.InviteUser));
			txtShared.setText(activity.getString(R.string.SharedBrackets));

            if (txtAssignedTo != null) {
				txtAssignedTo.setVisibility(View.GONE);
			}

            setupInviteButton(btnAssignTo);

        } else {
            llSharings.setVisibility(View.GONE);
        }

        ImageView btnSendShareMessage = (ImageView) llSharings
                .findViewById(R.id.btnSendShareMessage);
        setAssignedIcon(btnSendShareMessage, -1);

    }

	/**
	 * Same network check and one-retry token rule as sendCommentAsync; replies go to
	 * handleInviteResult.
	 */
	public void sendAcceptInviteAsync(final boolean acceptedInvite,
			final boolean wasTokenOutdated) {

		boolean hasNetworkConnection = checkInternet();
		if (!hasNetworkConnection) {
			return;
		}

		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				return sendAcceptInvite(acceptedInvite);
			}

			protected void onPostExecute(String result) {
				handleInviteResult(result, wasTokenOutdated, acceptedInvite);
			}

		}.execute();

	}

	/**
	 * Starts a fresh attempt with wasTokenOutdated false, so the token can be refreshed once more.
	 */
	public void resendInvite() {
		inviteUserAsync(false);
	}

	/**
	 * Opens the picker prefilled with the current sharedUserEmail and name, with the item's
	 * display name from the database as PREDICATE; the result returns under code 3450.
	 */
	public void openInviteUserPicker() {

		if (!sharingInfo.isLoginEmailValid()) {
			showLoginRequired();
			return;
		}

		Intent intent = new Intent(activity, InviteUser.class);
		intent.putExtra("EXTRA_INVITE_WITHOUT_SELECT", true);

		String strPredicate = database.getDisplayName(cloudRowId, rowId,
				tableType, sharingInfo.getLoginEmail());

		intent.putExtra("PREDICATE", strPredicate);
		intent.putExtra("EXTRA_TABLE_TYPE", tableType);
		intent.putExtra("EXTRA_INVITE_EMAIL", sharedUserEmail);
		intent.putExtra("EXTRA_INVITE_NAME", sharedUserName);

		activity.startActivityForResult(intent, 3450);

	}

	/**
	 * Goal/category mode limits the picker to the given category and goal ids; otherwise
	 * EXTRA_MODE_PICK_ALL is sent.
	 */
	public void openAssignTaskPicker() {
		if (!sharingInfo.isLoginEmailValid()) {
			showLoginRequired();
			return;
		}

		Intent intent = new Intent(activity, InviteUser.class);
		intent.putExtra("EXTRA_ASSIGN_TASK", true);
		intent.putExtra("EXTRA_TABLE_TYPE", tableType);
        if (goalOrCategoryMode) {
            intent.putExtra("EXTRA_CATEGORY_ROWID", categoryRowId);
            intent.putExtra("EXTRA_GOAL_ROWID", goalRowId);
        } else {
            intent.putExtra("EXTRA_MODE_PICK_ALL", true);
        }

		String strPredicate = database.getDisplayName(cloudRowId, rowId,
				tableType, sharingInfo.getLoginEmail());

		intent.putExtra("PREDICATE", strPredicate);
		activity.startActivityForResult(intent, 3450);

	}

	/**
	 * The confirm action reads sharedUserId, sharedUserEmail and sharedUserName when tapped, so
	 * values set between show and tap are the ones sent.
	 */
	public void confirmInviteParticipant() {

		ConfirmDialog confirmDialog = new ConfirmDialog(activity,
				ViewHelpers.getRobotoBold(activity));
		confirmDialog.createDialog(
                activity.getString(R.string.ConfirmInviteParticipant),
                sharedUserEmail, new ResultListener() {

					@Override
					public void onResult(Object result) {

						inviteUser(sharedUserId, sharedUserEmail,
								sharedUserName);

						confirmDialog.dismiss();

					}
				}, new ResultListener() {

					@Override
					public void onResult(Object result) {
						confirmDialog.dismiss();
					}
				});
		confirmDialog.show();
	}

	/**
	 * Confirming finishes the current activity and then starts LoginChooser from it; cancelling
	 * only dismisses the dialog.
	 */
	public void showLoginRequired() {
		ConfirmDialog confirmDialog = new ConfirmDialog(activity,
				ViewHelpers.getRobotoBold(activity));
		confirmDialog.createDialog(
                activity.getString(R.string.LoginRequired), "",
                new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        Intent intent = new Intent(activity,
                                LoginChooser.class);
                        activity.finish();

                        activity.startActivity(intent);
                        confirmDialog.dismiss();
                    }
                }, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        confirmDialog.dismiss();
                    }
                });
        confirmDialog.show();
    }

    /**
     * Checks run in order: feature allowance (else an upgrade message), then a valid login (else
     * the login dialog), then the assign picker for tasks and subtasks or the invite screen for
     * other tables.
     */
    public void onShareClicked() {
        if (!sharingInfo.isInviteUserAllowed(helper)) {
            helper.showMessageOrUpgrade(activity, R.string.Feature_Collaborate);
            return;
        }

        if (sharingInfo.isLoginEmailValid()) {

            if (tableType.equals("tasks") || tableType
                    .equals("subtasks")) {
                openAssignTaskPicker();
            } else {
                openInviteUserScreen();
            }

        } else {

            showLoginRequired();
        }

    }

}
