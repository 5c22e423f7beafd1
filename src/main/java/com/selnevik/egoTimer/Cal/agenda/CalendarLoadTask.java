/*
 * Loads agenda entries for a date window off the UI thread and turns them into day header rows,
 * entry rows and holiday rows for the agenda list. doInBackground picks the window from the load
 * mode, loads and groups the entries, and passes each built view to publishProgress.
 * onProgressUpdate appends that view to the host's item container, or inserts it at the top when
 * earlier days are loaded. The window bounds are kept in host.startMillis and host.endMillis, so
 * later tasks extend the same range backward or forward. Construction clears the list or records
 * the scroll position, and onPostExecute uses that record to restore the view.
 */
package com.selnevik.egoTimer.Cal.agenda;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.AgendaView;
import com.selnevik.egoTimer.Cal.AppointmentListBuilder;
import com.selnevik.egoTimer.Cal.CalendarGridHelper;
import com.selnevik.egoTimer.Cal.CalendarPage;
import com.selnevik.egoTimer.Cal.DatePoint;
import com.selnevik.egoTimer.Cal.DayCell;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.TaskItem;
import com.selnevik.egoTimer.Models.YearlyTask;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.ObservableScrollView;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One instance handles one load; the mode passed to a constructor decides the date window, where
 * rows are inserted and how scrolling is restored afterward.
 */
public class CalendarLoadTask extends AsyncTask<Void, Object, Void> {
	/**
	 * Shared by every entry and holiday row. initLayoutParams sets its margins according to the
	 * theme.
	 */
	LinearLayout.LayoutParams rowParams;
	private int headerBackground = Settings.getHeaderBackground();
	/**
	 * 21 days in milliseconds (21 × 86,400,000). This is how far a BOTTOM load extends past the
	 * current end.
	 */
	private static long FORWARD_SPAN_MS = 1814400000L;
	/**
	 * Seven days in milliseconds. INIT starts one week before today, and TOP goes back two of
	 * these spans.
	 */
	private static long WEEK_SPAN_MS = 604800000L;
	/**
	 * Also 21 days. Despite the name, setDefaultRange adds it to today to get the initial end.
	 */
	private static long BACKWARD_SPAN_MS = 1814400000L;
	LinearLayout.LayoutParams wrapParams;
	private int highlightBackground;
	private int textColor;
	private int rowBackground;
	private int primaryTextColor;
	private int detailTextColor;
	private int dividerDrawable = R.drawable.black_white_gradient;
	private int separatorDrawable;
	/**
	 * View ids are built as one of these bases plus a position or column index, which keeps the
	 * title, date, time, note and marker ids in separate numeric bands.
	 */
	private static int TITLE_ID_BASE = 100;
	private static int DATE_ID_BASE = 5000;
	private static int TIME_ID_BASE = 10000;
	private static int NOTE_ID_BASE = 50000;
	private static int SEPARATOR_ID_BASE = 100000;
	CalendarGridHelper config;
	LinearLayout.LayoutParams textParams;
	LinearLayout.LayoutParams spacerParams;
	LinearLayout.LayoutParams dividerParams;
	/**
	 * Created in initLayoutParams with the current categories. It loads, sorts and groups the
	 * entries.
	 */
	AgendaBuilder dataSource;
	LinearLayout container;
	/**
	 * Bounds of the window that this task loads, in milliseconds. They are set in doInBackground
	 * by one of the range methods before any query runs.
	 */
	private long rangeStart = 0;
	private long rangeEnd = 0;
	/**
	 * Chooses the range method in doInBackground, decides whether onProgressUpdate appends or
	 * prepends, and picks the scroll restore in onPostExecute.
	 */
	private LoadMode loadMode = LoadMode.INIT;
	/**
	 * Number of loaded entries. A value of zero in INIT or FOR_GOAL mode makes onPostExecute add
	 * the empty-state rows.
	 */
	int resultCount;
	/**
	 * Days to render. loadEntries replaces the list with the builder's result, and groupByDay
	 * rebuilds it one day at a time.
	 */
	List<DayCell> sections = new ArrayList<DayCell>();
	AgendaView host;
	/**
	 * Read by updateIcon to choose between the loading icon and the refresh icon. onPostExecute
	 * resets it to false before the icon is updated.
	 */
	boolean loading;
	/**
	 * When true, addSection omits the header of a day that has no entries.
	 */
	boolean skipEmpty = true;
	/**
	 * Scratch buffer reused by the text builders and passed on to DayCell and bindEventLabel. Each
	 * user resets or overwrites it, so it must not be used from two threads at once.
	 */
	StringBuffer textBuffer;
	/**
	 * The scroll position saved before a BOTTOM load, so the view can return to the same spot
	 * after rows are appended.
	 */
	int scrollOffset;
	List<String> categories;
	boolean forGoal = false;

	String goalId;
	/**
	 * The first row that was present before a TOP load. After new rows are prepended, scrolling
	 * back to it keeps the visible content in place.
	 */
	View anchorView;

	/**
	 * Used for the initial load and for paging. currentY is stored as the host's selected
	 * position. For INIT the list is emptied; for TOP or BOTTOM the current anchor or scroll
	 * offset is captured before any new rows are added.
	 */
	public CalendarLoadTask(AgendaView host, CalendarGridHelper config, LoadMode mode, int currentY) {
		wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 19.0f);
		spacerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		highlightBackground = Settings.getHighlightedHeaderBackground();
		textColor = Settings.getHeaderTextColor();
		rowBackground = Settings.getRowBackground();
		primaryTextColor = Settings.getPrimaryTextColor();
		detailTextColor = Settings.getSecondaryTextColor();
		separatorDrawable = Settings.getSeparatorBackground();
		textBuffer = new StringBuffer();
		this.host = host;
		this.config = config;
		this.loadMode = mode;
		container = host.getItemContainer();
		// Read only in this constructor. The other two constructors leave skipEmpty at its default
		// of true.
		skipEmpty = config.prefs.isAgendaExcludeEmptyDayHeaders();

		// Must run after config is set, because it reads the pixel sizes and passes the db,
		// activity and prefs into the AgendaBuilder.
		initLayoutParams();
		host.selectedPosition = currentY;

		if (mode == LoadMode.INIT)
			host.clearItems();
		else
			captureScrollAnchor();
	}

	/**
	 * Initial load limited to the given categories. The categories are assigned before
	 * initLayoutParams, so the AgendaBuilder it creates receives them.
	 */
	public CalendarLoadTask(AgendaView host, CalendarGridHelper config, List<String> categories) {
		wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 19.0f);
		spacerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		highlightBackground = Settings.getHighlightedHeaderBackground();
		textColor = Settings.getHeaderTextColor();
		rowBackground = Settings.getRowBackground();
		primaryTextColor = Settings.getPrimaryTextColor();
		detailTextColor = Settings.getSecondaryTextColor();
		separatorDrawable = Settings.getSeparatorBackground();
		textBuffer = new StringBuffer();
		this.host = host;
		this.config = config;

		loadMode = LoadMode.INIT;
		container = host.getItemContainer();
		this.categories = categories;

		initLayoutParams();

		host.clearItems();
	}

	/**
	 * Used for goal-related loads. When forGoal is true, the mode becomes FOR_GOAL. When it is
	 * false, the mode stays INIT and the normal windowed load runs.
	 */
	public CalendarLoadTask(AgendaView host, CalendarGridHelper config, boolean forGoal, String goalId) {
		wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 19.0f);
		spacerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
		highlightBackground = Settings.getHighlightedHeaderBackground();
		textColor = Settings.getHeaderTextColor();
		rowBackground = Settings.getRowBackground();
		primaryTextColor = Settings.getPrimaryTextColor();
		detailTextColor = Settings.getSecondaryTextColor();
		separatorDrawable = Settings.getSeparatorBackground();
		textBuffer = new StringBuffer();
		this.host = host;
		this.config = config;

		loadMode = LoadMode.INIT;
		container = host.getItemContainer();

		this.forGoal = forGoal;

		// In goal mode, doInBackground uses the fixed range and the goal path (reloadEntries)
		// instead of loadEntries.
		if (this.forGoal) {
			loadMode = LoadMode.FOR_GOAL;
		}
		this.goalId = goalId;

		initLayoutParams();

		host.clearItems();
	}

	/**
	 * Both callers pass the year in the position parameter. As a result, touching the row stores
	 * the year and the day of year in host.startPosition and host.endPosition, matching what a day
	 * header stores.
	 */
	private LinearLayout createEntryRow(final TaskItem entry, final int position, final int dayOfYear) {
		LinearLayout result = new LinearLayout(config.activity);
		result.setOrientation(LinearLayout.HORIZONTAL);
		result.setPadding(config.pxFor5Min, 0, config.pxFor5Min, 0);
		result.setGravity(Gravity.LEFT);
		result.setBackgroundResource(rowBackground);

		result.setLayoutParams(rowParams);

		// A null entry is used for the empty-state row, which gets no touch handling.
		if (entry != null) {
			final android.graphics.drawable.Drawable rowBackgroundDrawable = result.getBackground();

			result.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Records the touched row and its original background in the host, so the host
					// can act on the entry and later put the background back after the selector is
					// applied.
					host.backgroundView = v;

					host.headerText = entry.uid;

					host.reminderOffText = "0";
					host.startPosition = position;
					host.endPosition = dayOfYear;
					// Only entries whose parentId is "Occurrence" copy their extra fields into the
					// host and set scrollOffset to 3. All other entries reset scrollOffset to 0.
					if (entry.parentId.equals("Occurrence")) {
						host.scrollOffset = 3;
						host.colorText = entry.taskTitle;
						host.timeText = entry.repeatRule;
						host.locationText = entry.sortDate;
						host.noteText = entry.ownerId;
						host.reminderOnText = entry.ownerName;
						host.startText = entry.groupId;
						host.endText = entry.groupName;
					} else {
						host.scrollOffset = 0;
					}
					host.background = rowBackgroundDrawable;

					v.setBackgroundResource(R.drawable.bg_shape_selector);

					// Returning false leaves the touch unconsumed, so other handlers on the row
					// still receive it.
					return false;
				}
			});

		}

		return result;
	}

	/**
	 * Builds a row of 20 weight units. The colored marker takes 1 unit (spacerParams) and the text
	 * column takes 19 (textParams).
	 */
	private LinearLayout createEntryLayout(TaskItem item, final int position, int year, final int dayOfYear) {
		// Marks the entry's calendar event as highlighted before its row is built.
		item.calendarEvent.highlighted = true;
		LinearLayout root = createEntryRow(item, year, dayOfYear);
		float entryWeight = 20.0f;
		root.setWeightSum(entryWeight);
		View label = createEventMarker(item, position);
		root.addView(label);
		LinearLayout container = createEntryContainer(item, position);
		root.addView(container);
		return root;
	}

	private LinearLayout createHolidayRow(final YearlyTask holiday, final int position, final int dayOfYear) {
		LinearLayout result = new LinearLayout(config.activity);
		result.setOrientation(LinearLayout.HORIZONTAL);
		result.setPadding(config.pxFor5Min, 0, config.pxFor5Min, 0);
		result.setGravity(Gravity.LEFT);
		result.setBackgroundResource(rowBackground);

		// A tap on a holiday row opens the holidays screen through the app controller.
		// TouchFeedbackListener receives the holiday color and the selector drawable.
		result.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object selection) {
				config.appController.openHolidays();
			}
		}, R.color.holiday, R.drawable.bg_shape_selector));

		result.setLayoutParams(rowParams);
		return result;
	}

	private LinearLayout createHolidayLayout(YearlyTask holiday, final int position, int year,
			final int dayOfYear) {
		// Uses the same 1 to 19 weight split as createEntryLayout, with the holiday color as the
		// marker.
		LinearLayout root = createHolidayRow(holiday, year, dayOfYear);
		final float entryWeight = 20.0f;
		root.setWeightSum(entryWeight);
		View label = createHolidayMarker(holiday, position);
		root.addView(label);
		LinearLayout container = createEntryContainer(holiday, position);
		root.addView(container);
		return root;

	}

	/**
	 * The argument is ignored. The load always uses the goalId field, with an empty second
	 * argument.
	 */
	private List<TaskItem> loadAgendaEntries(String ignoredGoalId) {
		AppointmentListBuilder apptListBuilder = new AppointmentListBuilder(config.db,
				config.activity, CalendarPage.CalendarType.Agenda);
		apptListBuilder.loadCalendarEvents(goalId, "");
		return apptListBuilder.getEntries();
	}

	/**
	 * Swaps the toolbar image according to the loading flag, choosing the compact or regular icon
	 * through config.isCompact.
	 */
	private void updateIcon() {
		if (loading)
			config.imageView.setImageResource(Settings.getLoadingIcon(config.isCompact));
		else
			config.imageView.setImageResource(Settings.getRefreshIcon(config.isCompact));
	}

	/**
	 * Builds a day header and sends it to the same place as the rows that follow it. In TOP mode
	 * that is the holding container; otherwise it goes through publishProgress. A day without
	 * entries and with skipEmpty set gets no header, but renderSections still adds its holiday row
	 * if it has one.
	 */
	private void addSection(final DayCell date, LinearLayout scrollContainer) {
		if (skipEmpty && date.events.size() == 0)
			return;

		LinearLayout section = createSectionHeader(date);
		section.setTag(new DatePoint(date.year, date.dayOfYear));
		switch (loadMode) {
		case INIT:
		case BOTTOM:
		case FOR_GOAL:
			publishProgress(section);
			break;
		case TOP:
			scrollContainer.addView(section);
			break;
		}
	}

	/**
	 * Used by the goal path. A header is published the first time a day appears, followed by that
	 * entry's row. Rows come out in list order, so only a date-sorted list keeps each day's rows
	 * together under its header. For example, entries on the 3rd, 3rd and 5th give header 3, row,
	 * row, header 5, row.
	 */
	private void groupByDay(List<TaskItem> events) {
		sections = new ArrayList<DayCell>();

		Calendar cal = Calendar.getInstance();

		int dayOfYear;
		int year;

		for (int i = 0, size = events.size(); i < size; i++) {

			TaskItem item = events.get(i);
			// With a cursor, sortDate holds milliseconds, and a value that cannot be parsed
			// becomes 0. Otherwise the date is parsed from the deadline and the scheduled date.
			if (config.useCursor) {
				cal.setTimeInMillis(CommonUtils.parseLongOrZero(item.sortDate));
			} else {
				cal = CommonUtils.parseCalendar(item.deadline, item.scheduledDate, false);
			}

			year = cal.get(java.util.Calendar.YEAR);
			dayOfYear = cal.get(java.util.Calendar.DAY_OF_YEAR);

			// containsDay scans every day collected so far, so each check costs linear time in the
			// number of days.
			if (!containsDay(sections, year, dayOfYear)) {
				DayCell section = new DayCell(cal, i, config.appController, textBuffer);
				sections.add(section);
				LinearLayout sectionLayout = createSectionHeader(section);
				sectionLayout.setTag(new DatePoint(year, dayOfYear));
				publishProgress(sectionLayout);
			}

			LinearLayout entryLayout = createEntryLayout(item, i, year, dayOfYear);
			publishProgress(entryLayout);

		}

	}

	private boolean containsDay(List<DayCell> sections, int year, int dayOfYear) {
		for (DayCell section : sections) {
			if (section.matchesYearDay(year, dayOfYear)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the current year and day of year only as the row's touch data. The row gets no touch
	 * listener because the entry is null.
	 */
	private LinearLayout createNoAppointmentsView() {
		Calendar now = Calendar.getInstance();
		LinearLayout emptyLayout = createEntryRow(null, now.get(Calendar.YEAR), now.get(Calendar.DAY_OF_YEAR));
		TextView emptyLabel = new TextView(config.activity);
		emptyLabel.setText(config.activity.getString(R.string.NoAppointmentsYet));
		emptyLabel.setTextColor(primaryTextColor);
		emptyLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		emptyLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
		emptyLayout.addView(createDivider());
		emptyLayout.addView(emptyLabel);
		return emptyLayout;
	}

	/**
	 * Formats the window as UTC strings in yyyy-MM-dd HH:mm:ss format, loads the goal's tasks in
	 * that window, and sorts them by end.
	 */
	private List<TaskItem> loadEntriesInRange(String goalId) {
		String rangeStartString = CommonUtils.formatMillisUtc(rangeStart,
				"yyyy-MM-dd HH:mm:ss");
		String rangeEndString = CommonUtils.formatMillisUtc(rangeEnd,
				"yyyy-MM-dd HH:mm:ss");
		final AppointmentListBuilder apptListBuilder = new AppointmentListBuilder(config.db,
				config.activity, CalendarPage.CalendarType.Agenda);
		apptListBuilder.loadTasks(goalId, rangeStartString, rangeEndString);
		List<TaskItem> list = apptListBuilder.getEntries();
		dataSource.sortByEnd(list);
		return list;
	}

	/**
	 * The header is highlighted when config reports its year and day as the selected cell. A touch
	 * records the day and the header's original background in the host, the same way entry rows
	 * do.
	 */
	private LinearLayout createSectionHeader(final DayCell day) {

		boolean isHighlighted = config.isSelectedCell(day.year, day.dayOfYear);
		LinearLayout result = createBanner(isHighlighted);

		// The separator uses dividerParams, which initLayoutParams creates only in dark theme.
		// That matches this condition.
		if (Settings.isDarkTheme())
			result.addView(createSeparator());

		TextView title = createTitleLabel(day);
		TextView date = createDateLabel(day);
		result.addView(title);
		result.addView(date);

		final android.graphics.drawable.Drawable dayBackground = result.getBackground();

		result.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				host.backgroundView = v;
				host.currentDay = day;
				host.background = dayBackground;
				host.startPosition = day.year;
				host.endPosition = day.dayOfYear;
				v.setBackgroundResource(R.drawable.bg_shape_selector);

				// Records the time of the first header touch only, and keeps it while the host
				// value is non-zero.
				if (host.lastUpdateMillis == 0) {
					host.lastUpdateMillis = SystemClock.uptimeMillis();
				}

				return false;
			}
		});
		return result;
	}

	/**
	 * In TOP mode, each row added at index 0 would come out in reverse order. Instead, every row
	 * goes into one holding container that is published once and inserted at the top, which keeps
	 * the rows in order.
	 */
	private void renderSections() {
		LinearLayout scrollContainer = null;
		// When loading earlier days, rows are collected in one container and inserted at the top at once
		if (loadMode == LoadMode.TOP)
			scrollContainer = createTopHeader();

		// Counts days, not entries, so every row of one day receives the same position and
		// therefore the same position-based view ids.
		int sequence = 0;
		for (DayCell section : sections) {
			addSection(section, scrollContainer);

			// A day's holiday, if present, is placed before that day's entry rows.
			if (section.mSelectedEvent != null) {
				LinearLayout row = createHolidayLayout(section.mSelectedEvent, sequence, section.year, section.dayOfYear);
				switch (loadMode) {
				case INIT:
				case BOTTOM:
				case FOR_GOAL:
					publishProgress(row);
					break;
				case TOP:
					scrollContainer.addView(row);
					break;
				}

			}

			for (TaskItem event : section.events) {

				LinearLayout row = createEntryLayout(event, sequence, section.year, section.dayOfYear);
				switch (loadMode) {
				case INIT:
				case BOTTOM:
				case FOR_GOAL:
					publishProgress(row);
					break;
				case TOP:
					scrollContainer.addView(row);
					break;
				}
			}
			sequence++;
		}

		// The holding container is published only after all of its rows have been added.
		if (loadMode == LoadMode.TOP) {
			publishProgress(scrollContainer);
		}
	}

	/**
	 * Goal path. With a cursor, loadAgendaEntries ignores the window and the entries are sorted by
	 * start. Otherwise the fixed window is queried and the list comes back sorted by end.
	 * groupByDay then publishes the rows.
	 */
	private void reloadEntries(String goalId) {
		List<TaskItem> entries;
		if (config.useCursor) {
			entries = loadAgendaEntries(goalId);
			dataSource.sortByStart(entries);
		} else {
			entries = loadEntriesInRange(goalId);
		}
		resultCount = entries.size();
		groupByDay(entries);
	}

	/**
	 * All-day entries get no time line; instead their note is centered vertically. Each column
	 * ends with a 1-pixel divider.
	 */
	private LinearLayout createEntryContainer(TaskItem event, int position) {
		LinearLayout column = new LinearLayout(config.activity);
		column.setLayoutParams(textParams);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(config.pxFor10Min, 0, 0, 0);
		View title = null;
		if (!event.allDay) {
			title = createEntryTitle(event, position);
			column.addView(title);
		} else {
			column.setGravity(Gravity.CENTER_VERTICAL);
		}
		TextView body = createEntryNote(event, position);
		column.addView(body);
		column.addView(createDivider());
		return column;
	}

	private void restoreScrollOffset() {
		// Posted so that the scroll runs on a later pass of the UI thread rather than directly
		// inside onPostExecute.
		host.scrollView.post(new Runnable() {

			@Override
			public void run() {
				host.scrollView.scrollTo(0, scrollOffset);
			}

		});
	}

	/**
	 * Scrolls back to the row that was first before the prepend, so the content the user saw stays
	 * on screen.
	 */
	private void restoreAnchorView() {
		ObservableScrollView scrollView = host.scrollView;
		AgendaView.scrollToViewOnLayout(scrollView, scrollView, anchorView, false);
	}

	private void restoreScrollState() {
		AgendaView.scrollToToday(host.itemContainer, host.scrollView, false);
	}

	/*****************************************************
	 * Utility Methods
	 */

	private void initLayoutParams() {
		// In the first constructor categories is still null here; the categories constructor
		// assigns it first.
		dataSource = new AgendaBuilder(config.db, config.appController, config.activity, config.prefs, categories);
		wrapParams.setMargins(0, 0, 0, config.pxFor5Min);
		spacerParams.setMargins(0, config.pxFor2Min, 0, config.pxFor2Min);

		// In dark theme the block below replaces these margins, leaving side margins and no bottom
		// margin.
		if (Settings.isDarkTheme()) {
			rowParams.setMargins(config.pxFor10Min, 0, 0, config.pxFor5Min);
		} else {
			rowParams.setMargins(0, 0, 0, config.pxFor5Min);
		}

		// dividerParams exists only in dark theme, which is the only case in which createSeparator
		// is called.
		if (Settings.isDarkTheme()) {
			dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					config.pxFor3Min);
			int margin = config.pxFor5Min;
			rowParams.setMargins(margin, 0, margin, 0);

		}

	}

	private View createSeparator() {
		View separator = new View(config.activity);
		separator.setLayoutParams(dividerParams);
		separator.setBackgroundResource(separatorDrawable);
		return separator;
	}

	/**
	 * A full-width divider 1 pixel high, drawn with the gradient drawable.
	 */
	private View createDivider() {
		LinearLayout divider = new LinearLayout(config.activity);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);

		divider.setLayoutParams(params);
		divider.setBackgroundResource(dividerDrawable);
		return divider;
	}

	/**
	 * Vertical holding container for TOP loads. It is tagged with a fixed Integer and uses the
	 * header background with wrapParams margins.
	 */
	private LinearLayout createTopHeader() {
		LinearLayout header = new LinearLayout(config.activity);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setBackgroundResource(headerBackground);
		header.setLayoutParams(wrapParams);
		header.setTag(Integer.valueOf(66766));
		return header;
	}

	/**
	 * Header for today, built on the UI thread when a load returns no entries.
	 */
	private LinearLayout createTodayRow() {
		Calendar now = Calendar.getInstance();
		return createSectionHeader(new DayCell(now, 0, config.appController, textBuffer));
	}

	/**************************************************************************************
	 * View generator methods
	 */
	public View createEventMarker(TaskItem event, int position) {
		// Thin colored strip at the left of an entry row, using the event's own background.
		View result = new View(config.activity);
		result.setLayoutParams(spacerParams);
		result.setId(SEPARATOR_ID_BASE + position);

		ViewHelpers.setBackgroundCompat(result, event.calendarEvent.background);

		return result;
	}

	public View createHolidayMarker(YearlyTask event, int position) {
		View result = new View(config.activity);
		result.setLayoutParams(spacerParams);
		result.setId(SEPARATOR_ID_BASE + position);
		result.setBackgroundResource(R.color.holiday);
		return result;
	}

	/**
	 * Day header container with its text centered. It takes the highlighted background when
	 * isHighlighted is true and the normal header background otherwise.
	 */
	public LinearLayout createBanner(boolean isHighlighted) {
		LinearLayout result = new LinearLayout(config.activity);
		result.setOrientation(LinearLayout.VERTICAL);
		int margin = config.pxFor5Min;
		result.setPadding(margin, 0, margin, 0);
		result.setGravity(Gravity.CENTER);

		result.setBackgroundResource(isHighlighted ? highlightBackground : headerBackground);
		result.setLayoutParams(wrapParams);
		return result;
	}

	public TextView createDateLabel(DayCell date) {
		TextView result = new TextView(config.activity);
		result.setId(TITLE_ID_BASE + date.columnIndex);
		result.setText(date.formatDate());
		result.setTextColor(textColor);
		result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		// Compact layouts use larger text: 18sp instead of 16sp.
		result.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isCompact ? 18.0f : 16.0f);
		return result;
	}

	public TextView createTitleLabel(DayCell day) {
		TextView result = new TextView(config.activity);
		result.setId(DATE_ID_BASE + day.columnIndex);
		result.setText(day.getWeekdayName());
		result.setTextColor(textColor);
		result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		result.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isCompact ? 18.0f : 16.0f);
		return result;
	}

	/**
	 * Builds "start - end" in the shared buffer, converted to 12-hour form when configured. A
	 * completed entry shows "..." for its start, and an archived one shows "..." for its end. An
	 * entry that is both gets its text built but is hidden. All-day entries get empty text.
	 */
	public TextView createEntryTitle(final TaskItem entry, int position) {
		TextView result = new TextView(config.activity);

		textBuffer.setLength(0);
		if (!entry.allDay) {

			String startText = entry.startTime;

			String endText = entry.endTime;

			if (config.use12HourClock) {
				startText = CommonUtils.formatTimeTo12Hour(startText);
				endText = CommonUtils.formatTimeTo12Hour(endText);
			}

			if (entry.completed && entry.archived) {
				result.setVisibility(View.GONE);

			} else if (entry.completed) {
				startText = "...";
			} else if (entry.archived) {
				endText = "...";
			}

			textBuffer.append(startText);
			textBuffer.append(" - ");
			textBuffer.append(endText);
		}

		result.setId(TIME_ID_BASE + position);
		result.setText(textBuffer.toString());
		result.setTextColor(primaryTextColor);
		result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		result.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isCompact ? 16.0f : 14.0f);
		return result;
	}

	public TextView createEntryNote(final TaskItem entry, int position) {
		TextView result = new TextView(config.activity);

		// bindEventLabel fills in the text from the task title, with an empty title string and the
		// shared buffer.
		result.setId(NOTE_ID_BASE + position);

		result.setTextColor(detailTextColor);

		result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		result.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.isCompact ? 16.0f : 14.0f);

		String text = entry.taskTitle;

		String title = "";

		config.bindEventLabel(title, text, result, entry, textBuffer, 0, 61, result);

		return result;
	}

	/****************************************************************************************
	 * AsyncTask
	 */
	@Override
	protected Void doInBackground(Void... params) {

		// Marks the host as busy during the load. onPostExecute clears the mark again.
		host.setSelected(true);

		loading = true;

		sections.clear();

		// Each mode sets rangeStart and rangeEnd; TOP and BOTTOM also move the host's stored
		// bounds so the next page continues from there.
		if (loadMode == LoadMode.INIT) {
			setDefaultRange();
		} else if (loadMode == LoadMode.TOP) {
			retreatRange();
		} else if (loadMode == LoadMode.BOTTOM) {
			advanceRangeForward();
		} else if (loadMode == LoadMode.FOR_GOAL) {
			setFixedRange();
		}

		// In goal mode, rows are published by groupByDay. Otherwise loadEntries builds the days
		// and renderSections publishes them.
		if (!forGoal)
			loadEntries();
		else
			reloadEntries(goalId);

		return null;
	}

	@Override
	protected void onProgressUpdate(Object... progress) {
		// Rows that arrive after cancellation are dropped instead of being added to the container.
		if (!isCancelled()) {
			LinearLayout section = (LinearLayout) progress[0];
			if (loadMode == LoadMode.TOP) {
				container.addView(section, 0);
			} else {
				container.addView(section);
			}
			AnimationHelper.fadeIn(section, 300);
		}
	}

	/**
	 * Runs on the UI thread after every row has been published, then restores the scroll position
	 * that fits the mode.
	 */
	@Override
	protected void onPostExecute(Void result) {
		loading = false;
		updateIcon();

		switch (loadMode) {

		case INIT:
		case FOR_GOAL:
			// An empty INIT or FOR_GOAL load shows today's header with a no-appointments row in
			// place of a scroll to today.
			if (resultCount == 0) {
				container.addView(createTodayRow());
				container.addView(createNoAppointmentsView());
				host.setSelected(false);
			} else
				restoreScrollState();
			break;
		case BOTTOM:
			restoreScrollOffset();
			break;
		case TOP:
			restoreAnchorView();
			break;
		}

		host.setSelected(false);
	}

	/**
	 * The window starts at the beginning of today minus 7 days and ends 21 days after it, for 28
	 * days in total. It is stored both in the host, for later pages, and in this task.
	 */
	private void setDefaultRange() {
		long date = CommonUtils.startOfTodayMillis();
		host.startMillis = date - WEEK_SPAN_MS;
		host.endMillis = date + BACKWARD_SPAN_MS;

		rangeStart = host.startMillis;
		rangeEnd = host.endMillis;
	}

	private void setFixedRange() {

		// Both values are scaled by 1000 into milliseconds, like the other bounds. The host's
		// bounds are left unchanged.
		this.rangeStart = 1262340610L * 1000L;
		this.rangeEnd = 16725262210L * 1000L;

	}

	/**
	 * Loads the window, builds the day list with holidays, and renders it. Holidays are queried
	 * only when dates are shown. In cursor mode the millisecond bounds are used directly; in the
	 * other mode they are formatted as UTC strings.
	 */
	private void loadEntries() {

		List<TaskItem> entries;
		List holidays = null;

		// Extra event rows are fetched only when dates are shown. Otherwise holidays stays null for
		// buildAgenda.
		if (config.showDates) {
			holidays = AppointmentListBuilder.queryEvents(config.db, rangeStart, rangeEnd);
		}

		if (config.useCursor) {
			entries = dataSource.loadEvents(rangeStart, rangeEnd);
			dataSource.sortByStart(entries);

		} else {
			String end = CommonUtils.formatMillisUtc(rangeEnd,
					"yyyy-MM-dd HH:mm:ss");
			String start = CommonUtils.formatMillisUtc(rangeStart,
					"yyyy-MM-dd HH:mm:ss");

			// Skip the boundary day that is already shown
			if (loadMode == LoadMode.TOP) {
				// TOP's end equals the old start and BOTTOM's start equals the old end, so moving
				// that bound by one day avoids loading the boundary day again.
				end = CommonUtils.addDaysToDate(-1, end, "yyyy-MM-dd HH:mm:ss");
			} else if (loadMode == LoadMode.BOTTOM) {
				start = CommonUtils.addDaysToDate(1, start, "yyyy-MM-dd HH:mm:ss");
			}
			entries = dataSource.loadEventsForRange(start, end);
		}

		resultCount = entries.size();
		// The builder receives the millisecond window even in string mode, so day cells cover the
		// full window.
		sections = dataSource.buildAgenda(rangeStart, rangeEnd, entries, holidays);
		renderSections();
	}

	/**
	 * Assumes the scroll view's first child is the ViewGroup holding the rows. Nothing is captured
	 * when it has no children.
	 */
	private void captureScrollAnchor() {
		anchorView = null;
		ViewGroup scrollViewChild = (ViewGroup) host.scrollView.getChildAt(0);
		if (scrollViewChild.getChildCount() > 0) {
			try {
				if (loadMode == LoadMode.TOP) {
					anchorView = scrollViewChild.getChildAt(0);
				} else if (loadMode == LoadMode.BOTTOM) {
					scrollOffset = host.scrollView.getScrollY();
				}
			} catch (Exception e) {
				anchorView = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * With a stored end E, the new window is E to E + 21 days. The host end moves with it, so the
	 * next BOTTOM load continues from there.
	 */
	private void advanceRangeForward() {
		rangeStart = host.endMillis;
		host.endMillis = rangeStart + FORWARD_SPAN_MS;
		rangeEnd = host.endMillis;
	}

	/**
	 * With a stored start S, the new window is S − 14 days to S, and the host start moves back by
	 * the same amount.
	 */
	private void retreatRange() {
		rangeEnd = host.startMillis;
		host.startMillis = rangeEnd - (WEEK_SPAN_MS * 2);
		rangeStart = host.startMillis;
	}

	/**
	 * INIT is the first load, TOP loads earlier days, BOTTOM loads later days, and FOR_GOAL uses
	 * the fixed window and the goal path.
	 */
	public enum LoadMode {
		INIT, TOP, BOTTOM, FOR_GOAL
	}

}
