/*
 * Shows and edits one goal row. On each resume, reloadGoal reads the goal's columns into fields
 * and rebuilds its views and touch handlers from them. When the launching intent carries
 * "fromTable", a task, note, category, appointment, calendar event or subtask is first turned into
 * a new goal row. User actions write to the database through db and session, then refresh one view
 * or call reloadGoal again; for shared goals they also log the change through SharingsHelper.
 * finish is overridden so each call to it sets a result, and onStop queues the goal for cloud
 * sync.
 */
package com.selnevik.egoTimer.Edit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.Helpers.GoalRank;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.SharingsHelper;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.Note_Entry;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.UI.AttachmentsManager;
import com.selnevik.egoTimer.UI.ConvertItemHelper;
import com.selnevik.egoTimer.UI.ShiftTasks;
import com.selnevik.egoTimer.UI.StickerBar;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.DatePickerHelper;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.dialogs.TextInputDialog;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimer.myGoals;
import com.selnevik.egoTimer.myGoals_SelectGoalParent;
import com.selnevik.egoTimerLight.R;
import calendar.provider.access.CalendarProvider;

import java.util.Calendar;

/**
 * onCreate only opens the database and builds the helpers. The goal itself is not read until
 * onResume calls reloadGoal, so fields such as goalId, status and rank are unset before the first
 * resume.
 */
public class EditGoal extends FragmentActivity {

    /**
     * Set to true on every onResume and not cleared anywhere in this class. Being static, it is
     * shared by all instances and readable from other classes.
     */
    public static boolean wasResumed = false;

    /**
     * 3 means focused and 0 means not focused (see isFocused and toggleFocus). It is read from the
     * "priority" column in reloadGoal. saveStatus writes 0 to the database without touching this
     * field, so the field catches up on the next reload.
     */
    int priority;
    /**
     * Read from the "isShared" column. Both 1 and 2 count as shared, and syncChange logs a change
     * only when isShared() is true.
     */
    int isSharedFlag;
    boolean isShared() {
        return isSharedFlag == 1 || isSharedFlag == 2;
    }

    EgoTimerDatabase db;

    /**
     * Holds the goal row only while reloadGoal copies its columns. It is closed in both branches
     * where it is not null.
     */
    Cursor cursor;

    /**
     * Local time in "yyyy-MM-dd HH:mm:ss", or "" for no deadline. reloadGoal converts the stored
     * UTC value with formatDateFromUtc, and saveDeadline converts back to GMT before writing, so
     * the field never holds the stored form.
     */
    String deadline;

    TextView deadlineView;

    ImageView checkboxView;

    String goalId;
    String goalTitle;

    String category;

    AppController session;

    TextView titleView;
    TextView categoryView;
    TextView parentView;
    /**
     * sourceRowId and sourceTable are set only by convertToGoal, from the "RowId" and "fromTable"
     * intent extras, with "" when an extra is absent.
     */
    String sourceRowId;
    String sourceTable;

    /**
     * Taken from the "origin" extra, or "" when absent. The value "GoalChopper" makes returnResult
     * send the goal id and title instead of the title pair.
     */
    String origin;

    /**
     * Built in onCreate with taskListener, so moving tasks refreshes the task counter. reloadGoal
     * gives it the current goalId before setupTasksView uses it.
     */
    ShiftTasks taskShifter;

    /**
     * Built lazily by setupChecklist and kept across reloads, so it stays bound to the goalId it
     * was built with. onActivityResult forwards every result to it when it exists.
     */
    AttachmentsManager itemList;

    /**
     * Replaced by setupStickers on every reload. The sticker result path builds one itself if none
     * exists yet.
     */
    StickerBar stickers;

    /**
     * Compared both with literals ("deleted", "inactive", "completed") and with myGoals tab
     * constants. saveStatus writes it as-is to the goal row.
     */
    String status;

    /**
     * "1" means the goal sits directly under its category; any other value makes
     * updateCategoryText show the parent goal instead; null shows an empty category label.
     */
    String rank;
    String parentId;

    /**
     * Filled once in onCreate and passed to the task queries, so countTasks, deactivateTasks and
     * countInactiveTasks work with the same user's rows.
     */
    long cloudUserId;

    /**
     * Refreshed from goalTitle on every successful reloadGoal and returned as "INITIAL_TITLE" when
     * the screen finishes.
     */
    String initialTitle;

    AppPrefs prefs;
    SharingsHelper shareHelper;

    /**
     * Measured once in onCreate and handed to ShiftTasks and TextInputDialog to size their
     * dialogs.
     */
    int displayWidth;

    /**
     * "yyyy-MM-dd HH:mm:ss" text from the "dateGT" column, or set by the checkbox or the
     * completed-date picker. When empty, updateCompletedText hides the completed line.
     */
    String completedDate;

    /**
     * Initialises the pick counters and the shared textBuffer before onCreate runs, so
     * setupAppointmentsView and inactiveCountText can clear and reuse the buffer from the first
     * reload on.
     */
    public EditGoal() {
        super();
        completedDate = "";
        deadlinePickCount = 0;
        completedPickCount = 0;
        initialTitle = "";
        textBuffer = new StringBuffer();
    }

    /**
     * Shift tasks is only offered when the goal has tasks. If the SHIFT_TASKS feature is
     * locked, a message or upgrade prompt is shown instead of the date picker.
     */
    private void shiftTasks() {
        int count = countTasks(goalId);
        if (count > 0) {
            if (session.shouldMonetize(PrefKey.SHIFT_TASKS)) {
                session.showMessageOrUpgrade(this, R.string.ShiftTasks);
            } else {
                taskShifter.showDatePicker(count);
            }
        } else {
            taskShifter.showNoTasksDialog();
        }
    }

    /**
     * Relaunches the same intent after finishing. finish runs returnResult first. The intent keeps
     * any edits convertToGoal made (RowId replaced, fromTable removed), so the new instance loads
     * the converted goal instead of converting again.
     */
    private void restart() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * status must be changed before saveStatus, which writes the field. applyGoalAction then
     * applies the "SetActive" action for the row. The caller reloads so the inactive layer
     * disappears.
     */
    private void setActive() {
        status = myGoals.newGoalTab;
        saveStatus();
        db.applyGoalAction(goalId, "SetActive");
    }

    /**
     * The whole category row acts as one button. TouchFeedbackListener swaps in the yellow
     * selector background while pressed and calls showParentMenu on release.
     */
    private void setupCategoryView() {
        View ll = findViewById(R.id.llCategory);
        int bg = Settings.getWhiteCornerDrawable();
        ll.setBackgroundResource(bg);
        ll.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                showParentMenu();
            }
        }, bg, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * Shown only when appointments are linked to goals and at least one exists. Example: nApps 1
     * gives "1 " plus the singular string, and nApps 3 gives "3 " plus the plural. Tapping opens
     * the agenda for this goal.
     */
    private void setupAppointmentsView() {
        TextView txtAppointments = (TextView) findViewById(R.id.txtAppointments);

        if (prefs.isLinkAppointmentsToGoals()) {
            txtAppointments.setVisibility(View.VISIBLE);

            // Inside this branch the preference is on, so countAppointments takes its
            // getGoalAppointmentParents path.
            int nApps = countAppointments(db, prefs, goalId);
            if (nApps == 0) {
                txtAppointments.setVisibility(View.GONE);
            } else {
                txtAppointments.setVisibility(View.VISIBLE);
                textBuffer.setLength(0);
                textBuffer.append(Integer.toString(nApps));
                textBuffer.append(" ");
                textBuffer.append(getString(nApps == 1 ? R.string.Appointment : R.string.Appointments));
                txtAppointments.setText(textBuffer.toString());
                final int bg = ViewStyler.getAlphaBackground();
                int bgPressed = ViewStyler.getSelectorBackground();
                txtAppointments.setBackgroundResource(bg);
                txtAppointments.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        openAgenda();
                    }
                }, null, bg, bgPressed, TouchFeedbackListener.defaultSlop));
            }
        } else {
            txtAppointments.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing after the first call, so repeated reloads keep one AttachmentsManager. The
     * setters run before refresh so the first load already includes goals, progress, tasks and,
     * when linked, appointments.
     */
    private void setupChecklist() {
        if (itemList == null) {
            itemList = new AttachmentsManager(this, session, goalId, "goals", db);
            itemList.setScrollView((ScrollView) findViewById(R.id.scrollView1));
            itemList.setShowGoals(true);
            itemList.setShowProgress(true);
            itemList.setSharingsHelper(shareHelper);

            // Edits inside the checklist change task and appointment counts, so this listener
            // recounts both without a full reload.
            itemList.setOnChanged(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    setupTasksView();
                    setupAppointmentsView();
                }
            });
            if (prefs.isLinkAppointmentsToGoals()) {
                itemList.setShowAppointments(true);
            }
            itemList.setShowTasks(true);
            itemList.refresh();
        }
    }

    /**
     * ToolbarButtons.setupHeaderShadow gets a listener that calls finish, so closing from the
     * header goes through the overridden finish and returns a result.
     */
    private void showCloseDialog() {
        ToolbarButtons tb = new ToolbarButtons();

        tb.setupHeaderShadow(this, new ResultListener() {
            @Override
            public void onResult(Object result) {
                finish();
            }
        }, true);
    }

    /**
     * Hidden when the goal has no inactive tasks. Otherwise it shows a count such as "2 " plus the
     * plural string, and tapping opens the inactive task list.
     */
    private void setupInactiveTasksView() {
        TextView btnInactive = (TextView) findViewById(R.id.txtInactiveTasks);
        int nTasks = countInactiveTasks();
        if (nTasks == 0) {
            btnInactive.setVisibility(View.GONE);
        } else {
            btnInactive.setVisibility(View.VISIBLE);
            btnInactive.setText(inactiveCountText(nTasks));
            final int bg = ViewStyler.getAlphaBackground();
            final int bgPressed = ViewStyler.getSelectorBackground();
            btnInactive.setBackgroundResource(bg);
            btnInactive.setOnTouchListener(new TouchFeedbackListener(
                    new ResultListener() {
                        @Override
                        public void onResult(Object result) {
                            openInactiveTasks();
                        }
                    }, bg, bgPressed
            )
            );
        }
    }

    /**
     * Hooks the header menu button to showMoreMenu; the menu itself is built fresh on each tap.
     */
    private void showActionsMenu() {
        ViewStyler.setMenuButton(this, new ResultListener() {
            @Override
            public void onResult(Object result) {
                showMoreMenu();
            }
        });
    }

    /**
     * The schedule button may be absent from the inflated layout, hence the null check. Tapping
     * goes through openSchedule's feature check.
     */
    private void setupScheduleButton() {
        int bg = ViewStyler.getFaintBorderBackground();
        int bgPressed = ViewStyler.getSelectorBackground();

        View btnSchedule = findViewById(R.id.btnSchedule);
        if (btnSchedule != null) {
            btnSchedule.setBackgroundResource(bg);
            btnSchedule.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    openSchedule();
                }
            }, bg, bgPressed));
        }
    }

    /**
     * Hands goal id, title and table "goals" to the shared share action, with an empty string for
     * the remaining text argument.
     */
    private void showShareDialog() {
        ViewStyler.setShareAction(this, session, goalId, goalTitle, "", "goals");
    }

    /**
     * The date description is updated before the zero check so ShiftTasks knows whether tasks
     * exist even when the counter is hidden. A count of 0 hides the counter and leaves its old
     * listener in place.
     */
    private void setupTasksView() {
        TextView txtTasks = (TextView) findViewById(R.id.txtTasks);
        int nTasks = countTasks(goalId);
        taskShifter.updateDateDescription(nTasks > 0);

        if (nTasks == 0) {
            txtTasks.setVisibility(View.GONE);
            return;
        }

        txtTasks.setVisibility(View.VISIBLE);
        txtTasks.setText(taskShifter.getTaskCountText(nTasks));
        final int bg = ViewStyler.getAlphaBackground();
        final int bgPressed = ViewStyler.getSelectorBackground();
        txtTasks.setBackgroundResource(bg);
        txtTasks.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                openTasks();
            }
        }, bg, bgPressed));
    }

    /**
     * A single listener handles deletion. A goal already in status "deleted" is purged from the
     * database, and any other status is soft-deleted. status is also passed so ViewStyler can
     * choose between delete and restore buttons.
     */
    private void setupDeleteButton() {
        ResultListener restoreListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                restoreGoal();
            }
        };
        ResultListener deleteResultListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                if (status.equals("deleted")) {
                    purgeGoal();
                } else {
                    deleteGoal();
                }
            }
        };

        ViewStyler.setDeleteRestoreButtons(this, null, restoreListener, status, getString(R.string.DeleteGoal), deleteResultListener);
    }

    /**
     * rank null clears the label. Rank "1" shows the category name. Any other rank shows the
     * parent goal's title, and parentView shows the path from buildTaskPath, hidden when that path
     * is empty.
     */
    private void updateCategoryText() {
        if (rank == null) {
            categoryView.setText("");
        } else if (rank.equals("1")) {
            categoryView.setText(category);
        } else {
            String goalParentId = db.getGoalParent(goalId);
            String title = db.getGoalTitle(goalParentId);
            categoryView.setText(title);
            String path = session.buildTaskPath(goalParentId, false);
            if (path.length() > 0) {
                parentView.setText(path);
                parentView.setVisibility(View.VISIBLE);
            } else {
                parentView.setVisibility(View.GONE);
            }
        }
    }

    private void setupDividers() {
        ViewStyler.applyViewBackground(findViewById(R.id.divider1));
        ViewStyler.applyViewBackground(findViewById(R.id.divider2));
    }

    /**
     * Runs last in reloadGoal, after every view exists, so styling and header padding apply to the
     * final layout.
     */
    private void setupViews() {
        styleViews();
        setupDividers();
        ViewStyler.setHeaderTitle(this, "goals");
        ViewStyler.setHeaderButtonPadding(this, ViewHelpers.dpToPixels(this, 5), prefs.isSmallPhone());
    }

    /**
     * Asks about the goal's tasks only when there are any. Otherwise the goal goes inactive
     * directly.
     */
    private void confirmSetInactive() {
        int nTasks = countTasks(goalId);
        if (nTasks > 0) {
            promptSetTasksInactive(nTasks);
        } else {
            setInactive();
        }
    }

    /**
     * Wires the buttons on the inactive layer. Each handler returns true so later events of the
     * gesture, including ACTION_UP, reach it. Called on every reload while inactive, replacing the
     * previous listeners.
     */
    private void setupTouchButtons() {
        final View btnSetActive = findViewById(R.id.btnSetActive);
        final View btnDoneInactive = findViewById(R.id.btnDoneInactive);
        btnSetActive.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN shows the pressed orange background. Every other action restores the
                // normal one, and only ACTION_UP reactivates the goal and reloads.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    btnSetActive.setBackgroundResource(R.drawable.bg_shape_app_orange_bb);

                } else {
                    int backgroundRes = R.drawable.bg_shape_btn_settaskactive;
                    btnSetActive.setBackgroundResource(backgroundRes);
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        setActive();
                        reloadGoal();
                    }

                }
                return true;

            }
        });

        btnDoneInactive.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_DOWN
                        && event.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }
                return true;

            }
        });

        View llTransparent = findViewById(R.id.llInactiveLayer);
        if (llTransparent != null) {
            // Consuming every touch on the transparent layer keeps the views beneath it from
            // reacting while the goal is inactive.
            llTransparent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;

                }
            });
        }
    }

    /**
     * The layer is visible only for status "inactive"; any other status hides it when the view
     * exists.
     */
    private void updateInactiveLayer() {
        final View llInactive = findViewById(R.id.llInactiveLayer);
        if (status.equals("inactive")) {
            llInactive.setVisibility(View.VISIBLE);
            setupTouchButtons();
        } else {
            if (llInactive != null) {
                llInactive.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used only when origin is "GoalChopper". The third extra's key is origin itself, so both its
     * key and value are "GoalChopper".
     */
    private void setGoalChopperResult() {
        if (origin.equals("GoalChopper")) {
            Intent intent = new Intent();
            intent.putExtra("for_goalchopper_rowid", goalId);
            intent.putExtra("for_goalchopper_title", goalTitle);
            intent.putExtra(origin, "GoalChopper");
            setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * Rebuilt on each reload so the sticker bar always targets the current goalId.
     */
    private void setupStickers() {
        stickers = new StickerBar(this, db, goalId, "goals");
        stickers.loadSticker();
    }

    /**
     * Walks the same query countTasks counts, so the tasks set inactive match the number shown in
     * the prompt. When the goal is shared, each task also logs one UPDATE.
     */
    private void deactivateTasks() {
        Cursor cLists = db.getTasksByGoal(goalId, "", cloudUserId);
        if (cLists != null) {
            while (!cLists.isAfterLast()) {
                String taskId = cLists.getString(cLists.getColumnIndex("_id"));
                setTaskInactive(taskId);

                cLists.moveToNext();
            }

            cLists.close();
        }

    }

    private void styleViews() {
        ViewStyler.styleTextField((TextView) findViewById(R.id.txtTask));
        final ImageView btnSchedule = (ImageView) findViewById(R.id.imgBtnSchedule);
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtSchedule));
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtCompleted));

        ViewStyler.styleTextView((TextView) findViewById(R.id.txtDeadline));
        // The light theme gets the regular schedule icon; other themes get the grey one.
        btnSchedule.setImageResource(Settings.isLightTheme()
                ? R.drawable.btn_schedule_edit
                : R.drawable.btn_schedule_edit_grey);

        ViewStyler.stylePrimaryText((TextView) findViewById(R.id.TextViewEditTask));

        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtHeaderDeadline));
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtHeaderParent));
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.btnFocus));
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtDeadline));

        TextView txtCategory = (TextView) findViewById(R.id.txtCategory);
        TextView txtParent = (TextView) findViewById(R.id.txtParent);
        txtCategory.setTextColor(Settings.getGreyTextColor2());
        txtParent.setTextColor(Settings.getGreyTextColor2());

        TextView txtDeadline = (TextView) findViewById(R.id.txtDeadline);
        txtDeadline.setTextColor(Settings.getGreyTextColor2());

        ViewStyler.styleButtonText((TextView) findViewById(R.id.txtTasks));
        ViewStyler.styleButtonText((TextView) findViewById(R.id.txtInactiveTasks));
        ViewStyler.styleButtonText((TextView) findViewById(R.id.txtAppointments));
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtTasksDateDescription));
    }

    /**
     * Opens the calendar on its agenda sheet and asks it to load only this goal's appointments.
     */
    private void openAgenda() {
        Intent showCategoriesIntent = new Intent(this, _Calendar.class);
        Bundle b = new Bundle();
        b.putString("calendar_sheet", "agenda");
        b.putBoolean("load_for_goal", true);
        b.putString("goalId", goalId);
        showCategoriesIntent.putExtras(b);
        startActivity(showCategoriesIntent);
    }


    /**
     * Reset to 1 each time the picker opens and incremented per callback, so only even values are
     * handled. Example: callbacks give 2 (handled), 3 (ignored), 4 (handled).
     */
    int completedPickCount;

    private void showCompletedDatePicker() {
        completedPickCount = 1;
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                completedPickCount++;
                // only every second callback is handled
                if (completedPickCount % 2 == 0) {
                    // Only year, month and day are replaced, so the time of day stays at the
                    // current time from getInstance.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, selectedYear);
                    c.set(Calendar.MONTH, selectedMonth);
                    c.set(Calendar.DAY_OF_MONTH, selectedDay);
                    updateCompletedDate(c);
                }
            }
        };

        DatePickerHelper picker = new DatePickerHelper(this);
        picker.show(datePickerListener);
    }

    /**
     * Static so other screens can count a goal's appointments. The preference picks the query:
     * goal-appointment parent links when linking is on, otherwise appointment ids for the goal. A
     * null cursor counts as 0, and each cursor is closed after counting.
     */
    public static int countAppointments(EgoTimerDatabase db, AppPrefs prefs, String goalId) {
        int nApps = 0;
        if (prefs.isLinkAppointmentsToGoals()) {
            Cursor cApps = db.getGoalAppointmentParents(goalId);
            if (cApps != null) {
                nApps = cApps.getCount();
                cApps.close();
            }

        } else {
            Cursor cApps = db.getAppointmentIdsForGoal(goalId);
            if (cApps != null) {
                nApps = cApps.getCount();
                cApps.close();
            }
        }
        return nApps;
    }

    /**
     * Same scheme as completedPickCount: set to 1 when the deadline picker opens, with only even
     * counts applied.
     */
    int deadlinePickCount;

    /**
     * Scratch buffer shared by setupAppointmentsView and inactiveCountText. Each clears it first
     * and copies the result to a String, so one user does not see the other's text.
     */
    StringBuffer textBuffer;

    /**
     * Example: 1 gives "1 " plus the singular string, and 4 gives "4 " plus the plural string.
     */
    private String inactiveCountText(int nTasks) {
        textBuffer.setLength(0);
        textBuffer.append(Integer.toString(nTasks));
        textBuffer.append(" ");
        if (nTasks == 1) {
            textBuffer.append(getString(R.string.InactiveTask));
        } else {
            textBuffer.append(getString(R.string.InactiveTasks));
        }
        return textBuffer.toString();
    }

    /**
     * month comes from a DatePicker callback, so it is zero-based. A day on or after today is
     * stored with the fixed time arguments 12, 0, 0 and 0. An earlier day clears deadline and
     * shows a toast. Either way the result is shown and saved, so picking a past day removes an
     * existing deadline.
     */
    private void updateDeadlineAfterPicker(int year, int month, int day) {
        int selectedYear = year;
        int selectedMonth = month;
        int selectedDay = day;

        CommonUtils.logDebug("updateDeadlineAfterDatePicker year " + year);
        CommonUtils.logDebug("updateDeadlineAfterDatePicker monthOfYear "
                + month);
        CommonUtils.logDebug("updateDeadlineAfterDatePicker dayOfMonth " + day);

        boolean isInFuture = CommonUtils.isDateOnOrAfterToday(selectedYear,
                selectedMonth, selectedDay, true);

        if (isInFuture) {
            deadline = CommonUtils.formatDateFromFieldsMinusMinutes(
                    selectedYear, selectedMonth, selectedDay, 12, 0, 0,
                    0, "yyyy-MM-dd HH:mm:ss");

            CommonUtils.logDebug("DEADLINE AFTER DIALOG isInFuture "
                    + deadline);

        } else {
            CommonUtils.logDebug("DEADLINE AFTER DIALOG  is NOT InFuture");
            deadline = "";
            Calendar now = Calendar.getInstance();
            now.get(Calendar.YEAR);
            now.get(Calendar.MONTH);
            now.get(Calendar.DAY_OF_MONTH);
            String toastMsg = getString(R.string.DateIsNotInFuture);
            Toast toast = Toast.makeText(getApplicationContext(), toastMsg,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        updateDeadlineText();
        saveDeadline();
    }

    /**
     * Unshared goals log nothing. For shared ones each change is recorded against this goal in
     * table "goals".
     */
    private void syncChange(SharingsNotifier.LogAction action) {
        if (isShared()) {
            SharingsHelper.updateLog(this, prefs,
                    action, goalId, "goals");
        }
    }

    /**
     * Request code 100 ties this to onActivityResult, which needs "note_title", "note_rowId" and
     * result code 56 before it renames the goal. The cursor position is sent as text; callers pass
     * the title length so the caret starts at the end.
     */
    private void openNoteEditor(String goalTitle, String goalId, int curPos) {
        Intent intent = new Intent(this, Note_Entry.class);
        intent.putExtra("note_title", goalTitle);
        intent.putExtra("note_rowId", goalId);
        intent.putExtra("note_cursor_position", Integer.toString(curPos));
        startActivityForResult(intent, 100);
    }

    /**
     * Writes the picked date to the goal and redraws the completed line. The logged values are
     * only diagnostic.
     */
    private void updateCompletedDate(Calendar calendar) {
        completedDate = CommonUtils.formatCalendarWith(calendar, "yyyy-MM-dd HH:mm:ss");
        ErrorReporter.logError("updateGoalDateCompletedbyId strDateCompleted " + completedDate);
        ErrorReporter.logError("updateGoalDateCompletedbyId strRowId " + goalId);
        db.updateGoalDate(goalId, completedDate);
        updateCompletedText();
    }

    /**
     * Same doubled-callback handling as the completed picker; handled picks go through
     * updateDeadlineAfterPicker, which validates and saves.
     */
    private void showDeadlinePicker() {
        deadlinePickCount = 1;
        DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view,
                                  final int selectedYear, final int selectedMonth, final int selectedDay) {
                deadlinePickCount++;
                // only every second callback is handled
                if (deadlinePickCount % 2 == 0) {
                    updateDeadlineAfterPicker(selectedYear, selectedMonth, selectedDay);
                }
            }
        };
        DatePickerHelper picker = new DatePickerHelper(this);
        picker.show(datePickerListener);
    }

    /**
     * "Yes" sets the tasks inactive before the goal; "no" changes only the goal. Both dismiss the
     * dialog, and setInactive shows the inactive layer without a reload.
     */
    private void promptSetTasksInactive(int nTasks) {
        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
        String message = taskShifter.getTaskCountText(nTasks);
        String question = getString(R.string.QuestionSetTasksInactive);
        ResultListener yesResult = new ResultListener() {
            @Override
            public void onResult(Object result) {
                deactivateTasks();
                setInactive();
                dialog.dismiss();
            }
        };
        ResultListener noResult = new ResultListener() {
            @Override
            public void onResult(Object result) {
                setInactive();
                dialog.dismiss();
            }
        };
        dialog.useYesNo();
        dialog.createDialog(question, message, yesResult, noResult);
        dialog.show();
    }

    /**
     * The chosen index is turned back into its label, and runMenuAction matches that label against
     * the same string resources, so labels must stay distinct.
     */
    private void showMoreMenu() {
        String[] items = new String[]{
                getString(R.string.InviteUser),
                getString(R.string.ConvertTo),
                getString(R.string.ShiftTasks),
                getString(R.string.SetInactive),
                getString(R.string.AddSticker)
        };
        final ItemsDialog dialog = new ItemsDialog(this);
        String help = "";
        dialog.createDialog(help, items, new ResultListener() {
            @Override
            public void onResult(Object option) {
                int optionId = (Integer) option;
                runMenuAction(items[optionId].toString());
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Passing cloudUserId as the third argument makes this count match the set of tasks that
     * deactivateTasks walks. A null cursor counts as 0.
     */
    private int countTasks(String goalId) {
        int nTasks = 0;
        Cursor c = db.getTasksByGoal(goalId, "", cloudUserId);
        if (c != null) {
            nTasks = c.getCount();
            c.close();
        }
        return nTasks;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and requestWindowFeature are set before setContentView, which Android
        // requires. Tablets get a title-less dialog theme, and phones a full-screen black theme.
        super.onCreate(savedInstanceState);

        prefs = new AppPrefs(this);
        if (prefs.isTablet()) {
            super.setTheme(android.R.style.Theme_Dialog);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            super.setTheme(android.R.style.Theme_Black_NoTitleBar);
        }

        session = new AppController(this);
        prefs = new AppPrefs(this);
        // Every task query here passes the cloud user id on as-is.
        cloudUserId = prefs.getCloudUserId();

        // The database is opened before SharingsHelper and ShiftTasks are built, because both
        // receive db.
        db = new EgoTimerDatabase(this);
        db.open();
        shareHelper = new SharingsHelper(this, db, session, prefs);

        setContentView(R.layout.editgoal);
        // Sharing views start hidden. reloadGoal calls setupGoalsCategoriesSharingsLayout once the
        // shared flag is known.
        shareHelper.hideSharings();

        displayWidth = ViewHelpers.getDisplayWidth(this);

        // ShiftTasks calls back after moving tasks, and only the task counter needs refreshing.
        ResultListener taskListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                setupTasksView();
            }
        };

        taskShifter = new ShiftTasks(this,
                ShiftTasks.TaskSource.Goal,
                session,
                prefs,
                db,
                displayWidth,
                taskListener);
    }

    /**
     * Filters the task list by goal title with an empty goal row id, plus the inactive-tasks
     * marker. openTasks instead filters by this goalId.
     */
    private void openInactiveTasks() {
        Intent showCategoriesIntent = new Intent(this, ToDoList.class);
        Bundle b = new Bundle();
        b.putString("FilterByList", goalTitle);
        b.putString("strFilterGoalRowId", "");
        b.putString("INTENT_EXTRA_INACTIVE_TASKS", "");
        showCategoriesIntent.putExtras(b);
        startActivity(showCategoriesIntent);
    }

    /**
     * Compares against the localized labels used to build the menu. Convert is refused when
     * countChildren, which counts rows from getGoalsByParent, is above 0.
     */
    private void runMenuAction(String menuOption) {
        if (menuOption.equals(getString(R.string.ConvertTo))) {
            int nTasks = countChildren(goalId);
            if (nTasks <= 0) {
                new ConvertItemHelper(this, "goals", goalId).showConvertDialog();
            } else {
                Toast.makeText(this, getString(R.string.CannotConvertGoalWithTasks), Toast.LENGTH_SHORT).show();
            }
        } else if (menuOption.equals(getString(R.string.SetInactive))) {
            confirmSetInactive();
        } else if (menuOption.equals(getString(R.string.AddSticker))) {
            StickerPicker.start(this);
        } else if (menuOption.equals(getString(R.string.ShiftTasks))) {
            shiftTasks();
        } else if (menuOption.equals(getString(R.string.InviteUser))) {
            shareHelper.onShareClicked();
        }
    }

    private void openTasks() {
        Intent showCategoriesIntent = new Intent(this, ToDoList.class);
        Bundle b = new Bundle();
        b.putString("FilterByList", goalTitle);
        b.putString("strFilterGoalRowId", goalId);
        showCategoriesIntent.putExtras(b);
        startActivity(showCategoriesIntent);
    }

    /**
     * Sets one task's status and logs an UPDATE for this goal when it is shared.
     */
    private void setTaskInactive(String id) {
        db.setTaskStatus(id, "inactive");

        syncChange(SharingsNotifier.LogAction.UPDATE);
    }

    /**
     * When the scheduled-tasks feature is gated, a message is shown instead of the calendar
     * picker.
     */
    private void openSchedule() {
        if (session.shouldMonetize(PrefKey.SCHEDULED_TASKS)) {
            session.showMessageIf(this, true, R.string.Feature_ScheduledTasks);
        } else {
            openCalendarPicker();
        }
    }

    /**
     * Request code 11. onActivityResult does nothing specific for it except reload, so the new
     * parent shows up.
     */
    private void chooseParentGoal() {
        Intent intent = new Intent(this, myGoals_SelectGoalParent.class);
        Bundle b = new Bundle();
        b.putString("type", "goals");
        b.putString("rowId", goalId);
        intent.putExtras(b);
        startActivityForResult(intent, 11);
    }

    /**
     * Focus cannot be changed while a goal span covering the current time belongs to this goal.
     * Otherwise priority flips: 0 becomes 3 (focused), and 3 becomes 0. The new value is written,
     * and the button is redrawn.
     */
    private void toggleFocus() {
        if (isSpanActive()) {
            Toast.makeText(this, getString(R.string.CurrentGoalSpanActive), Toast.LENGTH_SHORT).show();
        } else {
            if (isFocused()) {
                priority = 0;
            } else {
                priority = 3;
            }

            db.updateGoalPriority(goalId, priority);
            setupFocusButton();
        }
    }

    /**
     * The line is shown only for status "completed" with a non-empty completedDate, formatted by
     * session for display. Tapping it opens the completed-date picker.
     */
    private void updateCompletedText() {
        final TextView tv = (TextView) findViewById(R.id.txtCompleted);

        ErrorReporter.logError("updateTxtCompleted strStatus " + status);

        if (status != null && status.equals("completed") && CommonUtils.isNotEmpty(completedDate)) {
            tv.setVisibility(View.VISIBLE);
            StringBuffer text = new StringBuffer();
            text.append(getString(R.string.Completed));
            text.append(":  ");
            String cursorDate = completedDate;
            String dateInFormat = session.formatDateTimeString(cursorDate, "yyyy-MM-dd HH:mm:ss", true, true);
            text.append(dateInFormat);
            tv.setText(text.toString());

            tv.setOnTouchListener(new TouchFeedbackListener(
                    new ResultListener() {
                        @Override
                        public void onResult(Object event) {
                            showCompletedDatePicker();
                        }
                    },
                    0,
                    R.drawable.bg_shape_selector_yellow
            ));
        } else {
            ErrorReporter.logError("updateTxtCompleted HIDE " + status);

            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Queries spans covering the present instant (start and end both now) and looks up each span's
     * parent goal. It returns true at the first span whose goal id equals goalId, closing both
     * cursors before returning. With no match, result stays false.
     */
    private boolean isSpanActive() {
        boolean result = false;
        String timeNow = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
        Cursor cThisWeek = db.getGoalSpansInRange(timeNow, timeNow);
        while (!cThisWeek.isAfterLast()) {
            String goalParentId = cThisWeek
                    .getString(cThisWeek.getColumnIndex("parent"));

            Cursor goalCursor = db.getGoalById(goalParentId);
            if (goalCursor.getCount() > 0) {

                String rowId = goalCursor
                        .getString(goalCursor.getColumnIndex("_id"));
                if (rowId.equals(goalId)) {
                    goalCursor.close();
                    cThisWeek.close();
                    return true;
                }
            }
            goalCursor.close();
            cThisWeek.moveToNext();
        }

        cThisWeek.close();

        return result;
    }

    private boolean isFocused() {
        return priority == 3;
    }

    /**
     * Deletes the row for good, then renumbers the remaining goals that share this goal's parent,
     * category, rank and status before leaving.
     */
    private void purgeGoal() {
        db.deleteGoalPermanently(goalId);
        session.assignRowNumbers(parentId, category,
                rank, status);
        finish();
    }

    /**
     * status is set before saveStatus, which also clears the focus priority for inactive goals.
     * Only the inactive layer is refreshed, with no full reload.
     */
    private void setInactive() {
        status = myGoals.inactiveTab;
        saveStatus();
        db.applyGoalAction(goalId, "SetInactive");
        updateInactiveLayer();
    }

    /**
     * GoalChopper callers get the goal's id and title. Others get the title from the last load and
     * the current title, so they can detect a rename.
     */
    private void returnResult() {
        if (origin.equals("GoalChopper")) {
            setGoalChopperResult();
        } else {
            Intent intent = new Intent();
            intent.putExtra("INITIAL_TITLE", initialTitle);
            intent.putExtra("CHANGED_TITLE", goalTitle);
            setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * setResult must happen before super.finish for the result to reach the caller, so every exit
     * path that uses finish goes through returnResult first.
     */
    @Override
    public void finish() {
        returnResult();
        super.finish();
    }

    /**
     * Opens the calendar picker for this goal with type "goals".
     */
    private void openCalendarPicker() {
        Intent intent = new Intent(this, _Calendar_Picker.class);
        Bundle b = new Bundle();
        b.putString("type", "goals");
        b.putString("rowId", goalId);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Rebinds the views on each reload; refreshViews and the setup methods rely on these fields,
     * so this must run before them.
     */
    private void bindViews() {
        deadlineView = (TextView) findViewById(R.id.txtDeadline);
        titleView = (TextView) findViewById(R.id.txtTask);
        categoryView = (TextView) findViewById(R.id.txtCategory);
        parentView = (TextView) findViewById(R.id.txtParent);
    }

    /**
     * Counts inactive tasks matched by goal title, goal id and cloud user; a null cursor counts as
     * 0.
     */
    private int countInactiveTasks() {
        int result = 0;
        Cursor c = db.getInactiveTasks(goalTitle, goalId, cloudUserId);
        if (c != null) {
            result = c.getCount();
            c.close();
        }
        return result;
    }

    /**
     * Counts child goal rows by walking the cursor; an empty cursor gives 0. Used to block
     * converting a goal that still has children.
     */
    public int countChildren(String goalId) {
        int result = 0;

        Cursor cGoals = db.getGoalsByParent(goalId);
        if (cGoals.getCount() > 0) {

            while (!cGoals.isAfterLast()) {

                result++;
                cGoals.moveToNext();
            }
        }
        cGoals.close();

        return result;

    }

    /**
     * Stores the name as a category of type "goalCategory" so it can be offered as a goal list.
     */
    public void saveGoalCategory(String goalCategory) {
        db.insertCategory(goalCategory, "goalCategory");
    }

    /**
     * Soft-deletes the row, logs DELETE when shared, renumbers the siblings and closes the screen.
     */
    public void deleteGoal() {
        db.deleteGoal(goalId);
        syncChange(SharingsNotifier.LogAction.DELETE);

        session.assignRowNumbers(parentId, category,
                rank, status);
        finish();

    }

    /**
     * Runs at the start of every reloadGoal. When "fromTable" is present, convertToGoal creates
     * the goal and rewrites "RowId"; otherwise goalId comes from "RowId", or "1" when that extra
     * is absent.
     */
    public void loadIntentExtras() {
        if (getIntent().hasExtra("origin")) {
            origin = getIntent().getExtras().getString("origin");
        } else {
            origin = "";
        }

        if (getIntent().hasExtra("fromTable")) {
            convertToGoal();
        } else {
            if (getIntent().hasExtra("RowId")) {
                goalId = getIntent().getExtras().getString("RowId");
            } else {
                goalId = "1";
            }
        }

    }

    @SuppressLint("InlinedApi")
    public void convertToGoal() {

        String goalTitle = "";
        String goalBody = "";

        if (getIntent().hasExtra("RowId")) {
            sourceRowId = getIntent().getExtras().getString("RowId");
            getIntent().removeExtra("RowId");
        } else {
            sourceRowId = "";
        }

        if (getIntent().hasExtra("fromTable")) {
            sourceTable = getIntent().getExtras().getString("fromTable");
            getIntent().removeExtra("fromTable");
        } else {
            sourceTable = "";
        }

        if (sourceRowId.length() > 0 && sourceTable.length() > 0) {
            if (sourceTable.equals("tasks")) {
                Cursor task = db.getTaskById(sourceRowId);
                if (task != null && task.getCount() > 0) {
                    goalTitle = task.getString(task.getColumnIndex("title"));
                    goalBody = task.getString(task.getColumnIndex("body"));
                    task.close();
                }
            } else if (sourceTable.equals("notes")) {
                Cursor note = db.getNote(sourceRowId);
                if (note != null && note.getCount() > 0) {
                    goalTitle = note.getString(note.getColumnIndex("title"));
                    goalBody = note.getString(note.getColumnIndex("body"));
                    note.close();
                }

            } else if (sourceTable.equals("categories")) {
                Cursor task = db.getCategory(sourceRowId);
                if (task != null && task.getCount() > 0) {
                    goalTitle = task.getString(task.getColumnIndex("title"));
                    task.close();
                }

            } else if (sourceTable.equals("appointments")) {
                Cursor task = db.getAppointmentDetails(sourceRowId);
                if (task != null) {
                    if (task.getCount() > 0) {
                        goalTitle = task.getString(task.getColumnIndex("title"));
                        goalBody = task.getString(task.getColumnIndex("body"));
                    }
                    task.close();
                }

            } else if (sourceTable.equals(EditAppointment.calendarProviderType)) {
                CalendarProvider cProvider = new CalendarProvider(this);
                Cursor task = cProvider.getEvent(sourceRowId);
                if (task != null) {
                    if (task.getCount() > 0) {
                        goalTitle = task.getString(task.getColumnIndex("title"));
                    }
                    task.close();
                }

            } else if (sourceTable.equals("subtasks")) {
                Cursor cSubtask = db.getSubtaskById(sourceRowId);
                if (cSubtask != null) {
                    if (cSubtask.getCount() > 0) {
                        goalTitle = cSubtask.getString(cSubtask.getColumnIndex("title"));
                        cSubtask.close();
                    }
                }

            }

            // The new row id is written back as "RowId", so the next loadIntentExtras, or restart,
            // opens this goal.
            goalId = Long.toString(db.insertGoal(goalTitle, goalBody, "converted", "unsorted", 0,
                    1, 0));
            getIntent().putExtra("RowId", goalId);

            session.syncLinkedItems(sourceRowId,
                    sourceTable, goalId, "goals", false);

            // A non-empty source body is kept as a text note attached to the new goal rather than
            // as the goal's own body.
            if (goalBody != null && goalBody.length() > 0) {
                String richBody = goalBody;
                db.addAssNote(richBody, "", goalId, "goals", "",
                        Constants.noteTypeText, "", true);
            }

            // A task that belonged to a goal becomes a child of that goal. It takes the rank after
            // the parent's rank and the parent's category, and the affected siblings are
            // renumbered.
            if (sourceTable.equals("tasks")) {
                String parentGoal = db.getNonEmptyTaskGoalId(sourceRowId);
                if (parentGoal != null && parentGoal.length() > 0) {

                    String goalRank = GoalRank.nextRank(db.getGoalRank(parentGoal));

                    db.updateGoalParentRank(parentGoal, goalRank, goalId);

                    String goalCategory = db.getGoalCategory(parentGoal);
                    db.updateGoalCategory(goalCategory, goalId);
                    session.assignRowNumbers(parentGoal, goalCategory,
                            goalRank, "newGoal");
                }

                // subtasks become tasks of the new goal
                Cursor cSubtasks = db.getSubtasksForParent(sourceRowId);

                if (cSubtasks.getCount() > 0) {
                    while (!cSubtasks.isAfterLast()) {
                        String title = cSubtasks.getString(cSubtasks
                                .getColumnIndex("title"));

                        // Each subtask becomes a "newTask" filed under the new goal's title and
                        // id, stamped with the current time. Its new row id is queued for both
                        // sync paths.
                        long nextRowId = db.addTask(
                                title, "", "Convert", "newTask", 1, goalTitle,
                                goalId, "x", "", "", "", CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true), false);

                        session.requestGoogleSync(Long.toString(nextRowId));
                        session.pushCloudChangeForId(Long.toString(nextRowId), CloudSync2.SyncTable.TASKS);

                        cSubtasks.moveToNext();

                    }

                    cSubtasks.close();
                    // Subtasks are deleted only after all of them were copied, and only when there
                    // were any.
                    db.deleteSubtasksForParent(sourceRowId);
                }

                db.markDeletedForever(sourceTable, sourceRowId);
            } else if (sourceTable.equals("notes")) {
                db.markDeletedForever(sourceTable, sourceRowId);
            } else if (sourceTable.equals("categories")) {
                // Re-points tasks filed under the category's title to the new goal before the
                // category row is removed.
                db.updateTaskCategory(goalTitle, goalTitle, "", goalId);
                db.markDeletedForever(sourceTable, sourceRowId);

            } else if (sourceTable.equals("appointments")) {
                db.markDeletedForever(sourceTable, sourceRowId);
            } else if (sourceTable.equals(EditAppointment.calendarProviderType)) {
                // Provider events are deleted from the device calendar rather than marked. With
                // linking on, the goal-parent link stored under the event id is removed too.
                CalendarProvider calendarProvider = new CalendarProvider(this);
                long eventRowId = 0;
                // When the event id is not a number, eventRowId stays 0 and deleteEvent is called
                // with 0.
                try {
                    eventRowId = Long.parseLong(sourceRowId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                calendarProvider.deleteEvent(eventRowId);
                if (prefs.isLinkAppointmentsToGoals()) {
                    db.deleteGoalParent(String.valueOf(eventRowId));
                }
            } else if (sourceTable.equals("subtasks")) {
                db.markDeletedForever(sourceTable, sourceRowId);

            }

            // Removes any extra keyed by the source table's name, then pushes pending
            // attached-note changes to cloud sync.
            getIntent().removeExtra(sourceTable);
            session.pushCloudChange(CloudSync2.SyncTable.ASS_NOTES);
        }

    }

    /**
     * Reactivates the goal, marks it new and relaunches the screen, so every view is rebuilt for
     * the restored status.
     */
    public void restoreGoal() {
        db.applyGoalAction(goalId, "SetActive");
        db.markGoalNew(goalId);
        restart();
    }

    /**
     * Tapping the deadline text opens the deadline picker; TouchFeedbackListener shows the yellow
     * selector background while pressed.
     */
    public void setupDeadlineView() {
        View tv = findViewById(R.id.txtDeadline);
        int bg = Settings.getWhiteCornerDrawable();
        tv.setBackgroundResource(bg);
        tv.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                showDeadlinePicker();
            }
        }, bg, R.drawable.bg_shape_selector_yellow));
    }

    /**
     * The button is hidden when the focus page is off or the goal is not focused. A focused goal
     * gets the orange style, and tapping it runs toggleFocus, which redraws through this method
     * again.
     */
    public void setupFocusButton() {
        TextView tvFocus = (TextView) findViewById(R.id.btnFocus);

        if (!prefs.isDisplayFocusPage()) {
            tvFocus.setVisibility(View.GONE);
            return;
        }

        if (!isFocused()) {
            tvFocus.setVisibility(View.GONE);
            return;
        }

        if (isFocused() || isSpanActive()) {
            tvFocus.setBackgroundResource(R.drawable.bg_shape_orange_5corner_focus);
            tvFocus.setTextColor(Color.WHITE);
            tvFocus.setPaintFlags(tvFocus.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            tvFocus.setBackgroundResource(0);
            tvFocus.setTextColor(Color.LTGRAY);
            tvFocus.setPaintFlags(
                    tvFocus.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        tvFocus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFocus();
            }
        });
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The icon starts as checked for the completed tab status and unchecked otherwise. Any
     * ACTION_DOWN shows the pressed icon, and any other action restores the icon for the current
     * status.
     */
    public void setupCheckbox() {

        int imgChecked = Settings.getCheckedEventIcon();
        int imgUnChecked = Settings.getUncheckedEventIcon();

        final int imgCheckedFinal = imgChecked;
        final int imgUnCheckedFinal = imgUnChecked;
        final int pressedIcon = Settings.getPressedEventIcon();

        checkboxView = (ImageView) findViewById(R.id.imgTaskCheckbox);

        if (status != null && status.equals(myGoals.completedTab))
            checkboxView.setImageResource(imgCheckedFinal);
        else
            checkboxView.setImageResource(imgUnChecked);

        checkboxView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    if (status.equals(myGoals.completedTab))
                        checkboxView.setImageResource(pressedIcon);
                    else
                        checkboxView.setImageResource(pressedIcon);
                } else {
                    if (status.equals(myGoals.completedTab))
                        checkboxView.setImageResource(imgCheckedFinal);
                    else
                        checkboxView.setImageResource(imgUnCheckedFinal);

                    // Only ACTION_UP toggles between the completed and new-goal statuses.
                    // completedDate is stamped with the current time in both directions, then
                    // saved, and the completed line is redrawn.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        if (status.equals(myGoals.completedTab)) {

                            status = myGoals.newGoalTab;
                            checkboxView.setImageResource(imgUnCheckedFinal);
                            db.applyGoalAction(goalId, "SetActive");
                        } else {

                            status = myGoals.completedTab;
                            checkboxView.setImageResource(imgCheckedFinal);
                            db.applyGoalAction(goalId, "SetCompleted");
                        }
                        completedDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
                        saveStatus();
                        updateCompletedText();
                    }
                }

                return true;
            }
        });

    }

    /**
     * Empty or all-zero dates show "no deadline". A deadline on or after now is described by whole
     * days from today: under 1 shows today or tomorrow depending on isToday, 1 shows tomorrow, and
     * 5 shows describeDurationDays(5). An earlier deadline still shows "today" on the same day,
     * otherwise "past the deadline".
     */
    public void updateDeadlineText() {

        String dateToConvert = deadline;

        if (!CommonUtils.isNotEmpty(dateToConvert) || dateToConvert.equals("0000-00-00 00:00:00")) {
            deadlineView.setText(getString(R.string.NoDeadline));
            CommonUtils.logDebug("setDeadlineText IS NOT OK RETURN " + deadline);
            return;
        }

        CommonUtils.logDebug("setDeadlineText " + deadline);
        String txtDeadline = "";

        if (CommonUtils.isDateOnOrAfter(deadline, "yyyy-MM-dd HH:mm:ss", true)) {
            int days = CommonUtils.daysFromDate("today", deadline, "yyyy-MM-dd HH:mm:ss");

            if (days < 1) {
                if (CommonUtils.isToday(deadline, "yyyy-MM-dd HH:mm:ss")) {
                    txtDeadline = getString(R.string.DeadlineToday);
                } else {
                    txtDeadline = getString(R.string.DeadlineTomorrow);
                }

            } else if (days == 1) {
                txtDeadline = getString(R.string.DeadlineTomorrow);
            } else {
                txtDeadline = CommonUtils.describeDurationDays(this, days);
            }

        } else {
            if (CommonUtils.isToday(deadline, "yyyy-MM-dd HH:mm:ss")) {
                txtDeadline = getString(R.string.DeadlineToday);
            } else {
                txtDeadline = getString(R.string.PastTheDeadline);
            }

        }

        deadlineView.setText(txtDeadline);

    }

    /**
     * Opens the note editor with the title and the caret after its last character. The rename
     * comes back through onActivityResult.
     */
    public void setupTitleClick() {
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNoteEditor(goalTitle, goalId, goalTitle.length());
            }
        });
    }

    /**
     * The two options are matched by label. "New goal list" creates a category, and "select from
     * goals" opens the parent picker.
     */
    public void showParentMenu() {

        final String selectFromGoals = getString(R.string.SelectParentFromGoals);
        final String newGoalList = getString(R.string.NewGoalList);

        final String[] option = new String[2];
        option[0] = selectFromGoals;
        option[1] = newGoalList;

        final ItemsDialog dialog = new ItemsDialog(this);

        dialog.createDialog(getString(R.string.Parent),
                option, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        int which = (Integer) result;
                        if (option[which].toString().equals(newGoalList)) {
                            createGoalList();
                        } else if (option[which].toString().equals(selectFromGoals)) {
                            chooseParentGoal();
                        }
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * Empty input is ignored and the dialog stays open. A non-empty title becomes a goal category,
     * and the goal moves to the top level (rank "1", no parent). The fields are set first because
     * updateCategoryText and saveCategory read them.
     */
    public void createGoalList() {
        final TextInputDialog inputDialog = new TextInputDialog(this, displayWidth);
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(Object listTitle) {
                String title = (String) listTitle;
                if (CommonUtils.isNotEmpty(title)) {
                    saveGoalCategory(title);
                    category = title;
                    rank = "1";
                    parentId = "";

                    updateCategoryText();

                    saveCategory();
                    reloadGoal();
                    inputDialog.dismissDialog();
                }
            }
        };
        inputDialog.showInputDialog(getString(R.string.NewGoalList),
                null,
                listener, null);
        inputDialog.show();
    }

    /**
     * Called from onResume, onActivityResult, the inactive layer's activate button and
     * createGoalList. A missing or empty goal row closes the screen. The order matters: ids before
     * queries, bindViews before refreshViews, and taskShifter's goal id before setupTasksView.
     */
    public void reloadGoal() {
        loadIntentExtras();

        cursor = db.getGoalById(goalId);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                goalTitle = cursor.getString(cursor.getColumnIndex("title"));
                cursor.getString(cursor.getColumnIndex("body"));
                category = cursor.getString(cursor.getColumnIndex("category"));
                deadline = cursor.getString(cursor.getColumnIndex("deadline"));
                status = cursor.getString(cursor.getColumnIndex("status"));
                parentId = cursor.getString(cursor.getColumnIndex("parent"));
                rank = cursor.getString(cursor.getColumnIndex("rank"));
                priority = cursor.getInt(cursor.getColumnIndex("priority"));
                isSharedFlag = cursor.getInt(cursor.getColumnIndex("isShared"));

                completedDate = cursor.getString(cursor.getColumnIndex("dateGT"));
                CommonUtils.logDebug("STR DEADLINE FROM DB: " + deadline);
                // Both "" and the all-zero date mean no deadline and become "". Other values are
                // converted from stored UTC to local time.
                if (deadline.length() > 0 && !deadline.equals("0000-00-00 00:00:00")) {
                    deadline = CommonUtils.formatDateFromUtc(deadline, "yyyy-MM-dd HH:mm:ss");

                } else {
                    deadline = "";
                }

                cursor.close();

                initialTitle = goalTitle;
                taskShifter.setGoalId(goalId);

                bindViews();
                refreshViews();

                shareHelper.setupGoalsCategoriesSharingsLayout(isShared());

                setupCheckbox();
                setupFocusButton();
                setupDeadlineView();

                setupStickers();

                setupDeleteButton();
                showCloseDialog();
                setupTitleClick();
                showShareDialog();
                showActionsMenu();

                setupTasksView();
                setupInactiveTasksView();
                setupAppointmentsView();
                setupChecklist();
                setupScheduleButton();

                setupCategoryView();

                View background = findViewById(R.id.mainll1);
                background.setBackgroundResource(Settings.getMainBackground());

                View border = findViewById(R.id.mainll1Border);
                border.setBackgroundResource(Settings.getMainBorderBackground());

                updateInactiveLayer();

                setupViews();
            } else {
                cursor.close();
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Moves the goal to the top level of its category: empty parent, rank "1". Then the goals in
     * that category are renumbered.
     */
    public void saveCategory() {
        db.updateGoalCategory(category, goalId);
        db.updateGoalParentRank("", "1", goalId);
        session.assignRowNumbers(parentId, category,
                "1", status);
    }

    /**
     * Converts the local deadline back to GMT; "" is written when there is none. A shared goal
     * also logs an UPDATE.
     */
    public void saveDeadline() {

        String strDeadline = "";
        if (CommonUtils.isNotEmpty(deadline) && !deadline.equals("0000-00-00 00:00:00")) {
            strDeadline = CommonUtils.formatDateInGmt(deadline, "yyyy-MM-dd HH:mm:ss");
        }

        db.updateGoalDeadline(strDeadline, goalId);
        syncChange(SharingsNotifier.LogAction.UPDATE);

    }

    /**
     * Redraws the title, category, deadline and completed lines from the fields; bindViews must
     * have run first.
     */
    public void refreshViews() {

        titleView.setText(goalTitle);

        updateCategoryText();

        updateDeadlineText();

        updateCompletedText();

    }

    /**
     * Completed and inactive goals also lose focus in the database by getting priority 0.
     */
    public void saveStatus() {
        db.updateGoalStatus(goalId, status);
        if (status.equals("completed") || status.equals("inactive")) {
            db.updateGoalPriority(goalId, 0);
        }
    }

    /**
     * itemList and shareHelper see every result first; shareHelper is re-pointed at the current
     * goal before that. Then request 11 reloads, 100 applies a rename and reloads, and 407 saves a
     * sticker without reloading. Any other code returns without reloading.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (itemList != null) {
            itemList.onActivityResult(requestCode, resultCode, data);
        }
        shareHelper.initIds(this, goalId, "goals");
        shareHelper.onActivityResult(this, requestCode, resultCode, data);

        switch (requestCode) {
            case 11:
                break;
            case 100:
                if (data == null || !data.hasExtra("note_title")
                        || !data.hasExtra("note_rowId")) {
                    return;
                }
                String title = data.getStringExtra("note_title");
                String rowId = data.getStringExtra("note_rowId");
                // A rename is applied only with result code 56 and both extras present. The goal
                // title changes, a shared goal logs an UPDATE, and tasks filed under the old title
                // move to the new one before the fields change.
                if (resultCode != 56 || title == null || rowId == null) {
                    return;
                }
                String oldTitle = goalTitle;
                db.updateGoalTitle(title, rowId);
                syncChange(SharingsNotifier.LogAction.UPDATE);
                db.updateTaskCategory(oldTitle, title, rowId,
                        rowId);

                goalTitle = title;
                goalId = rowId;
                break;
            case 407:
                if (data != null) {
                    // A result without the sticker extra saves sticker 1.
                    int sticker = data.getIntExtra("STICKER_INTEGER", 1);
                    if (stickers == null) {
                        stickers = new StickerBar(this, db, goalId, "goals");
                    }
                    stickers.saveSticker(sticker);
                }
                return;
            default:
                return;
        }

        reloadGoal();

    }

    @Override
    public void onBackPressed() {

        finish();

    }


    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Permission replies go to PermissionHelper, which handles them by request code.
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // Reloading on every resume means edits made on other screens, such as task lists or the
        // calendar picker, appear when this screen returns.
        super.onResume();

        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
        reloadGoal();

        wasResumed = true;

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    public void onStop() {

        // Each time the screen stops, the goal row is queued for cloud sync, whatever was edited.
        session.pushCloudChangeForId(goalId, CloudSync2.SyncTable.GOALS);

        super.onStop();
    }

}
