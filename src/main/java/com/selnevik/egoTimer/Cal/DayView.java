/*
 * Builds and refreshes the view for one calendar day: a row split 3:1 into an hour grid and a side
 * column that holds the date titles, a touch area and, in app mode, an indicator button, a diary
 * row and a tappable container. The constructor chosen sets widget or app mode. setDate then
 * builds dayRootView once, and getViewForDate reuses that tree: it clears added children and
 * rewrites the date texts, which it finds by fixed view ids. refreshMarker draws a current-time
 * line on the selected day, and updateEventIndicator counts tasks from config.db on a background
 * thread to switch the indicator icon. Sizes, fonts, selection state and the database all come
 * from the shared CalendarGridHelper.
 */
package com.selnevik.egoTimer.Cal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.Birthdays;
import com.selnevik.egoTimer.UI.FeaturesScrollView;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.TouchListener;
import com.selnevik.egoTimer.UI.callback.ValueChangeListener;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

/**
 * One day page that also serves as an AppointmentItem; its interface getters return the public
 * fields below as they are stored.
 */
public class DayView implements CalendarPage, AppointmentItem {
	/**
	 * Set by setActive and read by isVisible; starts true.
	 */
	private boolean visibleFlag = true;

	/**
	 * App pages get a header, a scrollable content area and touch handlers; Widget pages get only
	 * the hour grid, titles and touch area.
	 */
	enum ViewMode {
		App, Widget
	}

	/**
	 * Overwritten by each constructor, so this default only holds until construction finishes.
	 */
	ViewMode viewMode = ViewMode.App;

	/**
	 * Both stay null when the widget constructor is used.
	 */
	ResultListener resultListener;
	TouchListener tvListener;

	/**
	 * The day is held as year plus dayOfYear; selection checks, task queries, diary opening and
	 * the start and end dates are all derived from these two.
	 */
	public int year = 2015;
	public int month = 0;
	public int dayOfYear = 1;
	public int dayOfMonth = 1;

	/**
	 * resetBackground restores the saved background for status 0, 3 or 4 and clears it for any
	 * other value.
	 */
	public int itemStatus = 0;
	public String titleText = "";

	public int colorIndex = -1;
	public String startCode = "";
	public String endText = "";
	public String StickerItem = "";
	public String ListRow = "";
	public String weekdayText = "";

	public String startTag = "0";
	public String endTag = "1";

	public String dateText = "";

	public String valueText = "";

	public String headerText;
	public View headerView;
	public String footerText;
	public View footerView;

	public View itemView;
	public View GoalInfo;

	/**
	 * Shared state: lastTouchTime is zeroed by resetLastTouchTime, eventBuffer is reused by
	 * createEventRow, stateCounter is reset by notifyChanged, touchActive is set by the touch area
	 * and cleared by resetBackground, and markerActive is set by the icon touch and cleared by
	 * resetBirthdayIcon.
	 */
	public long lastTouchTime = 0;
	public StringBuffer eventBuffer = new StringBuffer();
	public int stateCounter = 0;
	public boolean touchActive = false;
	public boolean clearPending = false;
	public boolean markerActive = false;

	/**
	 * Width 0 with weight 1 gives the side column one part of the row's weightSum of 4.
	 */
	LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
			0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

	/**
	 * One params object is shared by every hour row, so each row has height 0 and weight 1 and all
	 * rows get equal height; editing it changes every row at once.
	 */
	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
	public ParentKind parent = ParentKind.p1;

	private CalendarGridHelper config;
	Activity activity;
	public LinearLayout eventsContainer;
	public RelativeLayout dayCellLayout;
	public LinearLayout touchArea;

	public AsyncTask<Void, Object, Void> backgroundTask;
	public boolean loading = false;

	// CREATE SETTINGS

	int hourLabelColor, dayBackground, selectedDayBackground, dayNumberColor,
			selectedDayNumberColor, dayTitleColor, dividerColor;

	/**
	 * Widget mode sets no activity or listeners and builds no content area, so populateDayLayout
	 * later skips the header and the scroll content.
	 */
	public DayView(final CalendarGridHelper config) {
		this.config = config;
		viewMode = ViewMode.Widget;

		loadSettings();
	}

	// Constructor

	public DayView(final CalendarGridHelper config,
			ValueChangeListener highlightListener, ResultListener refreshListener,
			TouchListener pressListener, Activity activity) {
		// The listeners must be stored before createScrollableLayout runs, because the scroll
		// branch registers tvListener when it builds the view. The result is cached in
		// contentRoot, and populateDayLayout adds that cached view later.
		this.config = config;
		this.activity = activity;
		viewMode = ViewMode.App;
		resultListener = refreshListener;
		tvListener = pressListener;
		contentRoot = createScrollableLayout();

		// Runs after the content area is built; that code reads colours straight from Settings,
		// but createDayRow and its helpers read the cached fields, so setDate must come after
		// construction.
		loadSettings();
	}

	/**
	 * Cached content area; createScrollableLayout returns it unchanged once it is set.
	 */
	View contentRoot;
	public View dayRootView;

	// CREATE SUBVIEWS

	private View createHeaderLayout() {
		LinearLayout llHeader = new LinearLayout(config.activity);
		llHeader.setGravity(Gravity.CENTER);
		llHeader.setOrientation(LinearLayout.HORIZONTAL);
		// A weightSum of 2 with a single weight-1 child lets the icon take half of the header
		// width.
		llHeader.setWeightSum(2f);
		// Must equal LAYOUT_HEADER, because the content area is laid out ABOVE this id.
		llHeader.setId(546);

		int px = this.config.pxFor3Min;
		llHeader.setPadding(px, px, px, px);

		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Pinned to the bottom of the side column; the content area then fills the space between
		// the titles and this header.
		headerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		headerParams.leftMargin = this.config.pxFor5Min;
		llHeader.setLayoutParams(headerParams);

		llHeader.addView(createIconView());
		return llHeader;
	}

	/**
	 * Clears the pressed state set by the icon's touch listener. In compact mode the pressed
	 * background stays only while birthdays are shown; otherwise the task count is reloaded so the
	 * icon matches the current day.
	 */
	public void resetBirthdayIcon() {
		markerActive = false;
		if (birthdayIconLayout != null) {
			birthdayIconLayout
					.setBackgroundResource(Settings.birthdayButtonBackground());

			if (this.config.prefs.isCompactMode()) {
				if (this.config.prefs.isShowBirthdays()) {
					birthdayIconLayout
							.setBackgroundResource(Settings.birthdayButtonBackgroundPressed());
				}
			} else {
				updateEventIndicator(true);
			}
		}
	}

	/**
	 * Starts the Birthdays activity from config.activity; only reached through
	 * openBirthdaysIfPermitted.
	 */
	private void openBirthdays() {
		Intent i = new Intent(config.activity, Birthdays.class);
		config.activity.startActivity(i);
	}

	LinearLayout birthdayIconLayout;

	/**
	 * Fills the side column above the day titles and only records that a touch began.
	 */
	private View createTouchArea() {
		touchArea = new LinearLayout(config.activity);
		touchArea.setGravity(Gravity.TOP);
		int px = this.config.pxFor1Min;
		touchArea.setPadding(px, px, px, px);

		touchArea.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams touchAreaParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Depends on the titles view with LAYOUT_DAY_TITLES being in the same RelativeLayout,
		// which populateDayLayout ensures.
		touchAreaParam.addRule(RelativeLayout.ABOVE, LAYOUT_DAY_TITLES);
		touchArea.setLayoutParams(touchAreaParam);

		touchArea.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Returning false leaves the event unconsumed, so views behind the area still
				// receive it.
				touchActive = true;
				return false;
			}
		});

		return touchArea;
	}

	ImageView birthdayIcon;

	/**
	 * Builds the indicator button: an image inside a layout whose background and icon switch to
	 * their pressed resources on touch.
	 */
	private View createIconView() {

		birthdayIconLayout = new LinearLayout(config.activity);
		birthdayIconLayout
				.setBackgroundResource(Settings.birthdayButtonBackground());

		birthdayIcon = new ImageView(config.activity);
		LinearLayout.LayoutParams birthdayLayout = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		birthdayIcon.setLayoutParams(birthdayLayout);
		birthdayIcon.setImageResource(Settings.birthdayIcon());
		birthdayIconLayout.addView(birthdayIcon);

		// Width 0 with weight 1 in the header's weightSum of 2, and a fixed height of 35dp
		// converted by config.dpToPx.
		LinearLayout.LayoutParams llBirthdayIcon = new LinearLayout.LayoutParams(
				0, this.config.dpToPx(35), 1f);
		birthdayIconLayout.setGravity(Gravity.CENTER);
		int px = this.config.pxFor3Min;
		llBirthdayIcon.rightMargin = px;
		birthdayIconLayout.setLayoutParams(llBirthdayIcon);

		birthdayIconLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Also returns false, so the press is only shown here; the state is undone by
				// resetBirthdayIcon.
				markerActive = true;
				birthdayIconLayout
						.setBackgroundResource(Settings.birthdayButtonBackgroundPressed());
				birthdayIcon.setImageResource(Settings.birthdayIconPressed());
				return false;
			}
		});

		return birthdayIconLayout;
	}

	public LinearLayout eventList;

	/**
	 * Diary row shown above the events container; it starts INVISIBLE and keeps its space in the
	 * layout.
	 */
	private LinearLayout createEventList() {
		eventList = new LinearLayout(config.activity);
		eventList.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams eventListParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		eventList.setLayoutParams(eventListParams);

		int originalBackground = Settings.diaryRowBackground();
		int touchBackground = Settings.diaryRowBackgroundPressed();
		eventList.setBackgroundResource(originalBackground);
		eventList.setVisibility(LinearLayout.INVISIBLE);
		int px = this.config.pxFor5Min;
		eventList.setPadding(px, px, px, px);
		eventList.setId(547);

		// activity is only set by the app constructor, so widget pages get no tap handler here.
		if (activity != null) {
			eventList.setOnTouchListener(new TouchFeedbackListener(
					new ResultListener() {

						@Override
						public void onResult(Object code) {
							// Opens the diary for the stored dayOfYear and year, then notifies
							// resultListener with null.
							AppController.openDiaryGuarded(activity,
									config.prefs, dayOfYear, year);
							resultListener.onResult(null);

						}
					}, null, originalBackground, touchBackground,
					TouchFeedbackListener.defaultSlop));
		}
		return eventList;
	}

	/**
	 * Vertical stack with the diary row first and the events container second; both helpers also
	 * store their views in fields.
	 */
	private LinearLayout createDayContent() {
		LinearLayout ll = new LinearLayout(this.config.activity);
		ll.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout.LayoutParams layoutLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(layoutLayoutParam);
		ll.addView(createEventList());
		ll.addView(createEventsContainer());

		return ll;

	}

	/**
	 * Used when DeviceUtils.isEnabled() is false. It applies the same margins and ABOVE/BELOW
	 * rules as the scroll branch and stores its result in contentRoot itself.
	 */
	private LinearLayout createRootLayout() {

		LinearLayout ll = createDayContent();

		RelativeLayout.LayoutParams layoutLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		int px = this.config.pxFor5Min;
		layoutLayoutParam.leftMargin = px;
		layoutLayoutParam.rightMargin = px;
		layoutLayoutParam.bottomMargin = px;
		layoutLayoutParam.topMargin = px;
		layoutLayoutParam.addRule(RelativeLayout.ABOVE, LAYOUT_HEADER);
		layoutLayoutParam.addRule(RelativeLayout.BELOW, LAYOUT_DAY_TITLES);
		ll.setLayoutParams(layoutLayoutParam);

		this.contentRoot = ll;

		return ll;
	}

	/**
	 * Registers this page with the registry.
	 */
	@Override
	public void setListener(CalendarViewRegistry registry) {
		registry.addView(this);
	}

	/**
	 * Stores the parent kind that getParent returns.
	 */
	public void setParent(ParentKind fromWeekView) {
		this.parent = fromWeekView;
	}

	/**
	 * Returns the cached content once it exists. Otherwise it wraps the day content in a
	 * FeaturesScrollView when DeviceUtils.isEnabled(), or builds the plain layout. The scroll view
	 * sits between the titles and the header and stays visible only when titles or all-day items
	 * are shown.
	 */
	private View createScrollableLayout() {
		if (contentRoot != null) {
			return contentRoot;
		} else if (DeviceUtils.isEnabled()) {
			FeaturesScrollView svLayout = new FeaturesScrollView(
					this.config.activity);

			RelativeLayout.LayoutParams layoutLayoutParam = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			int px = this.config.pxFor5Min;
			layoutLayoutParam.leftMargin = px;
			layoutLayoutParam.rightMargin = px;
			layoutLayoutParam.bottomMargin = px;
			layoutLayoutParam.topMargin = px;
			layoutLayoutParam.addRule(RelativeLayout.ABOVE, LAYOUT_HEADER);
			layoutLayoutParam.addRule(RelativeLayout.BELOW, LAYOUT_DAY_TITLES);
			svLayout.setOnScrollChangedListener(tvListener);
			svLayout.setLayoutParams(layoutLayoutParam);
			// The empty branch keeps the default visibility; only the else case hides the view.
			if (this.config.showTitles || this.config.showAllDay) {

			} else {
				svLayout.setVisibility(View.GONE);
			}

			svLayout.addView(createDayContent());

			return svLayout;

		} else {
			return createRootLayout();
		}
	}

	/**
	 * Builds a new hint text and stores it in hintView, replacing any earlier reference.
	 */
	private TextView createHintView() {
		hintView = new TextView(config.activity);
		hintView.setText(config.activity
				.getString(R.string.Hint_LongClickToAddApp));
		hintView.setTextColor(Settings.hintTextColor());

		hintView.setPadding(this.config.pxFor20Min, this.config.pxFor10Min,
				this.config.pxFor20Min, this.config.pxFor10Min);
		if (this.config.isCompact) {
			hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		} else {
			hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		hintView.setTypeface(this.config.tertiaryFont);

		return hintView;
	}

	TextView hintView;
	/**
	 * Adds a hint to the day cell only while the long-click hint preference is unset and this page
	 * is the selected day. Each call adds a new view, and clearViews calls it after removing the
	 * old one.
	 */
	public void addHintIfNeeded() {
		if (!this.config.prefs.isHintLongClickOnAppShown()) {
			if (isSelectedDay()) {
				dayCellLayout.addView(createHintView());
			}
		}
	}

	/**
	 * Hides only the hint created most recently; does nothing when none was made.
	 */
	public void hideHint() {
		if (hintView != null) {
			hintView.setVisibility(View.GONE);
		}
	}

	/**
	 * Container for event views, cleared by clearViews and getViewForDate. Tablets get less
	 * vertical padding than phones.
	 */
	private LinearLayout createEventsContainer() {
		eventsContainer = new LinearLayout(config.activity);
		eventsContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams eventListContainerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		eventListContainerParams.topMargin = this.config.pxFor2Min;
		eventsContainer.setLayoutParams(eventListContainerParams);
		// A resource id of 0 clears the background; the orange shape appears only while
		// TouchFeedbackListener shows a press.
		eventsContainer.setBackgroundResource(0);
		if (this.config.isTablet) {
			eventsContainer.setPadding(this.config.pxFor5Min,
					this.config.pxFor2Min, this.config.pxFor5Min,
					this.config.pxFor2Min);
		} else {
			eventsContainer.setPadding(this.config.pxFor5Min,
					this.config.pxFor5Min, this.config.pxFor5Min,
					this.config.pxFor5Min);
		}
		eventsContainer.setId(545);

		// A tap opens Birthdays only when contacts permission is granted, but resultListener is
		// notified either way.
		eventsContainer.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {

					@Override
					public void onResult(Object code) {
						openBirthdaysIfPermitted();
						resultListener.onResult(null);

					}
				}, null, Color.TRANSPARENT, R.drawable.bg_shape_orange_5corner,
				TouchFeedbackListener.defaultSlop));

		return eventsContainer;
	}

	// CREATE METHODS

	private ViewGroup createRowLayout() {
		// Horizontal row holding an hour label and the centered column beside it.
		LinearLayout rowLayout = new LinearLayout(config.activity);

		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams layoutLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rowLayout.setLayoutParams(layoutLayoutParam);

		return rowLayout;
	}

	/**
	 * Column with a left margin, filled with a 1px divider; gravity centers that divider
	 * vertically within the hour row.
	 */
	private ViewGroup createCenteredColumn() {
		LinearLayout columnLayout = new LinearLayout(config.activity);

		columnLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams layoutLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		int px = this.config.pxFor5Min;
		layoutLayoutParam.setMargins(px, 0, 0, 0);
		columnLayout.setLayoutParams(layoutLayoutParam);
		columnLayout.setGravity(Gravity.CENTER);

		return columnLayout;
	}

	/**
	 * A 1px line in dividerColor, offset from the hour label by a left margin.
	 */
	private View createDivider() {
		LinearLayout dividerLayout = new LinearLayout(config.activity);
		LinearLayout.LayoutParams layoutLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		int px = this.config.pxFor5Min;
		layoutLayoutParam.setMargins(px, 0, 0, 0);
		dividerLayout.setLayoutParams(layoutLayoutParam);

		dividerLayout.setBackgroundColor(dividerColor);

		return dividerLayout;
	}

	/**
	 * Caches the theme colours used when building rows, titles, numbers and dividers.
	 */
	private void loadSettings() {
		hourLabelColor = Settings.hourLabelColor();
		dayBackground = Settings.dayBackground();
		selectedDayBackground = Settings.selectedDayBackground();
		dayNumberColor = Settings.dayNumberColor();
		selectedDayNumberColor = Settings.selectedDayNumberColor();
		dayTitleColor = Settings.dayTitleColor();
		dividerColor = Settings.dividerColor();
	}

	/**
	 * Compares against Calendar.SUNDAY, so it expects a DAY_OF_WEEK value.
	 */
	private boolean isSunday(int wd) {
		return wd == Calendar.SUNDAY;
	}

	// LAYOUT IDS

	private static final int LAYOUT_HEADER = 546;
	/**
	 * These ids are used both with setId and in RelativeLayout rules or findViewById lookups, so
	 * each must stay unique in the day's tree.
	 */
	private static final int LAYOUT_DAY_CONTENT = 544;
	private static final int LAYOUT_DAY_TITLES = 551;
	private static final int LAYOUT_BIRTHDAYS = 548;
	private static final int LAYOUT_COLUMNS_CONTAINER = 454;

	// TEXT IDS

	private static final int ID_DAY_OF_WEEK = 540;
	/**
	 * getViewForDate finds the title texts through these ids and rewrites them, instead of
	 * rebuilding the titles.
	 */
	private static final int ID_DAY_NUMBER = 541;
	private static final int ID_MONTH = 542;
	private static final int ID_YEAR = 543;

	/**
	 * Hours up to 12 are returned unchanged, so 0 stays 0 and 12 stays 12. Later hours lose 12: 13
	 * becomes 1 and 23 becomes 11.
	 */
	private int to12Hour(int hour) {
		if (hour < 13) {
			return hour;
		} else {
			return hour - 12;
		}
	}

	/**
	 * Builds the row: the day cell (weight 3) with the hour grid, and the side column (weight 1)
	 * with titles and content. The row background marks whether the stored day is selected.
	 */
	private LinearLayout createDayRow(Calendar calendar, int startHour,
			int endHour) {

		LinearLayout ll = new LinearLayout(config.activity);
		// Widget rows draw with a software layer.
		if (this.viewMode == ViewMode.Widget) {
			ll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(this.config.pxFor5Min, 0, 0, 0);
		ll.setBackgroundResource(dayBackground);
		ll.setWeightSum(4f);
		ll.setBaselineAligned(false);
		ll.setId(LAYOUT_DAY_CONTENT);

		if (this.config.isSelectedCell(year, dayOfYear)) {
			ll.setBackgroundResource(selectedDayBackground);
		}

		// The day cell is what getParentGroup returns, and it is where markers and hints are
		// added.
		dayCellLayout = new RelativeLayout(config.activity);
		dayCellLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
				LayoutParams.MATCH_PARENT, 3f));
		ll.addView(dayCellLayout);

		RelativeLayout birthdays = new RelativeLayout(config.activity);
		birthdays.setId(LAYOUT_BIRTHDAYS);
		birthdays.setLayoutParams(columnParams);
		ll.addView(birthdays);

		// The hour grid must be added first so it is child 0 of dayCellLayout, which clearViews
		// keeps while removing everything after it.
		addHourRows(dayCellLayout, startHour, endHour);
		populateDayLayout(birthdays, calendar);

		return ll;
	}

	/**
	 * Reads the displayed date from cal, while createDayNumber picks the selection colour from the
	 * stored year and dayOfYear. On tablets outside compact mode, the number sits beside a column
	 * of weekday, month and year; otherwise all four are stacked vertically.
	 */
	private LinearLayout createDayTitles(Calendar cal, boolean isCompact) {

		Log.e("", "getllDayTitles ");

		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		int dayInWeek = cal.get(Calendar.DAY_OF_WEEK);

		String strMonth = this.config.appController.getMonthName(month, true);
		String strYear = Integer.toString(year);
		String strWeekDay = this.config.appController.getWeekdayLabel(dayInWeek, true);
		Log.e("", "getllDayTitles strWeekday " + strWeekDay);

		View llDate;
		LinearLayout llDayTitles = new LinearLayout(config.activity);

		llDayTitles.setId(LAYOUT_DAY_TITLES);
		RelativeLayout.LayoutParams llTitlesLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llDayTitles.setGravity(Gravity.CENTER);
		llDayTitles.setLayoutParams(llTitlesLayoutParam);
		llTitlesLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		// In both branches llDate is added last: the month-and-year column on tablets, or the year
		// label in the stacked layout.
		if (this.config.isTablet && !isCompact) {

			llDayTitles.setOrientation(LinearLayout.HORIZONTAL);

			llDayTitles.addView(createDayNumber(day, dayInWeek));

			// LAYOUT MONTH AND YEAR

			LinearLayout llMonthAndYear = new LinearLayout(config.activity);
			llDate = llMonthAndYear;
			LinearLayout.LayoutParams llMonthAndYearLayoutParam = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llMonthAndYear.setOrientation(LinearLayout.VERTICAL);

			llMonthAndYear.setLayoutParams(llMonthAndYearLayoutParam);
			llMonthAndYearLayoutParam.leftMargin = this.config.pxFor10Min;

			llMonthAndYear.addView(createWeekdayLabel(strWeekDay));
			llMonthAndYear.addView(createMonthLabel(strMonth));
			llMonthAndYear.addView(createYearLabel(strYear));

		} else {
			llDayTitles.setOrientation(LinearLayout.VERTICAL);

			// LAYOUT DAY OF WEEK
			llDayTitles.addView(createWeekdayLabel(strWeekDay));

			llDayTitles.addView(createDayNumber(day, dayInWeek));

			llDayTitles.addView(createMonthLabel(strMonth));

			llDate = createYearLabel(strYear);

		}

		llDayTitles.addView(llDate);

		return llDayTitles;
	}

	/**
	 * Compact mode uses 18sp; otherwise 14sp without borders and 12sp with borders. The month
	 * label follows the same rule.
	 */
	private TextView createWeekdayLabel(String strWeekDay) {
		TextView tvWeekDayLabel = new TextView(config.activity);
		tvWeekDayLabel.setText(strWeekDay);
		tvWeekDayLabel.setTextColor(dayTitleColor);
		tvWeekDayLabel.setGravity(Gravity.CENTER);
		tvWeekDayLabel.setTypeface(this.config.primaryFont);
		if (this.config.isCompact) {
			tvWeekDayLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else {
			tvWeekDayLabel
					.setTextSize(
							TypedValue.COMPLEX_UNIT_SP,
							!this.config.showBorders ? 14 : 12);
		}

		tvWeekDayLabel.setId(ID_DAY_OF_WEEK);
		// Only app pages limit the label to one line with an end ellipsis; widget labels may wrap.
		if (!(this.viewMode == ViewMode.Widget)) {
			tvWeekDayLabel.setSingleLine();
			tvWeekDayLabel.setEllipsize(TruncateAt.END);
		}

		return tvWeekDayLabel;
	}

	private TextView createMonthLabel(String strMonth) {

		TextView tvMonth = new TextView(config.activity);
		tvMonth.setText(strMonth);
		tvMonth.setTextColor(dayTitleColor);
		tvMonth.setGravity(Gravity.CENTER);
		if (this.config.isCompact) {
			tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		} else {
			tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					!this.config.showBorders ? 14 : 12);
		}
		tvMonth.setTypeface(this.config.primaryFont);
		tvMonth.setId(ID_MONTH);
		if (!(this.viewMode == ViewMode.Widget)) {
			tvMonth.setSingleLine();
			tvMonth.setEllipsize(TruncateAt.END);
		}
		return tvMonth;
	}

	/**
	 * Adds one equally weighted row per hour to a vertical container sized to the whole day cell;
	 * setId on the container lets the rows be looked up later.
	 */
	private void addHourRows(ViewGroup viewGroup, int startHour, int endHour) {
		int totalRows = hourSpan(startHour, endHour);
		LinearLayout llColumnsContainer = new LinearLayout(config.activity);
		llColumnsContainer.setGravity(Gravity.CENTER);
		llColumnsContainer.setOrientation(LinearLayout.VERTICAL);
		llColumnsContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// A weightSum equal to the row count, with each row weighted 1, splits the height evenly.
		// If endHour is not above startHour, the loop adds no rows.
		llColumnsContainer.setWeightSum(totalRows);
		llColumnsContainer.setId(LAYOUT_COLUMNS_CONTAINER);
		viewGroup.addView(llColumnsContainer);

		// Example: startHour 8 and endHour 20 give 12 rows labelled 8 through 19, and row i gets
		// view id i.
		for (int i = 0; i < totalRows; i++) {

			ViewGroup rowViewGroup = createDayColumn(i);
			llColumnsContainer.addView(rowViewGroup);

			// DIVIDER
			rowViewGroup.addView(createHourDivider(i));

			// LAYOUT HOUR LABEL AND CENTERED COLUMN

			ViewGroup hourRowLayout = createRowLayout();
			rowViewGroup.addView(hourRowLayout);

			// HOUR LABEL

			int hour = i + startHour;

			View hourLabelView = createHourLabel(hour);
			hourRowLayout.addView(hourLabelView);

			// LAYOUT CENTERED COLUMN

			ViewGroup centeredColumn = createCenteredColumn();
			hourRowLayout.addView(centeredColumn);

			// DIVIDER

			centeredColumn.addView(createDivider());
		}
	}

	/**
	 * The titles must be added first because refreshDayContent replaces child 0. The header and
	 * content area come after the touch area, which lies above the titles.
	 */
	private void populateDayLayout(RelativeLayout birthdays, Calendar calendar) {
		birthdays.addView(createDayTitles(calendar, this.config.prefs.isCompactMode()));

		birthdays.addView(createTouchArea());
		if (this.viewMode == ViewMode.App) {
			birthdays.addView(createHeaderLayout());
			birthdays.addView(createScrollableLayout());
		}
	}

	/**
	 * Number of hour rows: endHour minus startHour, not counting endHour itself.
	 */
	private int hourSpan(int startHour, int endHour) {
		return endHour - startHour;
	}

	/**
	 * With the 12-hour setting, hours are converted by to12Hour before they are shown.
	 */
	private View createHourLabel(int hourVisual) {

		if (this.config.use12HourClock) {
			hourVisual = to12Hour(hourVisual);
		}
		TextView tv = new TextView(config.activity);
		tv.setText(Integer.toString(hourVisual));
		tv.setTextColor(hourLabelColor);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		return tv;
	}

	/**
	 * The row index becomes the view id, so the rows have ids 0 to n-1.
	 */
	private ViewGroup createDayColumn(int hourVisual) {
		LinearLayout rowLayout = new LinearLayout(config.activity);

		rowLayout.setOrientation(LinearLayout.VERTICAL);

		rowLayout.setLayoutParams(rowParams);
		rowLayout.setId(hourVisual);

		return rowLayout;
	}

	/**
	 * Selected days use selectedDayNumberColor, or white on the highlighter colour in the Profi
	 * theme. Other days use the Sunday colour or the normal number colour.
	 */
	private TextView createDayNumber(int day, int dayInWeek) {
		TextView tvDateNum = new TextView(config.activity);
		tvDateNum.setText(Integer.toString(day));
		tvDateNum.setGravity(Gravity.CENTER);
		tvDateNum.setBackgroundResource(0);
		if (this.config.isSelectedCell(year, dayOfYear)) {
			tvDateNum.setTextColor(selectedDayNumberColor);

			if (Settings.isProfiTheme()) {
				tvDateNum.setTextColor(0xFFffffff);
				tvDateNum
						.setBackgroundResource(R.color.theme_profi_blue_highlighter);
			}

		} else {
			tvDateNum
					.setTextColor(this.isSunday(dayInWeek) ? Settings.sundayTextColor()
							: dayNumberColor);
		}

		// Compact numbers are 60sp; in the Profi theme they get horizontal padding on tablets and
		// on phones alike.
		if (this.config.isCompact) {
			if (this.config.isTablet) {
				if (Settings.isProfiTheme()) {
					tvDateNum.setPadding(this.config.pxFor5Min, 0, this.config.pxFor5Min, 0);
				}
			} else {
				if (Settings.isProfiTheme()) {
					tvDateNum.setPadding(this.config.pxFor5Min, 0, this.config.pxFor5Min, 0);
				}
			}

			tvDateNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);

		} else {
			// Outside compact mode: 50sp without borders, 45sp with borders; the Profi theme
			// stretches the number to full width with side margins.
			tvDateNum.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					!this.config.showBorders ? 50 : 45);

			if (Settings.isProfiTheme()) {
				LinearLayout.LayoutParams llParamsDate = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				llParamsDate.leftMargin = llParamsDate.rightMargin = this.config.pxFor5Min;
				tvDateNum.setLayoutParams(llParamsDate);
			}
		}

		tvDateNum.setTypeface(this.config.primaryFont);
		tvDateNum.setId(ID_DAY_NUMBER);

		return tvDateNum;
	}

	/**
	 * Year text is 24sp in compact mode, otherwise 22sp without borders and 18sp with borders.
	 */
	private TextView createYearLabel(String strYear) {
		TextView tvYear = new TextView(config.activity);
		tvYear.setText(strYear);
		tvYear.setTextColor(dayTitleColor);
		tvYear.setGravity(Gravity.CENTER);
		tvYear.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				this.config.isCompact ? 24 : (!this.config.showBorders ?

				22 : 18));
		tvYear.setTypeface(this.config.primaryFont);
		tvYear.setId(ID_YEAR);
		return tvYear;
	}

	/**
	 * A 1px line at the top of each hour row, in dividerColor, with a right margin.
	 */
	private View createHourDivider(int hourVisual) {
		LinearLayout llDayRowHorDivider = new LinearLayout(config.activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		int px = this.config.pxFor5Min;
		params.setMargins(0, 0, px, 0);
		llDayRowHorDivider.setLayoutParams(params);

		llDayRowHorDivider.setBackgroundColor(dividerColor);

		// the first row has no divider above it
		if (hourVisual == 0) {
			llDayRowHorDivider.setVisibility(LinearLayout.INVISIBLE);
		}

		return llDayRowHorDivider;
	}

	/**
	 * Removes the current-time marker from the day cell; it needs dayCellLayout, so setDate must
	 * have run.
	 */
	public void removeMarkerView() {
		View cMarkerLine = dayCellLayout.findViewById(1934);
		removeMarkerViews(cMarkerLine);
	}

	/**
	 * Keeps child 0 of the day cell (the hour grid) and removes everything added later, such as
	 * markers and hints, then re-adds the hint if it still applies. The touch area and the events
	 * container are emptied as well.
	 */
	public void clearViews() {
		while (dayCellLayout.getChildCount() > 1) {
			dayCellLayout.removeViewAt(1);
		}
		addHintIfNeeded();
		if (touchArea != null) {
			touchArea.removeAllViews();
		}
		if (this.eventsContainer != null) {
			eventsContainer.removeAllViews();
		}
	}

	/**
	 * findViewById returns one match per call, so up to three views with the marker id are
	 * removed, one by one.
	 */
	private void removeMarkerViews(View cMarkerLine) {
		if (cMarkerLine != null) {
			dayCellLayout.removeView(cMarkerLine);
			cMarkerLine = dayCellLayout.findViewById(1934);
			if (cMarkerLine != null) {
				dayCellLayout.removeView(cMarkerLine);
				cMarkerLine = dayCellLayout.findViewById(1934);
				if (cMarkerLine != null) {
					dayCellLayout.removeView(cMarkerLine);
				}
			}
		}
	}

	boolean hasEvents;

	public boolean isVisible() {
		return visibleFlag;
	}

	/**
	 * True when the shared helper treats the stored year and dayOfYear as the selected cell.
	 */
	public boolean isSelectedDay() {
		return this.config.isSelectedCell(year, dayOfYear);
	}

	/**
	 * Looks for the child with id 97 in GoalInfo and falls back to 94, then restores or clears its
	 * background depending on itemStatus. touchActive is cleared even when GoalInfo is null.
	 */
	public void resetBackground() {
		if (GoalInfo != null) {
			View itemView = GoalInfo.findViewById(97);

			if (itemView == null)
				itemView = GoalInfo.findViewById(94);

			// savedBackground is only restored when it was set; otherwise the background is left
			// unchanged.
			if (this.itemStatus == 0 || this.itemStatus == 3
					|| this.itemStatus == 4) {
				if (savedBackground != null) {
					itemView.setBackgroundDrawable(savedBackground);
				}
			} else {
				itemView.setBackgroundResource(0);
			}
		}
		touchActive = false;
	}

	public Drawable savedBackground;

	/**
	 * Only stores the flag.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void resetLastTouchTime() {
		this.lastTouchTime = 0;

	}

	/**
	 * Spreads topHeight over the span from startHour to startMinute and writes the results back
	 * into the shared helper. scrollOffset is computed before the per-hour values.
	 */
	public void computeHourSpacing() {
		// total hour distance spread over entire day
		int totalHours = this.config.startMinute - this.config.startHour;

		this.config.scrollOffset = this.config.scrollOffsetFor(totalHours,
				this.config.topHeight);

		// Example: topHeight 1000 over 12 hours gives 83.33, so dayRowHeight 83, dayColGap 84 and
		// dayColWidth 83. A span of 0 makes the division yield Infinity, or NaN when topHeight is
		// also 0.
		double fractionPerHour = this.config.topHeight / (double) totalHours;

		this.config.dayRowHeight = (int) Math.floor(fractionPerHour);

		this.config.dayColGap = (int) Math.ceil(fractionPerHour);
		this.config.dayColWidth = (int) Math.round(fractionPerHour);
	}

	/**
	 * Does nothing without contacts permission.
	 */
	public void openBirthdaysIfPermitted() {
		if (PermissionHelper.hasContactsPermission(this.config.activity)) {
			openBirthdays();
		}

	}

	/**
	 * Removes any earlier marker, then draws a new one from the current clock time, but only on
	 * the selected day.
	 */
	public void refreshMarker() {
		View cMarkerLine = dayCellLayout.findViewById(1934);
		removeMarkerViews(cMarkerLine);

		if (this.config.isSelectedCell(year, dayOfYear)) {
			Calendar now = Calendar.getInstance();
			int hour = now.get(Calendar.HOUR_OF_DAY);
			int minutes = now.get(Calendar.MINUTE);

			cMarkerLine = createMarker(hour, minutes);

			dayCellLayout.addView(cMarkerLine);

		}
	}

	@Override
	public int getPosition() {
		return dayOfYear;
	}

	/**
	 * Returns a 1px line placed at the pixel offset of the given time, with the id that
	 * removeMarkerViews searches for.
	 */
	public View createMarker(int hour, int minutes) {
		View cMarkerLine = new View(config.activity);
		// Example: 14:30 gives 870 minutes, which config.minuteToPixel converts to the top margin
		// in day mode.
		int totalMinutes = (hour * 60) + minutes;
		// Three quarters of totalHeight matches the weight 3 of 4 held by the day cell; the left
		// margin of pxFor25Min is also taken off the width.
		int width = this.config.totalHeight * 3 / 4 - this.config.pxFor25Min;
		int height = this.config.pxFor1Min;

		RelativeLayout.LayoutParams llParamsTop = new RelativeLayout.LayoutParams(
				width, height);

		llParamsTop.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		llParamsTop.leftMargin = this.config.pxFor25Min;

		llParamsTop.topMargin = this.config.minuteToPixel(totalMinutes,
				CalendarGridHelper.ViewMode.Day);
		cMarkerLine.setLayoutParams(llParamsTop);
		cMarkerLine.setId(1934);
		cMarkerLine
				.setBackgroundResource(Settings.isNewLightTheme() ? R.color.new_light_theme_red_color
						: R.color.OrangeRed);

		return cMarkerLine;
	}

	/**
	 * Reuses the tree built by setDate: it clears the added views, stores the new date and
	 * rewrites the title texts by id. It also resets the scroll position, recomputes hour spacing,
	 * starts a task count and replaces the diary row with an empty one.
	 */
	@Override
	public View getViewForDate(Calendar calendar) {

		clearViews();

		// Works on a copy, so reading fields never changes the caller's Calendar.
		Calendar date = CommonUtils.copyCalendar(calendar);

		this.month = date.get(Calendar.MONTH);
		this.year = date.get(Calendar.YEAR);
		this.dayOfYear = date.get(Calendar.DAY_OF_YEAR);
		this.dayOfMonth = date.get(Calendar.DAY_OF_MONTH);
		int day = date.get(Calendar.DAY_OF_MONTH);
		int month = date.get(Calendar.MONTH);
		int year = date.get(Calendar.YEAR);
		int dayInWeek = date.get(Calendar.DAY_OF_WEEK);

		String strMonth = this.config.appController.getMonthName(month, true);
		String strYear = Integer.toString(year);
		String strWeekDay = this.config.appController.getWeekdayLabel(dayInWeek, true);

		boolean isSelectedDay = this.config.isSelectedCell(this.year,
				this.dayOfYear);
		// Requires setDate to have built dayRootView first; these lookups assume the ids assigned
		// in createDayRow and createDayTitles.
		dayRootView.findViewById(LAYOUT_DAY_CONTENT).setBackgroundResource(
				isSelectedDay ? selectedDayBackground : dayBackground);
		TextView tvDate = (TextView) dayRootView.findViewById(ID_DAY_OF_WEEK);
		tvDate.setText(strWeekDay);
		tvDate = (TextView) dayRootView.findViewById(ID_DAY_NUMBER);
		tvDate.setText(Integer.toString(day));
		tvDate.setBackgroundResource(0);
		if (isSelectedDay) {
			tvDate.setTextColor(selectedDayNumberColor);

			if (Settings.isProfiTheme()) {
				tvDate.setTextColor(0xFFffffff);
				tvDate.setBackgroundResource(R.color.theme_profi_blue_highlighter);
			}

		} else {
			tvDate.setTextColor(this.isSunday(dayInWeek) ? Settings.sundayTextColor()
					: dayNumberColor);
		}

		tvDate = (TextView) dayRootView.findViewById(ID_MONTH);
		tvDate.setText(strMonth);

		tvDate = (TextView) dayRootView.findViewById(ID_YEAR);
		tvDate.setText(strYear);

		this.config.scrollPosition = 0;
		computeHourSpacing();

		// The selected day always loads its count; other days load only when they fall on or after
		// today, and past days show the plain icon.
		updateEventIndicator(isSelectedDay ? true : CommonUtils.isOnOrAfterToday(calendar, false));

		LinearLayout rowView = null;

		// An empty start and end text produce the diary image row.
		eventList.removeAllViews();
		rowView = createEventRow("", "");

		eventList.addView(rowView);
		eventsContainer.removeAllViews();

		return dayRootView;

	}

	/**
	 * Builds one row in the diary list. When either text is present, it shows "start  end" joined
	 * by two spaces, for example "09:00  Meeting". When both are empty, it shows the diary image.
	 */
	public LinearLayout createEventRow(String startText, String endText) {
		LinearLayout rowView;
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowView = new LinearLayout(config.activity);
		rowView.setLayoutParams(rowParams);
		rowView.setPadding(this.config.pxFor2Min, this.config.pxFor2Min,
				this.config.pxFor2Min, this.config.pxFor2Min);
		rowView.setGravity(Gravity.CENTER);
		rowView.setOrientation(LinearLayout.HORIZONTAL);

		if (CommonUtils.isNotEmpty(startText) || CommonUtils.isNotEmpty(endText)) {
			TextView text = new TextView(config.activity);

			// The buffer is shared across calls, so it is emptied first to avoid carrying over the
			// previous row's text.
			eventBuffer.setLength(0);
			if (CommonUtils.isNotEmpty(startText)) {
				// When startText equals this fixed marker string, an ellipsis is shown in its
				// place, with no extra spacing.
				if (startText.equals("ww95lg**{f3957g121")) {
					eventBuffer.append("...");
				} else {
					eventBuffer.append(startText);
					eventBuffer.append("  ");
				}

			}
			eventBuffer.append(endText);
			String combinedMessage = eventBuffer.toString();

			if (!(viewMode == ViewMode.Widget)) {
				text.setSingleLine();
				text.setEllipsize(TruncateAt.END);
			}

			text.setText(combinedMessage);
			text.setPadding(this.config.pxFor2Min, this.config.pxFor2Min,
					this.config.pxFor2Min, this.config.pxFor2Min);
			text.setGravity(Gravity.CENTER);

			text.setTextColor(Settings.diaryRowTextColor());
			text.setTypeface(ViewHelpers.getRobotoRegular(config.activity));

			if (this.config.isCompact) {
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			} else {
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			}

			rowView.addView(text);

		} else {
			ImageView diary = new ImageView(config.activity);
			diary.setImageResource(R.drawable.diary);

			rowView.addView(diary);
		}

		return rowView;

	}

	/**
	 * Stores the view that clearSelection later sets back to null.
	 */
	@Override
	public void attachView(View v) {
		this.itemView = v;

	}

	/**
	 * Counts tasks for the stored day off the UI thread, then switches the indicator icon and
	 * hasEvents on the UI thread. When shouldLoad is false the count is 0 and the plain icon is
	 * shown.
	 */
	private void updateEventIndicator(final boolean shouldLoad) {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				int total = 0;
				if (shouldLoad) {
					total = loadEventCount();

				}
				return total;
			}

			// The selected day queries tasks from config.startTime onward. Other days on or after
			// today query by a date string built from year and dayOfYear; that date keeps the
			// current time of day. Past days run no query.
			private int loadEventCount() {
				Cursor c;
				if (config.isSelectedCell(year, dayOfYear)) {
					c = config.db.getTasksLater("", -1,
							config.startTime);

				} else {

					Calendar date = Calendar.getInstance();
					date.set(Calendar.YEAR, year);
					date.set(Calendar.DAY_OF_YEAR, dayOfYear);

					if (CommonUtils.isOnOrAfterToday(date, false)) {
						String startTime = CommonUtils.formatCalendar(date,
								"yyyy-MM-dd HH:mm:ss");

						c = config.db
								.getTasksByDate(startTime, "",
										config.appController.getDayOfWeek(false),
										config.startTime);
					} else {
						c = null;
					}
				}
				int total = 0;
				// A null cursor counts as 0, and each cursor is closed once it has been counted.
				if (c != null) {
					total = c.getCount();
					c.close();
				}
				return total;
			}

			// Runs on the UI thread and updates birthdayIcon, which is created only when the
			// header is built.
			@Override
			protected void onPostExecute(Integer result) {
				int total = result.intValue();
				if (total > 0) {
					hasEvents = true;
					birthdayIcon.setImageResource(Settings.birthdayIconActive());
				} else {
					hasEvents = false;
					birthdayIcon.setImageResource(Settings.birthdayIcon());
				}
			}

		}.execute(new Void[0]);
	}

	/**
	 * Markers, hints and the hour grid are all added to this view.
	 */
	@Override
	public ViewGroup getParentGroup() {
		return dayCellLayout;
	}

	@Override
	public String getRecurrence() {
		return dateText;
	}

	@Override
	public CalendarType getType() {
		return CalendarType.Day;
	}

	/**
	 * A day page reports no orientation, so callers get null.
	 */
	@Override
	public Orientation getOrientation() {
		return null;
	}

	/**
	 * Sets the flag that isVisible returns.
	 */
	@Override
	public void setActive(boolean active) {
		visibleFlag = active;
	}

	/**
	 * Stores the day and builds dayRootView from a copy of the calendar. The hour grid runs from
	 * config.startHour up to config.startMinute.
	 */
	public void setDate(Calendar calendar) {
		this.month = calendar.get(Calendar.MONTH);
		this.year = calendar.get(Calendar.YEAR);
		this.dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		this.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

		Calendar startDate = CommonUtils.copyCalendar(calendar);

		dayRootView = createDayRow(startDate, this.config.startHour,
				this.config.startMinute);
	}

	@Override
	public View getView() {
		return this.dayRootView;
	}

	@Override
	public View getItemView() {
		return this.GoalInfo;
	}

	/**
	 * Midnight start of the stored day, built from year and dayOfYear through
	 * CommonUtils.setStartOfDay.
	 */
	@Override
	public Calendar getStartDate() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.DAY_OF_YEAR, this.dayOfYear);
		CommonUtils.setStartOfDay(c);
		return c;

	}

	/**
	 * Same day as getStartDate, moved to its end through CommonUtils.setEndOfDay.
	 */
	@Override
	public Calendar getEndDate() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.DAY_OF_YEAR, this.dayOfYear);
		CommonUtils.setEndOfDay(c);
		return c;
	}

	/**
	 * Formats the stored day with the current time of day, since the time fields are not reset.
	 */
	public String formatDayString() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.DAY_OF_YEAR, this.dayOfYear);
		return CommonUtils.formatCalendar(c, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * These AppointmentItem getters return fields as stored, with no conversion; getCount, for
	 * instance, returns the year.
	 */
	@Override
	public int getType2() {
		return this.itemStatus;
	}

	@Override
	public String getItemId() {
		return this.titleText;
	}

	@Override
	public int getOffset() {
		return this.colorIndex;
	}

	@Override
	public String getTitle() {
		return this.endText;
	}

	@Override
	public String getDescription() {
		return this.StickerItem;
	}

	@Override
	public String getLocation() {
		return this.ListRow;
	}

	@Override
	public String getDuration() {
		return this.startTag;
	}

	@Override
	public String getCalendarId() {
		return this.endTag;
	}

	@Override
	public int getCount() {
		return year;
	}

	/**
	 * Drops the GoalInfo reference, so getItemView returns null and resetBackground does nothing
	 * until it is set again.
	 */
	@Override
	public void resetEditor() {
		GoalInfo = null;
	}

	@Override
	public void clearSelection() {
		this.itemView = null;

	}

	/**
	 * Resets stateCounter to 0.
	 */
	@Override
	public void notifyChanged() {
		stateCounter = 0;
	}

	@Override
	public String getTimeZone() {
		return this.valueText;
	}

	@Override
	public String getEventId() {
		return this.weekdayText;
	}

	@Override
	public ParentKind getParent() {
		return this.parent;
	}

	/**
	 * Rebuilds only the titles, using the given calendar and compact flag, and puts them back at
	 * index 0 of the side column. It relies on the titles being that column's first child.
	 */
	public void refreshDayContent(Calendar calendar, boolean isCompact) {
		RelativeLayout birthdays = (RelativeLayout) dayRootView
				.findViewById(LAYOUT_BIRTHDAYS);
		if (birthdays != null) {
			birthdays.removeViewAt(0);
			LinearLayout ll = createDayTitles(calendar, isCompact);
			birthdays.addView(ll, 0);
		}

	}

}
