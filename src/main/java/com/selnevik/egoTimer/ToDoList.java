/*
 * Runs the main task list screen. Tasks are filtered by header tabs or by a list picked from a
 * slide-in panel, and they can be sorted, completed, postponed, reprioritised, moved to another
 * list, deleted and undone. Filter, sort, scroll and selection state live in one TaskListFilter
 * that is shared with the row helper. Task queries run against the database helper, mostly in
 * AsyncTasks, and each resulting cursor is set or swapped into a drag-sort adapter whose drop
 * handler rewrites sorting values and dates. Most bulk writes first record the prior values
 * through saveUndoList, so undoLast can restore them, and then push the change for cloud sync.
 * onCreate builds views and helpers in a fixed order; onResume registers receivers and then
 * refreshState reloads everything, consuming one-shot intent extras.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.work.Data;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortCursorAdapter;
import com.mobeta.android.dslv.DragSortListView;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Helpers.AnimationConstants;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.AutoBackup_Service;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.MinorActivities.More;
import com.selnevik.egoTimer.Models.CategoryListBuilder;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.Sync.SyncRunner;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.CategoryPanel;
import com.selnevik.egoTimer.UI.CursorColumns;
import com.selnevik.egoTimer.UI.DialogHelper;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.SliderHolder;
import com.selnevik.egoTimer.UI.StartMyDayBar;
import com.selnevik.egoTimer.UI.TaskAdder;
import com.selnevik.egoTimer.UI.TaskLinkLoader;
import com.selnevik.egoTimer.UI.TaskListFilter;
import com.selnevik.egoTimer.UI.TaskListFilter.FilterType;
import com.selnevik.egoTimer.UI.TaskListHelper;
import com.selnevik.egoTimer.UI.TaskListHolder;
import com.selnevik.egoTimer.UI.TaskListRenderer;
import com.selnevik.egoTimer.UI.TextSizeUtil;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.PickerListener;
import com.selnevik.egoTimer.UI.callbacks.OnCrossListener;
import com.selnevik.egoTimer.UI.dialogs.CategoryDialog;
import com.selnevik.egoTimer.UI.dialogs.CategorySelectListener;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.ReminderDialog;
import com.selnevik.egoTimer.UI.dialogs.DatePickerDialogs;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class ToDoList extends Activity_Template1 {

	/**
	 * Set in onCreate from dp(1) and dp(5). With density 2.0, dp(1) gives (int)(2.5), which is 2
	 * px. bindViews reads gapPx for the dark-theme action bar padding, so the assignment has to
	 * come before that call.
	 */
	static int gapPx;
	static int paddingPx;
	/**
	 * Builds and binds list rows, tracks row expansion and runs row timers. It shares filterState
	 * with this activity, so selection and expansion changes made on either side are seen by both.
	 */
	TaskListHelper rowFactory;
	/**
	 * Renders the All and Completed views inside a separate scroll view. updateListMode swaps that
	 * scroll view in and hides taskList while one of those views is active.
	 */
	TaskListRenderer alternateScroll;
	TaskLinkLoader stickerSource;
	/**
	 * Stickers for the "tasks" table, reloaded by loadStickers on every refreshState and handed to
	 * rowFactory for row drawing.
	 */
	List<ListPosition> stickers;
	/**
	 * Created near the end of onCreate. onResume and onPause dereference it, so it must exist
	 * before the first onResume.
	 */
	StartMyDayBar syncController;
	View taskListHolderView;
	View actionBarTop;

	/**
	 * Background of the slider entry captured on ACTION_DOWN, so the listener in setupSlider can
	 * restore it after the temporary yellow highlight.
	 */
	private Drawable touchBackground;
	/**
	 * Down coordinates compared against TouchFeedbackListener.defaultSlop to tell a tap from a
	 * drag on slider entries.
	 */
	float touchDownX;
	float touchDownY;
	/**
	 * Rebuilt by setupDragController on every refreshState, because the drag mode and sort
	 * preferences may have changed while another screen was open.
	 */
	DragSortController dragController;
	/**
	 * Built in createReceivers during onCreate, registered in onResume and unregistered in
	 * onPause.
	 */
	BroadcastReceiver cloudSyncReceiver;
	BroadcastReceiver stopReceiver;

	/**
	 * The cursor currently behind listAdapter. setCursor and swapCursor close the cursor they
	 * replace, and onDestroy closes the last one.
	 */
	Cursor cursor;

	/**
	 * Stays null until the first setCursor call; removeFilter and applyFilter check it to choose
	 * between building an adapter and swapping a cursor.
	 */
	public TaskCursorAdapter listAdapter;

	LinearLayout completedTasksLayout;
	View topDivider;

	public CategoryPanel sliderController;
	RelativeLayout filterBar;

	/**
	 * Passed as the search text to every queryTasks call on the database helper.
	 */
	String searchText;

	/**
	 * Postpone button in the phone action bar; computePostponeX centres the priority/postpone bar
	 * under it.
	 */
	View postponeAnchor;
	/**
	 * Ids affected by the last undoable action. The other undo lists are parallel to it by index,
	 * and an empty list makes undoLast show "nothing to undo".
	 */
	List<String> undoIds;

	/**
	 * Mode passed to saveUndoList; undoLast branches on it to decide which recorded values to
	 * write back.
	 */
	int undoAction;
	List<String> undoStatuses;
	List<String> undoDates;
	List<Integer> undoPriorities;
	List<Integer> undoPositions;
	List<String> undoTitles;
	List<String> undoNotes;

	/**
	 * Bulk action bar shown while rows are selected. On tablets bindViews replaces it with the
	 * tablet container and fills it from a separate layout.
	 */
	ViewGroup actionBar;

	public TextView selectedCount;

	LinearLayout priorityPostponeBar;
	LinearLayout menuPopup;
	TextView headerToday;
	TextView headerPostponed;
	TextView headerAll;
	TextView headerInactive;

	/**
	 * Value from cloudSyncer.getDayOfWeek(false), refreshed in refreshState and passed to every
	 * task query.
	 */
	int queryFlags;

	ImageView filterButton;
	calendar.provider.access.CalendarProvider calendarProvider;

	public ViewGroup mainLayout;
	public DragSortListView taskList;
	TaskListFilter filterState;

	/**
	 * Read from prefs in onCreate and again in refreshState; it picks the tablet layouts and
	 * larger text sizes throughout.
	 */
	boolean isTablet2 = false;

	boolean compactMode = false;

	/**
	 * Bottom of the top bar in pixels, measured once in onWindowFocusChanged. Zero means it is not
	 * measured yet, and the menu and priority bar then fall back to fixed dp margins.
	 */
	int topBarBottom = 0;

	/**
	 * Left margin for the priority/postpone bar, computed by computePostponeX. Zero or less means
	 * it has to be computed again.
	 */
	int postponeX = 0;

	/**
	 * Desired state of the popup menu. Callers flip it first and then call animateMenu, which
	 * shows or hides the popup to match.
	 */
	boolean menuOpen = false;

	/**
	 * When true, list loads restore the saved scroll position. refreshState also leaves the
	 * current tab alone instead of resetting to Today.
	 */
	boolean keepScroll = true;

	/**
	 * Set by the completed block's close button. While it is true, updateCompletedVisibility keeps
	 * the block hidden, and undo mode 5 clears it.
	 */
	boolean completedHidden = false;

	/**
	 * Cloud user id passed to every query. It is -1 until onCreate reads it from prefs.
	 */
	long userId = -1L;

	/**
	 * Passed to AnimationHelper.animateReverse when the menu opens, so the popup ends up VISIBLE
	 * once the animation finishes.
	 */
	Animation.AnimationListener showMenuListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (menuPopup != null) {
				menuPopup.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};

	/**
	 * Counterpart of showMenuListener, used when the menu closes, so the popup ends up GONE after
	 * the animation.
	 */
	Animation.AnimationListener hideMenuListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (menuPopup != null) {
				menuPopup.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	};

	/**
	 * Receives timer ticks on the "myTimer" action while the screen is resumed. It writes the tick
	 * text into the timer view of each visible row whose state is TimerStarted.
	 */
	BroadcastReceiver timerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			String strMessage = extras.getString("TimerOutput");

			// Stores the remaining countdown from the broadcast in the shared filter state, where
			// the row helper can read it.
			filterState.timestamp = extras.getLong("countdownNumber");

			int count = taskList.getChildCount();
			for (int i = 0; i < count; i++) {
				ViewGroup tasklayout = (ViewGroup) taskList.getChildAt(i);
				TextView timer = rowFactory.findTimerText(tasklayout);

				// Only rows that currently exist as list children are updated; rows scrolled out
				// of view pick up timer state when they are bound again.
				String status = rowFactory.getRowState((View) rowFactory.findTimerRow(tasklayout));

				if (status.equals("TimerStarted")) {
					timer.setText(strMessage);
					filterState.resetAction = "started";
					// A "done" tick means the countdown has finished: the row timer is reset and
					// its text is replaced by the end-of-timer string.
					if (strMessage.equals("done")) {
						rowFactory.resetTimer(tasklayout, i, false);

						timer.setText(getString(R.string.TimerEnd));

					}
				}
			}

		}
	};

	/**
	 * Reloads the list, keeping scroll position, when a push-sync broadcast reports that the TASKS
	 * table changed. Other sync types are ignored.
	 */
	private final BroadcastReceiver syncPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getStringExtra("STR_PUSH_SYNC_TYPE")
					.equals(CloudSync2.SyncTable.TASKS.toString())) {
				try {
					refreshTasks(true, true);
				} catch (Exception r) {
					r.printStackTrace();
				}
			}
		}
	};

	/**
	 * Handles taps and swipes reported by TaskListHolder, which wraps the list.
	 */
	public OnCrossListener crossListener = new OnCrossListener() {

		@Override
		public void onCross(int position, int x, int y, boolean onTap, View v) {
			// The order of checks matters. An open slider swallows the tap and closes, the
			// Completed and Assigned views ignore taps, the All view hands the coordinates to
			// alternateScroll, and only a regular list completes the tapped task.
			if (onTap) {

				if (sliderController.isVisible()) {

					showDarkener(false, false);
					sliderController.hide();
					return;
				}
				if (filterState.isCompletedFilter()) {
					return;
				}
				if (filterState.isAssignedFilter()) {
					return;
				}

				if (filterState.isAllFilter()) {
					alternateScroll.openSelectedCategory(x, y);
					return;
				}
				// getRowIdAt returns an empty string when the cursor is closed or the position
				// cannot be read, so such taps complete nothing.
				String uid = getRowIdAt(position);
				if (uid != null && uid.length() > 0) {
					completeTask(uid);
				}
			}
		}

		// A swipe opens the category slider over a darkened background after refreshing the
		// slider's lists.
		@Override
		public void onSwipe(View tasklistHolder) {

			if (sliderController != null) {
				sliderController.refreshLists();

				showDarkener(true, true);

				sliderController.show();
			}

		}
	};

	/**
	 * End listener for the reverse darkener animation and for the duplicate add button animation.
	 * It hides both views so neither stays on screen after fading out.
	 */
	Animation.AnimationListener darkenerListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			View darkener = findViewById(R.id.darkener);
			View btnAdderDummy = findViewById(R.id.btnAdd_Duplic);
			if (darkener != null) {
				darkener.setVisibility(View.GONE);
			}
			if (btnAdderDummy != null) {
				btnAdderDummy.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	};

	/**
	 * Reloads the task list, keeping scroll position, after SharingsNotifier.refreshSharings
	 * reports a result.
	 */
	private final ResultListener sharingsListener = new ResultListener() {

		@Override
		public void onResult(Object parameter) {

			refreshTasks(true, true);

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout inflation and view binding below depend on setContentView having run, and
		// bindViews reads isTablet2 and gapPx, which are set before it.
		setRequestedOrientation(prefs.getOrientationCode());
		setContentView(R.layout.mytasks);
		calendarProvider = new calendar.provider.access.CalendarProvider(this);

		Animation slideDown = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_1);

		gapPx = dp(1);

		paddingPx = dp(5);

		// Reads setting 0 through cloudSyncer into the static Settings.modeEnabled; onStart checks
		// the same setting before calling updateSchema.
		Settings.modeEnabled = cloudSyncer.isSettingEnabled(0);
		isTablet2 = prefs.isTablet();

		cloudSyncer.applyDisplayMode();

		bindViews();
		adjustTopMargin();

		userId = prefs.getCloudUserId();
		CommonUtils.log("cloud_user_id " + userId);
		// The filter state has to exist before updateCompletedVisibility, rowFactory and
		// restoreAdder, which all read or write it.
		filterState = new TaskListFilter(prefs, sliderController);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		stickerSource = new TaskLinkLoader(this, dbHelper);

		// rowFactory receives the shared filterState, so row clicks, expansion and selection
		// written there are seen by this activity.
		rowFactory = new TaskListHelper(this, dbHelper, cloudSyncer, prefs,
				density, filterState, inflater, calendarProvider, screenWidth);

		View alternateRows = findViewById(R.id.scrollViewAlternate);
		LinearLayout alternateHolder = (LinearLayout) findViewById(R.id.scrollViewAlternateHolder);

		alternateScroll = new TaskListRenderer(rowFactory, alternateRows, alternateHolder);

		// Starts with the completed block allowed; updateCompletedVisibility(false, true) then
		// hides it and resets its height until the first completed-task load.
		completedHidden = false;
		updateCompletedVisibility(false, true);
		setupCompletedClose();

		TaskListHolder slhView = (TaskListHolder) findViewById(R.id.taskListHolder);
		taskListHolderView = slhView;
		// Taps and swipes on the list holder arrive in crossListener.
		slhView.setOnCrossListener(crossListener);

		setupListListeners();
		bindHeaders();
		bindAddButton(filterButton);

		// restore filter and sorting after a screen rotation
		restoreAdder(savedInstanceState);

		// Filter settings saved by onStop are reloaded here and the tab styles are applied to
		// match them.
		loadState();

		setupTouchDismiss();

		// Default data is created only on the first run; the preference flag keeps later launches
		// from creating it again.
		if (!prefs.isDatabaseInitialized()) {
			dbHelper.createDefaults();
			prefs.setDatabaseInitialized();
		}

		dbHelper.createIndexes();

		// The receivers must be built here, because onResume registers cloudSyncReceiver and would
		// otherwise register a null receiver.
		createReceivers();

		// Limits the add/search text box to 150 characters.
		CommonUtils.setEditTextMaxLength(adder.editText, 150);
		if (!prefs.isFirstStartDone()) {
			cloudSyncer.prepareSortingStrings();
			prefs.setFirstStartDone();
		}

		cloudSyncer.updateTaskRepeatsIfDue();

		// Assigns sliderController. Many handlers call sliderController.isVisible(), so they rely
		// on this having run before any user input arrives.
		setupSlider();

		SharingsNotifier.updateSharingsLogButton(this, dbHelper, cloudSyncer);

		syncController = new StartMyDayBar(this, prefs, cloudSyncer);
		syncController.bindTouch();

		cloudSyncer.showFeelingsIfDue();

	}

	/**
	 * Row clicks go to rowFactory through onItemClicked, and long presses may open the sort
	 * dialog. Both are ignored while the adder or slider is open.
	 */
	public void setupListListeners() {
		taskList.setItemsCanFocus(false);

		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!adder.isAdding && !sliderController.isVisible()) {
					onItemClicked(parent, view, position);
				}
			}
		});
		taskList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// In "sort_handle" mode a long press on a regular list does nothing, since
				// dragging starts from the handle; in other modes, and in the All or Completed
				// views, it opens the sort dialog. The press is always consumed.
				if (!prefs.getSortDragDropModeTasks().equals("sort_handle")
						|| filterState.isAllOrCompleted()) {
					showSortDialog();
				}
				return true;
			}
		});
	}

	/**
	 * Recomputes the list mode from the current filter and then restyles headers and the completed
	 * block; callers use it after changing filterState.filter.
	 */
	public void applyState() {
		filterState.updateListMode();
		setHeaderStyles();
		updateCompletedVisibility(true, true);
	}

	/**
	 * Same as applyState, except the filter is first reloaded from saved settings.
	 */
	public void loadState() {
		filterState.loadFromSettings();

		setHeaderStyles();
		updateCompletedVisibility(true, true);
	}

	/**
	 * Enters selection mode. selectable is set so onBackPressed clears the selection, the top bar
	 * is swapped for the action bar, and the bar slides in.
	 */
	public void showActionBar() {

		filterState.selectable = true;
		actionBarTop.setVisibility(View.GONE);

		// The 3 px top padding is removed again by hideActionBar.
		mainLayout.setPadding(0, 3, 0, 0);
		actionBar.setVisibility(View.VISIBLE);
		if (isTablet2) {
			setupActionBarTablet();
		} else {

			setupActionBarPhone();

		}
		Animation slideDown = AnimationUtils
				.loadAnimation(this, R.anim.slide_in_2);
		actionBar.startAnimation(slideDown);

	}

	/**
	 * Lets the user choose between the two cleanup screens. Index 0 opens CleanupTasks and index 1
	 * opens GTTasks, matching the order of the items array.
	 */
	public void showCleanupModeDialog() {

		String[] items = {
				getString(R.string.GTModeSelectMostImportantTasks),
				getString(R.string.GTModeGoThroughTasks) };

		final ItemsDialog dialog = new ItemsDialog(this);
		int textSize = 18;
		if (isTablet2) {
			textSize = 22;
		}
		dialog.setTitleTextSize(textSize);
		dialog.createDialog(getString(R.string.Clean_Up), items,
				new ResultListener() {

					@Override
					public void onResult(Object parameter) {
						int item = (Integer) parameter;
						if (item == 0) {
							openCleanupTasks();
						} else if (item == 1) {
							openGTTasks();
						}
						dialog.dismiss();
					}

				}).show();

	}

	public void openSettings() {
		startActivity(new Intent(this, Settings.class));
	}

	/**
	 * Opens the cleanup screen chosen in preferences. The LetMeChoose setting asks each time, and
	 * any unrecognised value falls back to the go-through screen.
	 */
	public void cleanUp() {

		String gtMode = prefs.getCleanupMode();
		if (gtMode.equals(AppPrefs.CleanupMode.GoThrough
				.toString())) {
			openGTTasks();
		} else if (gtMode
				.equals(AppPrefs.CleanupMode.SelectMostImportant
						.toString())) {
			openCleanupTasks();
		} else if (gtMode.equals(AppPrefs.CleanupMode.LetMeChoose
				.toString())) {

			showCleanupModeDialog();

		} else {
			openGTTasks();

		}
	}

	/**
	 * Cleanup is allowed unless monetization applies to it and it has already been started at
	 * least twice. With the counter at 0 or 1 it still opens, and the counter is incremented only
	 * when it opens.
	 */
	private void onCleanupClicked() {
		if (!(cloudSyncer.shouldMonetize(PrefKey.CLEANUP) && prefs.getNrTimeCleanupStarted() >= 2)) {
			applyState();
			cleanUp();
			prefs.incrementCleanupStarted();
		} else {
			cloudSyncer.showMessageOrUpgrade(this, R.string.Clean_Up);
		}
	}

	/**
	 * Only a selection of more than one task asks for confirmation; a single selected task, or an
	 * empty selection, is deleted directly.
	 */
	private void confirmDeleteSelected() {
		int size = filterState.tagFilter.size();
		if (size > 1) {
			confirmDeleteCount(size);
		} else {
			deleteSelectedTasks();
		}
	}

	/**
	 * Timers are stopped before the selection is cleared, because stopSelectedTimers reads the
	 * parallel tagFilter, views and ids lists that clearSelection replaces.
	 */
	private void deleteSelectedTasks() {
		stopSelectedTimers();
		Runnable deleteTasks = new Runnable() {
			@Override
			public void run() {
				// Mode 1 records each task's current status, so undoLast can write it back.
				saveUndoList(filterState.tagFilter, 1);
				// clearSelection(true) inside the loop assigns a new list to tagFilter, but the
				// for-each keeps iterating the original list, whose iterator was obtained before
				// the loop started.
				for (String uid : filterState.tagFilter) {
					dbHelper.markTaskDeleted(uid);
					cloudSyncer.deleteLinkedItems(uid);
					cloudSyncer.refreshTask(uid);
					cloudSyncer.pushCloudChange(CloudSync2.SyncTable.TASKS);
					filterState.expanded = false;
					rowFactory.clearExpandState();
					clearSelection(true);
				}
			}
		};
		// Posted through a Handler created on the calling thread, so the deletions run after the
		// current touch handling returns.
		new Handler().post(deleteTasks);
	}

	/**
	 * Populate only acts on the Today tab. It passes the number of tasks currently listed so the
	 * confirmation can top the list up to eight.
	 */
	private void populateClicked() {
		if (!cloudSyncer.shouldMonetize(PrefKey.POPULATE)) {
			if (filterState.isTodayFilter()) {
				int count = 0;
				if (cursor != null) {
					count = cursor.getCount();
				}
				confirmPopulate(count);
			}
		} else {
			cloudSyncer.showMessageIf(this, true, -1);
		}
	}

	/**
	 * List positions and cursor positions differ while the drag-sort adapter has remapped rows, so
	 * every position lookup goes through the adapter.
	 */
	public int getCursorPosition(int listViewPos) {
		return listAdapter.getCursorPosition(listViewPos);
	}

	/**
	 * Builds a tab caption with the current cursor's row count, for example "Today  (4)" when four
	 * tasks are listed. It returns an empty string if the cursor is missing or closed or the
	 * filter type has no caption.
	 */
	public String filterLabel(FilterType filterType) {
		if (cursor == null || cursor.isClosed()) {
			return "";
		}
		String caption = "";
		int count = cursor.getCount();
		if (filterType == FilterType.AllOpen) {
			caption = getString(R.string.AllOpen);
		} else if (filterType == FilterType.Today) {
			caption = getString(R.string.Today);
		} else if (filterType == FilterType.Postponed) {
			caption = getString(R.string.Postponed);
		} else if (filterType == FilterType.Inactive) {
			caption = getString(R.string.Inactive);
		} else if (filterType == FilterType.InactiveForFilter) {
			caption = getString(R.string.Inactive);
		}

		if (!caption.equals("")) {
			return caption + "  (" + count + ")";
		}

		return "";
	}

	/**
	 * Adds one struck-through row per completed task to the completed block. A null cursor hides
	 * the block instead.
	 */
	private void fillCompletedTasks(Cursor c, boolean scrollReset) {
		if (c == null) {
			updateCompletedVisibility(false, true);

			return;
		}

		int colTitle = c.getColumnIndex("title");
		int colUid = c.getColumnIndex("_id");
		int colCategory = c.getColumnIndex("category");
		int colGoal = c.getColumnIndex("assGoalId");

		int nrCompleted = 0;
		while (c.isAfterLast() == false) {
			String Title = c.getString(colTitle);
			String uid = c.getString(colUid);

			LinearLayout row = null;
			// With a list filter active, only completed tasks whose category and goal id both
			// equal the current filter are shown; otherwise every row in the cursor is shown.
			if (filterState.hideCompleted) {
				String category = c.getString(colCategory);
				String goalId = c.getString(colGoal);

				if (filterState.projectFilter.equals(category)
						&& filterState.contextFilter.equals(goalId)) {
					row = buildCompletedRow(Title, uid);
					completedTasksLayout.addView(row);
					nrCompleted++;

				}

			} else {
				row = buildCompletedRow(Title, uid);

				completedTasksLayout.addView(row);
				nrCompleted++;
			}
			c.moveToNext();
		}
		// The cursor is closed here, so callers must not reuse it.
		c.close();

		// The block is shown only if at least one row was added, and its height is then set from
		// that count.
		if (nrCompleted > 0) {
			updateCompletedVisibility(true, scrollReset);
		} else {
			updateCompletedVisibility(false, scrollReset);
		}

		setCompletedHeight(nrCompleted);
		if (scrollReset)
			taskList.requestLayout();
	}

	/**
	 * Builds one completed-task row. Tapping it opens the task editor with keepScroll set, so the
	 * list returns to the same place afterwards.
	 */
	private LinearLayout buildCompletedRow(String Title, final String uid) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(paddingPx, 0, paddingPx, 0);
		row.setGravity(Gravity.CENTER_VERTICAL);

		row.addView(createTitleView(Title));

		row.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				openEditTaskKeepingList(uid);
			}
		}, 0, R.drawable.bg_shape_selector_newlight) {

		});

		return row;
	}

	/**
	 * Runs on a worker thread from populateInBackground. It takes populate candidates from the
	 * database until the list holds eight tasks. With nrTasks 5 there is room for 3; if only 2
	 * candidates exist, available drops to 2.
	 */
	public void fillTasksFromDb(int nrTasks) {
		int nrProcessed = 0;

		Cursor c = dbHelper.fetchPopulateCandidates(userId);

		int nrTotal = c.getCount();

		// A list that already has eight or more tasks gives zero or a negative number here, so the
		// loop below adds nothing.
		int available = 8 - nrTasks;
		if (nrTotal < available) {
			available = nrTotal;
		}

		List<String> undoAddUids = new ArrayList<String>();

		while (nrProcessed < available) {
			if (c.isAfterLast() == false) {
				String uid = c.getString(c.getColumnIndex("_id"));
				undoAddUids.add(uid);
				c.moveToNext();
			}
			nrProcessed++;
		}

		c.close();
		// Mode 7 records the candidates' statuses and dates before markTaskNew changes them, so
		// undoLast can restore both through restoreDates.
		saveUndoList(undoAddUids, 7);

		for (String uid : undoAddUids) {
			markTaskNew(uid);
		}

		// The sync push and list reload touch views, so they are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cloudSyncer.pushCloudChange(CloudSync2.SyncTable.TASKS);
				if (prefs.isAutoSyncCloud()) {
					new SyncRunner(ToDoList.this, false).start();
				}
				refreshTasks(true, false);
			}

		});

	}

	/**
	 * Item index maps to sort order: 0 auto, 1 priority, 2 date, 3 list, 4 title. Each choice is
	 * saved to preferences and requeried immediately.
	 */
	private void showSortDialog() {

		final String[] items = { getString(R.string.AutoSort),
				getString(R.string.Priority),
				getString(R.string.Date),
				getString(R.string.List),
				getString(R.string.Title) };

		final ItemsDialog dialog = new ItemsDialog(this);

		int textSize = 18;
		if (isTablet2) {
			textSize = 22;
		}
		dialog.setTitleTextSize(textSize);

		dialog.createDialog(getString(R.string.Sort), items, new ResultListener() {

			@Override
			public void onResult(Object parameter) {
				int item = (Integer) parameter;
				if (item == 0) {
					sortAuto();
				} else if (item == 1) {
					sortByPriority();
				} else if (item == 2) {
					sortByDate();
				} else if (item == 3) {
					sortByCategory();
				} else if (item == 4) {
					sortByTitle();
				}
				dialog.dismiss();

			}

		}).show();
	}

	/**
	 * Applies one priority to the given tasks. Mode 3 records each task's priority and sorting
	 * value first, so undo restores both the priority and the position.
	 */
	private void applyBulkAction(int priority, List<String> uids) {

		saveUndoList(uids, 3);
		filterState.expanded = false;
		rowFactory.clearExpandState();
		applyToEach(uids, priority);

		clearSelection(true);

		// A cloud push happens here only when Google Tasks auto-sync is enabled.
		if (prefs.isAutoSyncGoogleTasks()) {
			cloudSyncer.pushCloudChange(CloudSync2.SyncTable.TASKS);
		}
	}

	public void applyToEach(List<String> uids, int priority) {
		for (String uid : uids) {
			updateTaskPriority(priority, uid);
		}
	}

	/**
	 * Raising a "Later" task to priority 3 or 2 also turns it into a "newTask" and pushes that
	 * task before the inherited priority update runs.
	 */
	@Override
	public void updateTaskPriority(int priority, String rowId) {
		if (dbHelper.getTaskStatus(rowId).equals("Later") && (priority == 3 || priority == 2)) {
			dbHelper.setTaskStatus(rowId, "newTask");
			pushTask(rowId);
		}
		super.updateTaskPriority(priority, rowId);
	}

	/**
	 * true shows the alternate scroll view used by the All and Completed views and hides the list;
	 * false does the reverse.
	 */
	private void updateListMode(boolean currViewIsSwipeFilter) {
		View mScrollView = findViewById(R.id.scrollViewAlternate);
		showAltFilterHeader(currViewIsSwipeFilter);

		if (currViewIsSwipeFilter) {
			mScrollView.setVisibility(View.VISIBLE);
			taskList.setVisibility(View.GONE);
		} else {
			mScrollView.setVisibility(View.GONE);
			taskList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps the drag controller and the list in step. The null checks matter because
	 * setHeaderStyles runs from onCreate before setupDragController has created the controller.
	 */
	private void setDragEnabledFlag(boolean enabled) {
		if (dragController != null) {
			dragController.setSortEnabled(enabled);
		}
		if (taskList != null) {
			taskList.setDragEnabled(enabled);
		}
	}

	private void onPostponeFinished() {

	}

	/**
	 * Indents the tablet action bar buttons, only on large tablets. The left margin is 35 dp when
	 * DeviceUtils.isPhone also reports true and 20 dp otherwise.
	 */
	private void setupTabletMargins() {

		if (!DeviceUtils.isLargeTablet(this)) {
			return;
		}

		Log.d("isBigTablet", "isBigTablet " + DeviceUtils.isLargeTablet(this));

		int margin = ViewHelpers.dpToPixels(this, DeviceUtils.isPhone(this) ? 35 : 20);

		Log.d("setMarginsBigTablet", "leftMargin " + margin);

		View rlActionBarBtnPostponeAB = actionBar.findViewById(R.id.btnPostponeABTablet);
		View llActionBarBtnPriority = actionBar.findViewById(R.id.llPriorityTablet);
		View rlActionBarBtnTrash = actionBar.findViewById(R.id.btnTrashABTablet);
		View btnBulkChangeList = actionBar.findViewById(R.id.btnBulkChangeListTablet);

		LinearLayout.LayoutParams postponeParams = (LinearLayout.LayoutParams) rlActionBarBtnPostponeAB.getLayoutParams();
		postponeParams.leftMargin = margin;

		rlActionBarBtnPostponeAB.setLayoutParams(postponeParams);

		LinearLayout.LayoutParams priorityParams = (LinearLayout.LayoutParams) llActionBarBtnPriority.getLayoutParams();
		priorityParams.leftMargin = margin;
		llActionBarBtnPriority.setLayoutParams(priorityParams);

		LinearLayout.LayoutParams trashParams = (LinearLayout.LayoutParams) rlActionBarBtnTrash.getLayoutParams();
		trashParams.leftMargin = margin;
		rlActionBarBtnTrash.setLayoutParams(trashParams);

		LinearLayout.LayoutParams bulkChangeParams = (LinearLayout.LayoutParams) btnBulkChangeList.getLayoutParams();
		bulkChangeParams.leftMargin = margin;
		btnBulkChangeList.setLayoutParams(bulkChangeParams);
	}

	/**
	 * Themes the phone action bar and wires its buttons. Each ImageTouchListener swaps between the
	 * normal and pressed icon returned by Settings; postpone here opens the priority/postpone bar
	 * through onPostponeButton.
	 */
	private void setupActionBarPhone() {

		View actionBarOuter = actionBar.findViewById(R.id.rlActionbarOuter);
		View actionBarLeft = actionBar.findViewById(R.id.llActionBarLeftPart);
		actionBarOuter.setBackgroundResource(Settings.getActionBarBackground());
		actionBarLeft.setBackgroundResource(Settings.getActionBarLeftBackground());

		ImageView imgCompletedAB = (ImageView) actionBar.findViewById(R.id.imgCompletedAB);

		ImageView imgPostponeAB = (ImageView) actionBar.findViewById(R.id.imgPostponeAB);
		ImageView imgTrashAB = (ImageView) actionBar.findViewById(R.id.imgTrashAB);
		ImageView imgCancel = (ImageView) actionBar.findViewById(R.id.imgCancel);
		View btnCancel = actionBar.findViewById(R.id.btnCancel);

		int resCompleted = Settings.getCompleteIcon(false);
		int resPostpone = Settings.getPostponeIcon(false);
		int resTrash = Settings.getTrashIcon(false);

		imgCompletedAB.setImageResource(resCompleted);
		imgPostponeAB.setImageResource(resPostpone);
		imgTrashAB.setImageResource(resTrash);

		int completePressed = Settings.getCompleteIcon(true);
		int postponePressed = Settings.getPostponeIcon(true);
		int trashPressed = Settings.getTrashIcon(true);

		imgCompletedAB.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				completeSelected();
			}
		}, resCompleted, completePressed));

		imgPostponeAB.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				onPostponeButton();
			}
		}, resPostpone, postponePressed));

		imgTrashAB.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				confirmDeleteSelected();
			}
		}, resTrash, trashPressed));

		imgCancel.setImageResource(Settings.getCancelIcon());
		btnCancel.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				clearSelection(true);
			}
		}, 0, 0));

	}

	/**
	 * Caches the main views. On tablets the action bar and selected-count views are replaced by
	 * their tablet variants before anything uses them.
	 */
	private void bindViews() {

		mainLayout = (ViewGroup) findViewById(R.id.mainll1);
		mainLayout.setBackgroundResource(Settings.getMainBackground());

		taskList = (DragSortListView) findViewById(android.R.id.list);

		topDivider = findViewById(R.id.topDivider);
		filterBar = (RelativeLayout) findViewById(R.id.rlFilter1);

		actionBarTop = findViewById(R.id.llActionBarTop);
		actionBar = (ViewGroup) findViewById(R.id.llActionBar_ToDo);
		selectedCount = (TextView) findViewById(R.id.txtNrSelected);

		if (isTablet2) {
			setupActionBarToDoTablet();
			selectedCount = (TextView) findViewById(R.id.txtNrSelectedTablet);
		} else {
			// The dark theme leaves a gapPx strip under the phone action bar; other themes use no
			// padding.
			if (Settings.isDarkTheme()) {
				actionBar.setPadding(0, 0, 0, gapPx);
			} else {
				actionBar.setPadding(0, 0, 0, 0);
			}
		}

		priorityPostponeBar = (LinearLayout) findViewById(R.id.llPriorityPostpone);

		toDoButton = (ImageView) findViewById(R.id.btnToDoList);

		headerToday = (TextView) findViewById(R.id.txtHeaderToday);
		headerPostponed = (TextView) findViewById(R.id.txtHeaderPostponed);
		headerAll = (TextView) findViewById(R.id.txtHeaderAll);
		headerInactive = (TextView) findViewById(R.id.txtHeaderInactive);

		filterButton = (ImageView) findViewById(R.id.btnFilter);

		postponeAnchor = findViewById(R.id.btnPostponeAB);

		hideGoHereHint();
	}

	/**
	 * The extra is removed before acting, so a later refreshState on the same intent does not open
	 * the adder again.
	 */
	private void handleAddTaskIntent() {
		if (getIntent().hasExtra("ACTION_ADD_TASK")) {
			getIntent().removeExtra("ACTION_ADD_TASK");

			onAddButtonPressed();

		}

	}

	/**
	 * Opens the adder and shows the keyboard on the text box after 300 ms.
	 */
	private void handleQuickAdd() {
		if (hasQuickAddExtra()) {
			onAddButtonPressed();
			KeyboardUtil.showKeyboardDelayed(this, (EditText) findViewById(R.id.edittext), 300);
		}
	}

	/**
	 * Reports the quick-add extra once; removing it makes later calls on the same intent return
	 * false.
	 */
	private boolean hasQuickAddExtra() {
		if (getIntent().hasExtra("quick_add")) {
			getIntent().removeExtra("quick_add");
			return true;
		}
		return false;
	}

	/**
	 * One-shot like hasQuickAddExtra; refreshState uses it to force the Today tab when the screen
	 * is opened from the widget.
	 */
	private boolean isFromWidget() {
		if (getIntent().hasExtra("IsfromWidget")) {
			getIntent().removeExtra("IsfromWidget");
			return true;
		}
		return false;
	}

	private void hideGoHereHint() {
		View txtHintTasksGoHere = findViewById(R.id.txtHintTasksGoHere);
		if (txtHintTasksGoHere != null) {
			txtHintTasksGoHere.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows at most one hint per call. The strike-through hint comes first until it is marked
	 * shown; after that the drag-sort hint appears only with auto sort, long-click drag mode and
	 * the hint not yet shown. Marking happens in the dialog's result listener.
	 */
	private void showSortHint() {
		ResultListener func = null;
		int txt = 0;
		if (!prefs.isHintStrikeThroughTasksShown()) {
			func = new ResultListener() {
				@Override
				public void onResult(Object parameter) {
					prefs.markHintStrikeThroughTasksShown();

				}
			};
			txt = R.string.HintStrikeThroughTasks;
		} else {

			if (!prefs.getSortTasksBy().equals("")) {
				return;
			}

			if (!prefs.getSortDragDropModeTasks().equals("sort_longclick")) {
				return;
			}

			if (prefs.isHintSortByDragShown()) {
				return;
			}

			func = new ResultListener() {
				@Override
				public void onResult(Object parameter) {
					prefs.markHintSortByDragShown();

				}
			};
			txt = R.string.HintSortTasksByDrag;
		}

		DialogHelper.showConfirmDialog(ToDoList.this, getString(txt), func);

	}

	/**
	 * multiSelect is the flag onPostponeButton reads to decide whether to show or hide this bar.
	 */
	private void showPriorityBar() {
		filterState.multiSelect = true;
		priorityPostponeBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs until the hint is marked shown. The first non-empty list marks it shown for good and
	 * hides it; an empty list shows a tappable hint that opens the adder. A null cursor leaves the
	 * hint unchanged.
	 */
	private void updateHintVisibility() {
		if (!prefs.isHintTaskViewShown()) {
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					prefs.markHintTaskViewShown();

					View txtHintTasksGoHere = (TextView) findViewById(R.id.txtHintTasksGoHere);
					if (txtHintTasksGoHere != null) {
						txtHintTasksGoHere.setVisibility(View.GONE);
					}

				} else {
					TextView txtHintTasksGoHere = (TextView) findViewById(R.id.txtHintTasksGoHere);
					if (txtHintTasksGoHere != null) {
						txtHintTasksGoHere.setVisibility(View.VISIBLE);
						txtHintTasksGoHere.setTextColor(Color.LTGRAY);
						int txtSize = 20;
						if (isTablet2) {
							txtSize = 24;
						}
						txtHintTasksGoHere.setTextSize(TypedValue.COMPLEX_UNIT_SP, txtSize);
						txtHintTasksGoHere.setTypeface(ViewHelpers.getRobotoRegular(this));
						txtHintTasksGoHere.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onAddButtonPressed();
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Opens the adder for a new task already assigned to the given list.
	 */
	private void openTaskNew(ListEntry entry) {

		adder.setType(TaskAdder.AdderType.Task);
		adder.show(true);
		adder.setCategory(entry);
		setAdderVisible(true, true);

	}

	/**
	 * Decides whether loadTasksAsync must build a new adapter rather than swap the cursor. That
	 * happens when the drag mode no longer matches the filter state, a Settings change flag is
	 * set, or no adapter exists yet.
	 */
	private boolean shouldRebuildAdapter() {

		if (prefs.getSortDragDropModeTasks().equals("sort_handle")) {

			if (!filterState.isHandleMode()) {
				return true;
			}
		}

		if (prefs.getSortDragDropModeTasks().equals("sort_longclick")) {
			if (!filterState.isLongClickMode()) {
				return true;
			}
		}

		// Each flag is cleared when it triggers a rebuild. Because the method returns on the first
		// flag it finds, any other set flags stay set and trigger another rebuild on a later call.
		if (Settings.taskListChanged) {
			Settings.taskListChanged = false;
			return true;
		}

		if (Settings.fontChanged) {
			Settings.fontChanged = false;
			return true;
		}

		if (Settings.textSizeChanged) {
			Settings.textSizeChanged = false;
			return true;
		}

		if (Settings.rowLayoutChanged) {
			Settings.rowLayoutChanged = false;
			return true;
		}

		if (taskList.getAdapter() == null) {
			return true;
		}

		return false;

	}

	/**
	 * Passes the current list mode, tab, category and goal id so the go-through screen works on
	 * the same tasks.
	 */
	private void openGTTasks() {

		Intent intent = new Intent(this, GTTasks.class);
		intent.putExtra("cleanup_filter",
				filterState.listMode);
		intent.putExtra("cleanup_state", filterState.filter.toString());
		intent.putExtra("cleanup_category",
				filterState.projectFilter.toString());
		intent.putExtra("cleanup_assGoalId",
				filterState.contextFilter);

		startActivity(intent);

	}

	/**
	 * Builds a new adapter around c. The old cursor is closed only after the list has switched
	 * adapters, and only if it differs from c and is still open.
	 */
	public void setCursor(Cursor c) {
		Cursor old = this.cursor;

		listAdapter = new TaskCursorAdapter(ToDoList.this, c, false);
		taskList.setAdapter(listAdapter);

		this.cursor = c;
		if (old != null && old != c && !old.isClosed()) {
			old.close();
		}
	}

	/**
	 * Keeps the adapter and replaces only its cursor, which keeps row views and drag state. The
	 * returned old cursor is closed under the same conditions as in setCursor.
	 */
	private void swapCursor(Cursor c) {
		CommonUtils.log("changeCursor getCount: "
				+ c.getCount());
		Cursor old = listAdapter.swapCursor(c);

		this.cursor = c;
		if (old != null && old != c && !old.isClosed()) {
			old.close();
		}

	}

	/**
	 * Runs 600 ms later, so a struck-through row stays visible for that long. It then collapses
	 * rows, clears the selection with a reload and refreshes the completed block.
	 */
	private void resetToTodayScrollHandler() {
		Handler handler = new Handler();
		long when = SystemClock.uptimeMillis() + 600;
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				filterState.expanded = false;
				rowFactory.clearExpandState();
				clearSelection(true);

				loadCompletedTasks(false);

			}
		}, when);

	}

	/**
	 * Converts dp to pixels with rounding, for example dp(5) at density 2.0 gives (int)(10.5),
	 * which is 10.
	 */
	private int dp(int pixel) {
		return (int) (pixel * density + 0.5f);
	}

	/**
	 * Completes every selected task. Mode 0 records statuses before any change, and a single cloud
	 * push follows the loop.
	 */
	private void completeSelected() {
		stopSelectedTimers();
		saveUndoList(filterState.tagFilter, 0);
		for (String uid : filterState.tagFilter) {
			markTaskDone(uid);
		}
		resetToTodayScrollHandler();

		cloudSyncer.pushCloudChange(CloudSync2.SyncTable.TASKS);

	}

	/**
	 * The popup is inflated lazily the first time the menu opens and added to the main layout, so
	 * it stays attached afterwards.
	 */
	private void createMenuPopup() {
		menuPopup = (LinearLayout) this.inflater.inflate(
				R.layout.mytasks_todomenu, null);
		mainLayout.addView(menuPopup);

		setupMenuPopup();

	}

	/**
	 * Right-aligns a 250 dp popup 15 dp from the screen edge. At density 3 and a screen 1080 px
	 * wide, the width is 750 px and the right margin 45 px, so the left margin is 1080 - 45 - 750
	 * = 285.
	 */
	private void setupMenuPopup() {

		menuPopup.setBackgroundResource(Settings.getMenuBackground());

		int marginTop = dp(55);
		// Once the top bar has been measured, the popup sits 5 dp below it instead of at a fixed
		// 55 dp.
		if (topBarBottom != 0) {
			marginTop = dp(5) + topBarBottom;
		}

		int widthDp = 250;
		int px = dp(widthDp);
		int mlpx = 15;
		int mrpx = screenWidth - dp(mlpx) - px;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				px, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(mrpx, marginTop, dp(15), 0);

		menuPopup.setLayoutParams(params);

		View rlUndo = menuPopup.findViewById(R.id.llUndo);
		View rlSort = menuPopup.findViewById(R.id.llSort);
		View rlCleanup = menuPopup.findViewById(R.id.llCleanup);
		View rlPopulate = menuPopup.findViewById(R.id.llPopulate);
		View rlSettings = menuPopup.findViewById(R.id.llSettings);
		View rlMore = menuPopup.findViewById(R.id.llMore);
		View rlSync = menuPopup.findViewById(R.id.llSync);
		View rlExit = menuPopup.findViewById(R.id.llExit);
		View rlPremium = menuPopup.findViewById(R.id.llPremium);
		View dividerPremium = menuPopup.findViewById(R.id.dividerMenuPremium);

		int vPrem = View.VISIBLE;
		// The premium entry and its divider are hidden together when prefs say so.
		if (!prefs.showPremiumMenu()) {
			vPrem = View.GONE;
		}

		rlPremium.setVisibility(vPrem);
		dividerPremium.setVisibility(vPrem);

		// Each entry runs its action and then closes the menu without animation.
		rlUndo.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				undoLast();
				closeMenu(false);

			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

		rlSettings.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				openSettings();
				closeMenu(false);

			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

		rlCleanup.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {

				onCleanupClicked();
				closeMenu(false);
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

		rlPopulate.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {
					@Override
					public void onResult(Object parameter) {
						populateClicked();
						closeMenu(false);
					}
				}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

		rlSort.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				showSortDialog();
				closeMenu(false);

			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

		rlMore.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				openMore();
				closeMenu(false);

			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

		rlSync.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {

				openSyncSource();
				closeMenu(false);

			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

		rlPremium.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {

				cloudSyncer.openFreemium();
				closeMenu(false);

			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));

		TextView txtUndo = (TextView) menuPopup.findViewById(R.id.txtUndo);
		TextView txtSort = (TextView) menuPopup.findViewById(R.id.txtSort);
		TextView txtCleanup = (TextView) menuPopup
				.findViewById(R.id.txtCleanup);
		TextView txtPopulate = (TextView) menuPopup
				.findViewById(R.id.txtPopulate);
		TextView txtSetting = (TextView) menuPopup
				.findViewById(R.id.txtSettings);
		TextView txtMore = (TextView) menuPopup.findViewById(R.id.txtMore);
		TextView txtSync = (TextView) menuPopup.findViewById(R.id.txtSync);
		TextView txtPremium = (TextView) menuPopup
				.findViewById(R.id.txtPremium);

		TextSizeUtil.setLargeText(txtUndo, isTablet2);
		TextSizeUtil.setLargeText(txtSort, isTablet2);
		TextSizeUtil.setLargeText(txtCleanup, isTablet2);
		TextSizeUtil.setLargeText(txtPopulate, isTablet2);
		TextSizeUtil.setLargeText(txtSetting, isTablet2);
		TextSizeUtil.setLargeText(txtMore, isTablet2);
		TextSizeUtil.setLargeText(txtSync, isTablet2);
		TextSizeUtil.setLargeText(txtPremium, isTablet2);

	}

	/**
	 * Applies menuOpen. Opening builds the popup if needed and recomputes which entries are
	 * visible before showing it; closing hides an existing popup.
	 */
	private void animateMenu(boolean anim) {
		if (menuOpen) {
			if (menuPopup == null) {
				createMenuPopup();
			}

			View llUndo = menuPopup.findViewById(R.id.llUndo);
			View llPopulate = menuPopup.findViewById(R.id.llPopulate);
			View llSync = menuPopup.findViewById(R.id.llSync);

			View dividerPop = menuPopup.findViewById(R.id.dividerPop);
			View dividerUndo = menuPopup.findViewById(R.id.dividerUndo);
			View dividerSync = menuPopup.findViewById(R.id.dividerSync);

			// Undo is offered whenever undoIds is non-empty, which includes the single placeholder
			// id recorded by mode 5.
			if (undoIds != null && undoIds.size() != 0) {

				llUndo.setVisibility(View.VISIBLE);
				dividerUndo.setVisibility(View.VISIBLE);
			} else {
				llUndo.setVisibility(View.GONE);
				dividerUndo.setVisibility(View.GONE);
			}

			// Sync appears if any of Google Tasks, calendar provider or cloud auto-sync is
			// enabled.
			if (prefs.isAutoSyncGoogleTasks() || prefs.isCalendarProviderEnabled()
					|| prefs.isAutoSyncCloud()) {
				llSync.setVisibility(View.VISIBLE);
				dividerSync.setVisibility(View.VISIBLE);
			} else {
				llSync.setVisibility(View.GONE);
				dividerSync.setVisibility(View.GONE);
			}

			llPopulate.setVisibility(View.GONE);
			dividerPop.setVisibility(View.GONE);
			// Populate appears only on the Today tab with fewer than eight listed tasks and at
			// least one candidate in the database; hasRows runs a query each time the menu opens.
			if (filterState.isTodayFilter()
					&& cursor != null && cursor.getCount() < 8) {

				if (hasRows()) {
					llPopulate.setVisibility(View.VISIBLE);
					dividerPop.setVisibility(View.VISIBLE);

				} else {
					llPopulate.setVisibility(View.GONE);
					dividerPop.setVisibility(View.GONE);

				}

			} else {
				llPopulate.setVisibility(View.GONE);
				dividerPop.setVisibility(View.GONE);

			}

			if (anim) {
				AnimationHelper.animateReverse(menuPopup,
						(long) AnimationConstants.animationDuration, showMenuListener);
			} else {
				menuPopup.setVisibility(View.VISIBLE);

			}
			return;
		}

		if (menuPopup != null) {
			if (anim) {

				AnimationHelper.animate(menuPopup,
						(long) AnimationConstants.animationDuration, hideMenuListener);
			} else {
				menuPopup.setVisibility(View.GONE);

			}

		}

	}

	/**
	 * Reverts the last recorded action by mode, pushes the change, empties undoIds so a second
	 * undo shows the nothing-to-undo toast, and reloads the list.
	 */
	public void undoLast() {
		if (cloudSyncer.shouldMonetize(PrefKey.UNDO)) {
			cloudSyncer.openFreemium();
			return;
		}

		// Mode 5 only re-shows the completed block. It returns before undoIds is cleared, so undo
		// stays offered in the menu.
		if (undoAction == 5) {
			completedHidden = false;
			loadCompletedTasks(true);
			return;
		}

		if (undoIds == null) {
			return;
		}

		int nrTasks = undoIds.size();
		if (nrTasks == 0) {
			Toast.makeText(this, getString(R.string.NothingToBeUndone), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (undoAction == 0 || undoAction == 1) {
			for (int i = 0; i < nrTasks; i++) {
				String rowId = undoIds.get(i);
				String status = "newTask";
				// When the recorded status list does not line up with the ids, every task falls
				// back to "newTask".
				if (undoStatuses.size() == nrTasks) {
					status = undoStatuses.get(i);
				}
				dbHelper.setTaskStatus(rowId, status);

			}
		} else if (undoAction == 2) {
			restoreDates(nrTasks);
		} else if (undoAction == 3) {

			// Writes back each task's recorded priority and sorting value, which
			// saveUndoPriorities stored in the same order as undoIds.
			for (int i = 0; i < nrTasks; i++) {
				String rowId = undoIds.get(i);
				int priority = undoPriorities.get(i);
				int position = undoPositions.get(i);

				dbHelper.updateTaskPriority(rowId, priority);
				dbHelper.updateSortingString(rowId, position);
			}
		} else if (undoAction == 4) {
			// Mode 4 is recorded when tasks are set active, so undo puts every id back to
			// "inactive" without reading undoStatuses.
			for (int i = 0; i < nrTasks; i++) {
				String rowId = undoIds.get(i);
				dbHelper.setTaskStatus(rowId, "inactive");
			}
		} else if (undoAction == 6) {
			// undoTitles holds each task's category and undoNotes its goal id, as read in
			// saveUndoTitles, and both go back through updateTaskCategoryAndGoal.
			for (int i = 0; i < nrTasks; i++) {

				String uid = undoIds.get(i);

				String title = undoTitles.get(i);
				String notes = undoNotes.get(i);

				dbHelper.updateTaskCategoryAndGoal(uid, title, notes);

			}
		} else if (undoAction == 7) {
			restoreDates(nrTasks);

		}

		cloudSyncer.pushCloudChange(CloudSync2.SyncTable.TASKS);
		undoIds = new ArrayList<String>();

		refreshTasks(true, true);

	}

	/**
	 * Restores status and date for modes 2 and 7. Missing or mismatched recorded lists fall back
	 * to "newTask" and the current time.
	 */
	private void restoreDates(int nrTasks) {
		for (int i = 0; i < nrTasks; i++) {
			String rowId = undoIds.get(i);
			String date = CommonUtils.now("yyyy-MM-dd HH:mm:ss", true);
			String status = undoStatuses.size() == nrTasks ? undoStatuses.get(i) : "newTask";
			if (undoDates.size() == nrTasks) {
				date = undoDates.get(i);
			}
			dbHelper.setTaskStatus(rowId, status);
			dbHelper.updateTaskDateGT(rowId, date);
		}
	}

	/**
	 * Searches only the rows currently laid out in the list; if the task's row is scrolled out of
	 * view, nothing is drawn.
	 */
	private void strikeThroughRow(String uid) {
		if (uid == null) {
			return;
		}

		Integer nrRows = taskList.getChildCount();
		for (int i = 0; i < nrRows; i++) {
			ViewGroup row = (ViewGroup) taskList.getChildAt(i);

			String uidForPos = rowFactory.getRowId((View) rowFactory
					.findTimerRow(row));

			if (uidForPos.equals(uid)) {
				doStrikeThrough(row);

				return;
			}
		}

	}

	/**
	 * An empty sort order means auto sort. Each sort method stores the choice in the filter state
	 * and in prefs, then requeries synchronously and restyles the sort footer.
	 */
	private void sortAuto() {
		filterState.sortOrder = "";
		prefs.setSortTasksBy("");
		queryTasks();
		setHeaderStyles();
	}

	private void sortByPriority() {
		filterState.sortOrder = "Priority";
		prefs.setSortTasksBy("Priority");
		queryTasks();
		setHeaderStyles();

	}

	private void sortByCategory() {
		filterState.sortOrder = "Category";

		prefs.setSortTasksBy("Category");

		queryTasks();
		setHeaderStyles();

	}

	private void sortByTitle() {
		filterState.sortOrder = "Title";

		prefs.setSortTasksBy("Title");

		queryTasks();
		setHeaderStyles();

	}

	private void sortByDate() {
		filterState.sortOrder = "DateGT";

		prefs.setSortTasksBy("DateGT");

		queryTasks();
		setHeaderStyles();

	}

	/**
	 * Moves a task back onto the current day as a new task and reschedules it with the same
	 * status.
	 */
	private void markTaskNew(String rowId) {
		dbHelper.updateTaskDate(rowId);
		dbHelper.setTaskStatus(rowId, "newTask");
		cloudSyncer.rescheduleTask(rowId, "newTask");
	}

	/**
	 * Completes the task in the database, requests Google sync when completed tasks are synced,
	 * and strikes the row through at once, before the delayed reload removes it.
	 */
	public void markTaskDone(String rowId) {
		dbHelper.completeTask(rowId);
		if (prefs.syncCompletedTasks()) {
			cloudSyncer.requestGoogleSync(rowId);
		}

		// In the All view, which is drawn by alternateScroll, the strike-through is applied to
		// that view's scrollGroup instead of a list row.
		if (filterState.isAllFilter()) {
			doStrikeThrough(alternateScroll.scrollGroup);
		} else {
			strikeThroughRow(rowId);
		}

		cloudSyncer.refreshTask(rowId);

	}

	/**
	 * Reopens a list filter by its name after an editor returns a changed title. Empty names and
	 * the list already filtered on are ignored.
	 */
	private void openCategory(String CategoryName) {
		if (!CommonUtils.isNotEmpty(CategoryName)) {
			return;
		}

		if (!filterState.projectFilter
				.equals(CategoryName)) {
			filterState.projectFilter = CategoryName;

			ListEntry listentry = new ListEntry();
			listentry.title = CategoryName;

			// While a goal is filtered, the entry keeps that goal id and goal type; otherwise the
			// category's id is looked up by its title.
			if (CommonUtils.isNotEmpty(filterState.contextFilter)) {
				listentry.goalId = filterState.contextFilter;
				listentry.type = ListEntry.ListEntryType.Goals;
			} else {
				listentry.type = ListEntry.ListEntryType.Categories;
				Cursor c = dbHelper.getCategoryByTitle(CategoryName);
				if (c != null) {
					if (c.getCount() > 0) {
						listentry.goalId = c.getString(c
								.getColumnIndex("_id"));
					}
					c.close();
				}
			}

			applyFilter(listentry, filterState.filter);
		}
	}

	private void openSyncSource() {
		cloudSyncer.startSyncFor(AppPrefs.SyncSource.GTasksOrCloud);
	}

	private void openMore() {
		startActivity(new Intent(this, More.class));
	}

	/**
	 * Registers the three receivers that onPause and onDestroy later unregister; refreshState then
	 * does the full reload.
	 */
	@Override
	public void onResume() {
		super.onResume();

		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		mainLayout.setBackgroundResource(Settings.getMainBackground());

		registerReceiver(syncPushReceiver, new IntentFilter(
				"com.selnevik.egoTimer.BROADCAST_PUSH_SYNC_COMPLETE"));
		registerReceiver(cloudSyncReceiver, new IntentFilter(
				"com.selnevik.egoTimer.BROADCAST_CLOUD_COMPLETE"));
		registerReceiver(timerReceiver, new IntentFilter("myTimer"));

		syncController.refreshLayout();

		refreshState();

	}

	/**
	 * Called from refreshState. It starts any due syncs, queues an auto backup when one is due and
	 * handles the one-time "fromStep4" extra.
	 */
	private void onResumeSetup() {
		cloudSyncer.startSyncsIfDue(this);

		if (prefs.isAutoBackupDue()) {
			AutoBackup_Service.Companion.enqueue(this, new Data.Builder(),
					AutoBackup_Service.class.getName());
		}

		toDoButton.setImageResource(Settings.getToDoButtonIcon(isTablet2));

		if (getIntent().hasExtra("fromStep4")) {
			dbHelper.updateConfigValue("DataInitNaiveState", "false");

			if (prefs.isAutoSyncGoogleTasks()) {
				cloudSyncer.pushCloudChange(CloudSync2.SyncTable.TASKS);
			}
		}

		cloudSyncer.runWeeklyCheck();
	}

	/**
	 * Writes the new date or inactive state for each task on a worker thread. After each write it
	 * posts clearSelection(true) and a task refresh to the UI thread, so the list reloads once per
	 * task.
	 */
	public void saveTasksAsync(final List<String> uids, final String date,
			final boolean inactive) {
		Thread persist = new Thread(new Runnable() {
			@Override
			public void run() {
				for (final String rowId : uids) {
					saveTaskDate(rowId, date, inactive);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							clearSelection(true);
							if (counter == -1) {
								onPostponeFinished();
							} else {
								cloudSyncer.refreshTask(rowId);
							}

						}
					});

				}

			}
		});
		persist.start();
	}

	/**
	 * Creates the category only for a non-empty name, then assigns it to every given task with an
	 * empty goal id.
	 */
	public void addCategoryToTasks(String catName, ArrayList<String> uids) {
		if (catName != null && catName.length() != 0) {
			addCategory(catName);

			cloudSyncer.pushCloudChange(CloudSync2.SyncTable.CATEGORIES);
		}

		for (String uid : uids) {
			dbHelper.updateTaskCategoryAndGoal(uid, catName, "");
		}
		filterState.expanded = false;
		rowFactory.clearExpandState();
		clearSelection(true);
	}

	/**
	 * On accept, the top-up runs on a worker thread; on decline the dialog just closes.
	 */
	private void confirmPopulate(final int nrTasks) {
		final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));

		String title = getString(R.string.Populate);
		String question = getString(R.string.Confirm);
		ResultListener onAccept = new ResultListener() {

			@Override
			public void onResult(Object parameter) {

				populateInBackground(nrTasks);

				dialog.dismiss();
			}
		};

		ResultListener onDecline = new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				dialog.dismiss();
			}
		};

		dialog.createDialog(title, question, onAccept, onDecline);
		dialog.show();
	}

	private void populateInBackground(final int nrTasks) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				fillTasksFromDb(nrTasks);
			}
		}).start();
	}

	/**
	 * The question reads as the delete string, the count and the tasks string, each separated by
	 * two spaces.
	 */
	private void confirmDeleteCount(int tasksToDel) {
		final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));

		String question = getString(R.string.Del) + "  "
				+ Integer.toString(tasksToDel) + "  "
				+ getString(R.string.Tasks);

		ResultListener onAccept = new ResultListener() {

			@Override
			public void onResult(Object parameter) {

				deleteSelectedTasks();

				dialog.dismiss();
			}
		};

		ResultListener onDecline = new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				dialog.dismiss();
			}
		};

		dialog.createDialog(null, question, onAccept, onDecline);
		dialog.show();
	}

	private void setKeepScroll(boolean keepScroll) {
		this.keepScroll = keepScroll;
	}

	/**
	 * Opens the list picker for the given tasks. Picking a goal sets category and goal id, picking
	 * the inactive entry sets the tasks inactive, and any other list sets the category with an
	 * empty goal id.
	 */
	public void showCategoryPicker(final ArrayList<String> uids) {

		CategorySelectListener onCategorySelected = new CategorySelectListener() {

			@Override
			public void onSelectFromGoals() {
				openCategorySelector("tasks", uids);

				hidePriorityBar();
				filterState.expanded = false;
				rowFactory.clearExpandState();
				clearSelection(true);

			}

			@Override
			public void onCategoryPicked(ListEntry listentry) {

				// Mode 6 stores each task's current category and goal id before they are
				// overwritten.
				saveUndoList(uids, 6);

				if (listentry.type == ListEntry.ListEntryType.Goals) {
					for (String rowId : uids) {

						dbHelper.updateTaskCategoryAndGoal(rowId, listentry.title, listentry.goalId);
					}
				} else if (listentry.type == ListEntry.ListEntryType.InactiveTasks) {
					for (String rowId : uids) {

						dbHelper.setTaskStatus(rowId, "inactive");
					}
				} else {
					for (String rowId : uids) {

						dbHelper.updateTaskCategoryAndGoal(rowId, listentry.title, "");
					}

				}

				filterState.expanded = false;
				rowFactory.clearExpandState();
				clearSelection(true);
				cloudSyncer.pushCloudChange(CloudSync2.SyncTable.TASKS);

			}

			@Override
			public void onCategoryAdded(String catName) {

				addCategoryToTasks(catName, uids);
			}

		};

		// Adding a new list from the picker requires at least one existing category and a mode
		// other than "SIMPLE".
		boolean catAddAllowed = cloudSyncer.getCategoryCount() != 0
				&& !prefs.getMode().equals("SIMPLE");

		if (inflater == null) {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		CategoryDialog cpGoals = new CategoryDialog(this, dbHelper,
				cloudSyncer,
				prefs, onCategorySelected, screenWidth, inflater,
				density, userId);

		cpGoals.showCategoryDialogWithGoals(catAddAllowed, true, true, false, CategoryListBuilder.InactiveMode.HideFeature);

	}

	/**
	 * Opens the task editor with request code 10. keepScroll is set so the reload on return
	 * restores the scroll position, and the expanded row is passed only while a row is expanded.
	 */
	public void openEditTaskKeepingList(String uid) {
		setKeepScroll(true);

		Intent i = new Intent(ToDoList.this, EditTask.class);
		Bundle b = new Bundle();
		b.putString("RowId", uid);
		b.putString("origin", "Tasks");

		if (filterState.expanded) {
			b.putInt("currentChildPos",
					filterState.selectedId);
		}

		b.putBoolean("bool_preserve_state", true);
		b.putString("TasksShown", filterState.filter
				.toString());
		b.putString("strFiltering",
				filterState.listMode);

		i.putExtras(b);
		startActivityForResult(i, 10);

	}

	/**
	 * Codes 13 and 14 come from the category and goal editors; when a list filter is active and
	 * the title changed, the filter is reapplied under the new name. Code 1002 passes speech
	 * recognition results on as suggestions.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		SharingsNotifier.handleActivityResult(this, dbHelper, cloudSyncer,
				requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 13:
				if (filterState.getHideCompleted()) {
					if (data != null) {
						if (data.hasExtra("CHANGED_TITLE")) {
							String changedTitle = data.getStringExtra("CHANGED_TITLE");
							data.removeExtra("CHANGED_TITLE");

							openCategory(changedTitle);
						}
					}
				}

				break;

			case 14:
				if (filterState.getHideCompleted()) {
					if (data != null) {
						if (data.hasExtra("CHANGED_TITLE")) {
							String changedTitle = data.getStringExtra("CHANGED_TITLE");
							data.removeExtra("CHANGED_TITLE");

							openCategory(changedTitle);
						}
					}
				}
				break;

			case 1002:
				if (data != null) {
					ArrayList<String> thingsYouSaid = data
							.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

					showSpeechSuggestions(thingsYouSaid
							.toArray(new String[thingsYouSaid.size()]));
				}
				break;
			}
		}

		// Any successful result with data resets selectedId, to -1 when the extra is missing.
		if (resultCode == RESULT_OK && data != null) {
			filterState.selectedId = data.getIntExtra("currentChildPos", -1);
		}

	}

	/**
	 * Saves the tab, list filter and sort order under the keys restoreAdder reads after
	 * recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("state", filterState.filter
				.toString());

		outState.putString("strFilterCategory", filterState.projectFilter);
		outState.putString("strFilter_AssGoalId",
				filterState.contextFilter);
		outState.putString("strSorting", filterState.sortOrder);

	}

	public void openEditAppointment(String rowId, String account_name) {

		Intent i = new Intent(this, EditAppointment.class);
		Bundle b = new Bundle();
		b.putString("RowId", rowId);
		b.putString("account_name_forinternal", account_name);
		b.putString("origin", "TaskList");

		i.putExtras(b);
		startActivityForResult(i, 10);

	}

	/**
	 * Request code 11, with the selected ids passed as a bulk list.
	 */
	public void openCategorySelector(String itemType, ArrayList<String> uids) {

		Intent intent = new Intent(getApplicationContext(),
				myGoals_SelectCat.class);
		Bundle extras = new Bundle();

		extras.putString("type", itemType);
		extras.putStringArrayList("bulk_rowidlist", uids);

		intent.putExtras(extras);

		startActivityForResult(intent, 11);

	}

	private void openCategoryEditor(ListEntry l) {
		Intent i = new Intent(this, EditCategory.class);
		Bundle b = new Bundle();
		b.putString("RowId", l.goalId);
		b.putString("title", l.title);

		i.putExtras(b);
		startActivityForResult(i, 13);
	}

	@Override
	public void openEditGoal(String rowId) {
		setKeepScroll(true);
		Intent i = new Intent(this, EditGoal.class);
		Bundle b = new Bundle();
		b.putString("RowId", rowId);

		i.putExtras(b);
		startActivityForResult(i, 14);

	}

	/**
	 * Persists the filter state with rows collapsed and closes the slider and darkener, so the
	 * screen comes back without them open.
	 */
	@Override
	public void onStop() {
		super.onStop();

		filterState.expanded = false;
		filterState.saveToSettings();

		sliderController.hide();
		showDarkener(false, false);

	}

	@Override
	public void onStart() {
		super.onStart();

		// The schema update runs only while setting 0 is off; onCreate stores the same setting in
		// Settings.modeEnabled.
		if (!cloudSyncer.isSettingEnabled(0)) {
			dbHelper.updateSchema();
		}
		// Clears the selection without reloading; refreshState in onResume reloads the list
		// afterwards.
		clearSelection(false);

		filterState.expanded = false;

	}

	/**
	 * Unregisters the receivers registered in onResume, printing rather than rethrowing any
	 * failure, and saves the scroll position for the next load.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (!syncController.isStarting) {
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}

		try {

			unregisterReceiver(timerReceiver);
			unregisterReceiver(cloudSyncReceiver);

		} catch (Exception r) {
			r.printStackTrace();

		}

		saveScrollPosition();

	}

	/**
	 * The push-sync receiver is unregistered here rather than in onPause, and the last cursor is
	 * closed.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		try {
			unregisterReceiver(syncPushReceiver);
		} catch (Exception r) {
			r.printStackTrace();

		}

		try {
			if (cursor != null)
				cursor.close();
		} catch (Exception t) {
			t.printStackTrace();
		}
	}

	/**
	 * Only the "newtask" flag triggers a reload.
	 */
	@Override
	public void onNewItemCreated(String dumpFlag) {
		CommonUtils.log("onNewItemCreated " + dumpFlag);
		if (dumpFlag.equals("newtask")) {

			refreshTasks(true, true);
		}

	}

	public void onListRefresh() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.optionsmenutodolist, menu);
		return true;
	}

	/**
	 * Measures the top bar once, on the first focus after layout, when getBottom returns a real
	 * value; the menu and priority bar then position themselves from it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			if (topBarBottom == 0) {
				View topBar = findViewById(R.id.llTopBar);
				topBarBottom = topBar.getBottom();

			}

			computePostponeX();
		}
	}

	/**
	 * Every item is reported as handled, including ids not listed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.cleanup) {
			onCleanupClicked();
		} else if (item.getItemId() == R.id.populate) {
			populateClicked();
		} else if (item.getItemId() == R.id.FilterCategory) {
			showDarkener(true, true);

			sliderController.show();

		} else if (item.getItemId() == R.id.Settings) {
			openSettings();

		} else if (item.getItemId() == R.id.AutoSort) {
			sortAuto();
		} else if (item.getItemId() == R.id.SubmenuSortPriority) {
			sortByPriority();
		} else if (item.getItemId() == R.id.SubmenuSortCategory) {
			sortByCategory();
		} else if (item.getItemId() == R.id.Undo) {
			undoLast();
		} else if (item.getItemId() == R.id.SubmenuSortTitle) {
			sortByTitle();
		} else if (item.getItemId() == R.id.SubmenuSortDate) {
			sortByDate();
		}

		return true;
	}

	/**
	 * The phone postpone button toggles the priority/postpone bar for the current selection, after
	 * stopping timers on the selected rows.
	 */
	private void onPostponeButton() {
		stopSelectedTimers();
		if (!filterState.multiSelect) {
			showPriorityActions(filterState.tagFilter);
		} else {
			hidePriorityBar();
		}
	}

	public void pushTask(String uid) {
		cloudSyncer.pushCloudChangeForId(uid, CloudSync2.SyncTable.TASKS);

	}

	/**
	 * The All and Completed views refresh through alternateScroll when completedView is set; every
	 * other view reloads the list. keepPosition decides whether the scroll position is saved or
	 * reset.
	 */
	public void refreshTasks(boolean reload, boolean keepPosition) {
		if (filterState.completedView && filterState.isAllOrCompleted()) {
			if (keepPosition) {
				alternateScroll.saveScroll();
			}
			alternateScroll.showAndRefresh(keepPosition);
		} else {
			loadTasks(keepPosition);
		}

	}

	/**
	 * Saves or resets the scroll position before the async query, so showTasks can restore it once
	 * the cursor arrives.
	 */
	public void loadTasks(boolean keepPosition) {

		if (keepPosition) {
			saveScrollPosition();
		} else {
			resetScroll();
		}
		showTasks(false);

		closeMenu(false);
	}

	/**
	 * Back closes the first open layer in this order: menu, slider, search, selection, adder, list
	 * filter. Only when none is open does it leave to the home screen.
	 */
	@Override
	public void onBackPressed() {

		if (menuOpen) {
			closeMenu(true);

		} else if (sliderController.isVisible()) {

			showDarkener(false, true);

			sliderController.hideWithAnimation();

		} else if (adder.searchVisible) {

			adder.clearAndHide(false, false);

		} else if (filterState.selectable) {
			clearSelection(true);
		} else if (adder.isAdding) {
			adder.clearAndHide(false, true);
			setAdderVisible(false, true);
		} else if (filterBar != null
				&& filterBar.getVisibility() == View.VISIBLE) {
			removeFilter();
		} else {
			cloudSyncer.exitToHomeScreen();
		}

	}

	/**
	 * While the adder is open the button submits its text; otherwise it closes the slider and
	 * opens the adder for a new task.
	 */
	@Override
	public void onAddButtonPressed() {
		if (adder.isAdding) {
			String txt = adder.editText.getText().toString();
			adder.submitText(txt);
		} else {

			if (sliderController.isVisible()) {
				sliderController.hide();
			}

			adder.setType(TaskAdder.AdderType.Task);
			adder.show(true);

			setAdderVisible(true, true);

		}

		closeMenu(false);

		hideGoHereHint();
	}

	/**
	 * Completed rows use a struck-through title in the completed text color, 12 sp, or 16 sp on
	 * tablets.
	 */
	private TextView createTitleView(String title) {
		TextView txtTitle = new TextView(this);

		txtTitle.setText(title);
		txtTitle.setTypeface(ViewHelpers.getRobotoMedium(this));
		txtTitle.setPadding(paddingPx, 0, paddingPx, 0);
		txtTitle.setTextColor(Settings.getCompletedTextColor());
		int txtSize = 12;
		if (isTablet2) {
			txtSize = 16;
		}

		txtTitle.setPaintFlags(txtTitle.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, txtSize);

		return txtTitle;
	}

	/**
	 * Marks a task row as done in place by striking through and greying its title and timer texts.
	 * The timer text takes the title's paint flags with strike-through added.
	 */
	public void doStrikeThrough(View row) {
		if (row == null) {
			return;
		}
		// row views built by the list helper use these fixed ids
		TextView txtTitle = (TextView) row.findViewById(32);
		TextView txtTimer = (TextView) row.findViewById(18);

		txtTitle.setTypeface(ViewHelpers.getRobotoRegular(this), Typeface.NORMAL);

		txtTitle.setPaintFlags(txtTitle.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);
		txtTimer.setPaintFlags(txtTitle.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);

		txtTitle.setTextColor(Color.LTGRAY);
		txtTimer.setTextColor(Color.LTGRAY);

	}

	/**
	 * Completes a single tapped task. It vibrates for 50 ms except on large tablets, records undo
	 * mode 0, strikes the row, schedules the delayed reload, shows the task title in a toast and
	 * pushes the task.
	 */
	public void completeTask(String rowId) {

		if (!DeviceUtils.isLargeTablet(this)) {
			Vibrator r = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			r.vibrate(50);
		}

		ArrayList<String> idList = new ArrayList<String>();
		idList.add(rowId);
		saveUndoList(idList, 0);
		markTaskDone(rowId);
		resetToTodayScrollHandler();

		String title = dbHelper.getTaskTitle(rowId);

		String sig = getString(R.string.Completed) + ": \n" + title;
		Toast toast = Toast.makeText(this, sig, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM, 0, 30);
		toast.show();

		pushTask(rowId);

	}

	@Override
	public void onSearchDone() {
		closeMenu(false);
	}

	/**
	 * Saves the first visible position and that row's top offset in pixels, the pair
	 * setSelectionFromTop needs to restore the exact scroll.
	 */
	private void saveScrollPosition() {
		ListView list = taskList;
		if (list != null) {
			filterState.position = list.getFirstVisiblePosition();
			View v = taskList.getChildAt(0);
			filterState.offset = (v == null) ? 0 : v.getTop();
		}
	}

	/**
	 * Sizes the completed block from its row count. Per row it uses 12 dp on phones and 16 dp
	 * elsewhere, or 20 dp and 24 dp when isTablet2 is set, capped at 50, 70, 100 or 200 dp. Five
	 * phone rows give 60 dp, capped to 50 dp, plus 4 px.
	 */
	private void setCompletedHeight(int nrCompleted) {

		View v = findViewById(R.id.rlCompletedTasksWrapper);

		RelativeLayout.LayoutParams llParams = (RelativeLayout.LayoutParams) v
				.getLayoutParams();

		// This value is overwritten below before the params are applied.
		llParams.height = ViewHelpers.dpToPixels(this, 15) * nrCompleted;

		int height = nrCompleted * ViewHelpers.dpToPixels(this, isTablet2 ? (DeviceUtils.isPhone(this) ? 20
				: 24) : (DeviceUtils.isPhone(this) ? 12 : 16));

		if (isTablet2) {

			if (DeviceUtils.isPhone(this)) {
				if (height > ViewHelpers.dpToPixels(this, 100)) {
					height = ViewHelpers.dpToPixels(this, 100);
				}
			} else {
				if (height > ViewHelpers.dpToPixels(this, 200)) {
					height = ViewHelpers.dpToPixels(this, 200);
				}
			}
		} else {
			if (DeviceUtils.isPhone(this)) {
				if (height > ViewHelpers.dpToPixels(this, 50)) {
					height = ViewHelpers.dpToPixels(this, 50);
				}

			} else {
				if (height > ViewHelpers.dpToPixels(this, 70)) {
					height = ViewHelpers.dpToPixels(this, 70);
				}
			}
		}

		height = height + 4;
		llParams.height = height;
		v.setLayoutParams(llParams);
	}

	/**
	 * Restores the tab, list filter and sort order saved by onSaveInstanceState; missing keys
	 * leave the current values.
	 */
	private void restoreAdder(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			String strState = savedInstanceState.getString("state");

			filterState.setFilterFromString(strState);

			String sCat = savedInstanceState.getString("strFilterCategory");

			if (sCat != null) {
				filterState.projectFilter = sCat;
			}

			String sAssGoalId = savedInstanceState
					.getString("strFilter_AssGoalId");
			if (sAssGoalId != null) {
				filterState.contextFilter = sAssGoalId;
			}

			String strSorting = savedInstanceState.getString("strSorting");
			if (strSorting != null) {
				filterState.sortOrder = strSorting;
			}

		}

	}

	@Override
	public void onAdderDone(String out, boolean createdNew, boolean addAnother) {
		super.onAdderDone(out, createdNew, addAnother);
	}

	/**
	 * Offers a postpone slider between 7 and 15 starting at 7. On accept the position is mapped
	 * through IntervalHelper.intervalDays, where -1 means setting the tasks inactive and any other
	 * value is added in days to now.
	 */
	private void postponeDialog(final List<String> rowIds) {
		final ReminderDialog dialog = new ReminderDialog(this);
		String title = getString(R.string.Postpone);

		final IntervalHelper helper = new IntervalHelper(this);

		int interval = 7;
		String sTxt = helper.postponeLabel(interval);
		int max = 15;
		int min = 7;

		ResultListener onAccept = new ResultListener() {
			@Override
			public void onResult(Object parameter) {

				int interval = helper.intervalDays(dialog.getProgress());

				boolean inactive = false;
				if (interval == -1) {
					inactive = true;
				}

				// This date is only a default; when inactive is true, saveTaskDate sets the status
				// and never writes the date.
				String newDT = "2010-01-01 00:00:00";
				if (!inactive) {

					newDT = CommonUtils
							.addDays(interval,
									CommonUtils.now(
											"yyyy-MM-dd HH:mm:ss", true),
											"yyyy-MM-dd HH:mm:ss");
				}

				postponeTasks(rowIds, newDT, inactive);

				dialog.dismiss();
			}
		};

		ResultListener onDecline = new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				dialog.dismiss();
			}
		};

		ResultListener onDaySlide = new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				int interval = dialog.getProgress();
				dialog.setReminderText(helper.postponeLabel(interval));
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		};

		dialog.createDialog(title, sTxt, onAccept, onDecline, onDaySlide, onCancel,
				max, min).show();
	}

	/**
	 * Collapses rows, records mode 2 with statuses and dates so undo can restore both, saves on a
	 * worker thread and pushes the change.
	 */
	private void postponeTasks(List<String> rowIds, String date, boolean inactive) {
		filterState.expanded = false;
		rowFactory.clearExpandState();
		saveUndoList(rowIds, 2);
		saveTasksAsync(rowIds, date, inactive);
		cloudSyncer.pushCloudChange(CloudSync2.SyncTable.TASKS);

	}

	/**
	 * The alternate header replaces both the title header and the filter bar.
	 */
	private void showAltFilterHeader(boolean show) {
		View rlTitleHeader = findViewById(R.id.rlTitleHeader);
		View rlFilter2Alt = findViewById(R.id.rlFilter2Alt);
		if (show) {
			rlTitleHeader.setVisibility(View.GONE);
			filterBar.setVisibility(View.GONE);
			rlFilter2Alt.setVisibility(View.VISIBLE);
			findViewById(R.id.rlFilter2AltInner).setBackgroundResource(Settings.getFilterBarBackground());
		} else {
			rlTitleHeader.setVisibility(View.VISIBLE);
			rlFilter2Alt.setVisibility(View.GONE);
		}
	}

	private void onItemClicked(AdapterView<?> parent, View view, int position) {

		ViewGroup row = (ViewGroup) view;

		rowFactory.onRowClick(row, view, position);

	}

	/**
	 * Writes the new date and sets the task back to "newTask", or sets it inactive. The sync
	 * marker is "ppp" when the new date lies after today, "inactive" for inactive tasks and
	 * "newTask" otherwise, and rescheduleTask receives it.
	 */
	private void saveTaskDate(String rowId, String dateGT, boolean setInactive) {
		String markForSync = "newTask";
		if (setInactive) {
			dbHelper.setTaskStatus(rowId, "inactive");
			markForSync = "inactive";
		} else {
			dbHelper.updateTaskDateGT(rowId, dateGT);
			dbHelper.setTaskStatus(rowId, "newTask");

			if (!CommonUtils.isTodayOrBefore(dateGT,
							"yyyy-MM-dd HH:mm:ss")) {
				markForSync = "ppp";
			}
		}

		cloudSyncer.rescheduleTask(rowId, markForSync);
	}

	/**
	 * Remembers the affected tasks so the last action can be undone.
	 * Modes: 0 completed, 1 deleted, 2 date changed, 3 priority changed,
	 * 4 set active, 5 completed block hidden, 6 list changed, 7 populated.
	 */
	public void saveUndoList(List<String> uids, int mode) {
		undoIds = new ArrayList<String>();
		undoAction = mode;
		// Mode 5 has no tasks and is called with null, so a single placeholder id is stored only
		// to make undo count as available.
		if (mode == 5) {
			undoIds.add("DUMMY");
			return;
		}

		// Modes 2 and 7 record both statuses and dates; modes 3 and 6 record their own fields;
		// every other mode records statuses.
		if (mode == 3) {
			saveUndoPriorities(uids);
		} else if (mode == 6) {
			saveUndoTitles(uids);
		} else if (mode != 7 && mode != 2) {
			saveUndoStatuses(uids);
		} else {
			saveUndoStatuses(uids);
			saveUndoDates(uids);
		}

		for (String uid : uids) {
			undoIds.add(uid);
		}
	}

	/**
	 * Records each task's category and non-empty goal id, which undo mode 6 writes back.
	 */
	private void saveUndoTitles(List<String> uids) {

		undoTitles = new ArrayList<String>();
		undoNotes = new ArrayList<String>();

		for (String uid : uids) {
			String title = dbHelper.getTaskCategory(uid);
			String notes = dbHelper.getNonEmptyTaskGoalId(uid);
			undoTitles.add(title);
			undoNotes.add(notes);
		}

	}

	private void saveUndoStatuses(List<String> rowIds) {
		undoStatuses = new ArrayList<String>();

		for (String rowId : rowIds) {
			String status = dbHelper.getTaskStatus(rowId);
			undoStatuses.add(status);

		}

	}

	private void saveUndoDates(List<String> rowIds) {
		undoDates = new ArrayList<String>();

		for (String rowId : rowIds) {
			String date = dbHelper.getTaskDateGT(rowId);
			undoDates.add(date);

		}

	}

	/**
	 * Records each task's priority and its sorting value as an int, so undo mode 3 restores both.
	 */
	private void saveUndoPriorities(List<String> rowIds) {
		undoPriorities = new ArrayList<Integer>();
		undoPositions = new ArrayList<Integer>();

		for (String rowId : rowIds) {
			int priority = dbHelper.getTaskPriority(rowId);
			int position = dbHelper.getTaskSortingValue(rowId);

			undoPriorities.add(priority);
			undoPositions.add(position);

		}

	}

	/**
	 * On tablets without a hardware menu button the top bar gets a 10 dp bottom margin.
	 */
	private void adjustTopMargin() {
		if (DeviceUtils.isTablet(this) && !new DeviceUtils(this).hasMenuButton()) {
			View llTopbar = findViewById(R.id.llTopBar);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llTopbar
					.getLayoutParams();
			lp.bottomMargin = dp(10);
			llTopbar.setLayoutParams(lp);
		}
	}

	/**
	 * Restyles the filter tabs for the current filter. With a list filter, the active tab takes
	 * weight 6 against 2 for each of the other three, so half the width. Without one, only Today
	 * and Postponed remain and the active one takes 8 against 4, so two thirds.
	 */
	private void updateHeaderVisibility(boolean showSwipeFilter) {
		if (!showSwipeFilter) {
			headerToday.setVisibility(View.VISIBLE);
			headerPostponed.setVisibility(View.VISIBLE);
		}
		headerInactive.setVisibility(View.GONE);

		ImageView imgAdd = (ImageView) findViewById(R.id.imgAddFilter);

		Typeface bold = ViewHelpers.getRobotoBold(this);
		View rlTitleHeader = findViewById(R.id.rlTitleHeader);
		rlTitleHeader.setVisibility(View.VISIBLE);

		findViewById(R.id.rlFilter2Alt).setVisibility(View.GONE);

		filterBar.setVisibility(View.VISIBLE);

		// Resets every tab to the small 11 sp style first, so only the active tab is enlarged
		// below.
		setupPostponeHeaders(filterState.hideCompleted);

		// The All, Completed, Inactive and Assigned views use the alternate filter header instead
		// of the tabs.
		if (!filterState.isAllOrCompleted() && !filterState.isInactiveFilter()
				&& !filterState.isAssignedFilter()) {

			if (filterState.hideCompleted) {

				filterBar.setVisibility(View.VISIBLE);
				imgAdd.setVisibility(View.VISIBLE);

				headerInactive.setVisibility(View.VISIBLE);

				if (filterState.isTodayFilter()) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.MATCH_PARENT, 6f);
					lp.setMargins(0, 0, gapPx, 0);
					headerToday.setLayoutParams(lp);
					headerToday.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
					headerToday.setBackgroundResource(0);
					headerToday.setTypeface(bold, Typeface.NORMAL);
				} else if (filterState.isPostponedFilter()) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.MATCH_PARENT, 6f);
					lp.setMargins(0, 0, gapPx, 0);
					headerPostponed.setLayoutParams(lp);
					headerPostponed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
					headerPostponed.setBackgroundResource(0);
					headerPostponed.setTypeface(bold, Typeface.NORMAL);
				} else if (filterState.isAllOpenFilter()) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.MATCH_PARENT, 6f);
					lp.setMargins(0, 0, 0, 0);
					headerAll.setLayoutParams(lp);
					headerAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
					headerAll.setBackgroundResource(0);
					headerAll.setTypeface(bold, Typeface.NORMAL);
				} else if (filterState.isInactiveForFilter()) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.MATCH_PARENT, 6f);
					lp.setMargins(0, 0, gapPx, 0);
					headerInactive.setLayoutParams(lp);

					headerInactive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
					headerInactive.setBackgroundResource(0);
					headerInactive.setTypeface(bold, Typeface.NORMAL);

				}

			} else {
				filterBar.setVisibility(View.GONE);

				if (filterState.isTodayFilter()) {

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.MATCH_PARENT, 8f);
					lp.setMargins(0, 0, gapPx, 0);
					headerToday.setLayoutParams(lp);

					headerToday.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
					headerToday.setBackgroundResource(0);
					headerToday.setTypeface(bold, Typeface.NORMAL);
					// The swipe-filter variant keeps the active tab's space but hides its text,
					// and highlightHeaderSelection then animates it.
					if (showSwipeFilter)
						headerToday.setVisibility(View.INVISIBLE);
				} else if (filterState.isPostponedFilter()) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.MATCH_PARENT, 8f);
					lp.setMargins(0, 0, gapPx, 0);
					headerPostponed.setLayoutParams(lp);

					headerPostponed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
					headerPostponed.setBackgroundResource(0);
					headerPostponed.setTypeface(bold, Typeface.NORMAL);
					if (showSwipeFilter)
						headerPostponed.setVisibility(View.INVISIBLE);
				}

			}

		} else {
			showCurrentFilterBar(rlTitleHeader);
		}

		updateHeaderLabels();

		if (showSwipeFilter) {
			highlightHeaderSelection();
		}
	}

	/**
	 * Resets all captions, then adds the row count to the active tab only. The Inactive filter
	 * writes its count into headerAll.
	 */
	private void updateHeaderLabels() {

		headerToday.setText(getString(R.string.Today));
		headerPostponed.setText(getString(R.string.Postponed));
		headerAll.setText(getString(R.string.All));
		headerInactive.setText(getString(R.string.Inactive));

		if (filterState.filter == FilterType.Today) {
			headerToday.setText(filterLabel(FilterType.Today));
		} else if (filterState.filter == FilterType.Postponed) {
			headerPostponed.setText(filterLabel(FilterType.Postponed));
		} else if (filterState.filter == FilterType.AllOpen) {
			headerAll.setText(filterLabel(FilterType.AllOpen));
		} else if (filterState.filter == FilterType.Inactive) {
			headerAll.setText(filterLabel(FilterType.Inactive));
		} else if (filterState.filter == FilterType.InactiveForFilter) {
			headerInactive.setText(filterLabel(FilterType.InactiveForFilter));
		}

	}

	/**
	 * Centres the priority bar under the postpone button, shifted 3 dp. A bar 300 px wide and a
	 * button at 400 px, 80 px wide, give 400 + 40 - 150 + dp(3). It returns false until every size
	 * is known and the result is positive.
	 */
	private boolean computePostponeX() {
		int barWidth = priorityPostponeBar.getWidth();
		if (barWidth > 0) {
			int offset = barWidth / 2;
			int btnLeft = postponeAnchor.getLeft();
			if (btnLeft > 0) {
				int btnWidth = postponeAnchor.getWidth();
				if (btnWidth > 0) {
					postponeX = btnLeft + btnWidth / 2 - offset + dp(3);
					if (postponeX > 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates the category slider. Its entries use the touch listener below, and tapping one
	 * applies that list as an AllOpen filter.
	 */
	private void setupSlider() {
		SliderHolder llSlider = (SliderHolder) findViewById(R.id.llSliderRight);

		LinearLayout llContainer = (LinearLayout) findViewById(R.id.llContainerSlider);

		View.OnTouchListener sliderTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The down event records the position and original background, then falls through
				// to the yellow highlight at the end.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownX = event.getX();
					touchDownY = event.getY();

					touchBackground = v.getBackground();

				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					int dx = (int) Math.abs(touchDownX - event.getX());
					int dy = (int) Math.abs(touchDownY - event.getY());

					// Movement beyond the slop cancels the highlight and releases the touch, so
					// the slider can scroll.
					if (dx > TouchFeedbackListener.defaultSlop
							|| dy > TouchFeedbackListener.defaultSlop) {
						ViewHelpers.setBackgroundCompat(v, touchBackground);
						return false;
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Only a release within the slop counts as a tap. The entry's tag must hold
					// its ListEntry for applyFilter.
					int dx = (int) Math.abs(touchDownX - event.getX());
					int dy = (int) Math.abs(touchDownY - event.getY());
					if (dx < TouchFeedbackListener.defaultSlop
							&& dy < TouchFeedbackListener.defaultSlop) {

						ViewHelpers.setBackgroundCompat(v, touchBackground);
						v.playSoundEffect(SoundEffectConstants.CLICK);

						ListEntry mcl = (ListEntry) v.getTag();

						applyFilter(mcl,
								FilterType.AllOpen);

						showDarkener(false, true);
						sliderController.hideWithAnimation();

					}

					return true;

				} else {
					ViewHelpers.setBackgroundCompat(v, touchBackground);
					return false;
				}

				v.setBackgroundResource(R.color.selector_yellow);

				return true;
			}

		};

		ResultListener goBack = new ResultListener() {

			@Override
			public void onResult(Object parameter) {
				showDarkener(false, true);
			}

		};

		sliderController = new CategoryPanel(this, dbHelper, cloudSyncer, prefs,
				llSlider, llContainer, density, sliderTouchListener, goBack,
				userId);

	}

	private void highlightHeaderSelection() {

		TextView txtV = null;

		// Only the All Open, Today and Postponed tabs get the highlight animation.
		if (filterState.isAllOpenFilter()) {
			txtV = headerAll;
		} else if (filterState.isTodayFilter()) {
			txtV = headerToday;
		} else if (filterState.isPostponedFilter()) {
			txtV = headerPostponed;
		} else {

			return;
		}

		AnimationHelper.highlight(txtV, -1);

	}

	/**
	 * INVISIBLE rather than GONE, so the bar keeps its laid-out size for computePostponeX.
	 */
	private void hidePriorityBar() {
		filterState.multiSelect = false;
		priorityPostponeBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Themes and wires the tablet action bar. Unlike the phone bar, postpone goes straight to
	 * postponeSelected, and the priority buttons and list change sit in the bar itself.
	 */
	private void setupActionBarTablet() {

		View actionBarOuter = actionBar
				.findViewById(R.id.rlActionbarOuterTablet);
		View actionBarLeft = actionBar
				.findViewById(R.id.llActionBarLeftPartTablet);

		actionBarOuter.setBackgroundResource(Settings.getActionBarBackground());
		actionBarLeft.setBackgroundResource(Settings.getActionBarLeftBackground());

		ImageView imgCompletedAB = (ImageView) actionBar
				.findViewById(R.id.imgCompletedABTablet);

		ImageView imgPostponeAB = (ImageView) actionBar
				.findViewById(R.id.imgPostponeABTablet);

		ImageView imgTrashAB = (ImageView) actionBar
				.findViewById(R.id.imgTrashABTablet);

		int resCompleted = Settings.getCompleteIcon(false);
		int onCompleted = Settings.getCompleteIcon(true);

		int resPostpone = Settings.getPostponeIcon(false);
		int onPpostpone = Settings.getPostponeIcon(true);

		int resTrash = Settings.getTrashIcon(false);
		int onTrash = Settings.getTrashIcon(true);

		imgCompletedAB.setImageResource(resCompleted);
		imgPostponeAB.setImageResource(resPostpone);
		imgTrashAB.setImageResource(resTrash);

		ImageView imgA = (ImageView) actionBar.findViewById(R.id.imgATablet);
		ImageView imgB = (ImageView) actionBar.findViewById(R.id.imgBTablet);
		ImageView imgC = (ImageView) actionBar.findViewById(R.id.imgCTablet);

		TextView txtBulkChangeList = (TextView) actionBar.findViewById(R.id.btnBulkChangeListTablet);
		ImageView imgCancel = (ImageView) actionBar.findViewById(R.id.imgCancelTablet);
		View btnCancel = actionBar.findViewById(R.id.btnCancelTablet);

		setupTabletMargins();

		imgCompletedAB.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				completeSelected();
			}
		}, resCompleted, onCompleted));

		imgPostponeAB.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				postponeSelected();
			}
		}, resPostpone, onPpostpone));

		// Buttons A, B and C set priority 3, 2 and 1 on the selected tasks.
		imgA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyBulkAction(3, filterState.tagFilter);
			}
		});

		imgB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				applyBulkAction(2, filterState.tagFilter);
			}
		});

		imgC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyBulkAction(1, filterState.tagFilter);
			}
		});

		txtBulkChangeList.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {
					@Override
					public void onResult(Object parameter) {
						showCategoryPicker(filterState.tagFilter);
					}
				}, 0, R.drawable.bg_shape_selector_yellow));

		imgTrashAB.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				confirmDeleteSelected();

			}
		}, resTrash, onTrash));
		imgCancel.setImageResource(Settings.getCancelIcon());
		btnCancel.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				clearSelection(true);
			}
		}, 0, 0));

	}

	/**
	 * Points actionBar at the tablet container and inflates the tablet layout into it, replacing
	 * whatever it held.
	 */
	private void setupActionBarToDoTablet() {
		Log.e("", "setupActionBarToDoTablet");
		actionBar = (ViewGroup) findViewById(R.id.llActionBar_ToDo_Tablet);

		actionBar.removeAllViews();
		inflater.inflate(R.layout.actionbar_todo_tablet, actionBar);
	}

	/**
	 * Chooses how drags start from the drag-sort preference; only "sort_handle" uses a handle view
	 * id. The float view manager and the list's touch listener are both set to the controller.
	 */
	private void setupDragController() {
		dragController = new DragSortController(taskList, 0, 0, 0);
		String dragMode = prefs.getSortDragDropModeTasks();
		if (dragMode.equals("sort_longclick")) {
			dragController.setDragInitMode(2);
			dragController.setDragHandleId(0);
		} else if (dragMode.equals("sort_handle")) {
			dragController.setDragInitMode(0);
			dragController.setDragHandleId(28);
		} else {
			dragController.setDragInitMode(2);
		}
		// dragging only reorders tasks while auto sort is active
		if (!prefs.getSortTasksBy().equals("")) {
			setDragEnabledFlag(false);
		} else {
			setDragEnabledFlag(true);
		}
		dragController.setBackgroundColor(Settings.getDragBackgroundColor());
		dragController.setRemoveEnabled(false);
		taskList.setFloatViewManager(dragController);
		taskList.setOnTouchListener(dragController);
	}

	/**
	 * Any touch on the list, its holder or the main layout hides the popup without animation and
	 * resets menuOpen. Returning false lets the touch continue to the view.
	 */
	private void setupTouchDismiss() {
		ListView list = taskList;
		if (list != null) {
			list.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (menuPopup != null) {
						menuPopup.setVisibility(View.GONE);
						menuOpen = false;
					}
					return false;
				}
			});
		}
		if (taskListHolderView != null) {
			taskListHolderView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (menuPopup != null) {
						menuPopup.setVisibility(View.GONE);
						menuOpen = false;
					}
					return false;
				}
			});
		}
		mainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (menuPopup != null) {
					menuPopup.setVisibility(View.GONE);
					menuOpen = false;
				}
				return false;
			}
		});
	}

	/**
	 * Reapplies theme colors and backgrounds. The list divider is a vertical gradient of the
	 * outer, centre and outer colors, with all three colors the same when the alternate divider is
	 * used.
	 */
	private void applyTheme() {
		Settings.currentTheme = prefs.getTheme();
		Settings.currentColorScheme = prefs.getColorSchemeSetting();
		mainLayout.setBackgroundResource(Settings.getMainBackground());
		topDivider.setBackgroundColor(Settings.getDividerColor());
		taskListHolderView.setBackgroundResource(Settings.getMainBackground());
		int headerColor = Settings.getHeaderTextColor();
		int dividerColor = Settings.getDividerColor();
		int dividerCenterColor = Settings.getDividerCenterColor();
		headerToday.setTextColor(headerColor);
		headerPostponed.setTextColor(headerColor);
		headerAll.setTextColor(headerColor);
		headerInactive.setTextColor(headerColor);
		priorityPostponeBar.setBackgroundResource(Settings.getPriorityBarBackground());
		if (Settings.useAltDivider()) {
			dividerColor = Settings.getAltDividerColor();
			dividerCenterColor = dividerColor;
		}
		int[] colors = { dividerColor, dividerCenterColor, dividerColor };
		taskList.setDivider(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
		taskList.setDividerHeight(1);
		filterBar.setBackgroundResource(Settings.getFilterBarBackground());
		bindAddButton(filterButton);
		TextView txtFilter = (TextView) findViewById(R.id.txtFilter1);
		TextView txtFilterParent = (TextView) findViewById(R.id.txtFilterParent);
		txtFilter.setTextColor(Settings.getFilterTextColor());
		txtFilterParent.setTextColor(Settings.getFilterTextColor());
		findViewById(R.id.mainHolder).setBackgroundResource(0);
	}

	/**
	 * Loads stickers and linked ids for the "tasks" table and hands them to rowFactory for row
	 * drawing.
	 */
	private void loadStickers() {
		stickers = StickerPicker.getStickersForTable(this, dbHelper, "tasks");
		rowFactory.setStickers(stickers);
		List<String> linked = stickerSource.loadLinkedIds("tasks");
		List<String> linkedTypes = stickerSource.loadSubtaskIds("tasks");
		List<String> allLinks = stickerSource.loadParentIds();
		rowFactory.setAttachmentIds(linked);
		rowFactory.setSubtaskIds(linkedTypes);
		rowFactory.setEventIds(allLinks);
	}

	/**
	 * Each tab switches the list to its filter type; the Inactive tab uses InactiveForFilter.
	 */
	private void bindHeaders() {

		bindFilterTouch(headerToday, FilterType.Today);
		bindFilterTouch(headerPostponed, FilterType.Postponed);
		bindFilterTouch(headerAll, FilterType.AllOpen);
		bindFilterTouch(headerInactive, FilterType.InactiveForFilter);

	}

	/**
	 * The filter button opens the slider over the darkener, with freshly refreshed lists, and
	 * closes the menu.
	 */
	private void bindAddButton(ImageView iv) {

		int onRes = Settings.getFilterIcon();
		int offRes = Settings.getFilterIconPressed();

		iv.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {

				if (sliderController != null) {
					sliderController.refreshLists();

					showDarkener(true, true);

					sliderController.show();
					closeMenu(false);
				}

			}
		}, null, onRes, offRes, TouchFeedbackListener.defaultSlop));

		iv.setImageResource(Settings.getFilterIcon());
	}

	/**
	 * Restyles every tab to 11 sp with the tab background. With a list filter, all four tabs share
	 * equal weights of 2; without one, only Today and Postponed remain at weight 4 and All is
	 * hidden.
	 */
	private void setupPostponeHeaders(boolean filterVisible) {

		headerToday.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);

		headerToday.setBackgroundResource(Settings.getHeaderTabBackground());

		headerPostponed.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);

		headerPostponed.setBackgroundResource(Settings.getHeaderTabBackground());

		headerInactive.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);

		headerInactive.setBackgroundResource(Settings.getHeaderTabBackground());

		headerAll.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);

		headerAll.setBackgroundResource(Settings.getHeaderTabBackground());

		headerToday.setTypeface(ViewHelpers.getRobotoMedium(this), Typeface.NORMAL);

		headerPostponed.setTypeface(ViewHelpers.getRobotoMedium(this), Typeface.NORMAL);

		headerAll.setTypeface(ViewHelpers.getRobotoMedium(this), Typeface.NORMAL);

		headerInactive.setTypeface(ViewHelpers.getRobotoMedium(this), Typeface.NORMAL);

		if (filterVisible) {

			LinearLayout.LayoutParams todayParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 2f);

			todayParams.setMargins(0, 0, gapPx, 0);
			headerToday.setLayoutParams(todayParams);
			LinearLayout.LayoutParams postponedParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 2f);

			postponedParams.setMargins(0, 0, gapPx, 0);
			headerPostponed.setLayoutParams(postponedParams);

			LinearLayout.LayoutParams inactiveParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 2f);

			inactiveParams.setMargins(0, 0, gapPx, 0);
			headerInactive.setLayoutParams(inactiveParams);
			headerInactive.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 2f);

			allParams.setMargins(0, 0, gapPx, 0);
			headerAll.setLayoutParams(allParams);
			headerAll.setVisibility(View.VISIBLE);

		} else {
			LinearLayout.LayoutParams todayParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 4f);

			todayParams.setMargins(0, 0, gapPx, 0);
			headerToday.setLayoutParams(todayParams);

			LinearLayout.LayoutParams postponedParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 4f);

			postponedParams.setMargins(0, 0, 0, 0);
			headerPostponed.setLayoutParams(postponedParams);

			headerAll.setVisibility(View.GONE);

		}
	}

	/**
	 * Positions and fills the priority/postpone bar for the given tasks. It sits below the
	 * measured top bar when known, otherwise at 60 dp, and at postponeX when known, otherwise 45
	 * dp from the left.
	 */
	private void showPriorityActions(final List<String> uids) {

		int margins = dp(45);
		int topMargin = dp(60);

		if (topBarBottom != 0) {
			topMargin = dp(3) + topBarBottom;
		}

		int xPos = postponeX;
		if (xPos <= 0) {
			if (computePostponeX()) {
				xPos = postponeX;
				if (xPos <= 0) {
					xPos = margins;
				}
			} else {
				xPos = margins;
			}
		}

		RelativeLayout.LayoutParams llParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		llParams.setMargins(xPos, topMargin, 0, 0);
		priorityPostponeBar.setLayoutParams(llParams);

		showPriorityBar();

		View llPriority = findViewById(R.id.llPriority);

		TextView btnBulkChangeList = (TextView) findViewById(R.id.btnBulkChangeList);

		TextView btnPostpone = (TextView) findViewById(R.id.btnPPPostpone);

		btnPostpone.setTextColor(Settings.getButtonTextColor());
		btnBulkChangeList.setTextColor(Settings.getButtonTextColor());

		float textSize = 14f;
		if (isTablet2) {
			textSize = 16f;
		}
		btnPostpone.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		btnBulkChangeList.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

		// On the inactive views the postpone button becomes "set active", and the priority and
		// list controls are hidden.
		if (filterState.isInactiveFilter() || filterState.isInactiveForFilter()) {
			btnPostpone.setText(getString(R.string.SetActive));

			if (llPriority != null) {
				llPriority.setVisibility(View.GONE);
			}
			if (btnBulkChangeList != null) {
				btnBulkChangeList.setVisibility(View.GONE);
			}

		} else {

			// The button says Postpone when the slider dialog is configured and Date otherwise,
			// matching the dialog postponeSelected opens.
			btnPostpone.setText(getString(prefs
					.isShowPostponeForSliderDialog() ? R.string.Postpone : R.string.Date));
			if (llPriority != null) {
				llPriority.setVisibility(View.VISIBLE);
			}
			if (btnBulkChangeList != null) {
				btnBulkChangeList.setVisibility(View.VISIBLE);
			}
		}

		ImageView imgA = (ImageView) findViewById(R.id.imgA);
		ImageView imgB = (ImageView) findViewById(R.id.imgB);
		ImageView imgC = (ImageView) findViewById(R.id.imgC);

		imgA.setImageResource(Settings.getPriorityAIcon());
		imgB.setImageResource(Settings.getPriorityBIcon());
		imgC.setImageResource(Settings.getPriorityCIcon());

		imgA.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyBulkAction(3, uids);
			}
		});

		imgB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				applyBulkAction(2, uids);
			}
		});

		imgC.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyBulkAction(1, uids);
			}
		});

		int btnPostponeBg = Settings.getButtonBackground();
		btnPostpone.setBackgroundResource(btnPostponeBg);

		btnPostpone.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				hidePriorityBar();
				postponeSelected();
			}
		}, null, btnPostponeBg,
				R.drawable.bg_shape_orange_5corner,
				TouchFeedbackListener.defaultSlop));

		btnBulkChangeList.setBackgroundResource(btnPostponeBg);
		btnBulkChangeList.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {
					@Override
					public void onResult(Object parameter) {
						hidePriorityBar();
						showCategoryPicker(filterState.tagFilter);
					}
				}, null,
				btnPostponeBg,
				R.drawable.bg_shape_orange_5corner,
				TouchFeedbackListener.defaultSlop));

	}

	/**
	 * Inactive views set the selected tasks active; otherwise the slider or the date picker
	 * chooses the new date, depending on prefs.
	 */
	private void postponeSelected() {

		if (filterState.isInactiveFilter() || filterState.isInactiveForFilter()) {

			markNewTasks(filterState.tagFilter);

		} else if (prefs.isShowPostponeForSliderDialog()) {

			postponeDialog(filterState.tagFilter);
		} else {
			showDateDialog(filterState.tagFilter);
		}

	}

	/**
	 * Undo mode 4 is recorded after the status change; its undo sets every id to inactive
	 * regardless of the statuses recorded.
	 */
	private void markNewTasks(List<String> uids) {

		rowFactory.clearExpandState();
		for (String rowId : uids) {
			dbHelper.setTaskStatus(rowId, "newTask");
		}
		saveUndoList(uids, 4);
		clearSelection(true);
	}

	private void resetScroll() {

		filterState.position = 0;
		filterState.offset = 0;

	}

	/**
	 * Runs the query for the current filter off the UI thread and swaps the result into the
	 * existing adapter. It restores the saved scroll when a row is expanded or keepScroll is set,
	 * then reloads the completed block.
	 */
	private void showTasks(boolean byRow) {
		CommonUtils.log("SHOW TASKS");
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				if (filterState.isInactiveFilter()) {
					return dbHelper.getInactiveTasks(userId);
				}
				if (filterState.isAssignedFilter()) {
					CommonUtils.log("ISSTATE ASSIGNED");
					return dbHelper.getActiveTasks(userId);
				}
				return dbHelper.queryTasks(filterState.sortOrder, filterState.listMode,
						filterState.hideCompleted, filterState.projectFilter, searchText,
						false, "", queryFlags, false, userId);
			}

			@Override
			protected void onPostExecute(Cursor c) {
				swapCursor(c);
				updateHintVisibility();
				if (filterState.expanded || keepScroll) {
					taskList.setSelectionFromTop(filterState.position, filterState.offset);
				}
				loadCompletedTasks(false);
				updateHeaderVisibility(true);
			}
		}.execute();
	}

	/**
	 * Like showTasks, but it also runs the periodic tick, may rebuild the adapter, may show a sort
	 * hint and uses the non-swipe header style.
	 */
	private void loadTasksAsync() {
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				cloudSyncer.onPeriodicTick(userId);
				if (filterState.isInactiveFilter()) {
					return dbHelper.getInactiveTasks(userId);
				}
				if (filterState.isAssignedFilter()) {
					return dbHelper.getActiveTasks(userId);
				}
				return dbHelper.queryTasks(filterState.sortOrder, filterState.listMode,
						filterState.hideCompleted, filterState.projectFilter, searchText,
						false, "", queryFlags, false, userId);
			}

			@Override
			protected void onPostExecute(Cursor c) {
				if (shouldRebuildAdapter()) {
					setCursor(c);
				} else {
					swapCursor(c);
				}
				int count = cursor.getCount();
				updateHintVisibility();
				// The sort hint is considered only when more than two tasks are listed and no list
				// filter is active.
				if (count > 2 && !filterState.hideCompleted) {
					showSortHint();
				}
				if (filterState.expanded || keepScroll) {
					taskList.setSelectionFromTop(filterState.position, filterState.offset);
				}
				loadCompletedTasks(false);
				updateHeaderVisibility(false);
			}
		}.execute();
	}

	/**
	 * Clears and refills the completed block when completed tasks are shown and the Completed view
	 * is not active. The All view takes every completed task, a list filter on All Open takes that
	 * list's completed tasks, and otherwise only today's.
	 */
	private void loadCompletedTasks(final boolean scrollReset) {
		if (prefs.isShowCompletedTasksTaskView() && !filterState.isCompletedFilter()) {
			completedTasksLayout = (LinearLayout) findViewById(R.id.llCompletedTasks);
			completedTasksLayout.removeAllViews();
			new AsyncTask<Void, Void, Cursor>() {
				@Override
				protected Cursor doInBackground(Void... params) {
					String now = CommonUtils.now("yyyy-MM-dd HH:mm:ss", false);
					if (filterState.isAllFilter()) {
						return dbHelper.getCompletedTasks(filterState.sortOrder, userId);
					}
					if (filterState.hideCompleted && filterState.isAllOpenFilter()) {
						return dbHelper.getCompletedTasksByGoal(filterState.projectFilter,
								filterState.contextFilter, userId);
					}
					return dbHelper.getCompletedTasksOnDate(now, userId);
				}

				@Override
				protected void onPostExecute(Cursor c) {
					fillCompletedTasks(c, scrollReset);
				}
			}.execute();
		}
	}

	/**
	 * Closing the block records undo mode 5, so the menu offers to bring it back.
	 */
	private void setupCompletedClose() {
		findViewById(R.id.imgCloseCompletedTasks).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				completedHidden = true;
				updateCompletedVisibility(false, true);
				saveUndoList(null, 5);
			}
		});
	}

	/**
	 * Leaves any list filter and returns to the Today tab. Before the first adapter exists it
	 * loads asynchronously; otherwise it queries synchronously without a category and swaps the
	 * cursor.
	 */
	public void removeFilter() {
		filterBar.setVisibility(View.GONE);

		updateListMode(false);

		if (getIntent().hasExtra("FilterByList")) {
			getIntent().removeExtra("FilterByList");
		}

		filterState.setFilter(FilterType.Today);
		applyState();
		filterState.hideCompleted = false;

		filterState.projectFilter = "";
		filterState.contextFilter = "";

		updateHeaderVisibility(false);

		if (listAdapter == null) {
			loadTasksAsync();
			return;
		}
		Cursor c = dbHelper.queryTasks(filterState.sortOrder,
				filterState.listMode, false, "",
				searchText, false, "", queryFlags, false, userId);
		filterState.initState();

		swapCursor(c);

		updateHeaderLabels();

		loadCompletedTasks(false);

	}

	/**
	 * Shows the alternate header with the name of the special view. Its remove button calls
	 * removeFilter through bindPressImage.
	 */
	private void showCurrentFilterBar(View bar) {

		View rlFilter2Alt = findViewById(R.id.rlFilter2Alt);
		rlFilter2Alt.setVisibility(View.VISIBLE);

		filterBar.setVisibility(View.GONE);

		bar.setVisibility(View.GONE);

		ImageView btnAdd = (ImageView) findViewById(R.id.btnFilterAlt);
		ImageView btnRemove = (ImageView) findViewById(R.id.imgRemoveFilterAlt);

		TextView txtFilter = (TextView) findViewById(R.id.txtFilter1Alt);
		if (filterState.isAllFilter()) {
			txtFilter.setText(getString(R.string.AllTasks));
		} else if (filterState.isCompletedFilter()) {
			txtFilter.setText(getString(R.string.CompletedTasks));
		} else if (filterState.isAssignedFilter()) {
			txtFilter.setText(getString(R.string.AssignedTasks));
		} else if (filterState.isInactiveFilter()) {
			txtFilter.setText(getString(R.string.InactiveTasks));
		}

		bindAddButton(btnAdd);

		bindPressImage(btnRemove,
				R.drawable.cancel_white_30,
				R.drawable.cancel_white_30_pressed);

	}

	/**
	 * A tab tap is ignored while the slider is open. It clears any selection without reloading,
	 * switches the filter and loads from the top.
	 */
	private void bindFilterTouch(View btn, final FilterType ft) {

		btn.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object parameter) {

				if (!sliderController.isVisible()) {
					if (filterState.selectable) {
						clearSelection(false);

					}

					filterState.filter = ft;

					applyState();
					resetScroll();
					showTasks(true);

				}
			}

		}, null, 0, R.drawable.bg_shape_thinborder_pressed, TouchFeedbackListener.defaultSlop));

	}

	/**
	 * Shows or hides the completed block. Postponed, and All Open without a list filter, never
	 * show it, and a block the user closed stays hidden.
	 */
	private void updateCompletedVisibility(boolean containsCompleted,
			boolean scrollReset) {

		if (completedTasksLayout == null) {
			completedTasksLayout = (LinearLayout) findViewById(R.id.llCompletedTasks);
		}

		View imgClose = findViewById(R.id.imgCloseCompletedTasks);
		View llDivider1 = findViewById(R.id.llCompletedTasksDivider1);
		View llDivider2 = findViewById(R.id.llCompletedTasksDivider2);
		View rlWrapper = findViewById(R.id.rlCompletedTasksWrapper);

		if (filterState.isPostponedFilter() || (filterState.isAllOpenFilter() && !filterState.hideCompleted)) {
			containsCompleted = false;
		}

		if (containsCompleted && !completedHidden && prefs.isShowCompletedTasksTaskView()) {
			rlWrapper.setVisibility(View.VISIBLE);
			imgClose.setVisibility(View.VISIBLE);

			int cCompCol = Settings.getCompletedDividerColor();
			llDivider1.setVisibility(View.VISIBLE);

			// The second divider appears only when a sort other than auto is active.
			if (!filterState.sortOrder.equals("")) {
				llDivider2.setVisibility(View.VISIBLE);
			}

			llDivider1.setBackgroundColor(cCompCol);
			llDivider2.setBackgroundColor(cCompCol);

		} else {
			imgClose.setVisibility(View.GONE);
			llDivider1.setVisibility(View.GONE);
			llDivider2.setVisibility(View.GONE);
			rlWrapper.setVisibility(View.GONE);

		}

		// Resets the block height to zero unless completed rows exist and the block is closed.
		if (scrollReset && (!containsCompleted || !completedHidden)) {
			setCompletedHeight(0);
		}

	}

	/**
	 * Opens the date picker, starting from the inherited year, month and day. The picked values
	 * are stored back there before showDatePicker applies them.
	 */
	private void showDateDialog(final List<String> rowIds) {
		PickerListener listener = new PickerListener() {

			@Override
			public void onPickerCancel() {
			}

			@Override
			public void onPicked(int new_year, int new_month, int new_day, boolean clear) {

				year = new_year;
				month = new_month;
				day = new_day;

				showDatePicker(rowIds, year, month, day, clear);

			}
		};

		int dlgWidth = ViewHelpers.getDisplayWidth(this);

		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		DatePickerDialogs datePicker = new DatePickerDialogs(this, prefs, cloudSyncer, listener, mInflater, dlgWidth,
				getResources().getDisplayMetrics().density);

		KeyboardUtil.hideKeyboard(this, adder.editText);

		datePicker.setDate(year, month, day, true, false);

	}

	/**
	 * Updates the sort footer and drag state from the sort order. Drag is enabled only for auto
	 * sort and "DateGT_sortingString", which also hide the footer and the completed block.
	 */
	private void setHeaderStyles() {
		ImageView imgSort = (ImageView) findViewById(R.id.imgSortMode);

		TextView txtSort = (TextView) findViewById(R.id.txtSortMode);
		View footer = findViewById(R.id.footer);

		setDragEnabledFlag(false);

		boolean showSort = true;
		if (!filterState.sortOrder.equals("")) {
			if (filterState.sortOrder.equals("Category")) {
				txtSort.setText(getString(R.string.List));
			} else if (filterState.sortOrder.equals("Priority")) {
				txtSort.setText(getString(R.string.Priority));
			} else if (filterState.sortOrder.equals("DateGT")) {
				txtSort.setText(getString(R.string.Date));
			} else if (filterState.sortOrder.equals("Title")) {
				txtSort.setText(getString(R.string.Title));
			} else if (filterState.sortOrder.equals("DateGT_sortingString")) {
				setDragEnabledFlag(true);
				showSort = false;
			}
		} else {
			setDragEnabledFlag(true);
			txtSort.setText("");
			showSort = false;
		}

		View completedTasksDivider1 = findViewById(R.id.llCompletedTasksDivider1);
		View completedTasksDivider2 = findViewById(R.id.llCompletedTasksDivider2);
		View completedTasksWrapper = findViewById(R.id.rlCompletedTasksWrapper);

		if (showSort) {

			int colSort;
			if (Settings.isDarkTheme()) {
				imgSort.setImageResource(R.drawable.small_icon_sort_white);
				colSort = Color.WHITE;
			} else {
				colSort = Color.GRAY;
			}
			txtSort.setTextColor(colSort);

			RelativeLayout.LayoutParams pFooterParams = (RelativeLayout.LayoutParams) footer
					.getLayoutParams();
			pFooterParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			pFooterParams.bottomMargin = paddingPx;
			footer.setLayoutParams(pFooterParams);

		} else {
			RelativeLayout.LayoutParams pFooter = (RelativeLayout.LayoutParams) footer
					.getLayoutParams();
			pFooter.height = 0;
			pFooter.bottomMargin = 0;

			footer.setLayoutParams(pFooter);

			completedTasksDivider1.setVisibility(View.GONE);
			completedTasksDivider2.setVisibility(View.GONE);
			completedTasksWrapper.setVisibility(View.GONE);

		}

	}

	/**
	 * The hardware menu key toggles the popup menu without animation and hides the keyboard.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openMainMenu(false);
			if (adder.editText != null) {
				KeyboardUtil.hideKeyboard(this, adder.getEditText());
			}
			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * A clear request sets the tasks inactive. A date not in the future is replaced by today with
	 * a toast; a future date is stored at 10:00:00.
	 */
	private void showDatePicker(final List<String> uids, int year, int month,
			int day, boolean clear) {

		final String date;

		if (!clear) {

			if (!CommonUtils.isDateInFuture(year, month, day,
					false)) {

				String sMessage = getString(R.string.DateIsNotInFuture) + "\n"
						+ "=> " + getString(R.string.Today);
				Toast toast = Toast.makeText(getApplicationContext(), sMessage,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 50);
				toast.show();

				date = CommonUtils.today();

			} else {
				date = CommonUtils
						.formatDate(year, month, day,
								10, 0, 0,
								"yyyy-MM-dd HH:mm:ss");
			}

		} else {
			date = "2010-01-01 00:00:00";
		}

		postponeTasks(uids, date, clear);

	}

	/**
	 * Applies a list filter passed in the intent and removes the related extras, so it is used
	 * once. Inactive-only requests become InactiveForFilter and the rest become AllOpen.
	 */
	private boolean applyListFilterIntent(Intent intent) {
		if (intent.hasExtra("FilterByList")) {
			Bundle bundle = intent.getExtras();
			filterState.projectFilter = bundle
					.getString("FilterByList");

			if (intent.hasExtra("strFilterGoalRowId")) {
				filterState.contextFilter = bundle.getString("strFilterGoalRowId");
				if (filterState.contextFilter == null) {
					filterState.contextFilter = "";
				}
			}

			if (intent.hasExtra("INTENT_EXTRA_INACTIVE_TASKS")) {
				filterState.setFilter(FilterType.InactiveForFilter);
			} else {
				filterState.setFilter(FilterType.AllOpen);
			}

			intent.removeExtra("FilterByList");
			intent.removeExtra("INTENT_EXTRA_INACTIVE_TASKS");
			intent.removeExtra("strFilterGoalRowId");

			return true;
		}
		return false;
	}

	/**
	 * Synchronous requery used after a sort change. The goal id is passed only when a list filter
	 * with a goal is active, and a new adapter is built.
	 */
	private void queryTasks() {
		if (filterState.isAllOrCompleted()) {
			alternateScroll.showAndRefresh(false);
			return;
		}
		boolean hasGoal = filterState.hideCompleted && filterState.contextFilter.length() > 0;
		Cursor c;
		if (filterState.isInactiveFilter()) {
			c = dbHelper.getInactiveTasks(userId);
		} else if (filterState.isAssignedFilter()) {
			c = dbHelper.getActiveTasks(userId);
		} else {
			c = dbHelper.queryTasks(
					filterState.sortOrder, filterState.listMode,
					filterState.hideCompleted, filterState.projectFilter,
					searchText, hasGoal, filterState.contextFilter, queryFlags, false, userId);
		}
		setCursor(c);
		updateHeaderVisibility(true);

	}

	/**
	 * Reads the task id at a list position through the adapter's mapping, returning an empty
	 * string when the cursor is closed or the column or row cannot be read.
	 */
	private String getRowIdAt(int position) {
		int cursorPos = listAdapter.getCursorPosition(position);
		if (cursor != null && !cursor.isClosed()) {
			cursor.moveToPosition(cursorPos);
			int columnIndex = cursor.getColumnIndex("_id");
			if (columnIndex != -1) {
				try {
					return cursor.getString(columnIndex);
				} catch (Exception e) {
					e.printStackTrace();
					return "";
				}
			}
		}
		return "";
	}

	/**
	 * Showing the adder darkens the screen and shows the duplicate add button at the top. Hiding
	 * with animation leaves the final GONE to darkenerListener.
	 */
	@Override
	public void setAdderVisible(boolean show, boolean animate) {
		showDarkener(show, animate);
		ImageView btnAdderDummy = (ImageView) findViewById(R.id.btnAdd_Duplic);
		if (btnAdderDummy != null) {
			int visibility;
			if (show) {
				btnAdderDummy.setImageResource(Settings.getAddButtonIcon(isTablet2));
				adjustRightMarginForTopButton(btnAdderDummy);
				visibility = View.VISIBLE;
			} else {
				if (animate) {
					AnimationHelper.animateReverse(btnAdderDummy, 250, darkenerListener);
					return;
				}
				visibility = View.GONE;
			}
			btnAdderDummy.setVisibility(visibility);
		}
	}

	/**
	 * Toggles the menu. Opening also closes the adder or keyboard and the slider, and search is
	 * hidden in both directions.
	 */
	@Override
	public void openMainMenu(boolean anim) {
		if (menuOpen) {
			menuOpen = false;
		} else {
			menuOpen = true;
			if (adder.isAdding) {
				adder.clearAndHide(true, true);
			} else {
				KeyboardUtil.hideKeyboard(this, adder.getEditText());
			}
			if (sliderController.isVisible()) {
				showDarkener(false, false);
				sliderController.hide();
			}
		}
		adder.setSearchVisible(false);
		animateMenu(anim);
	}

	/**
	 * Hiding with animation fades the darkener out, and darkenerListener sets it GONE at the end.
	 */
	public void showDarkener(boolean show, boolean animate) {
		View darkener = findViewById(R.id.darkener);
		if (darkener != null) {
			if (show) {
				darkener.setBackgroundResource(Settings.getDarkenerBackground());
				darkener.setVisibility(View.VISIBLE);
				if (animate) {
					AnimationHelper.animate(darkener, -1, null);
				}
			} else if (animate) {
				AnimationHelper.animateReverse(darkener, 250, darkenerListener);
			} else {
				darkener.setVisibility(View.GONE);
			}
		}
	}

	public void closeMenu(boolean anim) {

		menuOpen = false;
		animateMenu(anim);
	}

	/**
	 * Resets the three parallel selection lists together, since stopSelectedTimers indexes them in
	 * step, and leaves selection mode.
	 */
	public void clearSelection(boolean reload) {
		filterState.tagFilter = new ArrayList<String>();
		filterState.views = new ArrayList<View>();
		filterState.ids = new ArrayList<Integer>();

		hideActionBar();

		if (reload) {
			refreshTasks(false, true);
		}
	}

	/**
	 * Full reload run from onResume. It rereads prefs and theme, sets up drag and slider, sets a
	 * 15-minute timer default of 15 * 60 * 1000 = 900000 ms, applies intent extras, then either
	 * reloads the current view or reapplies the stored list filter.
	 */
	@Override
	public void refreshState() {
		compactMode = prefs.isCompactMode();
		isTablet2 = prefs.isTablet();
		Settings.currentTheme = prefs.getTheme();
		if (Settings.themeChanged) {
			rowFactory.initSizes();
			sliderController.applyBackground();
			bindHeaders();
			Settings.themeChanged = false;
		}
		cloudSyncer.toggleDisplayMode();
		super.refreshState();
		queryFlags = cloudSyncer.getDayOfWeek(false);
		onResumeSetup();
		setupDragController();
		sliderController.refreshLists();
		filterState.maxItems = 15;
		filterState.timestamp = filterState.maxItems * 60 * 1000;
		if (isFromWidget()) {
			filterState.setFilter(FilterType.Today);
			updateListMode(false);
			filterState.hideCompleted = false;
		}
		closeMenu(false);
		applyIntentState();
		updateHeaderVisibility(false);
		Intent intent = getIntent();
		loadStickers();
		applyTheme();
		// Without a list filter from the intent or the saved state, the view follows the stored
		// tab. Leaving another screen without keepScroll, or returning to All Open, resets to
		// Today without a list.
		if (!applyListFilterIntent(intent) && !filterState.getHideCompleted()) {
			updateListMode(filterState.completedView);
			if (filterState.isAssignedFilter() || filterState.isInactiveFilter()) {
				updateListMode(false);
				showAltFilterHeader(true);
			}
			if (filterState.isAllOrCompleted()) {
				alternateScroll.showAndRefresh(false);
			} else {
				if (!keepScroll || filterState.isAllOpenFilter()) {
					filterState.setFilter(FilterType.Today);
					applyState();
					filterState.projectFilter = "";
					filterState.contextFilter = "";
				}
				loadTasksAsync();
			}
		} else {
			cloudSyncer.onPeriodicTick(userId);
			// The stored list filter is reapplied as a goal when it has a goal id and as a
			// category otherwise.
			ListEntry entry = new ListEntry(filterState.projectFilter, filterState.contextFilter, true, 0);
			entry.type = CommonUtils.isNotEmpty(entry.goalId) ? ListEntry.ListEntryType.Goals
					: ListEntry.ListEntryType.Categories;
			applyFilter(entry, filterState.filter);
		}
		handleAddTaskIntent();
		cloudSyncer.showYearlyGoalsIfDue(this);
		handleQuickAdd();
		SharingsNotifier.refreshSharings(this, dbHelper, prefs, cloudSyncer, true, sharingsListener);
	}

	/**
	 * Stops timers on selected rows whose status is TimerStarted, using the row view and position
	 * stored at the same index as the id.
	 */
	public void stopSelectedTimers() {
		int size = filterState.tagFilter.size();
		for (int i = 0; i < size; i++) {
			String rowId = filterState.tagFilter.get(i);
			if (dbHelper.getTaskStatus(rowId).equals("TimerStarted")) {
				ViewGroup row = (ViewGroup) filterState.views.get(i);
				int position = filterState.ids.get(i).intValue();
				rowFactory.stopTimer(row, position);
			}
		}
	}

	/**
	 * Leaves selection mode, restoring the top bar and hiding both the action bar and the priority
	 * bar.
	 */
	public void hideActionBar() {
		filterState.selectable = false;
		if (actionBarTop != null) {
			actionBarTop.setVisibility(View.VISIBLE);
		}
		if (actionBar != null) {
			actionBar.setVisibility(View.GONE);
			hidePriorityBar();
		}
		mainLayout.setPadding(0, 0, 0, 0);
	}

	public void notifyListChanged() {
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Tells whether any populate candidate exists; the query cursor is closed before returning.
	 */
	public boolean hasRows() {
		Cursor c = dbHelper.fetchPopulateCandidates(userId);
		if (c == null) {
			return false;
		}
		boolean hasRows = c.getCount() > 0;
		c.close();
		return hasRows;
	}

	/**
	 * Passes the current list mode, tab, category and goal id so the cleanup screen works on the
	 * same tasks.
	 */
	public void openCleanupTasks() {
		Intent intent = new Intent(this, CleanupTasks.class);
		intent.putExtra("cleanup_filter", filterState.listMode);
		intent.putExtra("cleanup_state", filterState.filter.toString());
		intent.putExtra("cleanup_category", filterState.projectFilter.toString());
		intent.putExtra("cleanup_assGoalId", filterState.contextFilter);
		startActivity(intent);
	}

	/**
	 * Swaps in the pressed image on touch down and restores it on every other action. A release
	 * removes the filter unless the slider is open, and every touch is consumed.
	 */
	private void bindPressImage(final ImageView imageView, final int normalRes,
			final int pressedRes) {

		imageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					imageView.setImageResource(pressedRes);
				} else {
					imageView.setImageResource(normalRes);

					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (!sliderController.isVisible()) {
							removeFilter();
						}

					}
				}

				return true;
			}
		});

	}

	/**
	 * On non-tablets the text size follows the title length: over 60 characters gives 16 sp and
	 * truncation, over 20 gives 20 sp, otherwise 24 sp. Phones then force 16 sp, so a 45-character
	 * title ends at 16 sp there.
	 */
	private void setHeaderText(TextView txtFilterChild, String sTitle) {

		txtFilterChild.setText(sTitle);

		if (!isTablet2) {

			if (sTitle.length() > 60) {
				txtFilterChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				txtFilterChild.setText(CommonUtils.truncate(sTitle, 60));
			} else if (sTitle.length() > 20) {
				txtFilterChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			} else {
				txtFilterChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			}

			if (DeviceUtils.isPhone(this)) {
				txtFilterChild.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				TextView txtFilterParent = (TextView) findViewById(R.id.txtFilterParent);
				txtFilterParent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
			}
		}

	}

	/**
	 * Builds the broadcast receivers. The cloud receiver reloads tasks and sharings when a sync
	 * reports that it finished with tasks.
	 */
	private void createReceivers() {

		stopReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("Stop")) {
					if (prefs.isCalendarProviderEnabled()) {
						cloudSyncer.startSyncFor(AppPrefs.SyncSource.GCalendar);
					}

					refreshTasks(true, true);
				}

			}
		};

		cloudSyncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				CommonUtils.log("ON CLOUD SYNC BROADCAST TASKS");

				if (intent.hasExtra("SyncReceivedEndTasks")) {
					refreshTasks(true, true);

					SharingsNotifier.refreshSharings(ToDoList.this, dbHelper, prefs,
							cloudSyncer, false, sharingsListener);

				}

			}
		};

	}

	/**
	 * Applies a tab passed through the "TasksShown" extra. The extra is not removed, so it is
	 * applied on every refreshState.
	 */
	public void applyIntentState() {
		if (getIntent().hasExtra("TasksShown")) {
			Bundle b = getIntent().getExtras();
			String state = b.getString("TasksShown");
			filterState.setFilterFromString(state);
			applyState();
		}

	}

	/**
	 * Applies a list or special view chosen in the slider or restored from state. It sets the goal
	 * context, list mode and header, picks the effective filter type, queries the matching tasks
	 * and wires the filter bar buttons to this entry.
	 */
	public void applyFilter(final ListEntry cl, FilterType ft) {

		boolean inactiveOnly = (ft == FilterType.InactiveForFilter);

		ImageView imgGoalIconFilter = (ImageView) findViewById(R.id.imgGoalIconFilter);
		// Goal entries keep their goal id as context and show the goal icon; a shared list shows
		// the shared icon.
		if (cl.type == ListEntry.ListEntryType.Goals) {

			filterState.contextFilter = cl.goalId;
			imgGoalIconFilter.setVisibility(View.VISIBLE);
		} else {

			filterState.contextFilter = "";
			imgGoalIconFilter.setVisibility(View.GONE);
		}

		if (cl.isShared()) {
			imgGoalIconFilter.setVisibility(View.VISIBLE);

			imgGoalIconFilter.setImageResource(R.drawable.shared_white);
		}

		if (cl.type == ListEntry.ListEntryType.All) {
			filterState.setFilter(FilterType.All);
			updateListMode(true);
		} else if (cl.type == ListEntry.ListEntryType.Completed) {
			filterState.setFilter(FilterType.Completed);
			updateListMode(true);
		} else if (cl.type == ListEntry.ListEntryType.Assigned) {

			filterState.setFilter(FilterType.Assigned);
			filterState.completedView = false;
			updateListMode(false);
			showAltFilterHeader(true);

		} else if (cl.type == ListEntry.ListEntryType.InactiveTasks) {

			filterState.completedView = false;
			filterState.setFilter(FilterType.Inactive);
			updateListMode(false);
			showAltFilterHeader(true);

		} else {
			filterState.completedView = false;
			updateListMode(false);
		}

		View llFilterText = findViewById(R.id.llFilterText);

		TextView txtFilterChild = (TextView) findViewById(R.id.txtFilter1);
		TextView txtFilterParent = (TextView) findViewById(R.id.txtFilterParent);

		// When the goal has a parent path, it is shown above the list name, which moves up 5 dp.
		String strParentGoal = cloudSyncer.buildTaskPath(filterState.contextFilter, false);

		LinearLayout.LayoutParams filterChildParams = (LinearLayout.LayoutParams) txtFilterChild
				.getLayoutParams();

		if (CommonUtils.isNotEmpty(strParentGoal)) {

			txtFilterParent.setVisibility(View.VISIBLE);

			txtFilterParent.setText(strParentGoal);

			filterChildParams.topMargin = -dp(5);

		} else {
			txtFilterParent.setVisibility(View.GONE);

			filterChildParams.topMargin = 0;
		}
		txtFilterChild.setLayoutParams(filterChildParams);

		filterBar.setVisibility(View.VISIBLE);

		setHeaderText(txtFilterChild, cl.title);

		// The effective filter follows the entry type. A goal id of "TODAY" maps to the Today tab;
		// other lists map to AllOpen, or InactiveForFilter when inactive tasks were asked for.
		FilterType effectiveFt;
		if (cl.type == ListEntry.ListEntryType.InactiveTasks) {
			effectiveFt = FilterType.Inactive;
		} else if (cl.type == ListEntry.ListEntryType.All) {
			effectiveFt = FilterType.All;
		} else if (cl.type == ListEntry.ListEntryType.Completed) {
			effectiveFt = FilterType.Completed;
		} else if (cl.type == ListEntry.ListEntryType.Assigned) {
			effectiveFt = FilterType.Assigned;
		} else if (cl.goalId.equals("TODAY")) {
			effectiveFt = FilterType.Today;
		} else {
			if (inactiveOnly) {
				effectiveFt = FilterType.InactiveForFilter;
			} else {
				effectiveFt = FilterType.AllOpen;
			}
		}

		filterState.setFilter(effectiveFt);

		// Regular lists set the category filter and hideCompleted, which other methods treat as "a
		// list filter is active"; special views clear both.
		if (!filterState.isAllOrCompleted() && !filterState.isInactiveFilter()
				&& !filterState.isAssignedFilter()) {
			filterState.projectFilter = cl.title;
			filterState.hideCompleted = true;
		} else {
			filterState.projectFilter = "";
			filterState.hideCompleted = false;
		}

		applyState();
		updateHeaderVisibility(false);

		loadCompletedTasks(false);

		if (filterState.isAllOrCompleted()) {
			alternateScroll.showAndRefresh(false);
			return;
		}

		// The "TODAY" entry leaves the list filter entirely through removeFilter.
		if (cl.goalId.equals("TODAY")) {

			removeFilter();
			return;
		}

		ViewHelpers.applyListColor(cl.goalId, cl.getColor(), dbHelper, this, filterBar, true);

		Cursor c = null;

		if (filterState.isInactiveFilter()) {
			c = dbHelper.getInactiveTasks(userId);
		} else if (filterState.isAssignedFilter()) {
			c = dbHelper.getActiveTasks(userId);
		} else {
			boolean hasGoal = filterState.contextFilter.length() > 0;

			c = dbHelper.queryTasks(
					filterState.sortOrder, filterState.listMode,
					true, cl.title, searchText,
					hasGoal,
					filterState.contextFilter, queryFlags, false, userId);
		}

		if (listAdapter != null) {
			swapCursor(c);
		} else {
			setCursor(c);
		}

		updateHeaderLabels();

		// The plus button adds a task to this list, and tapping the list title opens its goal or
		// category editor.
		ImageView imgPlus = (ImageView) findViewById(R.id.imgAddFilter);

		imgPlus.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				if (!sliderController.isVisible()) {
					openSelectedItem(cl);
				}
			}
		}, R.drawable.add_white, R.drawable.add_white));

		llFilterText.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object parameter) {
				if (!sliderController.isVisible()) {
					if (cl.type == ListEntry.ListEntryType.Goals) {
						openEditGoal(cl.goalId);
					} else if (cl.type == ListEntry.ListEntryType.Categories) {
						openCategoryEditor(cl);

					}
				}

			}
		}, 0, R.drawable.bg_shape_selector));

		bindPressImage((ImageView) findViewById(R.id.imgRemoveFilter),
				R.drawable.cancel_white,
				R.drawable.cancel_white_pressed);

	}

	public void openSelectedItem(ListEntry listEntry) {
		openTaskNew(listEntry);
	}

	/**
	 * Drag-sort adapter over the task cursor. Rows are built and bound by rowFactory, and drops
	 * are written back as new sorting values.
	 */
	class TaskCursorAdapter extends DragSortCursorAdapter {
		CursorColumns columns;

		public TaskCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			columns = new CursorColumns(c);
			rowFactory.initSizes();
		}

		// stores the new sort order of all rows between the drag origin and the drop position
		private boolean moveTask(int from, int to, SortItem moved) {
			// Moving down from 2 to 5 in rows A..F with sort values 1..6 gives C the value 6 of F,
			// now at 4, and D, E, F 3, 4, 5. Moving up from 4 to 1 gives E the value 2 of B, and
			// B, C, D 3, 4, 5. Values come from the cursor, which still holds the old order.
			boolean dateChanged;
			if (to - from > 0) {
				SortItem target = itemAt(to - 1);
				dbHelper.updateSortingString(moved.rowId, target.sortNumber);
				dateChanged = updateDateForMove(moved, target);
				int sortNumber = moved.sortNumber;
				for (; from < to; from++) {
					SortItem item = itemAt(from);
					dbHelper.updateSortingString(item.rowId, sortNumber);
					sortNumber++;
				}
			} else {
				int pos = to + 1;
				SortItem target = itemAt(pos);
				dbHelper.updateSortingString(moved.rowId, target.sortNumber);
				dateChanged = updateDateForMove(moved, target);
				int sortNumber = target.sortNumber + 1;
				for (; pos <= from; pos++) {
					SortItem item = itemAt(pos);
					dbHelper.updateSortingString(item.rowId, sortNumber);
					sortNumber++;
				}
			}
			return dateChanged;
		}

		/**
		 * When the row the task lands next to is due, the task takes that row's date; a due task
		 * dropped among future tasks is dated now. Otherwise no date changes and false is
		 * returned. A day change, judged by the first ten characters, shows a toast.
		 */
		private boolean updateDateForMove(SortItem moved, SortItem target) {
			String movedDate = moved.date;
			if (target.isDue()) {
				dbHelper.setTaskStatus(moved.rowId, "newTask");
				dbHelper.updateTaskDateGT(moved.rowId, target.date);
				if (!target.date.substring(0, 10).equals(movedDate.substring(0, 10))) {
					showDateUpdatedToast();
				}
			} else {
				if (!moved.isDue()) {
					return false;
				}
				String now = CommonUtils.now("yyyy-MM-dd HH:mm:ss", true);
				dbHelper.setTaskStatus(moved.rowId, "newTask");
				dbHelper.updateTaskDateGT(moved.rowId, now);
				if (!target.date.substring(0, 10).equals(now.substring(0, 10))) {
					showDateUpdatedToast();
				}
			}
			cloudSyncer.requestGoogleSync(moved.rowId);
			return true;
		}

		/**
		 * Reads id, sorting value and date through the adapter's position map, which super.drop
		 * has already updated, so the position refers to the row as now displayed.
		 */
		private SortItem itemAt(int position) {
			int cursorPos = listAdapter.getCursorPosition(position);
			Cursor c = ToDoList.this.cursor;
			c.moveToPosition(cursorPos);
			String rowId = c.getString(c.getColumnIndex("_id"));
			int sortNumber = CommonUtils.parseInt(c.getString(c.getColumnIndex("sortingString")));
			String date = c.getString(c.getColumnIndex("dateGT"));
			SortItem item = new SortItem(sortNumber, rowId);
			item.date = date;
			return item;
		}

		private void showDateUpdatedToast() {
			Activity activity = ToDoList.this;
			Toast.makeText(activity, activity.getString(R.string.TaskDateUpdated), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			rowFactory.bindRow(view, context, c, columns, true);
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup group) {
			return rowFactory.buildRowView();
		}

		/**
		 * After the adapter reorders, the move is written to the database, a false result is
		 * reported to prefs, the change is pushed and the list reloads from the database.
		 */
		@Override
		public void drop(int from, int to) {
			super.drop(from, to);
			if (from != to) {
				Cursor c = ToDoList.this.cursor;
				if (c != null && !c.isClosed()) {
					if (!moveTask(from, to, itemAt(to))) {
						prefs.onDragSortFailed();
					}
					cloudSyncer.pushCloudChange(CloudSync2.SyncTable.TASKS);
					refreshTasks(true, true);
				}
			}
		}

		/**
		 * Snapshot of one row's id, sorting value and date taken during a drop.
		 */
		private class SortItem {
			String date;
			int sortNumber;
			String rowId;

			SortItem(int sortNumber, String rowId) {
				this.sortNumber = sortNumber;
				this.rowId = rowId;
			}

			/**
			 * Due means the task's date has already passed.
			 */
			public boolean isDue() {
				return CommonUtils.isDatePassed(date, "yyyy-MM-dd HH:mm:ss", true);
			}
		}
	}

}
