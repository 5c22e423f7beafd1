/*
 * Goal editor based on myGoals that clears topButtonsEnabled before the base layout is built, then
 * hides the action bar and the main menu. It closes the menu at setup and again on every resume.
 */
package com.selnevik.egoTimer;

import android.view.View;

import com.selnevik.egoTimerLight.R;

public class myFocus_editGoals extends myGoals {

	@Override
	public void setupLayout() {

		topButtonsEnabled = false;

		super.setupLayout();

		View ll = findViewById(R.id.llActionBar);

		ll.setVisibility(View.GONE);

		ll = findViewById(R.id.llMainMenu);

		ll.setVisibility(View.GONE);

	}

	@Override
	public void setupMainMenu() {

		closeMenu(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		closeMenu(false);
	}

}
