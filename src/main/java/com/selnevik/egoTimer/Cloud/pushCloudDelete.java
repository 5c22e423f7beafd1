/*
 * Background job that deletes records on the cloud for the table named by the 'SyncType' extra:
 * one record when '_id' is given, or deleteAllOnCloud for the table when 'ALL' is given.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

public class pushCloudDelete extends JobIntentService {
    // Job id used for enqueueWork
    private static final int PUSH_CLOUD_DELETE = 1014;

    public static void enqueue(Context context, Intent intent) {
        // Specify the concrete service class on enqueueWork(…)
        enqueueWork(context, pushCloudDelete.class, PUSH_CLOUD_DELETE, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
                boolean needsCheckLogin = false;
                // CloudSync2 is built without the login check; '_id' wins when both extras are
                // present.
                CloudSync2 cloudSync = new CloudSync2(this, needsCheckLogin);

                if (intent.hasExtra("SyncType")) {
                    String syncType = intent.getStringExtra("SyncType");
                    if (intent.hasExtra("_id")) {
                        String cloud_id = intent.getStringExtra("_id");
                        cloudSync.deleteFromCloud(cloud_id, CloudSync2.tableFromName(syncType));
                    } else if (intent.hasExtra("ALL")) {
                        cloudSync.deleteAllOnCloud(CloudSync2.tableFromName(syncType));
                    }
                }
        }

    }

}
