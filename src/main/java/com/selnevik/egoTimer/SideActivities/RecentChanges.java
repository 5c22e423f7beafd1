package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimerLight.R;

/**
 * "What's new" screen opened by AppController.openRecentChanges: tells of the latest feature (progress reports) and
 * marks it as shown, so it is announced only once.
 */
public class RecentChanges extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppPrefs prefs = new AppPrefs(this);
		setRequestedOrientation(prefs.getOrientationCode());
		setContentView(R.layout.recent_changes);

		ToolbarButtons.setTitle(this, getString(R.string.RecentChanges), null);

		TextView txtRecentChanges = (TextView) findViewById(R.id.txtRecentChanges);
		txtRecentChanges.setText(getString(R.string.Feature_ProgressReports));

		prefs.markRecentChangesProgressReportsShown();
	}

}
