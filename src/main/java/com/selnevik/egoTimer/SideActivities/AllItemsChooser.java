/*
 * Hosts a chooser screen whose layout is rebuilt on every resume. Each rebuild sets the content
 * view, applies background resources from Settings, labels the header with the Choose string,
 * empties the item container and calls refreshItems. onCreate only sets the orientation, opens the
 * database and reads prefs. The views therefore first exist after the first onResume, which always
 * follows onCreate.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimerLight.R;

public class AllItemsChooser extends Activity {

    EgoTimerDatabase database;
    AppPrefs prefs;
    LinearLayout container;

    String extraChooseType = "CHOOSE_TYPE";

    /**
     * Emptying the container before refilling it keeps repeated resumes from stacking duplicate
     * rows.
     */
    public void clearAndReload() {
        container.removeAllViews();
        refreshItems();
    }

    public void refreshItems() {

    }

    /**
     * setContentView inflates fresh views each time, so container is fetched again here and points
     * at the current layout. It is null until the first call.
     */
    public void setupLayout() {
        setContentView(R.layout.cleanup_tasks);
        findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());

        TextView txtViewEditTask = (TextView) findViewById(R.id.TextViewEditTask);
        txtViewEditTask.setText(getString(R.string.Choose));

        container = (LinearLayout) findViewById(R.id.llContainer);
        container.setBackgroundResource(Settings.getButtonBackground());

        clearAndReload();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AppController(this);
        prefs = new AppPrefs(this);
        setRequestedOrientation(prefs.getOrientationCode());

        // The database is opened once per creation, before any resume, so refreshItems can use it.
        database = new EgoTimerDatabase(this);
        database.open();
        prefs = new AppPrefs(this);

        ViewHelpers.dpToPixels(this, 1);
        ViewHelpers.dpToPixels(this, 10);
        ViewHelpers.dpToPixels(this, 20);

    }

    /**
     * The fade animation is set both on pause and on resume, so moving into and out of this screen
     * fades in both directions.
     */
    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setupLayout();

    }

}
