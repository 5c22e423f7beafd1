package com.selnevik.egoTimer.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.stubs.CloudServer;
import com.selnevik.egoTimer.stubs.GoogleSignInStub;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The account jobs from the app's start: sign-up, log-in, a new password, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobQueue.class)
public class AccountJobsTest {

    @Test
    public void signUpMakesTheAccountOnceAndSignsIn() {
        CloudHost host = new CloudHost();
        Activity start = host.startApp();

        host.signUp(start, "ann@example.org", "secret1");
        assertEquals(host.app().getString(R.string.AccountCreationSuccessful), CloudHost.toast());
        assertTrue(CloudServer.users().containsKey("ann@example.org"));
        AppPrefs prefs = new AppPrefs(host.app());
        assertEquals("ann@example.org", prefs.getLoginEmail());
        assertTrue(prefs.isAutoSyncCloud());
        // One device account of the app's type is made by the sign-up.
        assertEquals(1, AccountManager.get(host.app()).getAccountsByType("com.selnevik.egoTimer.account").length);

        // A second sign-up with the same email is refused, and the server still has one user.
        host.signUp(start, "ann@example.org", "other22");
        assertEquals(host.app().getString(R.string.AccountAlreadyExists), CloudHost.toast());
        assertEquals(1, CloudServer.users().size());
    }

    @Test
    public void logInWithThePasswordOnly() {
        CloudHost host = new CloudHost();
        Activity start = host.startApp();
        host.signUp(start, "bob@example.org", "secret2");
        AppPrefs prefs = new AppPrefs(host.app());
        // Auto sync is switched off so the log-ins show their effect: a failed one leaves it off,
        // a good one turns it on.
        prefs.setAutoSyncCloud(false);

        host.logIn(start, "bob@example.org", "wrong!!");
        assertEquals(host.app().getString(R.string.WrongEmailOrPassword), CloudHost.toast());
        assertFalse(new AppPrefs(host.app()).isAutoSyncCloud());

        host.logIn(start, "bob@example.org", "secret2");
        assertEquals(host.app().getString(R.string.LoginSuccessful), CloudHost.toast());
        assertTrue(new AppPrefs(host.app()).isAutoSyncCloud());
        assertEquals("bob@example.org", new AppPrefs(host.app()).getLoginEmail());
    }

    @Test
    public void forgottenPasswordIsMailed() {
        CloudHost host = new CloudHost();
        Activity start = host.startApp();
        host.signUp(start, "cid@example.org", "secret3");

        Activity login = host.tap(host.openLoginChooser(start), R.id.btnLogin);
        CloudHost.type(login, R.id.editTextEmail, "cid@example.org");
        host.tap(login, R.id.btnForgotPassword);
        host.confirm();
        assertEquals(host.app().getString(R.string.ResetPasswordCheckEmail), CloudHost.toast());
        assertEquals("password reset to cid@example.org", CloudServer.mails().get(0));
    }

    @Test
    public void googleSignInOpensTheAccountWithItsIdToken() {
        CloudHost host = new CloudHost();
        Activity start = host.startApp();
        // A Google account on the device for the sign-in screen to offer.
        shadowOf(AccountManager.get(host.app())).addAccount(new Account("dee@gmail.com", "com.google"));

        Activity chooser = host.openLoginChooser(start);
        CloudHost.tap(chooser.findViewById(R.id.btnSignInWithGoogle));
        host.settle();
        // The sign-in screen was started for a result. The stub runs with that intent, and its
        // result goes back to the chooser as the system would hand it over.
        ShadowActivity.IntentForResult signIn = shadowOf(chooser).getNextStartedActivityForResult();
        Activity google = Robolectric.buildActivity(GoogleSignInStub.class, signIn.intent).setup().get();
        shadowOf(chooser).callOnActivityResult(signIn.requestCode, shadowOf(google).getResultCode(), shadowOf(google).getResultIntent());
        host.settle();

        assertEquals(host.app().getString(R.string.LoginSuccessful), CloudHost.toast());
        // The server made an account for the Google email without any password sign-up.
        assertTrue(CloudServer.users().containsKey("dee@gmail.com"));
        assertEquals("dee@gmail.com", new AppPrefs(host.app()).getLoginEmail());
        // The chooser closes after a successful sign-in.
        assertTrue(chooser.isFinishing());
    }
}
