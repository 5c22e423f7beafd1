/*
 * Handles reminder broadcasts. A snooze broadcast reopens its saved reminder; any other broadcast
 * is matched against the calendar's alerts for the fired alarm time. onReceive builds the
 * settings, database and formatter for each broadcast, then either restores a snoozed reminder or
 * checks calendar permission and runs handleReceivedIntent. That method shows the matching
 * CalendarAlerts rows, as one list screen in pop-up mode or one by one. When no alert row matches,
 * it scans event instances over the next four weeks for a reminder offset that hits the alarm time
 * exactly. A reminder row in the app database stops the same instance and offset from being shown
 * twice.
 */
package com.selnevik.egoTimer.SideActivities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.ReminderManager;
import com.selnevik.egoTimerLight.R;
import calendar.provider.access.CalendarProvider;
import calendar.provider.access.CalendarQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReminderAlertReceiver extends BroadcastReceiver {

	/**
	 * Set by setQueryWindow just before scanUpcomingEvents queries instances.
	 */
	long windowStart;
	long windowEnd;

	CalendarProvider calendarReader;
	AppPrefs settings;
	EgoTimerDatabase eventDatabase;
	AppController dateFormatter;
	/**
	 * Created fresh on each broadcast, so duplicates are only suppressed within one batch.
	 */
	List<ActivityRecord> pendingReminders;

	/**
	 * Prefers the "alarmTime" extra, then the numeric last path segment of the intent data, then
	 * the current time.
	 */
	private long getAlarmTime(Intent intent) {
		Uri uri = intent.getData();
		long nowTSMillis = new Date().getTime();
		if (intent.hasExtra("alarmTime")) {
			nowTSMillis = intent.getLongExtra("alarmTime", new Date().getTime());
		} else if (uri != null) {
			String lastPathSegment = uri.getLastPathSegment();
			if (CommonUtils.isNotEmpty(lastPathSegment)) {
				nowTSMillis = CommonUtils.parseLongOrZero(lastPathSegment);
			}
		}
		return nowTSMillis;
	}

	/**
	 * One reminder of an event, as method type and minutes before start.
	 */
	class AlarmEntry {
		int type;
		int minutesBefore;
	}

	/**
	 * Collects the event's reminders, skipping any whose type and minutes match an entry already
	 * kept. A null cursor gives an empty list.
	 */
	private List<AlarmEntry> loadRemindersForEvent(long eventID) {
		List<AlarmEntry> result = new ArrayList<AlarmEntry>();
		Cursor c = calendarReader.getRemindersCursor(eventID);
		if (c == null) return result;

		while (!c.isAfterLast()) {
			int method = c.getInt(1);
			int minutes = c.getInt(2);

			AlarmEntry entry = new AlarmEntry();
			entry.type = method;
			entry.minutesBefore = minutes;
			if (!containsReminder(result, entry)) {
				result.add(entry);
			}

			c.moveToNext();
		}
		if (c != null) c.close();
		return result;
	}

	// from ten minutes ago to four weeks ahead
	private void setQueryWindow() {
		Calendar windowTime = Calendar.getInstance();
		windowTime.add(Calendar.MINUTE, -10);
		windowStart = windowTime.getTimeInMillis();

		// The end is four weeks after the window start, i.e. after ten minutes ago.
		windowTime.add(Calendar.WEEK_OF_YEAR, 4);
		windowEnd = windowTime.getTimeInMillis();
	}

	/**
	 * The window is turned into local Julian days using each end's own timezone offset, which lets
	 * a DST change inside the window be handled. Instances are then checked in cursor order.
	 */
	private void scanUpcomingEvents(Context context, long nowTSMillis) {
		setQueryWindow();

		int startOffset = CommonUtils.getTimeZoneOffsetSeconds(windowStart);
		int endOffset = CommonUtils.getTimeZoneOffsetSeconds(windowEnd);
		int julianDay = Time.getJulianDay(windowStart, startOffset);
		int endJulianDay = Time.getJulianDay(windowEnd, endOffset);
		Cursor cursor = calendarReader.getInstancesCursor(julianDay, endJulianDay, CalendarQuery.INSTANCES_PROJECTION,
				true);
		if (cursor == null) return;

		while (!cursor.isAfterLast()) {
			long eventID = cursor.getLong(4);
			long startTSMillis = cursor.getLong(5);
			long endTSMillis = cursor.getLong(6);
			String eventTitle = cursor.getString(0);

			List<AlarmEntry> reminders = loadRemindersForEvent(eventID);
			for (AlarmEntry entry : reminders) {
				if (entry.type == CalendarContract.Reminders.METHOD_ALERT || entry.type == CalendarContract.Reminders.METHOD_DEFAULT) {
					// Only alert and default reminder methods count, and only when the offset
					// lands exactly on the alarm time.
					if (matchesAlertTime(nowTSMillis, startTSMillis, entry)) {
						ActivityRecord reminder = new ActivityRecord();
						// The record's fields are reused: startTime holds the event id, endTime
						// holds the instance begin, durationMillis holds the instance end, and
						// intState holds the minutes before.
						reminder.startTime = eventID;
						reminder.endTime = startTSMillis;
						reminder.durationMillis = endTSMillis;
						reminder.intState = entry.minutesBefore;
						reminder.title = eventTitle;
						if (!eventDatabase.isDeletedInstance(String.valueOf(reminder.startTime),
								String.valueOf(reminder.endTime), String.valueOf(reminder.durationMillis))) {
							showReminder(reminder, context);
						}
						// Stops at the first match, so this fallback shows at most one reminder
						// per broadcast, even when that instance is marked deleted.
						if (cursor != null) cursor.close();
						return;
					}
				}
			}
			cursor.moveToNext();
		}
		if (cursor != null) cursor.close();
	}

	private void handleReceivedIntent(Context context, Intent intent) {
		if (intent == null) return;

		// Returns without doing anything when reminders are switched off.
		if (!settings.isEnableReminders()) return;
		long nowTSMillis = getAlarmTime(intent);

		ArrayList<ActivityRecord> reminders = queryCalendarAlerts(context, nowTSMillis);
		int showMax = 5;
		int ix = 0;

		// No alert row for this time means the calendar provider's alert table did not list it, so
		// the slower instance scan is tried.
		if (reminders.size() == 0) {
			scanUpcomingEvents(context, nowTSMillis);
			return;
		}

		// Pop-up mode with more than one reminder shows a single list screen and does not record
		// them in the database.
		if (settings.isPopUpReminderMode() && reminders.size() > 1) {
			boolean missedAlarm = false;
			boolean updatePendingReminders = false;
			showReminderActivity(reminders, context, settings, missedAlarm, updatePendingReminders);
		} else {
			for (ActivityRecord reminder : reminders) {
				ix = ix + 1;
				if (!isAlreadyQueued(reminder)) {
					pendingReminders.add(reminder);
					showReminder(reminder, context);
				}

				// ix rises before this test, so the loop stops after the sixth reminder; at most
				// six are handled.
				if (ix > showMax) break;
			}
		}
	}

	/**
	 * NEW_TASK is needed to start an activity from a receiver context; NO_HISTORY keeps the alert
	 * out of the back stack once left.
	 */
	private static void launchActivity(Intent intent, Context context) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(intent);
	}

	private void showReminder(ActivityRecord reminder, Context context) {
		// Skips a reminder more than ten minutes past its instance begin, e.g. begin 09:00 is
		// still shown at 09:09 but not at 09:11.
		if (!CommonUtils.isInFuture(reminder.endTime + 600000L)) return;

		String title = getReminderTitle(reminder);
		String note = ReminderAlert.formatReminderTime(reminder, dateFormatter, settings);

		if (settings.isNotificationReminderMode()) {
			// The reminder is recorded before it is shown, and only when no row exists for the
			// same event, title, begin and minutes, so a repeated broadcast does not show it
			// again.
			if (!eventDatabase.reminderExists(reminder.startTime, title, reminder.endTime, reminder.intState)) {
				saveReminderState(reminder);
				showNotification(title, note, context, settings, false, false, reminder.startTime);
			}
		} else {
			if (!eventDatabase.reminderExists(reminder.startTime, title, reminder.endTime, reminder.intState)) {
				saveReminderState(reminder);
				showSingleReminderActivity(title, note, context, settings, false, false, reminder.startTime);
			}
		}
	}

	public static void showNotification(String reminder_title, String note, Context context, AppPrefs settings,
			boolean showedMissedReminderToast, boolean updatePendingReminders, long event_id) {

		boolean showUpFront = settings.isNotificationUpFront();
		// A missed or snoozed reminder is never shown up front, whatever the up-front setting
		// says.
		ReminderManager.showNotification(context, "taskCal", reminder_title, note,
				showedMissedReminderToast ? false : showUpFront, settings.isUseSoundForReminder(), R.drawable.notify_icon_alarm, true, event_id);

	}

	/**
	 * Shows a reminder that an app alarm (AlarmReceiver) fired: as a notification in notification
	 * mode, else as the alert screen. noSound keeps the notification from sounding up front.
	 */
	public static void showReminder(String reminder_title, String note, Context context, AppPrefs settings,
			boolean noSound, boolean missedAlarm, long event_id) {
		if (settings.isNotificationReminderMode()) {
			showNotification(reminder_title, note, context, settings, noSound, false, event_id);
		} else {
			showSingleReminderActivity(reminder_title, note, context, settings, false, missedAlarm, event_id);
		}
	}

	public static void showReminderActivity(ArrayList<ActivityRecord> reminders, Context context, AppPrefs settings,
			boolean showedMissedReminderToast, boolean updatePendingReminders) {

		Intent startReminderActivity = new Intent(context, ReminderAlert.class);
		// The missed flag sent to the alert is updatePendingReminders, not the toast flag.
		startReminderActivity.putExtra("missedAlarm", updatePendingReminders);
		startReminderActivity.putExtra("REMINDER_LIST", reminders);
		launchActivity(startReminderActivity, context);
	}

	/**
	 * Exact millisecond match, e.g. a 10:00:00.000 start with 15 minutes before requires an alarm
	 * time of exactly 09:45:00.000.
	 */
	private boolean matchesAlertTime(long nowTSMillis, long startTSMillis, AlarmEntry entry) {
		return nowTSMillis == startTSMillis - entry.minutesBefore * DateUtils.MINUTE_IN_MILLIS;
	}

	/**
	 * Compares startTime, which here holds the event id, so two instances of one event in a batch
	 * count as one.
	 */
	private boolean isAlreadyQueued(ActivityRecord reminder) {
		for (ActivityRecord pending : pendingReminders) {
			if (pending.startTime == reminder.startTime) return true;
		}
		return false;
	}

	private static boolean containsReminder(List<AlarmEntry> reminders, AlarmEntry candidate) {
		for (AlarmEntry item : reminders) {
			if (item.type == candidate.type && item.minutesBefore == candidate.minutesBefore) return true;
		}
		return false;
	}

	private String getReminderTitle(ActivityRecord reminder) {
		return reminder.title;
	}

	/**
	 * Selects the calendar alert rows whose alarmTime equals the fired time, then drops instances
	 * that the app database lists as deleted.
	 */
	private ArrayList<ActivityRecord> queryCalendarAlerts(Context context, long nowTSMillis) {
		ContentResolver contentResolver = context.getContentResolver();
		String where = "alarmTime=?";
		String[] selectionArgs = { String.valueOf(nowTSMillis) };
		String[] projection = { "event_id", "begin", "end", "state", "minutes", "title", "dtstart" };

		Cursor cursor = contentResolver.query(CalendarContract.CalendarAlerts.CONTENT_URI_BY_INSTANCE, projection, where,
				selectionArgs, null);
		ArrayList<ActivityRecord> result = new ArrayList<ActivityRecord>();
		if (cursor == null) return result;

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ActivityRecord reminder = new ActivityRecord();
			// Column order follows the projection: event_id, begin, end and title, plus minutes at
			// index 4 into intState.
			reminder.startTime = cursor.getLong(0);
			reminder.endTime = cursor.getLong(1);
			reminder.durationMillis = cursor.getLong(2);
			reminder.intState = cursor.getInt(4);
			reminder.title = cursor.getString(5);
			if (!eventDatabase.isDeletedInstance(String.valueOf(reminder.startTime),
					String.valueOf(reminder.endTime), String.valueOf(reminder.durationMillis))) {
				result.add(reminder);
			}
			cursor.moveToNext();
		}
		if (cursor != null) cursor.close();
		return result;
	}

	private void showPermissionToast(Context context) {
		String errMsg = "isoTimer " + context.getString(R.string.AppRequiresPermission);
		try {
			Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * showNotification is accepted but not read. showedMissedReminderToast becomes the alert's
	 * missedAlarm extra.
	 */
	public static void showSingleReminderActivity(String reminder_title, String reminder_note, Context context,
			AppPrefs settings, boolean showNotification, boolean showedMissedReminderToast, long event_id) {

		Intent startReminderActivity = new Intent(context, ReminderAlert.class);

		startReminderActivity.putExtra("title", reminder_title);
		startReminderActivity.putExtra("note", reminder_note);
		startReminderActivity.putExtra("eventID", event_id);
		startReminderActivity.putExtra("missedAlarm", showedMissedReminderToast);
		launchActivity(startReminderActivity, context);
	}

	/**
	 * A list snooze reopens the list screen; otherwise the stored title and note are shown, with
	 * event id 0. The missed flag set by an automatic repeat is passed on in both cases.
	 */
	private void showSnoozedReminder(Context context, Intent intent) {
		boolean missedAlarm = intent.getBooleanExtra("missedAlarm", false);
		if (intent.hasExtra("REMINDER_LIST")) {
			showReminderActivity((ArrayList<ActivityRecord>) intent.getSerializableExtra("REMINDER_LIST"), context,
					settings, false, missedAlarm);
		} else {
			showReminder(intent.getStringExtra("eventTitle"), intent.getStringExtra("eventNote"), context, settings,
					false, missedAlarm, 0);
		}
	}

	/**
	 * Records event id, title, begin and minutes, the same key that reminderExists checks in
	 * showReminder.
	 */
	private void saveReminderState(ActivityRecord reminder) {
		String title = reminder.title;
		long startTime = reminder.startTime;
		int type = reminder.intState;
		long endTime = reminder.endTime;
		eventDatabase.insertReminderDuplFixer(startTime, title, endTime, type);
	}

	public boolean checkPermission(Context context) {
		if (!PermissionHelper.hasCalendarPermissions(context)) {
			showPermissionToast(context);
			return false;
		}
		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// CalendarContract first appeared in API 14, so older devices do nothing.
		if (!DeviceUtils.isSdkAtLeast14()) return;
		// Built before the snooze branch, because showSnoozedReminder needs both the settings and
		// the formatter.
		settings = new AppPrefs(context);
		eventDatabase = new EgoTimerDatabase(context);
		eventDatabase.open();
		dateFormatter = new AppController(context, eventDatabase, settings);

		// A snooze alarm that ReminderAlert set brings its reminder back.
		if (intent.hasExtra("snoozeIt")) {
			showSnoozedReminder(context, intent);
			return;
		}

		// The snooze path above runs without this check, since it reads only intent extras and not
		// the calendar.
		if (!checkPermission(context)) return;
		calendarReader = new CalendarProvider(context);

		// Must exist before handleReceivedIntent, which adds to it and searches it.
		pendingReminders = new ArrayList<ActivityRecord>();
		handleReceivedIntent(context, intent);
	}
}
