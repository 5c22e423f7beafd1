/*
 * Shows the My Life menu: five styled section buttons that each start another screen, plus a title
 * and a done button that closes this one. onCreate applies the saved orientation, side margins and
 * device-dependent text size, opens the database and starts data sync once initial data setup is
 * done. Button listeners are bound in onResume, and openSection turns the tapped section into an
 * intent whose parent extra tells the target screen which list to show.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

public class myLife extends Activity {

    AppController appController;

    EgoTimerDatabase dbHelper;

    AppPrefs displayHelper;

    TextView goalsButton;
    TextView mindButton;
    TextView peopleButton;
    TextView moneyButton;
    TextView bodyButton;

    Typeface typeface;

    enum Section {
        Goals, Fun, Mind, People, Money, Body;
    }

    /**
     * Starts from a templateBullets intent with origin "myLife"; Body, Mind, People and Money only
     * add their parent key, while Goals and Fun replace the intent with their own screen.
     */
    private void openSection(Section s) {
        String parent = "";

        Intent myIntent = new Intent(this, templateBullets.class);
        myIntent.putExtra("origin", "myLife");

        if (s == Section.Body) {
            parent = "myBody";
            myIntent.putExtra("parent", parent);

        } else if (s == Section.Goals) {
            // The replacement intent has no extras, so origin is added again; Goals gets no parent
            // extra.
            myIntent = new Intent(this, MyGoalFinder.class);
            myIntent.putExtra("origin", "myLife");

        } else if (s == Section.Mind) {
            parent = "myMind";
            myIntent.putExtra("parent", parent);
        } else if (s == Section.People) {
            parent = "myBeloved";
            myIntent.putExtra("parent", parent);
        } else if (s == Section.Money) {
            parent = "myMoney";
            myIntent.putExtra("parent", parent);
        } else if (s == Section.Fun) {
            myIntent = new Intent(this, MySpareTime.class);
            parent = "mySpareTime";
            myIntent.putExtra("parent", parent);
        }

        startActivity(myIntent);
    }

    private void setupButtons() {
        typeface = ViewHelpers.getRobotoMedium(this);

        int _18 = 18;
        int _16 = 16;
        int _24 = 24;

        // Default is 18sp; tablet is checked first, so a device reporting both gets 24, and one
        // reporting neither keeps 18.
        int tsize = _18;
        if (DeviceUtils.isTablet(this)) {
            tsize = _24;
        } else if (DeviceUtils.isPhone(this)) {
            tsize = _16;
        }

        goalsButton = (TextView) findViewById(R.id.btnGoals);
        mindButton = (TextView) findViewById(R.id.btnMind);
        peopleButton = (TextView) findViewById(R.id.btnPeople);
        moneyButton = (TextView) findViewById(R.id.btnMoney);
        bodyButton = (TextView) findViewById(R.id.btnBody);

        // Sizes are in sp so they follow the user's font scale setting.
        goalsButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsize);
        mindButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsize);
        peopleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsize);
        moneyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsize);
        bodyButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, tsize);

        goalsButton.setTypeface(typeface);
        mindButton.setTypeface(typeface);
        peopleButton.setTypeface(typeface);
        moneyButton.setTypeface(typeface);
        bodyButton.setTypeface(typeface);

    }


    public void closeScreen() {
        finish();

    }

    public void bindSectionButton(final Section section, TextView btn) {

        // TouchFeedbackListener gets the two alpha colors for its feedback and calls back into
        // openSection with the bound section.
        btn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object result) {
                openSection(section);

            }
        }, R.color.alpha1a, R.color.alpha41));

    }

    public void setupTitle() {
        ResultListener backListener = new ResultListener() {

            @Override
            public void onResult(Object result) {
                closeScreen();
            }
        };
        // The title view must exist under one of these two ids; TextViewEditTask is tried first.
        TextView frmEdit = (TextView) findViewById(R.id.TextViewEditTask);
        if (frmEdit == null) {
            frmEdit = (TextView) findViewById(R.id.txtMyBullet);

        }
        frmEdit.setText(getString(R.string.myLife));

        // Done acts as back: it finishes the activity.
        ToolbarButtons.bindDoneButton(this, backListener);
    }

    /**
     * Re-binding on each resume replaces the earlier listeners, since setOnTouchListener holds
     * only one, so handlers never stack.
     */
    public void refreshButtons() {


        bindSectionButton(Section.Goals, goalsButton);
        bindSectionButton(Section.Mind, mindButton);
        bindSectionButton(Section.People, peopleButton);
        bindSectionButton(Section.Money, moneyButton);
        bindSectionButton(Section.Body, bodyButton);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appController = new AppController(this);
        displayHelper = new AppPrefs(this);

        setRequestedOrientation(displayHelper.getOrientationCode());

        setContentView(R.layout.mylife);

        View header = findViewById(R.id.header);
        View scrollView = findViewById(R.id.scrollView1);
        // Header and scroll view get matching side margins from the saved display preferences.
        ViewHelpers.setHorizontalMargins(header,scrollView, displayHelper, this);

        dbHelper = new EgoTimerDatabase(this);
        dbHelper.open();

        // Sync is started only after the app reports its initial data setup as done.
        if (appController.isDataInitDone()) appController.startDataSyncIfNotRunning();

        setupButtons();

        DeviceUtils devHelper = new DeviceUtils(this);
        devHelper.isPortraitRotation();

        setupTitle();

    }

    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        super.onPause();
        // Fade transition when leaving; onResume applies the same fade when returning.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    /**
     * Called when return to activity
     */
    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        refreshButtons();
    }

}
