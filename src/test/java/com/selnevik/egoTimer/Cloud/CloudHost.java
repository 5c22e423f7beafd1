package com.selnevik.egoTimer.Cloud;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.provider.CalendarContract;
import android.widget.EditText;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.preMain;
import com.selnevik.egoTimer.stubs.CloudServer;
import com.selnevik.egoTimer.stubs.DeviceProviders;
import com.selnevik.egoTimerLight.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host of the cloud jobs: the app's server stand-in on this machine (a fresh store per test),
 * the device's job queue (ShadowJobQueue), new installs of the app in the same run, and the user's
 * steps on the login screens.
 */
public class CloudHost extends AppHost {

    public final String server;

    public CloudHost() {
        AppHost.startStubs();
        // Any server left by an earlier test is stopped first, so each test starts on an empty
        // store.
        CloudServer.stop();
        server = CloudServer.start();
        // Points the app at this test's server.
        AppPrefs.setServerAddress(app(), server);
        ShadowJobQueue.clear();
        // The adapter lives in a static field that outlasts a test in the same run. Clearing it
        // makes the service build a new one for this app.
        forgetSyncAdapter();
    }

    /** A new process of the app: the sync service makes its one adapter again, for this app. */
    private static void forgetSyncAdapter() {
        try {
            Field adapter = SyncAdapterServiceDummy.class.getDeclaredField("syncAdapter");
            adapter.setAccessible(true);
            // The field is static, so no instance is given.
            adapter.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As AppHost.settle, until nothing has moved for a while: a background task just handed to a new
     * pool thread is counted neither active nor queued until that thread starts it.
     */
    @Override
    public void settle() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 20 seconds without failing, even if things are still moving.
        long until = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Needs two quiet rounds in a row; a single quiet round can fall between a hand-off and
        // the thread starting.
        while (quiet < 2 && System.currentTimeMillis() < until) {
            super.settle();
            // The completed count is taken before the pause; a change during it means a task ran.
            long done = pool.getCompletedTaskCount();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            boolean still = pool.getActiveCount() == 0 && pool.getCompletedTaskCount() == done
                    && shadowOf(android.os.Looper.getMainLooper()).isIdle();
            quiet = still ? quiet + 1 : 0;
        }
    }

    /** Launches the app as the home screen does. */
    public Activity startApp() {
        return run(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), preMain.class));
    }

    /** The app's own way to the login screens (AppController.openLoginChooser). */
    public Activity openLoginChooser(Activity from) {
        new AppController(from).openLoginChooser(from, false);
        return follow(from);
    }

    /** Taps the view and follows the app to the screen it rests on. */
    public Activity tap(Activity screen, int id) {
        tap(screen.findViewById(id));
        return follow(screen);
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Taps OK of the confirmation dialog on top. */
    public void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The dialog on top must have an OK button; with no dialog shown this fails on null.
        tap(d.findViewById(R.id.btnOK));
        settle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the background jobs the app queued, and those they queue, with the UI thread between. */
    public void runJobs() {
        settle();
        // Jobs queued by the jobs just run are taken in the next pass. The loop ends only on a
        // pass that runs none.
        while (ShadowJobQueue.runAll() > 0) {
            settle();
        }
    }

    public Activity signUp(Activity from, String email, String password) {
        Activity form = tap(openLoginChooser(from), R.id.btnSignUp);
        type(form, R.id.editTextEmail, email);
        type(form, R.id.editTextPassword, password);
        type(form, R.id.editTextPassword2, password);
        return tap(form, R.id.btnSubmit);
    }

    public Activity logIn(Activity from, String email, String password) {
        Activity form = tap(openLoginChooser(from), R.id.btnLogin);
        type(form, R.id.editTextEmail, email);
        type(form, R.id.editTextPassword, password);
        return tap(form, R.id.btnSubmit);
    }

    /**
     * Closes the app's static database helper and clears it, so the next use opens a new database
     * rather than the deleted one.
     */
    private static void closeDatabase() {
        try {
            Field helper = EgoTimerDatabase.class.getDeclaredField("dbHelper");
            helper.setAccessible(true);
            Object open = helper.get(null);
            if (open != null) {
                ((android.database.sqlite.SQLiteOpenHelper) open).close();
                helper.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app on a new device: no database, settings, accounts or device calendar, the same
     * server.
     */
    public void newInstall() {
        // the old install's process ends, and its screens with it (they would still hear its broadcasts)
        settle();
        android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Each screen still alive goes through pause, stop and destroy in the order the system
        // uses.
        for (Activity screen : screens) {
            if (!screen.isDestroyed()) {
                system.callActivityOnPause(screen);
                system.callActivityOnStop(screen);
                system.callActivityOnDestroy(screen);
            }
        }
        screens.clear();
        // Must come before the deletes, so no open connection points at the removed files.
        closeDatabase();
        for (String db : app().databaseList()) {
            app().deleteDatabase(db);
        }
        File prefs = new File(app().getDataDir(), "shared_prefs");
        String[] names = prefs.list();
        if (names != null) {
            for (String n : names) {
                // Each settings file is cleared by its name, the file name without ".xml"; commit
                // writes at once, so the next read sees it empty.
                app().getSharedPreferences(n.replace(".xml", ""), 0).edit().clear().commit();
            }
        }
        // Cleared as well in case its file was never written.
        app().getSharedPreferences("MyPrefs", 0).edit().clear().commit();
        AccountManager am = AccountManager.get(app());
        for (Account a : am.getAccountsByType("com.selnevik.egoTimer.account")) {
            am.removeAccountExplicitly(a);
        }
        // Registered anew, so the new device starts without the old calendar.
        DeviceProviders.register();
        ShadowJobQueue.clear();
        // Services started by the old install must not count as started by the new one.
        shadowOf(app()).clearStartedServices();
        // The settings were just cleared, so the server address is set again.
        AppPrefs.setServerAddress(app(), server);
    }

    /**
     * Plays the system's sync manager for the app's account and the calendar authority, which the
     * app set to sync: binds the sync adapter service and runs one sync to its end.
     */
    public void runCalendarSync(String email) throws Exception {
        Account account = new Account(email, "com.selnevik.egoTimer.account");
        // Zero means not syncable and a negative value means unknown; both mean the app never set
        // it.
        if (ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY) <= 0) {
            throw new IllegalStateException("the app did not make " + email + " syncable");
        }
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncAdapterServiceDummy.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter")));
        final CountDownLatch done = new CountDownLatch(1);
        // The uid is reset right after the call, so only this start is seen as coming from the
        // system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the adapter only takes a sync from the system
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done.countDown();
            }
        }, CalendarContract.AUTHORITY, account, new Bundle());
        ShadowBinder.reset();
        // The sync may end on another thread, so the latch waits for its finish call, for up to 60
        // seconds.
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the sync did not end");
        }
        // Runs the work the sync posted to the UI thread.
        settle();
    }
}
