/*
 * Focus screen built on Step1_myFocus from the myfocus_main layout. setupLayout applies the theme
 * backgrounds and sizes the description text, adds a fresh llAll container and loads the "newGoal"
 * content. It then calls openMore, which sets the toolbar title and wires three buttons. Each
 * button gets the white corner background and a TouchFeedbackListener with the yellow selector;
 * the buttons lead to returnToCaller, setupRefreshListener or openFocusEditor. Several overrides
 * do nothing or return fixed values, and buildCategoryList simply finishes the activity.
 */
package com.selnevik.egoTimer;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

public class myFocus_Main extends Step1_myFocus {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	/**
	 * Wires btnDone2 to return to the caller; like the other button setups, it passes the same
	 * drawable it just set as the background, plus the yellow selector.
	 */
	private void sortByTitle() {

		View catCol3 = findViewById(R.id.btnDone2);

		((TextView) catCol3).setTextColor(Settings.getDarkTextColor2());

		final int drawableRes = Settings.getWhiteCornerDrawable();
		catCol3.setBackgroundResource(drawableRes);

		catCol3.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				returnToCaller();
			}
		}, drawableRes, R.drawable.bg_shape_selector_yellow));

	}

	/**
	 * Wires btnEnterNewGoal so a touch runs setupRefreshListener.
	 */
	private void disableMenuShadowTouch() {

		View catCol3 = findViewById(R.id.btnEnterNewGoal);

		((TextView) catCol3).setTextColor(Settings.getDarkTextColor2());
		final int drawableRes = Settings.getWhiteCornerDrawable();
		catCol3.setBackgroundResource(drawableRes);

		catCol3.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {
					@Override
					public void onResult(Object result) {
						setupRefreshListener();
					}
				}, drawableRes, R.drawable.bg_shape_selector_yellow));

	}

	/**
	 * Wires btnShowGoals so a touch opens the focus editor.
	 */
	private void showSortDialog() {

		View catCol3 = findViewById(R.id.btnShowGoals);
		((TextView) catCol3).setTextColor(Settings.getDarkTextColor2());

		final int drawableRes = Settings.getWhiteCornerDrawable();
		catCol3.setBackgroundResource(drawableRes);

		catCol3.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				openFocusEditor();
			}
		}, drawableRes, R.drawable.bg_shape_selector_yellow));

	}

	/**
	 * Each call works on a different view and finds it with findViewById, so all of them need
	 * setContentView to have run, as it does earlier in setupLayout.
	 */
	private void openMore() {
		disableMenuShadowTouch();

		showSortDialog();

		sortByCategory();

		sortByTitle();
	}

	/**
	 * Sizes the description text at 22sp on tablets and 18sp otherwise, in Roboto Medium, and does
	 * nothing when the layout has no such view.
	 */
	private void saveScrollPosition() {

		TextView descriptionText = (TextView) findViewById(R.id.txtDescription);

		if (descriptionText != null) {
			boolean isTabletDevice = AppState.isTablet();
			if (isTabletDevice) {
				descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
			} else {
				descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			}
			descriptionText.setTypeface(ViewHelpers.getRobotoMedium(this));
		}

	}

	@Override
	public void setupLayout() {
		origin = "Focus_Main";

		topButtonsEnabled = false;

		LinearLayout ll;

		// The layout must be set before any findViewById below, or every lookup returns null.
		setContentView(R.layout.myfocus_main);

		setupMainMenu();

		View mainLayout = findViewById(R.id.mainll1);
		mainLayout.setBackgroundResource(Settings.getProfiRedColor());

		ll = (LinearLayout) findViewById(R.id.llContainer);
		ll.setBackgroundResource(Settings.getThemeBackground());
		boolean themeLight = Settings.isLightTheme();
		// In the dark theme, WhiteYellow2 replaces the theme background just set.
		if (!themeLight) {
			ll.setBackgroundResource(R.color.WhiteYellow2);
		}
		saveScrollPosition();

		showInactive();

		// A new vertical container with 10 px padding on the left, right and bottom, added to
		// llContainer to hold the loaded content.
		llAll = new LinearLayout(this);
		llAll.setOrientation(LinearLayout.VERTICAL);
		llAll.setPadding(10, 0, 10, 10);

		ll.addView(llAll);

		llAll.removeAllViews();

		// The tab tag is set before loadContent so that the new-goal list is what gets loaded.
		selectedTabTag = "newGoal";
		loadContent(true);

		openMore();

		TextView v = (TextView) findViewById(R.id.txtDescription);
		// This runs after saveScrollPosition, so anything it sets on the same text view overrides
		// the earlier size or typeface.
		ViewStyler.styleSecondaryText(v);

	}

	@Override
	public void readDfNumbering() {

	}

	@Override
	public int getScrollOffset() {

		return 5;

	}

	@Override
	public int showCompleted() {
		// Returns a drawable resource, not a color: the yellow selector in the dark theme and the
		// app focus shape in the light theme.
		boolean themeLight = Settings.isLightTheme();
		int btnBgResId = 0;
		if (!themeLight) {
			btnBgResId = R.drawable.bg_shape_selector_yellow;
		} else {
			btnBgResId = R.drawable.bg_shape_app_focus;
		}
		return btnBgResId;
	}

	@Override
	public void refresh() {
		// disabled
	}

	@Override
	public void sortByCreationDate() {
		// disabled
	}

	public void sortByCategory() {

		// The toolbar cancel action returns to the caller, the same as the done button.
		ResultListener cancelListener = new ResultListener() {
			@Override
			public void onResult(Object feedback) {
				returnToCaller();
			}
		};

		String title = getString(R.string.SelectCurrentGoals);

		ToolbarButtons.setTitle(this, title, cancelListener);
	}

	@Override
	public void buildCategoryList(boolean mustReturnResult) {
		// Finishes whatever the argument is.
		finish();
	}

	@Override
	public void onPause() {

		super.onPause();
		// The fade transition is applied on both pause and resume.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}

	@Override
	public int restoreInputState() {

		boolean themeLight = Settings.isLightTheme();

		if (!themeLight) {
			return ViewStyler.getGrayTextColor();
		} else {
			// "ffffff" parses to 16777215; subtracting 16777216 gives -1, whose bits 0xFFFFFFFF
			// are opaque white as an ARGB color int.
			return Integer.parseInt("ffffff", 16) - 16777216;
		}

	}

}
