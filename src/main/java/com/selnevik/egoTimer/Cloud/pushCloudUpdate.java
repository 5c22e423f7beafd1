package com.selnevik.egoTimer.Cloud;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.billing.PurchaseModel;

/**
 * Background job that uploads one cloud item, or the changed rows of a table, named by the intent
 * extras; or checks/updates a purchase on the server for an email.
 */
public class pushCloudUpdate extends JobIntentService {
    // Job id used for enqueueWork
    private static final int PUSH_CLOUD_UPDATE = 1015;

    /**
     * Every push shares the job id PUSH_CLOUD_UPDATE, so JobIntentService hands them all to this
     * service, which works through them one after another.
     */
    public static void enqueuePush(Context context, Intent intent) {
        enqueueWork(context, intent);
    }

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, pushCloudUpdate.class, PUSH_CLOUD_UPDATE, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {
            boolean needsCheckLogin = false;
            CloudSync2 cloudSync = new CloudSync2(this, needsCheckLogin);

            // "_id" pushes one row, without it the table's changes since the last sync are pushed.
            if (intent.hasExtra("SyncType")) {
                // SyncType carries a table name that CloudSync2.tableFromName maps to its
                // SyncTable.
                CloudSync2.SyncTable table = CloudSync2.tableFromName(intent.getStringExtra("SyncType"));
                if (intent.hasExtra("_id")) {
                    cloudSync.pushRow(intent.getStringExtra("_id"), table, true);
                } else {
                    cloudSync.pushTable(table);
                }
            } else if (intent.hasExtra("email") && intent.hasExtra("productID")) {
                String email = intent.getStringExtra("email");
                String productId = intent.getStringExtra("productID");
                // When both purchase flags are set, update_isPurchased wins and no check is made.
                if (intent.hasExtra("update_isPurchased")) {
                    CloudSync2.updatePurchase(email, productId);
                } else if (intent.hasExtra("check_isPurchased")) {
                    // a purchase the server knows for this email is recorded on this device
                    if (cloudSync.checkPurchase(email, productId)) {
                        EgoTimerDatabase db = new EgoTimerDatabase(this);
                        db.open();
                        // The purchase row is saved first, then the purchased flag is set in
                        // AppPrefs on the same open database.
                        db.savePurchase(productId, PurchaseModel.PurchaseState.PURCHASED.toString());
                        new AppPrefs(this, db).setPurchased(true);
                    }
                }
            }
        }
    }

}
