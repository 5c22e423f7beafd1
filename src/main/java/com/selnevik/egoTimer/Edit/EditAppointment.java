/*
 * Edits one appointment that lives either as a row in the local appointments table or as an
 * Android calendar provider event. loadAndInit picks the store from a preference, and
 * isCalendarProvider then chooses the storage branch in nearly every write. onResume runs
 * loadAndInit, which reads the row id (or converts another item first), copies the row into plain
 * text and int fields, finds the views and wires their listeners. Pickers and dialogs change those
 * fields and write each change straight back, through saveEvent or updateProviderRepeats for
 * provider events or EgoTimerDatabase update calls for local rows, so there is no single save
 * step. finish saves reminders, queues a Google Calendar update unless the item was deleted, sets
 * an activity result and, for local rows, rebuilds or removes the expanded repeating instances.
 */
package com.selnevik.egoTimer.Edit;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import calendar.provider.access.CalendarProvider;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal.EventCache;
import com.selnevik.egoTimer.Cal.RecurringEventExpander;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.ReminderManager;
import com.selnevik.egoTimer.Helpers.SharingsHelper;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.Models.EventInstance;
import com.selnevik.egoTimer.Models.ModelConstants;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.ReminderAlert;
import com.selnevik.egoTimer.SideActivities.SelectGoogleCalendars_ForEditApp;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.Sync.GoogleEventSync;
import com.selnevik.egoTimer.Sync.GoogleSyncManager;
import com.selnevik.egoTimer.UI.AttachmentsManager;
import com.selnevik.egoTimer.UI.CalendarPicker;
import com.selnevik.egoTimer.UI.ConvertItemHelper;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.NameValue;
import com.selnevik.egoTimer.UI.StickerBar;
import com.selnevik.egoTimer.UI.TextSizeUtil;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.PickerListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.TimeSetListener;
import com.selnevik.egoTimer.UI.dialogs.CalendarDialogListener;
import com.selnevik.egoTimer.UI.dialogs.ColorPickerDialog;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.DatePickerHelper;
import com.selnevik.egoTimer.UI.dialogs.DatePickerDialogs;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.dialogs.MultiChoiceDialog;
import com.selnevik.egoTimer.UI.dialogs.ReminderDialog;
import com.selnevik.egoTimer.UI.dialogs.TimePickerDialog2;
import com.selnevik.egoTimer.myGoals_SelectGoal;
import com.selnevik.egoTimer.serviceRepeatingInstances;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The fields below are the shared editing state: loadLocal or loadProvider fill them and the views
 * mirror them. A handler that changes one of them, for example startYear, must also rebuild the
 * matching strings, refresh the views and write the store, as onStartDateChanged and
 * onEndDateChanged do.
 */
@SuppressLint("InlinedApi")
public class EditAppointment extends FragmentActivity {
    /**
     * Table key passed to reminders, stickers, attachments, conversion and linked-item calls when
     * the row is a calendar provider event.
     */
    public static String calendarProviderType = "calendar_provider";
    /**
     * Table key used for attachments and sharing when the provider event belongs to the app's own
     * account type.
     */
    public static String isotimerEventsType = "isotimer_events";
    /**
     * Set to true by every onResume of any instance; nothing in this class sets it back to false.
     */
    public static boolean resumed;
    // text of the last calendar-provider error, "" when none
    public static String errorMessage = "";
    TextView titleView;
    float density;
    View allDayView;
    View colorButton;
    View timeButtons;
    ViewGroup reminderList;
    String convertRowId;
    ImageView addReminderButton;
    String fromTable;
    ImageView taskCheckbox;
    String origin;
    TextView taskTitleView;
    String description;
    AppController controller;
    CalendarProvider calendarProvider;
    int dialogWidth;
    ReminderManager reminderManager;
    SharingsHelper sharingsHelper;
    List<NameValue> syncedColors;
    AttachmentsManager attachmentsManager;
    StickerBar stickerBar;
    CheckBox reminderCheckbox;
    List<ModelConstants> reminders;
    CheckBox repeatCheckbox;
    TextView repeatText;
    TextView startDateView;
    TextView startTimeView;
    TextView endDateView;
    EgoTimerDatabase db;
    TextView endTimeView;
    Cursor cursor;
    /**
     * Comes in through the intent and is handed back unchanged by setDfResult when origin is
     * "DFassignTime".
     */
    String dfNumbering;
    AppPrefs prefs;
    /**
     * True when the end day-of-month differs from the start day; setCalendarResult returns it to
     * the calendar screen.
     */
    boolean overlappingAppointment;
    TextView endsAtView;
    TextView repeatEndView;
    /**
     * The calendar screen's current date, returned in setCalendarResult; readIntent fills it from
     * the intent or from a fixed placeholder string.
     */
    String currDateString;
    String rowId;
    /**
     * The seven routine fields hold weekday flags as the strings "true" or "false", compared
     * case-insensitively; any day set to true makes the item a weekly repeat for hasWeeklyRepeat
     * and isRepeating.
     */
    String routineMo;
    String priority;
    String routineTu;
    String title;
    String routineWe;
    String status;
    String routineTh;
    String startTime;
    String routineFr;
    String taskType;
    String routineSa;
    String startDate;
    String routineSu;
    /**
     * Reminder offset as text; createReminder parses it with CommonUtils.parseInt for the local
     * trigger time, and loadProvider sets it to "".
     */
    String reminderOffset;
    String repeatEndDate;
    /**
     * Repeat period in days as text: "" means no repeat, "1" daily, "7" weekly, "30" monthly,
     * "365" yearly, and any other number means every that many days, as read by updateRepeatText
     * and getNextOccurrenceStart.
     */
    String repeatXDays;
    String repeatCount;
    /**
     * Multiplier for the repeat period; updateRepeatText shows "7" with "2" as every 2 weeks, and
     * most repeat dialogs reset it to "".
     */
    String repeatInterval;
    String reminderSetting;
    String endTime;
    /**
     * startUtc and endUtc are recomputed from the local dates before each local save or instance
     * expansion; for all-day items they hold the bare date.
     */
    String startUtc;
    String endDate;
    String endUtc;
    String colorValue;
    String duration;
    View calendarRow;
    View calendarButton;
    String exDate;
    TextView calendarAccountView;
    String taskId;
    TextView calendarTitleView;
    String goalId;
    /**
     * When true the monthly repeat falls on the last day of each month; updateProviderRepeats also
     * forces it for a start on the last day of a month.
     */
    boolean repeatEndOfMonth = false;
    String fgColor = Integer.toString(-1);
    /**
     * Read from the provider column sync_data7; isShared treats 1 and 2 as shared and
     * notifySharing logs only for 1.
     */
    int syncFlag = 0;
    /**
     * Request code for the task and subtask editors opened from the task row.
     */
    int taskRequestCode = 10;
    /**
     * Date parts use java.util.Calendar numbering, so months run from 0 to 11; these defaults hold
     * until initDates parses the loaded strings.
     */
    int startYear = 2012;
    int startMonth = 0;
    int startDay = 1;
    int startHour = 0;
    int startMinute = 0;
    int endYear = 2012;
    int endMonth = 0;
    int endDay = 1;
    int endHour = 0;
    int endMinute = 0;
    /**
     * Minutes before the start for the next reminder; showReminderDialog turns it into a dialog
     * position and its OK button writes the chosen value back.
     */
    int reminderMinutes = 0;
    boolean amPmFormat = false;
    boolean deleted = false;
    boolean allDay = false;
    String calendarId = "";
    String accountType = "";
    boolean isCalendarProvider = false;
    String accountName = "";
    /**
     * Numeric provider event id; readIntent parses it from rowId in provider mode and
     * changeProviderCalendar replaces it when the event is recreated.
     */
    long eventRowId = 0L;
    /**
     * Set by edits to repeating items and by calendar or title changes; showSaving rebuilds local
     * repeating instances only when it is true, and onResume clears it after each reload.
     */
    boolean changed = false;
    /**
     * True when accountType is the app's own account type; such events get swatch colors and are
     * written as the sync adapter.
     */
    boolean isIsotimerAccount = false;
    /**
     * Extra BYDAY part for monthly provider repeats, built by buildByDayRule; empty means the
     * repeat keeps the same day number each month.
     */
    String monthlyRule = "";
    /**
     * Whole days between start and end, captured by updateEventLength before a date picker opens
     * and used by updateEndDateFromLength.
     */
    int eventLengthDays = 0;

    /**
     * The header back button goes through goBack, which only calls finish, so it saves exactly as
     * the system back key does.
     */
    private void initBackButton() {
        new ToolbarButtons().setupHeaderShadow(this, new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.goBack();
            }
        }, true);
    }

    /**
     * The header menu button opens the options list built in showOptionsDialog.
     */
    private void initOptionsButton() {
        ViewStyler.setMenuButton(this, new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.showOptionsDialog();
            }
        });
    }

    /**
     * The header share button passes the title and formatted start to the controller through
     * share.
     */
    private void initShareButton() {
        ViewStyler.setShareButton(this, new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.share();
            }
        });
    }

    /**
     * Runs after findViews and the load: initTopBar reads status, initAddReminderButton and
     * initColorButton use views set by findViews, and initColorButton parses colorValue.
     */
    private void initButtons() {
        initTopBar();
        initBackButton();
        initShareButton();
        initOptionsButton();
        initAddReminderButton();
        initStickers();
        initColorButton();
    }

    /**
     * Wires Done and Delete in the header; Done runs onDone, and Delete asks confirmDelete to
     * remove the row for good when status is already "deleted".
     */
    private void initTopBar() {
        ResultListener doneListener = new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.onDone();
            }
        };
        ResultListener deleteListener = new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.confirmDelete(EditAppointment.this.status.equals("deleted"));
            }
        };
        ViewStyler.setDeleteRestoreButtons(this, null, doneListener, status,
                getString(com.selnevik.egoTimerLight.R.string.DeleteAppointment), deleteListener);
        // The delete image also gets its own touch listener with normal and pressed drawables; it
        // calls the same confirmDelete as the listener handed to setDeleteRestoreButtons.
        ImageView deleteButton = (ImageView) findViewById(com.selnevik.egoTimerLight.R.id.btnDelete);
        if (deleteButton != null) {
            deleteButton.setOnTouchListener(new ImageTouchListener(new ResultListener() {
                @Override
                public void onResult(Object object) {
                    EditAppointment.this.confirmDelete(EditAppointment.this.status.equals("deleted"));
                }
            }, null, com.selnevik.egoTimerLight.R.drawable.btndelete_topbar,
                    com.selnevik.egoTimerLight.R.drawable.btndelete_topbar_pressed, TouchFeedbackListener.defaultSlop));
        }
    }

    /**
     * Shows which calendar the item belongs to and lets the user change it. With Google auto-sync
     * it reads the stored Google calendar, falling back to the most used one; in provider mode it
     * reads the provider calendar and tints the button with that calendar's color. It must run
     * after findViews, which sets calendarButton.
     */
    private void initCalendarRow() {
        calendarRow = findViewById(com.selnevik.egoTimerLight.R.id.llCalendar);
        calendarAccountView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtCalendarParent);
        calendarTitleView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtCalendarTitle);
        if (calendarRow == null) {
            return;
        }
        // The row is visible only when Google auto-sync is on or the item is a provider event, and
        // hidden otherwise.
        if (!prefs.isAutoSyncGoogleCalendar() && !isCalendarProvider) {
            calendarRow.setVisibility(View.GONE);
        } else {
            calendarRow.setVisibility(View.VISIBLE);
        }
        Drawable drawable = null;
        Cursor calendarCursor;
        if (prefs.isAutoSyncGoogleCalendar()) {
            // An item without a stored calendar is shown against the calendar the database reports
            // as most used, and calendarId keeps that value for later saves.
            if (calendarId == null || calendarId.length() == 0) {
                calendarId = this.db.getMostUsedCalendar();
            }
            // These placeholder texts remain when the calendar lookup finds no row or no title.
            calendarTitleView.setText("primary");
            calendarAccountView.setText("");
            calendarCursor = this.db.getGoogleCalendar(calendarId);
            if (calendarCursor != null) {
                if (calendarCursor.getCount() > 0) {
                    String calendarTitle = calendarCursor.getString(calendarCursor.getColumnIndex("title"));
                    String account = calendarCursor.getString(calendarCursor.getColumnIndex("assoc_account"));
                    if (calendarTitle != null && calendarTitle.length() > 0) {
                        calendarTitleView.setText(calendarTitle);
                        calendarAccountView.setVisibility(View.VISIBLE);
                        calendarAccountView.setText(account);
                    }
                }
                calendarCursor.close();
            }
        } else if (isCalendarProvider) {
            if (calendarId == null) {
                calendarRow.setVisibility(View.GONE);
            } else {
                calendarCursor = calendarProvider.getCalendar(calendarId);
                if (calendarCursor != null && calendarCursor.getCount() > 0) {
                    String displayName = calendarCursor.getString(calendarCursor.getColumnIndex("calendar_displayName"));
                    String account = calendarCursor.getString(calendarCursor.getColumnIndex("account_name"));
                    String type = calendarCursor.getString(calendarCursor.getColumnIndex("account_type"));
                    String calendarColor = calendarCursor.getString(calendarCursor.getColumnIndex("calendar_color"));
                    String accountLabel;
                    // The account label names the account and its type: the app's own type and
                    // "com.google" get fixed short names, and any other type is shown raw in
                    // brackets.
                    if (type.equals("com.selnevik.egoTimer.account")) {
                        accountLabel = account + " (isoTimer)";
                    } else if (!type.equals("com.google")) {
                        accountLabel = account + " (" + type + ")";
                    } else {
                        accountLabel = account + " (Google)";
                    }
                    calendarTitleView.setText(displayName);
                    calendarAccountView.setVisibility(View.VISIBLE);
                    calendarAccountView.setText(accountLabel);
                    // The calendar color string is parsed and adjusted by CommonUtils.adjustColor,
                    // then used for the button fill and, through getTextColorFor, for text that
                    // stays readable on it.
                    int color = CommonUtils.adjustColor(CommonUtils.parseColor(calendarColor), 65.0F);
                    int textColor = getTextColorFor(color);
                    calendarTitleView.setTextColor(textColor);
                    calendarAccountView.setTextColor(textColor);
                    drawable = createColorDrawable(color);
                    if (DeviceUtils.isSdkAtLeast16()) {
                        calendarButton.setBackground(drawable);
                    } else {
                        calendarButton.setBackgroundDrawable(drawable);
                    }
                }
                if (calendarCursor != null) {
                    calendarCursor.close();
                }
            }
        }
        // Tapping the button marks the item changed and opens the calendar chooser that fits the
        // storage mode.
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditAppointment appointment = EditAppointment.this;
                appointment.changed = true;
                appointment.selectCalendar();
            }
        });
        // Kept so the touch listener can put the calendar's own fill back after a press; it stays
        // null when no provider calendar was drawn.
        final Drawable calendarBackground = drawable;
        calendarButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int backgroundRes;
                // ACTION_DOWN shows a pressed fill; any other action restores the calendar fill
                // or, without one, the plain white shape. Returning false lets the click listener
                // still receive the tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    backgroundRes = com.selnevik.egoTimerLight.R.drawable.bg_shape_orange;
                } else {
                    if (calendarBackground != null) {
                        view.setBackgroundDrawable(calendarBackground);
                        return false;
                    }
                    backgroundRes = com.selnevik.egoTimerLight.R.drawable.bg_shape_white_5corner;
                }
                view.setBackgroundResource(backgroundRes);
                return false;
            }
        });
        View colorRow = findViewById(com.selnevik.egoTimerLight.R.id.llAppointmentColor);
        if (colorRow != null) {
            // Account colors are loaded only for accounts other than the app's own;
            // showColorDialog and onColorPicked use them when more than three exist.
            if (!isIsotimerAccount) {
                syncedColors = loadSyncedColors();
            }
            setAppointmentColor(CommonUtils.parseInt(colorValue));
            colorRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditAppointment.this.onColorRowClicked();
                }
            });
        }
    }

    /**
     * Parses the loaded date and time strings into the int fields and refreshes the four buttons.
     * Dates are read by fixed positions of "yyyy-MM-dd": characters 0-3 are the year, 5-6 the
     * month and 8-9 the day, so a month of "03" becomes startMonth 2. A NumberFormatException is
     * only logged, leaving the earlier int values in place.
     */
    private void initDates() {
        if (CommonUtils.isNotEmpty(this.startDate)) {
            try {
                startYear = Integer.parseInt(this.startDate.substring(0, 4));
                startMonth = Integer.parseInt(this.startDate.substring(5, 7)) - 1;
                startDay = Integer.parseInt(this.startDate.substring(8, 10));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            startYear = 2012;
            startMonth = 0;
            startDay = 1;
        }
        updateStartDateText();
        // Start and end hours default to 9 and 10 before parsing, so all-day items, which skip
        // time parsing, still have a one-hour slot if the user later turns all-day off.
        startHour = 9;
        startMinute = 0;
        if (!allDay) {
            String start = this.startTime;
            if (start != null && start.length() > 0) {
                try {
                    // Times are "HH:mm": characters 0-1 give the hour and 3-4 the minute, so
                    // "14:05" gives 14 and 5.
                    startHour = Integer.parseInt(this.startTime.substring(0, 2));
                    startMinute = Integer.parseInt(this.startTime.substring(3, 5));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else {
            updateAllDayViews();
        }
        updateStartTimeText();
        String end = this.endDate;
        if (end != null && end.length() > 0) {
            try {
                endYear = Integer.parseInt(endDate.substring(0, 4));
                endMonth = Integer.parseInt(endDate.substring(5, 7)) - 1;
                endDay = Integer.parseInt(endDate.substring(8, 10));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            endYear = 2012;
            endMonth = 0;
            endDay = 1;
        }
        updateEndDateText();
        endHour = 10;
        endMinute = 0;
        if (!allDay) {
            String endTimeString = endTime;
            if (endTimeString != null && endTimeString.length() > 0) {
                try {
                    endHour = Integer.parseInt(endTime.substring(0, 2));
                    endMinute = Integer.parseInt(endTime.substring(3, 5));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else {
            updateAllDayViews();
        }
        updateEndTimeText();
        // Only the day-of-month numbers are compared here; the flag goes back to the calendar
        // screen through setCalendarResult.
        if (endDay != startDay) {
            overlappingAppointment = true;
        } else {
            overlappingAppointment = false;
        }
    }

    /**
     * Each divider gets the theme's background from ViewStyler.
     */
    private void styleDividers() {
        ViewStyler.applyViewBackground(findViewById(com.selnevik.egoTimerLight.R.id.divider1));
        ViewStyler.applyViewBackground(findViewById(com.selnevik.egoTimerLight.R.id.divider2));
        ViewStyler.applyViewBackground(findViewById(com.selnevik.egoTimerLight.R.id.GoalParentDivider));
        ViewStyler.applyViewBackground(findViewById(com.selnevik.egoTimerLight.R.id.AttachmentsDivider));
    }

    /**
     * Applies theme text styles, dividers, the header title and header button padding, which is
     * smaller on small phones.
     */
    private void styleViews() {
        styleTexts();
        styleDividers();
        ViewStyler.setHeaderTitle(this, "appointments");
        ViewStyler.setHeaderButtonPadding(this, ViewHelpers.dpToPixels(this, 5), prefs.isSmallPhone());
    }

    /**
     * Unchecking hides the list and deletes every standard reminder of this row; checking reloads
     * reminders, and onReminderChecked then opens the add dialog if the start allows a reminder.
     */
    private void initReminderCheckbox() {
        refreshReminders();
        reminderCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (EditAppointment.this.reminderCheckbox.isChecked()) {
                    EditAppointment.this.refreshReminders();
                    EditAppointment.this.onReminderChecked();
                } else {
                    EditAppointment.this.setReminderVisible(false);
                    // Reminders are reloaded just before deletion so the loop works on the
                    // currently stored set rather than an old list.
                    EditAppointment.this.loadReminders();
                    for (ModelConstants reminder : EditAppointment.this.reminders) {
                        EditAppointment appointment = EditAppointment.this;
                        appointment.reminderManager.deleteReminder(appointment.rowId, reminder);
                    }
                }
            }
        });
    }

    /**
     * Wires the repeat checkbox and the repeat-end button, then sets their starting state from
     * repeatXDays.
     */
    private void initRepeat() {
        repeatCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditAppointment appointment = EditAppointment.this;
                appointment.changed = true;
                // Checking or unchecking first clears every weekday flag; passing true also writes
                // a rule without days to a provider event, so the next choice in showRepeatDialog
                // starts from a clean rule.
                appointment.clearRoutineDays(true);
                if (EditAppointment.this.repeatCheckbox.isChecked()) {
                    EditAppointment.this.showRepeatDialog();
                    EditAppointment.this.setRepeatChecked(true);
                    EditAppointment.this.showEndsAt(true);
                    EditAppointment.this.showRepeatEndDate(true);
                } else {
                    EditAppointment.this.clearRepeat();
                }
            }
        });
        int buttonBackground = Settings.getButtonBackground();
        ViewStyler.styleButtonText(repeatEndView);
        repeatEndView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment appointment = EditAppointment.this;
                appointment.changed = true;
                appointment.showRepeatEndDatePicker();
            }
        }, buttonBackground, com.selnevik.egoTimerLight.R.drawable.bg_shape_selector_yellow));
        updateRepeatText();
        boolean repeats;
        // A null repeatXDays becomes "" here because later code calls repeatXDays.length()
        // directly, for example confirmDelete and isRepeating.
        if (repeatXDays != null && repeatXDays.length() > 0) {
            repeats = true;
        } else {
            repeatXDays = "";
            repeats = false;
        }
        setRepeatChecked(repeats);
        showEndsAt(repeats);
        showRepeatEndDate(repeats);
    }

    /**
     * Sends the caller's dfNumbering back with result code 10, only when the editor was opened
     * with origin "DFassignTime".
     */
    private void setDfResult() {
        if (origin != null && origin.equals("DFassignTime")) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("dfNumbering", dfNumbering);
            intent.putExtras(bundle);
            setResult(10, intent);
        }
    }

    /**
     * Result for the calendar screen carrying the current date string and the overlapping flag;
     * finish sets it only for provider items opened from origin "Calendar".
     */
    private void setCalendarResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("currDateString", currDateString);
        bundle.putBoolean("overlappingAppointment", overlappingAppointment);
        bundle.putString("origin", "Edit_App");
        intent.putExtras(bundle);
        setResult(10, intent);
    }

    /**
     * Task events (types "task_event" and "task_event_completed") show the scheduled-task header
     * with its checkbox in place of the title field; other items show the title and the
     * appointment heading.
     */
    private void initHeader() {
        View taskHeader = findViewById(com.selnevik.egoTimerLight.R.id.llScheduledTaskHeader);
        View titleHolder = findViewById(com.selnevik.egoTimerLight.R.id.llTitleHolder);
        TextView headerText = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.TextViewEditTask);
        if (headerText != null) {
            if (taskType != null && (taskType.equals("task_event") || taskType.equals("task_event_completed"))) {
                taskHeader.setVisibility(View.VISIBLE);
                titleHolder.setVisibility(View.GONE);
                taskCheckbox = (ImageView) findViewById(com.selnevik.egoTimerLight.R.id.imgTaskCheckbox);
                taskTitleView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtTaskTitle);
                headerText.setText(getString(com.selnevik.egoTimerLight.R.string.ScheduledTask));
            } else {
                headerText.setText(getString(com.selnevik.egoTimerLight.R.string.Appointment));
                titleHolder.setVisibility(View.VISIBLE);
                taskHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Snoozes are looked up only for provider events here. The snooze bar appears when the latest
     * snooze start lies in the future, so a snooze that has already fired is treated as gone.
     */
    private void initSnooze() {
        if (!isCalendarProvider) {
            return;
        }
        long snoozeTime = db.getLatestSnoozeStart(eventRowId);
        if (snoozeTime > System.currentTimeMillis()) {
            showSnooze(snoozeTime);
        } else {
            hideSnooze();
        }
    }

    /**
     * The sticker bar is rebuilt for the current row id and table before its sticker is loaded.
     */
    private void initStickers() {
        createStickerBar();
        stickerBar.loadSticker();
    }

    /**
     * For task events, shows the linked task or subtask title and a checkbox that completes or
     * reopens it. Subtask ids are recognized and stripped by EditSubTask, and the stripped id is
     * used for every subtask lookup.
     */
    private void initTaskRow() {
        if (taskType != null && (taskType.equals("task_event") || taskType.equals("task_event_completed"))) {
            taskCheckbox = (ImageView) findViewById(com.selnevik.egoTimerLight.R.id.imgTaskCheckbox);
            taskTitleView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtTaskTitle);
            boolean isSubTask = false;
            String subTaskId;
            String taskTitle;
            String taskStatus;
            if (EditSubTask.isSubTaskId(taskId)) {
                isSubTask = true;
                subTaskId = EditSubTask.stripSubPrefix(taskId);
                taskTitle = this.db.getSubtaskTitle(subTaskId);
                taskStatus = this.db.getSubtaskStatus(subTaskId);
            } else {
                taskTitle = this.db.getTaskTitle(taskId);
                taskStatus = this.db.getTaskStatus(taskId);
                subTaskId = "";
            }
            final int checkedIcon = Settings.getCheckboxCheckedIcon();
            final int uncheckedIcon = Settings.getCheckboxUncheckedIcon();
            final int pressedIcon = Settings.getCheckboxPressedIcon();
            // The box shows as checked when the task itself is completed or the appointment is
            // marked "task_event_completed".
            if (taskStatus.equals("completed") || taskType.equals("task_event_completed")) {
                taskCheckbox.setImageResource(checkedIcon);
            } else {
                taskCheckbox.setImageResource(uncheckedIcon);
            }
            taskTitleView.setText(taskTitle);
            taskTitleView.setTextColor(Settings.getTaskTitleColor());
            int titleBackground = Settings.getTaskTitleBackground();
            taskTitleView.setBackgroundResource(titleBackground);
            final boolean isSubTaskItem = isSubTask;
            final String subTaskRowId = subTaskId;
            // Tapping the title opens the subtask editor or the task editor; both return with
            // taskRequestCode.
            taskTitleView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object object) {
                    if (isSubTaskItem) {
                        EditAppointment.this.openSubTask(subTaskRowId);
                    } else {
                        EditAppointment appointment = EditAppointment.this;
                        appointment.openTask(appointment.taskId);
                    }
                }
            }, titleBackground, com.selnevik.egoTimerLight.R.drawable.bg_shape_selector_yellow));
            taskCheckbox.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    EditAppointment appointment = EditAppointment.this;
                    // Status is read fresh from the database on every touch, so changes made in
                    // the task editor show without reloading the row.
                    String currentStatus = isSubTaskItem ? appointment.db.getSubtaskStatus(subTaskRowId)
                            : appointment.db.getTaskStatus(appointment.taskId);
                    // DOWN shows the pressed icon; other actions redraw the current state, and
                    // only UP changes it, so a cancelled press leaves the task as it was.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        EditAppointment.this.taskCheckbox.setImageResource(pressedIcon);
                    } else {
                        if (currentStatus.equals("completed")) {
                            EditAppointment.this.taskCheckbox.setImageResource(checkedIcon);
                        } else {
                            EditAppointment.this.taskCheckbox.setImageResource(uncheckedIcon);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // An open task is completed through completeTask(1). A completed one
                            // is reopened by setting its status to "newTask"; local rows also get
                            // their tasktype reset to "task_event" so the header and later touches
                            // agree.
                            if (!currentStatus.equals("completed")
                                    && !EditAppointment.this.taskType.equals("task_event_completed")) {
                                EditAppointment.this.completeTask(1);
                            } else {
                                EditAppointment.this.taskCheckbox.setImageResource(uncheckedIcon);
                                EditAppointment reopened = EditAppointment.this;
                                if (isSubTaskItem) {
                                    reopened.db.setSubtaskStatus(subTaskRowId, "newTask");
                                } else {
                                    reopened.db.setTaskStatus(reopened.taskId, "newTask");
                                }
                                if (!reopened.isCalendarProvider) {
                                    reopened.db.updateAppointmentTaskType(reopened.rowId, "task_event");
                                }
                                EditAppointment.this.taskType = "task_event";
                            }
                        }
                    }
                    // Returning true consumes every event, so the image view gets no default click
                    // handling.
                    return true;
                }
            });
        }
    }

    /**
     * Applies primary, secondary, button and checkbox styles to the fixed set of labels in the
     * layout.
     */
    private void styleTexts() {
        ViewStyler.stylePrimaryText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.edittextTask));
        ViewStyler.styleSecondaryText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtSeekBarRepeat));
        ViewStyler.styleSecondaryText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtEndsAt));
        ViewStyler.styleSecondaryText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtRepeatEndDate));
        ViewStyler.styleSecondaryText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtGoalParentHeader));
        ViewStyler.styleSecondaryText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtFrom));
        ViewStyler.styleSecondaryText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtTo));
        ViewStyler.styleButtonText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.btnStartDate));
        ViewStyler.styleButtonText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.btnEndDate));
        ViewStyler.styleButtonText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.btnStartTime));
        ViewStyler.styleButtonText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.btnEndTime));
        ViewStyler.styleButtonText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.btnAllDay));
        ViewStyler.styleButtonText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtRepeatEndDate));
        ViewStyler.styleCheckBox((CheckBox) findViewById(com.selnevik.egoTimerLight.R.id.chkRepeat));
        ViewStyler.styleCheckBox((CheckBox) findViewById(com.selnevik.egoTimerLight.R.id.chkReminder));
        ViewStyler.stylePrimaryText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.TextViewEditTask));
        ViewStyler.styleSecondaryText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtAddAttachment));
    }

    /**
     * Fills the title field from the loaded title and makes it open the full-screen title editor.
     */
    private void initTitle() {
        titleView.setText(title);
        initTitleClick();
    }

    // Keeps the event length when the start date moves.
    private void updateEndDateFromLength() {
        // Uses eventLengthDays, captured by updateEventLength before the start picker opened. With
        // a length of 2 days, the end date becomes the new start plus 2 days; the end ints are
        // then re-read from the new endDate so later checks such as isValidRange see the shifted
        // end.
        String format = CommonUtils.getDateFormat(startDate);
        String newEndDate = CommonUtils.addDays(eventLengthDays, startDate, format);
        endDate = CommonUtils.replaceDatePart(endDate, newEndDate);
        Calendar endCalendar = CommonUtils.parseCalendar(endDate, CommonUtils.getDateFormat(endDate), false);
        endYear = endCalendar.get(Calendar.YEAR);
        endMonth = endCalendar.get(Calendar.MONTH);
        endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
        updateEndDateText();
    }

    /**
     * Builds the color picker: an account color list when the account is not the app's own and
     * more than three colors were loaded, otherwise the standard swatch dialog. Picking goes to
     * onColorPicked and the default-color button to resetColorToCalendar.
     */
    private void showColorDialog() {
        final ColorPickerDialog dialog = new ColorPickerDialog(this, isCalendarProvider);
        ResultListener pickListener = new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.onColorPicked(dialog);
            }
        };
        dialog.setDefaultColorListener(new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.resetColorToCalendar();
            }
        });
        if (!isIsotimerAccount && syncedColors.size() > 3) {
            if (syncedColors != null) {
                CommonUtils.log("GET DIALOG syncedColorList");
                dialog.createDialogForColors(syncedColors, pickListener);
            }
        } else {
            CommonUtils.log("GET DIALOG syncedColorList IS NULL");
            dialog.createDialog(pickListener);
        }
        dialog.show();
    }

    /**
     * Offers two choices for a repeating item. Position 0 removes only this occurrence by moving
     * the series start forward; position 1 deletes the whole item through deleteAppointment.
     */
    private void showDeleteRepeatDialog() {
        String[] options = {getString(com.selnevik.egoTimerLight.R.string.DeleteOccurrence),
                getString(com.selnevik.egoTimerLight.R.string.DeleteAllEventsInThisSeries)};
        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.createDialog(getString(com.selnevik.egoTimerLight.R.string.Delete), options, new ResultListener() {
            @Override
            public void onResult(Object object) {
                if (((Integer) object).intValue() == 0) {
                    EditAppointment appointment = EditAppointment.this;
                    if (appointment.isCalendarProvider) {
                        appointment.deleteOccurrenceProvider();
                    } else {
                        appointment.deleteOccurrenceLocal();
                    }
                } else {
                    EditAppointment.this.deleteAppointment();
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * The chosen date goes to onRepeatEndDateSet, which turns it into the end of that day.
     */
    private void showRepeatEndDatePicker() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                EditAppointment.this.onRepeatEndDateSet(year, month, day);
            }
        };
        new DatePickerHelper(this).show(listener);
    }

    /**
     * Lets the user pick a provider calendar. On selection the event is recreated in that calendar
     * by changeProviderCalendar, which changes rowId and eventRowId, then the row is redrawn and
     * moveToCalendar gets the previous calendar id.
     */
    private void showCalendarDialog() {
        CalendarDialogListener listener = new CalendarDialogListener() {
            @Override
            public void onCancel() {}

            @Override
            public void onSelected(String selectedCalendarId) {
                EditAppointment appointment = EditAppointment.this;
                // The previous id is kept before calendarId is overwritten, because moveToCalendar
                // needs it to remove the Google copy from the old calendar.
                String previousCalendarId = appointment.calendarId;
                appointment.calendarId = selectedCalendarId;
                if (appointment.isCalendarProvider) {
                    appointment.changeProviderCalendar(appointment.calendarId);
                }
                EditAppointment.this.initCalendarRow();
                EditAppointment current = EditAppointment.this;
                current.moveToCalendar(current.rowId, previousCalendarId);
            }
        };
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        new CalendarPicker(this, prefs, CalendarPicker.CalendarSource.Android_Calendar_Provider, listener, inflater, density)
                .showSelectCalendarDialog(false);
    }

    /**
     * Applies the weekday choices from showWeeklyDialog. With no day checked the repeat is
     * switched off and repeatXDays cleared; otherwise repeatXDays becomes "7" and the text lists
     * the days. Provider items get a new rule, and local rows get the routine columns and
     * repeatXdays written.
     */
    private void updateWeeklyRepeat() {
        if (routineSu.equalsIgnoreCase("false") && routineMo.equalsIgnoreCase("false")
                && routineTu.equalsIgnoreCase("false") && routineWe.equalsIgnoreCase("false")
                && routineTh.equalsIgnoreCase("false") && routineFr.equalsIgnoreCase("false")
                && routineSa.equalsIgnoreCase("false")) {
            repeatCheckbox.setChecked(false);
            repeatText.setVisibility(View.GONE);
            repeatXDays = "";
            if (isCalendarProvider) {
                updateProviderRepeats();
            } else {
                db.updateRepeatXdays(rowId, repeatXDays);
            }
            clearRoutineDays(false);
        } else {
            repeatText.setVisibility(View.VISIBLE);
            repeatXDays = "7";
            if (isCalendarProvider) {
                updateProviderRepeats();
            } else {
                db.updateRoutineDays(rowId, routineMo, routineTu, routineWe, routineTh, routineFr, routineSa, routineSu);
                db.updateRepeatXdays(rowId, repeatXDays);
            }
            repeatText.setText(getWeeklyText());
        }
    }

    /**
     * Builds the options menu; "Invite user" comes first only when canInviteUsers allows it. The
     * chosen label, not its position, is passed on, since the list length varies.
     */
    private void showOptionsDialog() {
        final String[] options;
        if (canInviteUsers()) {
            options = new String[]{getString(com.selnevik.egoTimerLight.R.string.InviteUser),
                    getString(com.selnevik.egoTimerLight.R.string.CreateDuplicate),
                    getString(com.selnevik.egoTimerLight.R.string.ConvertTo),
                    getString(com.selnevik.egoTimerLight.R.string.AddSticker)};
        } else {
            options = new String[]{getString(com.selnevik.egoTimerLight.R.string.CreateDuplicate),
                    getString(com.selnevik.egoTimerLight.R.string.ConvertTo),
                    getString(com.selnevik.egoTimerLight.R.string.AddSticker)};
        }
        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.createDialog("", options, new ResultListener() {
            @Override
            public void onResult(Object object) {
                Integer position = (Integer) object;
                EditAppointment.this.onOptionSelected(options[position.intValue()].toString());
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Stores the new end and re-evaluates the multi-day state. A multi-day item loses its repeat
     * end settings through clearRepeatEnd; an end in the past only shows a warning and is kept.
     */
    private void onEndDateChanged() {
        // buildEndStrings also calls saveEvent, so the new end is stored before the checks below.
        buildEndStrings();
        updateEndDateText();
        if (endDay != startDay) {
            overlappingAppointment = true;
            clearRepeatEnd();
        } else {
            overlappingAppointment = false;
        }
        if (repeatCheckbox.isChecked()) {
            setRepeatChecked(true);
        } else {
            setRepeatChecked(false);
        }
        if (endDay != startDay) {
            overlappingAppointment = true;
        }
        if (!CommonUtils.isDateInFuture(endYear, endMonth, endDay, false)) {
            Toast toast = Toast.makeText(this, getString(com.selnevik.egoTimerLight.R.string.DateIsNotInFuture), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Captures the current length first, then opens the date dialog on the current end; the picked
     * values go into the end ints before onEndDatePicked checks them.
     */
    private void showEndDatePicker() {
        updateEventLength();
        PickerListener listener = new PickerListener() {
            @Override
            public void onPickerCancel() {}

            @Override
            public void onPicked(int year, int month, int day, boolean flag) {
                EditAppointment appointment = EditAppointment.this;
                appointment.endYear = year;
                appointment.endMonth = month;
                appointment.endDay = day;
                appointment.onEndDatePicked();
            }
        };
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        new DatePickerDialogs(this, prefs, controller, listener, inflater, dialogWidth,
                getResources().getDisplayMetrics().density).setDate(endYear, endMonth, endDay, false, false);
    }

    // Maps minutes before the event to the reminder dialog position.
    public static int minutesToReminderPosition(int minutes) {
        // The reminder dialog has positions 0 to 23, where most labels cover two neighbouring
        // positions; known minute values map to one of each pair, for example 30 maps to 7, which
        // getReminderText labels as 30 minutes. A value not listed, such as 15, falls to 5, which
        // is also the 15-minute label.
        int position = 5;
        switch (minutes) {
            case 0:
                position = 0;
                break;
            case 5:
                position = 1;
                break;
            case 10:
                position = 3;
                break;
            case 30:
                position = 7;
                break;
            case 60:
                position = 9;
                break;
            case 120:
                position = 11;
                break;
            case 180:
                position = 13;
                break;
            case 300:
                position = 15;
                break;
            case 600:
                position = 17;
                break;
            case 1440:
                position = 19;
                break;
            case 2880:
                position = 20;
                break;
            case 10080:
                position = 22;
                break;
            default:
                break;
        }
        return position;
    }

    // Label for a reminder dialog position.
    public static String getReminderText(Context context, int position) {
        // Turns a dialog position into its label; positions come in pairs with the same text, for
        // example 6 and 7 both give 30 minutes before. Anything outside 0 to 23 gives "".
        switch (position) {
            case 0:
                return context.getString(com.selnevik.egoTimerLight.R.string.OnTime);
            case 1:
                return "5 " + context.getString(com.selnevik.egoTimerLight.R.string.minutesBefore);
            case 2:
            case 3:
                return "10 " + context.getString(com.selnevik.egoTimerLight.R.string.minutesBefore);
            case 4:
            case 5:
                return "15 " + context.getString(com.selnevik.egoTimerLight.R.string.minutesBefore);
            case 6:
            case 7:
                return "30 " + context.getString(com.selnevik.egoTimerLight.R.string.minutesBefore);
            case 8:
            case 9:
                return context.getString(com.selnevik.egoTimerLight.R.string.OnehourBefore);
            case 10:
            case 11:
                return "2 " + context.getString(com.selnevik.egoTimerLight.R.string.hoursBefore);
            case 12:
            case 13:
                return "3 " + context.getString(com.selnevik.egoTimerLight.R.string.hoursBefore);
            case 14:
            case 15:
                return "5 " + context.getString(com.selnevik.egoTimerLight.R.string.hoursBefore);
            case 16:
            case 17:
                return "10 " + context.getString(com.selnevik.egoTimerLight.R.string.hoursBefore);
            case 18:
            case 19:
                return context.getString(com.selnevik.egoTimerLight.R.string.OnedayBefore);
            case 20:
            case 21:
                return "2 " + context.getString(com.selnevik.egoTimerLight.R.string.daysBefore);
            case 22:
            case 23:
                return context.getString(com.selnevik.egoTimerLight.R.string.OneweekBefore);
            default:
                return "";
        }
    }

    // Builds the BYDAY part of a monthly RRULE, counted from the start or the end of the month.
    private String buildByDayRule(boolean fromStart, int dayOfWeek, int weekNumber) {
        // Builds the week-start and BYDAY parts of a monthly provider rule. With weeks starting
        // Monday, fromStart false, Friday and weekNumber 1, the result is "WKST=MO;BYDAY=-1FR;",
        // the last Friday of the month; fromStart true with 2 gives "WKST=MO;BYDAY=2FR;". A
        // dayOfWeek outside Calendar's seven constants returns the rule without a day code.
        String weekStart;
        if (prefs.isStartWeekMonday()) {
            weekStart = "WKST=MO;";
        } else {
            weekStart = "WKST=SU;";
        }
        String rule = weekStart + "BYDAY=" + Integer.toString(weekNumber);
        if (!fromStart) {
            rule = weekStart + "BYDAY=-" + Integer.toString(weekNumber);
        }
        if (dayOfWeek == Calendar.MONDAY) {
            return rule + "MO;";
        } else if (dayOfWeek == Calendar.TUESDAY) {
            return rule + "TU;";
        } else if (dayOfWeek == Calendar.WEDNESDAY) {
            return rule + "WE;";
        } else if (dayOfWeek == Calendar.THURSDAY) {
            return rule + "TH;";
        } else if (dayOfWeek == Calendar.FRIDAY) {
            return rule + "FR;";
        } else if (dayOfWeek == Calendar.SATURDAY) {
            return rule + "SA;";
        } else if (dayOfWeek != Calendar.SUNDAY) {
            return rule;
        }
        return rule + "SU;";
    }

    /**
     * Finds the next date after the given one whose weekday is flagged, checking at most seven
     * following days. With Monday and Thursday flagged, a Monday start gives that Thursday; with
     * only Monday flagged the loop reaches the next Monday on its seventh step. If no day is
     * flagged, the passed calendar itself is moved one week forward and returned.
     */
    private Calendar nextRepeatDay(Calendar calendar) {
        Calendar next = CommonUtils.copyCalendar(calendar);
        for (int i = 0; i < 7; i++) {
            next.add(Calendar.DAY_OF_YEAR, 1);
            if (isRoutineDay(next.get(Calendar.DAY_OF_WEEK))) {
                return next;
            }
        }
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        return calendar;
    }

    /**
     * Stores the chosen repeat end as the last moment of that day, date-only for all-day items,
     * and writes it to the provider rule or the local repeats_enddate column.
     */
    private void onRepeatEndDateSet(int year, int month, int day) {
        String format = allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        Calendar calendar = CommonUtils.createCalendar(year, month, day, 0, 0, 0, 0);
        CommonUtils.setToEndOfDay(calendar);
        repeatEndDate = CommonUtils.formatCalendar(calendar, format);
        CommonUtils.log("REPEATS_ENDDATE " + repeatEndDate);
        showRepeatEndDate(true);
        if (isCalendarProvider) {
            updateProviderRepeats();
        } else {
            db.updateRepeatsEndDate(rowId, repeatEndDate);
        }
    }

    /**
     * The snooze reminder id is looked up before the database row is deleted, because the alarm
     * cancel needs it and the lookup reads that row.
     */
    private void cancelSnooze(long snoozeTime) {
        ReminderAlert.cancelSnooze(this, snoozeTime, db.getSnoozeReminderId(eventRowId, snoozeTime));
        db.deleteSnoozeReminder(eventRowId, snoozeTime);
    }

    /**
     * Logs a sharing change only for events in the app's own account with syncFlag 1.
     */
    private void notifySharing(SharingsNotifier.LogAction changeType) {
        if (accountType.equals("com.selnevik.egoTimer.account") && syncFlag == 1) {
            SharingsHelper.updateLog(this, prefs, changeType, rowId, "isotimer_events");
        }
    }

    /**
     * Provider items store either the picked account color key, when the account color list is in
     * use, or the raw swatch color; app-account events are written as the sync adapter with
     * accountName. Local rows store the selected index and draw the matching background from
     * CommonUtils.getColorBackgrounds.
     */
    private void onColorPicked(ColorPickerDialog dialog) {
        if (isCalendarProvider) {
            int color;
            if (!isIsotimerAccount && syncedColors.size() > 3) {
                NameValue selected = dialog.getSelectedColor();
                color = selected.getColor();
                CalendarProvider provider = calendarProvider;
                provider.updateEvent(eventRowId, provider.colorKeyValues(selected.key));
            } else {
                color = dialog.getSelectedSwatchColor();
                colorValue = Integer.toString(color);
                if (isIsotimerAccount) {
                    CalendarProvider provider = calendarProvider;
                    provider.updateEventAsSyncAdapter(eventRowId, provider.colorValues(colorValue), accountName);
                } else {
                    CalendarProvider provider = calendarProvider;
                    provider.updateEvent(eventRowId, provider.colorValues(colorValue));
                }
            }
            setAppointmentColor(color);
        } else {
            int colorIndex = dialog.getSelectedIndex();
            db.updateAppointmentColor(rowId, Integer.toString(colorIndex));
            db.updateAppointmentColor(rowId, Integer.toString(colorIndex));
            int[] backgrounds = CommonUtils.getColorBackgrounds();
            colorButton.setBackgroundResource(backgrounds[colorIndex]);
        }
    }

    // Removes the event from the previous Google calendar and uploads it to the new one.
    private void moveToCalendar(String id, String previousCalendarId) {
        // Runs only when Google auto-sync is on; the upload to the new calendar starts only when
        // the delete from the previous calendar could be queued.
        if (prefs.isAutoSyncGoogleCalendar() && id != null) {
            String googleEventId = db.getGoogleId(id);
            GoogleSyncManager sync = new GoogleSyncManager(this, false);
            if (sync.queueEventDelete(id, googleEventId, previousCalendarId)) {
                sync.startCalendarSync(id, googleEventId);
            }
        }
    }

    /**
     * Opens the title editor with the cursor at the given position; its result comes back to
     * onActivityResult as request 100.
     */
    private void openTitleEditor(String noteTitle, String noteRowId, int cursorPosition) {
        Intent intent = new Intent(this, Note_Entry.class);
        intent.putExtra("note_title", noteTitle);
        intent.putExtra("note_rowId", noteRowId);
        intent.putExtra("note_cursor_position", Integer.toString(cursorPosition));
        startActivityForResult(intent, 100);
    }

    /**
     * Reverses getRoutineDays: with mondayFirst, index 0 is Monday and 6 is Sunday; otherwise
     * index 0 is Sunday and 1 to 6 are Monday to Saturday. The list must hold at least seven
     * entries.
     */
    private void setRoutineDays(List<Boolean> days, boolean mondayFirst) {
        int i = 0;
        if (mondayFirst) {
            for (; i < 7; i++) {
                boolean checked = days.get(i).booleanValue();
                if (i == 0) {
                    routineMo = booleanToString(checked);
                } else if (i == 1) {
                    routineTu = booleanToString(checked);
                } else if (i == 2) {
                    routineWe = booleanToString(checked);
                } else if (i == 3) {
                    routineTh = booleanToString(checked);
                } else if (i == 4) {
                    routineFr = booleanToString(checked);
                } else if (i == 5) {
                    routineSa = booleanToString(checked);
                } else if (i == 6) {
                    routineSu = booleanToString(checked);
                }
            }
        } else {
            for (; i < 7; i++) {
                boolean checked = days.get(i).booleanValue();
                if (i == 1) {
                    routineMo = booleanToString(checked);
                } else if (i == 2) {
                    routineTu = booleanToString(checked);
                } else if (i == 3) {
                    routineWe = booleanToString(checked);
                } else if (i == 4) {
                    routineTh = booleanToString(checked);
                } else if (i == 5) {
                    routineFr = booleanToString(checked);
                } else if (i == 6) {
                    routineSa = booleanToString(checked);
                } else if (i == 0) {
                    routineSu = booleanToString(checked);
                }
            }
        }
    }

    /**
     * A date is in the last week of its month when adding one week lands in another month; day 25
     * of a 31-day month moves into the next month, so it counts as the last such weekday.
     */
    private boolean isLastWeekOfMonth(Calendar calendar, int dayOfWeek) {
        Calendar copy = CommonUtils.copyCalendar(calendar);
        int month = copy.get(Calendar.MONTH);
        copy.add(Calendar.WEEK_OF_MONTH, 1);
        return copy.get(Calendar.MONTH) != month;
    }

    /**
     * The order matters: the start strings are rebuilt, the end is shifted to keep the captured
     * length, then saveEvent writes both together. Afterwards the task date follows the new start
     * and any pending snooze is cancelled, since its time belonged to the old start.
     */
    private void onStartDateChanged() {
        buildStartStrings();
        updateEndDateFromLength();
        updateStartDateText();
        saveEvent();
        checkStartInFuture();
        if (endDay != startDay) {
            overlappingAppointment = true;
        }
        updateTaskDate();
        cancelSnoozeIfPending();
    }

    /**
     * All-day items are checked against the end of their start day. A past start without a repeat
     * only shows a warning; otherwise the dialog opens preset to 10 minutes.
     */
    private void onReminderChecked() {
        if (CommonUtils.parseToMillis(CommonUtils.localToUtc(allDay ? startDate + " 23:59:59" : startDate,
                "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss") <= Calendar.getInstance().getTimeInMillis()
                && !CommonUtils.isNotEmpty(repeatXDays)) {
            Toast.makeText(this, getString(com.selnevik.egoTimerLight.R.string.DateIsNotInFuture), Toast.LENGTH_SHORT).show();
        } else {
            reminderMinutes = 10;
            showReminderDialog();
        }
    }

    // Maps a reminder dialog position to minutes before the event.
    public static int reminderPositionToMinutes(int position) {
        // Inverse of minutesToReminderPosition: each pair of positions gives one minute value, 22
        // and 23 keep the starting 10080 (one week), and position 1 or any unknown position gives
        // 5. A round trip keeps known values, for example 30 to position 7 and back to 30.
        int minutes = 10080;
        switch (position) {
            case 0:
                minutes = 0;
                break;
            case 2:
            case 3:
                minutes = 10;
                break;
            case 4:
            case 5:
                minutes = 15;
                break;
            case 6:
            case 7:
                minutes = 30;
                break;
            case 8:
            case 9:
                minutes = 60;
                break;
            case 10:
            case 11:
                minutes = 120;
                break;
            case 12:
            case 13:
                minutes = 180;
                break;
            case 14:
            case 15:
                minutes = 300;
                break;
            case 16:
            case 17:
                minutes = 600;
                break;
            case 18:
            case 19:
                minutes = 1440;
                break;
            case 20:
            case 21:
                minutes = 2880;
                break;
            case 22:
            case 23:
                break;
            default:
                minutes = 5;
                break;
        }
        return minutes;
    }

    /**
     * Shows the snooze bar; its cancel button cancels that snooze's alarm and record and hides the
     * bar.
     */
    private void showSnooze(final long snoozeTime) {
        findViewById(com.selnevik.egoTimerLight.R.id.llSnoozedLayout).setVisibility(View.VISIBLE);
        View cancelButton = findViewById(com.selnevik.egoTimerLight.R.id.btnCancelSnooze);
        ViewStyler.styleSecondaryText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtSnooze));
        ViewStyler.styleButtonText((TextView) findViewById(com.selnevik.egoTimerLight.R.id.btnCancelSnooze));
        int buttonBackground = Settings.getButtonBackground();
        cancelButton.setBackgroundResource(buttonBackground);
        cancelButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.cancelSnooze(snoozeTime);
                EditAppointment.this.hideSnooze();
            }
        }, buttonBackground, com.selnevik.egoTimerLight.R.drawable.bg_shape_selector_yellow));
    }

    /**
     * True when the next day is in another month, for example day 30 of a 30-day month.
     */
    private boolean isLastDayOfMonth(Calendar calendar) {
        Calendar copy = CommonUtils.copyCalendar(calendar);
        int month = copy.get(Calendar.MONTH);
        copy.add(Calendar.DAY_OF_MONTH, 1);
        return copy.get(Calendar.MONTH) != month;
    }

    /**
     * Leaving the editor is only finish, which does the saving.
     */
    private void goBack() {
        finish();
    }

    /**
     * Captures the current start-to-end length before the dialog opens, so onStartDateChanged can
     * move the end by the same number of days.
     */
    private void showStartDatePicker() {
        updateEventLength();
        PickerListener listener = new PickerListener() {
            @Override
            public void onPickerCancel() {}

            @Override
            public void onPicked(int year, int month, int day, boolean flag) {
                EditAppointment appointment = EditAppointment.this;
                appointment.startYear = year;
                appointment.startMonth = month;
                appointment.startDay = day;
                appointment.onStartDatePicked();
            }
        };
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        new DatePickerDialogs(this, prefs, controller, listener, inflater, dialogWidth,
                getResources().getDisplayMetrics().density).setDate(startYear, startMonth, startDay, false, false);
    }

    /**
     * A rounded fill of the given color with a 2 dp radius and a 1 dp light translucent border,
     * used for the calendar button and the color row.
     */
    private GradientDrawable createColorDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(ViewHelpers.dpToPixels(this, 2));
        int strokeColor = Color.argb(85, 230, 230, 230);
        drawable.setStroke(ViewHelpers.dpToPixels(this, 1), strokeColor);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Runs on a background thread so the database read and alarm cancel stay off the picker
     * callbacks; only a snooze whose start is still ahead is cancelled.
     */
    private void cancelSnoozeIfPending() {
        CommonUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                EditAppointment appointment = EditAppointment.this;
                long snoozeTime = appointment.db.getLatestSnoozeStart(appointment.eventRowId);
                if (snoozeTime > System.currentTimeMillis()) {
                    EditAppointment.this.cancelSnooze(snoozeTime);
                }
            }
        });
    }

    /**
     * Only warns; the past start date is kept.
     */
    private void checkStartInFuture() {
        if (!CommonUtils.isDateInFuture(startYear, startMonth, startDay, false)) {
            Toast toast = Toast.makeText(this, getString(com.selnevik.egoTimerLight.R.string.DateIsNotInFuture), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Dark colors get white text, and light colors get the theme's dark text.
     */
    private int getTextColorFor(int color) {
        return !CommonUtils.isDark(color) ? Settings.getDarkTextColor() : Color.WHITE;
    }

    /**
     * Collects the ids of the event's exception rows so updateProviderEvent can delete them after
     * rewriting the series. The cursor is walked from its current position until after the last
     * row and then closed.
     */
    private List<EventInstance> getInstances(String eventId) {
        ArrayList<EventInstance> list = new ArrayList<>();
        Cursor instances = calendarProvider.getExceptionEvents(eventId);
        while (!instances.isAfterLast()) {
            EventInstance instance = new EventInstance();
            instance.eventId = instances.getString(instances.getColumnIndex("_id"));
            list.add(instance);
            instances.moveToNext();
        }
        instances.close();
        return list;
    }

    /**
     * Offers conversion to another item type; after a conversion, the alarms of the reminders
     * loaded for this row are cancelled.
     */
    private void showConvertDialog() {
        String table = isCalendarProvider ? calendarProviderType : "appointments";
        ConvertItemHelper convertHelper = new ConvertItemHelper(this, table, rowId);
        convertHelper.setOnConvert(new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment appointment = EditAppointment.this;
                appointment.reminderManager.cancelAlarms(appointment.reminders);
            }
        });
        convertHelper.showConvertDialog();
    }

    /**
     * Duplication is done by the calendar screen, which receives the row id, title and a flag.
     */
    private void createDuplicate() {
        Intent intent = new Intent(this, _Calendar.class);
        intent.putExtra("createDuplicateEventRowId", rowId);
        intent.putExtra("createDuplicateEventTitle", title);
        intent.putExtra("createDuplicateEvent", true);
        startActivity(intent);
    }

    /**
     * Monthly rule for the last day of the month, where BYMONTHDAY=-1 counts from the month's end;
     * an interval of 2 gives "FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=-1;WKST=SU".
     */
    public static String buildLastDayOfMonthRule(int interval) {
        return "FREQ=MONTHLY;INTERVAL=" + interval + ";BYMONTHDAY=-1;WKST=SU";
    }

    // Returns the task event type and the linked task id.
    private String[] getTaskTypeAndId(String eventId) {
        // A task status of "completed" gives "task_event_completed", "newTaskEvent" gives
        // "task_event", and any other status gives ""; with no linked row both results are "".
        Cursor taskCursor = db.getTaskEventByAssRowId(eventId);
        int count = taskCursor.getCount();
        String type = "";
        String parent;
        if (count > 0) {
            String taskStatus = taskCursor.getString(taskCursor.getColumnIndex("status"));
            parent = taskCursor.getString(taskCursor.getColumnIndex("parent"));
            if (taskStatus.equals("completed")) {
                type = "task_event_completed";
            } else if (taskStatus.equals("newTaskEvent")) {
                type = "task_event";
            }
        } else {
            parent = "";
        }
        taskCursor.close();
        return new String[]{type, parent};
    }

    /**
     * The sticker bar is keyed by row id and table, so it has to be recreated after the row id
     * changes.
     */
    private void createStickerBar() {
        String table = isCalendarProvider ? calendarProviderType : "appointments";
        stickerBar = new StickerBar(this, db, rowId, table);
    }

    /**
     * Provider items use the in-app dialog; local items open the Google calendar chooser, whose
     * answer arrives as request 50.
     */
    private void selectCalendar() {
        if (isCalendarProvider) {
            showCalendarDialog();
        } else {
            startActivityForResult(new Intent(this, SelectGoogleCalendars_ForEditApp.class), 50);
        }
    }

    /**
     * Turns the routine flags into seven booleans in the order of the weekday dialog: Monday to
     * Sunday when mondayFirst, otherwise Sunday to Saturday.
     */
    private List<Boolean> getRoutineDays(boolean mondayFirst) {
        List<Boolean> list = new ArrayList<>();
        if (!mondayFirst) {
            list.add(Boolean.valueOf(routineSu.equalsIgnoreCase("true")));
        }
        list.add(Boolean.valueOf(routineMo.equalsIgnoreCase("true")));
        list.add(Boolean.valueOf(routineTu.equalsIgnoreCase("true")));
        list.add(Boolean.valueOf(routineWe.equalsIgnoreCase("true")));
        list.add(Boolean.valueOf(routineTh.equalsIgnoreCase("true")));
        list.add(Boolean.valueOf(routineFr.equalsIgnoreCase("true")));
        list.add(Boolean.valueOf(routineSa.equalsIgnoreCase("true")));
        if (mondayFirst) {
            list.add(Boolean.valueOf(routineSu.equalsIgnoreCase("true")));
        }
        return list;
    }

    /**
     * Mode 0 marks the appointment itself as a completed task event; mode 1 completes the linked
     * task or subtask and keeps the appointment type "task_event". Any other mode does nothing.
     */
    private void completeTask(int mode) {
        int checkedIcon = Settings.getCheckboxCheckedIcon();
        if (mode == 0) {
            db.updateAppointmentTaskType(rowId, "task_event_completed");
            taskCheckbox.setImageResource(checkedIcon);
            taskType = "task_event_completed";
        } else if (mode == 1) {
            taskCheckbox.setImageResource(checkedIcon);
            if (EditSubTask.isSubTaskId(taskId)) {
                db.completeSubtask(EditSubTask.stripSubPrefix(taskId));
            } else {
                db.setTaskStatus(taskId, "completed");
            }
            taskType = "task_event";
        }
    }

    /**
     * Options are matched by their translated labels, so each label used in showOptionsDialog must
     * be compared here through the same string resource.
     */
    private void onOptionSelected(String option) {
        if (option.equals(getString(com.selnevik.egoTimerLight.R.string.ConvertTo))) {
            showConvertDialog();
        } else if (option.equals(getString(com.selnevik.egoTimerLight.R.string.AddSticker))) {
            StickerPicker.start(this);
        } else if (option.equals(getString(com.selnevik.egoTimerLight.R.string.CreateDuplicate))) {
            createDuplicate();
        } else if (option.equals(getString(com.selnevik.egoTimerLight.R.string.InviteUser))) {
            sharingsHelper.onShareClicked();
        }
    }

    /**
     * Removes the local row for good. The row is addressed by rowId.
     */
    private void deleteForever() {
        // Reminders are loaded and removed first because they are found by this row id.
        loadReminders();
        reminderManager.deleteRemindersFor(rowId, reminders);
        if (isCalendarProvider) {
            calendarProvider.deleteEvent(eventRowId);
            if (db.hasTaskEvents(rowId)) {
                db.markTaskEventsDeleted(rowId);
            }
        } else {
            db.markDeletedForever("appointments", rowId);
            status = "deleted_forever";
        }
        // syncDeletion queues the Google and cloud removal, and deleted then stops finish from
        // sending an update that could restore the item.
        syncDeletion(rowId);
        deleted = true;
        cancelSnoozeIfPending();
        finish();
    }

    /**
     * Local rows are saved first so rescheduling reads the current times; then the row's reminders
     * are reset and all of them scheduled again.
     */
    private void saveReminders() {
        if (!isCalendarProvider) {
            saveEvent();
        }
        reminderManager.resetReminders(rowId, false);
        reminderManager.rescheduleAll(rowId);
    }

    private String booleanToString(boolean value) {
        if (value) {
            return "true";
        }
        return "false";
    }

    /**
     * The subtask editor gets the stripped subtask id and an origin marking it as opened from
     * here.
     */
    private void openSubTask(String subTaskRowId) {
        Intent intent = new Intent(this, EditSubTask.class);
        Bundle bundle = new Bundle();
        bundle.putString("RowId", subTaskRowId);
        bundle.putString("origin", "EditTaskEvent");
        intent.putExtras(bundle);
        startActivityForResult(intent, taskRequestCode);
    }

    /**
     * Reads the flag for one Calendar weekday constant; any other value counts as not flagged.
     */
    private boolean isRoutineDay(int dayOfWeek) {
        String routine;
        if (dayOfWeek == Calendar.SUNDAY) {
            routine = routineSu;
        } else if (dayOfWeek == Calendar.MONDAY) {
            routine = routineMo;
        } else if (dayOfWeek == Calendar.TUESDAY) {
            routine = routineTu;
        } else if (dayOfWeek == Calendar.WEDNESDAY) {
            routine = routineWe;
        } else if (dayOfWeek == Calendar.THURSDAY) {
            routine = routineTh;
        } else if (dayOfWeek == Calendar.FRIDAY) {
            routine = routineFr;
        } else if (dayOfWeek == Calendar.SATURDAY) {
            routine = routineSa;
        } else {
            return false;
        }
        return routine.equalsIgnoreCase("true");
    }

    // Deletes the current occurrence by moving the series start to the next occurrence.
    private void deleteOccurrenceProvider() {
        // The series keeps its length: with a 90-minute event, the new end is the next occurrence
        // start plus 5,400,000 ms. Only dtstart is written directly, and updateProviderRepeats
        // then rebuilds duration and recurrence from the stored event. A zero or negative length
        // leaves the event as it was.
        String format;
        if (allDay) {
            format = "yyyy-MM-dd";
        } else {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        String start = this.startDate;
        long length = CommonUtils.getMillisBetween(start, endDate, CommonUtils.getDateFormat(start));
        CommonUtils.log("deleteOccurrence_AndShiftRepeat_CP " + length);
        if (length > 0L) {
            long nextStart = getNextOccurrenceStart().getTimeInMillis();
            this.startDate = CommonUtils.formatMillis(nextStart, format);
            endDate = CommonUtils.formatMillis(length + nextStart, format);
            CalendarProvider provider = calendarProvider;
            provider.updateEvent(eventRowId, provider.startValues(String.valueOf(nextStart)));
            updateProviderRepeats();
        }
        finish();
    }

    /**
     * Whole days from start to end, parsed with the start's own format.
     */
    private void updateEventLength() {
        String start = this.startDate;
        eventLengthDays = CommonUtils.getDaysBetween(start, endDate, CommonUtils.getDateFormat(start));
    }

    /**
     * Sets one weekday flag to "true" without clearing the others; used to pre-check the start's
     * weekday in the weekly dialog.
     */
    private void setRoutineDay(int dayOfWeek) {
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                routineSu = "true";
                break;
            case Calendar.MONDAY:
                routineMo = "true";
                break;
            case Calendar.TUESDAY:
                routineTu = "true";
                break;
            case Calendar.WEDNESDAY:
                routineWe = "true";
                break;
            case Calendar.THURSDAY:
                routineTh = "true";
                break;
            case Calendar.FRIDAY:
                routineFr = "true";
                break;
            case Calendar.SATURDAY:
                routineSa = "true";
                break;
            default:
                break;
        }
    }

    /**
     * The task editor returns with the same request code as the subtask editor.
     */
    private void openTask(String taskRowId) {
        Intent intent = new Intent(this, EditTask.class);
        Bundle bundle = new Bundle();
        bundle.putString("RowId", taskRowId);
        bundle.putString("origin", "EditTaskEvent");
        intent.putExtras(bundle);
        startActivityForResult(intent, taskRequestCode);
    }

    /**
     * Local rows always get the cleared flags written; provider events get a new rule only when
     * updateProvider is true, because the other callers write their own rule right after.
     */
    private void clearRoutineDays(boolean updateProvider) {
        routineMo = "false";
        routineTu = "false";
        routineWe = "false";
        routineTh = "false";
        routineFr = "false";
        routineSa = "false";
        routineSu = "false";
        if (!isCalendarProvider) {
            db.updateRoutineDays(rowId, routineMo, routineTu, routineWe, routineTh, routineFr, routineSa, routineSu);
        } else if (updateProvider) {
            updateProviderRepeats();
        }
    }

    /**
     * Moves start and end to the next occurrence, keeping the length, then deletes the expanded
     * instance row the cursor is on if its date is not after the new start, so the removed
     * occurrence does not stay listed.
     */
    private void deleteOccurrenceLocal() {
        String format;
        if (allDay) {
            format = "yyyy-MM-dd";
        } else {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        long length = CommonUtils.getMillisBetween(startDate, endDate, format);
        if (length > 0L) {
            Calendar nextStart = getNextOccurrenceStart();
            long nextEndMillis = nextStart.getTimeInMillis() + length;
            Calendar nextEnd = Calendar.getInstance();
            nextEnd.setTimeInMillis(nextEndMillis);
            startDate = CommonUtils.formatCalendar(nextStart, format);
            endDate = CommonUtils.formatCalendar(nextEnd, format);
            db.updateAppointmentDates(rowId, startDate, endDate);
        }
        Cursor instanceCursor = db.getRepeatingAppointments(rowId);
        if (instanceCursor != null) {
            if (instanceCursor.getCount() > 0) {
                String instanceId = instanceCursor.getString(instanceCursor.getColumnIndex("_id"));
                String instanceDate = instanceCursor.getString(instanceCursor.getColumnIndex("dateGT"));
                instanceCursor.close();
                if (!CommonUtils.isBefore(startDate, instanceDate, format, true)) {
                    db.deleteRepeatingAppointment(instanceId);
                }
            }
            instanceCursor.close();
        }
        finish();
    }

    // Writes the current repeat settings as RRULE to the calendar provider event.
    private void updateProviderRepeats() {
        // Builds the rule from the current repeat fields and writes it, with start, end, duration
        // and repeat end, to the provider event, taking the times from the stored event.
        CommonUtils.log("updateInternalCalendarRepeats strRepeatXDays " + repeatXDays);
        CommonUtils.log("updateInternalCalendarRepeats INTERVAL " + repeatInterval);
        String start = this.startDate;
        // A start on the last day of a month always switches to end-of-month mode and drops any
        // BYDAY rule, so a start on day 31 keeps repeating on each month's last day.
        if (isLastDayOfMonth(CommonUtils.parseCalendar(start,
                start.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", false))) {
            monthlyRule = "";
            repeatEndOfMonth = true;
        }
        String rrule = GoogleEventSync.buildRRule(repeatXDays, repeatEndDate, repeatInterval, repeatCount, routineMo,
                routineTu, routineWe, routineTh, routineFr, routineSa, routineSu, false, true, monthlyRule,
                repeatEndOfMonth);
        CommonUtils.log("updateInternalCalendarRepeats RRULE " + rrule);
        Cursor eventCursor = calendarProvider.getEvent(rowId);
        String dtStart;
        String until;
        String dtEnd;
        String durationValue;
        if (eventCursor != null && eventCursor.getCount() > 0) {
            dtStart = eventCursor.getString(eventCursor.getColumnIndex("dtstart"));
            dtEnd = eventCursor.getString(eventCursor.getColumnIndex("dtend"));
            durationValue = eventCursor.getString(eventCursor.getColumnIndex("duration"));
            long startMillis = CommonUtils.parseLong(dtStart);
            if (dtEnd != null) {
                long endMillis = CommonUtils.parseLong(dtEnd);
                // The duration is the whole seconds between dtstart and dtend, rounded: 90 minutes
                // gives "P5400S". Without dtend, the end is derived from the stored duration or
                // set to one hour after the start.
                if (endMillis > startMillis) {
                    double difference = endMillis - startMillis;
                    String seconds = "P" + Long.toString(Math.round(difference / 1000.0));
                    durationValue = seconds + "S";
                }
            } else {
                dtEnd = CommonUtils.addMillis(dtStart,
                        durationValue != null ? CommonUtils.parseDuration(durationValue) : 3600000L);
            }
            String endDateValue = repeatEndDate;
            if (endDateValue != null && endDateValue.length() > 0) {
                // A repeat end is sent only when it lies after the start; otherwise the rule has
                // no end.
                long untilMillis = CommonUtils.parseToMillis(repeatEndDate, "yyyy-MM-dd HH:mm:ss");
                if (untilMillis > startMillis) {
                    until = Long.toString(untilMillis);
                } else {
                    until = null;
                }
            } else {
                until = null;
            }
        } else {
            durationValue = "P3600S";
            dtEnd = "";
            dtStart = "";
            until = null;
        }
        if (eventCursor != null) {
            eventCursor.close();
        }
        // A recurring event is written with a duration and no dtend, a single event with a dtend
        // and no duration, as the calendar provider expects.
        if (rrule.length() > 0) {
            dtEnd = null;
        } else {
            durationValue = null;
        }
        CalendarProvider provider = calendarProvider;
        provider.updateEvent(eventRowId, provider.recurrenceValues(rrule, until, durationValue, "", "", dtStart, dtEnd));
    }

    /**
     * The fill and the palette icon both follow the adjusted color: a dark fill gets the light
     * icon.
     */
    private void setAppointmentColor(int color) {
        int adjusted = CommonUtils.adjustColor(color, 65.0F);
        View colorRow = findViewById(com.selnevik.egoTimerLight.R.id.llAppointmentColor);
        if (colorRow != null) {
            if (DeviceUtils.isSdkAtLeast16()) {
                colorRow.setBackground(createColorDrawable(adjusted));
            } else {
                colorRow.setBackgroundDrawable(createColorDrawable(adjusted));
            }
            ((ImageView) findViewById(com.selnevik.egoTimerLight.R.id.imgColorPalette))
                    .setImageResource(CommonUtils.isDark(adjusted) ? com.selnevik.egoTimerLight.R.drawable.color_palette
                    : com.selnevik.egoTimerLight.R.drawable.color_palette_dark);
        }
    }

    /**
     * Provider events link goals through a separate table, so the old link is removed before the
     * new one is added; local rows keep the goal in a column.
     */
    private void setGoal(String newGoalId) {
        if (isCalendarProvider) {
            db.deleteGoalParent(rowId);
            db.insertGoalParentAppointment(rowId, newGoalId);
        } else {
            db.setAppointmentGoal(rowId, newGoalId);
        }
    }

    /**
     * An empty repeat end, or the placeholder string checked here, is replaced with the date five
     * years from now, so the button always shows a date; ten-character values are formatted
     * without a time.
     */
    private void showRepeatEndDate(boolean visible) {
        if (visible) {
            repeatEndView.setVisibility(View.VISIBLE);
            String format = "yyyy-MM-dd HH:mm:ss";
            String endDateValue = repeatEndDate;
            if (endDateValue == null || endDateValue.length() == 0 || repeatEndDate.equals("2010-01-01 00:00:00")) {
                Calendar inFiveYears = Calendar.getInstance();
                inFiveYears.add(Calendar.YEAR, 5);
                repeatEndDate = CommonUtils.calendarToString(inFiveYears, "yyyy-MM-dd HH:mm:ss");
            }
            String dateFormat = repeatEndDate.length() == 10 ? "yyyy-MM-dd" : format;
            String text = controller.formatLongDateTimeString(repeatEndDate, dateFormat, false, false);
            repeatEndView.setText(text);
        } else {
            repeatEndView.setVisibility(View.GONE);
        }
    }

    /**
     * Same as goBack; the deletion paths call it after writing.
     */
    private void closeEditor() {
        finish();
    }

    /**
     * Writes the full time data of the provider event. All-day items use UTC midnight of the start
     * date and an end one day after the inclusive end date, with time zone "UTC"; timed items are
     * converted from local time to UTC millis and carry the device time zone id.
     */
    private void updateProviderEvent() {
        String rrule = GoogleEventSync.buildRRule(repeatXDays, repeatEndDate, repeatInterval, repeatCount, routineMo,
                routineTu, routineWe, routineTh, routineFr, routineSa, routineSu, false, true, monthlyRule,
                repeatEndOfMonth);
        CommonUtils.log("UPDATE EVENT RRULE: " + rrule);
        boolean isAllDay = allDay;
        String format = "yyyy-MM-dd HH:mm:ss";
        String timezone;
        String dtStart;
        String dtEnd;
        if (isAllDay) {
            format = "yyyy-MM-dd";
            startUtc = startDate;
            endUtc = endDate;
            // The shown end date is inclusive while the provider end is exclusive, hence the added
            // day: equal start and end give 0 + 1 = 1 day.
            int days = CommonUtils.getDaysBetween(startUtc, endUtc, "yyyy-MM-dd") + 1;
            Calendar calendar = CommonUtils.parseCalendar(startUtc, "yyyy-MM-dd", false);
            CommonUtils.clearTime(calendar);
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            long timeInMillis = calendar.getTimeInMillis();
            dtStart = Long.toString(timeInMillis);
            dtEnd = Long.toString(CommonUtils.addDaysToMillis(timeInMillis, days));
            timezone = "UTC";
        } else {
            startUtc = CommonUtils.localToUtc(startDate, "yyyy-MM-dd HH:mm:ss");
            dtStart = Long.toString(CommonUtils.parseToMillis(startUtc, "yyyy-MM-dd HH:mm:ss"));
            endUtc = CommonUtils.localToUtc(endDate, "yyyy-MM-dd HH:mm:ss");
            dtEnd = Long.toString(CommonUtils.parseToMillis(endUtc, "yyyy-MM-dd HH:mm:ss"));
            timezone = TimeZone.getDefault().getID();
        }
        String durationValue;
        // Recurring events send the start-to-end duration and no dtend, matching
        // updateProviderRepeats.
        if (rrule != null && rrule.length() > 0) {
            durationValue = CommonUtils.getDurationString(startUtc, endUtc, format);
            dtEnd = null;
        } else {
            durationValue = null;
        }
        // Exception ids are read before the update and deleted after it, so per-occurrence changes
        // are dropped once the series times are rewritten.
        List<EventInstance> instances = getInstances(Long.toString(eventRowId));
        CalendarProvider provider = calendarProvider;
        provider.updateEvent(eventRowId, provider.timeValues(dtStart, dtEnd, durationValue, allDay, rrule, null, timezone));
        for (EventInstance instance : instances) {
            calendarProvider.deleteEvent(CommonUtils.parseLong(instance.eventId));
        }
    }

    /**
     * Writes only the title column of the provider event.
     */
    private void updateProviderTitle(String newTitle) {
        CalendarProvider provider = calendarProvider;
        provider.updateEvent(eventRowId, provider.titleValues(newTitle));
    }

    private void showEndsAt(boolean visible) {
        if (visible) {
            endsAtView.setVisibility(View.VISIBLE);
        } else {
            endsAtView.setVisibility(View.GONE);
        }
    }

    /**
     * Computes the start of the occurrence after the current start, in GMT millis. Weekly flags
     * take priority; a BYDAY monthly rule adds repeatXDays days; a plain repeat multiplies
     * repeatXDays by repeatInterval (default 1) and adds whole months when the product divides by
     * 30, whole years when it divides by 365, and days otherwise. So "90" moves three months and
     * "365" one year.
     */
    private Calendar getNextOccurrenceStart() {
        String format;
        if (allDay) {
            format = "yyyy-MM-dd";
        } else {
            format = "yyyy-MM-dd HH:mm:ss";
        }
        long startMillis = CommonUtils.parseToMillis(CommonUtils.localToUtc(startDate, format), format);
        Calendar next = Calendar.getInstance();
        next.setTimeZone(TimeZone.getTimeZone("GMT"));
        next.setTimeInMillis(startMillis);
        if (hasWeeklyRepeat()) {
            next = nextRepeatDay(next);
        } else if (CommonUtils.isNotEmpty(monthlyRule)) {
            if (CommonUtils.isNotEmpty(repeatXDays)) {
                next.add(Calendar.DAY_OF_YEAR, CommonUtils.parseInt(repeatXDays));
            }
        } else if (CommonUtils.isNotEmpty(repeatXDays)) {
            int interval = CommonUtils.isNotEmpty(repeatInterval) ? CommonUtils.parseInt(repeatInterval) : 1;
            int days = CommonUtils.parseInt(repeatXDays) * interval;
            if (days % 30 == 0) {
                CommonUtils.addMonths(next, days / 30);
            } else if (days % 365 == 0) {
                next.add(Calendar.YEAR, Math.round(days / 365));
            } else {
                next.add(Calendar.DAY_OF_YEAR, days);
            }
        }
        return next;
    }

    /**
     * Rebuilds both strings, refreshes the time texts and saves; used after a time change, which
     * can also switch all-day on or off.
     */
    private void refreshDateViews() {
        buildStartStrings();
        buildEndStrings();
        updateStartTimeText();
        updateEndTimeText();
        saveEvent();
        updateAllDayViews();
    }

    // Calendar provider events cannot change calendars, so the event is recreated in the new one.
    private void changeProviderCalendar(String newCalendarId) {
        // The old event's fields are read first, then it is deleted and its id added to
        // EventCache.removedEventIds so cached lists drop it. A recurring event is inserted with a
        // one-hour placeholder end and then rewritten with the old rule, duration and times; a
        // single event is inserted with its old end.
        Cursor eventCursor = calendarProvider.getEvent(rowId);
        if (eventCursor.getCount() > 0) {
            String dtStart = eventCursor.getString(eventCursor.getColumnIndex("dtstart"));
            String dtEnd = eventCursor.getString(eventCursor.getColumnIndex("dtend"));
            String rrule = eventCursor.getString(eventCursor.getColumnIndex("rrule"));
            String durationValue = eventCursor.getString(eventCursor.getColumnIndex("duration"));
            int isAllDay = eventCursor.getInt(eventCursor.getColumnIndex("allDay"));
            String eventDescription = CommonUtils.nonNull(eventCursor.getString(eventCursor.getColumnIndex("description")));
            CommonUtils.log("CHANGE CAL DESCTIOPN: " + eventDescription);
            String oldEventId = Long.toString(eventRowId);
            // Reminders are loaded before the delete and recreated on the new event with the same
            // minutes.
            loadReminders();
            calendarProvider.deleteEvent(eventRowId);
            EventCache.removedEventIds.add(Long.toString(eventRowId));
            if (rrule != null && rrule.length() > 0) {
                long startMillis = CommonUtils.parseLong(dtStart);
                CalendarProvider provider = calendarProvider;
                eventRowId = provider.insertEvent(provider.newEventValues(title, startMillis, 3600000L + startMillis,
                        rrule, null, isAllDay, eventDescription, newCalendarId), newCalendarId);
                CalendarProvider updater = calendarProvider;
                updater.updateEvent(eventRowId, updater.recurrenceValues(rrule, null, durationValue, "", "", dtStart, dtEnd));
            } else {
                CalendarProvider provider = calendarProvider;
                eventRowId = provider.insertEvent(provider.newEventValues(title, CommonUtils.parseLong(dtStart),
                        CommonUtils.parseLong(dtEnd), rrule, durationValue, isAllDay, eventDescription, newCalendarId),
                        newCalendarId);
            }
            rowId = Long.toString(eventRowId);
            // The color is read from the cursor of the deleted event, which is still open here.
            calendarProvider.updateEvent(eventRowId,
                    calendarProvider.colorValues(eventCursor.getString(eventCursor.getColumnIndex("eventColor"))));
            for (ModelConstants reminder : reminders) {
                reminderManager.createCalendarReminder(eventRowId, CommonUtils.parseLong(dtStart), reminder.minutes);
            }
            AppController appController = controller;
            String table = calendarProviderType;
            // Attached items and stored references to the old id are moved to the new id, and a
            // linked task event is pointed at it.
            appController.syncLinkedItems(oldEventId, table, rowId, table, true);
            controller.replaceEventId(oldEventId, Long.toString(eventRowId));
            if (taskType != null && (taskType.equals("task_event") || taskType.equals("task_event_completed"))) {
                Cursor taskCursor = db.getTaskEventByAssRowId(rowId);
                if (taskCursor.getCount() > 0) {
                    String linkedTaskId = taskCursor.getString(taskCursor.getColumnIndex("_id"));
                    db.updateTaskEvent(linkedTaskId, Long.toString(eventRowId), "");
                }
                taskCursor.close();
            }
        }
        eventCursor.close();
        // The new id is also put into the intent so the next onResume reloads the recreated event.
        rowId = Long.toString(eventRowId);
        getIntent().putExtra("RowId", rowId);
    }

    /**
     * A conversion request creates the row first and sets rowId; a plain edit takes RowId and, in
     * provider mode, its numeric form. Without a row id there is nothing to edit, so the activity
     * finishes.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("fromTable")) {
            convertItem();
        } else if (intent.hasExtra("RowId")) {
            rowId = intent.getStringExtra("RowId");
            if (isCalendarProvider) {
                eventRowId = CommonUtils.parseLong(rowId);
            }
        }
        if (!CommonUtils.isNotEmpty(rowId)) {
            finish();
            return;
        }
        currDateString = intent.hasExtra("currDateString") ? intent.getStringExtra("currDateString")
                : "2010-01-01 00:00:00";
        origin = CommonUtils.nonNull(intent.getStringExtra("origin"));
        dfNumbering = CommonUtils.nonNull(intent.getStringExtra("dfNumbering"));
    }

    /**
     * Task events move their task's date along with the start: provider mode sets it directly,
     * local mode asks the controller to refresh the task.
     */
    private void updateTaskDate() {
        if (taskType != null && taskId != null
                && (taskType.equals("task_event") || taskType.equals("task_event_completed"))) {
            if (prefs.isCalendarProviderEnabled()) {
                controller.setTaskDate(taskId, startDate);
            } else {
                controller.refreshTask(taskId);
            }
        }
    }

    /**
     * Sets a monthly repeat with the given label; the caller sets the BYDAY rule and end-of-month
     * flag before this runs.
     */
    private void setMonthlyRepeat(String label) {
        StringBuffer buffer = new StringBuffer().append(getString(com.selnevik.egoTimerLight.R.string.Monthly))
                .append("   ").append(label);
        repeatText.setText(buffer.toString());
        repeatXDays = "30";
        repeatInterval = "";
        clearRoutineDays(false);
        if (isCalendarProvider) {
            updateProviderRepeats();
        } else {
            db.updateRepeatXdays(rowId, repeatXDays);
        }
    }

    /**
     * Reads the selectable colors of the event's account: column 0 is the key later passed to
     * colorKeyValues and column 1 the value. A null cursor gives an empty list, which makes the
     * color dialog use swatches.
     */
    private List<NameValue> loadSyncedColors() {
        List<NameValue> list = new ArrayList<>();
        String[] account = calendarProvider.getEventAccount(eventRowId);
        Cursor colorCursor = calendarProvider.getAccountColors(account[0], account[1], 1);
        if (colorCursor == null) {
            return list;
        }
        while (!colorCursor.isAfterLast()) {
            NameValue color = new NameValue();
            color.key = colorCursor.getString(0);
            color.value = colorCursor.getString(1);
            colorCursor.getInt(2);
            list.add(color);
            colorCursor.moveToNext();
        }
        colorCursor.close();
        return list;
    }

    /**
     * Replaces the layout with the loading screen while finish runs. For local rows changed during
     * this visit, repeating instances are rebuilt if the repeat box is checked and removed if not;
     * deleted rows are skipped.
     */
    private void showSaving() {
        setContentView(com.selnevik.egoTimerLight.R.layout.google_sync_loading);
        findViewById(com.selnevik.egoTimerLight.R.id.txtStatus).setVisibility(View.GONE);
        if (!deleted && changed && !isCalendarProvider) {
            if (repeatCheckbox.isChecked()) {
                rebuildRepeatingInstances();
            } else {
                deleteRepeatingInstances();
            }
        }
    }

    /**
     * Hides the snooze bar, after a cancel or when no future snooze exists.
     */
    private void hideSnooze() {
        findViewById(com.selnevik.egoTimerLight.R.id.llSnoozedLayout).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the reminder list. Rows are drawn for standard, secondary or untyped reminders, and
     * each delete button removes its reminder and redraws. Returns true when the list has any
     * entries, even ones of other types that were not drawn.
     */
    private boolean populateReminders() {
        List<ModelConstants> list = reminders;
        boolean hasReminders = false;
        if (list != null) {
            reminderList.removeAllViews();
            ViewGroup group = reminderList;
            group.setPadding(group.getPaddingLeft(), reminderList.getPaddingTop(), reminderList.getPaddingRight(),
                    ViewHelpers.dpToPixels(this, 5));
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int size = reminders.size();
            for (int i = 0; i < size; i++) {
                final ModelConstants reminder = reminders.get(i);
                if (reminder != null) {
                    String type = reminder.type;
                    if (type == null || type.equals(ModelConstants.TYPE_STANDARD) || reminder.type.equals(ModelConstants.TYPE_SECONDARY)) {
                        View item = inflater.inflate(com.selnevik.egoTimerLight.R.layout.list_item_reminder, null);
                        reminderList.addView(item);
                        TextView minutesView = (TextView) item.findViewById(com.selnevik.egoTimerLight.R.id.txtReminderMinutes);
                        TextView actionView = (TextView) item.findViewById(com.selnevik.egoTimerLight.R.id.txtReminderAction);
                        if (Settings.isLargeText()) {
                            TextSizeUtil.setLargeText(minutesView, true);
                        }
                        minutesView.setTextColor(Settings.getTextColor());
                        actionView.setTextColor(Settings.getTextColor());
                        actionView.setVisibility(View.GONE);
                        minutesView.setText(getReminderLabel(Integer.toString(reminder.minutes)));
                        ImageView deleteButton = (ImageView) item.findViewById(com.selnevik.egoTimerLight.R.id.btnDeleteReminder);
                        int crossIcon = com.selnevik.egoTimerLight.R.drawable.cross_25;
                        if (!Settings.useColoredIcons()) {
                            crossIcon = com.selnevik.egoTimerLight.R.drawable.cross_25_grey;
                        }
                        deleteButton.setImageResource(crossIcon);
                        deleteButton.setOnTouchListener(new ImageTouchListener(new ResultListener() {
                            @Override
                            public void onResult(Object object) {
                                EditAppointment.this.removeReminder(reminder);
                                EditAppointment.this.refreshReminders();
                            }
                        }, crossIcon, com.selnevik.egoTimerLight.R.drawable.cross_25_pressed));
                    }
                }
            }
            if (size > 0) {
                hasReminders = true;
            }
        }
        return hasReminders;
    }

    /**
     * Invitations are offered only for provider events whose account type is the app's own.
     */
    private boolean canInviteUsers() {
        if (!isCalendarProvider) {
            return false;
        }
        String type = accountType;
        if (type == null) {
            return false;
        }
        if (!type.equals("com.selnevik.egoTimer.account")) {
            return false;
        }
        return true;
    }

    private boolean hasWeeklyRepeat() {
        return routineMo.equalsIgnoreCase("true") || routineTu.equalsIgnoreCase("true")
                || routineWe.equalsIgnoreCase("true") || routineTh.equalsIgnoreCase("true")
                || routineFr.equalsIgnoreCase("true") || routineSa.equalsIgnoreCase("true")
                || routineSu.equalsIgnoreCase("true");
    }

    /**
     * True for syncFlag 1 or 2; loadAndInit uses it to set up the sharing layout.
     */
    private boolean isShared() {
        int flag = syncFlag;
        return flag == 1 || flag == 2;
    }

    /**
     * The color row opens the same dialog as the color button.
     */
    private void onColorRowClicked() {
        showColorDialog();
    }

    /**
     * Puts the event color back to its calendar's color and redraws the row.
     */
    private void resetColorToCalendar() {
        int calendarColor = getCalendarColor();
        colorValue = Integer.toString(calendarColor);
        CalendarProvider provider = calendarProvider;
        provider.updateEvent(eventRowId, provider.colorValues(colorValue));
        setAppointmentColor(calendarColor);
    }

    /**
     * Shares the title with the start formatted by the controller, including the time only for
     * timed items.
     */
    private void share() {
        String format = allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        Calendar calendar = CommonUtils.parseCalendar(startDate, format, false);
        String dateText = controller.formatLongDateTime(calendar, !allDay, false);
        String providerTable = calendarProviderType;
        String table = !isCalendarProvider ? "appointments" : providerTable;
        controller.shareItemDetails(rowId, title, dateText, table);
    }

    /**
     * Resets every repeat field and view. Weekday flags are cleared without a provider write
     * because clearRepeatEnd writes the rule once at the end.
     */
    private void clearRepeat() {
        repeatText.setText("");
        repeatXDays = "";
        clearRoutineDays(false);
        clearRepeatEnd();
        setRepeatChecked(false);
        showEndsAt(false);
        showRepeatEndDate(false);
        repeatCheckbox.setChecked(false);
    }

    /**
     * Wires the all-day bar, then shows either it or the time buttons.
     */
    private void initAllDay() {
        initAllDayButton();
        updateAllDayViews();
    }

    /**
     * Uses the grey icon when colored icons are off.
     */
    private void initAddReminderButton() {
        if (!Settings.useColoredIcons()) {
            addReminderButton.setImageResource(com.selnevik.egoTimerLight.R.drawable.btn_addreminder_grey);
        }
        addReminderButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(com.selnevik.egoTimerLight.R.drawable.bg_shape_app_orange);
                } else {
                    // Release or cancel clears the pressed background. Only a release (ACTION_UP)
                    // opens the dialog.
                    view.setBackgroundResource(0);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        EditAppointment.this.showReminderDialog();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Created only once per instance; onActivityResult clears it after a goal change so the next
     * initViews rebuilds it. The table key depends on the storage mode and account type.
     */
    private void initAttachments() {
        if (attachmentsManager == null) {
            String table = isCalendarProvider
                    ? accountType.equals("com.selnevik.egoTimer.account") ? isotimerEventsType : calendarProviderType
                    : "appointments";
            attachmentsManager = new AttachmentsManager(this, controller, rowId, table, db);
            attachmentsManager.setScrollView((ScrollView) findViewById(com.selnevik.egoTimerLight.R.id.scrollView1));
            attachmentsManager.setDescription(description, "");
            attachmentsManager.setAccountType(accountType);
            attachmentsManager.refresh();
        }
    }

    /**
     * The local color button is hidden for provider items and when Google auto-sync is on;
     * provider colors use the color row set up in initCalendarRow instead.
     */
    private void initColorButton() {
        View chooseColorRow = findViewById(com.selnevik.egoTimerLight.R.id.llChooseColor);
        if (chooseColorRow != null) {
            if (isCalendarProvider || prefs.isAutoSyncGoogleCalendar()) {
                CommonUtils.log("HIDE BUTTON CHOOSE COLOR ");
                colorButton.setVisibility(View.GONE);
                chooseColorRow.setVisibility(View.GONE);
                return;
            }
            chooseColorRow.setVisibility(View.VISIBLE);
            colorButton.setVisibility(View.VISIBLE);
        }
        // Falls back to the blue shape when colorValue is not a number or has no matching
        // drawable.
        Drawable drawable = getResources().getDrawable(com.selnevik.egoTimerLight.R.drawable.bg_shape_app_blue);
        try {
            int drawableRes = CommonUtils.getColorDrawableRes(Integer.parseInt(colorValue), false);
            drawable = getResources().getDrawable(drawableRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ViewHelpers.setBackgroundCompat(colorButton, drawable);
        final Drawable background = colorButton.getBackground();
        colorButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // DOWN shows the pressed fill; UP restores the saved background and opens the
                // color dialog; other actions only restore it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(com.selnevik.egoTimerLight.R.drawable.bg_shape_app_red_newlight);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ViewHelpers.setBackgroundCompat(view, background);
                    EditAppointment.this.showColorDialog();
                } else {
                    ViewHelpers.setBackgroundCompat(view, background);
                }
                return true;
            }
        });
    }

    /**
     * The start date button opens the picker; for repeating items changed is set so showSaving
     * rebuilds local instances on exit.
     */
    public void initStartDateButton() {
        int buttonBackground = Settings.getButtonBackground();
        startDateView.setBackgroundResource(buttonBackground);
        startDateView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.showStartDatePicker();
                if (EditAppointment.this.isRepeating()) {
                    EditAppointment.this.changed = true;
                }
            }
        }, buttonBackground, com.selnevik.egoTimerLight.R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Same pattern for the start time: picker first, then changed for repeating items.
     */
    public void initStartTimeButton() {
        int buttonBackground = Settings.getButtonBackground();
        startTimeView.setBackgroundResource(buttonBackground);
        startTimeView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.showStartTimePicker();
                if (EditAppointment.this.isRepeating()) {
                    EditAppointment.this.changed = true;
                }
            }
        }, buttonBackground, com.selnevik.egoTimerLight.R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Uses the current title field value, not the text in the view, and places the cursor at its
     * end.
     */
    public void initTitleClick() {
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditAppointment appointment = EditAppointment.this;
                String currentTitle = appointment.title;
                appointment.openTitleEditor(currentTitle, appointment.rowId, currentTitle.length());
            }
        });
    }

    /**
     * Dialog for "every X days". Slider progress 0 to 15 gives labels 1 to 7, 10, 14, 21, 28, 30
     * and 60, then three months, half a year and a year. OK reads the shown label: a number is
     * stored as repeatXDays, for example progress 8 gives "14" and a text of "Every 14" plus the
     * days word; the three named periods map to 90, 180 and 365.
     */
    public void showRepeatXDaysDialog() {
        final ReminderDialog dialog = new ReminderDialog(this);
        String dialogTitle = getString(com.selnevik.egoTimerLight.R.string.RepeatForXDays);
        ResultListener okListener = new ResultListener() {
            @Override
            public void onResult(Object object) {
                String selection = dialog.getReminderTextView().getText().toString();
                StringBuffer buffer = new StringBuffer();
                EditAppointment appointment = EditAppointment.this;
                if (selection.equals(appointment.getString(com.selnevik.egoTimerLight.R.string.EveryThreeMonths))) {
                    appointment.repeatXDays = "90";
                    appointment.repeatInterval = "";
                } else if (selection.equals(appointment.getString(com.selnevik.egoTimerLight.R.string.EveryHalfYear))) {
                    appointment.repeatXDays = "180";
                    appointment.repeatInterval = "";
                } else if (!selection.equals(appointment.getString(com.selnevik.egoTimerLight.R.string.EveryYear))) {
                    appointment.repeatXDays = selection;
                    appointment.repeatInterval = "";
                    buffer.append(appointment.getString(com.selnevik.egoTimerLight.R.string.Every));
                    buffer.append(" ");
                    buffer.append(appointment.repeatXDays);
                    buffer.append(" ");
                    // Numeric choices get the "Every N " prefix and the unit word as their text;
                    // the named periods keep their own label as text.
                    selection = appointment.getString(com.selnevik.egoTimerLight.R.string.Days);
                } else {
                    appointment.repeatXDays = "365";
                    appointment.repeatInterval = "";
                }
                StringBuffer text = buffer.append(selection);
                CommonUtils.log("ON SELECTED strRepeatXDays " + appointment.repeatXDays);
                appointment.repeatText.setText(text.toString());
                if (appointment.isCalendarProvider) {
                    appointment.updateProviderRepeats();
                } else {
                    appointment.db.updateRepeatXdays(appointment.rowId, appointment.repeatXDays);
                }
                dialog.dismiss();
            }
        };
        ResultListener changeListener = new ResultListener() {
            @Override
            public void onResult(Object object) {
                String label;
                switch (dialog.getProgress() + 1) {
                    case 1:
                        label = "1";
                        break;
                    case 2:
                        label = "2";
                        break;
                    case 3:
                        label = "3";
                        break;
                    case 4:
                        label = "4";
                        break;
                    case 5:
                        label = "5";
                        break;
                    case 6:
                        label = "6";
                        break;
                    case 7:
                        label = "7";
                        break;
                    case 8:
                        label = "10";
                        break;
                    case 9:
                        label = "14";
                        break;
                    case 10:
                        label = "21";
                        break;
                    case 11:
                        label = "28";
                        break;
                    case 12:
                        label = "30";
                        break;
                    case 13:
                        label = "60";
                        break;
                    case 14:
                        label = EditAppointment.this.getString(com.selnevik.egoTimerLight.R.string.EveryThreeMonths);
                        break;
                    case 15:
                        label = EditAppointment.this.getString(com.selnevik.egoTimerLight.R.string.EveryHalfYear);
                        break;
                    case 16:
                        label = EditAppointment.this.getString(com.selnevik.egoTimerLight.R.string.EveryYear);
                        break;
                    default:
                        label = "";
                        break;
                }
                dialog.setReminderText(label);
            }
        };
        // The second button writes the current provider rule or clears repeatXdays in the local
        // row; cancelling the dialog clears the whole repeat.
        dialog.createDialog(dialogTitle, "1", okListener, new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment appointment = EditAppointment.this;
                if (appointment.isCalendarProvider) {
                    appointment.updateProviderRepeats();
                } else {
                    appointment.db.updateRepeatXdays(appointment.rowId, "");
                }
                dialog.dismiss();
            }
        }, changeListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                EditAppointment.this.clearRepeat();
            }
        }, 16, 0).show();
    }

    /**
     * Opens the time dialog on the current end; choosing all-day keeps the hours and only changes
     * the all-day flag in onEndTimeSet.
     */
    public void showEndTimePicker() {
        TimeSetListener listener = new TimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute, boolean isAllDay) {
                if (!isAllDay) {
                    EditAppointment appointment = EditAppointment.this;
                    appointment.endHour = hour;
                    appointment.endMinute = minute;
                }
                EditAppointment.this.onEndTimeSet(isAllDay);
            }
        };
        new TimePickerDialog2(this, prefs, listener, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), dialogWidth,
                getResources().getDisplayMetrics().density).showPicker(endHour, endMinute, allDay, true);
    }

    /**
     * Opens the reminder slider preset from reminderMinutes. OK converts the position to minutes
     * and creates the reminder; the other button refreshes the list so the checkbox matches the
     * stored reminders.
     */
    public void showReminderDialog() {
        final ReminderDialog dialog = new ReminderDialog(this);
        String dialogTitle = getString(com.selnevik.egoTimerLight.R.string.Reminder);
        int position = minutesToReminderPosition(reminderMinutes);
        String label = getReminderText(this, position);
        ResultListener okListener = new ResultListener() {
            @Override
            public void onResult(Object object) {
                int progress = dialog.getProgress();
                EditAppointment.this.reminderMinutes = EditAppointment.reminderPositionToMinutes(progress);
                CommonUtils.log("ON FINISH DIALOG REMINDER MinutesBefore: " + EditAppointment.this.reminderMinutes);
                EditAppointment.this.createReminder();
                dialog.dismiss();
            }
        };
        ResultListener changeListener = new ResultListener() {
            @Override
            public void onResult(Object object) {
                String text = EditAppointment.getReminderText(EditAppointment.this, dialog.getProgress());
                dialog.setReminderText(text);
            }
        };
        dialog.createDialog(dialogTitle, label, okListener, new ResultListener() {
            @Override
            public void onResult(Object object) {
                dialog.dismiss();
                EditAppointment.this.refreshReminders();
            }
        }, changeListener, null, 23, position).show();
    }

    /**
     * The checkbox and list visibility follow whether any reminder is stored.
     */
    public void refreshReminders() {
        loadReminders();
        setReminderVisible(populateReminders());
    }

    /**
     * Top repeat chooser. Daily and yearly apply at once; weekly and every-X-days open a second
     * dialog; monthly does so only for provider items, while local rows get repeatXDays "30"
     * directly. Cancelling clears the repeat the checkbox had just turned on.
     */
    public void showRepeatDialog() {
        final String[] options = {getString(com.selnevik.egoTimerLight.R.string.Daily),
                getString(com.selnevik.egoTimerLight.R.string.Weekly),
                getString(com.selnevik.egoTimerLight.R.string.Monthly),
                getString(com.selnevik.egoTimerLight.R.string.EveryYear),
                getString(com.selnevik.egoTimerLight.R.string.EveryXDays)};
        final ItemsDialog dialog = new ItemsDialog(this);
        dialog.setTitleTextSize(prefs.isTablet() ? 22 : 20);
        String dialogTitle = getString(com.selnevik.egoTimerLight.R.string.Repeat);
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(Object object) {
                Integer position = (Integer) object;
                String selected = options[position.intValue()];
                EditAppointment appointment = EditAppointment.this;
                if (selected.equals(appointment.getString(com.selnevik.egoTimerLight.R.string.Weekly))) {
                    appointment.showWeeklyDialog();
                } else if (selected.equals(appointment.getString(com.selnevik.egoTimerLight.R.string.EveryXDays))) {
                    appointment.repeatInterval = "";
                    appointment.showRepeatXDaysDialog();
                } else if (selected.equals(appointment.getString(com.selnevik.egoTimerLight.R.string.Daily))) {
                    appointment.repeatText.setText(appointment.getString(com.selnevik.egoTimerLight.R.string.Daily));
                    appointment.repeatXDays = "1";
                    appointment.repeatInterval = "";
                    if (!appointment.isCalendarProvider) {
                        appointment.db.updateRepeatXdays(appointment.rowId, appointment.repeatXDays);
                    } else {
                        appointment.updateProviderRepeats();
                    }
                } else if (selected.equals(appointment.getString(com.selnevik.egoTimerLight.R.string.Monthly))) {
                    if (appointment.isCalendarProvider) {
                        appointment.showMonthlyDialog();
                    } else {
                        appointment.repeatText.setText(appointment.getString(com.selnevik.egoTimerLight.R.string.Monthly));
                        appointment.repeatXDays = "30";
                        appointment.repeatInterval = "";
                        appointment.clearRoutineDays(false);
                        appointment.db.updateRepeatXdays(appointment.rowId, appointment.repeatXDays);
                    }
                } else if (selected.equals(appointment.getString(com.selnevik.egoTimerLight.R.string.EveryYear))) {
                    appointment.repeatText.setText(appointment.getString(com.selnevik.egoTimerLight.R.string.EveryYear));
                    appointment.repeatXDays = "365";
                    appointment.repeatInterval = "";
                    appointment.clearRoutineDays(false);
                    if (!appointment.isCalendarProvider) {
                        appointment.db.updateRepeatXdays(appointment.rowId, appointment.repeatXDays);
                    } else {
                        appointment.updateProviderRepeats();
                    }
                }
                dialog.dismiss();
            }
        };
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                EditAppointment.this.clearRepeat();
            }
        });
        dialog.createDialog(dialogTitle, options, listener).show();
    }

    /**
     * Offers the monthly variants for the start date: the same day number, the same weekday
     * position (or the last such weekday when the start is in the month's last seven days) and,
     * for provider items starting on the last day, end of month. Day 25 of a 31-day month gives a
     * BYDAY rule counted back from the end with 1.
     */
    public void showMonthlyDialog() {
        String start = this.startDate;
        Calendar calendar = CommonUtils.parseCalendar(start, start.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd",
                false);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        String weekdayName = controller.getWeekdayLabel(dayOfWeek, true);
        StringBuffer buffer = new StringBuffer();
        final String byDayRule;
        if (isLastWeekOfMonth(calendar, dayOfWeek)) {
            buffer.append(getString(com.selnevik.egoTimerLight.R.string.Last));
            buffer.append(" ");
            buffer.append(weekdayName);
            byDayRule = buildByDayRule(false, dayOfWeek, 1);
        } else {
            buffer.append(controller.formatOrdinalWeekday(calendar));
            byDayRule = buildByDayRule(true, dayOfWeek, controller.getWeekOfMonth(calendar, dayOfWeek));
        }
        final String weekdayText = buffer.toString();
        buffer.setLength(0);
        // The day text uses the start's day of month, followed by a period.
        final String dayText = buffer.append(getString(com.selnevik.egoTimerLight.R.string.OnDay)).append(" ")
                .append(calendar.get(Calendar.DAY_OF_MONTH)).append(".").toString();
        String[] options = {dayText, weekdayText};
        String[] allOptions = isLastDayOfMonth(calendar) && isCalendarProvider
                ? new String[]{dayText, weekdayText, getString(com.selnevik.egoTimerLight.R.string.RepeatEndOfMonth)}
                : options;
        final ItemsDialog dialog = new ItemsDialog(this);
        String dialogTitle = getString(com.selnevik.egoTimerLight.R.string.EveryMonth);
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(Object object) {
                Integer position = (Integer) object;
                EditAppointment appointment = EditAppointment.this;
                // The end-of-month flag is cleared first so only the third choice sets it.
                appointment.repeatEndOfMonth = false;
                if (position.intValue() == 0) {
                    appointment.monthlyRule = "";
                    appointment.setMonthlyRepeat(dayText);
                } else if (position.intValue() == 1) {
                    appointment.monthlyRule = byDayRule;
                    appointment.setMonthlyRepeat(weekdayText);
                } else if (position.intValue() == 2) {
                    appointment.monthlyRule = "";
                    appointment.repeatEndOfMonth = true;
                    appointment.setMonthlyRepeat(appointment.getString(com.selnevik.egoTimerLight.R.string.RepeatEndOfMonth));
                }
                dialog.dismiss();
            }
        };
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                EditAppointment.this.clearRepeat();
            }
        });
        dialog.createDialog(dialogTitle, allOptions, listener).show();
    }

    /**
     * Opens the time dialog on the current start; the all-day choice there replaces allDay in
     * onStartTimeSet.
     */
    public void showStartTimePicker() {
        TimeSetListener listener = new TimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute, boolean isAllDay) {
                if (!isAllDay) {
                    EditAppointment appointment = EditAppointment.this;
                    appointment.startHour = hour;
                    appointment.startMinute = minute;
                }
                EditAppointment.this.onStartTimeSet(isAllDay);
            }
        };
        new TimePickerDialog2(this, prefs, listener, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), dialogWidth,
                getResources().getDisplayMetrics().density).showPicker(startHour, startMinute, allDay, true);
    }

    /**
     * Weekly repeat chooser. The start's weekday is flagged first so it shows pre-checked; the
     * checked list is mapped back by setRoutineDays in the same week order and applied by
     * updateWeeklyRepeat.
     */
    public void showWeeklyDialog() {
        final MultiChoiceDialog dialog = new MultiChoiceDialog(this, prefs);
        setRoutineDay(CommonUtils.parseCalendar(startDate, "yyyy-MM-dd HH:mm:ss", false).get(Calendar.DAY_OF_WEEK));
        final boolean mondayFirst = prefs.isStartWeekMonday();
        dialog.setCheckedStates(getRoutineDays(mondayFirst));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                EditAppointment.this.clearRepeat();
            }
        });
        String[] mondayWeek = {getString(com.selnevik.egoTimerLight.R.string.Monday),
                getString(com.selnevik.egoTimerLight.R.string.Tuesday),
                getString(com.selnevik.egoTimerLight.R.string.Wednesday),
                getString(com.selnevik.egoTimerLight.R.string.Thursday),
                getString(com.selnevik.egoTimerLight.R.string.Friday),
                getString(com.selnevik.egoTimerLight.R.string.Saturday),
                getString(com.selnevik.egoTimerLight.R.string.Sunday)};
        String[] sundayWeek = {getString(com.selnevik.egoTimerLight.R.string.Sunday),
                getString(com.selnevik.egoTimerLight.R.string.Monday),
                getString(com.selnevik.egoTimerLight.R.string.Tuesday),
                getString(com.selnevik.egoTimerLight.R.string.Wednesday),
                getString(com.selnevik.egoTimerLight.R.string.Thursday),
                getString(com.selnevik.egoTimerLight.R.string.Friday),
                getString(com.selnevik.egoTimerLight.R.string.Saturday)};
        dialog.buildDialog(null, mondayFirst ? mondayWeek : sundayWeek, new ResultListener() {
            @Override
            public void onResult(Object object) {
                List list = (List) object;
                EditAppointment.this.setRoutineDays(list, mondayFirst);
                dialog.dismiss();
                EditAppointment.this.updateWeeklyRepeat();
            }
        }, new ResultListener() {
            @Override
            public void onResult(Object object) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the goal picker; its result returns as request 11.
     */
    public void selectGoal() {
        Intent intent = new Intent(this, myGoals_SelectGoal.class);
        intent.putExtra("INCLUDE_CATEGORIES", "");
        startActivityForResult(intent, 11);
    }

    /**
     * Runs on every resume and after a title edit. It opens the database, reads the storage
     * preference and the intent, loads the row and then sets up the views. An intent with Action
     * "delete" loads and deletes the row without showing anything. A row id that is empty or "0"
     * finishes instead.
     */
    public void loadAndInit() {
        db.open();
        db.initTables();
        isCalendarProvider = prefs.isCalendarProviderEnabled();
        readIntent();
        if (getIntent().hasExtra("Action")) {
            if (CommonUtils.nonNull(getIntent().getStringExtra("Action")).equals("delete")) {
                if (isCalendarProvider) {
                    loadProvider();
                } else {
                    loadLocal();
                }
                deleteAppointment();
            }
            finish();
            return;
        }
        if (isCalendarProvider) {
            loadProvider();
        } else {
            loadLocal();
        }
        if (CommonUtils.isNotEmpty(rowId) && !rowId.equals("0")) {
            findViewById(com.selnevik.egoTimerLight.R.id.mainll1).setBackgroundResource(Settings.getMainBackground());
            findViewById(com.selnevik.egoTimerLight.R.id.mainll1Border).setBackgroundResource(Settings.getMainBorderBackground());
            findViews();
            SharingsHelper helper = sharingsHelper;
            if (helper != null) {
                helper.setupGoalsCategoriesSharingsLayout(isShared());
            }
            initViews();
            initButtons();
            styleViews();
            initHeader();
            return;
        }
        finish();
    }

    /**
     * Formats endDate with the format its length implies, date-only or date-time.
     */
    public void updateEndDateText() {
        AppController appController = controller;
        String end = endDate;
        String text = appController.formatLongDateTimeString(end, CommonUtils.getDateFormat(end), false, false);
        endDateView.setText(text);
    }

    public void updateEndTimeText() {
        String end = endTime;
        String text = amPmFormat ? CommonUtils.to12HourFormat(end) : end;
        endTimeView.setText(text);
    }

    /**
     * A null start means nothing was loaded, so the editor closes instead of drawing.
     */
    public void updateStartDateText() {
        String start = this.startDate;
        if (start != null) {
            String text = controller.formatLongDateTimeString(start, CommonUtils.getDateFormat(start), false, false);
            startDateView.setText(text);
        } else {
            closeEditor();
        }
    }

    /**
     * Start and end time texts use the 12-hour form when the preference asks for it.
     */
    public void updateStartTimeText() {
        String start = this.startTime;
        String text = amPmFormat ? CommonUtils.to12HourFormat(start) : start;
        startTimeView.setText(text);
    }

    /**
     * Writes the in-memory times back. Provider items rewrite the whole event through
     * updateProviderEvent; local rows store dates and times converted to UTC, except all-day
     * dates, which are stored as they are. Nothing is written without a row id.
     */
    public void saveEvent() {
        if (!CommonUtils.isNotEmpty(rowId)) {
            return;
        }
        if (isCalendarProvider) {
            updateProviderEvent();
        } else {
            String startTimeUtc = CommonUtils.localToUtc(startTime, "HH:mm");
            String endTimeUtc = CommonUtils.localToUtc(endTime, "HH:mm");
            String endValue;
            if (!allDay) {
                startUtc = CommonUtils.localToUtc(startDate, "yyyy-MM-dd HH:mm:ss");
                endValue = CommonUtils.localToUtc(endDate, "yyyy-MM-dd HH:mm:ss");
            } else {
                startUtc = startDate;
                endValue = endDate;
            }
            endUtc = endValue;
            db.updateAppointmentStatus(rowId, title, "", priority, "", status, taskType, startUtc, startTimeUtc, endUtc,
                    endTimeUtc, reminderOffset, repeatXDays);
        }
    }

    /**
     * Rebuilds the start strings from the ints without saving; hour 14 and minute 5 give startTime
     * "14:05". All-day items drop the time part from startDate.
     */
    public void buildStartStrings() {
        String format = allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        startDate = CommonUtils.formatDate(startYear, startMonth, startDay, startHour, startMinute, 0, format);
        startTime = CommonUtils.formatDate(startYear, startMonth, startDay, startHour, startMinute, 0, "HH:mm");
    }

    /**
     * Unlike buildStartStrings this also saves, so each end change is stored at once.
     */
    public void buildEndStrings() {
        String format = allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
        endDate = CommonUtils.formatDate(endYear, endMonth, endDay, endHour, endMinute, 0, format);
        endTime = CommonUtils.formatDate(endYear, endMonth, endDay, endHour, endMinute, 0, "HH:mm");
        saveEvent();
    }

    /**
     * initDates runs after the button listeners and before initRepeat and initAllDay, which use
     * the parsed values; initCalendarRow relies on calendarButton from findViews.
     */
    public void initViews() {
        initTitle();
        initStartDateButton();
        initStartTimeButton();
        initEndDateButton();
        initEndTimeButton();
        initGoal();
        initDates();
        initReminderCheckbox();
        initRepeat();
        initAllDay();
        initTaskRow();
        initCalendarRow();
        initAttachments();
        initSnooze();
    }

    /**
     * All-day items show the all-day bar in place of the time buttons.
     */
    public void updateAllDayViews() {
        if (allDay) {
            allDayView.setVisibility(View.VISIBLE);
            timeButtons.setVisibility(View.GONE);
        } else {
            allDayView.setVisibility(View.GONE);
            timeButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Describes the repeat. "7" with interval "2" gives "Every 2 weeks"; "30" with interval "3"
     * gives the three-months label and with "2" gives "Monthly (2)", followed by the end-of-month
     * label when set. An empty value gives ""; a null value leaves the text as it was.
     */
    public void updateRepeatText() {
        CommonUtils.log("UPDATE REPEAT TEXT strRepeatXDays " + repeatXDays);
        String days = repeatXDays;
        if (days != null) {
            boolean daily = days.equals("1");
            int unitRes = com.selnevik.egoTimerLight.R.string.Days;
            StringBuffer buffer;
            String text;
            if (daily) {
                String interval = repeatInterval;
                if (interval != null && interval.length() > 0) {
                    buffer = new StringBuffer();
                    buffer.append(getString(com.selnevik.egoTimerLight.R.string.Every));
                    buffer.append(" ");
                    buffer.append(repeatInterval);
                    buffer.append(" ");
                    text = buffer.append(getString(unitRes)).toString();
                } else {
                    text = getString(com.selnevik.egoTimerLight.R.string.Daily);
                }
            } else if (repeatXDays.equals("7")) {
                String interval = repeatInterval;
                if (interval != null && interval.length() > 0) {
                    buffer = new StringBuffer();
                    buffer.append(getString(com.selnevik.egoTimerLight.R.string.Every));
                    buffer.append(" ");
                    buffer.append(repeatInterval);
                    buffer.append(" ");
                    unitRes = com.selnevik.egoTimerLight.R.string.weeks;
                    text = buffer.append(getString(unitRes)).toString();
                } else {
                    text = getWeeklyText();
                }
            } else if (repeatXDays.equals("30")) {
                text = getString(com.selnevik.egoTimerLight.R.string.Monthly);
                if (CommonUtils.isNotEmpty(repeatInterval)) {
                    if (repeatInterval.equals("3")) {
                        text = getString(com.selnevik.egoTimerLight.R.string.EveryThreeMonths);
                    } else {
                        text = text + " (" + repeatInterval + ")";
                    }
                }
                if (repeatEndOfMonth) {
                    String spaced = text + "   ";
                    text = spaced + getString(com.selnevik.egoTimerLight.R.string.RepeatEndOfMonth);
                }
            } else if (!repeatXDays.equals("365")) {
                if (repeatXDays.length() > 0) {
                    buffer = new StringBuffer();
                    buffer.append(getString(com.selnevik.egoTimerLight.R.string.Every));
                    buffer.append(" ");
                    buffer.append(repeatXDays);
                    buffer.append(" ");
                    text = buffer.append(getString(unitRes)).toString();
                } else {
                    text = "";
                }
            } else {
                text = getString(com.selnevik.egoTimerLight.R.string.EveryYear);
            }
            repeatText.setText(text);
        }
    }

    /**
     * Existing instances are removed before new ones are expanded, so the table never holds both
     * sets.
     */
    public void rebuildRepeatingInstances() {
        deleteRepeatingInstances();
        createRepeatingInstances();
    }

    /**
     * Removes one reminder of this row; the caller redraws the list.
     */
    public void removeReminder(ModelConstants reminder) {
        reminderManager.deleteReminder(rowId, reminder);
    }

    /**
     * The Google delete is queued only with auto-sync on; the cloud delete is always requested.
     */
    public void syncDeletion(String id) {
        if (prefs.isAutoSyncGoogleCalendar()) {
            String googleEventId = db.getGoogleId(id);
            new GoogleSyncManager(this, false).queueEventDelete(id, googleEventId, db.getAssocCalendar(id));
        }
        controller.deleteFromCloud(id, CloudSync2.SyncTable.APPOINTMENTS);
    }

    /**
     * Validity is checked before buildEndStrings saves. If the new end is not after the start, the
     * end moves to the next day: start 22:00 with the end set to 01:00 the same day becomes 01:00
     * on the following day.
     */
    public void onEndTimeSet(boolean isAllDay) {
        allDay = isAllDay;
        if (!allDay) {
            boolean valid = isValidRange();
            buildEndStrings();
            if (!valid) {
                setEndToNextDay();
                buildEndStrings();
                updateEndDateText();
            }
            updateEndTimeText();
        }
        refreshDateViews();
    }

    /**
     * Label for stored reminder minutes; values without a label fall back to the 5-minute text.
     */
    public String getReminderLabel(String minutes) {
        if (minutes.equals("0")) {
            return getString(com.selnevik.egoTimerLight.R.string.OnTime);
        }
        if (minutes.equals("5")) {
            return "5 " + getString(com.selnevik.egoTimerLight.R.string.minutesBefore);
        }
        if (minutes.equals("10")) {
            return "10 " + getString(com.selnevik.egoTimerLight.R.string.minutesBefore);
        }
        if (minutes.equals("15")) {
            return "15 " + getString(com.selnevik.egoTimerLight.R.string.minutesBefore);
        }
        if (minutes.equals("30")) {
            return "30 " + getString(com.selnevik.egoTimerLight.R.string.minutesBefore);
        }
        if (minutes.equals("60")) {
            return getString(com.selnevik.egoTimerLight.R.string.OnehourBefore);
        }
        if (minutes.equals("120")) {
            return "2 " + getString(com.selnevik.egoTimerLight.R.string.hoursBefore);
        }
        if (minutes.equals("180")) {
            return "3 " + getString(com.selnevik.egoTimerLight.R.string.hoursBefore);
        }
        if (minutes.equals("300")) {
            return "5 " + getString(com.selnevik.egoTimerLight.R.string.hoursBefore);
        }
        if (minutes.equals("600")) {
            return "10 " + getString(com.selnevik.egoTimerLight.R.string.hoursBefore);
        }
        if (minutes.equals("1440")) {
            return getString(com.selnevik.egoTimerLight.R.string.OnedayBefore);
        }
        if (minutes.equals("2880")) {
            return "2 " + getString(com.selnevik.egoTimerLight.R.string.daysBefore);
        }
        if (minutes.equals("10080")) {
            return getString(com.selnevik.egoTimerLight.R.string.OneweekBefore);
        }
        return "5 " + getString(com.selnevik.egoTimerLight.R.string.minutesBefore);
    }

    /**
     * When the new start reaches or passes a same-day end, the end becomes one hour after the
     * start, so start 14:30 with end 14:00 gives 15:30; if that still fails, the end is set to
     * 23:59.
     */
    public void onStartTimeSet(boolean isAllDay) {
        allDay = isAllDay;
        if (!allDay && !isValidRange() && isSameDayEndBeforeStart()) {
            endHour = startHour + 1;
            endMinute = startMinute;
            if (isSameDayEndBeforeStart()) {
                endHour = 23;
                endMinute = 59;
            }
        }
        refreshDateViews();
    }

    /**
     * Provider items with provider reminders enabled get a reminder in the calendar provider;
     * otherwise an app reminder entry is stored with a trigger time from the start and
     * reminderOffset. All-day items are timed from 23:59 of the start day.
     */
    public void createReminder() {
        CommonUtils.log("createReminder");
        long startMillis = CommonUtils.parseToMillis(CommonUtils.localToUtc(allDay ? startDate + " 23:59:00" : startDate,
                "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
        if (isCalendarProvider && prefs.isProviderRemindersEnabled()) {
            reminderManager.createCalendarReminder(eventRowId, startMillis, reminderMinutes);
        } else {
            long reminderTime = reminderManager.computeTriggerTime(CommonUtils.localToUtc(allDay ? startDate + " 23:59:00" : startDate,
                    "yyyy-MM-dd HH:mm:ss"), CommonUtils.parseInt(reminderOffset), "yyyy-MM-dd HH:mm:ss");
            String table = isCalendarProvider ? calendarProviderType : "appointments";
            reminderManager.createReminderEntry(rowId, title, reminderMinutes, table, reminderTime, ModelConstants.TYPE_STANDARD,
                    ModelConstants.ACTION_NOTIFY, true, -1L);
        }
        refreshReminders();
    }

    /**
     * Tells the user the pick was rejected because the start would be after the end, so the time
     * or date was not set.
     */
    public void showStartAfterEndToast(String kind) {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(com.selnevik.egoTimerLight.R.string.StartDateIsAfterEndDate));
        builder.append(". ");
        int messageRes;
        if (kind.equals("time")) {
            messageRes = com.selnevik.egoTimerLight.R.string.TimeNotSet;
        } else {
            messageRes = com.selnevik.egoTimerLight.R.string.DateNotSet;
        }
        Toast toast = Toast.makeText(this, builder.append(getString(messageRes)).toString(), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Repeating items being deleted without forever go to the occurrence-or-series choice instead
     * of this dialog. forever is true when the item is already marked deleted.
     */
    public void confirmDelete(final boolean forever) {
        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
        String message = getString(com.selnevik.egoTimerLight.R.string.DeleteAppointmentQuestion);
        if (repeatXDays.length() > 0) {
            message = getString(com.selnevik.egoTimerLight.R.string.DeleteAppointmentThatHasRepeats);
            if (!forever) {
                showDeleteRepeatDialog();
                return;
            }
        }
        dialog.createDialog(null, forever ? getString(com.selnevik.egoTimerLight.R.string.DeleteForever) : message,
                new ResultListener() {
                    @Override
                    public void onResult(Object object) {
                        if (forever) {
                            EditAppointment.this.deleteForever();
                        } else {
                            EditAppointment.this.deleteAppointment();
                        }
                        dialog.dismiss();
                    }
                }, new ResultListener() {
                    @Override
                    public void onResult(Object object) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * For repeating items, expands the instances directly with RecurringEventExpander and also
     * starts serviceRepeatingInstances with the same values, under the extra names that service
     * reads.
     */
    public void createRepeatingInstances() {
        if (isRepeating()) {
            String endValue;
            if (!allDay) {
                startUtc = CommonUtils.localToUtc(startDate, "yyyy-MM-dd HH:mm:ss");
                endValue = CommonUtils.localToUtc(endDate, "yyyy-MM-dd HH:mm:ss");
            } else {
                startUtc = startDate;
                endValue = endDate;
            }
            endUtc = endValue;
            new RecurringEventExpander(false, rowId, this, title, startUtc, endUtc, "", repeatXDays, routineMo,
                    routineTu, routineWe, routineTh, routineFr, routineSa, routineSu, repeatEndDate, repeatCount,
                    repeatInterval, colorValue, fgColor, CommonUtils.splitCommaList(exDate, 19), true, true);
            Intent intent = new Intent(this, serviceRepeatingInstances.class);
            intent.putExtra("daetGTUTC", startUtc);
            intent.putExtra("strRowId", rowId);
            intent.putExtra("strTitle", title);
            intent.putExtra("enddateUTC", endUtc);
            intent.putExtra("strRepeatXdays", repeatXDays);
            intent.putExtra("STR_MO", routineMo);
            intent.putExtra("STR_TU", routineTu);
            intent.putExtra("STR_WE", routineWe);
            intent.putExtra("STR_TH", routineTh);
            intent.putExtra("STR_FR", routineFr);
            intent.putExtra("STR_SA", routineSa);
            intent.putExtra("STR_SU", routineSu);
            intent.putExtra("STR_REPEATS_ENDDATE", repeatEndDate);
            intent.putExtra("STR_REPEATS_COUNT", repeatCount);
            intent.putExtra("STR_INTERVAL", repeatInterval);
            intent.putExtra("STR_BG_COLOR", colorValue);
            intent.putExtra("STR_FG_COLOR", fgColor);
            intent.putExtra("STR_EXDATE", exDate);
            serviceRepeatingInstances.startRepeatingInstances(this, intent);
        }
    }

    /**
     * Keeps the checkbox, the list and the add button in step.
     */
    public void setReminderVisible(boolean visible) {
        int visibility = View.VISIBLE;
        if (visible) {
            reminderCheckbox.setChecked(true);
        } else {
            reminderCheckbox.setChecked(false);
            visibility = View.GONE;
        }
        reminderList.setVisibility(visibility);
        addReminderButton.setVisibility(visibility);
    }

    /**
     * Provider events are deleted from the provider, their id added to EventCache.removedEventIds,
     * their task events marked deleted and, with goal linking on, their goal link removed. Local
     * rows are only marked "deleted", and a later delete from that status goes through
     * deleteForever.
     */
    public void deleteAppointment() {
        loadReminders();
        reminderManager.deleteRemindersFor(rowId, reminders);
        if (isCalendarProvider) {
            EventCache.removedEventIds.add(Long.toString(eventRowId));
            calendarProvider.deleteEvent(eventRowId);
            if (db.hasTaskEvents(rowId)) {
                db.markTaskEventsDeleted(rowId);
            }
            if (prefs.isLinkAppointmentsToGoals()) {
                db.deleteGoalParent(Long.toString(eventRowId));
            }
        } else {
            db.markAppointmentDeleted(rowId);
            status = "deleted";
        }
        syncDeletion(rowId);
        deleted = true;
        notifySharing(SharingsNotifier.LogAction.DELETE);
        cancelSnoozeIfPending();
        closeEditor();
    }

    /**
     * Sets the repeat checkbox to the given state.
     */
    public void setRepeatChecked(boolean checked) {
        if (checked) {
            repeatCheckbox.setChecked(true);
        } else {
            repeatCheckbox.setChecked(false);
        }
    }

    /**
     * Cancels reminders of the expanded instances and deletes them from the local instance table;
     * the reminder table key follows the provider preference.
     */
    public void deleteRepeatingInstances() {
        String table = prefs.isCalendarProviderEnabled() ? calendarProviderType : "repeating_appointments";
        reminderManager.cancelRemindersFor(rowId, table);
        db.deleteRepeatingAppointments(rowId);
    }

    @Override
    public void finish() {
        // Every exit comes through here, including early exits before any view exists, hence the
        // null check on titleView.
        TextView view = titleView;
        if (view != null) {
            title = view.getText().toString();
        }
        // Reminders are saved and rescheduled on every exit.
        saveReminders();
        // syncDeletion sent the deletion: an update sent now could write the event back on Google
        if (!deleted) {
            controller.syncItemWithGoogleCalendar(rowId);
        }
        // Provider items answer the calendar screen only when opened from it; local rows show the
        // saving screen, which also rebuilds or removes repeating instances.
        if (isCalendarProvider) {
            if (origin != null && origin.equals("Calendar")) {
                setCalendarResult();
            }
        } else {
            showSaving();
        }
        setDfResult();
        super.finish();
    }

    /**
     * Loads a local row. A ten-character dateGT marks an all-day item and is used as is, with
     * default times 09:00 and 10:00; longer values are UTC date-times converted to local. A
     * missing row finishes and empties rowId so loadAndInit stops too.
     */
    public void loadLocal() {
        cursor = db.getAppointmentDetails(rowId);
        if (cursor != null && cursor.getCount() > 0) {
            priority = cursor.getString(cursor.getColumnIndex("priority"));
            title = cursor.getString(cursor.getColumnIndex("title"));
            status = cursor.getString(cursor.getColumnIndex("status"));
            startUtc = cursor.getString(cursor.getColumnIndex("dateGT"));
            syncFlag = 0;
            if (startUtc.length() == 10) {
                allDay = true;
                startDate = startUtc;
                startTime = "09:00";
            } else {
                allDay = false;
                startDate = CommonUtils.utcToLocal(startUtc, "yyyy-MM-dd HH:mm:ss");
                startTime = CommonUtils.utcToLocal(startUtc, "HH:mm");
            }
            endUtc = cursor.getString(cursor.getColumnIndex("enddate"));
            if (allDay) {
                endDate = endUtc;
                endTime = "10:00";
            } else {
                endDate = CommonUtils.utcToLocal(endUtc, "yyyy-MM-dd HH:mm:ss");
                endTime = CommonUtils.utcToLocal(endUtc, "HH:mm");
            }
            if (startDate == null || endDate == null) {
                finish();
            }
            cursor.getString(cursor.getColumnIndex("body"));
            cursor.getString(cursor.getColumnIndex("category"));
            taskType = cursor.getString(cursor.getColumnIndex("tasktype"));
            repeatXDays = cursor.getString(cursor.getColumnIndex("repeatXdays"));
            routineMo = cursor.getString(cursor.getColumnIndex("isRoutineMo"));
            routineTu = cursor.getString(cursor.getColumnIndex("isRoutineTu"));
            routineWe = cursor.getString(cursor.getColumnIndex("isRoutineWe"));
            routineTh = cursor.getString(cursor.getColumnIndex("isRoutineTh"));
            routineFr = cursor.getString(cursor.getColumnIndex("isRoutineFr"));
            routineSa = cursor.getString(cursor.getColumnIndex("isRoutineSa"));
            routineSu = cursor.getString(cursor.getColumnIndex("isRoutineSu"));
            colorValue = cursor.getString(cursor.getColumnIndex("color"));
            fgColor = cursor.getString(cursor.getColumnIndex("color_fg"));
            exDate = cursor.getString(cursor.getColumnIndex("EXDATE"));
            taskId = cursor.getString(cursor.getColumnIndex("assTaskId"));
            repeatEndDate = cursor.getString(cursor.getColumnIndex("repeats_enddate"));
            repeatCount = cursor.getString(cursor.getColumnIndex("repeats_count"));
            repeatInterval = cursor.getString(cursor.getColumnIndex("interval"));
            calendarId = cursor.getString(cursor.getColumnIndex("assoc_calendar"));
            goalId = cursor.getString(cursor.getColumnIndex("assGoalId"));
        } else {
            if (cursor != null) {
                cursor.close();
            }
            finish();
            rowId = "";
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Loads a provider event. dtstart and dtend are millis as text, and a missing or equal dtend
     * is derived from the duration field. All-day dates are read in UTC and the exclusive end is
     * moved back one day, so an event ending at the next midnight shows start and end on the same
     * date.
     */
    public void loadProvider() {
        String id = rowId;
        if (id == null) {
            finish();
            return;
        }
        Cursor eventCursor = calendarProvider.getEvent(id);
        if (eventCursor != null && eventCursor.getCount() > 0) {
            // Provider events get a fixed priority and status here; a status of "newAppointment"
            // means the header delete never goes straight to deleteForever.
            priority = "0";
            title = CommonUtils.nonNull(eventCursor.getString(eventCursor.getColumnIndex("title")));
            status = "newAppointment";
            accountName = eventCursor.getString(eventCursor.getColumnIndex("account_name"));
            startDate = eventCursor.getString(eventCursor.getColumnIndex("dtstart"));
            endDate = eventCursor.getString(eventCursor.getColumnIndex("dtend"));
            duration = eventCursor.getString(eventCursor.getColumnIndex("duration"));
            String end = endDate;
            if (end == null || end.equals(startDate)) {
                long durationMillis = CommonUtils.parseDuration(duration);
                endDate = CommonUtils.addMillis(startDate, durationMillis);
            }
            syncFlag = eventCursor.getInt(eventCursor.getColumnIndex("sync_data7"));
            description = eventCursor.getString(eventCursor.getColumnIndex("description"));
            allDay = CommonUtils.intToBoolean(eventCursor.getInt(eventCursor.getColumnIndex("allDay")));
            String endTimeValue;
            if (allDay) {
                startDate = CommonUtils.millisToUtcDate(startDate, "yyyy-MM-dd");
                endDate = CommonUtils.millisToUtcDate(endDate, "yyyy-MM-dd");
                endDate = CommonUtils.addDays(-1, endDate, "yyyy-MM-dd");
                startTime = "09:00";
                endTimeValue = "10:00";
            } else {
                startDate = CommonUtils.millisToLocalDate(startDate, "yyyy-MM-dd HH:mm:ss");
                endDate = CommonUtils.millisToLocalDate(endDate, "yyyy-MM-dd HH:mm:ss");
                startTime = CommonUtils.convertFormat(startDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
                endTimeValue = CommonUtils.convertFormat(endDate, "yyyy-MM-dd HH:mm:ss", "HH:mm");
            }
            endTime = endTimeValue;
            if (startDate == null || endDate == null) {
                eventCursor.close();
                finish();
                return;
            }
            calendarId = CommonUtils.nonNull(eventCursor.getString(eventCursor.getColumnIndex("calendar_id")));
            accountType = CommonUtils.nonNull(eventCursor.getString(eventCursor.getColumnIndex("account_type")));
            // Events in the app's own account keep their task id in sync_data8; the type becomes
            // "task_event_completed" when the task is completed and "task_event" otherwise.
            if (accountType.equals("com.selnevik.egoTimer.account")) {
                isIsotimerAccount = true;
                taskId = eventCursor.getString(eventCursor.getColumnIndex("sync_data8"));
                if (CommonUtils.isNotEmpty(taskId)) {
                    String eventType = "task_event";
                    taskType = "task_event";
                    String taskStatus = db.getTaskStatus(taskId);
                    if (taskStatus.equals("completed") || taskStatus.equals("deleted")
                            || taskStatus.equals("deleted_forever")) {
                        if (taskStatus.equals("completed")) {
                            eventType = "task_event_completed";
                            taskType = eventType;
                        }
                    } else {
                        taskType = eventType;
                    }
                }
            }
            // Other events look the link up in the task events table by this event id.
            if (!CommonUtils.isNotEmpty(taskType)) {
                String[] taskInfo = getTaskTypeAndId(rowId);
                taskType = taskInfo[0];
                taskId = taskInfo[1];
            }
            String rrule = CommonUtils.nonNull(eventCursor.getString(eventCursor.getColumnIndex("rrule")));
            CommonUtils.log("XXX RRULE: " + rrule);
            CommonUtils.log("XXX DURATION: " + duration);
            reminderOffset = "";
            reminderSetting = "";
            loadReminders();
            // parseRRule returns twelve parts in a fixed order: repeat days, the seven weekday
            // flags from Monday to Sunday, count, end date, interval and the end-of-month flag as
            // "true" or not.
            List<String> repeatParts = CommonUtils.parseRRule(rrule);
            repeatXDays = repeatParts.get(0);
            routineMo = repeatParts.get(1);
            routineTu = repeatParts.get(2);
            routineWe = repeatParts.get(3);
            routineTh = repeatParts.get(4);
            routineFr = repeatParts.get(5);
            routineSa = repeatParts.get(6);
            routineSu = repeatParts.get(7);
            repeatCount = repeatParts.get(8);
            repeatEndDate = repeatParts.get(9);
            repeatInterval = repeatParts.get(10);
            repeatEndOfMonth = repeatParts.get(11).equals("true");
            CommonUtils.nonNull(eventCursor.getString(eventCursor.getColumnIndex("lastDate")));
            // The event's own color wins; without one the calendar's color is used.
            colorValue = eventCursor.getString(eventCursor.getColumnIndex("eventColor"));
            String eventColor = colorValue;
            if (eventColor == null || eventColor.length() == 0) {
                colorValue = CommonUtils.nonNull(eventCursor.getString(eventCursor.getColumnIndex("calendar_color")));
            }
        } else {
            if (eventCursor != null) {
                eventCursor.close();
            }
            finish();
        }
        if (eventCursor != null) {
            eventCursor.close();
        }
    }

    /**
     * Must run before any init method, since they all use these views; the reminders block is
     * hidden when reminders are disabled in the preferences.
     */
    public void findViews() {
        startDateView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.btnStartDate);
        startTimeView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.btnStartTime);
        endTimeView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.btnEndTime);
        endDateView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.btnEndDate);
        allDayView = findViewById(com.selnevik.egoTimerLight.R.id.llAllDay);
        timeButtons = findViewById(com.selnevik.egoTimerLight.R.id.llTimeButtons);
        titleView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.edittextTask);
        reminderCheckbox = (CheckBox) findViewById(com.selnevik.egoTimerLight.R.id.chkReminder);
        repeatCheckbox = (CheckBox) findViewById(com.selnevik.egoTimerLight.R.id.chkRepeat);
        repeatText = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtSeekBarRepeat);
        calendarRow = findViewById(com.selnevik.egoTimerLight.R.id.llCalendar);
        calendarButton = findViewById(com.selnevik.egoTimerLight.R.id.llBtnCalendar);
        calendarAccountView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtCalendarParent);
        calendarTitleView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtCalendarTitle);
        endsAtView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtEndsAt);
        repeatEndView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtRepeatEndDate);
        colorButton = findViewById(com.selnevik.egoTimerLight.R.id.btnChooseColor);
        reminderList = (ViewGroup) findViewById(com.selnevik.egoTimerLight.R.id.llReminderList);
        addReminderButton = (ImageView) findViewById(com.selnevik.egoTimerLight.R.id.btnAddReminder);
        if (!prefs.isEnableReminders()) {
            View remindersLayout = findViewById(com.selnevik.egoTimerLight.R.id.llReminders);
            if (remindersLayout != null) {
                remindersLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the calendar color of this provider event; a missing event or empty value gives 0
     * through parseInt of "0".
     */
    public int getCalendarColor() {
        Cursor eventCursor = calendarProvider.getEvent(Long.toString(eventRowId));
        String color = "0";
        if (eventCursor != null) {
            if (eventCursor.getCount() > 0) {
                color = CommonUtils.nonNull(eventCursor.getString(eventCursor.getColumnIndex("calendar_color")));
            }
            eventCursor.close();
        }
        return CommonUtils.parseInt(color);
    }

    /**
     * Lists flagged days, Sunday first, after "Weekly:  "; cutting the last two characters removes
     * the trailing comma and space, so Monday and Friday give "Weekly:  Mo, Fr". With no day
     * flagged the two spaces after the colon are cut instead.
     */
    public String getWeeklyText() {
        String text = getString(com.selnevik.egoTimerLight.R.string.Weekly) + ":  ";
        if (routineSu.equalsIgnoreCase("true")) {
            text = text + getString(com.selnevik.egoTimerLight.R.string.Su) + ", ";
        }
        if (routineMo.equalsIgnoreCase("true")) {
            text = text + getString(com.selnevik.egoTimerLight.R.string.Mo) + ", ";
        }
        if (routineTu.equalsIgnoreCase("true")) {
            text = text + getString(com.selnevik.egoTimerLight.R.string.Tu) + ", ";
        }
        if (routineWe.equalsIgnoreCase("true")) {
            text = text + getString(com.selnevik.egoTimerLight.R.string.We) + ", ";
        }
        if (routineTh.equalsIgnoreCase("true")) {
            text = text + getString(com.selnevik.egoTimerLight.R.string.Th) + ", ";
        }
        if (routineFr.equalsIgnoreCase("true")) {
            text = text + getString(com.selnevik.egoTimerLight.R.string.Fr) + ", ";
        }
        if (routineSa.equalsIgnoreCase("true")) {
            text = text + getString(com.selnevik.egoTimerLight.R.string.Sa) + ", ";
        }
        return text.substring(0, text.length() - 2);
    }

    // Turns an item from another table into an appointment and removes the original.
    public void convertItem() {
        // The RowId and fromTable extras are read and then removed, so a later readIntent on
        // resume edits the new row instead of converting again.
        boolean hasRowId = getIntent().hasExtra("RowId");
        String parentGoalId = "";
        if (hasRowId) {
            convertRowId = getIntent().getExtras().getString("RowId");
            convertRowId = CommonUtils.nonNull(convertRowId);
            getIntent().removeExtra("RowId");
        } else {
            convertRowId = "";
        }
        if (getIntent().hasExtra("fromTable")) {
            fromTable = getIntent().getExtras().getString("fromTable");
            getIntent().removeExtra("fromTable");
        } else {
            fromTable = "";
        }
        if (convertRowId.length() > 0 && fromTable.length() > 0) {
            // A single occurrence of a local repeating item: that date's reminders are cancelled
            // on the parent, the controller turns the occurrence into an appointment and attached
            // items are copied from the parent.
            if (fromTable.equals("repeating_appointments")) {
                String parentId = db.getRepeatingAppointmentParentId(convertRowId);
                String instanceDate = getIntent().getExtras().getString("dateGT");
                String instanceMillis = Long.toString(CommonUtils.parseCalendar(instanceDate,
                        CommonUtils.getDateFormat(instanceDate), false).getTimeInMillis());
                reminderManager.cancelRemindersOnDate(parentId, "repeating_appointments", instanceMillis);
                rowId = controller.convertToAppointment(convertRowId, calendarId);
                controller.copyLinkedItems(parentId, "appointments", rowId);
            } else if (fromTable.equals("table_instances_calendar_provider")) {
                if (getIntent().hasExtra("conv_title")) {
                    Bundle extras = getIntent().getExtras();
                    String convTitle = extras.getString("conv_title");
                    String startMillis = extras.getString("conv_startMillis");
                    String endMillis = extras.getString("conv_endMillis");
                    String convCalendarId = extras.getString("conv_calendarID");
                    String timezone = extras.getString("conv_timezone");
                    String parentRowId = extras.getString("conv_parent_rowid");
                    String convAllDay = extras.getString("conv_ALL_DAY");
                    reminderManager.cancelRemindersOnDate(parentRowId, calendarProviderType, startMillis);
                    eventRowId = controller.createAppointment(convTitle, startMillis, endMillis, convCalendarId,
                            timezone, parentRowId, convAllDay, startMillis, endMillis);
                    rowId = Long.toString(eventRowId);
                    controller.copyLinkedItems(parentRowId, calendarProviderType, rowId);
                }
            } else {
                Cursor sourceCursor;
                String body;
                String category;
                String sourceGoalId;
                String itemTitle;
                String itemDate;
                // Other items are read for title, body, category, goal and date; a missing cursor
                // or row leaves those values empty.
                if (fromTable.equals("goals")) {
                    sourceCursor = db.getGoalById(convertRowId);
                    if (sourceCursor == null) {
                        itemTitle = "";
                        body = "";
                    } else {
                        if (sourceCursor.getCount() > 0) {
                            itemTitle = sourceCursor.getString(sourceCursor.getColumnIndex("title"));
                            body = sourceCursor.getString(sourceCursor.getColumnIndex("body"));
                        } else {
                            itemTitle = "";
                            body = "";
                        }
                        sourceCursor.close();
                    }
                    category = "";
                    sourceGoalId = "";
                    itemDate = "";
                } else if (!fromTable.equals("notes")) {
                    if (fromTable.equals("tasks")) {
                        Cursor taskCursor = db.getTaskById(convertRowId);
                        if (taskCursor != null) {
                            if (taskCursor.getCount() > 0) {
                                itemTitle = taskCursor.getString(taskCursor.getColumnIndex("title"));
                                body = taskCursor.getString(taskCursor.getColumnIndex("body"));
                                category = taskCursor.getString(taskCursor.getColumnIndex("category"));
                                sourceGoalId = taskCursor.getString(taskCursor.getColumnIndex("assGoalId"));
                                itemDate = taskCursor.getString(taskCursor.getColumnIndex("dateGT"));
                            } else {
                                itemDate = "";
                                body = "";
                                itemTitle = "";
                                category = "";
                                sourceGoalId = "";
                            }
                            taskCursor.close();
                        } else {
                            itemDate = "";
                            body = "";
                            itemTitle = "";
                            category = "";
                            sourceGoalId = "";
                        }
                    } else if (fromTable.equals("appointments")) {
                        if (!isCalendarProvider) {
                            Cursor appointmentCursor = db.getAppointmentDetails(convertRowId);
                            if (appointmentCursor != null) {
                                if (appointmentCursor.getCount() > 0) {
                                    itemTitle = appointmentCursor.getString(appointmentCursor.getColumnIndex("title"));
                                    body = appointmentCursor.getString(appointmentCursor.getColumnIndex("body"));
                                    category = appointmentCursor.getString(appointmentCursor.getColumnIndex("category"));
                                } else {
                                    itemTitle = "";
                                    body = "";
                                    category = "";
                                }
                                appointmentCursor.close();
                            } else {
                                itemTitle = "";
                                body = "";
                                category = "";
                            }
                            sourceGoalId = "";
                            itemDate = "";
                        } else {
                            Cursor eventCursor = calendarProvider.getEvent(convertRowId);
                            if (eventCursor != null && eventCursor.getCount() > 0) {
                                itemTitle = eventCursor.getString(eventCursor.getColumnIndex("title"));
                            } else {
                                itemTitle = "";
                            }
                            if (eventCursor != null) {
                                eventCursor.close();
                            }
                            itemDate = "";
                            body = "";
                            category = "";
                            sourceGoalId = "";
                        }
                    } else {
                        Cursor subTaskCursor;
                        if (fromTable.equals("subtasks") && (subTaskCursor = db.getSubtaskById(convertRowId)) != null
                                && subTaskCursor.getCount() > 0) {
                            itemTitle = subTaskCursor.getString(subTaskCursor.getColumnIndex("title"));
                            subTaskCursor.close();
                            body = "";
                            category = "";
                            sourceGoalId = "";
                            itemDate = "";
                        } else {
                            itemTitle = "";
                            itemDate = "";
                            body = "";
                            category = "";
                            sourceGoalId = "";
                        }
                    }
                } else {
                    sourceCursor = db.getNote(convertRowId);
                    if (sourceCursor == null) {
                        itemTitle = "";
                        body = "";
                    } else {
                        if (sourceCursor.getCount() > 0) {
                            itemTitle = sourceCursor.getString(sourceCursor.getColumnIndex("title"));
                            body = sourceCursor.getString(sourceCursor.getColumnIndex("body"));
                        } else {
                            itemTitle = "";
                            body = "";
                        }
                        sourceCursor.close();
                    }
                    category = "";
                    sourceGoalId = "";
                    itemDate = "";
                }
                CommonUtils.log("DATE GT ON CONVERT " + itemDate);
                // A date that does not parse as "yyyy-MM-dd HH:mm:ss" is replaced by the current
                // date and time.
                if (CommonUtils.isNotEmpty(itemDate) && !CommonUtils.isValidDate(itemDate, "yyyy-MM-dd HH:mm:ss", true)) {
                    itemDate = CommonUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss", true);
                }
                String nowTime = CommonUtils.getCurrentDate("HH:mm", true);
                Calendar inOneHour = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                inOneHour.add(Calendar.HOUR_OF_DAY, 1);
                String endDateTime = CommonUtils.calendarToString(inOneHour, "yyyy-MM-dd HH:mm:ss");
                String endTimeValue = CommonUtils.calendarToString(inOneHour, "HH:mm");
                // Provider conversions create a simple event in the default calendar and schedule
                // a reminder at its start; local conversions add a row marked "converted" with the
                // item's date, the current time as start and one hour from now as end.
                if (isCalendarProvider) {
                    Calendar start = Calendar.getInstance();
                    CommonUtils.log("DATE GT ON CONVERT II " + itemDate);
                    if (CommonUtils.isNotEmpty(itemDate) && CommonUtils.isValidDate(itemDate, "yyyy-MM-dd HH:mm:ss", true)) {
                        start.setTimeInMillis(CommonUtils.parseToMillis(itemDate, "yyyy-MM-dd HH:mm:ss"));
                    }
                    // Provider conversions always start at 10:00 on the item's date (or today) and
                    // last one hour.
                    start.set(Calendar.HOUR_OF_DAY, 10);
                    start.set(Calendar.MINUTE, 0);
                    start.set(Calendar.SECOND, 0);
                    start.set(Calendar.MILLISECOND, 0);
                    long startMillis = start.getTimeInMillis();
                    start.add(Calendar.HOUR_OF_DAY, 1);
                    long endMillis = start.getTimeInMillis();
                    String defaultCalendarId = prefs.getDefaultCalendarId();
                    CalendarProvider provider = calendarProvider;
                    eventRowId = provider.insertEvent(
                            provider.newSimpleEventValues(itemTitle, startMillis, endMillis, defaultCalendarId, body),
                            defaultCalendarId);
                    reminderManager.scheduleReminder(Long.toString(eventRowId), itemTitle, startMillis,
                            ModelConstants.ACTION_NOTIFY);
                    rowId = Long.toString(eventRowId);
                } else {
                    String timestamp = CommonUtils.getTimestamp();
                    String selectedCalendarId = calendarId;
                    rowId = Long.toString(db.addAppointment(itemTitle, body, "converted", category, "", itemDate,
                            nowTime, endTimeValue, endDateTime, "", reminderSetting, "x", "", "false", "false", "false",
                            "false", "false", "false", "false", "", "", "", selectedCalendarId, timestamp,
                            prefs.getCalendarBackgroundColorOrDefault(selectedCalendarId), prefs.getCalendarForegroundColorOrDefault(calendarId),
                            CommonUtils.splitCommaList(exDate, 19), true, "", ""));
                    boolean dateOnly = itemDate.length() == 10;
                    reminderManager.scheduleReminderForDate(rowId, itemTitle, itemDate, dateOnly, ModelConstants.ACTION_NOTIFY);
                    // A non-empty source body becomes an attached note of the new local row.
                    if (body != null && body.length() > 0) {
                        db.addAssNote(body, "", rowId, "appointments", "", Constants.noteTypeText, "", true);
                    }
                }
                getIntent().putExtra("RowId", rowId);
                String table = calendarProviderType;
                if (!isCalendarProvider) {
                    table = "appointments";
                }
                // Items attached to the source are moved to the new row before the source is
                // removed.
                controller.syncLinkedItems(convertRowId, fromTable, rowId, table, false);
                if (prefs.isLinkAppointmentsToGoals()) {
                    if (fromTable.equals("tasks")) {
                        parentGoalId = sourceGoalId;
                    } else if (fromTable.equals("goals")) {
                        parentGoalId = db.getGoalParent(convertRowId);
                    }
                    if (CommonUtils.isNotEmpty(parentGoalId)) {
                        setGoal(parentGoalId);
                    }
                }
                // Removes the source. Tasks first turn each subtask into a note on the new row and
                // delete the subtasks; a source appointment in provider mode is deleted from the
                // provider; goals, notes, subtasks and local appointments are marked deleted
                // forever.
                if (!fromTable.equals("goals")) {
                    if (fromTable.equals("tasks")) {
                        Cursor subTasks = db.getSubtasksForParent(convertRowId);
                        if (subTasks.getCount() > 0) {
                            while (!subTasks.isAfterLast()) {
                                String subTaskTitle = subTasks.getString(subTasks.getColumnIndex("title"));
                                db.addAssNote(subTaskTitle, "", rowId, table, "", Constants.noteTypeText, "", true);
                                subTasks.moveToNext();
                            }
                            subTasks.close();
                            db.deleteSubtasksForParent(convertRowId);
                        }
                        db.markDeletedForever(fromTable, convertRowId);
                    } else if (!fromTable.equals("notes")) {
                        if (fromTable.equals("appointments")) {
                            if (isCalendarProvider) {
                                calendarProvider.deleteEvent(CommonUtils.parseLong(convertRowId));
                            } else {
                                db.markDeletedForever(fromTable, convertRowId);
                            }
                        } else if (fromTable.equals("subtasks")) {
                            db.markDeletedForever(fromTable, convertRowId);
                        }
                    } else {
                        db.markDeletedForever(fromTable, convertRowId);
                    }
                } else {
                    db.markDeletedForever(fromTable, convertRowId);
                }
            }
            getIntent().removeExtra(fromTable);
            getIntent().putExtra("RowId", rowId);
            // Notes may have been added above, so the note table is pushed to the cloud.
            controller.pushCloudChange(CloudSync2.SyncTable.ASS_NOTES);
        }
    }

    /**
     * Moves the end date one day on and re-reads the ints, so month and year roll over: day 31
     * becomes day 1 of the next month.
     */
    public void setEndToNextDay() {
        Calendar calendar = CommonUtils.parseCalendar(endDate, "yyyy-MM-dd HH:mm:ss", false);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        endYear = calendar.get(Calendar.YEAR);
        endMonth = calendar.get(Calendar.MONTH);
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * True when the start is not before the end, so equal start and end count as start after end.
     */
    public boolean isStartAfterEnd() {
        return !CommonUtils.isBefore(
                CommonUtils.formatDateTime(startYear, startMonth, startDay, startHour, startMinute, 0, 0, "yyyy-MM-dd HH:mm:ss"),
                CommonUtils.formatDateTime(endYear, endMonth, endDay, endHour, endMinute, 0, 0, "yyyy-MM-dd HH:mm:ss"),
                "yyyy-MM-dd HH:mm:ss", false);
    }

    /**
     * True when both fall on the same day and the end's minute of day is not after the start's:
     * 9:30 is 570 and 9:00 is 540, so start 9:30 with end 9:00 gives true.
     */
    public boolean isSameDayEndBeforeStart() {
        return CommonUtils.isSameDay(
                CommonUtils.formatDateTime(startYear, startMonth, startDay, startHour, startMinute, 0, 0, "yyyy-MM-dd HH:mm:ss"),
                CommonUtils.formatDateTime(endYear, endMonth, endDay, endHour, endMinute, 0, 0, "yyyy-MM-dd HH:mm:ss"),
                "yyyy-MM-dd HH:mm:ss") && startHour * 60 + startMinute >= endHour * 60 + endMinute;
    }

    /**
     * Request codes: 50 is calendar choice, 100 is title editor, 11 is goal picker and 407 is
     * sticker picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Attachments and sharing see every result first; the request codes below are handled
        // after them.
        CommonUtils.log("ONACTIVITY RESULT EDIT APP");
        AttachmentsManager manager = attachmentsManager;
        if (manager != null) {
            manager.onActivityResult(requestCode, resultCode, intent);
        } else {
            CommonUtils.log("onActivityResult ATTA EDIT IS NULL ");
        }
        String isotimerTable = isotimerEventsType;
        String table = !prefs.isCalendarProviderEnabled() ? "appointments" : isotimerTable;
        sharingsHelper.initIds(this, rowId, table);
        sharingsHelper.onActivityResult(this, requestCode, resultCode, intent);
        if (requestCode == 50) {
            // A chosen local calendar also sets the row's colors from that calendar's preferences;
            // a provider event is recreated in the new calendar.
            if (resultCode == RESULT_OK && intent != null) {
                String previousCalendarId = calendarId;
                calendarId = intent.getExtras().getString("googleCalendarID");
                if (isCalendarProvider) {
                    changeProviderCalendar(calendarId);
                } else {
                    String calendarBgColor = prefs.getCalendarBackgroundColorOrDefault(calendarId);
                    String calendarFgColor = prefs.getCalendarForegroundColorOrDefault(calendarId);
                    db.updateAppointmentCalendarAndColors(rowId, calendarId, calendarBgColor, calendarFgColor);
                }
                initCalendarRow();
                moveToCalendar(rowId, previousCalendarId);
            }
        } else if (requestCode == 100) {
            if (intent != null && intent.hasExtra("note_title") && intent.hasExtra("note_rowId")) {
                String noteTitle = intent.getStringExtra("note_title");
                String noteRowId = intent.getStringExtra("note_rowId");
                // Only result code 56 with both values applies a title; an empty new title is not
                // stored but still replaces the in-memory title, and the row is then reloaded.
                if (resultCode == 56 && noteTitle != null && noteRowId != null) {
                    changed = true;
                    if (noteTitle.length() > 0) {
                        if (isCalendarProvider) {
                            updateProviderTitle(noteTitle);
                        } else {
                            db.updateAppointmentTitle(noteRowId, noteTitle);
                        }
                    }
                    title = noteTitle;
                    rowId = noteRowId;
                    loadAndInit();
                }
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK && intent != null) {
                String selectedGoalId = intent.getStringExtra("goalRowId");
                String type = intent.getStringExtra("type");
                String selectedTitle = intent.getStringExtra("title");
                // A category choice is stored as a "cat_" key, or looked up by its title when no
                // id came back.
                if (type != null && type.equals("category")) {
                    if (CommonUtils.isNotEmpty(selectedGoalId)) {
                        selectedGoalId = "cat_" + selectedGoalId;
                    } else if (CommonUtils.isNotEmpty(selectedTitle)) {
                        selectedGoalId = PlanFuture.categoryKeyFor(db, selectedTitle);
                    }
                } else {
                    selectedGoalId = CommonUtils.nonNull(selectedGoalId);
                }
                setGoal(selectedGoalId);
                initGoal();
                // Cleared so the attachments block is rebuilt on the next initViews.
                attachmentsManager = null;
            }
        } else if (requestCode == 407 && intent != null) {
            // The sticker number defaults to 1 when the extra is missing, and the bar is created
            // when stickerBar is null.
            int sticker = intent.getIntExtra("STICKER_INTEGER", 1);
            if (stickerBar == null) {
                createStickerBar();
            }
            stickerBar.saveSticker(sticker);
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key leaves the same way as the header back button.
        goBack();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The database and preferences come first because the theme choice reads the tablet flag
        // from them. The EXDATE column is added if missing before any row is read. Saved state
        // puts the row id and origin back into the intent so loadAndInit in onResume finds them.
        super.onCreate(bundle);
        db = new EgoTimerDatabase(this);
        db.open();
        prefs = new AppPrefs(this, db);
        // Dialog theme hides the title bar.
        if (prefs.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }
        controller = new AppController(this);
        calendarProvider = new CalendarProvider(this);
        reminderManager = new ReminderManager(this, controller, prefs, db);
        setContentView(com.selnevik.egoTimerLight.R.layout.editappointment);
        if (!db.columnExists("appointments", "EXDATE")) {
            db.addExdateColumn();
        }
        dialogWidth = ViewHelpers.getDisplayWidth(this);
        sharingsHelper = new SharingsHelper(this, db, controller, prefs);
        sharingsHelper.hideSharings();
        density = getResources().getDisplayMetrics().density;
        amPmFormat = prefs.isAmPm();
        if (bundle != null) {
            String savedRowId = bundle.getString("strRowId");
            origin = bundle.getString("origin");
            eventRowId = bundle.getLong("rowId_internal");
            Intent intent = getIntent();
            intent.putExtra("RowId", savedRowId);
            intent.putExtra("origin", origin);
        }
    }

    @Override
    public void onPause() {
        // The fade transition is applied on pause and again on resume.
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CommonUtils.log("Edit APp: onRequestPermissionsResult " + requestCode);
        // Permission answers are passed on to PermissionHelper.
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // The row is reloaded on every resume, then changed is cleared so only edits made after
        // the reload count.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onResume();
        loadAndInit();
        changed = false;
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Saves what onCreate restores after the activity is recreated.
        super.onSaveInstanceState(bundle);
        bundle.putString("strRowId", rowId);
        bundle.putString("origin", origin);
        bundle.putLong("rowId_internal", eventRowId);
    }

    @Override
    public void onStop() {
        // Releases the controller's resources when the screen stops.
        controller.release();
        super.onStop();
    }

    /**
     * A range is valid only when the start is strictly before the end and, on a single day, the
     * end's minute of day is after the start's.
     */
    public boolean isValidRange() {
        boolean notReversed = !isSameDayEndBeforeStart();
        return isStartAfterEnd() ? false : notReversed;
    }

    /**
     * True when a repeat period or any weekday flag is set.
     */
    public boolean isRepeating() {
        return repeatXDays.length() > 0 || routineMo.equalsIgnoreCase("true") || routineTu.equalsIgnoreCase("true")
                || routineWe.equalsIgnoreCase("true") || routineTh.equalsIgnoreCase("true")
                || routineFr.equalsIgnoreCase("true") || routineSa.equalsIgnoreCase("true")
                || routineSu.equalsIgnoreCase("true");
    }

    /**
     * Loads only the standard reminders of this row from the table that fits the storage mode.
     */
    public void loadReminders() {
        String table = isCalendarProvider ? calendarProviderType : "appointments";
        reminders = reminderManager.queryReminders(rowId, table, ModelConstants.TYPE_STANDARD);
    }

    /**
     * Clears monthlyRule and the repeat end. Provider events also lose repeatXDays and get a rule
     * written; local rows clear the repeatXdays and repeats_count columns while the in-memory
     * repeatXDays keeps its value.
     */
    public void clearRepeatEnd() {
        monthlyRule = "";
        repeatEndDate = "";
        if (isCalendarProvider) {
            repeatXDays = "";
            updateProviderRepeats();
        } else {
            db.updateRepeatXdays(rowId, "");
            db.updateRepeatsCount(rowId, "");
        }
    }

    /**
     * Marks the row edited, expands repeating instances at once from the current values, then
     * closes, which runs finish.
     */
    public void onDone() {
        db.markAppointmentEdited(rowId);
        if (repeatXDays.length() > 0 || routineMo.equalsIgnoreCase("true") || routineTu.equalsIgnoreCase("true")
                || routineWe.equalsIgnoreCase("true") || routineTh.equalsIgnoreCase("true")
                || routineFr.equalsIgnoreCase("true") || routineSa.equalsIgnoreCase("true")
                || routineSu.equalsIgnoreCase("true")) {
            String endValue;
            if (!allDay) {
                startUtc = CommonUtils.localToUtc(startDate, "yyyy-MM-dd HH:mm:ss");
                endValue = CommonUtils.localToUtc(endDate, "yyyy-MM-dd HH:mm:ss");
            } else {
                startUtc = startDate;
                endValue = endDate;
            }
            endUtc = endValue;
            new RecurringEventExpander(false, rowId, this, title, startUtc, endUtc, "", repeatXDays, routineMo,
                    routineTu, routineWe, routineTh, routineFr, routineSa, routineSu, repeatEndDate, repeatCount,
                    repeatInterval, colorValue, fgColor, CommonUtils.splitCommaList(exDate, 19), true, false);
        }
        closeEditor();
    }

    /**
     * An invalid end only shows a toast; the end strings are not rebuilt, so the stored end stays
     * as it was.
     */
    public void onEndDatePicked() {
        if (isValidRange()) {
            onEndDateChanged();
        } else {
            showStartAfterEndToast("date");
        }
    }

    /**
     * If the new start passes the end, the end ints first take the start day, and 23:59 when the
     * time is still not after the start, and the end is saved; onStartDateChanged then runs as for
     * any start change.
     */
    public void onStartDatePicked() {
        if (!isValidRange()) {
            endYear = startYear;
            endMonth = startMonth;
            endDay = startDay;
            if (!isValidRange()) {
                endHour = 23;
                endMinute = 59;
            }
            buildEndStrings();
            updateEndTimeText();
            onEndDateChanged();
        }
        onStartDateChanged();
    }

    /**
     * The all-day bar opens the start time dialog, where all-day can be turned off.
     */
    public void initAllDayButton() {
        allDayView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.showStartTimePicker();
                if (EditAppointment.this.isRepeating()) {
                    EditAppointment.this.changed = true;
                }
            }
        }, Settings.getAllDayBackground(), com.selnevik.egoTimerLight.R.drawable.bg_shape_orange_5corner));
    }

    /**
     * Same pattern for the end date: picker first, then changed for repeating items.
     */
    public void initEndDateButton() {
        int buttonBackground = Settings.getButtonBackground();
        endDateView.setBackgroundResource(buttonBackground);
        endDateView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.showEndDatePicker();
                if (EditAppointment.this.isRepeating()) {
                    EditAppointment.this.changed = true;
                }
            }
        }, buttonBackground, com.selnevik.egoTimerLight.R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Same pattern for the end time.
     */
    public void initEndTimeButton() {
        int buttonBackground = Settings.getButtonBackground();
        endTimeView.setBackgroundResource(buttonBackground);
        endTimeView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object object) {
                EditAppointment.this.showEndTimePicker();
                if (EditAppointment.this.isRepeating()) {
                    EditAppointment.this.changed = true;
                }
            }
        }, buttonBackground, com.selnevik.egoTimerLight.R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Shows the linked goal or category when goal linking is on. Provider events read the link
     * from the goal link table; category keys show the category title without a path, and goals
     * show their title and task path. An empty title is shown as blank spaces.
     */
    public void initGoal() {
        View goalButton = findViewById(com.selnevik.egoTimerLight.R.id.btnGoalParent);
        View goalHeader = findViewById(com.selnevik.egoTimerLight.R.id.txtGoalParentHeader);
        View goalDivider = findViewById(com.selnevik.egoTimerLight.R.id.GoalParentDivider);
        if (goalButton != null && goalHeader != null && goalDivider != null) {
            if (prefs.isLinkAppointmentsToGoals()) {
                goalButton.setVisibility(View.VISIBLE);
                goalHeader.setVisibility(View.VISIBLE);
                goalDivider.setVisibility(View.VISIBLE);
                TextView goalTitleView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtGoalParent);
                TextView goalPathView = (TextView) findViewById(com.selnevik.egoTimerLight.R.id.txtGoalParentParent);
                if (isCalendarProvider) {
                    Cursor goalCursor = db.getGoalParentsForAppointment(rowId);
                    if (goalCursor != null) {
                        if (goalCursor.getCount() > 0) {
                            goalId = goalCursor.getString(goalCursor.getColumnIndex("assGoalId"));
                        }
                        goalCursor.close();
                    }
                }
                String currentGoalId = goalId;
                boolean hasGoal = CommonUtils.isNotEmpty(currentGoalId);
                String goalPath = "";
                String goalTitle;
                String goalKind;
                if (hasGoal) {
                    if (PlanFuture.isCategoryKey(goalId)) {
                        String categoryId = PlanFuture.stripCategoryPrefix(goalId);
                        goalTitle = db.getCategoryTitle(categoryId);
                        goalKind = "category";
                    } else {
                        goalTitle = db.getGoalTitle(currentGoalId);
                        goalKind = "goal";
                    }
                } else {
                    goalKind = "goal";
                    goalTitle = "";
                }
                String shownTitle = CommonUtils.nonNull(goalTitle);
                goalTitleView.setText(shownTitle.length() <= 0 ? "       " : shownTitle);
                if (goalKind.equals("goal")) {
                    // Only goals have a parent path.
                    goalPath = controller.buildTaskPath(goalId, false);
                }
                if (goalPath.length() > 0) {
                    goalPathView.setVisibility(View.VISIBLE);
                    goalPathView.setText(goalPath);
                } else {
                    goalPathView.setVisibility(View.GONE);
                }
                goalTitleView.setTextColor(Settings.getGoalTextColor());
                goalPathView.setTextColor(Settings.getGoalTextColor());
                int buttonBackground = Settings.getButtonBackground();
                goalButton.setBackgroundResource(buttonBackground);
                goalButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                    @Override
                    public void onResult(Object object) {
                        EditAppointment.this.selectGoal();
                    }
                }, buttonBackground, com.selnevik.egoTimerLight.R.drawable.bg_shape_selector_yellow));
            } else {
                goalButton.setVisibility(View.GONE);
                goalHeader.setVisibility(View.GONE);
                goalDivider.setVisibility(View.GONE);
            }
        }
    }
}
