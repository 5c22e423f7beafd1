/*
 * Schedules, cancels and shows reminders for appointments, tasks, repeating appointment instances
 * and a weekly "start my day" prompt. Local reminders are stored as rows through EgoTimerDatabase
 * and fired by AlarmManager broadcasts to AlarmReceiver, and each row is matched to its alarm by
 * an integer request code. When the calendar-provider setting is on, most methods instead write to
 * or read from CalendarProvider, or return early. AppPrefs flags (reminders enabled, default
 * reminder, provider and provider reminders) gate most entry points. The static members build and
 * post notifications, play sounds and briefly raise the notification volume, and they share static
 * volume state between calls.
 */
package com.selnevik.egoTimer.Helpers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Models.ModelConstants;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.ReminderAlert;
import com.selnevik.egoTimer.TimeManagerActivity1;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.serviceReminderUpdater;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance holds its collaborators, and the alarm and provider handles are set by initialize,
 * which both constructors call.
 */
public class ReminderManager {

    AppPrefs settings;
    Context context;
    EgoTimerDatabase eventDatabase;
    AppController reminderHelper;
    AlarmManager alarmManager;
    CalendarProvider alarmScheduler;
    /**
     * Reused by scheduleTaskReminder, which clears its length before building each alarm body.
     */
    StringBuffer textBuffer;
    /**
     * Notification-stream level captured before a boost and written back by the delayed restore in
     * boostAlarmVolume. The initial 5 is replaced on the first boost, because restorePending
     * starts false.
     */
    static int savedVolume = 5;
    static boolean restorePending; // True while a delayed volume restore is scheduled
    /**
     * Overwritten by every showNotification call and passed to buildSnoozeAction, where it also
     * serves as the snooze PendingIntent's request code.
     */
    static int notificationId; // Random id of the most recently shown notification
    // Ids of events given a provider reminder here, so they show the reminder icon before the
    // provider's reminders are read back.
    public static HashMap<String, Boolean> reminderIds = new HashMap<>();

    /**
     * Reuses the caller's controller, prefs and database. initialize calls addReminderIdColumn on
     * the database, so it must be usable when this runs.
     */
    public ReminderManager(Context context, AppController helper, AppPrefs appPrefs, EgoTimerDatabase eventDatabase) {
        this.reminderHelper = helper;
        this.eventDatabase = eventDatabase;
        this.settings = appPrefs;
        initialize(context);
    }

    /**
     * Builds its own stack in dependency order: the database is opened first, because AppPrefs and
     * AppController are both constructed from it.
     */
    public ReminderManager(Context context) {
        eventDatabase = new EgoTimerDatabase(context);
        eventDatabase.open();
        DeviceUtils deviceUtils = new DeviceUtils(context);
        settings = new AppPrefs(context, eventDatabase, deviceUtils);
        reminderHelper = new AppController(context, eventDatabase, settings);
        initialize(context);
    }

    private static PendingIntent buildContentIntent(Context context, String targetClass) {
        int requestID = CommonUtils.randomInt(100000);
        Intent notificationIntent;
        if (targetClass.equals("TimeManagerActivity")) {
            notificationIntent = new Intent(context, TimeManagerActivity1.class);

        } else {
            // "taskCal" opens the calendar on the current date-time and asks it to show the daily
            // view.
            if (targetClass.equals("taskCal")) {
                notificationIntent = new Intent(context, _Calendar.class);
                notificationIntent.putExtra("currDateString",
                        CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false));
                notificationIntent.putExtra("force_show_daily", "daily");
            } else {
                // Both sharing targets set CHECK_NEW_SHARINGS, and they differ only in the
                // activity that handles it.
                if (targetClass.equals("sharingsTasks")) {
                    notificationIntent = new Intent(context, ToDoList.class);
                    notificationIntent.putExtra("CHECK_NEW_SHARINGS", "true");
                } else {
                    if (targetClass.equals("sharingsCalendar")) {
                        notificationIntent = new Intent(context, _Calendar.class);
                        notificationIntent.putExtra("CHECK_NEW_SHARINGS", "true");
                    } else {
                        // Tasks
                        notificationIntent = new Intent(context, ToDoList.class);
                    }
                }
            }
        }


        // The activity is started from a notification rather than from an activity context, so it
        // needs a new task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, requestID, notificationIntent, 0);
    }

    /**
     * Resolves the appointment reminder sound from the saved sound index and custom file path. The
     * result can be null, and applyAlertEffects then falls back to the default sound.
     */
    public static Uri getAlertSoundUri(AppPrefs settings, AppController reminderHelper) {
        int calendar_sound = settings.getReminderSoundAppointments();
        String customFilePath = settings.getReminderSoundCustomFilePath();
        return reminderHelper.getAlarmSoundUri(calendar_sound, customFilePath);
    }

    /**
     * Builds the notification's snooze button. It opens ReminderAlert in snooze-dialog mode with
     * the reminder's title, note, event id and notification id, and it carries a RemoteInput
     * labelled with the snooze string under the key "key_text_reply".
     */
    private static NotificationCompat.Action buildSnoozeAction(Context context, long eventID, String title, String note, int notificationId) {
        RemoteInput.Builder remoteInputBuilder;
        String snoozeString = context.getResources().getString(R.string.AlertSnooze);

        remoteInputBuilder = new RemoteInput.Builder("key_text_reply");

        remoteInputBuilder.setLabel(snoozeString);

        RemoteInput remoteInput = remoteInputBuilder.build();

        CommonUtils.log("NOTIFICATION ID " + notificationId);
        CommonUtils.log("TITLE " + title);

        Intent snoozeIntentSpinner = new Intent(context, ReminderAlert.class);


        snoozeIntentSpinner.putExtra("title", title);
        snoozeIntentSpinner.putExtra("EXTRA_SNOOZE_DIALOG", "true");
        snoozeIntentSpinner.putExtra("notification_id", notificationId);
        snoozeIntentSpinner.putExtra("eventID", eventID);
        snoozeIntentSpinner.putExtra("note", note);

        // The request code is the notification id and the extras are updated, so each
        // reminder's title, eventID and notification_id reach ReminderAlert.
        PendingIntent snoozePendingIntentSpinner =
                PendingIntent.getActivity(context, notificationId, snoozeIntentSpinner, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification Action with RemoteInput instance added.
        NotificationCompat.Action.Builder action =
                new NotificationCompat.Action.Builder(
                        R.drawable.icon_snooze_tray, context.getString(R.string.AlertSnooze), snoozePendingIntentSpinner);

        // Attaching the RemoteInput lets the action collect inline text input as well as launch
        // ReminderAlert.
        action.addRemoteInput(remoteInput);

        return action.build();
    }

    /**
     * Sets the context before the system services and CalendarProvider are obtained from it. It
     * then ensures the database has the reminder id column on every construction.
     */
    private void initialize(Context context) {
        this.context = context;
        textBuffer = new StringBuffer();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmScheduler = new CalendarProvider(context);
        eventDatabase.addReminderIdColumn();
    }

    /**
     * Mutates an already built notification. A null sound URI switches on the default sound flag
     * instead. The device vibrates directly for 500 ms only when vibration is enabled and the
     * device is not silent, and then the volume boost runs, using the louder target when a
     * non-default sound is chosen.
     */
    public static void applyAlertEffects(Context context, Notification notification) {
        AppPrefs settings = new AppPrefs(context);

        Uri alert = getAlertSoundUri(settings, new AppController(context));

        if (alert != null) {
            notification.sound = alert;
        } else {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        if (settings.isVibrateReminder()) {
            boolean isDeviceSilent = DeviceUtils.isSilentMode(context);
            if (!isDeviceSilent) {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(500);
            }
        }

        boostAlarmVolume(context, hasCustomSound(settings));

    }

    /**
     * Plays the URI once on a new MediaPlayer. A null URI is only logged, and any error while
     * setting the source, preparing or starting is printed and otherwise ignored.
     */
    public static void playReminderSound(Context context, Uri alert) {
        CommonUtils.log(alert != null ? "playReminderSound URI: " + alert.toString() : "playReminderSound URI IS NULL");
        if (alert != null) {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(context, alert);
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one reminder or sharing notification. A fresh random id is drawn on each call, so
     * successive notifications stack rather than replace each other, and the id is also stored
     * statically for the snooze action.
     */
    public static void showNotification(Context context, String targetClass, String title, String note, boolean applyAlertEffects,
                                        boolean useVibration, int smallIcon, boolean showSnooze, long eventID) {

        notificationId = CommonUtils.randomInt(Integer.MAX_VALUE); // Get a new notification id.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // An empty pattern means no vibration. With vibration it is 500 ms then 200 ms.
        long[] vibratePattern = {};
        if (useVibration) {
            vibratePattern = new long[]{500, 200};
        }

        // On Android O and later, posting requires a channel. The channel is recreated with high
        // importance on each call, and the system keeps one channel per id.
        String NOTIFICATION_CHANNEL_ID = "isotimerchannel-01";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "isoTimer";

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Built before the notification so that a tap opens the activity chosen by targetClass.
        PendingIntent contentIntent = buildContentIntent(context, targetClass);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        mBuilder.setContentTitle(title).setContentText(note).setVibrate(vibratePattern);
        // Accent colour as RGB (86, 176, 229).
        mBuilder.setColor(Color.rgb(86, 176, 229));

        // The caller's small icon (the alarm icon for reminders, the sharings icon for sharings).
        mBuilder.setSmallIcon(smallIcon);

        // The snooze action is added only when DeviceUtils.isSdkAtLeast16() is true. PRIORITY_MAX is
        // the highest NotificationCompat priority, so snoozable reminders stand out.
        if (showSnooze && DeviceUtils.isSdkAtLeast16()) {
            mBuilder.addAction(buildSnoozeAction(context, eventID, title, note, notificationId));
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();

        // Applied after build because it sets the sound or defaults directly on the Notification
        // object, and it may raise the volume before notify is called.
        if (applyAlertEffects)
            applyAlertEffects(context, notification);

        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL; // Dismiss when tapped

        CommonUtils.log("NOTIFZ NOTIFICATION ID " + notificationId);
        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Temporarily raises the notification stream so a reminder is audible, then restores it after
     * 5 seconds. Nothing happens in silent or vibrate ringer mode, or when the ring or music
     * stream is at zero.
     */
    public static void boostAlarmVolume(Context context, boolean loudSound) {
        final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int ringerMode = audio.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            // Vibrate only
            return;
        }
        // A zero ring or music volume is taken as the user wanting quiet, so no boost is applied.
        int ringVol = audio.getStreamVolume(AudioManager.STREAM_RING);
        int musicVol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        if ((musicVol == 0 || ringVol == 0))
            return;

        // The pre-boost notification volume is stored in a static field because the delayed
        // restore below reads it after this method has returned. While a restore is still pending,
        // the saved level is kept, so a second reminder does not save the already boosted level.
        if (!restorePending)
            savedVolume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        // Example with maxVolume 15: a saved level of 5 or less (15/3) counts as negligible, and
        // with loudSound so does 7 or less (15/2). The boost then sets 8 (15/2+1) when loud and 5
        // otherwise.
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

        // Turn volume up if it is nearly off (at most a third of max), so that the reminder is audible.
        boolean isAlarmVolumeNegligible;
        if (maxVolume > 2) {
            isAlarmVolumeNegligible = (savedVolume <= maxVolume / 3) || (loudSound && savedVolume <= maxVolume / 2);
        } else {
            // Devices with very few volume levels: only raise the volume when it is muted.
            isAlarmVolumeNegligible = savedVolume == 0;
        }

        // FLAG_REMOVE_SOUND_AND_VIBRATE stops the volume change itself from making a sound or
        // vibrating.
        if (isAlarmVolumeNegligible) {
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, loudSound ? maxVolume / 2 + 1 : maxVolume / 3, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }

        // Wait 5 seconds and restore stream volume
        restorePending = true;
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();
        // A restore is posted even when no boost was applied, in which case it writes back the
        // unchanged level. Each call posts its own restore, and the first one to run clears
        // restorePending.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    restorePending = false;
                    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 5000);
    }

    /**
     * Verbose log under the REMINDERS tag. The argument must be non-null, because toString is
     * called on it.
     */
    private static void logDebug(Object text) {
        Log.v("REMINDERS", text.toString());
    }

    /**
     * Marks single reminders deleted in tableName. For single reminders with a provider id other
     * than empty or "-1", and for calendar-type reminders, it also removes the provider copy, but
     * only while the provider is enabled. Entries with a null type are skipped, and other types
     * are left untouched.
     */
    private void deleteStoredReminders(List<ModelConstants> reminders, String tableName) {
        for (ModelConstants n : reminders) {

            String t = n.type;
            if (t != null) {
                if (n.type.equals(ModelConstants.TYPE_SINGLE)) {
                    eventDatabase.markReminderDeleted(n.reminderRowId, tableName);
                    if (CommonUtils.isNotEmpty(n.googleEventId) && !n.googleEventId.equals("-1") && settings.isCalendarProviderEnabled()) {
                        alarmScheduler.removeReminder(CommonUtils.parseLongOrZero(n.googleEventId));
                    }
                } else {
                    if (n.type.equals(ModelConstants.TYPE_CALENDAR) && settings.isCalendarProviderEnabled()) {
                        alarmScheduler.removeReminder(n.providerId);
                    }
                }
            }
        }
    }

    /**
     * Any sound index other than AlarmSound.Default counts as custom. An index outside
     * AlarmSound.values() throws.
     */
    public static boolean hasCustomSound(AppPrefs settings) {
        int soundIndex = settings.getReminderSoundAppointments();
        boolean isDefaultSound = Settings.AlarmSound.values()[soundIndex] == Settings.AlarmSound.Default;
        return !isDefaultSound;
    }

    /**
     * @param all      The collection of alerts we have already created.
     * @param proposed The alert we are considering adding.
     * @return True if an equal reminder is already in the collection.
     */
    private static boolean containsReminder(List<ModelConstants> all,
                                            ModelConstants proposed) {
        // Calendar-type entries count as duplicates when they match on index and minutes. All
        // other entries match on externalId and minutes, and an entry with a null externalId never
        // matches.
        for (ModelConstants n : all) {
            if (n.type.equals(ModelConstants.TYPE_CALENDAR)) {
                if (n.index == proposed.index && n.minutes == proposed.minutes) {
                    return true;
                }
            } else {
                if (n.externalId != null && n.externalId.equals(proposed.externalId) && n.minutes == proposed.minutes) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With the provider enabled, it removes the provider reminder when a provider id is stored (a
     * parse failure gives 0) and marks the row in the provider-type table. Otherwise it marks the
     * row in "appointments".
     */
    private void deleteStoredReminder(String eventID, ModelConstants n) {
        if (settings.isCalendarProviderEnabled()) {
            if (CommonUtils.isNotEmpty(n.googleEventId)) {
                alarmScheduler.removeReminder(CommonUtils.parseLongOrZero(n.googleEventId));
            }
            eventDatabase.markReminderDeleted(n.reminderRowId, EditAppointment.calendarProviderType);
        } else {
            eventDatabase.markReminderDeleted(n.reminderRowId, "appointments");
        }
    }

    /**
     * The next request code is one above the stored maximum, so a maximum of "41" gives 42. If the
     * maximum is missing or not numeric, the parse throws and a random value below 9000 is used
     * instead.
     */
    public int nextReminderId(String tableName) {
        int nextInt;
        String maxRequestId = eventDatabase.getMaxReminderId(tableName);
        try {
            nextInt = Integer.parseInt(maxRequestId);
            nextInt++;
        } catch (Exception e) {
            nextInt = CommonUtils.randomInt(9000);
            e.printStackTrace();
        }
        return nextInt;
    }

    /**
     * Calendar arithmetic. For example, 10:00 minus 15 gives 9:45, and negative minutes move the
     * time later.
     */
    public long subtractMinutes(long millis, int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.add(Calendar.MINUTE, minutes * -1);
        return c.getTimeInMillis();

    }

    /**
     * Returns the provider's reminder id, or -1 when the provider or provider reminders are off or
     * the provider insert fails. A successful insert records the event id in reminderIds.
     */
    public long createCalendarReminder(long eventID, long beginMillis, int minutes) {
        CommonUtils.log("createReminder_CalendarProviderTableReminders");

        // Write a reminder in calendar provider
        long result = -1;

        if (settings.isCalendarProviderEnabled() && settings.isProviderRemindersEnabled()) {
            result = alarmScheduler.createReminder(eventID, minutes);
            if (result != -1) reminderIds.put(Long.toString(eventID), true);
        }

        return result;

    }

    /**
     * Parses the date string in the given format and moves it minutes earlier. For example, a
     * 14:00 start with 30 gives 13:30, and 0 returns the start itself.
     */
    public long computeTriggerTime(String dateTimeString, int minutes, String format) {
        Calendar date = CommonUtils.parseCalendar(dateTimeString, format, true);
        date.add(Calendar.MINUTE, minutes * -1);
        return date.getTimeInMillis();

    }

    /**
     * Creates a reminder entity in the database and schedules its alarm, minutes before the
     * item's start (startMillis).
     */
    public ModelConstants createReminderEntry(String eventID, String title, int minutes, String table, long startMillis, String type, String externalId, boolean saveX, long dateMillis) {

        // Returns null when reminders are disabled, and callers receive no entity then. The
        // request code always comes from the "reminders" table, whatever table is passed.
        if (!settings.isEnableReminders()) {
            return null;
        }

        int requestCode = nextReminderId("reminders");
        long id = eventDatabase.insertReminder(startMillis, minutes, Integer.toString(requestCode), externalId, type, eventID, table, dateMillis);
        ModelConstants n = new ModelConstants(minutes, requestCode, externalId, Long.toString(id), startMillis, type, title, eventID);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startMillis);
        // scheduleTaskReminder subtracts minutes from the start and sets an alarm only if that
        // moment is still ahead. It also shifts the Calendar c it is given.
        scheduleTaskReminder(requestCode, c, title, minutes);

        // With saveX set and the provider off, deleteReminder clears the event's repeating alarms
        // and rows and then rebuilds them for every repeating instance through addReminder.
        if (saveX)
            deleteReminder(eventID, n);

        n.startMillis = startMillis;
        return n;
    }

    /**
     * Builds the alarm body from the start date and time in c, then schedules the alarm interval
     * minutes before the start. It returns the request code as a string, or "" when the trigger
     * time has already passed.
     */
    public String scheduleTaskReminder(int requestCode, Calendar c, String title,
                                       int interval) {
        // Build the alarm text from the date and schedule the alarm
        String s = "";
        int requestID = requestCode;

        int mday = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);
        int currday = c.get(Calendar.DAY_OF_YEAR);

        int nextYear = c.get(Calendar.YEAR);
        String time = CommonUtils.formatDateFromFields(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), 0, "HH:mm");

        // The buffer is shared across calls, so it is emptied before each body is built.
        textBuffer.setLength(0);
        if (nextYear != year) {
            String yearString = Integer.toString(year);
            String monthString = reminderHelper.getMonthName(month, false);
            String dayString = Integer.toString(mday);
            textBuffer.append(yearString);
            textBuffer.append(" ");
            textBuffer.append(monthString);
            textBuffer.append(" ");
            textBuffer.append(dayString);
            textBuffer.append(" ");

        } else {
            if (currday != mday) {
                String monthString = reminderHelper.getMonthName(month, false);
                String dayString = Integer.toString(mday);
                textBuffer.append(monthString);
                textBuffer.append(" ");
                textBuffer.append(dayString);
                textBuffer.append(" ");
            }
        }

        // The body always ends with the HH:mm start time.
        textBuffer.append(time);
        String body = textBuffer.toString();

        // This mutates the caller's Calendar to the trigger time. For example, a 10:00 start with
        // an interval of 15 triggers at 9:45, and if it is already 9:50 no alarm is set.
        c.add(Calendar.MINUTE, -interval);
        long triggerMillis = c.getTimeInMillis();
        long now = Calendar.getInstance().getTimeInMillis();

        if (triggerMillis > now) {
            // Passing true means no "nosound" extra is added to the alarm.
            setAlarm(triggerMillis, body, title, requestID, true, "taskCal");
            s = Integer.toString(requestID);
        }
        return s;
    }

    /**
     * Reads the event's reminders from the calendar provider. Columns 0, 1 and 2 are read as the
     * id, request code and minutes, every entry is typed as calendar, and duplicates are dropped
     * by containsReminder. The list is empty when reminders are disabled or the query returns
     * null.
     */
    public List<ModelConstants> loadReminders(long eventID) {
        List<ModelConstants> alarms = new ArrayList<>();
        if (!settings.isEnableReminders()) {
            return alarms;
        }
        Cursor reminders = alarmScheduler.queryReminders(eventID);
        if (reminders != null) {
            while (!reminders.isAfterLast()) {
                long id = reminders.getLong(0);
                int reqCode = reminders.getInt(1);
                int minutes = reminders.getInt(2);
                ModelConstants n = new ModelConstants(minutes, reqCode, id);
                n.type = ModelConstants.TYPE_CALENDAR;
                n.minutes = minutes;

                if (!containsReminder(alarms, n)) {
                    alarms.add(n);
                }

                reminders.moveToNext();
            }
            // The cursor is closed once all rows are read, and only when the query returned one.
            reminders.close();
        }

        return alarms;
    }

    /**
     * Sets the daily "start my day" alarm for each enabled day after today in the current week. It
     * runs at most once per week of the year, and that week is recorded only when at least one
     * alarm was set.
     */
    public void scheduleStartMyDay() {

        String reminderString = settings.getReminderTimeForStartMyDay();
        int hour = 8;
        int minute = 0;
        // Expects "HH:mm" and falls back to 8:00. The hour is assigned only after both parts
        // parse, so a bad minute keeps 8:00.
        if (reminderString.length() > 0) {
            try {
                int parsedHour = Integer.parseInt(reminderString.substring(0, 2));
                minute = Integer.parseInt(reminderString.substring(3, 5));
                hour = parsedHour;
            } catch (NumberFormatException ignored) {

            }
        }


        // Create a reminder for each remaining enabled day of this week
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). On a Wednesday (4), the loop steps
        // three times, to Thursday, Friday and Saturday, so today is never scheduled.
        int currDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        int currWeekOfYear = c.get(Calendar.WEEK_OF_YEAR);
        boolean scheduledOne = false;
        if (currWeekOfYear != settings.getLastStartMyDayReminderWeekOfTheYear()) {
            for (int i = currDayOfWeek; i < 7; i++) {
                c.add(Calendar.DAY_OF_YEAR, 1);
                int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
                // Each enabled day gets a random request code below 100000. Passing false adds the
                // "nosound" extra, and tapping opens TimeManagerActivity.
                if (settings.isDayOfWeekEnabled(dayOfWeek)) {
                    int reqCode = CommonUtils.randomInt(100000);
                    setAlarm(c.getTimeInMillis(), context.getString(R.string.StartMyDay), " isoTimer ",
                            reqCode, false, "TimeManagerActivity");
                    scheduledOne = true;
                }
            }
        }

        // Recording the week only on success lets a later call in the same week retry if no day
        // was enabled.
        if (scheduledOne) {
            settings.setLastStartMyDayReminderWeekOfTheYear(currWeekOfYear);
        }
    }

    /**
     * Cancels the alarm set by setAlarm with the same request code. The PendingIntent matches on
     * the component and request code, and extras do not affect matching. Failures are only logged.
     */
    public void cancelAlarm(int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | 2);

        try {
            alarmManager.cancel(sender);
        } catch (Exception e) {
            logDebug("AlarmManager update was not canceled. " + e.toString());
        }

    }

    /**
     * Schedules a broadcast to AlarmReceiver carrying the title, note and targetClass. Passing
     * false for withoutBoostAlarmVolume adds "nosound"="true". FLAG_UPDATE_CURRENT with a reused
     * request code replaces the extras, and the new alarm replaces any earlier alarm on the same
     * PendingIntent.
     */
    public void setAlarm(long triggerMillis, String title, String note,
                         int requestCode, boolean withoutBoostAlarmVolume,
                         String targetClass) {
        Intent intentAlarm = new Intent(context, AlarmReceiver.class);

        intentAlarm.putExtra("title", title);
        intentAlarm.putExtra("note", note);
        intentAlarm.putExtra("targetClass", targetClass);
        if (!withoutBoostAlarmVolume)
            intentAlarm.putExtra("nosound", "true");

        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | 2);

        // Marshmallow and later use an exact alarm that can fire in Doze, Lollipop uses setExact,
        // and older versions use set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, sender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerMillis, sender);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerMillis, sender);
        }
    }

    /**
     * Stores one repeating-instance row in "repeating_appointments" with dateMillis -1, then
     * schedules its alarm from reminder.startMillis. The request code is read before the enable
     * check, and nothing is written when reminders are disabled.
     */
    public void scheduleRepeatingReminder(ModelConstants reminder) {

        int requestCode = nextReminderId("reminders");

        if (!settings.isEnableReminders()) {
            return;
        }
        eventDatabase.insertReminder(reminder.startMillis, reminder.minutes, Integer.toString(requestCode), reminder.externalId, ModelConstants.TYPE_REPEATING, reminder.itemId,
                "repeating_appointments", -1);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(reminder.startMillis);
        scheduleTaskReminder(requestCode, c, reminder.title, reminder.minutes);

    }

    /**
     * Adds the default reminder for a newly saved appointment. In provider mode it is written to
     * the provider and the method returns. Otherwise a local entry is created only if the trigger
     * time is still ahead. For example, a 10:00 start with a default of 15 minutes is skipped once
     * 9:45 has passed.
     */
    public void scheduleReminder(String eventID, String title, long beginMillis, String eventName) {

        if (!settings.isShowDefaultReminder()) {
            return;
        }

        if (!settings.isEnableReminders()) {
            return;
        }

        int minutes = settings.getDefaultReminderMinutes();

        if (settings.isCalendarProviderEnabled() && settings.isProviderRemindersEnabled()) {
            long providerEventId = CommonUtils.parseLongOrZero(eventID);
            createCalendarReminder(providerEventId, beginMillis, minutes);
            return;
        }

        // A null title is looked up from the stored appointment.
        String reminderTitle = title;
        if (reminderTitle == null) {
            reminderTitle = eventDatabase.getAppointmentTitle(eventID);
        }

        long startMillis = subtractMinutes(beginMillis, minutes);
        String tableName = "appointments";
        if (settings.isCalendarProviderEnabled())
            tableName = EditAppointment.calendarProviderType;

        if (CommonUtils.isFutureMillis(startMillis)) {

            // The entry stores beginMillis as its start, and scheduleTaskReminder subtracts the
            // minutes again. saveX is true and dateMillis is 1.
            createReminderEntry(eventID, reminderTitle, minutes, tableName,
                    beginMillis, ModelConstants.TYPE_SINGLE, eventName, true, 1);
        }

    }

    /**
     * Cancels the alarms of the event's repeating reminders that have this minutes value, using
     * the reminderID column of each row. A non-numeric id parses to 0.
     */
    public void cancelRepeatingReminders(String eventID, int minutesEventID) {

        String tableName;
        {
            tableName = "repeating_appointments";
            if (settings.isCalendarProviderEnabled())
                tableName = EditAppointment.calendarProviderType;
        }
        Cursor c = eventDatabase.getReminders(eventID, tableName,
                ModelConstants.TYPE_REPEATING, minutesEventID);
        if (c != null) {
            while (!c.isAfterLast()) {
                String requestID = c.getString(c.getColumnIndex("reminderID"));
                cancelAlarm(CommonUtils.parseIntOrZero(requestID));
                c.moveToNext();
            }
            c.close();
        }

    }

    /**
     * Same as cancelRepeatingReminders, but for every repeating reminder of the event in
     * tableName, whatever its minutes.
     */
    public void cancelRemindersFor(String eventID, String tableName) {
        Cursor c = eventDatabase.getReminders(eventID, tableName,
                ModelConstants.TYPE_REPEATING);
        if (c != null) {

            while (!c.isAfterLast()) {
                String requestID = c.getString(c.getColumnIndex("reminderID"));
                cancelAlarm(CommonUtils.parseIntOrZero(requestID));
                c.moveToNext();
            }
            c.close();
        }

    }

    /**
     * Limits the cancellation to repeating reminders stored with the given startMillis.
     */
    public void cancelRemindersOnDate(String eventID, String tableName, String startMillis) {
        Cursor c = eventDatabase.getReminders(eventID, tableName, startMillis,
                ModelConstants.TYPE_REPEATING);
        if (c != null) {

            while (!c.isAfterLast()) {

                String requestID = c.getString(c.getColumnIndex("reminderID"));
                cancelAlarm(CommonUtils.parseIntOrZero(requestID));
                c.moveToNext();
            }
            c.close();
        }

    }

    // Appointments do not get here while the calendar provider is enabled
    public void scheduleReminderForDate(String eventID, String title, String startMillis,
                                        boolean isAllDay, String eventName) {
        // All three settings gates must pass. The reminder uses the default minutes and the
        // appointment's own date string.
        if (!settings.isShowDefaultReminder()) {
            return;
        }

        if (settings.isCalendarProviderEnabled()) {
            return;
        }

        if (!settings.isEnableReminders()) {
            return;
        }

        String rTitle = title;
        if (rTitle == null)
            rTitle = eventDatabase.getAppointmentTitle(eventID);

        int minutesEventID = settings.getDefaultReminderMinutes();

        // All-day dates carry no time, so they parse to the start of the day.
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        if (isAllDay)
            dateFormat = "yyyy-MM-dd";

        // Used only to check that the trigger is still ahead. The stored start is computed again
        // below with 0 minutes.
        long triggerMillis = computeTriggerTime(startMillis, minutesEventID, dateFormat);

        {
            String tableName = "appointments";
            if (settings.isCalendarProviderEnabled())
                tableName = EditAppointment.calendarProviderType;

            if (CommonUtils.isFutureMillis(triggerMillis)) {

                // dateMillis is -1 here, unlike the 1 used by scheduleReminder.
                createReminderEntry(eventID, rTitle, minutesEventID, tableName,
                        computeTriggerTime(startMillis, 0, dateFormat), ModelConstants.TYPE_SINGLE, eventName, true, -1);
            }
        }
    }

    /**
     * Only without the provider: cancels the given reminders' alarms and then hands them to
     * deleteStoredReminders with "repeating_appointments". Null or empty lists are ignored.
     */
    public void refreshReminders(String eventID, List<ModelConstants> reminders) {

        if (!settings.isCalendarProviderEnabled()) {

            if (reminders != null && reminders.size() > 0) {

                cancelAlarms(reminders);

                String tableName;
                tableName = "repeating_appointments";
                if (settings.isCalendarProviderEnabled())
                    tableName = EditAppointment.calendarProviderType;

                deleteStoredReminders(reminders, tableName);
            }
        }
    }

    /**
     * Cancels each alarm by its request code. A null list is ignored.
     */
    public void cancelAlarms(List<ModelConstants> reminders) {

        if (reminders != null) {
            int size = reminders.size();
            for (int i = 0; i < size; i++) {
                int reqID = reminders.get(i).requestCode;
                cancelAlarm(reqID);
            }
        }
    }

    /**
     * Without the provider, it schedules this reminder for every repeating instance of the event.
     * It always returns true.
     */
    @SuppressLint("InlinedApi")
    public boolean addReminder(String eventID, ModelConstants reminder) {

        if (!settings.isCalendarProviderEnabled()) {

            syncReminderTimes(eventID, reminder);
        }
        return true;
    }

    /**
     * Rebuilds the event's single reminders from its current title and date. Provider mode with
     * provider reminders returns at once. Otherwise the existing list is read first, its alarms
     * are cancelled and its rows marked deleted, and then each reminder is recreated with its
     * minutes and externalId. isAllDay is passed as createReminderEntry's saveX flag.
     */
    public boolean resetReminders(String eventID, boolean isAllDay) {

        if (settings.isCalendarProviderEnabled() && settings.isProviderRemindersEnabled()) {
            return true;


        } else {
            if (!settings.isEnableReminders()) {
                return true;
            }
            // Load the defined reminders, delete them and recreate them
            String tableName = "appointments";
            if (settings.isCalendarProviderEnabled())
                tableName = EditAppointment.calendarProviderType;

            List<ModelConstants> existing = queryReminders(eventID, tableName, ModelConstants.TYPE_SINGLE);
            if (existing != null && existing.size() > 0) {
                cancelAlarms(existing);
                deleteStoredReminders(existing, tableName);
            }

            String txt = reminderHelper.getAppointmentTitle(eventID);
            long begin = reminderHelper.getDateMillis(eventID);
            for (ModelConstants n : existing) {

                createReminderEntry(eventID, txt, n.minutes,
                        tableName, begin,
                        ModelConstants.TYPE_SINGLE, n.externalId, isAllDay, -1);
            }
        }
        return true;

    }

    /**
     * Returns false for a null id or when reminders are disabled. Otherwise it returns true when
     * queryReminders finds at least one single reminder in the table for the current mode.
     */
    public boolean hasReminders(String eventID) {

        if (eventID != null) {
            if (!settings.isEnableReminders()) {
                return false;
            }

            if (settings.isCalendarProviderEnabled()) {
                return queryReminders(eventID, EditAppointment.calendarProviderType,
                        ModelConstants.TYPE_SINGLE).size() > 0;
            } else {

                return queryReminders(eventID, "appointments",
                        ModelConstants.TYPE_SINGLE).size() > 0;
            }
        }
        return false;
    }

    /**
     * In provider mode the table and type are ignored and the provider is queried. Otherwise each
     * row is read as a model: the "reminder" column gives the minutes, "reminderID" the request
     * code and "action" the externalId, along with the row id, start time and provider id.
     * Unparseable numbers become 0.
     */
    public List<ModelConstants> queryReminders(String eventID, String tableName, String type) {
        if (settings.isCalendarProviderEnabled()) {
            return loadReminders(CommonUtils.parseLongOrZero(eventID));
        } else {
            List<ModelConstants> results = new ArrayList<>();
            if (!settings.isEnableReminders()) {
                return results;
            }
            Cursor c = eventDatabase.getReminders(eventID, tableName, type);
            while (!c.isAfterLast()) {
                String minutes = c.getString(c.getColumnIndex("reminder"));
                String requestId = c.getString(c.getColumnIndex("reminderID"));
                String externalId = c.getString(c.getColumnIndex("action"));
                String rowId = c.getString(c.getColumnIndex("_id"));
                String millis = c.getString(c.getColumnIndex("startMillis"));
                String reminderIdCp = c.getString(c.getColumnIndex("reminderID_CP"));

                ModelConstants reminder = new ModelConstants(CommonUtils.parseIntOrZero(minutes),
                        CommonUtils.parseIntOrZero(requestId), externalId, rowId, CommonUtils.parseLongOrZero(millis), type, reminderIdCp);
                results.add(reminder);
                c.moveToNext();
            }
            c.close();
            return results;
        }

    }

    /**
     * Marks the event's repeating rows with these minutes as deleted, and in provider mode also
     * deletes them in the provider. Alarms are not cancelled here, so cancelReminder cancels them
     * first.
     */
    public void deleteRepeatingReminders(String eventID, int minutesEventID) {
        String tableName;
        {
            tableName = "repeating_appointments";
            if (settings.isCalendarProviderEnabled())
                tableName = EditAppointment.calendarProviderType;

        }
        eventDatabase.markReminderDeleted(eventID, tableName, ModelConstants.TYPE_REPEATING,
                minutesEventID);
        if (settings.isCalendarProviderEnabled()) {

            alarmScheduler.deleteRepeatingReminders(CommonUtils.parseLongOrZero(eventID), minutesEventID);
        }
    }

    /**
     * Without the provider, it cancels and marks deleted all of the event's repeating reminders,
     * then re-adds the given reminder across every instance. In provider mode it does nothing. It
     * always returns true.
     */
    public boolean deleteReminder(String eventID, ModelConstants reminder) {
        if (!settings.isEnableReminders()) {
            return true;
        }

        String tableName;
        if (settings.isCalendarProviderEnabled()) {
            tableName = EditAppointment.calendarProviderType;
        } else {
            tableName = "repeating_appointments";
        }

        if (!settings.isCalendarProviderEnabled()) {
            cancelRemindersFor(eventID, tableName);
            eventDatabase.markRemindersDeleted(eventID, tableName,
                    ModelConstants.TYPE_REPEATING);

            addReminder(eventID, reminder);

            return true;
        }

        return true;

    }

    /**
     * A calendar-type reminder in provider mode is only removed from the provider. Every other
     * reminder cancels its own alarm and its repeating alarms while the rows they are read from
     * are still unmarked, and then marks the single and repeating rows deleted.
     */
    public void cancelReminder(String eventID, ModelConstants n) {

        if (settings.isCalendarProviderEnabled() && n.type.equals(ModelConstants.TYPE_CALENDAR)) {

            alarmScheduler.removeReminder(n.providerId);
        } else {

            cancelAlarm(n.requestCode);
            cancelRepeatingReminders(eventID, n.minutes);

            deleteStoredReminder(eventID, n);

            deleteRepeatingReminders(eventID, n.minutes);
        }
    }

    /**
     * A null list is ignored. Otherwise each reminder is cancelled in turn.
     */
    public void deleteRemindersFor(String eventID, List<ModelConstants> reminders) {
        if (reminders == null) return;
        for (ModelConstants n : reminders) {
            cancelReminder(eventID, n);
        }
    }

    /**
     * Queues an "update" job for the row on serviceReminderUpdater. It returns false, and queues
     * nothing, when reminders are disabled.
     */
    public boolean requestReminderUpdate(String rowID) {

        if (settings.isEnableReminders()) {
            Intent intentPlay = new Intent(context, serviceReminderUpdater.class);
            intentPlay.putExtra("app_rowId", rowID);
            intentPlay.putExtra("what", "update");
            serviceReminderUpdater.enqueueUpdate(context, intentPlay);
            return true;
        }
        return false;
    }

    /**
     * Reads every repeating instance of the event, sets reminder.startMillis to each instance's
     * dateGT, and schedules a repeating reminder for it. The passed reminder is mutated and ends
     * up holding the last instance's start.
     */
    public void syncReminderTimes(String eventID, ModelConstants reminder) {
        // query all repeating appointments
        Cursor cursor = eventDatabase.getRepeatingAppointments(eventID);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {

                    String dateString = cursor.getString(cursor.getColumnIndex("dateGT"));
                    String dateFmt;
                    // A 10-character value matches "yyyy-MM-dd", a date without a time. Longer
                    // values are read as a date and time.
                    if (dateString.length() == 10) {
                        dateFmt = "yyyy-MM-dd";
                    } else {
                        dateFmt = "yyyy-MM-dd HH:mm:ss";
                    }
                    Calendar instanceCal = CommonUtils.parseCalendar(dateString, dateFmt, true);
                    reminder.startMillis = instanceCal.getTimeInMillis();
                    scheduleRepeatingReminder(reminder);

                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Queues an "update_repeating_instances" job, but only without the provider and with reminders
     * enabled. Otherwise it returns false.
     */
    public boolean requestRepeatingUpdate(String repeatingId) {
        if (!settings.isCalendarProviderEnabled() && settings.isEnableReminders()) {
            Intent intentPlay = new Intent(context, serviceReminderUpdater.class);
            intentPlay.putExtra("app_rowId", repeatingId);
            intentPlay.putExtra("what", "update_repeating_instances");
            serviceReminderUpdater.enqueueUpdate(context, intentPlay);
            return true;
        }
        return false;
    }

    /**
     * Returns true when reminders are disabled or when the event has no single reminders, and
     * nothing changes in either case.
     */
    public boolean rescheduleAll(String rowID) {

        if (!settings.isEnableReminders()) {
            return true;
        }
        String tableName = "appointments";
        if (settings.isCalendarProviderEnabled())
            tableName = EditAppointment.calendarProviderType;

        // The title is looked up once and applied to every reminder in the loop.
        List<ModelConstants> reminders = queryReminders(rowID, tableName, ModelConstants.TYPE_SINGLE);
        String title = reminderHelper.getAppointmentTitle(rowID);
        boolean first = true;
        for (ModelConstants n : reminders) {
            n.itemId = rowID;
            n.title = title;
            // Each reminder is retyped as repeating. Without the calendar provider, the first one
            // clears the old repeating alarms through deleteReminder, and every reminder then
            // builds repeating alarms for every instance.
            n.type = ModelConstants.TYPE_REPEATING;
            if (first)
                deleteReminder(rowID, n);
            else
                addReminder(rowID, n);
            first = false;
        }

        // Always returns true, whatever the loop did.
        return true;
    }


}
