package com.selnevik.egoTimer.Sync;

import android.content.Context;

import com.selnevik.egoTimer.Cloud.CloudSync;

/**
 * Runs a sync with the own cloud on its own thread, as the background service's SYNC_CLOUD does.
 * isSettingsOpen is CloudSync2's flag of that name, which the sync does not read.
 */
public class SyncRunner extends Thread {

	private final Context context;

	public SyncRunner(Context context, boolean isSettingsOpen) {
		// Only the application context is kept, so a running sync does not hold the caller, such
		// as an activity, in memory.
		this.context = context.getApplicationContext();
	}

	@Override
	public void run() {
		new CloudSync(context).startSync();
	}
}
