/*
 * Builds the agenda panel's task list as Android views on a background thread and hands each
 * finished view to the UI thread through publishProgress. onProgressUpdate then appends the view
 * to the container, or to a day holder passed as a second value, and fades it in. doInBackground
 * first asks the controller to update due repeats. It then takes the by-date path, which is one
 * day via loadToday or a range via loadTasksInRange and loadCalendarTasks with rows grouped into
 * per-day holders, or the by-list path, which is the goal block from loadByMode followed by
 * category sections. Shared fields tie the steps together: goals and loadedIds stop goals and
 * tasks from being published twice, hasRows decides whether a new block gets a top margin, and the
 * final count is stored in state.pageIndex.
 */
package com.selnevik.egoTimer.Cal.agenda;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.CalendarGridHelper;
import com.selnevik.egoTimer.Cal.CalendarPage;
import com.selnevik.egoTimer.Cal.ExpandedCalendarPanel;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.HashBuilder;
import com.selnevik.egoTimer.Models.CategoryListBuilder;
import com.selnevik.egoTimer.Models.FocusItem;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.ValueChangeListener;
import com.selnevik.egoTimer.UI.dialogs.CategoryDialog;
import com.selnevik.egoTimer.UI.dialogs.CategorySelectListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The type parameters mean no input, progress values made of a View optionally followed by the
 * ViewGroup that should receive it, and no result; the container is only ever filled from
 * onProgressUpdate.
 */
public class TaskListLoader extends AsyncTask<Void, Object, Void> {
	
	/**
	 * Receives taps on task rows as onValueCleared with the task id, and long presses as
	 * onValueSet with the task id.
	 */
	ValueChangeListener taskListener;
	/**
	 * Used by goal rows and goal section headers; its long-press calls receive a two-element array
	 * of id and kind.
	 */
	ValueChangeListener goalListener;
	/**
	 * Click and long-press target for section headers of type Categories.
	 */
	ValueChangeListener categoryListener;
	/**
	 * Set only through setListener and null until then, which the empty-message click checks
	 * before calling it.
	 */
	ValueChangeListener listener;
	/**
	 * Only checked for null, in the category picker; when it is non-null, a picked category makes
	 * state reload its events.
	 */
	ResultListener onChange;

	/**
	 * Plain row model filled from cursor columns; which fields are set depends on the query that
	 * produced the row.
	 */
	class TaskRow {
		public String taskId;
        /**
         * dateGT keeps the database text and is parsed later with the yyyy-MM-dd HH:mm:ss pattern;
         * a status of "completed" strikes the title through.
         */
        String title, dateGT, status;
        /**
         * Holds Calendar.DAY_OF_WEEK constants built by routineDays(); it is null for rows not
         * read from the routine cursor, so containsRoutineDay is only called on routine rows.
         */
        List<Integer> routineDays;
        public boolean containsRoutineDay(int dayOfWeek) {
                // The int argument is boxed, so this is List.contains(Object), a value lookup, and
                // not an index access.
                return routineDays.contains(dayOfWeek);
        }

        /**
         * Default only; every loader overwrites it with the parsed priority column.
         */
        int priority = 3;
        /**
         * Raw interval text. A value of 30 is stepped as one month, 365 as one year, and any other
         * nonzero value as that many days.
         */
        String repeatXdays;
	}

	/**
	 * Weekday number from the controller, passed to getTodayTasks as its filter.
	 */
	int filterId = 0;
	
	/**
	 * False until the first header or goal row of this load is built. Once it is true, later
	 * containers and goal rows get a top margin, so blocks are spaced apart while the first block
	 * sits flush.
	 */
	boolean hasRows = false;
	
	/**
	 * Sort key read from prefs once in the constructor and passed to the date-based queries, so
	 * the whole load uses one order.
	 */
	String sortOrder = "";
	
	/**
	 * A single LayoutParams instance shared by every day holder.
	 */
	LayoutParams matchParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	/**
	 * Ids of tasks already published by the dedup path of addTaskRows; loadByMode replaces it with
	 * an empty list.
	 */
	List<String> loadedIds = new ArrayList<>();

    /**
     * Chooses what loadByMode publishes for each goal. List shows the goal row with all of its
     * tasks; Today and ByDate show the goal as an indented sub-goal with only that day's tasks.
     */
    enum LoadMode { List, Today, ByDate }

    /**
     * Receives every published view that has no explicit parent. It may be null when the
     * constructor runs, but setListener and onProgressUpdate use it directly.
     */
    LinearLayout container;

    /**
     * Only Tasks_ByDate and Tasks_ByList load anything; any other mode leaves the list empty, and
     * the callback still fires.
     */
    AppPrefs.ExpViewMode mode;
    CalendarPage dateRange;
    CalendarGridHelper host;
    ExpandedCalendarPanel state;
    /**
     * Called from onPostExecute when it is set; null is allowed.
     */
    LoadCallback callback;

    /**
     * Runs when the loader is created, before any background work. It clears the container so a
     * reused panel starts empty, and it reads the sort order and weekday filter once so the whole
     * load uses the same values.
     */
    public TaskListLoader(LinearLayout container, AppPrefs.ExpViewMode mode, CalendarPage dateRange, CalendarGridHelper host,
                          ExpandedCalendarPanel state, LoadCallback callback, ValueChangeListener taskListener, ValueChangeListener goalListener,
                          ValueChangeListener categoryListener,
                          ResultListener onChange) {
        this.container = container;
        this.mode = mode;
        this.dateRange = dateRange;
        this.host = host;
        this.state = state;
        this.callback = callback;
        this.taskListener = taskListener;
        this.goalListener = goalListener;
        this.categoryListener = categoryListener;
        this.onChange = onChange;

        // Prefs are forced to load only when the host works with cursors, before getSortTasksBy is
        // read below.
        if (host.useCursor) {
            host.prefs.ensureLoaded();
        }

        if (container != null) {
            container.removeAllViews();
        }

        sortOrder = host.prefs.getSortTasksBy();
        filterId = host.appController.getDayOfWeek(false);
    }

    /**
     * Publishes the goal block and returns how many goals it handled, or 0 when prefs hide goals
     * in tasks. Goals due on the selected date come first, followed by any goal from
     * getNewGoalsList that is not already present. Each goal is recorded in the goals field before
     * its tasks, so that addSection can skip it later.
     */
    private int loadByMode(LoadMode loadMode, String selection) {

        // Both lists are replaced here, so dedup only covers what this load publishes.
        goals = new ArrayList<>();
        loadedIds = new ArrayList<>();

        if (host.prefs.showGoalsInTasks()) {
            // An empty selection, as loadByList passes, falls back to the panel's selected day.
            if (!CommonUtils.isNotEmpty(selection)) {
                selection = selectedDateString();
            }

            List<FocusItem> loaded = loadGoals(selection);
            // mergeGoals appends to loaded in place, so total below counts goals from both
            // sources.
            mergeGoals(loaded, host.db.getNewGoalsList());

            int firstBackground = 0;
            int total = loaded.size();
            for (int i = 0; i < total; ++i) {

                // firstBackground grows in step with i, so this is i modulo 4. With six goals the
                // background indexes are 0, 1, 2, 3, 0, 1.
                int background = firstBackground % 4;
                FocusItem goal = loaded.get(i);
                goal.setBackground(Settings.goalBackground(background));
                goals.add(goal);

                if (loadMode == LoadMode.Today) {
                    loadTodaysGoalTasks(goal);
                } else if (loadMode == LoadMode.ByDate) {
                    loadTasksByDate(goal, selection);
                } else {
                    // List mode publishes the goal row at full width, followed by every task of
                    // the goal at indent 1, without dedup.
                    publishProgress(goalRow(goal, false));
                    loadChildTasks(goal);
                }
                ++firstBackground;
            }
            return total;
        }
        return 0;
    }

    /**
     * Publishes every task of the goal and closes the cursor. It returns the cursor's row count.
     */
    private int loadChildTasks(FocusItem goal) {
        Cursor tasks = host.db.getTasksByGoal(goal.id, EgoTimerDatabase.defaultOrder, host.startTime);
        int count = 0;
        if (tasks != null) {
            // The count must be read here, because addTaskRows walks and then closes the cursor.
            count = tasks.getCount();
            addTaskRows(tasks, 1, false);
        }

        return count;
    }

    /**
     * Publishes the goal as a padded sub-goal, then its tasks for the selection date at indent 3,
     * skipping ids already in loadedIds. The goal row appears whenever the cursor is non-null,
     * even when it has zero rows. Returns the cursor's row count.
     */
    private int loadTasksByDate(FocusItem goal, String selection) {
        Cursor tasks = host.db.getTasksByGoalAndDate(goal.id, selection, EgoTimerDatabase.defaultOrder, host.startTime);
        int count = 0;
        if (tasks != null) {
            count = tasks.getCount();
            publishProgress(goalRow(goal, true));
            addTaskRows(tasks, 3, true);
        }

        return count;
    }

    /**
     * Publishes a completed header followed by every completed task between the two dates at
     * indent 1, and returns the row count. When earlier parts of the list produced rows
     * (previousCount above zero), a spacer is published first to set the block apart. Nothing is
     * published for an empty cursor.
     */
    private int loadStatusTasks(String minDate, String maxDate, int previousCount) {
        Cursor tasks = host.db.getCompletedTasksBetween(minDate, maxDate, host.startTime);
        int count = 0;
        if (tasks != null) {
            count = tasks.getCount();
            if (count > 0) {
                if (previousCount > 0) {
                    publishProgress(divider());
                }

                publishProgress(completedHeader());
                int columnIndextitle = tasks.getColumnIndex("title");
                int columnIndexRowID = tasks.getColumnIndex("_id");
                int columnIndexPrio = tasks.getColumnIndex("priority");
                int columnIndexStatus = tasks.getColumnIndex("status");
                // The loop reads from the cursor's current position without moving to the first
                // row, so each query is expected to return its cursor already on the first row;
                // every loop in this class relies on the same rule.
                while (tasks.isAfterLast() == false) {
                    TaskRow row = new TaskRow();
                    row.title = tasks.getString(columnIndextitle);
                    row.taskId = tasks.getString(columnIndexRowID);
                    row.priority = CommonUtils.toInt(tasks.getString(columnIndexPrio));
                    // Status is kept here, so taskTitle strikes completed titles through and
                    // priorityIcon leaves them without an icon.
                    row.status = tasks.getString(columnIndexStatus);
                    publishProgress(taskRow(row, 1));
                    tasks.moveToNext();
                }
            }

            tasks.close();
        }

        return count;
    }

    /**
     * Builds the per-day view of a date range and returns a row count. Tasks come from three
     * sources: dated tasks in the range, weekly routine tasks whose weekday flags match a day, and
     * interval tasks stepped forward from their start date. All of them are sorted into at most 35
     * day lists in calendar order. Each day that has rows gets a holder and header through
     * dayContainer, and its rows are published into that holder.
     */
    private int loadCalendarTasks(String minDate, String maxDate, Calendar start, Calendar end) {

        Cursor tasks = host.db.getTasksBetweenDates(minDate, maxDate, sortOrder, host.startTime);
        List<TaskRow> tasksInRange = new ArrayList<>();
        int count = 0;
        if (tasks != null) {
            count = tasks.getCount();
            if (count > 0) {
                int columnIndextitle = tasks.getColumnIndex("title");
                int columnIndexRowID = tasks.getColumnIndex("_id");
                int columnIndexPrio = tasks.getColumnIndex("priority");
                int columnIndexStatus = tasks.getColumnIndex("status");
                int columnIndexDate = tasks.getColumnIndex("dateGT");
                while (tasks.isAfterLast() == false) {
                    TaskRow row = new TaskRow();
                    row.title = tasks.getString(columnIndextitle);
                    row.taskId = tasks.getString(columnIndexRowID);
                    row.priority = CommonUtils.toInt(tasks.getString(columnIndexPrio));
                    row.status = tasks.getString(columnIndexStatus);
                    row.dateGT = tasks.getString(columnIndexDate);
                    tasksInRange.add(row);
                    tasks.moveToNext();
                }
            }

            tasks.close();
        }

        // The weekdays present in the range, passed along to narrow the routine query.
        List<Integer> routineDays = CommonUtils.weekdaysInRange(start, end);
        tasks = host.db.getRoutineTasks(minDate, maxDate, sortOrder, routineDays, host.startTime);
        List<TaskRow> routineTasks = new ArrayList<>();
        if (tasks != null) {
            // count is reassigned here, so whenever the routine cursor is non-null the method
            // returns that cursor's row count and not the dated one.
            count = tasks.getCount();
            if (count > 0) {
                int columnIndextitle = tasks.getColumnIndex("title");
                int columnIndexRowID = tasks.getColumnIndex("_id");
                int columnIndexPrio = tasks.getColumnIndex("priority");
                int columnIndexStatus = tasks.getColumnIndex("status");
                int columnIndexDate = tasks.getColumnIndex("dateGT");
                int columnIndexRoutineMo = tasks.getColumnIndex("isRoutineMo");
                int columnIndexRoutineTu = tasks.getColumnIndex("isRoutineTu");
                int columnIndexRoutineWe = tasks.getColumnIndex("isRoutineWe");
                int columnIndexRoutineTh = tasks.getColumnIndex("isRoutineTh");
                int columnIndexRoutineFr = tasks.getColumnIndex("isRoutineFr");
                int columnIndexRoutineSa = tasks.getColumnIndex("isRoutineSa");
                int columnIndexRoutineSu = tasks.getColumnIndex("isRoutineSu");
                int columnIndexRepeatEveryXDays = tasks.getColumnIndex("repeatXdays");
                while (tasks.isAfterLast() == false) {
                    TaskRow row = new TaskRow();
                    row.title = tasks.getString(columnIndextitle);
                    row.taskId = tasks.getString(columnIndexRowID);
                    row.priority = CommonUtils.toInt(tasks.getString(columnIndexPrio));
                    row.status = tasks.getString(columnIndexStatus);
                    row.dateGT = tasks.getString(columnIndexDate);

                    row.repeatXdays = tasks.getString(columnIndexRepeatEveryXDays);
                    // The seven flag columns become Calendar.DAY_OF_WEEK constants, the same
                    // numbering that DayKey carries.
                    row.routineDays = routineDays(tasks.getString(columnIndexRoutineMo),
                            tasks.getString(columnIndexRoutineTu), tasks.getString(columnIndexRoutineWe),
                            tasks.getString(columnIndexRoutineTh), tasks.getString(columnIndexRoutineFr),
                            tasks.getString(columnIndexRoutineSa), tasks.getString(columnIndexRoutineSu));
                    routineTasks.add(row);
                    tasks.moveToNext();
                }

                tasks.close();
            }
        }

        // Insertion order follows the calendar, so the publishing loop at the end emits days in
        // order.
        LinkedHashMap<DayKey, List<TaskRow>> daysInRange = new LinkedHashMap<>();
        // Starting at the day start lines every key up with the date parts of the parsed rows.
        Calendar date = CommonUtils.copyAtDayStart(start);
        // Caps the buckets at 35 days. A longer range loses its later days, and tasks falling on
        // those days find no bucket and are skipped.
        int limit = 35;

        while (limit > 0 && (date.before(end))) {
            --limit;
            int year = date.get(Calendar.YEAR);
            int dayOfYear = date.get(Calendar.DAY_OF_YEAR);
            int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
            daysInRange.put(new DayKey(year, dayOfYear, dayOfWeek), new ArrayList<TaskRow>());
            // Adding one to DAY_OF_WEEK moves one day ahead, across month and year boundaries.
            date.add(Calendar.DAY_OF_WEEK, 1);
        }

        for (TaskRow row : tasksInRange) {
            // DayKey equality ignores the weekday, so only year and day of year choose the bucket.
            // A task dated outside the bucketed days gets null back and is dropped.
            Calendar rowDate = CommonUtils.parseCalendar(row.dateGT, "yyyy-MM-dd HH:mm:ss", true);
            int dayOfYear = rowDate.get(Calendar.DAY_OF_YEAR);
            int year = rowDate.get(Calendar.YEAR);
            int weekDay = rowDate.get(Calendar.DAY_OF_WEEK);
            List<TaskRow> taskList = daysInRange.get(new DayKey(year, dayOfYear, weekDay));
            if (taskList != null) {
                taskList.add(row);
            }
        }

        // Weekly routine tasks appear on every day of a matching weekday
        for (Map.Entry<DayKey, List<TaskRow>> entry : daysInRange.entrySet()) {
            DayKey day = entry.getKey();
            List<TaskRow> taskList = entry.getValue();
            for (TaskRow task : routineTasks) {
                if (task.containsRoutineDay(day.dayOfWeek)) {
                    // The same TaskRow object is added to every matching day, so this status is
                    // shared by all of its appearances.
                    task.status = "newTask";
                    taskList.add(task);
                }
            }
        }

        // Bounds for placing interval repeats; isInRange includes both ends.
        long startTime = start.getTimeInMillis();
        long endTime = end.getTimeInMillis();
        // Each interval task is stepped from its stored date, and only dates reached after at
        // least one step are placed. For example, with start day 10, interval 7 and a range of
        // days 12 to 19, the first step gives day 17, which is in range and added; the next gives
        // day 24, which is not before the end, so the loop stops.
        for (TaskRow task : routineTasks) {
            if (CommonUtils.isNotEmpty(task.repeatXdays)) {
                Calendar rowDate = CommonUtils.parseCalendar(task.dateGT, "yyyy-MM-dd HH:mm:ss", true);
                int repeatXdays = CommonUtils.toInt(task.repeatXdays);
                if (repeatXdays != 0) {
                    // At most 800 steps are taken, so with a one-day interval a task that started
                    // more than 800 days before the range never reaches it.
                    int stepsLeft = 800;

                    while (stepsLeft > 0) {
                        --stepsLeft;
                        if (repeatXdays == 30) {
                            CommonUtils.addMonths(rowDate, 1);
                        } else if (repeatXdays == 365) {
                            rowDate.add(Calendar.YEAR, 1);
                        } else {
                            rowDate.add(Calendar.DAY_OF_MONTH, repeatXdays);
                        }

                        // Once a step reaches the end of the range, no later step can fall inside
                        // it.
                        if (!rowDate.before(end)) {
                            break;
                        }

                        if (isInRange(rowDate.getTimeInMillis(), startTime, endTime)) {
                            int year = rowDate.get(Calendar.YEAR);
                            int dayOfYear = rowDate.get(Calendar.DAY_OF_YEAR);
                            int dayOfWeek = rowDate.get(Calendar.DAY_OF_WEEK);
                            List<TaskRow> tasksToday = daysInRange.get(new DayKey(year, dayOfYear, dayOfWeek));
                            if (tasksToday != null) {
                                task.status = "newTask";
                                tasksToday.add(task);
                            }
                        }
                    }
                }
            }
        }

        // For each row, dayContainer publishes the day holder the first time that day has a row.
        // The row is then published with the holder as its second value, so onProgressUpdate adds
        // it there. Days without rows get no holder and no header.
        for (Map.Entry<DayKey, List<TaskRow>> entry : daysInRange.entrySet()) {
            DayKey day = entry.getKey();
            for (TaskRow row : entry.getValue()) {
                ViewGroup dayHolder = dayContainer(day, row.dateGT);
                publishProgress(taskRow(row, 1), dayHolder);
            }
        }

        return count;
    }

    /**
     * Vertical holder for headers and section rows. The top margin only appears once an earlier
     * block exists in this load; the bottom margin is always set.
     */
    private LinearLayout categoryContainer(final ListEntry category) {
        final LinearLayout holder = new LinearLayout(host.activity);
        holder.setGravity(Gravity.CENTER_VERTICAL);
        holder.setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (hasRows) {
            params.topMargin = host.pxFor5Min;
        }
        params.bottomMargin = host.pxFor1Min;
        holder.setLayoutParams(params);

        if (category != null) {

            // Long click to go to modify
            holder.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    String[] data = { category.goalId, "category" };
                    goalListener.onValueSet(data);

                    return true;
                }
            });

        }

        return holder;
    }

    /**
     * Appends to loaded every goal of the second list whose id is not already there, and returns
     * that same list; the goals already loaded keep their order at the front.
     */
    private List<FocusItem> mergeGoals(List<FocusItem> loaded, List<FocusItem> allGoalsInList) {
        for (FocusItem goal : allGoalsInList) {
            boolean contains = containsGoal(loaded, goal);
            if (!contains) {
                loaded.add(goal);
            }
        }

        return loaded;
    }

    /**
     * Matches on id with a linear scan, so each check costs one pass over the list.
     */
    private boolean containsGoal(List<FocusItem> goals, FocusItem goal) {
        for (FocusItem item : goals) {

            if (item.id.equals(goal.id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds the open goals ("newGoal") that are parents of tasks due on dueDate. Each task gives
     * one lookup, and a goal that several tasks share is kept once. ownerId holds the id of the
     * first task that found it.
     */
    private List<FocusItem> loadGoals(String dueDate) {
        List<FocusItem> items = new ArrayList<>();

        Cursor tasks = host.db.getGoalSpansInRange(dueDate, dueDate);
        while (!tasks.isAfterLast()) {
            int columnIndexRowID = tasks.getColumnIndex("_id");
            String taskId = tasks.getString(columnIndexRowID);
            int columnIndexparent = tasks.getColumnIndex("parent");

            String parentId = tasks.getString(columnIndexparent);
            // One goal lookup is made per task row, and the parent cursor is closed at the end of
            // every pass, whether it matched or not.
            Cursor parent = host.db.getGoalById(parentId);

            if (parent.getCount() > 0) {
                int columnIndexGoalId = parent.getColumnIndex("_id");
                String goalId = parent.getString(columnIndexGoalId);
                int columnIndexGoalTitle = parent.getColumnIndex("title");
                String goalTitle = parent.getString(columnIndexGoalTitle);
                int columnIndex = parent.getColumnIndex("rank");
                String goalRank = parent.getString(columnIndex);

                int columnIndexGoalStatus = parent.getColumnIndex("status");
                String status = parent.getString(columnIndexGoalStatus);

                int columnIndexGoalParent = parent.getColumnIndex("parent");
                String goalParent = parent.getString(columnIndexGoalParent);

                int columnGoalShared = parent.getColumnIndex("isShared");
                int isGoalShared = parent.getInt(columnGoalShared);

                if (status != null && status.equals("newGoal")) {
                    FocusItem item = new FocusItem(goalId, goalTitle, goalRank, goalParent, isGoalShared);
                    item.init();
                    item.ownerId = taskId;
                    if (!containsGoal(items, item)) {
                        items.add(item);
                    }
                }

            }

            parent.close();
            tasks.moveToNext();
        }
        tasks.close();
        return items;
    }

    /**
     * Title text for a task row. Completed rows are struck through, and compact hosts get larger
     * text, 18 sp against 14 sp.
     */
    private TextView taskTitle(TaskRow row) {
        TextView title = new TextView(host.activity);
        title.setText(row.title);
        title.setTypeface(host.primaryFont);
        title.setPadding(host.pxFor5Min, 0, 0, 0);
        title.setTextColor(Settings.taskTextColor());
        int textSize = host.isCompact ? 18 : 14;
        if (row.status != null && row.status.equals("completed")) {
            title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return title;
    }

    /**
     * Priorities 1 to 3 map to their icons only for rows that are not completed. Any other
     * priority, or a completed row, leaves an empty image view that still takes up its margins.
     */
    private View priorityIcon(TaskRow row) {
        ImageView prio = new ImageView(host.activity);
        if (row.status == null || !row.status.equals("completed")) {
            if (row.priority == 3) {
                prio.setImageResource(Settings.priority3Icon());
            } else if (row.priority == 2) {
                prio.setImageResource(Settings.priority2Icon());
            } else if (row.priority == 1) {
                prio.setImageResource(Settings.priority1Icon());
            }
        }
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = params.bottomMargin = host.pxFor1Min;
        prio.setLayoutParams(params);

        return prio;
    }

    /**
     * Publishes one section of the list view. A goal section whose goal was already shown by
     * loadByMode is skipped entirely, header and tasks. Otherwise the header is published when
     * showTitle is set, followed by the tasks.
     */
    private void addSection(final ListEntry category, boolean showTitle) {

        if (category.type == ListEntry.ListEntryType.Goals) {
            boolean isLoaded = isGoalLoaded(category.goalId);
            if (isLoaded) {
                return;
            } else {
                if (showTitle) {
                    publishProgress(categoryRow(category));
                }
            }
        } else {
            if (showTitle) {
                publishProgress(categoryRow(category));
            }
        }

        loadSectionTasks(category);
    }

    /**
     * Goal sections read the goal's tasks, and Categories sections read unassigned tasks by
     * category title. Any other type gets no cursor, publishes nothing and returns 0.
     */
    private int loadSectionTasks(ListEntry category) {
        Cursor tasks = null;
        if (category.type == ListEntry.ListEntryType.Goals) {
            tasks = host.db.getTasksByGoal(category.goalId, EgoTimerDatabase.defaultOrder, host.startTime);
        } else if (category.type == ListEntry.ListEntryType.Categories) {
            tasks = host.db.getUnassignedTasks(category.title, EgoTimerDatabase.defaultOrder, host.startTime);
        }

        int count = 0;
        if (tasks != null) {
            count = tasks.getCount();
            addTaskRows(tasks, 1, false);
        }

        return count;
    }

    /**
     * Publishes one row per cursor record and then closes the cursor, so callers must read
     * getCount first. Only title, id and priority are read, so rows from here have no status: they
     * are never struck through and always get their priority icon. With checkLoad set, ids already
     * in loadedIds are skipped and new ones are recorded, and the indent becomes 3 if 3 was asked
     * for and 1 otherwise; loadToday, for example, passes 0 and its rows appear at indent 1.
     */
    private void addTaskRows(Cursor tasks, int indent, boolean checkLoad) {
        int columnIndextitle = tasks.getColumnIndex("title");
        int columnIndexRowID = tasks.getColumnIndex("_id");
        int columnIndexPrio = tasks.getColumnIndex("priority");
        while (tasks.isAfterLast() == false) {
            String title = tasks.getString(columnIndextitle);
            String taskId = tasks.getString(columnIndexRowID);
            int prio = CommonUtils.toInt(tasks.getString(columnIndexPrio));

            TaskRow row = new TaskRow();
            row.title = title;
            row.taskId = taskId;
            row.priority = prio;

            if (checkLoad) {
                boolean isLoaded = isLoaded(taskId);
                if (!isLoaded) {
                    if (loadedIds != null) {
                        loadedIds.add(taskId);
                    }
                    publishProgress(taskRow(row, indent == 3 ? 3 : 1));
                }
            } else {
                publishProgress(taskRow(row, indent));
            }

            tasks.moveToNext();
        }

        tasks.close();
    }

    /**
     * Header text above a separator. hasRows is set only after categoryContainer has run, so this
     * holder's own margin follows the earlier state.
     */
    private View titleRow(String title) {
        LinearLayout holder = categoryContainer(null);
        TextView header = header(title);
        holder.addView(header);
        holder.addView(separator());

        hasRows = true;

        return holder;
    }

    /**
     * Header for a day holder, built from the key's year and day of year.
     */
    private View dayHeader(DayKey key) {
        String date = host.appController.formatWeekdayAndDay(key.toCalendar());
        return titleRow(date);
    }

    /**
     * A full-width bar, two units tall in the alternative style and one unit otherwise, filled
     * with the separator color.
     */
    private View separator() {
        LinearLayout separator = new LinearLayout(host.activity);
        separator.setOrientation(LinearLayout.HORIZONTAL);

        int height = Settings.isAlternativeStyle() ? host.pxFor2Min : host.pxFor1Min;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        separator.setLayoutParams(params);

        separator.setBackgroundColor(Settings.separatorColor());
        return separator;
    }

    /**
     * Section label, indented further than header() and smaller: 18 sp on compact hosts, 14 sp
     * otherwise.
     */
    private TextView bodyText(String title) {
        TextView label = new TextView(host.activity);
        label.setText(title);
        label.setTypeface(host.secondaryFont);
        label.setPadding(host.pxFor10Min, host.pxFor2Min, host.pxFor5Min, host.pxFor2Min);
        label.setTextColor(Settings.headerTextColor());
        int textSize = host.isCompact ? 18 : 14;
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return label;
    }

    /**
     * Top-level heading text: 22 sp on compact hosts and 16 sp otherwise.
     */
    private TextView header(String title) {
        TextView label = new TextView(host.activity);
        label.setText(title);
        label.setTypeface(host.secondaryFont);
        int p = host.pxFor5Min;
        label.setPadding(p, host.pxFor2Min, p, host.pxFor2Min);
        label.setTextColor(Settings.headerTextColor());
        int textSize = host.isCompact ? 22 : 16;
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return label;
    }

    /**
     * Clickable section header. A tap sends goalId to categoryListener or goalListener through
     * onValueCleared. A long press sends a two-element array of goalId and "category" or "goal"
     * through onValueSet. For any other type, neither gesture does anything beyond clearing the
     * highlight.
     */
    private View categoryRow(final ListEntry category) {
        final LinearLayout holder = categoryContainer(category);

        String title = category.title;
        boolean isGoals = category.type == ListEntry.ListEntryType.Goals;

        View header = sectionHeader(title, isGoals);
        holder.addView(header);
        holder.addView(separator());

        // Returning false lets the view still handle clicks and long clicks. This handler only
        // highlights on press and clears the highlight as soon as the finger moves.
        holder.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // touchDownX and touchDownY are shared fields, and only the move handler in
                    // taskRow reads them.
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    v.setBackgroundResource(R.drawable.bg_shape_selector);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setBackgroundResource(0);
                }

                return false;
            }
        });

        holder.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setBackgroundResource(0);
                if (category.type == ListEntry.ListEntryType.Categories) {
                    categoryListener.onValueCleared(category.goalId);
                } else if (category.type == ListEntry.ListEntryType.Goals) {
                    goalListener.onValueCleared(category.goalId);
                } else
                    return;
            }
        });

        holder.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                v.setBackgroundResource(0);
                if (category.type == ListEntry.ListEntryType.Categories) {
                    String[] data = { category.goalId, "category" };
                    categoryListener.onValueSet(data);
                } else if (category.type == ListEntry.ListEntryType.Goals) {
                    String[] data = { category.goalId, "goal" };
                    goalListener.onValueSet(data);
                } else
                    return true;
                return true;
            }
        });

        return holder;
    }

    /**
     * Map key for one calendar day in loadCalendarTasks. Equality and hash use only year and day
     * of year, which keeps equals and hashCode consistent with each other; dayOfWeek rides along
     * for routine matching.
     */
    class DayKey {
        int year;
        int dayOfYear;
        int dayOfWeek;

        public DayKey(int year, int dayOfYear, int dayOfWeek) {
            this.year = year;
            this.dayOfYear = dayOfYear;
            this.dayOfWeek = dayOfWeek;
        }

        /**
         * Starts from the current instant, so the returned calendar keeps the current time of day
         * on the key's date.
         */
        public Calendar toCalendar() {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.YEAR, year);
            date.set(Calendar.DAY_OF_YEAR, dayOfYear);
            return date;
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }

            if (other == this) {
                return true;
            }

            if (!(other instanceof DayKey)) {
                return false;
            }

            DayKey o = (DayKey) other;

            return o.year == year && o.dayOfYear == dayOfYear;
        }

        @Override
        public int hashCode() {
            HashBuilder hashBuilder = new HashBuilder(17, 31);
            hashBuilder.append(year);
            hashBuilder.append(dayOfYear);
            return hashBuilder.getHashCode();
        }

    }

    /**
     * Every task row gets this same id, across all rows of every loader.
     */
    private static int ROW_ID = 602;

    /**
     * Builds a tappable task row. Indent 0 gives 5 units of left padding, 1 gives 10, 2 gives 20
     * and 3 gives 30, and any other value falls back to 5. A tap stores the task id and the row in
     * state before calling taskListener.onValueCleared. A long press calls onValueSet and vibrates
     * for 40 ms unless the device is in silent mode.
     */
    private LinearLayout taskRow(final TaskRow row, int indent) {
        final LinearLayout taskRow = new LinearLayout(host.activity);
        taskRow.setOrientation(LinearLayout.HORIZONTAL);
        int indentPx = host.pxFor5Min;
        if (indent == 1)
            indentPx = host.pxFor10Min;
        else if (indent == 2)
            indentPx = host.pxFor20Min;
        else if (indent == 3) {
            indentPx = host.pxFor30Min;
        }
        taskRow.setPadding(indentPx, 0, host.pxFor5Min, 0);
        taskRow.setGravity(Gravity.CENTER_VERTICAL);

        View icon = priorityIcon(row);
        taskRow.addView(icon);

        TextView taskTitle = taskTitle(row);
        taskRow.addView(taskTitle);
        taskRow.setId(ROW_ID);

        taskRow.setBackgroundResource(0);
        taskRow.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    // The pressed row is recorded in state on every press, even when the press
                    // then turns into a scroll.
                    state.backgroundView = taskRow;
                    v.setBackgroundResource(R.drawable.bg_shape_selector_cornered);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Example: if the slop were 8, a move of 5 px would keep the highlight and a
                    // move of 12 px would clear it.
                    int deltaX = (int) Math.abs(touchDownX - event.getX());
                    int deltaY = (int) Math.abs(touchDownY - event.getY());
                    int defaultSlop = TouchFeedbackListener.defaultSlop;

                    // Tolerate a little finger movement before cancelling tap
                    boolean cancelTap = deltaX > defaultSlop || deltaY > defaultSlop;

                    // The handler returns false either way, so the framework still decides between
                    // tap, long press and scroll.
                    if (!cancelTap)
                        return false;

                    v.setBackgroundResource(0);
                }
                return false;
            }
        });

        taskRow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                state.label = row.taskId;
                state.contentView = taskRow;
                taskListener.onValueCleared(row.taskId);
                v.setBackgroundResource(0);
            }
        });

        taskRow.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                v.setBackgroundResource(0);
                taskListener.onValueSet(row.taskId);
                // The vibrate argument is a duration in milliseconds.
                if (!DeviceUtils.isSilentMode(host.activity)) {
                    Vibrator vibrator = (Vibrator) host.activity
                            .getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(40);
                }
                return true;
            }
        });

        return taskRow;
    }

    /**
     * Press coordinates written by every row's touch handler; each new press overwrites them.
     */
    float touchDownX;
    float touchDownY;

    /**
     * Goals published by loadByMode in this load. It stays null when the goal block has not run,
     * and isGoalLoaded treats null as no goals.
     */
    List<FocusItem> goals;

    /**
     * Created by loadByDate; only loadCalendarTasks reaches it, through dayContainer.
     */
    HashMap<DayKey, ViewGroup> dayContainers;

    /**
     * Returns the holder for a day, creating it with a day header on first use. A new holder is
     * published to the container before it is returned, so it is queued ahead of the rows added to
     * it, and days appear in the order in which they are first requested.
     */
    private ViewGroup dayContainer(DayKey key, String date) {
        ViewGroup dayHolder = dayContainers.get(key);
        if (dayHolder == null) {
            LinearLayout holder = new LinearLayout(host.activity);
            holder.setOrientation(LinearLayout.VERTICAL);
            holder.setLayoutParams(matchParams);

            View dayHeader = dayHeader(key);
            holder.addView(dayHeader);

            publishProgress(holder);
            dayContainers.put(key, holder);
            dayHolder = holder;
        }

        return dayHolder;
    }

    /**
     * Uses the current time of day together with the panel's selected year and day of year.
     */
    private String selectedDateString() {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, state.year);
        date.set(Calendar.DAY_OF_YEAR, state.dayOfYear);
        return CommonUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Publishes the goal row and today's tasks of that goal, skipping tasks already shown. It
     * returns the cursor count.
     */
    private int loadTodaysGoalTasks(FocusItem goal) {
        // The goal row is published whenever this cursor is non-null, even when it holds no rows
        // for today.
        Cursor tasks = host.db.getTasksByGoalAndDate(goal.id,
                CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false), EgoTimerDatabase.defaultOrder, host.startTime);
        int count = 0;
        if (tasks != null) {
            count = tasks.getCount();
            publishProgress(goalRow(goal, true));
            addTaskRows(tasks, 3, true);
        }

        return count;
    }

    /**
     * Inflates a goal row. Sub-goals get left padding, and the title and parent-path lines take
     * the goal's color. A goal span shows the span icon instead of the bullet, and the parent-path
     * line is hidden when buildTaskPath returns null or an empty string. Taps and long presses go
     * to goalListener, and after any press the row restores goal.background, which loadByMode
     * assigned.
     */
    private View goalRow(final FocusItem goal, boolean isSubGoal) {
        LayoutInflater inflater = (LayoutInflater) host.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.focus_row_exp, null);
        View opener = root.findViewById(R.id.llRowHolderOuter);
        // The cast relies on the opener's parent in focus_row_exp being a LinearLayout.
        LayoutParams params = (LayoutParams) opener.getLayoutParams();
        if (hasRows) {
            params.topMargin = host.pxFor5Min;
        }
        params.bottomMargin = host.pxFor2Min;
        if (isSubGoal) {
            opener.setPadding(host.pxFor10Min, 0, 0, 0);
        } else {
            opener.setPadding(0, 0, 0, 0);
        }

        TextView txtTitle = (TextView) root.findViewById(R.id.txtTitle);
        txtTitle.setTypeface(host.secondaryFont);
        txtTitle.setTextColor(Settings.goalTextColor(goal.colorValue));
        int textSizeGoalRow = host.isCompact ? 18 : 14;
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeGoalRow);
        TextView txtParent = (TextView) root.findViewById(R.id.txtParent);
        int textSizeParent = host.isCompact ? 14 : 10;
        txtParent.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeParent);
        txtParent.setTypeface(host.primaryFont);
        txtParent.setTextColor(Settings.goalTextColor(goal.colorValue));
        txtTitle.setText(goal.title);

        final View focusRow = root.findViewById(R.id.llRowHolder);
        ImageView imgGoalSpan = (ImageView) root.findViewById(R.id.imgGoalSpan);
        ImageView imgGoalBullet = (ImageView) root.findViewById(R.id.imgGoal);
        boolean isGoalSpan = goal.isGoalSpan();
        if (isGoalSpan) {
            imgGoalSpan.setVisibility(View.VISIBLE);
            imgGoalSpan.setImageResource(Settings.goalSpanIcon());
            imgGoalBullet.setVisibility(View.GONE);
        } else {
            // Outside the alternative style, the bullet keeps whatever image the layout defines.
            boolean bullet = Settings.isAlternativeStyle();
            if (bullet)
                imgGoalBullet.setImageResource(R.drawable.focus_goal);
            imgGoalBullet.setVisibility(View.VISIBLE);
            imgGoalSpan.setVisibility(View.GONE);
        }

        String parentTitle = host.appController.buildTaskPath(goal.id, false);
        if (parentTitle != null && parentTitle.length() > 0) {
            txtParent.setText(parentTitle);
            txtParent.setVisibility(View.VISIBLE);
        } else {
            txtParent.setVisibility(View.GONE);
        }

        focusRow.setBackgroundResource(goal.background);
        focusRow.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    v.setBackgroundResource(R.drawable.bg_shape_selector);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Unlike section rows, a move restores the goal's own background instead of
                    // clearing it.
                    v.setBackgroundResource(goal.background);
                }
                return false;
            }
        });

        focusRow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setBackgroundResource(goal.background);
                goalListener.onValueCleared(goal.id);
            }
        });

        focusRow.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setBackgroundResource(goal.background);
                String[] data = { goal.id, "goal" };
                goalListener.onValueSet(data);
                return true;
            }
        });

        hasRows = true;

        return root;
    }

    /**
     * Today shows the localized Today string; any other date goes through formatShortDate using
     * the stored date pattern.
     */
    private View dateHeader(String date, boolean isToday) {
        if (isToday) {
            date = host.activity.getString(R.string.Today);
        } else {
            date = host.appController.formatShortDate(date, "yyyy-MM-dd HH:mm:ss", true);
        }

        return titleRow(date);
    }

    /**
     * Placeholder text for a day with no tasks; tapping it forwards to listener once one has been
     * set.
     */
    private View emptyMessage(boolean isToday) {
        TextView empty = new TextView(host.activity);
        int stringRes = isToday ? R.string.NoTasksToday : R.string.NoTasksForDate;
        empty.setText(host.activity.getString(stringRes));
        empty.setTypeface(host.primaryFont);
        empty.setPadding(host.pxFor25Min, 0, 0, 0);
        empty.setTextColor(Settings.emptyTextColor());
        int textSize = host.isCompact ? 18 : 14;
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        empty.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onValueCleared(null);
            }
        });

        return empty;
    }

    private View completedHeader() {
        String completedTasks = host.activity.getString(R.string.CompletedTasks);
        return titleRow(completedTasks);
    }

    /**
     * Blank spacer square with a larger top margin, used to set the completed block apart from the
     * rows above it.
     */
    private View divider() {

        View divider = new View(host.activity);
        LayoutParams params = new LayoutParams(host.pxFor5Min, host.pxFor5Min);
        params.topMargin = host.pxFor15Min;
        divider.setLayoutParams(params);

        return divider;

    }

    /**
     * Top header of the list view; tapping it opens the category picker.
     */
    private View tappableTitle(String text) {
        final LinearLayout holder = categoryContainer(null);
        TextView header = header(text);
        holder.addView(header);

        holder.addView(separator());

        holder.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    v.setBackgroundResource(R.drawable.bg_shape_selector);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setBackgroundResource(0);
                }

                return false;
            }
        });

        holder.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setBackgroundResource(0);
                showCategoryPicker();
            }
        });

        return holder;
    }

    /**
     * Opens the category dialog. Picking an entry stores it as state.model and, when onChange is
     * set, asks state to reload, which is how the list switches to a single section.
     */
    private void showCategoryPicker() {

        CategorySelectListener listener = new CategorySelectListener() {
            @Override
            public void onSelectFromGoals() {
            }

            @Override
            public void onCategoryAdded(String title) {

            }

            @Override
            public void onCategoryPicked(ListEntry category) {
                state.model = category;
                if (onChange != null) {
                    state.loadEvents();
                }
            }
        };

        LayoutInflater inflater = (LayoutInflater) host.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        float density = host.activity.getResources().getDisplayMetrics().density;
        CategoryDialog dialog = new CategoryDialog(host.hostActivity, host.db, host.appController, host.prefs, listener,
                host.totalHeight, inflater, density, host.startTime);
        dialog.showCategoryDialogWithGoals(false, false, false, true, CategoryListBuilder.InactiveMode.HideFeature);
    }

    /**
     * With a specific model, meaning not null and not All, only that section is shown under its
     * title; goals is still null in this path, so a goal model is never skipped. Otherwise the All
     * tasks header is followed by the goal block and then by every category, and addSection skips
     * goals already shown. Always returns 0, so state.pageIndex is 0 after a list load.
     */
    private int loadByList() {
        ListEntry model = state.model;
        boolean hasModel = model != null && model.type != ListEntry.ListEntryType.All;

        if (hasModel) {
            showHeader(model.title);
            addSection(state.model, false);
        } else {
            showHeader(host.activity.getString(R.string.AllTasks));
            loadByMode(LoadMode.List, "");
            loadCategories();
        }
        return 0;
    }

    /**
     * Publishes each task category from CategoryListBuilder as a titled section, then returns 0.
     */
    private int loadCategories() {
        CategoryListBuilder builder = new CategoryListBuilder(host.activity, host.db, host.appController, host.prefs,
                host.startTime, host.density);
        List<ListEntry> categories = builder.taskCategories();
        for (ListEntry category : categories) {
            addSection(category, true);
        }
        return 0;
    }

    private void showHeader(String title) {
        View header = tappableTitle(title);
        publishProgress(header);
    }

    /**
     * Goal sections get a row with the goal header icon in front of the text; other sections are
     * text only.
     */
    private View sectionHeader(String title, boolean isGoals) {
        if (isGoals) {
            LinearLayout holder = new LinearLayout(host.activity);
            holder.setGravity(Gravity.CENTER_VERTICAL);
            holder.setOrientation(LinearLayout.HORIZONTAL);
            holder.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            holder.addView(blankIcon());
            View header = bodyText(title);
            holder.addView(header);

            return holder;
        } else {
            return bodyText(title);
        }
    }

    private View blankIcon() {
        ImageView icon = new ImageView(host.activity);
        icon.setImageResource(Settings.goalHeaderIcon());
        int size = host.pxFor20Min;
        icon.setLayoutParams(new LayoutParams(size, size));
        return icon;
    }

    /**
     * A fresh map for each load keeps day holders from an earlier run from being reused. Day pages
     * load a single day and every other page type loads a range; the resulting count is stored in
     * state.pageIndex.
     */
    private void loadByDate() {
        dayContainers = new HashMap<>();

        int count = 0;
        if (dateRange.getType() == CalendarPage.CalendarType.Day) {
            count = loadToday();
        } else {
            count = loadRange();
        }

        state.pageIndex = count;

    }

    /**
     * Formats both ends with the same pattern the queries use, then delegates.
     */
    private int loadRange() {
        Calendar date = dateRange.getStartDate();
        Calendar endDate = dateRange.getEndDate();
        String minDate = CommonUtils.formatCalendar(date, "yyyy-MM-dd HH:mm:ss");
        String maxDate = CommonUtils.formatCalendar(endDate, "yyyy-MM-dd HH:mm:ss");
        return loadTasksInRange(minDate, maxDate, date, endDate);
    }

    /**
     * Splits the range around today. If start or end is today, or the range starts before today
     * and ends today or later, today's tasks come first under a Today header and the dated part
     * begins at today, so past days are left out. A range lying entirely after today loads the
     * dated part over the whole range, and a range lying entirely before today loads neither.
     * Completed tasks between the two dates are always appended. Example: a week from yesterday to
     * five days ahead has neither end on today, starts before today and ends after it, so
     * includesToday is true.
     */
    private int loadTasksInRange(String minDate, String maxDate, Calendar start, Calendar end) {
        String today = CommonUtils.nowFormatted("yyyy-MM-dd HH:mm:ss", true);

        boolean includesToday;
        boolean startsBeforeToday;

        boolean isToday = CommonUtils.isToday(start);

        if (!isToday && !CommonUtils.isToday(end)) {
            startsBeforeToday = !CommonUtils.isTodayOrLater(start, false);
            boolean endsInOrAfterToday = CommonUtils.isTodayOrLater(end, false);
            includesToday = startsBeforeToday && endsInOrAfterToday;
        } else {
            startsBeforeToday = false;
            includesToday = true;
        }

        int count = 0;
        if (includesToday) {

            Cursor tasks = host.db.getTodayTasks(sortOrder, filterId, host.startTime);

            int todayCount;
            if (tasks != null) {
                todayCount = tasks.getCount();
                if (todayCount > 0) {
                    publishProgress(dateHeader(today, true));
                    // addTaskRows closes this cursor; the else branch closes an empty one.
                    addTaskRows(tasks, 1, false);
                } else
                    tasks.close();
            } else {
                todayCount = 0;
            }

            // count sums today's rows and the dated part; loadStatusTasks uses it to decide
            // whether a spacer is needed.
            count = todayCount + loadCalendarTasks(CommonUtils.todayString(), maxDate, CommonUtils.todayCalendar(), end);

        } else if (!startsBeforeToday) {
            count += loadCalendarTasks(minDate, maxDate, start, end);
        }

        count += loadStatusTasks(minDate, maxDate, count);

        return count;
    }

    /**
     * Loads a single-day page. With today selected, it shows today's tasks with dedup. For another
     * day, it shows that day's dated tasks and the interval tasks that land on it, but only when
     * the date is today or later; a past date shows no open tasks and no empty message. Completed
     * tasks follow in both cases.
     */
    private int loadToday() {
        String today = CommonUtils.nowFormatted("yyyy-MM-dd HH:mm:ss", true);

        int count = 0;
        boolean todaySelected = state.isVisibleForDate();
        if (todaySelected) {
            publishProgress(dateHeader(today, true));
            Cursor tasks = host.db.getTodayTasks(sortOrder, filterId, host.startTime);
            if (tasks != null) {
                count = tasks.getCount();
                if (count > 0) {
                    addTaskRows(tasks, 0, true);
                } else {
                    tasks.close();
                    View emptyMessage = emptyMessage(todaySelected);
                    publishProgress(emptyMessage);
                }
            }
        } else {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.YEAR, state.year);
            date.set(Calendar.DAY_OF_YEAR, state.dayOfYear);

            long dayStart = CommonUtils.toMillis(CommonUtils.copyAtDayStart(date));
            // 86400000 ms is 24 hours; subtracting one keeps the range inclusive up to the day's
            // last millisecond without reaching the next day.
            long dayEnd = dayStart + 86400000L - 1L;

            // The weekday number for the selected date, passed along with the date to
            // getTasksByDate.
            int dayOfWeek = host.appController.getDayOfWeekNumber(date);
            // today is reused further down as the lower bound for completed tasks.
            today = CommonUtils.formatDate(date, "yyyy-MM-dd HH:mm:ss");
            String dateString = CommonUtils.formatMillis(date.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss");
            View header = dateHeader(dateString, todaySelected);
            publishProgress(header);

            boolean isTodayOrLater = CommonUtils.isTodayOrLater(date, false);
            if (isTodayOrLater) {
                Cursor calendarTasks = host.db.getTasksByDate(today, sortOrder, dayOfWeek,
                        host.startTime);

                if (calendarTasks != null) {
                    count = calendarTasks.getCount();
                    if (count > 0) {
                        addTaskRows(calendarTasks, 0, true);
                    } else {
                        calendarTasks.close();
                    }
                }

                // Repeating tasks
                Cursor routineTasks = host.db.getRepeatingTasks(host.startTime);
                if (routineTasks != null) {

                    if (routineTasks.getCount() > 0) {
                        int columnIndextitle = routineTasks.getColumnIndex("title");
                        int columnIndexRowID = routineTasks.getColumnIndex("_id");
                        int columnIndexPrio = routineTasks.getColumnIndex("priority");
                        int columnIndexStartD = routineTasks.getColumnIndex("dateGT");
                        int columnIndexRepeat = routineTasks
                                .getColumnIndex("repeatXdays");

                        while (routineTasks.isAfterLast() == false) {
                            TaskRow row = new TaskRow();
                            row.title = routineTasks.getString(columnIndextitle);
                            row.taskId = routineTasks.getString(columnIndexRowID);
                            row.priority = CommonUtils.toInt(routineTasks.getString(columnIndexPrio));
                            row.status = "newTask";
                            row.dateGT = routineTasks.getString(columnIndexStartD);

                            row.repeatXdays = routineTasks.getString(columnIndexRepeat);

                            // Same stepping as in loadCalendarTasks, but checked against the
                            // single selected day; every step that lands in the day publishes the
                            // row and adds to count.
                            if (CommonUtils.isNotEmpty(row.repeatXdays)) {
                                Calendar rowDate = CommonUtils.parseCalendar(row.dateGT, "yyyy-MM-dd HH:mm:ss", true);
                                int repeatXdays = CommonUtils.toInt(row.repeatXdays);

                                if (repeatXdays != 0) {
                                    int limit = 800;
                                    while (limit > 0) {
                                        --limit;
                                        if (repeatXdays == 30) {
                                            CommonUtils.addMonths(rowDate, 1);
                                        } else if (repeatXdays == 365) {
                                            rowDate.add(Calendar.YEAR, 1);
                                        } else {
                                            rowDate.add(Calendar.DAY_OF_MONTH, repeatXdays);
                                        }

                                        // Stops once the date passes the end of the selected day.
                                        if (rowDate.getTimeInMillis() > dayEnd) {
                                            break;
                                        }

                                        boolean isInRange = isInRange(rowDate.getTimeInMillis(), dayStart, dayEnd);
                                        if (isInRange) {
                                            publishProgress(taskRow(row, 1));
                                            ++count;
                                        }

                                    }
                                }
                            }

                            routineTasks.moveToNext();
                        }
                        routineTasks.close();
                    }

                }

                // The empty message appears only when neither the dated nor the interval tasks
                // produced a row.
                if (count == 0) {
                    View emptyMessage = emptyMessage(todaySelected);
                    publishProgress(emptyMessage);
                }

            }

        }

        if (count > 0) {
            View divider = divider();
            publishProgress(divider);
        }

        // For any other day, the lower bound is the selected day's formatted date set above.
        String minDate = today;
        if (todaySelected) {
            minDate = CommonUtils.nowFormatted("yyyy-MM-dd HH:mm:ss", false);
        }
        Cursor completedTasks = host.db.getCompletedTasks(minDate, host.startTime);
        if (completedTasks != null) {
            // count is overwritten with the completed cursor's row count, so when that cursor is
            // non-null the returned value, which ends up in state.pageIndex, is the completed
            // count.
            count = completedTasks.getCount();
            if (count > 0) {
                View completedHeader = completedHeader();
                publishProgress(completedHeader);
                int columnIndextitle = completedTasks.getColumnIndex("title");
                int columnIndexRowID = completedTasks.getColumnIndex("_id");
                int columnIndexPrio = completedTasks.getColumnIndex("priority");
                int columnIndexStatus = completedTasks.getColumnIndex("status");
                while (completedTasks.isAfterLast() == false) {
                    TaskRow row = new TaskRow();
                    row.title = completedTasks.getString(columnIndextitle);
                    row.taskId = completedTasks.getString(columnIndexRowID);
                    row.priority = CommonUtils.toInt(completedTasks.getString(columnIndexPrio));
                    row.status = completedTasks.getString(columnIndexStatus);
                    publishProgress(taskRow(row, 0));
                    completedTasks.moveToNext();
                }
            }
            completedTasks.close();
        }
        return count;
    }

    /**
     * Linear scan over loadedIds, so its cost grows with the number of rows already published.
     */
    private boolean isLoaded(String taskId) {
        if (loadedIds != null)
            for (String id : loadedIds) {
                if (id.equals(taskId)) {
                    return true;
                }
            }

        return false;
    }

    private boolean isGoalLoaded(String goalId) {
        if (goals == null)
            return false;
        for (FocusItem goal : goals) {
            if (goal.id.equals(goalId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both bounds are inclusive.
     */
    private boolean isInRange(long time, long startTime, long endTime) {
        return time >= startTime && time <= endTime;
    }

    /**
     * Runs off the UI thread, and everything built here reaches the screen only through
     * publishProgress. The repeat update runs before any query, and hasRows is reset so the first
     * header of this load sits flush.
     */
    @Override
    protected Void doInBackground(Void... params) {
        host.appController.updateTaskRepeatsIfDue();
        hasRows = false;
        if (mode == AppPrefs.ExpViewMode.Tasks_ByDate) {
            loadByDate();
        } else if (mode == AppPrefs.ExpViewMode.Tasks_ByList) {
            int count = loadByList();
            state.pageIndex = count;
        }

        return null;
    }

    /**
     * Maps the seven flag strings, Monday first, to Calendar.DAY_OF_WEEK constants. A flag counts
     * only when it equals "true" ignoring case, so "TRUE" matches and "1" does not.
     */
    private List<Integer> routineDays(String rMo, String rTu, String rWe, String rTh, String rFr, String rSa,
                                      String rSu) {
        List<Integer> days = new ArrayList<>();
        if (rMo.equalsIgnoreCase("true")) {
            days.add(Calendar.MONDAY);
        }
        if (rTu.equalsIgnoreCase("true")) {
            days.add(Calendar.TUESDAY);
        }
        if (rWe.equalsIgnoreCase("true")) {
            days.add(Calendar.WEDNESDAY);
        }
        if (rTh.equalsIgnoreCase("true")) {
            days.add(Calendar.THURSDAY);
        }
        if (rFr.equalsIgnoreCase("true")) {
            days.add(Calendar.FRIDAY);
        }
        if (rSa.equalsIgnoreCase("true")) {
            days.add(Calendar.SATURDAY);
        }
        if (rSu.equalsIgnoreCase("true")) {
            days.add(Calendar.SUNDAY);
        }

        return days;
    }

    /**
     * Stores the listener used by the empty message and makes a tap anywhere on the container call
     * its onValueCleared with null. Unlike the constructor, this needs a non-null container.
     */
    public void setListener(ValueChangeListener listener) {
        this.listener = listener;

        container.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field is read at tap time, so a later setListener call takes effect.
                if (TaskListLoader.this.listener != null) {
                    TaskListLoader.this.listener.onValueCleared(null);
                }
            }
        });

    }

    /**
     * Called on the UI thread after doInBackground returns.
     */
    @Override
    protected void onPostExecute(Void result) {
        if (callback != null)
            callback.onFinished();
    }

    /**
     * values[0] is always the view, and an optional second value is the ViewGroup it goes into, as
     * with day holders. Once the task is cancelled, queued views are dropped instead of added.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        View view = (View) values[0];

        if (!isCancelled()) {
            if (values.length > 1)
                ((ViewGroup) values[1]).addView(view);
            else
                container.addView(view);

            // Each view fades in with a duration of 300.
            AnimationHelper.fadeIn(view, 300);
        }
    }
}
