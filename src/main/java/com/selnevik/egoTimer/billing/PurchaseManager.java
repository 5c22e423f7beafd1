/*
 * Records a purchase state change. It saves the product id and state name to the database and sets
 * the purchased flag in AppPrefs for PURCHASED only. It then enqueues a pushCloudUpdate job
 * carrying the email and product id.
 */
package com.selnevik.egoTimer.billing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.pushCloudUpdate;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;

public class PurchaseManager {

    static public void updatePurchase(Context context, String productId, PurchaseModel.PurchaseState purchaseState) {
        EgoTimerDatabase db = new EgoTimerDatabase(context);
        db.open();
        db.savePurchase(productId, purchaseState.toString());

        Log.e("TA", "UPDATE PURCHASE " + productId);
        Log.e("TA", " purchaseState " + purchaseState);

        if (purchaseState == PurchaseModel.PurchaseState.PURCHASED) {
            new AppPrefs(context, db).setPurchased(true);
        }

        // Only this stage is guarded: an exception while finding the email or enqueueing is
        // printed and swallowed, after the database write and the flag are already done.
        try {
            String email = new AppPrefs(context, db).getLoginEmail();
            // Falls back to the default account name when no login email is stored. If both are
            // empty, no cloud job is queued.
            if (!CommonUtils.isNotEmpty(email)) {
                email = new AppController(context, db).getDefaultAccountName();

            }

            if (CommonUtils.isNotEmpty(email)) {
                Intent sendDataToServer = new Intent(context, pushCloudUpdate.class);
                sendDataToServer.putExtra("email", email);
                sendDataToServer.putExtra("productID", productId);
                sendDataToServer.putExtra("update_isPurchased", "");
                pushCloudUpdate.enqueueWork(context, sendDataToServer);
            }

        } catch (Exception e) {
           e.printStackTrace();
        }

    }
}
