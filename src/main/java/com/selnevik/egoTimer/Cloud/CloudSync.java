/*
 * Runs one full cloud sync through CloudSync2 when the device is online and, on success, records
 * the sync date, broadcasts completion and ensures the default calendar. It also sets and cancels
 * repeating alarms that start BackgroundSyncService, each alarm identified by its "what" string.
 */
package com.selnevik.egoTimer.Cloud;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.DeviceUtils;

public class CloudSync {

	Context context;

	public CloudSync(Context context) {
		super();
		this.context = context;
	}

	private void sendCompleteBroadcast() {
		Intent intent = new Intent("com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE");
		Bundle extras = new Bundle();
		extras.putString("Stop", "stop");
		intent.putExtras(extras);
		context.sendBroadcast(intent);
	}

	/**
	 * Offline, nothing happens; online, the service is marked started before the sync runs, and
	 * the three follow-up steps run only when synchronizeAll returns true.
	 */
	public void startSync() {

		Log.d("bgsynchelper", "START CLOUD SYNC");

		CloudSync2 cloudSync = new CloudSync2(context, false);
		DeviceUtils deviceUtils = new DeviceUtils(context);
		if (deviceUtils.isOnline()) {
			AppPrefs prefs = new AppPrefs(context);
			prefs.markCloudSyncServiceStarted();
			if (cloudSync.synchronizeAll()) {
				// if ConnectionIsOn SHOULD UPDATE LAST SYNC DATE
				Log.d("", "UPDATE LAST SYNC DATE");
				cloudSync.updateLastSyncDate();

				sendCompleteBroadcast();

				CalendarSync.ensureDefaultCalendar(context);
			}
		}

	}

	public void cancelAlarm(String what) {
		Intent intent = new Intent(context, BackgroundSyncService.class);
		intent.putExtra("what", what);
		// The request code of the same "what" gives a PendingIntent that matches the one from
		// scheduleAlarm, so cancel finds it (extras alone do not tell PendingIntents apart).
		PendingIntent sender = PendingIntent.getService(context, what.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	public void scheduleAlarm(String what, long interval) {

		Intent intent = new Intent(context, BackgroundSyncService.class);
		intent.putExtra("what", what);

		PendingIntent sender = PendingIntent.getService(context, what.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		// RTC alarms do not wake the device; the first one fires about interval ms from now and
		// then repeats at that spacing, inexactly, so an interval of 1,800,000 fires roughly every
		// 30 minutes.
		alarmManager.setInexactRepeating(AlarmManager.RTC, System
				.currentTimeMillis() + interval, interval, sender);

	}
}
