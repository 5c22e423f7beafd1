/*
 * Runs a side panel that lists categories, lets the user add a category through a text dialog, and
 * opens the Categories screen. The constructor sizes the panel by device class, creates and resets
 * the CategoryListBuilder, hooks the container's cross gesture to close the panel and report a
 * null result, then applies the theme background and button styling. show, hide and
 * hideWithAnimation share the isOpen flag, and show does nothing while it is set. Adding a
 * category runs from the dialog to saveCategory, which adds the category locally and then pushes a
 * CATEGORIES cloud change, and then to refreshLists, which rebuilds the list.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Categories;
import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Models.CategoryListBuilder;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.UI.dialogs.TextInputDialog;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callbacks.OnCrossListener;
import com.selnevik.egoTimerLight.R;

public class CategoryPanel {

    ToDoList activity;
    RelativeLayout container;

    LinearLayout listLayout;
    CategoryListBuilder listBuilder;
    ResultListener callback;

    OnTouchListener listTouchListener;

    /**
     * Starts at 500 ms and is replaced in the constructor by computeSlideDuration. Only
     * hideWithAnimation reads it; show picks its own duration.
     */
    int slideDuration = 500;
    int screenWidth;

    AppController controller;
    AppPrefs prefs;
    /**
     * Set to 300 dp in pixels and passed as the last argument of slideInHorizontal in show.
     */
    int hideDelay;

    Vibrator vibrator;

    public CategoryPanel(ToDoList activity, EgoTimerDatabase db, AppController controller, final AppPrefs prefs,
            SliderHolder container, LinearLayout categoryListView, float density, OnTouchListener listTouchListener,
            ResultListener callback, long cloudUserId) {
        this.activity = activity;
        this.container = container;
        this.listLayout = categoryListView;
        this.controller = controller;
        this.prefs = prefs;
        this.hideDelay = ViewHelpers.dpToPixels(activity, 300);

        this.listTouchListener = listTouchListener;
        this.screenWidth = ViewHelpers.getDisplayWidth(activity);
        this.callback = callback;
        this.listBuilder = new CategoryListBuilder(activity, db, controller, prefs, cloudUserId, density);
        // The builder is only reset here. Rows are put into listLayout later, by refreshLists.
        this.listBuilder.reset();

        // touchListener is an instance field initializer, and Java runs those before the
        // constructor body, so it is already non-null here.
        container.setOnCrossListener(touchListener);
        // applyBackground also calls setupButtons, so the button views must already be in the
        // activity's layout when the panel is constructed.
        applyBackground();

        // Width rules: phones get 300, small phones 280, tablets 500, and large tablets 400, each
        // scaled by density. For example, a large tablet passes both checks and ends at
        // scaleToPixels(density, 400).
        int panelWidth = ViewHelpers.scaleToPixels(density, 300);
        if (prefs.isTablet()) {

            if (!prefs.isLargeTablet()) {
                panelWidth = ViewHelpers.scaleToPixels(density, 500);
            } else {
                panelWidth = ViewHelpers.scaleToPixels(density, 400);

            }

            // set the CategoryPanel size
        } else {

            if (prefs.isSmallPhone()) {
                panelWidth = ViewHelpers.scaleToPixels(density, 280);

            }
        }

        // setWidth casts the container's layout params to RelativeLayout.LayoutParams, so the
        // container's parent must be a RelativeLayout.
        setWidth(panelWidth);
        slideDuration = computeSlideDuration();

        Log.e("", "screen_width " + screenWidth);
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Empty names are ignored. The cloud change is pushed only after the category has been added
     * locally.
     */
    private void saveCategory(String catName) {
        if (CommonUtils.isNotEmpty(catName)) {

            activity.addCategory(catName);

            controller.pushCloudChange(SyncTable.CATEGORIES);

        }
    }

    /**
     * Swipes are ignored. A cross gesture slides the panel out and sends a null result to the
     * callback, if there is one.
     */
    OnCrossListener touchListener = new OnCrossListener() {

        @Override
        public void onSwipe(View v) {

        }

        @Override
        public void onCross(int posX, int posY, int width, boolean sharp, View view) {

            hideWithAnimation();
            if (callback != null) {
                callback.onResult(null);
            }
        }
    };

    /**
     * Assigns the field as well as returning the value: 500 on phones, 650 on tablets and 550 on
     * large tablets.
     */
    private int computeSlideDuration() {
        slideDuration = (prefs.isTablet() ? (prefs.isLargeTablet() ? 550 : 650) : 500);

        return slideDuration;
    }

    private void showNewCategoryDialog() {
        final TextInputDialog dialog = new TextInputDialog(activity, screenWidth);
        String defVal = null;

        // The listener dismisses the dialog only when the input is non-empty. Empty input leaves
        // the dialog open and saves nothing.
        dialog.showInputDialog(activity.getString(R.string.EnterNewCategory), defVal, new ResultListener() {

            @Override
            public void onResult(Object inputTextObj) {

                String inputText = (String) inputTextObj;
                if (CommonUtils.isNotEmpty(inputText)) {

                    saveCategory(inputText);

                    dialog.dismissDialog();

                    refreshLists();
                }

            }
        }, null);

        dialog.show();
    }

    public void refreshLists() {
        // Called after a category is added. It clears the builder's cache and then repopulates
        // listLayout with fixed arguments: 25, InactiveTasks, true, true.
        listBuilder.clearCache();

        listBuilder.populate(listLayout, listTouchListener, 25, CategoryListBuilder.InactiveMode.InactiveTasks,
                true, true);
    }

    public void setWidth(int width) {
        // Reads, changes and re-sets the params so the new width takes effect.
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) container.getLayoutParams();
        p.width = width;
        container.setLayoutParams(p);

    }

    /**
     * Closes at once with no animation, unlike hideWithAnimation.
     */
    public void hide() {
        if (container != null)
            container.setVisibility(View.GONE);
        isOpen = false;
    }

    /**
     * Set true in show. Cleared in hide, and in hideWithAnimation only when the animation ends, so
     * isVisible still returns true while the panel slides out.
     */
    boolean isOpen = false;

    public boolean isVisible() {

        return isOpen;
    }

    /**
     * Both buttons share one normal background and one pressed background. Text is white in the
     * dark theme and mid grey otherwise. The views are looked up from the activity and must exist.
     */
    public void setupButtons() {
        View btnAddNewList = activity.findViewById(R.id.btnAddNewList);
        View btnSelectFromGoals = activity.findViewById(R.id.btnSelectFromGoals);

        TextView txtAddNewList = (TextView) activity.findViewById(R.id.txtAddNewList);
        TextView txtSelectFromGoals = (TextView) activity.findViewById(R.id.txtSelectFromGoals);

        txtAddNewList.setText(activity.getString(R.string.AddNewCategory));
        txtAddNewList.setTypeface(ViewHelpers.getRobotoMedium(activity));

        txtSelectFromGoals.setText(activity.getString(R.string.EditLists));
        txtSelectFromGoals.setTypeface(ViewHelpers.getRobotoMedium(activity));

        if (Settings.isDarkTheme()) {
            txtAddNewList.setTextColor(Color.WHITE);
            txtSelectFromGoals.setTextColor(Color.WHITE);
        } else {
            txtAddNewList.setTextColor(Settings.getMidGreyColor());
            txtSelectFromGoals.setTextColor(Settings.getMidGreyColor());
        }

        int back = Settings.getTaskHeaderBackground2();
        int backPressed = Settings.getOkCancelPressedBackground();
        btnSelectFromGoals.setBackgroundResource(back);
        btnAddNewList.setBackgroundResource(back);

        // A tap on the add button opens the new-category dialog. A tap on the other button opens
        // the Categories screen.
        btnAddNewList.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object inputTextObj) {
                showNewCategoryDialog();
            }
        }, null, back, backPressed, TouchFeedbackListener.defaultSlop));
        btnSelectFromGoals.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object inputTextObj) {
                openCategories();

            }
        }, null, back, backPressed, TouchFeedbackListener.defaultSlop));
    }

    public void show() {

        // Returning early here keeps a second call from vibrating again and replaying the
        // slide-in.
        if (isOpen) {
            return;
        }

        // Gives a 20 ms vibration unless the device is in silent mode.
        if (!DeviceUtils.isSilentMode(activity)) {
            vibrator.vibrate(20);
        }
        isOpen = true;

        // Tablets slide in over 800 ms and phones over 500 ms. This does not depend on
        // slideDuration.
        int dur = (prefs.isTablet() ? 800 : 500);
        container.setVisibility(View.VISIBLE);
        AnimationHelper.slideInHorizontal(container, dur, null, hideDelay);
    }

    public void hideWithAnimation() {
        // isOpen is cleared only when the slide-out ends, and the container is set to GONE at the
        // same point.
        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                container.setVisibility(View.GONE);
                isOpen = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        // The container is made visible before sliding out, so the animation runs on a shown view
        // even after hide has set it to GONE.
        container.setVisibility(View.VISIBLE);
        AnimationHelper.slideOutHorizontal(container, slideDuration, listener, screenWidth);
    }

    public void openCategories() {

        Intent intent = new Intent(activity, Categories.class);
        activity.startActivity(intent);
    }

    public void applyBackground() {

        // Re-runs setupButtons as well, so calling this again re-styles the buttons for the
        // current theme.
        container.setBackgroundResource(Settings.getSliderDrawable());
        setupButtons();
    }
}
