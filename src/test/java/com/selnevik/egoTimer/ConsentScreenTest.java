package com.selnevik.egoTimer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.UI.DialogInfoUserData;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The consent/info screen, opened for the start: info dialog, calendar permission, start view. */
@RunWith(RobolectricTestRunner.class)
public class ConsentScreenTest {

    @Test
    public void runsThePermissionFlowAndOpensTheStartView() {
        AppHost.startStubs();
        AppHost host = new AppHost();
        // "preMain" opens the screen as the step before the main view.
        Activity info = host.run(new Intent(host.app(), DialogInfoUserData.class).putExtra("preMain", "true"));

        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        // Runs the screens the flow starts, one after another, and returns the last one.
        Activity last = host.follow(info);

        assertTrue(last instanceof _Calendar);
        // The flow ends with the calendar provider switched on.
        assertTrue(new AppPrefs(host.app()).isCalendarProviderEnabled());
    }
}
