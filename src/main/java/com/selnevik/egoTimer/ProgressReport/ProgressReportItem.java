/*
 * Models one progress report linked to a parent record (a task, goal, category, subtask or note)
 * and builds the Android views that show its entries over recent days, weeks, months or years. A
 * report comes from `create`, which stamps the current UTC time as its start, or from
 * `loadByRowId`, which reads a database row. Either way, `parseStartDate` caches the start as
 * local day-of-year, year, week and month fields. Each `addRecent*View` method works out a date
 * window, loads `ProgressItem` rows through `loadEntries` and `readEntries`, and passes them to
 * `addDayViews` or `addDayViewsWithRange`. Those methods walk the window one interval at a time
 * and add one view per step, marking steps before the start or after the current bound. Deleting
 * goes through `confirmDelete`, which hides the report and then calls the refresh listener.
 */
package com.selnevik.egoTimer.ProgressReport;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditCategory;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ImageTouchListener;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Each instance holds one report's fields as strings, as read from the cursor. The public static
 * constants define the allowed values for `type`, `actionType` and `actionInterval`, which are
 * always compared with `equals`.
 */
public class ProgressReportItem {

    /**
     * Allowed values of `type`; a new report starts as a checkbox report.
     */
    public static String TYPE_CHECKBOX = "checkbox";
    public static String TYPE_NUMBER = "number";
    public static String TYPE_PERCENTAGE = "percentage";

    /**
     * Row id from the `_id` column, empty until `loadByRowId` sets it. `findByTitle` and
     * `containsItem` call `equals` on it, so it must be non-null for every report in the lists
     * they scan.
     */
    public String itemId = "";

    public String title = "";
    public String body = "";
    
    /**
     * Holds one of the `TYPE_*` strings.
     */
    public String type = TYPE_CHECKBOX;
    /**
     * Expected to be "tasks", "goals", "categories", "subtasks" or "notes". Any other value makes
     * the parent lookups return an empty string and sends `openParent` to `EditTask` with no row
     * id.
     */
    public String parentType = "";

    /**
     * Defaults: an "at least" limit of "10" per day. The limit stays a string, and the interval is
     * a day count written as a string.
     */
    public String actionType = LIMIT_AT_LEAST;
    public String actionLimit = "10";
    public String actionInterval = INTERVAL_DAY;

    public String parent = "";

    public static String VALUE_NEW = "new";

    /**
     * A new report starts with status "new" and active "true", both held as strings.
     */
    public String status = VALUE_NEW;
    /**
     * UTC timestamp in "yyyy-MM-dd HH:mm:ss" form. When it is empty, `isStartDatePast` and
     * `isOnDay` return false and `parseStartDate` leaves the cached start fields untouched.
     */
    public String startDate = "";
    public String active = "true";
    public String note = "";

    public ProgressReportItem() {
    }

    /**
     * Returns the parent record's status, not its name, by calling the database status getter that
     * matches `parentType`. A null `parent` or `parentType`, or an unknown type, gives "".
     */
    public String getParentName(EgoTimerDatabase database) {
        String name = "";
        if (parent != null && parentType != null) {
            if (parentType.equals("tasks")) {
                name = database.getTaskStatus(parent);
            } else if (parentType.equals("goals")) {
                name = database.getGoalStatus(parent);
            } else if (parentType.equals("categories")) {
                name = database.getCategoryStatus(parent);
            } else if (parentType.equals("subtasks")) {
                name = database.getSubtaskStatus(parent);
            } else if (parentType.equals("notes")) {
                name = database.getNoteStatus(parent);
            }
        }
        return name;
    }

    /**
     * Opens the edit screen for the parent and passes `parent` as the "RowId" extra. Unlike the
     * lookups, this method has no null check, so `parentType` must be non-null here.
     */
    public void openParent(Activity activity) {

        // Starting from `EditTask` means an unrecognised `parentType` still opens a screen, but
        // with an empty extras bundle.
        Class goTo = EditTask.class;
        Bundle extras = new Bundle();

        if (parentType.equals("tasks")) {
            goTo = EditTask.class;
            extras.putString("RowId", parent);
        } else if (parentType.equals("goals")) {
            goTo = EditGoal.class;
            extras.putString("RowId", parent);
        } else if (parentType.equals("categories")) {
            goTo = EditCategory.class;
            extras.putString("RowId", parent);
        } else if (parentType.equals("subtasks")) {
            goTo = EditSubTask.class;
            extras.putString("RowId", parent);
        } else if (parentType.equals("notes")) {
            goTo = EditNote.class;
            extras.putString("RowId", parent);
        }

        Intent intent = new Intent(activity, goTo);
        intent.putExtras(extras);
        activity.startActivity(intent);
    }

    /**
     * Returns false when there is no start date; otherwise the raw UTC string is handed to
     * `CommonUtils` along with its format.
     */
    public boolean isStartDatePast() {
        if (!CommonUtils.isNotEmpty(startDate)) return false;
        return CommonUtils.isDateOnOrAfter(startDate, "yyyy-MM-dd HH:mm:ss", true);
    }

    /**
     * Cached by `parseStartDate` from `startDate`. Until then they hold 1, so comparisons run
     * against day 1 of year 1.
     */
    int startDay = 1;
    int startYear = 1;

    /**
     * Returns the `isEarlierThan` comparison of the given day against the cached start day. An
     * empty `startDate` short-circuits to false.
     */
    public boolean isOnDay(int day, int year) {
        if (!CommonUtils.isNotEmpty(startDate)) return false;
        return CommonUtils.isEarlierThan(day, year, startDay, startYear);
    }

    int startWeek = 1;
    /**
     * Zero-based, like `Calendar.MONTH`, so 0 is January.
     */
    int startMonth = 0;

    /**
     * Compares a zero-based month against the cached start month. There is no empty-date guard, so
     * before parsing it compares against month 0 of year 1. `addDayViewsWithRange` treats the
     * result as "before the report start".
     */
    public boolean isOnMonth(int month, int year) {
        return CommonUtils.isEarlierThan(month, year, startMonth, startYear);
    }

    /**
     * Same comparison by week of year. `addDayViewsWithRange` uses it for weekly reports to decide
     * whether a step lies before the start.
     */
    public boolean isOnWeek(int week, int year) {
        return CommonUtils.isEarlierThan(week, year, startWeek, startYear);
    }

    /**
     * Same dispatch on `parentType` as `getParentName`, but it reads the parent's title. An
     * unknown type or a null field yields "".
     */
    public String getParentTitle(EgoTimerDatabase database) {
        String name = "";
        if (parent != null && parentType != null) {
            if (parentType.equals("tasks")) {
                name = database.getTaskTitle(parent);
            } else if (parentType.equals("goals")) {
                name = database.getGoalTitle(parent);
            } else if (parentType.equals("categories")) {
                name = database.getCategoryTitle(parent);
            } else if (parentType.equals("subtasks")) {
                name = database.getSubtaskTitle(parent);
            } else if (parentType.equals("notes")) {
                name = database.getNoteTitle(parent);
            }
        }
        return name;
    }

    /**
     * Converts the stored UTC timestamp to local time, parses it into a `Calendar` and caches four
     * fields from it. Any code that changes `startDate` must call this afterwards, as
     * `setStartDate` and `loadByRowId` do. For example, a local start day in February gives
     * `startMonth` 1, because `MONTH` is zero-based.
     */
    public void parseStartDate() {
        if (!CommonUtils.isNotEmpty(startDate)) return;
        String timezoneDateString = CommonUtils.formatDateFromUtc(startDate, "yyyy-MM-dd HH:mm:ss");

        Calendar cal = CommonUtils.parseCalendar(timezoneDateString, "yyyy-MM-dd HH:mm:ss", false);
        startDay = cal.get(Calendar.DAY_OF_YEAR);
        startYear = cal.get(Calendar.YEAR);
        // `WEEK_OF_YEAR` follows the default `Calendar`'s locale rules for the first day of the
        // week. `isOnWeek` compares against this value.
        startWeek = cal.get(Calendar.WEEK_OF_YEAR);
        startMonth =  cal.get(Calendar.MONTH);
    }

    /**
     * A report is active only when its parent has a non-empty status other than "deleted",
     * "deleted_forever", "completed" or "inactive". A parent that cannot be found gives an empty
     * status and so counts as inactive.
     */
    public boolean isActive(EgoTimerDatabase database) {
        String parentStatus = this.getParentName(database);
        if (!CommonUtils.isNotEmpty(parentStatus)) return false;
        if (parentStatus.equals("deleted")
                || parentStatus.equals("deleted_forever")
                || parentStatus.equals("completed")
                || parentStatus.equals("inactive")
                ) {
            return false;
        }
        return true;
    }

    /**
     * The title always comes from the parent record, never from the report row. `nullToEmpty`
     * keeps it non-null for `setText`.
     */
    public void loadParentTitle(EgoTimerDatabase database) {
        this.title = this.getParentTitle(database);
        this.title = CommonUtils.nullToEmpty(title);
    }

    /**
     * Values of `actionType`.
     */
    public static String LIMIT_AT_LEAST = "at_least";
    public static String LIMIT_NOT_MORE_THAN = "not_more_than";

    public static String EMPTY = "";

    /**
     * Day counts written as strings and matched with `equals`. "30" selects whole calendar months
     * and "365" whole years in `advanceByInterval`, not fixed numbers of days.
     */
    public static String INTERVAL_DAY="1";
    public static String INTERVAL_WEEK="7";
    public static String INTERVAL_MONTH="30";
    public static String INTERVAL_YEAR="365";

    /**
     * Inflates a report header row. The title is the report's title or the generic label, and the
     * body line is hidden when empty. Tapping the title opens the parent, the arrow calls
     * `callback` with null, and the cross asks to delete before calling `deleteListener`.
     */
    public static View createReviewItemView(final android.app.Activity activity,
                                            final EgoTimerDatabase database, LayoutInflater inflater,
                                            final ProgressReportItem reportItem,
                                            boolean showTitle,
                                            final ResultListener callback,
                                            final ResultListener deleteListener,
                                            int fontColor
    ) {

        View v = inflater.inflate(com.selnevik.egoTimerLight.R.layout.progress_item_review, null);

        final ImageView imgBtnDelete = (ImageView) v.findViewById(com.selnevik.egoTimerLight.R.id.imgDelete);
        final ImageView imgBtnOverview = (ImageView) v.findViewById(com.selnevik.egoTimerLight.R.id.imgOverview);

        TextView txtTitle = (TextView) v.findViewById(com.selnevik.egoTimerLight.R.id.txtTitle);
        TextView txtBody = (TextView) v.findViewById(com.selnevik.egoTimerLight.R.id.txtBody);


        // Icons follow the theme: the cross has a light-theme and a grey variant, and the arrow
        // image comes from `Settings`.
        imgBtnOverview.setImageResource(Settings.getProgressArrow(false));
        imgBtnDelete.setImageResource(Settings.isLightTheme() ? R.drawable.cross_25 : R.drawable.cross_25_grey);

        if (showTitle) {
            txtTitle.setText(reportItem.title);
        } else {
            txtTitle.setText(activity.getString(R.string.ProgressReport));
        }

        txtTitle.setTypeface(ViewHelpers.getRobotoMedium(activity));
        txtTitle.setTextColor(fontColor);
        txtBody.setTextColor(fontColor);

        // `GONE` removes the empty body line from the layout instead of leaving a blank gap.
        if (CommonUtils.isNotEmpty(reportItem.body)) {
            txtBody.setText(reportItem.body);
        } else {
            txtBody.setVisibility(View.GONE);
        }



        txtTitle.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                reportItem.openParent(activity);
            }
        }, 0, Settings.getSelectorBackground2()));

        // The arrow image is swapped through `ImageTouchListener` using the two `getProgressArrow`
        // variants, and the tap is passed on to `callback`.
        imgBtnOverview.setOnTouchListener(new ImageTouchListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                callback.onResult(null);
            }
        }, Settings.getProgressArrow(false), Settings.getProgressArrow(true)));

        imgBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressReportItem.confirmDelete(activity, database, reportItem, deleteListener);
            }
        });
        // Reports with the empty `INTERVAL_NONSPECIFIC` interval get no overview arrow.
        // `actionInterval` must be non-null for this `equals` call.
        boolean showExpand = false;
        if (reportItem.actionInterval.equals(INTERVAL_NONSPECIFIC)) showExpand=true;
        if (showExpand) {
            imgBtnOverview.setVisibility(View.GONE);
        }


        return v;
    }

    /**
     * Returns a full-width container with only a top margin set. The expanded form lays its
     * children side by side; otherwise they stack vertically.
     */
    public static ViewGroup createLayout(Activity activity, boolean expanded, int marginTop) {
        LinearLayout llExpand = new LinearLayout(activity);
        LinearLayout.LayoutParams lparamsLl = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lparamsLl.topMargin = marginTop;
        llExpand.setLayoutParams(lparamsLl);
        if (expanded) {
            llExpand.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            llExpand.setOrientation(LinearLayout.VERTICAL);
        }
        return llExpand;
    }

    /**
     * Linear scan matching on year and day of year. The first match wins when there are
     * duplicates, and null means that day has no entry.
     */
    private static ProgressItem findEntryByDate(List<ProgressItem> entries, int year, int dayOfYear) {
        for (ProgressItem progressItem : entries) {
            if (progressItem.year == year && progressItem.dayOfYear == dayOfYear) {
                return progressItem;
            }

        }
        return null;
    }

    /**
     * Returns null when the cursor is null or has no rows; otherwise it builds the report from the
     * cursor's current row.
     */
    public static ProgressReportItem loadByRowId(EgoTimerDatabase database, String rowId) {

        Cursor c = database.getProgressReport(rowId);
        if (c == null) return null;
        if (c.getCount() == 0) return null;

        int pParent = c.getColumnIndex("parent");
        int pId = c.getColumnIndex("_id");
        int pParentType = c.getColumnIndex("parent_type");

        // `create` stamps the current time as the start date. That value is only temporary and is
        // replaced from the `start_date` column below.
        ProgressReportItem reportItem = ProgressReportItem.create(c.getString(pParent), c.getString(pParentType));
        reportItem.itemId = c.getString(pId);

        int pType = c.getColumnIndex("type");
        int pBody = c.getColumnIndex("body");

        reportItem.type = c.getString(pType);
        reportItem.body = c.getString(pBody);

        int pActionType = c.getColumnIndex("action_type");
        int pActionInterval = c.getColumnIndex("action_interval");
        int pActionLimit = c.getColumnIndex("action_limit");
        int pStartDate = c.getColumnIndex("start_date");

        reportItem.actionType = c.getString(pActionType);
        reportItem.actionInterval = c.getString(pActionInterval);
        reportItem.actionLimit = c.getString(pActionLimit);

        reportItem.startDate = c.getString(pStartDate);

        // The title comes from the parent, not the report row.
        reportItem.loadParentTitle(database);

        // Must come after `startDate` is read from the row; otherwise the cached start fields
        // would still describe the creation time set by `create`.
        reportItem.parseStartDate();

        c.close();

        return reportItem;
    }

	/**
	 * Builds an unsaved report for a parent. Its start is now in UTC, and `setStartDate` parses it
	 * immediately so the cached start fields describe today.
	 */
	public static ProgressReportItem create(String parent, String parentType) {
		ProgressReportItem item = new ProgressReportItem();
		item.parent = parent;
		item.parentType = parentType;
        item.setStartDate(CommonUtils.currentUtcTimestamp());
		return item;
	}

	/**
	 * A 1-pixel-high, full-width line using the theme's divider background. `FILL_PARENT` is the
	 * older name for `MATCH_PARENT`.
	 */
	public static View createDivider(Activity activity, int marginTop) {
		View v = new View(activity);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, 1);
		v.setBackgroundResource(Settings.getDividerBackground());
		lparams.topMargin = marginTop;
		v.setLayoutParams(lparams);
		return v;
	}

	/**
	 * Matches on `itemId`, not on the title. Null list entries are skipped, and null is returned
	 * when nothing matches.
	 */
	public static ProgressReportItem findByTitle(List<ProgressReportItem> items, String itemId) {
		for (ProgressReportItem item : items) {
			if (item != null && item.itemId.equals(itemId)) {
				return item;
			}
		}
		return null;
	}

    /**
     * Moves the given `Calendar` forward by one step of the report's interval and returns that
     * same object. An unrecognised interval, including the empty non-specific one, leaves it
     * unchanged, so every step of the caller's loop reads the same date.
     */
    private static Calendar advanceByInterval(ProgressReportItem item, Calendar cal) {

        int calType = 0;
        if (item.actionInterval.equals(INTERVAL_DAY)) {
            // Adding to `DAY_OF_MONTH` rolls over into the next month or year, so a day-by-day
            // walk crosses month ends correctly.
            calType=Calendar.DAY_OF_MONTH;
        } else if (item.actionInterval.equals(INTERVAL_WEEK)) {
            calType = Calendar.WEEK_OF_YEAR;
        } else if (item.actionInterval.equals(INTERVAL_MONTH)) {
            calType = Calendar.MONTH;
        } else if (item.actionInterval.equals(INTERVAL_YEAR)) {
            cal.add(Calendar.YEAR, 1);
            return cal;
        } else {
            return cal;
        }
        cal.add(calType, 1);

        return cal;
    }

    /**
     * Queries this report's rows in a time range and converts them. Every caller in this class
     * passes an empty `endTime`.
     */
    public static List<ProgressItem> loadEntries(EgoTimerDatabase database, AppController controller, ProgressReportItem reportItem, String startTime, String endTime, boolean isExpand) {
        Cursor cur = database.getProgressItemsInRange(reportItem.itemId, startTime, endTime);
        return readEntries(controller, reportItem, cur , isExpand);
    }

    /**
     * Returns an empty list for a null cursor. Otherwise it reads from the cursor's current
     * position until past the last row. Each row becomes a `ProgressItem` tied to the report, and
     * `updateDateFields` runs on it before it is stored. The cursor is closed here, so callers
     * must not reuse it.
     */
    private static List<ProgressItem> readEntries(AppController controller, ProgressReportItem reportItem, Cursor cur, boolean isExpand) {
        List<ProgressItem> entries = new ArrayList<ProgressItem>();
        if (cur == null) return entries;

        while (!cur.isAfterLast()) {

            ProgressItem item = ProgressItem.create(reportItem);
            item.rowId = cur.getString(cur.getColumnIndex("_id"));
            item.text = cur.getString(cur.getColumnIndex("title"));
            item.key = cur.getString(cur.getColumnIndex("parent"));
            item.type = cur.getString(cur.getColumnIndex("type"));
            item.dateText = cur.getString(cur.getColumnIndex("dateGT"));
            item.state = cur.getString(cur.getColumnIndex("status"));
            item.checked = cur.getString(cur.getColumnIndex("success"));
            item.percent = cur.getString(cur.getColumnIndex("percent"));
            item.value = cur.getString(cur.getColumnIndex("action_number"));

            item.updateDateFields(controller, reportItem, isExpand);

            entries.add(item);
            cur.moveToNext();
        }
        cur.close();
        return entries;
    }

    /**
     * Confirming hides the report through `hideProgressReport` rather than deleting the row, then
     * calls `refresh` and closes the dialog. Cancelling only closes it. `refresh` must be
     * non-null.
     */
    public static void confirmDelete(final android.app.Activity activity, final EgoTimerDatabase database, final ProgressReportItem reportItem, final ResultListener refresh) {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.createDialog(activity.getString(R.string.DeleteProgressReport) + ":", reportItem.body, new ResultListener() {
            @Override
            public void onResult(Object result) {
                database.hideProgressReport(reportItem.itemId);
                refresh.onResult(null);
                dialog.dismiss();
            }
        }, new ResultListener() {
            @Override
            public void onResult(Object result) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The empty interval, used for reports with no fixed period. It hides the overview arrow, and
     * `getIntervalCount` gives it 5 steps.
     */
    public static String INTERVAL_NONSPECIFIC = "";

    /**
     * Adds a percentage bar and a centred label to `llExpand`. The shown value comes from the
     * first stored progress item; when there is none, a fresh item is created and the database
     * fills in its value. Touching the container opens the percent dialog for that item.
     */
    public static void addPercentageView(final Activity activity, final EgoTimerDatabase database, final AppController controller, final ProgressReportItem reportItem, final ViewGroup llExpand, final ResultListener refresh, int fontColor, int marginTop) {

        LinearLayout[] entry = ProgressItem.createBarLayouts(activity, marginTop);

        LinearLayout llOuter = entry[0];
        LinearLayout llInner = entry[1];

        llExpand.addView(llOuter);


        final TextView label = new TextView(activity);
        label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        label.setTextColor(fontColor);

        llExpand.addView(label);

        // The query is not limited by date, so "current" means whichever row the cursor returns
        // first.
        final List<ProgressItem> items = readEntries(controller, reportItem, database.getProgressItems(reportItem.itemId), false);
        ProgressItem currentProgressItem = null;
        if (items.size() > 0) {
            currentProgressItem = items.get(0);
        }

        // No stored entry yet: `resolveReportValue` is asked to supply the value for a new item so
        // the bar still has something to show.
        if (currentProgressItem == null) {
            currentProgressItem = ProgressItem.create(reportItem);
            database.resolveReportValue(currentProgressItem);
        }

        final ProgressItem currentProgressItemFinal = currentProgressItem;

        currentProgressItem.setCallback(refresh);

        // The cast truncates and the integer division drops the last digit. For example, "75.9"
        // becomes 75 and then a weight of 7, while "5" becomes 0. Text that is not a number counts
        // as 0.
        int value = (int) CommonUtils.parseDoubleOrZero(currentProgressItem.percent);
        value = value / 10;
        LinearLayout.LayoutParams procDoneParams = new LinearLayout.LayoutParams(0,
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, value); //use this to set weight
        llInner.setLayoutParams(procDoneParams);
        llInner.setVisibility(View.VISIBLE);
        llOuter.setVisibility(View.VISIBLE);
        // The label shows the raw percent string, so it can read "75.9%" while the bar uses weight
        // 7.
        label.setText(currentProgressItem.percent + "%");


        llExpand.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
            @Override
            public void onResult(Object result) {
                ProgressItem.showPercentDialog(activity, database, reportItem, currentProgressItemFinal, refresh);
            }
        }, 0, ProgressItem.defaultColor));
    }

    /**
     * Starts at the first day of the month five months back, so the window covers six months
     * including the current one, matching the 6 steps for monthly reports. Run on any day of July,
     * the window starts on the first of February. Today is the upper bound, so later steps in the
     * current month are marked as future.
     */
    public static void addRecentMonthsView(Activity activity, EgoTimerDatabase database, AppController controller, ProgressReportItem reportItem, ViewGroup llExpand, ResultListener callback, int fontColor, boolean isExpandedView) {
        Calendar today = Calendar.getInstance();
        int todayDay = today.get(Calendar.DAY_OF_YEAR);
        int todayYear = today.get(Calendar.YEAR);


        Calendar startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.MONTH, -5);
        CommonUtils.setStartOfMonth(startCalendar);

        String startTime = CommonUtils.formatCalendar(startCalendar, "yyyy-MM-dd HH:mm:ss");
        int startDayOfYear = startCalendar.get(Calendar.DAY_OF_YEAR);
        int startYear = startCalendar.get(Calendar.YEAR);
        String endTime = "";


        List<ProgressItem> entries = loadEntries(database, controller, reportItem, startTime, endTime, isExpandedView);

        // The `showDate` passed here is false, but for monthly reports the loop replaces it with
        // true on January steps.
        addDayViewsWithRange(activity, database, controller, entries, reportItem, llExpand, callback, fontColor, startDayOfYear, startYear, todayDay, todayYear, false, false, false, -1, -1);
    }

    /**
     * Covers seven days: six days back at the start of the day, through today. The current-day
     * bound is passed as -1 and -1.
     */
    public static void addRecentWeekView(Activity activity, EgoTimerDatabase database, AppController controller, ProgressReportItem reportItem, ViewGroup llExpand, ResultListener callback, int fontColor, boolean showDate, boolean isExpand) {

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.DATE, -6);
        CommonUtils.setStartOfDay(startCalendar);

        String startTime =  CommonUtils.formatCalendar(startCalendar, "yyyy-MM-dd HH:mm:ss");
        int startDayOfYear = startCalendar.get(Calendar.DAY_OF_YEAR);
        int startYear = startCalendar.get(Calendar.YEAR);
        String endTime = "";


        List<ProgressItem> entries = loadEntries(database, controller, reportItem, startTime, endTime, isExpand);

        addDayViews(activity, database, controller, entries, reportItem, llExpand, callback, fontColor, startDayOfYear, startYear, -1, -1, showDate, isExpand);
    }

    /**
     * Always renders exactly 7 consecutive days. A day before the report start is marked -1, a day
     * after the current bound 0, and any other day 1. Each day shows its stored entry, or a
     * placeholder item dated to that day.
     */
    private static void addDayViews(Activity activity, EgoTimerDatabase database, AppController controller, List<ProgressItem> entries, ProgressReportItem reportItem, ViewGroup llExpand, ResultListener callback, int fontColor, int startDayOfYear, int startYear, int currentDayOfYear, int currentYear, boolean showDate, boolean isExpand) {
        // Only the year and day of year are set, so the time of day stays at the moment of the
        // call.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, startYear);
        cal.set(Calendar.DAY_OF_YEAR, startDayOfYear);


        for (int i=0;i<7;i++) {
            int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            int year = cal.get(Calendar.YEAR);
            int isSpecific = 1;
            if (CommonUtils.isEarlierThan(dayOfYear, year, reportItem.startDay, reportItem.startYear)) {
                isSpecific = -1;
            } else if (CommonUtils.isLaterThan(dayOfYear, year, currentDayOfYear, currentYear)) {
                isSpecific = 0;
            }



            // A stored entry keeps its own data; only days without one get a placeholder below.
            ProgressItem item = findEntryByDate(entries, year, dayOfYear);


            ProgressItem itemFinal;
            View v = null;
            if (item != null) {
                item.setCallback(callback);
                v = item.createView(activity, database, fontColor, reportItem, isSpecific, showDate, false);
                ProgressItem.updateViews(reportItem, item);
            }
            if (item == null){
                itemFinal = ProgressItem.create(reportItem);
                itemFinal.setCallback(callback);
                itemFinal.setDate(controller, reportItem, year, dayOfYear, isExpand);
                v = itemFinal.createView(activity, database, fontColor, reportItem, isSpecific, showDate, false);

            }

            llExpand.addView(v);

            cal.add(Calendar.DATE, 1);
        }

    }

    /**
     * Walks from the start date for `getIntervalCount` steps, moving by the report's interval each
     * time. For each step it finds the matching entry, works out its visibility flag and appends a
     * view. Unless `irregularIntervals` is set, the range bounds passed in are replaced by the
     * report's own start, so callers pass -1 for them.
     */
    public static void addDayViewsWithRange(Activity activity, EgoTimerDatabase database, AppController controller, List<ProgressItem> entries, ProgressReportItem reportItem, ViewGroup llExpand, ResultListener callback, int fontColor, int startDayOfYear, int startYear, int currentDayOfYear, int currentYear, boolean showDate, boolean isExpand, boolean irregularIntervals, int startDayOfReportRange, int startYearOfReportRange) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, startYear);
        cal.set(Calendar.DAY_OF_YEAR, startDayOfYear);
		// The time of day is reset before stepping, unlike in `addDayViews`.
		CommonUtils.setStartOfDay(cal);

        // Gives 7 days, 4 weeks, 6 months or 5 years; any other interval also gets 5.
        int loopCount = getIntervalCount(reportItem);

        for (int i=0;i<loopCount;i++) {
            int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);


            // For monthly reports, the date is shown only on January steps, which marks where a
            // new year starts in the row. Other intervals keep the caller's `showDate`.
            if (reportItem.actionInterval.equals(INTERVAL_MONTH) ) {
                if (month == 0) {
                    showDate = true;
                } else {
                    showDate = false;
                }
            }


            ProgressItem item = null;

            // Weekly entries can fall on any day of their week, so they are matched by year and
            // week number. All other intervals need the exact day of the step.
            if (reportItem.actionInterval.equals(INTERVAL_WEEK)) {
                item = findEntryByWeek(entries, year, weekOfYear);
            } else {
                item = findEntryByDate(entries, year, dayOfYear);
            }


            if (!irregularIntervals) {
                startDayOfReportRange = reportItem.startDay;
                startYearOfReportRange = reportItem.startYear;
            }

            // 1 means the step is shown normally; -1 marks it as before the start or in the
            // future.
            int isSpecific = 1;
            boolean isOnOrAfterDate = !CommonUtils.isEarlierThan(dayOfYear, year, startDayOfReportRange, startYearOfReportRange)
                    && !CommonUtils.isLaterThan(dayOfYear, year, currentDayOfYear, currentYear);
            // In irregular mode, only daily steps outside the range are marked -1 by the range
            // check. Week, month and year steps are marked only when they lie after the current
            // bound.
            if (irregularIntervals) {
                if (!isOnOrAfterDate && reportItem.actionInterval.equals(INTERVAL_DAY)) {
                    isSpecific = -1;
                }
                if(reportItem.actionInterval.equals(INTERVAL_WEEK) || reportItem.actionInterval.equals(INTERVAL_MONTH)
                        || reportItem.actionInterval.equals(INTERVAL_YEAR)) {
                    if (CommonUtils.isLaterThan(dayOfYear, year, currentDayOfYear, currentYear)) {
                        CommonUtils.logDebug("IS AFTER - SET INVISIBLE");
                        isSpecific = -1;
                    }
                }
            }

            // In regular mode, the before-start check matches the interval. Weekly and monthly
            // steps use the cached start week or month, yearly steps compare only the year, and
            // other intervals use the exact start day.
            if (!irregularIntervals) {
                // true when this interval lies before the report's start
                boolean isBeforeStart;
                if (reportItem.actionInterval.equals(INTERVAL_WEEK)) {
                    isBeforeStart = reportItem.isOnWeek(weekOfYear, year);
                } else if (reportItem.actionInterval.equals(INTERVAL_MONTH)) {
                    isBeforeStart = reportItem.isOnMonth(month, year);
                } else if (reportItem.actionInterval.equals(INTERVAL_YEAR)) {
                    // A yearly step in the same year the report started counts as started, even
                    // when that step's day falls before the start day.
                    isBeforeStart = (year < reportItem.startYear);
                } else {
                    isBeforeStart = CommonUtils.isEarlierThan(dayOfYear, year, reportItem.startDay, reportItem.startYear);
                }
                if (isBeforeStart) {
                    isSpecific=-1;
                }
            }
            // Every step after the current bound is marked -1 in both modes. That bound is today
            // for the months view, the week end for the weeks view and the year end for the year
            // view.
            if (CommonUtils.isLaterThan(dayOfYear, year, currentDayOfYear, currentYear)) {
                isSpecific=-1;
            }


            ProgressItem itemFinal;
            View v = null;
            // A found entry gets the callback and its view, and `updateViews` then runs on it. A
            // placeholder is dated to the step's year and day before its view is built.
            if (item != null) {
                item.setCallback(callback);
                v = item.createView(activity, database, fontColor, reportItem, isSpecific, showDate, irregularIntervals);
                ProgressItem.updateViews(reportItem, item);

                llExpand.addView(v);
            }

            if (item == null){
                itemFinal = ProgressItem.create(reportItem);
                itemFinal.setCallback(callback);
                itemFinal.setDate(controller, reportItem, year, dayOfYear, isExpand);

                v = itemFinal.createView(activity, database, fontColor, reportItem, isSpecific, showDate, irregularIntervals);

                llExpand.addView(v);
            }



            // Mutates and returns the same calendar, so the next pass reads the advanced date.
            cal = advanceByInterval(reportItem, cal);
		}

	}


    /**
     * First entry whose `year` and `weekNumber` match, or null. Both values come from the entry's
     * own fields, so they must be on the same week-numbering basis as the `Calendar` step.
     */
    private static ProgressItem findEntryByWeek(List<ProgressItem> entries, int year, int week) {
        for (ProgressItem progressItem : entries) {
            if (progressItem.year == year && progressItem.weekNumber == week) {
                return progressItem;
            }

        }
        return null;
    }

    /**
     * The upper bound is the end of the current week and the start is the beginning of the week
     * three weeks earlier, giving the 4 steps used for weekly reports. `isExpand` is passed to
     * both week adjustments as well as to the entry loading.
     */
    public static void addRecentWeeksView(Activity activity, EgoTimerDatabase database, AppController controller, ProgressReportItem reportItem, ViewGroup llExpand, ResultListener callback, int fontColor, boolean isExpand) {
        Calendar cal = Calendar.getInstance();
        CommonUtils.adjustToWeekEnd(cal, isExpand);
        int currentDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        int currentYear = cal.get(Calendar.YEAR);

        int todayDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int todayMonth = cal.get(Calendar.MONTH);


        Calendar startCalendar = Calendar.getInstance();
        CommonUtils.adjustToWeekStart(startCalendar, isExpand);
        startCalendar.add(Calendar.WEEK_OF_YEAR, -3);

        int startDayOfYear = startCalendar.get(Calendar.DAY_OF_YEAR);
        int startDayOfWeek = startCalendar.get(Calendar.DAY_OF_MONTH);
        int startMonth = startCalendar.get(Calendar.MONTH);


        int startYear = startCalendar.get(Calendar.YEAR);

        String startTime = CommonUtils.formatCalendar(startCalendar, "yyyy-MM-dd HH:mm:ss");
        String endTime = "";

        // `loadEntries` queries from the start of the earliest week onward, so entries in the
        // current week are included.
        List<ProgressItem> entries = loadEntries(database, controller, reportItem, startTime, endTime, isExpand);

        addDayViewsWithRange(activity, database, controller, entries, reportItem, llExpand, callback, fontColor, startDayOfYear, startYear, currentDayOfYear, currentYear, false, isExpand, false, -1, -1);
    }

    /**
     * Starts at the beginning of the year four years back, giving the 5 steps used for yearly
     * reports. Because the upper bound is the end of the current year, this year's step is never
     * marked as future.
     */
    public static void addRecentYearView(Activity activity, EgoTimerDatabase database, AppController controller, ProgressReportItem reportItem, ViewGroup llExpand, ResultListener callback, int fontColor, boolean isExpand) {
        Calendar cal = Calendar.getInstance();
        CommonUtils.setEndOfYear(cal);

        int currentDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        int currentYear = cal.get(Calendar.YEAR);


        Calendar startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.YEAR, -4);

        CommonUtils.setStartOfYear(startCalendar);

        int startDayOfYear = startCalendar.get(Calendar.DAY_OF_YEAR);
        int startYear = startCalendar.get(Calendar.YEAR);

        String startTime = CommonUtils.formatCalendar(startCalendar, "yyyy-MM-dd HH:mm:ss");
        String endTime = "";

        List<ProgressItem> entries = loadEntries(database, controller, reportItem, startTime, endTime, isExpand);

        // The caller's `isExpand` reaches `loadEntries`, but this call passes false for it.
        addDayViewsWithRange(activity, database, controller, entries, reportItem, llExpand, callback, fontColor, startDayOfYear, startYear, currentDayOfYear, currentYear, false, false, false, -1, -1);
    }

    /**
     * The number of steps `addDayViewsWithRange` renders. These counts match the windows the
     * `addRecent*View` methods compute.
     */
    private static int getIntervalCount(ProgressReportItem reportItem) {
        if(reportItem.actionInterval.equals(INTERVAL_DAY)) {
            return 7;
        } else if (reportItem.actionInterval.equals(INTERVAL_WEEK)) {
            return 4;
        } else if (reportItem.actionInterval.equals(INTERVAL_MONTH)) {
            return 6;
        } else if (reportItem.actionInterval.equals(INTERVAL_YEAR)) {
            return 5;
        }
        return 5;
    }


    /**
     * Keeps `startDate` and the cached start fields in step by parsing straight away.
     */
    private void setStartDate(String startDate) {
        this.startDate = startDate;
        parseStartDate();
    }

    /**
     * Membership is by `itemId` equality. Two different objects for the same row count as the same
     * report.
     */
    public static boolean containsItem(List<ProgressReportItem> reportsAdded, ProgressReportItem reportItem) {
        for (ProgressReportItem itemIncluded : reportsAdded) {
            if (itemIncluded.itemId.equals(reportItem.itemId)) return true;
        }
        return false;
    }
}
