/*
 * Receives Firebase Cloud Messaging pushes, turns their data payload into local sync work through
 * AppController, and resets the token-sent flag when the messaging token changes. A syncUpdate key
 * takes precedence: when it is present, a SharingUpdate key in the same message is ignored.
 */
package com.selnevik.egoTimer.Cloud.GCM;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.AppPrefs;

import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.util.Map;

public final class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        CommonUtils.log("on GCM MessageReceived ");
        Map<String, String> data = remoteMessage.getData();
        String syncUpdate = data.get("syncUpdate");
        String SharingUpdate = data.get("SharingUpdate");
        CommonUtils.log("SharingUpdate " + SharingUpdate);
        AppController appController = new AppController(this);
        // A syncUpdate naming no known table does nothing at all; it does not fall through to the
        // SharingUpdate branch.
        if (CommonUtils.isNotEmpty(syncUpdate)) {
            CloudSync2.SyncTable table = CloudSync2.tableFromName(syncUpdate);
            if (table != null) {
                CommonUtils.log("GCM onMessageReceived " + table);
                appController.applyCloudData(table);
                return;
            }
        } else if (CommonUtils.isNotEmpty(SharingUpdate)) {
            CommonUtils.log("GCM: FORCE START CLOUD SYNC ");
            appController.startBackgroundCloudSync();
        }
    }

    /**
     * Only clears the sent flag; the new token value itself is not stored here.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        new AppPrefs(this).setGcmTokenSentToServer(false);
    }
}
