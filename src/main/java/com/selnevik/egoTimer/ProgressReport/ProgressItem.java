/*
 * Models one cell of a progress report: the stored check, number or percent value of one tracked
 * item for one day, week, month or year, plus the views that show it. setDate or updateDateFields
 * derive the label fields from dateText, then createView builds the cell through buildView and
 * adds a bar, value text or check image by item type. A touch runs handleClick, which toggles the
 * check or opens a number or percent dialog. Each confirmed change is saved through
 * resolveReportValue, which yields rowId, and is pushed to cloud sync when rowId is not empty.
 * updateViews redraws the cell from the current values and needs createView to have run first so
 * the views exist.
 */
package com.selnevik.egoTimer.ProgressReport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.IntervalHelper;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.NumberDialog;
import com.selnevik.egoTimer.UI.dialogs.ReminderDialog;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;
import java.util.List;

public class ProgressItem {

	/**
	 * Height in pixels of the percent bar track, set to 5 dp in createView before the bar is
	 * built.
	 */
	int rowHeight;

	/**
	 * Database row id returned by resolveReportValue; an empty string means no stored row, and
	 * then no cloud change is pushed.
	 */
	public String rowId;
	public String type;
	public String key;
	public String dateText;
	/**
	 * Number value as text; meetsGoal parses it with parseIntOrZero, so non-numeric text counts as
	 * zero.
	 */
	public String value;
	/**
	 * Check state kept as the text "true" or "false"; handleClick compares with "true", so any
	 * other text counts as unchecked and flips to "true".
	 */
	public String checked;
	/**
	 * Percent as text; the slider stores whole numbers and updateViews divides by ten for the bar
	 * weight.
	 */
	public String percent;
	public int year, dayOfYear, weekNumber;
	/**
	 * Listener run after a number or percent dialog completes; it is read at touch time, so
	 * setCallback may be called after buildView.
	 */
	ResultListener callback;

	/**
	 * Label parts filled by updateDateFields; buildView reads them, so the date must be set before
	 * the view is built.
	 */
	String dayOfMonth, dateLabel, weekNumberText, monthName, yearText, periodLabel;

	LinearLayout contentLayout;
	TextView titleView, valueView;
	public ImageView checkBox;
	/**
	 * Percent bar track and fill, created only for percentage items; updateViews skips the bar
	 * while either is null.
	 */
	LinearLayout barTrack, barFill;

	public String text;
	public String state = defaultState;
	public static String defaultState = "new";
	public static int defaultColor = R.color.selector_yellow;

	/**
	 * Color given to createView, used by updateViews to restore the number text when the goal is
	 * not met.
	 */
	int textColor;

	/**
	 * Defaults mark an unsaved item: empty rowId, unchecked, zero percent and a number value of
	 * "10".
	 */
	public ProgressItem() {
		this.text = "";
		this.rowId = "";
		this.type = "";
		this.key = "";
		this.dateText = "";
		this.value = "10";
		this.checked = "false";
		this.percent = "0";
		this.state = defaultState;
	}

	/**
	 * Linear search that skips null entries and returns the first item whose key matches, or null
	 * when none does.
	 */
	public static ProgressItem findByKey(List<ProgressItem> future, String key) {
		for (ProgressItem mySlide : future) {
			if (mySlide == null) {

			} else if (mySlide.key.equals(key)) {
				return mySlide;
			}
		}

		return null;
	}

	/**
	 * Looks up the stored row id for an item on the calendar day of dateText by querying from the
	 * start to the end of that day, so any time of day matches. Returns an empty string when the
	 * query gives no cursor or no rows.
	 */
	public static String queryRowId(EgoTimerDatabase db, String itemId, String dateText) {
		Calendar cal = CommonUtils.parseCalendar(dateText, "yyyy-MM-dd HH:mm:ss", false);
		CommonUtils.setStartOfDay(cal);
		String startRange = CommonUtils.formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");
		CommonUtils.setEndOfDay(cal);
		String endRange = CommonUtils.formatCalendar(cal, "yyyy-MM-dd HH:mm:ss");
		CommonUtils.logDebug("updateCreateProgressItem startRange " + startRange);
		CommonUtils.logDebug("updateCreateProgressItem endRange " + endRange);

		Cursor cursor = db.getProgressItemsInRange(itemId, startRange, endRange);
		if (cursor == null) {
			return "";
		} else if (cursor.getCount() == 0) {
			return "";
		} else {
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			cursor.close();
			return id;
		}
	}

	/**
	 * Reacts to a touch on a cell. Without a given item a new one is created and
	 * resolveReportValue is called for its row id, then the item is bound to the report item's id
	 * and type. Checkboxes toggle and save at once, while number and percentage types save only
	 * when their dialog confirms; the callback is passed only to those dialogs.
	 */
	public static void handleClick(final Activity activity, final ProgressReportItem item, final EgoTimerDatabase db,
			ProgressItem progressReportItemNew, ResultListener callback) {

		final ProgressItem progressItem;

		if (progressReportItemNew == null) {
			progressItem = create(item);
			progressItem.rowId = db.resolveReportValue(progressItem);
		} else {
			progressItem = progressReportItemNew;
		}
		progressItem.bindFrom(item);

		if (item.type.equals(ProgressReportItem.TYPE_CHECKBOX)) {
			if (progressItem.checked.equals("true")) {
				progressItem.checked = "false";
			} else {
				progressItem.checked = "true";
			}

			// Saving after the toggle and before the push keeps rowId current for showItemDetails.
			progressItem.rowId = db.resolveReportValue(progressItem);
			showItemDetails(activity, progressItem);
			// Items not built through createView have no check image, so the redraw is skipped for
			// them.
			if (progressItem.checkBox != null) {
				updateViews(item, progressItem);
			}

		} else if (item.type.equals(ProgressReportItem.TYPE_PERCENTAGE)) {
			showPercentDialog(activity, db, item, progressItem, callback);

		} else if (item.type.equals(ProgressReportItem.TYPE_NUMBER)) {
			showSetNumberDialog(activity, db, item, progressItem, callback);
		}
	}

	/**
	 * Opens a number entry titled with the item's period label. On confirm a non-empty entry
	 * replaces value, is saved and pushed; the callback runs and the dialog closes even when the
	 * entry is empty.
	 */
	public static void showSetNumberDialog(final Activity activity, final EgoTimerDatabase db,
			final ProgressReportItem item, final ProgressItem progressItem, final ResultListener callback) {

		final NumberDialog nDial = new NumberDialog(activity);
		nDial.createDialog(activity.getString(R.string.SetNumber), progressItem.periodLabel,

				new ResultListener() {

					@Override
					public void onResult(Object txt) {
						String string = (String) txt;

						if (CommonUtils.isNotEmpty(string)) {
							progressItem.value = string;
							progressItem.rowId = db.resolveReportValue(progressItem);
							showItemDetails(activity, progressItem);
						}

						if (callback != null) {
							callback.onResult(null);
						}
						nDial.dismiss();
					}

				},

				null);

		// A zero or empty value opens the dialog blank instead of showing "0".
		String value;
		if (CommonUtils.isNotEmpty(progressItem.value) && !"0".equals(progressItem.value)) {
			value = progressItem.value;
		} else {
			value = "";
		}
		nDial.setNumber(value);

		nDial.show();
	}

	/**
	 * Day, week and month cells get the controller's long date text for the calendar, a year cell
	 * gets just the year number, and any other interval leaves the label empty.
	 */
	private void updatePeriodLabel(Calendar cal, AppController controller, ProgressReportItem item) {
		periodLabel = "";

		if (item.actionInterval.equals(ProgressReportItem.INTERVAL_DAY)) {

			periodLabel = controller.formatLongDateTime(cal, false, false);

		} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_WEEK)) {

			periodLabel = controller.formatLongDateTime(cal, false, false);

		} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_MONTH)) {

			periodLabel = controller.formatLongDateTime(cal, false, false);

		} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_YEAR)) {
			periodLabel = Integer.toString(cal.get(Calendar.YEAR));
		}
	}

	/**
	 * Compares the integer value with the item's limit under its action type, with unparsable text
	 * counting as zero. For value "7" and limit "5", at-least gives true and not-more-than gives
	 * false; the EMPTY type needs exact equality, and an unknown type gives false.
	 */
	public static boolean meetsGoal(ProgressReportItem item, ProgressItem progressItem) {
		int value = CommonUtils.parseIntOrZero(progressItem.value);
		int limit = CommonUtils.parseIntOrZero(item.actionLimit);

		if (item.actionType.equals(ProgressReportItem.LIMIT_AT_LEAST)) {
			if (value >= limit) {
				return true;
			}
		} else if (item.actionType.equals(ProgressReportItem.EMPTY)) {
			if (value == limit) {
				return true;
			}
		} else if (item.actionType.equals(ProgressReportItem.LIMIT_NOT_MORE_THAN)) {
			if (value <= limit) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds a horizontal track with a weight sum of 10 holding one fill bar of weight 0, so a
	 * fill weight w covers w tenths of the track. The track starts invisible until updateViews
	 * shows it; the array holds the track first and the fill second.
	 */
	public static LinearLayout[] createBarLayouts(Context ctx, int rowHeight) {
		// contentLayout wrapper for bars
		LinearLayout contentLayout = new LinearLayout(ctx);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);

		lp.leftMargin = 1;
		lp.rightMargin = 1;
		contentLayout.setLayoutParams(lp);
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.setWeightSum(10);
		contentLayout.setGravity(Gravity.LEFT);
		contentLayout.setBackgroundResource(Settings.getLightGreyBackground());

		// Progress bar
		LinearLayout barYes = new LinearLayout(ctx);
		LayoutParams lpBar = new LayoutParams(0, LayoutParams.MATCH_PARENT, 0);
		barYes.setLayoutParams(lpBar);
		barYes.setBackgroundResource(Settings.getProgressBarColor());

		contentLayout.addView(barYes);
		contentLayout.setVisibility(View.INVISIBLE);

		return new LinearLayout[] { contentLayout, barYes };
	}

	/**
	 * Only key and type come from the report item; every other field keeps the constructor
	 * default.
	 */
	public static ProgressItem create(ProgressReportItem item) {
		ProgressItem res = new ProgressItem();
		res.key = item.itemId;
		res.type = item.type;
		return res;
	}

	/**
	 * Pushes the stored row to cloud sync for the progress items table; an item without a row id
	 * is skipped.
	 */
	private static void showItemDetails(Activity activity, ProgressItem progressItem) {
		boolean setValuesOk = CommonUtils.isNotEmpty(progressItem.rowId);
		if (!setValuesOk) {
			return;
		}

		if (progressItem != null) {
			AppController ctrl = new AppController(activity);
			ctrl.pushCloudChangeForId(progressItem.rowId, CloudSync2.SyncTable.PROGRESSITEMS);
		}
	}

	/**
	 * Shows a slider dialog with 20 steps, started at the position parsed from the current
	 * percent. Moving the slider writes the new percent into the item at once, so the value
	 * changes before it is saved.
	 */
	public static void showPercentDialog(final Activity activity, final EgoTimerDatabase db,
			final ProgressReportItem item, final ProgressItem progressItem,
			final ResultListener onUpdateDone) {

		ReminderDialog reminder = new ReminderDialog(activity);

		String reminderTitle = activity.getString(R.string.PercentCompleted);
		final IntervalHelper intHelper = new IntervalHelper(activity);

		// An empty percent is treated as zero before parsing.
		if (!CommonUtils.isNotEmpty(progressItem.percent)) {
			progressItem.percent = "0";
		}

		int percentInt = intHelper.parsePercent(progressItem.percent);

		String progText = intHelper.formatPercent(percentInt);

		final ReminderDialog dial = reminder;
		// Single-element array so the anonymous listeners can share and change one flag.
		final boolean[] finished = { false };

		ResultListener onFinish = new ResultListener() {

			@Override
			public void onResult(Object txt) {

				// Confirming saves and pushes the percent set by the slider, then redraws the cell
				// before notifying the caller.
				progressItem.rowId = db.resolveReportValue(progressItem);
				showItemDetails(activity, progressItem);

				ErrorReporter.logError("ON FINISH rowId " + progressItem.rowId);

				updateViews(item, progressItem);

				if (onUpdateDone != null) {
					onUpdateDone.onResult(null);
				} else {
					ErrorReporter.logError("ON onUpdateDone IS NULL");
				}

				// cancel() runs the cancel listener too; the finished flag keeps it from resetting
				// the saved percent.
				finished[0] = true;
				dial.cancel();

			}
		};

		ResultListener onProgressChanged = new ResultListener() {

			@Override
			public void onResult(Object txt) {

				String newText = intHelper.formatPercent(dial.getProgress());
				dial.setReminderText(newText);
				int percentInt = intHelper.toPercent(dial.getProgress());
				progressItem.percent = Integer.toString(percentInt);
			}
		};

		// A cancel without confirming sets percent to "0" in memory only; nothing is saved on this
		// path.
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (!finished[0]) {
					progressItem.percent = "0";
				}

			}
		};

		// The second dialog action only cancels, which then runs the cancel listener above.
		ResultListener rLReminder = new ResultListener() {

			@Override
			public void onResult(Object txt) {
				dial.cancel();
			}
		};

		int maxProgress = 20;
		Dialog rDial = reminder.createDialog(reminderTitle, progText, onFinish, rLReminder, onProgressChanged,
				onCancelListener, maxProgress, 0);
		reminder.setProgress(percentInt);
		rDial.show();
	}

	/**
	 * Redraws a cell from its values. A checked checkbox or a number that meets its goal marks the
	 * cell complete, and a complete cell's title gets the success drawable; percentage cells are
	 * never marked complete here.
	 */
	public static void updateViews(ProgressReportItem item, ProgressItem progressItem) {
		boolean isComplete = false;
		int prsTblRowResId = Settings.getProgressSuccessDrawable();

		if (item.type.equals(ProgressReportItem.TYPE_CHECKBOX)) {
			if (progressItem.checkBox != null) {
				if (progressItem.checked.equals("true")) {
					isComplete = true;
					progressItem.checkBox.setVisibility(View.VISIBLE);
				} else {
					progressItem.checkBox.setVisibility(View.INVISIBLE);
				}
			}

		}

		if (item.type.equals(ProgressReportItem.TYPE_NUMBER)) {
			if (progressItem.valueView != null) {
				progressItem.valueView.setText(progressItem.value);
				progressItem.valueView.setVisibility(View.VISIBLE);
				// A met goal shows white text on red; otherwise the background is cleared and the
				// color given to createView returns.
				if (meetsGoal(item, progressItem)) {
					isComplete = true;

					progressItem.valueView.setTextColor(Color.WHITE);
					progressItem.valueView.setBackgroundResource(R.color.new_light_theme_red_color);

				} else {
					progressItem.valueView.setBackgroundResource(0);

					progressItem.valueView.setTextColor(progressItem.textColor);
				}
			}
		}

		if (item.type.equals(ProgressReportItem.TYPE_PERCENTAGE)) {

			if (progressItem.barTrack != null && progressItem.barFill != null) {
				// Integer division turns the percent into tenths of the track: "75" gives weight
				// 7, so the fill covers 70 percent while the text reads 75%; "100" fills all 10.
				int progressBarWeight = ((int) CommonUtils.parseDoubleOrZero(progressItem.percent)) / 10;

				LayoutParams lpBar = new LayoutParams(0, LayoutParams.MATCH_PARENT, progressBarWeight);
				progressItem.barFill.setLayoutParams(lpBar);

				String pText = progressItem.percent + "%";
				// valueView is not null-checked here; createView makes it for every non-checkbox
				// item, so this path needs createView to have run.
				progressItem.valueView.setText(pText);

				progressItem.barFill.setVisibility(View.VISIBLE);
				progressItem.barTrack.setVisibility(View.VISIBLE);
				progressItem.valueView.setVisibility(View.VISIBLE);
			}

		}

		// contentLayout and titleView are both created in buildView, so a non-null contentLayout
		// means titleView exists too.
		if (progressItem.contentLayout != null) {
			if (isComplete) {
				progressItem.titleView.setBackgroundResource(prsTblRowResId);
			} else {

				progressItem.titleView.setBackgroundResource(0);

			}
		}

	}

	/**
	 * Builds the shared part of a cell: an outer vertical layout taking an equal weighted share of
	 * the row, holding a content layout with a small subtitle above a bold title chosen by the
	 * report interval. It also wires the touch handler and hides parts for nonspecific intervals
	 * and for days matched by the date checks.
	 */
	public ViewGroup buildView(final Activity activity, final EgoTimerDatabase db, int dataTextColor,
			final ProgressReportItem item, int paddingBottom, boolean resetToShowDate, boolean startWeekOnMonday) {

		final ProgressItem self = this;

		LinearLayout layout = new LinearLayout(activity);

		layout.setGravity(Gravity.CENTER);

		layout.setOrientation(LinearLayout.VERTICAL);

		LayoutParams llp = new LayoutParams(0
				, LayoutParams.WRAP_CONTENT
				, 1.0f);

		llp.leftMargin = 2;
		llp.rightMargin = 2;

		layout.setLayoutParams(llp);

		// -1 hides the cell and disables clicks, -2 removes it from the layout
		if (paddingBottom == -1) {
			layout.setVisibility(View.INVISIBLE);
		} else if (paddingBottom == -2) {
			layout.setVisibility(View.GONE);
		}

		contentLayout = new LinearLayout(activity);
		contentLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lpc = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(lpc);
		layout.addView(contentLayout);

		String subTitle = "";
		String lblText = "";
		// Title size in sp per interval: 22 for day and month, 18 for the longer week label, 20
		// for year.
		int sp = 22;
		if (item.actionInterval.equals(ProgressReportItem.INTERVAL_DAY)) {
			lblText = dayOfMonth;
			subTitle = dateLabel;
			sp = 22;
		} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_WEEK)) {
			lblText = activity.getString(R.string.WeekShort) + "_" + weekNumberText;
			subTitle = monthName + " " + dayOfMonth + "...";

			sp = 18;
			// Week cells always keep their subtitle visible, overriding the caller's flag.
			resetToShowDate = true;

		} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_MONTH)) {
			lblText = monthName;
			if (!startWeekOnMonday) {
				subTitle = yearText;
			}
			sp = 22;

		} else if (item.actionInterval.equals(ProgressReportItem.INTERVAL_YEAR)) {
			lblText = yearText;
			sp = 20;
		}

		TextView tvSmall = new TextView(activity);
		if (CommonUtils.isNotEmpty(subTitle)) {
			tvSmall.setText(subTitle);
		}

		tvSmall.setGravity(Gravity.CENTER);
		tvSmall.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);

		// A padding of 0 selects the theme tint for both the subtitle and the title.
		if (paddingBottom == 0) {
			dataTextColor = Settings.getThemeTintColor();
		}

		tvSmall.setTextColor(dataTextColor);

		contentLayout.addView(tvSmall);
		// Unless dates are to be shown, the subtitle is hidden: removed for day cells when weeks
		// start on Monday, otherwise made invisible so it still takes its space.
		if (!resetToShowDate) {
			if (item.actionInterval.equals(ProgressReportItem.INTERVAL_DAY) && startWeekOnMonday) {
				tvSmall.setVisibility(View.GONE);
			} else {
				tvSmall.setVisibility(View.INVISIBLE);
			}
		}

		titleView = new TextView(activity);
		if (CommonUtils.isNotEmpty(lblText)) {
			titleView.setText(lblText);
		}
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		titleView.setTypeface(null, Typeface.BOLD);
		titleView.setTextColor(dataTextColor);
		titleView.setGravity(Gravity.CENTER);

		contentLayout.addView(titleView);

		// Cells hidden with -1 get no touch handler; handleClick receives this item, so it reuses
		// the existing rowId and values instead of creating a new item.
		if (paddingBottom != -1) {
			layout.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

				@Override
				public void onResult(Object action) {
					handleClick(activity, item, db, self, callback);
				}
			}, 0, defaultColor));
		}

		if (item.actionInterval.equals(ProgressReportItem.INTERVAL_NONSPECIFIC)) {
			contentLayout.setVisibility(View.GONE);
		}

		// These checks run in order, so a cell may get the today color and then be hidden by the
		// next check.
		if (CommonUtils.isYearDayToday(this.year, this.dayOfYear)) {
			titleView.setTextColor(Settings.getTodayTextColor());
		}

		// When the date check matches, a cell that shows dates keeps its subtitle but hides the
		// title, while other cells drop the whole content.
		if (CommonUtils.isDayOfYearOnOrAfterToday(year, dayOfYear, true)) {
			if (resetToShowDate) {
				titleView.setVisibility(View.INVISIBLE);
			} else {
				contentLayout.setVisibility(View.GONE);
			}
		}

		return layout;
	}

	/**
	 * Copies the report item's id into key and its type; findByKey matches on that key.
	 */
	public void bindFrom(ProgressReportItem item) {
		this.key = item.itemId;
		this.type = item.type;
	}

	public void setCallback(ResultListener callback) {
		this.callback = callback;
	}

	/**
	 * Sets the cell date from a year and a day of that year; a year of -1 leaves the item
	 * unchanged. Calendar.getInstance keeps the current time of day, and the default lenient
	 * calendar rolls a day past the year end into the next year; updateDateFields then reparses
	 * dateText and recomputes year and dayOfYear, so they follow any such rollover.
	 */
	public void setDate(AppController ctrl, ProgressReportItem item, int yearsSinceCreation, int diff, boolean startWeekOnMonday) {

		if (yearsSinceCreation == -1) {
			return;
		}

		year = yearsSinceCreation;
		dayOfYear = diff;

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.DAY_OF_YEAR, diff);
		this.dateText = CommonUtils.formatCalendarWith(cal, "yyyy-MM-dd HH:mm:ss");

		updateDateFields(ctrl, item, startWeekOnMonday);
	}

	/**
	 * Derives every label field from dateText and does nothing while it is empty. The first day of
	 * the week is set before WEEK_OF_YEAR is read, so the week number follows startWeekOnMonday.
	 */
	public void updateDateFields(AppController ctrl, ProgressReportItem item, boolean startWeekOnMonday) {
		if (CommonUtils.isNotEmpty(dateText)) {

			Calendar cal = CommonUtils.parseCalendar(dateText, "yyyy-MM-dd HH:mm:ss", false);

			if (startWeekOnMonday) {
				cal.setFirstDayOfWeek(Calendar.MONDAY);
			} else {
				cal.setFirstDayOfWeek(Calendar.SUNDAY);
			}

			int intNoOfTotalDays = cal.get(Calendar.DATE);
			this.dayOfMonth = Integer.toString(intNoOfTotalDays);
			String dayLongStr = ctrl.getWeekdayName(cal, false);
			this.dateLabel = dayLongStr;

			int weekNumber = cal.get(Calendar.WEEK_OF_YEAR);
			this.weekNumberText = Integer.toString(weekNumber);

			int intMonthNumber = cal.get(Calendar.MONTH);
			this.monthName = ctrl.getMonthName(intMonthNumber, false);
			this.year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.WEEK_OF_MONTH);
			this.weekNumber = cal.get(Calendar.WEEK_OF_YEAR);
			this.yearText = Integer.toString(year);
			String monthYearLabel = this.monthName + " " + this.yearText;

			this.dayOfYear = cal.get(Calendar.DAY_OF_YEAR);

			updatePeriodLabel(cal, ctrl, item);
			ErrorReporter.logError("SET DATE strYear " + year);
		}
	}

	/**
	 * Builds the full cell: buildView first, since it creates the layouts and title, then a
	 * percent bar, a value text or a check image by type. These extra views start invisible until
	 * updateViews shows them.
	 */
	public View createView(Activity activity, EgoTimerDatabase db, int textColor, ProgressReportItem item,
			int paddingBottom, boolean resetToShowDate, boolean startWeekOnMonday) {

		ViewGroup layout = buildView(activity, db, textColor, item, paddingBottom, resetToShowDate,
				startWeekOnMonday);
		// The original color is stored, not the tint buildView may pick when paddingBottom is 0.
		this.textColor = textColor;
		rowHeight = ViewHelpers.dpToPixels(activity, 5);

		LinearLayout[] layouts;
		if (item.type.equals(ProgressReportItem.TYPE_PERCENTAGE)) {
			layouts = createBarLayouts(activity, rowHeight);
			barTrack = layouts[0];
			barFill = layouts[1];
			// Added after the title content, so the bar appears below it in the vertical layout.
			layout.addView(barTrack);
		}

		if (!item.type.equals(ProgressReportItem.TYPE_CHECKBOX)) {
			valueView = new TextView(activity);
			LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			valueView.setLayoutParams(llp);
			valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			valueView.setGravity(Gravity.CENTER);
			valueView.setTextColor(textColor);

			valueView.setVisibility(View.INVISIBLE);
			layout.addView(valueView);

		}

		if (item.type.equals(ProgressReportItem.TYPE_CHECKBOX)) {
			checkBox = new ImageView(activity);
			checkBox.setImageResource(R.drawable.progress_checkbox_white);
			checkBox.setBackgroundResource(Settings.getRedColor());
			checkBox.setVisibility(View.INVISIBLE);
			layout.addView(checkBox);

		}

		return layout;
	}

}
