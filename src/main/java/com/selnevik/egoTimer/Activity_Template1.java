/*
 * Base screen for the app's activities. onCreate opens the database and builds the controller,
 * preferences, reminder manager and the TaskAdder input bar, all held in public fields for
 * subclasses. onStart, refreshState and the setup methods wire the adder and the top-bar buttons.
 * Text typed or spoken into the adder is routed by type into a task, a note or an appointment.
 * Appointments pass through the dump dialog, the date picker and the time picker, which share the
 * year/month/day/hour/minute fields, and end in handleTouchOption, which writes the entry either
 * to the Android calendar provider or to the local database. The three broadcast receivers are
 * registered in onResume and unregistered in onPause.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.selnevik.egoTimer.Cal.CalendarPager;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.ReminderManager;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.Models.ModelConstants;
import com.selnevik.egoTimer.Sync.GoogleSyncManager;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.TaskAdder;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.CalendarPicker;
import com.selnevik.egoTimer.UI.CalendarPicker.CalendarSource;
import com.selnevik.egoTimer.UI.callback.PickerListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.SelectionListener;
import com.selnevik.egoTimer.UI.callback.TimeSetListener;
import com.selnevik.egoTimer.UI.dialogs.CalendarDialogListener;
import com.selnevik.egoTimer.UI.dialogs.DatePickerDialogs;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.dialogs.TimePickerDialog2;
import com.selnevik.egoTimerLight.R;

import calendar.provider.access.CalendarProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Subclasses must supply setAdderVisible, openMainMenu and onNewItemCreated. The other hooks here
 * (onAdderVisibilityChanged, onSearchDone, onDialogCancelled, onTextChanged, onTextEntered) do
 * nothing unless overridden.
 */
public abstract class Activity_Template1 extends FragmentActivity {

    /**
     * Opened once in onCreate and passed to AppPrefs, ReminderManager and TaskAdder, so all of
     * them work on the same database connection.
     */
    public EgoTimerDatabase dbHelper;
    public LayoutInflater inflater;

    /**
     * Display density from the resources, set in onCreate; ViewHelpers.scaleToPixels uses it to
     * turn dp sizes such as 3, 15 and 600 into pixels.
     */
    public float density;
    public int screenWidth;
    /**
     * Current local time as "yyyy-MM-dd HH:mm:ss", set by refreshState. createTaskRow uses it as
     * the default due date and createAppointment stores it with each row, so it stays null until
     * refreshState has run.
     */
    public String currentDateTime;
    /**
     * Read from the presence of the "isSyncing" extra, not its value, and passed on to the
     * calendar and main screens.
     */
    boolean isSyncing = false;
    /**
     * Read from prefs in onCreate and handed to the TaskAdder constructor.
     */
    public long startMillis;
    public TaskAdder adder;
    public AppController cloudSyncer;
    public boolean useNewUi = false;
    public ReminderManager entrySaver;
    public AppPrefs prefs;

    public String origin;

    public ImageView toDoButton;
    public ImageView mainButton;
    public ImageView calButton;
    public ImageView searchButton;
    public ImageView addButton;
    public ImageView menuButton;

    public String title;
    public Bundle savedState;

    public Button speakButton;

    public String dateTimeText;
    public String timeText;
    Calendar calendar;
    /**
     * The date and time fields are shared by the dump dialog, date picker, time picker and both
     * appointment writers. month is zero-based like Calendar.MONTH. Until a picker or
     * setDateToToday overwrites them, they describe 1 January 2000 at 10:00.
     */
    public int year = 2000;
    public int month = 0;
    public int day = 01;
    public int hour = 10;
    int pendingCount;
    public int minute = 0;
    public String notes = "";

    /**
     * Set by dispatchInput from the entered text and used as the title when the appointment is
     * written.
     */
    public String appointmentTitle = "";
    /**
     * Id of the last row written by createTaskRow; it is assigned on the background thread of
     * addTaskAsync.
     */
    public String newTaskId = "";

    public int counter = 0;
    /**
     * Set by the time picker callback. handleTouchOption starts from this value and forces it on
     * only for "touchDailyAllDay".
     */
    public boolean allDay = false;
    /**
     * Refreshed in refreshState. When true, handleTouchOption writes through the calendar provider
     * (addAppointment); when false, it writes to the local table (createAppointment).
     */
    public boolean isCalendarSyncEnabled = false;
    /**
     * After a "touchDaily", "touchDailyAllDay" or "touchMoWe" entry, holds the id of the new
     * appointment. showDumpDialog sets it to null and refreshState sets it to "".
     */
    public String pendingText = "";
    public boolean isTablet = false;

    /**
     * Together with the origin checks in shouldShowTopButtons, decides whether the adder and
     * top-bar buttons are set up.
     */
    boolean topButtonsEnabled = true;


    /**
     * Returns the dark text color from Settings if the input is not dark,
     * otherwise white (Color.WHITE)
     *
     * @param input
     * @return
     */
    private int colorOrDefault(int input) {
        // loadCalendarRow draws the label text over a background made from the same calendar
        // color, so light colors get the dark text color and dark colors get white, which keeps
        // the label readable.
        if (!CommonUtils.isDarkColorInt(input)) {
            return Settings.getDarkTextColor();
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Reads the "Adder_Text" and "Adder_Type" keys written by onSaveInstanceState. Those keys are
     * written only while the adder was adding, and restoreInputState calls this method only in
     * that case.
     */
    private void restoreAdder(Bundle savedInstanceState) {
        if (savedInstanceState != null && adder != null) {
            String textToRestore = savedInstanceState
                    .getString("Adder_Text");
            String typeToRestore = savedInstanceState
                    .getString("Adder_Type");
            EditText editText = adder.getEditText();
            if (editText != null) {
                // The field is cleared first so the saved text replaces the current contents
                // instead of being added after them.
                editText.setText("");
                editText.append(textToRestore);
            }
            // The saved type string comes from AdderType.toString() and is turned back into the
            // enum here.
            TaskAdder.AdderType typeI = TaskAdder.parseType(typeToRestore);
            adder.setType(typeI);

            adder.show(false);

        }
    }

    /**
     * Opens a chooser over the Android calendar provider. Cancelling leaves selectedCalendar
     * unchanged. A selection stores the id, which addAppointment then prefers over the default
     * calendar, and redraws the row with the chosen calendar.
     */
    private void showCalendarPicker(final TextView txtCalendarTitle,
                                    final TextView txtCalendarParent, final View touchDialog) {
        final CalendarDialogListener listener = new CalendarDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSelected(String result) {
                Activity_Template1.this.selectedCalendar = result;
                loadCalendarRow(result, txtCalendarTitle, txtCalendarParent,
                        touchDialog);
            }
        };
        CalendarPicker dialog = new CalendarPicker(this, prefs, CalendarSource.Android_Calendar_Provider, listener, inflater, density);
        dialog.showSelectCalendarDialog(false);
    }

    /**
     * Looks up one calendar by id and shows its name, account name and color in the dialog row.
     * When the cursor is null or empty, the row keeps its current contents. The cursor is closed
     * whenever one was returned.
     */
    private void loadCalendarRow(String result, TextView txtCalendarTitle,
                                 TextView txtCalendarParent, View touchDialog) {
        CalendarProvider cp = new CalendarProvider(this);
        Cursor calCursor = cp.getCalendarCursor(result);
        if (calCursor != null) {
            if (calCursor.getCount() > 0) {
                String colName = calCursor.getString(calCursor
                        .getColumnIndex("name"));
                String colAccountName = calCursor.getString(calCursor
                        .getColumnIndex("account_name"));
                String colAccountType = calCursor.getString(calCursor
                        .getColumnIndex("account_type"));
                String rawCalendarColor = calCursor.getString(calCursor
                        .getColumnIndex("calendar_color"));

                // Calendars of this account type get a " (isoTimer)" suffix on the account label;
                // for example, an account named "Work" is shown as "Work (isoTimer)".
                if (colAccountType.equals("com.selnevik.egoTimer.account")) {
                    colAccountName = colAccountName + " (isoTimer)";
                }
                // The color string is parsed without alpha and raised to a minimum brightness of
                // 65.0 before colorOrDefault picks a text color against it.
                final int parsedColor = CommonUtils
                        .ensureMinBrightness(
                                CommonUtils.parseColorNoAlpha(rawCalendarColor),
                                65.0F);
                final int calendarColor = colorOrDefault(parsedColor);

                txtCalendarTitle.setText(colName);

                txtCalendarParent.setVisibility(View.VISIBLE);
                txtCalendarParent.setText(colAccountName);

                txtCalendarTitle.setTextColor(calendarColor);
                txtCalendarParent.setTextColor(calendarColor);

                // The background is built from the raw color string, without the brightness
                // adjustment applied to the text color.
                touchDialog
                        .setBackgroundDrawable(cloudSyncer
                                .createColorDrawable(rawCalendarColor));
                final View finalTouchDialog = touchDialog;
                final TextView finalTxtCalendarParentParent = txtCalendarParent;
                final TextView finalTxtCalendarTitle = txtCalendarTitle;
                // Tapping the row reopens the picker with the same three views, so each new choice
                // redraws this row and installs this listener again.
                finalTouchDialog
                        .setOnTouchListener(new TouchFeedbackListener(
                                new ResultListener() {
                                    @Override
                                    public void onResult(
                                            Object incomingResult) {
                                        showCalendarPicker(
                                                finalTxtCalendarTitle,
                                                finalTxtCalendarParentParent,
                                                finalTouchDialog);
                                    }
                                }, null, true, Color.TRANSPARENT,
                                R.drawable.bg_shape_orange_5corner_bb,
                                TouchFeedbackListener.defaultSlop));
            }
            // The close sits inside the null check and after the count check, so an empty cursor
            // is closed too.
            calCursor.close();
        }
    }

    /**
     * Daily types go straight to handleTouchOption using the current hour and minute. Every other
     * type resets the time to 09:00 and opens the time picker, whose callback calls
     * handleTouchOption. On the time-picker path the future-date check below runs while the picker
     * is still open. It uses only the date fields as they are at this point.
     */
    private void handleDateTouch(final String touchType) {
        if (!touchType.equals("touchDaily")
                && !touchType.equals("touchDailyAllDay")) {
            // touchMoWe takes the same default time as the other options
            hour = 9;
            minute = 0;
            showTimePicker(touchType);
        } else {
            handleTouchOption(touchType);
        }

        // The warning appears at the top center, 30 px down. It only informs the user; the
        // appointment is still created.
        if (!CommonUtils.isDateInFuture(year, month, day, false)) {
            final String text = getString(R.string.DateIsNotInFuture);
            final Toast toast = Toast.makeText(getApplicationContext(), text,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
            toast.show();
        }
    }

    /**
     * Cancelling clears and hides the adder. Picking a date stores it in the shared fields and
     * continues with handleDateTouch.
     */
    private void showDatePicker(final String touchType) {
        final PickerListener pl = new PickerListener() {
            @Override
            public void onPickerCancel() {
                adder.clearAndHide(false, false);
            }

            @Override
            public void onPicked(int y, int m, int d, boolean today) {
                Activity_Template1.this.year = y;
                Activity_Template1.this.month = m;
                Activity_Template1.this.day = d;
                handleDateTouch(touchType);
            }
        };
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        DatePickerDialogs dpd = new DatePickerDialogs(
                Activity_Template1.this, prefs, cloudSyncer, pl,
                inflater, screenWidth, density);
        // The fields are reset to today before setDate, so the picker always opens on the current
        // date, not on a date left from an earlier entry.
        setDateToToday();
        dpd.setDate(year, month, day, false, false);

    }

    /**
     * origin defaults to "" so that shouldShowTopButtons can call equals on it without a null
     * check.
     */
    private void readIntentExtras() {
        final Intent intent = getIntent();
        this.origin = intent.hasExtra("origin") ? getIntent().getExtras()
                .getString("origin") : "";

        if (intent.hasExtra("fromWidget")) {
            // A launch from the widget expands all task categories again. The extra is then
            // removed so later reads of the same intent don't repeat the reset.
            prefs.clearCollapsedTaskCategories();
            getIntent().removeExtra("fromWidget");
        }

        this.isSyncing = intent.hasExtra("isSyncing");
    }

    /**
     * For the origins "DF", "DF_Edit" and "myLife", or when topButtonsEnabled is false,
     * setupButtons and refreshState skip all adder and top-bar setup.
     */
    private boolean shouldShowTopButtons() {
        return topButtonsEnabled && !origin.equals("DF")
                && !origin.equals("DF_Edit") && !origin.equals("myLife");
    }

    /**
     * Reopens the adder if it was adding when the state was saved. The key is removed afterwards,
     * so a later call to refreshState with the same savedState does not restore it a second time.
     */
    private void restoreInputState() {
        if (adder != null && savedState != null) {

            adder.isAdding = savedState
                    .getBoolean("Adder_InputIsAdd");

            if (adder.isAdding) {
                adder.show(true);
                setAdderVisible(true, true);
                restoreAdder(savedState);

            }
            savedState.remove("Adder_InputIsAdd");
        }
    }

    /**
     * Local-database path for appointments, used when calendar sync is off. Start comes from the
     * shared fields; end is start plus CalendarPager.defaultDurationMinutes. For example, if the
     * duration were 60, a start of 2024-03-05 14:00 would give dateTimeText "2024-03-05 15:00:00"
     * and timeText "15:00". Returns the new row id as a string.
     */
    public String createAppointment(boolean allDay) {

        String startDateTimeStr = CommonUtils.formatDateFromFields(year, month, day, hour, minute, 0,
                "yyyy-MM-dd HH:mm:ss");
        String startTimeStr = CommonUtils.formatDateFromFields(year, month, day, hour, minute, 0,
                "HH:mm");

        // dateTimeText and timeText keep the local end date-time and end time, and each call
        // overwrites them.
        dateTimeText = CommonUtils.addMinutes(
                CalendarPager.defaultDurationMinutes, startDateTimeStr,
                "yyyy-MM-dd HH:mm:ss", false);
        timeText = CommonUtils.addMinutes(
                CalendarPager.defaultDurationMinutes, startTimeStr,
                "HH:mm", false);

        // The row stores GMT strings for the start and end, in both the full date-time form and
        // the time-only form.
        String newDateGMT = CommonUtils.formatDateInGmt(startDateTimeStr,
                "yyyy-MM-dd HH:mm:ss");

        String newTimeGMT = CommonUtils
                .formatDateInGmt(startTimeStr, "HH:mm");

        String endTimeGMT = CommonUtils.formatDateInGmt(dateTimeText,
                "yyyy-MM-dd HH:mm:ss");

        String endTimeTimeGMT = CommonUtils.formatDateInGmt(timeText,
                "HH:mm");

        // The default account's name selects the background and foreground colors stored with the
        // row.
        String defaultCalendar = dbHelper.getDefaultAccountName();

        // All-day entries keep only the "yyyy-MM-dd" prefix of the local strings. For example,
        // "2024-03-05 14:00:00" becomes "2024-03-05". The date is taken before the GMT
        // shift, so it matches the local day.
        if (allDay) {
            newDateGMT = startDateTimeStr.substring(0, 10);
            endTimeGMT = dateTimeText.substring(0, 10);
        }

        final String insertAppointmentId = Long
                .toString(dbHelper.addAppointment(
                        appointmentTitle, "", "Appointment", "", "",
                        newDateGMT, newTimeGMT, endTimeTimeGMT, endTimeGMT,
                        notes, "", "x", "", "false", "false", "false", "false",
                        "false", "false", "false", "", "", "", "",
                        currentDateTime, prefs
                                .getCalendarBackgroundColorOrDefault(defaultCalendar),
                        prefs.getCalendarForegroundColorOrDefault(defaultCalendar), null, true, "", ""));

        // The new id is pushed for cloud sync and a reminder is set from the stored start value,
        // which for all-day entries is just the date.
        cloudSyncer.pushCloudChangeForId(insertAppointmentId, SyncTable.APPOINTMENTS);
        entrySaver.scheduleReminderForDate(insertAppointmentId,
                appointmentTitle, newDateGMT, allDay, ModelConstants.APPOINTMENT);

        return insertAppointmentId;

    }

    /**
     * Calendar-provider path for appointments. It builds start and end in epoch milliseconds from
     * the shared fields, inserts the event and attaches it to a calendar. It then pushes the id
     * for sync, shows a toast and schedules a reminder. Returns the event id as a string.
     */
    public String addAppointment(boolean allDay, boolean daily) {

        // start
        long startMillis = CommonUtils.buildCalendarMillis(year, month, day, hour,
                minute, 0, 0);

        long endMillis = CommonUtils.buildCalendarMillis(
                year,
                month,
                day,
                hour,
                minute,
                0,
                CalendarPager.defaultDurationMinutes);

        int isAllDayInt = 0;
        if (allDay) {
            // An all-day entry lasts exactly one day: 24*60*60*1000 = 86,400,000 ms, which fits in
            // an int before it is added to the long start.
            endMillis = startMillis + 24 * 60 * 60 * 1000;
            isAllDayInt = 1;
        }

        // The calendar is chosen in this order: the adder's own choice, then the one picked in the
        // dump dialog, then the default id from prefs.
        String calendarId = adder.getCalendarName();
        if (calendarId == null) {
            calendarId = selectedCalendar;
            if (calendarId == null) {
                calendarId = prefs.getDefaultCalendarId();
            }
        }

        CalendarProvider cp = new CalendarProvider(this);
        long eventId = cp.insertEvent(appointmentTitle, startMillis,
                endMillis, calendarId, isAllDayInt);
        // addEventToCalendar returns the id used from here on, replacing the one from insertEvent.
        eventId = cp.addEventToCalendar(eventId,
                calendarId);
        String eventIdStr = Long.toString(eventId);

        cloudSyncer.pushCloudChangeForId(eventIdStr, SyncTable.APPOINTMENTS);

        final Toast t = Toast
                .makeText(this, getString(R.string.AppointmentAdded) + " "
                        + appointmentTitle, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.BOTTOM, 0, 30);
        t.show();

        // The reminder uses the local startMillis computed above, not the field of the same name.
        entrySaver.scheduleReminder(eventIdStr, appointmentTitle, startMillis, ModelConstants.APPOINTMENT);

        return eventIdStr;
    }

    /**
     * Builds and shows the quick-entry dialog for one date. It stores that date in the shared
     * fields and clears any earlier calendar choice. It shows the calendar row only when provider
     * sync is on. OK or Enter sends non-empty text to dispatchInput with the given touchType;
     * Cancel calls onDialogCancelled.
     */
    public void showDumpDialog(final int iYear, final int iMonth, final int iDay,
                               final String touchType) {

        prefs.resetDumpState();
        pendingText = null; // reset

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View layout;
        layout = inflater.inflate(R.layout.dialog_dumpappointment_ontouch,
                null);

        layout.setBackgroundResource(Settings.getDialogBackground());

        TextView tvTitle = (TextView) layout.findViewById(R.id.txtDate);

        // Light themes drop the title bar background and use the dialog title color and a medium
        // typeface instead.
        if (!Settings.isDarkTheme()) {
            LinearLayout llTitle = (LinearLayout) layout
                    .findViewById(R.id.llTitle);
            llTitle.setBackgroundResource(0);
            final int pxPadding = ViewHelpers.scaleToPixels(density, 3);
            llTitle.setPadding(0, pxPadding, 0, pxPadding);
            TextView tvTxt = (TextView) layout.findViewById(R.id.txtText);
            tvTxt.setTextColor(Settings.getDialogTitleTextColor());
            tvTxt.setTypeface(ViewHelpers
                    .getRobotoMedium(this));
            tvTitle.setTextColor(Settings.getDialogTitleTextColor());
            tvTitle.setTypeface(ViewHelpers.getRobotoMedium(this));

        }

        final EditText edtText = (EditText) layout.findViewById(R.id.editText6);
        edtText.setBackgroundResource(Settings.getEditTextBackground());
        int itemTextColor = !Settings.isDarkTheme() ? Color.BLACK
                : Settings.getItemTextColor();
        edtText.setTextColor(itemTextColor);

        // This Calendar only feeds the weekday and month names for the title. It takes the hour
        // from the field and sets the minute to 0.
        Calendar currentCal = Calendar.getInstance();
        currentCal.set(Calendar.YEAR, iYear);
        currentCal.set(Calendar.MONTH, iMonth);
        currentCal.set(Calendar.DAY_OF_MONTH, iDay);
        currentCal.set(Calendar.HOUR_OF_DAY, hour);
        currentCal.set(Calendar.MINUTE, 0);

        final String weekDayName = cloudSyncer.getWeekdayName(currentCal,
                true);
        String monthName = cloudSyncer.getMonthName(
                currentCal.get(Calendar.MONTH), true);
        String sDay = Integer.toString(iDay);
        final String sYear = Integer.toString(iYear);

        // The title reads as weekday, " - ", month name, day, " - ", year.
        final String sDate = new StringBuffer(weekDayName).append(" - ")
                .append(monthName).append(" ").append(sDay).append(" - ")
                .append(sYear).toString();

        tvTitle.setText(sDate);

        this.year = iYear;
        this.month = iMonth;
        this.day = iDay;

        // Cleared so that an appointment from this dialog falls back to the adder's calendar or
        // the default unless the user picks one here.
        selectedCalendar = null;

        final TextView txtCalendarTitle = (TextView) layout
                .findViewById(R.id.txtCalendarTitle);

        final TextView txtCalendarParent = (TextView) layout
                .findViewById(R.id.txtCalendarParent);

        final View touchDialog = layout.findViewById(R.id.llBtnCalendar);

        final boolean isCalendarSyncEnabled = prefs
                .isCalendarProviderEnabled();
        if (isCalendarSyncEnabled) {
            String defaultCalendar = prefs
                    .getDefaultCalendarId();
            // With no default calendar id, the row is left as inflated but stays visible.
            if (defaultCalendar != null && defaultCalendar.length() != 0)
                loadCalendarRow(defaultCalendar, txtCalendarTitle,
                        txtCalendarParent, touchDialog);

        } else {
            touchDialog.setVisibility(View.GONE);
        }

        CommonUtils.limitEditTextLength(edtText);

        showKeyboard(edtText);

        final Dialog backgroundWrapper = new Dialog(this);

        backgroundWrapper.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Integer division runs first; a screen 1080 px wide gives 1080 / 5 * 4 = 864 px.
        layout.setMinimumWidth(screenWidth / 5 * 4);

        final TextView btnOK = (TextView) layout.findViewById(R.id.btnOK);
        final TextView btnCancel = (TextView) layout
                .findViewById(R.id.btnCancel);

        int btnBackgroundDefaultId = Settings
                .getDialogButtonBackground();
        int touchFeedbackBackground = Settings.getDialogButtonPressedBackground();
        if (!Settings.isDarkTheme()) {
            btnOK.setTextColor(Settings.getDialogButtonTextColor());
            btnCancel.setTextColor(Settings.getDialogButtonTextColor());
            touchFeedbackBackground = Settings.getDialogButtonPressedBackground();
            btnOK.setTypeface(ViewHelpers
                    .getRobotoMedium(this));
            btnCancel.setTypeface(ViewHelpers
                    .getRobotoMedium(this));

        }
        btnOK.setBackgroundResource(btnBackgroundDefaultId);
        btnCancel.setBackgroundResource(btnBackgroundDefaultId);

        // Empty text leaves the dialog open; otherwise the text is dispatched before the dialog
        // closes.
        btnOK.setOnTouchListener(new TouchFeedbackListener(
                new ResultListener() {
                    @Override
                    public void onResult(Object incomingResult) {
                        final String text = edtText.getText().toString();
                        if (text.length() > 0) {
                            dispatchInput(text, touchType);
                            backgroundWrapper.cancel();
                        }

                    }
                }, btnBackgroundDefaultId, touchFeedbackBackground));

        // The subclass hook runs before the dialog closes.
        btnCancel.setOnTouchListener(new TouchFeedbackListener(
                new ResultListener() {
                    @Override
                    public void onResult(Object incomingResult) {
                        onDialogCancelled();
                        backgroundWrapper.cancel();
                    }
                }, null, btnBackgroundDefaultId, touchFeedbackBackground,
                TouchFeedbackListener.defaultSlop));

        backgroundWrapper.setContentView(layout);
        backgroundWrapper.show();
        layout.setMinimumWidth(screenWidth / 5 * 4);

        // The dialog size depends on whether the device is tablet-sized, with 600 dp converted to
        // pixels as the size passed in.
        ViewHelpers.resizeDialog(this,
                backgroundWrapper,
                DeviceUtils.isTabletSize(Activity_Template1.this),
                ViewHelpers.scaleToPixels(density, 600));

        // Only the key-down of Enter is handled. It is consumed and the keyboard is hidden even
        // when the text is empty, and in that case the dialog stays open. Every other key returns
        // false and is handled normally.
        edtText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    final String text = edtText.getText().toString();
                    if (text.length() > 0) {
                        dispatchInput(text, touchType);
                        backgroundWrapper.dismiss();
                    }
                    KeyboardUtil.hideKeyboard(Activity_Template1.this, edtText);
                    return true;
                }
                return false;
            }
        });
    }

    @SuppressWarnings("unused")
    public void updateTaskPriority(final int iPriority, final String rowId) {

        // The database update comes first so the pushed change carries the new priority.
        dbHelper.updateTaskPriority(rowId, iPriority);
        cloudSyncer.pushCloudChangeForId(rowId, SyncTable.TASKS);

    }

    @SuppressWarnings("unused")
    public void showKeyboard(final EditText mEdit) {
        // Focus is taken at once. The soft-keyboard request is posted 20 ms later on the view, so
        // it runs after the focus change has been processed.
        mEdit.requestFocus();
        mEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(mEdit, 0);
            }
        }, 20);
    }

    /**
     * Saves a note under the adder's note category with a fixed origin of "Dump" and the date
     * "2010-01-01 00:00:00". It then shows a toast, pushes the id for sync and opens the note
     * editor on the new row.
     */
    public void addNote(final String pNote) {

        final String category = adder.getNoteCategory();

        long noteId = dbHelper.addNote(pNote, "", category,
                "Dump", "2010-01-01 00:00:00", false);

        Toast.makeText(getApplicationContext(),
                getString(R.string.NoteAdded) + " " + pNote,
                Toast.LENGTH_SHORT).show();

        String rowId = Long.toString(noteId);
        cloudSyncer.pushCloudChangeForId(Long.toString(noteId), SyncTable.NOTES);
        cloudSyncer.openEditNote(rowId);

    }

    /**
     * The three touch types use the date already in the shared fields. Any other value, including
     * the "" passed by submitInput, opens the date picker first.
     */
    public void dispatchInput(String text, String touchType) {
        appointmentTitle = text;
        if (touchType.equals("touchDaily")
                || touchType.equals("touchMoWe")
                || touchType.equals("touchDailyAllDay")) {
            handleDateTouch(touchType);

        } else {
            showDatePicker(touchType);
        }
    }

    /**
     * For tasks and notes, the adder then either closes or clears its text and stays open for the
     * next entry. Appointments are skipped here because adderListener has already cleared and
     * hidden the adder for them.
     */
    public void onAdderDone(String text, boolean keepOpen,
                            boolean isTypeChanged) {
        submitInput(text);
        if (adder.getType() != TaskAdder.AdderType.Appointment) {
            if (!keepOpen) {
                adder.clearAndHide(true, true);
            } else {
                adder.editText.setText("");
                adder.show(true);
                setAdderVisible(true, false);
            }
        }
    }

    /**
     * listener for the adder; handles submit, visibility toggle,
     * the tablet landscape button and appointment-triggered clears
     */
    public SelectionListener adderListener = new SelectionListener() {
        // On a device measured as a tablet while isTablet is false, a task submit made while
        // adder.landscapeShown is false only shows the landscape button and returns without saving
        // the text.
        @Override
        public void onSelected(String text, boolean keepOpen,
                               TaskAdder.AdderType type, boolean typeChanged) {
            if (!isTablet && DeviceUtils.isTablet(Activity_Template1.this)) {
                if (!adder.landscapeShown && adder.isTaskAdding()) {
                    adder.showLandscapeButton();
                    return;
                }
            }
            if (type == TaskAdder.AdderType.Appointment) {
                adder.clearAndHide(true, true);
            }
            onAdderDone(text, keepOpen, typeChanged);
        }

        // The adder passes its receiving flag straight through as the adding argument while hiding
        // the input area.
        @Override
        public void onToggled(boolean receiving) {
            setAdderVisible(false, receiving);
        }
    };

    /**
     * The chosen phrase is appended to the adder text and onAddButtonPressed follows. That submits
     * the text if the adder is adding, or otherwise just opens the adder.
     */
    public void showSpeechSuggestions(final String[] results) {
        final ItemsDialog d = new ItemsDialog(this);
        final ResultListener rs = new ResultListener() {

            @Override
            public void onResult(Object incomingResult) {
                Integer index = (Integer) incomingResult;
                adder.editText.append(results[index]);
                onAddButtonPressed();
                d.dismiss();
            }
        };
        d.createDialog(getString(R.string.DidYouMean), results, rs).show();
    }

    /**
     * Only tablets get a 15 dp right margin. The view's layout params are cast to RelativeLayout
     * params, so the view must sit in a RelativeLayout.
     */
    public void adjustRightMarginForTopButton(View img) {
        if (img != null) {
            if (isTablet) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img
                        .getLayoutParams();
                lp.rightMargin = ViewHelpers.scaleToPixels(density, 15);
            }
        }
    }

    /**
     * Tasks are always written off the main thread through addTaskAsync.
     */
    public void addTask(String pText) {
        addTaskAsync(pText);

    }

    /**
     * Hook for subclasses, empty by default
     *
     * @param visible
     */
    public void onAdderVisibilityChanged(boolean visible) {
    }

    /**
     * Called with (true, true) when the adder opens, (false, true) when Back closes it, and with
     * the toggle state from adderListener.
     */
    public abstract void setAdderVisible(boolean visible, boolean adding);


    /**
     * Called right after onSearchRequested from the search button.
     */
    public void onSearchDone() {

    }

    /**
     * Empty text is ignored completely, including the widget refresh. Appointments enter the
     * date-picker flow with an empty touch type.
     */
    public void submitInput(String text) {
        if (text.length() > 0) {
            if (adder.getType() == TaskAdder.AdderType.Task) {
                addTask(text);
            } else if (adder.getType() == TaskAdder.AdderType.Appointment) {
                dispatchInput(text, "");
            } else if (adder.getType() == TaskAdder.AdderType.Note) {
                addNote(text);
            }
            cloudSyncer.updateAllWidgets();
        }
    }

    /**
     * The menu button always passes true.
     */
    public abstract void openMainMenu(boolean hideCalendar);

    /**
     * Called by the dump dialog's Cancel and after a "touchMoWe" appointment is created.
     */
    public void onDialogCancelled() {

    }

    public void onTextChanged(String s) {

    }

    /*
     * ACTIVITY METHODS
     */
    @SuppressWarnings("unused")
    public void setupButtons() {

        // Runs on every onStart, so the adder's views are found, themed and given the listener
        // each time the activity becomes visible. All of this is skipped for the origins excluded
        // by shouldShowTopButtons.
        if (shouldShowTopButtons()) {
            adder.findViews();
            adder.setCallback(adderListener);
            adder.applyTopBarTheme();
            adder.setupEditText();
            adder.setupEditorAction();
            adder.refreshViews();
            adder.refresh();
            setupSpeechButton();
        }
    }

    public void onTextEntered(String text) {

    }

    /**
     * Icons come from Settings for the current tablet flag. The touch listener gets the normal and
     * pressed icons and calls onAddButtonPressed on a completed tap.
     */
    public void setupAddButton() {
        addButton = (ImageView) findViewById(R.id.btnAdd);
        final int resid = Settings.getAddButtonIcon(isTablet);
        final int onPress = Settings.getAddButtonPressedIcon(isTablet);
        addButton.setImageResource(resid);
        adjustRightMarginForTopButton(addButton);

        addButton.setOnTouchListener(new ImageTouchListener(
                new ResultListener() {
                    @Override
                    public void onResult(Object incomingResult) {
                        onAddButtonPressed();
                    }
                }, null, resid, onPress,
                TouchFeedbackListener.defaultSlop));
    }

    /**
     * addTaskAsync calls this with the literal "newtask", not with the new row's id.
     */
    public abstract void onNewItemCreated(String rowId);

    /**
     * Unlike the add, menu and search buttons, this button gets no tablet margin adjustment.
     */
    public void setupCalButton() {
        calButton = (ImageView) findViewById(R.id.btnCal);
        final int rscBtnBackground = Settings.getCalendarButtonIcon(isTablet);
        final int onPress = Settings.getCalendarButtonPressedIcon(isTablet);

        calButton.setImageResource(rscBtnBackground);

        calButton.setOnTouchListener(new ImageTouchListener(
                new ResultListener() {
                    @Override
                    public void onResult(Object incomingResult) {
                        openCalendar();
                    }
                }, null, rscBtnBackground, onPress,
                TouchFeedbackListener.defaultSlop));

    }

    /**
     * Writes the appointment described by the shared fields, syncs it and refreshes widgets. Any
     * pending linked items are copied to the new entry. Then the follow-up depends on the type:
     * the daily types keep the id and call onAdderVisibilityChanged(true), "touchMoWe" keeps the
     * id and calls onDialogCancelled, and every other type opens the appointment editor.
     */
    public void handleTouchOption(final String touchType) {
        boolean allDay = this.allDay;

        if (touchType.equals("touchDailyAllDay")) {
            allDay = true;
        }

        String insertId;
        // makeDaily is true only for the two daily types and is passed to addAppointment; the
        // local path takes no such flag.
        if (isCalendarSyncEnabled) {
            final boolean makeDaily = touchType
                    .equals("touchDaily")
                    || touchType.equals("touchDailyAllDay");
            insertId = addAppointment(allDay, makeDaily);
        } else {
            insertId = createAppointment(allDay);
        }
        cloudSyncer.syncItemWithGoogle(insertId);
        cloudSyncer.updateAllWidgets();

        if (adder.hasPendingText()) {
            // The table name tells copyAllLinkedItems where the new entry lives: the provider type
            // from EditAppointment, or "appointments" for the local table.
            String tableName = EditAppointment.calendarProviderType;
            if (!isCalendarSyncEnabled) {
                tableName = "appointments";
            }
            cloudSyncer.copyAllLinkedItems(adder.getPendingText(), insertId,
                    tableName);
            adder.clearPendingText();
        }

        if (touchType.equals("touchDaily")
                || touchType.equals("touchDailyAllDay")) {
            pendingText = insertId;
            onAdderVisibilityChanged(true);
        } else {
            if (touchType.equals("touchMoWe")) {
                pendingText = insertId;
                onDialogCancelled();
            } else {
                openEditAppointment(insertId);
            }

        }

    }

    /**
     * The main button opens the main screen, whose target depends on the preference mode.
     */
    public void setupMainButton() {

        mainButton = (ImageView) findViewById(R.id.btnMain);
        final int buttonRsc = Settings.getMainButtonIcon(isTablet);
        final int onPress = Settings.getMainButtonPressedIcon(isTablet);
        mainButton.setImageResource(buttonRsc);

        mainButton.setOnTouchListener(new ImageTouchListener(
                new ResultListener() {
                    @Override
                    public void onResult(Object incomingResult) {
                        openMainScreen();
                    }
                }, null, buttonRsc, onPress,
                TouchFeedbackListener.defaultSlop));

    }

    public void addCategory(String pTitle) {

        // Inserts the title as a "taskCategory" row and pushes the new id for cloud sync.
        long catId = dbHelper.insertCategory(pTitle, "taskCategory");
        cloudSyncer.pushCloudChangeForId(Long.toString(catId), SyncTable.CATEGORIES);

    }

    /**
     * The menu button calls openMainMenu(true).
     */
    public void setupMenuButton() {
        final int buttonRsc = Settings.getMenuButtonIcon(isTablet);
        final int onPress = Settings.getMenuButtonPressedIcon(isTablet);
        menuButton = (ImageView) findViewById(R.id.imgMainMenu);
        menuButton.setImageResource(buttonRsc);
        adjustRightMarginForTopButton(menuButton);

        menuButton.setOnTouchListener(new ImageTouchListener(
                new ResultListener() {
                    @Override
                    public void onResult(Object incomingResult) {
                        openMainMenu(true);
                    }
                }, null, buttonRsc, onPress,
                TouchFeedbackListener.defaultSlop));

    }

    /**
     * createTaskRow runs on a background thread because it writes to the database. The toast, sync
     * calls and subclass hook run afterwards on the UI thread in onPostExecute.
     */
    public void addTaskAsync(final String text) {
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return createTaskRow(text);
            }

            @Override
            protected void onPostExecute(String result) {
                Toast toast = Toast.makeText(Activity_Template1.this,
                        getString(R.string.TaskAdded) + " " + text,
                        Toast.LENGTH_SHORT);

                toast.setGravity(Gravity.BOTTOM, 0, 30);
                toast.show();

                // Uses the id returned for this task, so a later task cannot replace it.
                cloudSyncer.pushCloudChangeForId(result, SyncTable.TASKS);
                cloudSyncer.requestGoogleSync(result);
                onNewItemCreated("newtask");

            }
        };
        task.execute();
    }

    /**
     * Category defaults to the "unsorted" string. An adder entry of type Goals also supplies its
     * goalId. Due date defaults to currentDateTime and is replaced by the adder's date unless that
     * is "NODATE". "NODATE" keeps the default date but marks the task "inactive" instead of
     * "newTask". A null date string keeps the default date and "newTask".
     */
    public String createTaskRow(String text) {

        String category = getString(R.string.unsorted);
        String goalId = "";

        final ListEntry entry = adder
                .getCategory();
        if (entry != null) {
            category = entry.title;
            if (entry.type == ListEntry.ListEntryType.Goals) {
                goalId = entry.goalId;
            }
        }
        String dateString = "";
        String dueDate = currentDateTime;

        dateString = adder.getDateString();
        if (dateString != null && !dateString.equals("NODATE")) {
            dueDate = dateString;
        }

        final int prio = adder.getPriority();
        // A priority of -1 from the adder is stored as 1; any other value, such as 3, is stored as
        // is.
        int prioToPass = prio != -1 ? prio : 1;

        String scText = "newTask";
        if (dateString != null && dateString.equals("NODATE")) {
            scText = "inactive";

        }

        newTaskId = Long.toString(dbHelper.addTask(text, "", "Dump",
                scText, prioToPass, category, goalId, "x", "",
                "", "", dueDate, false));

        // A reschedule is requested only when the due date is on or after the current time as
        // CommonUtils judges it.
        if (CommonUtils.isDateOnOrAfter(dueDate, "yyyy-MM-dd HH:mm:ss",
                true)) {
            cloudSyncer.rescheduleTask(newTaskId, "ppp");
        }
        ErrorReporter.logError("createTask_ createdRowId "
                + newTaskId);
        return newTaskId;

    }

    /**
     * Before opening the platform search, the adder text is cleared and the adder hidden, so a
     * search never leaves a half-typed entry open.
     */
    public void setupSearchButton() {

        final int buttonRsc = Settings.getSearchButtonIcon(isTablet);
        final int onPress = Settings.getSearchButtonPressedIcon(isTablet);
        searchButton = (ImageView) findViewById(R.id.btnSearch);
        searchButton.setImageResource(buttonRsc);
        adjustRightMarginForTopButton(searchButton);

        searchButton.setOnTouchListener(new ImageTouchListener(
                new ResultListener() {
                    @Override
                    public void onResult(Object incomingResult) {
                        adder.editText.setText("");
                        adder.clearAndHide(false, false);
                        onSearchRequested();
                        onSearchDone();
                    }
                }, null, buttonRsc, onPress,
                TouchFeedbackListener.defaultSlop));
    }

    public void setupToDoButton() {
        toDoButton = (ImageView) findViewById(R.id.btnToDoList);
        final int rscBtnBackground = Settings.getToDoButtonIcon(isTablet);
        final int onPressBackground = Settings.getToDoButtonPressedIcon(isTablet);

        toDoButton.setImageResource(rscBtnBackground);
        toDoButton.setOnTouchListener(new ImageTouchListener(
                new ResultListener() {
                    @Override
                    public void onResult(Object incomingResult) {
                        openToDoList();
                    }
                }, null, rscBtnBackground, onPressBackground,
                TouchFeedbackListener.defaultSlop));

    }

    /**
     * The picker opens at the current hour and minute, which handleDateTouch has set to 09:00. Its
     * callback stores the hour, minute and all-day flag, then writes the appointment through
     * handleTouchOption.
     */
    public void showTimePicker(final String touchType) {

        TimeSetListener tsl = new TimeSetListener() {
            @Override
            public void onTimeSet(int resultHour, int resultMinute,
                                  boolean resultAllDay) {
                hour = resultHour;
                minute = resultMinute;
                allDay = resultAllDay;
                handleTouchOption(touchType);
            }
        };
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Density is read again from the display metrics here, and this local value, not the
        // field, is passed to the picker.
        float density = metrics.density;
        TimePickerDialog2 timePicker = new TimePickerDialog2(this, prefs, tsl, inflater, screenWidth, density);
        timePicker.showPicker(hour, minute, false, true);

    }

    /**
     * If no installed activity handles ACTION_RECOGNIZE_SPEECH, the microphone button is disabled
     * and hidden. Otherwise a click starts voice recognition.
     */
    public void setupSpeechButton() {
        speakButton = (Button) findViewById(R.id.btnSpeak);
        speakButton.setBackgroundResource(Settings.getMicrophoneBackground());

        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            speakButton.setEnabled(false);
            speakButton.setVisibility(View.GONE);
        } else {

            speakButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startVoiceRecognition();
                }
            });
            View.OnTouchListener touchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Only ACTION_DOWN shows the pressed image; every other action, such as move,
                    // up or cancel, restores the normal background. Returning false lets the click
                    // listener still fire.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        speakButton
                                .setBackgroundResource(R.drawable.btnmicrophone_pressed);
                    } else {
                        speakButton.setBackgroundResource(Settings
                                .getMicrophoneBackground());
                    }

                    return false;
                }
            };
            speakButton.setOnTouchListener(touchListener);
        }
    }

    /**
     * Opens the editor with origin "Dump" and request code 23. onActivityResult has no case for
     * 23, so that result passes through the switch without action.
     */
    public void openEditAppointment(String rowId) {
        final Intent iEditEntry = new Intent(Activity_Template1.this,
                EditAppointment.class);
        final Bundle b = new Bundle();
        b.putString("RowId", rowId);
        b.putString("origin", "Dump");
        iEditEntry.putExtras(b);
        this.startActivityForResult(iEditEntry, 23);
    }

    public void openCalendar() {
        final Intent intent = new Intent(Activity_Template1.this, _Calendar.class);

        // The flag is sent as the string "true", and readIntentExtras checks only that the extra
        // is present.
        if (isSyncing) {
            final Bundle extras = new Bundle();
            extras.putString("isSyncing", "true");
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    public void openEditCategory(String rowId) {
        final Intent iEditCat = new Intent(Activity_Template1.this,
                EditCategory.class);
        final Bundle b = new Bundle();
        b.putString("RowId", rowId);
        iEditCat.putExtras(b);
        startActivityForResult(iEditCat, 23);
    }

    public void openMainScreen() {
        Intent intent = new Intent(Activity_Template1.this,
                TimeManagerActivity1.class);
        // In "SIMPLE" mode Notes_Main replaces TimeManagerActivity1 as the main screen. Both
        // targets get showFeelings set to "true".
        if (prefs.getMode().equals("SIMPLE")) {
            intent = new Intent(Activity_Template1.this, com.selnevik.egoTimer.Notes_Main.class);
        }

        if (isSyncing) {
            final Bundle extras = new Bundle();
            extras.putString("isSyncing", "true");
            intent.putExtras(extras);
        }

        intent.putExtra("showFeelings", "true");

        startActivity(intent);
    }

    public void openEditGoal(String rowId) {
        final Intent iEditTask = new Intent(Activity_Template1.this,
                EditGoal.class);
        final Bundle b = new Bundle();
        b.putString("RowId", rowId);
        iEditTask.putExtras(b);
        startActivityForResult(iEditTask, 23);
    }

    public void openToDoList() {
        final Intent intent = new Intent(Activity_Template1.this, ToDoList.class);
        startActivity(intent);
    }

    /**
     * Only the date fields change; hour and minute keep their previous values.
     */
    public void setDateToToday() {
        Calendar c = Calendar.getInstance();

        this.year = c.get(Calendar.YEAR);
        this.month = c.get(Calendar.MONTH); // Note: zero based!
        this.day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Opened with startActivity, so no result comes back here.
     */
    public void openEditTask(String rowId) {
        final Intent iEditTask = new Intent(Activity_Template1.this,
                EditTask.class);
        final Bundle b = new Bundle();
        b.putString("RowId", rowId);
        iEditTask.putExtras(b);
        startActivity(iEditTask);
    }

    /**
     * Asks for free-form recognition with request code 1234, which onActivityResult sends on to
     * showSpeechSuggestions.
     */
    public void startVoiceRecognition() {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                getString(R.string.VoiceRecognition));
        startActivityForResult(intent, 1234);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Codes 0, 1 and 2 start a calendar, task or account sync on a new GoogleSyncManager, and
        // only on RESULT_OK. Code 1234 carries speech results.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    final GoogleSyncManager googleSyncer;
                    googleSyncer = new GoogleSyncManager(this, false);

                    googleSyncer.syncCalendarsIfOnline();

                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    final GoogleSyncManager googleSyncer;
                    googleSyncer = new GoogleSyncManager(this, false);

                    googleSyncer.syncTasksIfOnline();

                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {

                    final GoogleSyncManager googleSyncer;
                    googleSyncer = new GoogleSyncManager(this, false);

                    googleSyncer.syncAccountsAsync();

                }
                break;

            case 1234:
                if (resultCode == RESULT_OK) {
                    ArrayList<String> results = returnedIntent
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    // The recognizer's list is turned into an array because ItemsDialog takes a
                    // String[].
                    String[] resultStringArray = results
                            .toArray(new String[results.size()]);

                    showSpeechSuggestions(resultStringArray);
                }
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // While the adder is open, Back closes it instead of leaving the activity.
        if (adder.isAdding) {
            adder.clearAndHide(false, true);
            setAdderVisible(false, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The order matters. The database is opened before AppPrefs and ReminderManager receive
        // it. The controller exists before ReminderManager and TaskAdder use it. Prefs exist
        // before readIntentExtras may clear categories and before startMillis is read. Inflater,
        // density and screen width are set before they go to the TaskAdder constructor.
        super.onCreate(savedInstanceState);

        // Kept so that restoreInputState, called later from refreshState, can reopen the adder.
        savedState = savedInstanceState;

        dbHelper = new EgoTimerDatabase(this);

        this.dbHelper.open();

        cloudSyncer = new AppController(this);

        final DeviceUtils deviceUtils = new DeviceUtils(this);
        prefs = new AppPrefs(this, dbHelper, deviceUtils);

        this.isTablet = prefs.isTablet();

        this.entrySaver = new ReminderManager(this, cloudSyncer, prefs, dbHelper);
        this.useNewUi = prefs.isNewUiEnabled();

        final Resources res = getResources();
        density = res.getDisplayMetrics().density;
        this.screenWidth = ViewHelpers.getDisplayWidth(this);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        readIntentExtras();

        this.startMillis = prefs.getStartMillis();

        adder = new TaskAdder(this, cloudSyncer, dbHelper, inflater, prefs, screenWidth,
                density, startMillis);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Exceptions are ignored; unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        try {
            unregisterReceiver(toastReceiver);
            unregisterReceiver(gcalTasksReceiver);
            unregisterReceiver(gcalCalendarReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Permission results are passed to PermissionHelper with no handling in this class.
        PermissionHelper.handlePermissionResult(requestCode, permissions,
                grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // These three registrations match the unregistrations in onPause, so the receivers are
        // active only while the activity is in the foreground.
        registerReceiver(toastReceiver, new IntentFilter("makeReceivedToast"));
        registerReceiver(gcalTasksReceiver,
                new IntentFilter("GoogleSyncTasks"));
        registerReceiver(gcalCalendarReceiver, new IntentFilter(
                "GoogleSyncCalendar"));

        KeyboardUtil.hideKeyboard(this, adder.editText);

        // The static flag is consumed by the first activity that resumes, so only that one resets
        // the adder to task mode.
        if (Settings.adderResetPending) {
            adder.setTaskEnabled();
            Settings.adderResetPending = false;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adding flag is always saved. Text and type are saved only while adding, which is the
        // only case in which restoreAdder reads them.
        if (adder != null) {
            outState.putBoolean("Adder_InputIsAdd",
                    adder.isAdding);

            if (adder.isAdding) {
                EditText editText = adder.getEditText();
                if (editText != null) {
                    outState.putString("Adder_Text",
                            editText.getText().toString().toString());
                }

                outState.putString("Adder_Type", adder.getType()
                        .toString());
            }
        }
    }

    /**
     * The first press opens the adder; a press while it is open hands the current text to
     * adder.submitText.
     */
    public void onAddButtonPressed() {
        if (adder.isAdding) {
            final String text = adder.editText.getText().toString();
            adder.submitText(text);
        } else {
            adder.show(true);
            setAdderVisible(true, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adder and speech button are wired each time the activity starts.
        setupButtons();
    }

    @Override
    public void onStop() {
        // Widgets are refreshed before the superclass stop handling runs.
        cloudSyncer.updateAllWidgets();
        super.onStop();
    }

    /**
     * Must run before any entry is created, because it sets isCalendarSyncEnabled and
     * currentDateTime. When the top bar is shown and the adder is not adding, it resets the adder
     * to task type. It then sets up all six top buttons, copies the theme and background style
     * into Settings and restores saved input. pendingText always ends as "".
     */
    public void refreshState() {

        isCalendarSyncEnabled = prefs.isCalendarProviderEnabled();
        currentDateTime = CommonUtils.currentDateFormatted(
                "yyyy-MM-dd HH:mm:ss", true);

        // The value from getDayOfWeek(false) is stored in pendingCount.
        pendingCount = cloudSyncer.getDayOfWeek(false);

        if (shouldShowTopButtons()) {
            if (!adder.isAdding) {
                adder.setType(TaskAdder.AdderType.Task);
                adder.clearAndHide(false, false);
                adder.resetState(true);
            }
            setupToDoButton();
            setupCalButton();
            setupMainButton();
            setupSearchButton();
            setupAddButton();
            setupMenuButton();

            Settings.themeId = prefs
                    .getTheme();
            Settings.backgroundStyle = prefs
                    .getBackgroundStyle();

            restoreInputState();

        }
        pendingText = "";

    }

    /*
     * RECEIVERS
     */

    BroadcastReceiver toastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A "makeReceivedToast" broadcast shows the thank-you toast only when it carries the
            // "is_Q_ReceivedMakeToast" extra.
            if (intent.hasExtra("is_Q_ReceivedMakeToast")) {
                Toast.makeText(
                        Activity_Template1.this,
                        Activity_Template1.this
                                .getString(R.string.ThankYouFeedbackReceived),
                        Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Set by the calendar picker in the dump dialog and cleared each time the dialog opens.
     * addAppointment uses it when the adder names no calendar.
     */
    String selectedCalendar = null;

    BroadcastReceiver gcalTasksReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A "GoogleSyncTasks" broadcast with a "Stop" extra resumes the GCalendar sync source,
            // but only while AppPrefs.sharedFlag is set.
            if (intent.hasExtra("Stop")) {
                if (AppPrefs.sharedFlag)
                    cloudSyncer
                            .resumeSyncFor(AppPrefs.SyncSource.GCalendar);
            }
        }

    };

    BroadcastReceiver gcalCalendarReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A "GoogleSyncCalendar" broadcast with a "Stop" extra resumes the Cloud sync source,
            // again only while AppPrefs.sharedFlag is set.
            if (intent.hasExtra("Stop")) {
                if (AppPrefs.sharedFlag)
                    cloudSyncer.resumeSyncFor(AppPrefs.SyncSource.Cloud);
            }
        }

    };


}
