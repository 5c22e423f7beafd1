/*
 * Shows a title-less Android dialog of category rows and reports the user's choice through a
 * CategorySelectListener. showCategoryDialog builds plain rows from the names returned by
 * getCategoryNames. showCategoryDialogWithGoals has CategoryListBuilder build the rows and can
 * also show a select-from-goals button. Both methods share the touch-tracking fields (touchDownX,
 * touchDownY, defaultBackground) and the dialog field. Every row and button listener reads dialog
 * when it is touched, so it dismisses whichever dialog is current before calling back. The add
 * button closes the list and opens a text input dialog, and only a non-empty entry there reaches
 * onCategoryAdded.
 */
package com.selnevik.egoTimer.UI.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.CategoryListBuilder;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryDialog {

    /**
     * Passed to TextInputDialog. Inside showCategoryDialogWithGoals a parameter of the same name
     * hides it, so populate gets that parameter's InactiveMode and not this int.
     */
    int mode;
    Activity activity;
    EgoTimerDatabase dbHelper;
    /**
     * Assigned only inside the two show methods. setSelectFromGoalsVisible dereferences it, so one
     * of them must have run first.
     */
    View selectFromGoalsButton;
    LayoutInflater inflater;
    /**
     * Where the last ACTION_DOWN on a row landed, shared by all row listeners. Later moves and
     * releases are measured against it to tell a tap from a scroll.
     */
    float touchDownX;
    float touchDownY;
    CategorySelectListener callback;
    float scale;
    /**
     * The most recently created dialog. Each show call replaces it, and listeners read it at touch
     * time rather than capturing it.
     */
    Dialog dialog;
    CategoryListBuilder categoryList;
    /**
     * Row background saved on ACTION_DOWN. It is put back when the gesture becomes a scroll or
     * ends in another action, since the row is painted orange while pressed.
     */
    private Drawable defaultBackground;

    public CategoryDialog(Activity activity, EgoTimerDatabase dbHelper, AppController controller,
                          AppPrefs prefs, CategorySelectListener callback, int mode, LayoutInflater inflater,
                          float scale, long scrollToCat) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.callback = callback;
        this.mode = mode;
        this.inflater = inflater;
        this.scale = scale;

        // Built once here and reused by every showCategoryDialogWithGoals call, which clears its
        // cache before each populate.
        categoryList = new CategoryListBuilder(activity, dbHelper, controller, prefs, scrollToCat, scale);
    }

    /**
     * Returns a 1px-high full-width strip whose top margin, topMarginDp dp, adds space below the
     * list; for example topMarginDp 20 gives 20dp above it and 5dp on the other sides.
     */
    private View createSpacer(int topMarginDp) {
        int m = CommonUtils.dpToPx(activity, 5);
        int h = CommonUtils.dpToPx(activity, topMarginDp);
        LinearLayout ll = new LinearLayout(activity);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                1
        );
        lParams.setMargins(
                m,
                h,
                m,
                m
        );
        ll.setLayoutParams(lParams);
        return ll;
    }

    /**
     * Resets a freshly inflated row to the plain category look. Only the generic bullet wrapper
     * shows, in the no-tasks bullet colour, while the sticker, goal icon, special bullet wrapper
     * and parent label are hidden.
     */
    private void styleRow(View row, View vgRow, TextView txtParent) {
        View vBullet = row.findViewById(R.id.vBullet);
        View vBulletWrapper = row.findViewById(R.id.vBulletWrapper);
        View vBulletWrapperSpecial = row.findViewById(R.id.vBulletWrapperSpecial);
        ImageView imgGoal = (ImageView) row.findViewById(R.id.imgGoal);
        View imgSticker = row.findViewById(R.id.imgSticker);

        imgSticker.setVisibility(View.GONE);
        vgRow.setBackgroundResource(Settings.getCategoryRowColor());

        vBullet.setBackgroundResource(R.color.dialog_lists_bullet_notasks);
        vBulletWrapper.setVisibility(View.VISIBLE);
        vBulletWrapperSpecial.setVisibility(View.GONE);
        imgGoal.setVisibility(View.GONE);
        txtParent.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the container from scratch: it removes the old rows, adds one row per name from
     * getCategoryNames, then adds a spacer with a 20dp top margin below them.
     */
    private void populateRows(ViewGroup container, View.OnTouchListener touchListener, boolean addAll) {
        container.removeAllViews();

        // Replaces the inflater given to the constructor with the activity's system inflater.
        // addCategoryRows inflates through this field.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        List<String> cats = getCategoryNames(addAll);

        addCategoryRows(cats, container, touchListener);

        container.addView(createSpacer(20));
    }

    /**
     * Each row's llRow view is tagged with its category string and shares one touch listener. The
     * listener in showCategoryDialog casts that tag back to String, so tags here must stay
     * strings.
     */
    private void addCategoryRows(List<String> cats, ViewGroup container, View.OnTouchListener touchListener) {
        int count = cats.size();

        for (int i = 0; i < count; i++) {
            String category = cats.get(i);

            View row = inflater.inflate(R.layout.dialog_dump_category_row, null);

            TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            TextView txtParent = (TextView) row.findViewById(R.id.txtParent);
            TextView txtNumber = (TextView) row.findViewById(R.id.txtNumber);
            // The count label is looked up with a null check and hidden, so only the title shows.
            if (txtNumber != null) {
                txtNumber.setVisibility(View.GONE);
            }

            txtTitle.setText(category);
            txtTitle.setTextColor(Settings.getHintColor(false));

            View vgRow = row.findViewById(R.id.llRow);

            styleRow(row, vgRow, txtParent);

            vgRow.setTag(category);
            vgRow.setOnTouchListener(touchListener);

            container.addView(row);
        }

    }

    /**
     * Builds the display names. When includeAll is set the localized All label comes first, then
     * one entry per cursor row. For example, rows "Work", "", "Home" with includeAll true give
     * [All, Work, unsorted label, Home]. Every empty title adds the unsorted label again, so two
     * empty rows give it twice.
     */
    public List<String> getCategoryNames(boolean includeAll) {
        List<String> res;
        res = new ArrayList<String>();

        if (includeAll) {
            res.add(activity.getString(R.string.All));
        }

        Cursor c = dbHelper.getNoteCategories();
        // Reads from wherever the returned cursor is positioned until it passes the last row. The
        // cursor is closed afterwards.
        while (!c.isAfterLast()) {

            String title = c.getString(0);

            if (CommonUtils.isNotEmpty(title)) {
                // A title equal to this fixed literal is skipped and adds no entry at all.
                if (!title.equals("2010-01-01 00:00:00")) {
                    res.add(title);
                }
            }

            if (!CommonUtils.isNotEmpty(title)) {
                res.add(activity.getString(R.string.unsorted));
            }

            c.moveToNext();
        }
        c.close();

        return res;
    }

    /**
     * Only non-empty input reaches onCategoryAdded and closes the input dialog. Empty input leaves
     * the input dialog open with nothing reported.
     */
    public void showNewCategoryDialog(LayoutInflater inflater) {
        final TextInputDialog textDialog = new TextInputDialog(activity, mode);
        textDialog.showInputDialog(activity.getString(R.string.EnterNewCategory),
                null,
                new ResultListener() {
                    @Override
                    public void onResult(Object res) {
                        String text = (String) res;
                        if (CommonUtils.isNotEmpty(text)) {

                            callback.onCategoryAdded(text);
                            textDialog.dismissDialog();

                        }
                    }
                },
                null
        );

        textDialog.show();

    }

    /**
     * When showAddNewRow is false the add button is hidden. includeAllRow puts the All label at
     * the top. The select-from-goals button is always hidden here.
     */
    public void showCategoryDialog(boolean showAddNewRow, boolean includeAllRow) {
        /*
		 * layout dialog_dump_category
		 */
        View view = inflater.inflate(R.layout.dialog_dump_category, null);
        view.setBackgroundResource(Settings.getSettingsBackground());

        TextView txtHeader = (TextView) view.findViewById(R.id.textView1);
        txtHeader.setBackgroundResource(0);
        txtHeader.setTypeface(ViewHelpers.getRobotoMedium(activity));
        txtHeader.setTextColor(Settings.getMidGreyColor());

        View btnAdd = view.findViewById(R.id.btnAddNewList);

        TextView txtAddNewList = (TextView) view.findViewById(R.id.txtAddNewList);
        txtAddNewList.setTypeface(ViewHelpers.getRobotoMedium(activity));
        txtAddNewList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        int res = Settings.getTaskHeaderBackground();
        int pressedBackground = Settings.getOkCancelPressedBackground();

        if (!Settings.isDarkTheme()) {
            txtAddNewList.setTextColor(Settings.getMidGreyColor());
            txtAddNewList.setBackgroundResource(0);
        }

        btnAdd.setBackgroundResource(res);

        selectFromGoalsButton = view.findViewById(R.id.btnSelectFromGoals);
        selectFromGoalsButton.setVisibility(View.GONE);

        View vgScroll = view.findViewById(R.id.scrollView1);
        CategoryListBuilder.setHalfHeight(activity, vgScroll, scale);

        // On ACTION_DOWN, and on moves still within defaultSlop, the listener falls through,
        // paints the row orange and consumes the event. A larger move restores the background and
        // returns false, which hands the gesture back. A release within slop on both axes
        // dismisses the dialog and reports a ListEntry titled with the row's tag. For example,
        // with a slop of 8, a release 3px right and 12px down is not a tap. Any other action
        // restores the background.
        View.OnTouchListener row = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();

                    defaultBackground = v.getBackground();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int x = (int) Math.abs(touchDownX - event.getX());
                    int y = (int) Math.abs(touchDownY - event.getY());
                    int diff = TouchFeedbackListener.defaultSlop;

                    // A move of more than defaultSlop pixels on either axis counts as a
                    // scroll; returning false lets the scroll view take over.
                    if (x > diff || y > diff) {

                        v.setBackgroundDrawable(defaultBackground);
                        return false;

                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    int x = (int) Math.abs(touchDownX - event.getX());
                    int y = (int) Math.abs(touchDownY - event.getY());
                    int diff = TouchFeedbackListener.defaultSlop;

                    // Uses strict less-than: a release exactly defaultSlop away on either axis
                    // picks nothing, yet it still returns true.
                    if (x < diff && y < diff) {

                        String cat = (String) v.getTag();

                        ListEntry lEntry = new ListEntry();

                        lEntry.title = cat;

                        if (dialog != null)
                            dialog.dismiss();

                        callback.onCategoryPicked(lEntry);
                    }

                    return true;
                } else {
                    v.setBackgroundDrawable(defaultBackground);
                    return false;
                }

                // Reached only on ACTION_DOWN and on moves within slop, so the row shows pressed
                // feedback for as long as the finger stays close.
                int color = R.color.Orange;

                v.setBackgroundResource(color);

                return true;
            }
        };

        ViewGroup vg = (ViewGroup) view.findViewById(R.id.llContainer);
        populateRows(vg, row, includeAllRow);

        // Closes the list, then opens the new-category input. The button's own task-header
        // background res and pressedBackground are passed to TouchFeedbackListener.
        btnAdd.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object res) {

                if (dialog != null)
                    dialog.dismiss();

                showNewCategoryDialog(inflater);
            }
        }, null, res, pressedBackground, TouchFeedbackListener.defaultSlop));

        if (!showAddNewRow) {
            btnAdd.setVisibility(View.GONE);
        }

        // A new Dialog is made on every call. FEATURE_NO_TITLE has to be requested before
        // setContentView, which Android enforces.
        dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Rows come from categoryList.populate using the given InactiveMode and addNoGoalsCat. The
     * select-from-goals and add buttons show or hide according to their flags. With showToast set,
     * a tapped row's title is toasted before the dialog closes.
     */
    public void showCategoryDialogWithGoals(boolean showSelectFromGoalsRow, final boolean showToast, boolean showAddNewRow, boolean addNoGoalsCat, CategoryListBuilder.InactiveMode mode) {

        View view = inflater.inflate(R.layout.dialog_dump_category, null);
        view.setBackgroundResource(Settings.getSettingsBackground());

        TextView txtHeader = (TextView) view.findViewById(R.id.textView1);
        txtHeader.setBackgroundResource(0);
        txtHeader.setTypeface(ViewHelpers.getRobotoMedium(activity));
        txtHeader.setTextColor(Settings.getMidGreyColor());

        View btnAddNewList = view.findViewById(R.id.btnAddNewList);

        TextView txtAddNewList = (TextView) view.findViewById(R.id.txtAddNewList);
        txtAddNewList.setTypeface(ViewHelpers.getRobotoMedium(activity));
        txtAddNewList.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        int res = Settings.getTaskHeaderBackground();
        int pressedBackground = Settings.getOkCancelPressedBackground();

        if (!Settings.isDarkTheme()) {
            txtAddNewList.setTextColor(Settings.getMidGreyColor());
            txtAddNewList.setBackgroundResource(0);
        }

        btnAddNewList.setBackgroundResource(res);

        TextView txtSelectFromGoals = (TextView) view.findViewById(R.id.txtSelectFromGoals);
        txtSelectFromGoals.setTypeface(ViewHelpers.getRobotoMedium(activity));
        txtSelectFromGoals.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        selectFromGoalsButton = view.findViewById(R.id.btnSelectFromGoals);

        if (!Settings.isDarkTheme())
            txtSelectFromGoals.setTextColor(Settings.getMidGreyColor());

        selectFromGoalsButton.setBackgroundResource(res);

        if (!showSelectFromGoalsRow) {
            selectFromGoalsButton.setVisibility(View.GONE);
        } else
            selectFromGoalsButton.setVisibility(View.VISIBLE);

        if (!showAddNewRow) {
            btnAddNewList.setVisibility(View.GONE);
        }

        View vgScroll = view.findViewById(R.id.scrollView1);
        CategoryListBuilder.setHalfHeight(activity, vgScroll, scale);

        ViewGroup vg = (ViewGroup) view.findViewById(R.id.llContainer);

        // Uses the same tap-versus-scroll rules as the plain list. Here the row tag is a ListEntry
        // that is passed on unchanged.
        View.OnTouchListener row = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    defaultBackground = v.getBackground();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int x = (int) Math.abs(touchDownX - event.getX());
                    int y = (int) Math.abs(touchDownY - event.getY());
                    int diff = TouchFeedbackListener.defaultSlop;

                    if (x > diff || y > diff) {
                        v.setBackgroundDrawable(defaultBackground);
                        return false;

                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    int x = (int) Math.abs(touchDownX - event.getX());
                    int y = (int) Math.abs(touchDownY - event.getY());
                    int diff = TouchFeedbackListener.defaultSlop;

                    if (x < diff && y < diff) {

                        // This cast requires that populate tags each row view with
                        // a ListEntry.
                        ListEntry lEntry = (ListEntry) v.getTag();

                        if (showToast)
                            Toast.makeText(activity, lEntry.title, Toast.LENGTH_SHORT).show();

                        if (dialog != null)
                            dialog.dismiss();

                        callback.onCategoryPicked(lEntry);
                    }
                    return true;
                } else {
                    v.setBackgroundDrawable(defaultBackground);
                    return false;
                }

                int color = R.color.Orange;

                v.setBackgroundResource(color);
                return true;
            }
        };

        categoryList.clearCache();
        categoryList.populate(vg, row, 20, mode, false, addNoGoalsCat);

        btnAddNewList.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object res) {
                if (dialog != null)
                    dialog.dismiss();
                showNewCategoryDialog(inflater);
            }
        }, null, res, pressedBackground, TouchFeedbackListener.defaultSlop));

        // Dismisses the list, then hands control to onSelectFromGoals.
        selectFromGoalsButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object res) {
                if (dialog != null)
                    dialog.dismiss();

                callback.onSelectFromGoals();
            }
        }, null, res, pressedBackground, TouchFeedbackListener.defaultSlop));

        dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Needs selectFromGoalsButton to have been assigned by an earlier show call. It affects only
     * the button in the most recently built dialog.
     */
    public void setSelectFromGoalsVisible(boolean visible) {
        selectFromGoalsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
