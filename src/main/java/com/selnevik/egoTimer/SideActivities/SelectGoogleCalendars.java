package com.selnevik.egoTimer.SideActivities;

import android.accounts.Account;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimerLight.R;

/**
 * Chooses which Google calendars sync: under each Google account its calendars, as
 * GoogleSyncManager saved them from the calendar lists, each with a check box that marks it
 * "selected" or "unselected". The calendar sync reads the selected ones.
 */
public class SelectGoogleCalendars extends SelectGoogleTasks {

    /**
     * Each toggle of the check box writes the calendar's status straight to the database. Nothing
     * is saved on leaving.
     */
    private View addCalendarRow(final String calendarId, String title, String colorBg, String status) {
        View child = LayoutInflater.from(this).inflate(R.layout.select_google_calendars_row, accountsLayout, false);

        TextView txtTitle = (TextView) child.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        txtTitle.setTextColor(textColor);
        // An empty colour keeps the layout's default background. A non-empty value must be a
        // colour string that Color.parseColor accepts, or it throws.
        if (CommonUtils.isNotEmpty(colorBg)) {
            child.findViewById(R.id.llColor).setBackgroundColor(Color.parseColor(colorBg));
        }

        CheckBox chkCheck = (CheckBox) child.findViewById(R.id.chkCheck);
        // Only a status of exactly "selected" shows as checked. Any other value, including null,
        // shows unchecked.
        chkCheck.setChecked("selected".equals(status));
        // The listener is attached after setChecked, so showing the stored state does not write it
        // back.
        chkCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                database.updateGoogleCalendarStatus(calendarId, isChecked ? "selected" : "unselected");
            }
        });
        return child;
    }

    @Override
    public void loadAccounts() {
        for (Account account : accountHelper.getAccountsByType("com.google")) {
            // Here the account row is only a heading, with its check box hidden. Only the
            // calendars beneath it can be toggled.
            accountsLayout.addView(addAccountRow(account.name, false));

            Cursor c = database.getGoogleCalendarsForAccount(account.name);
            if (c != null) {
                // The loop reads from the cursor's current position without calling moveToFirst.
                while (!c.isAfterLast()) {
                    accountsLayout.addView(addCalendarRow(c.getString(c.getColumnIndex("googleID")),
                            c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("color_bg")),
                            c.getString(c.getColumnIndex("status"))));
                    c.moveToNext();
                }
                c.close();
            }
        }
    }

    @Override
    public void onCreate(Bundle aSavedState) {
        super.onCreate(aSavedState);
        ToolbarButtons.setTitle(this, getString(R.string.SelectGoogleCalendars), null);
    }
}
