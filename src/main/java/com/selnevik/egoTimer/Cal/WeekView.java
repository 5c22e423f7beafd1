/*
 * Builds a week page out of Android views: the seven days of one week sit in a two-column grid of
 * four rows, and the eighth slot holds a titled overview of that week's month as 42 small day
 * numbers. The constructor builds the views once and gives them IDs computed from base constants
 * plus an index. getViewForDate later finds those views by ID and rewrites their text, colors,
 * backgrounds and touch listeners for a new date instead of rebuilding them. dayDates records the
 * year and day-of-year of each shown day and feeds refreshColors, getStartDate and getEndDate.
 * Touch listeners write the selected* fields and selectedView, which clearSelection reads back.
 */
package com.selnevik.egoTimer.Cal;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class WeekView implements CalendarPage {

	/**
	 * Base view IDs; each view gets base plus its index, and getViewForDate finds views again by
	 * these sums, so the ranges must not overlap: day texts use 100..106, which stays below
	 * DAY_CELL_ID's 107..113 only because the index never exceeds 6.
	 */
	private static int DAY_TEXT_ID = 100;
	private static int DAY_CELL_ID = 107;
	private static int DAY_LABEL_ID = 200;
	private static int ROW_ID = 300;
	private static int NUMBER_CELL_ID = 1000;
	private static int WEEK_ROW_ID  = 1500;
	private static int HEADER_TEXT_ID = 44;
	private static int HEADER_ID = 45;

	/**
	 * The page's anchor date, taken from the date passed to the constructor or to getViewForDate;
	 * the month grid dims days outside this month and highlights the row holding dayOfYear.
	 */
	public int year = 2015;
	public int month = 0;
	public int dayOfYear = 1;
	/**
	 * Week number for the title, computed by computeWeekOfYear with the week start that
	 * config.selected picks.
	 */
	public int weekOfYear;

	/**
	 * One entry per shown day in display order: [i][0] is the year and [i][1] is the day of year;
	 * getStartDate reads entry 0 and getEndDate reads entry 6.
	 */
	public int[][] dayDates;

	/**
	 * Year, month and day of year of the cell or header touched most recently, written by the
	 * touch listeners.
	 */
	public int selectedYear = 2015;
	public int selectedMonth;
	public int selectedDay = 1;

	/**
	 * Set on the first ACTION_DOWN while it is still 0; nothing in this class sets it back to 0.
	 */
	public long lastTouchTime = 0L;

	CalendarGridHelper config;

	public View root;

	/**
	 * Seven day cells in creation order, followed by the month layout; refreshColors relies on
	 * indexes 0..6 being the day cells.
	 */
	public List<ViewGroup> rows;


	public AsyncTask<Void, Object, Void> loadTask;

	public View selectedView;

	LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

	/**
	 * Shared by every day number of the month grid, so the negative top margin set in the
	 * constructor for non-compact tablets affects all of them.
	 */
	LinearLayout.LayoutParams weightedCellParams = new LinearLayout.LayoutParams(
			0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

	/**
	 * Height 0 with weight 1, so rows placed in a parent with a weight sum share its height
	 * equally.
	 */
	LinearLayout.LayoutParams weekRowParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);

	LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 1);

	/**
	 * One pixel wide and full height; createBottomDivider centers it to draw the line between the
	 * two columns.
	 */
	RelativeLayout.LayoutParams centeredParams = new RelativeLayout.LayoutParams(
			1, ViewGroup.LayoutParams.MATCH_PARENT);

	RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	public CalendarPage.ParentKind parent = CalendarPage.ParentKind.p1;

	/**
	 * Only stored by setActive and read by isVisible.
	 */
	private boolean visible = true;
	int textColor;

	int cellBackground;
	int selectedBackground;
	int dimTextColor;
	int accentColor;
	int dividerColor;

	public WeekView(Calendar aDate, CalendarGridHelper config) {
		this.textColor = Settings.getTextColor();
		this.cellBackground = Settings.getWeekCellBackground();
		this.selectedBackground = Settings.getWeekCellSelectedBackground();
		// The Sunday text color setting, used here for Sundays.
		this.dimTextColor = Settings.getSundayTextColor();
		this.accentColor = Settings.getSecondaryTextColor();
		this.dividerColor = Settings.getDividerColor();

		this.config = config;

		// Works on a copy, since createWeekLayout moves this calendar day by day.
		Calendar d = CommonUtils.copyCalendar(aDate);

		month = d.get(Calendar.MONTH);
		year = d.get(Calendar.YEAR);
		dayOfYear = d.get(Calendar.DAY_OF_YEAR);

		// Pulls the day numbers up by config.pxFor2Min on non-compact tablets.
		if (config.isTablet && !config.isCompact) {
			weightedCellParams.setMargins(0, config.pxFor2Min * -1, 0, 0);
		}

		computeWeekOfYear(d);

		dayDates = new int[7][2];
		rows = new ArrayList<ViewGroup>();

		root = createWeekLayout(d);

		// Width is config.totalHeight and height is config.baseHeight.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				config.totalHeight, config.baseHeight);
		lp.setMargins(0, 0, 0, 0);
		root.setLayoutParams(lp);

	}


	/**
	 * Fills four half-rows with day cells two at a time and puts the month overview in the last
	 * slot; also fills dayDates and rows as it goes.
	 */
	private View createWeekLayout(Calendar date) {
		// Copied before date is moved to the week start, so the month overview uses the requested
		// date's month.
		Calendar startDate = CommonUtils.copyCalendar(date);

		RelativeLayout root = new RelativeLayout(config.activity);

		LinearLayout layout = new LinearLayout(config.activity);
		layout.setGravity(Gravity.CENTER);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(fillParams);
		// Four half-rows of weight 1 each; the 1px dividers have no weight and keep their fixed
		// height.
		layout.setWeightSum(4f);
		root.addView(layout);

		LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
		if (config.isCompact && !config.isTablet) {
			int p = config.pxFor5Min;
			cellParams.setMargins(p, p, p, p);
		}

		// move back to the first day of the week (Monday or Sunday)
		int dayIndex = date.get(Calendar.DAY_OF_WEEK);
		// With config.selected the week starts on Monday: Sunday maps to 7 and other days to
		// DAY_OF_WEEK minus 1, so a Wednesday (4) gives 3 and moves back 2 days to Monday; without
		// it a Wednesday moves back 3 days to Sunday.
		if (config.selected)
			dayIndex = (dayIndex == Calendar.SUNDAY ? 8 : dayIndex) - 1;
		date.add(Calendar.DATE, -1 * (dayIndex - 1));
		int debStartOffset = date.get(Calendar.DAY_OF_YEAR);

		LinearLayout row1 = createHalfRow();
		layout.addView(row1);
		layout.addView(createDivider());
		LinearLayout row2 = createHalfRow();
		layout.addView(row2);
		layout.addView(createDivider());
		LinearLayout row3 = createHalfRow();
		layout.addView(row3);
		layout.addView(createDivider());
		LinearLayout row4 = createHalfRow();
		layout.addView(row4);

		// seven day cells in pairs, the eighth slot holds the month overview
		for (int i = 0; i < 8; i++) {
			int day = date.get(Calendar.DAY_OF_MONTH);
			int year = date.get(Calendar.YEAR);
			int dayOfYear = date.get(Calendar.DAY_OF_YEAR);
			int month = date.get(Calendar.MONTH);
			String content = config.appController.getWeekdayName(date, true);

			int dow = date.get(Calendar.DAY_OF_WEEK);
			boolean isSunday = (dow == Calendar.SUNDAY);
			boolean isSelected = config.isSelectedCell(year, dayOfYear);

			// Indexes 0-1 go to the first row, 2-3 to the second, 4-5 to the third, and 6 plus the
			// month overview to the fourth.
			if (i == 0) {
				row1.addView(createDayCell(day, year, dayOfYear, month,
						content, isSunday, isSelected, cellParams, i));
			} else if (i == 1) {
				row1.addView(createDayCell(day, year, dayOfYear, month,
						content, isSunday, isSelected, cellParams, i));
			} else if (i == 2 || i == 3) {
				row2.addView(createDayCell(day, year, dayOfYear, month,
						content, isSunday, isSelected, cellParams, i));
			} else if (i == 4 || i == 5) {
				row3.addView(createDayCell(day, year, dayOfYear, month,
						content, isSunday, isSelected, cellParams, i));
			} else if (i == 6) {
				row4.addView(createDayCell(day, year, dayOfYear, month,
						content, isSunday, isSelected, cellParams, i));
			} else if (i == 7) {
				row4.addView(createMonthHeader(startDate, cellParams));
				// dayDates has only seven entries, so leaving here before the writes below keeps
				// index 7 from throwing ArrayIndexOutOfBoundsException.
				break;
			}

			dayDates[i][0] = year;
			dayDates[i][1] = dayOfYear;
			date.add(Calendar.DATE, 1);
		}

		// Added to the RelativeLayout over the vertical layout, so the line is drawn across all
		// four rows.
		root.addView(createBottomDivider());
		return root;
	}


	/**
	 * Horizontal row with weight sum 2, holding two cells of weight 1 each.
	 */
	private LinearLayout createHalfRow() {
		LinearLayout row = new LinearLayout(config.activity);
		row.setGravity(Gravity.CENTER);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setLayoutParams(weekRowParams);
		row.setBaselineAligned(false);
		row.setWeightSum(2f);
		return row;
	}

	private View createDivider() {
		View v = new View(config.activity);
		v.setBackgroundColor(dividerColor);
		v.setLayoutParams(dividerParams);
		return v;
	}


	/**
	 * Builds one day cell: a vertical layout holding a header with the bold day number and the
	 * weekday name to its right; the cell, header, number and name each get an indexed ID that
	 * getViewForDate looks up.
	 */
	private View createDayCell(int day, int year, int dayOfYear, int month,
			String content, boolean isSunday, boolean isSelected,
			LinearLayout.LayoutParams cellParams, int index) {

		LinearLayout cell = new LinearLayout(config.activity);
		cell.setGravity(Gravity.TOP);
		cell.setPadding(dp(1), 0, dp(1), 0);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setLayoutParams(cellParams);
		cell.setId(ROW_ID + index);

		applyCellBackground(cell, year, dayOfYear);
		// Registered so clearDayCells and refreshColors can reach the cell later.
		rows.add(cell);

		RelativeLayout dayHeader = new RelativeLayout(config.activity);

		if (Settings.isFilledDayHeaderStyle()) {
			dayHeader.setPadding(config.pxFor3Min, config.pxFor1Min,
					config.pxFor3Min, config.pxFor1Min);
		} else {
			dayHeader.setPadding(config.pxFor3Min, 0, config.pxFor3Min, 0);
		}

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.bottomMargin = config.pxFor1Min;
		dayHeader.setLayoutParams(llp);

		dayHeader.setId(DAY_CELL_ID + index);
		cell.addView(dayHeader);

		int backGroundRes = Settings.getDayHeaderBackground(isSelected);
		dayHeader.setBackgroundResource(backGroundRes);

		TextView dayNum = new TextView(config.activity);
		setDayText(dayNum, day, isSunday, isSelected);
		dayNum.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);

		// Compact phones use 26sp and every other case 20sp; the weekday name below uses the same
		// sizes.
		dayNum.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isCompact && !config.isTablet ? 26 : 20);

		dayNum.setId(DAY_TEXT_ID + index);

		dayHeader.addView(dayNum);

		TextView tvEvent = new TextView(config.activity);
		tvEvent.setId(DAY_LABEL_ID + index);
		tvEvent.setText(content);
		tvEvent.setSingleLine();
		tvEvent.setEllipsize(TextUtils.TruncateAt.END);
		tvEvent.setTextColor(textColor);

		if (Settings.isFilledDayHeaderStyle() && isSelected) {
			tvEvent.setTextColor(0xFFFFFFFF);
		}

		tvEvent.setTypeface(config.tertiaryFont);

		tvEvent.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isCompact && !config.isTablet ? 26
				: 20);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Keeps the weekday name on the day number's text baseline, just right of it, even though
		// the two use different typefaces.
		rlp.addRule(RelativeLayout.ALIGN_BASELINE, dayNum.getId());
		rlp.addRule(RelativeLayout.RIGHT_OF, dayNum.getId());

		rlp.setMargins(dp(3), 0, 0, 0);

		dayHeader.addView(tvEvent, rlp);


		// The listener captures this day's values, so getViewForDate installs a new one whenever
		// the cell shows another day.
		setCellTouchListener(cell, year, month, dayOfYear);
		return cell;
	}

	/**
	 * Marks the touched cell with a gradient on ACTION_DOWN and stores its view and date as the
	 * current selection.
	 */
	private void setCellTouchListener(final View v, final int year,
			final int month, final int day_of_year) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View vc, MotionEvent event) {

				int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN) {
					// Only the first touch is timed, since the value is set just while it is still
					// 0.
					if (lastTouchTime == 0) {
						lastTouchTime = SystemClock.uptimeMillis();
					}
					int touchedCellBackground = Settings.isDarkTheme() ? R.drawable.gradient_orange_week_dark
							: R.drawable.gradient_orange_week;
					vc.setBackgroundResource(touchedCellBackground);
				}

				// Runs for every touch action, not only ACTION_DOWN, so the last event's view and
				// date win.
				selectedView = vc;
				selectedYear = year;
				selectedMonth = month;
				selectedDay = day_of_year;

				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}

		});
	}

	/**
	 * Stores the page's own anchor date as the selection when the month overview is touched.
	 */
	private void setHeaderTouchListener(final View header, final int year,
			final int month, final int day_of_year) {
		header.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				CommonUtils.logDebug("ON TOUCH HEADER month " + month);
				CommonUtils
						.logDebug("ON TOUCH HEADER day_of_year " + day_of_year);


				// Cleared so clearSelection does not repaint the header with the released cell
				// background.
				selectedView = null;
				selectedYear = year;
				selectedMonth = month;
				selectedDay = day_of_year;

				return false;
			}
		});
	}

	
	/**
	 * Sets symmetric horizontal padding in dp from the config flags; for example, expanded view on
	 * a compact tablet with time labels gives 25dp on both sides, and on phones the value stays -1
	 * and the padding is left as it is.
	 */
	public static void applyPadding(View view, CalendarGridHelper config) {
		int padding = -1;
		if (view != null) {
			if (config.prefs.isShowExpView()) {
				if (config.isTablet) {
					if (config.isCompact) {
						padding = config.showTimeLabels ? 25 : 50;
					} else {
						if (config.showBorders) {
							padding = 4;
						} else {
							padding = 5;
						}
					}
				}
			} else {
				if (config.isTablet) {
					if (config.isCompact) {
						padding = config.showTimeLabels ? 35 : 80;
					} else {
						if (config.showBorders) {
							view.setPadding(config.dpToPx(10), 0,
									config.dpToPx(15), 0);
							// Non-expanded, non-compact tablets with borders get uneven padding
							// (10dp left, 15dp right), so this returns before the symmetric case.
							return;
						}

						padding = 20;
					}
				}
			}
			// -1 means no branch chose a value, so the view keeps its current padding.
			if (padding != -1) {
				view.setPadding(config.dpToPx(padding), 0,
						config.dpToPx(padding), 0);
			}
		}
	}


	/**
	 * Builds the month overview: a title with month, year and week number above a six-row grid of
	 * day numbers.
	 */
	private View createMonthHeader(Calendar startDate,
			LinearLayout.LayoutParams cellParams) {

		LinearLayout header = new LinearLayout(config.activity);
		header.setId(HEADER_ID);

		// Captures the anchor fields as they are now; getViewForDate rebinds the listener after
		// changing them.
		setHeaderTouchListener(header, year, month, dayOfYear);

		header.setGravity(Gravity.CENTER);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setLayoutParams(cellParams);
		int pad = config.pxFor1Min;
		header.setPadding(pad, pad, pad, pad);
		header.setBackgroundResource(cellBackground);

		LinearLayout monthLayout = new LinearLayout(config.activity);
		monthLayout.setGravity(Gravity.TOP);
		monthLayout.setPadding(dp(3), 0, dp(3), 0);
		monthLayout.setOrientation(LinearLayout.VERTICAL);
		monthLayout.setLayoutParams(cellParams);
		monthLayout.setBackgroundResource(cellBackground);
		// Becomes rows' eighth entry, after the seven day cells, so indexes 0..6 still point to
		// day cells.
		rows.add(monthLayout);

		TextView tv = new TextView(config.activity);
		int p = dp(1);
		tv.setPadding(0, p, 0, p);
		tv.setLayoutParams(wrapParams);
		String title = buildTitle();
		tv.setText(title);
		tv.setTextColor(textColor);
		tv.setId(HEADER_TEXT_ID);

		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isCompact ? 16 : 12);

		header.addView(tv);
		LinearLayout monthContent = new LinearLayout(config.activity);
		LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		monthContent.setLayoutParams(matchParams);
		monthContent.setOrientation(LinearLayout.VERTICAL);
		// Six week rows of weight 1, one per row of the 42-day grid.
		monthContent.setWeightSum(6f);

		// 318 lies outside every indexed ID range used here.
		monthContent.setId(318);
		applyPadding(monthContent, config);

		header.addView(monthContent);

		fillMonthRows(startDate, monthContent);

		return header;

	}

	/**
	 * Lays out six weeks of seven day numbers starting at the week that contains the 1st of cal's
	 * month, then highlights the row holding the anchor day.
	 */
	public void fillMonthRows(Calendar cal, LinearLayout content) {
		// rewindToWeekStart changes cal itself and leaves it one day before the first cell, which
		// is why the loop adds a day before reading it.
		cal = rewindToWeekStart(cal, config.selected);

		LinearLayout currentRow = null;

		ViewGroup currentRV = null;

		// 42 cells make six rows of seven, enough for any month wherever its 1st falls.
		for (int i = 0; i < 42; i++) {
			cal.add(Calendar.DATE, 1);

			int currentMonth = cal.get(Calendar.MONTH);
			int currentYear = cal.get(Calendar.YEAR);
			int currentDow = cal.get(Calendar.DAY_OF_WEEK);
			int currentDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			int currentDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

			// Compares only the day of year with the anchor field, not the year.
			boolean bFirstDom = currentDayOfYear == dayOfYear;

			boolean isDimDay = currentMonth != month;

			int idx = i % 7;

			// Every seventh cell starts a new week row, passing a multiple of 7 so row IDs are
			// 1500, 1507 and so on up to 1535.
			if (idx == 0) {
				currentRow = createWeekRow(i);
				content.addView(currentRow);
			}

			if (bFirstDom) {
				TextView currentTV = addDayNumber(currentRow, i, currentYear,
						currentDayOfYear, currentDow, currentDayOfMonth,
						isDimDay);
				currentRV = (ViewGroup) currentTV.getParent();

			} else {
				addDayNumber(currentRow, i, currentYear,
						currentDayOfYear, currentDow, currentDayOfMonth,
						isDimDay);

			}

		}

		// Stays null if the anchor day is not among the 42 cells, leaving every row unhighlighted.
		if (currentRV != null) {

			int bg = Settings.getCurrentDayRowBackground();
			currentRV.setBackgroundResource(bg);

			int color = Settings.getCurrentDayRowTextColor(config.activity);

			setRowTextColor(currentRV, color);

		}

	}

	private LinearLayout createWeekRow(int i) {
		LinearLayout weekRow = new LinearLayout(config.activity);
		weekRow.setGravity(Gravity.CENTER);
		weekRow.setOrientation(LinearLayout.HORIZONTAL);
		weekRow.setLayoutParams(weekRowParams);
		weekRow.setBaselineAligned(false);
		weekRow.setId(WEEK_ROW_ID + i);
		weekRow.setWeightSum(7f);
		return weekRow;
	}

	/**
	 * Adds one grid day number with ID NUMBER_CELL_ID plus its cell index (1000..1041), which
	 * getViewForDate looks up again.
	 */
	private TextView addDayNumber(LinearLayout currentRow, int i, int year,
			int dayOfYear, int dow, int dayOfMonth, boolean dimDay) {
		TextView dayNumber = new TextView(config.activity);
		dayNumber.setLayoutParams(weightedCellParams);
		dayNumber.setGravity(Gravity.CENTER);
		dayNumber.setText(Integer.toString(dayOfMonth));
		dayNumber.setId(NUMBER_CELL_ID + i);
		int[] stArr = computeDayStyle(i, dimDay, dow, year, dayOfYear);
		dayNumber.setTextColor(stArr[0]);
		dayNumber.setTypeface(Typeface.MONOSPACE, stArr[1]);

		// Compact phones 16sp, compact tablets 12sp, otherwise 11sp.
		dayNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				config.isCompact ? (!config.isTablet ? 16 : 12) : 11);

		currentRow.addView(dayNumber);
		return dayNumber;
	}

	/**
	 * Returns a two-element array: [0] is the text color and [1] the Typeface style.
	 */
	private int[] computeDayStyle(int i, boolean dimDay, int dow, int year,
			int dayOfYear) {
		int textStyle = Typeface.NORMAL;
		int textColor = 0;

		int[] returnArr = new int[2];

		// The cell matching config.selectedX and config.selectedY wins over every other rule and
		// is bold, in blue or a lighter blue on the dark theme.
		if (year == this.config.selectedX && dayOfYear == this.config.selectedY) {
			textStyle = Typeface.BOLD;
			if (!Settings.isDarkTheme())
				textColor = Color.BLUE;
			else
				textColor = Color.rgb(109, 109, 232);

			returnArr[0] = textColor;
			returnArr[1] = textStyle;

			return returnArr;
		}

		// Days outside the anchor month are checked first, so a Sunday from another month gets the
		// outside-month color, not the Sunday color.
		if (dimDay) {

			if (Settings.isSwapDayColors()) {
				textColor = this.textColor;
			} else {
				textColor = this.accentColor;
			}
		} else if (dow == Calendar.SUNDAY) {

			textColor = this.dimTextColor;
		} else {


			if (Settings.isSwapDayColors()) {
				textColor = this.accentColor;
			} else {
				textColor = this.textColor;
			}
		}

		returnArr[0] = textColor;
		returnArr[1] = textStyle;

		return returnArr;

	}

	// sets the calendar to the day before the first cell of the month grid
	private static Calendar rewindToWeekStart(Calendar cal,
			boolean towardsMonday) {
		// Moves to the 1st of the month and then back to the day before the first grid cell.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int dow = cal.get(Calendar.DAY_OF_WEEK);
		int rewindBy;
		if (towardsMonday) {
			// Toward Monday: a 1st on Wednesday (4) moves back 3 to Sunday, and the first cell is
			// the following Monday; a 1st on Sunday moves back 7, so the grid starts six days
			// before it. Otherwise a 1st on Sunday (1) moves back 1 to Saturday, so the grid
			// starts on the 1st itself.
			rewindBy = dow == Calendar.SUNDAY ? -7 : 1 - dow;
		} else {
			rewindBy = -dow;
		}
		cal.add(Calendar.DATE, rewindBy);
		return cal;
	}


	/**
	 * Picks the selected or normal cell background by asking config whether this year and day of
	 * year are selected.
	 */
	private void applyCellBackground(View cell, int year, int dayOfYear) {
		boolean isSelected = this.config.isSelectedCell(year, dayOfYear);
		cell.setBackgroundResource(isSelected ? selectedBackground
				: cellBackground);
	}


	/**
	 * Adds 0.5 before truncating to round; at density 1.5, dp(3) is 4.5 + 0.5 = 5 pixels.
	 */
	private int dp(int dp) {
		return (int) (dp * config.density + 0.5f);
	}


	/**
	 * Casts the first seven children to TextView, which holds for the week rows built by
	 * createWeekRow.
	 */
	private void setRowTextColor(ViewGroup v, int color) {
		for (int i = 0; i < 7; i++) {
			TextView tv = (TextView) v.getChildAt(i);
			tv.setTextColor(color);

		}
	}


	/**
	 * Sundays use the Sunday color; in the filled header style a selected day is drawn in white
	 * instead.
	 */
	private void setDayText(TextView tv, int day, boolean sunday, boolean isSel) {
		tv.setText(Integer.toString(day));
		tv.setTextColor(sunday ? dimTextColor : textColor);
		if (isSel && Settings.isFilledDayHeaderStyle())
			tv.setTextColor(0xFFFFFFFF);
	}

	/**
	 * WEEK_OF_YEAR depends on the calendar's first day of week, so with config.selected a
	 * Monday-first copy is used, leaving the caller's calendar unchanged; under Monday-first a
	 * Sunday counts in the week that began the Monday before.
	 */
	private void computeWeekOfYear(Calendar c) {
		if (config.selected) {
			c = CommonUtils.copyCalendar(c);
			c.setFirstDayOfWeek(Calendar.MONDAY);
		}
		weekOfYear = c.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * Joins month name, year and week number, so year 2015 and week 12 give the month name
	 * followed by " 2015  -  12".
	 */
	private String buildTitle() {
		String m = config.appController.getMonthName(month, true);
		return new StringBuffer().append(m).append(" ")
				.append(Integer.toString(year)).append("  -  ")
				.append(Integer.toString(weekOfYear)).toString();
	}

	/**
	 * Returns the vertical 1px line between the two columns of day cells.
	 */
	private View createBottomDivider() {
		View v = new View(config.activity);
		v.setBackgroundColor(dividerColor);
		// Adds the rule to the shared params field on each call.
		centeredParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		v.setLayoutParams(centeredParams);
		return v;
	}


	/**
	 * Returns the anchor day of year.
	 */
	@Override
	public int getPosition() {
		return dayOfYear;
	}

	/**
	 * Reuses the views built at construction: finds each one by its ID and rewrites text, colors,
	 * backgrounds and listeners for the week and month of requestedDate, updating the anchor
	 * fields and dayDates along the way.
	 */
	@Override
	public View getViewForDate(Calendar requestedDate) {
		clearDayCells();

		// Read again so a changed setting shows up in applyCellBackground and refreshColors.
		this.selectedBackground = Settings.getWeekCellSelectedBackground();

		Calendar date = CommonUtils.copyCalendar(requestedDate);

		month = date.get(Calendar.MONTH);
		year = date.get(Calendar.YEAR);
		dayOfYear = date.get(Calendar.DAY_OF_YEAR);
		computeWeekOfYear(date);

		// Same week-start rule as createWeekLayout, so index i lands on the same cell it did at
		// construction.
		int dayIndex = date.get(Calendar.DAY_OF_WEEK);
		if (config.selected)
			dayIndex = (dayIndex == Calendar.SUNDAY ? 8 : dayIndex) - 1;
		date.add(Calendar.DATE, -1 * (dayIndex - 1));

		int debStartOffset = date.get(Calendar.DAY_OF_YEAR);

		View header = root.findViewById(HEADER_ID);
		// The old listener still holds the previous anchor date, so a new one with the updated
		// fields replaces it.
		setHeaderTouchListener(header, year, month, dayOfYear);

		for (int i = 0; i < 7; i++) {
			int day = date.get(Calendar.DAY_OF_MONTH);
			int year = date.get(Calendar.YEAR);
			int dayOfYear = date.get(Calendar.DAY_OF_YEAR);
			int month = date.get(Calendar.MONTH);
			String content = config.appController.getWeekdayName(date, true);

			int dow = date.get(Calendar.DAY_OF_WEEK);
			boolean isSunday = (dow == Calendar.SUNDAY);
			boolean isSelected = config.isSelectedCell(year, dayOfYear);

			// IDs DAY_TEXT_ID + i and the others below match those given in createDayCell.
			TextView tvDay = (TextView) root.findViewById(DAY_TEXT_ID + i);
			setDayText(tvDay, day, isSunday, isSelected);

			View lowerCell = root.findViewById(DAY_CELL_ID + i);
			lowerCell.setBackgroundResource(Settings.getDayHeaderBackground(isSelected));

			TextView tvEvent = (TextView) root.findViewById(DAY_LABEL_ID + i);
			tvEvent.setText(content);

			tvEvent.setTextColor(textColor);
			if (Settings.isFilledDayHeaderStyle() && isSelected)
				tvEvent.setTextColor(0xFFFFFFFF);

			View lowerRow = root.findViewById(ROW_ID + i);
			applyCellBackground(lowerRow, year, dayOfYear);
			setCellTouchListener(lowerRow, year, month, dayOfYear);

			dayDates[i][0] = year;
			dayDates[i][1] = dayOfYear;

			date.add(Calendar.DATE, 1);
		}

		TextView tvHeader = (TextView) root.findViewById(HEADER_TEXT_ID);
		String title = buildTitle();
		tvHeader.setText(title);

		// Starts again from requestedDate, because date has already been moved through the week.
		date = CommonUtils.copyCalendar(requestedDate);
		date = rewindToWeekStart(date, config.selected);

		ViewGroup selectedRow = null;
		for (int it = 0; it < 42; it++) {
			date.add(Calendar.DATE, 1);

			int currentMonth = date.get(Calendar.MONTH);
			int currentYear = date.get(Calendar.YEAR);
			int currentDow = date.get(Calendar.DAY_OF_WEEK);
			int currentDayOfYear = date.get(Calendar.DAY_OF_YEAR);
			int currentDayOfMonth = date.get(Calendar.DAY_OF_MONTH);

			boolean isDimDay = currentMonth != month;

			TextView dayNumberTV = (TextView) root.findViewById(NUMBER_CELL_ID
					+ it);
			int[] stArr = computeDayStyle(it, isDimDay, currentDow,
					currentYear, currentDayOfYear);
			dayNumberTV.setTextColor(stArr[0]);
			dayNumberTV.setTypeface(Typeface.MONOSPACE, stArr[1]);
			dayNumberTV.setText(Integer.toString(currentDayOfMonth));

			// Like fillMonthRows, this matches only the day of year of the anchor.
			boolean isSel = currentDayOfYear == dayOfYear;
			if (isSel) {
				selectedRow = (ViewGroup) dayNumberTV.getParent();
			} else {
				ViewGroup row = (ViewGroup) dayNumberTV.getParent();
				row.setBackgroundResource(0);

			}
		}

		// Applied after the loop, because the other cells of the same row clear their parent's
		// background as they are visited and would undo it if it were set earlier.
		if (selectedRow != null) {
			int bg = Settings.getCurrentDayRowBackground();
			selectedRow.setBackgroundResource(bg);
			setRowTextColor(selectedRow, 0xFFFFFFFF);
		}

		return root;
	}

	/**
	 * Registers this page with the registry.
	 */
	@Override
	public void setListener(CalendarViewRegistry registry) {

		registry.addView(this);
	}

	public void setParent(CalendarPage.ParentKind p) {
		parent = p;
	}

	/**
	 * Only records the flag read by isVisible.
	 */
	@Override
	public void setActive(boolean bActive) {
		visible = bActive;

	}

	@Override
	public CalendarPage.Orientation getOrientation() {
		return CalendarPage.Orientation.Vertical;
	}

	/**
	 * Starts from the current time, sets year and day of year from the first shown day, then moves
	 * to the start of that day.
	 */
	@Override
	public Calendar getStartDate() {
		Calendar start = Calendar.getInstance();
		start.set(Calendar.YEAR, dayDates[0][0]);
		start.set(Calendar.DAY_OF_YEAR, dayDates[0][1]);
		CommonUtils.setStartOfDay(start);

		return start;
	}

	/**
	 * Returns the anchor year.
	 */
	@Override
	public int getCount() {
		return year;
	}

	/**
	 * Built from the seventh shown day and moved to the end of that day.
	 */
	@Override
	public Calendar getEndDate() {
		Calendar end = Calendar.getInstance();
		end.set(Calendar.YEAR, dayDates[6][0]);
		end.set(Calendar.DAY_OF_YEAR, dayDates[6][1]);
		CommonUtils.setEndOfDay(end);
		return end;

	}

	/**
	 * Resets only the last touched day cell; the header listener sets selectedView to null, so a
	 * header touch leaves nothing to reset.
	 */
	public void clearSelection() {

		if (selectedView != null) {

			selectedView.setBackgroundResource(Settings.getWeekCellReleasedBackground());
		}

	}

	public boolean isVisible() {
		return visible;

	}

	@Override
	public ParentKind getParent() {
		return parent;
	}

	@Override
	public CalendarPage.CalendarType getType() {
		return CalendarPage.CalendarType.Week;
	}

	@Override
	public View getView() {
		return root;
	}

	/**
	 * Leaves only the first child of every registered layout, which for a day cell is its day
	 * header, and removes everything added after it.
	 */
	public void clearDayCells() {

		Iterator<ViewGroup> it = rows.iterator();

		while (it.hasNext()) {
			ViewGroup v = it.next();
			while (v.getChildCount() > 1) {
				v.removeViewAt(1);

			}
		}

	}

	/**
	 * Recomputes the selected or normal background of the seven day cells from dayDates, using the
	 * current selectedBackground.
	 */
	public void refreshColors() {

		for (int i = 0; i < dayDates.length; i++) {


			// rows and dayDates were filled in the same day order, so index i refers to the same
			// day in both.
			View listCell = rows.get(i);

			int year = dayDates[i][0];
			int dayOfYear = dayDates[i][1];

			listCell.setBackgroundResource(config.isSelectedCell(year,
					dayOfYear) ? selectedBackground
					: cellBackground);

		}

	}
}
