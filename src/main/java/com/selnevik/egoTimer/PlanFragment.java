/*
 * Shows the plan screen with two buttons: one opens the goals list, and the other opens future
 * planning unless the free-use limit has been passed, in which case the freemium screen opens.
 * onCreateView picks a landscape layout on large tablets held in landscape. onResume binds both
 * buttons on every resume, so container must already hold the inflated view.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.monetization.Constants;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimerLight.R;

import java.util.Locale;

public class PlanFragment extends androidx.fragment.app.Fragment {

	AppController syncManager;
	public AppPrefs appPrefs;

	ViewGroup container;

	public static final PlanFragment newInstance(String message) {
        return new PlanFragment();
	}

	static String planTitle(Context c, int position) {
		String title;
		title = c.getString(R.string.Plan);
		return title;
	}

	/**
	 * Colours the goals button, writes its label in upper case for the default locale, and passes
	 * the normal and pressed backgrounds to the touch feedback.
	 */
	private void bindGoalsButton() {

		TextView text = (TextView) container.findViewById(R.id.txtGoals);
		text.setTextColor(Settings.getPlanTextColor());
		text.setText(getString(R.string.Goals).toUpperCase(Locale.getDefault()));

		int backgroundNormal = Settings.getGoalsButtonBackground();
		int backgroundPressed = Settings.getGoalsButtonBackgroundPressed();

		View btn = container.findViewById(R.id.btnGoals);
		btn.setBackgroundResource(backgroundNormal);

		btn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object param) {
				openGoals();
			}
		}, null, backgroundNormal, backgroundPressed, TouchFeedbackListener.defaultSlop));

		applyTabletWidth(btn);

	}

	/**
	 * Only when both the stored tablet flag and the device check agree does the view get a fixed
	 * width of 400 pixels, or 600 on large tablets; the new params replace any margins or weights
	 * from the layout.
	 */
	private void applyTabletWidth(View v) {
		if (this.appPrefs.isTablet()) {
			if (DeviceUtils.isTablet((Context) getActivity())) {
				int size = 400;
				if (DeviceUtils.isLargeTablet(getActivity())) {
					size = 600;
				}

				ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT);
				v.setLayoutParams(param);
			}
		}
	}

	private void bindPlanFutureButton(TextView text) {

		int backgroundNormal = Settings.getPlanFutureButtonBackground();
		int backgroundPressed = Settings.getPlanFutureButtonBackgroundPressed();
		text.setBackgroundResource(backgroundNormal);
		text.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object param) {
				onPlanClicked();
			}
		}, null, backgroundNormal, backgroundPressed, TouchFeedbackListener.defaultSlop));

		applyTabletWidth(text);
		// Phones get a fixed 16sp text size, while tablets keep the size set in the layout.
		if (!this.appPrefs.isTablet()) {
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}

	}

	private void openGoals() {
		Intent i = new Intent(getActivity(), myGoals.class);
		Bundle b = new Bundle();
		b.putString("origin", "");

		i.putExtras(b);

		startActivity(i);
	}

	private void openPlanFuture() {
		Intent i = new Intent(getActivity(), PlanFuture.class);
		startActivity(i);
	}

	private void onPlanClicked() {
		// The gate applies only when monetization is active for this feature. The stored start
		// count must exceed FREE_USES_LIMIT by more than six before the freemium screen replaces
		// planning, and this method does not change the count.
		if (syncManager.shouldMonetize(PrefKey.PLAN_FUTURE)) {
			int nrTimes = this.appPrefs.getNrTimesPlanFutureStarted();
			int maxTimes = Constants.FREE_USES_LIMIT;
			if (nrTimes > (maxTimes + 6)) {
				syncManager.openFreemium();
				return;
			}
		}
		openPlanFuture();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		syncManager = new AppController(getActivity());
		new EgoTimerDatabase(getActivity());
		this.appPrefs = new AppPrefs(getActivity());

		// Inflates against the parent passed in, not the field of the same name; on large tablets
		// in landscape this first view is discarded for the landscape layout.
		this.container = (ViewGroup) inflater.inflate(R.layout.main_fragm_plan, container, false);
		boolean isTabletLandscape = (new DeviceUtils(getActivity())).isLargeTablet();
		if (isTabletLandscape && DeviceUtils.isLandscape(getActivity())) {
			this.container = (ViewGroup) inflater.inflate(R.layout.main_fragm_plan_landscape, container, false);
		}

		return this.container;
	}

	@Override
	public void onResume() {
		super.onResume();

		String timestamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		bindGoalsButton();
		bindPlanFutureButton((TextView) container.findViewById(R.id.btnPlanFuture));
	}

}
