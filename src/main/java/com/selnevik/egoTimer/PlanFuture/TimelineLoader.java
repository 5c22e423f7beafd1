/*
 * Loads deadline markers and goal spans for a date range from the database on a background thread
 * and places them as views on the PlanFutureLayout. doInBackground picks whole-timeline,
 * single-month or range loading from the constructor used, and each path places deadline markers
 * (plans) first, then goal bars. Every view is built in the background and passed through
 * publishProgress to onProgressUpdate, which adds it to pp.container on the UI thread and fades it
 * in. Placed items are recorded in pp.columns and pp.rows, which later placements scan to find
 * free rows and to skip duplicates.
 */
package com.selnevik.egoTimer.PlanFuture;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.myGoals;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.UI.AnimationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimelineLoader extends AsyncTask<Void, Object, Boolean> {

	enum LoadMode {
		All, Month, Year
	}

	PlanFutureLayout pp;

	MonthSpan ms;

	/**
	 * Stays All unless the month or range constructor sets otherwise.
	 */
	LoadMode mode = LoadMode.All;

	/**
	 * Created in placePlans and shared by every dot that createDot builds, so it has to be set
	 * before any plan is placed.
	 */
	Paint paint;

	DateRange yr;

	/**
	 * Added to a plan's left through setMode and passed on to setBounds for goals; stays 0 with
	 * the whole-timeline constructor.
	 */
	int offset;

	/**
	 * Whole-timeline mode: clears pp's layout at construction, before execute, and leaves offset
	 * at 0.
	 */
	public TimelineLoader(PlanFutureLayout planFuture, PlanFutureListener listener) {
		pp = planFuture;
		pp.clearLayout();
	}

	public TimelineLoader(DateRange year, int offset, PlanFutureLayout _pp, PlanFutureListener listener) {
		pp = _pp;
		yr = year;
		this.offset = offset;
		mode = LoadMode.Year;
	}

	public TimelineLoader(MonthSpan ms, int offset, PlanFutureLayout _pp, PlanFutureListener listener) {
		pp = _pp;
		this.ms = ms;
		this.offset = offset;
		mode = LoadMode.Month;
	}

	/**
	 * Queries deadlines from the start of the first timeline month to the end of the last one;
	 * returns false without touching the layout when the timeline has no months.
	 */
	private boolean loadCurrentRange() {

		List<PlanEntry> plans = null;

		if (pp.timeline.getMonths().size() > 0) {

			MonthSpan min = pp.timeline.getMonths().get(0);

			MonthSpan max = pp.timeline.getMonths().get(pp.timeline.getMonths().size() - 1);

			String yearConstraint = min.getStartDateString();

			String nextConstraint = max.getEndDateString();

			plans = loadPlans(yearConstraint, nextConstraint);
			placePlans(plans);

			return true;

		}

		return false;

	}

	/**
	 * Runs on the background thread and returns whatever the chosen load path returns.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		pp.showLabels = true;

		if (mode == LoadMode.Month) {
			return loadMonth(ms, offset);
		} else if (mode == LoadMode.Year) {
			return loadYear(yr, offset);
		} else {
			return loadAll();
		}

	}

	/**
	 * Runs on the UI thread; each call carries one view, published one at a time by placePlan and
	 * placeGoal.
	 */
	@Override
	protected void onProgressUpdate(Object... values) {
		View viv = (View) values[0];

		pp.container.addView(viv);
		AnimationHelper.fadeIn(viv, 300);
	}

	/**
	 * Clears pp.selected once loading ends, whatever the result.
	 */
	@Override
	protected void onPostExecute(Boolean result) {

		pp.selected = false;

	}

	/**
	 * Goals are placed with offset 0 here; the result is false only when the timeline has no
	 * months, because goalsInRange returns null only then.
	 */
	public boolean loadAll() {

		loadCurrentRange();
		List<PlanDetails> goals = goalsInRange();
		if (goals != null) {

			return placeGoals(goals, 0);
		}

		return false;
	}

	/**
	 * Places plans and then goals between the month's start and end strings, passing offset to
	 * both placements.
	 */
	private boolean loadMonth(MonthSpan ms, int offset) {

		String yearConstraint = ms.getStartDateString();

		String nextConstraint = ms.getEndDateString();

		List<PlanEntry> plans = loadPlans(yearConstraint, nextConstraint);
		placePlans(plans);

		List<PlanDetails> goals = loadGoals(yearConstraint, nextConstraint);

		if (goals != null) {

			return placeGoals(goals, offset);
		}

		return false;
	}

	/**
	 * Same sequence as loadMonth, bounded by the DateRange's start and end strings.
	 */
	private boolean loadYear(DateRange yr, int offset) {

		String yearConstraint = yr.getStartDateString();

		String nextConstraint = yr.getEndDateString();

		List<PlanEntry> plans = loadPlans(yearConstraint, nextConstraint);
		placePlans(plans);

		List<PlanDetails> goals = loadGoals(yearConstraint, nextConstraint);

		if (goals != null) {

			return placeGoals(goals, offset);
		}

		return false;
	}

	/**
	 * Returns null, not an empty list, when the timeline has no months.
	 */
	private List<PlanDetails> goalsInRange() {

		if (pp.timeline.getMonths().size() > 0) {

			MonthSpan min = pp.timeline.getMonths().get(0);

			MonthSpan max = pp.timeline.getMonths().get(pp.timeline.getMonths().size() - 1);

			String yearConstraint = min.getStartDateString();

			String nextConstraint = max.getEndDateString();

			return loadGoals(yearConstraint, nextConstraint);

		}

		return null;

	}

	/**
	 * Always returns true; a goal whose month has no cell is skipped and not recorded in pp.rows.
	 */
	private boolean placeGoals(List<PlanDetails> goals, int offset) {
		int dayMonth;
		int yearMonth;
		int registerYear;
		int daysSpan;
		ItemSlot cell;
		int minutesUntilOtherObject;
		int left;

		for (PlanDetails pd : goals) {
			// Skips goals equal to one already in pp.rows, so reloading an overlapping range does
			// not draw them twice.
			if (isAlreadyPlaced(pd))
				continue;
			String title = pp.appController.buildTaskPath(pd.subtitle, false);
			pd.setLabels(pd.description, title);
			Calendar dayFrom = CommonUtils.parseCalendar(pd.category,
					"yyyy-MM-dd HH:mm:ss", false);

			dayMonth = dayFrom.get(Calendar.DAY_OF_MONTH);
			yearMonth = dayFrom.get(Calendar.MONTH);
			registerYear = dayFrom.get(Calendar.YEAR);

			// deadline goals: take the end date from the stored deadline
			if (pd.state != null && pd.state.equals("deadline")) {
				String deadline_date_string = pp.database
						.getGoalDeadline(pd.subtitle);
				if (CommonUtils.isParsedDateOnOrAfter(pd.category,
						deadline_date_string, "yyyy-MM-dd HH:mm:ss")) {
					pd.kind = deadline_date_string;
				}
			}

			Calendar dayTo = CommonUtils.parseCalendar(pd.kind,
					"yyyy-MM-dd HH:mm:ss", false);
			daysSpan = CommonUtils.daysBetweenCalendars(dayFrom, dayTo);
			cell = pp.findCell(yearMonth, registerYear);

			if (cell != null) {

				// Day 1 starts at the cell's left edge: with cell left 300, day 5 and day width
				// 10, left is 300 + 50 - 10 = 340.
				left = cell.getLeft() + (dayMonth * pp.getDayWidth())
						- pp.getDayWidth();

				// One extra day width makes the start day count too, so a 3-day span gives 3 * 10
				// + 340 + 10 = 380.
				minutesUntilOtherObject = (daysSpan * pp.getDayWidth()) + left
						+ pp.getDayWidth();
				placeGoal(pd, left, minutesUntilOtherObject, offset);
				pp.rows.add(pd);
			}

		}
		return true;

	}

	/**
	 * Reads rows from the cursor's current position until isAfterLast, converting each deadline
	 * from UTC into the local format; a null cursor yields an empty list.
	 */
	private List<PlanEntry> loadPlans(String yearConstraint,
			String nextConstraint) {

		Cursor fromPlan = pp.database.getGoalsWithDeadlineBetween(yearConstraint,
				nextConstraint);

		String strId = null;
		String strTitle = null;
		String strDeadline = null;

		List<PlanEntry> plans = new ArrayList<PlanEntry>();

		if (fromPlan != null) {
			while (!fromPlan.isAfterLast()) {
				strId = fromPlan.getString(fromPlan
						.getColumnIndex("_id"));
				strTitle = fromPlan.getString(fromPlan
						.getColumnIndex("title"));
				strDeadline = fromPlan.getString(fromPlan
						.getColumnIndex("deadline"));

				strDeadline = CommonUtils.formatDateFromUtc(strDeadline,
						"yyyy-MM-dd HH:mm:ss");

				plans.add(new PlanEntry(strTitle, strId, strDeadline));

				fromPlan.moveToNext();
			}
			fromPlan.close();
		}

		return plans;

	}

	/**
	 * Builds one PlanDetails per row, with start and end converted from UTC and status copied into
	 * state; summary and description start empty and are filled from the parent lookup below.
	 */
	private List<PlanDetails> loadGoals(String yearConstraint,
			String nextConstraint) {

		List<PlanDetails> goals = new ArrayList<PlanDetails>();

		Cursor fromGoals = pp.database.getGoalSpansInRange(yearConstraint,
				nextConstraint);

		if (fromGoals != null) {
			while (!fromGoals.isAfterLast()) {
				String strId = fromGoals.getString(fromGoals
						.getColumnIndex("_id"));
				String strParent = fromGoals.getString(fromGoals
						.getColumnIndex("parent"));
				String strStart = fromGoals.getString(fromGoals
						.getColumnIndex("dateGT"));
				String strEnd = fromGoals.getString(fromGoals
						.getColumnIndex("enddate"));
				String strStatus = fromGoals.getString(fromGoals
						.getColumnIndex("status"));

				strStart = CommonUtils.formatDateFromUtc(strStart,
						"yyyy-MM-dd HH:mm:ss");
				strEnd = CommonUtils.formatDateFromUtc(strEnd,
						"yyyy-MM-dd HH:mm:ss");

				PlanDetails pd = new PlanDetails(strId, strParent, strStart,
						strEnd);
				pd.state = strStatus;
				pd.summary = "";
				pd.description = "";

				ErrorReporter.logError("LOAD parent_rowId " + strParent);
				// Prefixed parents point to a category, whose title and status label this one.
				// Other parents are looked up by subtitle instead.
				if (PlanFuture.isCategoryKey(strParent)) {
					String strippedParent = PlanFuture
							.stripCategoryPrefix(strParent);
					ErrorReporter.logError("LOAD parent_rowId stripped "
							+ strippedParent);
					Cursor parentGoal = pp.database.getCategory(strippedParent);
					// The category cursor is read at its current position only when it has rows,
					// and it is closed either way.
					if (parentGoal != null && parentGoal.getCount() > 0) {
						pd.summary = parentGoal.getString(parentGoal
								.getColumnIndex("status"));
						pd.description = parentGoal.getString(parentGoal
								.getColumnIndex("title"));
						ErrorReporter.logError("LOAD TITLE " + pd.description);
					}
					if (parentGoal != null)
						parentGoal.close();
				} else {
					pd.summary = pp.database.getGoalStatus(pd.subtitle);
					pd.description = pp.database.getGoalTitle(pd.subtitle);
				}

				goals.add(pd);

				fromGoals.moveToNext();
			}
			fromGoals.close();
		}

		return goals;
	}

	/**
	 * Only deadlines that CommonUtils.isDateOnOrAfter accepts and whose month has a cell are drawn
	 * and added to pp.columns.
	 */
	private void placePlans(List<PlanEntry> plans) {

		paint = pp.createPaint();

		for (PlanEntry pe : plans) {
			if (CommonUtils.isDateOnOrAfter(pe.title,
					"yyyy-MM-dd HH:mm:ss", false)) {
				Calendar deadline = CommonUtils.parseCalendar(pe.title,
						"yyyy-MM-dd HH:mm:ss", false);

				int monthDay = deadline.get(Calendar.DAY_OF_MONTH);
				int monthMonth = deadline.get(Calendar.MONTH);
				int monthYear = deadline.get(Calendar.YEAR);

				ItemSlot span = pp.findCell(monthMonth, monthYear);
				if (span != null) {
					// Unlike goals, no day width is subtracted here, so a deadline on day 5 sits
					// one day width to the right of a goal that starts that day.
					int left = span.getLeft() + (monthDay * pp.getDayWidth());
					placePlan(pe, left, offset);
					pp.columns.add(pe);
				}
			}
		}
	}

	private void placePlan(PlanEntry pe, int left, int offset) {

		// pe is added to pp.columns only after this returns, so the search never counts it against
		// itself.
		int slot = findFreeSlot(pe, left);

		pp.updateMax(slot);

		pe.setExtra(slot);

		// The padding is also the dot radius given to createDot, so shifting left by it puts the
		// dot's centre at the computed x.
		left = left - pp.getPadding();
		// Rows stack down from the column offset: slot 2 with offset 40 and label width 30 gives
		// top 70.
		int top = pp.getColumnOffset() + (slot - 1) * pp.getLabelWidth();

		// setMode keeps the position shifted by the loader offset, while setPosition keeps the
		// unshifted one that isPlanInRange compares.
		pe.setMode(left + offset);
		pe.setPosition(left);

		LinearLayout box = createPlanRow(pe, left, top);
		publishProgress(box);
		pe.setView(box);

	}

	/**
	 * Collects the rows of other plans within 200 px and returns the lowest row from 1 to
	 * getMaxRows that none of them uses, so used rows {1, 2} give 3; when every row is taken, or
	 * getMaxRows is below 1, the result is 1.
	 */
	private int findFreeSlot(PlanEntry plan, int myLeft) {

		List<Integer> used = new ArrayList<Integer>();

		for (PlanEntry tmp : pp.columns) {

			if (!tmp.equals(plan) && isPlanInRange(tmp, myLeft)) {
				used.add(tmp.getExtra());
			}

		}

		int free = 1;
		for (int i = 1; i <= pp.getMaxRows(); i++) {

			if (!used.contains(i)) {
				free = i;
				break;
			}

		}

		return free;

	}

	private boolean isPlanInRange(PlanEntry tmp, int left) {

		// True when the two positions are at most 200 px apart in either direction.
		return (left <= tmp.position + 200 && left + 200 >= tmp.position);
	}

	/**
	 * Same search as findFreeSlot for goals: gathers getHeight of overlapping goals in pp.rows and
	 * returns the lowest free number up to getMaxCount, or 1 when none is free.
	 */
	private int findFreeGoalSlot(PlanDetails plan, int actualLeft,
			int minutesUntilOtherObject) {
		List<Integer> used = new ArrayList<Integer>();

		for (PlanDetails tmp : pp.rows) {

			if (!tmp.equals(plan)
					&& overlapsGoal(tmp, actualLeft, minutesUntilOtherObject)) {
				used.add(tmp.getHeight());
			}

		}

		int free = 1;
		for (int i = 1; i <= pp.getMaxCount(); i++) {

			if (!used.contains(i)) {
				free = i;
				break;
			}

		}

		return free;
	}

	private boolean overlapsGoal(PlanDetails tmp, int actualLeft,
			int minutesUntilOtherObject) {
		// Both edges are widened by 50 px, so the test passes when actualLeft is below tmp.row +
		// 100 and the end is above tmp.column - 100; actualLeft 300 against row 250 passes the
		// first half.
		return actualLeft - 50 < tmp.row + 50
				&& minutesUntilOtherObject + 50 > tmp.column - 50;
	}

	/**
	 * Draws a filled circle centred at (radius, radius), so it fits a square of side 2 * radius,
	 * the size createDot gives it.
	 */
	class DotView extends View {

		/**
		 * Red fill by default; createDot replaces it with the shared paint.
		 */
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

		int radius = 10;

		public DotView(Context context) {
			super(context);
			p.setColor(Color.RED);
			p.setStyle(Paint.Style.FILL);
		}

		public void setRadius(int n) {
			radius = n;
		}

		public void setPaint(Paint paint) {
			p = paint;

		}

		@Override
		protected void onDraw(Canvas c) {
			super.onDraw(c);
			c.drawCircle(radius, radius, radius, p);
		}
	}

	/**
	 * Accent bar, getSmallCellSize wide and getThirdHeight tall, placed at each end of a goal row.
	 */
	private View createSpacer() {

		View vol = new View(pp.context);
		LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(
				pp.getSmallCellSize(), pp.getThirdHeight());
		vol.setLayoutParams(laParams);
		vol.setBackgroundResource(pp.accentColor);

		return vol;
	}

	/**
	 * Dark bar of the given width and getLargeCellSize height, tagged with the bar id.
	 */
	private View createDivider(int width) {

		View vol = new View(pp.context);
		LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(
				width, pp.getLargeCellSize());
		vol.setId(com.selnevik.egoTimer.R.id.bar);
		vol.setLayoutParams(laParams);
		vol.setBackgroundResource(pp.darkTextColor);
		return vol;
	}

	/**
	 * Horizontal box of a dot and a truncated title, positioned by left and top margins in
	 * RelativeLayout parameters.
	 */
	private LinearLayout createPlanRow(final PlanEntry us, int left, int top) {
		LinearLayout box = new LinearLayout(pp.context);
		box.setOrientation(LinearLayout.HORIZONTAL);
		box.setGravity(Gravity.CENTER_VERTICAL);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.leftMargin = left;
		params.topMargin = top;

		box.setLayoutParams(params);
		box.addView(createDot(pp.getPadding()));
		box.addView(createPlanTitle(us));

		box.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// Pressing sets pp.activeCell and highlights the box, and any other action
				// restores the pp.offset background; returning false leaves the event unconsumed
				// for the view's own handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pp.activeCell = us;
					us.getView().setBackgroundResource(pp.selectorBackground);
				} else {
					us.getView().setBackgroundResource(pp.offset);
				}
				return false;
			}
		});

		return box;
	}

	private TextView createPlanTitle(PlanEntry e) {
		TextView title = new TextView(pp.context);
		// Shows pe.date cut to 20 characters.
		title.setText(CommonUtils.truncateWithEllipsis(e.date, 20));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				pp.getSubtitleTextSize());
		title.setTextColor(pp.backgroundColor);
		title.setSingleLine();
		title.setPadding(pp.spacing, 0, 0, 0);

		return title;
	}


	private View createDot(int radius) {
		DotView ez = new DotView(pp.context);
		ez.setPaint(paint);
		ez.setRadius(radius);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				radius * 2, radius * 2);
		ez.setLayoutParams(params);

		return ez;
	}

	/**
	 * The text is measured after its size is set, so message_len is the pixel width of the shown
	 * 40-character label; it is stored through setOffset and setProgress, and the line height
	 * through setMaxHeight for placeGoal to place the date below.
	 */
	private TextView createGoalTitle(final PlanDetails pd) {
		TextView title = new TextView(pp.context);
		title.setText(CommonUtils.truncateWithEllipsis(pd.endLabel, 40));
		title.setId(66);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				pp.getLabelTextSize());
		title.setTextColor(pp.backgroundColor);
		title.setSingleLine();

		pd.setMaxHeight(title.getLineHeight());
		int message_len = (int) title.getPaint().measureText(
				CommonUtils.truncateWithEllipsis(pd.endLabel, 40));
		pd.setOffset(message_len);
		pd.setProgress(message_len);

		// Completed goals are struck through and inactive ones shown in dark grey.
		if (pd.summary.equals(myGoals.completedTab)) {
			title.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG
					| title.getPaintFlags());
		} else if (pd.summary.equals(myGoals.inactiveTab)) {
			title.setTextColor(Color.DKGRAY);
		}

		return title;
	}

	/**
	 * Works like createGoalTitle for the start label cut to 30 characters; its line height goes to
	 * setMinWidth, which placeGoal uses for the bar's top, and its width overwrites progress.
	 */
	private TextView createGoalDate(PlanDetails pd) {

		TextView date = new TextView(pp.context);
		date.setText(CommonUtils.truncateWithEllipsis(pd.startLabel, 30));
		date.setTextColor(pp.backgroundColor);
		date.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				pp.getValueTextSize());
		date.setId(67);

		int message_len = (int) date.getPaint().measureText(
				CommonUtils.truncateWithEllipsis(pd.startLabel, 30));
		pd.setMinWidth(date.getLineHeight());
		pd.setPriority(message_len);
		pd.setProgress(message_len);
		date.setSingleLine();

		if (pd.summary.equals(myGoals.completedTab)) {
			date.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG
					| date.getPaintFlags());
		} else if (pd.summary.equals(myGoals.inactiveTab)) {
			date.setTextColor(Color.DKGRAY);
		}
		return date;
	}

	/**
	 * Linear scan by equals; a null pp.rows means nothing has been placed yet.
	 */
	private boolean isAlreadyPlaced(PlanDetails item) {

		if (pp.rows != null) {
			for (PlanDetails detail : pp.rows) {
				if (detail.equals(item))
					return true;
			}
		}

		return false;

	}

	/**
	 * Stacks three views for a goal (title, start label and bar row) at the same left edge, each
	 * below the previous by a measured line height, and publishes each as it is built. The steps
	 * must keep this order, since createGoalTitle and createGoalDate set the heights that the
	 * following steps read.
	 */
	private void placeGoal(final PlanDetails pd, int actualLeft, int actualEnd,
			int cellWidth) {

		final int slot = findFreeGoalSlot(pd, actualLeft, actualEnd);

		// Goal rows begin below getMaxValue plan rows: offset 40, max 2, label width 30, row
		// height 60 and slot 3 give 40 + 60 + 120 = 220.
		int top = pp.getColumnOffset()
				+ (pp.getMaxValue() * pp.getLabelWidth()) + (slot - 1)
				* pp.getRowHeight();

		pd.setWidth(top);

		// The length is an absolute difference, so an end before the start still gives a positive
		// value.
		pd.setBounds(actualLeft, Math.abs(actualEnd - actualLeft), slot,
				cellWidth);

		TextView title = createGoalTitle(pd);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.setMargins(pd.getLeft(), top, 0, 0);

		title.setLayoutParams(params);

		publishProgress(title);

		int dateTop = top + pd.getMaxHeight();

		pd.setIndexHint(dateTop);

		TextView intervalView = createGoalDate(pd);

		RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		dateParams.setMargins(pd.getLeft(), dateTop, 0, 0);

		intervalView.setLayoutParams(dateParams);

		publishProgress(intervalView);

		int padTop = dateTop + pd.getMinWidth() + pp.spacing;

		pd.setSpacing(padTop);

		final LinearLayout rootLayout = createGoalRow(pd);

		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, pp.getThirdHeight());
		rootParams.leftMargin = pd.getLeft();
		rootParams.topMargin = padTop;

		rootLayout.setLayoutParams(rootParams);

		publishProgress(rootLayout);
		pd.setTitleView(title);
		pd.setIconView(intervalView);
		pd.setRootView(rootLayout);
		// By this point createGoalRow has set progress to getTop, replacing both text widths, so
		// the cell ends getTop pixels after actualLeft.
		pd.setCell(actualLeft, actualLeft + pd.getProgress());

		// All three listeners act alike: pressing any part sets pp.headerCell and highlights the
		// bar row, and any other action resets it.
		title.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pp.headerCell = pd;
					pd.getRootView().setBackgroundResource(
							pp.selectorBackground);
				} else {
					pd.getRootView().setBackgroundResource(pp.offset);
				}
				return false;
			}
		});

		intervalView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pp.headerCell = pd;
					pd.getRootView().setBackgroundResource(
							pp.selectorBackground);
				} else {
					pd.getRootView().setBackgroundResource(pp.offset);
				}
				return false;
			}
		});

		rootLayout.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					pp.headerCell = pd;
					pd.getRootView().setBackgroundResource(
							pp.selectorBackground);
				} else {
					pd.getRootView().setBackgroundResource(pp.offset);
				}
				return false;
			}
		});

	}

	/**
	 * Lays out spacer, divider, spacer; the divider gets getTop minus both spacer widths with a
	 * floor of 2 px, so getTop 100 with small cells of 8 gives 84.
	 */
	private LinearLayout createGoalRow(PlanDetails pd) {

		LinearLayout row = new LinearLayout(pp.context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);

		row.addView(createSpacer());
		int padding = pd.getTop() - 2 * pp.getSmallCellSize();

		int width = padding < 2 ? 2 : padding;

		row.addView(createDivider(width));
		row.addView(createSpacer());

		pd.setProgress(pd.getTop());

		return row;
	}

}
