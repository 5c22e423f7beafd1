package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimerLight.R;

/**
 * The "what's new" screen (AppController.openRecentChanges): the changes of the recent versions;
 * once shown, the progress-reports notice counts as seen.
 */
public class RecentChanges extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppPrefs prefs = new AppPrefs(this);
		setRequestedOrientation(prefs.getOrientationCode());
		setContentView(R.layout.about);

		ToolbarButtons.setTitle(this, getString(R.string.RecentChanges), null);
		((TextView) findViewById(R.id.txtAbout)).setText(getString(R.string.RecentChangesText));

		prefs.markRecentChangesProgressReportsShown();
	}
}
