/*
 * Shows the categories and goals stored in the database as inflated rows in a vertical container,
 * and lets the user add categories, delete them, open edit screens and toggle each row's focus.
 * onCreate opens the database, loads fonts, binds views and wires the input field, add button and
 * header. onResume then calls refresh, which empties the container and rebuilds it through
 * reloadList. reloadList loads and sorts rows through a fresh CategoryListBuilder, splits them
 * into four groups and appends each group with addRows. Category inserts and deletes are written
 * to the database and pushed to cloud sync by row id before the list is rebuilt.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.CategoryListBuilder;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.PlanFuture.PlanDetails;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.List;

public class Categories extends Activity {

	LayoutInflater inflater;
	EditText inputField;
	AppPrefs preferences;
	EgoTimerDatabase dbAdapter;

	float density;

	LinearLayout listContainer;
	Typeface fontLight, fontRegular, fontMedium;

	/**
	 * Taken from ViewStyler once, when the activity is constructed; used as the text color for
	 * both the title and the parent path of every row.
	 */
	int themeColor = ViewStyler.getGrayTextColor();

	CategoryListBuilder listBuilder;

	AppController appController;

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncation, e.g. 5 dp at density 1.5 gives
	 * 7.5 + 0.5 = 8. density is only set in onCreate, so calls before that return 0.
	 */
	private int dpToPixels(int dp) {
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Request code 13 separates this editor from the goal editor's 12; the list is rebuilt on
	 * return because onResume calls refresh.
	 */
	private void openEditCategory(String rowid, String cat_title) {
		Intent i = new Intent(this, EditCategory.class);
		Bundle b = new Bundle();
		b.putString("RowId", rowid);
		b.putString("title", cat_title);
		i.putExtras(b);
		startActivityForResult(i, 13);
	}

	/**
	 * Builds a new builder on each call so it picks up the current cloud user id and density;
	 * density must already be set.
	 */
	private void initCategoryList() {
		listBuilder = new CategoryListBuilder(this, dbAdapter, appController, preferences, preferences.getCloudUserId(),
				density);
	}

	private View createDivider() {
		LinearLayout divider = new LinearLayout(this);
		LayoutParams paras = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		int dp = 5;
		int marg = dpToPixels(dp);
		paras.setMargins(marg, marg, marg, marg);
		divider.setLayoutParams(paras);
		divider.setBackgroundResource(R.drawable.black_white_gradient3);
		return divider;
	}

	public View createListItem(final ListEntry row) {
		View view = inflater.inflate(R.layout.list_item_edit_categories, null);
		view.setBackgroundResource(0);
		View llTitle = view.findViewById(R.id.llTitleHolder);
		final TextView txtFocus = (TextView) view.findViewById(R.id.btnFocus);
		TextView title = (TextView) view.findViewById(R.id.listField1);
		TextView category = (TextView) view.findViewById(R.id.txtParent);

		title.setTypeface(fontLight);
		category.setTypeface(fontRegular);
		title.setText(row.title);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		title.setTypeface(ViewHelpers.getRobotoRegular(this));
		category.setTypeface(ViewHelpers.getRobotoRegular(this));
		category.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
		title.setTextColor(themeColor);
		category.setTextColor(themeColor);

		View btnDel = view.findViewById(R.id.btnDel);

		ImageView imgGoalIcon = (ImageView) view.findViewById(R.id.imgGoalIcon);
		// Hidden by default; only goal rows with a non-empty goalId make it visible.
		imgGoalIcon.setVisibility(View.INVISIBLE);
		if (!Settings.isLightTheme()) {
			imgGoalIcon.setImageResource(R.drawable.icon_goal_small_grey);
		}

		ImageView imgDelete = (ImageView) view.findViewById(R.id.btnDel);
		if (imgDelete != null) {
			if (!Settings.isLightTheme()) {
				imgDelete.setImageResource(R.drawable.cross_25_greylight);
			}
		}

		// Category rows hide the parent-path line and show delete unless the row is starred.
		if (row.type == ListEntry.ListEntryType.Categories) {
			category.setVisibility(View.GONE);

			btnDel.setVisibility(View.VISIBLE);
			if (row.starred) {
				btnDel.setVisibility(View.INVISIBLE);
			}

			llTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The "unsorted" category is recognised by its localized title and cannot be
					// opened for editing.
					if (!row.title.equals(getString(R.string.unsorted))) {
						openEditCategory(row.goalId, row.title);
					}
				}
			});

			// deleteCategory already appends a reloaded list without clearing, so clearAndReload
			// is needed to remove all rows and leave a single copy.
			btnDel.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
				@Override
				public void onResult(Object pResultInfo) {
					CommonUtils.logDebug("ONCLICK DELET");
					deleteCategory(row.goalId);
					clearAndReload();
				}
			}, 0, R.color.OrangeLight2));

		} else if (row.type == ListEntry.ListEntryType.Goals) {
			// Goal rows never offer delete.
			btnDel.setVisibility(View.INVISIBLE);

			// An empty path hides the parent line instead of showing a blank one.
			String cat = appController.buildTaskPath(row.goalId, false);
			if (cat.length() > 0) {
				category.setText(cat);
				category.setVisibility(View.VISIBLE);
			} else {
				category.setVisibility(View.GONE);
			}

			if (row.goalId != null && row.goalId.length() > 0) {
				imgGoalIcon.setVisibility(View.VISIBLE);
				// High-priority goals, or goals for which PlanDetails.hasSpanWithParent is true,
				// are drawn in bold.
				if (dbAdapter.isGoalHighPriority(row.goalId) || PlanDetails.hasSpanWithParent(dbAdapter, row.goalId)) {
					title.setTypeface(ViewHelpers.getRobotoBold(this));
					category.setTypeface(ViewHelpers.getRobotoBold(this));
					title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
				}
			} else {
				imgGoalIcon.setVisibility(View.INVISIBLE);
			}

			llTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditGoal(row.goalId);
					// Runs as soon as the editor starts; onResume refreshes again on return.
					clearAndReload();
				}
			});

		}

		txtFocus.setTypeface(fontMedium);
		txtFocus.setBackgroundResource(0);

		// Color for rows that are not sorted (false) and for sorted rows (true), applied again
		// each time the toggle flips.
		final int ORR = Settings.getTextColor(false);
		final int ORRFocus = Settings.getTextColor(true);

		CommonUtils.logDebug("CAT " + row.title);
		CommonUtils.logDebug("CAT HAS FOCUS" + row.isSorted());
		if (row.isSorted()) {
			txtFocus.setTextColor(ORRFocus);
		} else {
			txtFocus.setTextColor(ORR);
		}

		// Rows without a goalId have nothing to persist a focus change against, so the toggle is
		// hidden.
		if (!CommonUtils.isNotEmpty(row.goalId)) {
			txtFocus.setVisibility(View.INVISIBLE);
		}

		// Hidden rows open the time-span dialog, with "cat_" prefixed to category ids so the
		// target is told apart from a goal with the same id. Other rows flip sortState between 0
		// and 1 and recolor in place without a reload. Categories store sortState as their focus,
		// and goals map it to a priority: an unsorted goal tapped becomes sortState 1 and priority
		// 3, and tapping again gives 0 and priority 1.
		TouchFeedbackListener touchListener = new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object pResultInfo) {
				if (row.isHidden()) {
					String taskSettingsTargetId = row.goalId;
					if (row.type == ListEntry.ListEntryType.Categories) {
						taskSettingsTargetId = "cat_" + row.goalId;
					}
					Step1_myFocus.showTimeSpanDialog(Categories.this, dbAdapter, taskSettingsTargetId);
				} else {
					if (row.isSorted()) {
						row.sortState = 0;
						txtFocus.setTextColor(ORR);
					} else {
						row.sortState = 1;
						txtFocus.setTextColor(ORRFocus);
					}
					if (row.isCategories()) {
						dbAdapter.updateCategoryFocus(row.sortState, row.goalId);
					} else if (row.isGoals()) {
						int priority = row.isSorted() ? 3 : 1;
						dbAdapter.updateGoalPriority(row.goalId, priority);
					}
				}
			}
		}, 0, R.drawable.bg_shape_selector_cornered_newlight);
		txtFocus.setOnTouchListener(touchListener);

		return view;
	}

	public void bindViews() {
		inputField = (EditText) findViewById(R.id.TextEnterTask);
		listContainer = (LinearLayout) findViewById(R.id.llContainer);
	}

	public void hideKeyboard(EditText pView) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(pView.getWindowToken(), 0);
	}

	public void addCategory(String str) {
		// The long row id from the insert is turned into a string because cloud sync is keyed by
		// string id.
		String rowid = Long.toString(dbAdapter.insertCategory(str, "taskCategory"));
		appController.pushCloudChangeForId(rowid, CloudSync2.SyncTable.CATEGORIES);
		clearAndReload();
	}

	/**
	 * Every row is inflated, but the "unsorted" category is left out; each kept row is followed by
	 * a divider, so three rows including "unsorted" add four child views.
	 */
	public void addRows(List<ListEntry> list) {
		int len = list.size();

		for (int i = 0; i < len; i++) {
			ListEntry row = list.get(i);
			View listItem = createListItem(row);
			if (!(row.type == ListEntry.ListEntryType.Categories && row.title.equals(getString(R.string.unsorted)))) {
				listContainer.addView(listItem);
				listContainer.addView(createDivider());
			}
		}
	}

	/**
	 * Appends without clearing the container; callers that need a fresh list go through
	 * clearAndReload. filterRows is called with all four combinations of its two flags, and the
	 * groups are added in that fixed order. The cursor is closed only after loadAll has read it.
	 */
	public void reloadList() {
		initCategoryList();

		Cursor cursor = listBuilder.queryCursor();
		List<ListEntry> rowList = listBuilder.loadAll(cursor);
		listBuilder.sortRows(rowList);

		List<ListEntry> catRowsSorted = listBuilder.filterRows(rowList, true, true);
		List<ListEntry> catRowsUnSorted = listBuilder.filterRows(rowList, true, false);
		List<ListEntry> goalRowsSorted = listBuilder.filterRows(rowList, false, true);
		List<ListEntry> goalRowsUnSorted = listBuilder.filterRows(rowList, false, false);

		addRows(catRowsSorted);
		addRows(catRowsUnSorted);
		addRows(goalRowsSorted);
		addRows(goalRowsUnSorted);
		if (cursor != null) {
			cursor.close();
		}
	}

	public void showKeyboard(EditText pTargetEditText) {
		KeyboardUtil.showKeyboard(Categories.this, pTargetEditText);
	}

	/**
	 * Pushes the deleted id so cloud sync can mirror the removal, then appends a reloaded list.
	 */
	public void deleteCategory(String pRowId) {
		dbAdapter.deleteCategory(pRowId);
		appController.pushCloudChangeForId(pRowId, CloudSync2.SyncTable.CATEGORIES);

		reloadList();
	}

	public void closeScreen() {
		finish();
	}

	public void openEditGoal(String pGoalId) {
		Intent i = new Intent(this, EditGoal.class);
		Bundle b = new Bundle();
		b.putString("RowId", pGoalId);
		i.putExtras(b);
		startActivityForResult(i, 12);
	}

	/**
	 * Removing the views before reloadList is what keeps rows from being duplicated.
	 */
	public void clearAndReload() {
		inputField.setText("");
		hideKeyboard(inputField);
		listContainer.removeAllViews();
		reloadList();
	}

	/**
	 * The same theme-dependent drawable is set now and passed to the touch listener as the
	 * unpressed background. With empty input, the button opens the keyboard instead of adding.
	 */
	public void setupAddButton() {
		Button btnAdd = (Button) findViewById(R.id.btnAdd);

		int nID;
		if (!Settings.isLightTheme()) {
			nID = R.drawable.btn_addreminder_grey;
		} else {
			nID = R.drawable.btnadd;
		}

		btnAdd.setBackgroundResource(nID);
		btnAdd.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object pResultInfo) {
				String str = inputField.getText().toString();
				if (str.length() > 0) {
					addCategory(str);
					inputField.setText("");
					hideKeyboard(inputField);
				} else {
					showKeyboard(inputField);
				}
			}
		}, nID, R.drawable.btnadd_pressed));
	}

	public void setupHeader() {
		ResultListener listener = new ResultListener() {
			@Override
			public void onResult(Object pResultInfo) {
				closeScreen();
			}
		};
		ToolbarButtons.setTitle(this, getString(R.string.EditCategories), listener);
	}

	public void setupEnterKey() {
		ViewStyler.styleTextField(inputField);
		hideKeyboard(inputField);
		CommonUtils.limitEditTextLength(inputField);
		inputField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key down is consumed even when the field is empty; other keys return
				// false so normal typing goes through.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					String str = inputField.getText().toString();
					if (str.length() > 0) {
						addCategory(str);
					}
					hideKeyboard(inputField);
					return true;
				}
				return false;
			}
		});
	}

	public void setContentLayout() {
		setContentView(R.layout.categories);
	}

	public void refresh() {
		clearAndReload();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appController = new AppController(this);

		preferences = new AppPrefs(this);
		// Orientation comes from preferences before the layout is set.
		this.setRequestedOrientation(preferences.getOrientationCode());

		dbAdapter = new EgoTimerDatabase(this);
		// Opened before initCategoryList and any query that uses dbAdapter.
		dbAdapter.open();

		appController = new AppController(this);
		appController.runStartupCleanup();

		fontLight = ViewHelpers.getRobotoMedium(this);
		fontMedium = ViewHelpers.getRobotoBold(this);
		fontRegular = ViewHelpers.getRobotoRegular(this);

		density = getResources().getDisplayMetrics().density;

		initCategoryList();

		// The content view must exist before bindViews and findViewById can find the widgets.
		setContentLayout();

		bindViews();

		findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());

		setupEnterKey();

		setupAddButton();

		setupHeader();

		KeyboardUtil.hideKeyboardDelayed(this, inputField);

		// createListItem needs this; it first runs from refresh in onResume, after onCreate has
		// finished.
		inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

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

		// Rebuilds the list on each resume, so changes made in the edit screens or dialogs appear.
		refresh();
	}
}
