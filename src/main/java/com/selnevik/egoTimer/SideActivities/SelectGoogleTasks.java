package com.selnevik.egoTimer.SideActivities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimerLight.R;

/**
 * Lists the device's Google accounts; a checked account has its tasks synced with Google Tasks
 * (a "selected" row of google_tasks_accounts, which the tasks sync reads).
 */
public class SelectGoogleTasks extends Activity {

    AccountManager accountHelper;
    ViewGroup accountsLayout;
    EgoTimerDatabase database;
    /**
     * These fields are package-visible because SelectGoogleCalendars reuses them.
     */
    int textColor;

    /**
     * When isCheckable is false, the check box is hidden and the row acts only as a heading.
     */
    public View addAccountRow(final String accountName, boolean isCheckable) {
        View child = LayoutInflater.from(this).inflate(R.layout.select_google_calendars_row, accountsLayout, false);

        TextView txtTitle = (TextView) child.findViewById(R.id.txtTitle);
        txtTitle.setText(accountName);
        txtTitle.setTextColor(textColor);

        CheckBox chkCheck = (CheckBox) child.findViewById(R.id.chkCheck);
        if (isCheckable) {
            // The stored state is set before the listener is attached, so loading the rows saves
            // nothing.
            chkCheck.setChecked(database.hasSelectedGoogleAccount(accountName));
            chkCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle saves the account at once as "selected" or "unselected".
                    database.saveGoogleTasksAccount(accountName, "", isChecked ? "selected" : "unselected");
                }
            });
        } else {
            chkCheck.setVisibility(View.GONE);
        }
        return child;
    }

    public void loadAccounts() {
        for (Account account : accountHelper.getAccountsByType("com.google")) {
            accountsLayout.addView(addAccountRow(account.name, true));
        }
    }

    /**
     * The rows are cleared before reloading, so repeated resumes do not stack duplicate rows.
     */
    public void refreshViews() {
        accountsLayout.removeAllViews();
        loadAccounts();
    }

    @Override
    public void onCreate(Bundle aSavedState) {
        super.onCreate(aSavedState);
        setRequestedOrientation(new AppPrefs(this).getOrientationCode());
        setContentView(R.layout.select_google_accounts);
        ToolbarButtons.setTitle(this, getString(R.string.SelectGoogleTasksAccounts), null);

        database = new EgoTimerDatabase(this);
        database.open();
        accountHelper = AccountManager.get(this);
        accountsLayout = (ViewGroup) findViewById(R.id.llAccounts);
        // The text colour is read once, when the screen is created.
        textColor = Settings.getTextColor();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshViews();
    }
}
