/*
 * Shows one stored progress report, picked by a row id passed in the launching intent, as a
 * scrolling list of headings and day-view rows grouped by the report's interval. onCreate opens
 * the database, reads the row id and loads that row into a ProgressReportItem, then starts a
 * ReportLoadTask. On the task's background thread, renderReport picks one of four builders by
 * actionInterval. Each builder creates views and hands them to decorateView, which publishes them
 * so onProgressUpdate appends them to the container on the UI thread. The builders reassign the
 * shared calendar field. Changing the start date writes to the database and restarts the activity,
 * and onStop cancels the task, which the builders poll between rows.
 */
package com.selnevik.egoTimer.ProgressReport;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cal.MonthView;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.DatePickerHelper;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;
import java.util.List;

public class ProgressOverview extends Activity {

	/**
	 * Intent extra key for the report's row id; readIntent finishes the activity when the extra is
	 * absent.
	 */
	public static String ROWID_EXTRA = "REPORT_ROWID";

	EgoTimerDatabase databaseHelper;
	AppController dateFormatter;
	AppPrefs settingsHelper;

	ScrollView scrollView;

	int smallPadding;
	int mediumPadding;
	int largePadding;

	Calendar calendar;

	ViewGroup container;
	TextView titleView;
	ProgressReportItem report;
	TextView startDateView;

	/**
	 * Stays empty unless readIntent finds the extra; renderReport draws nothing unless the loaded
	 * report's itemId equals this value.
	 */
	String rowId = "";
	int textColor = Settings.getTextColor();
	/**
	 * Read from settingsHelper.isUseProgressReports() in onCreate and passed unchanged to
	 * loadEntries, the week-start helpers and every addDayViewsWithRange call.
	 */
	boolean enabled;

	/**
	 * The task currently rendering; reloadContent replaces it, and both decorateView and
	 * isTaskCancelled read whichever task is stored here at call time.
	 */
	ReportLoadTask loadTask;

	/**
	 * Handed to every day-view row so that a result reported by a row clears the list and renders
	 * it again from scratch.
	 */
	ResultListener refreshCallback = new ResultListener() {
		public void onResult(Object result) {
			reloadContent();
		}
	};

	/**
	 * Set to 1 when the picker opens and incremented on each onDateSet, so the first callback
	 * (count 2) is applied, a repeated one (3) is skipped, and the next (4) would apply again.
	 */
	int dialogCounter = 0;

	/**
	 * Text is 20sp on tablets and 16sp otherwise, with medium side and bottom margins and a large
	 * top margin that spaces each heading from the rows above it.
	 */
	private TextView createLabel(String title) {
		TextView view = new TextView(this);
		view.setText(title);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				settingsHelper.isTablet() ? 20 : 16);
		view.setTextColor(textColor);
		view.setTypeface(ViewHelpers.getRobotoMedium(this));
		view.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		int padding = mediumPadding;
		lp.leftMargin = padding;
		lp.rightMargin = padding;

		lp.topMargin = largePadding;
		lp.bottomMargin = padding;
		view.setLayoutParams(lp);

		return view;
	}

	/**
	 * Only takes effect on the current task's worker thread. A background thread of an older task
	 * that calls this after reloadContent reaches the new task, whose worker differs, so its views
	 * are dropped instead of being mixed into the fresh list.
	 */
	private void decorateView(View view) {
		loadTask.publishView(view);
	}

	/**
	 * Used for the daily interval: loads entries once, from the report's start date to the end of
	 * today, then builds one month block per month up to the current month.
	 */
	private void createMonthlyViews(ProgressReportItem report) {
		String rangeStart = report.startDate;
		String rangeEnd = CommonUtils.formatEndOfDay();
		List<ProgressItem> entries = ProgressReportItem.loadEntries(databaseHelper,
				dateFormatter, report, rangeStart, rangeEnd, this.enabled);

		calendar = Calendar.getInstance();
		final int currentYear = calendar.get(Calendar.YEAR);
		final int currentMonth = calendar.get(Calendar.MONTH);

		// Setting year and then day of year turns the stored start into a month: day 60 of 2023 is
		// 1 March, so startMonth becomes 2.
		calendar.set(Calendar.YEAR, report.startYear);
		calendar.set(Calendar.DAY_OF_YEAR, report.startDay);
		int startMonth = calendar.get(Calendar.MONTH);
		int startYear = calendar.get(Calendar.YEAR);

		int i = 0;
		// Compares (month, year) pairs. Starting November 2023 with today in February 2024, this
		// calls createWeekViews for months 10 and 11 of 2023 and months 0 and 1 of 2024. The i <
		// 1000 test caps the number of months.
		while (CommonUtils.isEarlierOrEqual(startMonth, startYear, currentMonth,
				currentYear) && i < 1000) {
			createWeekViews(report, startYear, startMonth, entries);
			startMonth++;
			if (startMonth > 11) {
				startMonth = 0;
				startYear++;
			}
			i++;
		}
	}

	/**
	 * Draws a year heading, then one row for each six-month step from startMonth that still starts
	 * within endMonth of endYear. Each row spans from its own first day to endDayOfYear.
	 */
	private void createSixMonthViews(ProgressReportItem report,
			int startYear, int startMonth, int endYear, int endMonth,
			int endDayOfYear, List<ProgressItem> entries) {

		calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, startYear);
		calendar.set(Calendar.MONTH, startMonth);
		CommonUtils.setStartOfMonth(calendar);

		decorateView(createLabel(Integer.toString(startYear)));

		for (int i = 0; i < 1000; i++) {

			CommonUtils.setStartOfMonth(calendar);
			startYear = calendar.get(Calendar.YEAR);
			int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
			startMonth = calendar.get(Calendar.MONTH);
			CommonUtils.setEndOfMonth(calendar);
			CommonUtils.setStartOfMonth(calendar);

			// Both callers pass the same start and end year. Starting in January with endMonth 4,
			// the first row is January; adding six months gives July, which is past month 4, so
			// the loop ends after one row.
			if (startYear == endYear && startMonth > endMonth
					|| startYear > endYear) {
				break;
			}

			ViewGroup layout = ProgressReportItem.createLayout(this, true,
					smallPadding);

			// Only the first row of the year gets a top separator.
			boolean topSeparator = i == 0;
			ProgressReportItem.addDayViewsWithRange(this, databaseHelper, dateFormatter,
					entries, report, layout, this.refreshCallback, textColor,
					startDayOfYear, startYear, endDayOfYear, endYear,
					topSeparator, this.enabled, true, -1, -1);

			decorateView(layout);

			// Six months past a July start is January of the next year, which makes startYear
			// exceed endYear on the next pass and ends the loop.
			calendar.add(Calendar.MONTH, 6);

			if (this.isTaskCancelled()) {
				return;
			}
		}
	}

	/**
	 * Draws rows four weeks apart, starting from the start of the week that contains startDay,
	 * until a row would begin after endDay of endYear.
	 */
	private void createFourWeekViews(ProgressReportItem mProg, int startYear,
			int startDay, int endYear, int endDay, List<ProgressItem> entries) {

		calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, startYear);
		calendar.set(Calendar.DAY_OF_YEAR, startDay);
		// The week start can fall in the previous year, for example when 1 January is midweek, so
		// the year read below can be lower than startYear.
		CommonUtils.adjustToWeekStart(calendar, enabled);

		decorateView(createLabel(Integer.toString(startYear)));

		int oldMonth = calendar.get(Calendar.MONTH);
		int startCalYear = calendar.get(Calendar.YEAR);
		// The condition tests the year read in the previous pass; a row starting in a later year
		// is stopped by the break below instead.
		while (startCalYear <= startYear) {
			startCalYear = calendar.get(Calendar.YEAR);
			int startCalDay = calendar.get(Calendar.DAY_OF_YEAR);
			if (startCalYear == endYear && startCalDay > endDay
					|| startCalYear > endYear) {
				break;
			}

			// A separator marks the first row that starts in a new month; the first row never gets
			// one, because oldMonth was taken from the same date.
			boolean topSeparator = oldMonth != calendar.get(Calendar.MONTH);
			oldMonth = calendar.get(Calendar.MONTH);

			ViewGroup layout = ProgressReportItem.createLayout(this, true,
					smallPadding);

			ProgressReportItem.addDayViewsWithRange(this, databaseHelper, dateFormatter,
					entries, mProg, layout, this.refreshCallback, textColor,
					startCalDay, startCalYear, endDay, endYear,
					topSeparator, this.enabled, true, -1, -1);

			decorateView(layout);

			calendar.add(Calendar.WEEK_OF_YEAR, 4);

			if (this.isTaskCancelled()) {
				return;
			}
		}
	}

	/**
	 * Draws one month: a "Month Year" heading, then up to six week rows, each passing the month's
	 * first and last day of year so rows can clip days outside the month.
	 */
	private void createWeekViews(ProgressReportItem mProg, int startYear,
			int startMonth, List<ProgressItem> entries) {

		calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, startYear);
		calendar.set(Calendar.MONTH, startMonth);
		// The month's last day becomes the end bound for every row.
		int dayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		int endDay = calendar.get(Calendar.DAY_OF_YEAR);
		int endYear = calendar.get(Calendar.YEAR);

		CommonUtils.setStartOfMonth(calendar);
		int startDay = calendar.get(Calendar.DAY_OF_YEAR);
		startYear = calendar.get(Calendar.YEAR);

		String sMonth = dateFormatter.getMonthName(startMonth, true);
		String sLabelMonth = sMonth + " " + startYear;
		decorateView(createLabel(sLabelMonth));

		MonthView.moveToWeekStart(calendar, enabled);
		calendar.add(Calendar.DAY_OF_YEAR, 1);

		// A month touches at most six weeks, so six passes cover it; the loop breaks as soon as a
		// row would start in a later month.
		for (int j = 0; j < 6; j++) {

			CommonUtils.setStartOfDay(calendar);

			int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
			int calYear = calendar.get(Calendar.YEAR);
			int calMonth = calendar.get(Calendar.MONTH);
			if (CommonUtils.isLaterThan(calMonth, calYear, startMonth,
					startYear)) {
				break;
			}

			ViewGroup layout = ProgressReportItem.createLayout(this, true,
					smallPadding);

			boolean topSeparator = j == 0;

			// Unlike the other builders, this passes the month's first day and year instead of -1,
			// -1.
			ProgressReportItem.addDayViewsWithRange(this, databaseHelper, dateFormatter,
					entries, mProg, layout, this.refreshCallback, textColor,
					dayOfYear, calYear, endDay, endYear, topSeparator,
					this.enabled, true, startDay, startYear);

			decorateView(layout);

			calendar.add(Calendar.DAY_OF_YEAR, 7);

			if (this.isTaskCancelled()) {
				return;
			}
		}
	}

	/**
	 * Each row spans day 1 of its year to day 365 of endYear and rows start five years apart. With
	 * 2015 to 2024 there are rows for 2015 and 2020, after which 2025 exceeds endYear and the loop
	 * stops.
	 */
	private void createYearlyViews(ProgressReportItem mProg, int startYear,
			int endYear, List<ProgressItem> entries) {

		calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, startYear);
		CommonUtils.setStartOfYear(calendar);

		CommonUtils.logDebug("createView_Yearly startRangeYear " + startYear);
		CommonUtils.logDebug("createView_Yearly endRangeYear " + endYear);

		for (int i = 0; i < 1000; i++) {
			CommonUtils.setStartOfYear(calendar);
			startYear = calendar.get(Calendar.YEAR);

			CommonUtils.logDebug("createView_Yearly startYear " + startYear);

			ViewGroup layout = ProgressReportItem.createLayout(this, true,
					smallPadding);

			ProgressReportItem.addDayViewsWithRange(this, databaseHelper, dateFormatter,
					entries, mProg, layout, this.refreshCallback, textColor, 1,
					startYear, 365, endYear, false, this.enabled, true, -1,
					-1);

			decorateView(layout);

			calendar.add(Calendar.YEAR, 5);
			int currentCalYear = calendar.get(Calendar.YEAR);

			if (currentCalYear > endYear) {
				break;
			}

			if (this.isTaskCancelled()) {
				return;
			}
		}
	}

	/**
	 * Saves the new date, updates the in-memory copy, then relaunches this activity with its own
	 * intent and finishes, so every view is rebuilt from the database.
	 */
	private void changeStartDate(String sStartNew) {

		this.databaseHelper.updateProgressReportStartDate(sStartNew, this.rowId);
		if (this.report != null) {
			this.report.startDate = sStartNew;
		}
		startActivity(getIntent());
		finish();
	}

	private void findViews() {
		container = (ViewGroup) this.findViewById(R.id.llContainer);
		titleView = (TextView) this.findViewById(R.id.txtTitle);
		startDateView = (TextView) this.findViewById(R.id.txtStartDate);
		this.scrollView = (ScrollView) this.findViewById(R.id.scrollView1);

	}

	/**
	 * Used for the weekly interval: loads entries from the start date with an empty end, then
	 * calls createFourWeekViews once for each year up to the current one.
	 */
	private void createYearlyWeekViews(ProgressReportItem report) {
		String rangeStart = report.startDate;
		String rangeEnd = "";

		List<ProgressItem> entries = ProgressReportItem.loadEntries(databaseHelper,
				dateFormatter, report, rangeStart, rangeEnd, this.enabled);

		calendar = Calendar.getInstance();
		final int currentYear = calendar.get(Calendar.YEAR);
		final int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

		this.calendar.add(Calendar.WEEK_OF_YEAR, -5);
		CommonUtils.adjustToWeekStart(this.calendar, this.enabled);

		calendar.set(Calendar.YEAR, report.startYear);
		calendar.set(Calendar.DAY_OF_YEAR, report.startDay);
		final int startYear = calendar.get(Calendar.YEAR);
		final int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

		int startCalYear = startYear;
		int startDay = startDayOfYear;
		int endDay = currentDayOfYear;
		// Example: start day 100 of 2022 with today being day 50 of 2024 gives the ranges 2022
		// from day 100 to its last day, 2023 from day 0 to its last day, and 2024 from day 0 to
		// day 50.
		while (startCalYear <= currentYear) {
			if (startCalYear != startYear) {
				startDay = 0;
			}
			if (startCalYear != currentYear && currentYear - startYear != 0) {
				// years before the current one run to their last day
				endDay = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
			} else {
				endDay = currentDayOfYear;
			}

			createFourWeekViews(report, startCalYear, startDay,
					startCalYear, endDay, entries);

			startCalYear++;

			calendar.add(Calendar.YEAR, 1);
		}

	}

	/**
	 * Used for the yearly interval: loads entries from the start date with an empty end and draws
	 * five-year rows from the start year to the current year.
	 */
	private void createYearlyFromStart(ProgressReportItem report) {

		calendar = Calendar.getInstance();

		final int currentYear = calendar.get(Calendar.YEAR);

		String rangeStart = report.startDate;
		int startYear = report.startYear;

		CommonUtils.logDebug("createView_Yearly_Prepare rangeStart "
				+ rangeStart);
		CommonUtils.logDebug("createView_Yearly_Prepare startYear " + startYear);

		List<ProgressItem> entries = ProgressReportItem.loadEntries(databaseHelper,
				dateFormatter, report, rangeStart, "", this.enabled);

		this.createYearlyViews(report, startYear, currentYear, entries);

	}

	/**
	 * Deletes only when a row id was given, but closes the screen either way.
	 */
	private void deleteReport() {
		if (CommonUtils.isNotEmpty(this.rowId)) {
			this.databaseHelper.deleteProgressReport(this.rowId);
		}

		finish();
	}

	/**
	 * Used for the monthly interval: for each year from the start year to the current one, draws
	 * six-month rows. The first year begins at the start month and later years at January; earlier
	 * years end in December and the current year at the current month.
	 */
	private void createMultiYearViews(ProgressReportItem report) {
		String rangeStart = report.startDate;
		String rangeEnd = "";
		List<ProgressItem> entries = ProgressReportItem.loadEntries(databaseHelper,
				dateFormatter, report, rangeStart, rangeEnd, this.enabled);

		calendar = Calendar.getInstance();
		final int currentYear = calendar.get(Calendar.YEAR);
		final int currentMonth = calendar.get(Calendar.MONTH);
		final int currentDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

		CommonUtils.setStartOfYear(this.calendar);

		calendar.set(Calendar.YEAR, report.startYear);
		calendar.set(Calendar.DAY_OF_YEAR, report.startDay);
		final int startYear = calendar.get(Calendar.YEAR);
		final int startMonth = calendar.get(Calendar.MONTH);

		int startCalYear = startYear;
		int startCalMonth = startMonth;
		int endCalMonth = currentMonth;
		int endDayOfYear = currentDayOfYear;
		while (startCalYear <= currentYear) {
			if (startCalYear != startYear) {
				startCalMonth = 0;
			}

			if (startCalYear != currentYear && currentYear - startYear != 0) {
				// years before the current one run to their last month
				endCalMonth = 11;
				endDayOfYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
			} else {
				endCalMonth = currentMonth;
				endDayOfYear = currentDayOfYear;
			}

			this.createSixMonthViews(report, startCalYear, startCalMonth,
					startCalYear, endCalMonth, endDayOfYear, entries);

			startCalYear++;
		}

	}

	/**
	 * Runs on the task's background thread. An interval matching none of the four constants draws
	 * nothing, and the returned empty string is ignored by onPostExecute.
	 */
	private String renderReport(ProgressReportItem report) {

		if (report.itemId.equals(this.rowId)) {
			if (report.actionInterval.equals(ProgressReportItem.INTERVAL_DAY)) {
				this.createMonthlyViews(report);

			} else if (report.actionInterval
					.equals(ProgressReportItem.INTERVAL_WEEK)) {
				createYearlyWeekViews(report);
			} else if (report.actionInterval
					.equals(ProgressReportItem.INTERVAL_MONTH)) {
				this.createMultiYearViews(report);
			} else if (report.actionInterval
					.equals(ProgressReportItem.INTERVAL_YEAR)) {
				this.createYearlyFromStart(report);
			}

		}

		return "";
	}

	/**
	 * Clears the list before starting a new task; the previous task is not cancelled here, but its
	 * later views are dropped by publishView.
	 */
	private void reloadContent() {
		container.removeAllViews();
		loadTask = new ReportLoadTask();
		loadTask.execute();
	}

	class ReportLoadTask extends AsyncTask<Void, View, String> {

		private Thread worker;

		@Override
		protected String doInBackground(Void... params) {
			// Recorded before rendering starts so that publishView can tell this task's thread
			// from any other caller.
			worker = Thread.currentThread();
			return renderReport(report);
		}

		public void publishView(View view) {
			// Only this task's own background work may publish through it.
			if (Thread.currentThread() == worker) {
				publishProgress(view);
			}
		}

		@Override
		protected void onPostExecute(String result) {

			// Runs after the last row has been added, so the view lands on the newest period.
			if (scrollView != null) {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}

			if (report != null) {
				if (titleView != null) {
					titleView.setText(report.title);
				}
			}
		}

		@Override
		protected void onProgressUpdate(View... views) {
			// publishView sends exactly one view per call.
			ProgressOverview.this.container.addView(views[0]);
		}
	}

	/**
	 * Leaves report null when the cursor is null, which makes onCreate finish. With zero rows it
	 * closes the cursor and finishes. The builders later read report.startYear and report.startDay
	 * after parseStartDate has run here.
	 */
	private String loadReport() {
		Cursor cursor = databaseHelper.getProgressReport(this.rowId);
		if (cursor == null) {
			return "";
		}

		if (cursor.getCount() == 0) {
			cursor.close();
			this.finish();
			return "";
		}

		int colParentId = cursor.getColumnIndex("parent");
		int colRowId = cursor.getColumnIndex("_id");
		int colParenttype = cursor.getColumnIndex("parent_type");

		ProgressReportItem mProg = ProgressReportItem.create(cursor.getString(colParentId), cursor.getString(colParenttype));
		mProg.itemId = cursor.getString(colRowId);
		mProg.type = cursor
				.getString(cursor.getColumnIndex("type"));
		mProg.body = cursor.getString(cursor
				.getColumnIndex("body"));
		mProg.actionType = cursor.getString(cursor
				.getColumnIndex("action_type"));
		mProg.actionInterval = cursor.getString(cursor
				.getColumnIndex("action_interval"));
		mProg.actionLimit = cursor.getString(cursor
				.getColumnIndex("action_limit"));
		mProg.startDate = cursor.getString(cursor
				.getColumnIndex("start_date"));

		mProg.loadParentTitle(databaseHelper);
		mProg.parseStartDate();

		this.report = mProg;

		cursor.close();

		return "";
	}

	/**
	 * Builders poll this once per row, so a cancel in onStop stops rendering at the next row
	 * boundary.
	 */
	private boolean isTaskCancelled() {
		if (loadTask != null && loadTask.isCancelled()) {
			return true;
		}

		return false;
	}

	/**
	 * The touch listener is attached even without a report; the stored "yyyy-MM-dd HH:mm:ss" start
	 * date is shown only when one was loaded.
	 */
	private void setupStartDateView() {
		int topColor = ViewStyler.getAlphaBackground();
		int bottomColor = ViewStyler.getSelectorBackground();
		ViewStyler.stylePrimaryText(startDateView);

		startDateView.setOnTouchListener(new TouchFeedbackListener(
				new ResultListener() {
					@Override
					public void onResult(Object result) {
						ProgressOverview.this.showDatePicker();
					}

				}, topColor, bottomColor));

		if (report == null)
			return;
		String txt = dateFormatter.formatDateTimeString(report.startDate, "yyyy-MM-dd HH:mm:ss", true, false);
		startDateView.setText(txt);
	}

	private void showDeleteDialog() {
		ResultListener callback = new ResultListener() {

			@Override
			public void onResult(Object result) {
				ProgressOverview.this.deleteReport();
			}

		};

		ViewStyler.setDeleteRestoreButtons(this, null, null, "",
				getString(R.string.DeleteProgressReport), callback);
	}

	private void styleViews() {
		ViewStyler.stylePrimaryText(titleView);
		ViewStyler.stylePrimaryText((TextView) findViewById(R.id.txtStartDateHeader));
		ViewStyler.styleTextView(this.startDateView);
		ViewStyler.setHeaderTitle(this, "progress_reports");

	}

	private void showDatePicker() {
		dialogCounter = 1;
		DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

				dialogCounter++;

				// only every second callback is handled
				if (dialogCounter % 2 == 0) {

					// Only the date fields are replaced, so calNew keeps the current time of day
					// from getInstance.
					Calendar calNew = Calendar.getInstance();
					calNew.set(Calendar.YEAR, year);
					calNew.set(Calendar.MONTH, monthOfYear);
					calNew.set(Calendar.DAY_OF_MONTH, dayOfMonth);

					// warn when the picked date lies in the future
					if (CommonUtils.isOnOrAfterToday(calNew, true)) {
						Toast.makeText(ProgressOverview.this,
								getString(R.string.DateIsInFuture),
								Toast.LENGTH_SHORT).show();
					}

					// The picked local time is formatted, then converted to a GMT string for
					// storage. The preselection below reverses this with formatDateFromUtc.
					String sCal = CommonUtils.formatCalendar(calNew,
							"yyyy-MM-dd HH:mm:ss");
					String sCalPreserve = CommonUtils.formatDateInGmt(sCal,
							"yyyy-MM-dd HH:mm:ss");

					changeStartDate(sCalPreserve);

				}
			}

		};

		DatePickerHelper dph = new DatePickerHelper(this);

		// Opens the picker on the stored start date when there is one, otherwise on the helper's
		// default date.
		if (this.report != null
				&& CommonUtils.isNotEmpty(this.report.startDate)) {
			Calendar cal = CommonUtils
					.parseCalendar(
							CommonUtils.formatDateFromUtc(report.startDate,
									"yyyy-MM-dd HH:mm:ss"),
							"yyyy-MM-dd HH:mm:ss", false);
			dph.showWithDate(callback, cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		} else {
			dph.show(callback);

		}

	}

	/**
	 * Sets up the header toolbar, whose callback closes this screen, and styles its label.
	 */
	public void showPremiumPrompt() {
		ResultListener mainMenuClickResult = new ResultListener() {
			public void onResult(Object result) {
				finish();
			}
		};
		new ToolbarButtons().setupHeaderShadow(this, mainMenuClickResult, true);

		TextView lbln = (TextView) findViewById(R.id.TextViewEditTask);
		ViewStyler.stylePrimaryText(lbln);
	}

	/**
	 * Without the extra, finish is requested but onCreate goes on, and loadReport runs with the
	 * empty row id.
	 */
	private void readIntent() {
		Intent intent = getIntent();
		if (intent.hasExtra(ROWID_EXTRA)) {
			this.rowId = intent.getStringExtra(ROWID_EXTRA);
		} else {
			finish();
		}

	}

	/**
	 * The database and helpers must exist before loadReport, and findViews must run before
	 * reloadContent because the task adds rows to the container. A missing report ends the
	 * activity before any view is touched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_report_overview);

		View mainll = this.findViewById(R.id.mainll1);
		databaseHelper = new EgoTimerDatabase(this);
		databaseHelper.open();

		dateFormatter = new AppController(this, databaseHelper);
		settingsHelper = new AppPrefs(this, databaseHelper);

		enabled = settingsHelper.isUseProgressReports();

		ViewHelpers.setHorizontalMargins(null, this.findViewById(R.id.scrollView1), settingsHelper, this);

		smallPadding = ViewHelpers.dpToPixels(this, 5);
		mediumPadding = ViewHelpers.dpToPixels(this, 10);
		largePadding = ViewHelpers.dpToPixels(this, 20);

		readIntent();
		loadReport();
		if (this.report == null) {
			finish();
			return;
		}
		findViews();

		mainll.setBackgroundResource(Settings.getBackgroundResource());

		reloadContent();

		styleViews();
		showPremiumPrompt();

		showDeleteDialog();

		setupStartDateView();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels rendering when the screen is no longer visible; a relaunch through onCreate starts a
	 * fresh task.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}


}
