/*
 * Shows one occurrence of a repeating appointment without editing it in place, and routes every
 * edit attempt into a choice between editing only this occurrence or the whole series in
 * EditAppointment. It also deletes either this occurrence or the whole series. onCreate builds the
 * prefs, database, controller and reminder manager. Each onResume then runs loadIntentExtras,
 * which reads the extras and calls populateViews. populateViews loads dates either from calendar
 * provider instance millis or from a repeating_appointments row, then fills the date and time
 * buttons. Closing goes through finishWithResult, which answers the caller according to the origin
 * extra.
 */
package com.selnevik.egoTimer.Edit;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.assignTime;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.ReminderManager;
import com.selnevik.egoTimer.Models.ModelConstants;
import com.selnevik.egoTimer.SideActivities.ReminderAlert;
import com.selnevik.egoTimer.Sync.GoogleSyncManager;
import com.selnevik.egoTimer.UI.AttachmentsManager;
import com.selnevik.egoTimer.UI.ConvertItemHelper;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimerLight.R;
import calendar.provider.access.CalendarProvider;

public class EditOccurrence extends FragmentActivity {

    /**
     * Selects calendar provider mode over local database mode; loadIntentExtras overwrites it from
     * prefs on every resume, so the initial false lasts only until the first onResume.
     */
    boolean fromCalendarProvider = false;

    EgoTimerDatabase database;
    ReminderManager reminderManager;
    AppPrefs prefs;
    AppController controller;
    AttachmentsManager attachmentsManager;
    CalendarProvider cp;

    /**
     * Holds the occurrence row only while loadOccurrence runs; that method opens and closes it.
     */
    Cursor cursor;

    /**
     * Filled from intent extras by loadIntentExtras, and in local mode partly overwritten from the
     * database row by loadOccurrence: appointmentId and title from the row replace the extras'
     * values.
     */
    String origin, rowId, currDateString, title, dfNumbering,
            instanceStart, instanceEnd, startDate,
            calendarId, timezone, appointmentId, description,
            originalDate, reminder, editedDateTime;

    /**
     * startDate and endDate use "yyyy-MM-dd" for all-day events and "yyyy-MM-dd HH:mm:ss"
     * otherwise; startTime and endTime are "HH:mm" strings.
     */
    String startTime, endTime, endDate;

    Button startDateButton, startTimeButton, endTimeButton, endDateButton;

    /**
     * Date parts with a 0-based month, used as fallbacks; populateViews overwrites them whenever
     * startDate or endDate is non-empty.
     */
    int startYear = 2012;
    int startMonth = 0;
    int startDay = 1;
    int endYear = 2012;
    int endMonth = 0;
    int endDay = 1;

    CheckBox reminderCheckBox;
    ImageView addReminderButton;

    /**
     * Set by populateViews and sent back to a Calendar caller in finishWithResult.
     */
    boolean overlappingAppointment;

    /**
     * Read once in onCreate; when set, the time text goes through CommonUtils.formatTimeTo12Hour
     * before display.
     */
    boolean use24HourFormat = false;

    /**
     * Comes from the ALL_DAY extra, and in local mode from the stored date's length; it picks the
     * date pattern and hides the time buttons.
     */
    boolean allDay = false;
    TextView titleView;

    /**
     * A tap on the title opens the whole series, with the yellow selector as the pressed drawable.
     */
    private void styleTitle() {
        titleView.setTextColor(Settings.getTitleTextColor());
        int bgId = Settings.getTitleBackground();
        titleView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object value) {
                openWholeSeries();
            }
        }, bgId, R.drawable.bg_shape_selector_yellow));
    }

    private void setupAddReminderTouch() {

        // Only ACTION_DOWN shows the highlight, and any other action (move, cancel, up) clears it.
        // Only ACTION_UP opens the edit choice. Returning true claims the whole gesture, so the
        // later UP event reaches this listener.
        addReminderButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_app_orange);
                } else {
                    v.setBackgroundResource(0);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showEditChoice();
                    }
                }

                return true;
            }
        });
    }

    /**
     * The null check keeps repeated onResume calls from building a second attachments manager.
     * Attachments are keyed by the occurrence rowId locally and by the parent appointmentId in
     * calendar provider mode. The description comes from the intent extras.
     */
    private void setupReminderPanel() {

        if (attachmentsManager == null) {
            String tag = EditAppointment.isotimerEventsType;
            String idToUse = !fromCalendarProvider ? rowId : appointmentId;
            attachmentsManager = new AttachmentsManager(this, controller, idToUse, tag,
                    database);
            ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
            attachmentsManager.setScrollView(scrollView);

            attachmentsManager.setDescription(description, "");

            attachmentsManager.refresh();
        }
    }

    private void setupDeleteButton() {
        ImageView imgDel = (ImageView) findViewById(R.id.btnDelete);

        int defId;
        int actId;
        // Grey or coloured delete drawables follow the coloured-topbar setting, matching the icon
        // set in styleViews.
        if (!Settings.useColoredTopbarIcons()) {
            defId = R.drawable.btndelete_topbar_grey;
            actId = R.drawable.btndelete_topbar_grey_pressed;
        } else {
            defId = R.drawable.btndelete_topbar;
            actId = R.drawable.btndelete_topbar_pressed;
        }
        imgDel.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object value) {
                showDeleteDialog();
            }
        }, defId, actId));
    }

    /**
     * Installs the header through ToolbarButtons; its callback leaves via finishWithResult so a
     * Calendar caller still receives its result.
     */
    private void showChoiceDialog() {
        ToolbarButtons toolbar = new ToolbarButtons();
        toolbar.setupHeaderShadow(EditOccurrence.this, new ResultListener() {
            @Override
            public void onResult(Object value) {
                finishWithResult();
            }
        }, true);
    }

    private void setupConvertOption() {
        ViewStyler.setMenuButton(this, new ResultListener() {
            @Override
            public void onResult(Object value) {
                showConvertMenu();
            }
        });
    }

    /**
     * Sets up the share action for this row of repeating_appointments, passing an empty string as
     * the extra title.
     */
    private void setupRecurrenceView() {
        final String tblToUse = "repeating_appointments";
        final String strTitle = "";
        ViewStyler.setShareAction(this, controller, rowId, title, strTitle, tblToUse);
    }

    private void styleDividers() {
        ViewStyler.applyViewBackground(findViewById(R.id.dividerReminders));
        ViewStyler.applyViewBackground(findViewById(R.id.divider1));
        ViewStyler.applyViewBackground(findViewById(R.id.divider2));

    }

    /**
     * Styling is applied after the views have been populated, and the header button padding
     * depends on whether the device counts as a small phone.
     */
    private void setupViews() {
        styleViews();
        styleDividers();
        ViewStyler.setHeaderTitle(this, "repeating_appointments");

        ViewStyler.setHeaderButtonPadding(this,
                ViewHelpers.dpToPixels(this, 5),
                prefs.isSmallPhone());
    }

    /**
     * The box shows whether the parent appointment has reminders, but a click unchecks it at once
     * and opens the edit choice. Reminders are therefore changed through the edit screens, not
     * toggled here.
     */
    private void setupCheckBox() {
        boolean hasReminder = reminderManager.hasReminders(appointmentId);
        reminderCheckBox.setChecked(hasReminder);
        reminderCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderCheckBox.setChecked(false);
                showEditChoice();
            }
        });
    }

    private void styleViews() {
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtFrom));
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtTo));
        ViewStyler.styleTextView((TextView) findViewById(R.id.btnStartDate));
        ViewStyler.styleTextView((TextView) findViewById(R.id.btnEndDate));
        ViewStyler.styleTextView((TextView) findViewById(R.id.btnStartTime));
        ViewStyler.styleTextView((TextView) findViewById(R.id.btnEndTime));
        // The all-day label and the menu icon may be missing from the layout, so both are
        // null-checked; the delete icon is used without a check.
        TextView btnAllDay = (TextView) findViewById(R.id.btnAllDay);
        if (btnAllDay != null)
            ViewStyler.styleTextView(btnAllDay);

        ViewStyler.styleCheckBox((CheckBox) findViewById(R.id.chkReminder));

        ImageView imgDel = (ImageView) findViewById(R.id.btnDelete);
        ImageView imgMenu = (ImageView) findViewById(R.id.btnMenu);

        if (Settings.useColoredTopbarIcons()) {
            imgDel.setImageResource(R.drawable.btndelete_topbar);
            if (imgMenu != null)
                imgMenu.setImageResource(R.drawable.menu_edit);

        } else {
            imgDel.setImageResource(R.drawable.btndelete_topbar_grey);
        }
        ViewStyler.stylePrimaryText((TextView) findViewById(R.id.TextViewEditTask));
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtAddAttachment));

    }

    /**
     * The menu has one entry, "Convert to", and its handler passes the chosen label on to
     * onConvertSelected.
     */
    private void showConvertMenu() {
        final String[] options = {getString(R.string.ConvertTo)};
        final ItemsDialog dialog = new ItemsDialog(this);
        ResultListener onConvert = new ResultListener() {
            @Override
            public void onResult(Object selection) {
                // The dialog reports the index of the selected item, and that index points into
                // options.
                Integer position = (Integer) selection;
                onConvertSelected(options[position.intValue()].toString());
                dialog.dismiss();
            }
        };
        dialog.createDialog("", options, onConvert).show();
    }

    /**
     * Looks up the snooze reminder id stored for this appointment and trigger time, and arms the
     * alarm under that id. It then records the snooze, so a later lookup for the same time returns
     * the same id. appointmentId is turned into a number with CommonUtils.parseLongOrZero.
     */
    private void scheduleReminder(long triggerAtMillis) {

        long appointmentid = CommonUtils.parseLongOrZero(appointmentId);
        int currSnoozeReminderId = database.getSnoozeReminderId(appointmentid,
                triggerAtMillis);

        ReminderAlert.scheduleAlarm(EditOccurrence.this, triggerAtMillis,
                currSnoozeReminderId);
        database.insertSnoozeReminder(triggerAtMillis, appointmentid, currSnoozeReminderId);
    }

    private void onConvertSelected(String option) {

        // The match is on the displayed label, so the label shown in showConvertMenu and the one
        // compared here must stay the same string.
        if (option.equals(getString(R.string.ConvertTo))) {
            showConvertDialog();
        }

    }

    /**
     * The local variable reads the calendar provider preference again instead of using the field,
     * so both always reflect the current setting.
     */
    private void cancelOccurrenceReminders() {
        boolean fromCalendarProvider = prefs.isCalendarProviderEnabled();
        /* Cancel invalid reminder */
        if (fromCalendarProvider) {
            // In calendar provider mode the instance's start millis identify the day whose
            // reminders are cancelled.
            String startMillis = instanceStart;
            reminderManager.cancelRemindersOnDate(appointmentId,
                    EditAppointment.calendarProviderType, startMillis);
        } else {
            // Locally, startDate is parsed with the pattern that fits its length and turned into
            // epoch millis, which then identify the day in repeating_appointments.
            String table = "repeating_appointments";
            String startDateStr = startDate;
            String startMillis = Long.toString(CommonUtils.toCalendar(startDateStr,
                    CommonUtils.getDatePattern(startDateStr), false).getTimeInMillis());

            reminderManager.cancelRemindersOnDate(appointmentId, table,
                    startMillis);
        }
    }

    private void rescheduleSnoozeReminder() {
        // Runs off the UI thread because it reads the database and may schedule an alarm. It takes
        // the latest snooze start stored for the appointment and compares its day with this
        // occurrence's start.
        CommonUtils.runInBackground(new Runnable() {
            @Override
            public void run() {

                long appointmentIdLong = CommonUtils.parseLongOrZero(appointmentId);
                long reminderInThePast = database
                        .getLatestSnoozeStart(appointmentIdLong);

                String dateStartStr = startDate;
                String dateFormat = "yyyy-MM-dd HH:mm:ss";
                // All-day start dates have no time part, so the parse pattern must match the
                // shorter "yyyy-MM-dd" form.
                if (allDay) {
                    dateFormat = "yyyy-MM-dd";
                }
                long dateStartLong = CommonUtils
                        .parseUtcMillis(dateStartStr, dateFormat);

                int daysDif = CommonUtils.daysBetween(reminderInThePast,
                        dateStartLong);
                // A snooze is re-armed only if it falls on the same day as the occurrence
                // (difference 0) and is still in the future. This runs after
                // cancelOccurrenceReminders cleared that day, so only a pending snooze for that
                // day comes back.
                if (daysDif == 0 && reminderInThePast > System.currentTimeMillis()) {
                    scheduleReminder(reminderInThePast);
                }
            }
        });
    }

    /**
     * After a repeating item is converted, the edit screen for this occurrence opens, and that
     * closes this activity.
     */
    private void showConvertDialog() {

        ConvertItemHelper helper = new ConvertItemHelper(this,
                "repeating_appointments", rowId);
        helper.setOnRepeatAppointmentConvert(new ResultListener() {
            @Override
            public void onResult(Object value) {
                openEditScreen();
            }
        });
        helper.showConvertDialog();

    }

    /**
     * Passes its argument straight to database.deleteRepeatingAppointments; deleteOccurrence calls
     * it with the parent appointmentId.
     */
    public void saveTitle(String title) {
        database.deleteRepeatingAppointments(title);
    }

    /**
     * Hands this single occurrence to EditAppointment for editing. In calendar provider mode the
     * conv_ extras carry the instance millis, calendar, timezone, parent id and an all-day flag,
     * and fromTable names the instances table. Locally, fromTable is repeating_appointments and
     * dateGT carries startDate. This activity then finishes so it does not stay behind the editor
     * with stale data.
     */
    public void openEditScreen() {

        Intent intent;
        intent = new Intent(EditOccurrence.this, EditAppointment.class);

        Bundle b = new Bundle();
        b.putString("RowId", rowId);

        if (fromCalendarProvider) {

            b.putString("fromTable", "table_instances_calendar_provider");
            b.putString("conv_title", title);
            b.putString("conv_startMillis", instanceStart);
            b.putString("conv_endMillis", instanceEnd);
            b.putString("conv_calendarID", calendarId);
            b.putString("conv_timezone", timezone);
            b.putString("conv_parent_rowid", appointmentId);
            String isAllday = CommonUtils.boolToFlag(allDay);
            b.putString("conv_ALL_DAY", isAllday);
        } else {
            b.putString("fromTable", "repeating_appointments");
            b.putString("dateGT", startDate);
        }

        b.putString("origin", "edit");
        b.putString("currDateString", currDateString);

        intent.putExtras(b);

        startActivity(intent);
        EditOccurrence.this.finish();
    }

    /**
     * The first item deletes only this occurrence; the second asks for confirmation before
     * deleting the whole series.
     */
    public void showDeleteDialog() {
        final String[] items = new String[]{getString(R.string.DeleteOccurrence),
                getString(R.string.DeleteAllEventsInThisSeries)};

        final ItemsDialog dialog = new ItemsDialog(this);

        ResultListener onSelect =
                new ResultListener() {
                    @Override
                    public void onResult(Object selection) {
                        if ((Integer) selection == 0) {
                            deleteThisOccurrence();
                        } else {
                            showDeleteRepeatConfirm();
                        }
                        dialog.dismiss();
                    }
                };

        dialog.createDialog(getString(R.string.Delete),
                items, onSelect)
                .show();
    }

    /**
     * Deletes the whole series. In calendar provider mode it removes the parent event, and removes
     * its goal link when appointments are linked to goals. Locally it deletes the repeating rows
     * for the parent, then opens EditAppointment with Action "delete" on the parent. Both branches
     * finish this activity.
     */
    public void deleteOccurrence() {

        /* DELETE COMPLETELY */
        if (fromCalendarProvider) {

            String parentIdStr = appointmentId;
            long parentId = CommonUtils.parseLongOrZero(parentIdStr);
            cp.deleteEvent(parentId);

            boolean deleteFollowing = prefs.isLinkAppointmentsToGoals();
            if (deleteFollowing) {
                database.deleteGoalParent(parentIdStr);
            }

        } else {
            saveTitle(appointmentId);
            Intent intent = new Intent(EditOccurrence.this, EditAppointment.class);

            Bundle b = new Bundle();
            b.putString("RowId", appointmentId);

            b.putString("Action", "delete");

            b.putString("origin", "edit");
            intent.putExtras(b);

            startActivity(intent);
        }
        EditOccurrence.this.finish();

    }

    /**
     * Order matters: reminders for this occurrence's day are cancelled first, while instanceStart
     * and startDate still describe it. Then the occurrence is excluded from the series. Then the
     * change is pushed to the cloud, and a pending same-day snooze is restored.
     */
    public void deleteThisOccurrence() {
        cancelOccurrenceReminders();

        if (fromCalendarProvider) {
            String bInstanceStart = instanceStart;
            String bInstanceEnd = instanceEnd;
            String bAppointmentId = appointmentId;
            // The calendar provider event is left intact; the controller records this instance as
            // deleted.
            controller.insertDeletedInstance(bInstanceStart, bInstanceEnd, bAppointmentId);

        } else {
            // The parent appointment's exdate list is read into editedDateTime, the original date
            // of this occurrence is added to it, and that list is written back as the exdate, so
            // the series skips this date from now on.
            Cursor parent = database.getAppointmentDetails(appointmentId);
            // A missing parent row, or one with no rows, leaves editedDateTime with whatever it
            // held before.
            if (parent != null) {
                if (parent.getCount() > 0)
                    editedDateTime = parent.getString(parent.getColumnIndex("EXDATE"));
                parent.close();
            }
            // Combines this occurrence's original date with the existing exdate value through
            // CommonUtils.joinNonEmpty, so an empty list just becomes this date.
            editedDateTime = CommonUtils.joinNonEmpty(originalDate, editedDateTime);

            database.updateAppointmentExdate(editedDateTime, appointmentId);
            database.deleteRepeatingAppointment(rowId);
        }
        // The cloud change is pushed for the parent appointment in both modes, because the
        // exclusion belongs to the series.
        controller.pushCloudChangeForId(appointmentId, CloudSync2.SyncTable.APPOINTMENTS);

        // With Google auto-sync on, the sync is queued using the parent's Google event id and
        // calendar plus this occurrence's original date.
        if (prefs.isAutoSyncGoogleCalendar()) {
            String googleEventId = database.getGoogleId(appointmentId);
            String googleCalendarId = database.getAssocCalendar(appointmentId);
            GoogleSyncManager googleSyncManager = new GoogleSyncManager(this, false);
            googleSyncManager.queueCalendarSync(googleEventId, googleCalendarId, originalDate);
        }
        rescheduleSnoozeReminder();

        finishWithResult();
    }

    /**
     * Loads the occurrence row. A missing cursor or an empty row finishes the activity, and
     * populateViews then stops because startDate stays null on the first load.
     */
    public void loadOccurrence() {
        cursor = database.getRepeatingAppointment(rowId);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                appointmentId = cursor.getString(cursor
                        .getColumnIndex("appointment_id"));
                title = cursor.getString(cursor.getColumnIndex("title"));
                cursor.getString(cursor.getColumnIndex("status"));
                originalDate = cursor.getString(cursor.getColumnIndex("dateGT"));

                // A 10-character dateGT has the "yyyy-MM-dd" shape with no time, so it counts as
                // all-day and gets fixed 09:00 and 10:00 times. Longer values are UTC date-times
                // and are converted with CommonUtils.formatDateFromUtc.
                if (originalDate.length() == 10) {
                    allDay = true;
                    startDate = originalDate;
                    startTime = "09:00";
                } else {
                    allDay = false;
                    startDate = CommonUtils.formatDateFromUtc(originalDate, "yyyy-MM-dd HH:mm:ss");
                    startTime = CommonUtils.formatDateFromUtc(originalDate, "HH:mm");
                }

                String endDateUtc = cursor.getString(cursor.getColumnIndex("enddate"));
                // The end date follows the all-day decision made from the start date, not its own
                // length.
                if (allDay) {
                    endDate = endDateUtc;
                    endTime = "10:00";
                } else {
                    endDate = CommonUtils.formatDateFromUtc(endDateUtc, "yyyy-MM-dd HH:mm:ss");
                    endTime = CommonUtils.formatDateFromUtc(endDateUtc, "HH:mm");

                }

                reminder = cursor.getString(cursor.getColumnIndex("reminder"));
                // A null reminder becomes "" so later code can treat it as a string.
                if (reminder == null)
                    reminder = "";
                cursor.getString(cursor.getColumnIndex("reminderID"));
            } else {
                cursor.close();
                EditOccurrence.this.finish();
            }
        } else {
            EditOccurrence.this.finish();
            return;
        }

        cursor.close();
    }

    public void finishWithResult() {
        // A Calendar caller gets result code 10 with the current date, the overlap flag and origin
        // "Edit_App". A DFassignTime caller gets assignTime restarted with dfNumbering. Any other
        // origin just finishes.
        if (origin.equals("Calendar")) {

            Intent returnIntent = new Intent();

            Bundle b = new Bundle();
            b.putString("currDateString", currDateString);
            b.putBoolean("overlappingAppointment", overlappingAppointment);
            b.putString("origin", "Edit_App");
            returnIntent.putExtras(b);

            setResult(10, returnIntent);

        } else if (origin.equals("DFassignTime")) {

            Intent intent = null;
            intent = new Intent(EditOccurrence.this, assignTime.class);

            Bundle b = new Bundle();
            b.putString("dfNumbering", dfNumbering);
            intent.putExtras(b);
            startActivity(intent);
        }

        EditOccurrence.this.finish();

    }

    public void saveRecurrenceState() {

        // Reminders are queried on the appointments table locally, or on the calendar provider
        // type, for the parent appointment with the default value.
        String tableToUse = "appointments";
        if (fromCalendarProvider) {
            tableToUse = EditAppointment.calendarProviderType;
        }

        reminderManager.queryReminders(appointmentId, tableToUse, ModelConstants.DEFAULT_VALUE);

    }

    /**
     * Each date and time button gets the themed background and opens the edit choice on tap
     * instead of a picker, because an occurrence is never edited in place. The other three style
     * methods follow the same pattern.
     */
    public void styleEndDateButton() {
        int bgId = Settings.getButtonBackground();

        endDateButton.setBackgroundResource(bgId);

        endDateButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object value) {
                showEditChoice();
            }
        }, bgId, R.drawable.bg_shape_selector_yellow));
    }

    public void styleEndTimeButton() {
        int bgId = Settings.getButtonBackground();

        endTimeButton.setBackgroundResource(bgId);

        endTimeButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object value) {
                showEditChoice();
            }
        }, bgId, R.drawable.bg_shape_selector_yellow));
    }

    public void styleStartDateButton() {
        int bgId = Settings.getButtonBackground();

        startDateButton.setBackgroundResource(bgId);

        startDateButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object value) {
                showEditChoice();
            }
        }, bgId, R.drawable.bg_shape_selector_yellow));
    }

    public void styleStartTimeButton() {

        int bgId = Settings.getButtonBackground();

        startTimeButton.setBackgroundResource(bgId);

        startTimeButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object value) {
                showEditChoice();
            }
        }, bgId, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Builds the displayed dates from the instance start and end millis. An all-day instance is
     * formatted in GMT, so its calendar date does not move with the device time zone, and gets
     * fixed 09:00 and 10:00 times. A timed instance is formatted in local time, and its HH:mm is
     * taken from that string. This path reads no stored reminder text.
     */
    public void loadFromCalendarProvider() {

        // The pattern chosen here is used only in the timed branch below.
        String dateFormat = "yyyy-MM-dd HH:mm:ss";
        if (allDay) {
            dateFormat = "yyyy-MM-dd";
        }

        if (allDay) {
            startDate = CommonUtils.formatMillisInGmt(instanceStart, "yyyy-MM-dd");
            endDate = CommonUtils.formatMillisInGmt(instanceEnd, "yyyy-MM-dd");
            startTime = "09:00";
            endTime = "10:00";
        } else {
            startDate = CommonUtils.millisToLocalDate(instanceStart, dateFormat);
            endDate = CommonUtils.millisToLocalDate(instanceEnd, dateFormat);
            startTime = CommonUtils.convertDateFormat(startDate, dateFormat, "HH:mm");
            endTime = CommonUtils.convertDateFormat(endDate, dateFormat, "HH:mm");
        }

        reminder = "";

        saveRecurrenceState();

    }

    public void showDeleteRepeatConfirm() {

        // Deleting the whole series needs this second confirmation; cancel only closes the dialog.
        final ConfirmDialog confirmDelDialog = new ConfirmDialog(EditOccurrence.this, ViewHelpers.getRobotoBold(this));

        ResultListener onPressDelete =
                new ResultListener() {
                    @Override
                    public void onResult(Object selection) {
                        deleteOccurrence();
                        confirmDelDialog.dismiss();
                    }
                };

        ResultListener onPressCancel =
                new ResultListener() {
                    @Override
                    public void onResult(Object selection) {
                        confirmDelDialog.dismiss();
                    }
                };

        String message = getString(R.string.DeleteAppointmentThatHasRepeats);

        confirmDelDialog.createDialog(message, "", onPressDelete, onPressCancel);
        confirmDelDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results such as a picked attachment go to the attachments manager, which is still null
        // before the first onResume.
        if (attachmentsManager != null) {
            attachmentsManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prefs = new AppPrefs(this);
        if (prefs.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }
        controller = new AppController(this);
        cp = new CalendarProvider(this);

        database = new EgoTimerDatabase(this);
        database.open();
        setContentView(R.layout.editoccurrance);

        use24HourFormat = prefs.is24HourFormat();

        reminderManager = new ReminderManager(this, controller, prefs, this.database);
    }

    @Override
    public void onPause() {
        // Fade transitions are applied both when leaving and when resuming.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onResume();
        loadIntentExtras();

    }

    /**
     * Index 0 edits only this occurrence, and any other index opens the whole series.
     */
    public void showEditChoice() {

        final ItemsDialog dialog = new ItemsDialog(this);

        ResultListener onSelect =
                new ResultListener() {
                    @Override
                    public void onResult(Object selection) {
                        if ((Integer) selection == 0) {
                            openEditScreen();
                        } else {
                            openWholeSeries();
                        }
                        dialog.dismiss();
                    }
                };

        dialog.createDialog(getString(R.string.Edit),
                new String[]{getString(R.string.EditOnlyThisEvent),
                        getString(R.string.EditAllEventsInThisSeries),

                }, onSelect)
                .show();
    }

    /**
     * Opens the parent appointment with origin "Occurrence" and closes this activity.
     */
    public void openWholeSeries() {

        Intent intent;
        intent = new Intent(EditOccurrence.this, EditAppointment.class);

        Bundle b = new Bundle();
        b.putString("RowId", appointmentId);
        b.putString("currDateString", currDateString);
        b.putString("origin", "Occurrence");
        intent.putExtras(b);

        startActivity(intent);

        EditOccurrence.this.finish();
    }

    /**
     * Each missing extra gets a fixed default: "1" for rowId, "2" for dfNumbering, and empty
     * strings for the calendar provider fields. After that the buttons and the title view are
     * found. They must exist before populateViews sets their text and before the reminder panel is
     * set up with the final ids.
     */
    public void loadIntentExtras() {
        fromCalendarProvider = prefs.isCalendarProviderEnabled();

        if (getIntent().hasExtra("RowId")) {
            rowId = getIntent().getExtras().getString("RowId");
        } else {
            rowId = "1";
        }

        if (getIntent().hasExtra("currDateString")) {
            currDateString = getIntent().getExtras()
                    .getString("currDateString");
        } else {
            currDateString = "2010-01-01 00:00:00";
        }

        if (getIntent().hasExtra("origin")) {
            origin = getIntent().getExtras().getString("origin");
        } else {
            origin = "";
        }

        // The calendar_sheet extra is read but not stored.
        if (getIntent().hasExtra("calendar_sheet")) {
            getIntent().getExtras().getString("calendar_sheet");
        }

        if (getIntent().hasExtra("dfNumbering")) {
            dfNumbering = getIntent().getExtras().getString("dfNumbering");
        } else {
            dfNumbering = "2";
        }

        if (getIntent().hasExtra("instance_start")) {
            instanceStart = getIntent().getExtras().getString("instance_start");
        } else {
            instanceStart = "";
        }

        if (getIntent().hasExtra("instance_end")) {
            instanceEnd = getIntent().getExtras().getString("instance_end");
        } else {
            instanceEnd = "";
        }

        if (getIntent().hasExtra("strTitle")) {
            title = getIntent().getExtras().getString("strTitle");
        } else {
            title = "";
        }

        if (getIntent().hasExtra("ALL_DAY")) {
            String isAllDayStr = getIntent().getExtras().getString("ALL_DAY");
            allDay = CommonUtils.isFlagSet(isAllDayStr);
        } else {
            allDay = false;
        }

        if (getIntent().hasExtra("appointment_rowid")) {
            appointmentId = getIntent().getExtras().getString("appointment_rowid");
        } else {
            appointmentId = "";
        }

        if (getIntent().hasExtra("calendarID")) {
            calendarId = getIntent().getExtras().getString("calendarID");
        } else {
            calendarId = "";
        }

        if (getIntent().hasExtra("event_timezone")) {
            timezone = getIntent().getExtras().getString("event_timezone");
        } else {
            timezone = "";
        }

        if (getIntent().hasExtra("description")) {
            description = getIntent().getExtras().getString("description");
        } else {
            description = "";
        }

        // With reminders disabled, the reminder list and its divider are removed from the layout;
        // both are null-checked because a layout may lack them.
        if (!prefs.isEnableReminders()) {
            View llReminders = findViewById(R.id.llReminders);
            View dividerReminders = findViewById(R.id.dividerReminders);

            if (llReminders != null)
                llReminders.setVisibility(View.GONE);
            if (dividerReminders != null)
                dividerReminders.setVisibility(View.GONE);
        }

        startDateButton = (Button) findViewById(R.id.btnStartDate);
        startTimeButton = (Button) findViewById(R.id.btnStartTime);
        endTimeButton = (Button) findViewById(R.id.btnEndTime);
        endDateButton = (Button) findViewById(R.id.btnEndDate);

        styleStartDateButton();
        styleStartTimeButton();
        styleEndDateButton();
        styleEndTimeButton();

        titleView = (TextView) findViewById(R.id.txtTitle);

        populateViews();

        setupRecurrenceView();
        setupConvertOption();

        View llConvert = findViewById(R.id.llConvert);
        // The convert row is always hidden on this screen; conversion is reached through the menu
        // button instead.
        llConvert.setVisibility(View.GONE);

        showChoiceDialog();
        setupDeleteButton();
        setupReminderPanel();

        findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainLayoutBackground());
        findViewById(R.id.mainll1Border).setBackgroundResource(Settings.getSettingsBackground2());

        setupViews();
        styleTitle();

    }

    /**
     * Builds "year/month name/day" from the parsed parts and appends the weekday label of endDate
     * at an offset of 0, using the pattern that matches allDay.
     */
    public void updateEndDateText() {
        String endDateText = endYear + "/" + controller.getMonthName(endMonth, false) + "/" + endDay + " ";

        endDateText += controller.getWeekdayLabel(CommonUtils.getDateFieldPlus(endDate, "weekday", allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", 0), false);
        endDateButton.setText(endDateText);
    }

    public void updateEndTimeText() {
        String endTimeTxt = endTime;
        if (use24HourFormat) {
            endTimeTxt = CommonUtils.formatTimeTo12Hour(endTime);
        }
        endTimeButton.setText(endTimeTxt);
    }

    /**
     * Same layout as the end date text, built from startYear, startMonth, startDay and startDate.
     */
    public void updateStartDateText() {
        String startDateText = startYear + "/" + controller.getMonthName(startMonth, false) + "/" + startDay + " ";

        startDateText += controller.getWeekdayLabel(CommonUtils.getDateFieldPlus(startDate, "weekday", allDay ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", 0), false);
        startDateButton.setText(startDateText);
    }

    public void updateStartTimeText() {
        String startTimeTxt = startTime;
        if (use24HourFormat) {
            startTimeTxt = CommonUtils.formatTimeTo12Hour(startTime);
        }
        startTimeButton.setText(startTimeTxt);
    }

    public void populateViews() {

        // The data source follows fromCalendarProvider: instance millis from the extras, or the
        // local database row.
        if (fromCalendarProvider) {
            loadFromCalendarProvider();
        } else {
            loadOccurrence();
        }

        // finish() does not stop this method, so the explicit return keeps the parsing below from
        // running without a start date.
        if (startDate == null) {
            finish();
            return;
        }

        titleView.setText(title);

        // Reads fixed positions of the "yyyy-MM..." prefix: characters 0-4 give the year, 5-7 the
        // month and 8-10 the day. A month of "03" becomes 2 because Calendar months start at 0.
        if (startDate != null && startDate.length() > 0) {
            startYear = Integer.parseInt(startDate.substring(0, 4));
            startMonth = Integer.parseInt(startDate.substring(5, 7)) - 1; /* Java months are 0-based */
            startDay = Integer.parseInt(startDate.substring(8, 10));
        } else {
            startYear = 2012;
            startMonth = 0;
            startDay = 1;
        }

        updateStartDateText();

        if (startTime != null && startTime.length() > 0) {
            Integer.parseInt(startTime.substring(0, 2));
            Integer.parseInt(startTime.substring(3, 5));
        }

        updateStartTimeText();

        // The end date is split the same way, falling back to the defaults when it is empty.
        if (endDate != null && endDate.length() > 0) {
            endYear = Integer.parseInt(endDate.substring(0, 4));
            endMonth = Integer.parseInt(endDate.substring(5, 7)) - 1; /* Java months are 0-based */
            endDay = Integer.parseInt(endDate.substring(8, 10));
        } else {
            endYear = 2012;
            endMonth = 0;
            endDay = 1;
        }

        if (endTime != null && endTime.length() > 0) {
            Integer.parseInt(endTime.substring(0, 2));
            Integer.parseInt(endTime.substring(3, 5));
        }

        updateEndDateText();
        updateEndTimeText();

        // Only the day-of-month is compared: a start day of 5 and an end day of 6 set the flag,
        // and equal days clear it.
        if (endDay != startDay) {
            overlappingAppointment = true;
        } else {
            overlappingAppointment = false;
        }

        // These views are looked up again on every populate, and their listeners are attached once
        // they are found.
        reminderCheckBox = (CheckBox) findViewById(R.id.chkReminder);
        ViewGroup llReminderList = (ViewGroup) findViewById(R.id.llReminderList);
        addReminderButton = (ImageView) findViewById(R.id.btnAddReminder);

        setupAddReminderTouch();
        setupCheckBox();
        // All-day events hide the time buttons with INVISIBLE, which keeps their layout space so
        // the date rows do not shift.
        if (allDay) {
            startTimeButton.setVisibility(View.INVISIBLE);
            endTimeButton.setVisibility(View.INVISIBLE);
        } else {
            startTimeButton.setVisibility(View.VISIBLE);
            endTimeButton.setVisibility(View.VISIBLE);
        }
    }
}
