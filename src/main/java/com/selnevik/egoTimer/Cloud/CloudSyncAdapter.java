/*
 * Sync adapter for the app's account: each sync request with a named account and an authority runs
 * a CalendarSync over the given provider client, then calls performSync, whose body is empty.
 */
package com.selnevik.egoTimer.Cloud;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class CloudSyncAdapter extends AbstractThreadedSyncAdapter {

	Context context;

	public CloudSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this.context = context;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {

		// A null account, account name or authority skips the calendar sync; only the empty
		// performSync runs.
		if (account == null || account.name == null || authority == null) {
			this.performSync(provider, syncResult);
			return;
		}

		new CalendarSync(context, "", new CloudSync2(context, false))
				.sync(provider);

		this.performSync(provider, syncResult);
	}

	private void performSync(ContentProviderClient provider,
			SyncResult syncResult) {
		// Nothing to do here yet
	}

}
