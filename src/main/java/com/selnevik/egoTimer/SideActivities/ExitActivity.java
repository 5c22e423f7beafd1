/*
 * On each resume, asks AppController to exit to the home screen, then finishes itself.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;

import com.selnevik.egoTimer.AppController;

public class ExitActivity extends Activity {

    @Override
    public void onResume() {
        super.onResume();
        new AppController(this).exitToHomeScreen();
        finish();

    }

}
