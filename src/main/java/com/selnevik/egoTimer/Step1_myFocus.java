/*
 * Runs the first step of a day-planning flow: the user marks which goals to focus on today, then
 * moves on to Step2_gtFocus. On create and on each resume, sortByCreationDate counts goals from
 * getGoalsSorted("newGoal", "1", "") and goal spans for the current time. When both counts are
 * zero it leaves for MyGoalFinder, or only finishes when opened with fromGoalFinder. Tapping a
 * goal row toggles its stored priority between 3 and 0 and repaints the row. If the goal has a
 * span under it, the row turns green instead and a dialog offers to edit that span. The next
 * button opens step 2 only when some goal has priority 3 or a span is current, and otherwise shows
 * a nothing-selected dialog.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.Edit.EditGoalSpan;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.GoalRecord;
import com.selnevik.egoTimer.PlanFuture.PlanDetails;
import com.selnevik.egoTimer.UI.StartMyDayBar;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

/**
 * Relies on inherited fields such as dbHelper, prefs, cloudSyncer, llAll, scrollView, origin and
 * selectedTabTag, which are not declared here.
 */
public class Step1_myFocus extends myGoals {

    View showGoalsButton, enterGoalButton;
    /**
     * Toolbar step number as a decimal string. It defaults to "2" and is passed on to the next
     * screen, incremented by showCurrent when going to step 2.
     */
    String numbering;

    /**
     * Set in onCreate when the launching intent carries a fromGoalFinder extra. In that case
     * buildCategoryList(false) only finishes and does not start MyGoalFinder.
     */
    boolean fromGoalFinder = false;

    /**
     * Returns how many rows getGoalSpansInRange gives for a range whose start and end are both the
     * current time string, and closes the cursor first. A result of zero means no span matched
     * that moment.
     */
    private int sortByCategory() {
        int count = 0;
        String day = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
        Cursor cur = dbHelper.getGoalSpansInRange(day, day);
        int nrRows = cur.getCount();
        cur.close();
        count += nrRows;

        return count;
    }

    /**
     * Despite its name, this only wires the step bar's next button so that pressing it runs
     * buildCategoryList(true), the check that may open step 2.
     */
    private void sortByTitle() {
        StartMyDayBar.bindNextButton(this, new ResultListener() {

            @Override
            public void onResult(Object result) {
                buildCategoryList(true);
            }
        });
    }

    /**
     * Sets the instruction text to 20sp on tablets and 16sp otherwise, and does nothing when the
     * layout has no txtFocusInstr view.
     */
    private void disableMenuShadowTouch() {

        TextView tv = (TextView) findViewById(R.id.txtFocusInstr);
        if (tv != null) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.isTablet() ? 20 : 16);
        }
    }

    /**
     * Shows a confirm dialog titled with the TimeSpan string, with the goal's title as its
     * message. Edit looks up the span through PlanDetails.findCurrentGoalId and opens EditGoalSpan
     * only for a non-empty id. Both buttons dismiss the dialog.
     */
    public static void showTimeSpanDialog(final Activity ctxt, final EgoTimerDatabase dbHelper, final String rowId) {
        final ConfirmDialog d = new ConfirmDialog(ctxt, ViewHelpers.getDisplayWidth(ctxt));

        d.setButtonLabels(ctxt.getString(R.string.Edit), ctxt.getString(R.string.Cancel));
        String title = ctxt.getString(R.string.TimeSpan);
        String message = dbHelper.getGoalTitle(rowId);
        d.createDialog(title, message, new ResultListener() {

            @Override
            public void onResult(Object result) {
                String spanId = PlanDetails.findCurrentGoalId(dbHelper, rowId);
                // An empty id means no span was found; the dialog still closes.
                if (spanId.length() > 0) {
                    openEditGoalSpan(ctxt, spanId);
                }
                d.dismiss();

            }
        }, new ResultListener() {

            @Override
            public void onResult(Object result) {
                d.dismiss();

            }
        });
        d.show();
    }

    /**
     * Starts EditGoalSpan with the span id under the RowId key and "Main" as origin.
     */
    public static void openEditGoalSpan(Activity ctxt, String spanId) {
        Intent i = new Intent(ctxt, EditGoalSpan.class);
        Bundle b = new Bundle();
        b.putString("RowId", spanId);
        b.putString("origin", "Main");

        i.putExtras(b);
        ctxt.startActivity(i);
    }

    /**
     * Only paints the row with the green selector background, the look used for goals that have a
     * span under them.
     */
    private void loadGoalsForTab(LinearLayout ll) {

        ll.setBackgroundResource(R.drawable.bg_shape_selector_green);

    }

    /**
     * Builds the screen: inflates the layout, binds the two buttons, sizes the instruction text,
     * and stores the current time as myFocusDateLastStarted. It then sets the toolbar number and
     * creates llAll inside llContainer before loadContent fills it. The next button is bound last.
     */
    @Override
    public void setupLayout() {
        setContentView(R.layout.step1_myfocus);

        ViewHelpers.setBulletText(this, R.string.SelectCurrentGoals);

        setupMainMenu();

        showInactive();

        disableMenuShadowTouch();

        sortByDeadline();

        ToolbarButtons.setNumbering(this, numbering);

        // llAll is the inherited container that loadContent fills. It gets 10 px padding on left,
        // right and bottom and a RoyalBlueLight background.
        llAll = new LinearLayout(this);
        llAll.setOrientation(LinearLayout.VERTICAL);
        llAll.setPadding(10, 0, 10, 10);
        llAll.setBackgroundResource(R.color.RoyalBlueLight);

        scrollView = (ScrollView) findViewById(R.id.scrollView);

        LinearLayout llirsniel = (LinearLayout) findViewById(R.id.llContainer);
        // Resource id 0 clears the container's own background so that llAll's color shows.
        llirsniel.setBackgroundResource(0);
        llirsniel.addView(llAll);
        llAll.removeAllViews();

        selectedTabTag = "newGoal";

        boolean showUncompleted = true;

        loadContent(showUncompleted);

        sortByTitle();
    }

    @Override
    public void setupMainMenu() {

        closeMenu(false);

    }

    @Override
    public void applyTheme() {}

    /**
     * Starts from "2" and replaces it with the dfNumbering extra when present. If that extra is
     * present but null, numbering becomes null.
     */
    public void readDfNumbering() {
        numbering = "2";
        if (getIntent().hasExtra("dfNumbering")) {
            Bundle b = getIntent().getExtras();
            numbering = b.getString("dfNumbering");
        }
    }

    /**
     * Counts the goals returned by getGoalsSorted("newGoal", "1", "") and closes the cursor.
     * sortByCreationDate uses this count as the first test for whether there is anything to pick.
     */
    public int getScrollOffset() {
        int count = 0;
        Cursor newgoalsCur = dbHelper.getGoalsSorted("newGoal", "1", "");
        int nrRows = newgoalsCur.getCount();
        newgoalsCur.close();
        count += nrRows;

        return count;
    }

    /**
     * Drawable for rows whose style is 3, which are the goals counted as selected by
     * buildCategoryList.
     */
    public int showCompleted() {
        return R.drawable.bg_shape_selector_newlight;
    }

    /**
     * Returns numbering plus one as a string, so "2" becomes "3". numbering must parse as an int,
     * or parseInt throws NumberFormatException.
     */
    public String showCurrent() {
        int x = Integer.parseInt(numbering);
        x++;
        return Integer.toString(x);
    }

    /**
     * Binds the two buttons: the enter button prompts for a new goal, and the show-goals button
     * opens myFocus_editGoals.
     */
    public void showInactive() {

        enterGoalButton = findViewById(R.id.btnEnterNewGoal);
        showGoalsButton = findViewById(R.id.btnShowGoals);

        enterGoalButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object result) {
                setupRefreshListener();
            }
        }, null, true, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));

        showGoalsButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object result) {
                openFocusEditor();
            }
        }, null, true, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));

    }

    // opaque white
    @Override
    public int restoreInputState() {
        // 0xffffff is 16777215. Subtracting 2^24 (16777216) gives -1, whose 32-bit pattern is
        // 0xFFFFFFFF, so alpha and every color channel are 255.
        return Integer.parseInt("ffffff", 16) - 16777216;
    }

    /**
     * Shows the nothing-selected dialog with a single action that dismisses it. buildCategoryList
     * calls this when no goal has priority 3 and no span is current.
     */
    public void refresh() {

        final ConfirmDialog cd = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
        cd.createDialog(getString(R.string.NothingSelected), getString(R.string.PleaseSelectAtLeastOne), new ResultListener() {

            @Override
            public void onResult(Object result) {
                cd.dismiss();

            }
        }, null);

        cd.show();
    }

    /**
     * Opens myFocus_editGoals, passing the current numbering and the inherited origin unchanged.
     */
    public void openFocusEditor() {

        Intent i = new Intent(this, myFocus_editGoals.class);
        Bundle b = new Bundle();
        b.putString("dfNumbering", numbering);
        b.putString("origin", origin);
        i.putExtras(b);
        startActivity(i);

    }

    /**
     * Prompts for a new goal with no callback.
     */
    public void setupRefreshListener() {

        promptNewGoal((ResultListener) null);
    }

    /**
     * Runs on create and on each resume. It records myFocus as the last start-my-day screen,
     * rereads numbering, then counts candidates. Only when both the new-goal count and the
     * current-span count are zero does it leave via buildCategoryList(false). For example, 0 new
     * goals but 2 current spans keeps the screen open.
     */
    public void sortByCreationDate() {
        prefs.setLastActivityStartMyDay("myFocus");

        readDfNumbering();

        int rt = 0;

        rt = getScrollOffset();

        // The span count is only needed when there are no new goals, so that query is skipped
        // otherwise.
        if (rt <= 0) {
            rt = sortByCategory();
        }

        if (rt <= 0) {
            buildCategoryList(false);
        }
    }

    /**
     * Stores the current time, formatted with the true flag, under the config key
     * myFocusDateLastStarted.
     */
    public void sortByDeadline() {
        String day = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
        dbHelper.updateConfigValue("myFocusDateLastStarted", day);
    }

    /**
     * Toggles between the two priority values used here: 3 gives 0, and any other value gives 3,
     * so a goal at 0 or 1 becomes 3. The layout argument is not read.
     */
    public int nextLayoutStyle(int style, LinearLayout ll) {
        int rt = 0;

        if (style == 3) {
            rt = 0;
        } else {
            rt = 3;
        }
        return rt;
    }

    /**
     * A goal that owns a span always gets the green background. Otherwise style 3 gets the
     * selected drawable, and any other style clears the background.
     */
    @Override
    public void onGoalRowAdded(int style, LinearLayout ll, String goalId) {
        if (PlanDetails.hasSpanWithParent(dbHelper, goalId)) {

            loadGoalsForTab(ll);

        } else {
            ll.setBackgroundResource((style == 3 ? showCompleted() : 0));
        }

    }

    @Override
    public int getRedColor() {
        return Color.BLACK;
    }

    @Override
    public void addGoalRowLayout(LinearLayout ll, GoalRecord rec, String indentRadius, boolean show) {
        int heightDp = 8;
        addIndentLayout(ll, heightDp);
        addGoalTitleViews(ll, rec, 0, "addLayouts");
        String rowId = rec.goalId;
        setItemClick(ll, rowId);
    }

    /**
     * Inserts the goal into the myGoals list with the given category and the fixed values 3, 1 and
     * 0, then queues a cloud push for the new row id. Returns the database id.
     */
    @Override
    public long createGoal(String title, String category) {
        long newId = dbHelper.insertGoal(title, "", "myGoals", category, 3, 1, 0);
        String rowId = Long.toString(newId);

        cloudSyncer.pushCloudChangeForId(rowId, SyncTable.GOALS);

        return newId;
    }

    /**
     * A goal with a span under it is not toggled: its row is painted green and the span dialog
     * opens. Otherwise the stored priority flips via nextLayoutStyle, the row is repainted, and
     * the new value is saved and pushed to the cloud. For example, indent 3 becomes 0 and the row
     * background is cleared.
     */
    public void onItemClicked(int indent, LinearLayout ll, String goalId) {

        if (PlanDetails.hasSpanWithParent(dbHelper, goalId)) {
            loadGoalsForTab(ll);

            showTimeSpanDialog(this, dbHelper, goalId);
        } else {

            int style = nextLayoutStyle(indent, ll);
            onGoalRowAdded(style, ll, goalId);
            dbHelper.updateGoalPriority(goalId, style);
            cloudSyncer.pushCloudChangeForId(goalId, SyncTable.GOALS);

        }

    }

    @Override
    public void bindCategoryClick(View goalRow, String ignored) {}

    @Override
    public void bindGoalRow(LinearLayout llGoal, String ignored1, String ignored2, String rowId) {
        setItemClick(llGoal, rowId);
    }

    /**
     * The indent is read from the database at click time, not captured when the row is built, so
     * repeated taps keep toggling from the saved value.
     */
    public void setItemClick(View v, final String rowId) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int indent = getIndentFor(rowId);

                // The clicked view is cast to LinearLayout, so setItemClick must only be given
                // LinearLayout rows.
                onItemClicked(indent, (LinearLayout) v, rowId);

            }
        });
    }

    /**
     * With frmNextStep true, step 2 opens when at least one goal has priority 3 or a span is
     * current, and otherwise the nothing-selected dialog appears. With false, it hands off to
     * MyGoalFinder with the unchanged numbering and finishes this activity.
     */
    public void buildCategoryList(boolean frmNextStep) {

        if (frmNextStep) {
            dbHelper.open();
            Cursor now = dbHelper.getGoalsByPriority("3");
            // A null cursor counts as no selected goals.
            boolean canShowNextPage = (now != null && now.getCount() > 0);
            if (now != null) {
                now.close();
            }

            int rt = 0;

            rt = sortByCategory();

            if (rt > 0) canShowNextPage = true;

            if (canShowNextPage) {
                Intent i = new Intent(this, Step2_gtFocus.class);

                Bundle b = new Bundle();
                // frmNextStep is always true in this branch, so showCurrent is used: numbering "2"
                // sends "3".
                b.putString("dfNumbering", frmNextStep ? showCurrent() : numbering);
                b.putString("origin", "DF");
                i.putExtras(b);
                startActivity(i);

            } else {
                refresh();
            }

        } else {

            Intent i = new Intent(this, MyGoalFinder.class);

            Bundle b = new Bundle();
            b.putString("dfNumbering", numbering);
            b.putString("origin", "DF");
            i.putExtras(b);

            // When opened from the goal finder, starting it again is skipped and the activity only
            // finishes.
            if (!fromGoalFinder) {
                startActivity(i);
            }

            finish();
        }
    }

    @Override
    public int shouldShowTopButtons() {

        return 0;
    }

    /**
     * Reads the goal's priority column as its indent. Returns 0 when the goal is missing or the
     * value is not an integer, and prints the parse error's stack trace in that case.
     */
    @Override
    public int getIndentFor(String rowId) {
        int indent = 0;
        Cursor cur = dbHelper.getGoalById(rowId);
        int indentColumn = cur.getColumnIndex("priority");
        int nrRows = cur.getCount();
        if (nrRows > 0) {

            String indentOfRow = cur.getString(indentColumn);
            try {
                indent = Integer.parseInt(indentOfRow);
            } catch (NumberFormatException e) {
                e.printStackTrace();

            }
        }
        cur.close();
        return indent;
    }

    /**
     * dbHelper and prefs are built first because sortByCreationDate, which runs before
     * super.onCreate, needs both. The decision to leave for MyGoalFinder is therefore made before
     * the superclass setup runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        dbHelper = new EgoTimerDatabase(this);
        dbHelper.open();
        prefs = new AppPrefs(this, dbHelper);

        if (getIntent().hasExtra("fromGoalFinder")) {
            fromGoalFinder = true;
        }

        sortByCreationDate();

        super.onCreate(savedInstanceState);

        setRequestedOrientation(prefs.getOrientationCode());
    }

    /**
     * Turns off the transition animation and repeats the candidate check, so returning with no
     * goals and no current spans moves on to MyGoalFinder.
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);

        sortByCreationDate();
    }

}
