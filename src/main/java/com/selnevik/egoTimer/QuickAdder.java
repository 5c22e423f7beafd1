/*
 * A minimal screen for adding one item. Each resume runs refreshState, which calls the inherited
 * add-button handling, shows the keyboard on the edit text after a 500 ms delay, and finishes the
 * screen once text is entered. Creating an item starts a sync for the GTasksOrCloud source and
 * closes the screen. The menu and adder-visibility hooks are left empty.
 */
package com.selnevik.egoTimer;

import android.os.Bundle;
import android.widget.EditText;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.UI.EditText_BE;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.TextEntryListener;
import com.selnevik.egoTimerLight.R;

public class QuickAdder extends Activity_Template1 {


    @Override
    public void setAdderVisible(boolean isHighlighted, boolean cannotBeDisabled) {

    }

    @Override
    public void openMainMenu(boolean animated) {

    }

    @Override
    public void onNewItemCreated(String type) {
        cloudSyncer.startSyncFor(AppPrefs.SyncSource.GTasksOrCloud);
        finish();
    }

    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.themeId = prefs.getTheme();
        setContentView(R.layout.quickadder);

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        refreshState();

    }

    /**
     * A new text listener is attached on every refresh; entering text clears and hides the adder
     * before the screen finishes with its transition.
     */
    @Override
    public void refreshState() {
        super.refreshState();

        onAddButtonPressed();
        KeyboardUtil.showKeyboardDelayed(this, (EditText) findViewById(R.id.edittext), 500);
        adder.editText.setOnEditTextListener(new TextEntryListener() {
            @Override
            public void onTextEntered(EditText_BE editText, String text) {
                adder.clearAndHide(true, true);

                supportFinishAfterTransition();

            }
        });

    }

}
