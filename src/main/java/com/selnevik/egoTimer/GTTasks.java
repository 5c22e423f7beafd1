package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.TaskListFilter;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.PickerListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.DatePickerDialogs;
import com.selnevik.egoTimer.UI.dialogs.MultiChoiceDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class GTTasks extends Activity {

    AppController syncManager;
    AppPrefs prefs;
    EgoTimerDatabase database;

    Typeface typeface;
    Typeface boldTypeface;

    LayoutInflater inflater;
    /**
     * Ordered ids walked by showNextTask. Filled once per launch by handleIntent, and never
     * changed by the actions below.
     */
    List<String> taskIds;
    /**
     * Index of the next id to show, not the one on screen. After the first showNextTask call it is
     * 1 while task 0 is displayed.
     */
    int taskIndex = 0;

    /**
     * The box currently showing a task. bottomBox holds the previous task while it fades out, and
     * swapBoxes exchanges the two.
     */
    View topBox;
    View bottomBox;
    View actionButtons;
    /**
     * These three menus always belong to topBox. hideSecondaryButtons reassigns them each time the
     * boxes swap, so the menu methods act on the visible task.
     */
    View priorityLayout;
    View postponeLayout;
    View removeLayout;
    TextView numberText;

    /**
     * Screen width from ViewHelpers.getDisplayWidth, used only to configure the date picker.
     */
    int displayMode;
    /**
     * Cloud user id from prefs, passed to every task query so only that user's tasks are read.
     */
    long listId;
    RelativeLayout container;

    public void setMainLayout() {
        setContentView(R.layout.gt_tasks);
    }

    void setupTitleHolder() {
        if (prefs.isTablet()) {
            DeviceUtils devUtils = new DeviceUtils(this);

            devUtils.isPortraitRotation();

        }

    }

    public void findViewControls() {
        container = (RelativeLayout) findViewById(R.id.rlContainer);

        numberText = (TextView) findViewById(R.id.txtGTNumber);
        if (numberText != null) {
            numberText.setTypeface(typeface);
        }

        // On small phones the container gets 10dp of side padding, converted to pixels for the
        // current density.
        if (prefs.isSmallPhone()) {
            int p = ViewHelpers.dpToPixels(this, 10);
            container.setPadding(p, 0, p, 0);
        }

    }

    /**
     * Chooses the task source. An explicit id list in the intent takes precedence; otherwise the
     * list is queried from the cleanup filter extras.
     */
    public void handleIntent() {
        taskIds = new ArrayList<String>();
        Intent intent = getIntent();

        if (intent.hasExtra("ARRAYLIST")) {
            taskIds = intent.getStringArrayListExtra("ARRAYLIST");
            // The extra is removed once read, leaving the intent without the list.
            intent.removeExtra("ARRAYLIST");
        } else {
            readCleanupExtras(intent);
        }
    }

    /**
     * Reads the optional filter, state, category and goal extras, removing each one after reading.
     * Missing extras fall back to "includeLater", Today, and empty strings.
     */
    private void readCleanupExtras(Intent intent) {
        String filter = "includeLater";
        if (intent.hasExtra("cleanup_filter")) {
            filter = intent.getStringExtra("cleanup_filter");
            intent.removeExtra("cleanup_filter");
        }

        TaskListFilter.FilterType state = TaskListFilter.FilterType.Today;
        if (intent.hasExtra("cleanup_state")) {
            String stateStr = intent.getStringExtra("cleanup_state");
            state = TaskListFilter.parseFilter(stateStr);
            intent.removeExtra("cleanup_state");
        }

        // An empty category or goal id turns that filter off in loadTaskIds.
        String category = "";
        if (intent.hasExtra("cleanup_category")) {
            category = intent.getStringExtra("cleanup_category");
            intent.removeExtra("cleanup_category");
        }

        String assGoalId = "";
        if (intent.hasExtra("cleanup_assGoalId")) {
            assGoalId = intent.getStringExtra("cleanup_assGoalId");
            intent.removeExtra("cleanup_assGoalId");
        }

        loadTaskIds(filter, state, category, assGoalId);
    }

    /**
     * Queries task rows sorted on the Title column and appends their _id values to taskIds in
     * query order. awc and awag tell the query whether the category and goal arguments apply,
     * based on whether each is non-empty.
     */
    private void loadTaskIds(String filter, TaskListFilter.FilterType state, String category, String assGoalId) {
        boolean awc = CommonUtils.isNotEmpty(category);
        boolean awag = CommonUtils.isNotEmpty(assGoalId);
        String columnname = "Title";

        int orderId = syncManager.getDayOfWeek(false);

        String cleanupFilter = filter;
        // The Inactive state is the only one that changes the query. It replaces whatever filter
        // string came in with "inactive"; every other state uses the filter as given.
        if (state == TaskListFilter.FilterType.Inactive) {
            cleanupFilter = "inactive";
        }

        Cursor cursor = database.queryTasks(columnname, cleanupFilter, awc, category, "1000", awag, assGoalId,
                orderId, false, listId);

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex("_id");

            // Walks forward until the cursor passes the last row, collecting one id per row. A
            // null cursor leaves taskIds empty, so the first showNextTask ends the cleanup at
            // once.
            for (; cursor.isAfterLast() == false; cursor.moveToNext()) {
                String iRow = cursor.getString(columnIndex);
                taskIds.add(iRow);
            }
            cursor.close();
        }
    }

    private void bindLabels() {
        TextView txtTomorrow = (TextView) findViewById(R.id.txtTomorrow);
        applyBoldFont(txtTomorrow);

        TextView txtNextWeek = (TextView) findViewById(R.id.txtNextWeek);
        applyBoldFont(txtNextWeek);

        TextView txtSetDate = (TextView) findViewById(R.id.txtSetDate);
        applyBoldFont(txtSetDate);

        TextView txtSetInactive = (TextView) findViewById(R.id.txtSetInactive);
        applyBoldFont(txtSetInactive);

        TextView txtSetCompleted = (TextView) findViewById(R.id.txtSetCompleted);
        applyBoldFont(txtSetCompleted);

        TextView txtDelete = (TextView) findViewById(R.id.txtDelete);
        applyBoldFont(txtDelete);

    }

    private void applyBoldFont(TextView txt) {

        if (txt != null) {
            txt.setTypeface(boldTypeface);
        }
    }

    /**
     * Re-points the three menu fields at the given box and collapses them. Any menu opened for the
     * previous task is therefore closed on the reused box.
     */
    private void hideSecondaryButtons(View gtView) {
        priorityLayout = gtView.findViewById(R.id.llPriority);
        postponeLayout = gtView.findViewById(R.id.llPostpone);
        removeLayout = gtView.findViewById(R.id.llRemove);

        priorityLayout.setVisibility(View.GONE);
        postponeLayout.setVisibility(View.GONE);
        removeLayout.setVisibility(View.GONE);

    }

    /**
     * Builds two identical task boxes and hides them and the action buttons until the first task
     * is shown. The boxes are added with the same top-aligned parameters, so they overlap exactly.
     */
    private void setupTaskBoxes() {
        topBox = createTaskBox();
        bottomBox = createTaskBox();

        RelativeLayout.LayoutParams baseParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        baseParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        baseParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        container.addView(topBox, baseParams);
        container.addView(bottomBox, baseParams);

        topBox.setVisibility(View.GONE);
        bottomBox.setVisibility(View.GONE);

        actionButtons = findViewById(R.id.llActionButtons);
        actionButtons.setVisibility(View.GONE);

        // Leaves the menu fields pointing at the top box before any task is shown.
        hideSecondaryButtons(topBox);
        bindLabels();

        // Colours only the box that is on top at this moment. The roles alternate on every shown
        // task.
        highlightTitleBox();
    }

    /**
     * Swaps which box is on top, then re-points the menu fields. The box that showed the last task
     * becomes bottomBox and is faded out by updateButtonVisibility.
     */
    private void swapBoxes() {
        View temp = bottomBox;
        bottomBox = topBox;
        topBox = temp;
        hideSecondaryButtons(topBox);
    }

    private void updateCounter() {
        if (numberText != null && taskIds != null) {
            // Shows the one-based position of the task on screen. showNextTask calls this before
            // incrementing, so with taskIndex 0 and five ids the text is "1 / 5".
            String tempStr = "" + (taskIndex + 1) + " / " + taskIds.size();
            numberText.setText(tempStr);
        }
    }

    /**
     * Binds the complete, set-inactive and delete buttons in the top box's remove menu to this
     * task id. Rebinding replaces the listeners left over from the previous task that used this
     * box.
     */
    private void bindRemoveButtons(String rowId) {
        final String id = rowId;

        final View setCompletedBtn = removeLayout.findViewById(R.id.btnSetCompleted);
        final View deleteBtn = removeLayout.findViewById(R.id.btnDelete);
        final View setInactiveBtn = removeLayout.findViewById(R.id.btnSetInactive);

        setCompletedBtn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                completeTask(id);
                showNextTask();
            }
        }, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));
        setInactiveBtn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                setInactive(id);
                showNextTask();
            }
        }, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));
        deleteBtn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                // The delete button calls updateTaskStatus directly, so no routine check applies
                // here. deleteTask makes that check only when this menu is off.
                updateTaskStatus(id, "deleted");
                showNextTask();
            }
        }, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));
    }

    /**
     * Shows taskIds[taskIndex] and then advances the index. Once the index reaches the list size,
     * the cleanup is finished instead. With three ids, the fourth call finishes.
     */
    private void showNextTask() {
        int size = taskIds.size();

        if (taskIndex < size) {
            String newId = taskIds.get(taskIndex);
            loadTaskRow(newId);
            updateCounter();
            taskIndex++;
        } else {
            // all tasks done
            finishCleanup();
        }

    }

    /**
     * Loads one task row and passes its title, dateGT, category, goal and status to showTask.
     */
    private void loadTaskRow(String iRow) {
        Cursor cursor = database.getTaskById(iRow);
        if (cursor != null) {
            int index_catID = cursor.getColumnIndex("category");
            int index_goalID = cursor.getColumnIndex("assGoalId");

            int index_title = cursor.getColumnIndex("title");
            int index_duration = cursor.getColumnIndex("dateGT");

            int index_checked = cursor.getColumnIndex("status");

            // If the id has no row, no box is updated. The counter and index still advance in
            // showNextTask, so the previous task stays on screen.
            if (cursor.getCount() > 0) {
                String titlesrt = cursor.getString(index_title);
                String durationstr = cursor.getString(index_duration);

                String categoryId = cursor.getString(index_catID);
                String goalID = cursor.getString(index_goalID);
                String status = cursor.getString(index_checked);

                showTask(iRow, categoryId, goalID, titlesrt, durationstr, status);
            }

            cursor.close();
        }
    }

    /**
     * A task counts as routine when repeatXdays is non-empty or any weekday flag reads "true".
     * Missing rows return false.
     */
    private boolean isRoutineTask(String taskId) {
        Cursor cursor = database.getTaskById(taskId);
        if (cursor != null && cursor.getCount() > 0) {
            int index = cursor.getColumnIndex("repeatXdays");

            String repeatXDays = cursor.getString(index);

            index = cursor.getColumnIndex("isRoutineMo");
            int tuesdayIndex = cursor.getColumnIndex("isRoutineTu");
            int wednesdayIndex = cursor.getColumnIndex("isRoutineWe");
            int thursdayIndex = cursor.getColumnIndex("isRoutineTh");
            int fridayIndex = cursor.getColumnIndex("isRoutineFr");
            int saturdayIndex = cursor.getColumnIndex("isRoutineSa");
            int sundayIndex = cursor.getColumnIndex("isRoutineSu");

            // Boolean.parseBoolean is true only for the text "true" in any case. Null and other
            // text read as false.
            boolean rOnMonday = Boolean.parseBoolean(cursor.getString(index));
            boolean rOnTuesday = Boolean.parseBoolean(cursor.getString(tuesdayIndex));
            boolean rOnWednesday = Boolean.parseBoolean(cursor.getString(wednesdayIndex));
            boolean rOnThursday = Boolean.parseBoolean(cursor.getString(thursdayIndex));
            boolean rOnFriday = Boolean.parseBoolean(cursor.getString(fridayIndex));
            boolean rOnSaturday = Boolean.parseBoolean(cursor.getString(saturdayIndex));
            boolean rOnSunday = Boolean.parseBoolean(cursor.getString(sundayIndex));

            if (CommonUtils.isNotEmpty(repeatXDays)) {
                return true;
            } else {
                if (rOnMonday || rOnTuesday || rOnWednesday || rOnThursday || rOnFriday || rOnSaturday
                        || rOnSunday) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used by automatic postponing. The task moves to the first day after today that has fewer
     * than six open tasks, and its status becomes "ppp".
     */
    private void scheduleTask(String taskId) {

        String date = computeNextFreeDate(taskId);
        database.updateTaskDateGT(taskId, date);
        updateTaskStatus(taskId, "ppp");

    }

    /**
     * When the remove dialog preference is on, this opens the remove menu and waits for a choice
     * without advancing. Otherwise it acts immediately and moves to the next task.
     */
    private void deleteTask(String taskId) {
        if (prefs.isGoogleTasksShowDialogRemove()) {
            showRemoveMenu(taskId, true);
        } else {

            // repeating tasks are completed instead of deleted
            if (isRoutineTask(taskId)) {
                completeTask(taskId);
            } else {
                updateTaskStatus(taskId, "deleted");

            }
            showNextTask();
        }

    }

    private void completeTask(String taskId) {
        database.completeTask(taskId);
    }

    /**
     * First marks the task as "newTask" with priority 1 and no start time. It then overwrites the
     * date and sets "ppp", so the last status reported to syncManager is "ppp".
     */
    private void rescheduleTask(String taskId, String nextDate) {
        scheduleTaskDays(taskId, 1);
        database.updateTaskDateGT(taskId, nextDate);
        updateTaskStatus(taskId, "ppp");

    }

    /**
     * Binds the top box's postpone menu for this task. Tomorrow and next week add 1 and 7 days to
     * the current UTC time, and the third button opens a date picker.
     */
    private void bindPostponeButtons(String rowId) {
        final String id = rowId;

        final View setTomorrowBtn = postponeLayout.findViewById(R.id.btnTomorrow);
        final View setNextWeekBtn = postponeLayout.findViewById(R.id.btnNextWeek);
        final View updateDrawerBtn = postponeLayout.findViewById(R.id.btnSetDate);

        setTomorrowBtn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                postponeByDays(id, 1);
                showNextTask();
            }
        }, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));
        setNextWeekBtn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                postponeByDays(id, 7);
                showNextTask();
            }
        }, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));
        updateDrawerBtn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                // No showNextTask call here. The picker's onPicked callback advances only after a
                // date is chosen.
                showDatePicker(id);
            }
        }, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));

    }

    private void postponeByDays(String rowId, int days) {
        String start = CommonUtils.currentUtcTimestamp();
        // Keeps the current time of day. A start of 2020-01-31 09:15:00 plus 1 day gives
        // 2020-02-01 09:15:00 in the given pattern.
        String newStart = CommonUtils.addDaysToDate(days, start, "yyyy-MM-dd HH:mm:ss");
        rescheduleTask(rowId, newStart);
    }

    /**
     * Handles the btnPostpone button. With auto-postpone on, the task is scheduled and the view
     * advances at once; otherwise the postpone menu opens and waits.
     */
    private void forgetTask(String taskId) {
        if (prefs.isGoogleTasksAutoPostpone()) {
            scheduleTask(taskId);
            showNextTask();
        } else {
            showPostponeMenu(taskId, true);
        }

    }

    /**
     * Either opens the priority menu or dates the task now and sets it to "newTask". Only the
     * second path advances immediately.
     */
    private void doTask(String taskId) {
        if (prefs.isGoogleTasksChoosePriority()) {
            showPriorityMenu(taskId, true);
        } else {
            database.updateTaskDateGT(taskId, CommonUtils.currentUtcTimestamp());
            updateTaskStatus(taskId, "newTask");
            showNextTask();
        }
    }

    /**
     * Fills the new top box with one task and reveals it. The swap must come first so the old box
     * is still intact to fade out.
     */
    private void showTask(String id, String catId, String goalID, String taskTitle, String duration,
                          String statusse) {

        swapBoxes();

        View box = topBox;

        String parent = "";
        if (CommonUtils.isNotEmpty(catId)) {
            parent = catId;
        }

        // A goal path, when present, replaces the category as the parent line. An empty category
        // and goal leave it blank.
        if (CommonUtils.isNotEmpty(goalID)) {
            parent = syncManager.buildTaskPath(goalID, true);
        }

        TextView titleView = (TextView) box.findViewById(R.id.txtTitle);
        TextView parentView = (TextView) box.findViewById(R.id.txtParent);
        parentView.setText(parent);
        titleView.setText(taskTitle);

        bindMainActions(box, id);
        updateButtonVisibility();
    }

    /**
     * With animation on, the new box fades in while the old fades out. The action bar fades in
     * only for the first task, because taskIndex is still 0 until showNextTask increments it
     * afterwards.
     */
    private void updateButtonVisibility() {
        if (prefs.isGoogleTasksAnimate()) {
            AnimationHelper.fadeIn(topBox, -1);
            AnimationHelper.fadeOut(bottomBox, -1);

            if (taskIndex == 0) {
                AnimationHelper.fadeIn(actionButtons, -1);
            } else {
                actionButtons.setVisibility(View.VISIBLE);
            }
        } else {
            // Without animation, visibility is switched directly and the old box is hidden at
            // once.
            actionButtons.setVisibility(View.VISIBLE);
            topBox.setVisibility(View.VISIBLE);
            bottomBox.setVisibility(View.GONE);
        }
    }

    /**
     * Styles the three main labels in the given box and binds its buttons to this task id.
     * Rebinding on each show replaces the listeners from the task the box held two steps earlier.
     */
    private void bindMainActions(View box, String taskId) {

        final String rowId = taskId;

        TextView txtDo = (TextView) box.findViewById(R.id.txtDo);
        styleText(txtDo);

        TextView txtForget = (TextView) box.findViewById(R.id.txtPostpone);
        styleText(txtForget);

        TextView txtDelete = (TextView) box.findViewById(R.id.txtForget);
        styleText(txtDelete);

        // btnDo leads to doTask, btnPostpone to forgetTask, and btnForget to deleteTask.
        final View doBtn = box.findViewById(R.id.btnDo);
        final View forgetBtn = box.findViewById(R.id.btnPostpone);
        final View deleteBtn = box.findViewById(R.id.btnForget);

        doBtn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                doTask(rowId);
            }
        }, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));
        forgetBtn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                forgetTask(rowId);
            }
        }, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));
        deleteBtn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                deleteTask(rowId);
            }
        }, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner));

    }

    /**
     * Label size is 12sp on small phones, 16sp on tablets and 14sp otherwise. The small-phone
     * check comes first, so it wins if both flags are set.
     */
    private void styleText(TextView view) {
        if (prefs.isSmallPhone()) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        } else if (prefs.isTablet()) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        view.setTypeface(typeface);
    }

    /**
     * Inflates one task box with its menus collapsed and sizes its title area for the device and
     * orientation.
     */
    private View createTaskBox() {
        View box = inflater.inflate(R.layout.gt_tasks_box, null);
        hideSecondaryButtons(box);

        // adjust height
        {
            View llTitleHolder = box.findViewById(R.id.llTitleHolder);
            ViewGroup.LayoutParams params = llTitleHolder.getLayoutParams();

            // Landscape tablets get 280dp. Landscape phones get 60dp with title and parent text
            // shrunk to 20sp and 14sp. Portrait gets 200dp, or 400dp on tablets.
            if (DeviceUtils.isLandscape(this)) {

                if (prefs.isTablet()) {
                    int height = 280;
                    params.height = ViewHelpers.dpToPixels(this, height);
                } else {
                    params.height = ViewHelpers.dpToPixels(this, 60);

                    TextView txtTitle = (TextView) box.findViewById(R.id.txtTitle);
                    TextView txtParent = (TextView) box.findViewById(R.id.txtParent);

                    if (txtTitle != null) {
                        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    }
                    if (txtParent != null) {
                        txtParent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                }
            } else {
                int height = 200;

                if (prefs.isTablet()) {
                    height = 400;
                }
                params.height = ViewHelpers.dpToPixels(this, height);
            }

            llTitleHolder.setLayoutParams(params);
        }

        return box;
    }

    /**
     * Binds the buttons before showing the menu, so the visible menu always acts on the current
     * task.
     */
    private void showPriorityMenu(String rowId, boolean show) {
        bindPriorityButtons(rowId);

        if (prefs.isGoogleTasksAnimate()) {
            if (show)
                AnimationHelper.fadeIn(priorityLayout, -1);
            else
                AnimationHelper.fadeOut(priorityLayout, -1);
        } else {
            priorityLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    private void showRemoveMenu(String rowId, boolean show) {
        bindRemoveButtons(rowId);
        if (prefs.isGoogleTasksAnimate()) {
            if (show)
                AnimationHelper.fadeIn(removeLayout, -1);
            else
                AnimationHelper.fadeOut(removeLayout, -1);
        } else {
            removeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }

    }

    private void showPostponeMenu(String rowId, boolean show) {
        bindPostponeButtons(rowId);

        if (prefs.isGoogleTasksAnimate()) {
            if (show)
                AnimationHelper.fadeIn(postponeLayout, -1);
            else
                AnimationHelper.fadeOut(postponeLayout, -1);
        } else {
            postponeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The picked date is stored at 10:00:00 local fields and applied as a reschedule. The task
     * then advances.
     */
    private void showDatePicker(final String rowId) {

        PickerListener onDateSet = new PickerListener() {
            @Override
            public void onPicked(int year, int month, int day, boolean reset) {
                int hour = 10;
                int minute = 0;
                String stringDate = CommonUtils.formatDateFromFields(year, month, day, hour, minute, 0,
                        "yyyy-MM-dd HH:mm:ss");
                rescheduleTask(rowId, stringDate);
                showNextTask();
            }

            @Override
            public void onPickerCancel() {

            }
        };

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);

        float scale = getResources().getDisplayMetrics().density;

        DatePickerDialogs datePicker = new DatePickerDialogs(this, prefs, syncManager, onDateSet, inflater,
                displayMode, scale);
        datePicker.showTodayPicker(false, false);
    }

    /**
     * Priority A stores 3, B stores 2 and C stores 1 through scheduleTaskDays. Each choice then
     * moves to the next task.
     */
    private void bindPriorityButtons(String rowId) {
        // A, B, C
        final String id = rowId;

        final View priButtonA = priorityLayout.findViewById(R.id.btnA);
        final View priButtonB = priorityLayout.findViewById(R.id.btnB);
        final View priButtonC = priorityLayout.findViewById(R.id.btnC);

        priButtonA.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                scheduleTaskDays(id, 3);
                showNextTask();
            }
        }, R.drawable.bg_shape_gt_tasks_priority_a, R.drawable.bg_shape_orange_5corner));
        priButtonB.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                scheduleTaskDays(id, 2);
                showNextTask();
            }
        }, R.drawable.bg_shape_gt_tasks_priority_b, R.drawable.bg_shape_orange_5corner));
        priButtonC.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                scheduleTaskDays(id, 1);
                showNextTask();
            }
        }, R.drawable.bg_shape_gt_tasks_priority_c, R.drawable.bg_shape_orange_5corner));

    }

    /**
     * The cancel icon ends the cleanup early, running the same finish steps as reaching the end of
     * the list.
     */
    private void bindCancelButton() {
        View cancelView = findViewById(R.id.imgCancel);
        cancelView.setOnTouchListener(new ImageTouchListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                finishCleanup();
            }
        }, R.drawable.cancel_white_large, R.drawable.cancel_white_large_pressed));
    }

    /**
     * Refreshes sorting data and pushes the task table to the cloud before leaving. Changes made
     * during the session are sent once here rather than per task.
     */
    public void finishCleanup() {
        syncManager.prepareSortingStrings();
        syncManager.pushCloudChange(CloudSync2.SyncTable.TASKS);

        openToDoList();
    }

    private void openToDoList() {
        Intent intent = new Intent(this, ToDoList.class);
        Bundle extras = new Bundle();
        extras.putString("origin", "cleanup");
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    public void bindSettingsButton() {
        View v = findViewById(R.id.imgSettings);
        v.setOnTouchListener(new ImageTouchListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                showSettingsDialog();
            }
        }, R.drawable.settings_white, R.drawable.settings_white_pressed));
    }

    /**
     * Shows the four cleanup preferences as checkboxes preloaded with their current values.
     * Confirming saves them; cancelling discards them.
     */
    private void showSettingsDialog() {
        MultiChoiceDialog dialog = new MultiChoiceDialog(this, prefs);

        String chooseP = getString(R.string.ChoosePriority);
        String showForget = getString(R.string.ShowDialogForget);
        String postponeAutomatically = getString(R.string.PostponeTasksAutomatically);
        String showAnimation = getString(R.string.ShowAnimation);

        // This order must match the indexes read back in saveOptions.
        String[] options = {chooseP, showForget, postponeAutomatically, showAnimation};

        List<Boolean> checkedDefault = new ArrayList<Boolean>();

        boolean choosePriorityChecked = prefs.isGoogleTasksChoosePriority();
        boolean showForgetChecked = prefs.isGoogleTasksShowDialogRemove();
        boolean postponeChecked = prefs.isGoogleTasksAutoPostpone();
        boolean animationChecked = prefs.isGoogleTasksAnimate();
        checkedDefault.add(choosePriorityChecked);
        checkedDefault.add(showForgetChecked);
        checkedDefault.add(postponeChecked);
        checkedDefault.add(animationChecked);

        dialog.setCheckedStates(checkedDefault);

        final ResultListener onPositive = new ResultListener() {
            @Override
            public void onResult(Object result) {
                List<Boolean> checked = (List<Boolean>) result;
                saveOptions(checked);
                dialog.cancel();

            }
        };

        final ResultListener onNegative = new ResultListener() {
            @Override
            public void onResult(Object result) {
                dialog.cancel();
            }
        };

        dialog.buildDialog(null, options, onPositive, onNegative);
        dialog.show();
    }

    /**
     * Expects a four-element list in the dialog's option order. Index 0 is priority choice, 1 the
     * remove dialog, 2 auto-postpone and 3 animation.
     */
    private void saveOptions(List<Boolean> checked) {

        boolean choosePriorityChecked = checked.get(0);
        boolean showForgetChecked = checked.get(1);
        boolean postponeChecked = checked.get(2);
        boolean animationChecked = checked.get(3);

        prefs.setGoogleTasksChoosePriority(choosePriorityChecked);
        prefs.setGoogleTasksShowDialogRemove(showForgetChecked);
        prefs.setGoogleTasksAutoPostpone(postponeChecked);
        prefs.setGoogleTasksAnimate(animationChecked);

    }

    // first day after today that is not full yet
    private String computeNextFreeDate(String id) {

        // Tallies open tasks per calendar day from their dateGT values, read in ascending date
        // order.
        List<DayCount> dayCounts = new ArrayList<DayCount>();

        Cursor cursor = database.getOpenTasks("dateGT ASC", listId);
        if (cursor != null) {
            int index = cursor.getColumnIndex("dateGT");
            for (; cursor.isAfterLast() == false; cursor.moveToNext()) {
                String date = cursor.getString(index);
                Calendar c = CommonUtils.parseCalendar(date, "yyyy-MM-dd HH:mm:ss", true);
                int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
                int calYear = c.get(Calendar.YEAR);

                // findOrAddDay returns the existing tally for a day when there is one, so count
                // increases on the same object each time that day repeats.
                DayCount day = findOrAddDay(dayOfYear, calYear, dayCounts);
                day.count++;
                dayCounts.add(day);
            }

            cursor.close();
        }


        // Starts from now and tries tomorrow first, stepping one day at a time. If tomorrow has 6
        // open tasks and the day after has 2, the day after is returned. The current time of day
        // is kept.
        Calendar next = Calendar.getInstance();
        boolean skip = true;

        while (skip) {
            next.add(Calendar.DAY_OF_YEAR, 1);
            int dayOfYear = next.get(Calendar.DAY_OF_YEAR);
            int calYear = next.get(Calendar.YEAR);

            skip = isDayFull(dayOfYear, calYear, dayCounts);

        }
        String nextStr = CommonUtils.formatCalendarWith(next, "yyyy-MM-dd HH:mm:ss");

        return nextStr;
    }

    // a day with 6 or more tasks is full
    boolean isDayFull(int dayOfYear, int year, List<DayCount> dayCounts) {

        // The first entry for the matching day and year decides the result. A day with no tally is
        // never full.
        for (DayCount day : dayCounts) {
            if (day.dayOfYear == dayOfYear && day.year == year) {
                if (day.count >= 6) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Matches on both day of year and year, so the same day number in different years counts
     * separately. A missing day gets a fresh zero count.
     */
    private DayCount findOrAddDay(int dayOfYear, int calYear, List<DayCount> dayCounts) {

        for (DayCount day : dayCounts) {
            if (day.dayOfYear == dayOfYear && day.year == calYear) {
                return day;
            }
        }

        // create new day if not found
        return new DayCount(dayOfYear, calYear);
    }

    /**
     * Puts the task back to "newTask" with the given priority and an empty start time, then
     * reports "newTask" to syncManager. The priority buttons pass 3, 2 or 1.
     */
    public void scheduleTaskDays(String taskId, int priority) {
        updateTaskStatus(taskId, "newTask");
        database.updateTaskPriority(taskId, priority);
        database.updateTaskStartTime(taskId, "");
        syncManager.rescheduleTask(taskId, "newTask");
    }

    // "ppp" is stored as "newTask" but passed on as "ppp"
    public void updateTaskStatus(String taskId, String status) {
        if (status.equals("ppp")) {
            database.setTaskStatus(taskId, "newTask");
            syncManager.rescheduleTask(taskId, "ppp");
        } else {
            // Every status other than "ppp" is stored and reported unchanged.
            database.setTaskStatus(taskId, status);
            syncManager.rescheduleTask(taskId, status);
        }
    }

    /**
     * Writes the status straight to the database without calling syncManager.rescheduleTask.
     */
    private void setInactive(String taskId) {
        database.setTaskStatus(taskId, "inactive");
    }

    /**
     * Rebuilds both boxes from scratch and restarts at the first task. Clearing the container
     * first removes boxes from any earlier build.
     */
    public void reloadTasks() {

        container.removeAllViews();

        taskIndex = 0;
        setupTaskBoxes();
        showNextTask();
    }

    public void highlightTitleBox() {
        topBox.setBackgroundResource(R.color.theme_profi_red);
    }

    public void setupControls() {
        bindSettingsButton();
        bindCancelButton();
    }

    /**
     * Prefs, database, typefaces, listId and inflater are set before the layout steps because
     * findViewControls, handleIntent and reloadTasks all read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncManager = new AppController(this);

        prefs = new AppPrefs(this);
        database = new EgoTimerDatabase(this);
        database.open();

        typeface = ViewHelpers.getRobotoMedium(this);

        boldTypeface = ViewHelpers.getRobotoRegular(this);

        listId = prefs.getCloudUserId();

        displayMode = ViewHelpers.getDisplayWidth(this);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        setRequestedOrientation(prefs.getOrientationCode());

        // Order matters: views must exist before handleIntent loads ids, and reloadTasks needs
        // both the container and the ids.
        setMainLayout();
        findViewControls();
        setupTitleHolder();
        handleIntent();
        setupControls();

        reloadTasks();


    }

    /**
     * Goes back one task when possible. Because taskIndex is one past the task on screen, it steps
     * back by two, then showNextTask shows that task and adds one.
     */
    @Override
    public void onBackPressed() {

        // Showing the third task leaves taskIndex at 3; going back sets 1, so the second task is
        // shown. On the first task this leaves for the to-do list without the cloud push done by
        // finishCleanup.
        if (taskIndex - 2 >= 0) {
            taskIndex = taskIndex - 2;
            showNextTask();
        } else {
            openToDoList();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Number of open tasks on one calendar day, keyed by day of year together with year.
     */
    class DayCount {
        int dayOfYear;
        int year;
        int count = 0;

        public DayCount(int dayOfYear, int year) {
            this.dayOfYear = dayOfYear;
            this.year = year;
        }

    }

}
