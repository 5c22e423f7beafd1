package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.os.Bundle;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimerLight.R;

/**
 * The "what's new" screen that AppController.openRecentChanges opens: it tells of the recent
 * changes (the progress reports) and remembers that they were shown.
 */
public class RecentChanges extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppPrefs prefs = new AppPrefs(this);
        // The orientation is fixed before the layout is set.
        setRequestedOrientation(prefs.getOrientationCode());
        setContentView(R.layout.recent_changes);

        ToolbarButtons.setTitle(this, getString(R.string.RecentChanges), null);

        // The changes count as shown as soon as the screen is created, even if the user leaves at
        // once.
        prefs.markRecentChangesProgressReportsShown();
    }
}
