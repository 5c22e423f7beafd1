/*
 * Builds the focus screen: a vertical list of goal rows rebuilt from the local database each time
 * the fragment resumes. onCreateView opens the database and helpers and finds the row container.
 * onResume then calls refreshRows, which clears the container, collects rows through loadRows,
 * adds an optional hint and finally an add button. Goals whose assigned time covers the current
 * clock come first, then goal spans active now, then new goals, with duplicates dropped by
 * checking the shared rows list. Tapping a row opens its to-do list; the row button opens a menu
 * whose actions change the database, push a cloud change and rebuild the list.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditGoalSpan;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Models.FocusItem;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.dialogs.TextInputDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FocusFragment extends androidx.fragment.app.Fragment {

	LayoutInflater inflater;
	EgoTimerDatabase dbAdapter;
	/**
	 * Cloud user id read from AppPrefs in onCreateView and passed to the task query in
	 * hasOpenTasks.
	 */
	long userRowId;
	AppController syncManager;
	public AppPrefs appPrefs;
	ViewGroup container;
	/**
	 * Captured once in onCreateView, so every task made through createTask carries this same value
	 * rather than the moment it was created.
	 */
	public String timestamp;

	public int dialogTheme;
	/**
	 * Display density, set in onCreateView; until then toPixels returns 0 for any input.
	 */
	private float density;

	public static final FocusFragment newInstance(String message) {
		return new FocusFragment();
	}

	private void reload() {
		refreshRows();
	}

	/**
	 * Linear scan that relies on FocusItem.equals to decide what counts as a duplicate; rows must
	 * already hold the list started by loadRows.
	 */
	private boolean containsRow(FocusItem item) {
		int size =  rows.size();
		for (int i = 0; i < size; i++) {
			FocusItem inList = rows.get(i);
			if (item.equals(inList)) {
				return true;
			}
		}
		return false;
	}

	static int greyColor = -3355444; // Color.LTGRAY;

	private TextView createHintView() {
		TextView v = new TextView(getActivity());
		v.setText(getActivity().getString(R.string.Hint_Focus));
		v.setTextColor(greyColor);
		int padding = ViewHelpers.dpToPixels(getActivity(), 10);
		v.setPadding(padding, 0, padding, padding);
		v.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.appPrefs.isTablet() ? 24 : 20);
		v.setTypeface(ViewHelpers.getRobotoRegular(this.getActivity()));

		v.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object param) {
				// A tap on the hint adds three to the shown count before opening the focus screen,
				// on top of the one added when it was displayed, so the count reaches the limit of
				// 8 sooner and the hint stops appearing.
				FocusFragment.this.appPrefs.incrementHintFocusShown();
				FocusFragment.this.appPrefs.incrementHintFocusShown();
				FocusFragment.this.appPrefs.incrementHintFocusShown();
				FocusFragment.this.openFocusMain();

			}
		}, null, 0
				, R.drawable.bg_shape_orange_5corner
				, TouchFeedbackListener.defaultSlop));

		return v;
	}

	private void addHintIfNeeded() {
		// The hint is added below the rows while fewer than 8 displays are counted; each display
		// adds one, so with no taps it appears on eight refreshes, counts 0 through 7.
		if (this.appPrefs.getNrTimesShownHintFocus() < 8) {

			TextView v = createHintView();
			container.addView(v);

			this.appPrefs.incrementHintFocusShown();

		}
	}

	private View createAddButton() {
		LinearLayout layout = new LinearLayout(getActivity());
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.leftMargin = toPixels(5);
		param.topMargin = toPixels(5);
		param.bottomMargin = toPixels(5);

		layout.setLayoutParams(param);

		ImageView img = new ImageView(getActivity());
		img.setImageResource(Settings.getAddIcon());
		img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		layout.addView(img);

		int left = toPixels(5);
		int right = toPixels(5);
		int top = toPixels(5);
		int bottom = toPixels(5);
		layout.setPadding(left, top, right, bottom);

		// Resource 0 clears the background; the pressed look comes from the
		// TouchFeedbackListener's orange shape.
		layout.setBackgroundResource(0);

		layout.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object param) {
				FocusFragment.this.openFocusMain();
			}
		}, null, 0,
				R.drawable.bg_shape_orange_10corner, TouchFeedbackListener.defaultSlop));

		return layout;

	}

	/**
	 * True only when the query returns a non-null cursor with at least one row; the cursor is
	 * closed before the count is tested.
	 */
	private boolean hasOpenTasks(String goalId) {

		int dayOfWeek = syncManager.getDayOfWeek(false);
		Cursor todoC = dbAdapter.queryTasks("", "opentasks", false, "", "500", true, goalId, dayOfWeek, false, userRowId);
		if (todoC != null) {
			int todos = todoC.getCount();
			todoC.close();

			if (todos > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects ids of high-priority goals whose assigned time window contains the current local
	 * clock time, skipping spare-time entries and keeping each id once.
	 */
	private List<String> loadFocusGoalIds() {

		List<String> list = new ArrayList<String>();

		Cursor cursor = dbAdapter.getAssignedTimes("all");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String startTime = cursor.getString(cursor.getColumnIndex("starttime"));
			String endTime = cursor.getString(cursor.getColumnIndex("endtime"));
			boolean isUtc5DigitFormat = false;
			// A 5-character value is handled as an HH:mm time in GMT and converted with
			// gmtTimeToLocal; any other value is formatted from UTC down to HH:mm.
			if (startTime.length() == 5) {
				isUtc5DigitFormat = true;
			}

			String dateFormatTimeOut = "HH:mm";

			if (isUtc5DigitFormat) {
				String startConverted = "";
				String endConverted = "";
				try {
					startConverted = CommonUtils.gmtTimeToLocal(startTime);
					endConverted = CommonUtils.gmtTimeToLocal(endTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If conversion throws, both strings stay empty, the substring calls below then
				// fail, and the window falls back to 10:00 to 12:00.
				startTime = startConverted;
				endTime = endConverted;
			} else {
				startTime = CommonUtils.formatDateFromUtc(startTime, dateFormatTimeOut);
				endTime = CommonUtils.formatDateFromUtc(endTime, dateFormatTimeOut);
			}

			String type = cursor.getString(cursor.getColumnIndex("type"));

			String goalId = cursor.getString(cursor.getColumnIndex("goalID"));

			if (dbAdapter.isGoalHighPriority(goalId)) {
				if (!type.equals("mysparetime")) {
					int startH = 10;
					int startM = 0;
					int endH = 12;
					int endM = 0;
					try {
						// Hours come from characters 0-1 and minutes from characters 3-4, so 09:30
						// gives 9 and 30.
						startH = Integer.parseInt(startTime.substring(0, 2));
						startM = Integer.parseInt(startTime.substring(3, 5));

						endH = Integer.parseInt(endTime.substring(0, 2));
						endM = Integer.parseInt(endTime.substring(3, 5));
					} catch (NumberFormatException | IndexOutOfBoundsException e) {
						// fall back to 10:00 - 12:00
						startH = 10;
						startM = 0;
						endH = 12;
						endM = 0;
					}

					// Both bounds become minutes from midnight; durationMinutes holds the end
					// time, not a length. For 09:30 to 11:00 this gives 570 and 660, and at 10:15
					// the current value 615 falls inside; both ends are inclusive.
					int minutesFromMidnight = startH * 60 + startM;
					int durationMinutes = (endH * 60 + endM);

					Calendar now = Calendar.getInstance();

					int nowH = now.get(Calendar.HOUR_OF_DAY);
					int nowMin = now.get(Calendar.MINUTE);
					// Minutes from midnight, like the bounds above.
					int nowMillis = nowH * 60 + nowMin;

					if (minutesFromMidnight <= nowMillis && durationMinutes >= nowMillis) {
						// add goal to list

						if (!list.contains(goalId))
							list.add(goalId);

					}

				}

			}
			cursor.moveToNext();
		}
		cursor.close();

		return list;

	}

	static String focusTitle(Context c, int position) {
		return c.getString(R.string.Focus_Caps);
	}

	/**
	 * On tablets sets side margins of 50dp, or 160dp on large tablets; the view's layout params
	 * must be LinearLayout.LayoutParams or the cast fails.
	 */
	private void applyTabletMargins(View v) {
		if (this.appPrefs.isTablet()) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
			int dps = 50;
			boolean largeTablet = (new DeviceUtils(getActivity())).isLargeTablet();
			if (largeTablet) {
				dps = 160;
			}

			int sides = toPixels(dps);
			layoutParams.leftMargin = sides;
			layoutParams.rightMargin = sides;

			v.setLayoutParams(layoutParams);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.main_fragm_focus, container, false);

		this.density = getResources().getDisplayMetrics().density;

		this.inflater = inflater;
		syncManager = new AppController(getActivity());
		dbAdapter = new EgoTimerDatabase(getActivity());
		// Opened here so the queries run later from onResume find the adapter ready.
		dbAdapter.open();

		appPrefs = new AppPrefs(getActivity());
		this.userRowId = this.appPrefs.getCloudUserId();

		this.dialogTheme = ViewHelpers.getDisplayWidth(getActivity());
		this.timestamp = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

		// Row container that refreshRows clears and refills; onResume runs after onCreateView, so
		// it is set by then.
		this.container = (ViewGroup) v.findViewById(R.id.llFocusHolder);
		View clipCont = v.findViewById(R.id.svMyFocus);
		applyTabletMargins(clipCont);

		return v;
	}

	/**
	 * Inserts a task under the given goal, stamped with the fragment's timestamp, shows a toast,
	 * queues the new row for cloud sync and a Google sync, and returns the new row id as text.
	 */
	public String createTask(String title, String parentId, String parentTitle) {

		dbAdapter.open();

		long taskId = dbAdapter.addTask(title, "", "mygoals", "newTask", 1, parentTitle, parentId, "x", "", "", "",
				this.timestamp, false);

		Toast.makeText(getActivity(), getString(R.string.TaskAdded) + " " + title, Toast.LENGTH_SHORT).show();
		syncManager.pushCloudChangeForId(taskId + "", CloudSync2.SyncTable.TASKS);
		syncManager.requestGoogleSync(taskId + "");

		return String.valueOf(taskId);

	}

	public void addTaskForGoal(final String goalID, final String category) {
		TextInputDialog dialog = new TextInputDialog(this.getActivity(), this.dialogTheme);
		dialog.showInputDialog(this.getString(R.string.AddTaskForGoal), category, new ResultListener() {
			@Override
			public void onResult(Object param) {
				String str = (String) param;

				// Empty input leaves the dialog open; only non-empty text creates the task,
				// rebuilds the list and closes the dialog.
				if (CommonUtils.isNotEmpty(str)) {
					createTask(str, goalID, category);
					reload();
					dialog.dismissDialog();
				}
			}
		}, null);
		dialog.show();
	}

	/**
	 * Compares the chosen label with the same string resources showRowMenu offered, so the two
	 * must stay in step; an unmatched label does nothing. Goal spans are edited by their span id,
	 * other rows by the goal id.
	 */
	public void handleMenuChoice(String choice, View v, FocusItem item) {

		if (choice.equals(getString(R.string.SetCompleted))) {
			markCompleted(item.id);
		} else if (choice.equals(getString(R.string.Edit))) {
			if (item.isGoalSpan()) {
				openEditGoalSpan(item.goalSpanId);
			} else {
				openEditGoal(item.id);
			}
		} else if (choice.equals(getString(R.string.AddTask))) {
			addTaskForGoal(item.id, item.title);
		} else if (choice.equals(getString(R.string.ShowTasks))) {
			openToDoList(item.id, item.title);
		} else if (choice.equals(getString(R.string.RemoveFocus))) {

			removeFocus(item.id);
		}
	}

	public int toPixels(int dpiUnits) {
		// Rounds to the nearest pixel: at density 1.5, 5dp gives 7.5 + 0.5 = 8.
		return (int) (dpiUnits * density + 0.5f);
	}

	public void markCompleted(String goalRowId) {
		dbAdapter.applyGoalAction(goalRowId, "SetCompleted");
		// The list is rebuilt before the GOALS table change is pushed to the cloud.
		reload();
		syncManager.pushCloudChange(CloudSync2.SyncTable.GOALS);
	}

	private void removeFocus(String goalRowId) {
		// Sets the goal's priority to 0 and pushes that goal id to the cloud before rebuilding the
		// list.
		dbAdapter.updateGoalPriority(goalRowId, 0);
		syncManager.pushCloudChangeForId(goalRowId, CloudSync2.SyncTable.GOALS);

		reload();
	}

	/**
	 * Rows currently shown: replaced by loadRows on each refresh, appended to by addRow, and
	 * checked by containsRow.
	 */
	List<FocusItem> rows;

	private void addRow(final FocusItem item) {
		View mRowView = inflater.inflate(R.layout.focus_main_row, null);
		TextView txtTitle = (TextView) mRowView.findViewById(R.id.txtTitle);
		txtTitle.setText(item.title);
		txtTitle.setTextColor(Settings.getFocusRowTextColor(item.now));
		txtTitle.setTypeface(ViewHelpers.getRobotoRegular(this.getActivity()));

		TextView txtGoalParent = (TextView) mRowView.findViewById(R.id.txtGoalParent);
		txtGoalParent.setTextColor(Settings.getFocusRowTextColor(item.now));
		txtGoalParent.setTypeface(ViewHelpers.getRobotoRegular(this.getActivity()));

		// Parent title comes from the AppController; when empty, the parent line is hidden with
		// GONE so it takes no space.
		String goalParentTitle = syncManager.getTaskTitle(item.id, false);

		if (CommonUtils.isNotEmpty(goalParentTitle)) {
			txtGoalParent.setText(goalParentTitle);
		} else {
			txtGoalParent.setVisibility(View.GONE);

		}

		boolean showFocusSubtitle = true;

		// Rows with rank 1 keep a zero top margin on the title; every other rank pulls the title
		// up by 3dp.
		if (item.importance.equals("1")) {
			showFocusSubtitle = false;
		} else {
			showFocusSubtitle = true;
		}

		LinearLayout.LayoutParams txtParam = (LinearLayout.LayoutParams) txtTitle.getLayoutParams();
		if (showFocusSubtitle) {
			txtTitle.setLayoutParams(txtParam);
			txtParam.topMargin = -1 * toPixels(3);
		} else {

			txtParam.topMargin = 0;

		}
		txtTitle.setLayoutParams(txtParam);

		container.addView(mRowView);

		View rowHolder = mRowView.findViewById(R.id.llRowHolder);

		final View btnFocusMain = mRowView.findViewById(R.id.btnFocusMain);
		ImageView imgNow = (ImageView) mRowView.findViewById(R.id.imgNow);
		ImageView imgGoalSpan = (ImageView) mRowView.findViewById(R.id.imgGoalSpan);

		imgGoalSpan.setImageResource(Settings.getGoalSpanIcon());


		// A current-focus row swaps its stored background for the orange shape, and the touch
		// listener below restores that swapped value after a press. The now icon takes precedence
		// over the goal-span icon.
		if (item.now) {
			item.background = R.drawable.bg_shape_app_orange;
			imgNow.setVisibility(View.VISIBLE);
			imgGoalSpan.setVisibility(View.GONE);
		} else if (item.goalSpan) {
			imgGoalSpan.setVisibility(View.VISIBLE);
			imgNow.setVisibility(View.GONE);
		} else {
			imgNow.setVisibility(View.GONE);
			imgGoalSpan.setVisibility(View.GONE);
		}
		rowHolder.setBackgroundResource(item.background);

		rowHolder.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object param) {
				FocusFragment.this.openToDoList(item.id, item.title);
			}
		}, null, item.background, R.drawable.bg_shape_orange_5corner, TouchFeedbackListener.defaultSlop));

		btnFocusMain.setBackgroundResource(R.drawable.bg_shape_focus_row_button);

		btnFocusMain.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object param) {
				showRowMenu(btnFocusMain, item);
			}
		}, null, R.drawable.bg_shape_focus_row_button, R.drawable.bg_shape_focus_row_button_pressed, TouchFeedbackListener.defaultSlop));

		// Recorded after the view is added so later sources in loadRows can skip this item.
		rows.add(item);
	}

	/**
	 * Order matters: rows first, then the hint, then the add button, so the button always ends the
	 * list.
	 */
	public void refreshRows() {
		container.removeAllViews();

		loadRows();
		addHintIfNeeded();

		String pointPlural = getString(R.string.Points);
		String pointLabel = getString(R.string.Point);

		container.addView(createAddButton());

	}

	/**
	 * Builds one of four menus: Show tasks appears only when the goal has open tasks, and Remove
	 * focus only for rows that are not goal spans.
	 */
	public void showRowMenu(View v, final FocusItem item) {
		String[] items = null;
		boolean hasOpenTasks = hasOpenTasks(item.id);
		if (hasOpenTasks) {

			if (item.isGoalSpan()) {
				items = new String[] { getString(R.string.ShowTasks), getString(R.string.AddTask), getString(R.string.SetCompleted),
						getString(R.string.Edit),

				};
			} else {
				items = new String[] { getString(R.string.ShowTasks), getString(R.string.AddTask), getString(R.string.RemoveFocus),
						getString(R.string.SetCompleted), getString(R.string.Edit),

				};
			}

		} else {
			if (item.isGoalSpan()) {
				// FutureTimeSpan
				items = new String[] { getString(R.string.AddTask), getString(R.string.SetCompleted), getString(R.string.Edit),

				};
			} else {
				items = new String[] { getString(R.string.AddTask), getString(R.string.RemoveFocus), getString(R.string.SetCompleted),
						getString(R.string.Edit), };
			}
		}

		ItemsDialog dialog = new ItemsDialog(getActivity());
		dialog.setTitleTextSize(this.appPrefs.isTablet() ? 22 : 20);
		// Final copy lets the listener map the returned position back to its label.
		final String[] chooseFrom = items;
		dialog.createDialog(item.title, items, new ResultListener() {
			@Override
			public void onResult(Object param) {
				Integer pos = (Integer) param;
				handleMenuChoice(chooseFrom[pos.intValue()], v, item);
				dialog.dismiss();
			}
		}).show();

	}

	public void openEditGoal(String rowId) {
		Intent i = new Intent(getActivity(), EditGoal.class);
		Bundle b = new Bundle();
		b.putString("RowId", rowId);
		i.putExtras(b);
		startActivity(i);
	}

	/**
	 * Opens the to-do list filtered by the goal id and labelled with the goal's title.
	 */
	public void openToDoList(String rowId, String goalParent) {
		Intent i = new Intent(getActivity(), ToDoList.class);
		Bundle b = new Bundle();
		b.putString("FilterByList", goalParent);
		b.putString("strFilterGoalRowId", rowId);
		i.putExtras(b);
		startActivity(i);
	}

	public void openEditGoalSpan(String rowId) {
		Intent i = new Intent(getActivity(), EditGoalSpan.class);
		Bundle b = new Bundle();
		b.putString("RowId", rowId);
		b.putString("origin", "Main");
		i.putExtras(b);
		startActivity(i);
	}

	/**
	 * Rebuilds rows from three sources in a fixed order: goals in their time window now, then goal
	 * spans covering the current moment, then new goals. An item already present is skipped, so
	 * the earliest source wins.
	 */
	public void loadRows() {
		rows = new ArrayList<FocusItem>();

		List<String> listFocusGoals = loadFocusGoalIds();
		int listFocusGoalsSize = listFocusGoals.size();
		for (int i = 0; i < listFocusGoalsSize; i++) {
			String gID = listFocusGoals.get(i);
			String title = dbAdapter.getTitleById(gID, "goals");
			String importance = dbAdapter.getGoalRank(gID);
			String parentTitle = dbAdapter.getGoalParent(gID);

			FocusItem item = new FocusItem(gID, title, importance, parentTitle, 0);
			item.markNow();
			// Focus-now rows get background 0 from Settings; addRow then replaces it with the
			// orange shape.
			int rowColor = Settings.getRowBackground(0);
			item.setBackground(rowColor);
			addRow(item);

		}

		String fromDate = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);

		// Using the same from and to date asks only for spans that cover this instant.
		String toDate = fromDate;

		Cursor goalsSpanC = dbAdapter.getGoalSpansInRange(fromDate, toDate);

		int colorCount = 0;
		while (!goalsSpanC.isAfterLast()) {

			String goalSpanId = goalsSpanC.getString(goalsSpanC.getColumnIndex("_id"));
			String parent = goalsSpanC.getString(goalsSpanC.getColumnIndex("parent"));
			Cursor parentC = dbAdapter.getGoalById(parent);

			if (parentC.getCount() > 0) {
				String rowId = parentC.getString(parentC.getColumnIndex("_id"));
				String title = parentC.getString(parentC.getColumnIndex("title"));
				String importance = parentC.getString(parentC.getColumnIndex("rank"));

				String status = parentC.getString(parentC.getColumnIndex("status"));
				String parentGoal = parentC.getString(parentC.getColumnIndex("parent"));
				int isShared = parentC.getInt(parentC.getColumnIndex("isShared"));

				// Only spans whose parent goal has the new-goal status become rows.
				if (status.equals(myGoals.newGoalTab)) {
					FocusItem item = new FocusItem(rowId, title, importance, parentGoal, isShared);
					item.markGoalSpan();
					item.goalSpanId = goalSpanId;
					// Backgrounds cycle through four colours, and colorCount advances even when
					// the item is a duplicate. For spans A, B (already shown) and C, A uses colour
					// 0 and C uses colour 2.
					int rowColor = Settings.getRowBackground(colorCount % 4);
					item.setBackground(rowColor);

					if (!containsRow(item)) {
						addRow(item);
					}
					colorCount++;
				}
			}

			// Each parent cursor is closed before moving to the next span.
			parentC.close();
			goalsSpanC.moveToNext();
		}
		goalsSpanC.close();

		// New goals continue the same colour sequence after the spans.
		List<FocusItem> goalsWOTimeSpan = dbAdapter.getNewGoalsList();
		int goalsWOTimeSpanSize = goalsWOTimeSpan.size();
		if (goalsWOTimeSpanSize > 0) {
			for (int i = 0; i < goalsWOTimeSpanSize; i++) {
				FocusItem item = goalsWOTimeSpan.get(i);
				item.setBackground(Settings.getRowBackground(colorCount % 4));
				if (!containsRow(item)) {
					addRow(item);
				}
				colorCount++;
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding on every resume makes the list match the database each time the fragment
		// returns to the foreground.
		refreshRows();
	}

	private void openFocusMain() {
		Intent i = new Intent(getActivity(), myFocus_Main.class);
		startActivity(i);
	}

}
