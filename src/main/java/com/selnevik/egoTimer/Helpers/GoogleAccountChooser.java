/*
 * Shows the system account picker limited to "com.google" accounts and stores the chosen name as
 * the default Google Tasks account. onCreate loads the preferences and onResume launches the
 * picker once with request code 10. onActivityResult then reads the picked name, saves it and
 * finishes the activity.
 */
package com.selnevik.egoTimer.Helpers;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GoogleAccountChooser extends Activity {

    public AppPrefs settings;
    /**
     * This flag stops the picker from relaunching, since onResume runs again when the activity
     * returns from the chooser.
     */
    private boolean accountChooserLaunched = false;

    /**
     * The name is written only if it is non-empty and no default account is stored yet, so an
     * existing choice is never overwritten.
     */
    public void saveAccountName(String accountName) {
        if (CommonUtils.isNotEmpty(accountName)) {
            String existingAccount = settings.getDefaultGoogleTasksAccount();
            if (!CommonUtils.isNotEmpty(existingAccount)) {

                settings.setDefaultGoogleTasksAccount(accountName);

            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CommonUtils.logDebug("SSSSS ONACTIVITY RESULT");
        switch (requestCode) {
            case 10:
                CommonUtils.logDebug("SSSSS ONACTIVITY RESULT II");
                if (data != null) {

                    CommonUtils.logDebug("SSSSS ONACTIVITY RESULT III");

                    if (data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
                        CommonUtils.logDebug("SSSSS ONACTIVITY RESULT IV");

                        String accountName = data
                                .getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        String accountType = data
                                .getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                        CommonUtils.logDebug("xxxaccountName " + accountName);
                        CommonUtils.logDebug("xxxaccountType " + accountType);

                        saveAccountName(accountName);
                    }
                }
                // The activity finishes after request 10 whether or not an account came back,
                // including a cancel that returns null data.
                finish();

            default:

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        settings = new AppPrefs(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On an unsupported device the activity closes before the chooser is launched.
        if (!DeviceUtils.isSupported()) {
            finish();
            return;
        }

        // Launch account chooser
        if (!accountChooserLaunched) {
            accountChooserLaunched = true;
            startActivityForResult(
                    AccountManager.newChooseAccountIntent(null, null,
                            new String[]{"com.google"}, false, null, null,
                            null, null), 10);
        }
    }

}
