/*
 * Robolectric tests that start the app as the launcher does and check where the start leads. Each
 * test gets fresh stubs and a new AppHost, which runs intents and records what happened. It
 * records the screens opened in host.screens, the intent the app left with in leftWith, and
 * whether permissions are granted. Checks read the "data" SQLite database directly or go through
 * AppPrefs. The later-start tests run the launcher once first, so the first-run path is already
 * behind them.
 */
package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract.Calendars;
import android.widget.EditText;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start through preMain, as the launcher starts it, on a new install and on later starts. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    AppHost host;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
    }

    /**
     * ACTION_MAIN with the launcher category and an explicit preMain class, the intent a home
     * screen sends.
     */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app(), preMain.class);
    }

    /**
     * Opens the app's "data" database file read-only, apart from the app's own connection. Returns
     * the titles of the given category type sorted by title, or an empty list when none match.
     */
    private List<String> categories(String type) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app().getDatabasePath("data").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> titles = new ArrayList<>();
        try (Cursor c = db.query("categories", new String[]{"title"}, "type=?", new String[]{type}, null, null,
                "title")) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        db.close();
        return titles;
    }

    @Test
    public void newInstallWithPermissionsGetsFirstRunDefaultsAndOpensTheCalendar() {
        host.run(launcher());

        // A first run with permissions must end on the calendar and seed three task categories and
        // one goal category titled by the myProjects string.
        assertTrue(firstScreenAfterTheStart() instanceof _Calendar);
        assertEquals(Arrays.asList("Business", "Family", "Health"), categories("taskCategory"));
        assertEquals(Arrays.asList(host.app().getString(R.string.myProjects)), categories("goalCategory"));
    }

    /**
     * Returns the first screen in host.screens that is not preMain, in start order, or null when
     * only preMain ran.
     */
    private Activity firstScreenAfterTheStart() {
        for (Activity screen : host.screens) {
            if (!(screen instanceof preMain)) {
                return screen;
            }
        }
        return null;
    }

    @Test
    public void onADeviceWithSeveralAccountsTheBestCalendarKeepsItsOwnAccount() {
        for (String name : new String[]{"ann@gmail.com", "bob@gmail.com"}) {
            shadowOf(AccountManager.get(host.app())).addAccount(new Account(name, "com.google"));
        }
        String[] ids = new String[2];
        // Two calendars: ann's with contributor access and bob's with owner access; the ids come
        // from the inserted rows' uris. The start must pick bob's owner calendar and store bob as
        // the default account along with it.
        for (int i = 0; i < 2; i++) {
            ContentValues v = new ContentValues();
            v.put(Calendars.ACCOUNT_NAME, i == 0 ? "ann@gmail.com" : "bob@gmail.com");
            v.put(Calendars.ACCOUNT_TYPE, "com.google");
            v.put(Calendars.CALENDAR_ACCESS_LEVEL, i == 0 ? Calendars.CAL_ACCESS_CONTRIBUTOR : Calendars.CAL_ACCESS_OWNER);
            ids[i] = host.app().getContentResolver().insert(Calendars.CONTENT_URI, v).getLastPathSegment();
        }
        host.run(launcher());

        AppPrefs prefs = new AppPrefs(host.app());
        assertEquals(ids[1], prefs.getDefaultCalendarId());
        assertEquals("bob@gmail.com", prefs.getDefaultGoogleAccount());
    }

    @Test
    public void newInstallWithPermissionsDeniedLeavesTheApp() {
        // With permissions refused, the app must leave to the home screen without opening anything
        // besides preMain.
        host.grantPermissions = false;
        host.run(launcher());

        assertNotNull(host.leftWith);
        assertTrue(host.leftWith.hasCategory(Intent.CATEGORY_HOME));
        for (Activity screen : host.screens) {
            assertTrue(screen instanceof preMain);
        }
    }

    @Test
    public void laterStartsOpenTheScreenSetInStartAppWith() {
        host.run(launcher());
        AppPrefs prefs = new AppPrefs(host.app());
        // a start that is not the first: the focus screen counts the starts
        prefs.incrementNumberOfStarts();

        prefs.setStartAppWith(AppPrefs.tasksSyncName);
        // Cleared before each run, so firstScreenAfterTheStart sees only that run's screens.
        host.screens.clear();
        host.run(launcher());
        assertTrue(firstScreenAfterTheStart() instanceof ToDoList);

        prefs.setStartAppWith(AppPrefs.focusSyncName);
        host.screens.clear();
        host.run(launcher());
        assertTrue(firstScreenAfterTheStart() instanceof TimeManagerActivity1);
    }

    @Test
    public void thePasswordGateOpensTheAppOnlyForTheRightPassword() {
        host.run(launcher());
        new AppPrefs(host.app()).setAppPassword("secret");

        // start, unlike run, returns the preMain screen, so it can be checked after the password
        // is taken.
        Activity start = host.start(launcher());
        host.settle();
        enterPassword("wrong");
        assertEquals(host.app().getString(R.string.WrongPassword), ShadowToast.getTextOfLatestToast());
        // A wrong password shows the toast and starts nothing.
        assertNull(host.nextStarted());

        enterPassword("secret");
        Intent next = host.nextStarted();
        assertNotNull(next);
        assertTrue(start.isFinishing());
    }

    /**
     * The gate's dialog must be showing. The password goes into its text field, OK is tapped, and
     * queued work is then settled.
     */
    private void enterPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editextEnterCategory)).setText(password);
        AppHost.tap(dialog.findViewById(R.id.btnOK));
        host.settle();
    }
}
