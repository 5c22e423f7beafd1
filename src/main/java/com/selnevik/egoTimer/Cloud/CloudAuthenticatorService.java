package com.selnevik.egoTimer.Cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds CloudAuthenticator for the account type com.selnevik.egoTimer.account, so the system's
 * account manager can add and authenticate the accounts CloudAccount keeps.
 */
public class CloudAuthenticatorService extends Service {

	private CloudAuthenticator authenticator;

	@Override
	public void onCreate() {
		// The authenticator is made once per service instance, so every bind hands out the same
		// binder.
		authenticator = new CloudAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
