/*
 * Edits a goal span: a start date and an end date attached to a goal or a category. loadContent,
 * an override of EditAssignedTime, loads the span with its dates converted from UTC, then sets the
 * labels and wires both date buttons. A button tap parses that button's current date into year,
 * month and day fields and opens a date picker. The picker callback checks the order against the
 * other date, and only a valid pick is stored through saveTimes, which converts both dates back to
 * GMT, sets status "new" and pushes the row to cloud sync. A "deadline" status makes the end label
 * show the goal's deadline instead of endDate.
 */
package com.selnevik.egoTimer.Edit;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.PickerListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.DatePickerDialogs;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

public class EditGoalSpan extends EditAssignedTime {

    /**
     * Local "yyyy-MM-dd HH:mm:ss" strings after loadAssignedTime; saveTimes converts them back to
     * GMT.
     */
    String startDate;
    String endDate;
    /**
     * Read from the span. When it is "deadline", the end label shows the goal's deadline;
     * saveTimes sets it to "new".
     */
    String status;

    /**
     * Months are zero-based, because they are filled from Calendar.MONTH. 00 and 01 are octal
     * literals equal to 0 and 1. These defaults are replaced by the parsed dates before any picker
     * opens.
     */
    int startYear = 2012;
    int startMonth = 00;
    int startDay = 01;
    int endYear = 2012;
    int endMonth = 00;
    int endDay = 01;

    /**
     * Called after an end date is picked. buildEndDate rebuilds endDate from the end
     * fields, and this method then refreshes the end label.
     */
    private void saveEndDate() {
        // A stored status that is null or "deadline" is set to "new" once the user picks an
        // explicit end date; saveTimes then stores both dates.
        buildEndDate();
        if (status == null || status.equals("deadline"))
            database.updateGoalSpanStatus(rowId, "new");
        updateEndDateLabel();
        saveTimes();
    }

    private void saveStartDate() {
        buildStartDate();
        updateStartDateLabel();
        saveTimes();
    }

    /**
     * A goalId with the category prefix is looked up as a category by its stripped key, with type
     * "category". Any other id is looked up as a goal, with type "goal", and its title also builds
     * the task path. title is unchanged when no row matches.
     */
    private void loadGoalOrCategory() {
        Cursor cursor;

        if (PlanFuture.isCategoryKey(goalId)) {
            String key = PlanFuture.stripCategoryPrefix(goalId);

            type = "category";

            cursor = database.getCategory(key);

            if (cursor == null)
                return;
            if (cursor.getCount() > 0) {
                title = cursor.getString(cursor.getColumnIndex("title"));
            }
        } else {
            cursor = database.getGoalById(goalId);
            type = "goal";

            if (cursor == null)
                return;
            if (cursor.getCount() > 0) {

                title = cursor.getString(cursor.getColumnIndex("title"));
                controller.buildTaskPath(title, false);
            }
        }

        cursor.close();
    }

    private void setupEndDateButton() {
        endButton.setTextColor(Settings.getGreyTextColor2());

        final int drawable = Settings.getWhiteCornerDrawable();
        endButton.setBackgroundResource(drawable);

        endButton.setOnTouchListener(new TouchFeedbackListener(

                new ResultListener() {
                    @Override
                    public void onResult(Object data) {
                        // Parses the current endDate so the picker opens on the saved day rather
                        // than on leftover field values.
                        Calendar c = CommonUtils.parseCalendar(endDate, "yyyy-MM-dd HH:mm:ss", false);
                        endYear = c.get(Calendar.YEAR);
                        endMonth = c.get(Calendar.MONTH);
                        endDay = c.get(Calendar.DATE);
                        pickEndDate();
                    }
                },
                null,
                drawable,
                R.drawable.bg_shape_orange_5corner,
                TouchFeedbackListener.defaultSlop
        ));
    }

    private void setupStartDateButton() {

        startButton.setTextColor(Settings.getGreyTextColor2());

        final int drawable = Settings.getWhiteCornerDrawable();
        startButton.setBackgroundResource(drawable);

        startButton.setOnTouchListener(new TouchFeedbackListener(
                new ResultListener() {
                    @Override
                    public void onResult(Object data) {
                        // Same as the end button: the picker starts from the saved startDate.
                        Calendar c = CommonUtils.parseCalendar(startDate, "yyyy-MM-dd HH:mm:ss", false);
                        startYear = c.get(Calendar.YEAR);
                        startMonth = c.get(Calendar.MONTH);
                        startDay = c.get(Calendar.DATE);

                        pickStartDate();
                    }
                },
                drawable,
                R.drawable.bg_shape_selector_yellow
        ));

    }

    /**
     * The time is always 00:00:00, so stored end dates are midnight of the chosen day.
     */
    private void buildEndDate() {
        endDate = CommonUtils.formatDateFromFields(endYear, endMonth, endDay, 0, 0, 0, "yyyy-MM-dd HH:mm:ss");

    }

    private void buildStartDate() {
        startDate = CommonUtils.formatDateFromFields(startYear, startMonth, startDay, 0, 0, 0, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Returns true only when the end date falls on an earlier day than the start. For example,
     * start 2012-01-02 and end 2012-01-01 give true, while equal dates give false.
     */
    public boolean isEndBeforeStart(String startDate, String endDate) {

        // isDateOnOrBefore is true when startDate is on or before endDate; negating it gives the
        // end-before-start answer.
        boolean okToSetEndDate = CommonUtils.isDateOnOrBefore(startDate, endDate,
                "yyyy-MM-dd HH:mm:ss", false);

        return !okToSetEndDate;
    }

    /**
     * True when the end date is on or after the start date.
     */
    public boolean isEndOnOrAfterStart(String startDate, String endDate) {
        return !(isEndBeforeStart(startDate, endDate));
    }

    @Override
    public void deleteAssignedTime() {
        // Removes the span, pushes the change to cloud sync, then closes the screen.
        database.deleteGoalSpan(rowId);
        controller.pushCloudChangeForId(rowId, CloudSync2.SyncTable.GOALSPANS);
        closeScreen();
    }

    /**
     * Returns false for a null cursor or an empty result, and loadContent then finishes the
     * activity. Both dates are converted from UTC to local time, and a null date stays null. The
     * goal or category id comes from the "parent" column.
     */
    @Override
    public boolean loadAssignedTime() {
        boolean loaded = false;

        cursor = database.getGoalSpan(rowId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {

                int columnIndexStartDate = cursor.getColumnIndex("dateGT");
                int columnIndexEndDate = cursor.getColumnIndex("enddate");
                int columnIndexGoalStatus = cursor.getColumnIndex("status");

                startDate = cursor.getString(columnIndexStartDate);
                if (startDate != null) {
                    startDate = CommonUtils.formatDateFromUtc(startDate, "yyyy-MM-dd HH:mm:ss");
                }
                endDate = cursor.getString(columnIndexEndDate);
                if (endDate != null) {
                    endDate = CommonUtils.formatDateFromUtc(endDate, "yyyy-MM-dd HH:mm:ss");
                }
                status = cursor.getString(columnIndexGoalStatus);
                goalId = cursor.getString(cursor.getColumnIndex("parent"));

                loadGoalOrCategory();

                loaded = true;
            }
            cursor.close();
        }
        return loaded;
    }

    @Override
    public void showDeleteDialog() {
        // Confirming deletes the span through deleteAssignedTime; cancelling only closes the
        // dialog.
        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
        dialog.createDialog(null,
                getString(R.string.Delete),

                new ResultListener() {
                    @Override
                    public void onResult(Object data) {
                        deleteAssignedTime();
                        dialog.dismiss();
                    }
                }, new ResultListener() {

                    @Override
                    public void onResult(Object data) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.show();
    }

    @Override
    public void initContent() {
        super.initContent();
    }

    @Override
    public void onBackPressed() {
        // Nothing needs saving here, because each valid picked date is stored as soon as it is
        // chosen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Runs after super.onResume, so content is set up again on every resume.
        initContent();
    }

    @Override
    public void saveTimes() {

        // Converts the local strings back to GMT for storage. For example, a local "2012-03-01
        // 00:00:00" is stored in its GMT form.
        final String sDateGMT = CommonUtils.formatDateInGmt(startDate, "yyyy-MM-dd HH:mm:ss");
        final String eDateGMT = CommonUtils.formatDateInGmt(endDate, "yyyy-MM-dd HH:mm:ss");

        // Every save sets status to "new", including for a span that had "deadline".
        status = "new";
        database.updateGoalSpan(rowId, sDateGMT, eDateGMT, status);
        controller.pushCloudChangeForId(rowId, CloudSync2.SyncTable.GOALSPANS);
    }

    @Override
    public void loadContent() {

        // A span that cannot be loaded closes the screen instead of showing empty buttons.
        if (loadAssignedTime()) {
            titleView = (TextView) findViewById(R.id.txtTitle);
            setupTitleView();
            if (title != null)
                titleView.setText(title);

            updateStartDateLabel();
            updateEndDateLabel();

            setupStartDateButton();
            setupEndDateButton();

        } else {
            finish();
        }
    }

    /**
     * Handles a picked end date by comparing startDate with that date minus 0 minutes, which is
     * just the end date at midnight. The end date is saved only when isEndOnOrAfterStart is true; otherwise
     * the error is shown.
     */
    public void onEndDatePicked() {

        // Built from the end fields that the picker just set; endDate itself changes only if
        // saveEndDate runs.
        String dateClicked = CommonUtils.formatDateFromFieldsMinusMinutes(endYear, endMonth, endDay, 0, 0, 0, 0,
                "yyyy-MM-dd HH:mm:ss");
        if (isEndOnOrAfterStart(startDate, dateClicked)) {
            saveEndDate();
        } else {
            showDateError();
        }

    }

    /**
     * Handles a picked start date by comparing it against endDate. The date is saved through
     * saveStartDate only when isEndOnOrAfterStart is true.
     */
    public void onStartDatePicked() {

        // Built from the start fields that the picker just set and checked against the stored
        // endDate. For example, picking 2012-01-05 while the end is 2012-01-03 is rejected.
        String dateClicked = CommonUtils
                .formatDateFromFieldsMinusMinutes(startYear, startMonth, startDay, 0, 0, 0, 0,
                        "yyyy-MM-dd HH:mm:ss");
        if (isEndOnOrAfterStart(dateClicked, endDate)) {

            saveStartDate();

        } else {
            showDateError();
        }
    }

    public void updateEndDateLabel() {
        String endDateLabel = null;
        // With a "deadline" status, the goal's deadline is shown, or an empty string when it has
        // none.
        if (status != null && status.equals("deadline")) {
            String date = database.getGoalDeadline(goalId);
            if (!(CommonUtils.isNotEmpty(date)))
                date = "";
            endDateLabel = date;
        } else {
            endDateLabel = endDate;
        }

        endDateLabel = controller.formatDateTimeString(endDateLabel,
                "yyyy-MM-dd HH:mm:ss", false, false);
        endButton.setText(endDateLabel);
    }

    public void updateStartDateLabel() {
        String startDateLabel = null;
        startDateLabel = controller.formatDateTimeString(startDate, "yyyy-MM-dd HH:mm:ss", false,
                false);
        startButton.setText(startDateLabel);
    }

    public void showDateError() {

        // Shown for any pick that would place the end date before the start date; nothing is
        // saved.
        Toast t = Toast.makeText(EditGoalSpan.this, getString(R.string.StartDateIsAfterEndDate)
                + ". " + getString(R.string.DateNotSet), Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();

    }

    /**
     * The picker starts on the current end fields, and cancelling changes nothing. A rejected pick
     * leaves the rejected values in the end fields while endDate keeps the saved date; the next
     * tap parses endDate again and resets them.
     */
    public void pickEndDate() {
        PickerListener listener = new PickerListener() {

            @Override
            public void onPicked(int year, int month, int day, boolean vibrateOrBlink) {
                endYear = year;
                endMonth = month;
                endDay = day;

                onEndDatePicked();
            }

            @Override
            public void onPickerCancel() {

            }
        };

        int width = ViewHelpers.getDisplayWidth(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        DatePickerDialogs pickerDialogs = new DatePickerDialogs(
                this,
                prefs,
                controller,
                listener,
                inflater,
                width,
                getResources().getDisplayMetrics().density
        );
        pickerDialogs.setDate(endYear, endMonth, endDay, false, false);

    }

    /**
     * Same flow as pickEndDate, for the start fields and startDate.
     */
    public void pickStartDate() {
        PickerListener listener = new PickerListener() {

            @Override
            public void onPicked(int year, int month, int day, boolean vibrateOrBlink) {
                startYear = year;
                startMonth = month;
                startDay = day;
                onStartDatePicked();
            }

            @Override
            public void onPickerCancel() {

            }
        };

        int width = ViewHelpers.getDisplayWidth(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        DatePickerDialogs pickerDialogs = new DatePickerDialogs(
                this,
                prefs,
                controller,
                listener,
                inflater,
                width,
                getResources().getDisplayMetrics().density
        );
        pickerDialogs.setDate(startYear, startMonth, startDay, false, false);
    }

}
