/*
 * Activity that hosts the plan timeline. onCreate applies the saved orientation and opens the
 * database. It then builds a PlanFutureLayout drawing into the PlanFutureHolder, hands both to a
 * PlanFutureTouchController, and routes the holder's touches to the controller through
 * touchListener. The range dialog and span-options dialog call the controller or start edit and
 * picker screens. Goal-picker results (request 11) return through onActivityResult to
 * controller.updateNewSpan. Category choices travel as their row id with a "cat_" prefix, so they
 * can share the same key slot as goal row ids.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditGoalSpan;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.PlanFuture.PlanFutureTouchController.RangeMode;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.callback.RadialTouchListener;
import com.selnevik.egoTimer.myGoals_SelectGoal;
import com.selnevik.egoTimerLight.R;

public class PlanFuture extends Activity {

	/**
	 * Used for formatting, for the setting check in updateTrialBanner, and by the layout for month
	 * and weekday names.
	 */
	com.selnevik.egoTimer.AppController dateFormatter;

	com.selnevik.egoTimer.Helpers.AppPrefs prefs;
	com.selnevik.egoTimer.EgoTimerDatabase database;

	PlanFutureLayout planModel; 

	PlanFutureTouchController controller;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = new com.selnevik.egoTimer.Helpers.AppPrefs(this);
		// Applied before setContentView so the layout is inflated in the requested orientation.
		int oriID = prefs.getOrientationCode();
		setRequestedOrientation(oriID);

		database = new com.selnevik.egoTimer.EgoTimerDatabase(this);
		database.open();
		dateFormatter = new com.selnevik.egoTimer.AppController(this);
		setContentView(R.layout.plan_future);
		PlanFutureHolder holder = (PlanFutureHolder) findViewById(R.id.rlHolder);
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBgColor());

		planModel = new PlanFutureLayout(this, dateFormatter, prefs,
				database);
		// The timeline views built by the layout task are added into this holder.
		planModel.container = holder;

		planModel.setTotalWidth(com.selnevik.egoTimer.UI.ViewHelpers
				.getDisplayWidth(this));

		planModel
				.setOffset(com.selnevik.egoTimer.UI.ViewHelpers.getDisplayHeight(this));

		planModel.setDensity(getResources().getDisplayMetrics().density);

		// The controller must exist before touches arrive, because touchListener reads the field
		// at call time.
		controller = new PlanFutureTouchController(this, planModel, holder);
		holder.setOnTouchHandler(touchListener);

		setupZoomButtons();

		View leftArrow = findViewById(R.id.btnAdd);
		ImageView imgLArrow = (ImageView) findViewById(R.id.imgBtnAdd);
		controller.setupLeftArrow(leftArrow, imgLArrow);

		View rightArrow = findViewById(R.id.btnSelectRange);
		ImageView imgRArrow = (ImageView) findViewById(R.id.imgBtnSelectRange);
		controller.setupRightArrow(rightArrow, imgRArrow);

		// Incremented before the banner check, so the current start counts toward the trial limit.
		prefs.incrementPlanFutureStarted();
		updateTrialBanner();
	}

	

	private void setupZoomButtons() {
		View leftTouchHandle = findViewById(R.id.btnZoomIn);
		View rightTouchHandle = findViewById(R.id.btnZoomOut);
		controller.bindTouchHandles(leftTouchHandle, rightTouchHandle);
	}

	/**
	 * Looks up a category by title and inserts one of type "taskCategory" when none exists. It
	 * returns the id with the prefix, for example "cat_7". If the database returns no cursor, it
	 * returns the empty string without the prefix.
	 */
	public static String categoryKeyFor(com.selnevik.egoTimer.EgoTimerDatabase database, String categoryTitle) {
		String rowId = "";
		Cursor cursor = database.getCategoryByTitle(categoryTitle);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				rowId = cursor.getString(cursor.getColumnIndex("_id"));
			} else {
				long longRowId = database.insertCategory(categoryTitle, "taskCategory");
				rowId = Long.toString(longRowId);
			}
			cursor.close();
			return CATEGORY_PREFIX + rowId;
		}
		return rowId;
	}

	private static final String CATEGORY_PREFIX = "cat_";

	/**
	 * A null key throws NullPointerException, so callers such as stripCategoryPrefix check for
	 * null first.
	 */
	public static boolean isCategoryKey(String key) {
		return key.startsWith(CATEGORY_PREFIX);
	}

	/**
	 * "cat_12" becomes "12", while other keys and null come back unchanged.
	 */
	public static String stripCategoryPrefix(String key) {
		if (key != null && isCategoryKey(key))
			return key.substring(CATEGORY_PREFIX.length());
		return key;
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		refreshPlan();
	}

	/**
	 * When controller.initialized is set, one resume skips the reload and clears the flag, so the
	 * next resume reloads everything.
	 */
	private void refreshPlan() {
		if (!controller.initialized) {
			controller.reloadAll();
		} else {
			controller.initialized = false;
		}
	}

	/**
	 * Bridges holder touches to the controller. Move deltas go to onDragMove, the press point to
	 * onDragUpdate, and the release x to handleTouchRelease, whose result becomes onTouchEvent's
	 * return value.
	 */
	RadialTouchListener touchListener = new RadialTouchListener() {

		@Override
		public void onTimeChanged(int X, int Y, boolean bigmove) {
			controller.onDragMove(X, Y, bigmove);
		}

		@Override
		public boolean onTouchInside(float x, float y) {
			return controller.handleTouchRelease(x);
		}

		@Override
		public void onTouchMove(float x, float y) {
			controller.onDragUpdate(x, y);
		}
	};

	/**
	 * Matches the localized label text. A label with no match leaves the range unchanged.
	 */
	private void selectRange(String strRange) {
		if (strRange.equals(getString(R.string.Week))) {
			controller.applyRange(RangeMode.Week);
		} else if (strRange.equals(getString(R.string.Month))) {
			// month

			controller.applyRange(RangeMode.Month);
		} else if (strRange.equals(getString(R.string.ThreeMonths))) {
			controller.applyRange(RangeMode.ThreeMonths);
		} else if (strRange.equals(getString(R.string.SixMonths))) {
			controller.applyRange(RangeMode.SixMonths);
		} else if (strRange.equals(getString(R.string.EndOfYear))) {
			controller.applyRange(RangeMode.EndOfYear);
		} else if (strRange.equals(getString(R.string.Year))) {
			controller.applyRange(RangeMode.Year);
		} else if (strRange.equals(getString(R.string.FiveYears))) {
			controller.applyRange(RangeMode.FiveYears);
		} else if (strRange.equals(getString(R.string.TenYears))) {
			controller.applyRange(RangeMode.TenYears);
		} else if (strRange.equals(getString(R.string.TwentyFiveYears))) {
			controller.applyRange(RangeMode.ThirtyYears);
		}
	}

	/**
	 * The banner stays hidden unless the start count is above the free limit and setting 0 is
	 * enabled.
	 */
	private void updateTrialBanner() {
		View txt = findViewById(R.id.txtTrialVersion);
		txt.setVisibility(View.GONE);
		if (prefs.getNrTimesPlanFutureStarted() > com.selnevik.egoTimer.monetization.Constants.maxFreePlanStarts) {
			if (dateFormatter.isSettingEnabled(0)) {
				txt.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Offers only the first four range options. The dialog returns the chosen index into options.
	 */
	public void showRangeDialog() {
		com.selnevik.egoTimer.UI.dialogs.ItemsDialog dialog = new com.selnevik.egoTimer.UI.dialogs.ItemsDialog(
				this);

		final String[] options = new String[] {
		getString(R.string.Week), getString(R.string.Month),
				getString(R.string.ThreeMonths), getString(R.string.SixMonths),
		};

		com.selnevik.egoTimer.UI.callback.ResultListener listener = new com.selnevik.egoTimer.UI.callback.ResultListener() {

			@Override
			public void onResult(Object result) {
				Integer id = (Integer) result;
				String strRange = options[id];
				selectRange(strRange);
				dialog.dismiss();
			}
		};

		dialog.createDialog(null, options, listener);
		dialog.show();

	}

	/**
	 * entry.title is read as a UTC date string, converted to "yyyy-MM-dd HH:mm:ss", and then
	 * formatted again for display. The dialog header reads "Deadline:" on one line and the date on
	 * the next.
	 */
	public void showSpanOptions(PlanEntry entry) {
		com.selnevik.egoTimer.UI.dialogs.ItemsDialog dialog = new com.selnevik.egoTimer.UI.dialogs.ItemsDialog(
				this);
		String dateMillis = CommonUtils.formatDateFromUtc(entry.title,
				"yyyy-MM-dd HH:mm:ss");
		StringBuffer buff = new StringBuffer();
		buff.append(getString(R.string.Deadline));
		buff.append(":\n");
		buff.append(dateFormatter.formatDateTimeString(dateMillis,
				"yyyy-MM-dd HH:mm:ss", false, false));

		final String[] options = new String[] { getString(R.string.CreateGoalSpan),
				getString(R.string.EditGoal) };

		com.selnevik.egoTimer.UI.callback.ResultListener listener = new com.selnevik.egoTimer.UI.callback.ResultListener() {

			@Override
			public void onResult(Object result) {
				Integer id = (Integer) result;
				String strChoice = options[id];
				// Branches on the label text rather than the index, so the options order can
				// change freely.
				if (strChoice.equals(getString(R.string.CreateGoalSpan))) {
					controller.updateDeadlineSpan(entry);
				} else if (strChoice.equals(getString(R.string.EditGoal))) {
					openEditGoal(entry.key);
				}
				dialog.dismiss();
			}
		};

		dialog.createDialog(buff.toString(), options, listener);
		dialog.show();

	}

	public void openEditGoal(String goalID) {
		Intent i = new Intent(this, EditGoal.class);
		Bundle bundle = new Bundle();

		bundle.putString("RowId", goalID);
		i.putExtras(bundle);
		// Request 12 gets no handling in onActivityResult, and the plan is reloaded through
		// onResume instead.
		startActivityForResult(i, 12);
	}

	public void openGoalPicker() {
		Intent i = new Intent(this, myGoals_SelectGoal.class);
		i.putExtra("INCLUDE_CATEGORIES", "");
		// Request code 11 routes the picker's answer to the goal-selection branch of
		// onActivityResult.
		startActivityForResult(i, 11);
	}

	public void openEditGoalSpan(String spanID) {
		Intent i = new Intent(this, EditGoalSpan.class);
		Bundle bundle = new Bundle();

		bundle.putString("RowId", spanID);
		bundle.putString("origin", "PlanFuture");
		i.putExtras(bundle);
		startActivityForResult(i, 12);
	}

	/**
	 * For a category, it prefers the returned row id and falls back to looking up or creating one
	 * by title, giving up if both are empty. Any other selection needs a non-empty row id. Either
	 * way, the resulting key goes to controller.updateNewSpan.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11) { // Goal Selection dialog
			if (resultCode == RESULT_OK) {
				if (data == null)
					return;
				String rowId = data.getStringExtra("goalRowId");
				String type = data.getStringExtra("type");
				String title = data.getStringExtra("title");
				if (type != null && type.equals("category")) {
					if (CommonUtils.isNotEmpty(rowId)) {
						rowId = CATEGORY_PREFIX + rowId;
					} else if (CommonUtils.isNotEmpty(title)) {
						rowId = categoryKeyFor(database, title);
					} else {
						return;
					}
				} else if (!CommonUtils.isNotEmpty(rowId)) {
					return;
				}
				controller.updateNewSpan(rowId);
			}
		}
	}

}
