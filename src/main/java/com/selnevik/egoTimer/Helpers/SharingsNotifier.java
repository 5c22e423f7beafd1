/*
 * Builds and shows notices about items that other users share with the current user.
 * notifyReceivedSharings takes the first pending sharing and builds its text with buildLogMessage.
 * It then opens an accept/decline dialog, and each answer writes the status back and calls
 * notifyReceivedSharings again to show the next one. getSharingsState sorts the sharings log into
 * four states that drive the log button's icon and visibility, the toast, and the background
 * notification. A static timestamp, lastShareTime, holds back a second dialog opened within a
 * second of the last one.
 */
package com.selnevik.egoTimer.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.SharingsLog;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

public class SharingsNotifier {

	/**
	 * Action names stored in the log; buildLogMessage compares its logAction string against these
	 * names, and INSERT has no branch there.
	 */
	public static enum LogAction {
		SHARE_RECEIVED, SHARE_ACCEPTED, INSERT, COMMENT, UPDATE, DELETE, COMPLETE
	}

	/**
	 * Builds "[date:\n]name action[:\npredicate][:\ncomment]"; simpleForm drops the date,
	 * predicate and comment. Example: simpleForm false, date D, action "UPDATE", table "notes"
	 * gives "D:\nNAME " + the update-note text + ":\n" + predicate + ":\n" + comment. A null
	 * logAction returns "", and an action with no branch leaves just "NAME ".
	 */
	public static String buildLogMessage(Context c, String sharedbyname, String logAction, String predicate, String table_type, String comment,
			String date, boolean simpleForm) {

		if (logAction == null) {
			return "";
		}
		String msg;
		if (simpleForm == false && CommonUtils.isNotEmpty(date)) {
			msg = "" + date;
			msg += ":\n";
		} else{
			msg = "";
		}

		msg += sharedbyname + " ";

		if (logAction.equals(LogAction.SHARE_RECEIVED.toString())) {
			msg += getSharedActionText(c, table_type);
		} else if (logAction.equals(LogAction.SHARE_ACCEPTED.toString())) {
			msg += getAcceptedActionText(c, table_type);
		} else if (logAction.equals("SHARE_DECLINED")) {
			msg += getDeclinedActionText(c, table_type);
		} else if (logAction.equals(LogAction.UPDATE.toString())) {
			msg += getUpdateActionText(c, table_type);
		} else if (logAction.equals(LogAction.DELETE.toString())) {
			msg += getDeleteActionText(c, table_type);
		} else if (logAction.equals(LogAction.COMMENT.toString())) {
			msg += getCommentActionText(c, table_type);
		}  else if (logAction.equals(LogAction.COMPLETE.toString())) {
			msg += getCompleteActionText(c, table_type);
		}
		// Predicate and comment are each added on their own line only when non-empty, so a missing
		// part leaves no stray separator.
		if (simpleForm == false && CommonUtils.isNotEmpty(predicate)) {
			msg += ":\n";
			msg += predicate; 
		}
		if (simpleForm == false && CommonUtils.isNotEmpty(comment)) {
			msg += ":\n";
			msg += comment;
		}
		return msg;

	}

	/**
	 * Turns a stored "yyyy-MM-dd HH:mm:ss" value into display form; empty input and the all-zero
	 * timestamp both count as "no date" and give "".
	 */
	public static String formatSharingDate(String strDate, AppController c) {
		if (CommonUtils.isNotEmpty(strDate) && !strDate.equals("0000-00-00 00:00:00")) {
			return c.formatDateTimeString(strDate, "yyyy-MM-dd HH:mm:ss",
					true, false);
		}
		return "";

	}

	/**
	 * Picks the accept-button label for the dialog by table type; an unlisted type gets a fixed
	 * English label.
	 */
	private static String getAcceptShareTitle(Context c, String table_type) {
		if (table_type.equals("categories")) {
			return c.getString(R.string.AcceptShareList);
		} else if (table_type.equals("goals")) {
				return c.getString(R.string.AcceptShareGoal);
		} else if (table_type.equals("tasks")) {
			return c.getString(R.string.AcceptShareTask);
		}
		return "Accept shared item";
	}
	
	
	/**
	 * Each of these helpers maps a table type to a localized action phrase, and any other type
	 * falls back to a fixed English phrase; a null table_type throws on the first equals call.
	 */
	private static String getCompleteActionText(Context c, String table_type) {
		if (table_type.equals("tasks") || table_type.equals("subtasks")) {
			return c.getString(R.string.LogActionCompleteTask);
		} else if (table_type.equals("isotimer_events")) {
			return c.getString(R.string.LogActionCompleteEvent);
		} else if (table_type.equals("goals")) {
			return c.getString(R.string.LogActionCompleteGoal);
		}
		return "Item updated";

	}

	private static String getUpdateActionText(Context c, String table_type) {
		if (table_type.equals("tasks") || table_type.equals("subtasks")) {
			return c.getString(R.string.LogActionUpdateTask);
		} else if (table_type.equals("categories")) {
			return c.getString(R.string.LogActionUpdateList);
		} else if (table_type.equals("isotimer_events")) {
			return c.getString(R.string.LogActionUpdateEvent);
		} else if (table_type.equals("goals")) {
			return c.getString(R.string.LogActionUpdateGoal);
		} else if (table_type.equals("notes")) {
			return c.getString(R.string.LogActionUpdateNote);
		}
		return "Item updated";
	}

	private static String getCommentActionText(Context c, String table_type) {
		if (table_type.equals("tasks")) {
			return c.getString(R.string.LogActionShareTask);
		} else if (table_type.equals("categories")) {
			return c.getString(R.string.LogActionCommentList);
		} else if (table_type.equals("isotimer_events")) {
			return c.getString(R.string.LogActionCommentEvent);
		} else if (table_type.equals("goals")) {
			return c.getString(R.string.LogActionCommentGoal);
		} else if (table_type.equals("notes")) {
			return c.getString(R.string.LogActionCommentNote);
		}
		return "Comment on item";
	}

	private static String getSharedActionText(Context c, String table_type) {
		if (table_type.equals("tasks")) {
			return c.getString(R.string.LogActionShareTask);
		} else if (table_type.equals("categories")) {
			return c.getString(R.string.LogActionShareList);
		} else if (table_type.equals("isotimer_events")) {
			return c.getString(R.string.LogActionShareEvent);
		} else if (table_type.equals("goals")) {
			return c.getString(R.string.LogActionShareGoal);
		} else if (table_type.equals("notes")) {
			return c.getString(R.string.LogActionShareNote);
		}
		return "Item shared";
	}

	private static String getAcceptedActionText(Context c, String table_type) {
		if (table_type.equals("tasks")) {
			return c.getString(R.string.LogActionShareAcceptedTask);
		} else if (table_type.equals("categories")) {
			return c.getString(R.string.LogActionShareAcceptedList);
		} else if (table_type.equals("isotimer_events")) {
			return c.getString(R.string.LogActionShareAcceptedEvent);
		} else if (table_type.equals("goals")) {
			return c.getString(R.string.LogActionShareAcceptedGoal);
		} else if (table_type.equals("notes")) {
			return c.getString(R.string.LogActionShareAcceptedNote);
		}
		return "Item accepted";
	}
	
	private static String getDeclinedActionText(Context c, String table_type) {
		if (table_type.equals("tasks")) {
			return c.getString(R.string.LogActionShareDeclinedTask);
		} else if (table_type.equals("categories")) {
			return c.getString(R.string.LogActionShareDeclinedList);
		} else if (table_type.equals("isotimer_events")) {
			return c.getString(R.string.LogActionShareDeclinedEvent);
		} else if (table_type.equals("goals")) {
			return c.getString(R.string.LogActionShareDeclinedGoal);
		} else if (table_type.equals("notes")) {
			return c.getString(R.string.LogActionShareDeclinedNote);
		}
		return "Item declined";
	}

	private static String getDeleteActionText(Context c, String table_type) {
		if (table_type.equals("tasks")) {
			return c.getString(R.string.LogActionDeleteTask);
		} else if (table_type.equals("categories")) {
			return c.getString(R.string.LogActionDeleteList);
		} else if (table_type.equals("isotimer_events")) {
			return c.getString(R.string.LogActionDeleteEvent);
		} else if (table_type.equals("goals")) {
			return c.getString(R.string.LogActionDeleteGoal);
		} else if (table_type.equals("notes")) {
			return c.getString(R.string.LogActionDeleteNote);
		}
		return "Item deleted";
	}

	/**
	 * Time of the last accept/decline dialog in epoch millis; shared by every caller because it is
	 * static, and 0 lets the first dialog through.
	 */
	private static long lastShareTime = 0;

	private static void showAcceptDeclineDialog(final Activity c,
			final EgoTimerDatabase db, final AppPrefs pm, final AppController formatter,
			String logAction, String msg, final String table_type,
			final String id_of_log, final String last_sharings_id,
			final ResultListener callbackF) {

		// The one-second guard compares against the time the previous dialog was shown, so the
		// next pending sharing is shown only if that much time has passed.
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		// ignore repeated calls within one second
		if (lastShareTime + 1000 > now) {
			return;
		} 

		final SharingsHelper sharingsHelper = new SharingsHelper(c, db, formatter, pm);
		sharingsHelper.initIds(c, last_sharings_id, table_type);

		// The sharing is marked seen before the dialog appears, so the unseen state clears even
		// before the user answers.
		db.markSharingSeen(last_sharings_id, table_type, logAction);

		final ConfirmDialog dialog = new ConfirmDialog(c,
				ViewHelpers.getDisplayWidth(c));
		// Accept: sends the acceptance, stores ACCEPTED and, for tasks or subtasks, assigns the
		// item to the current cloud user id and login. It then dismisses the dialog and re-runs
		// notifyReceivedSharings so the next pending sharing gets its own dialog.
		ResultListener accept = new ResultListener() {

			@Override
			public void onResult(Object object) {
				CommonUtils.logDebug("UPDATE SHARING STATUS sharingRowId: " + id_of_log);
				sharingsHelper.sendAcceptInviteAsync(true, false);
				db.updateSharingStatus("ACCEPTED", id_of_log);
				long update_cloud_id = pm.getCloudUserId();
				String login = pm.getLoginEmail();

				if (table_type.equals("tasks")) {
					db.updateTaskAssignedUser(last_sharings_id, update_cloud_id, login, 1);
				} else if (table_type.equals("subtasks")) {
					db.updateSubtaskAssignee(last_sharings_id, update_cloud_id, login, 1);
				}
				dialog.dismiss();
				notifyReceivedSharings(c, db, pm, formatter, callbackF);
				if (callbackF != null) {
					callbackF.onResult(null);
				}

			}

		};

		// Decline: sends the refusal, stores DECLINED and deletes the local copy of the shared
		// row, then looks for the next pending sharing as accept does.
		ResultListener decline = new ResultListener() {

			@Override
			public void onResult(Object object) {
				sharingsHelper.sendAcceptInviteAsync(false, false);
				db.updateSharingStatus("DECLINED", id_of_log);
				String login = pm.getLoginEmail();
				db.deleteRow(last_sharings_id, table_type, login);
				notifyReceivedSharings(c, db, pm, formatter, callbackF);
				dialog.dismiss();
				if (callbackF != null) {
					callbackF.onResult(null);
				}

			}

		};

		String yes = getAcceptShareTitle(c, table_type);
		String no = c.getString(R.string.DeclineShare);

		dialog.setButtonLabels(yes, no);
		dialog.createDialog("", msg, accept, decline);

        // Not cancelable, so the dialog closes only through one of the two answers and the sharing
        // always gets a status.
        dialog.setCancelable(false);
		dialog.show();

		// The time is taken after show(), so the one-second window starts when the dialog appears.
		Calendar shownCal = Calendar.getInstance();
		lastShareTime = shownCal.getTimeInMillis();

	}

	/**
	 * Reads one entry from the sharings log and posts it as a system notification, using the short
	 * form of the message so only name and action appear.
	 */
	private static void showLogNotification(Context c, EgoTimerDatabase db, AppController formatter, AppPrefs pm) {
		Cursor cur = db.getSharingsLog(1 + "");

		if (cur != null && cur.getCount() > 0) {

			int iComment = cur.getColumnIndex("comment");
			int iLog = cur.getColumnIndex("log");
			int iUserName = cur.getColumnIndex("user_name");
			int iDate = cur.getColumnIndex("log_date");
			int iPredicate = cur.getColumnIndex("predicate");
			int iTableType = cur.getColumnIndex("table_type");

			String shlog = cur.getString(iLog);
			String shcomment = cur.getString(iComment);
			String shsharedby = cur.getString(iUserName);
			String shdate = cur.getString(iDate);
			String shpredicate = cur.getString(iPredicate);
			String shtable_type = cur.getString(iTableType);

			String msg = buildLogMessage(c, shsharedby, shlog, shpredicate, shtable_type, shcomment,
					formatSharingDate(shdate, formatter), true);

			String title = c.getString(R.string.app_name);
			CommonUtils.logDebug("showNotificationFromSharingsLog TITLE " + title);
			showSharingsNotification(c, pm, shtable_type, shlog, title, msg);

			// The cursor is closed only inside this branch, after the single row has been used.
			cur.moveToNext();

			cur.close();
		}
	}

	/**
	 * Shows a toast only while the state is Unseen, then refreshes the log button in every case;
	 * the return value is always false.
	 */
	public static boolean notifySharingsLogUpdated(Activity c,
			EgoTimerDatabase db, AppController formatter) {

		if (getSharingsState(db, formatter) == SharingState.Unseen) {
			Toast toast = Toast.makeText(c,
					c.getString(R.string.SharingsLogUpdated), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM, 0, 20);
			toast.show();
		}

		updateSharingsLogButton(c, db, formatter);

		return false;

	}

	/**
	 * Request code 2669 must match the check in handleActivityResult so that the button refreshes
	 * when the log screen returns.
	 */
	private static void openSharingsLog(Activity c) {
		Intent i = new Intent(c, SharingsLog.class);
		c.startActivityForResult(i, 2669);
	}

	/**
	 * Hides the log button when there is no log. Otherwise it uses the "new" icon only for Unseen,
	 * so Recent and Old look the same. The pressed image is the transparent variant of the same
	 * icon, and a tap opens the log.
	 */
	public static void updateSharingsLogButton(final Activity c,
			EgoTimerDatabase db, AppController formatter) {
		ImageView v = (ImageView) c.findViewById(R.id.btnSharingsLog);
		if (v == null) {
			return;
		}
		Enum<SharingState> state = getSharingsState(db, formatter);
		CommonUtils.logDebug("SET BTN LOG " +  state.toString());
		boolean isNewShar = false;
		if (state == SharingState.Unseen) {
			isNewShar = true;
		}
		if (state == SharingState.Old) {
			isNewShar = false;
		}

		if (state == SharingState.No) {
			v.setVisibility(View.GONE);
			return;
		}

		v.setVisibility(View.VISIBLE);

		boolean isTransparent = false;

		final int resId = Settings.getShareLogIcon(isNewShar, isTransparent);
		final int resIdPressed = Settings.getShareLogIcon(isNewShar, true);
		v.setImageResource(resId);

		View.OnTouchListener listener = new ImageTouchListener(
				new ResultListener() {

					@Override
					public void onResult(Object object) {
						openSharingsLog(c);
					}

				}, null, resId, resIdPressed, TouchFeedbackListener.defaultSlop);

		v.setOnTouchListener(listener);

	}

    /**
     * Unseen: new sharings exist; Recent: a log entry within the last week; Old: only older
     * entries; No: no sharings log.
     */
    public static enum SharingState {
		Unseen, Recent, Old, No
	}

    /**
     * Checks in order: missing log gives No, then new sharings give Unseen, then entries since one
     * week before now give Recent, otherwise Old.
     */
    private static SharingState getSharingsState(EgoTimerDatabase db, AppController formatter) {
		boolean hasSharingsLog = db.checkSharingsLogOrRepair();
		if (!hasSharingsLog) {
			return SharingState.No;
		} else {

			boolean isnewshar = db.hasNewSharings();
			if (isnewshar) {
				return SharingState.Unseen;
			} else {
				Calendar beforeCal = Calendar.getInstance();
				beforeCal.add(Calendar.WEEK_OF_YEAR, -1);
				String weekAgo = CommonUtils.formatCalendar(beforeCal,
						"yyyy-MM-dd HH:mm:ss");

				boolean hasRecentSharings = db.hasSharingsLogSince(weekAgo);
				if (hasRecentSharings) {
					return SharingState.Recent;
				} else {
					return SharingState.Old;
				}
			}
		}
	}

	public static void handleActivityResult(final Activity c, EgoTimerDatabase db, AppController formatter, int requestCode, int resultCode, Intent data) {
		if (requestCode == 2669) {
			updateSharingsLogButton(c, db, formatter);
		}
	}

	/**
	 * Syncs with the cloud first, then handles only the first pending sharing for this cloud user;
	 * the others come up one at a time through the dialog callbacks. The cursor is closed whether
	 * it was empty or not.
	 */
	public static void notifyReceivedSharings(Activity c, EgoTimerDatabase db,
			AppPrefs pm, AppController formatter, ResultListener callbackF) {

		formatter.syncCloudIfEnabled();
		long cloud_id = pm.getCloudUserId();
		String shstate = "SHARE_RECEIVED";
		Cursor cur = db.getPendingSharings(cloud_id);
		if (cur != null) {
			if (cur.getCount() > 0) {

				int iId = cur.getColumnIndex("_id");
				int iAssId = cur.getColumnIndex("assId");
				int iCl = cur.getColumnIndex("assId_cloud");
				int iTableType = cur.getColumnIndex("table_type");
				int iMessage = cur.getColumnIndex("message");
				int iUserName = cur.getColumnIndex("user_name");
				int iSharedDate = cur.getColumnIndex("shared_date");
				String id_of_last = cur.getString(iId);
				String last_sharings_id = cur.getString(iAssId);
				String last_sharings_id_cloud = cur.getString(iCl);
				String table_type = cur.getString(iTableType);
				String msg = cur.getString(iMessage);
				String shby = cur.getString(iUserName);
				String shdate = cur.getString(iSharedDate);

                // Predicate is the item's display name, looked up by local id, cloud id and table
                // type, and shown under the sharer's line in the dialog.
                String predicate = db.getDisplayName(last_sharings_id_cloud, last_sharings_id, table_type, pm.getLoginEmail());
                msg = buildLogMessage(c, shby, shstate, predicate, table_type, msg,
                        formatSharingDate(shdate, formatter), false);

				showAcceptDeclineDialog(c, db, pm, formatter, shstate, msg,
						table_type, id_of_last, last_sharings_id, callbackF);

			}
			cur.close();
		}

	}

	/**
	 * With forceServerSync true the work runs only when AppPrefs reports the check as due. With
	 * false it always runs, and each run updates the log notice, shows pending sharings and then
	 * records the check time.
	 */
	public static void refreshSharings(Activity c, EgoTimerDatabase db,
			AppPrefs pm, AppController formatter, boolean forceServerSync,
			ResultListener callbackF) {

		// a CHECK_NEW_SHARINGS extra makes the check run regardless of the due time
		if (c.getIntent().hasExtra("CHECK_NEW_SHARINGS")) {
			c.getIntent().removeExtra("CHECK_NEW_SHARINGS");
			forceServerSync = false;
		}

		if (forceServerSync && !pm.isSharingsLogCheckDue()) {
			return;
		}

		notifySharingsLogUpdated(c, db, formatter);
		notifyReceivedSharings(c, db, pm, formatter, callbackF);

		pm.markSharingsLogChecked();

	}

	/**
	 * The notification channel follows the item type: calendar and event sharings use their own
	 * channel, and every other type goes to the tasks channel.
	 */
	private static void showSharingsNotification(Context c, AppPrefs pm, String shtable_type, String shlog,
			String title, String msg) {
		boolean playSound = pm.isUseSoundForReminder();
		boolean autocancel = false;
		long duration = 0;
		String channel = "";
		if (shtable_type.equals("calendars") || shtable_type.equals("isotimer_events")) {
			channel = "sharingsCalendar";
		} else {
			channel = "sharingsTasks";
		}

		ReminderManager.showNotification(c, channel, title, msg, false, playSound, R.drawable.icon_notifiy_sharings,
				autocancel, duration);

	}

	/**
	 * Posts a notification only when the state is Unseen and the database also reports unread
	 * sharings.
	 */
	public static void checkNewSharings(Context c, EgoTimerDatabase db,
			AppPrefs pm, AppController formatter) {
		Enum<SharingState> state = getSharingsState(db, formatter);
		CommonUtils.logDebug("checkNewSharings FromBGService "
				+ state.toString());

		if (state == SharingState.Unseen) {
			if (db.hasUnreadSharings()) {
				showLogNotification(c, db, formatter, pm);
			}
		}

	}
}
