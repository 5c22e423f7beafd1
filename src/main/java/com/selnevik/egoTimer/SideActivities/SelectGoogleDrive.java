/*
 * Lists the device's Google accounts as tappable rows on the layout inherited from
 * SelectGoogleTasks. Tapping a row stores that account as the Google Drive account and closes the
 * screen. Accounts of other types or with empty names are left out. Each row shows orange while
 * pressed and dark grey otherwise.
 */
package com.selnevik.egoTimer.SideActivities;

import android.accounts.Account;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimerLight.R;

public class SelectGoogleDrive extends SelectGoogleTasks {

    /**
     * isCheckable is not read here; every row is a plain tap target.
     */
    public View addAccountRow(final String accountName, boolean isCheckable) {

        View child = LayoutInflater.from(this).inflate(R.layout.select_google_calendars_row_account, null);

        TextView txtTitle = (TextView) child.findViewById(R.id.txtTitle);
        txtTitle.setText(accountName);
        txtTitle.setTextColor(textColor);

        View.OnClickListener oclViewListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The choice is saved as soon as the row is tapped, with no confirm step, and the
                // screen closes.
                AppPrefs prefs = new AppPrefs(SelectGoogleDrive.this);
                prefs.setGoogleDriveAccount(accountName);
                finish();
            }

        };

        child.setOnClickListener(oclViewListener);
        child.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Any action other than DOWN, including UP and CANCEL, restores grey. Returning
                // false leaves the event unconsumed, so the click listener still receives the tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_app_orange);
                } else {
                    v.setBackgroundResource(R.color.DarkGrey_s2);
                }

                return false;
            }
        });

        return child;
    }

    @Override
    public void loadAccounts() {
        Account[] accounts = accountHelper.getAccounts();

        // With no accounts the screen is closed; the loop below then runs zero times.
        if (accounts.length == 0) {
            this.finish();
        }

        int len = accounts.length;
        for (int i = 0; i < len; i++) {

            Account account = accounts[i];
            if (account != null) {
                String strName = account.name;
                if (CommonUtils.isNotEmpty(strName)) {

                    String accountType = account.type;
                    // Only accounts of the Google type become rows; accounts of any other type are
                    // skipped.
                    boolean addAccount = accountType.equals("com.google");

                    if (addAccount) {

                        View viewAccount = addAccountRow(strName, false);
                        accountsLayout.addView(viewAccount);

                    }

                }
            }

        }
    }

    @Override
    public void onCreate(Bundle aSavedState) {
        super.onCreate(aSavedState);
        // Reuses the inherited layout's heading view to show the Drive-specific prompt.
        TextView txt = (TextView) findViewById(R.id.TextViewEditTask);
        txt.setText(getString(R.string.SelectDriveAccount));

    }

    @Override
    public void onPause() {
        super.onPause();
        // Fades are used both when leaving this screen and when returning to it.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Called on every resume, including the first one after onCreate.
        refreshViews();
    }

}
