/*
 * Shows a rate-the-app prompt: the love choice records that rating was pressed, opens the market
 * listing and closes. The hate choice opens the Feedback screen and closes. Each creation records
 * in AppPrefs that the prompt was shown and bumps a shown counter.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimerLight.R;

public class Feelings extends Activity {

	View loveButton;
	View hateButton;

	// Helpers
	AppPrefs prefs;
    AppController navigator;

	public void bindViews() {
		loveButton = findViewById(R.id.llLove);
		hateButton = findViewById(R.id.llHate);
        hateButton.setVisibility(View.GONE);
	}

	public void setupTouchListeners() {

		// The flag is set by markFeelingsAboutAppShown in onResume, so it affects later openings.
		if (prefs.isFeelingsAboutAppShown()) {
			hateButton.setVisibility(View.GONE);
		}

		loveButton.setOnTouchListener(new TouchFeedbackListener(finishing -> {
            prefs.markRateAppPressed();
            navigator.openMarketListing();
            finish();
        }, null, true, 0, R.drawable.bg_shape_orange, TouchFeedbackListener.defaultSlop));

		hateButton.setOnTouchListener(new TouchFeedbackListener(finishing -> openFeedback(), null, true, 0, R.drawable.bg_shape_orange, TouchFeedbackListener.defaultSlop));

	}

	public void openFeedback() {
		Intent openFeedbackIntent = new Intent(this, Feedback.class);
		startActivity(openFeedbackIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
        navigator = new AppController(this);
        prefs = new AppPrefs(this);

		setContentView(R.layout.feelings_dialog);

        // Grey backdrop only when the global Settings flag asks for it.
        if (Settings.useGreyBackground()) {
            findViewById(R.id.mainll1).setBackgroundResource(R.color.Grey80Percent);
        }

		bindViews();

		setupTouchListeners();

        // Both are recorded on every creation, including recreation after a configuration change.
        prefs.markFeelingsShown();

        prefs.incrementFeelingsShown();

	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();

		prefs.markFeelingsAboutAppShown();

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

}
