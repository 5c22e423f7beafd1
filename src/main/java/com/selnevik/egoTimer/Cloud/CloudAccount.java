/*
 * Adds an account of the app's account type to AccountManager and, the first time only, switches
 * on automatic and periodic calendar sync for it. On every call it also stores the password as the
 * account's auth token.
 */
package com.selnevik.egoTimer.Cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract;

public class CloudAccount {
	Context context;
	AccountManager accountManager;

	public CloudAccount(Context context) {
		super();
		this.context = context;
		accountManager = AccountManager.get(this.context);
	}

	private boolean hasAccount(String account) {
		Account[] list = accountManager
				.getAccountsByType("com.selnevik.egoTimer.account");

		for (Account ac : list) {
			if (ac != null && ac.name != null && (ac.name.equals(account)))
				return true;
		}
		return false;
	}

	public void addAccount(String account, String pw, boolean calendar_synch) {
		Account ac = new Account(account, "com.selnevik.egoTimer.account");

		// An existing account with the same name is left as it is, so a second call with a new pw
		// changes only the auth token, not the stored password.
		if (!hasAccount(account)) {
			accountManager.addAccountExplicitly(ac, pw, null);
			ContentResolver.setIsSyncable(ac, CalendarContract.AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(ac,
					CalendarContract.AUTHORITY, true);
			Bundle extra = new Bundle();
			ContentResolver.addPeriodicSync(ac, CalendarContract.AUTHORITY,
					extra, SYNC_PERIOD);
		}
		accountManager.setAuthToken(ac, "com.selnevik.egoTimer.authtoken", pw);
	}

	/**
	 * 30 * 60 = 1,800 s, handed to addPeriodicSync as the period.
	 */
	private static final long SYNC_PERIOD = 30 * 60L; // 30 minutes
}
