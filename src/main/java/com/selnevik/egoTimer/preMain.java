/*
 * Acts as the launcher screen: on every resume it opens the database, builds the preference,
 * device and controller helpers, and then decides where to send the user. Quit, widget and
 * add-task intent extras are handled first, then the calendar permission is checked. Without that
 * permission routing stops, and the permission callbacks restart the activity. With it, runStartup
 * runs off the UI thread through an AsyncTask, applying once-only upgrades, first-launch defaults
 * and calendar account selection, each guarded by a flag in AppPrefs or SharedPreferences. When it
 * finishes, the UI thread asks for the app password if one is set, then opens the widget target or
 * the start screen chosen by launch count and preference.
 */
package com.selnevik.egoTimer;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cal.RecurringEventExpander;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.PasswordDialog;
import com.selnevik.egoTimer.billing.PurchaseManager;
import com.selnevik.egoTimer.billing.PurchaseModel;
import com.selnevik.egoTimerLight.R;

import java.util.Locale;

/**
 * Helper fields are replaced by initAndRoute on every resume; methods that run before that point
 * build their own copies.
 */
public class preMain extends Activity {

    /**
     * Counts how many times runStartup has run in this instance; it lives only in memory and
     * starts at zero for each new activity object.
     */
    int resumeCount = 0;

    /**
     * Opened anew in initAndRoute on each resume and shared by the startup, upgrade and
     * default-setting steps.
     */
    EgoTimerDatabase database;

    AppController appManager;

    AppPrefs appSettings;

    DeviceUtils deviceInfo;

    /**
     * Stored number of starts, read at the top of runStartup; zero marks the first launch and
     * selects first-run defaults, the first calendar sync and the first screen. It stays zero
     * until runStartup has read it.
     */
    int launchCount = 0;


    private boolean handleQuitIntent() {
        // The denial callback in requestStoragePermission adds this extra before restarting, so
        // the restarted activity goes to the home screen instead of asking again.
        if (getIntent().hasExtra("quittohomescreen")) {
            appManager = new AppController(this);
            appSettings = new AppPrefs(this);
            appManager.goToHomeScreen();
            // Removing the extra keeps a later resume with the same intent from quitting again;
            // returning true tells initAndRoute to stop routing.
            getIntent().removeExtra("quittohomescreen");
            return true;
        }
        return false;
    }


    private boolean isFromWidget() {
        if (getIntent().hasExtra("fromWidget")) {
            String fromWidget = getIntent().getStringExtra("fromWidget");
            // An extra that is present but null or empty counts as not coming from a widget.
            if (fromWidget != null && fromWidget.length() > 0) return true;
        }
        return false;
    }


    private boolean startAddTaskIfRequested() {
        if (getIntent().hasExtra("ACTION_ADD_TASK")) {
            // Opens the task list with the add-task flag set and finishes, so this activity does
            // not stay on the back stack.
            Intent i = new Intent(this, ToDoList.class);
            Bundle b = new Bundle();
            b.putString("ACTION_ADD_TASK", "true");
            i.putExtras(b);
            startActivity(i);
            finish();
            return true;
        }
        return false;
    }


    private void initSharedPrefsIfNeeded() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The default here is true, so saveInitPrefs runs only when the flag was explicitly stored
        // as false.
        if (!prefs.getBoolean("initSharedPrefs", true)) {
            saveInitPrefs();
        }
    }


    public void saveInitPrefs() {
        SharedPreferences settings = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("initSharedPrefs", true);
        DeviceUtils info = new DeviceUtils(this);
        // The 12-hour clock preference follows DeviceUtils.isUsCountry.
        boolean isAMPM = info.isUsCountry();
        editor.putBoolean("isAMPM", isAMPM);
        // commit writes synchronously, so the values are stored before the method returns.
        editor.commit();
    }


    public boolean isConvertedFromLight() {
        SharedPreferences prefs = getSharedPreferences("MyPrefs", 0);
        boolean converted = prefs.getBoolean("DATABASE_CONVERTED_FROM_LIGHT_VERSION", false);
        return converted;
    }


    private void initLightVersionFlags() {
        String isLight = getString(R.string.is_light);
        // Continues only when the is_light string equals "false" in any letter case, and only
        // once, because setConvertedFlag(true) at the end makes later calls return early.
        if (!isLight.equalsIgnoreCase("false")) return;
        if (isConvertedFromLight()) return;

        // Builds its own helpers because initAndRoute calls this before it creates the fields, and
        // syncCalendarsIfAllowed reads them; initAndRoute replaces them right afterwards.
        appSettings = new AppPrefs(this);
        deviceInfo = new DeviceUtils(this);
        appManager = new AppController(this);

        syncCalendarsIfAllowed();
        setConvertedFlag(true);
    }


    public void setConvertedFlag(boolean confirm) {
        SharedPreferences settings = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DATABASE_CONVERTED_FROM_LIGHT_VERSION", confirm);
        editor.commit();
    }


    public void openNextScreen() {
        CommonUtils.logDebug("NEXT");

        // start from what activity
        // if no isotimer account start to account activity
        Intent i;
        // The first launch always lands on the calendar, with a login extra when the device has
        // neither a Google account nor an EgoTimer account.
        if (launchCount == 0) {
            i = new Intent(this, _Calendar.class);

            CommonUtils.logDebug("Info.deviceHasGoogleAccount(this) " + DeviceUtils.hasGoogleAccount(this));
            CommonUtils.logDebug("Info.deviceHasIsoTimerAccount(this) " + DeviceUtils.hasGoogleAccount(this));

            if (!DeviceUtils.hasGoogleAccount(this) && !DeviceUtils.hasEgoTimerAccount(this)) {
                i.putExtra("EXTRA_START_ISOTIMER_LOGIN", "true");
            }
        } else {
            // Later launches follow the stored start preference, and any value matching none of
            // the three names opens the task list. getStartAppWith must return a non-null value,
            // since equals is called on it.
            String startWith = appSettings.getStartAppWith();

            if (startWith.equals(AppPrefs.calendarSyncName)) {
                i = new Intent(this, _Calendar.class);
            } else if (startWith.equals(AppPrefs.tasksSyncName)) {
                i = new Intent(this, ToDoList.class);
            } else if (startWith.equals(AppPrefs.focusSyncName)) {
                i = new Intent(this, TimeManagerActivity1.class);
            } else {
                i = new Intent(this, ToDoList.class);
            }
        }

        startActivity(i);
        // Finishing here keeps this launcher out of the back stack, so Back from the next screen
        // does not return to it.
        finish();
    }


    public boolean ensurePermission() {
        // Request the permission first, before loading anything
        if (!PermissionHelper.hasCalendarPermissions(this)) {
            // A user who declined before first sees an explanation dialog whose confirm button
            // makes the same request; otherwise the system request is made directly. Either way
            // false stops initAndRoute until a permission callback restarts the activity.
            if (appSettings.isCalendarPermissionDeclined()) {
                showPermissionDialog();
            } else {
                requestStoragePermission();
            }
            return false;
        }
        return true;
    }


    private void runStartupDatabaseTasks() {
        // The whole pass is gated by one flag that is set only at the very end, so an exception
        // part-way through leaves it unset and the pass runs again on a later launch; the inner
        // flags then let finished steps be skipped.
        if (appSettings.isUpgradeFromOldVersions1Complete()) return;

        if (!appSettings.isUpgradeFromOldVersions2Complete()) {
            // An install with more than one recorded start gets a calendar sync and the intro
            // again; the marker is set whatever the count, so this happens at most once.
            if (launchCount > 1) {
                syncCalendarsIfAllowed();
                appSettings.setShowIntro(true);
            }
            appSettings.setUpgradeFromOldVersions2Complete(true);
        }

        database.addAccountNameColumn("ass_contacts");
        database.addAccountNameColumn("ass_notes");

        database.upgradeTaskTable();
        database.upgradeGoalTable();
        database.upgradeNoteTable();
        database.upgradeContactTable();
        database.upgradeCategoryTable();

        database.upgradeExpenseTable();

        database.upgradeAppointmentTable();

        if (!appSettings.isTableAppointmentsUpgraded()) {
            // The repeating appointments are reloaded and the upgrade marked only when the column
            // call reports that the table exists; otherwise the step is tried again on the next
            // run of this pass.
            boolean tableExists = database.addRepeatsEnddateColumn();
            if (tableExists) {
                runGoogleSyncLoading();
                appSettings.markTableAppointmentsUpgraded();
            }
        }

        if (!appSettings.isTableAppointmentsUpgradedII()) {
            boolean tableExists = database.upgradePurchaseTable();
            if (tableExists) appSettings.markTableAppointmentsUpgradedII();
        }

        // These column checks ignore the flags above and add each column only when it is missing.
        if (!database.columnExists("appointments", "repeats_enddate")) {
            database.addRepeatsEnddateColumn();
        }
        if (!database.columnExists("repeating_appointments", "color_fg")) {
            database.addColorFgColumn();
        }

        if (!database.columnExists("appointments", "EXDATE")) {
            database.addExdateColumn();
        }

        database.upgradeReminderTable();
        database.upgradeRepeatingTable();
        database.upgradeSettingsTable();

        // Reminder request codes are renumbered only when the database reports that they need
        // resetting.
        if (database.needsReminderIdReset()) {
            scheduleReminders();
        }

        String language = "";
        try {
            // getISO3Language can throw MissingResourceException; the fallback "eng" matches none
            // of the four codes below, so localization is skipped. A Spanish locale yields "spa"
            // and takes the branch.
            language = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            e.printStackTrace();
            language = "eng";
        }
        if (language.equals("por") || language.equals("rus") || language.equals("spa") || language.equals("fra")) {
            // Default entries are localized and a sync started only the first time; the completion
            // flag is written again even when already set.
            if (!appSettings.isSwitchFromVersionComplete()) {
                database.localizeDefaultEntries();
                appManager.startDataSyncIfNotRunning();
            }
            appSettings.setSwitchFromVersionComplete(true);
        }

        database.createDefaults();
        database.upgradePackageTable();
        database.upgradeSyncTable();
        database.updateSchema();
        database.upgradeHistoryTable();

        if (!appSettings.isDbListsSortingUpgraded()) {
            database.initSortOrder();
            appSettings.markDbListsSortingUpgraded();
        }

        if (!appSettings.isStartupTimeSet()) {
            // Records the first startup time once, formatted as yyyy-MM-dd HH:mm:ss.
            appSettings.setStartupTime(CommonUtils.getCurrentDateString("yyyy-MM-dd HH:mm:ss", true));
            appSettings.markStartupTimeSet();
        }

        // The purchase entries are marked done only when addPurchaseEntries reports success.
        if (!appSettings.isAddPurchaseDone() && appManager.addPurchaseEntries()) {
            appSettings.markAddPurchaseDone();
        }

        database.upgradeTimerTable();

        applyScreenSizeSettings();

        // Migrates the task sort preference: both drag modes clear the sort key and keep their
        // mode, "sort_priority" becomes a sort by "Category", and any other value is left as it
        // is. The stored value must be non-null.
        String sort = appSettings.getSortDragDropModeTasks();

        if (sort.equals("sort_longclick")) {
            appSettings.setSortTasksBy("");
            appSettings.setSortDragDropModeTasks("sort_longclick");
        } else if (sort.equals("sort_handle")) {
            appSettings.setSortTasksBy("");
            appSettings.setSortDragDropModeTasks("sort_handle");
        } else if (sort.equals("sort_priority")) {
            appSettings.setSortTasksBy("Category");
        }


        if (!appSettings.isDefaultSortSet() && appSettings.hasSortPreference()) {
            appSettings.setDefaultSortPreference();
        }

        if (!appSettings.isSwitchAppNameIsotimerFolders()) {
            if (appManager.migrateFolders()) appSettings.markSwitchAppNameIsotimerFolders();
        }

        // After more than six starts the promo flag is set only when CommonUtils.isRandomPick(25)
        // returns true.
        if (launchCount > 6 && !appSettings.isPromoShown()) {
            boolean isTime = CommonUtils.isRandomPick(25);
            if (isTime) {
                appSettings.setPromoShown(true);
            }
        }

        appManager.runPostUpgradeTasks();

        // Indexes are created after all the table and column upgrades above.
        database.createIndexes();

        appSettings.setUpgradeFromOldVersions1Complete(true);
    }


    private void checkPurchase() {
        // Only when the controller reports that a check is needed; a purchase of item "1" is then
        // recorded when the package named here is installed and signed like this app.
        if (appManager.isPurchaseCheckNeeded()) {
            if (appManager.isPackageInstalled("com.selnevik.egoTimerPlus")
                    && getPackageManager().checkSignatures(getPackageName(), "com.selnevik.egoTimerPlus") == PackageManager.SIGNATURE_MATCH) {
                PurchaseManager.updatePurchase(this, "1", PurchaseModel.PurchaseState.PURCHASED);
            }

        }
    }


    private void runSecondaryStartup() {
        // Creates the extra tables once; the flag is marked only after createExtraTables has
        // returned.
        if (appSettings.isTablesCreated()) return;
        database.createExtraTables();
        appSettings.markTablesCreated(true);
    }


    private void applyScreenSizeSettings() {

        DeviceUtils.ScreenSize screenSize = DeviceUtils.getScreenSizeCategory(this);
        boolean isTablet = false;
        boolean isSmallPhone = false;
        boolean isSevenInch = false;

        // TenInch sets only the tablet flag, SevenInch sets both the tablet and seven-inch flags,
        // SmallPhone sets only the small-phone flag, and any other size leaves all three false.
        if (screenSize == DeviceUtils.ScreenSize.TenInch || screenSize == DeviceUtils.ScreenSize.SevenInch) {
            isTablet = true;
            if (screenSize == DeviceUtils.ScreenSize.SevenInch) {
                isSevenInch = true;
            }
        } else if (screenSize == DeviceUtils.ScreenSize.SmallPhone) {
            isSmallPhone = true;
        }

        // All three flags are written every time, so values stored earlier for another screen size
        // are overwritten.
        appSettings.setTablet(isTablet);
        appSettings.setSmallPhone(isSmallPhone);
        appSettings.setSevenInchTablet(isSevenInch);
    }


    private void applyDefaultSettings() {
        // Everything here applies only on the first launch, when the stored number of starts is
        // zero.
        if (launchCount == 0) {
            Settings.currentTheme = appSettings.getTheme();

            String startWeekWith = deviceInfo.getDefaultWeekStart();
            // The week start comes from the device helper and is stored in the database config
            // table rather than in AppPrefs.
            database.updateConfigValue("startWeekWith", startWeekWith);

            boolean isAmPm = deviceInfo.isUsCountry();

            appSettings.setAmPm(isAmPm);

            // Category names come from string resources, so their text depends on the device
            // language at first launch.
            database.insertCategory(getString(R.string.myProjects), "goalCategory");
            addDefaultCategories();


            appSettings.setShowGoals(false);
            appSettings.setShowHeaders(false);
            appSettings.setDefaultCategory();

            appSettings.setDefaultSort();

            appSettings.markSwitchAppNameIsotimerFolders();

            if (DeviceUtils.isTablet()) {
                appSettings.setGoogleSyncOn(true);
            }

            appSettings.setShowTodayHint(false);
            appSettings.setPromoShown(true);


            if (DeviceUtils.isPhone(this)) {
                appSettings.setOrientation("Portrait");
            } else {
                appSettings.setOrientation("Auto");
            }

            appManager.createDefaultEntries();

            appSettings.setCleanupMode(AppPrefs.CleanupMode.GoThrough);

            if (DeviceUtils.isTablet(this)) {
                appSettings.setUseCompactLayout(false);
                appSettings.setShowCalendarViewWeekHoriz(true);
                appSettings.setDisplayFocusPage(true);
            }

            if (DeviceUtils.isSdkAtLeast21()) {
                appSettings.setReminderMode(AppPrefs.ReminderMode.Notification);
            }

            // Material pickers need SDK 21 or later and a device that is not a phone; every other
            // case, phones on new SDKs included, gets the digit pickers.
            if (DeviceUtils.isSdkAtLeast21() && !DeviceUtils.isPhone(this)) {
                appSettings.setTimePickerType(AppPrefs.TimePickerType.Material);
                appSettings.setDatePickerType(AppPrefs.DatePickerType.Material);
            } else {
                appSettings.setTimePickerType(AppPrefs.TimePickerType.Digits);
                appSettings.setDatePickerType(AppPrefs.DatePickerType.Digits);
            }

            appSettings.setShowBadge(false);
            appSettings.setShowDivider(false);
            appSettings.setIntroShown(true);
        }
    }


    private void addDefaultCategories() {
        addCategory(getString(R.string.Health));
        addCategory(getString(R.string.Family));
        addCategory(getString(R.string.Business));
    }


    private void addCategory(String category) {
        // Task categories go to "taskCategory", while the goal category in applyDefaultSettings
        // goes to "goalCategory".
        String table = "taskCategory";
        database.insertCategory(category, table);
    }


    private void ensureDefaults() {
        // Text sizes are applied only when the stored tablet flag is false; that flag is written
        // by applyScreenSizeSettings.
        if (!appSettings.isTablet()) {
            appManager.applyTextSizes();
        }
    }


    /**
     * Runs when the user resumes the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Routing runs on every resume, including the restart after a permission answer, so the
        // database and helpers are rebuilt each time.
        initAndRoute();
    }


    /**
     * Sets up the helpers, handles the intent extras and the permission check, then starts loading.
     */
    public void initAndRoute() {
        // Touch slop for the feedback listener is 15 dp converted to pixels for this display.
        TouchFeedbackListener.defaultSlop = CommonUtils.dpToPx(this, 15);

        initLightVersionFlags();
        database = new EgoTimerDatabase(this);
        database.open();
        deviceInfo = new DeviceUtils(this);
        appSettings = new AppPrefs(this, database, deviceInfo);
        appManager = new AppController(this, database, appSettings);

        // Needs appSettings, so it must come after the helpers are built; it replaces the loading
        // layout set in onCreate.
        setupIntroLayout();

        if (handleQuitIntent()) return;
        // The add-task request is honoured only when the intent also carries a non-empty
        // fromWidget extra.
        if (isFromWidget() && startAddTaskIfRequested()) return;

        // Without the calendar permission nothing below runs; the permission callbacks restart the
        // activity to try again.
        if (!ensurePermission()) return;

        String language = "";
        try {
            language = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            e.printStackTrace();
            language = "eng";
        }
        applyLanguage(language);

        appManager.prepareStartup();

        // Startup work continues on a background thread, so this method returns before it
        // finishes.
        loadStartupDataAsync();
    }


    /**
     * Shows a dialog explaining that the app requires a permission.
     */
    private void showPermissionDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
        dialog.createDialog(getString(R.string.AppRequiresPermission), "", new ResultListener() {
            @Override
            public void onResult(Object result) {
                // Confirming makes the system request and closes the dialog.
                requestStoragePermission();
                dialog.dismiss();
            }
        }, null);
        dialog.show();
    }


    /**
     * Requests the permission and restarts this activity afterwards; after a denial the
     * restarted activity quits to the home screen.
     */
    private void requestStoragePermission() {
        // The request code depends only on the SDK check; the chosen value is passed on to
        // PermissionHelper with both callbacks.
        int requestId = DeviceUtils.isSdkBelow12() ? 4401 : 4407;

        PermissionHelper.requestPermission(this, requestId, new ResultListener() {
            @Override
            public void onResult(Object result) {
                // On grant the activity restarts with its own intent, and the next resume finds
                // the permission present and continues to startup.
                final Intent i = getIntent();
                finish();
                startActivity(i);
            }
        }, new ResultListener() {
            @Override
            public void onResult(Object result) {
                // The declined flag makes the next missing-permission check show the explanation
                // dialog first.
                appSettings.setCalendarPermissionDeclined(true);
                CommonUtils.logDebug("ON PERMISSION DENIED CLICK");
                Intent i = getIntent();
                // The added extra makes the restarted activity go to the home screen through
                // handleQuitIntent.
                i.putExtra("quittohomescreen", "true");
                finish();
                startActivity(i);
            }
        });
    }


    /**
     * Passes the result of the permission request on to the permission helper.
     *
     * @param requestCode the request code of the permission request
     * @param permissions the requested permissions
     * @param grantResults the grant results for the permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }


    private void setJodaTimeZoneProvider() {
        // Joda-Time reads this system property when it first sets up its time-zone provider, so
        // the value matters only if set before that happens.
        System.setProperty("org.joda.time.DateTimeZone.Provider", "com.selnevik.egoTimer.Helpers.FastDateTimeZoneProvider");
    }


    private void openFromWidget() {
        String fromWidget = getIntent().getStringExtra("fromWidget");
        // A missing extra becomes empty, which routes to today's tasks.
        fromWidget = CommonUtils.nullToEmpty(fromWidget);
        String widgetDate = getIntent().getStringExtra("fromWidget_Date");
        // Removed so that isFromWidget returns false if this intent is handled again.
        getIntent().removeExtra("fromWidget");
        Intent i = new Intent(this, ToDoList.class);
        i.putExtra("IsfromWidget", "true");
        i.putExtra("TasksShown", "Today");
        // Only the calendar widget value opens the daily calendar sheet; any other value keeps the
        // task list showing today's tasks.
        if (fromWidget.equals("widget_dst_calendar")) {
            i = new Intent(this, _Calendar.class);
            if (CommonUtils.isNotEmpty(widgetDate)) {
                // "CurrentDate" is replaced by the current time as yyyy-MM-dd HH:mm:ss, any other
                // non-empty value is passed through as given, and an empty value adds no date.
                if (widgetDate.equals("CurrentDate")) {
                    widgetDate = CommonUtils.getCurrentDateString("yyyy-MM-dd HH:mm:ss", false);
                }

                i.putExtra("currDateString", widgetDate);
            }
            i.putExtra("calendar_sheet", "daily");
        }
        startActivity(i);
        finish();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Applies a fade when this activity leaves the screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the loading layout with an empty status until onResume swaps in the intro layout.
        setContentView(R.layout.google_sync_loading);
        TextView status = ((TextView) findViewById(R.id.txtStatus));
        if (status != null) status.setText("");
    }


    private void setupIntroLayout() {
        setContentView(R.layout.user_guide_intro1);

        if (findViewById(R.id.rlBottom) != null) findViewById(R.id.rlBottom).setVisibility(View.INVISIBLE);

        boolean isFistStart = true;
        // The welcome text stays visible only on the first start on a device that is not a tablet;
        // on tablets and on later starts it is hidden.
        if (appSettings.getNumberOfStarts() == 0) {
            if (!DeviceUtils.isTablet(preMain.this)) {
                isFistStart = true;
            } else {
                isFistStart = false;
            }
        } else {
            isFistStart = false;
        }
        if (!isFistStart) {
            View welcome = findViewById(R.id.txtWelcome);
            if (welcome != null) welcome.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Asks for the app password and asks again after a wrong entry.
     */
    private void askPassword() {
        final PasswordDialog dialog = new PasswordDialog(this);
        dialog.createDialog(getString(R.string.PleaseEnterPassword), null,
                new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        // The dialog result is a String array whose first element is the entered
                        // password.
                        final String password = ((String[]) result)[0];
                        // An empty entry does nothing and leaves the dialog open.
                        if (CommonUtils.isNotEmpty(password)) {
                            if (appSettings.isAppPassword(password)) {
                                dialog.dismiss();
                                if (isFromWidget()) {
                                    openFromWidget();
                                } else {
                                    openNextScreen();
                                }
                            } else {
                                Toast.makeText(preMain.this, getString(R.string.WrongPassword), Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                                // A wrong entry shows a toast and opens a fresh dialog, so the
                                // prompt repeats until the right password is entered.
                                askPassword();
                            }
                        }
                    }
                }, null);
        // Not cancelable, so the back key does not close the prompt.
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Runs the app initialization tasks through an AsyncTask and routes the user to the next
     * screen upon completion.
     */
    private void loadStartupDataAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs on a background thread; the screen work it needs goes through
                // runOnUiThread.
                runStartup();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after runStartup has returned; a non-empty password sends
                // the user through askPassword before any routing.
                final String password = appSettings.getAppPassword();
                if (password != null && password.length() > 0) {
                    askPassword();
                } else {
                    if (isFromWidget()) {
                        openFromWidget();
                    } else {
                        openNextScreen();
                    }
                }
            }
        }.execute();
    }


    /**
     * The actual tasks to initialize the app.
     */
    public void runStartup() {
        // Read first because later steps branch on the first-launch case.
        launchCount = appSettings.getNumberOfStarts();

        Settings.purchaseCheckEnabled = appManager.isSettingEnabled(0);

        // On a device reported as new, two purchase updates are pushed when the purchase check is
        // enabled or on the first launch.
        if ((Settings.purchaseCheckEnabled || launchCount == 0)) {
            if (deviceInfo.isDeviceNew()) {
                appManager.pushPurchaseUpdate("1");
                appManager.pushPurchaseUpdate("12");
            }
        }

        if (Settings.purchaseCheckEnabled) checkPurchase();

        // Data sync starts only once the controller reports its data set up.
        if (appManager.isDataInitDone()) appManager.startDataSyncIfNotRunning();

        Settings.currentTheme = appSettings.getTheme();

        Settings.editTheme = appSettings.getEditTheme();

        // The database upgrade pass runs before the secondary tables, pending migrations, alarm
        // refresh and widget update below.
        runStartupDatabaseTasks();

        runSecondaryStartup();

        checkPendingMigrations();

        appManager.refreshAlarms();
        appManager.updateAllWidgets();

        // On the first launch this picks a calendar account before applyDefaultSettings fills in
        // the first-run defaults.
        syncIfFirstLaunch();

        resumeCount += 1;

        applyDefaultSettings();

        initSharedPrefsIfNeeded();

        ensureDefaults();

        appManager.startBackgroundServices();

        appSettings.clearCollapsedTaskCategories();

        setJodaTimeZoneProvider();

        checkNotificationSetup();
    }


    private void runGoogleSyncLoading() {
        // Runs inside runStartup, off the UI thread: only the screen work goes to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.google_sync_loading);
                // The status view is used without a null check, so the loading layout must contain
                // it.
                TextView txtStatus = (TextView) findViewById(R.id.txtStatus);
                txtStatus.setText(getString(R.string.PleaseWaitWhileWeAreUpdating));
            }
        });

        final Runnable r = new Runnable() {
            public void run() {
                // Walks every routine appointment row and builds one RecurringEventExpander per
                // row from its title, dates, reminder, repeat interval, seven weekday flags and
                // colors.
                Cursor curs = database.getRoutineAppointments();
                if (curs != null) {
                    // An empty cursor skips the loop; a non-null cursor is closed either way.
                    curs.moveToFirst();
                    if (curs.getCount() > 0) {
                        while (!curs.isAfterLast()) {
                            String rowIdTemp = curs.getString(curs
                                    .getColumnIndex("_id"));

                            String title = curs.getString(curs
                                    .getColumnIndex("title"));

                            String dateGT = curs.getString(curs
                                    .getColumnIndex("dateGT"));

                            String enddate = curs.getString(curs
                                    .getColumnIndex("enddate"));

                            String reminder = curs.getString(curs
                                    .getColumnIndex("reminder"));
                            String repeating = curs.getString(curs
                                    .getColumnIndex("repeatXdays"));

                            String isMo = curs.getString(curs
                                    .getColumnIndex("isRoutineMo"));
                            String isTu = curs.getString(curs
                                    .getColumnIndex("isRoutineTu"));
                            String isWe = curs.getString(curs
                                    .getColumnIndex("isRoutineWe"));
                            String isTh = curs.getString(curs
                                    .getColumnIndex("isRoutineTh"));
                            String isFr = curs.getString(curs
                                    .getColumnIndex("isRoutineFr"));
                            String isSa = curs.getString(curs
                                    .getColumnIndex("isRoutineSa"));
                            String isSu = curs.getString(curs
                                    .getColumnIndex("isRoutineSu"));
                            String repIn = curs.getString(curs
                                    .getColumnIndex("color"));
                            String repInFg = curs.getString(curs
                                    .getColumnIndex("color_fg"));

                            RecurringEventExpander c = new RecurringEventExpander(false, rowIdTemp, preMain.this, title,
                                    dateGT, enddate, reminder, repeating,
                                    isMo, isTu, isWe, isTh, isFr, isSa, isSu, "", "", "",
                                    repIn, repInFg, null, false, false);

                            curs.moveToNext();
                        }
                    }
                    curs.close();
                }
            }
        };

        // The next screen is opened once, by onPostExecute after runStartup.
        r.run();
    }


    /**
     * Assigns consecutive reminder request codes, starting at 5555.
     */
    private void scheduleReminders() {
        // A null cursor skips the work, and an empty one writes nothing.
        Cursor curs = database.getReminderRows();
        if (curs != null) {
            curs.moveToFirst();
            if (curs.getCount() > 0) {
                int requestCode = 5555;
                while (!curs.isAfterLast()) {
                    String rowId = curs.getString(curs.getColumnIndex("_id"));
                    // Codes follow cursor order: with three rows the first gets 5555, the second
                    // 5556 and the third 5557.
                    database.setReminderRequestCode(rowId, requestCode);
                    requestCode++;
                    curs.moveToNext();
                }
            }
            curs.close();
        }
    }


    private void checkPendingMigrations() {
        // Repeats the folder migration check from the upgrade pass; while migrateFolders keeps
        // failing, it is tried again here on every launch.
        if (!appSettings.isSwitchAppNameIsotimerFolders()) {
            if (appManager.migrateFolders()) {
                appSettings.markSwitchAppNameIsotimerFolders();
            }
        }

        // The schema update runs once under its own flag, in addition to the call inside the
        // upgrade pass.
        if (!appSettings.isSchemaUpdated()) {
            database.updateSchema();
            appSettings.markSchemaUpdated();
        }
    }


    private void syncIfFirstLaunch() {
        if (launchCount == 0) {
            syncCalendarsIfAllowed();
        }
    }


    private void syncCalendarsIfAllowed() {
        // The calendar provider is turned on only on SDK 14 or later, with a provider present and
        // a default calendar id already stored; every other path turns it off.
        if (DeviceUtils.isSdkAtLeast14()) {
            if (deviceInfo.hasCalendarProvider()) {
                final String defaultId = appSettings.getDefaultCalendarId();
                if (CommonUtils.isNotEmpty(defaultId)) {
                    appSettings.setUseCalendarProvider(true);
                    // Account selection and the dummy event happen only on the enabled path.
                    syncCalendarAccounts();
                    appManager.insertDummyEvent();
                } else {
                    appSettings.setUseCalendarProvider(false);
                }
            } else {
                appSettings.setUseCalendarProvider(false);
            }
        } else {
            appSettings.setUseCalendarProvider(false);
        }
    }


    private void syncCalendarAccounts() {
        if (DeviceUtils.isSdkBelow12()) return;

        try {
            CalendarProvider calendarProvider = new CalendarProvider(this);
            // a_level holds the best score so far and starts at zero, so a calendar scoring zero
            // or less is never chosen.
            int a_level = 0;
            Account[] accounts = appManager.getAllAccounts();
            String bestCalendarId = "";
            String bestAccountName = "";
            // Calendars are queried again for each account, and the best choice carries over from
            // one account to the next.
            for (Account account : accounts) {

                Cursor curs = calendarProvider.queryCalendars();
                if (curs.getCount() > 0) {
                    while (!curs.isAfterLast()) {
                        String index = curs.getString(curs.getColumnIndex(CalendarContract.Calendars._ID));
                        int access_level = curs.getInt(curs.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL));
                        // Only calendars with at least contributor access are scored; a higher
                        // score replaces the best and a tie keeps the earlier one, so scores 3, 5,
                        // 5 pick the second calendar.
                        if (access_level >= Calendars.CAL_ACCESS_CONTRIBUTOR) {
                            int currentScore = calendarProvider.getAccessScore(index);
                            if (currentScore > a_level) {
                                a_level = currentScore;
                                bestAccountName = curs.getString(curs.getColumnIndex(Calendars.ACCOUNT_NAME));
                                bestCalendarId = index;
                            }
                        }
                        curs.moveToNext();
                    }
                } else {
                    // No calendars returned; fall back to the full calendar list.
                    Cursor allCalsCursor = calendarProvider.queryAllCalendars();
                    while (!allCalsCursor.isAfterLast()) {
                        final String id = allCalsCursor.getString(allCalsCursor.getColumnIndex(CalendarContract.Calendars._ID));
                        final int accessLevel = allCalsCursor.getInt(allCalsCursor.getColumnIndex(Calendars.CALENDAR_ACCESS_LEVEL));
                        if (accessLevel >= Calendars.CAL_ACCESS_CONTRIBUTOR) {
                            int currentScore = calendarProvider.getAccessScore(id);
                            if (currentScore > a_level) {
                                a_level = currentScore;
                                bestAccountName = allCalsCursor.getString(allCalsCursor.getColumnIndex(Calendars.ACCOUNT_NAME));
                                bestCalendarId = id;
                                // On this fallback path each new best calendar is also marked
                                // selected, and earlier ones are not unmarked.
                                calendarProvider.setCalendarSelected(CommonUtils.parseLongOrZero(id), true);
                            }
                        }
                        allCalsCursor.moveToNext();
                    }
                    allCalsCursor.close();
                }
                curs.close();
            }

            // Both the calendar id and the account name must be non-empty before either is saved.
            if (bestCalendarId != null && bestCalendarId.length() > 0) {
                if (bestAccountName != null && bestAccountName.length() > 0) {
                    appSettings.setDefaultCalendarId(bestCalendarId);
                    appSettings.setDefaultGoogleAccount(bestAccountName);
                }
            }

        } catch (Exception e) {
            // An exception during the calendar queries is printed and ends the search before
            // anything is saved.
            e.printStackTrace();
        }

    }


    private void checkNotificationSetup() {
        // Creates the notification table once; the flag is set only after setUpNotificationTable
        // returns.
        if (!appSettings.isNotificationSetup()) {
            database.setUpNotificationTable();
            appSettings.markNotificationSetup(true);
        }
    }


    private void applyLanguage(String language) {
    }

}
