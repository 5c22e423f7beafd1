/*
 * Lets the user pick a new parent goal, or a category that makes the goal top-level, for the goal
 * named by the intent's rowId extra. On each resume the goal id and item type are read again from
 * the launching intent. Touching a goal row highlights it, checks the candidate parent's rank with
 * GoalRank, and asks for confirmation. Confirming runs GoalRank.applyRank on a background thread
 * when the type is "goals", then finishes on the UI thread. Clicking a category asks for
 * confirmation, then shifts the sub-goals' ranks, makes the goal rank 1 of that category, pushes
 * it to cloud sync and finishes.
 */
package com.selnevik.egoTimer;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.GoalRank;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;

public class myGoals_SelectGoalParent extends myGoals_SelectCat {

    /**
     * Built in onCreate and handed the goal id in onResume; its fitsLimit and applyRank calls
     * drive the goal-row path.
     */
    GoalRank helper;

    private void loadAgendaEvents(String parent) {
        // Must run before openCalendarPicker: it reads the goal's current rank, which
        // openCalendarPicker overwrites with "1"; in the other order the shift would be 0 and
        // sub-goals would keep their old ranks.
        attachToParent(parent);

        openCalendarPicker(parent);
    }

    /**
     * The goal becomes a top-level goal (rank 1) of the chosen category, so its sub-goals shift by
     * the same number of ranks and take the category; openCalendarPicker then writes the goal.
     */
    private void attachToParent(String category) {
        // Example: goal at rank 3 gives iDiff -2, so a sub-goal at rank 4 becomes 2 and one at
        // rank 5 becomes 3. A rank that parses as 0 gives iDiff 1.
        int iDiff = 1 - CommonUtils.parseIntOrZero(dbHelper.getGoalRank(rowId));
        for (String sSubGoalId : dbHelper.getIdsWithChildren(rowId)) {
            int subRank = CommonUtils.parseIntOrZero(dbHelper.getGoalRank(sSubGoalId)) + iDiff;
            dbHelper.updateGoalRankCategory(sSubGoalId, Integer.toString(subRank), category);
        }
    }

    private void setupRefreshListener() {

        // Missing extras become empty strings so the later equals checks on rowId and itemType
        // never run against null.
        if (getIntent().hasExtra("type")) itemType = getIntent().getExtras().getString("type");
        else itemType = "";
        if (getIntent().hasExtra("rowId")) {
            rowId = getIntent().getExtras().getString("rowId");
            // helper gets the goal id only here, so its later limit and rank checks refer to this
            // goal.
            helper.setGoalId(rowId);
        }
        else rowId = "";

    }

    @Override
    public void setupLayout() {
        super.setupLayout();
    }

    @Override
    public void setupMainMenu() {
        closeMenu(false);

    }

    /**
     * Information-only dialog with no header and no negative button; its single button just
     * dismisses, leaving the screen open for another choice.
     */
    public void showMaxChildrenAlert() {
        ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
        String header = null;
        String body = getString(com.selnevik.egoTimerLight.R.string.Alert_MaxChildren);
        ResultListener positiveListener = new ResultListener() {

            @Override
            public void onResult(Object result) {
                dialog.dismiss();
            }
        };
        ResultListener negativeListener = null;
        dialog.createDialog(header, body, positiveListener, negativeListener);
        dialog.show();
    }

    @Override
    public void bindClickListener(View v, final String cat, final String parent) {
        // A touch listener is used so the row can show its own pressed state; returning true
        // consumes every event, so the view's click handling never runs.
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // do not change if it is the selected
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // The goal's own row never highlights and can never be chosen as its own
                    // parent.
                    if (!rowId.equals(parent)) {
                        v.setBackgroundResource(com.selnevik.egoTimerLight.R.drawable.bg_shape_app_focus);
                    }
                } else {
                    // Every non-down event (move, up, cancel) clears the highlight, including on
                    // the goal's own row.
                    v.setBackgroundResource(0);

                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        if (!rowId.equals(parent)) {
                            // The limit is judged on the candidate parent's rank; when fitsLimit
                            // is false the max-children alert replaces the confirmation.
                            String rank = dbHelper.getGoalRank(parent);

                            boolean fits = helper.fitsLimit(rank);
                            if (fits) {
                                // Note the order: cat goes into confirmCategory's parent argument
                                // (shown as dialog text) and parent into parentId.
                                confirmCategory(cat, parent);
                            } else {
                                showMaxChildrenAlert();
                            }

                        }
                    }
                }
                return true;
            }
        });

    }

    @Override
    public void bindCategoryClick(View v, final String rowId) {
        // The parameter rowId shadows the field: it is the clicked category's id, not the goal
        // being moved.
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                hasAppointments(rowId);

            }
        });

    }

    /**
     * Positive action of the goal-parent confirmation; it keeps the activity, chosen parent id and
     * dialog so the nested runnables can reach them.
     */
    class SelectCallback implements ResultListener {

        final myGoals_SelectGoalParent parent;
        final String parentId;
        final ConfirmDialog dialog;

        SelectCallback(myGoals_SelectGoalParent parent, String parentId, ConfirmDialog dialog) {
            super();
            this.parent = parent;
            this.parentId = parentId;
            this.dialog = dialog;
        }

        @Override
        public void onResult(Object result) {

            // The rank update runs off the UI thread; the dialog closes at once, and the activity
            // finishes only after the save returns.
            new Thread(new SaveRunnable(this)).start();
            dialog.dismiss();
        }

        class SaveRunnable implements Runnable {
            final SelectCallback callback;

            SaveRunnable(SelectCallback callback) {
                super();
                this.callback = callback;
            }

            @Override
            public void run() {
                callback.parent.hasAttachments(callback.parentId);
                // finish is posted back to the UI thread because this run executes on the
                // background thread.
                callback.parent.runOnUiThread(new FinishRunnable(this));
            }

            class FinishRunnable implements Runnable {

                final SaveRunnable saveRunnable;

                FinishRunnable(SaveRunnable saveRunnable) {
                    super();
                    this.saveRunnable = saveRunnable;
                }

                @Override
                public void run() {
                    saveRunnable.callback.parent.finish();
                }
            }
        }
    }

    @Override
    public void confirmCategory(final String parent, final String parentId) {

        ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
        // The body shows the label passed as parent, while the id in parentId is what gets saved.
        String header = getString(com.selnevik.egoTimerLight.R.string.SelectedParent);
        String title = parent;

        ResultListener positiveListener = new SelectCallback(myGoals_SelectGoalParent.this, parentId, dialog);
        ResultListener negativeListener = new ResultListener() {

            @Override
            public void onResult(Object result) {
                dialog.dismiss();
            }
        };

        dialog.createDialog(header, title, positiveListener, negativeListener);
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = new GoalRank(dbHelper, cloudSyncer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume, so rowId and itemType are reset from the intent each time the
        // screen returns.
        setupRefreshListener();
    }

    @Override
    public int restoreInputState() {

        return ViewStyler.getGrayTextColor();
    }

    /**
     * title is the clicked category's id, shown as the dialog body and used as the target
     * category.
     */
    public void hasAppointments(final String title) {
        ConfirmDialog cd = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
        String header = getString(com.selnevik.egoTimerLight.R.string.SelectedParent);
        String body = title;

        ResultListener positiveListener = new ResultListener() {

            @Override
            public void onResult(Object result) {
                // The database writes run here on the UI thread, before the dialog closes and the
                // activity finishes.
                loadAgendaEvents(title);
                cd.dismiss();
                myGoals_SelectGoalParent.this.finish();

            }
        };
        ResultListener negativeListener = new ResultListener() {

            @Override
            public void onResult(Object result) {
                cd.dismiss();

            }
        };

        cd.createDialog(header, body, positiveListener, negativeListener);

        cd.show();
    }

    public void openCalendarPicker(String selectedRedId) {

        // rowId is read again from the intent; with no extra, the updates below target the empty
        // id.
        if (getIntent().hasExtra("rowId")) rowId = getIntent().getExtras().getString("rowId");
        else rowId = "";

        // Moves the goal into the selected category, then updateGoalParentRank sets an empty
        // parent and rank "1", matching the shift attachToParent gave the sub-goals.
        dbHelper.updateGoalCategory(selectedRedId, rowId);
        dbHelper.updateGoalParentRank("", "1", rowId);

        // Only the goal's own id is pushed to cloud sync here.
        cloudSyncer.pushCloudChangeForId(rowId, CloudSync2.SyncTable.GOALS);

        return;

    }

    public void hasAttachments(String parent) {
        // The rank change happens only when the intent's type is "goals"; otherwise confirming
        // just finishes the screen.
        if (itemType.equals("goals")) {
            helper.applyRank(parent);
        }
    }

}
