package com.selnevik.egoTimer.Sync;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.selnevik.egoTimer.Cloud.CloudHost;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.WearSync;
import com.selnevik.egoTimer.stubs.GoogleServer;
import com.selnevik.egoTimer.stubs.WearableStandIn;

import java.util.function.BooleanSupplier;

/**
 * The host of the Google jobs: the device's Google account with the OAuth tokens its account
 * service hands out, Google's REST services as the stand-in on this machine (a fresh store per
 * test), and the watch's data layer stand-in.
 */
public class GoogleHost extends CloudHost {

    public static final String EMAIL = "me@gmail.com";
    /**
     * Each entry is a token type the app may ask the account manager for, and all of them get the
     * same token.
     */
    static final String[] SCOPES = {"oauth2:https://www.googleapis.com/auth/calendar", "Manage your tasks",
            "oauth2:https://www.googleapis.com/auth/drive"};

    public GoogleHost() {
        // Stopping first drops the previous test's store, so each host starts empty.
        GoogleServer.stop();
        AppPrefs.setGoogleApiAddress(app(), GoogleServer.start());
        WearSync.wearableApi = WearableStandIn.API;
        WearSync.dataApi = WearableStandIn.DATA_API;
        AccountManager.get(app()).addAccountExplicitly(new Account(EMAIL, "com.google"), null, null);
        issueTokens();
        // This is the same token string the account manager hands out, so requests that carry it
        // are accepted.
        GoogleServer.addAccount(EMAIL, "token-" + EMAIL);
    }

    /** The account's tokens, as the account service issues them again after the app dropped one. */
    public void issueTokens() {
        for (String scope : SCOPES) {
            AccountManager.get(app()).setAuthToken(new Account(EMAIL, "com.google"), scope, "token-" + EMAIL);
        }
    }

    /** Runs the app's UI thread, background threads and queued jobs until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) {
        // After 30000 ms (30 s), a job that never finishes becomes a failure that names what was
        // awaited.
        long until = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("waited in vain for " + what);
            }
            // Tokens are set again on every round, because the app may have dropped one after a
            // failed call.
            issueTokens();
            runJobs();
            try {
                // The sleep gives background threads time to run between rounds.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }
}
