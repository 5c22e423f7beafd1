/*
 * Edits a single task stored in the local database and keeps the cloud log, reminders, linked
 * calendar events and widgets in step with each change. Each onResume calls refreshTask, which
 * works out the row id from the intent. When a "fromTable" extra is present it first turns a goal,
 * note, appointment, calendar event, subtask or task into a new task. LoadTaskTask then reads the
 * row off the UI thread into the activity's fields, and loadTask builds the views from those
 * fields. Controls write their change straight to the database through a matching save method,
 * which pushes a cloud change and, for shared or reassigned tasks, a sharing log entry. Repeats
 * are held either as seven weekday flags or as an "every X days" count, and child screens report
 * back through onActivityResult, which often ends in another refreshTask.
 */
package com.selnevik.egoTimer.Edit;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import calendar.provider.access.CalendarProvider;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.SharingsHelper;
import com.selnevik.egoTimer.Helpers.SharingsNotifier.LogAction;
import com.selnevik.egoTimer.Models.CategoryListBuilder.InactiveMode;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.SelectTaskParent;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.AttachmentsManager;
import com.selnevik.egoTimer.UI.ConvertItemHelper;
import com.selnevik.egoTimer.UI.StickerBar;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.PickerListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.CategoryDialog;
import com.selnevik.egoTimer.UI.dialogs.CategorySelectListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.DatePickerDialogs;
import com.selnevik.egoTimer.UI.dialogs.DatePickerHelper;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.dialogs.MultiChoiceDialog;
import com.selnevik.egoTimer.UI.dialogs.ReminderDialog;
import com.selnevik.egoTimer.myGoals_SelectCat;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EditTask extends FragmentActivity {

    /**
     * Static flag set to true on every onResume and not reset anywhere in this class, so it is
     * visible to other classes across instances.
     */
    public static boolean wasResumed;
    StickerBar stickerHelper;
    Dialog dialog;
    /**
     * Request code for EditAppointment. onActivityResult has no case for it, so the reply falls to
     * the default branch and the reload comes from the following onResume instead.
     */
    int editRequestCode = 10;
    ScrollView scrollView;
    EgoTimerDatabase dbHelper;
    AppController syncManager;
    LayoutInflater inflater;
    /**
     * Cloud user id read from prefs in onCreate. An assignee different from this id marks the task
     * as assigned to someone else.
     */
    long initialUserId;

    /**
     * Five dp in pixels, computed once in onCreate and passed on as the header button padding.
     */
    int paddingPx;
    CalendarProvider calendarProvider;

    /**
     * Builds the sharing layout and the assignment picker. Its ids are set again in populateViews
     * and onActivityResult, so it follows the current mRowId.
     */
    SharingsHelper sharingsHelper;
    String strTaskTitle;
    /**
     * Row id of the task being edited, taken from the "RowId" extra or created by loadFromIntent.
     * An empty value makes refreshTask close the screen.
     */
    String mRowId;
    /**
     * Zero or less means unassigned, which isAssignedToOtherUser treats as not assigned to anyone
     * else.
     */
    long assignedUserId;
    String assignedUserName;
    /**
     * Value of the "origin" extra, kept across process restarts through onSaveInstanceState.
     */
    String origin;
    String strPriority;
    TextView txtTask;

    /**
     * Id and table of an item being converted into a task. Both must be non-empty for
     * loadFromIntent to create anything.
     */
    String sourceRowId;
    String sourceTable;
    ImageView checkboxImage;
    AttachmentsManager attachmentManager;
    CheckBox chkRoutine;
    TextView txtCategory;
    TextView txtParent;
    ImageView btnA;
    ImageView btnB;
    ImageView btnC;

    /**
     * Weekday repeat flags. They are loaded from the isRoutine columns and written back together
     * by saveRepeatDays.
     */
    boolean routineMonday;
    boolean routineTuesday;
    boolean routineWednesday;
    boolean routineThursday;
    boolean routineFriday;
    boolean routineSaturday;
    boolean routineSunday;
    /**
     * Status string such as "newTask", "completed", "inactive" or "deleted". If it is still null
     * after loading, no row was found and loadTask closes the screen.
     */
    String strStatus;
    String strDateCompleted;

    TextView dateView;
    /**
     * Due date in local time as "yyyy-MM-dd HH:mm:ss". It is converted from the UTC dateGT column
     * on load and back to GMT by saveDueDate.
     */
    String strDueDate;

    /**
     * Local "HH:mm" part of the due date, used only when copying the task in duplicateTask.
     */
    String strTimeOfDay;
    String strNote;
    String strCategory;
    /**
     * Id of the goal the sharing flag was read from; it is set only when the task has a goal.
     */
    String strCategoryId;
    /**
     * Goal the task is filed under. It is empty when the task sits directly in a plain category.
     */
    String strGoalId;

    /**
     * Counts DatePickerDialog callbacks so that showDatePicker applies only alternate ones.
     */
    int intDateSetCount = 0;
    /**
     * Date fields filled by parseDateFields and by the time picker. month is zero-based, as in
     * Calendar.
     */
    int year;
    int day;
    int month;
    /**
     * Timestamp taken at the start of refreshTask and used as the due date of a task created by
     * loadFromIntent.
     */
    String strCurrentDateTime;

    /**
     * Interval of the "every X days" repeat as a decimal string. Empty means the task repeats by
     * weekday flags or not at all.
     */
    String strRepeatXDays = "";
    AppPrefs prefs;

    String strTaskType;

    /**
     * True only for the first load after openDuplicate, so the duplicate label shows once.
     */
    boolean isDuplicate = false;
    float density;
    /**
     * Holds the display width set in onCreate, which is passed on to CategoryDialog.
     */
    int themeId;
    /**
     * isShared value of the task's goal or category. Both 1 and 2 count as shared.
     */
    int intShared = 0;

    /**
     * Shows the completion label only for a completed task that also has a completion date,
     * formatting the stored "yyyy-MM-dd HH:mm:ss" value. Tapping the label opens showDatePicker so
     * the date can be changed. In every other case the label is hidden, so a task unticked through
     * setTaskCompleted loses it at once.
     */
    private void updateTxtCompleted() {

        TextView txtView = (TextView) findViewById(R.id.txtCompleted);
        ErrorReporter.logError("updateTxtCompleted strStatus " + strStatus);
        ErrorReporter.logError("updateTxtCompleted strDateCompleted " + strDateCompleted);

        if (strStatus != null && strStatus.equals("completed") && CommonUtils.isNotEmpty(strDateCompleted)) {
            txtView.setVisibility(View.VISIBLE);

            StringBuffer strB = new StringBuffer();
            strB.append(getString(R.string.Completed));
            strB.append(":  ");
            strB.append(syncManager.formatDateTimeString(strDateCompleted, "yyyy-MM-dd HH:mm:ss", true, true));
            txtView.setText(strB.toString());

            txtView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    showDatePicker();
                }
            }, 0, R.drawable.bg_shape_selector_yellow));

        } else {
            ErrorReporter.logError("updateTxtCompleted HIDE " + strStatus);
            txtView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after the weekday dialog closes. With at least one day chosen, it relabels the checkbox
     * and clears the "every X days" count, so choosing weekdays replaces an interval repeat. With
     * no day chosen, it unticks the checkbox and clears both repeat forms. Both paths persist
     * through saveRepeatDays.
     */
    private void refreshRepeat() {
        if (routineMonday || routineTuesday || routineWednesday || routineThursday || routineFriday
                || routineSaturday || routineSunday) {
            buildRepeatText();
            strRepeatXDays = "";
            saveRepeatDays();
        } else {
            chkRoutine.setChecked(false);
            setRepeatLabel();
            clearRepeatDays();
            saveRepeatDays();
        }
    }

    /**
     * Fills the llTaskEvents list with the task's upcoming linked events. doInBackground queries
     * on a worker thread and hands each row to publishProgress, so addEventRow touches views only
     * in onProgressUpdate on the UI thread. onPostExecute then shows the list if the query
     * returned rows.
     */
    private class LoadEventsTask extends AsyncTask<Void, Object, Void> {

        ViewGroup llTaskEvents;
        /**
         * Row count of the query cursor, not the number of rows added. Calendar events that cannot
         * be found add no row but still count here.
         */
        int cnt = 0;

        LoadEventsTask() {
            super();
            // The constructor runs on the UI thread, from loadTask. Clearing and hiding the list
            // here removes rows from an earlier load before this run adds its own.
            llTaskEvents = (ViewGroup) findViewById(R.id.llTaskEvents);
            llTaskEvents.removeAllViews();
            llTaskEvents.setVisibility(View.GONE);
        }

        /**
         * Used when the calendar provider is enabled. Each link row supplies an ass_rowid that is
         * looked up as a calendar event, and the event's dtstart in epoch milliseconds is
         * formatted in GMT as "yyyy-MM-dd HH:mm:ss" before it is published. The loop reads from
         * the cursor's current position without moving to the first row, so it expects the cursor
         * to arrive positioned there.
         */
        private int loadTaskEventsOldAssLinks(String strRowId) {
            Cursor crs = dbHelper.getUpcomingTaskEvents(strRowId);

            int cnt = 0;
            int colDate, colRowId;

            if (crs != null) {
                cnt = crs.getCount();
                while (crs.isAfterLast() == false) {

                    colDate = crs.getColumnIndex("dateGT");
                    crs.getString(colDate);

                    colRowId = crs.getColumnIndex("ass_rowid");
                    String assocRowid = crs.getString(colRowId);

                    // get calendar event
                    Cursor c = calendarProvider.getEvent(assocRowid);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            int calDateCol = c.getColumnIndex("dtstart");

                            String calDateMillis = c.getString(calDateCol);
                            String calDateStr = CommonUtils.formatMillisInGmt(calDateMillis, "yyyy-MM-dd HH:mm:ss");

                            // Only events the provider returns become rows; a link whose event is
                            // not found is skipped.
                            publishProgress(calDateStr, assocRowid);
                        }
                        c.close();
                    }
                    crs.moveToNext();
                }
                crs.close();
            }
            return cnt;

        }

        /**
         * Local path: reads the appointments linked to the task and publishes each one's dateGT
         * and _id. The _id is what a tap on the row later opens in EditAppointment.
         */
        private int loadTaskEvents(String strRowId) {
            Cursor crs = dbHelper.getUpcomingAppointmentsByTaskId(strRowId);

            int cnt = 0;

            if (crs != null) {
                cnt = crs.getCount();
                while (crs.isAfterLast() == false) {
                    String strDate = crs.getString(crs.getColumnIndex("dateGT"));
                    String appRowId = crs.getString(crs.getColumnIndex("_id"));
                    publishProgress(strDate, appRowId);
                    crs.moveToNext();
                }
                crs.close();
            }
            return cnt;

        }

        @Override
        protected Void doInBackground(Void... params) {
            // countTaskEvents checks the same preference, so the list and the delete prompts count
            // the same kind of link.
            if (prefs.isCalendarProviderEnabled()) {
                cnt = loadTaskEventsOldAssLinks(mRowId);
            } else {
                cnt = loadTaskEvents(mRowId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (cnt == 0) {
                llTaskEvents.setVisibility(View.GONE);
            } else {
                llTaskEvents.setVisibility(View.VISIBLE);
            }
        }

        /**
         * values[0] is the date string and values[1] the id handed to openEditAppointment, in the
         * order both loaders publish them.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            String strDate = (String) values[0];
            String taskRowId = (String) values[1];

            addEventRow(llTaskEvents, strDate, taskRowId);
        }
    }

    /**
     * Runs on the UI thread after LoadTaskTask. A null status means loadTaskFromCursor found no
     * row, so the screen closes rather than showing empty fields. populateViews sets the texts and
     * parsed date fields before setupViews attaches the listeners that read them, and applyLayout
     * restyles the views last.
     */
    private void loadTask() {
        if (strStatus != null) {
            updateInactiveLayer();
            populateViews();
            setupViews();
            new LoadEventsTask().execute();
            applyLayout();
        } else {
            closeScreen();
        }

    }

    /**
     * finish() is overridden to save the title, so closing through here also persists the edited
     * title.
     */
    private void closeScreen() {
        finish();
    }

    /**
     * Copies the task into a new row and returns its id as a string. The row is created with a
     * sort key of "Duplicate" plus CommonUtils.randomInt(100000). updateTask then copies priority,
     * status, type, time of day and the interval repeat, and rescheduleTask registers the copy.
     * Subtasks with their status, notes, contacts, attachments and locations linked to mRowId
     * under "tasks" are inserted again against the new id, while the source rows are only read.
     */
    private String duplicateTask() {
        String sortNo = "Duplicate" + CommonUtils.randomInt(100000);

        long rowId = dbHelper.addTask(strTaskTitle, strNote, sortNo, "newTask", 1, strCategory,
                strGoalId, "", "", "", "",
                strDueDate, true);
        String newRow = Long.toString(rowId);

        dbHelper.updateTask(newRow, strTaskTitle, strNote, strPriority, strCategory, strStatus, strTaskType,
                strDueDate, strTimeOfDay, "", "", "", strRepeatXDays);

        syncManager.rescheduleTask(newRow, strStatus);

        // subtasks
        Cursor crsSubtasks = dbHelper.getSubtasksForParent(mRowId);
        if (crsSubtasks != null) {
            while (!crsSubtasks.isAfterLast()) {
                String title = crsSubtasks.getString(crsSubtasks.getColumnIndex("title"));
                String priority = crsSubtasks.getString(crsSubtasks.getColumnIndex("priority"));
                String status = crsSubtasks.getString(crsSubtasks.getColumnIndex("status"));

                // Each subtask is inserted fresh, and its status is set with a separate call
                // afterwards.
                long idNew = dbHelper.insertSubtask(title, priority, newRow, "", "", "");
                String idNewString = Long.toString(idNew);
                dbHelper.setSubtaskStatus(idNewString, status);
                crsSubtasks.moveToNext();
            }
            crsSubtasks.close();
        }

        // ass notes

        Cursor crsNotes = dbHelper.getNotes(mRowId, "tasks");
        if (crsNotes != null) {
            while (!crsNotes.isAfterLast()) {

                String strTitle = crsNotes.getString(crsNotes.getColumnIndex("title"));
                String strBody = crsNotes.getString(crsNotes.getColumnIndex("body"));
                String strPath = crsNotes.getString(crsNotes.getColumnIndex("path"));
                String strNoteType = crsNotes.getString(crsNotes.getColumnIndex("notetype"));

                dbHelper.addAssNote(strTitle, strBody, newRow, "tasks", strPath, strNoteType, "",
                        true);
                crsNotes.moveToNext();
            }
            crsNotes.close();
        }

        // ass contacts

        Cursor crsContacts = dbHelper.getContactsWithFields(mRowId, "tasks");
        if (crsContacts != null) {
            while (!crsContacts.isAfterLast()) {

                String strTitle = crsContacts.getString(crsContacts.getColumnIndex("title"));
                String strContactId = crsContacts.getString(crsContacts.getColumnIndex("contact_id"));
                String strPhoneNumber = crsContacts.getString(crsContacts.getColumnIndex("phone_number"));
                String strEmailAddress = crsContacts.getString(crsContacts.getColumnIndex("email_address"));

                dbHelper.addAssContact(strTitle, strContactId, strEmailAddress, strPhoneNumber, newRow,
                        "tasks", "");

                crsContacts.moveToNext();
            }
            crsContacts.close();
        }

        // attachments
        Cursor crsAttachments = dbHelper.getAttachments(mRowId, "tasks");
        if (crsAttachments != null) {
            while (!crsAttachments.isAfterLast()) {

                String attTitle = crsAttachments.getString(crsAttachments.getColumnIndex("title"));
                String attBody = crsAttachments.getString(crsAttachments.getColumnIndex("body"));
                String attPath = crsAttachments.getString(crsAttachments.getColumnIndex("path"));
                String attTitle2 = crsAttachments.getString(crsAttachments.getColumnIndex("title"));
                // The title column value is passed twice, as the title and as the last argument.
                dbHelper.insertAttachment(attTitle, attBody, attPath, newRow,
                        "tasks", attTitle2);
                crsAttachments.moveToNext();
            }
            crsAttachments.close();
        }

        // locations
        Cursor crsLocations = dbHelper.getLocations(mRowId, "tasks");
        if (crsLocations != null) {
            while (!crsLocations.isAfterLast()) {

                String locTitle = crsLocations.getString(crsLocations.getColumnIndex("title"));
                String locBody = crsLocations.getString(crsLocations.getColumnIndex("body"));
                String locLatitude = crsLocations.getString(crsLocations.getColumnIndex("latitude"));
                String locLongitude = crsLocations.getString(crsLocations.getColumnIndex("longitude"));
                dbHelper.insertLocation(locTitle, locBody, newRow,
                        "tasks", locLatitude, locLongitude);
                crsLocations.moveToNext();
            }
            crsLocations.close();
        }

        return newRow;
    }

    /**
     * Permanent delete, reached when the task already has the "deleted" status. If linked events
     * exist, the user is asked about them first, and confirmDeleteEvents(true) then ends in
     * deleteTaskRow whichever answer is given.
     */
    private void deleteTaskOrSeries() {

        int cnt = countTaskEvents();

        if (cnt > 0) {
            confirmDeleteEvents(true);
        } else {
            deleteTaskRow();
        }
    }

    /**
     * Deletes only the current occurrence of a repeating task by moving its due date forward from
     * now. An interval of "3" gives now plus 3 days, and a non-numeric interval parses to 0, which
     * gives now. With weekday flags, computeRepeatDate picks the next selected weekday.
     * saveDueDate writes the new date before the screen closes.
     */
    private void deleteOccurrence() {

        if (CommonUtils.isNotEmpty(strRepeatXDays)) {
            String dtNow = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);

            String dueDate = CommonUtils.addDaysToDate(CommonUtils.parseIntOrZero(strRepeatXDays), dtNow,
                    "yyyy-MM-dd HH:mm:ss");
            strDueDate = dueDate;

            saveDueDate();
        } else {
            computeRepeatDate();
        }

        finish();
    }

    /**
     * Soft delete through markTaskDeleted, in contrast to the markDeletedForever call in
     * deleteTaskRow. The change is pushed to the cloud before the screen closes.
     */
    private void deleteSingleTask() {
        onValueChanged(mRowId);
        dbHelper.markTaskDeleted(mRowId);
        syncManager.pushCloudChangeForId(mRowId, CloudSync2.SyncTable.TASKS);
        finishAndSync();
    }

    /**
     * Only repeating tasks that pass isDatePast get the occurrence/series choice. All others are
     * deleted at once.
     */
    private void deleteTaskOrAsk() {

        boolean isRepeating = isRepeating();
        if (isRepeating && isDatePast()) {
            showDeleteRepeatDialog();
        } else {
            deleteSingleTask();
        }

    }

    /**
     * Permanent removal through markDeletedForever. No cloud push is made here, but closing the
     * screen still runs onStop, which pushes a cloud change for mRowId.
     */
    private void deleteTaskRow() {
        onValueChanged(mRowId);
        dbHelper.markDeletedForever("tasks", mRowId);
        closeScreen();
    }

    /**
     * Counts linked events from the same source LoadEventsTask lists: calendar-provider links when
     * that preference is on, local appointments otherwise.
     */
    private int countTaskEvents() {
        int cnt;

        if (prefs.isCalendarProviderEnabled()) {
            cnt = dbHelper.countUpcomingTaskEvents(mRowId);
        } else {
            cnt = dbHelper.countAppointmentsForTask(mRowId);
        }
        return cnt;
    }

    private boolean isSharedCategory() {
        return intShared == 1 || intShared == 2;
    }

    /**
     * Either repeat form counts: a non-empty interval string or any weekday flag.
     */
    private boolean isRepeating() {

        if (CommonUtils.isNotEmpty(strRepeatXDays)) {
            return true;
        } else {
            return routineMonday || routineTuesday || routineWednesday || routineThursday || routineFriday
                    || routineSaturday || routineSunday;
        }
    }

    /**
     * True for a positive assignee different from the signed-in cloud user. Zero means unassigned,
     * so an unassigned task never counts as assigned to someone else.
     */
    private boolean isAssignedToOtherUser() {
        return assignedUserId > 0 && assignedUserId != initialUserId;
    }

    /**
     * Uses the same final flag, true, as updateDateLabel and saveDueDate. setupDateButton makes
     * the same check with false.
     */
    private boolean isDateFuture() {
        return CommonUtils.isDateOnOrAfter(strDueDate, "yyyy-MM-dd HH:mm:ss", true);
    }

    private boolean isDatePast() {
        return !isDateFuture();
    }

    /**
     * Moves the due date of a weekday-repeating task to the next selected weekday, counted from
     * now in local time, and saves it.
     */
    private void computeRepeatDate() {

        int intRepeatDays = computeRepeatDaysAddition();

        String currentDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
        String dueDate = CommonUtils.addDaysToDate(intRepeatDays, currentDate, "yyyy-MM-dd HH:mm:ss");
        strDueDate = dueDate;
        saveDueDate();
    }

    // days until the next selected weekday after today (7 if only today is selected)
    private int computeRepeatDaysAddition() {

        // Trace: on a Wednesday with only Monday selected, the Thursday to Sunday checks fail and
        // Monday gives 5. With no flag set at all, the result stays at 1.
        int intDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // The default of 1 covers both the case where tomorrow is selected (the empty branches)
        // and the case where no day is selected.
        int intAdd = 1;

        if (intDayOfWeek == Calendar.MONDAY) {

            if (routineTuesday) {
                // next day repeats
            } else if (routineWednesday) {
                intAdd = 2;
            } else if (routineThursday) {
                intAdd = 3;
            } else if (routineFriday) {
                intAdd = 4;
            } else if (routineSaturday) {
                intAdd = 5;
            } else if (routineSunday) {
                intAdd = 6;
            } else if (routineMonday) {
                intAdd = 7;
            }
        }
        else if (intDayOfWeek == Calendar.TUESDAY) {
            if (routineWednesday) {
                // next day repeats
            } else if (routineThursday) {
                intAdd = 2;
            } else if (routineFriday) {
                intAdd = 3;
            } else if (routineSaturday) {
                intAdd = 4;
            } else if (routineSunday) {
                intAdd = 5;
            } else if (routineMonday) {
                intAdd = 6;
            } else if (routineTuesday) {
                intAdd = 7;
            }
        }
        else if (intDayOfWeek == Calendar.WEDNESDAY) {
            if (routineThursday) {
                // next day repeats
            } else if (routineFriday) {
                intAdd = 2;
            } else if (routineSaturday) {
                intAdd = 3;
            } else if (routineSunday) {
                intAdd = 4;
            } else if (routineMonday) {
                intAdd = 5;
            } else if (routineTuesday) {
                intAdd = 6;
            } else if (routineWednesday) {
                intAdd = 7;
            }
        }
        else if (intDayOfWeek == Calendar.THURSDAY) {
            if (routineFriday) {
                // next day repeats
            } else if (routineSaturday) {
                intAdd = 2;
            } else if (routineSunday) {
                intAdd = 3;
            } else if (routineMonday) {
                intAdd = 4;
            } else if (routineTuesday) {
                intAdd = 5;
            } else if (routineWednesday) {
                intAdd = 6;
            } else if (routineThursday) {
                intAdd = 7;
            }
        }
        else if (intDayOfWeek == Calendar.FRIDAY) {
            if (routineSaturday) {
                // next day repeats
            } else if (routineSunday) {
                intAdd = 2;
            } else if (routineMonday) {
                intAdd = 3;
            } else if (routineTuesday) {
                intAdd = 4;
            } else if (routineWednesday) {
                intAdd = 5;
            } else if (routineThursday) {
                intAdd = 6;
            } else if (routineFriday) {
                intAdd = 7;
            }
        }
        else if (intDayOfWeek == Calendar.SATURDAY) {
            if (routineSunday) {
                // next day repeats
            } else if (routineMonday) {
                intAdd = 2;
            } else if (routineTuesday) {
                intAdd = 3;
            } else if (routineWednesday) {
                intAdd = 4;
            } else if (routineThursday) {
                intAdd = 5;
            } else if (routineFriday) {
                intAdd = 6;
            } else if (routineSaturday) {
                intAdd = 7;
            }
        }
        else if (intDayOfWeek == Calendar.SUNDAY) {
            if (routineMonday) {
                // next day repeats
            } else if (routineTuesday) {
                intAdd = 2;
            } else if (routineWednesday) {
                intAdd = 3;
            } else if (routineThursday) {
                intAdd = 4;
            } else if (routineFriday) {
                intAdd = 5;
            } else if (routineSaturday) {
                intAdd = 6;
            } else if (routineSunday) {
                intAdd = 7;
            }
        }
        return intAdd;
    }

    /**
     * Reopens this activity with the same intent, so its current extras, such as RowId, select the
     * task again and the new instance reloads it from the database.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Inflates one tappable row holding a title and an icon. The touch listener highlights the row
     * on press, clears the highlight on any other action and opens EditAppointment on release.
     * Returning true consumes the whole gesture, so no click listener on the row would fire.
     */
    private void addAttachmentRow(ViewGroup llContainer, String strTitle, int intResId, final String appointmentId) {
        View vg = inflater.inflate(R.layout.list_item_task_attachments, null);

        TextView txt = (TextView) vg.findViewById(R.id.txtTitle);
        txt.setText(strTitle);
        ViewStyler.styleSecondaryText(txt);
        txt.setPadding(dpToPx(5), 0, 0, 0);

        ImageView img = (ImageView) vg.findViewById(R.id.img);
        img.setImageResource(intResId);

        llContainer.addView(vg);

        vg.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.bg_shape_selector_yellow_cornered);
                } else {
                    v.setBackgroundResource(0);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        openEditAppointment(appointmentId);
                    }
                }
                return true;
            }
        });

    }

    /**
     * Builds the row label from a date string in one of two shapes: 10 characters ("yyyy-MM-dd")
     * for a date without time, or 19 ("yyyy-MM-dd HH:mm:ss") with a time. Days below 10 are
     * zero-padded, so day 7 shows as "07". The time is appended only for the 19-character form, in
     * 12- or 24-hour style from prefs, and the year always comes last.
     */
    private void addEventRow(ViewGroup llContainer, String dueDate, String taskRowId) {
        Calendar cal;

        if (dueDate.length() == 10) {
            cal = CommonUtils.parseCalendar(dueDate, "yyyy-MM-dd", true);
        } else {
            cal = CommonUtils.parseCalendar(dueDate, "yyyy-MM-dd HH:mm:ss", true);
        }

        // Calendar.MONTH is zero-based and is passed to getMonthName unchanged.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);

        StringBuffer strB = new StringBuffer();
        strB.append(syncManager.getMonthName(month, false));
        strB.append(" ");
        if (day < 10) {
            strB.append("0");
        }
        strB.append(day);

        if (dueDate.length() == 19) {
            strB.append(",  ");

            String strTime = CommonUtils.formatDateFromUtc(dueDate,
                    prefs.isAmPm() ? "h:mm a" : "HH:mm");
            strB.append(strTime);

        }

        strB.append(" ,   ");
        strB.append(year);

        addAttachmentRow(llContainer, strB.toString(), R.drawable.icon_taskevent_forlist, taskRowId);
    }

    /**
     * Writes a sharing log entry only when other users can see the task, meaning its category or
     * goal is shared or it is assigned to someone else. Private tasks get no log entry.
     */
    private void syncWithCloud(LogAction action) {
        if (isSharedCategory() || isAssignedToOtherUser()) {
            SharingsHelper.updateLog(this, prefs, action, mRowId, "tasks");
        }
    }

    /**
     * Opens the note editor on the task title with request code 100. onActivityResult accepts the
     * reply only with result code 56 and both extras present. The cursor position is passed as a
     * string.
     */
    private void openNote(String noteTitle, String rowId, int cursorPos) {

        Intent i = new Intent(this, Note_Entry.class);

        i.putExtra("note_title", noteTitle);
        i.putExtra("note_rowId", rowId);
        i.putExtra("note_cursor_position", Integer.toString(cursorPos));

        startActivityForResult(i, 100);

    }

    /**
     * Stores a completion date picked by the user. The Calendar keeps the current time of day,
     * because showDatePicker changes only year, month and day, and the result is formatted as
     * "yyyy-MM-dd HH:mm:ss".
     */
    private void setCompletedDate(Calendar cal) {

        strDateCompleted = CommonUtils.formatCalendarWith(cal, "yyyy-MM-dd HH:mm:ss");
        ErrorReporter.logError("updateDateCompleted strDateCompleted " + strDateCompleted);
        ErrorReporter.logError("updateDateCompleted strRowId " + mRowId);

        dbHelper.setTaskDateCompleted(mRowId, strDateCompleted);
        updateTxtCompleted();
    }

    /**
     * Maps the dialog's seven checked states back onto the flags. For a Monday-first week, index 0
     * is Monday and 6 is Sunday. Otherwise index 0 is Sunday and 1 to 6 are Monday to Saturday.
     * The list must hold at least seven entries, as getRepeatDays produces.
     */
    private void setRepeatDays(List<Boolean> days, boolean startWithMondays) {

        if (startWithMondays) {

            for (int i = 0; i < 7; i++) {
                boolean result = days.get(i);
                if (i == 0) { // MONDAY
                    routineMonday = result;
                } else if (i == 1) { // TUESDAY
                    routineTuesday = result;
                } else if (i == 2) { // WEDNESDAY
                    routineWednesday = result;
                } else if (i == 3) { // THURSDAY
                    routineThursday = result;
                } else if (i == 4) { // FRIDAY
                    routineFriday = result;
                } else if (i == 5) { // SATURDAY
                    routineSaturday = result;
                } else if (i == 6) { // SUNDAY
                    routineSunday = result;
                }
            }

        } else {

            for (int i = 0; i < 7; i++) {
                boolean result = days.get(i);

                if (i == 1) {
                    routineMonday = result;
                } else if (i == 2) {
                    routineTuesday = result;
                } else if (i == 3) {
                    routineWednesday = result;
                } else if (i == 4) {
                    routineThursday = result;
                } else if (i == 5) {
                    routineFriday = result;
                } else if (i == 6) {
                    routineSaturday = result;
                } else if (i == 0) {
                    routineSunday = result;
                }
            }

        }

    }

    /**
     * Used by the "set active" button on the inactive overlay. The status returns to "newTask",
     * the task date is updated, reminders are rescheduled and shared tasks get an update log
     * entry. The caller reloads the screen afterwards.
     */
    private void resetToNewTask() {
        dbHelper.setTaskStatus(mRowId, "newTask");
        dbHelper.updateTaskDate(mRowId);

        syncWithCloud(LogAction.UPDATE);
        syncManager.rescheduleTask(mRowId, "newTask");
    }

    /**
     * Rounds to the nearest pixel. For example, 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px, and at
     * density 2 gives 10.5, truncated to 10.
     */
    private int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }

    /**
     * Handles the time picker result. A date before today is refused with a toast, and the due
     * date is replaced by the current UTC timestamp. Otherwise the picked day is stored at 10:00.
     * In both cases the label and the database are updated, and a repeating task is also passed to
     * updateRepeatingTaskById.
     */
    private void onDateTimeChosen(boolean isSetInactive) {

        if (isSetInactive) {
            setInactive();
        } else {

            if (CommonUtils.isDateOnOrAfterToday(year, month, day, false)) {
                setDateTimeFromFields();
            } else {
                String msg = getString(R.string.DateIsNotInFuture);
                Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
                toast.show();

                // We correct the date
                strDueDate = CommonUtils.currentUtcTimestamp();

            }
            updateDateLabel();
            saveDueDate();

            // check for repeating task
            if (isRepeating()) {
                syncManager.updateRepeatingTaskById(mRowId);
            }

        }
    }

    /**
     * The category row uses the theme's button background at rest and the yellow selector while
     * pressed. A tap opens the category dialog.
     */
    private void setupCategoryButton() {
        final View btn = findViewById(R.id.llCategory);

        final int bgResource = Settings.getButtonBackground();
        btn.setBackgroundResource(bgResource);

        btn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                showCategoryPicker();
            }
        }, bgResource, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Returns the seven flags in dialog order: Monday to Sunday when mondayFirst is true,
     * otherwise Sunday to Saturday. setRepeatDays reads them back using the same mapping.
     */
    private List<Boolean> getRepeatDays(boolean mondayFirst) {

        List<Boolean> dayList = new ArrayList<Boolean>();

        if (!mondayFirst) {
            dayList.add(routineSunday);
        }
        dayList.add(routineMonday);
        dayList.add(routineTuesday);
        dayList.add(routineWednesday);
        dayList.add(routineThursday);
        dayList.add(routineFriday);
        dayList.add(routineSaturday);

        if (mondayFirst) {
            dayList.add(routineSunday);
        }

        return dayList;
    }

    /**
     * The schedule button is gated by the SCHEDULED_TASKS monetization key. When the feature is
     * allowed, the button vibrates for 30 ms unless the device is in silent mode, then opens the
     * calendar picker for this task.
     */
    private void setupScheduleButton() {
        View btnSchedule = findViewById(R.id.btnSchedule);

        btnSchedule.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {

                boolean isRestricted = syncManager.shouldMonetize(PrefKey.SCHEDULED_TASKS);
                if (isRestricted) {
                    syncManager.showMessageIf(EditTask.this, true, R.string.Feature_ScheduledTasks);
                } else {

                    if (!DeviceUtils.isSilentMode(EditTask.this)) {
                        Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vib.vibrate(30L);
                    }

                    openCalendarPicker();
                }
            }
        }, 0, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Asks whether the task's linked events should be deleted too. Yes removes them through
     * deleteLinkedItems before continuing, and No keeps them. Both answers go on to the same task
     * deletion and dismiss the dialog. singleTask chooses between the permanent deleteTaskRow and
     * the soft deleteTaskOrAsk path.
     */
    private void confirmDeleteEvents(final boolean singleTask) {
        final int widthLimit = ViewHelpers.getDisplayWidth(this);
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, widthLimit);
        confirmDialog.useYesNo();
        final String title = null;
        String msg = getString(R.string.DeleteAssocTaskEvents);
        confirmDialog.createDialog(title, msg, new ResultListener() {

            @Override
            public void onResult(Object result) {

                syncManager.deleteLinkedItems(mRowId);
                if (singleTask) {
                    deleteTaskRow();
                } else {
                    deleteTaskOrAsk();
                }

                confirmDialog.dismiss();
            }
        }, new ResultListener() {

            @Override
            public void onResult(Object result) {
                if (singleTask) {
                    deleteTaskRow();
                } else {
                    deleteTaskOrAsk();
                }

                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Creates the attachments manager only once per activity instance, bound to the mRowId current
     * at that moment. Later refreshTask calls reuse it.
     */
    private void initEventsPopup() {

        if (attachmentManager == null) {
            attachmentManager = new AttachmentsManager(this, syncManager, mRowId, "tasks", dbHelper);
            attachmentManager.setShowSubtasks(true);
            attachmentManager.setSharingsHelper(sharingsHelper);
            attachmentManager.setShowProgress(true);
            attachmentManager.setScrollView(scrollView);
            attachmentManager.refresh();
        }
    }

    /**
     * Sets up the header shadow bar. Its callback pushes the task to the cloud and closes the
     * screen.
     */
    private void openTaskMenu() {

        ToolbarButtons btns = new ToolbarButtons();
        btns.setupHeaderShadow(this, new ResultListener() {
            @Override
            public void onResult(Object result) {
                finishAndSync();
            }
        }, true);

    }

    /**
     * Wires the header menu button to the task menu dialog.
     */
    private void showTaskInfo() {
        ViewStyler.setMenuButton(this, new ResultListener() {
            @Override
            public void onResult(Object result) {
                showTaskMenu();
            }
        });
    }

    /**
     * Opens the subtask editor for the chosen parent and closes this screen. The title is saved
     * first, and the finish override saves it again.
     */
    private void openSubTaskEditor(String parentRowId) {

        Bundle bundle = new Bundle();
        bundle.putString("RowId", mRowId);
        bundle.putString("fromTable", "tasks");
        bundle.putString("parent_rowId", parentRowId);
        bundle.putString("origin", "edit");

        Intent intent = new Intent(this, EditSubTask.class);
        intent.putExtras(bundle);

        saveTitle();

        startActivity(intent);
        finish();
    }

    private void showTaskInfoShare() {
        ViewStyler.setShareAction(this, syncManager, mRowId, strTaskTitle, "",
                "tasks");
    }

    /**
     * Menu entries are matched by their localized labels, so these strings must match the ones
     * built in showTaskMenu. Converting to a subtask goes through parentSelectedListener, which
     * opens the parent picker. Duplicating writes the copy first and then reopens this screen on
     * it.
     */
    private void handleMenuAction(String selected) {
        if (selected.equals(getString(R.string.ConvertTo))) {

            ConvertItemHelper converter = new ConvertItemHelper(this, "tasks", mRowId);
            converter.setOnSubtaskConvert(parentSelectedListener);

            converter.showConvertDialog();

        } else if (selected.equals(getString(R.string.SetInactive))) {
            setInactive();
        } else if (selected.equals(getString(R.string.AddSticker))) {

            StickerPicker.start(this);

        } else if (selected.equals(getString(R.string.CreateDuplicate))) {

            String newId = duplicateTask();
            openDuplicate(newId);

        } else if (selected.equals(getString(R.string.AssignTask))) {
            sharingsHelper.openAssignTaskPicker();
        }
    }

    /**
     * Installs the delete and restore buttons. Delete on a task whose status is already "deleted"
     * removes it permanently; on any other status it goes through confirmDelete. The discard
     * listener returns the task to "newTask" through discardTask.
     */
    private void showDeleteDialog() {

        final ResultListener discardListener = new ResultListener() {

            @Override
            public void onResult(Object result) {
                discardTask();
            }
        };
        final ResultListener deleteListener = new ResultListener() {

            @Override
            public void onResult(Object result) {
                // strStatus is read at tap time, so it reflects the status from the last load or
                // checkbox toggle.
                if (strStatus.equals("deleted")) {
                    deleteTaskOrSeries();
                } else {
                    confirmDelete();
                }
            }
        };

        ViewStyler.setDeleteRestoreButtons(this, null, discardListener, strStatus, getString(R.string.DeleteTask),
                deleteListener);
    }

    /**
     * Reuses this activity's intent so that only RowId changes. refreshTask reads the isDuplicate
     * flag once and then removes it.
     */
    private void openDuplicate(String newId) {
        Intent intent = getIntent();
        intent.putExtra("RowId", newId);
        intent.putExtra("isDuplicate", true);

        finish();
        startActivity(intent);
    }

    /**
     * The parent line shows the goal path built from strGoalId and is hidden when that path is
     * empty.
     */
    private void updateCategoryLabels() {
        txtCategory.setText(strCategory);

        String strPath = syncManager.buildTaskPath(strGoalId, false);
        int length = strPath.length();
        if (length > 0) {

            txtParent.setText(strPath);
            txtParent.setVisibility(View.VISIBLE);
        } else {
            txtParent.setVisibility(View.GONE);

        }
    }

    /**
     * Renames every calendar event linked to the task. Like the other loops in this class, it
     * reads the cursor from its current position.
     */
    private void saveAssignments(String strTitle) {

        Cursor crs = dbHelper.getTaskEventsByParent(mRowId);
        while (!crs.isAfterLast()) {

            String assRowId = crs.getString(crs.getColumnIndex("ass_rowid"));
            calendarProvider.updateEvent(CommonUtils.parseLongOrZero(assRowId),
                    calendarProvider.titleValues(strTitle));

            crs.moveToNext();
        }

        crs.close();
    }

    /**
     * In a non-colour theme, dividers 1, 2 and 4 are made INVISIBLE, so they keep their space.
     * Divider 3 stays visible in both themes.
     */
    private void updateDividers() {
        View divider1 = findViewById(R.id.divider1);
        View divider2 = findViewById(R.id.divider2);
        View divider3 = findViewById(R.id.divider3);
        View divider4 = findViewById(R.id.divider4);
        ViewStyler.applyViewBackground(divider1);
        ViewStyler.applyViewBackground(divider2);
        ViewStyler.applyViewBackground(divider3);
        ViewStyler.applyViewBackground(divider4);

        if (!Settings.isColorTheme()) {

            divider1.setVisibility(View.INVISIBLE);
            divider2.setVisibility(View.INVISIBLE);
            divider4.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Runs twice per load: once from refreshTask before the data arrives, and again from loadTask
     * after the views are filled.
     */
    private void applyLayout() {

        styleHeaders();

        styleHeaderViews();

        updateDividers();

        ViewStyler.setHeaderButtonPadding(this, paddingPx, prefs.isSmallPhone());
    }

    private void styleHeaders() {
        ViewStyler.styleTextField(txtTask);

        ViewStyler.styleTextView((TextView) findViewById(R.id.btnDate));
        TextView textView = (TextView) findViewById(R.id.txtSchedule);
        ViewStyler.styleSecondaryText(textView);
        ViewStyler.styleCheckBox((CheckBox) findViewById(R.id.chkRoutine));

        ViewStyler.setHeaderTitle(this, "tasks");
    }

    /**
     * Wires the overlay shown over inactive tasks. The overlay consumes every touch, so the form
     * below cannot be edited. "Set active" resets the status and reloads the task, and "done"
     * closes the screen.
     */
    private void setupInactiveLayer() {
        final View btnSetActive = findViewById(R.id.btnSetActive);
        final View btnDoneInactive = findViewById(R.id.btnDoneInactive);

        btnSetActive.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnSetActive.setBackgroundResource(R.drawable.bg_shape_selector_yellow);
                } else {
                    btnSetActive.setBackgroundResource(R.drawable.bg_shape_btn_settaskactive);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        resetToNewTask();
                        refreshTask();
                    }
                }
                return true;
            }
        });

        btnDoneInactive.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only the release closes the screen; press and move events are consumed without
                // effect.
                if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }
                return true;
            }
        });

        View llContainer = findViewById(R.id.llInactiveLayer);
        if (llContainer != null) {
            llContainer.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        txtTask = (TextView) findViewById(R.id.txtTask);
    }

    /**
     * Runs before populateViews, so an inactive task is covered from the start. The buttons are
     * wired only on the visible path and are bound again on each load of an inactive task.
     */
    private void updateInactiveLayer() {
        View vg = findViewById(R.id.llInactiveLayer);
        if (strStatus.equals("inactive")) {
            vg.setVisibility(View.VISIBLE);
            setupInactiveLayer();
        } else {

            if (vg != null) {
                vg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On tablets, where onCreate applies a dialog theme, the content is fixed at 500 dp wide (1000
     * px at density 2) and full height.
     */
    private void updateMainLayoutWidth() {
        boolean dialogStyle = prefs.isTablet();
        if (dialogStyle) {

            View mainLayout = findViewById(R.id.mainll1);
            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(500), ViewGroup.LayoutParams.MATCH_PARENT);
            mainLayout.setLayoutParams(params);

        }
    }

    /**
     * Changes the status only; reminders are not rescheduled here. refreshTask reloads the task so
     * the overlay appears.
     */
    private void setInactive() {
        dbHelper.setTaskStatus(mRowId, "inactive");
        syncWithCloud(LogAction.UPDATE);
        refreshTask();
    }

    private void setRepeatLabel() {
        String strLabel = getString(R.string.Repeat);

        chkRoutine.setText(strLabel);

    }

    /**
     * The schedule icon uses the coloured variant in colour themes and the grey one otherwise.
     */
    private void styleHeaderViews() {

        TextView txtView = null;

        txtView = (TextView) findViewById(R.id.txtPriorityHeader);
        ViewStyler.styleSecondaryText(txtView);
        txtView = (TextView) findViewById(R.id.txtDateHeader);
        ViewStyler.styleSecondaryText(txtView);
        txtView = (TextView) findViewById(R.id.txtCategoryHeader);
        ViewStyler.styleSecondaryText(txtView);
        txtView = (TextView) findViewById(R.id.btnRestore);
        ViewStyler.styleSecondaryText(txtView);
        txtView = (TextView) findViewById(R.id.txtCompleted);
        ViewStyler.styleSecondaryText(txtView);

        TextView groupName = (TextView) findViewById(R.id.txtCategory);
        TextView parentName = (TextView) findViewById(R.id.txtParent);
        groupName.setTextColor(Settings.getCategoryTextColor());
        parentName.setTextColor(Settings.getCategoryTextColor());

        txtView = (TextView) findViewById(R.id.txtRepeatHeader);
        ViewStyler.styleSecondaryText(txtView);


        if (!Settings.isColorTheme()) {
            txtView = (TextView) findViewById(R.id.txtDuplicate);
            ViewStyler.styleSecondaryText(txtView);
        }

        int scheduleBtnResId = Settings.isColorTheme() ? R.drawable.btn_schedule_edit : R.drawable.btn_schedule_edit_grey;
        ImageView btn = (ImageView) findViewById(R.id.imgBtnSchedule);
        btn.setImageResource(scheduleBtnResId);
    }

    private void applyBackground() {

        View vg = findViewById(R.id.mainll1);
        vg.setBackgroundResource(Settings.getMainBackground());
        vg = findViewById(R.id.mainll1Border);
        vg.setBackgroundResource(Settings.getBorderBackground());
    }

    /**
     * The checkbox behaves like a button. After each click it is forced unchecked, and only a
     * repeat option chosen in showRepeatOptions ticks it again. Clicking a ticked box unticks it,
     * which clears both repeat forms and saves.
     */
    private void setupRepeatCheckBox() {
        chkRoutine.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (chkRoutine.isChecked()) {
                    showRepeatOptions();
                    updateRepeatText();
                } else {
                    setRepeatLabel();
                    clearRepeatDays();
                    saveRepeatDays();
                }
                chkRoutine.setChecked(false);
            }
        });

    }

    /**
     * Builds the date/time dialog preset to year, month and day. The listener's parameters shadow
     * the activity fields, so it copies the picked values through EditTask.this before
     * onDateTimeChosen reads them. Cancelling changes nothing.
     */
    private void showTimePicker() {

        PickerListener timePickerListener = new PickerListener() {
            @Override
            public void onPicked(int year, int month, int day, boolean isSetInactive) {

                EditTask.this.year = year;
                EditTask.this.month = month;
                EditTask.this.day = day;
                onDateTimeChosen(isSetInactive);
            }

            @Override
            public void onPickerCancel() {

            }
        };

        int w = ViewHelpers.getDisplayWidth(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        DatePickerDialogs dialogs = new DatePickerDialogs(this, prefs, syncManager, timePickerListener, inflater, w,
                getResources().getDisplayMetrics().density);
        dialogs.setDate(year, month, day, true, false);

    }

    // only every second onDateSet call is applied
    private void showDatePicker() {

        // Starting at 1 means the first callback raises the count to 2 and is applied. The second
        // raises it to 3 and is ignored, and the third raises it to 4 and is applied again.
        intDateSetCount = 1;

        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                intDateSetCount++;

                if ((intDateSetCount % 2) == 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    setCompletedDate(cal);
                }

            }

        };
        DatePickerHelper dHelper = new DatePickerHelper(EditTask.this);
        dHelper.show(dateSetListener);
    }

    /**
     * Offered for repeating tasks whose due date is not in the future. "This occurrence" moves the
     * due date forward, and "all in series" deletes the task.
     */
    private void showDeleteRepeatDialog() {

        final String[] strArr = new String[]{getString(R.string.DeleteOccurrence),
                getString(R.string.DeleteAllTasksInSeries)};

        final String dialogTitle = getString(R.string.ThisIsRepeatingTask);
        final ItemsDialog itemsDialog = new ItemsDialog(this);

        itemsDialog.createDialog(dialogTitle, strArr, new ResultListener() {
            @Override
            public void onResult(Object result) {

                // The result is the index of the chosen entry in strArr.
                Integer selection = (Integer) result;
                String selected = strArr[selection.intValue()];
                if (selected.equals(getString(R.string.DeleteOccurrence))) {
                    deleteOccurrence();
                } else if (selected.equals(getString(R.string.DeleteAllTasksInSeries))) {
                    deleteSingleTask();
                }
                itemsDialog.dismiss();
            }
        }).show();
    }

    /**
     * These labels are the keys that handleMenuAction compares against.
     */
    private void showTaskMenu() {

        final String[] strEntries = new String[]{getString(R.string.AssignTask), getString(R.string.ConvertTo),
                getString(R.string.SetInactive), getString(R.string.CreateDuplicate), getString(R.string.AddSticker)};

        final String dialogTitle = "";
        final ItemsDialog dialog = new ItemsDialog(this);

        dialog.createDialog(dialogTitle, strEntries, new ResultListener() {
            @Override
            public void onResult(Object result) {
                Integer selected = (Integer) result;
                String selString = strEntries[selected.intValue()].toString();
                handleMenuAction(selString);
                dialog.dismiss();
            }
        }).show();
    }

    private void openCalendarPicker() {
        Intent intent = new Intent(this, _Calendar_Picker.class);
        Bundle bundle = new Bundle();
        bundle.putString("rowId", mRowId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Request code for SelectTaskParent. The chosen parent is then opened in EditSubTask.
     */
    private static final int REQUEST_SELECT_PARENT_TASK = 75;

    private void openParentPicker() {
        Intent intent = new Intent(this, SelectTaskParent.class);
        intent.putExtra("RowId", mRowId);
        startActivityForResult(intent, REQUEST_SELECT_PARENT_TASK);
    }

    /**
     * Passed to ConvertItemHelper, so converting to a subtask first asks for the parent task.
     */
    private ResultListener parentSelectedListener = new ResultListener() {
        @Override
        public void onResult(Object result) {
            openParentPicker();
        }
    };

    /**
     * A due date that is not on or after the reference point shows "Today", so an overdue task
     * reads as due today. A due date tomorrow shows "Tomorrow", and later dates show the formatted
     * date and time.
     */
    public void updateDateLabel() {

        if (!CommonUtils.isDateOnOrAfter(strDueDate, "yyyy-MM-dd HH:mm:ss", true)) {
            dateView.setText(getString(R.string.Today));
        } else {
            boolean dueDateIsTomorrow = CommonUtils.isTomorrow(strDueDate);
            if (!dueDateIsTomorrow) {
                String strLabel = syncManager.formatDateTimeString(strDueDate, "yyyy-MM-dd HH:mm:ss", true, false);
                dateView.setText(strLabel);
            } else {
                dateView.setText(getString(R.string.Tomorrow));
            }

        }

    }

    /**
     * A picked day always gets 10:00:00 as its time. month is the zero-based value held in the
     * month field.
     */
    public void setDateTimeFromFields() {
        strDueDate = CommonUtils.formatDateFromFields(year, month, day, 10, 0, 0, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Converts the local due date to GMT for the dateGT column, sets the status to "newTask" and
     * reschedules. isPast holds the isDateOnOrAfter result, so the tag passed to rescheduleTask is
     * "ppp" when the due date is on or after the reference point and "newTask" otherwise. The
     * method ends with a cloud push and, for shared tasks, an update log.
     */
    public void saveDueDate() {

        String gmtDateString = CommonUtils.formatDateInGmt(strDueDate, "yyyy-MM-dd HH:mm:ss");
        dbHelper.updateTaskDateGT(mRowId, gmtDateString);

        boolean isPast = CommonUtils.isDateOnOrAfter(strDueDate, "yyyy-MM-dd HH:mm:ss", true);
        if (isPast) {
            dbHelper.setTaskStatus(mRowId, "newTask");
            syncManager.rescheduleTask(mRowId, "ppp");
        } else {
            dbHelper.setTaskStatus(mRowId, "newTask");
            syncManager.rescheduleTask(mRowId, "newTask");
        }

        syncManager.pushCloudChangeForId(mRowId, CloudSync2.SyncTable.TASKS);
        syncWithCloud(LogAction.UPDATE);
    }

    /**
     * Copies the loaded fields into the views. parseDateFields runs here so that year, month and
     * day match strDueDate before any picker opens. txtDuplicate uses INVISIBLE rather than GONE,
     * so its space stays reserved.
     */
    public void populateViews() {

        sharingsHelper.initIds(this, mRowId, "tasks");
        sharingsHelper.setupTasksSharingsLayout(assignedUserId, assignedUserName, isSharedCategory(), strCategoryId, strGoalId);

        txtTask.setText(strTaskTitle);
        if (!prefs.isTablet()) {
            txtTask.setMaxLines(10);
        } else {
            txtTask.setMaxLines(20);
        }

        updateCategoryLabels();
        syncRepeatCheckBox();
        setupCompletedCheckbox();

        updateRepeatText();

        updatePriorityIcon();
        parseDateFields();
        if (isDuplicate) {
            findViewById(R.id.txtDuplicate).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.txtDuplicate).setVisibility(View.INVISIBLE);
        }
        updateTxtCompleted();
    }

    /**
     * A non-empty interval takes precedence and is labelled Daily, Weekly, Monthly or "Every N
     * Days". With neither repeat form set, the checkbox is reset and the interval cleared.
     * Otherwise the selected weekdays are listed. The interval must be a decimal integer for
     * parseInt.
     */
    public void updateRepeatText() {
        String strDayInitials = getString(R.string.Repeat);
        if (strRepeatXDays.length() > 0) {
            int intRepeatDays = Integer.parseInt(strRepeatXDays);
            strDayInitials = getRepeatLabel(intRepeatDays);
            chkRoutine.setText(strDayInitials);
        } else if (!routineMonday && !routineTuesday && !routineWednesday && !routineThursday && !routineFriday
                && !routineSaturday && !routineSunday) {
            setRepeatLabel();
            chkRoutine.setChecked(false);
            strRepeatXDays = "";
        } else {
            buildRepeatText();
        }
    }

    /**
     * Writes the category name and goal id together, since a category chosen directly carries an
     * empty goal id.
     */
    public void saveCategoryAndSync() {
        dbHelper.updateTaskCategoryAndGoal(mRowId, strCategory, strGoalId);
        syncManager.pushCloudChangeForId(mRowId, CloudSync2.SyncTable.TASKS);
        syncWithCloud(LogAction.UPDATE);
    }

    /**
     * Priority codes are "3" for A, "2" for B and "1" for C. A task stored in status "Later" moves
     * back to "newTask" when it is raised to A or B. Reminders are rescheduled with the priority
     * letter only when the due date is not in the future.
     */
    public void savePriority() {
        int intPriority = CommonUtils.parseIntOrZero(strPriority);
        dbHelper.updateTaskPriority(mRowId, intPriority);
        // getTaskStatus reads the status stored in the database, not strStatus.
        if (dbHelper.getTaskStatus(mRowId).equals("Later") && (strPriority.equals("3") || strPriority.equals("2"))) {
            dbHelper.setTaskStatus(mRowId, "newTask");
        }

        String strLetter = "C";
        if (intPriority == 2) {
            strLetter = "B";
        } else if (intPriority == 3) {
            strLetter = "A";
        }

        if (!isDateFuture()) {
            syncManager.rescheduleTask(mRowId, strLetter);
        }
        syncManager.pushCloudChangeForId(mRowId, CloudSync2.SyncTable.TASKS);
    }

    /**
     * Persists both repeat forms in one call, so the stored row always matches what the screen
     * holds.
     */
    public void saveRepeatDays() {
        dbHelper.updateRoutineDays(mRowId, routineMonday, routineTuesday, routineWednesday, routineThursday,
                routineFriday, routineSaturday, routineSunday);
        dbHelper.setTaskRepeatXdays(mRowId, strRepeatXDays);
        syncManager.pushCloudChangeForId(mRowId, CloudSync2.SyncTable.TASKS);
        syncWithCloud(LogAction.UPDATE);
    }

    /**
     * Writes the title only when it differs from the loaded one, but always passes it on to the
     * linked events or appointments. txtTask can still be null when finish() runs before the views
     * are found, for example when refreshTask closes a screen that has no row id.
     */
    public void saveTitle() {
        if (txtTask != null) {
            String strTitle = txtTask.getText().toString();
            if (!strTitle.equals(strTaskTitle)) {
                dbHelper.setTaskTitle(mRowId, strTitle);
                syncWithCloud(LogAction.UPDATE);
            }
            persistAssignment(strTitle);
        }
    }

    /**
     * Ticking completes the task, stamps strDateCompleted with the current time and creates a
     * progress report. Unticking returns the task to "newTask" with a fresh date and reschedules
     * it. Callers must update strStatus first, because updateTxtCompleted reads it to decide
     * whether to show the label.
     */
    public void setTaskCompleted(boolean completed) {

        if (completed) {

            dbHelper.completeTask(mRowId);

            strDateCompleted = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

            syncManager.createProgressReport(mRowId);

            syncWithCloud(LogAction.COMPLETE);
        } else {
            dbHelper.setTaskStatus(mRowId, "newTask");
            dbHelper.updateTaskDate(mRowId);

            syncManager.rescheduleTask(mRowId, "newTask");
        }
        updateTxtCompleted();
        syncManager.pushCloudChangeForId(mRowId, CloudSync2.SyncTable.TASKS);
    }

    public void onValueChanged(String rowId) {
    }

    public void onNameChanged(String title) {
    }

    /**
     * Uses request code 11. In onActivityResult, the reply's rowId replaces mRowId.
     */
    public void openGoalSelector(String type, String currentRowId) {
        Intent intent = new Intent(this, myGoals_SelectCat.class);
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("rowId", currentRowId);
        intent.putExtras(b);
        startActivityForResult(intent, 11);
    }

    /**
     * Daily and Monthly are stored as intervals of 1 and 30 days and saved at once. Weekly and
     * Every-X open their own dialogs, which save on confirm. The checkbox is ticked for all four
     * choices.
     */
    public void showRepeatOptions() {

        final String[] strEntries = new String[]{getString(R.string.Daily), getString(R.string.Weekly),
                getString(R.string.Monthly), getString(R.string.EveryXDays)};

        final ItemsDialog dialog = new ItemsDialog(this);

        String title = getString(R.string.Repeat);

        dialog.createDialog(title, strEntries, new ResultListener() {

            @Override
            public void onResult(Object result) {

                Integer selected = (Integer) result;

                String sel = strEntries[selected.intValue()];
                if (sel.equals(getString(R.string.Weekly))) {
                    showWeekdayDialog();
                    chkRoutine.setChecked(true);
                } else if (sel.equals(getString(R.string.EveryXDays))) {
                    showRepeatXDaysDialog();
                    chkRoutine.setChecked(true);
                } else if (sel.equals(getString(R.string.Daily))) {
                    strRepeatXDays = "1";
                    updateRepeatText();
                    chkRoutine.setChecked(true);
                    saveRepeatDays();
                } else if (sel.equals(getString(R.string.Monthly))) {
                    strRepeatXDays = "30";
                    updateRepeatText();
                    chkRoutine.setChecked(true);

                    saveRepeatDays();
                }
                dialog.dismiss();
            }

        }).show();

    }

    /**
     * A non-empty name is inserted as a category and detaches the task from any goal. Saving the
     * task row is left to the caller.
     */
    public void setCategory(String mCategory) {
        if (mCategory != null && mCategory.length() != 0) {
            saveTaskCategory(mCategory);

            strCategory = mCategory;

            strGoalId = "";

            updateCategoryLabels();
        }

    }

    /**
     * Soft-delete path for a task that is not yet deleted. If linked events exist, the user
     * decides about them first, and deleteTaskOrAsk may then ask about repeats.
     */
    public void confirmDelete() {

        int cnt = countTaskEvents();

        if (cnt > 0) {
            confirmDeleteEvents(false);
        } else {
            deleteTaskOrAsk();
        }
    }

    public void saveTaskCategory(String strTheCategory) {
        dbHelper.insertCategory(strTheCategory, "taskCategory");
    }

    /**
     * Must run before populateViews and the setup methods, which use these fields without null
     * checks. refreshTask calls it before starting the background load.
     */
    public void findViews() {
        btnA = (ImageView) findViewById(R.id.btnA);
        btnB = (ImageView) findViewById(R.id.btnB);
        btnC = (ImageView) findViewById(R.id.btnC);
        checkboxImage = (ImageView) findViewById(R.id.imgTaskCheckbox);
        chkRoutine = (CheckBox) findViewById(R.id.chkRoutine);
        txtCategory = (TextView) findViewById(R.id.txtCategory);
        txtParent = (TextView) findViewById(R.id.txtParent);
        txtTask = (TextView) findViewById(R.id.txtTask);
        scrollView = (ScrollView) findViewById(R.id.scrollView1);
    }

    /**
     * Opens the appointment with origin "TaskList" and editRequestCode as the request code.
     */
    public void openEditAppointment(String rowId) {

        Intent intent = new Intent(this, EditAppointment.class);
        Bundle extra = new Bundle();
        extra.putString("RowId", rowId);

        extra.putString("origin", "TaskList");

        intent.putExtras(extra);
        startActivityForResult(intent, editRequestCode);

    }

    public void finishAndSync() {
        syncManager.pushCloudChangeForId(mRowId, CloudSync2.SyncTable.TASKS);
        closeScreen();
    }


    /**
     * Keeps the title of linked items in step with the task: calendar events when the provider is
     * enabled, local appointments otherwise.
     */
    public void persistAssignment(String taskTitle) {

        if (prefs.isCalendarProviderEnabled()) {
            saveAssignments(taskTitle);
        } else {
            dbHelper.updateAppointmentTitleForTask(mRowId, taskTitle);
        }

    }

    /**
     * Each call to finish, including those from closeScreen and from dialogs, saves the edited
     * title first.
     */
    @Override
    public void finish() {
        saveTitle();
        super.finish();
    }

    // turns the item passed in the intent into a new task and removes the source item
    public void loadFromIntent() {
        // Both extras are removed once read, so a later refreshTask, for example on the next
        // onResume, does not convert the same source again. The new task's id is put back as RowId
        // instead.
        Intent intent = getIntent();
        if (intent.hasExtra("RowId")) {
            this.sourceRowId = intent.getStringExtra("RowId");
            intent.removeExtra("RowId");
        } else {
            this.sourceRowId = "";
        }

        if (intent.hasExtra("fromTable")) {
            this.sourceTable = intent.getStringExtra("fromTable");
            getIntent().removeExtra("fromTable");
        } else {
            this.sourceTable = "";
        }

        // Both values must be non-empty; otherwise nothing is created and mRowId keeps its
        // previous value.
        if (this.sourceRowId.length() > 0 && this.sourceTable.length() > 0) {

            String taskGoal = "";
            String taskTitle = "";
            String taskBody = "";
            // Default category for a converted item. A subtask replaces it with its parent task's
            // category.
            String strTaskCategory = getString(R.string.unsorted);

            if (this.sourceTable.equals("goals")) {

                Cursor crs = dbHelper.getGoalById(this.sourceRowId);
                if (crs != null) {
                    int cnt = crs.getCount();
                    if (cnt > 0) {

                        taskTitle = crs.getString(crs.getColumnIndex("title"));
                        taskBody = crs.getString(crs.getColumnIndex("body"));

                    }
                    crs.close();
                }
            } else if (this.sourceTable.equals("notes")) {

                Cursor crs = dbHelper.getNote(this.sourceRowId);
                if (crs != null) {
                    int cnt = crs.getCount();
                    if (cnt > 0) {

                        taskTitle = crs.getString(crs.getColumnIndex("title"));
                        taskBody = crs.getString(crs.getColumnIndex("body"));

                    }
                    crs.close();

                }

            } else if (this.sourceTable.equals("tasks")) {

                Cursor crs = dbHelper.getTaskById(this.sourceRowId);
                if (crs != null) {
                    int count = crs.getCount();
                    if (count > 0) {

                        taskTitle = crs.getString(crs.getColumnIndex("title"));
                        taskBody = crs.getString(crs.getColumnIndex("body"));

                    }
                    crs.close();
                }

            } else if (this.sourceTable.equals("appointments")) {

                Cursor cursor = dbHelper.getAppointmentDetails(this.sourceRowId);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {

                        taskTitle = cursor.getString(cursor.getColumnIndex("title"));
                        taskBody = cursor.getString(cursor.getColumnIndex("body"));
                        taskGoal = cursor.getString(cursor.getColumnIndex("assGoalId"));
                    }

                    cursor.close();

                }

            } else if (this.sourceTable.equals(EditAppointment.calendarProviderType)) {
                Cursor crs = calendarProvider.getEvent(this.sourceRowId);
                if (crs != null) {
                    int cnt = crs.getCount();
                    if (cnt > 0) {
                        taskTitle = crs.getString(crs.getColumnIndex("title"));
                    }
                    crs.close();
                }

            } else if (this.sourceTable.equals("subtasks")) {
                Cursor crs = dbHelper.getSubtaskById(this.sourceRowId);
                if (crs != null) {
                    int cnt = crs.getCount();
                    if (cnt > 0) {
                        taskTitle = crs.getString(crs.getColumnIndex("title"));
                        crs.close();

                        String parentTaskId = dbHelper.getSubtaskParent(this.sourceRowId);
                        strTaskCategory = dbHelper.getTaskCategory(parentTaskId);
                        taskGoal = dbHelper.getNonEmptyTaskGoalId(parentTaskId);

                    }
                    crs.close();
                }

            }

            // this is for all tables (not only notes and goals)
            long rowId = dbHelper.addTask(taskTitle, taskBody, "converted", "newTask", 1, strTaskCategory,
                    taskGoal, "x", "", "", "", strCurrentDateTime, false);
            // The new row takes the source's title and body, sort key "converted", status
            // "newTask" and strCurrentDateTime as its due date. Its id becomes mRowId and is
            // stored in the RowId extra, so reloads open the new task.
            this.mRowId = Long.toString(rowId);

            getIntent().putExtra("RowId", mRowId);

            // Linked items are carried over through syncLinkedItems before the source is removed
            // below.
            syncManager.syncLinkedItems(sourceRowId, sourceTable, mRowId, "tasks", false);

            // A non-empty body becomes a text note attached to the new task.
            if (taskBody != null && taskBody.length() > 0) {
                dbHelper.addAssNote(taskBody, "", mRowId, "tasks", "",
                        Constants.noteTypeText, "", true);
            }

            // With goal linking on, an appointment's own goal id, or a calendar event's goal
            // parent, becomes the task's goal, and that goal's title becomes its category name.
            if (prefs.isLinkAppointmentsToGoals()) {

                String goalId = "";

                if (this.sourceTable.equals("appointments")) {
                    goalId = taskGoal;
                } else if (this.sourceTable.equals(EditAppointment.calendarProviderType)) {
                    Cursor crs = dbHelper.getGoalParentsForAppointment(this.sourceRowId);
                    if (crs != null) {
                        if (crs.getCount() > 0) {
                            goalId = crs.getString(crs.getColumnIndex("assGoalId"));
                        }
                        crs.close();
                    }
                }

                if (CommonUtils.isNotEmpty(goalId)) {
                    this.strGoalId = goalId;
                    String goalTitle = dbHelper.getGoalTitle(goalId);

                    if (CommonUtils.isNotEmpty(strTaskCategory)) {
                        this.strCategory = goalTitle;
                        dbHelper.updateTaskCategoryAndGoal(mRowId, strCategory, strGoalId);
                    }
                }

            }

            // was goal
            if (this.sourceTable.equals("goals")) {

                // Goals of rank 2, 3 or 4 file the new task under their parent goal, using the
                // parent's title as the category.
                String rank = dbHelper.getGoalRank(this.sourceRowId);
                if (rank.equals("2") || rank.equals("3") || rank.equals("4")) {
                    String categoryId = dbHelper.getGoalParent(this.sourceRowId);
                    String categoryTitle = dbHelper.getGoalTitle(categoryId);
                    dbHelper.updateTaskCategoryAndGoal(mRowId, categoryTitle, categoryId);

                }

                // The source row is removed only after its content has been copied.
                dbHelper.markDeletedForever(this.sourceTable, this.sourceRowId);
            } else if (this.sourceTable.equals("tasks")) {
                dbHelper.markDeletedForever(this.sourceTable, this.sourceRowId);
                onValueChanged(mRowId);
            } else if (this.sourceTable.equals("notes")
                    || this.sourceTable.equals("appointments")) {
                dbHelper.markDeletedForever(this.sourceTable, this.sourceRowId);
            } else if (this.sourceTable.equals(EditAppointment.calendarProviderType)) {
                long eventRowId = 0;
                // A non-numeric source id leaves eventRowId at 0, and deleteEvent is then called with 0.
                try {
                    eventRowId = Long.parseLong(this.sourceRowId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                calendarProvider.deleteEvent(eventRowId);

                if (prefs.isLinkAppointmentsToGoals()) {
                    dbHelper.deleteGoalParent(String.valueOf(eventRowId));
                }

            } else if (this.sourceTable.equals("subtasks")) {
                // the subtask's own subtasks are stored under its id with the "SUB_" prefix
                String parentId = "SUB_" + this.sourceRowId;
                Cursor crs = dbHelper.getSubtasksForParent(parentId);
                if (crs != null) {

                    while (!crs.isAfterLast()) {

                        String subtaskId = crs.getString(crs.getColumnIndex("_id"));

                        // Each child subtask is moved onto the new task, so it stays reachable
                        // once the parent subtask is deleted below.
                        dbHelper.updateSubtaskParent(subtaskId, this.mRowId);

                        crs.moveToNext();
                    }

                    crs.close();

                }

                dbHelper.markDeletedForever(this.sourceTable, this.sourceRowId);

            }

            // Removes the extra whose key equals the source table name.
            getIntent().removeExtra(sourceTable);

            // Pushes the notes table, which may have gained the body note above.
            syncManager.pushCloudChange(CloudSync2.SyncTable.ASS_NOTES);
        }

    }


    public void resetPriorityIcons() {

        btnA.setImageResource(R.drawable.priority_a_pale);
        btnB.setImageResource(R.drawable.priority_b_pale);
        btnC.setImageResource(R.drawable.priority_c_pale);

    }

    /**
     * Returns a deleted task to active use: status "newTask", a fresh date, reminders and the
     * cloud updated. The screen is then recreated so it shows the active layout.
     */
    public void discardTask() {

        dbHelper.setTaskStatus(mRowId, "newTask");
        dbHelper.updateTaskDate(mRowId);

        syncManager.rescheduleTask(mRowId, "newTask");

        syncManager.pushCloudChangeForId(mRowId, CloudSync2.SyncTable.TASKS);
        strStatus = "newTask";
        restartActivity();

    }

    /**
     * Runs on LoadTaskTask's worker thread and only sets fields; views are touched later, in
     * loadTask. When no row matches, the fields keep their earlier values, which leaves strStatus
     * null on a first load.
     */
    public void loadTaskFromCursor() {
        Cursor cursor = dbHelper.getTaskById(mRowId);
        if (cursor != null) {

            int count = cursor.getCount();
            if (count > 0) {

                int pCol, titleCol, statusCol, dateCompletedCol, dueDateCol, bodyCol, catCol, idGoal, typeCol,
                        repeatXdaysCol, isRoutineTuCol, isRoutineWeCol, isRoutineMoCol, isRoutineThCol, isRoutineFrCol,
                        isRoutineSaCol, isRoutineSuCol, assignedUserIdCol, assignedUserNameCol, cloudIdCol;

                pCol = cursor.getColumnIndex("priority");
                titleCol = cursor.getColumnIndex("title");
                statusCol = cursor.getColumnIndex("status");
                dateCompletedCol = cursor.getColumnIndex("dateCompleted");
                dueDateCol = cursor.getColumnIndex("dateGT");
                bodyCol = cursor.getColumnIndex("body");
                catCol = cursor.getColumnIndex("category");
                idGoal = cursor.getColumnIndex("assGoalId");
                typeCol = cursor.getColumnIndex("tasktype");
                repeatXdaysCol = cursor.getColumnIndex("repeatXdays");

                isRoutineMoCol = cursor.getColumnIndex("isRoutineMo");
                isRoutineTuCol = cursor.getColumnIndex("isRoutineTu");
                isRoutineWeCol = cursor.getColumnIndex("isRoutineWe");
                isRoutineThCol = cursor.getColumnIndex("isRoutineTh");
                isRoutineFrCol = cursor.getColumnIndex("isRoutineFr");
                isRoutineSaCol = cursor.getColumnIndex("isRoutineSa");
                isRoutineSuCol = cursor.getColumnIndex("isRoutineSu");
                assignedUserIdCol = cursor.getColumnIndex("assigned_user_id");
                assignedUserNameCol = cursor.getColumnIndex("assigned_user_name");
                cloudIdCol = cursor.getColumnIndex("cloudID");

                strPriority = cursor.getString(pCol);
                strTaskTitle = cursor.getString(titleCol);
                strStatus = cursor.getString(statusCol);
                strDateCompleted = cursor.getString(dateCompletedCol);
                strStatus.equals("completed");

                String dateGMT = cursor.getString(dueDateCol);
                // dateGT is stored in UTC. The due date and time of day are converted to local
                // time here, and saveDueDate converts them back.
                strDueDate = CommonUtils.formatDateFromUtc(dateGMT, "yyyy-MM-dd HH:mm:ss");
                strTimeOfDay = CommonUtils.formatDateFromUtc(dateGMT, "HH:mm");

                strNote = cursor.getString(bodyCol);
                strCategory = cursor.getString(catCol);
                strGoalId = cursor.getString(idGoal);
                strTaskType = cursor.getString(typeCol);
                strRepeatXDays = cursor.getString(repeatXdaysCol);

                String strMonday = cursor.getString(isRoutineMoCol);
                String strTuesday = cursor.getString(isRoutineTuCol);
                String strWednesday = cursor.getString(isRoutineWeCol);
                String strThursday = cursor.getString(isRoutineThCol);
                String strFriday = cursor.getString(isRoutineFrCol);
                String strSaturday = cursor.getString(isRoutineSaCol);
                String strSunday = cursor.getString(isRoutineSuCol);

                // Boolean.parseBoolean accepts only "true" in any case, so null or any other
                // stored text counts as not selected.
                routineMonday = Boolean.parseBoolean(strMonday);
                routineTuesday = Boolean.parseBoolean(strTuesday);
                routineWednesday = Boolean.parseBoolean(strWednesday);
                routineThursday = Boolean.parseBoolean(strThursday);
                routineFriday = Boolean.parseBoolean(strFriday);
                routineSaturday = Boolean.parseBoolean(strSaturday);
                routineSunday = Boolean.parseBoolean(strSunday);

                assignedUserId = cursor.getLong(assignedUserIdCol);
                assignedUserName = cursor.getString(assignedUserNameCol);
                cursor.getLong(cloudIdCol);
                CommonUtils.logDebug("assigned_user_id " + assignedUserId);
            }
            cursor.close();
        }

        // Sharing is read from the goal when the task has one, otherwise from the category with
        // that title. strCategoryId is set only in the goal case.
        if (CommonUtils.isNotEmpty(strCategory)) {

            Cursor crs;
            if (CommonUtils.isNotEmpty(strGoalId)) {
                crs = dbHelper.getGoalById(strGoalId);
            } else {
                crs = dbHelper.getCategoryByTitle(strCategory);
            }

            if (crs != null && crs.getCount() > 0) {
                intShared = crs.getInt(crs.getColumnIndex("isShared"));
                if (CommonUtils.isNotEmpty(strGoalId)) {
                    strCategoryId = crs.getString(crs.getColumnIndex("_id"));
                }
            }

        }

    }

    /**
     * Each priority button resets all three icons, shows its own active icon and saves the
     * matching code. A is code "3", B is "2" and C is "1".
     */
    public void setupPriorityA() {
        this.btnA.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetPriorityIcons();
                btnA.setImageResource(R.drawable.priority_a);
                strPriority = "3"; // MOST PRIORITY !
                savePriority();
            }
        });
    }

    public void setupPriorityB() {
        this.btnB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetPriorityIcons();
                btnB.setImageResource(R.drawable.priority_b);
                strPriority = "2";
                savePriority();
            }
        });
    }

    public void setupPriorityC() {
        this.btnC.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetPriorityIcons();
                btnC.setImageResource(Settings.getPriorityCImage());
                strPriority = "1";
                savePriority();
            }
        });
    }

    /**
     * If the due date has passed, it is replaced by now and parsed again before the picker opens,
     * so the picker starts from the current day.
     */
    public void setupDateButton() {

        dateView = (TextView) findViewById(R.id.btnDate);
        updateDateLabel();

        int resId = Settings.getButtonBackground();

        dateView.setBackgroundResource(resId);
        dateView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                boolean passed30min = CommonUtils.isDateOnOrAfter(strDueDate, "yyyy-MM-dd HH:mm:ss", false);
                if (!passed30min) {
                    strDueDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
                    parseDateFields();
                }
                showTimePicker();
            }
        }, resId, R.drawable.bg_shape_selector_yellow));


    }

    /**
     * Attaches all listeners after populateViews. initEventsPopup creates its manager only on the
     * first call.
     */
    public void setupViews() {
        setupTitleClick();
        setupPriorityA();
        setupPriorityB();
        setupPriorityC();
        setupCategoryButton();
        setupScheduleButton();
        setupDateButton();
        setupCompletedCheckbox();
        showDeleteDialog();
        openTaskMenu();
        showTaskInfoShare();

        initEventsPopup();
        setupRepeatCheckBox();
    }

    /**
     * The pressed image shows while the finger is down, and on release the status flips and is
     * saved. strStatus is changed before setTaskCompleted because that call refreshes the
     * completion label from it.
     */
    public void setupCompletedCheckbox() {

        final int imgResChecked = Settings.getCheckboxCheckedImage();
        final int imgRes = Settings.getCheckboxImage();
        final int imgResPressed = Settings.getCheckboxPressedImage();

        if (strStatus != null && strStatus.equals("completed")) {
            checkboxImage.setImageResource(imgResChecked);
        } else {
            checkboxImage.setImageResource(imgRes);
        }

        checkboxImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (strStatus.equals("completed")) {

                        checkboxImage.setImageResource(imgResPressed);
                    } else {
                        checkboxImage.setImageResource(imgResPressed);
                    }

                } else {
                    if (strStatus.equals("completed")) {
                        checkboxImage.setImageResource(imgResChecked);
                    } else {
                        checkboxImage.setImageResource(imgRes);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        if (strStatus.equals("completed")) {
                            // switch to uncompleted
                            strStatus = "newTask";
                            setTaskCompleted(false);
                            checkboxImage.setImageResource(imgRes);
                        } else {
                            // we set it to completed
                            strStatus = "completed";
                            setTaskCompleted(true);
                            checkboxImage.setImageResource(imgResChecked);

                        }

                    }
                }

                return true;
            }
        });

    }

    /**
     * Only ever ticks the box; unticking is left to updateRepeatText and refreshRepeat.
     */
    public void syncRepeatCheckBox() {

        if (routineMonday || routineTuesday || routineWednesday || routineThursday || routineFriday || routineSaturday
                || routineSunday) {
            chkRoutine.setChecked(true);
        }

        if (strRepeatXDays.length() > 0) {
            chkRoutine.setChecked(true);
        }

    }

    /**
     * Reads year, month and day from fixed positions of "yyyy-MM-dd...": characters 0-3, 5-6 and
     * 8-9. Month text "03" becomes 2, matching Calendar's zero-based months. A null or empty due
     * date falls back to today.
     */
    public void parseDateFields() {

        if (strDueDate == null || strDueDate.length() <= 0) {
            Calendar cal = Calendar.getInstance();

            year = cal.get(Calendar.YEAR);
            month = cal.get(Calendar.MONTH);
            day = cal.get(Calendar.DAY_OF_MONTH);
        } else {
            year = Integer.parseInt(strDueDate.substring(0, 4));
            month = Integer.parseInt(strDueDate.substring(5, 7)) - 1;
            day = Integer.parseInt(strDueDate.substring(8, 10));
        }
    }

    /**
     * Opens the note editor with the cursor placed after the last character of the title.
     */
    public void setupTitleClick() {

        txtTask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openNote(strTaskTitle, mRowId, strTaskTitle.length());
            }
        });

    }


    /**
     * Resets all three icons, then highlights the stored priority. Any other value, or null,
     * leaves all three pale.
     */
    public void updatePriorityIcon() {

        resetPriorityIcons();

        if (strPriority != null) {
            if (strPriority.equals("3")) {
                btnA.setImageResource(Settings.getPriorityAImage());
            } else if (strPriority.equals("2")) {
                btnB.setImageResource(Settings.getPriorityBImage());
            } else if (strPriority.equals("1")) {
                btnC.setImageResource(Settings.getPriorityCImage());
            }
        }

    }

    /**
     * Also clears the interval, so isRepeating returns false afterwards.
     */
    public void clearRepeatDays() {
        routineMonday = false;
        routineTuesday = false;
        routineWednesday = false;
        routineThursday = false;
        routineFriday = false;
        routineSaturday = false;
        routineSunday = false;
        strRepeatXDays = "";

    }

    /**
     * Lists the selected days Sunday first, whatever the week-start preference, and strips the
     * trailing ", ". Callers invoke it only with at least one day set; with none, only the two
     * spaces after the colon would be cut.
     */
    public void buildRepeatText() {

        String text = getString(R.string.Repeat) + ":  ";

        if (routineSunday) {
            text = text + getString(R.string.Su) + ", ";
        }
        if (routineMonday) {
            text = text + getString(R.string.Mo) + ", ";
        }
        if (routineTuesday) {
            text = text + getString(R.string.Tu) + ", ";
        }
        if (routineWednesday) {
            text = text + getString(R.string.We) + ", ";
        }
        if (routineThursday) {
            text = text + getString(R.string.Th) + ", ";
        }
        if (routineFriday) {
            text = text + getString(R.string.Fr) + ", ";
        }
        if (routineSaturday) {

            text = text + getString(R.string.Sa) + ", ";
        }

        String newString = text.substring(0, text.length() - 2);

        chkRoutine.setText(newString);
    }

    /**
     * 1, 7 and 30 days have fixed names. Any other count reads "Every N Days"; for example, 14
     * gives "Every 14 Days".
     */
    public String getRepeatLabel(int intRepeatDays) {

        String strLabel;

        if (intRepeatDays == 1) {
            StringBuffer strB = new StringBuffer();
            strB.append(getString(R.string.Repeat));
            strB.append(": ");
            strB.append(getString(R.string.Daily));
            strLabel = strB.toString();
        } else if (intRepeatDays == 7) {
            StringBuffer strB = new StringBuffer();
            strB.append(getString(R.string.Repeat));
            strB.append(": ");
            strB.append(getString(R.string.Weekly));
            strLabel = strB.toString();
        } else if (intRepeatDays == 30) {
            StringBuffer strB = new StringBuffer();
            strB.append(getString(R.string.Repeat));
            strB.append(": ");
            strB.append(getString(R.string.Monthly));
            strLabel = strB.toString();
        } else {
            StringBuffer strB = new StringBuffer();
            strB.append(getString(R.string.Repeat));
            strB.append(": ");

            strB.append(getString(R.string.Every));
            strB.append(" ");

            strB.append(intRepeatDays);
            strB.append(" ");

            strB.append(getString(R.string.Days));

            strLabel = strB.toString();

        }
        return strLabel;

    }

    /**
     * The slider picks from a fixed list of intervals and writes the choice into the dialog's
     * text. The positive button saves whatever that text holds, and cancel clears the interval.
     */
    public void showRepeatXDaysDialog() {
        final ReminderDialog customDialog = new ReminderDialog(this);

        final String title = getString(R.string.RepeatForXDays);
        final ResultListener btnPositiveListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                strRepeatXDays = customDialog.getReminderTextView().getText().toString();

                CommonUtils.logDebug("strRepeatXDays " + strRepeatXDays);

                updateRepeatText();

                saveRepeatDays();
                customDialog.dismiss();
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        final ResultListener progressListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                int prog = customDialog.getProgress();
                String daysNo = "";
                // Progress p maps through p + 1. Progress 0 to 13 give 1 to 14 days, 14 gives 21,
                // 15 gives 28, 16 gives 30, 17 to 19 give 60, 90 and 180, and 20 gives 365. Any
                // other value leaves the text empty.
                switch (prog + 1) {
                    case 1:
                        daysNo = "1";
                        break;
                    case 2:
                        daysNo = "2";
                        break;
                    case 3:
                        daysNo = "3";
                        break;
                    case 4:
                        daysNo = "4";
                        break;
                    case 5:
                        daysNo = "5";
                        break;
                    case 6:
                        daysNo = "6";
                        break;
                    case 7:
                        daysNo = "7";
                        break;
                    case 8:
                        daysNo = "8";
                        break;
                    case 9:
                        daysNo = "9";
                        break;
                    case 10:
                        daysNo = "10";
                        break;
                    case 11:
                        daysNo = "11";
                        break;
                    case 12:
                        daysNo = "12";
                        break;
                    case 13:
                        daysNo = "13";
                        break;
                    case 14:
                        daysNo = "14";
                        break;
                    case 15:
                        daysNo = "21";
                        break;
                    case 16:
                        daysNo = "28";
                        break;
                    case 17:
                        daysNo = "30";
                        break;
                    case 18:
                        daysNo = "60";
                        break;
                    case 19:
                        daysNo = "90";
                        break;
                    case 20:
                        daysNo = "180";
                        break;
                    case 21:
                        daysNo = "365";
                        break;
                }

                customDialog.setReminderText(daysNo);

            }
        };

        // The dialog starts at progress 0 showing "1", with 20 as the top of the slider.
        final String strDefaultProgress = "1";
        final int maxProgress = 20;
        final int defaultProgress = 0;

        ResultListener cancelResultListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                customDialog.dismiss();
                strRepeatXDays = "";
                updateRepeatText();
            }
        };

        customDialog.createDialog(title, strDefaultProgress, btnPositiveListener, cancelResultListener,
                progressListener, cancelListener, maxProgress, defaultProgress).show();

    }

    /**
     * Handles the category dialog's results. An entry whose goalId is "inactive" sets the task
     * inactive instead of filing it. A plain category clears the goal id, while a goal entry keeps
     * its goal id and uses its title as the category. A newly typed category is inserted first and
     * then saved with the task.
     */
    public void showCategoryPicker() {
        CategorySelectListener catSelectListener = new CategorySelectListener() {

            @Override
            public void onSelectFromGoals() {
                openGoalSelector("tasks", mRowId);
            }

            @Override
            public void onCategoryPicked(ListEntry clicked) {
                if (clicked.goalId.equals("inactive")) {
                    setInactive();
                } else {
                    Context context = getApplicationContext();
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(context, clicked.title, duration);
                    toast.show();

                    strCategory = clicked.title;
                    if (clicked.type == ListEntry.ListEntryType.Categories) {
                        strGoalId = "";
                    } else {
                        strGoalId = clicked.goalId;
                    }

                    saveCategoryAndSync();

                    updateCategoryLabels();
                }
            }

            @Override
            public void onCategoryAdded(String newCategory) {
                if (CommonUtils.isNotEmpty(newCategory)) {
                    setCategory(newCategory);
                    saveCategoryAndSync();
                }
            }
        };

        int intCountGoals = syncManager.countNewGoals();
        // showGoals and showSelectFromGoals use the same test: new goals exist and the mode is not
        // "SIMPLE". The first is passed when the dialog is built, and the second toggles the
        // "select from goals" control afterwards.
        boolean showGoals = intCountGoals != 0 && !prefs.getMode().equals("SIMPLE");

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        CategoryDialog catDialog = new CategoryDialog(this, this.dbHelper, this.syncManager, this.prefs, catSelectListener, themeId, inflater, density, initialUserId);

        boolean showSelectFromGoals;

        if (intCountGoals == 0 || prefs.getMode().equals("SIMPLE")) {
            showSelectFromGoals = false;
        } else {
            showSelectFromGoals = true;
        }
        catDialog.showCategoryDialogWithGoals(showGoals, true, true, false, InactiveMode.HideFeature);
        catDialog.setSelectFromGoalsVisible(showSelectFromGoals);
    }

    /**
     * Presets the multi-choice dialog with the current flags, in the order the week-start
     * preference asks for, and reads them back in the same order. Both OK and cancel end in
     * refreshRepeat, so cancelling saves the current flags again.
     */
    public void showWeekdayDialog() {

        final MultiChoiceDialog multiDialog = new MultiChoiceDialog(this, this.prefs);

        final boolean startWithMondays = prefs.isStartWeekMonday();
        List<Boolean> dayList = getRepeatDays(startWithMondays);
        multiDialog.setCheckedStates(dayList);

        String[] repeatDaysWithMondayFirst = new String[]{getString(R.string.Monday),
                getString(R.string.Tuesday), getString(R.string.Wednesday), getString(R.string.Thursday),
                getString(R.string.Friday), getString(R.string.Saturday), getString(R.string.Sunday)};

        String[] repeatDaysWithSundayFirst = new String[]{getString(R.string.Sunday),
                getString(R.string.Monday), getString(R.string.Tuesday), getString(R.string.Wednesday),
                getString(R.string.Thursday), getString(R.string.Friday), getString(R.string.Saturday)};

        String title = null;
        String[] repeatDays = startWithMondays ? repeatDaysWithMondayFirst : repeatDaysWithSundayFirst;
        multiDialog.buildDialog(title, repeatDays, new ResultListener() {

            @Override
            public void onResult(Object result) {
                List<Boolean> checkedList = (List<Boolean>) result;
                setRepeatDays(checkedList, startWithMondays);
                multiDialog.cancel();
                refreshRepeat();
            }
        }, new ResultListener() {
            @Override
            public void onResult(Object result) {
                multiDialog.cancel();
                refreshRepeat();
            }
        });
        multiDialog.show();
    }

    /**
     * Central reload, run on every onResume and after most child results. A "fromTable" extra
     * takes precedence and converts its source into a new task; otherwise RowId selects the task.
     * Without an id the screen closes. The events list and completion label are cleared before
     * LoadTaskTask reads the row on a worker thread and loadTask fills the views.
     */
    public void refreshTask() {
        strCurrentDateTime = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

        Intent intent = getIntent();
        if (intent.hasExtra("fromTable")) {
            loadFromIntent();
        } else if (intent.hasExtra("RowId")) {
            this.mRowId = intent.getStringExtra("RowId");
        }

        if (intent.hasExtra("isDuplicate")) {
            intent.removeExtra("isDuplicate");
            isDuplicate = true;
        } else {
            isDuplicate = false;
        }

        if (mRowId == null || mRowId.length() == 0) {
            closeScreen();
        } else {

            findViews();

            applyLayout();

            origin = CommonUtils.nullToEmpty(intent.getStringExtra("origin"));

            stickerHelper = new StickerBar(this, dbHelper, mRowId, "tasks");
            stickerHelper.loadSticker();
            showTaskInfo();
            ViewGroup vg = (ViewGroup) findViewById(R.id.llTaskEvents);
            vg.removeAllViews();
            vg.setVisibility(View.GONE);

            findViewById(R.id.txtCompleted).setVisibility(View.GONE);

            new LoadTaskTask().execute();
        }
    }

    /**
     * Keeps the database read off the UI thread. loadTask runs back on the UI thread in
     * onPostExecute.
     */
    private class LoadTaskTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            loadTaskFromCursor();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadTask();
        }
    }

    /**
     * The attachments and sharing helpers see every result first, and a sharing change triggers
     * refreshTask through the callback. In the switch, break leads to the refreshTask at the end,
     * while return skips it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (attachmentManager != null) {
            attachmentManager.onActivityResult(requestCode, resultCode, intent);
        }

        sharingsHelper.initIds(this, mRowId, "tasks");
        sharingsHelper.setCallback(new ResultListener() {
            @Override
            public void onResult(Object object) {
                refreshTask();
            }
        });
        sharingsHelper.onActivityResult(this, requestCode, resultCode, intent);

        switch (requestCode) {
            case 11:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {

                        String strRowId = intent.getStringExtra("rowId");
                        if (strRowId != null && strRowId.length() > 0) {

                            // Switches the screen to the row picked in the goal selector. An empty
                            // reply closes the screen.
                            mRowId = strRowId;
                            getIntent().putExtra("RowId", strRowId);
                            break;

                        } else {
                            finish();
                        }

                    }
                }
                return;

            case 407:
                if (intent != null) {

                    // The sticker number defaults to 1 when the extra is missing. The sticker bar
                    // is recreated if it has not been built yet.
                    int intSticker = intent.getIntExtra("STICKER_INTEGER", 1);

                    if (stickerHelper == null) {
                        stickerHelper = new StickerBar(this, dbHelper, mRowId,
                                "tasks");
                    }

                    stickerHelper.saveSticker(intSticker);
                }
                return;

            case REQUEST_SELECT_PARENT_TASK:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {

                        String selectedId = intent.getStringExtra("parent_rowId");
                        if (selectedId != null && selectedId.length() > 0) {

                            openSubTaskEditor(selectedId);

                        }
                    }
                }
                return;

            case 100:
                if (intent != null && intent.hasExtra("note_title") && intent.hasExtra("note_rowId")) {

                    String strTitle = intent.getStringExtra("note_title");
                    String strRowId = intent.getStringExtra("note_rowId");

                    // Result code 56 with both extras means the note editor returned a title. An
                    // empty title is not written to the database, but the fields are still
                    // updated.
                    if (resultCode == 56 && strTitle != null && strRowId != null) {
                        if (strTitle.length() > 0) {
                            dbHelper.setTaskTitle(strRowId, strTitle);
                            syncWithCloud(LogAction.UPDATE);
                        }

                        this.strTaskTitle = strTitle;
                        this.mRowId = strRowId;
                        break;
                    }
                }
                return;

            default:
                return;
        }

        refreshTask();
    }

    /**
     * Back goes through closeScreen, so the title is saved before leaving.
     */
    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and window features are set before setContentView, as Android requires. Tablets
        // get a dialog theme that closes on a touch outside when the SDK supports it.
        super.onCreate(savedInstanceState);
        prefs = new AppPrefs(EditTask.this);
        if (prefs.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            if (DeviceUtils.isSdkAtLeast11Alt()) {
                setFinishOnTouchOutside(true);
            }
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        dbHelper = new EgoTimerDatabase(this);
        dbHelper.open();

        syncManager = new AppController(this);
        sharingsHelper = new SharingsHelper(this, this.dbHelper, this.syncManager, this.prefs);
        prefs = new AppPrefs(this);
        initialUserId = prefs.getCloudUserId();

        density = getResources().getDisplayMetrics().density;
        themeId = ViewHelpers.getDisplayWidth(this);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.edittask);

        sharingsHelper.hideSharings();

        updateMainLayoutWidth();

        paddingPx = dpToPx(5);
        dpToPx(10);

        calendarProvider = new CalendarProvider(this);

        // After a restart, the saved row id and origin are put back into the intent, so
        // refreshTask in onResume finds the same task.
        if (savedInstanceState != null) {

            String rowId = savedInstanceState.getString("strRowId");
            String origin = savedInstanceState.getString("origin");

            Intent intent = getIntent();
            intent.putExtra("RowId", rowId);
            intent.putExtra("origin", origin);

        }

        applyBackground();

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Cancels any leftover dialog and reloads the task each time the screen returns to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        refreshTask();
        wasResumed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putString("strRowId", mRowId);
        outState.putString("origin", origin);
    }


    /**
     * Pushes the task to the cloud and refreshes widgets each time the screen stops, which also
     * covers changes saved without their own push.
     */
    @Override
    public void onStop() {
        syncManager.pushCloudChangeForId(mRowId, CloudSync2.SyncTable.TASKS);
        onNameChanged(mRowId);

        syncManager.updateAllWidgets();
        super.onStop();
    }
}
