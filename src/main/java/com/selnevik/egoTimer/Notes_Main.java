/*
 * Variant of the notes list whose main button opens Review1 and whose options menu opens settings
 * or feedback. It builds on Notes.refreshState: after the base refresh it shows the notes header,
 * switches to TimeManagerActivity1 and finishes when the mode is EXTENDED, and then reapplies
 * theme colours. Reapplying the colours also hides the close button that the base class set up.
 * setupNextButton is overridden with an empty body, so the base refresh leaves the next button
 * without listeners.
 */
package com.selnevik.egoTimer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimerLight.R;

public class Notes_Main extends Notes {

    private void updateOnFocusChange() {
    }

    /**
     * Runs after the base refresh, so setting the close button INVISIBLE here overrides the
     * visibility chosen by setupCloseButton.
     */
    private void applyThemeColors() {
        View mainLayout = findViewById(R.id.mainll1);
        TextView titleView = (TextView) findViewById(R.id.txtFocus);
        View divider = findViewById(R.id.divider);
        titleView.setTextColor(Settings.getHeaderTextColor());
        divider.setBackgroundResource(Settings.getThemeColor());
        mainLayout.setBackgroundResource(Settings.getMainBgColor());
        View closeButton = findViewById(R.id.btnClose);
        if (closeButton != null) {
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    public void openFeedback() {
        Intent editTask = new Intent(this, Feedback.class);
        this.startActivity(editTask);

    }

    public void openReview() {
        Intent editTask = new Intent(this, Review1.class);
        this.startActivity(editTask);

    }

    /**
     * The main button shows the theme's pressed icon on ACTION_DOWN and its normal icon on any
     * other action; returning false lets the click that opens Review1 still fire.
     */
    @Override
    public void setupMainButton() {
        final ImageView btn = (ImageView) findViewById(R.id.btnMain);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReview();
            }
        });
        btn.setImageResource(Settings.getButtonIconRes(prefs.getTheme()));

        final int pressedRes = Settings.getButtonPressedIconRes(prefs.getTheme());
        final int normalRes = Settings.getButtonIconRes(prefs.getTheme());

        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int resId;
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    resId = pressedRes;
                else
                    resId = normalRes;

                btn.setImageResource(resId);
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu1, menu);

        return true;
    }

    /**
     * Every item is reported as handled, including ids other than Settings and Feedback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.Settings) {
            openSettings();

        } else if (item.getItemId() == R.id.Feedback) {
            openFeedback();

        }

        return true;

    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateOnFocusChange();
    }

    @Override
    public void handleDateTouch(String rowId) {
        dbHelper.markNoteDeleted(rowId);
        cloudSyncer.deleteFromCloud(rowId, CloudSync2.SyncTable.NOTES);

    }

    @Override
    public void refreshState() {
        super.refreshState();

        menuLayout = (LinearLayout) findViewById(R.id.llMainMenu);
        View header = findViewById(R.id.llNotesHeaderMain);
        header.setVisibility(View.VISIBLE);

        // Calling finish does not stop this method, so theme colours are still applied before the
        // activity closes.
        if (prefs.getMode().equals("EXTENDED")) {
            Intent myIntent = new Intent(this, TimeManagerActivity1.class);
            this.startActivity(myIntent);
            this.finish();
        }
        applyThemeColors();
    }

    /**
     * Empty, so the base refresh attaches no listeners to the next button on this screen.
     */
    @Override
    public void setupNextButton() {

    }

    @Override
    public void openSettings() {
        Intent myIntent = new Intent(this, Settings.class);
        this.startActivity(myIntent);
    }

}
