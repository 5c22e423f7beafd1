/*
 * Drives a month date picker laid out in a supplied view: a 42-cell grid of day cells, month
 * arrows, shortcut buttons and an optional no-date toggle. The selected date lives in year, month
 * and day, alongside a matching Calendar. Each action changes the Calendar, copies it back with
 * syncDateFromCalendar and calls refreshView. refreshView rebuilds the grid through fillDays and
 * paints it through updateDayColors. fillDays fills the per-cell style lists that updateDayColors
 * reads, so it must run first. The constructor's step order sets up the calendar and today, then
 * the views, colors, weekday order and first render.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.PickerCallback;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthCalendarView {

	/**
	 * Selected date; month is zero-based, as in Calendar.MONTH.
	 */
	int year;
	int month;
	int day;
    /**
     * When true the grid starts on Monday; set from prefs by setWeekdayLabels before the first
     * render.
     */
    boolean mondayFirst = false;
	/**
	 * Notified with null after each day tap.
	 */
	ResultListener onDateSelected;

	/**
	 * When set, a day tap hands off to it with "normal" and this view instead of refreshing
	 * locally.
	 */
	PickerCallback listener;
	View root;
	Vibrator vibrator;
	Context context;
	AppController monthNameFormatter;
	AppPrefs prefsHelper;
	Typeface typeface;

	TextView monthLabel;
	TextView todayButton;
	TextView tomorrowButton;
	TextView nextWeekButton;
	TextView sundayLabel;
	TextView mondayLabel;
	TextView tuesdayLabel;
	TextView wednesdayLabel;
	TextView thursdayLabel;
	TextView fridayLabel;
	TextView saturdayLabel;
	List<TextView> dayViews;

	/**
	 * Working calendar for the selected date; the grid is drawn around its month and navigation
	 * moves it.
	 */
	Calendar calendar;

	/**
	 * Today's date as captured by initToday; isToday compares cells against these.
	 */
	int todayYear;
	int todayMonth;
	int todayDay;

	/**
	 * Per-cell background resource and text color, parallel to dayViews and rebuilt by each
	 * fillDays.
	 */
	List<Integer> dayBackgrounds;
	List<Integer> dayTextColors;

	/**
	 * Background for the selected cell, shared by all instances.
	 */
	static int selectedBackground = R.drawable.gradient_orange_alpha;

	/**
	 * Grid index painted with selectedBackground, or -1 to paint none; todayIndex is the cell
	 * showing today, or -1 when today is outside the grid.
	 */
	int selectedIndex = -1;
	int todayIndex = -1;

	int selectedTextColor = Settings.getTextColorOnWhite();
	/**
	 * True while the no-date toggle is on; the grid then has no highlighted cell.
	 */
	boolean noDateSelected = false;
	int defaultTextColor = Settings.getLightTextColor();
	View noDateButton;
	TextView noDateLabel;
	int noDateTextColor = Settings.getLightTextColor();

    public MonthCalendarView(Context context, AppController formatter, AppPrefs prefs,
                             View v, int year, int month, int day, boolean showNoDate, boolean startNoDate) {
		this.context = context;
		prefsHelper = prefs;
		monthNameFormatter = formatter;

		vibrator = (Vibrator) context
				.getSystemService(context.VIBRATOR_SERVICE);
		root = v;
        root.setBackgroundResource(Settings.getTimepickerGradient());
		this.year = year;
		this.month = month;
		this.day = day;
		CommonUtils.logDebug("INIT mMonth " + this.month);
		CommonUtils.logDebug("INIT mDay " + this.day);

        // No date starts selected only when the button is shown and asked to start on.
        this.noDateSelected = showNoDate && startNoDate;
		typeface = ViewHelpers.getRobotoMedium(this.context);
		// initCalendar needs year, month and day set above. findViews must come before
		// applyTextColors and setupNavigation, which use the found views, and setupNavigation does
		// the first render.
		initCalendar();
		initToday();
		findViews();
		applyTextColors();
		setupNavigation();
		if (showNoDate) {
			setupNoDateButton();
		} else {
			// With the button hidden, noDateButton stays null, so updateNoDateState and
			// resetNoDate skip their view work.
			View hiddenNoDate = root.findViewById(R.id.btnNoDate);
			if (hiddenNoDate != null) {
				hiddenNoDate.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Appends exactly one background and one text color per cell, so the lists stay index-aligned
	 * with dayViews. Today wins over everything else. Other days of the shown month get white, or
	 * the weekend color when day (Calendar.DAY_OF_WEEK) is 7, Saturday, or 1, Sunday. Days
	 * spilling in from neighbouring months are greyed. A text color of -1 is opaque white as an
	 * ARGB int.
	 */
	private void styleDayCell(int dayOfMonth, int monthIndex, int yearValue, int day) {
		if (isToday(dayOfMonth, monthIndex, yearValue)) {
			dayBackgrounds.add(R.color.date_picker_today);
			dayTextColors.add(-1);
			return;
		}
		if (monthIndex == this.month) {
			int background;
			if (day == 7 || day == 1) {
				// sat/sun
				background = R.color.Bisque;
			} else {
				background = R.color.white;
			}
			dayBackgrounds.add(background);
			dayTextColors.add(selectedTextColor);
			return;
		}
		dayBackgrounds.add(Settings.getGreyColor());
		dayTextColors.add(Settings.getHintColor2());
	}

	/**
	 * Reads the week-start preference; any value other than "Mo" leaves Sunday first. With Monday
	 * first, the same seven header views are relabelled shifted by one, so the first column reads
	 * Mo and the last Su, matching getGridStartCalendar.
	 */
	private void setWeekdayLabels(View v) {
		mondayFirst = false;
		String weekStart = prefsHelper.getStartWeekWith();
		if (weekStart.equals("Mo")) {
			mondayFirst = true;
		} else if (weekStart.equals("Su")) {
			mondayFirst = false;
		}

		if (!mondayFirst) {
			sundayLabel.setText(context.getString(R.string.Su));
			mondayLabel.setText(context.getString(R.string.Mo));
			tuesdayLabel.setText(context.getString(R.string.Tu));
			wednesdayLabel.setText(context.getString(R.string.We));
			thursdayLabel.setText(context.getString(R.string.Th));
			fridayLabel.setText(context.getString(R.string.Fr));
			saturdayLabel.setText(context.getString(R.string.Sa));
		} else {

			if (!mondayFirst) {
				return;
			}

			sundayLabel.setText(context.getString(R.string.Mo));
			mondayLabel.setText(context.getString(R.string.Tu));
			tuesdayLabel.setText(context.getString(R.string.We));
			wednesdayLabel.setText(context.getString(R.string.Th));
			thursdayLabel.setText(context.getString(R.string.Fr));
			fridayLabel.setText(context.getString(R.string.Sa));
			saturdayLabel.setText(context.getString(R.string.Su));
		}

	}

	private void applyTextStyle(TextView view) {
		view.setTypeface(typeface);
		view.setTextColor(Settings.getWeekdayTextColor());
	}

	private void setDayTouchListener(TextView dayView, final int day,
			final int monthIndex, final int yearValue, final int dayIndex) {
		// The listener goes on the cell's parent, because updateDayColors paints backgrounds on
		// the parent too.
		ViewGroup parent = (ViewGroup) dayView.getParent();
		parent.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {
					@Override
					public void onResult(Object value) {
						calendar.set(Calendar.YEAR, yearValue);
						calendar.set(Calendar.MONTH, monthIndex);
						calendar.set(Calendar.DAY_OF_MONTH, day);

						if (!DeviceUtils.isSilentMode(context)) {
							vibrator.vibrate(40);
						}

						// When the tap stays in the shown month and year, the grid is reused: only
						// selectedIndex moves, and refreshView(root, false) repaints colors. A tap
						// on a greyed cell from another month changes month, so the grid is
						// rebuilt and fillDays finds the new selectedIndex.
						boolean changed = setDateIfChanged(yearValue, monthIndex, day);
						if (!changed) {
							selectedIndex = dayIndex;
						}

						// Picking a day turns the no-date toggle off.
						resetNoDate();
						if (listener != null) {
							listener.onResult("normal", MonthCalendarView.this);
						} else {
							refreshView(root, changed);
						}
						if (onDateSelected != null) {
							onDateSelected.onResult(null);
						}
					}
				}, null, true, 0,
				R.color.OrangeLight2,
				TouchFeedbackListener.defaultSlop));
	}

	/**
	 * Walks the 42 cells one day at a time from getGridStartCalendar, setting each cell's number,
	 * style entry and tap handler. With highLight, the cell matching year, month and day becomes
	 * selectedIndex.
	 */
	private void fillDays(boolean highLight) {
		Calendar calendarIndex = getGridStartCalendar();
		int dayIndex = 0;
		dayBackgrounds = new ArrayList<Integer>();
		dayTextColors = new ArrayList<Integer>();
		todayIndex = -1;

		while (dayIndex < dayViews.size()) {
			// The increment comes before each read, which is why the start calendar sits one day
			// before the first cell.
			calendarIndex.add(Calendar.DAY_OF_MONTH, 1);
			final int dayOfMonth = calendarIndex.get(Calendar.DAY_OF_MONTH);
			final int monthIndex = calendarIndex.get(Calendar.MONTH);
			final int yearValue = calendarIndex.get(Calendar.YEAR);
			final int day = calendarIndex.get(Calendar.DAY_OF_WEEK);

			TextView dayView = dayViews.get(dayIndex);
			dayView.setText(Integer.toString(dayOfMonth));
			dayView.setTypeface(typeface);

			styleDayCell(dayOfMonth, monthIndex, yearValue, day);

			final int currentIndex = dayIndex;
			setDayTouchListener(dayView, dayOfMonth, monthIndex, yearValue,
					currentIndex);

			if (isToday(dayOfMonth, monthIndex, yearValue)) {
				todayIndex = dayIndex;
			}

			if (highLight && isSelectedDate(dayOfMonth, monthIndex, yearValue)) {
				selectedIndex = dayIndex;
			}

			dayIndex++;
		}
	}

	private boolean isSelectedDate(int dayOfMonth, int monthIndex, int yearValue) {
		return dayOfMonth == this.day && monthIndex == this.month
				&& yearValue == this.year;
	}

	/**
	 * In the no-date state, shows the toggle as active and clears the grid highlight with a
	 * color-only repaint. Otherwise it clears the toggle. With resetDate (a tap turning it off),
	 * it also jumps the calendar to today before syncing and fully redrawing.
	 */
	private void updateNoDateState(boolean resetDate) {
		if (noDateButton == null) {
			return;
		}

		// Dark themes use white (-1) for the active label.
		if (!Settings.isLightTheme()) {
			noDateTextColor = -1;
		}

		if (noDateSelected) {
			noDateButton
					.setBackgroundResource(R.drawable.bg_shape_app_orangegradient);
			noDateLabel.setTextColor(noDateTextColor);
			selectedIndex = -1;
			updateDayColors();
			return;
		}

		resetNoDate();
		if (resetDate) {
			calendar = Calendar.getInstance();
		}
		syncDateFromCalendar();
		if (resetDate) {
			selectedIndex = todayIndex;
		}
		refreshView(root, true);
	}

	private boolean isToday(int dayOfMonth, int monthIndex, int yearValue) {
		return dayOfMonth == todayDay && monthIndex == todayMonth
				&& yearValue == todayYear;
	}

	/**
	 * Stores the date and returns true only when year or month differ, meaning the grid must be
	 * rebuilt. Example: 5 March to 20 March gives false; 31 March to 1 April gives true.
	 */
	private boolean setDateIfChanged(int yearValue, int monthIndex, int dayValue) {
		boolean changed = (year != yearValue || month != monthIndex);
		year = yearValue;
		month = monthIndex;
		day = dayValue;
		return changed;
	}

	/**
	 * Renders once, then wires the arrows and shortcut buttons. Each handler moves or replaces
	 * calendar and vibrates unless the device is silent. It then copies the date back, clears
	 * no-date and redraws fully.
	 */
	private void setupNavigation() {
		ImageView forwardButton = (ImageView) root.findViewById(R.id.btnFwd);
		ImageView backButton = (ImageView) root.findViewById(R.id.btnBack);

		// Weekday order must be known before the first render, since getGridStartCalendar reads
		// mondayFirst.
		setWeekdayLabels(root);
		refreshView(root, true);

		int forward = Settings.getRightButtonDrawable();
		int forwardPressed = Settings.getRightPressedDrawable();
		forwardButton.setImageResource(forward);

		int back = Settings.getLeftButtonDrawable();
		int backPressed = Settings.getLeftPressedDrawable();
		backButton.setImageResource(back);

		forwardButton.setOnTouchListener(new ImageTouchListener(
				new ResultListener() {
					@Override
					public void onResult(Object value) {
						// Moves the working calendar one month ahead through
						// CommonUtils.addMonthsClamped; the back arrow does the same with -1.
						CommonUtils.addMonthsClamped(calendar, 1);

						if (!DeviceUtils.isSilentMode(context)) {
							vibrator.vibrate(40);
						}

						syncDateFromCalendar();
						resetNoDate();
						refreshView(root, true);
					}
				}, null, forward, forwardPressed,
				TouchFeedbackListener.defaultSlop));

		backButton.setOnTouchListener(new ImageTouchListener(
				new ResultListener() {
					@Override
					public void onResult(Object value) {
						CommonUtils.addMonthsClamped(calendar, -1);

						if (!DeviceUtils.isSilentMode(context)) {
							vibrator.vibrate(40);
						}

						syncDateFromCalendar();
						resetNoDate();
						refreshView(root, true);
					}
				}, null, back, backPressed,
				TouchFeedbackListener.defaultSlop));

		int selectorBackground;
		// The shortcut buttons' pressed background depends on the theme.
		if (Settings.isLightOrColorTheme()) {
			selectorBackground = R.drawable.bg_shape_selector_5;
		} else {
			selectorBackground = R.drawable.bg_shape_selector_noalpha_5;
		}

		// Each shortcut button is wired only if the layout has it.
		if (todayButton != null) {
			todayButton.setOnTouchListener(new TouchFeedbackListener(
					new ResultListener() {
						@Override
						public void onResult(Object value) {
							calendar = Calendar.getInstance();

							if (!DeviceUtils.isSilentMode(context)) {
								vibrator.vibrate(40);
							}

							syncDateFromCalendar();
							resetNoDate();
							refreshView(root, true);
						}
					}, null, 0, selectorBackground,
					TouchFeedbackListener.defaultSlop));
		}

		if (tomorrowButton != null) {
			tomorrowButton.setOnTouchListener(new TouchFeedbackListener(
					new ResultListener() {
						@Override
						public void onResult(Object value) {
							calendar = Calendar.getInstance();
							calendar.add(Calendar.DAY_OF_WEEK, 1);

							if (!DeviceUtils.isSilentMode(context)) {
								vibrator.vibrate(40);
							}

							syncDateFromCalendar();
							resetNoDate();
							refreshView(root, true);
						}
					}, null, 0, selectorBackground,
					TouchFeedbackListener.defaultSlop));
		}

		if (nextWeekButton != null) {
			nextWeekButton.setOnTouchListener(new TouchFeedbackListener(
					new ResultListener() {
						@Override
						public void onResult(Object value) {
							calendar = Calendar.getInstance();
							calendar.add(Calendar.WEEK_OF_YEAR, 1);

							if (!DeviceUtils.isSilentMode(context)) {
								vibrator.vibrate(40);
							}

							syncDateFromCalendar();
							resetNoDate();
							refreshView(root, true);
						}
					}, null, 0, selectorBackground,
					TouchFeedbackListener.defaultSlop));
		}
	}

	private void findViews() {
		monthLabel = (TextView) root.findViewById(R.id.txtMonth);
		todayButton = (TextView) root.findViewById(R.id.btnToday);
		tomorrowButton = (TextView) root.findViewById(R.id.btnTomorrow);
		nextWeekButton = (TextView) root.findViewById(R.id.btnNextWeek);
		sundayLabel = (TextView) root.findViewById(R.id.txtSun);
		mondayLabel = (TextView) root.findViewById(R.id.txtMon);
		tuesdayLabel = (TextView) root.findViewById(R.id.txtTu);
		wednesdayLabel = (TextView) root.findViewById(R.id.txtWed);
		thursdayLabel = (TextView) root.findViewById(R.id.txtTh);
		fridayLabel = (TextView) root.findViewById(R.id.txtFri);
		saturdayLabel = (TextView) root.findViewById(R.id.txtSat);

		TextView su1 = (TextView) root.findViewById(R.id.su1);
		TextView su2 = (TextView) root.findViewById(R.id.su2);
		TextView su3 = (TextView) root.findViewById(R.id.su3);
		TextView su4 = (TextView) root.findViewById(R.id.su4);
		TextView su5 = (TextView) root.findViewById(R.id.su5);
		TextView su6 = (TextView) root.findViewById(R.id.su6);
		TextView mo1 = (TextView) root.findViewById(R.id.mo1);
		TextView mo2 = (TextView) root.findViewById(R.id.mo2);
		TextView mo3 = (TextView) root.findViewById(R.id.mo3);
		TextView mo4 = (TextView) root.findViewById(R.id.mo4);
		TextView mo5 = (TextView) root.findViewById(R.id.mo5);
		TextView mo6 = (TextView) root.findViewById(R.id.mo6);
		TextView tu1 = (TextView) root.findViewById(R.id.tu1);
		TextView tu2 = (TextView) root.findViewById(R.id.tu2);
		TextView tu3 = (TextView) root.findViewById(R.id.tu3);
		TextView tu4 = (TextView) root.findViewById(R.id.tu4);
		TextView tu5 = (TextView) root.findViewById(R.id.tu5);
		TextView tu6 = (TextView) root.findViewById(R.id.tu6);
		TextView we1 = (TextView) root.findViewById(R.id.we1);
		TextView we2 = (TextView) root.findViewById(R.id.we2);
		TextView we3 = (TextView) root.findViewById(R.id.we3);
		TextView we4 = (TextView) root.findViewById(R.id.we4);
		TextView we5 = (TextView) root.findViewById(R.id.we5);
		TextView we6 = (TextView) root.findViewById(R.id.we6);
		TextView th1 = (TextView) root.findViewById(R.id.th1);
		TextView th2 = (TextView) root.findViewById(R.id.th2);
		TextView th3 = (TextView) root.findViewById(R.id.th3);
		TextView th4 = (TextView) root.findViewById(R.id.th4);
		TextView th5 = (TextView) root.findViewById(R.id.th5);
		TextView th6 = (TextView) root.findViewById(R.id.th6);
		TextView fr1 = (TextView) root.findViewById(R.id.fr1);
		TextView fr2 = (TextView) root.findViewById(R.id.fr2);
		TextView fr3 = (TextView) root.findViewById(R.id.fr3);
		TextView fr4 = (TextView) root.findViewById(R.id.fr4);
		TextView fr5 = (TextView) root.findViewById(R.id.fr5);
		TextView fr6 = (TextView) root.findViewById(R.id.fr6);
		TextView sa1 = (TextView) root.findViewById(R.id.sa1);
		TextView sa2 = (TextView) root.findViewById(R.id.sa2);
		TextView sa3 = (TextView) root.findViewById(R.id.sa3);
		TextView sa4 = (TextView) root.findViewById(R.id.sa4);
		TextView sa5 = (TextView) root.findViewById(R.id.sa5);
		TextView sa6 = (TextView) root.findViewById(R.id.sa6);

		// Cells are ordered row by row, seven per row and six rows, so index = row * 7 + column
		// matches fillDays walking one day per index. The ids name the first column from Sunday,
		// but with mondayFirst it holds Mondays, matching the shifted header labels.
		dayViews = new ArrayList<TextView>();

		dayViews.add(su1);
		dayViews.add(mo1);
		dayViews.add(tu1);
		dayViews.add(we1);
		dayViews.add(th1);
		dayViews.add(fr1);
		dayViews.add(sa1);
		dayViews.add(su2);
		dayViews.add(mo2);
		dayViews.add(tu2);
		dayViews.add(we2);
		dayViews.add(th2);
		dayViews.add(fr2);
		dayViews.add(sa2);
		dayViews.add(su3);
		dayViews.add(mo3);
		dayViews.add(tu3);
		dayViews.add(we3);
		dayViews.add(th3);
		dayViews.add(fr3);
		dayViews.add(sa3);
		dayViews.add(su4);
		dayViews.add(mo4);
		dayViews.add(tu4);
		dayViews.add(we4);
		dayViews.add(th4);
		dayViews.add(fr4);
		dayViews.add(sa4);
		dayViews.add(su5);
		dayViews.add(mo5);
		dayViews.add(tu5);
		dayViews.add(we5);
		dayViews.add(th5);
		dayViews.add(fr5);
		dayViews.add(sa5);
		dayViews.add(su6);
		dayViews.add(mo6);
		dayViews.add(tu6);
		dayViews.add(we6);
		dayViews.add(th6);
		dayViews.add(fr6);
		dayViews.add(sa6);
	}

	/**
	 * Returns the day before the first grid cell. It clones calendar so the selection is
	 * untouched, moves to the 1st, then steps back by its weekday. Sunday first: a 1st on
	 * Wednesday (4) gives offset -4, the first cell is the Sunday three days earlier, and the 1st
	 * lands at index 3. Monday first: a 1st on Sunday gives -7, so six days of the previous month
	 * come first and the 1st is at index 6.
	 */
	private Calendar getGridStartCalendar() {
		Calendar calendarIndex = (Calendar) calendar.clone();
		calendarIndex.set(Calendar.DAY_OF_MONTH, 1);
		int firstDay = calendarIndex.get(Calendar.DAY_OF_WEEK);
		int offset;
		if (!mondayFirst) {
			offset = -firstDay;
		} else {
			if (firstDay == Calendar.SUNDAY) {
				offset = -6 - 1;
			} else {
				offset = -firstDay + 1;
			}
		}
		calendarIndex.add(Calendar.DAY_OF_MONTH, offset);
		return calendarIndex;
	}

	/**
	 * Starts with the inactive background and applies the initial state without resetting the
	 * date. Each tap flips the flag; turning it off jumps to today through
	 * updateNoDateState(true).
	 */
	private void setupNoDateButton() {
		noDateButton = root.findViewById(R.id.btnNoDate);
		noDateLabel = (TextView) root.findViewById(R.id.txtNoDate);
		if (noDateLabel != null) {
			noDateLabel.setTextColor(defaultTextColor);
		}

		int alphaBackground = ViewStyler.getAlphaBackground();
		int selectorBackground = ViewStyler.getSelectorBackground();
		noDateButton.setBackgroundResource(alphaBackground);
		updateNoDateState(false);

		noDateButton.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {
					@Override
					public void onResult(Object value) {
						if (noDateSelected) {
							noDateSelected = false;
						} else {
							noDateSelected = true;
						}
						updateNoDateState(true);
					}
				}, alphaBackground, selectorBackground));
	}

	/**
	 * Copies calendar into year, month and day; returns whether the month or year changed.
	 */
	private boolean syncDateFromCalendar() {
		return setDateIfChanged(
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Requires findViews to have run; the two dividers are styled only if present.
	 */
	private void applyTextColors() {
		monthLabel.setTypeface(typeface);
		monthLabel.setTextColor(Settings.getNavTextColor());

		todayButton.setTypeface(typeface);
		todayButton.setTextColor(Settings.getNavTextColor());

		tomorrowButton.setTypeface(typeface);
		tomorrowButton.setTextColor(Settings.getNavTextColor());

		nextWeekButton.setTypeface(typeface);
		nextWeekButton.setTextColor(Settings.getNavTextColor());

		View div1 = root.findViewById(R.id.div1);
		View div2 = root.findViewById(R.id.div2);
		if (div1 != null) {
			div1.setBackgroundResource(Settings.getThemeBgColorRes());
		}
		if (div2 != null) {
			div2.setBackgroundResource(Settings.getThemeBgColorRes());
		}

		applyTextStyle(sundayLabel);
		applyTextStyle(mondayLabel);
		applyTextStyle(tuesdayLabel);
		applyTextStyle(wednesdayLabel);
		applyTextStyle(thursdayLabel);
		applyTextStyle(fridayLabel);
		applyTextStyle(saturdayLabel);
	}

	/**
	 * Clears the flag even when there is no button, then restores the inactive look.
	 */
	private void resetNoDate() {
		noDateSelected = false;
		if (noDateButton == null) {
			return;
		}
		noDateButton.setBackgroundResource(ViewStyler.getAlphaBackground());
		noDateLabel.setTextColor(defaultTextColor);
	}

	/**
	 * Captures today's date; isToday compares each cell against it.
	 */
	public void initToday() {
		Calendar c = Calendar.getInstance();
		todayYear = c.get(Calendar.YEAR);
		todayMonth = c.get(Calendar.MONTH);
		todayDay = c.get(Calendar.DAY_OF_MONTH);

		c.add(Calendar.DAY_OF_MONTH, 1);
		c.get(Calendar.YEAR);
		c.get(Calendar.MONTH);
		c.get(Calendar.DAY_OF_MONTH);

		c = Calendar.getInstance();
		c.add(Calendar.WEEK_OF_YEAR, 1);
		c.get(Calendar.YEAR);
		c.get(Calendar.MONTH);
		c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * With fillAll, the grid is rebuilt and the selection relocated. Without it, only the month
	 * label and colors update, using the existing style lists.
	 */
	public void refreshView(View v, boolean fillAll) {
		monthLabel.setText(monthNameFormatter.getMonthName(month, true) + " "
				+ year);
		if (fillAll) {
			fillDays(fillAll);
		}
		updateDayColors();
	}

	public int getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public View getRoot() {
		return root;
	}

	public int getYear() {
		return year;
	}

	/**
	 * The calendar starts from now and then takes the constructor's date, so fields such as time
	 * of day stay from now.
	 */
	public void initCalendar() {
		calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
	}

	public boolean isNoDateSelected() {
		return noDateSelected;
	}

	/**
	 * Paints each cell's parent background and text color. selectedIndex overrides the stored
	 * style with the selected gradient and white text. fillDays must already have filled the style
	 * lists for every index.
	 */
	public void updateDayColors() {
		int i = 0;
		while (i < dayViews.size()) {
			TextView dayView = dayViews.get(i);
			ViewGroup parent = (ViewGroup) dayView.getParent();
			int bgRes;
			int textColor;
			if (i == selectedIndex) {
				bgRes = selectedBackground;
				textColor = -1;
			} else {
				bgRes = dayBackgrounds.get(i);
				textColor = dayTextColors.get(i);
			}
			parent.setBackgroundResource(bgRes);
			dayView.setTextColor(textColor);
			i++;
		}
	}
}
