package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimerLight.R;

/**
 * Picks the user an item is shared with or a task is assigned to: a typed email, one of the users
 * the app already shares with (all of them, or those of the goal or list the item belongs to), or,
 * when assigning, the current user. The choice goes back to SharingsHelper (request 3450) as
 * CHOSEN_USER_ID, CHOSEN_USER_EMAIL, CHOSEN_USER_NAME, CHOSEN_USER_ISME and MESSAGE.
 */
public class InviteUser extends Activity {

	EgoTimerDatabase database;
	AppPrefs prefs;

	EditText emailField;
	EditText messageField;

	/**
	 * Every way out of the screen ends here. The MESSAGE field is read at that moment and sent
	 * with whichever user was picked, and the screen closes with RESULT_OK.
	 */
	private void returnChoice(long userId, String email, String name, boolean isMe) {
		Intent data = new Intent();
		data.putExtra("CHOSEN_USER_ID", userId);
		data.putExtra("CHOSEN_USER_EMAIL", email);
		data.putExtra("CHOSEN_USER_NAME", name);
		data.putExtra("CHOSEN_USER_ISME", isMe);
		data.putExtra("MESSAGE", messageField.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}

	private void addUserRow(LinearLayout holder, final long userId, final String email, final String name,
			final boolean isMe) {
		TextView row = new TextView(this);
		row.setText(CommonUtils.isNotEmpty(name) ? name : email);
		// Turns 12 dp into pixels. For example, a density of 2.0 gives 24 px of padding on each
		// side.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnChoice(userId, email, name, isMe);
			}
		});
		holder.addView(row);
	}

	/**
	 * The users of the goal or list the item belongs to, else every user the app shares with; each
	 * email once, the current user left out.
	 */
	private void showUsers(Intent intent, String tableType) {
		LinearLayout holder = (LinearLayout) findViewById(R.id.llHolder);
		String myEmail = prefs.getLoginEmail();

		// When assigning, the current user's row is added first, so it sits above all shared
		// users. Its isMe flag is true and it carries the cloud user id.
		if (intent.getBooleanExtra("EXTRA_ASSIGN_TASK", false)) {
			addUserRow(holder, prefs.getCloudUserId(), myEmail, getString(R.string.AssignedToMe), true);
		}

		Cursor c;
		if (intent.hasExtra("EXTRA_GOAL_ROWID") && CommonUtils.isNotEmpty(intent.getStringExtra("EXTRA_GOAL_ROWID"))) {
			c = database.getSharings("goals", intent.getStringExtra("EXTRA_GOAL_ROWID"));
		} else if (intent.hasExtra("EXTRA_CATEGORY_ROWID")
				&& CommonUtils.isNotEmpty(intent.getStringExtra("EXTRA_CATEGORY_ROWID"))) {
			c = database.getSharings("categories", intent.getStringExtra("EXTRA_CATEGORY_ROWID"));
		} else {
			c = database.getSharings();
		}
		// With no cursor, the list shows only the "me" row, and only when assigning.
		if (c == null) {
			return;
		}
		java.util.Set<String> shown = new java.util.HashSet<String>();
		// The loop starts wherever the cursor already points and never calls moveToFirst.
		while (!c.isAfterLast()) {
			String email = c.getString(c.getColumnIndex("shared_user_email"));
			// The current user is skipped whatever the case of the email. Repeated emails are
			// dropped only on an exact match, so two emails that differ only in case both appear.
			if (CommonUtils.isNotEmpty(email) && !email.equalsIgnoreCase(myEmail) && shown.add(email)) {
				addUserRow(holder, c.getLong(c.getColumnIndex("shared_user_id_cloud")), email,
						c.getString(c.getColumnIndex("shared_user_name")), false);
			}
			c.moveToNext();
		}
		c.close();
	}

	private void submitEmail() {
		String email = emailField.getText().toString().trim();
		if (!CommonUtils.isValidEmail(email)) {
			Toast.makeText(this, getString(R.string.PleaseEnterAValidEmailAddress), Toast.LENGTH_SHORT).show();
			return;
		}
		// A typed email that matches the login email in any case counts as the current user and
		// carries the cloud id. Any other typed email goes back with id 0.
		boolean isMe = email.equalsIgnoreCase(prefs.getLoginEmail());
		returnChoice(isMe ? prefs.getCloudUserId() : 0, email, email, isMe);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = new EgoTimerDatabase(this);
		database.open();
		prefs = new AppPrefs(this, database);

		setContentView(R.layout.invite_user);

		Intent intent = getIntent();
		String title = intent.getBooleanExtra("EXTRA_ASSIGN_TASK", false) ? getString(R.string.AssignTask)
				: getString(R.string.InviteUser);
		ToolbarButtons.setTitle(this, title, null);

		TextView predicate = (TextView) findViewById(R.id.txtPredicate);
		predicate.setText(CommonUtils.nullToEmpty(intent.getStringExtra("PREDICATE")));

		emailField = (EditText) findViewById(R.id.editTextEmail);
		messageField = (EditText) findViewById(R.id.editTextMessage);
		if (intent.hasExtra("EXTRA_INVITE_EMAIL")) {
			emailField.setText(CommonUtils.nullToEmpty(intent.getStringExtra("EXTRA_INVITE_EMAIL")));
		}

		// With EXTRA_INVITE_WITHOUT_SELECT, no rows appear at all, not even the "me" row, and only
		// the typed email can be chosen.
		if (!intent.getBooleanExtra("EXTRA_INVITE_WITHOUT_SELECT", false)) {
			showUsers(intent, intent.getStringExtra("EXTRA_TABLE_TYPE"));
		}

		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitEmail();
			}
		});
	}
}
