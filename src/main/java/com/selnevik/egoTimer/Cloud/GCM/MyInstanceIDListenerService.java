/*
 * On a GCM token refresh, marks the token as not yet sent to the server. When a login email is
 * stored in the database config, it registers again with the cloud user id.
 */
package com.selnevik.egoTimer.Cloud.GCM;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        CommonUtils.log("GCM onTokenRefresh");

        AppPrefs prefs = new AppPrefs(MyInstanceIDListenerService.this);

        // The flag is cleared before the login check, so it stays false when no user is logged in
        // and no registration happens.
        prefs.setGcmTokenSentToServer(false);

        EgoTimerDatabase dba = new EgoTimerDatabase(MyInstanceIDListenerService.this);
        dba.open();
        String loginEmail = dba.getConfigValue("loginEmail");

        if (CommonUtils.isNotEmpty(loginEmail)) {
            GCMBroadcastReciever.register(MyInstanceIDListenerService.this, prefs.getCloudUserId());
        }
    }

}
