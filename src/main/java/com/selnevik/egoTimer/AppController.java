/*
 * Central helper that screens and services build with a Context to reach the app database
 * (EgoTimerDatabase) and the preferences (AppPrefs). It runs start-up and periodic upkeep such as
 * rolling repeating tasks forward, repairing sort orders and refreshing widgets, decides when to
 * trigger the cloud and Google syncs, opens screens by intent, moves or copies the notes,
 * attachments, locations and contacts linked to an item, and formats dates for display. Every
 * constructor ends in initHelpers, which builds a new AppPrefs over the database and loads the
 * stored last-started dates. The formatting methods share one StringBuffer and the linked-item
 * loops share one cursor field, so calls on one instance must not overlap across threads; release
 * closes that cursor. Much of the heavy work is queued to services (sorting, cloud push and
 * delete, background sync), so most methods here only decide whether to enqueue and with which
 * extras.
 */
package com.selnevik.egoTimer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.Cloud.BackgroundSyncService;
import com.selnevik.egoTimer.Cloud.CalendarSync;
import com.selnevik.egoTimer.Cloud.CloudAccount;
import com.selnevik.egoTimer.Cloud.CloudSync;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Cloud.LoginChooser;
import com.selnevik.egoTimer.Cloud.pushCloudDelete;
import com.selnevik.egoTimer.Cloud.pushCloudUpdate;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditDiary;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.ReminderManager;
import com.selnevik.egoTimer.Helpers.SortingString_Service;
import com.selnevik.egoTimer.Helpers.ToastUtils;
import com.selnevik.egoTimer.Holidays.HolidayHelper;
import com.selnevik.egoTimer.Holidays.HolidayViewerActivity;
import com.selnevik.egoTimer.Models.ModelConstants;
import com.selnevik.egoTimer.ProgressReport.ProgressItem;
import com.selnevik.egoTimer.ProgressReport.ProgressReportItem;
import com.selnevik.egoTimer.SideActivities.Diary;
import com.selnevik.egoTimer.SideActivities.RecentChanges;
import com.selnevik.egoTimer.Sync.GoogleSyncManager;
import com.selnevik.egoTimer.Sync.mSyncService_Data;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.PasswordDialog;
import com.selnevik.egoTimer.billing.PurchaseModel;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_2x2;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_2x3;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_2x4;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_3x2;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_3x3;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_4x1;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_4x2;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_4x3;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Agenda;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Day;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_List;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Month;
import com.selnevik.egoTimer.Widgets.Provider.WidgetProvider_Week;
import com.selnevik.egoTimer.monetization.Constants;
import com.selnevik.egoTimerLight.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds no static state of its own apart from the static helpers for sounds and the diary; each
 * instance keeps its own database handle, preferences and scratch buffers, so two instances do not
 * share formatting or cursor state.
 */
public class AppController {

    /**
     * Used for every intent, string resource, system service and content-provider call below;
     * methods that call startActivity on it need a context that is allowed to start activities.
     */
    Context context;
    /**
     * Store behind every read and write here; the first constructor opens its own, the other two
     * use the handle passed in without opening it.
     */
    EgoTimerDatabase dataStore;
    /**
     * Replaced in initHelpers by a new AppPrefs built on dataStore, even when the third
     * constructor was given one.
     */
    AppPrefs preferences;

    /**
     * Output of prepareFocusActivity: the caller reads this class and launchExtras afterwards and
     * starts the activity itself, so the two fields must be read after that call and before the
     * next one clears them.
     */
    public Class<?> nextActivityClass;
    /**
     * Created empty in initHelpers and cleared and refilled by prepareFocusActivity; it is never
     * null after construction.
     */
    public Bundle launchExtras;
    /**
     * Scratch cursor reused one after another by the attachment, location and contact loops of the
     * linked-item methods; each loop closes it, and release closes whatever is left open.
     */
    Cursor sharedCursor;

    /**
     * These five defaults only hold until the constructor finishes, because initHelpers calls
     * loadLastStartedDates, which overwrites all of them from the config table.
     */
    String bulletsDateLastStarted = "2010-01-01 00:00:00";
    String goalFinderDateLastStarted = "2010-01-01 00:00:00";
    String myProjectsDateLastStarted = "2010-01-01 00:00:00";
    String mySpareTimeDateLastStarted = "2010-01-01 00:00:00";
    String myFocusDateLastStarted = "2010-01-01 00:00:00";

    /**
     * Reused by every formatter in this class: each one empties it with setLength(0) before
     * appending and returns toString(), so a returned String is independent, but two formatters
     * running at the same time on one instance would mix their text.
     */
    StringBuffer textBuffer;
    /**
     * Depth counter for getTaskTitle's walk up nested subtasks; it lives in a field because the
     * method calls itself, and it is reset to 0 only when a caller passes scoretag true.
     */
    int recursionDepth;


    /**
     * Builds its own database handle and opens it; the caller gets no reference to it, so this
     * instance is the only thing that can use that handle.
     */
    public AppController(Context context) {
        textBuffer = new StringBuffer();
        recursionDepth = 0;
        this.context = context;
        this.dataStore = new EgoTimerDatabase(context);
        this.dataStore.open();
        initHelpers();
    }

    /**
     * Takes a database handle that the caller owns; nothing here opens or closes it.
     */
    public AppController(Context context, EgoTimerDatabase dataStore) {
        textBuffer = new StringBuffer();
        recursionDepth = 0;
        this.context = context;
        this.dataStore = dataStore;
        initHelpers();
    }

    /**
     * The passed preferences are stored first, but initHelpers then assigns a new AppPrefs, so the
     * object that is used afterwards is the one built there.
     */
    public AppController(Context context, EgoTimerDatabase dataStore, AppPrefs preferences) {
        textBuffer = new StringBuffer();
        recursionDepth = 0;
        this.context = context;
        this.dataStore = dataStore;
        this.preferences = preferences;
        initHelpers();
    }

    /**
     * Must run after dataStore is set, because both the new AppPrefs and loadLastStartedDates read
     * from it; AppState.init is called first so that later helpers find it set up.
     */
    private void initHelpers() {
        AppState.init(context);
        DeviceUtils deviceUtils = new DeviceUtils(context);
        preferences = new AppPrefs(context, this.dataStore, deviceUtils);

        launchExtras = new Bundle();

        loadLastStartedDates();
    }


    /**
     * Cancelling a pending or running calendar sync for the account lets the expedited request in
     * requestCalendarSync start fresh instead of joining the older one; with neither state active
     * nothing is cancelled.
     */
    private void cancelCalendarSync(Account account) {
        if ((ContentResolver.isSyncPending(account, "com.android.calendar") ||
                ContentResolver.isSyncActive(account, "com.android.calendar"))) {
            Log.i("ContentResolver", "SyncPending, canceling");
            ContentResolver.cancelSync(account, "com.android.calendar");
        }
    }

    /**
     * Maps an alarm sound choice to a raw resource id; -1 for Custom and Default tells
     * getAlarmSoundUri to use the chosen file or the system notification sound instead, and any
     * value not listed falls back to the tin sound.
     */
    public static int getSoundResource(Settings.AlarmSound alarmSound) {
        if (alarmSound == Settings.AlarmSound.Custom) {
            return -1;
        } else if (alarmSound == Settings.AlarmSound.Default) {
            return -1;
        } else if (alarmSound == Settings.AlarmSound.Bell) {
            return R.raw.bell;
        } else if (alarmSound == Settings.AlarmSound.Bird) {
            return R.raw.bird;
        } else if (alarmSound == Settings.AlarmSound.Blob) {
            return R.raw.blob;
        } else if (alarmSound == Settings.AlarmSound.Boring) {
            return R.raw.boring;
        } else if (alarmSound == Settings.AlarmSound.Clog) {
            return R.raw.clog;
        } else if (alarmSound == Settings.AlarmSound.Fish) {
            return R.raw.fish;
        } else if (alarmSound == Settings.AlarmSound.Forte) {
            return R.raw.forte;
        } else if (alarmSound == Settings.AlarmSound.Fuzz) {
            return R.raw.fuzz;
        } else if (alarmSound == Settings.AlarmSound.Gorge) {
            return R.raw.gorge;
        } else if (alarmSound == Settings.AlarmSound.Metronome) {
            return R.raw.metronome;
        } else if (alarmSound == Settings.AlarmSound.Midgets) {
            return R.raw.midgets;
        } else if (alarmSound == Settings.AlarmSound.Misty) {
            return R.raw.misty;
        } else if (alarmSound == Settings.AlarmSound.Phaser) {
            return R.raw.phaser;
        } else if (alarmSound == Settings.AlarmSound.Shark) {
            return R.raw.shark;
        } else if (alarmSound == Settings.AlarmSound.String) {
            return R.raw.string;
        } else if (alarmSound == Settings.AlarmSound.Success) {
            return R.raw.success;
        } else if (alarmSound == Settings.AlarmSound.Tin) {
            return R.raw.tin;
        } else if (alarmSound == Settings.AlarmSound.Underwater) {
            return R.raw.underwater;
        } else {
            return R.raw.tin;
        }
    }

    /**
     * A dayOfYear of -1 opens the diary editor without a day, so both extras are left out; year is
     * only read when dayOfYear is set.
     */
    public static void openEditDiary(Activity activity, int dayOfYear, int year) {
        Intent i = new Intent(activity, EditDiary.class);
        if (dayOfYear != -1) {
            i.putExtra("EXTRA_DAY_OF_YEAR", dayOfYear);
            i.putExtra("EXTRA_YEAR", year);
        }
        activity.startActivity(i);
    }

    /**
     * A non-empty diary password sends the user through promptDiaryPassword before the read-only
     * diary opens; with no password set it opens at once.
     */
    public static void openDiaryGuarded(final Activity activity, final AppPrefs prefs, final int dayOfYear, final int year) {
        if (CommonUtils.isNotEmpty(prefs.getDiaryPassword())) {
            promptDiaryPassword(prefs, activity, dayOfYear, year, false);
        } else {
            openDiary(activity, dayOfYear, year);
        }
    }

    /**
     * Same extras rule as openEditDiary (-1 means no day), but opens the read-only Diary screen
     * and accepts any Context.
     */
    public static void openDiary(Context context, int dayOfYear, int year) {
        Intent i = new Intent(context, Diary.class);
        if (dayOfYear != -1) {
            i.putExtra("EXTRA_DAY_OF_YEAR", dayOfYear);
            i.putExtra("EXTRA_YEAR", year);
        }
        context.startActivity(i);
    }

    /**
     * The editing counterpart of openDiaryGuarded: the password check passes isEditMode true so a
     * correct entry opens EditDiary.
     */
    public static void openEditDiaryGuarded(final Activity activity, final AppPrefs prefs, final int dayOfYear, final int year) {
        if (CommonUtils.isNotEmpty(prefs.getDiaryPassword())) {
            promptDiaryPassword(prefs, activity, dayOfYear, year, true);
        } else {
            openEditDiary(activity, dayOfYear, year);
        }
    }

    /**
     * Shows a password dialog that cannot be cancelled; a correct password opens the diary or its
     * editor depending on isEditMode, and a wrong one shows a toast and opens a fresh dialog by
     * calling itself, so the user can only leave by entering the right password.
     */
    private static void promptDiaryPassword(final AppPrefs prefs, final Activity activity, final int dayOfYear, final int year,
                                 final boolean isEditMode) {
        final PasswordDialog dialog = new PasswordDialog(activity);
        dialog.createDialog(activity.getString(R.string.PleaseEnterDiaryPassword), null, new ResultListener() {
            @Override
            public void onResult(Object result) {
                // The dialog reports its fields as a String array; only the first element, the
                // typed password, is read.
                String[] arr = (String[]) result;
                String pw = arr[0];
                // An empty entry does nothing: the dialog stays up, because it is not cancelable
                // and is not dismissed here.
                if (CommonUtils.isNotEmpty(pw)) {
                    if (prefs.isDiaryPassword(pw)) {
                        dialog.dismiss();
                        if (isEditMode) {
                            openEditDiary(activity, dayOfYear, year);
                        } else {
                            openDiary(activity, dayOfYear, year);
                        }
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.WrongPassword), Toast.LENGTH_SHORT).show();
                        // The old dialog is dismissed before the recursive call shows a new one,
                        // so only one password dialog is on screen at a time.
                        dialog.dismiss();
                        // ask again until the right password is entered
                        promptDiaryPassword(prefs, activity, dayOfYear, year, isEditMode);
                    }
                }
            }
        }, null);
        // Without this the user could back out and skip the check, but the diary would stay closed
        // either way since nothing opens it on cancel.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Decides whether the feedback screen is due from how often it was shown and when: after seven
     * showings (counter above 6) it is never due again. The first cycle is 1209600000 ms, which
     * divided by 86400000 ms per day is 14 days; from the fourth showing on it is 5259480000 ms,
     * about 60.9 days. Example: shown twice, last time 15 days ago, gives 15 days > 14 days, so it
     * is due.
     */
    private boolean isFeedbackDue() {

        int feedbackCounter = preferences.getNrTimesFeelingsShown();
        if (feedbackCounter > 6) {
            return false;
        } else {
            // two weeks at first, later about two months
            long cycleMillis = 1209600000L;
            if (feedbackCounter > 2) {
                cycleMillis = 5259480000L;
            }

            // Stored as epoch milliseconds and compared with the current time; a stored 0 makes
            // the gap huge, so a never-shown screen is due at once.
            long lastShownMillis = preferences.getLastDateFeelingsShown();

            Calendar cal = Calendar.getInstance();
            long timeInMillis = cal.getTimeInMillis();
            if (timeInMillis - lastShownMillis > cycleMillis) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * True only when the start-my-day reminder is enabled and the current week number differs from
     * the saved one; this method does not save the new week, so it keeps returning true until
     * something else stores it.
     */
    private boolean isWeekChanged() {
        if (preferences.isShowStartMyDayReminder()) {
            Calendar cal = Calendar.getInstance();
            // WEEK_OF_YEAR follows the device locale's week rules, so the same day can give
            // different numbers on devices with different first-day-of-week settings.
            int weekNow = cal.get(Calendar.WEEK_OF_YEAR);

            int savedWeek = preferences.getLastStartMyDayReminderWeekOfTheYear();
            if (weekNow != savedWeek) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Rolls one repeating task's due date forward in steps of repeatXdays until it is no longer in
     * the past, writing each step to the database, and reopens it if it was completed on an
     * earlier day. Example: a date 10 days ago with a 7-day repeat moves to 3 days ago, then to 4
     * days ahead, in two steps.
     */
    private void updateRepeatingTask(String taskRowId, String repeatXdays,
                                     String dateGT, String status, String date_completed) {

        String dateGTFormat = "yyyy-MM-dd HH:mm:ss";
        // An empty due date leaves the task untouched, because there is nothing to roll forward.
        if (dateGT.length() > 0) {
            String dgt = CommonUtils.formatDateFromUtc(dateGT, dateGTFormat);

            // A repeat count that is not a positive number parses to 0 or less and skips the whole
            // update, which also keeps the loop below from adding 0 days forever.
            int repeatDays = CommonUtils.parseIntOrZero(repeatXdays);
            if (repeatDays > 0) {
                int i = 0;
                // move the date forward until it is no longer in the past
                while (! CommonUtils.isDateOnOrAfter(dgt, dateGTFormat, false)) {
                    // The date is written after every step rather than once at the end, so a break
                    // at the 1000-step limit still leaves the furthest date reached in the
                    // database.
                    dgt = CommonUtils.formatDateInGmt(CommonUtils.addDaysToDate(repeatDays, dgt, dateGTFormat), dateGTFormat);
                    dataStore.updateTaskDateGT(taskRowId, dgt);
                    i++;
                    // just in case to prevent infinite loop
                    if (i > 1000) {
                        break;
                    }
                }

                // A completed repeating task becomes open again unless it was completed today, so
                // finishing it today keeps it done until tomorrow's update.
                if (status.equals("completed") && !CommonUtils.isToday(date_completed, dateGTFormat)) {
                    dataStore.setTaskStatus(taskRowId, "newTask");
                }

            }
        }
    }

    /**
     * Renumbers the sort value of every row in the cursor to consecutive integers from startAt, in
     * cursor order. moveToFirst is needed because callers such as repairSortingStrings pass a
     * cursor that hasUniqueSortingStrings has already run past its last row. Example: three rows
     * with startAt 1 get 1, 2 and 3. Returns false only for a null cursor; an empty one returns
     * true with no writes.
     */
    private boolean assignSortingOrder(Cursor cursor, int startAt) {
        if (cursor != null) {
            cursor.moveToFirst();
            int sortingNr = startAt;
            if (cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    String rowId = cursor.getString(cursor
                            .getColumnIndex("_id"));

                    dataStore.updateSortingString(rowId, sortingNr);
                    sortingNr++;

                    cursor.moveToNext();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the stored theme into the static Settings and derives the font size from it: 11 for
     * the new light and profi themes, 12 for all others, saving that size back to the preferences
     * as well.
     */
    public void applyDisplayMode() {
        Settings.displayMode = this.preferences.getTheme();
        int fontSize = 12;
        if (Settings.displayMode == Settings.THEME_NEW_LIGHT || Settings.displayMode == Settings.THEME_PROFI) {
            fontSize = 11;
        }
        preferences.setFontSize(fontSize);
        Settings.fontSize = fontSize;
    }

    /**
     * Brings the three repeating sync alarms in line with the preferences: each key is scheduled
     * with its own interval when its auto-sync is on and cancelled when it is off, so calling this
     * again after a settings change is enough to apply it.
     */
    public void sendSyncStatus() {
        CloudSync cloudSync = new CloudSync(context);

        if (preferences.isAutoSyncCloud()) {
            cloudSync.scheduleAlarm("SYNC_CLOUD", preferences.getCloudSyncInterval());
        } else {
            cloudSync.cancelAlarm("SYNC_CLOUD");
        }

        if (preferences.isAutoSyncGoogleTasks()) {
            cloudSync.scheduleAlarm("SYNC_GOOGLE_TASKS",
                    preferences.getGoogleTaskSyncInterval());
        } else {
            cloudSync.cancelAlarm("SYNC_GOOGLE_TASKS");
        }

        if (preferences.isAutoSyncGoogleCalendar()) {
            cloudSync.scheduleAlarm("SYNC_GOOGLE_CALENDAR",
                    preferences.getGoogleCalendarSyncInterval());
        } else {
            cloudSync.cancelAlarm("SYNC_GOOGLE_CALENDAR");
        }
    }

    /**
     * Opens the feedback screen only when all of these hold: the user has not pressed rate,
     * prompts may be shown now, the app was started at least five times, and isFeedbackDue says
     * the cycle has passed. Returns true only when the screen was started.
     */
    public boolean showFeelingsIfDue() {

        if (!preferences.isRateAppPressed()) {
            if (CommonUtils.canShowPrompts()) {
                int launchCount = preferences.getNumberOfStarts();
                if (launchCount >= 5) {
                    if (isFeedbackDue()) {
                        Intent intent = new Intent(context, Feelings.class);
                        context.startActivity(intent);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void openRecentChanges() {
        Intent intent = new Intent(context, RecentChanges.class);
        context.startActivity(intent);
    }

    /**
     * Opens the app's page in a store app reached through its own URI scheme, choosing the light
     * or the plus package id from the is_light string resource.
     */
    public void openAmazonStore() {

        String amazonAppPackage = "amzn://apps/android?p=";
        String sExtra = context.getString(R.string.is_light);
        String sPackage = "PLACEHOLDER_AMAZON_LIGHT_APP_ID";

        // Only a resource value of "true" (in any case) keeps the light id; any other non-null
        // text picks the plus id, and a null keeps the light id.
        if (sExtra != null && !sExtra.equalsIgnoreCase("true")) {
            sPackage = "PLACEHOLDER_AMAZON_PLUS_APP_ID";
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(amazonAppPackage + sPackage));
        context.startActivity(intent);

    }

    /**
     * Starts the launcher's home screen; the new-task flag lets this run from a non-activity
     * context.
     */
    public void goToHomeScreen() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(startMain);
    }

    /**
     * Despite the name, the test is whether a cloud sync is due by the preferences' schedule; when
     * it is, the sync is queued and true is returned.
     */
    public boolean syncCloudIfEnabled() {
        if (preferences.isCloudSyncDue()) {
            startBackgroundCloudSync();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the system contact picker for inserting or editing a contact; any failure, such as no
     * app handling the intent, is sent to ErrorReporter instead of crashing.
     */
    public void openContactEditor() {

        try {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorReporter.sendErrorReport(context, e, "noemail", "");
        }
    }

    /**
     * Opens the app's social-network page: through the installed app's own URI scheme when that
     * package is present, otherwise in a browser through the web address. If starting the app
     * intent throws, the web address is used instead.
     */
    public void openFacebookPage() {

        // Presence is tested through the package manager by package name; see isPackageInstalled.
        boolean installed = isPackageInstalled("com.facebook.katana");
        Intent intent;
        if (installed) {

            // Facebook installed, go to page
            try {
                String uri = "fb://page/PLACEHOLDER_PAGE_ID";
                Intent pageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                context.startActivity(pageIntent);

                // Returning here keeps the shared startActivity at the end from opening the web
                // page as well.
                return;
            } catch (Exception e) {
                e.printStackTrace();

                String FBURI = "https://www.facebook.com/pages/ExamplePage/PLACEHOLDER_PAGE_ID";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FBURI));
            }

        } else {
            // Facebook not installed, go to browser
            String FBURI = "https://www.facebook.com/pages/ExamplePage/PLACEHOLDER_PAGE_ID";
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FBURI));
        }

        context.startActivity(intent);
    }

    public void openMarketListing() {
        boolean isThisKindleTablet = DeviceUtils.isAmazonPlatform(context);
        if (isThisKindleTablet) {
            openAmazonStore();
        } else {
            String sExtra = context.getString(R.string.is_light);
            String appName = "PLACEHOLDER_LIGHT_APP_ID";
            if (sExtra != null && !sExtra.equalsIgnoreCase("true")) {
                appName = "PLACEHOLDER_PLUS_APP_ID";
            }

            String playStorePackagePrefix = "market://details?id=";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(playStorePackagePrefix + appName));
            context.startActivity(intent);
        }
    }

    public void openHolidays() {
        Intent intent = new Intent(context, HolidayViewerActivity.class);
        context.startActivity(intent);
    }

    public void openFreemium() {
        Intent intent = new Intent(context, Freemium.class);
        context.startActivity(intent);
    }

    /**
     * Queues the sorting service with the prepare flag; the work runs in that service, not on the
     * calling thread.
     */
    public void prepareSortingStrings() {
        Intent intent = new Intent(context, SortingString_Service.class);
        intent.putExtra("preparesortingstrings", true);
        SortingString_Service.enqueueSorting(context, intent);
    }

    /**
     * Marks the current goal year as shown before launching, which is what stops
     * isTimeForYearlyGoals from offering the yearly goals again; the origin extra tells the goal
     * finder it was opened for yearly goals.
     */
    public void openGoalFinder() {
        int currentGoalYear = getCurrentGoalYear();
        preferences.setYearlyGoalsShown(currentGoalYear, true);

        preferences.setGoalFinderStarted(true);
        Intent intent = new Intent(context, MyGoalFinder.class);

        Bundle extras = new Bundle();
        extras.putString("origin", MyGoalFinder.yearlyGoalsOrigin);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Renames the older folders into the new folder layout one by one; each move is attempted even
     * if an earlier one fails, and the method returns true whatever the outcome.
     */
    public boolean migrateFolders() {

        moveFile("/egoTimer", "/isoTimer/");
        moveFile("/egoTimerExports", "/isoTimer/Exports/");
        moveFile("/egoTimerBackups", "/isoTimer/Backups/");

        moveFile("/isoTimer/recordings", "/isoTimer/Recordings/");

        return true;
    }

    public void startDataSyncIfNotRunning() {

        // Checked by class name against the running services, so a second data sync is not started
        // while one is still active.
        boolean serviceRunning = isServiceRunning(mSyncService_Data.class.getName());
        if (!serviceRunning) {
            startDataSyncService();
        }

    }

    public void doNothing() {
    }

    public void resetDataInitState() {
        // Sets the flag read by isDataInitDone back to "false".
        dataStore.updateConfigValue("DataInitNaiveState", "false");
    }

    /**
     * Loads the repeating tasks of the current cloud user and rolls each one forward through
     * processRepeatingTasks, which closes the cursor itself.
     */
    public void updateRepeatingTasks() {
        Cursor cursor = dataStore.getRepeatingTasks(preferences.getCloudUserId());
        processRepeatingTasks(cursor);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Picks the default Google account: every device account that already has a row in the Google
     * Tasks account table is set as default in turn, so the last such match wins. When none match,
     * the first device account becomes default and gets a new row marked "selected". Returns false
     * only when the device has no Google accounts.
     */
    public boolean selectDefaultGoogleAccount() {
        GoogleSyncManager googleSyncManager = new GoogleSyncManager(context);
        Account[] accountsByType = googleSyncManager.loadAccounts();
        if (accountsByType.length > 0) {
            boolean foundAnAccount = false;
            for (Account account : accountsByType) {

                boolean doesRowExist = dataStore.googleTasksAccountExists(account.name);
                if (doesRowExist) {
                    preferences.setDefaultGoogleAccount(account.name);
                    foundAnAccount = true;
                }
            }

            if (!foundAnAccount) {
                String accName = accountsByType[0].name;
                preferences.setDefaultGoogleAccount(accName);

                dataStore.saveGoogleTasksAccount(accName, "", "selected");
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Tells the list widgets that their collection changed so the list view reloads its rows; on
     * devices below the SDK check or with no list widget placed nothing is sent.
     */
    public void refreshListWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context.getApplicationContext());
        if (DeviceUtils.isSdkAtLeast11()) {
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), WidgetProvider_List.class));
            if (ids.length > 0) {
                appWidgetManager.notifyAppWidgetViewDataChanged(ids,
                        R.id.listView1);
            }
        }
    }

    /**
     * Follows the system night mode: when it turns on, the current theme is saved and the dark
     * theme applied; when it turns off, the saved theme is restored. The reload flags in Settings
     * make the main screen, task list, calendar and widgets redraw with the new theme.
     */
    public void toggleDisplayMode() {
        int oldMode = preferences.getTheme();

        int fontSize = 12;

        // the dark theme is used while night mode is on
        boolean isNightModeEnabled = CommonUtils.isNightMode(context);
        if (isNightModeEnabled) {
            // Already dark, or the dark theme switched off by the user, means there is nothing to
            // change, and the saved theme is not overwritten.
            if (oldMode == Settings.THEME_DARK || preferences.isBlackThemeDisabled()) {
                return;
            }
            preferences.setOldThemeBeforeNightMode(oldMode);
            preferences.setTheme(Settings.THEME_DARK);

            Settings.reloadMainScreen = true;
            Settings.reloadTaskList = true;
            Settings.reloadCalendar = true;
            Settings.reloadWidgets = true;

            preferences.setFontSize(12);
            Settings.displayMode = Settings.THEME_DARK;
        } else {
            // Outside night mode only a dark theme that the user did not choose on purpose is
            // reverted; a user-enabled black theme stays.
            if (oldMode != Settings.THEME_DARK || preferences.isBlackThemeEnabled()) {
                return;
            }

            int originalMode = preferences.getOldThemeBeforeNightMode();

            preferences.setTheme(originalMode);

            Settings.reloadMainScreen = true;
            Settings.reloadTaskList = true;
            Settings.reloadCalendar = true;
            Settings.reloadWidgets = true;

            // The restored theme decides the font size by the same rule as applyDisplayMode: 11
            // for the new light and profi themes, otherwise 12.
            if (originalMode == Settings.THEME_NEW_LIGHT
                    || originalMode == Settings.THEME_PROFI) {
                fontSize = 11;
            }

            preferences.setFontSize(fontSize);
            Settings.displayMode = originalMode;
        }

        Settings.fontSize = fontSize;
    }

    /**
     * Both passes run together and the update is marked done afterwards, so a failure in either
     * leaves the due flag set and the next call tries again.
     */
    public void updateTaskRepeatsIfDue() {
        if (preferences.isTaskRepeatsUpdateDue()) {
            CommonUtils.logDebug("isTimeForTaskRepeatsUpdate");
            updateRepeatingTasks();
            processCompletedTasks();

            preferences.markTaskRepeatsUpdated();
        }
    }

    /**
     * Hands one task and a control value to the sorting service's queue; the service reads them
     * from the extras "sortingint" and "task_rowId".
     */
    private void startSortingService(String taskRowID, int controlInt) {
        Intent intent = new Intent(context, SortingString_Service.class);
        intent.putExtra("sortingint", controlInt);
        intent.putExtra("task_rowId", taskRowID);
        SortingString_Service.enqueueSorting(context, intent);
    }

    /**
     * Rebuilds every home-screen widget of this app, but at most once every twenty seconds. The
     * time is saved before the work starts, so calls that arrive during an update are skipped.
     */
    public void updateAllWidgets() {

        long started = preferences.getTimeSinceLastWidgetUpdate();
        long newStartTime = System.currentTimeMillis();
        long twentySeconds = 1000 * 20;
        // at most one update every twenty seconds
        if (started == 0 || (started <= newStartTime - twentySeconds)) {
            preferences.setTimeSinceLastWidgetUpdate(System.currentTimeMillis());

            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context.getApplicationContext());

            List<Class<?>> widgetClasses = new ArrayList<>();
            // The month, week and day widgets are only included on devices that pass the SDK
            // check, the same check that gates the collection refresh below.
            if (DeviceUtils.isSdkAtLeast11()) {
                widgetClasses.add(WidgetProvider_Month.class);
                widgetClasses.add(WidgetProvider_Week.class);
                widgetClasses.add(WidgetProvider_Day.class);
            }

            if (DeviceUtils.isSupported()) {
                widgetClasses.add(WidgetProvider_2x2.class);
                widgetClasses.add(WidgetProvider_2x3.class);
                widgetClasses.add(WidgetProvider_2x4.class);
                widgetClasses.add(WidgetProvider_3x2.class);
                widgetClasses.add(WidgetProvider_3x3.class);

                widgetClasses.add(WidgetProvider_4x1.class);
                widgetClasses.add(WidgetProvider_4x2.class);
                widgetClasses.add(WidgetProvider_4x3.class);
            }

            // Each provider gets the standard update broadcast with its own placed widget ids;
            // providers with no widget on the home screen are skipped so no empty broadcast is
            // sent.
            for (Class<?> cls : widgetClasses) {
                Intent intent = new Intent(context, cls);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(
                        context.getApplicationContext(), cls));
                if (ids.length > 0) {
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    context.sendBroadcast(intent);
                }
            }

            // The list and agenda widgets show collections, so instead of a broadcast they are
            // told their list data changed and reload it.
            if (DeviceUtils.isSdkAtLeast11()) {
                int[] idsListWidget = appWidgetManager
                        .getAppWidgetIds(new ComponentName(context
                                .getApplicationContext(),
                                WidgetProvider_List.class));
                if (idsListWidget.length > 0) {
                    appWidgetManager.notifyAppWidgetViewDataChanged(
                            idsListWidget, R.id.listView1);
                }

                int[] idsAgendaWidget = appWidgetManager
                        .getAppWidgetIds(new ComponentName(context
                                .getApplicationContext(),
                                WidgetProvider_Agenda.class));
                if (idsAgendaWidget.length > 0) {
                    appWidgetManager.notifyAppWidgetViewDataChanged(
                            idsAgendaWidget, R.id.listView1);
                }

            }
        }
    }

    /**
     * Runs once until the flag is set: tasks left in the doing state are reset and timer-started
     * tasks get the current time, so a crash or kill during a timed task does not leave it stuck.
     */
    public void runStartupCleanup() {

        boolean finishedClean = preferences.isStartupCleanupDone();
        if (!finishedClean) {
            dataStore.resetDoingTasks();

            dataStore.setTimerStartedTasksNow();

            preferences.setStartupCleanupDone();
        }

    }

    /**
     * Runs the table check once; after the flag is set later calls return at once.
     */
    public void checkDatabaseTables() {
        if (preferences.isDatabaseChecked()) {
            return;
        }
        verifyDatabaseTables();
        preferences.setDatabaseChecked();
    }

    /**
     * Every listed table and the task, note, goal and reminder columns are checked, and indexes
     * are created in any case; the returned flag is false when any table or column check failed.
     */
    private boolean verifyDatabaseTables() {

        boolean isCreated = preferences.isAlwaysTrue();

        if (!dataStore.tableExists("tasks"))
            isCreated = false;
        if (!dataStore.tableExists("notes"))
            isCreated = false;
        if (!dataStore.tableExists("goals"))
            isCreated = false;
        if (!dataStore.tableExists("categories"))
            isCreated = false;
        if (!dataStore.tableExists("assignedtime"))
            isCreated = false;
        if (!dataStore.tableExists("goal_spans"))
            isCreated = false;
        if (!dataStore.tableExists("ass_notes"))
            isCreated = false;
        if (!dataStore.tableExists("ass_attachments"))
            isCreated = false;
        if (!dataStore.tableExists("ass_contacts"))
            isCreated = false;
        if (!dataStore.tableExists("ass_location"))
            isCreated = false;
        if (!dataStore.tableExists("subtasks"))
            isCreated = false;

        if (!dataStore.verifyTaskColumns()) {
            isCreated = false;
        }
        if (!dataStore.verifyNoteColumns()) {
            isCreated = false;
        }
        if (!dataStore.verifyGoalColumns()) {
            isCreated = false;
        }
        if (!dataStore.verifyReminderColumns()) {
            isCreated = false;
        }
        dataStore.createIndexes();

        return isCreated;
    }

    /**
     * Moves a folder or file by renaming it under the app's files directory, or under its external
     * files directory when external storage is mounted. Returns false when the source does not
     * exist, the rename fails or an exception is thrown; renameTo does not copy across volumes.
     */
    private boolean moveFile(String inputPath, String outputPath) {
        try {
            File input = new File(context.getFilesDir(), inputPath);
            File output = new File(context.getFilesDir(), outputPath);
            if (DeviceUtils.isExternalStorageMounted()) {
                input = new File(context.getExternalFilesDir(null), inputPath);
                output = new File(context.getExternalFilesDir(null), outputPath);
            }
            if (input.exists()) {
                return input.renameTo(output);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts how many times the date can step back one week and stay in the same month, which
     * gives the week-of-month in which that weekday falls. Example: the 15th gives 15, 8 and 1
     * inside the month and then leaves it, so 3. The weekday parameter is not read; the copy keeps
     * the caller's Calendar unchanged.
     */
    public int getWeekOfMonth(Calendar cal, int dayOfWeekAsIntConst) {
        Calendar calendar = CommonUtils.copyCalendar(cal);
        int nr = 0;
        int curMonth = calendar.get(Calendar.MONTH);
        while (calendar.get(Calendar.MONTH) == curMonth) {
            nr = nr + 1;
            calendar.add(Calendar.WEEK_OF_MONTH, -1);
        }
        return nr;
    }

    /**
     * With isGMT the weekday is taken in GMT, so near midnight it can differ from the local
     * weekday; Calendar numbers Sunday as 1 and Saturday as 7.
     */
    public int getDayOfWeek(boolean isGMT) {
        Calendar cal = Calendar.getInstance();
        if (isGMT) {
            cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        }
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Creates a calendar-provider event from another event's data: inserts it, copies the first
     * and second reminders of the source row, records the instance through insertDeletedInstance,
     * and copies the source's attendees. Returns the new event's id.
     */
    public long createAppointment(String title, String startDate,
                                  String endDate, String calendarId, String startTime,
                                  String rowId, String description, String syncRowId,
                                  String syncId) {

        CalendarProvider eventReader = new CalendarProvider(
                context);

        long id = eventReader.insertEvent(eventReader.buildEvent(title, CommonUtils.parseLong(startDate),
                CommonUtils.parseLong(endDate), calendarId, rowId), calendarId);

        // The source row is expected to give a two-element array; an empty entry skips that
        // reminder.
        String[] dates = eventReader.getReminderDates(rowId);
        String rem1 = dates[0];
        String rem2 = dates[1];

        if (CommonUtils.isNotEmpty(rem1)) {
            eventReader.updateEvent(id, eventReader.parseFirstReminder(rem1));
        }

        if (CommonUtils.isNotEmpty(rem2)) {
            eventReader.updateEvent(id, eventReader.parseSecondReminder(rem2));
        }

        // The values are passed on in this order to insertDeletedInstance, whose parameters are
        // the first pair and the appointment id.
        insertDeletedInstance(syncRowId, syncId, rowId);

        // copy the attendees to the new event
        Cursor cursor = eventReader.getAttendees(CommonUtils.parseLong(rowId));
        // Each attendee row's value in column 2 is added to the new event; the cursor is read from
        // its current position until it runs past the last row.
        if (cursor != null) {

            while (!cursor.isAfterLast()) {
                eventReader.addAttendee(id, cursor.getInt(2));
                cursor.moveToNext();
            }

            cursor.close();
        }

        return id;
    }

    /**
     * Resolves the sound for an alarm: cNotifyFile is an index into the AlarmSound values. Default
     * gives the system notification sound; Custom with an existing file gives a URI for that file;
     * otherwise a bundled raw sound is used, with fuzz for an index out of range. A Custom choice
     * whose file is missing falls through to getSoundResource, which returns -1 and so ends at the
     * system sound.
     */
    public Uri getAlarmSoundUri(int cNotifyFile, String sCustomSoundPath) {
        Settings.AlarmSound[] ringtones = Settings.AlarmSound.values();
        boolean isInRange = cNotifyFile >= 0 && cNotifyFile < ringtones.length;

        if (isInRange && ringtones[cNotifyFile] == Settings.AlarmSound.Default) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        boolean isCustomSound = isInRange && ringtones[cNotifyFile] == Settings.AlarmSound.Custom
                && CommonUtils.isNotEmpty(sCustomSoundPath);

        if (isCustomSound) {
            CommonUtils.logDebug("getAlarmSoundUri filepath: " + sCustomSoundPath);
            File file = new File(sCustomSoundPath);
            if (file.exists()) {
                if (DeviceUtils.isSdkAtLeast24()) {
                    return FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".provider", file);
                }
                return Uri.fromFile(file);
            }
            CommonUtils.logDebug("hhhhhh ALARM FILE NOT EXISTS");
        }

        int rawResId;
        if (isInRange) {
            Settings.AlarmSound alarmSound = ringtones[cNotifyFile];
            rawResId = getSoundResource(alarmSound);
        } else {
            rawResId = R.raw.fuzz;
        }

        // -1 comes from getSoundResource for Custom and Default and means no bundled sound exists.
        if (rawResId != -1) {
            String packageName = context.getPackageName();
            return Uri.parse("android.resource://"
                    + packageName + "/" + rawResId);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Returns the long month name, a space and the number, such as "March 5" for intMonth 2;
     * months count from 0 as in Calendar.
     */
    public String formatMonthAndDay(int number, int intMonth) {
        String month = getMonthName(intMonth, true);

        textBuffer.setLength(0);
        textBuffer.append(month);
        textBuffer.append(" ");
        textBuffer.append(Integer.toString(number));
        return textBuffer.toString();
    }

    /**
     * Maps the stored priority digits to share-text prefixes: "3" gives "-A: ", "2" gives "-B: ",
     * "1" gives "-C: ", and any other value gives "C".
     */
    private String getPriorityPrefix(String prio) {
        if (prio.equals("3")) {
            return "-A: ";
        } else if (prio.equals("2")) {
            return "-B: ";
        } else if (prio.equals("1")) {
            return "-C: ";
        } else {
            return "C";
        }
    }

    /**
     * Uses Calendar's weekday numbers; any other value keeps "Lundi". Without withCapLetter only
     * the first letter is lowered, as in "mardi".
     */
    public String getFrenchDayName(int intDayOfWeek, boolean withCapLetter) {
        String day = "Lundi";

        if (intDayOfWeek == Calendar.SUNDAY) {
            day = "Dimanche";
        } else if (intDayOfWeek == Calendar.MONDAY) {
            day = "Lundi";
        } else if (intDayOfWeek == Calendar.TUESDAY) {
            day = "Mardi";
        } else if (intDayOfWeek == Calendar.WEDNESDAY) {
            day = "Mercredi";
        } else if (intDayOfWeek == Calendar.THURSDAY) {
            day = "Jeudi";
        } else if (intDayOfWeek == Calendar.FRIDAY) {
            day = "Vendredi";
        } else if (intDayOfWeek == Calendar.SATURDAY) {
            day = "Samedi";
        }

        if (!withCapLetter) {
            day = day.substring(0, 1).toLowerCase() + day.substring(1);
        }
        return day;
    }

    /**
     * Turns a task into a local appointment: copies the title, start, end and color into a new
     * appointment row, moves the task's active reminders onto it, then marks the task deleted.
     * Returns the new appointment's id as a String, or "" when the task was not found.
     */
    public String convertToAppointment(String taskId, String calendarID) {

        String googleId = "";

        Cursor cursor = dataStore.getTaskById(taskId);

        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                String appointmentId = cursor.getString(cursor.getColumnIndex("appointment_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String start = cursor.getString(cursor.getColumnIndex("dateGT"));

                // The start and end keep their full date-time text, and the times are also stored
                // separately in HH:mm form, such as "09:30".
                String formatStartTime = CommonUtils.convertDateFormat(start, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                String end = cursor.getString(cursor.getColumnIndex("enddate"));
                String formatEndTime = CommonUtils.convertDateFormat(end, "yyyy-MM-dd HH:mm:ss", "HH:mm");

                String color = cursor.getString(cursor
                        .getColumnIndex("color"));
                // A task without its own color takes the target calendar's background color, or a
                // default if none is stored.
                if (color == null) {
                    color = preferences.getCalendarBackgroundColorOrDefault(calendarID);
                }

                String today = CommonUtils.formatNow("yyyy-MM-dd HH:mm:ss", true);

                googleId = Long.toString(dataStore.addAppointment(title, "", "converted",
                        "unsorted", "", start, formatStartTime,
                        formatEndTime, end, "", "", "x",
                        "", "false", "false", "false",
                        "false", "false", "false", "false",
                        "", "", "", calendarID, today, color,
                        preferences.getCalendarForegroundColorOrDefault(calendarID),
                        null, true, "", ""));

                String dateFormat = "yyyy-MM-dd";
                // A 19-character start such as "yyyy-MM-dd HH:mm:ss" carries a time; anything else
                // is read as a date only.
                if (start.length() == 19) {
                    dateFormat = "yyyy-MM-dd HH:mm:ss";
                }

                ReminderManager reminderManager = new ReminderManager(context, this, preferences, dataStore);

                // carry the reminders over to the new appointment
                for (ModelConstants remin : reminderManager.queryReminders(appointmentId, "appointments", ModelConstants.STATUS_ACTIVE)) {
                    // the appointment's start: createReminderEntry sets the alarm minutes before it
                    long getsMillis = reminderManager.computeTriggerTime(
                            CommonUtils.formatDateInGmt(start, dateFormat), 0, dateFormat);

                    reminderManager.createReminderEntry(googleId, title, remin.minutes, "appointments", getsMillis,
                            ModelConstants.STATUS_ACTIVE, ModelConstants.NOTIFICATION_PENDING, true, -1L);
                }

                // The task is marked deleted only after the appointment and its reminders exist,
                // so a failure before this point leaves the task in place.
                dataStore.markTaskDeleted(taskId);
            }
            cursor.close();
        }
        return CommonUtils.nullToEmpty(googleId);
    }

    /**
     * Parses the text with the given format and returns the short weekday and day of month, such
     * as "Mo 5"; see formatWeekdayAndDay.
     */
    public String formatShortDate(String dateStr, String dateFormat, boolean makeTimeZoneIndependent) {
        Calendar date = CommonUtils.parseCalendar(dateStr, dateFormat, makeTimeZoneIndependent);

        return formatWeekdayAndDay(date);
    }


    /**
     * The seconds flag is passed as formatDateTime's withTime, and its withSeconds is always false
     * here, so showSeconds only decides whether the hour and minute appear.
     */
    public String formatDateTimeString(final String dateStr, final String dateFormat, final boolean makeTimeZoneIndependent, final boolean showSeconds) {
        return formatDateTime(CommonUtils.parseCalendar(dateStr, dateFormat, makeTimeZoneIndependent), showSeconds, false);
    }

    /**
     * Finds the title a task is filed under: a top-level task's sorting string is looked up as a
     * title; a subtask's sorting string names its parent, and the method follows parents by
     * calling itself. The shared depth counter stops after 20 levels and falls back to the
     * "unsorted" label, which is also the result for an empty sorting string.
     */
    public String getTaskTitle(String taskRowId, boolean scoretag) {

        if (scoretag) {
            recursionDepth = 0;
        }

        recursionDepth++;
        String appTasks = context.getString(R.string.unsorted);
        String sorting = dataStore.getSortingString(taskRowId);
        boolean sortingValid = CommonUtils.isNotEmpty(sorting);
        if (sortingValid) {
            if (EditSubTask.isSubTaskSorting(sorting)) {
                String reconstructedId = EditSubTask.extractTaskId(sorting);
                // limits the depth of nested subtasks
                if (recursionDepth < 20) {
                    return getTaskTitle(reconstructedId, false);
                }
            } else {
                return dataStore.getTitleForSorting(sorting);
            }
        }

        return appTasks;
    }

    /**
     * Builds a label such as "Second Tuesday" from the weekday and its week-of-month count from
     * getWeekOfMonth. French uses "1er" for the first and "Nème" after, German and English use
     * words for 1 to 5, and other languages give "N. day".
     */
    public String formatOrdinalWeekday(Calendar calendar) {
        int intDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String day = getWeekdayLabel(intDayOfWeek, true);

        int intWeekOfMonth = getWeekOfMonth(calendar, intDayOfWeek);

        if (DeviceUtils.isLanguageFrench()) {
            if (intWeekOfMonth == 1) {
                return "1er " + getFrenchDayName(intDayOfWeek, false);
            } else {
                return Integer.toString(intWeekOfMonth) + "\u00e8me "
                        + getFrenchDayName(intDayOfWeek, false);
            }
        } else if (DeviceUtils.isLanguageGerman()) {
            if (intWeekOfMonth == 1) {
                return "Erster " + day;
            } else if (intWeekOfMonth == 2) {
                return "Zweiter " + day;
            } else if (intWeekOfMonth == 3) {
                return "Dritter " + day;
            } else if (intWeekOfMonth == 4) {
                return "Vierter " + day;
            } else if (intWeekOfMonth == 5) {
                return "F\u00fcnfter " + day;
            } else {
                return Integer.toString(intWeekOfMonth) + ". " + day;
            }
        } else if (DeviceUtils.isLanguageEnglish()) {
            if (intWeekOfMonth == 1) {
                return "First " + day;
            } else if (intWeekOfMonth == 2) {
                return "Second " + day;
            } else if (intWeekOfMonth == 3) {
                return "Third " + day;
            } else if (intWeekOfMonth == 4) {
                return "Fourth " + day;
            } else if (intWeekOfMonth == 5) {
                return "Fifth " + day;
            } else {
                return Integer.toString(intWeekOfMonth) + ". " + day;
            }
        } else {
            textBuffer.setLength(0);
            textBuffer.append(intWeekOfMonth);
            textBuffer.append(". ");
            textBuffer.append(day);
            return textBuffer.toString();
        }

    }


    /**
     * Passes the newest stored date of each reference table to the data sync service, so the
     * service can ask for only what changed after those dates.
     */
    private void startDataSyncService() {
        String strDateBullets = dataStore.getMaxDate("bullets");
        String strDateBulletEntries = dataStore.getMaxDate("bulletentries");
        String strDateSuggestions = dataStore.getMaxDate("suggestions");
        String strDateInfo = dataStore.getMaxDate("info");
        String strDateLanguages = dataStore.getMaxDate("languages");

        Intent mServiceIntent = new Intent(context, mSyncService_Data.class);

        Bundle bundle = new Bundle();

        bundle.putString("strDateBullets", strDateBullets);
        bundle.putString("strDateBulletEntries", strDateBulletEntries);
        bundle.putString("strDateSuggestions", strDateSuggestions);
        bundle.putString("strDateInfo", strDateInfo);
        bundle.putString("strDateLanguages", strDateLanguages);

        mServiceIntent.putExtras(bundle);

        mSyncService_Data.startSync(context, mServiceIntent);
    }

    /**
     * Day numbers follow Calendar: 1 is Sunday through 7 Saturday; an unexpected value keeps the
     * short Monday label set first.
     */
    public String getWeekdayName(Calendar calendar, boolean displayLongDayNames) {
        int intDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        String defaultDateMon = context.getString(R.string.Mo);
        if (displayLongDayNames) {
            switch (intDayOfWeek) {
                case 1:
                    defaultDateMon = context.getString(R.string.Sunday);
                    break;
                case 2:
                    defaultDateMon = context.getString(R.string.Monday);
                    break;
                case 3:
                    defaultDateMon = context.getString(R.string.Tuesday);
                    break;
                case 4:
                    defaultDateMon = context.getString(R.string.Wednesday);
                    break;
                case 5:
                    defaultDateMon = context.getString(R.string.Thursday);
                    break;
                case 6:
                    defaultDateMon = context.getString(R.string.Friday);
                    break;
                case 7:
                    defaultDateMon = context.getString(R.string.Saturday);
                    break;
            }
        } else {
            switch (intDayOfWeek) {
                case 1:
                    defaultDateMon = context.getString(R.string.Su);
                    break;
                case 2:
                    defaultDateMon = context.getString(R.string.Mo);
                    break;
                case 3:
                    defaultDateMon = context.getString(R.string.Tu);
                    break;
                case 4:
                    defaultDateMon = context.getString(R.string.We);
                    break;
                case 5:
                    defaultDateMon = context.getString(R.string.Th);
                    break;
                case 6:
                    defaultDateMon = context.getString(R.string.Fr);
                    break;
                case 7:
                    defaultDateMon = context.getString(R.string.Sa);
                    break;
            }
        }

        return defaultDateMon;

    }

    /**
     * Gives a date like "Mar 5,  <year>" and, with withTime, appends the 24-hour time with hour
     * and minute padded to two digits, such as "   09:07". Seconds are appended as the plain
     * number, so 5 seconds gives ":5".
     */
    public String formatDateTime(Calendar calendar, boolean withTime, boolean withSeconds) {
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        String month = getMonthName(calendar.get(Calendar.MONTH), false);
        String year = Integer.toString(calendar.get(Calendar.YEAR));

        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));

        textBuffer.setLength(0);
        textBuffer.append(month);
        textBuffer.append(" ");
        textBuffer.append(day);
        textBuffer.append(",  ");
        textBuffer.append(year);

        if (withTime) {
            textBuffer.append("   ");

            if (hour.length() == 1)
                textBuffer.append("0");

            textBuffer.append(hour);
            textBuffer.append(":");
            if (minute.length() == 1)
                textBuffer.append("0");

            textBuffer.append(minute);

            if (withSeconds) {
                String second = Integer.toString(calendar
                        .get(Calendar.SECOND));
                textBuffer.append(":");
                textBuffer.append(second);
            }
        }

        return textBuffer.toString();
    }

    /**
     * With makeTimeZoneIndependent the weekday is taken in GMT, which can differ from the local
     * one near midnight.
     */
    public String getTodayWeekdayName(boolean displayLongDayNames, boolean makeTimeZoneIndependent) {
        Calendar calendar = Calendar.getInstance();

        if (makeTimeZoneIndependent) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        }

        return getWeekdayName(calendar, displayLongDayNames);
    }

    /**
     * Called on a periodic tick: the repeating-task update runs only when due, and the sorting
     * strings are rebuilt only when the prepared ones are stale.
     */
    public void onPeriodicTick(long pingTime) {
        updateTaskRepeatsIfDue();

        if (preferences.isPreparedTaskSortingStale()) {
            prepareSortingStrings();
        }
    }

    /**
     * Asks the system to run an expedited calendar sync for the account, after cancelling any
     * pending or running one; a null account does nothing, and exceptions are printed and
     * swallowed.
     */
    public void requestCalendarSync(Account account) {

        Bundle bundle = new Bundle();
        bundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        if (account != null) {
            try {
                cancelCalendarSync(account);
                ContentResolver.requestSync(account,
                        "com.android.calendar", bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the yearly goals dialog for the year that getCurrentGoalYear gives, only inside the
     * window that isTimeForYearlyGoals allows.
     */
    public void showYearlyGoalsIfDue(Activity activity) {
        if (isTimeForYearlyGoals()) {
            int currentGoalYear = getCurrentGoalYear();

            showYearlyGoalsDialog(activity, currentGoalYear);
        }
    }

    /**
     * Both confirming and cancelling the dialog open the goal finder, and openGoalFinder marks the
     * year shown, so either way the prompt does not come back that season.
     */
    public void showYearlyGoalsDialog(final Activity activity, int year) {
        Log.e("", "showDialogYearlyGoals " + year);

        final ConfirmDialog dialog = new ConfirmDialog(activity,
                DeviceUtils.isAmazonPlatform(activity));

        String message = activity.getString(R.string.EnterYourGoals) + " " + year;
        ResultListener resultListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                openGoalFinder();
                dialog.dismiss();
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                openGoalFinder();
            }
        };

        dialog.setCancelListener(onCancelListener);

        dialog.createDialog(message, "", resultListener, null);
        dialog.show();
    }

    /**
     * With doFinish the calling activity is finished before the login chooser is started, so back
     * does not return to it.
     */
    public void openLoginChooser(Activity context, boolean doFinish) {
        Intent intent = new Intent(context, LoginChooser.class);
        if (doFinish) {
            context.finish();
        }
        context.startActivity(intent);
    }

    /**
     * A full temporary state shows the pro-feature dialog with the given string; otherwise -1 is
     * passed on and the freemium screen opens instead.
     */
    public void showMessageIf(Activity context, boolean isTempFull, int appToastId) {
        showMessageOrUpgrade(context, !isTempFull ? -1 : appToastId);
    }


    /**
     * Reads each task row and passes those with a repeat interval to updateRepeatingTask; rows
     * with an empty interval are skipped. The cursor is closed here.
     */
    public void processRepeatingTasks(Cursor cursor) {
        if (cursor != null) {

            if (cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    int repeatXDaysColInd = cursor
                            .getColumnIndex("repeatXdays");
                    int idColInd = cursor
                            .getColumnIndex("_id");
                    int dateGColInd = cursor
                            .getColumnIndex("dateGT");

                    int statusColInd = cursor
                            .getColumnIndex("status");

                    int date_completedColInd = cursor
                            .getColumnIndex("date_completed");

                    String repeatXdays = cursor.getString(repeatXDaysColInd);

                    String taskRowId = cursor.getString(idColInd);
                    String dateGT = cursor.getString(dateGColInd);
                    String status = cursor.getString(statusColInd);
                    String date_completed = cursor
                            .getString(date_completedColInd);

                    if (CommonUtils.isNotEmpty(repeatXdays)) {
                        updateRepeatingTask(taskRowId, repeatXdays, dateGT, status,
                                date_completed);
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }
    }

    /**
     * Queues an upload of the whole table named by syncType, but only when cloud auto-sync is on;
     * a null type does nothing.
     */
    public void pushCloudChange(final CloudSync2.SyncTable syncType) {
        if (syncType == null) {
            return;
        }

        boolean syncToCloud = preferences.isAutoSyncCloud();
        if (syncToCloud) {
            Intent intentUpload = new Intent(context, pushCloudUpdate.class);
            intentUpload.putExtra("SyncType", syncType.toString());
            pushCloudUpdate.enqueuePush(context, intentUpload);
        }
    }

    /**
     * Resumes one kind of sync when it is due again after the given wait. Google Tasks takes
     * precedence over Google Calendar, which takes precedence over the cloud, so one call starts
     * at most one of them. AppPrefs.sharedFlag is cleared whenever neither Google sync ran.
     */
    public void resumeSyncFor(AppPrefs.SyncSource toSync) {

        CommonUtils.logDebug("RESUME SYNC ALL");

        boolean hasSyncedSingle = false;

        if (toSync == AppPrefs.SyncSource.GTasks
                && preferences.isSyncDue(AppPrefs.SyncSource.GTasks,
                60000L)) {
            GoogleSyncManager googleSyncManager = new GoogleSyncManager(context);
            googleSyncManager.syncTasksIfOnline();

            hasSyncedSingle = true;
        }

        if (!hasSyncedSingle
                && toSync == AppPrefs.SyncSource.GCalendar
                && preferences.isSyncDue(AppPrefs.SyncSource.GCalendar,
                60000L)) {
            GoogleSyncManager googleSyncManager = new GoogleSyncManager(context);
            googleSyncManager.syncCalendarsIfOnline();

            hasSyncedSingle = true;
        }

        if (!hasSyncedSingle
                && toSync == AppPrefs.SyncSource.Cloud
                && preferences.isSyncDue(AppPrefs.SyncSource.Cloud, 300L)) {
            syncCloudIfEnabled();
            AppPrefs.sharedFlag = false;
        }

        if (!hasSyncedSingle) {
            AppPrefs.sharedFlag = false;
        }

    }

    /**
     * Pushes one calendar row to Google when calendar auto-sync is on, then queues the same row
     * for the cloud; the cloud push has its own null and setting checks.
     */
    public void syncItemWithGoogle(String rowId) {
        if (rowId != null && preferences.isAutoSyncGoogleCalendar()) {
            GoogleSyncManager googleSyncManager = new GoogleSyncManager(context);
            googleSyncManager.syncCalendarAccount(rowId);
        }

        pushCloudChangeForId(rowId, CloudSync2.SyncTable.APPOINTMENTS);
    }

    /**
     * Walks the chain of tasks pushed down by a moved task: each call to findNextSortItem moves
     * the task holding position nr to nr + 1 and returns it, and the loop continues from there
     * until no task is found. Stopping below Integer.MAX_VALUE - 1 keeps nr + 1 from overflowing.
     */
    public void propagateSortOrder(String firstTaskId, int nr) {
        String currentTaskRowid = firstTaskId;
        while (currentTaskRowid != null && nr < Integer.MAX_VALUE - 1) {
            currentTaskRowid = findNextSortItem(nr, currentTaskRowid);
            nr++;
        }

    }

    /**
     * Queues an upload of one row when the id is not null and cloud auto-sync is on.
     */
    public void pushCloudChangeForId(String _id,
                                     final CloudSync2.SyncTable syncType) {
        boolean syncToCloud = preferences.isAutoSyncCloud();

        if (_id != null && syncToCloud) {
            Intent intentUpload = new Intent(context, pushCloudUpdate.class);
            intentUpload.putExtra("_id", _id);
            intentUpload.putExtra("SyncType", syncType.toString());
            pushCloudUpdate.enqueuePush(context, intentUpload);
        }
    }

    /**
     * Copies, rather than moves, the items linked to one record onto another of the same table.
     * For calendar-provider events the description is copied; for appointments each note is
     * inserted again; for both, attachments, locations and contacts get new rows that point to
     * rowIdOfSplitTask.
     */
    public void copyLinkedItems(String itemTableRowId, String tblItem,
                                String rowIdOfSplitTask) {

        if (tblItem.equals(EditAppointment.calendarProviderType)) {

            CalendarProvider eventReader = new CalendarProvider(
                    context);
            Cursor cursor = eventReader.getEvent(itemTableRowId);
            String description = null;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    description = cursor
                            .getString(cursor
                                    .getColumnIndex("description"));
                }
                cursor.close();
            }

            if (CommonUtils.isNotEmpty(description)) {
                // The target event id is parsed from the row id text, so a non-numeric id reaches
                // updateEvent as whatever parseLong returns.
                long eventId = CommonUtils.parseLong(rowIdOfSplitTask);

                eventReader.updateEvent(eventId, eventReader.parseDescription(description));
            }

        } else if (tblItem.equals("appointments")) {
            Cursor cursor = dataStore.getNotes(itemTableRowId, tblItem);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        String title = cursor.getString(cursor
                                .getColumnIndex("title"));
                        String body = cursor.getString(cursor
                                .getColumnIndex("body"));
                        String notetype = cursor.getString(cursor
                                .getColumnIndex("notetype"));

                        dataStore.addAssNote(title, body, rowIdOfSplitTask,
                                tblItem, "", notetype, "", true);

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        }

        // Attachments, locations and contacts are copied the same way for every table, after the
        // table-specific notes.
        this.sharedCursor = dataStore.getAttachments(itemTableRowId, tblItem);
        if (this.sharedCursor != null) {
            if (this.sharedCursor.getCount() > 0) {
                while (!this.sharedCursor.isAfterLast()) {

                    String title = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("title"));
                    String body = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("body"));
                    String path = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("path"));
                    String attachment_type = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("attachment_type"));

                    dataStore.insertAttachment(title, body, path, rowIdOfSplitTask,
                            tblItem, attachment_type);

                    this.sharedCursor.moveToNext();
                }
            }
            this.sharedCursor.close();
        }

        this.sharedCursor = dataStore.getLocations(itemTableRowId, tblItem);
        if (this.sharedCursor != null) {
            if (this.sharedCursor.getCount() > 0) {
                while (!this.sharedCursor.isAfterLast()) {

                    String title = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("title"));
                    String body = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("body"));
                    String latitude = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("latitude"));
                    String longitude = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("longitude"));

                    dataStore.insertLocation(title, body, rowIdOfSplitTask,
                            tblItem, latitude, longitude);

                    this.sharedCursor.moveToNext();
                }
            }
            this.sharedCursor.close();
        }

        this.sharedCursor = dataStore.getContacts(itemTableRowId, tblItem);

        if (this.sharedCursor != null) {
            if (this.sharedCursor.getCount() > 0) {
                while (!this.sharedCursor.isAfterLast()) {

                    String title = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("title"));
                    String contact_id = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("contact_id"));
                    String email_address = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("email_address"));
                    String phone_number = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("phone_number"));

                    dataStore.addAssContact(title, contact_id, email_address,
                            phone_number, rowIdOfSplitTask, tblItem, "");

                    this.sharedCursor.moveToNext();
                }
            }
            this.sharedCursor.close();
        }

    }

    /**
     * Gives the reminders of one item consecutive request codes starting at 5555, in cursor order;
     * three reminders get 5555, 5556 and 5557. A null cursor does nothing.
     */
    public void assignRowNumbers(String tableName, String calendarEventRowId,
                                 String activityRowID, String remindersActType) {

        Cursor reminders = dataStore.getReminders(activityRowID, tableName,
                calendarEventRowId, remindersActType);

        if (reminders != null) {
            reminders.moveToFirst();
            int requestCode = 5555;

            if (reminders.getCount() > 0) {
                while (!reminders.isAfterLast()) {
                    String rowID = reminders.getString(reminders
                            .getColumnIndex("_id"));

                    dataStore.setReminderRequestCode(rowID, requestCode);
                    requestCode++;
                    reminders.moveToNext();
                }
            }
            reminders.close();
        }

    }

    /**
     * Moves the items linked to one record to another record, changing the parent of each row
     * instead of copying it. When the target is a calendar-provider event, notes and subtasks are
     * not moved but their titles are collected and written into the event's description. When the
     * source is such an event and allowRecursion is false, each line of its description becomes a
     * text note on the target.
     */
    @SuppressLint("InlinedApi")
    public void syncLinkedItems(String taskRowId, String tblFrom,
                                String rowIdOfNewNote, String tblTo, boolean allowRecursion) {

        boolean sourceIsAppointment = tblFrom
                .equals(EditAppointment.calendarProviderType) && preferences.isCalendarProviderEnabled();
        boolean destIsAppointment = tblTo
                .equals(EditAppointment.calendarProviderType) && preferences.isCalendarProviderEnabled();

        // titles collected here end up in the description of a calendar event
        List<String> allTitles = new ArrayList<>();

        if (sourceIsAppointment && !allowRecursion) {
            Cursor cursor = new CalendarProvider(context).getEvent(taskRowId);
            String description = null;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    description = cursor
                            .getString(cursor
                                    .getColumnIndex("description"));
                }
                cursor.close();
            }

            if (CommonUtils.isNotEmpty(description)) {
                List<String> notesList = CommonUtils.splitLines(description);
                int size = notesList.size();
                for (int i = 0; i < size; i++) {
                    String title = notesList.get(i);
                    if ((title != null) && (title.length() > 0)) {
                        dataStore.addAssNote(title, "", rowIdOfNewNote, tblTo, "",
                                com.selnevik.egoTimer.Helpers.Constants.noteTypeText, "", true);
                    }
                }
            }
        } else if (!sourceIsAppointment || !allowRecursion) {
            // Reached only when the source is not a calendar-provider event, because the branch
            // above takes every provider source with allowRecursion false and a provider source
            // with allowRecursion true matches neither.
            Cursor cursor = dataStore.getNotes(taskRowId, tblFrom);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        if (destIsAppointment) {
                            String title = cursor
                                    .getString(cursor
                                            .getColumnIndex("title"));

                            allTitles.add(title);
                        } else {
                            String noteRowId = cursor.getString(cursor
                                    .getColumnIndex("_id"));
                            dataStore.updateAssNote(noteRowId, rowIdOfNewNote,
                                    tblTo);
                        }

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        // Attachments, locations and contacts keep their row ids and only get the new parent and
        // table, unlike copyLinkedItems, which inserts new rows.
        this.sharedCursor = dataStore.getAttachments(taskRowId, tblFrom);
        if (this.sharedCursor != null) {
            if (this.sharedCursor.getCount() > 0) {
                while (!this.sharedCursor.isAfterLast()) {

                    String attachmentRowId = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("_id"));

                    dataStore.updateAttachmentParent(attachmentRowId,
                            rowIdOfNewNote, tblTo);
                    this.sharedCursor.moveToNext();
                }

            }
            this.sharedCursor.close();
        }

        this.sharedCursor = dataStore
                .getLocations(taskRowId, tblFrom);
        if (this.sharedCursor != null) {
            if (this.sharedCursor.getCount() > 0) {
                while (!this.sharedCursor.isAfterLast()) {

                    String locationRowId = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("_id"));

                    dataStore.updateLocationParent(locationRowId,
                            rowIdOfNewNote, tblTo);

                    this.sharedCursor.moveToNext();
                }
            }
            this.sharedCursor.close();

        }

        this.sharedCursor = dataStore.getContacts(taskRowId, tblFrom);
        if (this.sharedCursor != null) {
            if (this.sharedCursor.getCount() > 0) {
                while (!this.sharedCursor.isAfterLast()) {

                    String contactRowId = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("_id"));

                    dataStore.updateContactParent(contactRowId,
                            rowIdOfNewNote, tblTo);

                    this.sharedCursor.moveToNext();
                }
            }
            this.sharedCursor.close();
        }

        // Subtasks move only from a task to something other than a subtask, so converting into a
        // subtask does not drag the task's own subtasks along.
        if (tblFrom.equals("tasks")
                && !tblTo.equals("subtasks")) {

            Cursor cursor = dataStore.getSubtasksForParent(taskRowId);
            if (cursor != null) {

                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        if (tblTo
                                .equals(EditAppointment.calendarProviderType)
                                && preferences.isCalendarProviderEnabled()) {
                            String title = cursor
                                    .getString(cursor
                                            .getColumnIndex("title"));
                            allTitles.add(title);
                        } else if (tblTo.equals("tasks")) {
                            // other targets turn the subtasks into notes or tasks themselves
                            String taskRowID = cursor
                                    .getString(cursor
                                            .getColumnIndex("_id"));
                            dataStore.updateSubtaskParent(taskRowID, rowIdOfNewNote);
                        }

                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        }

        // The collected titles are joined with a blank line between them, so ["Call", "Buy"]
        // becomes "Call\n\nBuy", and the result replaces the event's description.
        if (destIsAppointment && !allowRecursion) {

            textBuffer.setLength(0);

            int size = allTitles.size();
            for (int i = 0; i < size; i++) {
                String title = allTitles.get(i);

                textBuffer.append(title);

                if (i < size - 1) {
                    textBuffer.append("\n\n");
                }
            }

            CalendarProvider eventReader = new CalendarProvider(
                    context);

            eventReader.updateEvent(CommonUtils.parseLong(rowIdOfNewNote),
                    eventReader.parseDescription(textBuffer.toString()));

        }

    }

    /**
     * True only when the stored "DataInitNaiveState" value is exactly "true".
     */
    public boolean isDataInitDone() {
        String naiveState = dataStore.getConfigValue("DataInitNaiveState");
        return naiveState.equals("true");
    }

    public boolean isSettingEnabled(int settingName) {
        return preferences.shouldShowLightAds(settingName);
    }

    /**
     * Monetization runs only when the constant's own switch is on and the preferences allow the
     * matching setting; both results are logged.
     */
    public boolean shouldMonetize(Constants constants) {
        if (constants.enabled && isSettingEnabled(constants.settingId)) {
            CommonUtils.logDebug("DO MONETIZE ");
            return true;
        } else {
            CommonUtils.logDebug("DO NOT MONETIZE ");
            return false;
        }
    }

    /**
     * Looks at every task whose sort value equals nr, except the current one. Finished tasks
     * (inactive, deleted or completed) are sent to Integer.MAX_VALUE so they sort last; any other
     * task is moved to nr + 1. The return value is the result for the last row read: the moved
     * task's id, or null when that row was finished or no other task holds nr.
     */
    public String findNextSortItem(int nr, String currentTaskRowid) {
        Cursor cursor = dataStore.getTasksBySorting(nr);
        String retVal = null;
        if (cursor != null) {
            while (!cursor.isAfterLast()) {
                String rowid = cursor.getString(cursor
                        .getColumnIndex("_id"));
                if (!rowid.equals(currentTaskRowid)) {
                    String status = cursor.getString(cursor
                            .getColumnIndex("status"));
                    if (status.equals("inactive")
                            || status.equals("deleted")
                            || status.equals("completed")) {
                        retVal = null;
                        dataStore.updateSortingString(rowid, Integer.MAX_VALUE);
                    } else {
                        retVal = rowid;
                        dataStore.updateSortingString(rowid, (nr + 1));
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        return retVal;
    }

    /**
     * Months count from 0 as in Calendar, so 0 is January; any other number returns "". Short
     * names use a separate May resource because the long and short words can match.
     */
    public String getMonthName(int intMonth, boolean useLongNames) {
        String monthName = "";
        if (useLongNames) {
            switch (intMonth) {
                case 0:
                    monthName = context.getString(R.string.January);
                    break;
                case 1:
                    monthName = context.getString(R.string.February);
                    break;
                case 2:
                    monthName = context.getString(R.string.March);
                    break;
                case 3:
                    monthName = context.getString(R.string.April);
                    break;
                case 4:
                    monthName = context.getString(R.string.May);
                    break;
                case 5:
                    monthName = context.getString(R.string.June);
                    break;
                case 6:
                    monthName = context.getString(R.string.July);
                    break;
                case 7:
                    monthName = context.getString(R.string.August);
                    break;
                case 8:
                    monthName = context.getString(R.string.September);
                    break;
                case 9:
                    monthName = context.getString(R.string.October);
                    break;
                case 10:
                    monthName = context.getString(R.string.November);
                    break;
                case 11:
                    monthName = context.getString(R.string.December);
                    break;

            }
        } else {
            switch (intMonth) {
                case 0:
                    monthName = context.getString(R.string.Jan);
                    break;
                case 1:
                    monthName = context.getString(R.string.Feb);
                    break;
                case 2:
                    monthName = context.getString(R.string.Mar);
                    break;
                case 3:
                    monthName = context.getString(R.string.Apr);
                    break;
                case 4:
                    monthName = context.getString(R.string.May_short);
                    break;
                case 5:
                    monthName = context.getString(R.string.Jun);
                    break;
                case 6:
                    monthName = context.getString(R.string.Jul);
                    break;
                case 7:
                    monthName = context.getString(R.string.Aug);
                    break;
                case 8:
                    monthName = context.getString(R.string.Sep);
                    break;
                case 9:
                    monthName = context.getString(R.string.Oct);
                    break;
                case 10:
                    monthName = context.getString(R.string.Nov);
                    break;
                case 11:
                    monthName = context.getString(R.string.Dec);
                    break;

            }
        }
        return monthName;
    }

    /**
     * Shows minutes under an hour and whole hours from an hour on, with the rest dropped: 45
     * minutes gives "45 min", 90 or 119 minutes give "1 h".
     */
    public String formatDuration(long millis) {

        long min = millis / 1000L / 60L;
        long hours = min / 60L;

        textBuffer.setLength(0);

        int h = (int) hours;
        if (h == 0) {
            textBuffer.append((int) min);
            textBuffer.append(" min");
        } else {
            textBuffer.append(h);
            textBuffer.append(" h");
        }

        return textBuffer.toString();
    }

    /**
     * Parses the text and formats it with formatLongDateTime, always without seconds.
     */
    public String formatLongDateTimeString(String dateStr, String dateFormat, boolean makeTimeZoneIndependent, boolean withTime) {
        Calendar calendar = CommonUtils.parseCalendar(dateStr, dateFormat, makeTimeZoneIndependent);
        return formatLongDateTime(calendar, withTime, false);
    }

    /**
     * Builds a breadcrumb of a subtask's ancestors, such as "Project > Step > This task". The
     * stored sub-task level gives how many parents to read: a level of 3 reads the parent and the
     * grandparent and stops at 1. The loop runs at most twelve times, and a level of 0 or below
     * adds nothing.
     */
    public String buildTaskPath(String taskRowId, boolean withThisTask) {
        if (taskRowId == null || taskRowId.length() == 0) {
            return "";
        }

        int stopAt = 12;
        int i = 0;
        textBuffer.setLength(0);

        String subTaskRowID = dataStore.getSubTaskLevel(taskRowId);
        String progenitorRowId = dataStore.getSubtaskParent(taskRowId);

        List<String> allTitles = new ArrayList<>();

        int dna = CommonUtils.parseIntOrZero(subTaskRowID);

        // walk up through the parents, at most twelve levels
        while (i < stopAt) {
            i++;

            if (dna >= 2) {
                String taskTitle = dataStore.getTaskTitle(progenitorRowId);

                allTitles.add(taskTitle);

                progenitorRowId = dataStore.getSubtaskParent(progenitorRowId);

            } else if (dna == 1) {
                break;
            }

            dna--;

        }

        int size = allTitles.size();
        // Titles were collected child first, so they are appended in reverse to put the top
        // ancestor on the left.
        for (int j = size - 1; j >= 0; j--) {
            String title = allTitles.get(j);
            textBuffer.append(title);
            if (j > 0) {
                textBuffer.append(" > ");
            }
        }

        if (withThisTask) {
            if (size > 0) {
                textBuffer.append(" > ");
            }
            textBuffer.append(dataStore.getTaskTitle(taskRowId));
        }

        return textBuffer.toString();
    }

    /**
     * Returns the short weekday label and day of month, such as "Tu 5".
     */
    public String formatWeekdayAndDay(Calendar date) {
        String day = Integer.toString(date.get(Calendar.DAY_OF_MONTH));

        String dayOfWeek = getWeekdayLabel(date.get(Calendar.DAY_OF_WEEK), false);

        textBuffer.setLength(0);

        textBuffer.append(dayOfWeek);
        textBuffer.append(" ");
        textBuffer.append(day);

        return textBuffer.toString();
    }

    /**
     * Like formatDateTime with the short weekday in front, such as "Tu, Mar 5, <year>", and the
     * same time padding rules.
     */
    public String formatLongDateTime(Calendar calendar, boolean withTime, boolean withSeconds) {
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        String month = getMonthName(calendar.get(Calendar.MONTH), false);
        String year = Integer.toString(calendar.get(Calendar.YEAR));

        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));

        String dayOfWeek = getWeekdayLabel(calendar.get(Calendar.DAY_OF_WEEK), false);

        textBuffer.setLength(0);

        textBuffer.append(dayOfWeek);
        textBuffer.append(", ");
        textBuffer.append(month);
        textBuffer.append(" ");
        textBuffer.append(day);
        textBuffer.append(", ");
        textBuffer.append(year);

        if (withTime) {
            textBuffer.append("   ");

            if (hour.length() == 1)
                textBuffer.append("0");

            textBuffer.append(hour);
            textBuffer.append(":");
            if (minute.length() == 1)
                textBuffer.append("0");

            textBuffer.append(minute);

            if (withSeconds) {
                String second = Integer.toString(calendar
                        .get(Calendar.SECOND));
                textBuffer.append(":");
                textBuffer.append(second);
            }
        }
        return textBuffer.toString();
    }

    /**
     * Widgets are updated before leaving, then preMain is started with a flag that asks it to go
     * to the home screen.
     */
    public void exitToHomeScreen() {

        CommonUtils.logDebug("Exit_to_Home_Screen");
        updateAllWidgets();

        Intent intent = new Intent(context, preMain.class);
        intent.putExtra("quittohomescreen", "true");
        context.startActivity(intent);

    }

    /**
     * Starts at most one sync per call, in the order cloud, Google Tasks, Google Calendar; the
     * first one that is due wins.
     */
    public void startSyncsIfDue(Activity activity) {

        if (preferences.isSyncDue(AppPrefs.SyncSource.Cloud, -1L)) {
            CommonUtils.logDebug("startSyncsIfIsTime");
            syncCloudIfEnabled();
        } else if (preferences.isSyncDue(AppPrefs.SyncSource.GTasks, -1L)) {
            GoogleSyncManager googleSyncManager = new GoogleSyncManager(activity, false);
            googleSyncManager.syncTasksIfOnline();
        } else if (preferences.isSyncDue(AppPrefs.SyncSource.GCalendar, -1L)) {
            GoogleSyncManager googleSyncManager = new GoogleSyncManager(activity, false);
            googleSyncManager.syncCalendarsIfOnline();
        }
    }

    /**
     * A message id of -1 opens the freemium screen; any other value is read as a string resource
     * and shown in the pro-feature dialog.
     */
    public void showMessageOrUpgrade(Activity context, int message) {
        if (message != -1) {
            String appToast = context.getString(message);
            ViewHelpers.showProFeatureDialog(context, appToast, true);
        } else {
            openFreemium();
        }

    }

    /**
     * Registers the default calendar, requests provider syncs for all Google accounts, then runs
     * one of Google Tasks, Google Calendar or the cloud. Tasks runs first and counts as done only
     * if it reports success; calendar then runs only if due, and the cloud only if nothing else
     * ran. Any source other than All clears AppPrefs.sharedFlag first.
     */
    public void startSyncFor(AppPrefs.SyncSource syncSource) {
        CommonUtils.logDebug("START SYNC (PICKER)");

        String eventRowId = preferences.getDefaultCalendarId();
        if (CommonUtils.isNotEmpty(eventRowId)) {
            CalendarSync.registerCalendar(context, eventRowId);
        }

        syncAllGoogleAccounts();

        boolean hasSynced = false;
        if (syncSource != AppPrefs.SyncSource.All) {
            AppPrefs.sharedFlag = false;
        }

        if ((syncSource == AppPrefs.SyncSource.All || syncSource == AppPrefs.SyncSource.GTasks ||
                syncSource == AppPrefs.SyncSource.GTasksOrCloud)
                && preferences.isAutoSyncGoogleTasks()) {
            GoogleSyncManager googleSyncManager = new GoogleSyncManager(context);
            hasSynced = googleSyncManager.syncTasksIfOnline();
        }

        if (!hasSynced
                && (syncSource == AppPrefs.SyncSource.All || syncSource == AppPrefs.SyncSource.GCalendar)
                && preferences.isSyncDue(AppPrefs.SyncSource.GCalendar, 60000L)) {
            GoogleSyncManager googleSyncManager = new GoogleSyncManager(context);
            googleSyncManager.syncCalendarsIfOnline();
            hasSynced = true;
        }

        if (!hasSynced
                && (syncSource == AppPrefs.SyncSource.All
                || syncSource == AppPrefs.SyncSource.Cloud
                || syncSource == AppPrefs.SyncSource.GTasksOrCloud)
                && preferences.isAutoSyncCloud()) {
            syncCloudIfEnabled();
        }

    }

    /**
     * Stores the sort order in the default calendar's event; below the SDK check or with no
     * default calendar nothing is written, and provider errors are printed and swallowed.
     */
    public void saveItemSortOrder(String taskRowId, int sortingOrder) {
        if (!DeviceUtils.isSdkAtLeast12()) {
            return;
        }

        String calendarId = preferences.getDefaultCalendarId();
        if (CommonUtils.isNotEmpty(calendarId)) {
            CalendarProvider eventReader = new CalendarProvider(context);
            try {
                eventReader.setEventSortOrder(taskRowId, calendarId, sortingOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like syncItemWithGoogle, but looks up the row's Google id first and starts a sync for that
     * pair.
     */
    public void syncItemWithGoogleCalendar(String rowId) {
        if (rowId != null && preferences.isAutoSyncGoogleCalendar()) {
            String googleId = dataStore.getGoogleId(rowId);

            GoogleSyncManager googleSyncManager = new GoogleSyncManager(context);
            googleSyncManager.startCalendarSync(rowId, googleId);
        }

        pushCloudChangeForId(rowId, CloudSync2.SyncTable.APPOINTMENTS);
    }

    /**
     * Stores the login in the config table and preferences, turns on cloud auto-sync, and
     * registers the account. Google Tasks auto-sync is switched off with a toast, so the two do
     * not both sync tasks. A login broadcast then goes out before the first cloud sync is queued.
     */
    public void onLoginSuccessful(String email, String password) {
        Toast.makeText(context, context.getString(R.string.LoginSuccessful), Toast.LENGTH_SHORT).show();

        dataStore.updateConfigValue("loginEmail", email);
        dataStore.updateConfigValue("loginPassword", password);
        preferences.setAutoSyncCloud(true);

        preferences.setLoginEmail(email);

        CloudAccount cloudAccount = new CloudAccount(context);
        cloudAccount.addAccount(email, preferences.getCloudToken(), false);

        if (preferences.isAutoSyncGoogleTasks()) {
            preferences.setAutoSync(AppPrefs.SyncSource.GTasks, false);
            String disabledGSync = context.getString(R.string.GTasksSyncTurnedOff);
            ToastUtils.show(context, disabledGSync);
        }

        broadcastCloudLogin();

        syncCloudIfEnabled();
    }

    /**
     * Copies all items linked to fromRowID onto toRowID within the same table; any empty argument
     * returns at once. For calendar-provider events the description and location are copied into
     * the target event; otherwise notes are inserted again with their path, type and account.
     * Attachments, locations and contacts always get new rows.
     */
    public void copyAllLinkedItems(String fromRowID, String toRowID,
                                   String tblString) {
        if (!CommonUtils.isNotEmpty(fromRowID)) {
            return;
        }

        if (!CommonUtils.isNotEmpty(toRowID)) {
            return;
        }

        if (!CommonUtils.isNotEmpty(tblString)) {
            return;
        }

        boolean targetIsNewCalendarEvent = tblString
                .equals(EditAppointment.calendarProviderType) && preferences.isCalendarProviderEnabled();

        if (targetIsNewCalendarEvent) {

            String description = null;
            String location = null;

            CalendarProvider eventReader = new CalendarProvider(
                    context);
            Cursor cursor = eventReader.getEvent(fromRowID);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    description = cursor
                            .getString(cursor
                                    .getColumnIndex("description"));
                    location = cursor
                            .getString(cursor
                                    .getColumnIndex("eventLocation"));
                }
                cursor.close();
            }

            if (CommonUtils.isNotEmpty(description)) {
                eventReader.updateEvent(CommonUtils.parseLong(toRowID),
                        eventReader.parseDescription(description));
            }

            if (CommonUtils.isNotEmpty(location)) {
                eventReader.updateEvent(CommonUtils.parseLong(toRowID),
                        eventReader.parseLocation(location));
            }

        } else {
            Cursor cursor = dataStore.getNotes(fromRowID, tblString);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        String title = cursor.getString(cursor
                                .getColumnIndex("title"));
                        String body = cursor.getString(cursor
                                .getColumnIndex("body"));
                        String path = cursor.getString(cursor
                                .getColumnIndex("path"));
                        String noteType = cursor.getString(cursor
                                .getColumnIndex("notetype"));
                        String account = cursor
                                .getString(cursor
                                        .getColumnIndex("account_name_for_calendar_provider"));

                        dataStore.addAssNote(title, body, toRowID, tblString, path,
                                noteType, account, false);

                        cursor.moveToNext();
                    }
                }

                cursor.close();
            }
        }

        this.sharedCursor = dataStore.getAttachments(fromRowID, tblString);
        if (this.sharedCursor != null) {
            if (this.sharedCursor.getCount() > 0) {
                while (!this.sharedCursor.isAfterLast()) {

                    String title = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("title"));
                    String body = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("body"));
                    String path = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("path"));
                    String attachment_type = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("attachment_type"));

                    dataStore.insertAttachment(title, body, path, toRowID,
                            tblString, attachment_type);

                    this.sharedCursor.moveToNext();
                }
            }
            this.sharedCursor.close();
        }

        this.sharedCursor = dataStore.getLocations(fromRowID, tblString);
        if (this.sharedCursor != null) {
            if (this.sharedCursor.getCount() > 0) {
                while (!this.sharedCursor.isAfterLast()) {

                    String title = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("title"));
                    String body = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("body"));
                    String latitude = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("latitude"));
                    String longitude = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("longitude"));

                    dataStore.insertLocation(title, body, toRowID, tblString,
                            latitude, longitude);

                    this.sharedCursor.moveToNext();
                }
            }
            this.sharedCursor.close();
        }

        this.sharedCursor = dataStore.getContacts(fromRowID, tblString);

        if (this.sharedCursor != null) {
            if (this.sharedCursor.getCount() > 0) {
                while (!this.sharedCursor.isAfterLast()) {

                    String title = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("title"));
                    String contact_id = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("contact_id"));
                    String email_address = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("email_address"));
                    String phone_number = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("phone_number"));
                    String account = this.sharedCursor
                            .getString(this.sharedCursor
                                    .getColumnIndex("account_name_for_calendar_provider"));

                    dataStore.addAssContact(title, contact_id, email_address,
                            phone_number, toRowID, tblString, account);

                    this.sharedCursor.moveToNext();
                }
            }
            this.sharedCursor.close();
        }

    }

    /**
     * Builds plain text from an item and opens the share chooser. Order: heading, subheading,
     * subtasks with priority prefixes, locations as map links, contacts, text notes, then a note's
     * body. Each section is added when its cursor had rows, even if every row was skipped for an
     * empty title.
     */
    public void shareItemDetails(String rowId, String heading, String subheading, String TABLE_NAME) {
        StringBuffer strBufTasks = new StringBuffer();
        StringBuffer strBufAttach = new StringBuffer();
        StringBuffer strBufContacts = new StringBuffer();
        StringBuffer strBufLocation = new StringBuffer();
        String body = null;

        int countTasks = 0;
        int countAttachments = 0;
        int countContacts = 0;
        int countLocations = 0;

        if (TABLE_NAME.equals("notes")) {
            body = dataStore.getNoteBody(rowId);
        }

        // Only tasks have subtasks listed; rows need both a title and a priority to appear.
        if (TABLE_NAME.equals("tasks")) {
            Cursor cursorGMIS = dataStore.getSubtasksForParent(rowId);

            if (cursorGMIS != null) {
                countTasks = cursorGMIS.getCount();

                while (!cursorGMIS.isAfterLast()) {
                    String taskTitle = cursorGMIS
                            .getString(cursorGMIS
                                    .getColumnIndex("title"));
                    String taskPrio = cursorGMIS
                            .getString(cursorGMIS
                                    .getColumnIndex("priority"));

                    if (CommonUtils.isNotEmpty(taskTitle)
                            && CommonUtils.isNotEmpty(taskPrio)) {
                        strBufTasks.append(getPriorityPrefix(taskPrio));
                        strBufTasks.append(taskTitle);
                        strBufTasks.append("\n");
                    }

                    cursorGMIS.moveToNext();
                }

                cursorGMIS.close();
            }
        }

        dataStore.getNotes(rowId, TABLE_NAME);

        // Only text notes are read here; their titles and bodies fill the section held in
        // strBufAttach.
        Cursor cursorAttachments = dataStore.getAssociatedNotes(rowId, TABLE_NAME,
                com.selnevik.egoTimer.Helpers.Constants.noteTypeText);
        if (cursorAttachments != null) {
            countAttachments = cursorAttachments.getCount();

            while (!cursorAttachments.isAfterLast()) {
                String title = cursorAttachments.getString(cursorAttachments
                        .getColumnIndex("title"));
                String attachmentBody = cursorAttachments.getString(cursorAttachments
                        .getColumnIndex("body"));

                if (CommonUtils.isNotEmpty(title)) {
                    strBufAttach.append(title);
                    strBufAttach.append("\n");

                    if (CommonUtils.isNotEmpty(attachmentBody)) {
                        strBufAttach.append(attachmentBody);
                        strBufAttach.append("\n\n");
                    }
                    strBufAttach.append("\n");
                }

                cursorAttachments.moveToNext();
            }

            cursorAttachments.close();
        }

        Cursor cursorContacts = dataStore.getContacts(rowId, TABLE_NAME);

        if (cursorContacts != null) {
            countContacts = cursorContacts.getCount();

            while (!cursorContacts.isAfterLast()) {
                String title = cursorContacts.getString(cursorContacts
                        .getColumnIndex("title"));
                String email = cursorContacts
                        .getString(cursorContacts
                                .getColumnIndex("email_address"));

                if (CommonUtils.isNotEmpty(title)) {
                    strBufContacts.append(title);

                    if (CommonUtils.isNotEmpty(email)) {
                        strBufContacts.append(", ");
                        strBufContacts.append(email);
                    }

                    strBufContacts.append("\n");
                }

                cursorContacts.moveToNext();
            }
            cursorContacts.close();
        }

        Cursor cursorLocations = dataStore.getLocations(rowId, TABLE_NAME);

        if (cursorLocations != null) {
            countLocations = cursorLocations.getCount();

            while (!cursorLocations.isAfterLast()) {
                String title = cursorLocations.getString(cursorLocations
                        .getColumnIndex("title"));
                String latitude = cursorLocations
                        .getString(cursorLocations
                                .getColumnIndex("latitude"));
                String longitude = cursorLocations
                        .getString(cursorLocations
                                .getColumnIndex("longitude"));

                if (CommonUtils.isNotEmpty(title)) {
                    strBufLocation.append(title);
                    strBufLocation.append(": ");
                    // Each location becomes its title followed by a maps link built from its
                    // latitude and longitude.
                    strBufLocation.append("http://maps.google.com/maps?ll=");
                    strBufLocation.append(latitude);
                    strBufLocation.append(",");
                    strBufLocation.append(longitude);
                    strBufLocation.append("\n\n");
                }

                cursorLocations.moveToNext();
            }
            cursorLocations.close();
        }

        StringBuffer finalMessage = new StringBuffer();

        finalMessage.append(heading);
        finalMessage.append("\n\n");
        if (CommonUtils.isNotEmpty(subheading)) {
            finalMessage.append(subheading);
            finalMessage.append("\n\n");
        }

        if (countTasks > 0) {
            finalMessage.append(strBufTasks);
            finalMessage.append("\n\n");
        }

        if (countLocations > 0) {
            finalMessage.append(strBufLocation);
            finalMessage.append("\n\n");
        }

        if (countContacts > 0) {
            finalMessage.append(strBufContacts);
            finalMessage.append("\n\n");
        }

        if (countAttachments > 0) {
            finalMessage.append(strBufAttach);
            finalMessage.append("\n\n");
        }

        if (CommonUtils.isNotEmpty(body)) {
            finalMessage.append(body);
            finalMessage.append("\n\n");
        }

        shareText("", finalMessage.toString());
    }

    /**
     * Stored as "Mo" or "Su"; isWeekStartingMonday reads the same value back.
     */
    public void setWeekStartsOnMonday(boolean setOn) {
        String first = setOn ? "Mo" : "Su";
        dataStore.updateConfigValue("startWeekWith", first);
    }

    /**
     * Returns false when any two rows share a sort value. The check uses List.contains, so it is
     * quadratic in the row count. A null or empty cursor counts as unique. The cursor is left past
     * its last row, so callers must move it to the first row before reading it again.
     */
    public boolean hasUniqueSortingStrings(Cursor myCursor) {
        List<Integer> sortings = new ArrayList<>();

        boolean allUnique = true;
        if (myCursor != null) {

            if (myCursor.getCount() > 0) {

                myCursor.moveToFirst();
                while (!myCursor.isAfterLast()) {

                    int sorting = myCursor
                            .getInt(myCursor
                                    .getColumnIndex("sortingString"));

                    if (sortings.contains(sorting)) {
                        allUnique = false;
                    }
                    sortings.add(sorting);
                    myCursor.moveToNext();
                }
            }
        }

        return allUnique;

    }

    /**
     * Weekday labels by Calendar constant; a value outside Sunday to Saturday returns "----" for
     * long names and "--" for short ones.
     */
    public String getWeekdayLabel(int intDayOfWeek, boolean asLongName) {
        if (asLongName) {
            switch (intDayOfWeek) {
                case Calendar.SUNDAY:
                    return context.getString(R.string.Sunday);
                case Calendar.MONDAY:
                    return context.getString(R.string.Monday);
                case Calendar.TUESDAY:
                    return context.getString(R.string.Tuesday);
                case Calendar.WEDNESDAY:
                    return context.getString(R.string.Wednesday);
                case Calendar.THURSDAY:
                    return context.getString(R.string.Thursday);
                case Calendar.FRIDAY:
                    return context.getString(R.string.Friday);
                case Calendar.SATURDAY:
                    return context.getString(R.string.Saturday);
            }
            return "----";
        } else {
            switch (intDayOfWeek) {
                case Calendar.SUNDAY:
                    return context.getString(R.string.Su);
                case Calendar.MONDAY:
                    return context.getString(R.string.Mo);
                case Calendar.TUESDAY:
                    return context.getString(R.string.Tu);
                case Calendar.WEDNESDAY:
                    return context.getString(R.string.We);
                case Calendar.THURSDAY:
                    return context.getString(R.string.Th);
                case Calendar.FRIDAY:
                    return context.getString(R.string.Fr);
                case Calendar.SATURDAY:
                    return context.getString(R.string.Sa);
            }
            return "--";
        }
    }

    /**
     * Returns the long month and day, such as "March 5".
     */
    public String formatDayAndMonth(Calendar dateTimeSelected) {
        return formatMonthAndDay(dateTimeSelected.get(Calendar.DAY_OF_MONTH), dateTimeSelected.get(Calendar.MONTH));
    }

    /**
     * Today's date is shown as the Today label instead of weekday and date, such as "Today,
     * 09:07"; other days get "Tu, Mar 5, <year>,   09:07". With seconds the time comes from
     * CommonUtils.formatTime instead of the padded hour and minute.
     */
    public String formatRelativeDateTime(Calendar calendar, boolean isToday,
                                         boolean withSeconds) {
        String day = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        String month = getMonthName(calendar.get(Calendar.MONTH), false);
        String year = Integer.toString(calendar.get(Calendar.YEAR));

        String hour = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        String minute = Integer.toString(calendar.get(Calendar.MINUTE));

        textBuffer.setLength(0);

        if (!isToday) {
            String weekday = getWeekdayLabel(calendar.get(Calendar.DAY_OF_WEEK), false);
            textBuffer.append(weekday);
            textBuffer.append(", ");
            textBuffer.append(month);
            textBuffer.append(" ");
            textBuffer.append(day);
            textBuffer.append(", ");
            textBuffer.append(year);

        } else {
            String todayText = context.getString(R.string.Today);
            textBuffer.append(todayText);
        }

        textBuffer.append(",   ");

        if (withSeconds) {
            textBuffer.append(CommonUtils.formatTime(calendar));
        } else {
            if (hour.length() == 1) {
                textBuffer.append("0");
            }
            textBuffer.append(hour);
            textBuffer.append(":");
            if (minute.length() == 1) {
                textBuffer.append("0");
            }
            textBuffer.append(minute);
        }
        return textBuffer.toString();
    }

    public void resetSyncCounters() {
        preferences.resetSyncState();
    }

    public void doNothingWithArg(String s) {

    }

    /**
     * Writes the new position at once and also queues the sorting service with the same number, so
     * the service can reorder the tasks around it.
     */
    public void setItemPosition(String rowId, int rowNr) {
        dataStore.updateSortingString(rowId, rowNr);
        startSortingService(rowId, rowNr);
    }



    /**
     * Sends plain text through the system chooser; an empty theme leaves out the subject.
     */
    public void shareText(String theme, String strBuf) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        if (CommonUtils.isNotEmpty(theme)) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, theme);
        }

        sendIntent.putExtra(Intent.EXTRA_TEXT, strBuf);
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.Share)));
    }

    public void insertDeletedInstance(String startMillis, String endMillis, String appointmentId) {
        dataStore.insertDeletedInstance(startMillis, endMillis, appointmentId);
    }

    public int getDayOfWeekNumber(Calendar c) {
        return c.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Inserts an event into the default calendar with a fixed title and fixed start and end times
     * through buildEventWithFlag, and returns the new event id as text.
     */
    public String insertDummyEvent() {
        String calendarId = preferences.getDefaultCalendarId();

        CalendarProvider eventReader = new CalendarProvider(context);
        return Long.toString(eventReader.insertEvent(
                eventReader.buildEventWithFlag("oooo", 32819240610L, 32822840610L, calendarId, 0),
                calendarId));
    }

    /**
     * Queues a purchase check for the login email, when one is stored, and one for each Google
     * account on the device whose name differs from it, so the same address is not sent twice. Any
     * exception, such as missing account permission, is printed and stops the rest.
     */
    public void pushPurchaseUpdate(String productId) {

        try {
            String emailLogin = CommonUtils.nullToEmpty(dataStore.getConfigValue("loginEmail"));

            if (CommonUtils.isNotEmpty(emailLogin)) {

                Intent intentUpload = new Intent(context, pushCloudUpdate.class);
                intentUpload.putExtra("email", emailLogin);
                intentUpload.putExtra("productID", productId);
                intentUpload.putExtra("check_isPurchased", "");

                pushCloudUpdate.enqueuePush(context, intentUpload);
            }

            Account[] accounts = getGoogleAccounts();
            for (Account account : accounts) {

                if (account != null) {
                    String emailReal = account.name;

                    if (CommonUtils.isNotEmpty(emailReal)) {
                        if (!emailReal.equals(emailLogin)) {

                            Intent intentUpload = new Intent(context, pushCloudUpdate.class);
                            intentUpload.putExtra("email", emailReal);
                            intentUpload.putExtra("productID", productId);
                            intentUpload.putExtra("check_isPurchased", "");

                            pushCloudUpdate.enqueuePush(context, intentUpload);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Moves a task to the earliest date of its events when there is one, else to tNow. Only a
     * change of calendar day counts: the first ten characters, "yyyy-MM-dd", are compared. The
     * task is reopened, and a date now or later also shows a toast and re-sorts it as postponed;
     * otherwise it is sorted as new.
     */
    public void postponeTask(String taskID, String tNow) {
        Cursor cursor = dataStore.getTaskEventsMinDate(taskID);
        if (cursor.getCount() > 0) {
            tNow = cursor.getString(cursor
                    .getColumnIndex("minDateGT"));
        }
        cursor.close();

        String dGT = dataStore.getTaskDateGT(taskID);
        if (CommonUtils.isNotEmpty(dGT)) {
            if (dGT.length() > 9) {
                if (!dGT.substring(0, 10).equals(tNow.substring(0, 10))) {
                    dataStore.updateTaskDateGT(taskID, tNow);
                    dataStore.setTaskStatus(taskID, "newTask");

                    boolean isNowT = CommonUtils.isDateOnOrAfter(tNow,
                            "yyyy-MM-dd HH:mm:ss", true);
                    if (isNowT) {
                        Toast.makeText(context, context.getString(R.string.TaskPostponed),
                                Toast.LENGTH_SHORT).show();
                        rescheduleTask(taskID, "ppp");
                    } else {
                        rescheduleTask(taskID, "newTask");
                    }
                }
            }
        }
    }

    public void initHolidays() {
        HolidayHelper.initHolidays(context);
    }

    /**
     * Removes what a task created: with the calendar provider on, each linked provider event is
     * deleted and, when appointments link to goals, its task-event rows are marked deleted;
     * otherwise the local appointments are marked deleted. A null cursor returns early.
     */
    public void deleteLinkedItems(String rowIdOfSplitTask) {
        Cursor cursor;

        if (preferences.isCalendarProviderEnabled()) {
            cursor = dataStore
                    .getTaskEventsByParent(rowIdOfSplitTask);
            if (cursor == null) {
                return;
            }
            while (!cursor.isAfterLast()) {

                String calendar_id = cursor.getString(cursor
                        .getColumnIndex("ass_rowid"));
                long calId = CommonUtils.parseLong(calendar_id);

                CalendarProvider eventReader = new CalendarProvider(
                        context);
                eventReader.deleteEvent(calId);

                if (preferences.isLinkAppointmentsToGoals()) {
                    dataStore.markTaskEventsDeleted(calendar_id);
                }

                cursor.moveToNext();
            }
        } else {

            cursor = dataStore.getAppointmentsByTaskId(rowIdOfSplitTask);

            if (cursor == null) {
                return;
            }
            while (!cursor.isAfterLast()) {

                String activity_rowid = cursor.getString(cursor
                        .getColumnIndex("_id"));
                dataStore.markAppointmentDeleted(activity_rowid);

                cursor.moveToNext();
            }
        }

        cursor.close();
    }

    public void updateAppointmentGoogleId(String strOldID, String googleId) {
        dataStore.updateAppointmentGoogleId(strOldID, googleId);
    }

    /**
     * Start time of an appointment in epoch milliseconds: from the provider when it is enabled,
     * otherwise by parsing the stored date, where a 10-character value is a date without time.
     */
    public long getDateMillis(String rowId) {

        if (preferences.isCalendarProviderEnabled()) {
            CalendarProvider eventReader = new CalendarProvider(
                    context);
            return eventReader.getEventStartMillis(rowId);
        } else {
            String d = dataStore.getAppointmentDate(rowId);
            String format = "yyyy-MM-dd HH:mm:ss";
            if (d.length() == 10) {
                format = "yyyy-MM-dd";
            }

            Calendar dateGT = CommonUtils.parseCalendar(d, format, true);
            return dateGT.getTimeInMillis();
        }
    }

    /**
     * Queues the background sync service with the cloud action; the service does the network work.
     */
    public void startBackgroundCloudSync() {
        Intent intentCloud = new Intent(context, BackgroundSyncService.class);
        intentCloud.putExtra("what", "SYNC_CLOUD");
        BackgroundSyncService.enqueueSync(context, intentCloud);
    }

    /**
     * Chooses the new sort position from where the task came from and applies it through
     * setItemPosition. Later, postponed ("ppp") and now or timer moves ask the database for their
     * slot. A new task's group picks the rule. A, B and C, and any unknown origin, get 555;
     * finished tasks get Integer.MAX_VALUE so they sort last.
     */
    public void rescheduleTask(String rowId, String dragFromWhere) {
        int val;

        if (dragFromWhere.equals("Later")) {
            val = dataStore.getNextSortingValue(rowId);
        } else if (dragFromWhere.equals("ppp")) {
            val = dataStore.calculateSortPosition(rowId, -1L);
        } else if (dragFromWhere.equals("Now")
                || dragFromWhere.equals("TimerStarted")
                || dragFromWhere.equals("TimerStopped")) {
            val = dataStore.getTopSortingValue();
        } else if (dragFromWhere.equals("newTask")) {
            int dragFromRow = dataStore
                    .getTaskRowGroup(rowId);
            // Group 1 uses the next priority slot, 2 the next task slot, 3 the end of the list,
            // and any other group falls back to the priority rule.
            switch (dragFromRow) {
                case 1:
                    val = dataStore.getNextPrioritySorting(rowId);
                    break;
                case 2:
                    val = dataStore.getNextTaskSortingPosition(rowId);
                    break;
                case 3:
                    val = dataStore.getMaxSortingValue(rowId);
                    break;
                default:
                    val = dataStore.getNextPrioritySorting(rowId);
                    break;
            }
        } else if (dragFromWhere.equals("A")
                || dragFromWhere.equals("B")
                || dragFromWhere.equals("C")) {
            val = 555;
        } else if (dragFromWhere.equals("completed")
                || dragFromWhere.equals("inactive")
                || dragFromWhere.equals("deleted")) {
            val = Integer.MAX_VALUE;
        } else {
            val = 555;
        }
        setItemPosition(rowId, val);
    }

    /**
     * Reads the title from the calendar provider or the local table, depending on which one holds
     * appointments; an empty id returns "".
     */
    public String getAppointmentTitle(String strOldID) {
        if (!CommonUtils.isNotEmpty(strOldID)) {
            return "";
        }

        if (preferences.isCalendarProviderEnabled()) {
            CalendarProvider eventReader = new CalendarProvider(
                    context);
            return eventReader.getEventTitle(strOldID);
        } else {
            return dataStore.getAppointmentTitle(strOldID);
        }
    }


    public Account[] getAllAccounts() {
        return AccountManager.get(context).getAccounts();

    }

    /**
     * Turns a Google color into a rounded badge: the color is normalized, made opaque with a
     * minimum brightness, given corners of 4 dp and a 1 dp border in a darker shade scaled by 0.8.
     * The dp values are converted with the screen density.
     */
    public Drawable createColorDrawable(String googleColor) {
        float alphaBlend = 65f;
        int color = CommonUtils.opaqueWithMinBrightness(CommonUtils.normalizeColor(googleColor), alphaBlend);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);

        final float scale = context.getResources().getDisplayMetrics().density;
        int radius = CommonUtils.dpToPx(4, scale);
        int stroke = CommonUtils.dpToPx(1, scale);

        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setStroke(stroke, CommonUtils.darkenColor(color, 0.8f));

        return gradientDrawable;
    }

    /**
     * Only accounts of the "com.google" type; on newer Android versions the result depends on the
     * app's access to accounts.
     */
    public Account[] getGoogleAccounts() {
        return AccountManager.get(context).getAccountsByType("com.google");
    }

    /**
     * Follows sub-task sorting strings up to the first one that is not a sub-task form and returns
     * that string as the title; an empty id or sorting string returns "".
     */
    public String resolveSubTaskTitle(String fakeSubTaskId) {
        if (!CommonUtils.isNotEmpty(fakeSubTaskId)) {
            return "";
        }

        String sorting = dataStore.getSortingString(fakeSubTaskId);
        if (CommonUtils.isNotEmpty(sorting)) {
            if (EditSubTask.isSubTaskSorting(sorting)) {
                String parentId = EditSubTask.extractTaskId(sorting);
                return resolveSubTaskTitle(parentId);
            } else {
                return sorting;
            }
        }
        return "";
    }

    /**
     * Sets up the focus screen for the caller to start: extras with origin "DF" and Step1_myFocus
     * as the class.
     */
    public void prepareFocusActivity() {
        this.nextActivityClass = null;

        launchExtras.clear();
        launchExtras.putString("origin", "DF");

        isFocusDateStale();
        nextActivityClass = Step1_myFocus.class;

    }

    /**
     * Counts goals with the "newGoal" status; the cursor is closed before returning.
     */
    public int countNewGoals() {
        Cursor cursor = dataStore.getGoalsSorted("newGoal",
                "1", "");
        int resCount = cursor.getCount();
        cursor.close();
        return resCount;
    }

    /**
     * Compares the class name with each running service; on newer Android versions
     * getRunningServices lists only the caller's own services, which is enough for this app's
     * checks.
     */
    public boolean isServiceRunning(String name) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo service : services) {
            if (name.equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each value is read from the config table and converted from UTC to the local "yyyy-MM-dd
     * HH:mm:ss" form.
     */
    public void loadLastStartedDates() {
        this.bulletsDateLastStarted = dataStore.getConfigValue("BulletsDateLastStarted");
        this.bulletsDateLastStarted = CommonUtils.formatDateFromUtc(
                this.bulletsDateLastStarted, "yyyy-MM-dd HH:mm:ss");

        this.goalFinderDateLastStarted = dataStore.getConfigValue("GoalFinderDateLastStarted");
        this.goalFinderDateLastStarted = CommonUtils.formatDateFromUtc(
                this.goalFinderDateLastStarted, "yyyy-MM-dd HH:mm:ss");

        this.myProjectsDateLastStarted = dataStore.getConfigValue("myProjectsDateLastStarted");
        this.myProjectsDateLastStarted = CommonUtils
                .formatDateFromUtc(this.myProjectsDateLastStarted, "yyyy-MM-dd HH:mm:ss");

        this.mySpareTimeDateLastStarted = dataStore.getConfigValue("mySpareTimeDateLastStarted");
        this.mySpareTimeDateLastStarted = CommonUtils
                .formatDateFromUtc(this.mySpareTimeDateLastStarted, "yyyy-MM-dd HH:mm:ss");

        this.myFocusDateLastStarted = dataStore.getConfigValue("myFocusDateLastStarted");
        this.myFocusDateLastStarted = CommonUtils
                .formatDateFromUtc(this.myFocusDateLastStarted, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Present means the package manager returns its application info; a missing package throws
     * NameNotFoundException and gives false.
     */
    public boolean isPackageInstalled(String string) {
        try {
            context.getPackageManager().getApplicationInfo(string, 1);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Records a checked progress entry for each checkbox report of the task whose interval matches
     * the task's checkbox action, stamped with the current time. A task with no action or no
     * reports does nothing.
     */
    public void createProgressReport(String dbRowId) {

        String checkBoxAction = dataStore.getCheckBoxAction(dbRowId);
        if (!CommonUtils.isNotEmpty(checkBoxAction)) {
            return;
        }

        Cursor cursor = dataStore
                .getProgressReports(dbRowId, "tasks");

        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        while (!cursor.isAfterLast()) {

            ProgressReportItem reportItem = new ProgressReportItem();

            reportItem.itemId = cursor.getString(cursor
                    .getColumnIndex("_id"));

            reportItem.type = cursor
                    .getString(cursor
                            .getColumnIndex("type"));

            reportItem.body = cursor
                    .getString(cursor
                            .getColumnIndex("body"));

            reportItem.parent = cursor
                    .getString(cursor
                            .getColumnIndex("parent"));

            reportItem.actionType = cursor
                    .getString(cursor
                            .getColumnIndex("action_type"));

            reportItem.actionInterval = cursor
                    .getString(cursor
                            .getColumnIndex("action_interval"));

            reportItem.actionLimit = cursor
                    .getString(cursor
                            .getColumnIndex("action_limit"));

            reportItem.startDate = cursor
                    .getString(cursor
                            .getColumnIndex("start_date"));

            boolean isCheckBox = reportItem.type
                    .equals(ProgressReportItem.TYPE_CHECKBOX);
            if (isCheckBox && reportItem.actionInterval.equals(checkBoxAction)) {

                ProgressItem item = ProgressItem.create(reportItem);
                item.dateText = CommonUtils.getNow();

                item.checked = "true";
                long progressItemRowID = dataStore.insertProgressItem(item);
                item.rowId = Long.toString(progressItemRowID);
            }

            cursor.moveToNext();
        }

        cursor.close();
    }

    /**
     * On the legacy permission model all device accounts are returned; otherwise Google accounts
     * followed by this app's own accounts. With two Google accounts and one app account the array
     * has three entries and the app account is at index 2.
     */
    public Account[] getAllAccountsIncludingApp() {

        AccountManager accountManager = AccountManager.get(context);

        if (DeviceUtils.isLegacyPermissionModel()) {
            return accountManager.getAccounts();
        } else {
            Account[] googleAccounts = accountManager
                    .getAccountsByType("com.google");

            Account[] apPAccounts = accountManager
                    .getAccountsByType("com.selnevik.egoTimer.account");

            int lenG = googleAccounts.length;
            int lenA = apPAccounts.length;
            Account[] all = new Account[lenG + lenA];

            System.arraycopy(googleAccounts, 0, all, 0, lenG);
            System.arraycopy(apPAccounts, 0, all, lenG, lenA);

            return all;
        }

    }

    /**
     * Queues a Google Tasks sync with the saved account for one task, only when Google Tasks
     * auto-sync is on.
     */
    public void requestGoogleSync(String taskRowId) {
        boolean doSyncTasks = preferences.isAutoSyncGoogleTasks();
        if (doSyncTasks) {
            GoogleSyncManager googleSyncManager = new GoogleSyncManager(
                    context);
            googleSyncManager.syncWithSavedAccount(0, taskRowId, "", false);
        }
    }

    public boolean isWeekStartingMonday() {
        String weekStart = preferences.getStartWeekWith();
        if (weekStart.equals("Mo")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the stored default Google account, or picks the first device account and saves it as
     * default. On the runtime permission model without account access it returns "" and saves
     * nothing.
     */
    public String getDefaultAccountName() {
        String accountName = preferences.getDefaultGoogleAccount();

        if (!CommonUtils.isNotEmpty(accountName)) {
            if (!DeviceUtils.isLegacyPermissionModel() && !PermissionHelper.hasAccountsPermission(
                    context)) {
                return "";
            }
            AppController appController = new AppController(context, dataStore, preferences);
            Account[] googleAccounts = appController.getGoogleAccounts();
            if (googleAccounts.length > 0) {
                accountName = googleAccounts[0].name;
                if (CommonUtils.isNotEmpty(accountName)) {
                    preferences.setDefaultGoogleAccount(accountName);
                }
            }

        }

        return accountName;
    }

    public void openEditNote(final String noteRowId) {

        Intent intent = new Intent(context, EditNote.class);
        Bundle bundle = new Bundle();

        bundle.putString("RowId", noteRowId);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    /**
     * Calendar counts months from 0, so 11 is December; from then on the goal year is the
     * following one.
     */
    public int getCurrentGoalYear() {
        Calendar cal = Calendar.getInstance();
        int intMonth = cal.get(Calendar.MONTH);
        int intYear = cal.get(Calendar.YEAR);

        int goalYear = intYear;

        if (intMonth == 11) {
            // in December the goals are for next year
            goalYear = intYear + 1;
        }
        return goalYear;
    }

    /**
     * True when the name matches a category of an open task or the title of a task category; the
     * first match closes its cursor and returns. Any exception gives false.
     */
    public boolean categoryExists(String category) {

        try {
            Cursor openTasks = dataStore.getCategoryCounts("opentasks",
                    getDayOfWeek(false), false, preferences.getCloudUserId());
            if (openTasks != null) {
                if (openTasks.getCount() > 0) {
                    while (!openTasks.isAfterLast()) {
                        int categoryColIndex = openTasks
                                .getColumnIndex("category");

                        String cat = openTasks.getString(categoryColIndex);
                        if (cat.equals(category)) {
                            openTasks.close();
                            return true;
                        }
                        openTasks.moveToNext();
                    }
                }
                openTasks.close();
            }

            Cursor cursor = dataStore.getCategories(
                    "taskCategory",
                    "title ASC");
            if (cursor != null) {

                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        String title = cursor
                                .getString(cursor
                                        .getColumnIndex("title"));

                        if (title.equals(category)) {
                            cursor.close();
                            return true;
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Same as updateRepeatingTasks, but for the repeatable tasks matching one id.
     */
    public void updateRepeatingTaskById(String taskId) {
        Cursor cursor = dataStore.getRepeatableTasks(taskId);
        processRepeatingTasks(cursor);
        if (cursor != null) {
            cursor.close();
        }
    }

    public boolean isLightVersion() {
        String packageName = context.getPackageName();
        if (packageName.equals("com.selnevik.egoTimerLight")) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Moves a task to its stored postpone date and reopens it; the toast appears only when that
     * date is now or later.
     */
    public void postponeItem(String rowId) {
        String postponeDate = dataStore.getPostponeDate(rowId);
        dataStore.updateTaskDateGT(rowId, postponeDate);

        boolean isPostponedToFuture = CommonUtils.isDateOnOrAfter(postponeDate,
                "yyyy-MM-dd HH:mm:ss", true);
        if (isPostponedToFuture) {
            Toast.makeText(context, context.getString(R.string.TaskPostponed), Toast.LENGTH_SHORT).show();
        }
        dataStore.setTaskStatus(rowId, "newTask");
    }

    /**
     * True once a year per goal year: not while it is marked shown, and only from December 29 to
     * 31 or January 1 to 4. Inside the window a first or second-ever start shows it at once;
     * otherwise the general prompt rule decides.
     */
    public boolean isTimeForYearlyGoals() {
        int goalYear = getCurrentGoalYear();

        Log.e("", "isTimeForYearlyGoals " + goalYear);
        Log.e("", "wasYearlyGoalsShown " + preferences.isYearlyGoalsShown(goalYear));

        if (preferences.isYearlyGoalsShown(goalYear)) {
            return false;
        }

        Calendar cal = Calendar.getInstance();
        int intMonth = cal.get(Calendar.MONTH);
        int intDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // shown from the end of December until the first days of January
        if (intMonth == Calendar.DECEMBER) {
            if (intDayOfMonth > 28) {

                if (preferences.getNumberOfStarts() <= 1) {
                    return true;
                }

                return CommonUtils.canShowPrompts();
            }
        } else if (intMonth == Calendar.JANUARY) {
            if (intDayOfMonth < 5) {
                if (preferences.getNumberOfStarts() <= 1) {
                    return true;
                }

                return CommonUtils.canShowPrompts();
            }
        }

        return false;
    }

    /**
     * Stale means more than one day passed since the focus screen was last started, by the stored
     * date.
     */
    public boolean isFocusDateStale() {
        String now = CommonUtils.formatNow("yyyy-MM-dd HH:mm:ss", false);
        long difference = CommonUtils.diffInDays(now, myFocusDateLastStarted, "yyyy-MM-dd HH:mm:ss");
        return difference > 1;
    }

    /**
     * With the calendar provider on and a forced sync due, the due time is moved on first, then
     * every Google account gets a calendar sync request.
     */
    public void syncAllGoogleAccounts() {

        boolean doSyncG = preferences.isCalendarProviderEnabled();
        if (doSyncG) {
            if (preferences.isForceCalendarProviderSyncDue()) {
                preferences.markForceCalendarProviderSync();

                Account[] accounts = getGoogleAccounts();
                for (Account account : accounts) {
                    CommonUtils.logDebug("ACCOUNT GOOGLE: " + account.name);
                    requestCalendarSync(account);
                }
            }
        }
    }

    /**
     * Reopens completed routine tasks: for each completed task whose routine flag for today's
     * weekday is set, the status returns to "newTask" unless it was completed today. A missing
     * completion date falls back to the "date" column.
     */
    public void processCompletedTasks() {
        Cursor cursor = dataStore
                .getTasksByStatus("completed");

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {

                    String taskRowId = cursor.getString(cursor
                            .getColumnIndex("_id"));
                    String dateCompletedStr = cursor
                            .getString(cursor
                                    .getColumnIndex("dateCompleted"));
                    if (dateCompletedStr == null
                            || dateCompletedStr.length() == 0) {
                        dateCompletedStr = cursor.getString(cursor
                                .getColumnIndex("date"));
                    }

                    dateCompletedStr = CommonUtils.formatDateFromUtc(dateCompletedStr,
                            "yyyy-MM-dd HH:mm:ss");

                    boolean isRoutine;

                    // The weekday is taken from the device time on each row, and it picks which of
                    // the seven routine columns is read.
                    Calendar c = Calendar.getInstance();
                    int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);

                    String routine = null;
                    if (dayOfWeek == Calendar.MONDAY) {
                        routine = cursor
                                .getString(cursor
                                        .getColumnIndex("isRoutineMo"));
                    } else if (dayOfWeek == Calendar.TUESDAY) {
                        routine = cursor
                                .getString(cursor
                                        .getColumnIndex("isRoutineTu"));
                    } else if (dayOfWeek == Calendar.WEDNESDAY) {
                        routine = cursor
                                .getString(cursor
                                        .getColumnIndex("isRoutineWe"));
                    } else if (dayOfWeek == Calendar.THURSDAY) {
                        routine = cursor
                                .getString(cursor
                                        .getColumnIndex("isRoutineTh"));
                    } else if (dayOfWeek == Calendar.FRIDAY) {
                        routine = cursor
                                .getString(cursor
                                        .getColumnIndex("isRoutineFr"));
                    } else if (dayOfWeek == Calendar.SATURDAY) {
                        routine = cursor
                                .getString(cursor
                                        .getColumnIndex("isRoutineSa"));
                    } else if (dayOfWeek == Calendar.SUNDAY) {
                        routine = cursor
                                .getString(cursor
                                        .getColumnIndex("isRoutineSu"));
                    }

                    isRoutine = CommonUtils.isTrue(routine);

                    // routine tasks completed on an earlier day become open again
                    if (isRoutine) {

                        boolean isToday = CommonUtils.isToday(dateCompletedStr,
                                "yyyy-MM-dd HH:mm:ss");
                        if (!isToday) {
                            dataStore.setTaskStatus(taskRowId, "newTask");
                        }
                    }

                    cursor.moveToNext();
                }
            }

            cursor.close();
        }

    }

    /**
     * Sets the default widget text sizes and transparency: 12 and 14 on phones, 16 and 18 on
     * tablets, with a transparency of 50 for the list, agenda, month and week widgets.
     */
    public void applyTextSizes() {

        float smallSize = 12;
        float bigSize = 14;

        boolean isEnlarged = preferences.isTablet();

        if (isEnlarged) {
            smallSize = 16;
            bigSize = 18;
        }

        preferences.setWidgetFontSizeList(smallSize);
        preferences.setWidgetFontSizeAgendaAppointments(smallSize);
        preferences.setWidgetFontSizeMonthAppointments(smallSize);
        preferences.setWidgetFontSizeMonthDates(smallSize);
        preferences.setWidgetFontSizeAgendaDates(bigSize);

        preferences.setWidgetFontSizeMonthHeader(bigSize);
        preferences.setWidgetFontSizeWeekAppointments(smallSize);
        preferences.setWidgetFontSizeWeekDates(bigSize);

        int currentGoalYearsDefaultValue = 50;
        preferences.setWidgetTranspList(currentGoalYearsDefaultValue);
        preferences.setWidgetTranspAgenda(currentGoalYearsDefaultValue);
        preferences.setWidgetTranspMonth(currentGoalYearsDefaultValue);
        preferences.setWidgetTranspWeek(currentGoalYearsDefaultValue);
    }

    /**
     * Renumbers the task list from 1 only when two tasks share a sort value, then always renumbers
     * the postponed tasks from 10000000 so they sort after the active ones. Both queries are
     * limited to 1500 rows. Returns true only when both renumberings succeed.
     */
    public boolean repairSortingStrings() {

        boolean tasksOk = true;

        long cloudUserId = preferences.getCloudUserId();

        Cursor tasks = dataStore
                .queryTasks("",
                        "includeLater",
                        false, "", "1500", false, "", -1, false,
                        cloudUserId);
        boolean okSortingString = hasUniqueSortingStrings(tasks);

        if (!okSortingString) {
            tasksOk = assignSortingOrder(tasks, 1);
        }

        tasks.close();

        Cursor tasks2 = dataStore
                .queryTasks("DateGT_sortingString",
                        "Postponed",
                        false, "", "1500", false, "", -1, false,
                        cloudUserId);
        boolean aOk = assignSortingOrder(tasks2, 10000000);

        tasks2.close();

        return tasksOk && aOk;
    }

    /**
     * Renumbers up to 1500 tasks from 1 in priority order.
     */
    public boolean assignPrioritySortingStrings() {
        long cloudUserId = preferences.getCloudUserId();

        Cursor tasks = dataStore
                .queryTasks("Priority",
                        "includeLater",
                        false, "", "1500", false, "", -1, false,
                        cloudUserId);
        boolean okSortingString = assignSortingOrder(tasks, 1);

        tasks.close();
        return okSortingString;
    }

    /**
     * Runs the daily step once per day; the mark keeps further calls that day from repeating it.
     */
    public void checkDailyStart() {
        if (!preferences.isAnalyticsSentToday()) {

            doNothingWithArg("Daily");

            preferences.markAnalyticsSentDaily();
        }
    }

    /**
     * Sent on the application context with the action "OnCloudLogin" and "OnLogin" set to "true",
     * so receivers outside the current screen can react to the login.
     */
    public void broadcastCloudLogin() {
        Intent anyIntent = new Intent("OnCloudLogin");
        Bundle bundle = new Bundle();
        bundle.putString("OnLogin", "true");
        anyIntent.putExtras(bundle);

        context.getApplicationContext().sendBroadcast(anyIntent);

    }

    /**
     * When the week changed, the start-my-day reminder is scheduled again.
     */
    public void runWeeklyCheck() {
        boolean isWeekChanged = isWeekChanged();
        if (isWeekChanged) {

            ReminderManager reminderManager = new ReminderManager(context);
            reminderManager.scheduleStartMyDay();
        }
    }

    /**
     * Runs on the UI thread before the start-up tasks: the display mode, the database check and
     * the clean-up of unfinished edits.
     */
    public void prepareStartup() {
        applyDisplayMode();
        checkDatabaseTables();
        runStartupCleanup();
    }

    /**
     * Re-applies the sync alarms from the preferences and checks the weekly reminder.
     */
    public void refreshAlarms() {
        sendSyncStatus();
        runWeeklyCheck();
    }

    /**
     * Rolls repeating tasks when due, then queues a cloud sync if one is due.
     */
    public void startBackgroundServices() {
        updateTaskRepeatsIfDue();
        syncCloudIfEnabled();
    }

    /**
     * Renumbers sort values first so the sorting service prepares its strings from the repaired
     * order.
     */
    public void runPostUpgradeTasks() {
        repairSortingStrings();
        prepareSortingStrings();
    }

    /**
     * Default rows are created once; the flag keeps later calls from adding them again.
     */
    public void createDefaultEntries() {
        if (!preferences.isDatabaseInitialized()) {
            dataStore.createDefaults();
            preferences.setDatabaseInitialized();
        }
    }

    /**
     * A purchase kept only in the preferences is written to the purchases table, which the
     * purchase checks read. False while that table is missing.
     */
    public boolean addPurchaseEntries() {
        if (!dataStore.tableExists("purchases")) {
            return false;
        }
        if (preferences.isPurchased() && !dataStore.hasPurchase(PurchaseModel.SKU_FULL_2)) {
            dataStore.savePurchase(PurchaseModel.SKU_FULL_2, PurchaseModel.PurchaseState.PURCHASED.toString());
        }
        return true;
    }

    /**
     * True while the database records no purchased goals.
     */
    public boolean isPurchaseCheckNeeded() {
        return !dataStore.hasPurchasedGoals();
    }

    /**
     * Uses the same preferences test as shouldMonetize, for setting 0.
     */
    public boolean isBillingReady() {
        return isSettingEnabled(0);
    }

    /**
     * True when the paid app is installed and signed with this app's key.
     */
    public boolean hasPurchased(String packageName) {
        return isPackageInstalled(packageName)
                && context.getPackageManager().checkSignatures(context.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Counts task categories; a null cursor gives 0.
     */
    public int getCategoryCount() {
        Cursor cursor = dataStore.getCategories("taskCategory", "title ASC");
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Queues the deletion of one row on the cloud, only with a non-null id and cloud auto-sync on.
     */
    public void deleteFromCloud(String _id, final CloudSync2.SyncTable syncType) {
        if (_id != null && preferences.isAutoSyncCloud()) {
            Intent intentDelete = new Intent(context, pushCloudDelete.class);
            intentDelete.putExtra("_id", _id);
            intentDelete.putExtra("SyncType", syncType.toString());
            pushCloudDelete.enqueue(context, intentDelete);
        }
    }

    /**
     * Queues the deletion of every row of the table on the cloud, with the "ALL" extra set to
     * "true".
     */
    public void deleteAllOnCloud(final CloudSync2.SyncTable syncType) {
        if (preferences.isAutoSyncCloud()) {
            Intent intentDelete = new Intent(context, pushCloudDelete.class);
            intentDelete.putExtra("ALL", "true");
            intentDelete.putExtra("SyncType", syncType.toString());
            pushCloudDelete.enqueue(context, intentDelete);
        }
    }

    /**
     * A cloud message told that a table changed on the server: the cloud sync fetches it.
     */
    public void applyCloudData(CloudSync2.SyncTable syncType) {
        CommonUtils.logDebug("applyCloudData " + syncType);
        if (preferences.isAutoSyncCloud()) {
            startBackgroundCloudSync();
        }
    }

    /**
     * The new date is written first, then the cloud push and Google Tasks sync are queued for the
     * same task.
     */
    public void setTaskDate(String taskRowId, String date) {
        dataStore.updateTaskDateGT(taskRowId, date);
        refreshTask(taskRowId);
    }

    /**
     * Each of the two pushes checks its own setting, so either may be skipped.
     */
    public void refreshTask(String taskRowId) {
        pushCloudChangeForId(taskRowId, CloudSync2.SyncTable.TASKS);
        requestGoogleSync(taskRowId);
    }

    /**
     * Closes the shared cursor if a linked-item loop left it open; safe to call more than once.
     */
    public void release() {
        if (sharedCursor != null && !sharedCursor.isClosed()) {
            sharedCursor.close();
        }
    }

    /**
     * A calendar-provider event was recreated under a new id (a provider event cannot change
     * calendars): the rows that name the old id (goal links, sticker, reminders) take the new one.
     */
    public void replaceEventId(String oldEventId, String newEventId) {
        dataStore.replaceProviderEventId(oldEventId, newEventId);
    }

    /**
     * Stores an occurrence of a repeating calendar-provider event that was moved (by dragging) as
     * an exception event of the series: the new times, and the series id and the occurrence's
     * original begin that the exception stands for. Returns the new event id.
     */
    public long insertOccurrence(String title, String startMillis, String endMillis, String calendarId,
                                 String timeZone, String eventId, String allDay, String instanceBegin,
                                 String instanceEnd) {
        CalendarProvider provider = new CalendarProvider(context);
        // allDay is parsed to an int; text that is not a number becomes 0, which is a timed event.
        ContentValues values = provider.buildEvent(title, CommonUtils.parseLong(startMillis),
                CommonUtils.parseLong(endMillis), calendarId, CommonUtils.parseIntOrZero(allDay));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);
        // ORIGINAL_ID and ORIGINAL_INSTANCE_TIME tie the new row to the series and to the
        // occurrence it replaces, so the provider hides that occurrence and shows this event
        // instead.
        values.put(CalendarContract.Events.ORIGINAL_ID, eventId);
        values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, CommonUtils.parseLong(instanceBegin));
        return provider.insertEvent(values, calendarId);
    }

}
