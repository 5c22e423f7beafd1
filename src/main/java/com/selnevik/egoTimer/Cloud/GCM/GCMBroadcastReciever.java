package com.selnevik.egoTimer.Cloud.GCM;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;

/**
 * Registers this device for pushes of the cloud user's changes: Firebase's token for the device is
 * kept in AppPrefs (GCM_TOKEN_FOR_DEVICE); the sync hands it to the server with every upload.
 */
public class GCMBroadcastReciever {

	public static void register(Context context, final long userId) {
		final AppPrefs prefs = new AppPrefs(context);
		try {
			// The token arrives asynchronously, so register returns before anything is stored. A
			// failed request calls no listener and leaves the stored token as it was.
			FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
				// An empty token leaves the previous token in place.
				if (CommonUtils.isNotEmpty(token)) {
					prefs.setGcmTokenForDevice(token);
					prefs.setGcmTokenSentToServer(true);
					CommonUtils.log("GCM token registered for user " + userId);
				}
			});
		} catch (IllegalStateException e) {
			// Firebase is not set up on this device: no pushes, the sync still runs on its timer.
			CommonUtils.log("GCM not available: " + e.getMessage());
		}
	}
}
