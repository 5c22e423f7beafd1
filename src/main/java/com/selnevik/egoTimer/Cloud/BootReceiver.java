/*
 * On each broadcast it receives, builds an AppController for the receiving context and calls its
 * sendSyncStatus.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selnevik.egoTimer.AppController;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("D", "XXX BOOT RECEIVED");
		AppController appController = new AppController(context);
		appController.sendSyncStatus();
	}

}
