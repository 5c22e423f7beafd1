package com.selnevik.egoTimer.Helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.provider.CalendarContract;

import calendar.provider.access.CalendarProvider;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TaskListFilter;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AppPrefs {

	/**
	 * Stored by name through setCleanupMode and handed back by getCleanupMode as that raw string,
	 * so renaming a constant leaves values already stored under the old name matching no constant.
	 */
	public enum CleanupMode {
		SelectMostImportant, GoThrough, LetMeChoose
	}

    /**
     * Stored by name under REMINDER_MODE. isNotificationReminderMode and isPopUpReminderMode
     * compare the stored string with these names, so after a rename both return false for values
     * saved earlier.
     */
    public enum ReminderMode {
        Notification, PopUp
    }

    /**
     * Stored by name under expViewMode; getExpViewMode maps any name that valueOf cannot resolve
     * back to Tasks_ByDate.
     */
    public enum ExpViewMode {
        Tasks_ByDate, Tasks_ByList
    }
	
	/**
	 * setAutoSync and isSyncDue act only on GTasks, GCalendar and Cloud. For All, GTasksOrCloud
	 * and GCalendarOrCloud, setAutoSync writes nothing and isSyncDue returns false.
	 */
	public enum SyncSource {
		GTasks, GCalendar, Cloud, All, GTasksOrCloud, GCalendarOrCloud
	}
	
	/**
	 * Stored by ordinal under DATEPICKERTYPE, so reordering constants or inserting one before an
	 * existing constant changes which picker a stored number selects, and removing one can make
	 * values()[ordinal] throw ArrayIndexOutOfBoundsException for stored values.
	 */
	public enum DatePickerType {
		Digits, Material, Classic
	}
	
	/**
	 * Stored by ordinal under TIMEPICKERTYPE; the same ordering rule as DatePickerType holds for
	 * any change to these constants.
	 */
	public enum TimePickerType {
		Digits, Material, Classic
	}
	
	public static boolean sharedFlag = false;

    /**
     * Both defaults are restored by applyServerAddress whenever the stored override is null or
     * empty.
     */
    public static final String defaultCloudUrl = "https://sync-host.example";
    public static final String defaultCodeCheckUrl = "https://codecheck.example/";

    /**
     * The app's own server (sync, sharings, feedback, holidays XML, data tables) and the promo-code
     * check. Both follow the stored "SERVER_ADDRESS" setting (see setServerAddress), which each new
     * AppPrefs reads; without it they keep the addresses above.
     */
    public static String cloudUrl = defaultCloudUrl;
    /**
     * Always equal to cloudUrl after applyServerAddress runs, because both of its branches end by
     * copying cloudUrl into it.
     */
    public static String serverUrl = cloudUrl;
    /**
     * With an override set, this becomes the trimmed override followed by "/codecheck/"; otherwise
     * it is the default check address.
     */
    public static String codeCheckUrl = defaultCodeCheckUrl;
    
    /**
     * updateSyncInterval compares its argument with the literals "Calendar", "Tasks" and "Cloud",
     * which equal these fields' starting values. The fields are mutable statics, so reassigning
     * one does not change what updateSyncInterval accepts, though getStartAppWith reads
     * calendarSyncName as its default on each call.
     */
    public static String tasksSyncName = "Tasks";
    public static String calendarSyncName = "Calendar";
    public static String focusSyncName = "Focus";
    
    /**
     * Public, so callers can read keys that have no getter here. initPreferences replaces it
     * together with editor.
     */
    public SharedPreferences prefs;
    /**
     * One editor per instance, taken once in initPreferences and reused by every setter. Since
     * each setter commits right after its put, no change waits in it between calls.
     */
    SharedPreferences.Editor editor;

    /**
     * Holds the values kept in the database config table rather than in preferences.
     * getStartWeekWith checks it for null; every other method that uses it calls it directly.
     */
    EgoTimerDatabase appSettings;
    /**
     * Used here only by isCalendarProviderEnabled, for the calendar permission check.
     */
    DeviceUtils deviceUtils;
    /**
     * Needed for getSharedPreferences, the account and calendar lookups, the is_light string
     * resource, and for applyScreenSettings, which acts only when this is an Activity.
     */
    Context context;

    /**
     * Creates a database object of its own and calls open on it before the preferences are loaded.
     */
    public AppPrefs(Context context) {
        this.context = context;
        appSettings = new EgoTimerDatabase(context);
        appSettings.open();

        deviceUtils = new DeviceUtils(context);

        initPreferences(context);

    }

    /**
     * Uses the given database as it is; this constructor does not call open on it. Both
     * constructors that take a database let several objects work on one database object.
     */
    public AppPrefs(Context context, EgoTimerDatabase db) {
        this.context = context;
        appSettings = db;
        deviceUtils = new DeviceUtils(context);

        initPreferences(context);
    }

    /**
     * Like the previous constructor, but also takes the DeviceUtils instance that
     * isCalendarProviderEnabled asks for the calendar permission.
     */
    public AppPrefs(Context context, EgoTimerDatabase db, DeviceUtils deviceUtils) {
        this.context = context;
        appSettings = db;
        this.deviceUtils = deviceUtils;

        initPreferences(context);
    }

    /**
     * Fetches the private "MyPrefs" file and a fresh editor, then reapplies the stored server
     * override to the static addresses. An override saved in an earlier process therefore takes
     * effect as soon as any AppPrefs is built; with no stored value the empty default restores the
     * default addresses.
     */
    private void initPreferences(Context context) {
        prefs = context.getSharedPreferences("MyPrefs",
                Context.MODE_PRIVATE);
        editor = prefs.edit();
        applyServerAddress(prefs.getString("SERVER_ADDRESS", ""));
    }

    /**
     * Stores the address of the server that takes the place of the app's own server and the
     * promo-code check, e.g. "http://127.0.0.1:8080/", and points the addresses at it. An empty
     * address goes back to the defaults.
     */
    public static void setServerAddress(Context context, String address) {
        // Commits synchronously before updating the statics, so an AppPrefs built right afterwards
        // reads the same address. The stored string keeps any trailing slashes; applyServerAddress
        // strips them again on every apply.
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("SERVER_ADDRESS", address).commit();
        applyServerAddress(address);
    }

    /**
     * Example: an override "X//" loses both trailing slashes in the loop, giving cloudUrl "X",
     * codeCheckUrl "X/codecheck/" and serverUrl "X". Both null and "" restore the two defaults. An
     * address made only of slashes trims to "" in the else branch and is used as is, so
     * codeCheckUrl then becomes "/codecheck/".
     */
    private static void applyServerAddress(String address) {
        if (address == null || address.length() == 0) {
            cloudUrl = defaultCloudUrl;
            codeCheckUrl = defaultCodeCheckUrl;
        } else {
            // the callers append paths that start with "/"
            while (address.endsWith("/")) {
                // Loops instead of trimming once, so any number of trailing slashes is removed
                // before paths are appended.
                address = address.substring(0, address.length() - 1);
            }
            cloudUrl = address;
            codeCheckUrl = address + "/codecheck/";
        }
        // Runs after both branches, which keeps serverUrl and cloudUrl equal in every case.
        serverUrl = cloudUrl;
    }
    
    /**
     * Key name under which setCloudEmailPerm stores the address. It is a mutable static, so
     * reassigning it changes where later calls write.
     */
    public static String cloudEmailPermKey = "CLOUD_EMAIL_PERM_SAVED";
    
    public void setCloudEmailPerm(String email) {
    	editor.putString(cloudEmailPermKey, email);
    	editor.commit();
    }
    
    /**
     * Returns the stored set or the new empty set when the key is absent. By the SharedPreferences
     * contract the returned set must not be modified, which is why setCollapsedGoalCategory copies
     * it before changing anything.
     */
    private Set<String> getCollapsedGoalCategories() { 
     Set<String> emptySet = new HashSet<String>();
     return prefs.getStringSet("COLLAPSED_GOAL_CATEGORIES", emptySet);
    }

    public void setHolidayXml(String xml) {
        editor.putString("HOLIDAY_XML", xml);
        editor.commit();
    }

    public void setShowCalendarViewWeekHoriz(boolean p) {
        editor.putBoolean("ShowCalendarViewWeekHoriz", p);
        editor.commit();
    }

    public boolean isAfterAddTaskAddAnother() {
        return prefs.getBoolean("AfterAddTaskAddAnother", false);
    }

    public String getReminderTimeForStartMyDay() {
        // Read from the database config table, not from preferences; setReminderTimeForStartMyDay
        // writes it there.
        String ret = appSettings.getConfigValue("ReminderTimeForStartMyDay");
        // Both a missing row (null) and an empty value fall back to "07:00".
        if (ret == null || ret.length() == 0) {
            ret = "07:00";
        }

        return ret;
    }

    public boolean isContactsDateChangedUpdated() {
        return prefs.getBoolean("isContactsDateChangedIdToLookupKey_Updated", false);
    }

    public boolean isShowCompletedTasksListWidget() {
        return prefs.getBoolean("SHOW_COMPLETED_TASKS_LISTWIDGET", true);
    }

    public void markTableAppointmentsUpgraded() {
        editor.putBoolean("is_upgraded_tableAppointments", true);
        editor.commit();
    }

    public String getAppPassword() {
        return prefs.getString("xxApp_Passwordxx", "");

    }

    public void setDiaryPassword(String pw) {
        editor.putString("PASSWORDDIARY", pw);
        editor.commit();
    }

    public void setCategoryFilterOn(boolean on) {
        editor.putBoolean("TASKLIST_FILTER_CATEGORY_ON", on);
        editor.commit();
    }

    /**
     * Maps the stored orientation text to an ActivityInfo constant by exact, case-sensitive match.
     * Example: the default "Auto" gives SCREEN_ORIENTATION_SENSOR, while "landscape" in lower case
     * matches nothing and gives SCREEN_ORIENTATION_UNSPECIFIED. applyScreenSettings passes the
     * result to the Activity.
     */
    public int getOrientationCode() {
        String o = getOrientation();
        if (o.equals("Auto")) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else if (o.equals("Landscape")) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (o.equals("Portrait")) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public boolean isStatusColumnAdded() {
        return prefs.getBoolean("isDBColumnStatusAddedIII", false);
    }

    public boolean isShowCompletedTasksTaskView() {
        return prefs.getBoolean("SHOW_COMPLETED_TASKS_TASKVIEW", false);
    }

    public void markTableAppointmentsUpgradedII() {
        editor.putBoolean("is_upgraded_tableAppointmentsII", true);
        editor.commit();
    }

    public int getAutoBackupInterval() {
        // The default 0 makes isAutoBackupDue return false before it reads any date.
        return prefs.getInt("AutoBackupInterval", 0);
    }

    public void setReminderSoundCustomFilePath(String path) {
        editor.putString("reminderSoundCustomFilePath", path);
        editor.commit();
    }

    public void setUpgradeFromOldVersions1Complete(boolean complete) {
        editor.putBoolean("UPGRADE_FROM_OLD_VERSIONS_1_COMPLETE", complete);
        editor.commit();
    }

    public boolean isShowAdvancedDropdownUponTaskClick() {
        return prefs.getBoolean("ShowAdvancedDropdownUponTaskClick", false);
    }

    public boolean isTasksViewMode() {
        ExpViewMode m = getExpViewMode();
        if (m == ExpViewMode.Tasks_ByDate || m == ExpViewMode.Tasks_ByList) {
            return true;
        }
        return false;
    }

    public boolean isShowExpView() {
        return prefs.getBoolean("showExpView", false);
    }

    public void markAppointmentGoalsUpdated() {
        // Stores wall-clock milliseconds that isAppointmentGoalsUpdateDue compares with the
        // current time.
        long timeMillis = Calendar.getInstance().getTimeInMillis();
        editor.putLong("lastAppointmentGoalsUpdated", timeMillis);
        editor.commit();
    }

    public String getCleanupMode() {
        // Returns the raw stored name, so callers compare it with CleanupMode.X.toString(); the
        // default is the name of LetMeChoose.
        return prefs.getString("CLEANUP_MODE", CleanupMode.LetMeChoose.toString());
    }

    public void setSortDragDropModeTasks(String mode) {
        editor.putString("SortDragDropModeTasks", mode);
        editor.commit();
    }

    public void setUpgradeFromOldVersions2Complete(boolean complete) {
        editor.putBoolean("UPGRADE_FROM_OLD_VERSIONS_2_COMPLETE", complete);
        editor.commit();
    }

    /**
     * The seven ShowStartMyDay_ keys differ only in a two-letter day suffix, all default to false,
     * and are read by isStartMyDayForToday and isDayOfWeekEnabled.
     */
    public boolean isShowStartMyDayFriday() {
        return prefs.getBoolean("ShowStartMyDay_Fr", false);
    }

    public void setShowStartMyDayFriday(boolean b) {
        editor.putBoolean("ShowStartMyDay_Fr", b);
        editor.commit();
    }

    public boolean isIncludeAssignTime() {
        return prefs.getBoolean("isIncludeAssignTime", false);
    }

    public boolean isAlwaysTrue() {
        return true;
    }

    public void markLoginCheckedAfterPaid() {
        // Read back only by isLoginCheckDue, which treats a mark within one day as recent.
        long timeMillis = Calendar.getInstance().getTimeInMillis();
        editor.putLong("lastCheckedLoginAfterPaid", timeMillis);
        editor.commit();
    }

    public String getLoginEmail() {
        // The login email lives in the database config table; setAutoSyncCloud(false) clears it
        // there together with the password.
        return CommonUtils.nullToEmpty(appSettings.getConfigValue("loginEmail"));
    }

    public void setSortGoalsBy(String m) {
        editor.putString("SortGoalsBy", m);
        editor.commit();
    }

    public void setUpgradeProgressReportTables(boolean upgraded) {
        editor.putBoolean("UPGRADE_PROGRESS_REPORT_TABLES", upgraded);
        editor.commit();
    }

    public boolean isShowStartMyDayMonday() {
        return prefs.getBoolean("ShowStartMyDay_Mo", false);
    }

    public void setShowStartMyDayMonday(boolean b) {
        editor.putBoolean("ShowStartMyDay_Mo", b);
        editor.commit();
    }

    public boolean isIncludeEliminate() {
        return prefs.getBoolean("isIncludeEliminate", true);
    }

    public boolean isShowHolidays() {
        return prefs.getBoolean("showHolidays", false);
    }

    public void markPromoCodeUnlocked() {
        // Records only the unlock time that isPromoCodeActive measures its 93-day window from; it
        // does not set the premium flag, which setPremium writes separately.
        long millis = System.currentTimeMillis();
        editor.putLong("LAST_DATE_UNLOCKED_PROMO_CODE_COMPUTER_BILD", millis);
        editor.commit();
    }

    public String getCloudRefreshToken() {
        return prefs.getString("cloudRefreshToken", "");
    }

    public void setSortTasksBy(String m) {
        editor.putString("SortTasksBy", m);
        editor.commit();
    }

    public void setUpgradeSharingTables(boolean upgraded) {
        editor.putBoolean("UPGRADE_SHARING_TABLES", upgraded);
        editor.commit();
    }

    public boolean isShowStartMyDaySaturday() {
        return prefs.getBoolean("ShowStartMyDay_Sa", false);
    }

    public void setShowStartMyDaySaturday(boolean b) {
        editor.putBoolean("ShowStartMyDay_Sa", b);
        editor.commit();
    }

    public boolean isUseAdmobAds() {
        return prefs.getBoolean("INIT_USE_ADMOB_ADS", false);
    }

    /**
     * Passes a threshold of 50 starts to shouldShowLightAds, which needs strictly more starts than
     * that. Example: 51 recorded starts in the light build with no purchased goals and no active
     * promo gives true; exactly 50 gives false.
     */
    public boolean isLightAdsDue() {
        int ad = 50;

        if (shouldShowLightAds(ad)) {
            return true;
        }

        return false;
    }

    public void markFeelingsShown() {
        long timeMillis = Calendar.getInstance().getTimeInMillis();
        editor.putLong("lastDateFeelingsShown", timeMillis);
        editor.commit();
    }

    public long getCloudSyncInterval() {
        // Milliseconds; the default 15 * 60000 is 900,000 ms. updateSyncInterval("Cloud", ...)
        // replaces it and isSyncDue reads it when passed -1 for the Cloud source.
        return prefs.getLong("CloudSyncInterval", 15 * 60000);
    }

    public void setStartAppWith(String m) {
        editor.putString("startAppWith", m);
        editor.commit();
    }

    public void setGoogleTasksSyncStartedOnce(boolean given) {
        editor.putBoolean("WAS_GOOGLE_TASKS_SYNC_STARTED_ONCE", given);
        editor.commit();
    }

    public boolean isShowStartMyDaySunday() {
        return prefs.getBoolean("ShowStartMyDay_Su", false);
    }

    public void setShowStartMyDaySunday(boolean b) {
        editor.putBoolean("ShowStartMyDay_Su", b);
        editor.commit();
    }

    public boolean isPremium() {
        // Only the stored flag; isPromoCodeActive additionally requires the unlock time to be
        // recent.
        boolean prem = prefs.getBoolean("ISPREMIUM_COMPUTER_BILD", false);
        return prem;
    }

    public boolean isShowMicrophoneForAdder() {
        return prefs.getBoolean("SHOW_MICROPHONE_FORADDER", true);
    }

    public void markAnalyticsSentDaily() {
        // Stores the current UTC day number; isAnalyticsSentToday compares the stored number with
        // today's for equality.
        editor.putInt("lastSent_Analytics_Daily", CommonUtils.getDayNumberUtc());
        editor.commit();
    }

    public String getCloudToken() {
        return prefs.getString("cloudToken", "");
    }

    public void setTaskListFilterAssGoalId(String id) {
        editor.putString("TASKLIST_STR_FILTER_ASSGOALID", id);
        editor.commit();
    }

    public void setDbIndecesCreated(boolean created) {
        editor.putBoolean("DB_INDECES_CREATED", created);
        editor.commit();
    }

    public boolean isShowStartMyDayThursday() {
        return prefs.getBoolean("ShowStartMyDay_Th", false);
    }

    public void setShowStartMyDayThursday(boolean b) {
        editor.putBoolean("ShowStartMyDay_Th", b);
        editor.commit();
    }

    public boolean isProblematicSonyXperiaDevice() {
        return prefs.getBoolean("IS_PROBLEMATIC_SONY_EXPERIA_DEVICE", false);
    }

    public boolean isShowPostponeForSliderDialog() {
        return prefs.getBoolean("SHOW_POSTPONE_FOR_SLIDER_DIALOG", true);
    }

    public void markTaskRepeatsUpdated() {
        // The stored time is checked by isTaskRepeatsUpdateDue against today's range.
        long timeMillis = Calendar.getInstance().getTimeInMillis();
        editor.putLong("lastTaskRepeatsUpdated", timeMillis);
        editor.commit();
    }

    public long getCloudUserId() {
        // 0 when no cloud user is stored; setAutoSyncCloud(false) resets it to 0, and
        // isCloudUserId compares against this value.
        return prefs.getLong("CLOUD_USERID", 0);
    }

    public void setTaskListFilterCategory(String cat) {
        editor.putString("TASKLIST_STR_FILTER_CATEGORY", cat);
        editor.commit();
    }

    public void setIsotimerCalendarExistsChecked(boolean checked) {
        editor.putBoolean("ISOTIMER_CALENDAR_EXISTS_CHECKED", checked);
        editor.commit();
    }

    public boolean isShowStartMyDayTuesday() {
        return prefs.getBoolean("ShowStartMyDay_Tu", false);
    }

    public void setShowStartMyDayTuesday(boolean b) {
        editor.putBoolean("ShowStartMyDay_Tu", b);
        editor.commit();
    }

    public boolean isPromoCodeActive() {
        // The premium flag is required first: without it an unlock time, however recent, gives
        // false.
        if (!isPremium()) {
            return false;
        }

        // The window is 93L * 24 * 3600 * 1000 = 8,035,200,000 ms; the L suffix makes the product
        // a long, because the same product in int would exceed 2,147,483,647 and wrap. With no
        // unlock stored the default -1 makes the limit 8,035,199,999 ms after the epoch, which a
        // current clock has long passed, so the result is false.
        long lastPromo = getLastPromoCodeUnlockedMillis();

        // promo unlock is valid for 93 days
        if (System.currentTimeMillis() < lastPromo + (93L * 24 * 3600 * 1000)) {
            return true;
        }

        return false;
    }

    public boolean isShowQuickAdder() {
        return prefs.getBoolean("SHOW_QUICK_ADDER", false);
    }

    public void markCalendarProviderToastShown() {
        // Read by isCalendarProviderToastDue, which waits more than 24 hours after this mark.
        long timeMillis = Calendar.getInstance().getTimeInMillis();
        editor.putLong("lastToastMillis_CalendarProviderNotInit", timeMillis);
        editor.commit();
    }

    /**
     * Each entry is introduced by the marker "-D-zzzyzzz-L-I-", and within an entry
     * "-IzzNzz-zLzz--" separates the title from the goal id. Example: adding title "Work" with
     * goal id "12" to an empty string gives "-D-zzzyzzz-L-I-Work-IzzNzz-zLzz--12". Both markers
     * hold only letters and '-', so String.split, which takes a regex, treats them literally.
     */
    public String getCollapsedTaskCategories() {

        return prefs.getString("COLLAPSED_TASKCATEGORIES", "");
    }

    public void setTaskListState(String s) {
        editor.putString("TASKLIST_STATE", s);
        editor.commit();
    }

    public void setChooseFilesFromSdCard(boolean choose) {
        editor.putBoolean("chooseFilesFromSDCard", choose);
        editor.commit();
    }

    public boolean isShowStartMyDayWednesday() {
        return prefs.getBoolean("ShowStartMyDay_We", false);
    }

    public void setShowStartMyDayWednesday(boolean b) {
        editor.putBoolean("ShowStartMyDay_We", b);
        editor.commit();
    }

    /**
     * Exact name comparison against the stored mode. The stored default is the PopUp name, so this
     * returns false until setReminderMode(ReminderMode.Notification) is called.
     */
    public boolean isNotificationReminderMode() {
        String mode = getReminderMode();

        if (mode.equals(ReminderMode.Notification.toString())) {
            return true;
        }

        return false;
    }

    public boolean isShowRoundedAppointments() {
        return prefs.getBoolean("showRoundedAppointments", false);
    }

    public void markRecentChangesProgressReportsShown() {
        editor.putBoolean("RECENT_CHANGES_SHOWN_PROGRESSREPORTS", true);
        editor.commit();
    }

    public String getContactsDateChangedIdToLookupKey() {
        return prefs.getString("contactsDateChangedIdToLookupKey", "2500-01-01 00:00:00");
    }

    public void setTaskListFiltering(String s) {
        editor.putString("TASKLIST_STR_FILTERING", s);
        editor.commit();
    }

    public void setDisplayFocusPage(boolean display) {
        editor.putBoolean("display_focus_page", display);
        editor.commit();
    }

    public String getSortDragDropModeTasks() {
        // "sort_longclick" is returned until setSortDragDropModeTasks stores another mode.
        return prefs.getString("SortDragDropModeTasks", "sort_longclick");
    }

    /**
     * The counterpart of isNotificationReminderMode; with nothing stored it returns true because
     * the default mode is PopUp.
     */
    public boolean isPopUpReminderMode() {
        String mode = getReminderMode();

        if (mode.equals(ReminderMode.PopUp.toString())) {
            return true;
        }

        return false;
    }

    public boolean isSwitchAppNameIsotimerFolders() {
        return prefs.getBoolean("SWITCH_APP_NAME_ISOTIMER_FOLDERS", false);
    }

    public void markSwitchAppNameIsotimerFolders() {
        editor.putBoolean("SWITCH_APP_NAME_ISOTIMER_FOLDERS", true);
        editor.commit();
    }

    public String getCurrentHolidayIso() {
        return prefs.getString("CURRENT_HOLIDAY_ISO", "");
    }

    public void setTimerSoundCustomFilePath(String path) {
        editor.putString("timerSoundCustomFilePath", path);
        editor.commit();
    }

    public void setDoShowPointsForGoals(boolean show) {
        editor.putBoolean("doShowPointsForGoals", show);
        editor.commit();
    }

    public String getSortGoalsBy() {
        // setDefaultSort writes this same default value back.
        return prefs.getString("SortGoalsBy", "Category");
    }

    public boolean isSevenInchTablet() {
        return prefs.getBoolean("isSevenInchTablet", false);
    }

    /**
     * Reads the count, adds one and commits; with nothing stored the first call writes 1. The
     * other increment... methods in this class follow the same read-add-commit pattern on their
     * own keys.
     */
    public void incrementSettingsStarted() {
        int n = getNrTimesSettingsStarted() + 1;
        editor.putInt("nrTimesSettingsStarted", n);
        editor.commit();
    }

    public void markDbListsSortingUpgraded() {
        editor.putBoolean("UPGRADED_DB_LISTS_SORTING", true);
        editor.commit();
    }

    public String getCurrentHolidayIsoSub() {
        return prefs.getString("CURRENT_HOLIDAY_ISO_SUB", "");
    }

    public void setEnableReminders(boolean enable) {
        editor.putBoolean("ENABLE_REMINDERS", enable);
        editor.commit();
    }

    public boolean setLoginEmail(String e) {
        // The email itself is written to the database config table; the commit only flushes
        // whatever the editor holds. The boolean returned is that of updateConfigValue.
        editor.commit();
        return appSettings.updateConfigValue("loginEmail", e);
    }

    public String getSortTasksBy() {
        // The default is "", and hasSortPreference tests whether the key exists, not whether its
        // value is non-empty.
        return prefs.getString("SortTasksBy", "");
    }

    public boolean isShowStartMyDayReminder() {
        return prefs.getBoolean("showStartMyDayReminder", false);
    }

    public void markDateLastMyDayEnded() {

        // Stored in the config table as text; getDateLastMyDayEnded reads it back through
        // formatDateFromUtc, and isMyDayEndedToday compares the result with today.
        String d = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        appSettings.updateConfigValue("dateLastMyDayEnded", d);
    }

    public void markRateAppPressed() {
        editor.putBoolean("wasRateAppPressed", true);
        editor.commit();
    }

    public String getCurrentNotesCategory() {
        return prefs.getString("CURR_NOTES_CATEGORY", "");
    }

    public void setFixedBulletsMixedUpVersions(boolean fixed) {
        editor.putBoolean("isFixedBulletsMixedUpVersions", fixed);
        editor.commit();
    }

    public String getStartCalendarWithView() {
        return prefs.getString("startCalendarWithView",
                "weekly");
    }

    public boolean isShowStartMyDayOn() {
        return prefs.getBoolean("isShowStartMyDay_ON", false);
    }

    public void markDateLastMyDayStarted() {
        // Uses the same format and flag as markDateLastMyDayEnded, in its own config row.
        String d = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        appSettings.updateConfigValue("dateLastMyDayStarted", d);
    }

    public void incrementWasSetFocusForGetStarted() {
        int n = getWasSetFocusForGetStarted() + 1;
        editor.putInt("wasSetFocusForGetStarted", n);
        editor.commit();
    }

    public int getDailyHoursEnd() {
        return prefs.getInt("DailyHoursEnd", 24);
    }

    public void setDefaultGoogleTasksAccount(String name) {
        editor.putString("defaultGoogleTasksAccount", name);
        editor.commit();
    }

    public void setUseAdmobAds(boolean use) {
        editor.putBoolean("INIT_USE_ADMOB_ADS", use);
        editor.commit();
    }

    public long getStartMyDayCloseTime() {
        // 0 when Start My Day was never closed, which wasStartMyDayClosedToday treats as not
        // closed today.
        return prefs.getLong("START_MY_DAY_CLOSE_TIME", 0);
    }

    /**
     * Picks the day flag matching today's DAY_OF_WEEK in the device's default time zone; on a
     * Wednesday it returns the ShowStartMyDay_We flag. The master switch isShowStartMyDayOn is not
     * consulted here.
     */
    public boolean isStartMyDayForToday() {
        Calendar mCalendar = Calendar.getInstance();

        int day = mCalendar.get(Calendar.DAY_OF_WEEK);

        if (day == Calendar.SUNDAY) {
            return isShowStartMyDaySunday();
        } else if (day == Calendar.MONDAY) {
            return isShowStartMyDayMonday();
        } else if (day == Calendar.TUESDAY) {
            return isShowStartMyDayTuesday();
        } else if (day == Calendar.WEDNESDAY) {
            return isShowStartMyDayWednesday();
        } else if (day == Calendar.THURSDAY) {
            return isShowStartMyDayThursday();
        } else if (day == Calendar.FRIDAY) {
            return isShowStartMyDayFriday();
        } else if (day == Calendar.SATURDAY) {
            return isShowStartMyDaySaturday();
        }

        return true;
    }

    public void markLastGoogleTaskSync() {
        // Stored in the database config table; isSyncDue reads it back through
        // getLastGoogleTaskSync(false).
        String s = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        appSettings.updateConfigValue("lastGoogleTaskSync", s);
    }

    public void markFeelingsAboutAppShown() {
        editor.putBoolean("wasShownFeelingsAboutApp", true);
        editor.commit();
    }

    public int getDailyHoursStart() {
        return prefs.getInt("DailyHoursStart", 7);
    }

    public void setProblematicSonyXperiaDevice(boolean problematic) {
        editor.putBoolean("IS_PROBLEMATIC_SONY_EXPERIA_DEVICE", problematic);
        editor.commit();
    }

    public String getDateLastMyDayEnded() {
        String date = appSettings.getConfigValue("dateLastMyDayEnded");
        // The config value is treated as UTC and converted by formatDateFromUtc before it is
        // returned.
        String ret = CommonUtils.formatDateFromUtc(date, "yyyy-MM-dd HH:mm:ss");

        return ret;
    }

    public boolean isHintCalendarScrollShown() {
        return prefs.getBoolean("isShown_Hint_CalendarScroll", false);
    }

    public void incrementFocusStarted() {
        int n = getNrTimesFocusStarted() + 1;
        editor.putInt("nr_times_focus_started", n);
        editor.commit();
    }

    /**
     * Marks the progress report upgrade done only once createProgressTables reports success.
     * Otherwise it leaves the flag unset, so the check runs again next time.
     */
    public void upgradeProgressReportsIfNeeded() {

        boolean alreadyComplete = isUpgradeProgressReportTables();
        if (alreadyComplete) {
            return;
        }

        // createProgressTables is tried on every call until it succeeds once; after that the
        // stored flag returns early without touching the database.
        final boolean created = appSettings.createProgressTables();

        if (created) {
            setUpgradeProgressReportTables(true);
            return;
        }

    }

    /**
     * The stored int indexes values(). Example: nothing stored gives Digits (ordinal 0), a stored
     * 2 gives Classic.
     */
    public DatePickerType getDatePickerType() {
        int ordinal = prefs.getInt("DATEPICKERTYPE",
                DatePickerType.Digits.ordinal());
        return DatePickerType.values()[ordinal];
    }

    public void setSevenInchTablet(boolean b) {
        editor.putBoolean("isSevenInchTablet", b);
        editor.commit();
    }

    /**
     * "Su" is returned only when no database object was supplied; otherwise the raw config value
     * is returned, such as "Mo", which isStartWeekMonday checks for.
     */
    public String getStartWeekWith() {
        String ret = "Su";
        if (appSettings != null) {
            ret = appSettings.getConfigValue("startWeekWith");
        }
        return ret;
    }

    public boolean isHintInactiveTasksInReviewShown() {
        return prefs.getBoolean("isShown_Hint_InactiveTasksInReview", false);
    }

    public void incrementAddLocationStarted() {
        int n = getNrTimesAddLocationStarted() + 1;
        editor.putInt("nrTimesAddLocationStarted", n);
        editor.commit();
    }

    /**
     * Returns true once the upgrade is complete, either from an earlier run or because the sharing
     * tables were just created. It returns false while the upgrade is still pending.
     */
    public boolean upgradeSharingTablesIfNeeded() {
        boolean alreadyComplete = isUpgradeSharingTables();
        if (alreadyComplete) {
            return true;
        }

        // Runs on each call until it succeeds once, after which the stored flag answers without
        // reaching the database; a failed attempt returns false and leaves the flag unset.
        final boolean created = appSettings.createSharingTables();

        if (created) {
            setUpgradeSharingTables(true);
            return true;
        }
        return false;
    }

    /**
     * Returns the stored account name; only when it is empty and the permission check passes does
     * it ask AccountManager for "com.google" accounts. The account found is returned but not
     * stored, so the next call with nothing stored queries again.
     */
    public String getDefaultGoogleAccount() {

        String ret = prefs.getString("DefaultGoogleAccount", "");
        if (!CommonUtils.isNotEmpty(ret) && PermissionHelper.checkPermission(context, false)) {
            try {
                AccountManager manager = AccountManager.get(context);
                Account[] accounts = manager.getAccountsByType("com.google");

                if (accounts.length > 0) {
                    // Takes the first account AccountManager lists; with several Google accounts
                    // on the device, no other is considered.
                    ret = accounts[0].name;
                }
            } catch (Exception e) {
                // Any exception from the account query is printed and the stored value, empty in
                // this branch, is returned.
                e.printStackTrace();
            }
        }

        return ret;
    }

    public void setShowStartMyDayOn(boolean b) {
        editor.putBoolean("isShowStartMyDay_ON", b);
        editor.commit();
    }

    public boolean isStartWeekMonday() {
        String s = getStartWeekWith();
        if (s.equals("Mo")) {
            return true;
        }

        return false;
    }

    public boolean isHintLongClickAddAppShown() {
        return prefs.getBoolean("isShown_Hint_LongClickAddApp", false);
    }

    public void incrementAssNotesDrawingStarted() {
        int n = getNrTimesAssNotesDrawingStarted() + 1;
        editor.putInt("nrTimesAssNotesDrawingStarted", n);
        editor.commit();
    }

    public boolean isDbListsSortingUpgraded() {
        return prefs.getBoolean("UPGRADED_DB_LISTS_SORTING", false);
    }

    /**
     * A stored id wins; otherwise getDefaultCalendarIdFromProvider queries the calendar provider
     * and stores any id it settles on, so later calls read it from preferences.
     */
    public String getDefaultCalendarId() {
        String ret = prefs.getString("DefaultCalendarID_AndroidCalendarProvider", "");

        // Null and empty are both treated as not set.
        if (ret == null || (ret != null && ret.length() == 0)) {
            ret = getDefaultCalendarIdFromProvider();
        }

        CommonUtils.logDebug("DEFAULT CALENDAR " + ret);
        return ret;
    }

    public void setSmallPhone(boolean b) {
        editor.putBoolean("isSmallPhone", b);
        editor.commit();
    }

    public String getTaskListFilterAssGoalId() {
        return prefs.getString("TASKLIST_STR_FILTER_ASSGOALID", "");
    }

    public boolean isLongClickDailyTasks() {
        return prefs.getBoolean("LongClickDailyTasks", false);
    }

    public void incrementFeelingsShown() {
        int n = getNrTimesFeelingsShown() + 1;
        editor.putInt("nrTimesFeelingsShown", n);
        editor.commit();
    }

    public boolean isUseAndroidWear() {
        return prefs.getBoolean("USE_ANDROID_WEAR", false);
    }

    public String getDefaultGoogleTasksAccount() {
        return prefs.getString("defaultGoogleTasksAccount", "");
    }

    public void setTablet(boolean b) {
        editor.putBoolean("isTablet", b);
        editor.commit();
    }

    public String getTaskListFilterCategory() {
        return prefs.getString("TASKLIST_STR_FILTER_CATEGORY", "");
    }

    public boolean isHintLongClickOnAppShown() {
        return prefs.getBoolean("isShown_Hint_LongClickOnApp", false);
    }

    public void incrementInviteUserFeatureUsed() {
        int n = getNrTimesInviteUserFeatureUsed() + 1;
        editor.putInt("NUMBER_TIMES_INVITE_USER_FEATURE_USED", n);
        editor.commit();
    }

    /**
     * All three must hold: the useCalendarProvider flag (default true), an SDK of at least 14, and
     * the calendar permission. isAutoSyncGoogleCalendar returns false whenever this returns true.
     */
    public boolean isCalendarProviderEnabled() {
        return prefs.getBoolean("useCalendarProvider", true)
                && DeviceUtils.isSdkAtLeast14() && deviceUtils.hasCalendarPermission();
    }

    public int getDefaultReminderMinutes() {
        return prefs.getInt("default_reminder_minutes", 5);
    }

    public void setLinkAppointmentsToGoals(boolean n) {
        editor.putBoolean("linkAppointmentsToGoals", n);
        editor.commit();
    }

    public String getTaskListState() {
        // The default is the name of TaskListFilter.FilterType.Today.
        return prefs.getString("TASKLIST_STATE", TaskListFilter.FilterType.Today.toString());
    }

    public boolean isHintLongClickMapSelectShown() {
        return prefs
                .getBoolean("isShown_Hint_LongClickOnMapToSetMarker_Select", false);
    }

    public void incrementPlanFutureStarted() {
        int n = getNrTimesPlanFutureStarted() + 1;
        editor.putInt("nrTimesPlanFutureStarted", n);
        editor.commit();
    }

    public boolean isUseColorForMonthly() {
        return prefs.getBoolean("useColorForMonthly", true);
    }

    public void setShowDefaultReminder(boolean b) {
        editor.putBoolean("show_default_reminder", b);
        editor.commit();
    }

    public boolean isShowCloudBeta() {
        return prefs.getBoolean("doShowCloudBeta", false);
    }

    public String getTaskListFiltering() {
        return prefs.getString("TASKLIST_STR_FILTERING",
                "includeLater");
    }

    public boolean isHintLongClickMapShown() {
        return prefs.getBoolean("isShown_Hint_LongClickOnMapToSetMarker", false);
    }

    public void incrementProgressReportsUsed() {
        int n = getNrTimesProgressReportsUsed() + 1;
        editor.putInt("NumberOfTimesProgressReportsUsed", n);
        editor.commit();
    }

    public boolean isUseColorForWeekly() {
        return prefs.getBoolean("useColorForWeekly", false);
    }

    public int getEditTheme() {
        return prefs.getInt("intEditTheme", 11);
    }

    public void setShowBirthdays(boolean b) {
        editor.putBoolean("showBirthdays", b);
        editor.commit();
    }

    public int getTheme() {
        return prefs.getInt("intTheme", 1);
    }

    public boolean isHintMoveResizeAppShown() {
        return prefs.getBoolean("isShown_Hint_MoveResizeApp", false);
    }

    public void incrementHintFocusShown() {
        int n = getNrTimesShownHintFocus() + 1;
        editor.putInt("nrTimesShownHintFocus", n);
        editor.commit();
    }

    public boolean isUseDiary() {
        return prefs.getBoolean("useDiary", false);
    }

    public String getExpandedInactiveTaskCategories() {
        return prefs.getString("EXPANDED_INACTIVETASKS_TASKCATEGORIES", "");
    }

    public void setShowCheckboxesListWidget(boolean b) {
        editor.putBoolean("SHOW_CHECKBOXES_LISTWIDGET", b);
        editor.commit();
    }

    public TimePickerType getTimePickerType() {
        int ordinal = prefs.getInt("TIMEPICKERTYPE",
                TimePickerType.Digits.ordinal());
        return TimePickerType.values()[ordinal];
    }

    public boolean isHintNotesShown() {
        return prefs.getBoolean("isShown_Hint_Notes", false);
    }

    public void markStartMyDayClosed() {
        // Uses the same clock as System.currentTimeMillis; wasStartMyDayClosedToday compares this
        // value with the start of the current day.
        long n = new Date().getTime();

        editor.putLong("START_MY_DAY_CLOSE_TIME", n);
        editor.commit();
    }

    public boolean isUseDiaryEncryption() {
        return prefs.getBoolean("USE_DIARY_ENCRYPTION", false);
    }

    public boolean isFeatureUnavailable() {

        return false;
    }

    /**
     * Exact, case-sensitive valueOf: a stored "Tasks_ByList" gives Tasks_ByList, but
     * "tasks_bylist" throws IllegalArgumentException, which is caught and printed before
     * Tasks_ByDate is returned.
     */
    public ExpViewMode getExpViewMode() {
        String defaultName = ExpViewMode.Tasks_ByDate.toString();

        String s = prefs.getString("expViewMode", defaultName);

        try {
            ExpViewMode mode = ExpViewMode.valueOf(s);
            if (mode != null) {
                return mode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ExpViewMode.Tasks_ByDate;
    }

    public void setShowCompletedTasksListWidget(boolean b) {
        editor.putBoolean("SHOW_COMPLETED_TASKS_LISTWIDGET", b);
        editor.commit();
    }

    public long getTimeSinceLastWidgetUpdate() {
        return prefs.getLong("TimeSinceLastWidgetUpdate", 0);
    }

    public boolean isHintSortByDragShown() {
        return prefs.getBoolean("isShown_Hint_Sort_ByDrag", false);
    }

    public void markStartMyDayFreemiumShown() {
        long now = Calendar.getInstance().getTimeInMillis();
        editor.putLong("LAST_TIME_START_MY_DAY_FREEMIUM_SHOWN", now);
        editor.commit();
    }

    public boolean isLegacyUnavailable() {
        return false;
    }

    public String getGcmTokenForDevice() {
        return prefs.getString("GCM_TOKEN_FOR_DEVICE", "");
    }

    public void setShowCompletedTasksTaskView(boolean b) {
        editor.putBoolean("SHOW_COMPLETED_TASKS_TASKVIEW", b);
        editor.commit();
    }

    public int getTimerSound() {
        // Sounds are stored as Settings.AlarmSound ordinals; the default is the ordinal of String,
        // so reordering that enum changes which sound stored numbers mean.
        return prefs.getInt("Timer_Sound", Settings.AlarmSound.String.ordinal());
    }

    public boolean isHintStartTimerShown() {
        return prefs.getBoolean("isShown_Hint_StartTimer", false);
    }

    public void markForceCalendarProviderSync() {
        // Read by isForceCalendarProviderSyncDue, which waits more than eight minutes after this
        // mark.
        final long timeMillis = Calendar.getInstance().getTimeInMillis();
        editor.putLong("last_Time_forceGoogleCalendarProviderSync", timeMillis);
        editor.commit();
    }

    public boolean hasDiaryPassword() {

        // True only for a non-empty stored diary password.
        String pw = getDiaryPassword();
        return CommonUtils.isNotEmpty(pw);
    }

    /**
     * Returns 10 for any target not handled below. Phone and tablet read the same keys and differ
     * only in their defaults, so a size stored through setFontSize(target, size) applies on both.
     */
    public int getFontSize(Settings.FontSizeTarget t) {
        int ret = 10;

        // Example: with nothing stored, Daily on a tablet gives 18, on a small phone 12, and on
        // another phone 14.
        if (!isTablet()) {
            if (t == Settings.FontSizeTarget.Task) {
                ret = prefs.getInt("FontSize_Task", 16);
            } else if (t == Settings.FontSizeTarget.TaskCategory) {
                ret = prefs.getInt("FontSize_TaskCategory", 10);
            } else if (t == Settings.FontSizeTarget.Daily) {
                // The small-phone flag only changes the Daily default on phones.
                if (isSmallPhone()) {
                    ret = prefs.getInt("FontSize_Daily", 12);
                } else {
                    ret = prefs.getInt("FontSize_Daily", 14);
                }
            } else if (t == Settings.FontSizeTarget.Weekly) {
                ret = prefs.getInt("FontSize_Weekly", 13);
            } else if (t == Settings.FontSizeTarget.Weekly_Horiz) {
                ret = prefs.getInt("FontSize_WeeklyHoriz", 12);
            } else if (t == Settings.FontSizeTarget.Monthly) {
                ret = prefs.getInt("FontSize_Monthly", 12);
            } else if (t == Settings.FontSizeTarget.Notes) {
                ret = prefs.getInt("FontSize_Notes", 14);
            }

        } else {
            if (t == Settings.FontSizeTarget.Task) {
                ret = prefs.getInt("FontSize_Task", 20);
            } else if (t == Settings.FontSizeTarget.TaskCategory) {
                ret = prefs.getInt("FontSize_TaskCategory", 12);
            } else if (t == Settings.FontSizeTarget.Daily) {
                ret = prefs.getInt("FontSize_Daily", 18);
            } else if (t == Settings.FontSizeTarget.Weekly) {
                ret = prefs.getInt("FontSize_Weekly", 18);
            } else if (t == Settings.FontSizeTarget.Weekly_Horiz) {
                ret = prefs.getInt("FontSize_WeeklyHoriz", 16);
            } else if (t == Settings.FontSizeTarget.Monthly) {
                ret = prefs.getInt("FontSize_Monthly", 15);
            } else if (t == Settings.FontSizeTarget.Notes) {
                ret = prefs.getInt("FontSize_Notes", 18);
            }

        }

        return ret;
    }

    public String getLastCloudSync(boolean unformatted) {
        // Stored as a UTC text timestamp. When nothing is stored a fixed placeholder timestamp is
        // returned, and resetSyncState writes that same placeholder back.
        String ret = prefs.getString("lastCloudSync", "2010-01-01 00:00:00");

        // Converted to local form by formatDateFromUtc unless the caller asks for the stored text
        // unchanged.
        if (!unformatted) {
            ret = CommonUtils.formatDateFromUtc(ret, "yyyy-MM-dd HH:mm:ss");
        }
        return ret;
    }

    public void setWidgetFontSizeAgendaAppointments(float f) {
        editor.putFloat("WIDGET_FONTSIZE_AGENDA_APPOINTMENTS", f);
        editor.commit();
    }

    /**
     * The key is the fixed prefix plus the decimal ordinal: ordinal 2 gives
     * "WAS_YEARLYGOALS_SHOWN2", which isYearlyGoalsShown(2) reads.
     */
    public void setYearlyGoalsShown(int ordinal, boolean b) {
        String strYear = Integer.toString(ordinal);
        String key = "WAS_YEARLYGOALS_SHOWN" + strYear;

        editor.putBoolean(key, b);
        editor.commit();
    }

    public void setCleanupMode(CleanupMode m) {
        editor.putString("CLEANUP_MODE", m.toString());
        editor.commit();
    }

    public void setDatePickerType(DatePickerType type) {
        editor.putInt("DATEPICKERTYPE", type.ordinal());
        editor.commit();
    }

    public void setExpViewMode(ExpViewMode m) {
        editor.putString("expViewMode", m.toString());
        editor.commit();
    }

    public void setReminderMode(ReminderMode m) {
        editor.putString("REMINDER_MODE", m.toString());
        editor.commit();
    }

    /**
     * Writes only the flag for the chosen source; the cloud case does not clear the login the way
     * setAutoSyncCloud(false) does.
     */
    public void setAutoSync(SyncSource src, boolean auto) {
        if (src == SyncSource.GCalendar) {
            editor.putBoolean("isAutoSyncGoogleCalendar", auto);
        } else if (src == SyncSource.GTasks) {
            editor.putBoolean("isAutoSyncGoogleTasks", auto);
        } else if (src == SyncSource.Cloud) {
            editor.putBoolean("isAutoSyncCloud", auto);
        } else {
            // Combined or All sources return here before any put or commit, so the call writes
            // nothing.
            return;
        }

        editor.commit();
    }

    public void setTimePickerType(TimePickerType type) {
        editor.putInt("TIMEPICKERTYPE", type.ordinal());
        editor.commit();
    }

    /**
     * Appends without checking for an existing entry, so adding the same title and goal id twice
     * stores two entries; removeCollapsedTaskCategory then removes one per call, starting with the
     * last.
     */
    public void addCollapsedTaskCategory(ListEntry e) {
        String c = getCollapsedTaskCategories();

        // entries are separated by one marker, title and goal id by another
        StringBuffer sb = new StringBuffer(c);
        sb.append("-D-zzzyzzz-L-I-");
        sb.append(e.title);
        sb.append("-IzzNzz-zLzz--");
        sb.append(e.getGoalId());

        setCollapsedTaskCategories(sb.toString());

    }

    /**
     * The interval is stored in milliseconds. The provider name must exactly match "Calendar",
     * "Tasks" or "Cloud"; any other name writes nothing.
     */
    public void updateSyncInterval(String syncProviderName, long newInterval) {
        CommonUtils.logDebug("updateSyncInterval " + syncProviderName);
        CommonUtils.logDebug("updateSyncInterval update " + newInterval);

        if (syncProviderName.equals("Calendar")) {
            editor.putLong("GoogleCalendarSyncInterval", newInterval);
            editor.commit();
            return;
        } else if (syncProviderName.equals("Tasks")) {
            editor.putLong("GoogleTaskSyncInterval", newInterval);
            editor.commit();
            return;
        } else if (syncProviderName.equals("Cloud")) {
            CommonUtils.logDebug("updateSyncInterval CLOUD");
            editor.putLong("CloudSyncInterval", newInterval);
            editor.commit();
            return;
        }
    }

    /**
     * Adds the category when collapsed is true and removes it when false; a category already
     * present stays once, since the value is a set.
     */
    public void setCollapsedGoalCategory(String category, boolean collapsed) {
        Set<String> collapsedCats = getCollapsedGoalCategories();
        // Works on a copy because the set from getStringSet must not be changed, and storing a new
        // set object makes the change reach putStringSet.
        Set<String> nowacollapsedCats = new HashSet<String>(collapsedCats);

        CommonUtils.logDebug("lwhile category " + category);

        boolean found = false;
        Iterator<String> i = nowacollapsedCats.iterator();

        String compare = null;
        // Removal goes through Iterator.remove, since removing from the set directly during this
        // loop would throw ConcurrentModificationException.
        while (i.hasNext()) {
            compare = i.next();
            CommonUtils.logDebug("lwhile (iterator.hasNext " + compare);
            if (compare.equals(category)) {
                if (collapsed) {
                    found = true;
                } else {
                    i.remove();
                }
            }

        }

        // Only a collapse of a category not yet present adds it.
        if (collapsed && !found) {
            nowacollapsedCats.add(category);
        }

        // The whole set is replaced under the key on each call.
        editor.putStringSet("COLLAPSED_GOAL_CATEGORIES", nowacollapsedCats);
        editor.commit();

    }

    public boolean isAgendaExcludeEmptyDayHeaders() {
        return prefs.getBoolean("Agenda_exludeEmptyDayHeaders", true);
    }

    /**
     * Expects a Calendar day constant, SUNDAY (1) through SATURDAY (7); Calendar.MONDAY returns
     * the ShowStartMyDay_Mo flag. Any other number matches no branch and returns false.
     */
    public boolean isDayOfWeekEnabled(int dayOfWeek) {
        boolean onEntireWeek = false;

        if (dayOfWeek == Calendar.SUNDAY) {
            if (isShowStartMyDaySunday()) {
                return true;
            }
        } else if (dayOfWeek == Calendar.MONDAY) {
            if (isShowStartMyDayMonday()) {
                return true;
            }
        } else if (dayOfWeek == Calendar.TUESDAY) {
            if (isShowStartMyDayTuesday()) {
                return true;
            }
        } else if (dayOfWeek == Calendar.WEDNESDAY) {
            if (isShowStartMyDayWednesday()) {
                return true;
            }
        } else if (dayOfWeek == Calendar.THURSDAY) {
            if (isShowStartMyDayThursday()) {
                return true;
            }
        } else if (dayOfWeek == Calendar.FRIDAY) {
            if (isShowStartMyDayFriday()) {
                return true;
            }
        } else if (dayOfWeek == Calendar.SATURDAY) {
            if (isShowStartMyDaySaturday()) {
                return true;
            }
        }

        return onEntireWeek;
    }

    public boolean isCloudUserId(long cloudUserId) {

        return getCloudUserId() == cloudUserId;
    }

    /**
     * Returns false for a source whose auto sync is off, and for any source other than GTasks,
     * GCalendar or Cloud. An interval of -1 means the stored interval for that source. A last sync
     * on an earlier day makes the sync due regardless of interval; only a last sync today is
     * measured against the interval.
     */
    public boolean isSyncDue(SyncSource syncSrc, long syncInterval) {
        boolean ret = true;
        boolean isSyncSource = false;
        if (syncSrc == SyncSource.GTasks) {
            if (!isAutoSyncGoogleTasks()) {
                return false;
            }
            isSyncSource = true;

            // -1 selects the stored Google Tasks interval, 1,800,000 ms (30 minutes) when none is
            // stored.
            if (syncInterval == -1) {
                syncInterval = getGoogleTaskSyncInterval();
            }

            String lastSync = getLastGoogleTaskSync(false);
            // Null or empty is replaced by the fixed placeholder timestamp, which is never today,
            // so a source that has never synced is due.
            if (lastSync == null || lastSync != null && lastSync.length() == 0) {
                lastSync = "2010-01-01 00:00:00";
            }
            // Example: interval 30 minutes, last sync today at 10:00. At 10:20 the difference is
            // 1,200,000 ms, below 1,800,000, so ret becomes false; at 10:40 it is 2,400,000 ms and
            // the sync is due.
            if (CommonUtils.isToday(lastSync, "yyyy-MM-dd HH:mm:ss")) {
                long ms = CommonUtils.absMillisDifference(CommonUtils.currentDateFormatted(
                        "yyyy-MM-dd HH:mm:ss", false), lastSync);

                if (ms < syncInterval) {
                    ret = false;
                }
            }
        } else if (syncSrc == SyncSource.GCalendar) {
            if (!isAutoSyncGoogleCalendar()) {
                return false;
            }
            isSyncSource = true;

            if (syncInterval == -1) {
                syncInterval = getGoogleCalendarSyncInterval();
            }

            String lastSync = getLastGoogleCalendarSync(false);
            // Same placeholder rule as the Google Tasks branch, applied to the calendar sync time.
            if (lastSync == null || lastSync != null && lastSync.length() == 0) {
                lastSync = "2010-01-01 00:00:00";
            }
            if (CommonUtils.isToday(lastSync, "yyyy-MM-dd HH:mm:ss")) {
                long ms = CommonUtils.absMillisDifference(CommonUtils.currentDateFormatted(
                        "yyyy-MM-dd HH:mm:ss", false), lastSync);
                if (ms < syncInterval) {
                    ret = false;
                }
            }
        } else if (syncSrc == SyncSource.Cloud) {
            if (!isAutoSyncCloud()) {
                return false;
            }
            isSyncSource = true;
            if (syncInterval == -1) {
                syncInterval = getCloudSyncInterval();
            }

            String lastSync = getLastCloudSync(false);
            // Same placeholder rule, applied to the cloud sync time from preferences rather than
            // the database.
            if (lastSync == null || (lastSync != null && lastSync.length() == 0)) {
                lastSync = "2010-01-01 00:00:00";
            }
            if (CommonUtils.isToday(lastSync, "yyyy-MM-dd HH:mm:ss")) {
                long ms = CommonUtils.absMillisDifference(CommonUtils.currentDateFormatted(
                        "yyyy-MM-dd HH:mm:ss", false), lastSync);

                if (ms < syncInterval) {
                    ret = false;
                }
            }

        }

        // Catches All, GTasksOrCloud and GCalendarOrCloud, which match none of the branches above.
        if (!isSyncSource) {
            ret = false;
        }
        return ret;
    }

    public boolean isInviteUserAllowed(AppController appCtrl) {
        // Blocks only when monetizing for PrefKey.promoVersion and the count exceeds 3: counts 0
        // to 3 pass, so four uses are allowed if each use is recorded with
        // incrementInviteUserFeatureUsed.
        if (appCtrl.shouldMonetize(PrefKey.promoVersion)
                && getNrTimesInviteUserFeatureUsed() > 3) {
            return false;
        }

        return true;
    }

    public boolean isAppPassword(String pw) {
        // Case-sensitive exact comparison; pw must not be null, since equals is called on it.
        String oldPw = getAppPassword();

        if (pw.equals(oldPw)) {
            return true;
        }
        return false;
    }

    public long getGoogleCalendarSyncInterval() {
        // 30 * 60 * 1000 = 1,800,000 ms, used by isSyncDue when passed -1 for GCalendar.
        return prefs.getLong("GoogleCalendarSyncInterval", 30 * 60 * 1000);
    }

    public void setShowExpView(boolean b) {
        editor.putBoolean("showExpView", b);
        editor.commit();
    }

    public String getTimerSoundCustomFilePath() {
        return prefs.getString("timerSoundCustomFilePath", "");
    }

    public boolean isHintStrikeThroughTasksShown() {
        return prefs.getBoolean("isShown_Hint_StrikeThroughTasks", false);
    }

    public void markToastExpShownByDate() {
        editor.putBoolean("WASSHOWN_TOASTEXPSHOWBYDATE", true);
        editor.commit();
    }

    public boolean isUseProgressReports() {
        return prefs.getBoolean("USE_PROGRESS_REPORTS", false);
    }

    public String getLastGoogleCalendarSync(boolean unformatted) {
        // Read from the database config table; setLastGoogleCalendarSync writes it there.
        String d = appSettings.getConfigValue("lastGoogleCalendarSync");
        if (!unformatted) {
            d = CommonUtils.formatDateFromUtc(d, "yyyy-MM-dd HH:mm:ss");
        }
        return d;
    }

    public void setWidgetFontSizeAgendaDates(float f) {
        editor.putFloat("WIDGET_FONTSIZE_AGENDA_DATES", f);
        editor.commit();
    }

    public void setStartMyDayCloseTime(long n) {
        editor.putLong("START_MY_DAY_CLOSE_TIME", n);
        editor.commit();
    }

    /**
     * Uses the same entry format as addCollapsedTaskCategory, under its own key, and likewise
     * appends without checking for duplicates.
     */
    public void addExpandedInactiveTaskCategoryItem(ListEntry e) {
        String c = getExpandedInactiveTaskCategories();

        StringBuffer sb = new StringBuffer(c);
        sb.append("-D-zzzyzzz-L-I-");
        sb.append(e.title);
        sb.append("-IzzNzz-zLzz--");
        sb.append(e.getGoalId());

        setExpandedInactiveTaskCategories(sb.toString());

    }

    public boolean isGoogleTasksAnimate() {
        return prefs.getBoolean("GTTASKS_ANIMATE", true);
    }

    /**
     * False whenever a promo unlock is active. Otherwise all three must hold: the build's is_light
     * string resource equals "true" ignoring case, the database reports no purchased goals, and
     * the start count is strictly greater than ad.
     */
    public boolean shouldShowLightAds(int ad) {
        if (isPromoCodeActive()) {
            return false;
        }

        if (context.getString(R.string.is_light).equalsIgnoreCase("true")
                && !appSettings.hasPurchasedGoals() && getNumberOfStarts() > ad) {
            return true;
        }

        return false;
    }

    public boolean isDiaryPassword(String pw) {
        // Case-sensitive exact comparison with the stored diary password; pw must not be null.
        if (pw.equals(getDiaryPassword())) {
            return true;
        }
        return false;
    }

    public long getGoogleTaskSyncInterval() {
        // 1,800,000 ms (30 minutes) by default; updateSyncInterval("Tasks", ...) replaces it.
        return prefs.getLong("GoogleTaskSyncInterval", 30 * 60 * 1000);
    }

    public void setShowFocusMainInSettings(boolean b) {
        editor.putBoolean("SHOW_FOCUS_MAIN_IN_SETTINGS", b);
        editor.commit();
    }

    public float getWidgetFontSizeAgendaAppointments() {
        return prefs.getFloat("WIDGET_FONTSIZE_AGENDA_APPOINTMENTS", 12);
    }

    public boolean isHintTaskViewShown() {
        return prefs.getBoolean("isShown_Hint_TaskView", false);
    }

    public void markToastExpShownByList() {
        editor.putBoolean("WASSHOWN_TOASTEXPSHOWBYLIST", true);
        editor.commit();
    }

    public boolean isRepeatReminderIfUnnoticed() {
        return prefs.getBoolean("REPEAT_REMINDER_IF_UNNOTICED", false);
    }

    /**
     * With Google Calendar auto sync, returns the calendar's background colour (color_bg), using the
     * most used calendar when no id is given. Otherwise it returns a random colour index as
     * text.
     */
    public String getCalendarBackgroundColorOrDefault(String defaultCalendarId) {
        String ret = "";

        // The auto-sync check also requires the calendar provider to be off, because
        // isAutoSyncGoogleCalendar returns false while it is enabled.
        boolean autosyncGoogleCalendar = isAutoSyncGoogleCalendar();
        if (autosyncGoogleCalendar) {

            String calId = defaultCalendarId;
            // A null or empty id falls back to the most used calendar from the database.
            if (calId == null || (calId != null && calId.length() == 0)) {
                calId = appSettings.getMostUsedCalendar();
            }

            // Index 0 is the background value and index 1 the foreground value that
            // getCalendarForegroundColorOrDefault returns.
            String[] list = appSettings.getGoogleCalendarColors(calId);
            ret = list[0];

        } else {
            // The index is returned as decimal text, not as a colour string.
            ret = Integer.toString(CommonUtils.randomColorIndex("noAlpha"));
        }

        return ret;
    }

    public String getLastGoogleTaskSync(boolean unformatted) {
        String lastTaskSync = appSettings.getConfigValue("lastGoogleTaskSync");

        if (!unformatted) {
            lastTaskSync = CommonUtils.formatDateFromUtc(lastTaskSync, "yyyy-MM-dd HH:mm:ss");
        }
        return lastTaskSync;
    }

    public void setWidgetFontSizeList(float f) {
        editor.putFloat("WIDGET_FONTSIZE_LIST", f);
        editor.commit();
    }

    public void setAutoBackupInterval(int d) {
        editor.putInt("AutoBackupInterval", d);
        editor.commit();
    }

    public void setCloudUserId(long id) {
        editor.putLong("CLOUD_USERID", id);
        editor.commit();
    }

    public boolean isGoogleTasksAutoPostpone() {
        return prefs.getBoolean("GTTASKS_AUTO_POSTPONE", true);
    }

    /**
     * Matches only when both the title and the goal id equal the category's. An entry stored
     * without an id compares its id as "" against the category's goal id.
     */
    public boolean isExpandedInactiveTaskCategory(ListEntry cat) {

        String catId = cat.getGoalId();
        String expanded = getExpandedInactiveTaskCategories();
        // The string begins with the entry marker, so split yields an empty first piece, which
        // isNotEmpty skips.
        String[] split = expanded.split("-D-zzzyzzz-L-I-");

        for (String s : split) {
            if (CommonUtils.isNotEmpty(s)) {
                String[] splitSub = s.split("-IzzNzz-zLzz--");

                if (splitSub != null) {

                    String title = splitSub[0];
                    String id = "";
                    if (splitSub.length > 1) {
                        id = splitSub[1];
                    }

                    // A category whose title was stored with a different goal id is not treated as
                    // expanded.
                    if (title != null && title.equals(cat.title) && id != null && id.equals(catId)) {
                        return true;
                    }

                }
            }
        }

        return false;
    }

    public void setShowHolidays(boolean b) {
        editor.putBoolean("showHolidays", b);
        editor.commit();
    }

    public boolean isHideRepeatingAppointments() {
        return prefs.getBoolean("HideRepeatingAppointments", false);
    }

    public float getWidgetFontSizeAgendaDates() {
        return prefs.getFloat("WIDGET_FONTSIZE_AGENDA_DATES", 16);
    }

    public boolean isSmallPhone() {
        return prefs.getBoolean("isSmallPhone", false);
    }

    public void markShowCloudBeta() {
        editor.putBoolean("doShowCloudBeta", true);
        editor.commit();
    }

    public boolean isUseSoundForReminder() {
        return prefs.getBoolean("useSoundForReminder", true);
    }

    /**
     * Uses the same lookup as getCalendarBackgroundColorOrDefault but returns the foreground colour
     * (color_fg). Without Google Calendar auto sync it returns white.
     */
    public String getCalendarForegroundColorOrDefault(String defaultCalendarId) {
        String ret = "";

        boolean autosyncGoogleCalendar = isAutoSyncGoogleCalendar();
        // Uses the same auto-sync condition as the background lookup; without it "#FFFFFF" is
        // returned.
        if (autosyncGoogleCalendar) {

            String calId = defaultCalendarId;
            if (calId == null || (calId != null && calId.length() == 0)) {
                calId = appSettings.getMostUsedCalendar();
            }

            String[] list = appSettings.getGoogleCalendarColors(calId);
            ret = list[1];

        } else {
            ret = "#FFFFFF";
        }

        return ret;
    }

    public void setWidgetFontSizeMonthAppointments(float f) {
        editor.putFloat("WIDGET_FONTSIZE_MONTH_APPOINTMENTS", f);
        editor.commit();
    }

    public void setEditTheme(int t) {
        editor.putInt("intEditTheme", t);
        editor.commit();
    }

    public void setTimeSinceLastWidgetUpdate(long m) {
        editor.putLong("TimeSinceLastWidgetUpdate", m);
        editor.commit();
    }

    public void setAmPm(boolean b) {
        editor.putBoolean("isAMPM", b);
        editor.commit();
    }

    public boolean isGoogleTasksChoosePriority() {
        return prefs.getBoolean("GTTASKS_CHOOSE_PRIORITY", false);
    }

    /**
     * Same parsing and matching as isExpandedInactiveTaskCategory, applied to the collapsed list.
     */
    public boolean isCollapsedTaskCategory(ListEntry cat) {
        String catId = cat.getGoalId();
        String collapsed = getCollapsedTaskCategories();
        String[] split = collapsed.split("-D-zzzyzzz-L-I-");

        for (String s : split) {
            if (CommonUtils.isNotEmpty(s)) {
                String[] splitSub = s.split("-IzzNzz-zLzz--");

                if (splitSub != null) {

                    String title = splitSub[0];
                    String id = "";
                    if (splitSub.length > 1) {
                        id = splitSub[1];
                    }

                    if (title != null && title.equals(cat.title) && id != null && id.equals(catId)) {
                        return true;
                    }

                }
            }
        }

        return false;
    }

    public String getHolidayXml() {
        return prefs.getString("HOLIDAY_XML", "");
    }

    public void setShowPostponeForSliderDialog(boolean f) {
        editor.putBoolean("SHOW_POSTPONE_FOR_SLIDER_DIALOG", f);
        editor.commit();
    }

    public float getWidgetFontSizeList() {
        return prefs.getFloat("WIDGET_FONTSIZE_LIST", 12);
    }

    public boolean isTablet() {
        return prefs.getBoolean("isTablet", false);
    }

    public void markCloudSyncServiceStarted() {
        long timeMillis = new Date().getTime();
        editor.putLong("LAST_TIME_CLOUD_SYNC_SERVICE_STARTED", timeMillis);
        editor.commit();
    }

    public boolean isUseVibrationForReminder() {
        return prefs.getBoolean("useVibrationForReminder", true);
    }

    public void setWidgetFontSizeMonthDates(float f) {
        editor.putFloat("WIDGET_FONTSIZE_MONTH_DATES", f);
        editor.commit();
    }

    public void setLastStartMyDayReminderWeekOfTheYear(int nWeek) {
        editor.putInt("lastStartMyDayReminderWeekOfTheYear", nWeek);
        editor.commit();
    }
    
    public void setLastDatePreparedTaskSortingStrings(long timeMillis) {
    	editor.putLong("last_date_preparedTaskSortingStrings", timeMillis);
    	editor.commit();
    }

    /**
     * Finds the matching entry and rebuilds the string without it; with no match nothing is
     * written.
     */
    public void removeCollapsedTaskCategory(ListEntry cat) {
        String catId = cat.getGoalId();
        String c = getCollapsedTaskCategories();
        String[] split = c.split("-D-zzzyzzz-L-I-");
        int foundIndex = -1;
        int n = 0;
        for (String s : split) {
            if (CommonUtils.isNotEmpty(s)) {
                String[] splitSub = s.split("-IzzNzz-zLzz--");

                if (splitSub != null) {

                    String title = splitSub[0];
                    String id = "";
                    if (splitSub.length > 1) {
                        id = splitSub[1];
                    }

                    if (title != null && title.equals(cat.title) && id != null && id.equals(catId)) {
                        // foundIndex is overwritten on each match, so when duplicates exist only
                        // the last one is removed.
                        foundIndex = n;
                    }

                }
            }
            // Counts every split piece, including the empty leading one, so foundIndex indexes
            // split directly.
            ++n;
        }

        // Example: "-D-zzzyzzz-L-I-W-IzzNzz-zLzz--1-D-zzzyzzz-L-I-H-IzzNzz-zLzz--2" splits into
        // "", "W...1" and "H...2"; removing W appends the kept pieces each followed by the marker,
        // giving "-D-zzzyzzz-L-I-H-IzzNzz-zLzz--2-D-zzzyzzz-L-I-". The readers skip empty pieces,
        // so the trailing marker does not change what they find.
        if (foundIndex != -1) {
            StringBuffer sb = new StringBuffer();
            final int N = split.length;
            for (int i = 0; i < N; ++i) {
                if (i != foundIndex) {
                    sb.append(split[i]);
                    sb.append("-D-zzzyzzz-L-I-");
                }
            }

            setCollapsedTaskCategories(sb.toString());
        }

    }

    public void setAutoSyncCloud(boolean b) {
        // Turning cloud sync off also clears the stored login; turning it on only sets the flag.
        editor.putBoolean("isAutoSyncCloud", b);

        editor.commit();

        if (!b) {

            // Email and password are cleared in the database config table and the cloud user id is
            // reset to 0, so isLoginEmailValid returns false and getAccountType returns 0
            // afterwards.
            appSettings.updateConfigValue("loginEmail", "");
            appSettings.updateConfigValue("loginPassword", "");
            setCloudUserId(0);
        }

    }

    public boolean isGoogleTasksShowDialogRemove() {
        return prefs.getBoolean("GTTASKS_SHOWDIALOG_REMOVE", false);
    }

    /**
     * Exact, case-sensitive membership check; a null category matches nothing and gives false.
     */
    public boolean isCollapsedGoalCategory(String category) {

        Set<String> collapsedCats = getCollapsedGoalCategories();
        Iterator<String> collapsedIterator = collapsedCats.iterator();

        String compare = "";
        while (collapsedIterator.hasNext()) {
            compare = collapsedIterator.next();
            if (compare.equals(category)) {
                return true;
            }
        }
        return false;
    }

    public long getLastPromoCodeUnlockedMillis() {
        // -1 stands for never unlocked; isPromoCodeActive then finds the 93-day window long past.
        return prefs.getLong("LAST_DATE_UNLOCKED_PROMO_CODE_COMPUTER_BILD", -1);
    }

    public void setShowQuickAdder(boolean b) {
        editor.putBoolean("SHOW_QUICK_ADDER", b);
        editor.commit();
    }

    public float getWidgetFontSizeMonthAppointments() {
        return prefs.getFloat("WIDGET_FONTSIZE_MONTH_APPOINTMENTS", 10);
    }

    public boolean isCategoryFilterOn() {
        return prefs.getBoolean("TASKLIST_FILTER_CATEGORY_ON", false);
    }

    public void incrementCleanupStarted() {
        int n = getNrTimeCleanupStarted() + 1;
        editor.putInt("NR_TIME_CLEANUP_STARTED", n);
        editor.commit();
    }

    public boolean isBlackThemeDisabled() {
        return prefs.getBoolean("WASBLACKTHEMEDISABLED", false);
    }

    public void incrementNumberOfStarts() {
        // The count is kept as text in the database config table; getNumberOfStarts parses it
        // back.
        String s = Integer.toString(getNumberOfStarts() + 1);

        appSettings.updateConfigValue("NumberOfStarts", s);
    }

    public void setWidgetFontSizeMonthHeader(float f) {
        editor.putFloat("WIDGET_FONTSIZE_MONTH_HEADER", f);
        editor.commit();
    }

    public void setOldThemeBeforeNightMode(int t) {
        editor.putInt("OLD_THEME_BEFORENIGHTMODE", t);
        editor.commit();

    }

    /**
     * Same removal as removeCollapsedTaskCategory, applied to the expanded inactive list: the last
     * match is removed and the kept pieces are rejoined, each followed by the entry marker.
     */
    public void removeExpandedInactiveTaskCategory(ListEntry cat) {
        String catId = cat.getGoalId();
        String c = getExpandedInactiveTaskCategories();
        String[] split = c.split("-D-zzzyzzz-L-I-");
        int foundIndex = -1;
        int n = 0;

        for (String s : split) {
            if (CommonUtils.isNotEmpty(s)) {
                String[] splitSub = s.split("-IzzNzz-zLzz--");

                if (splitSub != null) {

                    String title = splitSub[0];
                    String id = "";
                    if (splitSub.length > 1) {
                        id = splitSub[1];
                    }

                    if (title != null && title.equals(cat.title) && id != null && id.equals(catId)) {
                        foundIndex = n;
                    }

                }
            }

            ++n;

        }

        if (foundIndex != -1) {
            StringBuffer sb = new StringBuffer();
            final int N = split.length;
            for (int i = 0; i < N; ++i) {
                if (i != foundIndex) {
                    sb.append(split[i]);
                    sb.append("-D-zzzyzzz-L-I-");
                }
            }

            setExpandedInactiveTaskCategories(sb.toString());
        }

    }

    public void setCollapsedTaskCategories(String s) {
        editor.putString("COLLAPSED_TASKCATEGORIES", s);
        editor.commit();
    }

    public void setCalendarPermissionDeclined(boolean b) {

        editor.putBoolean("WAS_CALENDAR_PERMISSION_DECLINED", b);
        editor.commit();
    }

    public int getLastStartMyDayReminderWeekOfTheYear() {
        return prefs.getInt("lastStartMyDayReminderWeekOfTheYear", 1);
    }

    public void setShowRoundedAppointments(boolean b) {
        editor.putBoolean("showRoundedAppointments", b);
        editor.commit();
    }

    public float getWidgetFontSizeMonthDates() {
        return prefs.getFloat("WIDGET_FONTSIZE_MONTH_DATES", 12);
    }

    /**
     * Due when strictly more than 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms have passed since
     * markAppointmentGoalsUpdated. That product still fits in an int, unlike the 93-day promo
     * window. With no mark stored, the fixed default stands in for the last time.
     */
    public boolean isAppointmentGoalsUpdateDue() {
        final long last = prefs.getLong("lastAppointmentGoalsUpdated", 1262340610);

        long interval = 7 * 24 * 60 * 60 * 1000;

        final long timeMillis = Calendar.getInstance().getTimeInMillis();
        final long sincePrefChecked = timeMillis - last;
        if (sincePrefChecked > interval) {
            return true;
        }
        return false;

    }

    public void markSharingsLogChecked() {

        final long timeMillis = Calendar.getInstance().getTimeInMillis();
        editor.putLong("SharingsLogCheck", timeMillis);
        editor.commit();
    }

    public boolean isBlackThemeEnabled() {
        return prefs.getBoolean("WASBLACKTHEMEENABLED", false);
    }

    public int getNumberOfStarts() {
        // Null or empty counts as 0; any other non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        String c = appSettings.getConfigValue("NumberOfStarts");
        if (c == null || c.length() == 0) {
            c = "0";
        }

        return Integer.parseInt(c);
    }

    public void setWidgetFontSizeWeekAppointments(float f) {
        editor.putFloat("WIDGET_FONTSIZE_WEEK_APPOINTMENTS", f);
        editor.commit();
    }

    public void setTheme(int t) {
        editor.putInt("intTheme", t);
        editor.commit();

    }

    public void setContactsDateChangedIdToLookupKey(String val) {
        editor.putString("contactsDateChangedIdToLookupKey", val);
        editor.commit();
    }

    public void setGcmTokenSentToServer(boolean b) {
        editor.putBoolean("GCM_TOKEN_SENT_TO_SERVER", b);
        editor.commit();
    }

    public long getLastCloudSyncServiceStarted() {
        return prefs.getLong("LAST_TIME_CLOUD_SYNC_SERVICE_STARTED", 0);
    }

    public void setSwitchFromVersionComplete(boolean complete) {
        editor.putBoolean("switchFromVersion_4_4_ToVersion_4_6_Complete", complete);
        editor.commit();
    }

    public float getWidgetFontSizeMonthHeader() {
        return prefs.getFloat("WIDGET_FONTSIZE_MONTH_HEADER", 12);
    }

    /**
     * The interval is in days, and 0 disables auto backup. Due only when strictly more days than
     * the interval have passed: with an interval of 7, a backup 8 days ago is due and one 7 days
     * ago is not.
     */
    public boolean isAutoBackupDue() {
        int n = getAutoBackupInterval();
        if (n == 0) {
            return false;
        }

        // setLastAutoBackup stores the text, which is treated as UTC and converted before the day
        // count; without one, the fixed placeholder timestamp makes the backup due.
        String lastAutoBackup = prefs.getString("lastAutoBackup", "2010-01-01 00:00:00");
        lastAutoBackup = CommonUtils.formatDateFromUtc(lastAutoBackup, "yyyy-MM-dd HH:mm:ss");

        long days = CommonUtils.daysFromDate(lastAutoBackup, CommonUtils.currentDateFormatted(
                "yyyy-MM-dd HH:mm:ss", false), "yyyy-MM-dd HH:mm:ss");

        if (days > n) {
            return true;
        }
        return false;

    }

    public void markGoogleTasksDuplicateListsFixed() {
        editor.putBoolean("FIX_GOOGLE_TASKS_DUPLICATE_LISTS", true);
        editor.commit();

    }

    public boolean isCalendarPermissionDeclined() {
        return prefs.getBoolean("WAS_CALENDAR_PERMISSION_DECLINED", false);
    }

    public void setWidgetFontSizeWeekDates(float f) {
        editor.putFloat("WIDGET_FONTSIZE_WEEK_DATES", f);
        editor.commit();
    }

    public void setDefaultReminderMinutes(int n) {
        editor.putInt("default_reminder_minutes", n);
        editor.commit();
    }

    public void setExpandedInactiveTaskCategories(String s) {
        editor.putString("EXPANDED_INACTIVETASKS_TASKCATEGORIES", s);
        editor.commit();

    }

    public void setIncludeAssignTime(boolean b) {
        editor.putBoolean("isIncludeAssignTime", b);
        editor.commit();
    }

    public boolean isShowCalendarViewAgenda() {
        return prefs.getBoolean("ShowCalendarViewAgenda", false);
    }

    public long getMillisSnoozeRepeatReminder() {
        // 5 * 60 * 1000 = 300,000 ms by default.
        return prefs.getLong("MILLIS_SNOOZE_REPEAT_REMINDER_IF_UNNOTICED", 5 * 60 * 1000);
    }

    public void setUseCalendarProvider(boolean b) {
        editor.putBoolean("useCalendarProvider", b);
        editor.commit();
    }

    public float getWidgetFontSizeWeekAppointments() {
        return prefs.getFloat("WIDGET_FONTSIZE_WEEK_APPOINTMENTS", 12);
    }

    public boolean isLoginCheckDue() {
        // Due once the last mark from markLoginCheckedAfterPaid is no longer within one day of
        // now, as judged by CommonUtils.isWithinOneDay.
        final long last = prefs.getLong("lastCheckedLoginAfterPaid", 1262340610);

        return !CommonUtils.isWithinOneDay(last);
    }

    public void markContactsDateChangedUpdated() {
        editor.putBoolean("isContactsDateChangedIdToLookupKey_Updated", true);
        editor.commit();
    }

    public boolean isGoogleTasksSyncStartedOnce() {
        return prefs.getBoolean("WAS_GOOGLE_TASKS_SYNC_STARTED_ONCE", false);
    }

    public void setWidgetTranspAgenda(int i) {
        editor.putInt("WIDGET_TRANSP_AGENDA", i);
        editor.commit();

    }

    public void setGcmTokenForDevice(String gcmToken) {
        editor.putString("GCM_TOKEN_FOR_DEVICE", gcmToken);
        editor.commit();
    }

    public void setIncludeEliminate(boolean b) {
        editor.putBoolean("isIncludeEliminate", b);
        editor.commit();
    }

    public boolean isShowCalendarViewDay() {
        return prefs.getBoolean("ShowCalendarViewDay", true);
    }

    public String getMode() {
        return prefs.getString("MODE", "EXTENDED");
    }

    public void setUseColorForMonthly(boolean b) {
        editor.putBoolean("useColorForMonthly", b);
        editor.commit();
    }

    public float getWidgetFontSizeWeekDates() {
        return prefs.getFloat("WIDGET_FONTSIZE_WEEK_DATES", 16);
    }

    /**
     * Due when strictly more than 8 * 60 * 1000 = 480,000 ms have passed since
     * markForceCalendarProviderSync; with no mark stored, the fixed default is used as the last
     * time.
     */
    public boolean isForceCalendarProviderSyncDue() {
        final long timeMillis = Calendar.getInstance().getTimeInMillis();
        final long last = timeMillis - prefs.getLong(
                "last_Time_forceGoogleCalendarProviderSync", 1262340610);

        long eightMinutes = 8 * 60 * 1000;

        if (last > eightMinutes) {
            return true;
        }

        return false;
    }

    public void markDbColumnStatusAdded() {
        editor.putBoolean("isDBColumnStatusAddedIII", true);
        editor.commit();
    }

    public boolean isHolidayCreationFailure() {
        return prefs.getBoolean("HOLIDAY_CREATION_FAILURE", false);
    }

    public void setWidgetTranspList(int i) {
        editor.putInt("WIDGET_TRANSP_LIST", i);
        editor.commit();
    }

    public void setLastActivityStartMyDay(String date) {
        appSettings.updateConfigValue("LastActivityStartMyDay", date);
    }

    public void setPremium(boolean b) {
        editor.putBoolean("ISPREMIUM_COMPUTER_BILD", b);
        editor.commit();
    }

    public boolean isShowCalendarViewMonth() {
        return prefs.getBoolean("ShowCalendarViewMonth", true);
    }

    /**
     * First asks for the provider's default calendar; if that cursor has rows, its _ID is stored
     * and returned. Otherwise it walks all calendars and stores the first visible one with a
     * non-empty id.
     */
    public String getDefaultCalendarIdFromProvider() {
        String ret = "";

        CalendarProvider calendarProvider = new CalendarProvider(context);
        Cursor cursor = calendarProvider.getDefaultCalendarCursor();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                ret = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                setDefaultCalendarId(ret);
                cursor.close();
                return ret;
            } else {
                // An empty default cursor is closed before the full calendar list is queried.
                cursor.close();
            }
        }

        cursor = calendarProvider.getCalendarsCursor(false);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // take the first visible calendar
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ret = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                    CommonUtils.logDebug("CALNAME: " + cursor.getString(cursor
                            .getColumnIndex(CalendarContract.Calendars.NAME)));

                    int isVisible = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars.VISIBLE));

                    if (isVisible == 1) {
                        if (CommonUtils.isNotEmpty(ret)) {

                            // Storing the id here lets getDefaultCalendarId skip this query on
                            // later calls.
                            setDefaultCalendarId(ret);
                            break;
                        }
                    }
                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
        // If no row qualified, ret still holds the id of the last row read, returned without being
        // stored.
        return ret;
    }

    public void setUseColorForWeekly(boolean b) {
        editor.putBoolean("useColorForWeekly", b);
        editor.commit();
    }

    public int getWidgetTranspAgenda() {
        return prefs.getInt("WIDGET_TRANSP_AGENDA", 50);
    }

    public void markHintCalendarScrollShown() {
        editor.putBoolean("isShown_Hint_CalendarScroll", true);
        editor.commit();
    }

    public boolean isProblemWrongToken() {
        return prefs.getBoolean("PROBLEM_WRONG_TOKEN_ISOTIMER_CLOUD_SYNC", false);
    }

    public void setWidgetTranspMonth(int i) {
        editor.putInt("WIDGET_TRANSP_MONTH", i);
        editor.commit();

    }

    public void setLastAutoBackup(String d) {
        editor.putString("lastAutoBackup", d);
        editor.commit();
    }

    public void setShowMicrophoneForAdder(boolean b) {
        editor.putBoolean("SHOW_MICROPHONE_FORADDER", b);
        editor.commit();

    }

    public boolean isShowCalendarViewWeek() {
        return prefs.getBoolean("ShowCalendarViewWeek", true);
    }

    public int getNrTimesAddLocationStarted() {
        return prefs.getInt("nrTimesAddLocationStarted", 0);
    }

    public void setUseDiary(boolean b) {
        editor.putBoolean("useDiary", b);
        editor.commit();
    }

    public int getWidgetTranspList() {
        return prefs.getInt("WIDGET_TRANSP_LIST", 50);
    }

    /**
     * Due when strictly more than 5 * 60 * 1000 = 300,000 ms have passed since
     * markSharingsLogChecked.
     */
    public boolean isSharingsLogCheckDue() {
        final long timeMillis = Calendar.getInstance().getTimeInMillis();
        final long last = timeMillis
                - prefs.getLong("SharingsLogCheck", 1262340610);

        long fiveMinutes = 5 * 60 * 1000;

        if (last > fiveMinutes) {
            return true;
        }

        return false;
    }

    public void markHintLongClickAddAppShown() {
        editor.putBoolean("isShown_Hint_LongClickAddApp", true);
        editor.commit();

    }

    public boolean isRateAppPressed() {
        return prefs.getBoolean("wasRateAppPressed", false);
    }

    public void setWidgetTranspWeek(int i) {
        editor.putInt("WIDGET_TRANSP_WEEK", i);
        editor.commit();

    }

    public void setLastCloudSync(String d) {
        editor.putString("lastCloudSync", d);
        editor.commit();
    }

    public void setShowStartMyDayReminder(boolean b) {
        editor.putBoolean("showStartMyDayReminder", b);
        editor.commit();
    }

    public boolean isShowCalendarViewWeekHoriz() {
        return prefs.getBoolean("ShowCalendarViewWeekHoriz", false);
    }

    public int getNrTimesAssNotesDrawingStarted() {

        return prefs.getInt("nrTimesAssNotesDrawingStarted", 0);
    }

    public void setUseDiaryEncryption(boolean b) {
        editor.putBoolean("USE_DIARY_ENCRYPTION", b);
        editor.commit();
    }

    public int getWidgetTranspMonth() {
        return prefs.getInt("WIDGET_TRANSP_MONTH", 50);
    }

    public boolean isTaskRepeatsUpdateDue() {
        // Due whenever the stored mark falls outside today's range as
        // CommonUtils.isWithinTodayRange defines it, so at most one update is reported per day if
        // each update is marked.
        final long last = prefs.getLong("lastTaskRepeatsUpdated", 1262340610);

        final boolean isWithinRangeOfToday = CommonUtils.isWithinTodayRange(last);
        return !isWithinRangeOfToday;

    }

    public void markLongClickDailyTasks() {
        editor.putBoolean("LongClickDailyTasks", true);
        editor.commit();

    }

    public boolean isAnalyticsSentToday() {
        // Both sides are UTC day numbers; the default 0 only matches a day number of 0.
        int d = CommonUtils.getDayNumberUtc();
        int lastSentAnalytics = prefs.getInt("lastSent_Analytics_Daily", 0);

        return d == lastSentAnalytics;
    }

    public void setLastGoogleCalendarSync(String s) {
        appSettings.updateConfigValue("lastGoogleCalendarSync", s);
    }

    public void setUseAndroidWear(boolean b) {
        editor.putBoolean("USE_ANDROID_WEAR", b);
        editor.commit();
    }

    public boolean isShowCalendarViewYear() {
        return prefs.getBoolean("ShowCalendarViewYear", false);
    }

    /**
     * Reads the key built the same way as in setYearlyGoalsShown, false until set.
     */
    public boolean isYearlyGoalsShown(int ordinal) {
        String strYear = Integer.toString(ordinal);
        String key = "WAS_YEARLYGOALS_SHOWN" + strYear;
        return prefs.getBoolean(key, false);
    }

    public int getNrTimeCleanupStarted() {
        return prefs.getInt("NR_TIME_CLEANUP_STARTED", 0);
    }

    public void setUseProgressReports(boolean b) {
        editor.putBoolean("USE_PROGRESS_REPORTS", b);
        editor.commit();
    }

    public int getWidgetTranspWeek() {
        return prefs.getInt("WIDGET_TRANSP_WEEK", 50);
    }

    /**
     * Due when strictly more than 1000 * 60 * 60 * 24 = 86,400,000 ms have passed since
     * markCalendarProviderToastShown, so the toast shows at most once a day.
     */
    public boolean isCalendarProviderToastDue() {
        final long last = prefs.getLong(
                "lastToastMillis_CalendarProviderNotInit", 1262340610);

        final long time = Calendar.getInstance().getTimeInMillis() - last;

        if (time > (1000 * 60 * 60 * 24)) {
            return true;
        }
        return false;
    }

    public void markHintLongClickOnAppShown() {
        editor.putBoolean("isShown_Hint_LongClickOnApp", true);
        editor.commit();
    }

    public int getWasSetFocusForGetStarted() {
        return prefs.getInt("wasSetFocusForGetStarted", 0);
    }

    public String getStartAppWith() {
        // The default is calendarSyncName as it stands at call time.
        return prefs.getString("startAppWith", calendarSyncName);
    }

    public void setLastGoogleTaskSync(String lastTaskSync) {
        appSettings.updateConfigValue("lastGoogleTaskSync", lastTaskSync);
    }

    public void setBlackThemeDisabled(boolean b) {
        editor.putBoolean("WASBLACKTHEMEDISABLED", b);
        editor.commit();
    }

    public int getNrTimesFeelingsShown() {
        return prefs.getInt("nrTimesFeelingsShown", 0);
    }

    public void setUseSoundForReminder(boolean b) {
        editor.putBoolean("useSoundForReminder", b);
        editor.commit();
    }

    public boolean isUpgradeFromOldVersions1Complete() {
        return prefs.getBoolean("UPGRADE_FROM_OLD_VERSIONS_1_COMPLETE", false);
    }

    public boolean isOldVersionRemindersUpgraded() {
        return prefs.getBoolean("IS_UPGRADED_OLDVERSION_REMINDERS", true);
    }

    public void markHintLongClickMapSelectShown() {
        editor.putBoolean("isShown_Hint_LongClickOnMapToSetMarker_Select", true);
        editor.commit();
    }

    public boolean isFeelingsAboutAppShown() {
        return prefs.getBoolean("wasShownFeelingsAboutApp", false);
    }

    public void setMode(String s) {
        editor.putString("MODE", s);
        editor.commit();
    }

    public void setBlackThemeEnabled(boolean b) {
        editor.putBoolean("WASBLACKTHEMEENABLED", b);
        editor.commit();
    }

    public boolean isMyDayEndedToday() {
        // Reads the last end time in local form through getDateLastMyDayEnded and asks
        // CommonUtils.isToday whether it falls today.
        boolean isSame = false;

        String s = getDateLastMyDayEnded();
        isSame = CommonUtils.isToday(s, "yyyy-MM-dd HH:mm:ss");

        return isSame;
    }

    public int getNrTimesFocusStarted() {
        return prefs.getInt("nr_times_focus_started", 0);
    }

    public void setUseVibrationForReminder(boolean b) {
        editor.putBoolean("useVibrationForReminder", b);
        editor.commit();
    }

    public boolean isUpgradeFromOldVersions2Complete() {
        return prefs.getBoolean("UPGRADE_FROM_OLD_VERSIONS_2_COMPLETE", false);
    }

    public boolean isOldVersionSharingUpgraded() {
        return prefs.getBoolean("IS_UPGRADED_OLDVERSION_SHARING", false);
    }

    public void markHintLongClickMapShown() {
        editor.putBoolean("isShown_Hint_LongClickOnMapToSetMarker", true);
        editor.commit();
    }

    public boolean isGetStartedShown() {
        return prefs.getBoolean("wasShownGetStarted", false);
    }

    public void setOrientation(String s) {
        editor.putString("Orientation", s);
        editor.commit();
    }

    public void setAfterAddTaskAddAnother(boolean on) {
        editor.putBoolean("AfterAddTaskAddAnother", on);
        editor.commit();
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    public int getNrTimesPlanFutureStarted() {
        return prefs.getInt("nrTimesPlanFutureStarted", 0);
    }

    public void setHolidayCreationFailure(boolean b) {
        editor.putBoolean("HOLIDAY_CREATION_FAILURE", b);
        editor.commit();
    }

    public boolean isUpgradeProgressReportTables() {
        return prefs.getBoolean("UPGRADE_PROGRESS_REPORT_TABLES", false);
    }

    public boolean isOldVersionStickers2Upgraded() {
        return prefs.getBoolean("IS_UPGRADED_OLDVERSION_STICKERS2", false);
    }

    public void markHintMoveResizeAppShown() {
        editor.putBoolean("isShown_Hint_MoveResizeApp", true);
        editor.commit();
    }

    public boolean isToastExpShownByDate() {
        return prefs.getBoolean("WASSHOWN_TOASTEXPSHOWBYDATE", false);
    }

    public void setReminderTimeForStartMyDay(String val) {
        appSettings.updateConfigValue("ReminderTimeForStartMyDay", val);
    }

    public void setGoogleTasksAnimate(boolean b) {
        editor.putBoolean("GTTASKS_ANIMATE", b);
        editor.commit();
    }

    public boolean isDbIndecesCreated() {
        return prefs.getBoolean("DB_INDECES_CREATED", false);
    }

    public int getNrTimesSettingsStarted() {
        return prefs.getInt("nrTimesSettingsStarted", 0);
    }

    public void setProblemWrongToken(boolean b) {
        editor.putBoolean("PROBLEM_WRONG_TOKEN_ISOTIMER_CLOUD_SYNC", b);
        editor.commit();
    }

    public boolean isUpgradeSharingTables() {
        return prefs.getBoolean("UPGRADE_SHARING_TABLES", false);
    }

    public boolean isDbIndexesCreatedTasks() {
        return prefs.getBoolean("is_DB_Indexes_created_Tasks", false);
    }

    public void markHintNotesShown() {
        editor.putBoolean("isShown_Hint_Notes", true);
        editor.commit();
    }

    public boolean isToastExpShownByList() {
        return prefs.getBoolean("WASSHOWN_TOASTEXPSHOWBYLIST", false);
    }

    public void setStartCalendarWithView(String string) {
        editor.putString("startCalendarWithView", string);
        editor.commit();

    }

    public void setGoogleTasksAutoPostpone(boolean b) {
        editor.putBoolean("GTTASKS_AUTO_POSTPONE", b);
        editor.commit();
    }

    public boolean isIsotimerCalendarChecked() {
        return prefs.getBoolean("ISOTIMER_CALENDAR_EXISTS_CHECKED", false);
    }

    public int getNrTimesShownHintFocus() {
        return prefs.getInt("nrTimesShownHintFocus", 0);
    }

    public void setGetStartedShown(boolean b) {
        editor.putBoolean("wasShownGetStarted", b);
        editor.commit();
    }

    public boolean isFixedBulletsMixedUpVersions() {
        return prefs.getBoolean("isFixedBulletsMixedUpVersions", false);
    }

    public boolean isGoalsDragAndDropOn() {
        return prefs.getBoolean("goals_dragAndDrop_On", false);
    }

    public void markHintSortByDragShown() {
        editor.putBoolean("isShown_Hint_Sort_ByDrag", true);
        editor.commit();

    }

    /**
     * True only when the stored close time is strictly after the start of the current local day
     * set by CommonUtils.setStartOfDay. Example: a close late yesterday is before today's start
     * and gives false; the default 0 also gives false.
     */
    public boolean wasStartMyDayClosedToday() {
        final long closeTime = getStartMyDayCloseTime();

        final Calendar c = Calendar.getInstance();
        CommonUtils.setStartOfDay(c);
        long start = c.getTimeInMillis();

        if (closeTime > start) {
            return true;
        }

        return false;
    }

    public void setAppPassword(String pw) {
        editor.putString("xxApp_Passwordxx", pw);
        editor.commit();
    }

    public void setGoogleTasksChoosePriority(boolean b) {
        editor.putBoolean("GTTASKS_CHOOSE_PRIORITY", b);
        editor.commit();
    }

    public boolean isChooseFilesFromSdCard() {
        return prefs.getBoolean("chooseFilesFromSDCard", true);
    }

    public int getNrTimesInviteUserFeatureUsed() {
        return prefs.getInt("NUMBER_TIMES_INVITE_USER_FEATURE_USED", 0);
    }

    public boolean isGcmTokenSentToServer() {
        return prefs.getBoolean("GCM_TOKEN_SENT_TO_SERVER", false);
    }

    /**
     * Stale when strictly more than 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms have passed since
     * setLastDatePreparedTaskSortingStrings; the default 0 makes a first check stale.
     */
    public boolean isPreparedTaskSortingStale() {
    	final long lastPrepared = getLastDatePreparedTaskSortingStrings();
        final long timeMillis = Calendar.getInstance().getTimeInMillis();
        long limit = 2 * 24 * 60 * 60 * 1000;
        
        if (timeMillis - lastPrepared > limit) {
        	return true;
        }

        return false;

    }

    public void markHintStartTimerShown() {
        editor.putBoolean("isShown_Hint_StartTimer", true);
        editor.commit();
    }

    public boolean isStartMyDayFreemiumShownToday() {
        // With the default 0 no mark exists, so the result depends on isWithinTodayRange receiving
        // 0.
        long day = prefs.getLong("LAST_TIME_START_MY_DAY_FREEMIUM_SHOWN", 0);

        final boolean ret = CommonUtils.isWithinTodayRange(day);
        return ret;
    }

    public void setCloudRefreshToken(String texter) {
        editor.putString("cloudRefreshToken", texter);
        editor.commit();
    }

    public void setGoogleTasksShowDialogRemove(boolean b) {
        editor.putBoolean("GTTASKS_SHOWDIALOG_REMOVE", b);
        editor.commit();

    }

    public boolean isLoginEmailValid() {
        // Checks only that a login email is stored, not its form.
        String loginEmail = getLoginEmail();
        return CommonUtils.isNotEmpty(loginEmail);
    }

    public int getNrTimesProgressReportsUsed() {
        return prefs.getInt("NumberOfTimesProgressReportsUsed", 0);
    }

    public long getLastDatePreparedTaskSortingStrings() {
        return prefs.getLong("last_date_preparedTaskSortingStrings", 0);
    }

    public boolean isDefaultTaskAccountUpgraded() {
        final boolean alreadyUpgraded = prefs.getBoolean("is_upgradedDefaultTaskAccount",
                false);
        return alreadyUpgraded;
    }

    public void markHintStrikeThroughTasksShown() {
        editor.putBoolean("isShown_Hint_StrikeThroughTasks", true);
        editor.commit();
    }

    public void setCloudToken(String tkn) {
        editor.putString("cloudToken", tkn);
        editor.commit();
    }

    public void setRepeatReminderIfUnnoticed(boolean b) {
        editor.putBoolean("REPEAT_REMINDER_IF_UNNOTICED", b);
        editor.commit();
    }

    public boolean isDisplayFocusPage() {
        return prefs.getBoolean("display_focus_page", true);
    }

    public int getOldThemeBeforeNightMode() {
        return prefs.getInt("OLD_THEME_BEFORENIGHTMODE", 1);
    }

    public boolean isSwitchFromVersionComplete() {
        return prefs.getBoolean("switchFromVersion_4_4_ToVersion_4_6_Complete", false);
    }

    public boolean isTableAppointmentsUpgraded() {
        return prefs.getBoolean("is_upgraded_tableAppointments", false);

    }

    public void markHintTaskViewShown() {
        editor.putBoolean("isShown_Hint_TaskView", true);
        editor.commit();
    }

    public void setCurrentHolidayIso(String iso) {
        // toUpperCase without arguments uses the device's default locale; "de" is stored as "DE".
        // A null iso throws before anything is written.
        String tmp = iso.toUpperCase();
        editor.putString("CURRENT_HOLIDAY_ISO", tmp);
        editor.commit();
    }

    public void setShowAdvancedDropdownUponTaskClick(boolean b) {
        editor.putBoolean("ShowAdvancedDropdownUponTaskClick", b);
        editor.commit();
    }

    public boolean isShowDefaultReminder() {
        return prefs.getBoolean("show_default_reminder", false);
    }

    public String getOrientation() {
        return prefs.getString("Orientation", "Auto");
    }

    public long getLastDateFeelingsShown() {
        return prefs.getLong("lastDateFeelingsShown", 1262340610);
    }

    public boolean isTableAppointmentsUpgradedII() {
        return prefs.getBoolean("is_upgraded_tableAppointmentsII", false);
    }

    public void markOldVersionRemindersUpgraded() {
        editor.putBoolean("IS_UPGRADED_OLDVERSION_REMINDERS", true);
        editor.commit();
    }

    public void setCurrentHolidayIsoSub(String iso) {
        editor.putString("CURRENT_HOLIDAY_ISO_SUB", iso);
        editor.commit();
    }

    public void setShowCalendarViewAgenda(boolean b) {
        editor.putBoolean("ShowCalendarViewAgenda", b);
        editor.commit();
    }

    public boolean isDoShowPointsForGoals() {
        return prefs.getBoolean("doShowPointsForGoals", false);

    }

    public String getDiaryPassword() {
        return prefs.getString("PASSWORDDIARY", "");

    }

    public boolean isAmPm() {
        return prefs.getBoolean("isAMPM", false);
    }

    public boolean isLinkAppointmentsToGoals() {
        return prefs.getBoolean("linkAppointmentsToGoals", false);
    }

    public void markOldVersionSharingUpgraded() {
        editor.putBoolean("IS_UPGRADED_OLDVERSION_SHARING", true);
        editor.commit();
    }

    public void setCurrentNotesCategory(String cat) {
        editor.putString("CURR_NOTES_CATEGORY", cat);
        editor.commit();
    }

    public void setShowCalendarViewDay(boolean b) {
        editor.putBoolean("ShowCalendarViewDay", b);
        editor.commit();
    }

    public boolean isVibrateReminder() {
        return prefs.getBoolean("VIBRATE_REMINDER", true);
    }

    public String getReminderMode() {
        return prefs.getString("REMINDER_MODE", ReminderMode.PopUp.toString());
    }

    public boolean isAutoSyncCloud() {
        return prefs.getBoolean("isAutoSyncCloud", false);
    }

    public boolean isRecentChangesProgressReportsShown() {
        return prefs.getBoolean("RECENT_CHANGES_SHOWN_PROGRESSREPORTS", false);
    }

    public void markOldVersionStickers2Upgraded() {
        editor.putBoolean("IS_UPGRADED_OLDVERSION_STICKERS2", true);
        editor.commit();
    }

    public void setDefaultGoogleAccount(String name) {
        editor.putString("DefaultGoogleAccount", name);
        editor.commit();
    }

    public void setShowCalendarViewMonth(boolean b) {
        editor.putBoolean("ShowCalendarViewMonth", b);
        editor.commit();
    }

    public boolean isEnableReminders() {
        return prefs.getBoolean("ENABLE_REMINDERS", true);
    }

    public int getReminderSoundAppointments() {
        return prefs.getInt("Reminder_Sound_Appointments", Settings.AlarmSound.Success.ordinal());
    }

    /**
     * Requires the stored flag and a disabled calendar provider, so the provider and Google
     * Calendar auto sync never both count as active.
     */
    public boolean isAutoSyncGoogleCalendar() {

        boolean b = prefs.getBoolean("isAutoSyncGoogleCalendar", false);

        return b && !isCalendarProviderEnabled();
    }

    public boolean isShowBirthdays() {
        return prefs.getBoolean("showBirthdays", true);
    }

    public void markDbIndexesCreatedTasks() {
        editor.putBoolean("is_DB_Indexes_created_Tasks", true);
        editor.commit();

    }

    public void setDefaultCalendarId(String id) {
        editor.putString("DefaultCalendarID_AndroidCalendarProvider", id);
        editor.commit();
    }

    public void setShowCalendarViewWeek(boolean b) {
        editor.putBoolean("ShowCalendarViewWeek", b);
        editor.commit();
    }

    /**
     * Due when strictly more than 60,000 ms have passed since markCloudSyncServiceStarted; the
     * default 0 makes the first check due.
     */
    public boolean isCloudSyncDue() {
        final long last = getLastCloudSyncServiceStarted();
        final long intervalCloudSync = 60 * 1000;

        final long since = new Date().getTime() - last;

        if (since > intervalCloudSync) {
            return true;
        }

        return false;
    }

    public String getReminderSoundCustomFilePath() {
        return prefs.getString("reminderSoundCustomFilePath", "");
    }

    public boolean isAutoSyncGoogleTasks() {

        return prefs.getBoolean("isAutoSyncGoogleTasks", false);
    }

    public boolean isShowCheckboxesListWidget() {
        return prefs.getBoolean("SHOW_CHECKBOXES_LISTWIDGET", true);
    }

    public void markDefaultTaskAccountUpgraded() {
        editor.putBoolean("is_upgradedDefaultTaskAccount", true);
        editor.commit();
    }

    /**
     * Only an Activity context can change its orientation; with any other context the call does
     * nothing.
     */
    public void applyScreenSettings() {
        if (context instanceof Activity) {
            ((Activity) context).setRequestedOrientation(getOrientationCode());
        }
    }

    public void clearCollapsedTaskCategories() {
        setCollapsedTaskCategories("");
    }

    /**
     * Re-reads the SharedPreferences file, so values another AppPrefs object committed are seen.
     */
    public void ensureLoaded() {
        // Also takes a new editor and reapplies the stored server override to the static
        // addresses. No put is lost by replacing the editor, since every setter commits
        // immediately.
        initPreferences(context);
    }

    public int getBackgroundStyle() {
        return prefs.getInt("BackgroundStyle", 0);
    }

    /**
     * 0 means no stored height; the calendar then keeps the height it was given.
     */
    public int getCalendarHeight() {
        return prefs.getInt("CalendarHeight", 0);
    }

    public boolean getCalendarSelected() {
        return prefs.getBoolean("CalendarSelected", false);
    }

    public boolean getIconSetting() {
        return prefs.getBoolean("CalendarIconOn", false);
    }

    public long getLastUpdate() {
        return prefs.getLong("LastUpdatedCategory", 0);
    }

    public long getStartMillis() {
        // The default is evaluated on each call, so with nothing stored every call returns the
        // current time.
        return prefs.getLong("StartMillis", System.currentTimeMillis());
    }

    public long getStartTime() {
        return prefs.getLong("CalendarStartTime", 0);
    }

    public boolean isDefaultSortSet() {
        return prefs.getBoolean("DEFAULT_SORT_SET", false);
    }

    public boolean hasSortPreference() {
        // Tests presence only: a stored empty string still counts.
        return prefs.contains("SortTasksBy");
    }

    /**
     * Keeps the stored task sorting as the default and records that this was done.
     */
    public void setDefaultSortPreference() {
        // Writes back the current value, which is "" when nothing was stored, so afterwards the
        // key exists and hasSortPreference returns true.
        setSortTasksBy(getSortTasksBy());
        editor.putBoolean("DEFAULT_SORT_SET", true);
        editor.commit();
    }

    public void setDefaultSort() {
        // Writes the same values the getters return as defaults, but the keys remain present
        // afterwards.
        setSortTasksBy("");
        setSortGoalsBy("Category");
    }

    public void setDefaultCategory() {
        setCurrentNotesCategory("");
        setTaskListFilterCategory("");
    }

    public boolean is24HourFormat() {
        // Derived from the stored AM/PM flag, which defaults to false, so 24-hour format is the
        // default.
        return !isAmPm();
    }

    public boolean isAddAsGoal() {
        return prefs.getBoolean("AddAsGoal", false);
    }

    public boolean isAddPurchaseDone() {
        return prefs.getBoolean("ADD_PURCHASE_DONE", false);
    }

    public void markAddPurchaseDone() {
        editor.putBoolean("ADD_PURCHASE_DONE", true);
        editor.commit();
    }

    public boolean isAgendaSorted() {
        return prefs.getBoolean("AgendaSorted", true);
    }

    public boolean isCompactLabel() {
        return prefs.getBoolean("CompactLabel", false);
    }

    /**
     * The compact layout is on by default; the first start turns it off on tablets.
     */
    public boolean isCompactMode() {
        return prefs.getBoolean("useCompactLayout", true);
    }

    public void setUseCompactLayout(boolean b) {
        editor.putBoolean("useCompactLayout", b);
        editor.commit();
    }

    public boolean isDatabaseChecked() {
        return prefs.getBoolean("DATABASE_CHECKED", false);
    }

    public void setDatabaseChecked() {
        editor.putBoolean("DATABASE_CHECKED", true);
        editor.commit();
    }

    public boolean isDatabaseInitialized() {
        return prefs.getBoolean("DATABASE_INITIALIZED", false);
    }

    public void setDatabaseInitialized() {
        editor.putBoolean("DATABASE_INITIALIZED", true);
        editor.commit();
    }

    public void setShowIntro(boolean b) {
        editor.putBoolean("SHOW_INTRO", b);
        editor.commit();
    }

    public boolean isDefaultCalendarSet() {
        return CommonUtils.isNotEmpty(prefs.getString("DefaultCalendarID_AndroidCalendarProvider", ""));
    }

    public boolean isFirstStart() {
        // True while the stored start count is 0 or 1, so whether a caller sees the first start
        // depends on calling it before or after incrementNumberOfStarts.
        return getNumberOfStarts() <= 1;
    }

    public boolean isFirstStartDone() {
        return prefs.getBoolean("FIRST_START_DONE", false);
    }

    public void setFirstStartDone() {
        editor.putBoolean("FIRST_START_DONE", true);
        editor.commit();
    }

    public boolean isFormatDescriptionsEnabled() {
        return prefs.getBoolean("FormatDescriptions", false);
    }

    public boolean isGoToDateEnabled() {
        return prefs.getBoolean("ShowGoToDate", true);
    }

    public boolean isLargeTablet() {
        // A tablet counts as large unless the seven-inch flag is also set.
        return isTablet() && !isSevenInchTablet();
    }

    public boolean isNotSmallPhone() {
        return !isSmallPhone();
    }

    public boolean isLaterOptionEnabled() {
        return prefs.getBoolean("LaterOptionEnabled", true);
    }

    public boolean isNewUiEnabled() {
        return prefs.getBoolean("useNewUi", false);
    }

    public boolean isNotificationSetup() {
        return prefs.getBoolean("NOTIFICATION_TABLE_SET_UP", false);
    }

    public void markNotificationSetup(boolean b) {
        editor.putBoolean("NOTIFICATION_TABLE_SET_UP", b);
        editor.commit();
    }

    public boolean isNotificationUpFront() {
        return prefs.getBoolean("NotificationUpFront", true);
    }

    public boolean isPromoShown() {
        return prefs.getBoolean("PROMO_SHOWN", false);
    }

    public void setPromoShown(boolean b) {
        editor.putBoolean("PROMO_SHOWN", b);
        editor.commit();
    }

    public boolean isProviderRemindersEnabled() {
        return prefs.getBoolean("useProviderReminders", true);
    }

    /**
     * Reads the purchase that PurchaseManager stored; nothing else sets it.
     */
    public boolean isPurchased() {
        return prefs.getBoolean("IS_PURCHASED", false);
    }

    public void setPurchased(boolean b) {
        editor.putBoolean("IS_PURCHASED", b);
        editor.commit();
    }

    /**
     * The premium menu entries show in the light build until a purchase is stored.
     */
    public boolean showPremiumMenu() {
        // Shown only in the light build, and only while nothing is marked purchased and no promo
        // unlock is active. Example: a premium flag with an unlock older than 93 days still shows
        // the menu.
        return context.getString(R.string.is_light).equalsIgnoreCase("true") && !isPurchased()
                && !isPromoCodeActive();
    }

    public boolean isReopenEnabled() {
        return prefs.getBoolean("ReopenCalendarPicker", false);
    }

    public void setReopenEnabled(boolean b) {
        editor.putBoolean("ReopenCalendarPicker", b);
        editor.commit();
    }

    public boolean isRowTimerEnabled() {
        return prefs.getBoolean("RowTimerEnabled", false);
    }

    public void setRowTimerEnabled(boolean b) {
        editor.putBoolean("RowTimerEnabled", b);
        editor.commit();
    }

    public boolean isSchemaUpdated() {
        // Reads the same key as isStatusColumnAdded, so either method name sees the same flag.
        return isStatusColumnAdded();
    }

    public void markSchemaUpdated() {
        // Sets the same flag as markDbColumnStatusAdded.
        markDbColumnStatusAdded();
    }

    public boolean isShowAllDay() {
        return prefs.getBoolean("ShowAllDay", true);
    }

    public boolean isShowBorders() {
        return prefs.getBoolean("ShowBorders", true);
    }

    public boolean isShowDates() {
        return prefs.getBoolean("ShowDates", true);
    }

    public boolean isShowTimeLabels() {
        return prefs.getBoolean("ShowTimeLabels", true);
    }

    public boolean isShowTitles() {
        return prefs.getBoolean("ShowTitles", true);
    }

    public boolean isShowSubtasks() {
        return prefs.getBoolean("ShowSubtasks", true);
    }

    public boolean isSplitViewEnabled() {
        return prefs.getBoolean("SplitView", false);
    }

    public void setSplitViewEnabled(boolean b) {
        editor.putBoolean("SplitView", b);
        editor.commit();
    }

    public boolean isStartupCleanupDone() {
        return prefs.getBoolean("STARTUP_CLEANUP_DONE", false);
    }

    public void setStartupCleanupDone() {
        editor.putBoolean("STARTUP_CLEANUP_DONE", true);
        editor.commit();
    }

    public boolean isStartupTimeSet() {
        return prefs.getBoolean("STARTUP_TIME_SET", false);
    }

    public void setStartupTime(String time) {
        editor.putString("StartupTime", time);
        editor.commit();
    }

    public void markStartupTimeSet() {
        editor.putBoolean("STARTUP_TIME_SET", true);
        editor.commit();
    }

    public boolean isSyncChecked() {
        return prefs.getBoolean("SYNC_CHECKED", false);
    }

    public void setSyncChecked() {
        editor.putBoolean("SYNC_CHECKED", true);
        editor.commit();
    }

    public boolean isTablesCreated() {
        // Shares the DB_INDECES_CREATED key with isDbIndecesCreated.
        return isDbIndecesCreated();
    }

    public void markTablesCreated(boolean b) {
        // Writes through setDbIndecesCreated, so both names change the same flag.
        setDbIndecesCreated(b);
    }

    public boolean isVerticalStyle() {
        return prefs.getBoolean("VerticalStyle", true);
    }

    public void onDragSortFailed() {
        editor.putBoolean("DRAG_SORT_FAILED", true);
        editor.commit();
    }

    public void resetDumpState() {
        editor.remove("DumpText");
        editor.commit();
    }

    /**
     * Turns the own cloud sync off and makes the next sync start from the beginning.
     */
    public void resetSyncState() {
        // Goes through setAutoSync rather than setAutoSyncCloud, so the login email, password and
        // cloud user id stay stored while the flag turns off.
        setAutoSync(SyncSource.Cloud, false);
        // Writes the same placeholder getLastCloudSync returns when nothing is stored; isSyncDue
        // treats it as an earlier day.
        setLastCloudSync("2010-01-01 00:00:00");
    }

    public void setFontSize(int size) {
        editor.putInt("FontSize", size);
        editor.commit();
    }

    public void setGoalFinderStarted(boolean b) {
        editor.putBoolean("GOAL_FINDER_STARTED", b);
        editor.commit();
    }

    public void setGoogleSyncOn(boolean b) {
        editor.putBoolean("GoogleSyncOn", b);
        editor.commit();
    }

    public void setShowBadge(boolean b) {
        editor.putBoolean("ShowBadge", b);
        editor.commit();
    }

    public void setShowDivider(boolean b) {
        editor.putBoolean("ShowDivider", b);
        editor.commit();
    }

    public void setShowGoals(boolean b) {
        editor.putBoolean("ShowGoals", b);
        editor.commit();
    }

    public void setShowHeaders(boolean b) {
        editor.putBoolean("ShowHeaders", b);
        editor.commit();
    }

    public void setShowTodayHint(boolean b) {
        editor.putBoolean("ShowTodayHint", b);
        editor.commit();
    }

    public void setSyncRequested(boolean b) {
        editor.putBoolean("SYNC_REQUESTED", b);
        editor.commit();
    }

    public boolean showCalendarEvents() {
        return prefs.getBoolean("WearShowCalendarEvents", true);
    }

    public boolean showGoalsInTasks() {
        return prefs.getBoolean("ShowGoalsInTasks", false);
    }

    public void setShowGoalsInTasks(boolean b) {
        editor.putBoolean("ShowGoalsInTasks", b);
        editor.commit();
    }

    public boolean showInactiveTasks() {
        return prefs.getBoolean("ShowInactiveTasks", false);
    }

    public boolean showPercentInOngoingProgressReport() {
        return prefs.getBoolean("ShowPercentInOngoingProgressReport", false);
    }

    public boolean syncCompletedTasks() {
        return prefs.getBoolean("SyncCompletedTasks", true);
    }

    public boolean useHebrewCalendar() {
        return prefs.getBoolean("useHebrewCalendar", false);
    }

    /**
     * 1 when an account on the app's own server is logged in, else 0.
     */
    public int getAccountType() {
        // Based only on whether a login email is stored in the config table.
        return isLoginEmailValid() ? 1 : 0;
    }

    public boolean isInfoDialogShown() {
        return prefs.getBoolean("INFO_DIALOG_SHOWN", false);
    }

    public void setInfoDialogShown(boolean b) {
        editor.putBoolean("INFO_DIALOG_SHOWN", b);
        editor.commit();
    }

    public boolean isCalendarPermissionAsked() {
        return prefs.getBoolean("CALENDAR_PERMISSION_ASKED", false);
    }

    public void setCalendarPermissionAsked(boolean b) {
        editor.putBoolean("CALENDAR_PERMISSION_ASKED", b);
        editor.commit();
    }

    public void setUserDataAccepted(boolean b) {
        editor.putBoolean("USER_DATA_ACCEPTED", b);
        editor.commit();
    }

    public void setIntroShown(boolean b) {
        editor.putBoolean("INTRO_SHOWN", b);
        editor.commit();
    }

    public int getColorSchemeSetting() {
        return prefs.getInt("ColorScheme", 0);
    }

    /**
     * Stores the size getFontSize(t) reads for the target.
     */
    public void setFontSize(Settings.FontSizeTarget t, int size) {
        // Any target not named below, Task included, writes FontSize_Task. Example: Monthly writes
        // FontSize_Monthly, which getFontSize reads on both phones and tablets.
        String key = "FontSize_Task";
        if (t == Settings.FontSizeTarget.TaskCategory) {
            key = "FontSize_TaskCategory";
        } else if (t == Settings.FontSizeTarget.Daily) {
            key = "FontSize_Daily";
        } else if (t == Settings.FontSizeTarget.Weekly) {
            key = "FontSize_Weekly";
        } else if (t == Settings.FontSizeTarget.Weekly_Horiz) {
            key = "FontSize_WeeklyHoriz";
        } else if (t == Settings.FontSizeTarget.Monthly) {
            key = "FontSize_Monthly";
        } else if (t == Settings.FontSizeTarget.Notes) {
            key = "FontSize_Notes";
        }
        editor.putInt(key, size);
        editor.commit();
    }

    public void setTimerSound(int sound) {
        editor.putInt("Timer_Sound", sound);
        editor.commit();
    }

    public void setReminderSoundAppointments(int sound) {
        editor.putInt("Reminder_Sound_Appointments", sound);
        editor.commit();
    }

    public void setStartWeekWith(String day) {
        appSettings.updateConfigValue("startWeekWith", day);
    }


    /**
     * Stores the address of the server that takes the place of Google's Calendar, Tasks and Drive
     * REST services, e.g. "http://127.0.0.1:8081/": their clients use it as their root URL
     * (GoogleSyncManager.getApiRootUrl). An empty address goes back to Google's.
     */
    public static void setGoogleApiAddress(Context context, String address) {
        // Commits synchronously; unlike setServerAddress, nothing is cached in static fields, and
        // the address is stored exactly as given, trailing slash included.
        context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("GOOGLE_API_ADDRESS", address).commit();
    }

    public static String getGoogleApiAddress(Context context) {
        // Reads the file on each call and returns "" when no address is stored.
        return context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("GOOGLE_API_ADDRESS", "");
    }

    /**
     * The Google account whose Drive attachments and drawings are uploaded to (SelectGoogleDrive).
     */
    public void setGoogleDriveAccount(String name) {
        editor.putString("googleDriveAccount", name);
        editor.commit();
    }

    public String getGoogleDriveAccount() {
        // Returns "" until setGoogleDriveAccount stores a name.
        return prefs.getString("googleDriveAccount", "");
    }

}
