/*
 * Goal picker that returns the chosen item to the caller through returnResult, as RESULT_OK with
 * the extras goalRowId, type ("goal" or "category") and title. When the launching intent carries
 * INCLUDE_CATEGORIES, the title changes and, after the content loads, a Categories section lists
 * every category except the unsorted one. It turns off the parent's auto-close when no goals exist
 * and shows llButtons with the two action buttons. Each confirmed goal, category or newly created
 * goal ends in returnResult, which finishes the activity.
 */
package com.selnevik.egoTimer;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

public class myGoals_SelectGoal extends myGoals_SelectCat {

    /**
     * Set in onCreate after super.onCreate returns, and read by showCompleted, refresh and
     * onLoadComplete.
     */
    boolean includeCategories = false;

    private void setupRefreshListener() {

    }

    /**
     * Makes the button bar visible, then wires its buttons through showCurrent.
     */
    private void sortByCreationDate() {
        View ll = findViewById(R.id.llButtons);
        ll.setVisibility(View.VISIBLE);
        showCurrent();
    }

    private void confirmCategoryChoice(final String title, final String rowId) {

        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getRobotoBold(this));

        String dialogTitle = getString(R.string.SelectedCategory);

        dialog.createDialog(dialogTitle, title, new ResultListener() {
                    @Override
                    public void onResult(Object result) {

                        // Here the dialog closes before the result is returned, with the
                        // category's row id and title.
                        dialog.dismiss();
                        String categoryId = rowId;
                        String type = "category";
                        returnResult(categoryId, type, title);
                    }
                }, new ResultListener() {
                    @Override
                    public void onResult(Object result) {

                        dialog.dismiss();
                    }
                }
        );
        dialog.show();
    }


    @Override
    public void setupLayout() {
        super.setupLayout();
        // Runs after super.setupLayout so that llButtons is already in the layout.
        sortByCreationDate();
    }

    @Override
    public void onLoadComplete() {
        // Categories are appended below the loaded goals only when the caller asked for them.
        if (includeCategories) {
            loadCategoryRows();
        }

    }

    @Override
    public void setupMainMenu() {
        closeMenu(false);
    }

    /**
     * myGoals_SelectCat.onCreate calls closeIfNoGoals, and dispatch lands here, so this picker
     * stays open even with no goals.
     */
    @Override
    public void closeIfNoGoals() {

    }

    @Override
    public void showCompleted() {
        ResultListener listener = new ResultListener() {
            @Override
            public void onResult(Object result) {
                returnToCaller();
            }
        };
        String title = includeCategories ? getString(R.string.SelectCategory) : getString(R.string.ChooseAGoal);
        ToolbarButtons.setTitle(this, title, listener);
    }

    @Override
    public void refresh() {
        ResultListener promptListener = new ResultListener() {
            @Override
            public void onResult(Object feedback) {
                // The feedback from promptNewGoal is read as the new goal's row id; without
                // includeCategories nothing is returned here.
                long goalRowId = (Long) feedback;

                if (includeCategories) {
                    returnResult(String.valueOf(goalRowId), "goal", "");
                }

            }
        };

        promptNewGoal(promptListener);
    }

    public void loadCategoryRows() {

        LinearLayout currentSection;
        LinearLayout categoryContainer;
        LinearLayout categoryWrapper;

        String currCategory;
        String categoryId;

        // Categories come back sorted by title in ascending order.
        Cursor cClusters = dbHelper.getCategories("goalCategory", "title ASC");

        if (cClusters != null) {

            int count = cClusters.getCount();
            // The section is built only when at least one row exists; if every row is the unsorted
            // one, the header is still added with an empty container.
            if (count > 0) {

                String title = getString(R.string.Categories);

                int index = -1;
                currentSection = createCategoryHeader(title, index);
                categoryContainer = createCategoryContainer(currentSection, false);
                categoryWrapper = wrapWithBackground(categoryContainer);

                int categIdx = cClusters.getColumnIndex("title");
                int idIdx = cClusters.getColumnIndex("_id");

                // The loop reads from the cursor's current position, so it needs the cursor to be
                // resting on its first row already.
                while (!cClusters.isAfterLast()) {

                    currCategory = cClusters.getString(categIdx);
                    categoryId = cClusters.getString(idIdx);

                    // Rows with a null title, or whose title equals the localized unsorted label,
                    // are skipped.
                    if (currCategory != null && !currCategory.equals(getString(R.string.unsorted))) {

                        addCategoryView(currCategory, categoryId, categoryContainer);

                    }
                    cClusters.moveToNext();
                }
                llAll.addView(currentSection);

                int height = LinearLayout.LayoutParams.MATCH_PARENT;
                int width = LinearLayout.LayoutParams.MATCH_PARENT;

                // The header goes in first, then the wrapped container filling the width and
                // height.
                llAll.addView(categoryWrapper, new LinearLayout.LayoutParams(width, height));

            }

            // The cursor is closed even when it has no rows.
            cClusters.close();

        }

    }

    /**
     * Adds one bold 16sp category entry whose tap opens confirmCategoryChoice with that category,
     * and fades it in over 300 ms.
     */
    public void addCategoryView(String currCategory, String categoryId, ViewGroup btnContainer) {

        TextView tvCategory;

        tvCategory = new TextView(this);
        tvCategory.setTextColor(Settings.getDarkGreyColor());

        tvCategory.setTypeface(null, Typeface.BOLD);
        tvCategory.setPadding(padding10, padding5, padding10, 0);

        tvCategory.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvCategory.setText(currCategory);

        final String title = currCategory;
        final String rowId = categoryId;

        tvCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmCategoryChoice(title, rowId);
            }
        });

        btnContainer.addView(tvCategory);
        AnimationHelper.fadeIn(tvCategory, 300);
    }

    @Override
    public void bindCategoryClick(View v, final String currCategory) {

        // The listener does nothing, so category views from the base class take taps without
        // acting on them.
        v.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
    }

    /**
     * Packs the id, type and title into RESULT_OK and finishes, so each confirm path ends this
     * activity.
     */
    void returnResult(String goalsRowId, String type, String title) {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putString("goalRowId", goalsRowId);
        b.putString("type", type);
        b.putString("title", title);
        i.putExtras(b);

        setResult(RESULT_OK, i);
        this.finish();
    }

    @Override
    public void confirmCategory(final String name, final String rowId) {

        // Unlike the parent's version, confirming saves nothing to the tasks; it only returns the
        // goal's id with an empty title.
        final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getRobotoBold(this));

        String dialogTitle = getString(R.string.SelectedGoal);

        dialog.createDialog(dialogTitle, name, new ResultListener() {
            @Override
            public void onResult(Object feedback) {

                returnResult(rowId, "goal", "");
                dialog.dismiss();

            }
        }, new ResultListener() {
            @Override
            public void onResult(Object feedback) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        topButtonsEnabled = false;

        super.onCreate(savedInstanceState);

        Intent extras = getIntent();
        if (extras.hasExtra("INCLUDE_CATEGORIES")) {
            includeCategories = true;
            // The extra is removed from the intent once the flag has been read.
            getIntent().removeExtra("INCLUDE_CATEGORIES");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // setupRefreshListener is empty in this class, so resuming adds nothing beyond the
        // parent's onResume.
        setupRefreshListener();
    }
}
