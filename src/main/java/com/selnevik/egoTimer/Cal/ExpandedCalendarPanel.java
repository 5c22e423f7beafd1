/*
 * Builds and runs the expanded task panel shown beside the calendar grid on tablets or below it on
 * phones, listing tasks for the selected date grouped by date or by list. initViews fills the
 * existing rlRootExpanded layout with a scroll container, a collapse button and two mode buttons.
 * setSource must be called before refresh or loadEvents, because both read the pager's current
 * page. setDate and the mode buttons call refresh, which hands each load to a new TaskListLoader
 * that fills listLayout. The panel holds at most one loader in loadTask and cancels it before
 * starting the next. setExpanded saves the shown state in prefs, shows or hides the panel and
 * resizes the layout.
 */
package com.selnevik.egoTimer.Cal;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.AppPrefs.ExpViewMode;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ExpScrollView;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.TouchListener;
import com.selnevik.egoTimer.UI.callback.ValueChangeListener;
import com.selnevik.egoTimer.Cal.agenda.LoadCallback;
import com.selnevik.egoTimer.Cal.agenda.TaskListLoader;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

public class ExpandedCalendarPanel {

	public View backgroundView;

	/**
	 * Fixed view ids so the RelativeLayout rules can place siblings relative to each other; they
	 * must stay distinct within expandedRoot.
	 */
	private static int LIST_CONTAINER_ID = 601;
	private static int DATE_BUTTON_ID = 633;
	private static int LIST_BUTTON_ID = 634;
	private static int TOGGLE_BUTTON_ID = 635;

	LinearLayout root;
	CalendarGridHelper config;

	TouchListener scrollListener;
	ValueChangeListener onDone;
	CompletionListener toggler;
	ValueChangeListener onCollapse;

	RelativeLayout expandedRoot;
	View expandedShadow;

	AppPrefs.ExpViewMode viewMode;
	public ListEntry model;
	public String label;
	public int pageIndex;

	public View contentView;
	ImageView byDateButton;
	ImageView byListButton;

	public int year;
	public int dayOfYear;

	CalendarPager source;
	LinearLayout listLayout;

	/**
	 * Given to each TaskListLoader so a load can ask for a reload; loadEvents cancels the held
	 * task before starting another.
	 */
	ResultListener reloadListener = new ResultListener() {
		@Override
		public void onResult(Object result) {
			loadEvents();
		}
	};

	ValueChangeListener onStart;
	ValueChangeListener onFinish;
	ValueChangeListener onCancel;

	/**
	 * refresh sets this to false at the start of each load; only setEnabled changes it after that.
	 */
	private boolean enabled = true;
	LoadCallback eventFilter = null;
	TaskListLoader loadTask;
	Toast toast;
	/**
	 * True once the by-list view has been loaded; refresh then skips by-list loads unless forced.
	 * Choosing by-date does not clear it, which is why the by-list button calls refresh(true).
	 */
	boolean byListSelected = false;

	/**
	 * Only stores collaborators; views are built later in initViews and the pager comes from
	 * setSource.
	 */
	public ExpandedCalendarPanel(LinearLayout root, CalendarGridHelper config, TouchListener scrollListener, ValueChangeListener onDone,
			ValueChangeListener onCollapse, CompletionListener toggler) {

		this.root = root;
		this.config = config;
		this.scrollListener = scrollListener;
		this.onDone = onDone;
		this.onCollapse = onCollapse;
		this.toggler = toggler;
		byListSelected = false;
	}

	/**
	 * Expanded on a tablet, the panel is middleHeight wide and fills the height; on a phone it
	 * fills the width and is gapHeight tall. Collapsed, it gets zero height.
	 */
	private void updateLayoutParams(RelativeLayout expandedRoot, boolean expanded) {

		LinearLayout.LayoutParams params;
		if (expanded) {
			if (config.isTablet) {
				params = new LinearLayout.LayoutParams(config.middleHeight, LinearLayout.LayoutParams.FILL_PARENT);
			} else {
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, config.gapHeight);
			}
			params.setMargins(0, 0, 0, 0);
		} else {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
		}
		if (expandedRoot != null)
			expandedRoot.setLayoutParams(params);
	}

	/**
	 * A null mode reads the stored mode from prefs, which is how initViews restores it; a non-null
	 * mode is also saved. The active mode's button gets the selected icon. Both buttons must
	 * already exist. For any other mode, both resource ids stay 0.
	 */
	private void setViewMode(ExpViewMode viewMode) {
		if (viewMode == null)
			this.viewMode = config.prefs.getExpViewMode();
		else {
			this.viewMode = viewMode;
			config.prefs.setExpViewMode(viewMode);
		}

		int resByDate = 0;
		int resByList = 0;

		if (this.viewMode == ExpViewMode.Tasks_ByDate) {
			resByList = Settings.getByListButtonIcon(config.showBorders);
			resByDate = Settings.getByDateButtonSelectedIcon(config.showBorders);

		} else if (this.viewMode == ExpViewMode.Tasks_ByList) {
			resByList = Settings.getByListButtonSelectedIcon(config.showBorders);
			resByDate = Settings.getByDateButtonIcon(config.showBorders);
		}

		byDateButton.setImageResource(resByDate);
		byListButton.setImageResource(resByList);
	}

	/**
	 * Pinned top-right. A tap calls setExpanded(false, true), which saves the collapsed state
	 * first, so its refresh sees isShowExpView false and loads nothing before toggler and
	 * onCollapse are told.
	 */
	private ImageView createToggleButton() {

		ImageView btnToggle = new ImageView(config.activity);
		
		int resSet = Settings.getCollapseButtonIcon(config.showBorders);
		int resClick = Settings.getCollapseButtonPressedIcon(config.showBorders);
		
		btnToggle.setImageResource(resSet);

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlParams.rightMargin = rlParams.topMargin = config.pxFor5Min;

		btnToggle.setId(TOGGLE_BUTTON_ID);
		btnToggle.setLayoutParams(rlParams);
		btnToggle.setOnTouchListener(new ImageTouchListener(new ResultListener() {

			@Override
			public void onResult(Object param) {
				setExpanded(false, true);
				onCollapse.onValueCleared(null);
			}
		}, resSet, resClick));
		return btnToggle;
	}

	/**
	 * On a tablet the button sits top-left with the list button to its right; on a phone it sits
	 * on the right edge, stacked above the list button.
	 */
	private ImageView createByDateButton() {
		byDateButton = new ImageView(config.activity);
		
		int resSet = Settings.getByDateButtonIcon(config.showBorders);
		int resClick = Settings.getByDateButtonPressedIcon(config.showBorders);
		
		byDateButton.setImageResource(resSet);

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParams.topMargin = rlParams.rightMargin = config.pxFor5Min;
		if (config.isTablet) {
			rlParams.leftMargin = config.pxFor5Min;
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else {
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlParams.addRule(RelativeLayout.ABOVE, LIST_BUTTON_ID);
		}

		byDateButton.setId(DATE_BUTTON_ID);
		byDateButton.setLayoutParams(rlParams);
		byDateButton.setOnTouchListener(new ImageTouchListener(new ResultListener() {

			@Override
			public void onResult(Object param) {
				// A hint toast still on screen is cancelled. The first-use hint shows once,
				// because the prefs flag is set right after it is shown.
				if (toast != null)
					toast.cancel();
				if (!config.prefs.isToastExpShownByDate()) {
					toast = Toast.makeText(config.activity, config.activity.getString(R.string.ExpShowingByDate), 500);
					toast.setGravity(Gravity.CENTER, 0, 40);
					toast.show();
					config.prefs.markToastExpShownByDate();
				}

				setViewMode(ExpViewMode.Tasks_ByDate);
				// Not forced: switching to by-date always loads, since the byListSelected gate
				// applies only in by-list mode.
				refresh(false);
			}
		}, null, resSet, resClick, TouchFeedbackListener.defaultSlop));
		return byDateButton;
	}

	/**
	 * On a tablet this button sits to the right of the date button; on a phone it sits
	 * bottom-right. It must be created after the date button, because its layout rule names
	 * DATE_BUTTON_ID.
	 */
	private ImageView createByListButton() {
		byListButton = new ImageView(config.activity);

		int resSet = Settings.getByListButtonIcon(config.showBorders);
		int resClick = Settings.getByListButtonPressedIcon(config.showBorders);
		
		if (!config.showBorders)
			byListButton.setImageResource(R.drawable.btn_tasksbylist);
		else {
			byDateButton.setImageResource(R.drawable.btn_tasksbylist_small);
		}

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParams.topMargin = rlParams.bottomMargin = rlParams.rightMargin = config.pxFor5Min;
		if (config.isTablet) {
			rlParams.leftMargin = config.pxFor5Min;
			rlParams.addRule(RelativeLayout.RIGHT_OF, DATE_BUTTON_ID);
		} else {
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		byListButton.setId(LIST_BUTTON_ID);
		byListButton.setLayoutParams(rlParams);
		byListButton.setOnTouchListener(new ImageTouchListener(new ResultListener() {

			@Override
			public void onResult(Object param) {
				if (toast != null)
					toast.cancel();
				if (!config.prefs.isToastExpShownByList()) {
					toast = Toast.makeText(config.activity, config.activity.getString(R.string.ExpShowingByList), 500);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					config.prefs.markToastExpShownByList();
				}
				setViewMode(ExpViewMode.Tasks_ByList);
				// Forces the load even though byListSelected is already true from an earlier
				// visit.
				refresh(true);
			}
		}, resSet, resClick));
		return byListButton;
	}

	/**
	 * A white line as tall as pxFor1Min, pinned to the top of the panel.
	 */
	private View createDivider() {
		View divider = new View(config.activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, config.pxFor1Min);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		divider.setLayoutParams(params);
		divider.setBackgroundResource(R.color.white);
		return divider;
	}

	/**
	 * Scroll positions are reported to scrollListener. The view contains listLayout, which each
	 * loader fills.
	 */
	private ExpScrollView createScrollView() {
		ExpScrollView theScrollView = new ExpScrollView(config.activity);
		theScrollView.setOnScrollChangedListener(scrollListener);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		int under;

		// On a phone the list sits left of the collapse button; on a tablet it sits below it, so
		// the button column or row stays clear.
		if (!config.isTablet)
			under = RelativeLayout.LEFT_OF;
		else
			under = RelativeLayout.BELOW;

		params.addRule(under, TOGGLE_BUTTON_ID);
		theScrollView.setLayoutParams(params);
		theScrollView.addView(createListLayout());
		return theScrollView;
	}

	/**
	 * Kept in a field because loadEvents passes this same container to every TaskListLoader.
	 */
	private LinearLayout createListLayout() {
		listLayout = new LinearLayout(config.activity);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		listLayout.setLayoutParams(params);
		listLayout.setPadding(config.pxFor5Min, config.pxFor5Min, config.pxFor5Min, config.pxFor5Min);
		listLayout.setId(LIST_CONTAINER_ID);
		return listLayout;
	}

	/**
	 * Horizontal on tablets puts the panel beside the grid; vertical on phones stacks it below.
	 */
	private void updateOrientation() {
		if (config.isTablet)
			root.setOrientation(LinearLayout.HORIZONTAL);
		else
			root.setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Only theme 3 gets a top divider. It is added before the other children, so later views draw
	 * over it.
	 */
	private void addTopDividerIfNeeded() {
		if (config.prefs.getTheme() == 3) {
			expandedRoot.addView(createDivider());
		}
	}
	
	/**
	 * If rlRootExpanded is missing, nothing is built and the button and list fields stay null.
	 * setViewMode runs last because it sets the icons on both buttons.
	 */
	public void initViews() {
		expandedRoot = (RelativeLayout) root.findViewById(R.id.rlRootExpanded);
		expandedShadow = root.findViewById(R.id.rlRootExpandedShadow);
		if (expandedRoot != null) {
			addTopDividerIfNeeded();
			expandedRoot.addView(createScrollView());
			expandedRoot.addView(createToggleButton());
			expandedRoot.addView(createByDateButton());
			expandedRoot.addView(createByListButton());
			setViewMode(null);
		}
	}

	public void setSource(CalendarPager pager) {
		source = pager;
	}

	public void setListeners(ValueChangeListener onStart, ValueChangeListener onFinish, ValueChangeListener onCancel) {
		this.onStart = onStart;
		this.onFinish = onFinish;
		this.onCancel = onCancel;
	}

	/**
	 * The date is taken as year plus day of year; for example, 1 February gives dayOfYear 32. A
	 * refresh follows without forcing.
	 */
	public void setDate(Calendar calendar) {
		this.year = calendar.get(Calendar.YEAR);
		this.dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		refresh(false);
	}

	/**
	 * Does nothing while prefs say the panel is collapsed. If the pager has no current page yet,
	 * one retry of loadEvents is posted after 400 ms; loadEvents still skips the load if the page
	 * is missing then. new Handler() binds to the calling thread's Looper, so this must run on a
	 * thread that has one.
	 */
	public void refresh(final boolean force) {
		if (config.prefs.isShowExpView()) {
			this.setEnabled(false);
			// the by-list view is loaded only once unless a reload is forced
			if (this.viewMode == ExpViewMode.Tasks_ByList) {
				if (!byListSelected || force)
					byListSelected = true;
				else
					return;
			}
			if (source.getCurrentView() == null) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadEvents();
					}
				}, 400);
			} else
				this.loadEvents();
		}
	}

	/**
	 * The state is saved in prefs before the refresh at the end, so refresh's isShowExpView check
	 * sees the new value. The views are looked up again on each call, and the local expandedRoot
	 * hides the field.
	 */
	public void setExpanded(boolean expanded, boolean refreshList) {
		config.prefs.setShowExpView(expanded);

		final RelativeLayout expandedRoot = (RelativeLayout) root.findViewById(R.id.rlRootExpanded);
		expandedShadow = root.findViewById(R.id.rlRootExpandedShadow);

		// Heights are recomputed before they are applied, because updateLayoutSize reads topHeight
		// and bottomHeight from config.
		config.layoutHeights(expanded, config.isTablet);

		if (expanded) {
			if (expandedRoot != null) {
				expandedRoot.setVisibility(RelativeLayout.VISIBLE);
				expandedRoot.setBackgroundResource(Settings.getExpandedPanelBackground());
			}
			if (expandedShadow != null) {
				expandedShadow.setVisibility(RelativeLayout.VISIBLE);
				expandedShadow.setBackgroundResource(Settings.getExpandedPanelShadow(config.isTablet));
			}
			updateOrientation();
			updateLayoutParams(expandedRoot, expanded);
		} else {
			if (expandedRoot != null)
				expandedRoot.setVisibility(RelativeLayout.GONE);
			if (expandedShadow != null) {
				expandedShadow.setVisibility(View.GONE);
			}
		}
		updateLayoutSize();

		// toggler is notified only when a refresh is asked for, and always with true.
		if (refreshList) {
			refresh(false);
			toggler.onComplete(refreshList);
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * True when the stored year and day match the grid's selected cell.
	 */
	public boolean isVisibleForDate() {
		return config.isSelectedCell(this.year, this.dayOfYear);
	}

	/**
	 * A resource id of 0 removes the background.
	 */
	public void clearBackground() {
		if (backgroundView != null)
			backgroundView.setBackgroundResource(0);
	}

	public void updateLayoutSize() {
		final RelativeLayout rootLayout = (RelativeLayout) root.findViewById(R.id.llRoot);

		expandedShadow = root.findViewById(R.id.rlRootExpandedShadow);
		LayoutParams params;
		LayoutParams shadowParams;

		// On a tablet, llRoot is bottomHeight wide with a 4px-wide shadow strip; on a phone, it is
		// topHeight tall with a 4px-tall strip, and the shadow drawable is also set again here.
		if (config.isTablet) {
			params = new LayoutParams(config.bottomHeight, LayoutParams.FILL_PARENT);
			shadowParams = new LayoutParams(4, LayoutParams.FILL_PARENT);
		} else {
			params = new LayoutParams(LayoutParams.FILL_PARENT, config.topHeight);
			shadowParams = new LayoutParams(LayoutParams.FILL_PARENT, 4);
			if (expandedShadow != null) {
				expandedShadow.setBackgroundResource(Settings.getExpandedPanelShadow(config.isTablet));
			}
		}
		if (expandedShadow != null) {
			expandedShadow.setLayoutParams(shadowParams);
		}

		rootLayout.setLayoutParams(params);
	}

	/**
	 * The previous task is cancelled even when no page is available, in which case nothing new is
	 * loaded and loadTask still refers to the cancelled task.
	 */
	public void loadEvents() {
		if (this.loadTask != null)
			this.loadTask.cancel(true);
		CalendarPage page = source.getCurrentView();
		if (page != null) {
			this.loadTask = new TaskListLoader(listLayout, this.viewMode, page, config,
					this, eventFilter, onStart, onFinish, onCancel,
					reloadListener);

			// onDone is set on the loader in addition to the start, finish, cancel and reload
			// listeners passed to its constructor.
			this.loadTask.setListener(onDone);
			this.loadTask.execute();
		}
	}

}
