/*
 * Activity that edits one task category. It finds the category from intent extras: by row id, by
 * title, or by turning a goal row into a new category. A title with no matching row gets a new
 * category row. The screen then shows the title, counts of active and inactive tasks, linked
 * appointments, a sticker, attachments and sharing controls. onResume calls refreshView, so
 * everything is reloaded from the database each time the screen returns to the front. finish and
 * onStop both write the edited title back, and onStop also pushes a cloud change for the row.
 * Tasks are found by category title, not by id, so a title change also renames the category text
 * stored on tasks.
 */
package com.selnevik.egoTimer.Edit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal._Calendar;
import com.selnevik.egoTimer.Cal._Calendar_Picker;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.SharingsHelper;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.UI.AttachmentsManager;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimer.UI.ConvertItemHelper;
import com.selnevik.egoTimer.UI.ShiftTasks;
import com.selnevik.egoTimer.UI.StickerBar;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimerLight.R;

public class EditCategory extends FragmentActivity  {

    /**
     * Bound in bindViews and read by saveTitle and onSaveInstanceState, so those must not run
     * before onCreate has called setContentView.
     */
    EditText titleEdit;

    EgoTimerDatabase database;
    /**
     * Set by restoreState when saved state held typed text, so that applyTitle leaves the restored
     * input alone instead of overwriting it with the database title.
     */
    boolean hasPrefilledText = false;
    /**
     * Holds a category query result only while loadCategory runs; it is closed before that method
     * returns on every path where it is non-null.
     */
    Cursor cursor;

    AppController appController;

    /**
     * Category id as a string; empty means the category must be looked up by title. loadCategory
     * writes the resolved id back into the intent as "RowId", so later calls to readIntentExtras
     * pick up that id.
     */
    String rowId;
    /**
     * Read from the intent and carried through saved instance state together with the row id.
     */
    String origin;
    /**
     * Category title; it is also the key for every task query here (countTasks,
     * countInactiveTasks, setTasksInactive, deleteCategoryRows).
     */
    String title;
    /**
     * Read from the category row; it stays null when loadCategory finds no row, and refreshView
     * closes the screen in that case.
     */
    String status;
    AppPrefs prefs;
    /**
     * Cloud user id from prefs, passed to every task-count and task-list query.
     */
    long userId;
    int displayWidth;
    ShiftTasks shiftTasks;
    SharingsHelper sharingsHelper;
    AttachmentsManager attachments;
    StickerBar stickerBar;

    /**
     * Counts unassigned tasks filed under the current title. At zero the label is hidden;
     * otherwise it reads, for example, "3 Tasks", and tapping it opens the task list filtered by
     * this title.
     */
    private void showTaskCount() {

        TextView txtTasks = (TextView) findViewById(R.id.txtTasks);
        int count = countTasks();
        // Shows the first task's date only when there are tasks; this is also called back after a
        // shift to refresh the count.
        shiftTasks.updateDateDescription(count>0);

        if (count==0) {
            txtTasks.setVisibility(View.GONE);
        } else {
            txtTasks.setVisibility(View.VISIBLE);
            String strTasks = taskCountText(count);

            txtTasks.setText(strTasks);

            int bg = ViewStyler.getAlphaBackground();
            int bgPressed = ViewStyler.getSelectorBackground();
            txtTasks.setBackgroundResource(bg);
            txtTasks.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    openTasks();
                }
            }, bg, bgPressed));
        }
    }

    /**
     * Status is passed through so ViewStyler can choose how the delete button looks; tapping it
     * starts confirmDelete.
     */
    private void setupDeleteButton() {
        ResultListener deleteListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                confirmDelete();
            }
        };
        ViewStyler.setDeleteRestoreButtons(this, null, null, status, getString(R.string.DeleteCategory), deleteListener);
    }

    private void hideDivider() {
        View divider = findViewById(R.id.divider);
        ViewStyler.applyViewBackground(divider);
    }

    /**
     * Runs last in refreshView, after the other views are set up, and applies header styling and
     * button padding based on screen size.
     */
    private void setupHeader() {
        styleViews();
        hideDivider();
        ViewStyler.setHeaderTitle(this, "categories");
        ViewStyler.setHeaderButtonPadding(this, ViewHelpers.spToPixels(this, 5), prefs.isSmallPhone());
    }

    /**
     * Binds a StickerBar to the current rowId; onActivityResult needs this field to be non-null
     * before it can save a picked sticker.
     */
    private void setupStickerBar() {
        stickerBar = new StickerBar(this, database, this.rowId, "categories");
        stickerBar.loadSticker();
    }

    /**
     * Counts the tasks again at the moment of asking, so the dialog's sub-text matches what
     * setTasksInactive will change.
     */
    private void showSetInactiveDialog() {
        int count = countTasks();
        confirmSetInactive(count);
    }

    /**
     * The schedule icon comes in a light-theme and a grey variant; the rest applies text styles to
     * labels the other setup methods fill in.
     */
    private void styleViews() {
        ViewStyler.styleEditText((EditText) findViewById(R.id.edTitle));

        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtSchedule));
        ImageView imgBtnSchedule = (ImageView) findViewById(R.id.imgBtnSchedule);
        int resSchedule = Settings.isLightTheme() ? R.drawable.btn_schedule_edit : R.drawable.btn_schedule_edit_grey;
        imgBtnSchedule.setImageResource(resSchedule);

        ViewStyler.stylePrimaryText((TextView) findViewById(R.id.TextViewEditTask));
        ViewStyler.styleButtonText((TextView) findViewById(R.id.txtTasks));
        ViewStyler.styleButtonText((TextView) findViewById(R.id.txtInactiveTasks));
        ViewStyler.styleButtonText((TextView) findViewById(R.id.txtAppointments));
        TextView txtTasksDateDescription = (TextView) findViewById(R.id.txtTasksDateDescription);
        ViewStyler.styleSecondaryText(txtTasksDateDescription);

    }

    /**
     * Opens the calendar agenda filtered by the key "cat_" plus rowId (rowId "12" gives "cat_12").
     * setupAppointments counts with the same key, so the agenda lists the appointments that were
     * counted.
     */
    private void openAgenda() {
        Intent i = new Intent(this, _Calendar.class);
        Bundle b = new Bundle();
        b.putString("calendar_sheet", "agenda");
        b.putBoolean("load_for_goal", true);
        b.putString("goalId", "cat_" + rowId);
        i.putExtras(b);
        startActivity(i);

    }

    /**
     * Sharing flag from the category row; isShareable treats 1 and 2 as shared and anything else
     * as not shared.
     */
    int isShared = 0;

    /**
     * The chosen entry is mapped back to its label, and onActionSelected matches labels against
     * the same string resources. Because of this, the order of the array does not matter, but the
     * five labels must stay distinct.
     */
    private void showActionsMenu() {
        final String[] items = new String[] { getString(R.string.InviteUser), getString(R.string.ConvertTo), getString(R.string.ShiftTasks), getString(R.string.SetInactive), getString(R.string.AddSticker) };

        ItemsDialog dialog = new ItemsDialog(this);

        final ResultListener selectionListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                Integer index = (Integer) result;
                CharSequence actionTitle = items[index];
                onActionSelected(actionTitle.toString());
                dialog.dismiss();
            }
        };
        dialog.createDialog("", items, selectionListener)
                .show();

    }

    /**
     * One buffer shared by the three count-label builders. Each resets its length to 0 before
     * appending, so text never carries over between calls, and toString returns a separate String.
     */
    StringBuffer sb = new StringBuffer();
    /**
     * Builds "count + space + word", using the singular word only when count is exactly 1: 1 gives
     * "1 " + InactiveTask, while 0 or 4 use InactiveTasks.
     */
    private String inactiveCountText(int count) {
        sb.setLength(0);
        sb.append(Integer.toString(count));
        sb.append(" ");
        if (count==1) {
            sb.append(getString(R.string.InactiveTask));
        } else {
            sb.append(getString(R.string.InactiveTasks));
        }
        return sb.toString();
    }

    /**
     * Same filter as openTasks plus the INTENT_EXTRA_INACTIVE_TASKS key. The key is present with
     * an empty value, so its presence is the only thing that distinguishes this call.
     */
    private void openInactiveTasks() {
        Intent i = new Intent(EditCategory.this, ToDoList.class);
        Bundle b = new Bundle();
        b.putString("FilterByList", title);
        b.putString("strFilterGoalRowId", "");
        b.putString("INTENT_EXTRA_INACTIVE_TASKS", "");
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Opens the task list filtered by this category's title with an empty goal row id.
     */
    private void openTasks() {
        Intent i = new Intent(EditCategory.this, ToDoList.class);
        Bundle b = new Bundle();
        b.putString("FilterByList", title);
        b.putString("strFilterGoalRowId", "");
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Mirrors showTaskCount for inactive tasks: hidden at zero, otherwise a tappable label that
     * opens the inactive task list.
     */
    private void setupInactiveTasks() {
        TextView txtInactiveTasks = (TextView) findViewById(R.id.txtInactiveTasks);
        int count = countInactiveTasks();
        if (count==0) {
            txtInactiveTasks.setVisibility(View.GONE);
        } else {
            txtInactiveTasks.setVisibility(View.VISIBLE);
            txtInactiveTasks.setText(inactiveCountText(count));

            int bg = ViewStyler.getAlphaBackground();
            int bgPressed = ViewStyler.getSelectorBackground();
            txtInactiveTasks.setBackgroundResource(bg);
            txtInactiveTasks.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    openInactiveTasks();
                }
            }, bg, bgPressed));
        }
    }

    /**
     * Same pattern as inactiveCountText: 1 gives "1 " + Task, and any other count uses the plural
     * word.
     */
    private String taskCountText(int count) {
        sb.setLength(0);
        sb.append(Integer.toString(count));
        sb.append(" ");
        if (count==1) {
            sb.append(getString(R.string.Task));
        } else {
            sb.append(getString(R.string.Tasks));
        }
        return sb.toString();
    }

    private void setupMenuButton() {
        ViewStyler.setMenuButton(this, new ResultListener() {
            @Override
            public void onResult(Object result) {
                showActionsMenu();
            }
        });
    }

    /**
     * When the scheduled-tasks feature is gated, a message is shown instead of opening the picker.
     */
    private void onScheduleClicked() {

        boolean isLocked = appController.shouldMonetize(PrefKey.SCHEDULED_TASKS);

        if (isLocked) {
            appController.showMessageIf(this, true, R.string.Feature_ScheduledTasks);
        } else {
            openCalendarPicker();
        }
    }

    /**
     * Returns early when the current layout has no btnSchedule view, so the styling and touch
     * listener are only set up where the button exists.
     */
    private void setupScheduleButton() {

        final int bg = ViewStyler.getFaintBorderBackground();
        final int bgPressed = ViewStyler.getSelectorBackground();

        View btnSchedule = findViewById(R.id.btnSchedule);
        if (btnSchedule==null) return;

        btnSchedule.setBackgroundResource(bg);
        btnSchedule.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                onScheduleClicked();
            }
        }, bg, bgPressed));

    }

    private void setupShareButton() {
        ViewStyler.setShareAction(this, appController, rowId, title, "", "categories");
    }

    /**
     * Single save entry point, used by finish, onStop and the Convert action.
     */
    private void saveNow() {
        saveTitle();
    }

    /**
     * The title field takes the typed text even when it is empty, but only non-empty text is
     * written to the database. When the text differs, tasks still holding the old title are
     * relinked. For example, "Work" to "Office" runs updateCategoryTitle, then
     * updateTaskCategory("Work", "Office", "", ""), then a shared-log update if the category is
     * shared.
     */
    private void saveTitle() {

        String oldTitle = title;
        String strNewValue = titleEdit.getText().toString();
        title = strNewValue;
        if (CommonUtils.isNotEmpty(strNewValue)) {
            database.updateCategoryTitle(title, rowId);

            if (!strNewValue.equals(oldTitle)) {
                updateCategoryLinks(oldTitle, strNewValue);
            }

            notifySync(SharingsNotifier.LogAction.UPDATE);
        }
    }

    /**
     * Looks up the title field and applies the settings background colours to the main container
     * and its border.
     */
    private void bindViews() {
        titleEdit = (EditText) findViewById(R.id.edTitle);

        View mainll1 = findViewById(R.id.mainll1);

        mainll1.setBackgroundResource(Settings.getSettingsBackground());

        View mainll1Border = findViewById(R.id.mainll1Border);

        mainll1Border.setBackgroundResource(Settings.getSettingsBackground2());

    }

    /**
     * Rewrites the category text on tasks from the old title to the new one; the two empty
     * arguments are passed unchanged to the database call.
     */
    private void updateCategoryLinks(String oldTitle, String strNewValue) {
        database.updateTaskCategory(oldTitle,strNewValue,"", "");
    }

    private void closeScreen() {
        finish();
    }

    /**
     * With an empty rowId the category is looked up by title, otherwise by id. A found row fills
     * rowId, title, status and isShared. An empty result with a non-empty title inserts a new
     * category and recurses. On that second pass rowId is set, so the lookup goes by id and finds
     * the new row, which ends the recursion. With no row and an empty title, every field keeps its
     * earlier value.
     */
    private void loadCategory() {

        if (!CommonUtils.isNotEmpty(rowId)) {
            cursor = database.getCategoryByTitle(title);
        } else {
            cursor = database.getCategory(rowId);
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                rowId = cursor.getString(cursor.getColumnIndex("_id"));
                // Keeps the intent in step, so that the next readIntentExtras call on resume uses
                // the id rather than the title.
                this.getIntent().putExtra("RowId", rowId);
                title = cursor.getString(cursor.getColumnIndex("title"));
                cursor.getString(cursor.getColumnIndex("type"));
                status = cursor.getString(cursor.getColumnIndex("status"));
                isShared = cursor.getInt(cursor.getColumnIndex("isShared"));
                CommonUtils.logDebug("EDIT CAT: ISSHARED " + isShared);

            } else {
                if (CommonUtils.isNotEmpty(title)) {
                    // no category with this title yet: create it and load again
                    rowId = Long.toString(database.insertCategory(title, "taskCategory"));
                    // The empty cursor is closed before recursing, and the method returns
                    // immediately so the close at the bottom does not run a second time.
                    cursor.close();
                    loadCategory();
                    return;
                }
            }

            cursor.close();
        }

    }

    /**
     * Attachments and sharing get the result first; sharing is re-initialised with the current
     * rowId before it handles the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (attachments!=null) attachments.onActivityResult(requestCode, resultCode, data);

        sharingsHelper.initIds(this, rowId, "categories");
        sharingsHelper.onActivityResult(this, requestCode, resultCode, data);

        // For request code 407 with data, the sticker id is read from STICKER_INTEGER, defaulting
        // to 1. Android calls onActivityResult before onResume, so if the activity was recreated
        // the sticker bar may not exist yet. In that case the category is loaded here and the bar
        // is built before saving.
        if (requestCode==407 && data!=null) {
            int stickerResId = data.getIntExtra("STICKER_INTEGER", 1);

            if (stickerBar==null) {
                readIntentExtras();
                loadCategory();
                setupStickerBar();
            }

            stickerBar.saveSticker(stickerResId);
        }
    }

    /**
     * The fromTable path performs a conversion and sets rowId itself. loadFromTable removes the
     * "fromTable" extra, so later calls on each resume take the plain RowId branch. A missing
     * extra becomes an empty string, never null.
     */
    private void readIntentExtras() {
        if (this.getIntent().hasExtra("fromTable")) {
            loadFromTable();
        } else {
            if (this.getIntent().hasExtra("RowId")) {
                rowId = this.getIntent().getExtras().getString("RowId");
            } else {
                rowId = "";
            }
        }

        if (this.getIntent().hasExtra("title")) {
            title = this.getIntent().getExtras().getString("title");
        } else {
            title = "";
        }
        if (this.getIntent().hasExtra("origin")) {
            origin = this.getIntent().getExtras().getString("origin");
        } else {
            origin = "";
        }
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    /**
     * On tablets the screen uses a dialog theme without a title bar. requestWindowFeature has to
     * come before setContentView. restoreState runs after bindViews because it writes into
     * titleEdit. shiftTasks is created here, before the first onResume, because refreshView calls
     * it.
     */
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

        appController = new AppController(this);

        userId = prefs.getCloudUserId();

        database = new EgoTimerDatabase(this);
        database.open();
        sharingsHelper = new SharingsHelper(this, database, appController, prefs);

        setContentView(R.layout.editcategory);

        float s = getResources().getDisplayMetrics().density;

        bindViews();
        sharingsHelper.hideSharings();

        hasPrefilledText = false;
        restoreState(savedInstanceState);

        this.displayWidth = ViewHelpers.getDisplayWidth(this);

        // ShiftTasks calls this after shifting dates, so the task count and date line are
        // refreshed.
        ResultListener refreshListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                showTaskCount();
            }
        };
        shiftTasks = new ShiftTasks(this, ShiftTasks.TaskSource.Category, appController, prefs, database, displayWidth, refreshListener);

    }

    /**
     * Applies the fade transition when leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Null becomes an empty string before display. Restored user text is kept, and the cursor is
     * placed at the end of whatever text is shown.
     */
    public void applyTitle() {
        title = CommonUtils.nullToEmpty(title);

        if (!hasPrefilledText) {
            titleEdit.setText(title);
        }

        titleEdit.setSelection(titleEdit.getText().length());

        // opaque grey 0xff5a5a5a
        titleEdit.setTextColor(Integer.parseInt("5a5a5a", 16) - 16777216);
    }

    /**
     * Forwards permission results to the shared helper.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs on every resume. Intent extras and the category row are re-read first, so rowId, title
     * and status are current before any view uses them. If status is still null after loading, no
     * category could be resolved and the screen closes.
     */
    public void refreshView() {

        readIntentExtras();

        loadCategory();

        if (status==null) {
            closeScreen();
            return;
        }

        shiftTasks.setCategoryName(title);


        // Whether the sharing layout is shown depends on the isShared flag just loaded from the
        // row.
        sharingsHelper.setupGoalsCategoriesSharingsLayout(isShareable());

        applyTitle();

        setupMenuButton();
        showTaskCount();
        setupInactiveTasks();
        setupAppointments();
        setupDeleteButton();
        setupToolbar();
        setupShareButton();
        setupStickerBar();
        setupScheduleButton();
        setupAttachments();

        StickerBar stickerBar = new StickerBar(this, database, this.rowId, "categories");
        stickerBar.loadSticker();

        setupHeader();

    }

    /**
     * Used only when appointments are linked to goals. The count uses the key "cat_" plus rowId,
     * through the goal editor's static counter. At zero the label is hidden; otherwise it shows,
     * for example, "1 Appointment", and tapping it opens the filtered agenda.
     */
    private void setupAppointments() {
        TextView txtAppointments = (TextView) findViewById(R.id.txtAppointments);

        if (prefs.isLinkAppointmentsToGoals()) {

            txtAppointments.setVisibility(View.VISIBLE);

            String strSearchValue = "cat_"+this.rowId;
            int count = EditGoal.countAppointments(database, prefs, strSearchValue);
            if (count==0) {
                txtAppointments.setVisibility(View.GONE);
            } else {
                txtAppointments.setVisibility(View.VISIBLE);
                sb.setLength(0);
                sb.append(Integer.toString(count));
                sb.append(" ");
                if (count==1) {
                    sb.append(getString(R.string.Appointment));
                } else {
                    sb.append(getString(R.string.Appointments));
                }
                txtAppointments.setText(sb.toString());

                int bg = ViewStyler.getAlphaBackground();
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
     * Built once per activity instance; the null check stops repeated onResume calls from creating
     * it again. The manager keeps the rowId it had when first created. Its change callback
     * refreshes the task count.
     */
    private void setupAttachments() {
        if (attachments==null) {
            attachments = new AttachmentsManager(this, appController, rowId, "categories", database);
            ScrollView scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
            attachments.setScrollView(scrollView1);
            ResultListener refreshListener = new ResultListener() {
                @Override
                public void onResult(Object result) {
                    showTaskCount();
                }
            };
            attachments.setOnChanged(refreshListener);
            attachments.setSharingsHelper(sharingsHelper);
            if (this.prefs.isLinkAppointmentsToGoals()) attachments.setShowAppointments(true);
            attachments.setShowTasks(true);
            attachments.setShowProgress(true);
            attachments.refresh();

        }
    }

    /**
     * The header back control closes the screen through the same path as the back key.
     */
    private void setupToolbar() {
        new ToolbarButtons().setupHeaderShadow(this, new ResultListener() {
            @Override
            public void onResult(Object result) {
                closeScreen();
            }
        }, true);
    }

    /**
     * Back, the toolbar and delete all end here. The title is saved before the result is set, so
     * CHANGED_TITLE carries the latest typed text to the caller.
     */
    @Override
    public void finish() {

        saveNow();

        setResultTitle();

        super.finish();
    }

    /**
     * Returns RESULT_OK with the current title under CHANGED_TITLE.
     */
    private void setResultTitle() {
        Intent i = new Intent();
        i.putExtra("CHANGED_TITLE", title);

        setResult(RESULT_OK, i);
    }


    /**
     * Together with onPause this gives a fade transition in both directions; refreshView rebuilds
     * the whole screen on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        refreshView();
    }


    /**
     * The saved row id and origin are put back into the intent, where readIntentExtras will find
     * them in refreshView. A saved non-empty title replaces the edit text and sets
     * hasPrefilledText, so applyTitle will not replace it with the database title.
     */
    private void restoreState(Bundle savedState) {
        if (savedState != null) {
            String rowId = savedState.getString("strRowId");
            String origin = savedState.getString("origin");
            this.getIntent().putExtra("RowId", rowId);
            this.getIntent().putExtra("origin", origin);
            String savedBody = savedState.getString("body");
            String title = savedState.getString("title");
            if (CommonUtils.isNotEmpty(savedBody)) {
                titleEdit.setText("");
                hasPrefilledText = true;
            }
            if (CommonUtils.isNotEmpty(title)) {
                titleEdit.setText("");
                titleEdit.append(title);
                hasPrefilledText = true;
            }
        }
    }

    /**
     * Stores the row id and origin, and the typed title only when it is non-empty, so an empty
     * field does not block the database title on restore.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("strRowId", rowId);
        outState.putString("origin", origin);

        if (titleEdit != null) {
            String title = titleEdit.getText().toString();

            if (CommonUtils.isNotEmpty(title)) {
                outState.putString("title", title);
            }
        }

    }

    /**
     * Saves before pushing the cloud change for this row, so the pushed change includes the latest
     * title.
     */
    @Override
    public void onStop() {

        saveNow();

        appController.pushCloudChangeForId(rowId, CloudSync2.SyncTable.CATEGORIES);

        super.onStop();
    }

    private boolean isShareable() {
        return (isShared == 1 || isShared == 2);
    }

    /**
     * Writes to the sharing log only for shared categories.
     */
    private void notifySync(SharingsNotifier.LogAction action) {
        if (isShareable()) {
            SharingsHelper.updateLog(this, prefs, action, rowId, "categories");
        }
    }

    /**
     * The sub-text comes from ShiftTasks' count wording; confirming marks every unassigned task
     * under this title as inactive.
     */
    private void confirmSetInactive(int count) {

        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
        String subTxt = shiftTasks.getTaskCountText(count);

        String questionText = getString(R.string.QuestionSetTasksInactive);

        ResultListener yesListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                setTasksInactive();
                dialog.dismiss();
            }
        };
        ResultListener cancelListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                dialog.dismiss();
            }
        };
        dialog.createDialog(questionText, subTxt, yesListener, cancelListener);
        dialog.show();
    }

    /**
     * Confirming first marks every task with this title as deleted, then deletes the category row
     * and closes the screen; cancelling only closes the dialog.
     */
    private void confirmDeleteTasks(int count) {

        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));

        String questionText = getString(R.string.QuestionDeleteTheTasks);
        String subText = shiftTasks.getTaskCountText(count);

        ResultListener yesListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                deleteCategoryRows();
                deleteCategoryAndFinish();
                dialog.dismiss();
            }
        };
        ResultListener noListener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                dialog.dismiss();
            }
        };

        dialog.createDialog(questionText, subText, yesListener, noListener);
        dialog.show();
    }

    /**
     * Each task changed here writes its own UPDATE entry to the sharing log for shared categories.
     */
    private void setTaskInactive(String id) {
        database.setTaskStatus(id, "inactive");
        notifySync(SharingsNotifier.LogAction.UPDATE);
    }

    /**
     * Walks the cursor from its current position until it is past the last row, marking each task
     * inactive, then closes the cursor.
     */
    private void setTasksInactive() {

        String searchValue = title;
        String exclude = "";

        Cursor curTasks = database.getUnassignedTasks(searchValue, exclude, userId);

        if (curTasks != null) {

            while (!curTasks.isAfterLast()) {
                String rowId = curTasks.getString(curTasks.getColumnIndex("_id"));
                setTaskInactive(rowId);
                curTasks.moveToNext();
            }
            curTasks.close();

        }

    }

    /**
     * A category with tasks asks about deleting them first; an empty category is deleted and
     * closed at once, with no dialog.
     */
    public void confirmDelete() {

        int count = countTasks();
        CommonUtils.logDebug("DELETE " + count);
        if (count > 0) {
            confirmDeleteTasks(count);
        } else {
            deleteCategoryAndFinish();
        }
    }

    /**
     * Tasks are matched by category title, not by rowId.
     */
    private void deleteCategoryRows() {
        database.setTasksStatusByCategory(title, "", "deleted");
    }

    /**
     * Deletes the row, logs DELETE for shared categories, then closes through finish, which still
     * saves the title and sets the result.
     */
    private void deleteCategoryAndFinish() {

        database.deleteCategory(rowId);

        notifySync(SharingsNotifier.LogAction.DELETE);

        closeScreen();
    }

    /**
     * Turns a row from another table into a new category. Both extras are removed as they are
     * read, so the conversion runs only once even though readIntentExtras runs on every resume.
     * For "goals", the goal's title becomes the category title and tasks are relinked. The goal is
     * then marked deleted forever. For any other table the category is inserted with an empty
     * title.
     */
    @SuppressLint("InlinedApi")
    public void loadFromTable() {

        String intentRowId = "";
        if (this.getIntent().hasExtra("RowId")) {
            intentRowId = this.getIntent().getExtras().getString("RowId");
            this.getIntent().removeExtra("RowId");
        }

        String fromTable = "";
        if (this.getIntent().hasExtra("fromTable")) {
            fromTable = this.getIntent().getExtras().getString("fromTable");
            this.getIntent().removeExtra("fromTable");
        }

        if ((intentRowId.length() > 0) && (fromTable.length() > 0)) {

            String strCategoryTitle = "";
            if (fromTable.equals("goals")) {
                Cursor goalCursor = database.getGoalById(intentRowId);
                if (goalCursor != null) {
                    if (goalCursor.getCount() > 0) {
                        strCategoryTitle = goalCursor.getString(goalCursor
                                .getColumnIndex("title"));
                    }
                    goalCursor.close();
                }
            }

            rowId = Long.toString(database.insertCategory(strCategoryTitle, "taskCategory"));
            this.getIntent().putExtra("RowId", rowId);

            // Moves the items linked to the source row over to the newly inserted category.
            appController.syncLinkedItems(intentRowId, fromTable, this.rowId, "categories", false);

            if (fromTable.equals("goals")) {
                database.updateTaskCategory(strCategoryTitle, strCategoryTitle, intentRowId, "");
                database.markDeletedForever(fromTable, intentRowId);
            }
            this.getIntent().removeExtra(fromTable);

            appController.pushCloudChange(CloudSync2.SyncTable.ASS_NOTES);

        }

    }

    /**
     * Counts inactive tasks filed under the current title; a null cursor counts as 0.
     */
    private int countInactiveTasks() {
        Cursor curTasks = database.getInactiveTasks(title, "", userId);
        int count = 0;
        if (curTasks != null) {
            count = curTasks.getCount();
            curTasks.close();
        }

        return count;
    }


    /**
     * Counts unassigned tasks under the current title; a null cursor gives 0, and the cursor is
     * closed once it has been counted.
     */
    private int countTasks() {
        Cursor curTasks = database.getUnassignedTasks(title, "", userId);
        int count = 0;
        if (curTasks != null) {
            count = curTasks.getCount();
            curTasks.close();
        }

        return count;
    }

    /**
     * With no tasks, a "no tasks" dialog appears instead of the date picker. When the feature is
     * gated, an upgrade message is shown. Otherwise the date picker opens with the task count.
     */
    private void openShiftTasks() {

        int count = countTasks();

        if (count > 0) {

            boolean isLocked = appController.shouldMonetize(PrefKey.SHIFT_TASKS);

            if (isLocked) {
                appController.showMessageOrUpgrade(this, R.string.ShiftTasks);
            } else {
                shiftTasks.showDatePicker(count);
            }

        } else {
            shiftTasks.showNoTasksDialog();
        }


    }

    /**
     * Convert saves the title first, so the converted item is built from the current text. Labels
     * that match no branch do nothing.
     */
    private void onActionSelected(String s) {
        if (s.equals(getString(R.string.ConvertTo))) {

            saveNow();

            new ConvertItemHelper(this, "categories", rowId).showConvertDialog();


        } else if (s.equals(getString(R.string.AddSticker))) {
            StickerPicker.start(this);
        } else if (s.equals(getString(R.string.ShiftTasks))) {
            openShiftTasks();
        } else if (s.equals(getString(R.string.SetInactive))) {
            showSetInactiveDialog();
        } else if (s.equals(getString((R.string.InviteUser)))) {
            sharingsHelper.onShareClicked();
        }

    }
    /**
     * Opens the schedule picker for this category, passing both its id and its title.
     */
    private void openCalendarPicker() {
        Intent i = new Intent(this, _Calendar_Picker.class);
        Bundle b = new Bundle();
        b.putString("type", "categories");
        b.putString("rowId", rowId);
        b.putString("INTENT_EXTRA_CATEGORYTITLE", title);
        i.putExtras(b);
        startActivity(i);
    }


}
