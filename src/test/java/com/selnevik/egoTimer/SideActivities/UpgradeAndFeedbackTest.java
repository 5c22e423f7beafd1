package com.selnevik.egoTimer.SideActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Feedback;
import com.selnevik.egoTimer.Feelings;
import com.selnevik.egoTimer.Freemium;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.stubs.CloudServer;
import com.selnevik.egoTimerLight.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The upgrade screen and its store, the promo code, the feedback to the server and the feelings prompt. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeAndFeedbackTest {

    /**
     * Each test starts without the database helper that an earlier test left in AppHost.
     */
    @org.junit.Before
    public void setUp() {
        AppHost.forgetDatabaseHelper();
    }

    @After
    public void tearDown() {
        // Owned purchases set with setOwnedForTest would otherwise carry into the next test and
        // unlock it.
        BillingClient.clearForTest();
    }

    /**
     * Paid means either the database's goals purchase or the prefs flag. Either one alone is
     * enough, so both must be false for an unpaid result.
     */
    private boolean paid() {
        EgoTimerDatabase db = new EgoTimerDatabase(RuntimeEnvironment.getApplication());
        db.open();
        return db.hasPurchasedGoals() || new AppPrefs(RuntimeEnvironment.getApplication()).isPurchased();
    }

    @Test
    public void freemiumShowsItsFeaturesAndAPurchaseStaysUnpaid() {
        Freemium screen = Screens.open(Freemium.class);
        assertEquals(10, ((LinearLayout) screen.findViewById(R.id.llContainer)).getChildCount());
        TextView buy = screen.findViewById(R.id.btnBuy);
        assertEquals(screen.getString(R.string.Upgrade), buy.getText().toString());

        // The store holds no purchase here, so tapping Upgrade must leave the app unpaid and the
        // screen open.
        Screens.tap(buy);
        assertFalse(paid());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPurchaseTheStoreHoldsUnlocksAndShowsThePrice() {
        // The store already owns the purchase before the screen opens. The screen unlocks on its
        // own, shows the toast and finishes without a tap.
        BillingClient.setOwnedForTest("1", "inapp");
        Freemium screen = Screens.open(Freemium.class);
        assertTrue(paid());
        assertEquals(screen.getString(R.string.PremiumEnabled), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // The button carries a monthly price, so its text ends with " / " and the month string.
        assertTrue(((TextView) screen.findViewById(R.id.btnBuy)).getText().toString()
                .endsWith(" / " + screen.getString(R.string.month)));
    }

    @Test
    public void aPromoCodeIsRefused() {
        UnlockFullVersion screen = Screens.open(UnlockFullVersion.class);
        ((EditText) screen.findViewById(R.id.edLicenseKey)).setText("FREE-2016");
        Screens.tap(screen.findViewById(R.id.btnOKPromoCode));
        assertEquals("The promotion has ended.", ShadowToast.getTextOfLatestToast());
        assertFalse(new AppPrefs(screen).isPremium());
    }

    @Test
    public void feedbackIsStoredByTheServer() {
        AppPrefs.setServerAddress(RuntimeEnvironment.getApplication(), CloudServer.start());
        Feedback screen = Screens.open(Feedback.class);
        ((EditText) screen.findViewById(R.id.edEmail)).setText("user@example.org");
        ((EditText) screen.findViewById(R.id.edFeedback)).setText("Please add weekly goals");
        Screens.tap(screen.findViewById(R.id.txtSend));

        assertEquals(screen.getString(R.string.ThankYouForFeedback), ShadowToast.getTextOfLatestToast());
        // The server may hold earlier feedback, so only the last entry is this send.
        Map<String, String> sent = CloudServer.feedback().get(CloudServer.feedback().size() - 1);
        assertEquals("Please add weekly goals", sent.get("Feedback"));
        assertEquals("user@example.org", sent.get("Email"));
    }

    @Test
    public void lovingTheAppOpensTheStoreListing() {
        Feelings screen = Screens.open(Feelings.class);
        Screens.tap(screen.findViewById(R.id.llLove));
        Intent store = Screens.started(screen);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The data string is the failure message, so a wrong listing shows what was opened.
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id="));
        assertTrue(new AppPrefs(screen).isRateAppPressed());
        assertTrue(screen.isFinishing());
    }
}
