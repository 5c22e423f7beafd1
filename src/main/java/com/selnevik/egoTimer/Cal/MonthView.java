/*
 * Builds and refreshes one month page of the calendar as Android views: a title, a row of seven
 * weekday names, an optional rule under it, and a six-by-seven grid of 42 day cells with one-pixel
 * grid lines laid over it. The constructor reads theme colours from Settings and builds the whole
 * view tree once. getViewForDate later reuses those same views for another month: it finds them by
 * the fixed id ranges below and rewrites their text, colours, listeners and the cellDates table.
 * Touch listeners on the cells record the touched day into public fields that clearSelection and
 * restoreSelection read, while dayRows keeps each cell's resting background.
 */
package com.selnevik.egoTimer.Cal;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthView implements CalendarPage {

	/**
	 * Id bases for findViewById lookups. Cells use 800..841, week rows 700..705, day numbers
	 * 500..541 and weekday names 200..206, so together with 101 and 105 no two ids collide inside
	 * one page.
	 */
	private static int ROW_BASE_ID = 800;
	private static int WEEK_ROW_ID = 700;
	private static int DAY_NUMBER_ID = 500;
	private static int DAY_NAME_ID = 200;
	private static int WEEKDAY_ROW_ID = 105;
	private static int TITLE_ID = 101;

	/**
	 * Pairs a day cell with the background resource it got at its last colouring, so
	 * restoreSelection can put it back after a press has changed it.
	 */
	public class DayRow {
		public LinearLayout layout;

		public int background;

		public DayRow(LinearLayout layout, int background) {
			this.layout = layout;
			this.background = background;
		}
	}

	public AsyncTask<Void, Object, Void> task;
	public View rootView;
	public int year = 2015;
	public int month = 0;
	public int dayOfYear = 1;

	/**
	 * Selection state written by the cell touch listeners on every touch event, not only on press,
	 * and read by clearSelection and restoreSelection.
	 */
	public View selectedView;
	private List<View> selectedViews;
	public Drawable selectedBackground;
	public boolean highlightOutside;
	public int selectedWeekday;
	int selectedCell;
	public int selectedYear = 2015;
	public int selectedDayOfYear = 1;
	/**
	 * Uptime in milliseconds of the first press on any cell. It is set only while it is zero, so
	 * later presses do not overwrite it.
	 */
	public long touchDownTime = 0;

	/**
	 * Each params object is shared by every view of one kind, so changing one changes all of them,
	 * as the constructor does with matchWidthParams.topMargin.
	 */
	LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams matchWidthParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	/**
	 * Zero width with weight 1 inside a weight sum of 7, so each day cell takes one seventh of the
	 * row.
	 */
	LinearLayout.LayoutParams dayCellParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F);
	LinearLayout.LayoutParams weekRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F);
	public ParentKind parentType = ParentKind.p1;
	RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	LinearLayout.LayoutParams rowCellParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0F);
	/**
	 * One pixel wide and full height. Placed at the top-left of each of the seven column cells, it
	 * draws a vertical line at each column's left edge.
	 */
	RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
	LinearLayout.LayoutParams ruleCellParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0F);
	/**
	 * One pixel high and full width. Placed at the top of each of the six row cells, it draws a
	 * horizontal line at each week row's top edge.
	 */
	RelativeLayout.LayoutParams ruleParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);

	private boolean visible = true;

	CalendarGridHelper config;

	DeviceUtils deviceUtils;

	int textColor;
	int highlightColor;
	int highlightTextBackground;
	int sundayTextColor;
	int outsideTextColor;
	int dividerColor;
	int dayNameTextColor;
	/**
	 * Date of each of the 42 grid cells in row order: [j][0] is the year and [j][1] the day of
	 * year.
	 */
	public int[][] cellDates;

	/**
	 * One entry per day cell, in cell order 0..41. getViewForDate relies on entry j being cell j.
	 */
	public List<DayRow> dayRows;

	/**
	 * One list per week row, each holding that row's seven cell views.
	 */
	private List<List<View>> weekCellLists;

	public MonthView(Calendar startDate, CalendarGridHelper config) {
		this.config = config;
		deviceUtils = new DeviceUtils(config.activity);
		// Copied because populateWeeks moves the calendar back to the grid start and then steps it
		// through 42 days.
		startDate = CommonUtils.copyCalendar(startDate);
		month = startDate.get(Calendar.MONTH);
		year = startDate.get(Calendar.YEAR);
		dayOfYear = startDate.get(Calendar.DAY_OF_YEAR);

		// Theme colours must be initialised before the getters below are read.
		Settings.initThemeColors();
		textColor = Settings.getCalendarTextColor();
		highlightColor = Settings.getTodayBackground();
		highlightTextBackground = Settings.getOutsideDayBackground();
		sundayTextColor = Settings.getSundayTextColor();
		outsideTextColor = Settings.getOutsideDayTextColor();
		dividerColor = Settings.getCalendarDividerColor();

		dayNameTextColor = Settings.getDayNameTextColor();

		// Set before the grid is built, so every day-number view gets this top margin through the
		// shared params.
		matchWidthParams.topMargin = config.pxFor2Min;

		cellDates = new int[42][2];
		dayRows = new ArrayList<>();
		weekCellLists = new ArrayList<List<View>>(6);

		rootView = constructMonthView(startDate);
		// The width comes from config.totalHeight and the height from config.baseHeight.
		rootView.setLayoutParams(new LinearLayout.LayoutParams(config.totalHeight, config.baseHeight));
	}

	/**
	 * Builds one vertical cell with id 800 + cellIndex, with the day number as its first child,
	 * records it in dayRows and adds it to weekRow. colors[0] is used as a background resource id,
	 * where 0 means none.
	 */
	private View createDayCell(LinearLayout weekRow, int cellIndex, int weekYear, int weekDayOfYear, int weekday, int day, boolean isOutside) {
		LinearLayout dayCell = new LinearLayout(config.activity);
		dayCell.setId(ROW_BASE_ID + cellIndex);
		dayCell.setLayoutParams(dayCellParams);
		dayCell.setOrientation(LinearLayout.VERTICAL);

		int[] colors = getCellColors(cellIndex, isOutside, weekday, weekYear, weekDayOfYear);
		dayCell.setBackgroundResource(colors[0]);
		dayCell.setWeightSum(7);
		dayRows.add(new DayRow(dayCell, colors[0]));

		TextView dayView = new TextView(config.activity);
		dayView.setLayoutParams(matchWidthParams);
		dayView.setGravity(Gravity.LEFT);

		int p = config.pxFor2Min;
		dayView.setPadding(p, 0, p, 0);
		dayView.setText(Integer.toString(day));
		dayView.setId(DAY_NUMBER_ID + cellIndex);
		dayView.setTextColor(colors[1]);

		dayView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		float fontSize = 13;
		dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		// A selected day gets a highlighted number with white text, overriding the colour set
		// above. Otherwise any earlier number background is cleared.
		if (Settings.isHighlightSelectedDays() && config.isSelectedCell(weekYear, weekDayOfYear)) {
			dayView.setBackgroundResource(R.color.theme_profi_blue_highlighter);
			dayView.setTextColor(Color.WHITE);
		} else {
			dayView.setBackgroundResource(0);
		}

		attachHighlightListener(dayCell, weekYear, weekDayOfYear, isOutside, weekRow);

		dayCell.addView(dayView);
		weekRow.addView(dayCell);

		return dayCell;
	}

	/**
	 * Font size is 12sp normally, 14sp on a compact tablet layout and 18sp on a compact phone
	 * layout.
	 */
	private TextView createDayNameView(int weekday, boolean isSunday) {
		TextView dayNameView = new TextView(config.activity);
		dayNameView.setGravity(Gravity.CENTER);
		dayNameView.setLayoutParams(dayCellParams);

		dayNameView.setText(getDayName(weekday));
		dayNameView.setTextColor(isSunday ? sundayTextColor : dayNameTextColor);
		dayNameView.setTypeface(config.secondaryFont);
		float fontSize = 12;
		if (config.isCompact) {
			if (deviceUtils.isTablet()) {
				fontSize = 14;
			} else {
				fontSize = 18;
			}
		}
		dayNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		dayNameView.setId(DAY_NAME_ID + weekday);
		return dayNameView;
	}

	/**
	 * Mutates c in place: it goes to the 1st of the month, then back to the day before the grid's
	 * first cell, so adding one day before each of the 42 cells starts on a week start. Example,
	 * Monday first with the 1st on a Wednesday (DAY_OF_WEEK 4): diff is -3, giving the Sunday
	 * before, and the first add gives Monday. Sunday first with the 1st on a Sunday (1): diff is
	 * -1, and the first add returns to the 1st.
	 */
	public static Calendar moveToWeekStart(Calendar c, boolean mondayFirst) {
		c.set(Calendar.DAY_OF_MONTH, 1);

		// Moves to the day before the first grid cell; callers add one day before each cell
		int weekday = c.get(Calendar.DAY_OF_WEEK);
		int diff;
		if (mondayFirst) {
			// With Monday first, a month starting on Sunday shows six days of the previous month
			// before the 1st, so the step back is a full week.
			if (weekday == Calendar.SUNDAY) {
				diff = -7;
			} else {
				diff = (weekday - 1) * -1;
			}
		} else {
			diff = (weekday) * -1;
		}
		c.add(Calendar.DAY_OF_MONTH, diff);
		return c;
	}

	/**
	 * Used on the title and the weekday row. Any touch there selects the page's own year and day
	 * of year and clears the saved background. Returning false leaves the event to other handlers.
	 */
	private void setTouchSelection(View view, final int year, final int doy) {
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				selectedBackground = null;
				selectedYear = year;
				selectedDayOfYear = doy;
				return false;
			}
		});
	}

	/**
	 * Setting a new listener replaces the cell's earlier one, so getViewForDate can call this
	 * again to bind the cell to its new date.
	 */
	private void attachHighlightListener(final View cell, final int weekYear, final int weekDayOfYear, final boolean isOutside, final View weekRow) {
		cell.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Only ACTION_DOWN shows the pressed background, but the fields below are
					// updated on every event, including moves and release.
					v.setBackgroundResource(Settings.getPressedCellBackground());
					if (touchDownTime == 0) {
						touchDownTime = SystemClock.uptimeMillis();
					}
				}
				selectedView = v;
				int cellIndex = cell.getId() - ROW_BASE_ID;

				// Cells are numbered row by row, seven per row, so cell 17 is in week row 2.
				int weekRowIndex = (int) Math.floor((double) cellIndex / 7);
				selectedViews = getWeekCells(weekRowIndex);

				selectedYear = weekYear;
				highlightOutside = isOutside;
				selectedDayOfYear = weekDayOfYear;
				// Read after the pressed background may have been set, so on ACTION_DOWN this is
				// the pressed drawable.
				selectedBackground = v.getBackground();
				return false;
			}
		});
	}

	/**
	 * Returns {background resource, text colour}. The day matching config.selectedX and selectedY
	 * as year and day of year wins first, then days outside the shown month, then Sundays. Sundays
	 * only change the text colour, and a background of 0 means none.
	 */
	private int[] getCellColors(int index, boolean isOutside, int weekday, int weekYear, int weekDayOfYear) {
		int[] colors = new int[2];
		if (weekYear == config.selectedX && weekDayOfYear == config.selectedY) {
			colors[0] = highlightColor;
			colors[1] = textColor;
		} else if (isOutside) {
			colors[0] = highlightTextBackground;
			colors[1] = outsideTextColor;
		} else {

			if (weekday == Calendar.SUNDAY) {
				colors[1] = sundayTextColor;
			} else {
				colors[1] = textColor;
			}
			colors[0] = 0;
		}
		return colors;
	}

	/**
	 * Builds the tree top to bottom: title, weekday row, optional heading rule, then a
	 * RelativeLayout layer holding the grid. Both sets of lines are added after the grid so they
	 * draw over the cells. populateWeeks moves startDate.
	 */
	private View constructMonthView(Calendar startDate) {
		CommonUtils.logDebug("constructMonthView setup.today_day_of_year " + config.selectedY);

		LinearLayout monthLayout = new LinearLayout(config.activity);
		monthLayout.setGravity(Gravity.CENTER);
		monthLayout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(config.activity);

		title.setPadding(0, dp(1), 0, dp(1));
		title.setLayoutParams(wrapParams);

		title.setText(getTitle());

		title.setTypeface(config.secondaryFont);

		title.setTextColor(textColor);
		float fontSize = 14;
		if (config.isCompact) {
			if (!deviceUtils.isTablet()) {
				fontSize = 18;
			}
		}
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		title.setId(TITLE_ID);
		monthLayout.addView(title);
		setTouchSelection(title, year, dayOfYear);

		// Weekday Headings
		LinearLayout weekDayRow = new LinearLayout(config.activity);
		weekDayRow.setId(WEEKDAY_ROW_ID);
		weekDayRow.setLayoutParams(rowParams);
		weekDayRow.setBackgroundResource(Settings.getWeekdayRowBackground());
		weekDayRow.setOrientation(LinearLayout.HORIZONTAL);
		weekDayRow.setWeightSum(7);
		monthLayout.addView(weekDayRow);
		setTouchSelection(weekDayRow, year, dayOfYear);

		for (int i = 0; i < 7; i++) {
			// Marks the Sunday heading: the last position when the week starts on Monday
			// (config.selected), the first otherwise, matching getDayName.
			TextView dayName = createDayNameView(i, (i == 6 && config.selected)
					|| (i == 0 && !config.selected));
			weekDayRow.addView(dayName);
		}
		if (Settings.showWeekdayHeadingRule()) {
            int th = config.pxFor3Min;
			LinearLayout.LayoutParams weekRowHeadingRule = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, th);
			LinearLayout weekDayRowRule = new LinearLayout(config.activity);
			weekDayRowRule.setLayoutParams(weekRowHeadingRule);
			weekDayRowRule.setBackgroundResource(Settings.getWeekdayRuleBackground());
			weekDayRowRule.setOrientation(LinearLayout.HORIZONTAL);
			monthLayout.addView(weekDayRowRule);
		}

		// Set up grid. This will be added to at next step.
		LinearLayout weeks = new LinearLayout(config.activity);
		weeks.setLayoutParams(fillParams);
		weeks.setOrientation(LinearLayout.VERTICAL);
		weeks.setWeightSum(6);

		populateWeeks(startDate, weeks);

		RelativeLayout layer = new RelativeLayout(config.activity);
		layer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		monthLayout.addView(layer);

		layer.addView(weeks);
        // Seven full-height columns, each with a one-pixel line at its left edge, give the
        // vertical grid lines.
        LinearLayout horizontalDividers = createHorizontalDividers(7);
        layer.addView(horizontalDividers);
        // Six full-width rows, each with a one-pixel line at its top, give the horizontal grid
        // lines.
        LinearLayout verticalDividers = createVerticalDividers(6);
        layer.addView(verticalDividers);
        
		return monthLayout;
	}

	private LinearLayout createWeekLayout(int weekRowIndex) {
		LinearLayout weekRow = new LinearLayout(config.activity);

		weekRow.setLayoutParams(weekRowParams);
		weekRow.setOrientation(LinearLayout.HORIZONTAL);
		weekRow.setWeightSum(7);
		weekRow.setId(WEEK_ROW_ID + weekRowIndex);
		weekRow.setBaselineAligned(false);

		return weekRow;
	}

	/**
	 * Converts dp to pixels, rounding half up. With density 1.5, dp(1) is (int)(1.5 + 0.5) = 2.
	 */
	private int dp(int dpValue) {
		return (int) (dpValue * config.density + 0.5F);
	}

	private View createDividerView(int i) {
		View divider = new View(config.activity);
		// When the heading rule is shown, the line at the grid's left edge (column 0) is made
		// transparent.
		if (i == 0 && Settings.showWeekdayHeadingRule()) {
			divider.setBackgroundColor(Color.TRANSPARENT);
		} else {
			divider.setBackgroundColor(dividerColor);
		}
		divider.setLayoutParams(dividerParams);
		return divider;
	}

	private RelativeLayout createDividerCell(int i) {
        RelativeLayout dividerCell = new RelativeLayout(config.activity);
		dividerCell.setLayoutParams(rowCellParams);
        View dividerView = createDividerView(i);
		dividerCell.addView(dividerView);
		return dividerCell;
	}

	private LinearLayout createHorizontalDividers(int ruleCount) {
        LinearLayout dividerRow = new LinearLayout(config.activity);
        
		dividerRow.setLayoutParams(fillParams);
		dividerRow.setOrientation(LinearLayout.HORIZONTAL);
		dividerRow.setWeightSum(ruleCount);
        
		for (int i = 0; i < ruleCount; i++) {
            RelativeLayout dividerCell = createDividerCell(i);
			dividerRow.addView(dividerCell);
		}
		return dividerRow;
	}

	private LinearLayout createVerticalDividers(int ruleCount) {
        LinearLayout dividerColumn = new LinearLayout(config.activity);

		dividerColumn.setLayoutParams(fillParams);
		dividerColumn.setOrientation(LinearLayout.VERTICAL);
		dividerColumn.setWeightSum(ruleCount);
		for (int i = 0; i < ruleCount; i++) {
			RelativeLayout calendarRuleCell = createRuleCell();
			dividerColumn.addView(calendarRuleCell);
		}
		return dividerColumn;
	}

	/**
	 * Throws if weekRowIndex is outside 0..5, the rows that populateWeeks created.
	 */
	private List<View> getWeekCells(int weekRowIndex) {
		return weekCellLists.get(weekRowIndex);
	}

	private String getTitle() {
		StringBuffer sb = new StringBuffer();
		sb.append(config.appController.getMonthName(month, true));
		sb.append(" - ");
		sb.append(year);
		return sb.toString();
	}

	private View createRuleView() {
        View ruleView = new View(config.activity);
		ruleView.setBackgroundColor(dividerColor);
		ruleView.setLayoutParams(ruleParams);
		return ruleView;
	}

	private RelativeLayout createRuleCell() {
        RelativeLayout calendarRuleCell = new RelativeLayout(config.activity);
		calendarRuleCell.setLayoutParams(ruleCellParams);
        View horizontalRule = createRuleView();
		calendarRuleCell.addView(horizontalRule);
		return calendarRuleCell;
	}

	private List<View> addWeekCellList() {
		List<View> list = new ArrayList<View>(42);
		weekCellLists.add(list);
		return list;
	}

	/**
	 * Reports the day of year of the date the page was last built for.
	 */
	@Override
	public int getPosition() {
		return dayOfYear;
	}

	/**
	 * Reuses the views built by the constructor instead of creating new ones, so the full 42-cell
	 * grid must already exist. It strips extra children from the cells and moves the month fields
	 * and title to the new date. It then walks the same 42 days as populateWeeks, recolouring each
	 * cell, rebinding it and storing its date in cellDates.
	 */
	@Override
	public View getViewForDate(Calendar startDate) {

		CommonUtils.logDebug("constructFromExisting setup.today_day_of_year " + config.selectedY);

		removeDayViews();

		startDate = CommonUtils.copyCalendar(startDate);
		month = startDate.get(Calendar.MONTH);
		year = startDate.get(Calendar.YEAR);
		dayOfYear = startDate.get(Calendar.DAY_OF_YEAR);

		TextView title = (TextView) rootView.findViewById(TITLE_ID);
		title.setText(getTitle());
		setTouchSelection(title, year, dayOfYear);

		View weekDayRow = rootView.findViewById(WEEKDAY_ROW_ID);
		setTouchSelection(weekDayRow, year, dayOfYear);

		moveToWeekStart(startDate, config.selected);

		for (int j = 0; j < 42; j++) {
			startDate.add(Calendar.DAY_OF_MONTH, 1);

			int weekMonth = startDate.get(Calendar.MONTH);
			int weekYear = startDate.get(Calendar.YEAR);
			int weekDay = startDate.get(Calendar.DAY_OF_WEEK);
			int weekDayOfYear = startDate.get(Calendar.DAY_OF_YEAR);
			int weekDate = startDate.get(Calendar.DAY_OF_MONTH);
			boolean isOutside = weekMonth != month;

			// dayRows is in cell order, so entry j is cell j.
			DayRow dayRow = dayRows.get(j);

			int weekRowIndex = (int) Math.floor((double) j / 7);
			View weekRow = rootView.findViewById(WEEK_ROW_ID + weekRowIndex);

			int[] colors = getCellColors(j, isOutside, weekDay, weekYear, weekDayOfYear);
			LinearLayout weekCell = dayRow.layout;
			dayRow.background = colors[0];
			weekCell.setBackgroundResource(colors[0]);

			attachHighlightListener(weekCell, weekYear, weekDayOfYear, isOutside, weekRow);

			TextView dayTextView = (TextView) rootView.findViewById(DAY_NUMBER_ID + j);
			dayTextView.setText(Integer.toString(weekDate));

			dayTextView.setTextColor(colors[1]);

			if (Settings.isHighlightSelectedDays() && config.isSelectedCell(weekYear, weekDayOfYear)) {
				dayTextView.setBackgroundResource(R.color.theme_profi_blue_highlighter);
				dayTextView.setTextColor(Color.WHITE);
			} else {
				dayTextView.setBackgroundResource(0);
			}

			cellDates[j][0] = weekYear;
			cellDates[j][1] = weekDayOfYear;

		}
		return rootView;
	}

	/**
	 * index is a column position 0..6, and config.selected puts Monday first. Any index outside
	 * 0..6 gets the Sunday name.
	 */
	public String getDayName(int index) {
		if (!config.selected) {
			switch (index) {
			case 0:
				return config.activity.getString(R.string.Su);
			case 1:
				return config.activity.getString(R.string.Mo);
			case 2:
				return config.activity.getString(R.string.Tu);
			case 3:
				return config.activity.getString(R.string.We);
			case 4:
				return config.activity.getString(R.string.Th);
			case 5:
				return config.activity.getString(R.string.Fr);
			case 6:
				return config.activity.getString(R.string.Sa);
			}
		} else if (config.selected) {
			switch (index) {
			case 0:
				return config.activity.getString(R.string.Mo);
			case 1:
				return config.activity.getString(R.string.Tu);
			case 2:
				return config.activity.getString(R.string.We);
			case 3:
				return config.activity.getString(R.string.Th);
			case 4:
				return config.activity.getString(R.string.Fr);
			case 5:
				return config.activity.getString(R.string.Sa);
			case 6:
				return config.activity.getString(R.string.Su);
			}
		}
		return config.activity.getString(R.string.Su);
	}

	@Override
	public void setListener(CalendarViewRegistry registry) {
		registry.addView(this);
	}

	public void setParent(ParentKind parent) {
		parentType = parent;
	}

	/**
	 * Moves startDate to the grid start and steps it one day per cell for 42 cells. Every seventh
	 * cell starts a new week row and cell list, so row r holds cells 7r..7r+6. It appends to
	 * dayRows and weekCellLists, which other methods index from zero, and fills cellDates.
	 */
	public void populateWeeks(Calendar startDate, LinearLayout weeks) {
		LinearLayout weekRow = null;
		List<View> weekCells = null;

		moveToWeekStart(startDate, config.selected);

		for (int j = 0; j < 42; j++) {
			startDate.add(Calendar.DAY_OF_MONTH, 1);

			int weekMonth = startDate.get(Calendar.MONTH);
			int weekYear = startDate.get(Calendar.YEAR);
			int weekDay = startDate.get(Calendar.DAY_OF_WEEK);
			int weekDayOfYear = startDate.get(Calendar.DAY_OF_YEAR);
			int weekDate = startDate.get(Calendar.DAY_OF_MONTH);
			// Days of the previous or next month that fill the grid are marked outside and
			// coloured differently.
			boolean isOutside = weekMonth != month;

			if ((j % 7) == 0) {
				int weekRowIndex = (int) Math.floor((double) j / 7);
				weekRow = createWeekLayout(weekRowIndex);
				weeks.addView(weekRow);
				weekCells = addWeekCellList();
			}

			View v = createDayCell(weekRow, j, weekYear, weekDayOfYear, weekDay, weekDate, isOutside);
			weekCells.add(v);

			cellDates[j][0] = weekYear;
			cellDates[j][1] = weekDayOfYear;

		}

	}

	@Override
	public void setActive(boolean active) {
		this.visible = active;
	}

	@Override
	public Orientation getOrientation() {
		return null;
	}

	/**
	 * Builds a new calendar from the current time with this page's year and month, then lets
	 * CommonUtils move it to the start of the month.
	 */
	@Override
	public Calendar getStartDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		CommonUtils.setStartOfMonth(cal);
		return cal;
	}

	/**
	 * Reports the page's year.
	 */
	@Override
	public int getCount() {
		return year;
	}

	@Override
	public Calendar getEndDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		CommonUtils.setEndOfMonth(cal);
		return cal;
	}

	/**
	 * Removes the background of the last touched cell and gives every cell in its week row the
	 * pressed background.
	 */
	public void clearSelection() {
		if (selectedView != null) {
			selectedView.setBackgroundResource(0);
		}
		if (selectedViews != null) {
			for (View v : selectedViews) {
				v.setBackgroundResource(Settings.getPressedCellBackground());
			}
		}
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public ParentKind getParent() {
		return parentType;
	}

	@Override
	public CalendarType getType() {
		return CalendarType.Month;
	}

	@Override
	public View getView() {
		return rootView;
	}

	/**
	 * Keeps only the first child of each cell, the day-number text view, which getViewForDate
	 * finds by id and reuses.
	 */
	public void removeDayViews() {
		for (DayRow dayRow : dayRows) {
			LinearLayout layout = dayRow.layout;
			while (layout.getChildCount() > 1) {
				layout.removeViewAt(1);
			}
		}
	}

	/**
	 * Recolours the last touched cell from the saved selection fields, then resets every cell to
	 * the background stored in dayRows at its last colouring.
	 */
	public void restoreSelection() {
		if (selectedView != null) {
			int[] colors = getCellColors(selectedCell, highlightOutside, selectedWeekday, selectedYear, selectedDayOfYear);
			selectedView.setBackgroundResource(colors[0]);
		}
		for (DayRow dayRow : dayRows) {
			dayRow.layout.setBackgroundResource(dayRow.background);
		}
	}

}
