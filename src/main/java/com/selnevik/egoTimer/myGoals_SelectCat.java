/*
 * Lists the goals under the "newGoal" tab so the user can pick one to assign to a single task or a
 * batch of tasks. onCreate opens the database and, when no such goal exists, shows a toast and
 * finishes after two seconds. Tapping a row goes through bindClickListener to the confirmCategory
 * dialog; on confirm, saveSelection writes the category and goal to the task rows named in the
 * intent extras and pushes cloud changes. buildCategoryList then sets result code 11 for a single
 * row and finishes. The toolbar cancel action finishes without setting a result.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Models.GoalRecord;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Iterator;

public class myGoals_SelectCat extends myGoals {

    /**
     * These are filled by saveSelection from the launching intent and read again by
     * buildCategoryList; numbering is sent on as "dfNumbering" by showInactive.
     */
    String itemType;
    String rowId;
    ArrayList<String> bulkRowIds;
    String numbering;

    @Override
    public void setupLayout() {

        setContentView(R.layout.mygoals_selectcat);

        setupMainMenu();

        showCompleted();

        llAll = new LinearLayout(this);
        llAll.setOrientation(LinearLayout.VERTICAL);
        llAll.setPadding(10, 10, 10, 10);

        // The scroll view is taken from this activity's own layout for the base class to use.
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        LinearLayout ll = (LinearLayout) findViewById(R.id.llContainer);
        ll.addView(llAll);

        llAll.removeAllViews();

        selectedTabTag = "newGoal";
        boolean hideTopActionBar = true;
        loadContent(hideTopActionBar);

        View mainLayout = findViewById(R.id.mainll1);

        // Horizontal padding comes from the stored preferences.
        ViewHelpers.setHorizontalPadding(mainLayout, prefs, this);

        mainLayout.setBackgroundResource(Settings.getSettingsBackground2());

    }

    @Override
    public void setupMainMenu() {

        closeMenu(false);

    }

    public void closeIfNoGoals() {
        // Here getScrollOffset returns whether any new goal exists, not an offset.
        boolean goalsExist = getScrollOffset();
        if (!goalsExist) {
            // onCreate runs on the main thread, so this Handler posts to the main looper; the
            // toast is posted just before finish with the same delay, so it shows first.
            Handler mHandler = new Handler();

            final Activity a = this;

            final Runnable showNoGoalsToast = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(a, a.getString(R.string.NoGoalsYet), Toast.LENGTH_SHORT).show();
                }
            };

            final Runnable finish = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };

            mHandler.removeCallbacks(finish);
            mHandler.removeCallbacks(showNoGoalsToast);

            mHandler.postDelayed(showNoGoalsToast, 2000);
            mHandler.postDelayed(finish, 2000);
        }
    }

    // true if at least one new goal exists
    public boolean getScrollOffset() {

        // The count is read and the cursor closed before returning, so no cursor is left open.
        Cursor mCursor = dbHelper.getGoalsSorted("newGoal", "1", "");
        int count = mCursor.getCount();

        boolean goalsFound = count > 0;

        mCursor.close();
        return goalsFound;

    }

    public void showCompleted() {

        // Cancel calls buildCategoryList(false), which finishes without setting a result.
        ResultListener cancelListener = new ResultListener() {
            @Override
            public void onResult(Object feedback) {
                buildCategoryList(false);
            }
        };

        String title = getString(R.string.ChooseTheList);

        ToolbarButtons.setTitle(this, title, cancelListener);
    }

    /**
     * Styles the two action buttons when the layout has them: btnEnterNewGoal runs refresh and
     * btnShowGoals runs showInactive; subclasses change what refresh does by overriding it.
     */
    public void showCurrent() {

        TextView tv = (TextView) findViewById(R.id.btnEnterNewGoal);
        TextView btnShowGoals = (TextView) findViewById(R.id.btnShowGoals);

        if (tv != null) {
            ViewStyler.styleButtonText(tv);
            final int pressedResId = ViewStyler.getAlphaBackground();
            final int selectorResId = ViewStyler.getSelectorBackground();
            tv.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object feedback) {
                    refresh();
                }
            }, pressedResId, selectorResId));

        }
        if (btnShowGoals != null) {
            ViewStyler.styleButtonText(btnShowGoals);
            final int pressedResId = ViewStyler.getAlphaBackground();
            final int selectorResId = ViewStyler.getSelectorBackground();
            btnShowGoals.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
                @Override
                public void onResult(Object feedback) {
                    showInactive();
                }
            }, pressedResId, selectorResId));
        }
    }

    public void showInactive() {

        // Opens the goal editor and passes on the numbering and the origin of this screen.
        Intent intent = new Intent(myGoals_SelectCat.this, myFocus_editGoals.class);
        Bundle bundle = new Bundle();

        bundle.putString("dfNumbering", numbering);

        bundle.putString("origin", origin);
        intent.putExtras(bundle);
        startActivity(intent);

    }

    // Add a New Goal
    public void refresh() {

        // No listener is passed, so the new goal gets no follow-up here; myGoals_SelectGoal
        // overrides this to pass one.
        promptNewGoal(null);

    }

    /**
     * title and id are captured as finals so each row confirms its own goal.
     */
    public void bindClickListener(View v, final String title, final String id) {
        View.OnClickListener mClick = new View.OnClickListener() {
            public void onClick(View v) {

                confirmCategory(title, id);

            }
        };
        v.setOnClickListener(mClick);
    }

    @Override
    public void addGoalRowLayout(LinearLayout ll, GoalRecord goal, String apt, boolean idInGoalsContainer) {

        // Rows are indented by 8 and drawn as not finished (0) before the tap handler is bound
        // with the goal's title and goalId.
        int paddingLeft = 8;
        addIndentLayout(ll, paddingLeft);

        int finished = 0;
        addGoalTitleViews(ll, goal, finished, "addLayouts");

        bindClickListener(ll, goal.title, goal.goalId);

    }

    @Override
    public void bindGoalRow(LinearLayout ll, String title, String id, String apt) {

        // apt is what reaches confirmCategory as the id; the id parameter is not used.
        bindClickListener(ll, title, apt);
    }

    /**
     * Left empty so category views get no tap handler on this screen.
     */
    @Override
    public void bindCategoryClick(View v, final String currCategory) {

    }

    public void confirmCategory(final String title, final String id) {

        // On confirm, the selection is saved before the dialog closes and the activity finishes;
        // on cancel, the dialog just closes.
        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getRobotoBold(this));

        String dialogTitle = getString(R.string.SelectedCategory);

        dialog.createDialog(dialogTitle, title, new ResultListener() {
                    @Override
                    public void onResult(Object feedback) {

                        saveSelection(title, id);
                        dialog.dismiss();
                        buildCategoryList(true);

                    }
                }, new ResultListener() {
                    @Override
                    public void onResult(Object feedback) {
                        dialog.dismiss();
                    }
                }
        );
        dialog.show();
    }

    public void saveSelection(String category, String goalsId) {

        Bundle b = getIntent().getExtras();

        // A missing type becomes "" so the equals call below cannot hit null.
        if (getIntent().hasExtra("type")) {
            itemType = b.getString("type");
        } else {
            itemType = "";
        }

        // A single rowId wins over a bulk list; if both extras exist, only rowId is read.
        if (getIntent().hasExtra("rowId")) {
            rowId = b.getString("rowId");
        } else if (getIntent().hasExtra("bulk_rowidlist")) {
            bulkRowIds = b.getStringArrayList("bulk_rowidlist");
        } else {
            rowId = "";
            bulkRowIds = null;
        }

        // Example: rowId "5" with type "tasks" updates one row; rowId "5" with any other type
        // falls to the bulk branch, where bulkRowIds is still null, so the method returns with
        // nothing written.
        if (rowId != null && rowId.length() > 0 && itemType.equals("tasks")) {

            dbHelper.updateTaskCategoryAndGoal(rowId, category, goalsId);

        } else {
            // Returning here also skips the final cloud push below.
            if (bulkRowIds == null)
                return;

            Iterator<String> it = bulkRowIds.listIterator();

            while (it.hasNext()) {

                String oneRowId = it.next();

                dbHelper.updateTaskCategoryAndGoal(oneRowId, category, goalsId);
                cloudSyncer.pushCloudChangeForId(oneRowId, CloudSync2.SyncTable.TASKS);

            }

        }

        // rowId is pushed to the cloud here; in the bulk path the individual ids are pushed in the
        // loop above.
        cloudSyncer.pushCloudChangeForId(rowId, CloudSync2.SyncTable.TASKS);

    }

    /**
     * Only a confirmed single-row selection sets result code 11 with the rowId; the bulk path and
     * cancel finish with no result set.
     */
    public void buildCategoryList(boolean selectionMade) {

        if (selectionMade && rowId != null && rowId.length() > 0) {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("rowId", rowId);

            setResult(11, returnIntent);

        }
        finish();

    }

    @Override
    public void openMainScreen() {

        // Starts the main screen without finishing this activity.
        Intent intent = new Intent(this, TimeManagerActivity1.class);
        startActivity(intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        topButtonsEnabled = false;
        // The database is opened before super.onCreate because closeIfNoGoals queries it.
        dbHelper = new EgoTimerDatabase(this);
        dbHelper.open();
        // The finish is delayed by two seconds, so super.onCreate below still builds the screen
        // even when no goals exist.
        closeIfNoGoals();

        super.onCreate(savedInstanceState);

        setRequestedOrientation(prefs.getOrientationCode());

    }

    @Override
    public void onResume() {
        super.onResume();
        // 0, 0 turns off the transition animation on resume.
        overridePendingTransition(0, 0);

    }

    @Override
    public int restoreInputState() {
        return ViewStyler.getGrayTextColor();
    }

}
