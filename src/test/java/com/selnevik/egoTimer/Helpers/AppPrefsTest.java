package com.selnevik.egoTimer.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.billing.PurchaseModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings the start and the screens rest on: new-install defaults, the server address, the config table, purchases. */
@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void newInstall() {
        // A fresh database helper makes each test read the settings as on a new install.
        AppHost.forgetDatabaseHelper();
    }

    @After
    public void forgetServer() {
        // The server addresses are static fields shared by every test, so the stored address is
        // reset after each one.
        AppPrefs.setServerAddress(ctx, "");
    }

    @Test
    public void newInstallDefaults() {
        AppPrefs p = new AppPrefs(ctx);
        assertEquals(AppPrefs.calendarSyncName, p.getStartAppWith());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, p.getOrientationCode());
        assertEquals(AppPrefs.CleanupMode.LetMeChoose.toString(), p.getCleanupMode());
        assertEquals(0, p.getNumberOfStarts());
        assertEquals("07:00", p.getReminderTimeForStartMyDay());
        assertFalse(p.isUpgradeFromOldVersions1Complete());
        assertFalse(p.isAutoSyncCloud());
        assertEquals("", p.getAppPassword());
        assertFalse(p.isPurchased());
        assertFalse(new DeviceUtils(ctx).isPremium());
        assertTrue(p.showPremiumMenu());
    }

    @Test
    public void serverAddressIsStoredAndPointsEveryAddressAtIt() {
        assertEquals(AppPrefs.defaultCloudUrl, AppPrefs.cloudUrl);
        AppPrefs.setServerAddress(ctx, "http://127.0.0.1:8123/");
        assertEquals("http://127.0.0.1:8123", AppPrefs.cloudUrl);
        assertEquals(AppPrefs.cloudUrl, AppPrefs.serverUrl);
        assertEquals("http://127.0.0.1:8123/codecheck/", AppPrefs.codeCheckUrl);

        // a later process reads the address back from the prefs
        AppPrefs.cloudUrl = AppPrefs.defaultCloudUrl;
        // Constructing AppPrefs alone must restore the addresses from the prefs.
        new AppPrefs(ctx);
        assertEquals("http://127.0.0.1:8123", AppPrefs.serverUrl);
    }

    @Test
    public void configTableValuesRoundTrip() {
        AppPrefs p = new AppPrefs(ctx);
        p.setReminderTimeForStartMyDay("08:30");
        p.incrementNumberOfStarts();
        p.incrementNumberOfStarts();
        // A second instance reads from the config table rather than the first instance's memory.
        // Two increments are stored as the text "2".
        AppPrefs again = new AppPrefs(ctx);
        assertEquals("08:30", again.getReminderTimeForStartMyDay());
        assertEquals(2, again.getNumberOfStarts());
        EgoTimerDatabase db = new EgoTimerDatabase(ctx);
        db.open();
        assertEquals("2", db.getConfigValue("NumberOfStarts"));
    }

    @Test
    public void lightLimitsHoldUntilAPurchaseIsStored() {
        AppPrefs p = new AppPrefs(ctx);
        p.incrementNumberOfStarts();
        // With one start counted, argument 0 gives true and 1 gives false.
        assertTrue(p.shouldShowLightAds(0));
        assertFalse(p.shouldShowLightAds(1));

        EgoTimerDatabase db = new EgoTimerDatabase(ctx);
        db.open();
        db.savePurchase("1", PurchaseModel.PurchaseState.PURCHASED.toString());
        // A stored PURCHASED row turns it off even for argument 0; this instance reads purchases
        // from the given db.
        assertFalse(new AppPrefs(ctx, db).shouldShowLightAds(0));
    }
}
