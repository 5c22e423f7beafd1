package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.SharingsHelper;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimerLight.R;

/**
 * Writes a comment on a shared item (extras EXTRA_ROWID, EXTRA_CLOUD_ROWID, EXTRA_TABLE_TYPE) to
 * the users it is shared with; SharingsHelper sends it to the server, which adds it to the
 * sharings log.
 */
public class ShareMessage extends Activity {

	SharingsHelper sharingsHelper;
	EditText messageField;

	private void send() {
		String comment = messageField.getText().toString().trim();
		// An empty or blank comment does nothing, and the screen stays open.
		if (!CommonUtils.isNotEmpty(comment)) {
			return;
		}
		// The comment is sent in the background and the screen closes without waiting for the
		// result.
		sharingsHelper.sendCommentAsync(comment, false);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EgoTimerDatabase database = new EgoTimerDatabase(this);
		database.open();
		AppPrefs prefs = new AppPrefs(this, database);
		sharingsHelper = new SharingsHelper(this, database, new AppController(this, database, prefs), prefs);
		// The ids must be set before send can run. They come from EXTRA_ROWID and
		// EXTRA_TABLE_TYPE.
		sharingsHelper.initIds(this, getIntent().getStringExtra("EXTRA_ROWID"),
				getIntent().getStringExtra("EXTRA_TABLE_TYPE"));

		setContentView(R.layout.share_message);
		ToolbarButtons.setTitle(this, getString(R.string.Comment), null);

		TextView predicate = (TextView) findViewById(R.id.txtPredicate);
		// The heading names the item from its cloud and local ids, its table type and the login
		// email.
		predicate.setText(database.getDisplayName(getIntent().getStringExtra("EXTRA_CLOUD_ROWID"),
				getIntent().getStringExtra("EXTRA_ROWID"), getIntent().getStringExtra("EXTRA_TABLE_TYPE"),
				prefs.getLoginEmail()));

		messageField = (EditText) findViewById(R.id.editTextMessage);
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}
}
