/*
 * Bound service that gives the system the binder of a CloudSyncAdapter. onCreate builds the
 * adapter once under a lock and keeps it in a static field, so later instances reuse it. onBind
 * returns that adapter's getSyncAdapterBinder.
 */
package com.selnevik.egoTimer.Cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SyncAdapterServiceDummy extends Service {
	private static CloudSyncAdapter syncAdapter = null;
	private static final Object syncLock = new Object();

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate() {
		synchronized (syncLock) {
			Log.d("D", "SYNC SERVICE ON CREATE");
			if (syncAdapter == null) {
				syncAdapter = new CloudSyncAdapter(getApplicationContext(), true);
			}
		}
	}
}
