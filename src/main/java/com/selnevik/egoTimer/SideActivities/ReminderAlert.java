/*
 * Shows a calendar or app reminder as an alert screen or as a bare snooze dialog, and lets the
 * user dismiss it, close it or snooze it. onCreate reads the launch intent, fills the title, note
 * and reminder fields, then wires the buttons, vibrates, plays the sound and may schedule an
 * automatic repeat. Snoozing sets an AlarmManager broadcast that carries the reminders back to
 * ReminderAlertReceiver. The snoozeTime and requestCode fields are shared by scheduleSnooze and
 * cancelAlarm, so only the most recent alarm set by this instance can be cancelled from here.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.ReminderManager;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class ReminderAlert extends Activity {

	// Extra key of the alarm id that AlarmReceiver reads.
	public static final String ALARM_ID_KEY = "alarm_id";

	/**
	 * Filled from the launch intent, or from the only entry of a one-item reminder list, and
	 * copied into each snooze intent.
	 */
	String title = "";
	String note = "";
	long eventId = 0;
	/**
	 * Set from the "missedAlarm" extra; it adds a prefix to the shown text and blocks the
	 * automatic repeat in scheduleAutoSnooze.
	 */
	boolean missedAlarm = false;

	/**
	 * Set only when the intent carries "REMINDER_LIST"; it stays null on the title path and the
	 * snooze-dialog path, and buildSnoozeIntent then leaves the list out.
	 */
	ArrayList<ActivityRecord> reminders;

	AppPrefs settings;
	EgoTimerDatabase eventDatabase;
	AppController dateFormatter;
	Vibrator vibrator;

	/**
	 * Counts taps on the transparent background; setupListeners resets it to zero.
	 */
	int transparentClicks = 0;

	/**
	 * Each label's position is the index that snoozeMillis turns into a duration, so the two must
	 * be kept in the same order.
	 */
	final String[] SNOOZE_LABELS = { "5 min", "10 min", "15 min", "20 min", "30 min", "1h", "2h", "3h", "5h", "1d", "2d", "1w" };

	/**
	 * Maps a dialog position to milliseconds, e.g. index 0 gives 300000 (5 × 60 × 1000) for "5
	 * min" and index 11 gives 604800000 for "1w". An index outside 0–11 falls back to ten minutes.
	 */
	private long snoozeMillis(int index) {
		switch (index) {
		case 0:
			return 300000L;
		case 1:
			return 600000L;
		case 2:
			return 900000L;
		case 3:
			return 1200000L;
		case 4:
			return 1800000L;
		case 5:
			return 3600000L;
		case 6:
			return 7200000L;
		case 7:
			return 10800000L;
		case 8:
			return 18000000L;
		case 9:
			return 86400000L;
		case 10:
			return 172800000L;
		case 11:
			return 604800000L;
		default:
			return 600000L;
		}
	}

	/**
	 * Zero until scheduleSnooze runs, which tells the cancel paths that no alarm exists yet.
	 */
	long snoozeTime = 0;
	/**
	 * The random request code of the last PendingIntent set. It is needed to match that
	 * PendingIntent again when cancelling.
	 */
	int requestCode = 0;

	/**
	 * All snooze intents share one action, so a PendingIntent built here with the same request
	 * code matches an earlier one, because extras play no part in PendingIntent matching. The
	 * "snoozeIt" extra is what sends ReminderAlertReceiver down its snooze path.
	 */
	private static Intent buildSnoozeIntent(boolean missedAlarm, long snoozeTime, ArrayList<ActivityRecord> reminderList,
			String eventTitle, String eventNote) {
		Intent snoozeIntent = new Intent("com.selnevik.egoTimer.INTENT_SNOOZE");
		snoozeIntent.putExtra("snoozeIt", "true");
		snoozeIntent.putExtra("snoozeTime", snoozeTime);
		if (reminderList != null) snoozeIntent.putExtra("REMINDER_LIST", reminderList);
		snoozeIntent.putExtra("eventTitle", eventTitle);
		snoozeIntent.putExtra("eventNote", eventNote);
		if (missedAlarm) snoozeIntent.putExtra("missedAlarm", true);
		return snoozeIntent;
	}

	/**
	 * Despite its local name, the time shown is reminder.endTime, which the receiver fills with
	 * the instance begin. isToday picks the relative format for same-day times.
	 */
	public static String formatReminderTime(ActivityRecord reminder, AppController dateFormatter, AppPrefs settings) {
		Calendar calStartTime = Calendar.getInstance();
		calStartTime.setTimeInMillis(reminder.endTime);
		return dateFormatter.formatRelativeDateTime(calStartTime, CommonUtils.isToday(reminder.endTime), settings.isAmPm());
	}

	/**
	 * With the repeat setting off, scheduleAutoSnooze never set an alarm, so there is nothing to
	 * cancel.
	 */
	private void cancelAlarmIfEnabled() {
		if (!settings.isRepeatReminderIfUnnoticed()) return;
		cancelAlarm(true);
	}

	/**
	 * The automatic flag becomes the intent's missedAlarm extra. When an automatic repeat fires,
	 * the alert therefore comes back marked as missed, and scheduleAutoSnooze does not repeat it
	 * again.
	 */
	private void scheduleSnooze(long durationMillis, boolean automatic) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

		snoozeTime = (new Date()).getTime() + durationMillis;
		CommonUtils.logDebug("SET SNOOZE snoozeTime " + snoozeTime);
		CommonUtils.logDebug("SET SNOOZE title " + title);
		CommonUtils.logDebug("SET SNOOZE note " + note);
		CommonUtils.logDebug("SET SNOOZE event_id " + eventId);

		Intent snoozeIntent = buildSnoozeIntent(automatic, snoozeTime, reminders, title, note);

		// A new random code each time keeps alarms from separate alerts distinct. It overwrites
		// the field, so an earlier alarm from this instance can no longer be cancelled from here.
		requestCode = new Random().nextInt();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, snoozeIntent, 0);

		if (DeviceUtils.isSdkAtLeast19()) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, snoozeTime, pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, snoozeTime, pendingIntent);
		}

		// Stores the alarm time, event id and request code, which scheduleAlarm and cancelSnooze
		// need later to rebuild the same PendingIntent.
		eventDatabase.insertSnoozeReminder(snoozeTime, eventId, requestCode);
	}

	/**
	 * Sets a snooze alarm again for callers outside the activity, with the request code it was
	 * stored under, so that cancelSnooze finds it.
	 */
	public static void scheduleAlarm(Context context, long snoozeTime, int requestCode) {
		// With flags 0, getBroadcast hands back an existing matching PendingIntent unchanged, so
		// the original extras are kept rather than the empty ones built here.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		Intent snoozeIntent = buildSnoozeIntent(false, snoozeTime, null, "", "");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, snoozeIntent, 0);
		alarmManager.setExact(AlarmManager.RTC_WAKEUP, snoozeTime, pendingIntent);
	}

	public static void cancelSnooze(Context context, long snoozeTime, int requestCode) {
		// A zero time means no snooze was ever stored, so there is no alarm to cancel.
		if (snoozeTime == 0) return;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		Intent snoozeIntent = buildSnoozeIntent(false, snoozeTime, null, "", "");
		// FLAG_UPDATE_CURRENT returns the matching PendingIntent with these extras in place, and
		// AlarmManager.cancel then removes the alarm that was set under it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, snoozeIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	private void cancelAlarm(boolean automatic) {

		// Returns before any alarm exists, e.g. when Dismiss is pressed on an alert whose
		// automatic repeat is off.
		if (snoozeTime == 0) return;
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent snoozeIntent = buildSnoozeIntent(automatic, snoozeTime, reminders, title, note);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, snoozeIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	private void closeAlert() {
		finish();
	}

	/**
	 * The automatic repeat is cancelled first, so the alert does not return twice. The new alarm
	 * is set as manual (false), so it comes back without the missed mark, and the activity then
	 * closes.
	 */
	private void snoozeWithOption(int snoozeOption) {
		long durationMillis = snoozeMillis(snoozeOption);
		cancelAlarm(true);
		scheduleSnooze(durationMillis, false);
		closeAlert();
	}

	/**
	 * With a positive notificationId, that notification is cleared before snoozing; the Snooze
	 * button passes 0, so only the notification path clears anything. Cancelling the dialog also
	 * cancels any pending repeat.
	 */
	private void showSnoozeDialog(final int notificationId) {
		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.setTitleTextSize(settings.isTablet() ? 22 : 20);

		// This local shadows the field title; it is only the dialog heading.
		String title = getString(R.string.AlertSnooze);

		ResultListener action = new ResultListener() {

			@Override
			public void onResult(Object result) {
				Integer position = (Integer) result;
				CommonUtils.logDebug("showDialogSnooze notifcation_id " + notificationId);
				// cancelAll follows the single cancel, so every notification this app shows is
				// cleared, not just this one.
				if (notificationId > 0) {

					CommonUtils.logDebug("showDialogSnooze CANCEL ");
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.cancel(notificationId);
					notificationManager.cancelAll();
				}
				snoozeWithOption(position);
				dialog.dismiss();
			}
		};

		dialog.setCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelAlarm(true);
			}
		});

		dialog.createDialog(title, SNOOZE_LABELS, action).show();
	}

	/**
	 * Clears the fields first, so that a second call leaves no values from an earlier intent. It
	 * returns true only when the "title" extra was present and not empty.
	 */
	private boolean readTitleFromIntent() {
		title = "";
		note = "";
		eventId = 0;
		boolean hasTitle = false;

		Intent i = getIntent();
		if (i.hasExtra("title")) {
			hasTitle = true;
			title = i.getStringExtra("title");
			// Each extra is removed after reading, so a later call on the same intent finds
			// nothing.
			i.removeExtra("title");
		}

		if (i.hasExtra("note")) {
			note = i.getStringExtra("note");
			i.removeExtra("note");
		}

		if (i.hasExtra("eventID")) {
			eventId = i.getLongExtra("eventID", 0);
			i.removeExtra("eventID");
		}

		readMissedAlarmExtra();

		// A title extra that is present but empty still counts as no title, and onCreate then
		// finishes the activity.
		if (!CommonUtils.isNotEmpty(title)) return false;
		return hasTitle;
	}

	/**
	 * The field changes only when the extra exists, so a missing extra keeps the earlier value.
	 */
	private void readMissedAlarmExtra() {
		Intent i = getIntent();
		if (i.hasExtra("missedAlarm")) {
			missedAlarm = i.getBooleanExtra("missedAlarm", false);
		}
	}

	/**
	 * Must run after hasReminderList, because it removes the extra that hasReminderList checks
	 * for.
	 */
	private ArrayList<ActivityRecord> readReminderList() {
		Intent i = getIntent();
		ArrayList<ActivityRecord> reminders = (ArrayList<ActivityRecord>) i.getSerializableExtra("REMINDER_LIST");
		i.removeExtra("REMINDER_LIST");
		readMissedAlarmExtra();
		return reminders;
	}

	private boolean isSnoozeDialogIntent() {
		Intent i = getIntent();
		if (i.hasExtra("EXTRA_SNOOZE_DIALOG")) return true;
		return false;
	}

	private boolean hasReminderList() {
		Intent i = getIntent();
		return i.hasExtra("REMINDER_LIST");
	}

	private void playReminderSound() {
		Uri uri = ReminderManager.getAlertSoundUri(settings, dateFormatter);
		if (uri != null) {

			// Volume is raised before playback, and hasCustomSound is passed on to that step.
			ReminderManager.boostAlarmVolume(this, ReminderManager.hasCustomSound(settings));
			ReminderManager.playReminderSound(this, uri);
		} else {
			CommonUtils.logDebug("PLAY REM SOUND URI IS NULL");
		}
	}

	/**
	 * Close, unlike Dismiss, cancels the repeat only when repeat-if-unnoticed is on.
	 */
	private void setupCancelButton() {
		View btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				cancelAlarmIfEnabled();
				closeAlert();
			}
		}, null, 0, R.drawable.bg_shape_orange_10corner, TouchFeedbackListener.defaultSlop));
	}

	private void setupDismissButton() {
		TextView txtDismiss = (TextView) findViewById(R.id.btnDismiss);
		txtDismiss.setTypeface(ViewHelpers.getRobotoMedium(this));
		// 0x333333 minus 2^24 (16777216) wraps to the int 0xFF333333, an opaque dark grey with
		// full alpha.
		txtDismiss.setTextColor(Integer.parseInt("333333", 16) - 16777216);
		txtDismiss.setBackgroundResource(R.drawable.bg_shape_btn_reminder_alert);

		txtDismiss.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				cancelAlarm(true);
				closeAlert();
			}
		}, null, R.drawable.bg_shape_btn_reminder_alert, R.drawable.bg_shape_selector_9, TouchFeedbackListener.defaultSlop));
	}

	private void setupSnoozeButton() {
		TextView txtBtnSnooze = (TextView) findViewById(R.id.btnSnooze);
		txtBtnSnooze.setTypeface(ViewHelpers.getRobotoMedium(this));
		txtBtnSnooze.setTextColor(Integer.parseInt("333333", 16) - 16777216);
		txtBtnSnooze.setBackgroundResource(R.drawable.bg_shape_btn_reminder_alert);

		txtBtnSnooze.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				// Always 0 here, so showSnoozeDialog clears no notification from this button.
				int notificationId = 0;
				showSnoozeDialog(notificationId);
			}
		}, null, R.drawable.bg_shape_btn_reminder_alert, R.drawable.bg_shape_selector_9, TouchFeedbackListener.defaultSlop));
	}

	private void setupListeners() {

		setupClickListeners();
		setupCancelButton();
		setupDismissButton();
		setupSnoozeButton();

		// a second tap on the transparent background closes the alert
		transparentClicks = 0;
		View vTransparent = findViewById(R.id.vTransparent);
		vTransparent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				transparentClicks = transparentClicks + 1;
				// The first tap is ignored and the second closes the alert, so one stray touch
				// does not dismiss it.
				if (transparentClicks > 1) {
					closeAlert();
				}
			}
		});
	}

	/**
	 * Order matters: the listeners are in place before the alert vibrates and plays sound, and the
	 * repeat alarm is set last.
	 */
	private void setupViews() {
		setupListeners();
		vibrateIfNeeded();
		playReminderSound();
		scheduleAutoSnooze();
	}

	/**
	 * Used for two or more reminders. The note field is never set on this path, so txtNote shows
	 * the initial empty string.
	 */
	private void showReminderList() {
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setTypeface(ViewHelpers.getRobotoMedium(this));

		TextView txtNote = (TextView) findViewById(R.id.txtNote);
		txtNote.setTextColor(Settings.getHighlightColor2());
		txtNote.setText(note);
		txtNote.setTypeface(ViewHelpers.getRobotoBold(this));

		StringBuffer sbResult = new StringBuffer();
		if (missedAlarm) {
			sbResult.append(getString(R.string.MissedAlarm));
			sbResult.append(": ");
		}

		// Each reminder adds two lines, its title and its formatted time. With missedAlarm set,
		// the text starts with the missed label.
		for (int i = 0; i < reminders.size(); i++) {
			ActivityRecord reminder = reminders.get(i);
			sbResult.append(reminder.title);
			sbResult.append("\n");
			sbResult.append(formatReminderTime(reminder, dateFormatter, settings));
			sbResult.append("\n");
		}
		txtTitle.setText(sbResult.toString());

		View rlHolder = findViewById(R.id.rlHolder);
		rlHolder.setBackgroundResource(R.drawable.ninepatch_reminder_alert);
	}

	private void showSingleReminder() {
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		// The missed label is joined directly in front of the title, with no separator.
		txtTitle.setText(missedAlarm ? (getString(R.string.MissedAlarm) + title) : title);
		txtTitle.setTypeface(ViewHelpers.getRobotoMedium(this));

		TextView txtNote = (TextView) findViewById(R.id.txtNote);
		txtNote.setTextColor(Settings.getHighlightColor2());
		txtNote.setText(note);
		txtNote.setTypeface(ViewHelpers.getRobotoBold(this));

		View rlHolder = findViewById(R.id.rlHolder);
		rlHolder.setBackgroundResource(R.drawable.ninepatch_reminder_alert);
	}

	/**
	 * Tapping the title, the note, the title holder or the optional image all open the calendar's
	 * daily view.
	 */
	private void setupClickListeners() {
		View txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCalendar();
			}
		});

		View txtNote = findViewById(R.id.txtNote);
		txtNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCalendar();
			}
		});

		View vTapTitleHolder = findViewById(R.id.llTitleHolder);
		View.OnTouchListener onTouch = new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				openCalendar();
			}
		}, null, 0, 0, TouchFeedbackListener.defaultSlop);
		vTapTitleHolder.setOnTouchListener(onTouch);

		View imgReminder = findViewById(R.id.imgReminder);
		// This view may be absent from the layout, so it is checked before use; the other views
		// are not.
		if (imgReminder != null) {
			imgReminder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openCalendar();
				}
			});
		}
	}

	/**
	 * Runs only on alerts that are not already missed repeats, which limits the automatic repeat
	 * to one per reminder.
	 */
	private void scheduleAutoSnooze() {
		if (!settings.isRepeatReminderIfUnnoticed()) return;
		if (missedAlarm) return;

		// The delay comes from the user's repeat interval setting rather than from the snooze
		// list.
		long durationMillis = settings.getMillisSnoozeRepeatReminder();
		scheduleSnooze(durationMillis, true);
	}

	private void openCalendar() {
		Intent intent = new Intent(ReminderAlert.this, _Calendar.class);
		Bundle bundle = new Bundle();

		// The calendar activity receives the current time as text and is forced into its daily
		// view.
		String currDateString = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
		bundle.putString("currDateString", currDateString);

		intent.putExtra("force_show_daily", "daily");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Skipped when vibration is off in the settings or the device is in silent mode. Otherwise it
	 * gives a 300 ms buzz, then a 200 ms buzz 800 ms later.
	 */
	private void vibrateIfNeeded() {
		if (!settings.isVibrateReminder()) return;
		if (DeviceUtils.isSilentMode(this)) return;

		vibrator.vibrate(300L);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				vibrator.vibrate(200L);
			}
		}, 800L);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new AppPrefs(this);
		eventDatabase = new EgoTimerDatabase(this);
		// The database is opened before AppController is built with it, and before any snooze is
		// recorded.
		eventDatabase.open();
		dateFormatter = new AppController(this, eventDatabase, settings);

		// The snooze-dialog path sets no content view and no vibrator; only the title fields are
		// read before the dialog is shown.
		if (isSnoozeDialogIntent()) {
			Intent i = getIntent();
			int notificationId = i.getIntExtra("notification_id", 0);
			CommonUtils.logDebug("HAS EXTRA TITLE: " + i.getStringExtra("title"));
			CommonUtils.logDebug("HAS EXTRA notifcation_id: " + notificationId);

			readTitleFromIntent();
			showSnoozeDialog(notificationId);

		} else {
			setContentView(R.layout.reminder_alert);
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

			// fadeIn with -1 animates the holder in when the alert appears.
			View llHolder = findViewById(R.id.llHolder);
			AnimationHelper.fadeIn(llHolder, -1);

			// hasReminderList must be checked before readReminderList, since reading removes the
			// extra.
			if (hasReminderList()) {
				reminders = readReminderList();
				// Several reminders are shown as a list and one as the single view. An empty list
				// has nothing to show, so the activity finishes at once.
				if (reminders.size() > 1) {
					showReminderList();
				} else if (reminders.size() == 1) {
					title = reminders.get(0).title;
					// For a one-item list, the formatted time becomes the note, so the single view
					// shows the title and the time.
					note = formatReminderTime(reminders.get(0), dateFormatter, settings);
					showSingleReminder();
				} else {
					closeAlert();
					return;
				}
			} else {
				// Without a list, the single view depends on a non-empty title; otherwise the
				// activity closes before any sound or vibration.
				boolean hasTitle = readTitleFromIntent();
				if (!hasTitle) {
					closeAlert();
					return;
				}

				showSingleReminder();
			}

			setupViews();
		}
	}
}
