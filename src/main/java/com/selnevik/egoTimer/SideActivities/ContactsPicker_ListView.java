/*
 * Lists the device's contacts by display name in a multi-choice list, with the header acting as a
 * back button. Pressing the done button runs finishSelection. It looks up an email address for
 * each checked contact and requires at least ten addresses. It then launches an email send intent
 * addressed to all of them and returns the collected list as the activity result. The contact _ID
 * values serve as the list's item ids, which is how checked rows map back to contacts.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.StringListHolder;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerLight.R;

import java.util.List;

public class ContactsPicker_ListView extends ListActivity {

    public ListView listView;

    private Cursor queryContacts() {

        // _ID is required because a cursor adapter needs an _id column, and its values become the
        // ids that getCheckedItemIds returns later.
        String[] PROJECTION = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,};

        Uri baseUri = ContactsContract.Contacts.CONTENT_URI;

        // managedQuery lets the activity manage the cursor's lifecycle; rows are sorted by display
        // name using localized collation.
        return managedQuery(baseUri, PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

    }

    private void sendInvitation(List<String> theList) {

        // EXTRA_EMAIL expects a String array, so the list is copied into an array sized to the
        // list.
        String[] addresses = new String[theList.size()];
        addresses = theList.toArray(addresses);
        String subject = getString(R.string.LetMeRecommendYouAnApp);
        String body = getString(R.string.AppBrand) + "\nhttps://play.google.com/store/apps/details?id=com.selnevik.egoTimerLight";

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("plain/text");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(emailIntent);

    }

    private void finishSelection() {

        listView = getListView();
        StringListHolder stringHolder = new StringListHolder();

        // Each id is a contact _ID, because the adapter takes item ids from the cursor's _id
        // column.
        long[] checkedIds = listView.getCheckedItemIds();
        for (long contactId : checkedIds) {

            // Queries the email data rows for one contact. Only the first row is read, so a
            // contact with several addresses adds one address, and a contact with no email row
            // adds nothing.
            Cursor res = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{contactId + ""}, null);
            if (res != null) {
                res.moveToFirst();
                if (res.getCount() > 0) {
                    String name = res.getString(res.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String email = res.getString(res.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    if (CommonUtils.isNotEmpty(email)) {

                        stringHolder.names.add(email);
                    }
                }
                res.close();
            }
        }

        // The threshold counts addresses found, not rows checked. For example, checking 12
        // contacts of which 3 have no email yields 9 addresses, so the toast shows and the
        // activity stays open for more choices.
        if (stringHolder.names.size() < 10) {
            Toast.makeText(this, getString(R.string.SelectAtLeastXFriends), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();

        intent.putExtra("result", stringHolder);
        // The email intent is started before setResult and finish, so the send screen opens while
        // this activity closes with the list as its result.
        sendInvitation(stringHolder.names);

        setResult(RESULT_OK, intent);
        finish();

    }

    private void setupList() {

        View doneBtn = findViewById(R.id.btnDoneSelecting);

        Cursor emailCursor = ContactsPicker_ListView.this.queryContacts();
        startManagingCursor(emailCursor);
        // The multiple-choice row layout gives each contact a checkbox; DISPLAY_NAME is bound to
        // text1.
        setListAdapter(new androidx.cursoradapter.widget.SimpleCursorAdapter(ContactsPicker_ListView.this, android.R.layout.simple_list_item_multiple_choice, emailCursor, new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                new int[]{android.R.id.text1}));

        listView = getListView();
        // Rows do not take focus, so taps reach the list and toggle the check state.
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        doneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finishSelection();
            }

        });

    }

    /**
     * The whole header acts as a back button. Touching it swaps the back icon to its pressed image
     * on ACTION_DOWN and back to the normal image on every other action, such as a move or
     * release.
     */
    private void setupHeader() {

        TextView headerTV = (TextView) findViewById(R.id.TextViewEditTask);
        String headerText = getString(R.string.SelectFriendsToInvite);

        headerTV.setText(headerText);

        final ImageView doneBtn = (ImageView) findViewById(R.id.btnDone);

        final View header = findViewById(R.id.header);

        header.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        header.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent evt) {

                int act = evt.getAction();
                if (act == MotionEvent.ACTION_DOWN) {
                    doneBtn.setImageResource(R.drawable.btnback_topbar_pressed);
                } else {
                    doneBtn.setImageResource(R.drawable.btnback_topbar);
                }

                // Returning false leaves the event unconsumed, so the click listener still fires
                // and finishes the activity.
                return false;
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.contacts_picker_list);

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());

        setupHeader();
        setupList();
    }

}
