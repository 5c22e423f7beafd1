/*
 * Hosts the main calendar screen and its drop-down main menu; concrete screens extend this
 * abstract class. onCreate sets the content view, caches the menu and top-bar views, then wires
 * the menu items, so those three steps must run in that order. Launch options arrive as intent
 * extras that are read once and then removed, and the view type and date are saved to and restored
 * from the instance-state bundle. Most actions open another screen and first set reloadOnResume.
 * calendarHelper must be assigned before any menu, picker, hint or save method runs, because they
 * all dereference it.
 */
package com.selnevik.egoTimer.Cal;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Activity_Template1;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Cloud.GCM.GCMBroadcastReciever;
import com.selnevik.egoTimer.Edit.EditAssignedTime;
import com.selnevik.egoTimer.Edit.EditOccurrence;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Helpers.SharingsNotifier;
import com.selnevik.egoTimer.MinorActivities.More;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.Birthdays;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.DialogHelper;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.StartMyDayBar;
import com.selnevik.egoTimer.UI.TaskAdder;
import com.selnevik.egoTimer.UI.TaskLinkLoader;
import com.selnevik.egoTimer.UI.TextSizeUtil;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.CalendarPicker.CalendarSource;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.CalendarPicker;
import com.selnevik.egoTimer.UI.dialogs.CalendarDialogListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.dialogs.DatePickerHelper;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;
import java.util.List;

public abstract class Cal_Loader extends Activity_Template1 {
	/**
	 * Bundle keys shared by restoreAdder (write) and restoreView/restoreDate (read); all three
	 * must stay in step.
	 */
	public static String KEY_CURRENT_VIEW = "state_currentView";
	public static String KEY_DAY_OF_YEAR = "state_day_of_year";
	public static String KEY_YEAR = "state_year";

	View mainMenuView;
	View todayView;
	View calendarsView;
	View goToDateView;
	View splitViewView;
	View settingsView;
	View birthdaysView;
	View moreView;
	View syncView;
	ProgressBar progressBar;
	ImageView appMoverTop;
	ImageView appMoverBottom;
	ImageView appEditIcon;
	public CalendarPager calendarHelper;
	public ExpandedCalendarPanel infoBar;
	/**
	 * Measured once in onWindowFocusChanged; zero means not yet measured.
	 */
	int rightMarginX;
	/**
	 * Bottom edge of the top bar in pixels; updateMainMenu uses it to place the menu just below
	 * the bar once it is non-zero.
	 */
	int bottomY;
	DeviceUtils deviceUtils;
	List<String> itemList;
	TaskLinkLoader taskLinkLoader;
	StartMyDayBar startMyDayBar;
	boolean isMainMenuOpen = false;
	/**
	 * Set true before leaving for settings, birthdays, more, edit screens or a sync, after an
	 * overlapping-appointment result, and when an appointments push sync completes.
	 */
	boolean reloadOnResume = false;
	boolean isDarkenerShown = false;
	/**
	 * Registered in onResume and unregistered in onDestroy; it reacts only to the sync-complete
	 * broadcast filtered there.
	 */
	private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String type = intent.getStringExtra("STR_PUSH_SYNC_TYPE");
				// Only a completed appointments sync flags a reload; syncs of other tables are
				// ignored.
				if (type.equals(CloudSync2.SyncTable.APPOINTMENTS.toString()))
					reloadOnResume = true;
			}
		}
	};
	
	/**
	 * Filled by checkLoadForGoal; stays empty unless a goal load was requested with a non-empty
	 * id.
	 */
	String goalId = "";
	/**
	 * Reset to 1 each time the picker opens, so the first onDateSet makes it 2 (even) and jumps,
	 * and a second delivery makes it 3 and is skipped.
	 */
	int dateSetCount = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		deviceUtils = new DeviceUtils(this);

		// Static theme and display settings are refreshed from prefs before any view is styled.
		Settings.currentSetting = cloudSyncer.isSettingEnabled(0);
		cloudSyncer.applyDisplayMode();
		Settings.themeId = prefs.getTheme();
		Settings.backgroundStyle = prefs.getBackgroundStyle();
		// Sets the content view; it must precede shouldShowTopButtons, whose findViewById calls
		// would otherwise return null.
		readIntentExtras();
		shouldShowTopButtons();
		setupMenuListeners();

		taskLinkLoader = new TaskLinkLoader(this, dbHelper);
		SharingsNotifier.updateSharingsLogButton(this, dbHelper, cloudSyncer);
		startMyDayBar = new StartMyDayBar(this, prefs, cloudSyncer);
		startMyDayBar.bindTouch();

		// Push registration happens only with cloud auto-sync on and while no token has yet been
		// sent to the server.
		if (prefs.isAutoSyncCloud() && !prefs.isGcmTokenSentToServer())
			GCMBroadcastReciever.register(this, prefs.getCloudUserId());
		
		// Without a default calendar id the screen still loads but warns the user once per create.
		if (!isCalendarAvailable())
			showNoCalendarFound();
	}

	/**
	 * True only when the stored default calendar id passes CommonUtils.isNotEmpty.
	 */
	private boolean isCalendarAvailable() {
		String calId = prefs.getDefaultCalendarId();
		if (!CommonUtils.isNotEmpty(calId))
			return false;
		else 
			return true;
	}

	/**
	 * Scales a dp value by the screen density and rounds half up by adding 0.5 before truncating:
	 * 15 at density 1.5 gives 22.5 + 0.5 = 23 pixels, and 250 at density 3 gives 750.
	 */
	public int colorOrDefault(int defaultId) {
		return (int)(defaultId * density + 0.5f);
	}

	/**
	 * Each check* and take* method consumes its extra by removing it from the intent, so a later
	 * call on the same intent reports it absent.
	 */
	public boolean checkCalPickerResult() {
		Intent i = getIntent();
		if (i.hasExtra("cal_picker_result")) {
			getIntent().removeExtra("cal_picker_result");
			return true;
		} else {
			return false;
		}
	}
	
	
	public boolean checkForceShowDaily() {
		Intent i = getIntent();
		if (i.hasExtra("force_show_daily")) {
			getIntent().removeExtra("force_show_daily");
			return true;
		} else {
			return false;
		}
	}	
	
	/**
	 * Returns the row id for duplicating an event, or null when the extra is absent.
	 */
	public String takeDuplicateRowId() {
		Intent i = getIntent();
		if (i.hasExtra("createDuplicateEventRowId")) {
			String rowId = i.getStringExtra("createDuplicateEventRowId");
			getIntent().removeExtra("createDuplicateEventRowId");
			return rowId;
		} else {
			return null;
		}
	}
	
	public String takeDuplicateTitle() {
		Intent i = getIntent();
		if (i.hasExtra("createDuplicateEventTitle")) {
			String duplicateTitle = i.getStringExtra("createDuplicateEventTitle");
			getIntent().removeExtra("createDuplicateEventTitle");
			return duplicateTitle;
		} else {
			return null;
		}		
	}
	
	/**
	 * True only when the flag extra is true and goalId is non-empty; the flag is removed even when
	 * it is false, and a null goalId is turned into an empty string first.
	 */
	public boolean checkLoadForGoal() {
		Intent i = getIntent();
		if (i.hasExtra("load_for_goal")) {
			Bundle b = getIntent().getExtras();
			boolean loadForGoal = b.getBoolean("load_for_goal");
			getIntent().removeExtra("load_for_goal");
			if (loadForGoal) {
				goalId = b.getString("goalId");
				goalId = CommonUtils.nullToEmpty(goalId);
				if (goalId.length() > 0)
					return true;
			}
			return false;
		} else {
			return false;
		}
	}

	
	public boolean checkLoginExtra() {
		Intent i = getIntent();
		if (i.hasExtra("EXTRA_START_ISOTIMER_LOGIN")) {
			getIntent().removeExtra("EXTRA_START_ISOTIMER_LOGIN");
			return true;
		} else
			return false;
	}

	/**
	 * Opens the date picker on the day calendarHelper is showing and moves the pager to the chosen
	 * day.
	 */
	private void showDatePicker() {
		dateSetCount = 1;
		DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
				dateSetCount++;
				// only every second callback jumps to the chosen date
				if (dateSetCount % 2 == 0) {
					// The picker's month is zero-based like Calendar's, and the date is converted
					// to day-of-year for goToDay, so March 1 of a leap year becomes day 61.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, month);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
					// Pages are reset before the jump so the pager rebuilds around the new day.
					calendarHelper.resetPages();
					calendarHelper.goToDay(year, dayOfYear);
				}
			}
		};
		int year = calendarHelper.getYear();
		int month = calendarHelper.getMonth();
		int day = calendarHelper.getDayOfMonth();
		new DatePickerHelper(this).showWithDate(listener, year, month, day);
	}

	/**
	 * The menu becomes visible only when the opening animation ends.
	 */
	Animation.AnimationListener mainMenuShowListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// No Operation

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// No Operation

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			View v = mainMenuView;
			if (v != null) {
				v.setVisibility(View.VISIBLE);
			}
		}
	};

	
	/**
	 * The menu stays laid out while it animates out and is set GONE only at the end.
	 */
	Animation.AnimationListener mainMenuHideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// No Operation

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// No Operation

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			View v = mainMenuView;
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
	};
	
	
	/**
	 * Lays out and shows the menu when isMainMenuOpen is true, otherwise hides it. Each optional
	 * item is shown or hidden together with its divider.
	 */
	private void updateMainMenu(boolean animate) {
	
		if (isMainMenuOpen) {

			// The menu is 250 dp wide and keeps a 15 dp right margin. At screenWidth 1080 and
			// density 3 that gives w 750, margin 45, and left margin 1080 − 45 − 750 = 285.
			int w = colorOrDefault(250);
			int marginLeft = screenWidth - colorOrDefault(15) - w;
			int marginTop = colorOrDefault(30);
			// Before the top bar has been measured the menu sits 30 dp from the top; afterwards it
			// sits 5 dp below the bar.
			if (bottomY != 0) {
				marginTop = bottomY + colorOrDefault(5);
			} 
			
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT);

			rlp.setMargins(marginLeft, marginTop, colorOrDefault(15), 0);
			
			View v = mainMenuView;

			
			View dividerToday = v.findViewById(R.id.dividerToday);
			View dividerGoToDate = v.findViewById(R.id.dividerGoToDate);
			View dividerSync = v.findViewById(R.id.dividerSync);
			View dividerCalendars = v.findViewById(R.id.dividerCalendars);
			View dividerSplitView = v.findViewById(R.id.dividerSplitView);
			View dividerBirthdays = v.findViewById(R.id.dividerBirthdays);

			
			// The split-view entry is offered only while split view is off, since choosing it
			// turns split view on.
			if (!prefs.isSplitViewEnabled()) {
				splitViewView.setVisibility(View.VISIBLE);
				dividerSplitView.setVisibility(View.VISIBLE);
			} else {
				splitViewView.setVisibility(View.GONE);
				dividerSplitView.setVisibility(View.GONE);		
			}
			
			// Birthdays is only ever made visible here, never hidden.
			if (prefs.isShowBirthdays()) {
				birthdaysView.setVisibility(View.VISIBLE);
				dividerBirthdays.setVisibility(View.VISIBLE);				
			}
				
			
			if (prefs.isGoToDateEnabled()) {
				goToDateView.setVisibility(View.VISIBLE);
				dividerGoToDate.setVisibility(View.VISIBLE);				
			} else {
				goToDateView.setVisibility(View.GONE);
				dividerGoToDate.setVisibility(View.GONE);
			}

			// Today is hidden when the day view already shows today.
			if (calendarHelper.isDayView() && calendarHelper.isToday()) {
				todayView.setVisibility(View.GONE);
				dividerToday.setVisibility(View.GONE);
			} else {
				todayView.setVisibility(View.VISIBLE);
				dividerToday.setVisibility(View.VISIBLE);
			}
			
			if (calendarHelper.uiHelper.useCursor) {
				calendarsView.setVisibility(View.VISIBLE);
				dividerCalendars.setVisibility(View.VISIBLE);
			} else {
				calendarsView.setVisibility(View.GONE);
				dividerCalendars.setVisibility(View.GONE);
			}
			
			// Sync appears when any of the three auto-sync options is on.
			if (prefs.isAutoSyncCloud() || prefs.isAutoSyncGoogleTasks() || prefs.isAutoSyncGoogleCalendar()) {
				syncView.setVisibility(View.VISIBLE);
				dividerSync.setVisibility(View.VISIBLE);
			} else {
				syncView.setVisibility(View.GONE);
				dividerSync.setVisibility(View.GONE);
			}
			
			v.setLayoutParams(rlp);
			// Opening uses the reverse animation and closing the forward one, each with the
			// listener that sets the final visibility.
			if (animate)
				AnimationHelper.animateReverse(v, Constants.maxItems, mainMenuShowListener);
			else
				v.setVisibility(View.VISIBLE);

		} else {
			if (animate)
				AnimationHelper.animate(mainMenuView, Constants.maxItems, mainMenuHideListener);
			else 
				mainMenuView.setVisibility(View.GONE);
		}

	}
	
	/**
	 * Hides both the darkener and the add button when either reverse animation ends, so the
	 * listener can safely run twice.
	 */
	Animation.AnimationListener darkenerHideListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// No Operation

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// No Operation

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			View darkener = findViewById(R.id.darkener);
			View adderView = findViewById(R.id.btnAdd_Dup);
			if (darkener != null) {
				darkener.setVisibility(View.GONE);
			}
			if (adderView != null) {
				adderView.setVisibility(View.GONE);
			}
		}
	};	
	

	/**
	 * Shows or hides the dim overlay together with the add button. Nothing happens when the
	 * darkener view is absent from the layout.
	 */
	@Override
	public void setAdderVisible(boolean visible, boolean animate) {

		View v = findViewById(R.id.darkener);
		ImageView adderButton = (ImageView) findViewById(R.id.btnAdd_Dup);
		// The add button's margin is adjusted before any visibility change, so it sits in the
		// right place on both paths.
		adjustRightMarginForTopButton(adderButton);
		if (v != null) {
			if (visible) {
				// Icon and darkener background are read from the current theme each time the
				// overlay is shown.
				adderButton.setImageResource(Settings.getActiveAddButtonDrawable(prefs.isTablet()));
				adderButton.setVisibility(View.VISIBLE);
				v.setBackgroundResource(Settings.getDarkenerBackground());
				v.setVisibility(View.VISIBLE);
				if (animate) {
					AnimationHelper.animate(v, -1, null);
				}
			} else {
				if (animate) {
					AnimationHelper.animateReverse(v, -1, darkenerHideListener);
					AnimationHelper.animateReverse(adderButton, -1, darkenerHideListener);
				} else {
					adderButton.setVisibility(View.GONE);
					v.setVisibility(View.GONE);					
				}
			}
		}

	}

	private void hideMainMenu(boolean animate) {
		isMainMenuOpen = false;
		updateMainMenu(animate);
	}

	/**
	 * Attaches a touch handler to every menu entry and sets the entry text sizes. Most handlers
	 * close the menu without animation after acting; More leaves it open, and onResume closes it
	 * on return.
	 */
	public void setupMenuListeners() {
		
		View premiumView = mainMenuView.findViewById(R.id.llPremium);
		View dividerPremium = mainMenuView.findViewById(R.id.dividerMenuPremium);
		
		// The premium entry is optional in the layout; its divider is assumed present whenever it
		// exists.
		if (premiumView != null) {
			if (prefs.showPremiumMenu()) {
				premiumView.setVisibility(View.VISIBLE);
				dividerPremium.setVisibility(View.VISIBLE);
			} else {
				premiumView.setVisibility(View.GONE);
				dividerPremium.setVisibility(View.GONE);
			}
			
			
			premiumView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
				
				@Override
				public void onResult(Object result) {
					cloudSyncer.openFreemium();
					hideMainMenu(false);
				}
			}, 0, R.drawable.bg_shape_selector));
			
		}
		
		todayView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				calendarHelper.goToToday();
				hideMainMenu(false);
			}
		}, 0, R.drawable.bg_shape_selector));

		goToDateView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				showDatePicker();
				hideMainMenu(false);
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
		
		calendarsView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				openCalendarPicker();
				hideMainMenu(false);
			}
		}, 0, R.drawable.bg_shape_selector));		

		splitViewView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				enableSplitView();
				hideMainMenu(false);
			}

		}, 0, R.drawable.bg_shape_selector));

		settingsView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				reloadOnResume = true;
				openSettings();
				hideMainMenu(false);

			}
		}, 0, R.drawable.bg_shape_selector));
		
		birthdaysView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				reloadOnResume = true;
				openBirthdaysWithPermission();
				hideMainMenu(false);

			}
		}, 0, R.drawable.bg_shape_selector));

		moreView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

			@Override
			public void onResult(Object result) {
				reloadOnResume = true;
				openMore();				
			}
		}, 0, R.drawable.bg_shape_selector));
		
		// Sync is looked up again from the activity root and only wired when found.
		syncView = findViewById(R.id.llSync);
		if (syncView != null)
			syncView.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

				@Override
				public void onResult(Object result) {
					reloadOnResume = true;
					cloudSyncer.startSyncFor(AppPrefs.SyncSource.All);
					hideMainMenu(false);
				}
			}, 0, R.drawable.bg_shape_selector));

		TextSizeUtil.setLargeText((TextView) mainMenuView.findViewById(R.id.txtToday), isTablet);
		TextSizeUtil.setLargeText((TextView) mainMenuView.findViewById(R.id.txtCalendars), isTablet);		
		TextSizeUtil.setLargeText((TextView) mainMenuView.findViewById(R.id.txtGoToDate), isTablet);		

		TextSizeUtil.setLargeText((TextView) mainMenuView.findViewById(R.id.txtSplitView), isTablet);
		TextSizeUtil.setLargeText((TextView) mainMenuView.findViewById(R.id.txtBirthdays), isTablet);
		TextSizeUtil.setLargeText((TextView) mainMenuView.findViewById(R.id.txtSettings), isTablet);
		TextSizeUtil.setLargeText((TextView) mainMenuView.findViewById(R.id.txtMore), isTablet);

		TextSizeUtil.setLargeText((TextView) mainMenuView.findViewById(R.id.txtSync), isTablet);
		
		TextSizeUtil.setLargeText((TextView) mainMenuView.findViewById(R.id.txtPremium), isTablet);
	}

	/**
	 * Confirming the hint stores the pref that showAppointmentHint checks, so it is not offered
	 * again.
	 */
	public void showLongClickDailyHint() {
		ResultListener cb = new ResultListener() {

			@Override
			public void onResult(Object result) {
				prefs.markLongClickDailyTasks();
			}
		};

		String msg = getString(R.string.HintLongClickOnDailyTask);
		DialogHelper.showConfirmDialog(this, msg, cb);

	}

	/**
	 * After 400 ms, shows the move/resize hint once, and only if the day view has at least one
	 * appointment child in its cell layout.
	 */
	public void showMoveResizeHint() {
		if (!prefs.isHintMoveResizeAppShown()) {

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() { 

					DayView dayView = calendarHelper.getDayView();
					if (dayView != null) {
						RelativeLayout dayCellLayout = dayView.dayCellLayout;
						if (dayCellLayout != null) {
							int appCnt = dayCellLayout.getChildCount();
							if (appCnt > 0) {

								ResultListener cb = new ResultListener() {

									@Override
									public void onResult(Object result) {
										prefs.markHintMoveResizeAppShown();
									}
								};

								String msg = getString(R.string.HintMoveResizeAppointment);
								DialogHelper.showConfirmDialog(Cal_Loader.this, msg, cb);
							}
						}
					}

				}
			}, 400);
		}
	}	
	
	/**
	 * Delays hint selection 400 ms so the calendar views exist first.
	 */
	public void showDelayedHints() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() { 
				showAppointmentHint();				
			}
		}, 400);
	}
	
	/**
	 * Shows at most one hint per call in a fixed chain: the scroll hint until it is marked shown,
	 * then the long-click-add hint on a day view, then the long-click-daily hint only with split
	 * view and the expanded view both on.
	 */
	public void showAppointmentHint() {
		if (!prefs.isHintCalendarScrollShown()) {
			showScrollHint();
		} else {
			if (calendarHelper.getDayView() != null && !prefs.isHintLongClickAddAppShown()) {
				ResultListener cb = new ResultListener() {

					@Override
					public void onResult(Object result) {
						prefs.markHintLongClickAddAppShown();						
					}
				};

				String msg = getString(R.string.HintLongClickOnAppointment);
				DialogHelper.showConfirmDialog(this, msg, cb);

			} else {
				if (calendarHelper.getDayView() != null && !prefs.isLongClickDailyTasks()) {
					if (prefs.isSplitViewEnabled()) {
						if (prefs.isShowExpView()) {
							showLongClickDailyHint();
						}
					}
				}
			}			
		}
	}

	/**
	 * Adds a full-screen hint overlay to mainll1 and dims the screen behind it. The first touch
	 * hides both and marks the hint shown; returning false lets that touch reach the views below.
	 */
	private View showScrollHint() {
		View v = inflater.inflate(R.layout.hint_calendar_scroll, null);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		ViewGroup mainLayout = (ViewGroup) findViewById(R.id.mainll1);
		mainLayout.addView(v, params);
		setAdderVisible(true, true);
		
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setAdderVisible(false, true);
				v.setVisibility(View.GONE);
				prefs.markHintCalendarScrollShown();
				
				return false;
			}
			
		});
		
		return v;
	}

	public void openSettings() {
		Intent i = new Intent(this, Settings.class);
		Bundle extras = new Bundle();

		extras.putString("origin", "Calendar");
		i.putExtras(extras);

		startActivity(i);
	}
	
	/**
	 * With contacts permission Birthdays opens at once; otherwise it asks under request code 4402,
	 * opens Birthdays on grant, and only logs on denial.
	 */
	public void openBirthdaysWithPermission() {
		
		boolean hasPermissionContacts = PermissionHelper.hasContactsPermission(this);
		
		if (hasPermissionContacts) {
			openBirthdays();
		} else {
			
			
			PermissionHelper.requestPermission(this, 4402, new ResultListener() {
				
				@Override
				public void onResult(Object result) {
					openBirthdays();		
				}
			}, new ResultListener() {
				
				@Override
				public void onResult(Object result) {
					// FAIL
					CommonUtils.logDebug("CHECK PERMISSION CONTACTS FAIL!!!!");
				}
			});
		}
	}	

	private void openBirthdays() {

		reloadOnResume = true;
		Intent i = new Intent(this, Birthdays.class);
		startActivity(i);
	}
	
	/**
	 * Returns the saved view type, or defaultView when there is no bundle or the key is missing.
	 */
	public CalendarPage.CalendarType restoreView(Bundle savedInstanceState, CalendarPage.CalendarType defaultView) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CURRENT_VIEW)) {
			String viewName = savedInstanceState.getString(KEY_CURRENT_VIEW);
			return CalendarPager.parseViewType(viewName);
		}
		
		return defaultView;
	}

	/**
	 * Restores the saved date only when day, year and view keys are all present; otherwise returns
	 * defaultDate unchanged. The time of day is the current time, since only year and day-of-year
	 * are set, year first so the day is counted within the right year.
	 */
	public Calendar restoreDate(Bundle savedInstanceState, Calendar defaultDate) {

		Calendar calendar = null;
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DAY_OF_YEAR) && savedInstanceState.containsKey(KEY_YEAR) && savedInstanceState.containsKey(KEY_CURRENT_VIEW)) {

			int dayOfYear = savedInstanceState.getInt(KEY_DAY_OF_YEAR);
			int year = savedInstanceState.getInt(KEY_YEAR);

			calendar = Calendar.getInstance();
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
		} else {
			calendar = defaultDate;
		}

		return calendar;
	}

	/**
	 * Toggles the menu and hides the adder's search field first.
	 */
	@Override
	public void openMainMenu(boolean animate) {
		
		if (isMainMenuOpen) {
			isMainMenuOpen = false;
		} else
			isMainMenuOpen = true;
		adder.setSearchVisible(false);
		updateMainMenu(animate);
	}

	/**
	 * Offers the edit-choice dialog only with read permission, source 1, an origin other than
	 * "DF", and tasks for the goal whose title matches; every other case edits the assigned time
	 * directly.
	 */
	public void handleAppointmentClick(String calendarId, String title, int calendarSource, boolean hasReadPermission) {
		if (hasReadPermission && calendarSource == 1 && !origin.equals("DF") && hasCalendarEvents(calendarId, dbHelper.getGoalIdByTitle(title))) {
			showEditChoiceDialog(calendarId, dbHelper.getGoalIdByTitle(title));
		} else {
			openEditAssignedTime(calendarId);
		}

	}
	
	/**
	 * Refreshes title from the shown day first. With calendar sync on, the instance fields are
	 * passed; otherwise only the local row id. Request code 23 is handled in onActivityResult.
	 */
	public void openEditOccurrence(String rowId, String appointmentRowId, String instanceStart, String instanceEnd, String strTitle, String allDay, String calendarId, String eventTimezone, String description) {
		reloadOnResume = true;
		updateCurrentDateString();

		Intent i = new Intent(this, EditOccurrence.class);
		Bundle extras = new Bundle();

		if (isCalendarSyncEnabled) {
			extras.putString("instance_start", instanceStart);
			extras.putString("instance_end", instanceEnd);
			extras.putString("strTitle", strTitle);
			extras.putString("ALL_DAY", allDay);
			extras.putString("appointment_rowid", appointmentRowId);
			extras.putString("calendarID", calendarId);
			extras.putString("event_timezone", eventTimezone);
			extras.putString("description", description);
		} else {
			extras.putString("RowId", rowId);
		}

		extras.putString("currDateString", title);
		extras.putString("origin", "Calendar");
		extras.putString("calendar_sheet", calendarHelper.getCurrentView().getType().toString());
		i.putExtras(extras);

		startActivityForResult(i, 23);
		
	}	
	
	/**
	 * After the base class handles the text, the shown day is marked for clearing and reloaded in
	 * the background so the new item appears.
	 */
	@Override
	public void onAdderDone(String text, boolean showDatePicker, boolean isTimePicker) {
		super.onAdderDone(text, showDatePicker, isTimePicker);

		DayView dayView = calendarHelper.getDayView();
		if (dayView != null) {
			dayView.clearPending = true;
			calendarHelper.loadDayAsync(dayView);
		}
	}

	/**
	 * Choice 0 opens the goal's task list, choice 1 edits the assigned time, and any other index
	 * edits the goal; the dialog closes after any choice.
	 */
	public void showEditChoiceDialog(final String appId, final String listId) {
		
		String showTasksText=getString(R.string.ShowTasks);
		String strEdit = getString(R.string.Edit);		
		String editGoalText = getString(R.string.EditGoal);
		String[] items = { showTasksText, strEdit, editGoalText };
		
		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.createDialog(getString(R.string.ButtonEdit), items, new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				Integer which = (Integer) result;
				if (which == 0) {
					handleDateTouch(listId);
				} else if (which == 1) {
					openEditAssignedTime(appId);
				} else {
					openEditGoal(listId);
				}
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	/**
	 * Source 0 opens the appointment editor directly; any other source goes through
	 * handleAppointmentClick.
	 */
	public void handleItemClick(String calendarId, String title, int calendarSource, boolean hasReadPermission) {
		if (calendarSource == 0) {
			reloadOnResume = true;
			openEditAppointment(calendarId);
		} else {
			handleAppointmentClick(calendarId, title, calendarSource, hasReadPermission);
		}
	}	

	@Override
	public void onSearchDone() {
		isMainMenuOpen = false;
		updateMainMenu(false);
	}

	/**
	 * Counts tasks for the goal on this calendar id at startMillis, closing the cursor before
	 * returning.
	 */
	public boolean hasCalendarEvents(String calendarID, String goalId) {

		Cursor tasks = dbHelper.getTasksByGoalAndDate(goalId, calendarID, "", startMillis);
		boolean hasCalendarEvents = tasks.getCount() > 0;
		tasks.close();
		return hasCalendarEvents;
	}


	/**
	 * Only the exact type strings "newAppointment" and "newtask" trigger a refresh.
	 */
	@Override
	public void onNewItemCreated(String type) {
		
		if (type.equals("newAppointment") || type.equals("newtask")) {
			reloadOnResume = true;
			refreshState();
		}
	}

	/**
	 * The calendar button icon reflects whether the shown day is the selected cell; without a day
	 * view the plain icon is used. A tap does nothing when today's day view is already shown.
	 */
	@Override
	public void setupCalButton() {
		calButton = (ImageView) findViewById(R.id.btnCal);
		int calButtonId = Settings.getCalButtonIcon(isTablet);
		int calButtonIdInverted = Settings.getCalButtonIconPressed(isTablet);
		if (calendarHelper != null) {
			
			DayView dv = calendarHelper.getDayView();
			if (dv != null) {
				CalendarGridHelper uihelper = calendarHelper.uiHelper;
				uihelper.setIcon(uihelper.isSelectedCell(dv.year, dv.dayOfYear));
			} else {
				calButton.setImageResource(calButtonId);
			}
		}

		calButton.setOnTouchListener(new ImageTouchListener(new ResultListener() {
			@Override
			public void onResult(Object result) {

				if (!calendarHelper.isDayView() || !calendarHelper.isToday()) {
					calendarHelper.goToToday();
					hideMainMenu(false);
				}
			}
		}, calButtonId, calButtonIdInverted));
	}

	/**
	 * Sharing results are handled for every request code. For the edit screens (code 23), a reload
	 * is flagged only when they return OK with overlappingAppointment true.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		SharingsNotifier.handleActivityResult(this, dbHelper, cloudSyncer, requestCode, resultCode, data);
		
		if (requestCode == 23) {
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("overlappingAppointment")) {
					Bundle b = data.getExtras();
					boolean ret = b.getBoolean("overlappingAppointment");
					if (ret) {
						reloadOnResume = true;						
					}
				}
			}
		}
	}
		
	/**
	 * Back closes layers in order: main menu, then an active add (also removing the overlay), then
	 * search, and only then leaves to the home screen.
	 */
	@Override
	public void onBackPressed() {

		if (isMainMenuOpen) {
			hideMainMenu(true);
		} else if (adder.isAdding) {
			adder.clearAndHide(false, true);
			setAdderVisible(false, true);
		} else if (adder.searchVisible) {	
			adder.clearAndHide(false, false);

		} else
			cloudSyncer.exitToHomeScreen();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openMainMenu(false);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	

	
	/**
	 * Nothing is saved before calendarHelper exists, so restoreView and restoreDate fall back to
	 * their defaults.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		if (calendarHelper != null) {
			restoreAdder(outState);
		}
	}
	
	/**
	 * Day and year are written only when a calendar is set, while the view name is always written;
	 * restoreDate then needs all three to succeed.
	 */
	public void restoreAdder(Bundle outState) {
		Calendar mainCal = calendarHelper.getCalendar();
		if (mainCal != null) {
			outState.putInt(KEY_DAY_OF_YEAR, calendarHelper.getDayOfYear());
			outState.putInt(KEY_YEAR, calendarHelper.getYear());
		}
		outState.putString(KEY_CURRENT_VIEW, calendarHelper.getViewTypeName());
		
	}	
	
	/**
	 * Views have real bounds only once the window has focus, so both measurements are taken then
	 * and kept after the first non-zero value.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (rightMarginX == 0)
				rightMarginX = findViewById(R.id.imgMainMenu).getRight();
			if (bottomY == 0) {
				bottomY = findViewById(R.id.llTopBar).getBottom();				
			}
		}
	}
	
	/**
	 * Each return to the screen closes the menu, clears drag state, refreshes theme and
	 * backgrounds, and queues hints.
	 */
	@Override
	public void onResume() {
		super.onResume();
		hideMainMenu(false);
		AppointmentDragHandler.clearChangedIds();
        startMyDayBar.refreshLayout();
        
        Settings.themeId = prefs.getTheme();
		
		if (prefs.isSplitViewEnabled())
			cloudSyncer.onPeriodicTick(startMillis);
		
		
		// Missing columns are added before any sync or load can run queries that need them.
		if (!dbHelper.columnExists("repeating_appointments", "repeats_enddate"))
			dbHelper.addRepeatsEnddateColumn();
		
		if (!dbHelper.columnExists("appointments", "assTaskId"))
			dbHelper.addAssignedTaskIdColumn();

		cloudSyncer.startSyncsIfDue(this);
		
		applyBackgrounds();
		showDelayedHints();
		
		
        IntentFilter localFilter = new IntentFilter("com.selnevik.egoTimer.BROADCAST_PUSH_SYNC_COMPLETE");
		// Registered on every resume; the matching unregister is in onDestroy.
		registerReceiver(syncReceiver, localFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the try keeps teardown from crashing.
		try {
			unregisterReceiver(syncReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyBackgrounds() {
		Settings.themeId = prefs.getTheme();
		mainMenuView.setBackgroundResource(Settings.getMainMenuBackground());
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getMainBackground());

	}

	private void openMore() {
		Intent i = new Intent(this, More.class);
		startActivity(i);
	}
	
	/**
	 * Picking a calendar needs no action here; cancelling the dialog refreshes the calendar.
	 */
	private void openCalendarPicker() {		
		CalendarDialogListener cb = new CalendarDialogListener() {

			@Override
			public void onSelected(String cal) {

			}

			@Override
			public void onCancel() {
				calendarHelper.refresh();
			}
		};
		new CalendarPicker(this, prefs, CalendarSource.Android_Calendar_Provider, cb, inflater, density).showSelectCalendarDialog(true);
	}
	
	private void showNoCalendarFound() {
		final ConfirmDialog d = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
		
		ResultListener cb = new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				d.dismiss();
			}
		};
		d.createDialog("No calendar found!", "Please add a calendar to an existing account or install an account that supports events", cb, null);
		d.show();
	}

	private void enableSplitView() {
		// Enables split view, expands the info bar and redraws the current day.
		prefs.setSplitViewEnabled(true);
		infoBar.setExpanded(true, true);
		
		DayView dayView = calendarHelper.getDayView();
		// The shown day is redrawn only when a day view exists.
		if (dayView != null)
			dayView.refreshDayContent(calendarHelper.getCalendar(), true);
	}

	/**
	 * Opens the task list filtered by the goal's title and row id.
	 */
	public void handleDateTouch(String listId) {
		String goal = dbHelper.getGoalTitle(listId);
		Intent i = new Intent(this, ToDoList.class);
		Bundle extras = new Bundle();
		extras.putString("FilterByList", goal);
		extras.putString("strFilterGoalRowId", listId);
		i.putExtras(extras);

		startActivity(i);
	}

	/**
	 * Passes the current title as the date string; unlike openEditOccurrence it does not refresh
	 * it first.
	 */
	public void openEditAssignedTime(String calendarId) {
		reloadOnResume = true;

		String currDateString = title;
		Intent i = new Intent(this, EditAssignedTime.class);
		Bundle extras = new Bundle();
		
		extras.putString("RowId", calendarId);

		extras.putString("currDateString", currDateString);
		extras.putString("origin", "Calendar");
		extras.putString("calendar_sheet", calendarHelper.getCurrentView().getType().toString());
		i.putExtras(extras);
		
		startActivityForResult(i, 23);
		
	}

	/**
	 * While adding, the button submits the typed text; otherwise it opens an appointment adder
	 * dated to the shown day, or to now when no day view exists. The menu is closed in both cases.
	 */
	@Override
	public void onAddButtonPressed() {
		
		if (adder.isAdding) {
			String submitTxt = adder.editText.getText().toString();			
			adder.submitText(submitTxt);
		} else {
			adder.setType(TaskAdder.AdderType.Appointment);
			adder.show(true);
			
			if (calendarHelper.getDayView() != null) {
				adder.setDateFromCalendar(calendarHelper.getCalendar());
			} else {
				Calendar cal = Calendar.getInstance();
				adder.setDateFromCalendar(cal);
			}			
			
			setAdderVisible(true, true);
		}

		hideMainMenu(false);
	}

	/**
	 * Copies the date shown by calendarHelper into the inherited year, month and day fields.
	 */
	@Override
	public void setDateToToday() {
		year = calendarHelper.getYear();
		month = calendarHelper.getMonth();
		day = calendarHelper.getDayOfMonth();
	}
	
	/**
	 * Only sets the content view; it must run before any view lookup.
	 */
	public void readIntentExtras() {
        setContentView(R.layout.calendar);
	}
	
    /**
     * Caches the menu entries and top-bar views. The progress bar gets a 0–100 range and starts
     * hidden.
     */
    public void shouldShowTopButtons() {
            calButton = (ImageView) findViewById(R.id.btnCal);
        	mainMenuView = findViewById(R.id.llMainMenu);
        	todayView = mainMenuView.findViewById(R.id.llToday);
        	calendarsView = mainMenuView.findViewById(R.id.llCalendars);
        	goToDateView = mainMenuView.findViewById(R.id.llGoToDate);
        	
        	splitViewView = mainMenuView.findViewById(R.id.llSplitView);
        	settingsView = mainMenuView.findViewById(R.id.llSettings);
        	birthdaysView = mainMenuView.findViewById(R.id.llBirthdays);
        	moreView = mainMenuView.findViewById(R.id.llMore);
        	syncView = mainMenuView.findViewById(R.id.llSync);
        	
        	progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			progressBar.setMax(100);
        	progressBar.setVisibility(View.GONE);
        	appMoverTop = (ImageView) findViewById(R.id.app_mover_top);
        	appMoverBottom = (ImageView) findViewById(R.id.app_mover_bottom);
        	appEditIcon = (ImageView) findViewById(R.id.app_edit_icon);
        	
        	if (appMoverTop != null)
        		appMoverTop.setImageResource(Settings.getAppMoverIcon());
        	if (appMoverBottom != null)
        		appMoverBottom.setImageResource(Settings.getAppMoverIcon());        	
	}	

	/**
	 * A dayOfYear extra takes precedence; a missing year defaults to 2010 and a missing day to 1.
	 * Otherwise currDateString is stored in title and parsed with the yyyy-MM-dd HH:mm:ss pattern.
	 * Returns null when neither extra is present.
	 */
	public Calendar restoreInputState() {
		Intent i = getIntent();
		if (i.hasExtra("dayOfYear")) {
			if (i.hasExtra("dayOfYear")) {
				int year = i.getIntExtra("year", 2010);
				int dayOfYear = i.getIntExtra("dayOfYear", 1);
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.DAY_OF_YEAR, dayOfYear);

				// Only dayOfYear is removed; the year extra stays on the intent.
				getIntent().removeExtra("dayOfYear");

				return c;
			}
		} else {
			if (i.hasExtra("currDateString")) {

				Bundle b = i.getExtras();
				title = b.getString("currDateString");

				{
					Calendar c = CommonUtils.parseCalendar(title, "yyyy-MM-dd HH:mm:ss", false);
					getIntent().removeExtra("currDateString");
					return c;
				}
			}
		}

		return null;
	}

	/**
	 * Stores the shown day in title in the same pattern restoreInputState parses.
	 */
	public void updateCurrentDateString() {
		Calendar mainCal = calendarHelper.getCalendar();
		title = CommonUtils.formatCalendarWith(mainCal, "yyyy-MM-dd HH:mm:ss");

	}

	/**
	 * Maps "monthly", "weekly", "daily" and "agenda" to view types; any other value yields null.
	 * The extra is removed in every case.
	 */
	public CalendarPage.CalendarType readIntentView() {
		Intent i = getIntent();
		CalendarPage.CalendarType viewType = null;
		if (i.hasExtra("calendar_sheet")) {
			String sheet = getIntent().getExtras().getString("calendar_sheet");
			
			if (sheet.equals("monthly")) {
				viewType = CalendarPage.CalendarType.Month;
			} else if (sheet.equals("weekly")) {
				viewType = CalendarPage.CalendarType.Week;
			} else if (sheet.equals("daily")) {
				viewType = CalendarPage.CalendarType.Day;
			} else if (sheet.equals("agenda")) {
				viewType = CalendarPage.CalendarType.Agenda;
			}

			getIntent().removeExtra("calendar_sheet");

		}
		return viewType;
	}
	
	public boolean checkDuplicateEvent() {
		Intent i = getIntent();
		if (i.hasExtra("createDuplicateEvent")) {
			getIntent().removeExtra("createDuplicateEvent");
			return true;
		} else 
			return false;
	}

}
