/*
 * Controls the "start my day" bar. bindTouch finds the views, attaches the tap handlers and sets
 * visibility from the day's flags in AppPrefs. A tap on the bar does one of two things. When
 * monetization applies, it shows a message or upgrade prompt and records that; otherwise it
 * records the start, plays a zoom animation and launches Step1_myFocus when the animation ends.
 * refreshLayout puts the bar back in its bottom position and shows its text and close button
 * again. The static bindNextButton wires a separate next button.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Step1_myFocus;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimerLight.R;

public class StartMyDayBar {

    Activity activity;
    /**
     * dbHelper holds the AppPrefs daily flags and settings is the AppController. They are used as
     * those types despite their names.
     */
    AppPrefs dbHelper;
    AppController settings;

    View startMyDayView;
    TextView startMyDayText;
    ImageView closeButton;

    /**
     * Set true when the zoom ends and the next activity is started. refreshLayout sets it back to
     * false.
     */
    public boolean isStarting = false;

    public StartMyDayBar(Activity act, AppPrefs dbHelper, AppController settings) {
        this.activity = act;
        this.dbHelper = dbHelper;
        this.settings = settings;

    }

    /**
     * Forwards a tap on btnNext to listener with a null result, switching between the normal and
     * pressed drawables.
     */
    public static void bindNextButton(Activity activity, final ResultListener listener) {

        ((ImageView) activity.findViewById(R.id.btnNext)).setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object ret) {
                listener.onResult(null);
            }

        }, R.drawable.next_startmyday, R.drawable.next_startmyday_pressed));
    }

    private void bindViews() {
        startMyDayView = activity.findViewById(R.id.llStartMyDay);
        startMyDayText = (TextView) activity.findViewById(R.id.txtStartMyDay);
        closeButton = (ImageView) activity.findViewById(R.id.imgCloseStartMyDay);

    }

    private void startMyDay() {
        // When monetization applies, the bar only shows a message or upgrade prompt and marks that
        // as shown. updateVisibility then hides the bar for the day while light ads apply.
        boolean setEnabled = settings.shouldMonetize(PrefKey.START_MY_DAY);
        if (setEnabled) {
            settings.showMessageOrUpgrade(activity, R.string.StartMyDay);
            dbHelper.markStartMyDayFreemiumShown();
            return;
        }

        final Class<?> myActivity = Step1_myFocus.class;
        // The intent below is built from nextActivityClass, so it must be set on the controller
        // first.
        settings.nextActivityClass = myActivity;

        dbHelper.markDateLastMyDayStarted();

        final Intent intentToStart = new Intent(activity, settings.nextActivityClass);
        // launchExtras is a bundle held on the controller. "dfNumbering" is set to "1" and the
        // whole bundle is copied into the intent.
        settings.launchExtras.putString("dfNumbering", "1");
        intentToStart.putExtras(settings.launchExtras);
        Animation.AnimationListener lst = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isStarting = true;
                activity.startActivity(intentToStart);
            }
        };

        ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, 0.0f, -0.6f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        anim.setFillAfter(false);
        // These stay hidden until refreshLayout shows them again.
        closeButton.setVisibility(View.INVISIBLE);
        startMyDayText.setVisibility(View.INVISIBLE);

        int dur = 500;
        // startActivity runs only in onAnimationEnd, so the next screen opens after the 500 ms
        // zoom.
        AnimationHelper.zoomView(activity, dur, startMyDayView, lst);

    }

    public void refreshLayout() {
        // Views are bound lazily. The second check returns when the layout has no bar.
        if (startMyDayView == null) {
            bindViews();
        }
        if (startMyDayView == null)
            return;

        // Places the bar at full width and wrapped height, aligned to the parent's bottom with 10
        // dp left, right and bottom margins.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) startMyDayView.getLayoutParams();
        lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;

        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        lp.leftMargin = ViewHelpers.dpToPixels(activity, 10);
        lp.bottomMargin = ViewHelpers.dpToPixels(activity, 10);
        lp.rightMargin = ViewHelpers.dpToPixels(activity, 10);

        startMyDayView.setLayoutParams(lp);
        closeButton.setVisibility(View.VISIBLE);
        startMyDayText.setVisibility(View.VISIBLE);
        isStarting = false;
    }

    private void updateVisibility() {
        CommonUtils.logDebug("cfg.isShowStartMyDay_Today() " + dbHelper.isStartMyDayForToday());
        CommonUtils.logDebug("cfg.wasStartMyDayClosedToday() " + dbHelper.wasStartMyDayClosedToday());
        CommonUtils.logDebug("cfg.WasMyDayEnded() " + dbHelper.isMyDayEndedToday());

        // The bar is INVISIBLE, so it keeps its space, when it is not scheduled for today, was
        // closed today, or the day has ended. For example, closing it with the close button sets
        // the closed flag and keeps it hidden for the rest of the day.
        if (!dbHelper.isStartMyDayForToday() || dbHelper.wasStartMyDayClosedToday()
                || dbHelper.isMyDayEndedToday()) {

            startMyDayView.setVisibility(View.INVISIBLE);
        } else {

            startMyDayView.setVisibility(View.VISIBLE);
        }

        // A later check that can hide the bar even when the daily flags would show it.
        if (dbHelper.shouldShowLightAds(0)) {
            if (dbHelper.isStartMyDayFreemiumShownToday()) {
                startMyDayView.setVisibility(View.INVISIBLE);
            }
        }

    }

    public void bindTouch() {

        // Views are re-bound on every call. closeButton is used without a check, so it must exist
        // whenever the bar does.
        bindViews();
        if (startMyDayView == null)
            return;

        startMyDayView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object ret) {
                startMyDay();
            }

        }, R.color.theme_profi_red, R.color.theme_profi_red));

        closeButton.setOnTouchListener(new ImageTouchListener(new ResultListener() {

            @Override
            public void onResult(Object ret) {
                // Hides the bar now and records the close, so updateVisibility keeps it hidden
                // today.
                startMyDayView.setVisibility(View.INVISIBLE);

                // also save to cfg
                dbHelper.markStartMyDayClosed();

            }
        }, R.drawable.close_startmydaybar, R.drawable.close_startmydaybar_pressed));

        updateVisibility();

    }
}
