/*
 * Shows one contact stored in the app database. onCreate opens the database, builds and styles the
 * screen, and only then reads the row id extra. When the extra exists, loadContact queries that
 * row and fills in the name, the email lines and the phone lines. Emails and phone numbers are
 * each stored as a single string, which ContactInfo.splitList breaks into one styled TextView per
 * item. When the extra is missing, the activity finishes and runs no query.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.ContactInfo;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimerLight.R;

import java.util.List;

public class ContactsMakeshift extends Activity {

    /** The extra holding the row id (a string) of the stored contact to show. */
    public static final String ROWID = "asscontactrowid";

    /**
     * Opened in onCreate before loadContact runs, because loadContact queries through it.
     */
    EgoTimerDatabase dbHelper;
    /**
     * Set only by readContactIdFromIntent; while it is null, loadContact shows nothing.
     */
    String contactId;

    /**
     * Builds one read-only line in the secondary text style at 16sp; email and phone lists share
     * it, so both look the same.
     */
    private TextView createLine(String title) {

        TextView tv = new TextView(this);
        tv.setText(title);
        ViewStyler.styleSecondaryText(tv);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return tv;

    }

    private void loadEmails(String emailsString) {

        LinearLayout ll = findViewById(R.id.llEmails);
        List<String> emails = ContactInfo.splitList(emailsString);
        CommonUtils.logDebug("LOAD MAKESHIFT EMAILS " + emails.size());

        for (String email : emails) {
            TextView tv = createLine(email);
            ll.addView(tv);
        }

    }

    /**
     * The literal key is the same value as ROWID. A missing extra calls finish() and returns
     * false, so onCreate skips loadContact; finish() alone would not stop the rest of onCreate.
     */
    private boolean readContactIdFromIntent() {

        Intent intent = getIntent();
        if (intent.hasExtra("asscontactrowid")) {

            this.contactId = intent.getStringExtra("asscontactrowid");
            return true;

        } else {
            finish();
            return false;
        }

    }

    private void loadContact() {
        TextView nameTV = (TextView) findViewById(R.id.txtName);
        if (this.contactId != null) {
            Cursor c = dbHelper.getAssociatedContact(this.contactId);
            if (c != null) {
                // The cursor is moved to the first row before any read; the count check covers an
                // id with no matching row, in which case the layout keeps its default name and
                // empty lists.
                c.moveToFirst();
                if (c.getCount() > 0) {

                    String name = c.getString(c.getColumnIndex("title"));
                    String emails = c.getString(c.getColumnIndex("email_address"));
                    String phoneNumbers = c.getString(c.getColumnIndex("phone_number"));

                    // Each column is checked for null on its own, so a contact with only a name
                    // still shows, with empty email and phone sections.
                    if (name != null)
                        nameTV.setText(name);

                    if (emails != null)
                        loadEmails(emails);

                    if (phoneNumbers != null)
                        loadPhoneNumbers(phoneNumbers);
                }
                // Closed whether or not a row was found.
                c.close();
            }
        }
    }

    private void loadPhoneNumbers(String phoneNumbersString) {
        LinearLayout ll = findViewById(R.id.llPhoneNumbers);
        List<String> phoneNumbers = ContactInfo.splitList(phoneNumbersString);

        for (String number : phoneNumbers) {
            TextView tv = createLine(number);
            ll.addView(tv);
        }

    }

    public void showHeader() {
        String title = getString(R.string.Contact);
        ToolbarButtons.setTitle(this, title, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs prefs = new AppPrefs(this);

        dbHelper = new EgoTimerDatabase(this);
        dbHelper.open();

        setRequestedOrientation(prefs.getOrientationCode());
        setContentView(R.layout.contacts_makeshift);

        TextView tv = findViewById(R.id.txtName);
        ViewStyler.styleSecondaryText(tv);

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());

        showHeader();

        // Loading happens only after setContentView, because loadEmails and loadPhoneNumbers look
        // up containers in the inflated layout.
        if (readContactIdFromIntent()) {
            loadContact();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
