/*
 * Handles incoming GCM push messages. A "syncUpdate" value that names a sync table makes
 * AppController apply cloud data for that table. Otherwise, a non-empty "SharingUpdate" value
 * starts a full background cloud sync. The remaining callbacks only log delivery events.
 */
package com.selnevik.egoTimer.Cloud.GCM;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.CommonUtils;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * Called when message is received.
     *
     * @param from   SenderID of the sender.
     * @param bundle Data bundle containing message data as key/value pairs.
     *               For Set of keys use bundle.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle bundle) {

        CommonUtils.logDebug("on GCM MessageReceived " + from);

        if (bundle != null) {

            // When both keys are present, syncUpdate takes priority and the sharing update is
            // ignored.
            String sStatus = bundle.getString("syncUpdate");
            String sShareUpdate = bundle.getString("SharingUpdate");
            CommonUtils.logDebug("SharingUpdate " + sShareUpdate);

            AppController manager = new AppController(this);

            if (CommonUtils.isNotEmpty(sStatus)) {
                // A name that matches no table gives null, and the message is then dropped with no
                // sync.
                CloudSync2.SyncTable table = CloudSync2.tableFromName(sStatus);

                if (table != null) {
                    CommonUtils.logDebug("GCM onMessageReceived " + table.toString());

                    manager.applyCloudData(table);
                }
            } else if (CommonUtils.isNotEmpty(sShareUpdate)) {
                CommonUtils.logDebug("GCM: FORCE START CLOUD SYNC ");
                manager.startBackgroundCloudSync();
            }
        }
    }

    /**
     * This only logs; no resync is started when messages were deleted.
     */
    @Override
    public void onDeletedMessages() {
        CommonUtils.log("GCM: onDeletedMessages");
    }

    @Override
    public void onMessageSent(String s) {
        CommonUtils.log("Upstream message sent. Id=" + s);
    }

    @Override
    public void onSendError(String s, String error) {
        CommonUtils.log("GCM: Upstream message send error. Id=" + s + ", error" + error);
    }
}
