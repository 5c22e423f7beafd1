/*
 * Builds and refreshes one week page of a calendar: an hour-number column on the left, a header
 * with a month/year title, a week label and one label per day, and a body where a day-cell row
 * lies over hour rows that each carry a top divider line. The constructor builds every view once
 * from a Calendar and a CalendarGridHelper. getViewForDate later rebinds those same views to
 * another date by finding them through fixed ids (6, 61, 62, 100 + i) and rewriting dayData, the
 * labels, backgrounds and touch listeners. dayData and dayRows share indexes, one entry per day
 * counted from the week start. Touch listeners store the touched date, a quarter-hour minute and
 * the touched cell in public fields, which resetLastTouchTime and notifyChanged re-arm.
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
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekView2 implements CalendarPage, AppointmentItem {

	/**
	 * Supplies the activity, density, hour range, fonts and flags; the constructor also writes
	 * columnCount into it, which later layout code reads as the header height.
	 */
	CalendarGridHelper config;

	private boolean visible = true;

	/**
	 * Colors read from Settings once in the constructor; getViewForDate re-reads only
	 * todayBackground and weekendBackground.
	 */
	int headerTextColor;
	int normalBackground;
	int todayBackground;
	int weekendBackground;
	int weekendTextColor;
	int dividerColor;
	int textColor;
	int backgroundRes;

	/**
	 * Set to the last touched day cell, cleared to null by a header touch; resetSelectedBackground
	 * acts on it.
	 */
	public ViewGroup selectedView;
	public AsyncTask<Void, Object, Void> task;

	public View rootLayout, detailView;
	public ViewGroup container;

	/**
	 * Day cells in the order they were built, so dayRows.get(i) is the cell for dayData[i].
	 */
	public List<RelativeLayout> dayRows;
	public int weekOfYear;
	/**
	 * One row per day from the week start: [0] year, [1] day of year, [2] zero-based Calendar
	 * month.
	 */
	public int[][] dayData;

	public int year = 2015;
	public int month = 0;
	public int dayOfYear = 1;

	/**
	 * Last touched date, written by both touch listeners on every event they see.
	 */
	public int touchedDay = 1;
	public int touchedMonth, touchedYear = 2015;
	/**
	 * Zero means armed: the next ACTION_DOWN on a day cell records the uptime; resetLastTouchTime
	 * sets it back to zero.
	 */
	public long lastTouchTime = 0;
	/**
	 * Zero means not yet computed: the next armed ACTION_DOWN derives it from the touch y;
	 * notifyChanged resets it to zero.
	 */
	public int touchedMinute = 0;

	public int backgroundMode = 0;
	public Drawable background;
	public String headerText = "";

	public int selectedIndex = -1;
	public String label = "";
	public String subtitle = "";
	public String footer = "";
	public String note = "";
	public String hint = "";
	public String startText = "0", endText = "1";
	public String tag = "";
	public String description = "";
	public View listenerView = null;
	public ParentKind parent = ParentKind.p1;

	/**
	 * Builds the whole view tree for the week containing calendar and sizes it with
	 * config.totalHeight as width and config.baseHeight as height.
	 */
	public WeekView2(Calendar calendar, CalendarGridHelper config) {
		headerTextColor = Settings.getHeaderTextColor();
		normalBackground = Settings.getTransparentColor();
		todayBackground = Settings.getDailyBgAlphaColor();
		weekendBackground = Settings.getSundayColor();
		weekendTextColor = Settings.getWeekendTextColor();
		Settings.getIconTintColor();

		dividerColor = Settings.getHintColor();

		textColor = Settings.getAccentTintColor();

		backgroundRes = Settings.getCalendarBackgroundGradient();

		this.config = config;
		dayCount = config.daysPerWeek;

		Calendar dup = CommonUtils.copyCalendar(calendar);

		month = dup.get(Calendar.MONTH);
		year = dup.get(Calendar.YEAR);
		dayOfYear = dup.get(Calendar.DAY_OF_YEAR);

		// The week number must be known before createWeekView, because createHeader puts it into
		// the week label.
		setWeekOfYear(dup);

		// dayData and dayRows must exist before createWeekView: createWeekRow fills dayData, then
		// createDayRowLayout reads it and fills dayRows.
		dayData = new int[dayCount][3];
		dayRows = new ArrayList<RelativeLayout>();

		// Header height: title row plus day label row
		int dp = (config.isCompact ? 24 : 18);
		int p = config.isCompact ? 22 : 16;
		// Header height in pixels. At density 2, compact gives 22 dp and 24 dp, so 44 + 48 = 92
		// px; otherwise 16 dp and 18 dp give 32 + 36 = 68 px. It has to be set before
		// createWeekView, which uses it for the header height and the number column's top padding.
		config.columnCount = dpToPx(p) + dpToPx(dp);
		// createWeekView moves dup to the end of the shown days through createWeekRow, so dup no
		// longer holds the passed date afterwards.
		rootLayout = createWeekView(dup);

		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(config.totalHeight, config.baseHeight);

		tlp.setMargins(0, 0, 0, 0);
		rootLayout.setLayoutParams(tlp);
	}

	/**
	 * Builds one weighted text cell per hour, starting at config.startHour; the count is
	 * config.startMinute minus config.startHour, and a count of zero or less yields an empty
	 * column.
	 */
	private View createWeekNumberColumn() {
		// Column with the hour numbers shown beside the grid
		int diff = difference(config.startHour, config.startMinute);
		LinearLayout layout = new LinearLayout(config.activity);

		LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The top padding equals the header height, so the first number lines up with the first
		// hour row of the body.
		layout.setPadding(0, config.columnCount, config.dpToPx(2), 0);
		layout.setLayoutParams(nlp);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.RIGHT);
		// weightSum matches the cell count, so each weight-1 cell gets the same share of the
		// height as one hour row in createWeekColumn.
		layout.setWeightSum(diff);
		for (int i = 0; i < diff; i++) {
			View numberCell = createNumberCell(config.startHour + i);
			layout.addView(numberCell);
		}
		return layout;
	}

	/**
	 * A 1-pixel-wide line placed after each day cell.
	 */
	private View createVerticalDivider() {

		View separator = new View(config.activity);
		separator.setBackgroundColor(dividerColor);
		separator.setLayoutParams(separatorParams);
		return separator;
	}

	private String getWeekNumberText() {
		return Integer.toString(weekOfYear);
	}

	private LinearLayout createVerticalLayout() {
		LinearLayout vLayout = new LinearLayout(config.activity);

		vLayout.setLayoutParams(matchParams);
		vLayout.setOrientation(LinearLayout.VERTICAL);
		return vLayout;
	}

	/**
	 * Returns end minus start; both callers pass config.startHour first and config.startMinute
	 * second.
	 */
	private int difference(int start, int end) {
		return end - start;
	}

	/**
	 * These LayoutParams objects are shared by every view built with them, so changing one changes
	 * the layout of all those views.
	 */
	LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams( //
			LinearLayout.LayoutParams.MATCH_PARENT,// width
			LinearLayout.LayoutParams.MATCH_PARENT// height
	);
	LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams( //
			LinearLayout.LayoutParams.MATCH_PARENT, // width
			0, 1);
	LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams( //
			0, //
			LinearLayout.LayoutParams.MATCH_PARENT, //
			1.0f);

	RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams( //
			RelativeLayout.LayoutParams.MATCH_PARENT, //
			RelativeLayout.LayoutParams.MATCH_PARENT);

	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
	/**
	 * One pixel high and full width; createDayRowLayout adds ALIGN_PARENT_TOP to this shared
	 * instance, so each hour divider sits at the top of its row.
	 */
	RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
	LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);

	private static final String SPACE = " ";
	/**
	 * Shared scratch buffer for buildHeaderText, setWeekLabel and setDayText; each one clears it
	 * first and reads it out before returning.
	 */
	StringBuffer textBuffer = new StringBuffer();

	private View createNumberCell(int number) {
		TextView tv = new TextView(config.activity);
		// -1 yields an empty cell. With use12HourClock hours above 12 lose 12, so 13 shows 1; 0 and 12
		// stay as they are.
		String numTxt = number != -1 ? Integer.toString(config.use12HourClock?to12Hour(number):number) : "";
		tv.setText(numTxt);
		tv.setLayoutParams(weightParams);
		tv.setTextColor(headerTextColor);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		return tv;
	}

	/**
	 * Lays count day cells side by side with equal weight, each followed by a vertical divider,
	 * from dayData that createWeekRow has already filled.
	 */
	private LinearLayout createDayRowLayout(int count) {
		LinearLayout layout = new LinearLayout(config.activity);
		layout.setLayoutParams(fillParams);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setWeightSum(count);

		dividerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		for (int i = 0; i < count; i++) {

			// Locals shadow the fields year, month and dayOfYear inside this loop.
			int year = dayData[i][0];
			int dayOfYear = dayData[i][1];
			int month = dayData[i][2];

			RelativeLayout layoutCell = createDayCell(i, year, month, dayOfYear);
			layout.addView(layoutCell);
			// Appended in index order, which keeps dayRows.get(i) matched with dayData[i].
			dayRows.add(layoutCell);
			layout.addView(createVerticalDivider());
		}

		return layout;
	}

	/**
	 * Stacks the hour rows and the day cells in one RelativeLayout; the day cells are added
	 * second, so they are drawn above the hour lines.
	 */
	private RelativeLayout createWeekBody(int hoursPerDay) {

		RelativeLayout layout = new RelativeLayout(config.activity);
		layout.addView(createWeekColumn(hoursPerDay));
		layout.addView(createDayRowLayout(dayCount));
		return layout;
	}

	/**
	 * count rows of equal weight, each holding one top divider.
	 */
	private LinearLayout createWeekColumn(int count) {
		LinearLayout layout = new LinearLayout(config.activity);
		layout.setLayoutParams(fillParams);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setWeightSum(count);

		for (int i = 0; i < count; i++) {
			RelativeLayout hourLayout = createDayRow();
			layout.addView(hourLayout);
		}
		return layout;
	}

	private RelativeLayout createDayRow() {
		RelativeLayout layout = new RelativeLayout(config.activity);
		layout.setLayoutParams(rowParams);
		View divider = createDivider();
		layout.addView(divider);
		return layout;
	}

	private boolean isSunday(int dayOfWeek) {
		if (dayOfWeek == Calendar.SUNDAY) {
			return true;
		}
		return false;
	}

	private View createDivider() {
		View divider = new View(config.activity);
		divider.setBackgroundColor(dividerColor);
		divider.setLayoutParams(dividerParams);
		return divider;
	}

	public int dayCount;

	int firstMonth = 1;
	int lastMonth = 1;
	int highlightDay = 1;

	/**
	 * The id 50 + dayIndex gives each cell its own id; the background and touch listener are bound
	 * to the given date and replaced in getViewForDate.
	 */
	private RelativeLayout createDayCell(int dayIndex, int year, int month, int dayOfYear) {
		RelativeLayout layout = new RelativeLayout(config.activity);

		layout.setId(50 + dayIndex);
		layout.setLayoutParams(cellParams);

		applyDayBackground(layout, year, dayOfYear);

		setRowTouchListener(layout, year, month, dayOfYear);

		return layout;
	}

	private void updateHeaderText(TextView headerTxt) {
		String text = buildHeaderText();
		headerTxt.setText(text);
	}

	/**
	 * Works only once detailView is set. Modes 0, 3 and 4 apply background when it is non-null and
	 * otherwise leave the view as it was; any other mode clears the background of the view with id
	 * 94.
	 */
	public void updateDetailBackground() {
		if (detailView != null) {
			View backgroundView = detailView.findViewById(94);
			if (backgroundMode == 0 || backgroundMode == 3 || backgroundMode == 4) {
				if (background != null) {
					backgroundView.setBackgroundDrawable(background);
				}
			} else {
				backgroundView.setBackgroundResource(0);
			}
		}
	}

	public void resetLastTouchTime() {
		lastTouchTime = 0;
	}

	@Override
	public int getPosition() {
		return dayOfYear;
	}

	/**
	 * Rebinds the existing views to the week containing c without building new ones: it clears the
	 * day cells' children, refreshes the labels, dayData, backgrounds and listeners, and returns
	 * the same rootLayout.
	 */
	@Override
	public View getViewForDate(Calendar c) {
		removeAllDayRows();
		// These two colors are read again here, so a theme change shows on the next rebind; the
		// other colors stay as the constructor read them.
		todayBackground = Settings.getDailyBgAlphaColor();
		weekendBackground = Settings.getSundayColor();

		Calendar dup = CommonUtils.copyCalendar(c);
		month = dup.get(Calendar.MONTH);
		year = dup.get(Calendar.YEAR);
		dayOfYear = dup.get(Calendar.DAY_OF_YEAR);

		setWeekOfYear(dup);

		// Ids 6, 61 and 62 were given in createHeader and createWeekContent.
		TextView headerTxt = (TextView) rootLayout.findViewById(6);

		TextView weekTxt = (TextView) rootLayout.findViewById(61);
		setWeekLabel(weekTxt);

		int dow = dup.get(Calendar.DAY_OF_WEEK);

		// Go back to the first day of the week (Monday or Sunday)
		int datesBackwards = config.selected ? ((dow == Calendar.SUNDAY ? 8 : dow) - 2) : dow - 1;

		// Worked example: with config.selected and a Wednesday (dow 4), 4 - 2 = 2 days back
		// reaches Monday; a Sunday (dow 1) counts as 8, so 6 days back. Without it, a Wednesday
		// goes 4 - 1 = 3 days back to Sunday.
		dup.add(Calendar.DATE, -1 * datesBackwards);

		dup.get(Calendar.DAY_OF_YEAR);

		View v = rootLayout.findViewById(62);
		// year, month and dayOfYear here are the fields, so a header touch reports the requested
		// date, not the week start.
		setHeaderTouchListener(v, year, month, dayOfYear);

		for (int i = 0; i < dayCount; i++) {

			int dayOfM = dup.get(Calendar.DAY_OF_MONTH);
			int year = dup.get(Calendar.YEAR);
			int month = dup.get(Calendar.MONTH);
			// Must run for every index so buildHeaderText, called after the loop, sees the first
			// and last month of this week.
			recordMonth(i, month);

			int day_of_year = dup.get(Calendar.DAY_OF_YEAR);
			int day_of_week = dup.get(Calendar.DAY_OF_WEEK);
			if (isSunday(day_of_week)) {
				highlightDay = day_of_year;
			}

			TextView dayView = (TextView) rootLayout.findViewById(100 + i);
			// Label ids are 100 + i from createDayLabel; the rows and labels must number at least
			// dayCount or this lookup and dayRows.get fail.
			setDayText(dayView, dayOfM, day_of_week, day_of_year, year);

			dayData[i][0] = year;
			dayData[i][1] = day_of_year;
			dayData[i][2] = month;
			RelativeLayout row = dayRows.get(i);

			// highlightDay is compared here as already updated for the days seen so far in this
			// loop.
			applyDayBackground(row, year, day_of_year);
			setRowTouchListener(row, year, month, day_of_year);
			dup.add(Calendar.DATE, 1);
		}

		updateHeaderText(headerTxt);
		return rootLayout;
	}

	/**
	 * Subtracts 12 only above 12, so 0 through 12 pass unchanged and 23 becomes 11.
	 */
	private int to12Hour(int i) {
		if (i < 13) {
			return i;
		}
		return i - 12;
	}

	public String getDayOfWeekName(int day_of_week) {
		switch (day_of_week) {
		case Calendar.MONDAY:
			return config.activity.getString(R.string.Mo);
		case Calendar.TUESDAY:
			return config.activity.getString(R.string.Tu);
		case Calendar.WEDNESDAY:
			return config.activity.getString(R.string.We);
		case Calendar.THURSDAY:
			return config.activity.getString(R.string.Th);
		case Calendar.FRIDAY:
			return config.activity.getString(R.string.Fr);
		case Calendar.SATURDAY:
			return config.activity.getString(R.string.Sa);
		case Calendar.SUNDAY:
			return config.activity.getString(R.string.Su);
		}
		// Any value outside Calendar's seven day constants also gets the Sunday label.
		return config.activity.getString(R.string.Su);
	}

	@Override
	public void attachView(View v) {
		listenerView = v;
	}

	@Override
	public void setListener(CalendarViewRegistry registry) {
		registry.addView(this);
	}

	public void setParent(ParentKind parent) {
		this.parent = parent;
	}

	@Override
	public void setActive(boolean visible) {
		this.visible = visible;
	}

	@Override
	public Orientation getOrientation() {
		return Orientation.Horizontal;
	}

	/**
	 * Starts from the current time, sets the year and day of year from dayData[0], then moves to
	 * the start of that day; dayData is filled during construction, so this works right after the
	 * constructor.
	 */
	@Override
	public Calendar getStartDate() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, dayData[0][0]);
		c.set(Calendar.DAY_OF_YEAR, dayData[0][1]);
		CommonUtils.setStartOfDay(c);
		return c;
	}

	/**
	 * Returns the year field of the requested date.
	 */
	@Override
	public int getCount() {
		return year;
	}

	@Override
	public Calendar getEndDate() {
		Calendar c = Calendar.getInstance();
		// Uses the last filled day; a dayCount of zero would make index dayCount - 1 invalid.
		c.set(Calendar.YEAR, dayData[dayCount - 1][0]);
		c.set(Calendar.DAY_OF_YEAR, dayData[dayCount - 1][1]);
		CommonUtils.setEndOfDay(c);
		return c;
	}

	@Override
	public String getDuration() {
		return startText;
	}

	@Override
	public String getCalendarId() {
		return endText;
	}

	@Override
	public ParentKind getParent() {
		return parent;
	}

	@Override
	public CalendarType getType() {
		return CalendarType.Week;
	}

	@Override
	public View getView() {
		return rootLayout;
	}

	@Override
	public int getType2() {
		return backgroundMode;
	}

	@Override
	public String getLocation() {
		return note;
	}

	/**
	 * Clears touchedMinute, so the next armed ACTION_DOWN on a day cell computes it again.
	 */
	@Override
	public void notifyChanged() {
		touchedMinute = 0;
	}

	@Override
	public ViewGroup getParentGroup() {
		return container;
	}

	@Override
	public void resetEditor() {
		detailView = null;
	}

	@Override
	public String getTitle() {
		return subtitle;
	}

	@Override
	public void clearSelection() {
		listenerView = null;
	}

	@Override
	public int getOffset() {
		return selectedIndex;
	}

	@Override
	public View getItemView() {
		return detailView;
	}

	@Override
	public String getItemId() {
		return headerText;
	}

	@Override
	public String getDescription() {
		return footer;
	}

	@Override
	public String getTimeZone() {
		return description;
	}

	@Override
	public String getRecurrence() {
		return tag;
	}

	@Override
	public String getEventId() {
		return hint;
	}

	/**
	 * Adds 0.5 before truncating, rounding positive results to the nearest pixel: 18 dp at density
	 * 1.5 is 27.5, giving 27.
	 */
	private int dpToPx(int dp) {
		return (int) (dp * config.density + 0.5f);
	}

	/**
	 * Builds the title row: the month/year text (id 6) centered, the week label (id 61) at the
	 * left; getViewForDate looks both up by those ids.
	 */
	private View createHeader() {
		RelativeLayout layout = new RelativeLayout(config.activity);

		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		layout.setLayoutParams(llp2);

		TextView header = new TextView(config.activity);
		header.setTypeface(config.secondaryFont);
		// 18 only when compact on a non-tablet; every other case uses 14.
		int headerSize = config.isCompact  && !config.isTablet ? 18 : 14;
		header.setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerSize);
		header.setGravity(Gravity.CENTER);
		header.setTextColor(Settings.getMutedTextColor());
		header.setId(6);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(header, headerParams);

		TextView weekView = new TextView(config.activity);
		weekView.setPadding(dpToPx(3), 0, dpToPx(3), 0);
		weekView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		weekView.setGravity(Gravity.CENTER);
		weekView.setTextColor(Settings.getMutedTextColor());
		weekView.setId(61);
		setWeekLabel(weekView);

		RelativeLayout.LayoutParams weekParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		weekParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		weekParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layout.addView(weekView, weekParams);

		return layout;
	}

	/**
	 * Reuses the shared textBuffer, so it must not run while another builder of the same buffer is
	 * mid-way. With firstMonth equal to lastMonth it prints the current month; otherwise it prints
	 * both months, e.g. a week spanning two months prints "first / last   year".
	 */
	private String buildHeaderText() {
		textBuffer.setLength(0);
		if (firstMonth == lastMonth) {
			textBuffer.append(config.appController.getMonthName(month, true));
		} else {
			textBuffer.append(config.appController.getMonthName(firstMonth, true));

			textBuffer.append(" / ");

			textBuffer.append(config.appController.getMonthName(lastMonth, true));
		}
		// The year field is printed, that of the requested date, even when the shown week reaches
		// into another year.
		textBuffer.append("   ");
		textBuffer.append(year);
		return textBuffer.toString();
	}

	/**
	 * Writes the "Week" string, a space, then the current weekOfYear, so setWeekOfYear must run
	 * first.
	 */
	private void setWeekLabel(TextView weekView) {
		textBuffer.setLength(0);
		textBuffer.append(config.activity.getString(R.string.Week));
		textBuffer.append(" ");
		textBuffer.append(getWeekNumberText());
		weekView.setText(textBuffer.toString());
	}

	/**
	 * Arranges the number column beside a vertical stack of header and body.
	 */
	private View createWeekView(Calendar date) {
		LinearLayout layout = new LinearLayout(config.activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		View numberColumn = createWeekNumberColumn();

		LinearLayout weekViewContainer = createVerticalLayout();
		// The header must be built before the body: createWeekRow fills dayData and highlightDay,
		// which createDayRowLayout and applyDayBackground then read.
		View topView = createWeekContent(date);

		// main area

		int hoursPerDay = difference(config.startHour, config.startMinute);
		// Uses the same hour count as createWeekNumberColumn, so each hour row lines up with one
		// number cell.
		RelativeLayout hoursView = createWeekBody(hoursPerDay);

		layout.addView(numberColumn);
		layout.addView(weekViewContainer);
		weekViewContainer.addView(topView);
		weekViewContainer.addView(hoursView);

		return layout;
	}

	/**
	 * Builds the fixed-height header (id 62) holding the title row, the day label row and, in
	 * light or color themes, a shadow strip config.pxFor5Min high.
	 */
	private View createWeekContent(Calendar date) {
		LinearLayout headerLayout = new LinearLayout(config.activity);

		headerLayout.setId(62);
		setHeaderTouchListener(headerLayout, year, month, dayOfYear);

		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, config.columnCount));
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		headerLayout.setGravity(Gravity.CENTER);

		View header = createHeader();
		headerLayout.addView(header);

		// Moves date to the week start and fills dayData, firstMonth, lastMonth and highlightDay
		// as it goes.
		View weekRow = createWeekRow(date, dayCount);
		headerLayout.addView(weekRow);

		if (Settings.isLightOrColorTheme()) {
			LinearLayout l1 = new LinearLayout(config.activity);
			LinearLayout.LayoutParams llp44 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, config.pxFor5Min);
			l1.setLayoutParams(llp44);
			l1.setBackgroundResource(Settings.getHeaderShadow2());
			l1.setOrientation(LinearLayout.HORIZONTAL);
			headerLayout.addView(l1);
		}

		// The title can only be built after createWeekRow has set firstMonth and lastMonth.
		TextView headerTxt = (TextView) header.findViewById(6);
		updateHeaderText(headerTxt);

		return headerLayout;
	}

	/**
	 * Every event on the header records the given date and clears selectedView; returning false
	 * leaves the event unconsumed.
	 */
	private void setHeaderTouchListener(View v, final int year, final int month, final int day_of_year) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				String mm = Integer.toString(month);
				CommonUtils.logDebug("ON TOUCH HEADER month " + mm);
				String d = Integer.toString(day_of_year);
				CommonUtils.logDebug("ON TOUCH HEADER day_of_year " + d);
				selectedView = null;

				touchedYear = year;
				touchedMonth = month;
				touchedDay = day_of_year;

				return false;
			}
		});
	}

	/**
	 * Every event on a day cell records it as selectedView along with its date; only an
	 * ACTION_DOWN can set lastTouchTime and touchedMinute, and only while each is zero.
	 */
	private void setRowTouchListener(final ViewGroup v, final int year, final int month, final int day_of_year) {
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (lastTouchTime == 0) {
						lastTouchTime = SystemClock.uptimeMillis();

						if (touchedMinute == 0) {
							int y = (int) event.getY();
							// Worked example: minute 128 gives 128 / 15 = 8.53, rounded to 9, so
							// 135. Minute 7 snaps to 0, which leaves touchedMinute open to be
							// recomputed on the next armed down.
							touchedMinute = config.pixelToMinuteOfDay(y, CalendarGridHelper.ViewMode.WeekHoriz);
							// Snap to a quarter hour
							touchedMinute = (int) (Math.round(touchedMinute / 15d) * 15);
						}
					}

				}
				// Assigned for every action, not only ACTION_DOWN, and the event is never
				// consumed.
				selectedView = v;

				touchedYear = year;
				touchedMonth = month;
				touchedDay = day_of_year;

				return false;
			}
		});
	}

	/**
	 * The id 100 + dayIndex is how getViewForDate finds the label again.
	 */
	private TextView createDayLabel(int dayIndex) {

		TextView label = new TextView(config.activity);
		label.setGravity(Gravity.CENTER);
		label.setLayoutParams(dayParams);
		label.setTextColor(textColor); 
		label.setId(100 + dayIndex);
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.isCompact ? 16 : 12);
		return label;
	}

	LinearLayout.LayoutParams dayParams = new LinearLayout.LayoutParams(0, //
			LinearLayout.LayoutParams.MATCH_PARENT, // height
			1.0f);

	/**
	 * Only index 0 and the last index are stored. Callers pass the month (0-based), and
	 * buildHeaderText compares firstMonth and lastMonth to show one month or "first / last". With
	 * dayCount of 1 only firstMonth is written.
	 */
	private void recordMonth(int dayIndex, int month) {
		if (dayIndex == 0) {
			firstMonth = month;
		} else if (dayIndex == dayCount - 1) {
			lastMonth = month;
		}
	}

	/**
	 * Writes "short day name, space, day of month", for example the Monday string followed by "
	 * 5", and resets the background before styling.
	 */
	private void setDayText(TextView label, int dayOfM, int day_of_week, int day_of_year, int year) {

		textBuffer.setLength(0);
		textBuffer.append(getDayOfWeekName(day_of_week));
		textBuffer.append(SPACE);
		String day_m = Integer.toString(dayOfM);
		textBuffer.append(day_m);

		label.setText(textBuffer.toString());
		label.setTypeface(config.secondaryFont);
		label.setBackgroundResource(0);
		// Sundays take weekendTextColor and keep config.secondaryFont; other days get textColor
		// and a bold or normal face according to config.isSelectedCell.
		if (!isSunday(day_of_week)) {
			label.setTextColor(textColor);
			if (config.isSelectedCell(day_of_year, year)) {
				label.setTypeface(null, Typeface.BOLD);
			} else {
				label.setTypeface(null, Typeface.NORMAL);
			}

		} else {
			label.setTextColor(weekendTextColor);
		}
		// In the new light theme a cell that config.isSelectedCell accepts gets the highlight
		// background and white text, overriding the color set above.
		if (Settings.isNewLightTheme()) {
			if (config.isSelectedCell(year,day_of_year)) {
				label.setBackgroundResource(R.color.theme_profi_blue_highlighter);
				label.setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * Adds one weighted label per day from the week start, filling dayData as it goes, and leaves
	 * date count days after that start.
	 */
	private View createWeekRow(Calendar date, int count) {

		LinearLayout layout = new LinearLayout(config.activity);

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		layout.setLayoutParams(llp);

		layout.setBackgroundResource(Settings.getHeaderBackgroundOrZero());

		layout.setOrientation(LinearLayout.HORIZONTAL);
		// Fixed at 7 whatever count is, so each weight-1 label takes a seventh of the width.
		layout.setWeightSum(7f);
		layout.setGravity(Gravity.CENTER);
		int dow = date.get(Calendar.DAY_OF_WEEK);
		// Go back to the first day of the week (Monday or Sunday)
		int datesBackwards = config.selected ? ((dow == Calendar.SUNDAY ? 8 : dow) - 2) : dow - 1;
		date.add(Calendar.DATE, -1 * datesBackwards);

		date.get(Calendar.DAY_OF_YEAR);
		for (int i = 0; i < count; i++) {
			int dayOfM = date.get(Calendar.DAY_OF_MONTH);

			int year = date.get(Calendar.YEAR);

			int month = date.get(Calendar.MONTH);
			recordMonth(i, month);

			int day_of_year = date.get(Calendar.DAY_OF_YEAR);
			int day_of_week = date.get(Calendar.DAY_OF_WEEK);
			if (isSunday(day_of_week)) {
				highlightDay = day_of_year;
			}

			TextView label = createDayLabel(i);
			setDayText(label, dayOfM, day_of_week, day_of_year, year);

			dayData[i][0] = year;  
			dayData[i][1] = day_of_year;
			dayData[i][2] = month;

			layout.addView(label);

			date.add(Calendar.DATE, 1);
		}

		return layout;
	}

	private void setWeekOfYear(Calendar date) {
		// With config.selected the week number is read with Monday as first day of week, on the
		// calendar CommonUtils.copyCalendar returns; otherwise the date's own first-day setting
		// decides.
		Calendar calendar = config.selected?CommonUtils.copyCalendar(date):date;
		if (config.selected) {
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
		}

		weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
	}

	/**
	 * Returns config.topHeight minus the header height set in the constructor.
	 */
	public int getHeaderHeight() {
		return config.topHeight - config.columnCount;
	}

	/**
	 * Does nothing after a header touch, since that sets selectedView to null.
	 */
	public void resetSelectedBackground() {
		if (selectedView != null) {
			selectedView.setBackgroundResource(backgroundRes);
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Removes only the cells' children; the cells stay in dayRows and in the layout, so their
	 * indexes remain valid.
	 */
	public void removeAllDayRows() {
		for (ViewGroup dayRow : dayRows) {
			while (dayRow.getChildCount() > 0) {
				dayRow.removeViewAt(0);
			}
		}
	}

	public void refreshDayBackgrounds() {

		// dayData.length equals dayCount, the number of cells built into dayRows.
		int cnt = dayData.length;

		for (int i = 0; i < cnt; i++) {
			View dayRow = dayRows.get(i);
			applyDayBackground(dayRow, dayData[i][0], dayData[i][1]);
		}

	}


	/**
	 * Picks one color per day: the selected-cell color first, then the highlight-day color, then
	 * the normal color.
	 */
	private void applyDayBackground(View v, int year, int dayOfYear) {
		int color;

		if (config.isSelectedCell(year, dayOfYear)) {
			color = todayBackground;
		} else if (isHighlightDay(dayOfYear)) {
			color = weekendBackground;
		} else {
			color = normalBackground;
		}

		v.setBackgroundResource(color);

	}

	/**
	 * Compares the highlightDay recorded by the last Sunday seen while filling the week against a
	 * day of year.
	 */
	private boolean isHighlightDay(int day_of_year) {
		return highlightDay == day_of_year;
	}

}
