/*
 * Runs cloud and Google sync work on a background thread as a JobIntentService. Callers can queue
 * an intent through enqueueSync, or start the service directly. On Android 8 and later a direct
 * start is passed on to the job queue. onHandleWork then reads the intent's extras and runs one of
 * four jobs: a Google calendar sync, a Google tasks sync, a cloud sync, or handling of the
 * sharings cache.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.SharingsHelper;
import com.selnevik.egoTimer.Sync.GoogleSyncManager;

public class BackgroundSyncService extends JobIntentService {

    public static void enqueueSync(Context context, Intent intent) {
        // The job id 1009 is fixed; JobIntentService needs the same id for every piece of work
        // queued to this class.
        JobIntentService.enqueueWork(context, BackgroundSyncService.class, 1009, intent);
    }

	/**
	 * The sync alarms start this service with their intent. From Android 8 on a JobIntentService
	 * ignores a start, so the intent is handed to the job queue here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Below Android 8 the base class handles the start itself, so the intent reaches
		// onHandleWork without going through enqueueSync.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return super.onStartCommand(intent, flags, startId);
		}
		// A null intent queues nothing, but this started instance is still stopped, and
		// START_NOT_STICKY keeps the system from recreating it.
		if (intent != null) {
			enqueueSync(this, intent);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	protected void onHandleWork(Intent intent) {

		// A CloudSync is built for every job, but only the SYNC_CLOUD branch uses it.
		CloudSync cloudSync = new CloudSync(this);
		if (intent != null) {
            // The "what" extra takes priority: an intent that carries both extras runs only this
            // branch. A "what" value that matches none of the three strings does nothing.
            if (intent.hasExtra("what")) {
                String strWhat = intent.getStringExtra("what");
                if (strWhat != null) {
                    if (strWhat.equals("SYNC_GOOGLE_CALENDAR")) {
                        new GoogleSyncManager(this).syncCalendarsIfOnline();
                    } else if (strWhat.equals("SYNC_GOOGLE_TASKS")) {
                        new GoogleSyncManager(this).syncTasksIfOnline();
                    } else if (strWhat.equals("SYNC_CLOUD")) {
                        CommonUtils.logDebug("BACKGROUNSERVICE START CLOUD SYNC");
                        cloudSync.startSync();
                    }
                }
            } else if (intent.hasExtra("STR_HANDLE_SHARINGS_CACHE")) {
                CommonUtils.logDebug("BACKGROUNSERVICE HANDLE SHARINGS CACHE");
                SharingsHelper.handleSharingsCache(this);
            }
        }

	}
}
