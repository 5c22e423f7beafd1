/*
 * Builds the task list's view tree off the UI thread: a LoadTask runs one load in the background
 * and hands each finished view to the UI thread through publish, where the number of arguments
 * picks the parent. A load fetches list entries, queries open or completed tasks into one cursor,
 * and for each entry not yet shown adds a header, a row container, its matching rows and, if it
 * has inactive rows, a nested collapsible section. Goal entries are drawn from their root goal
 * down through their subgoals. Collapsed and expanded states are kept in host.prefs, and the
 * scroll offset is restored when a load finishes.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Models.CategoryListBuilder;
import com.selnevik.egoTimer.Models.ListEntry;
import com.selnevik.egoTimer.Models.ListEntry.ListEntryType;
import com.selnevik.egoTimer.Models.ListPosition;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.ToDoList;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class TaskListRenderer {

    TaskListHelper host;
    List<ListPosition> stickers;
    ToDoList activity;
    LinearLayout listContainer;
    View scrollView;
    /**
     * Entries of the current load; findOrCreateGoal searches them so an already fetched goal entry
     * is reused.
     */
    List<ListEntry> items;
    /**
     * Entries already drawn in the current load, checked by isAlreadyListed so a goal drawn as a
     * subgoal is not drawn again at top level.
     */
    List<ListEntry> seenItems;
    /**
     * Row containers made in the current load; reset at the start of each load.
     */
    List<ViewGroup> categoryViews;
    /**
     * Indexes handed to host.bindRow; only loadOpenTasks sets this.
     */
    CursorColumns columns;
    /**
     * Read only on the completed-filter path, so only loadCompletedTasks sets it.
     */
    int titleColumn;
    int statusColumn;
    int idColumn;
    int categoryColumn;
    int goalIdColumn;
    CategoryListBuilder taskSource;

    /**
     * The running load. Helpers publish through this field, not through the task that called them.
     */
    LoadTask loadTask;

    /**
     * Runs one load: doInBackground builds the views and publishes them, and onProgressUpdate
     * attaches them on the UI thread in the order they were published.
     */
    class LoadTask extends AsyncTask<Void, Object, Boolean> {

        /**
         * Thread running doInBackground; publish compares against it.
         */
        private Thread worker;

        /**
         * A view can have only one parent and ViewGroup.addView throws for a view that already has
         * one, so each view is detached before being added.
         */
        private void removeFromParent(View view) {
            final ViewParent vParent = view.getParent();

            if (vParent == null) {
                return;
            } else {
                try {
                    final ViewGroup parent = (ViewGroup) view.getParent();

                    if (parent != null) {
                        parent.removeView(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Boolean doInBackground(final Void... unused) {
            // Set before any publish call, since publish rejects every thread but this one.
            worker = Thread.currentThread();

            host.updateCount();

            if (host.listState.isCompletedFilter()) {
                loadCompletedTasks();
            } else {
                loadOpenTasks();
            }

            // The result is unused; onPostExecute still runs after a normal finish, but not after
            // cancel.
            return null;
        }

        public void publish(Object... progress) {
            // Only this task's own background work may publish through it.
            if (Thread.currentThread() != worker) {
                return;
            }
            publishProgress(progress);
        }

        @Override
        protected void onProgressUpdate(Object... data) {
            // The argument count picks the target: 1 adds to listContainer, 2 adds to the entry's
            // rowLayout, 3 only refreshes the entry's header text, 4 adds to the entry's
            // headerLayout, the inactive section body.
            LinearLayout parentLayout;

            View view = (View) data[0];

            if (data.length == 2) {
                ListEntry listEntry = (ListEntry) data[1];

                removeFromParent(view);
                parentLayout = listEntry.rowLayout;
            } else if (data.length == 3) {
                ListEntry listEntry = (ListEntry) data[1];

                updateHeaderText(listEntry);
                return; // ABORT, NO View TO ADD
            } else if (data.length == 4) {
                ListEntry listEntry = (ListEntry) data[1];

                removeFromParent(view);
                parentLayout = listEntry.headerLayout;
            } else {
                removeFromParent(view);
                parentLayout = listContainer;
            }
            parentLayout.addView(view);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs after every published view is attached, so the saved offset falls on the full
            // list.
            restoreScroll();
        }

    }

    public ViewGroup scrollGroup;
    /**
     * When true, open-task loads also add parent goals and goals reached from the fetched items.
     */
    boolean includeLinkedGoals = true;

    public TaskListRenderer(TaskListHelper taskListHelper, View scrollView, LinearLayout listContainer) {
        host = taskListHelper;
        this.listContainer = listContainer;
        this.scrollView = scrollView;
        activity = host.activity;

        ViewHelpers.getRobotoMedium(activity);
        DeviceUtils.getScreenWidth(activity);

        // Loaded once for this renderer and reused by every later load.
        stickers = StickerPicker.getAllStickers(activity, host.db);

        taskSource = new CategoryListBuilder(activity, host.db, host.krModel,
                host.prefs, host.cloudUserId, host.density);

    }

    private List<ListEntry> fetchGoalsWithLinks() {
        // Cleared so each load reads fresh data rather than the previous load's results.
        taskSource.clearCache();

        List<ListEntry> allGoals = new ArrayList<>();

        List<ListEntry> fetch = taskSource.fetchAllTasks();
        allGoals.addAll(fetch);

        if (includeLinkedGoals) {
            List<ListEntry> parentGoals = taskSource.parentGoals(allGoals);
            allGoals.addAll(parentGoals);
            // Runs over a list that already includes the parent goals just added. Entries repeated
            // here are later skipped by isAlreadyListed.
            List<ListEntry> goalsItems = taskSource.goalsFromItems(allGoals);
            allGoals.addAll(goalsItems);
        }

        return allGoals;
    }

    private List<ListEntry> fetchAllGoals() {
        taskSource.clearCache();

        return taskSource.completedTasks();
    }

    /**
     * Returns the Goals entry in items with this goal id, or a new entry titled from the database
     * when none is found.
     */
    private ListEntry findOrCreateGoal(String goalId) {
        for (ListEntry goalItem : items) {
            ListEntryType type = goalItem.type;
            if (type == ListEntryType.Goals) {
                String gId = goalItem.goalId;
                if (gId.equals(goalId)) {
                    return goalItem;
                }
            }
        }

        // CREATE
        String goalTitle = host.db.getGoalTitle(goalId);
        return new ListEntry(goalTitle, goalId, ListEntryType.Goals, true, 0, 0);

    }

    private boolean isGoal(ListEntry g) {
        ListEntryType t = g.type;
        if (t == ListEntryType.Goals) {
            return true;
        }
        return false;
    }

    /**
     * Title-only row used on the completed path; a tap opens the task editor for rowId.
     */
    private View createSimpleRow(String rowId, String taskTitle) {
        final String id = rowId;

        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView heading = new TextView(activity);
        heading.setText(taskTitle);
        heading.setTextColor(host.textColor);
        heading.setPadding(0, host.indent, host.indent, host.indent);
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

        row.addView(heading);

        OnTouchListener touchListener = new TouchFeedbackListener(new ResultListener() {

            @SuppressWarnings("synthetic-access")
            @Override
            public void onResult(Object result) {
                activity.openEditTask(id);

            }
        }, 0, R.drawable.bg_shape_selector_yellow);

        row.setOnTouchListener(touchListener);

        return row;
    }

    /**
     * Second pass over the whole cursor for the entry's inactive rows. Each row goes by a
     * four-argument publish into the section's headerLayout, then the finished section goes by a
     * two-argument publish into the entry's rowLayout, so on the UI thread the rows are in place
     * before the section is attached.
     */
    private void addInactiveTasks(Cursor tasksCursor, ListEntry sectionItem) {
        // addTaskRows left the cursor after its last row, so it is rewound here.
        tasksCursor.moveToFirst();
        while (!tasksCursor.isAfterLast()) {
            String status = tasksCursor.getString(statusColumn);

            if (status.equals("inactive")
                    && matchesRow(tasksCursor, sectionItem)) {
                if (sectionItem.headerLayout == null) {
                    // the inactive section is built on its first row
                    createInactiveSection(sectionItem);
                }
                View row = host.buildRowView();
                host.bindRow(row, activity, tasksCursor, columns, false);
                loadTask.publish(row, sectionItem,
                        "inactive", "inact2");

                CommonUtils.logDebug("ADD TO HOLDEr INACTIVE TASKS");
            }

            tasksCursor.moveToNext();
        }

        // titleView is set by createInactiveHeader when the section is built on its first inactive
        // row.
        if (sectionItem.titleView != null) {
            // level holds the inactive count from addTaskRows; with three inactive rows the label
            // reads "(3)".
            String countText = "(" + Integer.toString(sectionItem.level) + ")";
            sectionItem.titleView.setText(countText);

            // Expanded state must be loaded before updateSectionVisibility reads checked.
            loadExpandedState(sectionItem);

            updateSectionVisibility(sectionItem);

            loadTask.publish(sectionItem.footerLayout, sectionItem);
        }
    }

    /**
     * Builds the gray, indented header of the inactive section: a label, a count view and an
     * expander icon. A tap toggles the section.
     */
    private LinearLayout createInactiveHeader(final ListEntry sectionItem) {
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = host.largeGap;
        header.setLayoutParams(layoutParams);

        TextView inactiveTitle = new TextView(activity);
        int textColor = Color.GRAY;
        inactiveTitle.setTextColor(textColor);
        inactiveTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

        String expTitle = activity.getString(R.string.InactiveTasks);
        inactiveTitle.setText(expTitle);
        header.addView(inactiveTitle);

        TextView countView = new TextView(activity);
        countView.setTextColor(textColor);
        countView.setPadding(host.indent, 0, 0, 0);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // Stored so addInactiveTasks can fill in the count after its scan.
        sectionItem.titleView = countView;

        header.addView(countView);

        final ImageView expander = new ImageView(activity);
        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = host.largeGap;
        expander.setLayoutParams(layoutParams);

        int expandImg = R.drawable.tasklist_expander_plus;
        expander.setImageResource(expandImg);
        final ImageView icon = expander;
        // Stored so updateSectionVisibility can swap the icon.
        sectionItem.iconView = icon;
        header.addView(icon);

        OnTouchListener listener = new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object result) {
                toggleSection(sectionItem, icon);

            }
        }, null, 0, R.drawable.bg_shape_selector_yellow,
                TouchFeedbackListener.defaultSlop);
        header.setOnTouchListener(listener);
        return header;
    }

    /**
     * position is the nesting depth: the root is passed as 1, so its children get 2 and
     * grandchildren 3, and createCategoryHeader indents each by largeGap times (depth − 1).
     * Recurses once per subgoal that is not marked "deleted".
     */
    public Void addSubGoals(ListEntry parent, int position, Cursor allItems) {
        position++;

        String parentGoalId = parent.goalId;
        // A null cursor means nothing is added below this goal.
        Cursor subGoals = host.db.getGoalsByParentAndStatus(parentGoalId, "newGoal");

        if (subGoals != null) {
            while (!subGoals.isAfterLast()) {
                String goalId = subGoals.getString(subGoals.getColumnIndex("_id"));
                String status = subGoals.getString(subGoals.getColumnIndex("status"));

                if (status != null) {
                    if (!status.equals("deleted")) {
                        ListEntry goal = findOrCreateGoal(goalId);
                        goal.position = position;
                        addCategory(goal, allItems);
                        addSubGoals(goal, position, allItems);
                    }
                }

                subGoals.moveToNext();

            }
            subGoals.close();
        }

        return null;
    }

    /**
     * A row belongs to an entry when its category equals the entry's title. Goal entries also need
     * the row's assigned goal id to equal the entry's goalId, so two goals sharing a title keep
     * separate rows.
     */
    private boolean matchesRow(Cursor c, ListEntry goalItem) {
        String rowCategory = c.getString(categoryColumn);
        String rowGoalId = c.getString(goalIdColumn);

        if (rowCategory.equals(goalItem.title)) {

            if (goalItem.type == ListEntryType.Goals) {
                if (rowGoalId.equals(goalItem.goalId)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }

    }

    /**
     * Flips the inactive section between expanded and collapsed, stores the choice in preferences
     * and reapplies visibility.
     */
    private void toggleSection(ListEntry sectionItem, ImageView iconView) {
        int collapsedId = R.drawable.tasklist_expander_plus;
        int expandedId = R.drawable.tasklist_expander_minus;

        int icon;
        if (sectionItem.checked) {
            sectionItem.checked = false;
            host.prefs.removeExpandedInactiveTaskCategory(sectionItem);

            icon = collapsedId;
        } else {
            sectionItem.checked = true;
            host.prefs.addExpandedInactiveTaskCategoryItem(sectionItem);

            icon = expandedId;
        }
        iconView.setImageResource(icon);

        updateSectionVisibility(sectionItem);

    }

    /**
     * Matches on type, title and goal id together; an entry with the same title but another type
     * or goal is not treated as listed.
     */
    private boolean isAlreadyListed(ListEntry listItem) {

        for (ListEntry category : seenItems) {

            ListEntryType t = category.type;
            if (t == listItem.type) {
                String seenTitle = category.title;
                String itemTitle = listItem.title;
                if (seenTitle.equals(itemTitle)) {
                    String seenGoalId = category.goalId;
                    String itemGoalId = listItem.goalId;
                    if (seenGoalId.equals(itemGoalId)) {

                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * Holds the entry's task rows and sets it as rowLayout. Example: position 3 gives a left
     * padding of 2 × largeGap; position −1 gives none.
     */
    private LinearLayout createItemContainer(ListEntry categoryItem) {
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);
        int containerLeft = categoryItem.position != -1 ? host.largeGap
                * (categoryItem.position - 1) : 0;
        container.setPadding(containerLeft, 0, 0, 0);

        // The visible flag holds the collapsed state here: true hides the container.
        boolean isHide = categoryItem.visible;
        if (isHide) {
            container.setVisibility(View.GONE);

        }
        categoryItem.rowLayout = container;

        return container;
    }

    /**
     * Inflates the entry's header. Goals show the goal icon, other entries show a bullet coloured
     * by the starred setting, and taps, expander taps and long presses all toggle the collapsed
     * state.
     */
    private View createCategoryHeader(ListEntry categoryItem) {
        View header = host.inflater.inflate(R.layout.list_item_tasklistall_header, null);
        TextView headerText = ((TextView) header.findViewById(R.id.txtHeader));
        categoryItem.subtitleView = headerText;
        final ImageView expander = ((ImageView) header.findViewById(R.id.btnExpandCollapse));
        final ImageView headerIcon = ((ImageView) header.findViewById(R.id.imgIcon));

        View bullet = header.findViewById(R.id.vBulletWrapper);
        View bulletCircle = header.findViewById(R.id.vBullet);

        int paddingLeft;
        if (categoryItem.position != -1) {
            paddingLeft = host.largeGap * (categoryItem.position - 1);
        } else {
            paddingLeft = 0;
        }
        header.setPadding(paddingLeft, 0, 0, 0);

        headerText.setText(categoryItem.title);
        int textColor = Settings.getHeaderTextColor();

        headerText.setTextColor(textColor);

        ListEntryType listEntryType = categoryItem.type;

        if (listEntryType == ListEntryType.Goals) {

            headerIcon.setImageResource(Settings.getGoalIconResource());
            headerIcon.setVisibility(View.VISIBLE);
            bullet.setVisibility(View.GONE);
        } else {

            headerIcon.setVisibility(View.GONE);
            bullet.setVisibility(View.VISIBLE);

            int bulletRes = R.color.dialog_lists_bullet_notasks;

            if (categoryItem.starred) {
                bulletRes = Settings.getBulletResource();
            }

            bulletCircle.setBackgroundResource(bulletRes);
        }

        final boolean isStarred = categoryItem.starred;

        int iconId;
        int pressedIconId;
        // visible set (collapsed) shows the plus icon; otherwise the minus icon.
        if (categoryItem.visible) {

            iconId = R.drawable.tasklist_expander_plus;
            pressedIconId = R.drawable.tasklist_expander_plus_pressed;

        } else {

            iconId = R.drawable.tasklist_expander_minus;
            pressedIconId = R.drawable.tasklist_expander_minus_pressed;
        }

        // Only starred entries show the expander; tapping the header still toggles.
        if (!isStarred) {
            expander.setVisibility(View.GONE);
        }

        ViewHelpers.showStickerFromList(categoryItem.goalId, categoryItem.getTypeName(),
                stickers, header, Settings.getStickerSetting());

        expander.setImageResource(iconId);
        expander.setOnTouchListener(new ImageTouchListener(new ResultListener() {

            @Override
            public void onResult(Object result) {
                toggleCollapsed(categoryItem, expander);

            }
        }, null, iconId, pressedIconId, TouchFeedbackListener.defaultSlop));

        header.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

            @Override
            public void onResult(Object result) {
                toggleCollapsed(categoryItem, expander);

            }
        }, null, 0, R.drawable.bg_shape_selector_yellow,
                TouchFeedbackListener.defaultSlop, false));

        // Toggles, vibrates for 40 ms unless the device is silent, and opens the entry. Returning
        // false reports the long click as not consumed.
        header.setOnLongClickListener(new OnLongClickListener() {

            @SuppressWarnings("synthetic-access")
            @Override
            public boolean onLongClick(View v) {

                toggleCollapsed(categoryItem, expander);

                if (!DeviceUtils.isSilentMode(activity)) {
                    Vibrator vibe = (Vibrator) activity
                            .getSystemService(Context.VIBRATOR_SERVICE);
                    vibe.vibrate(40L);

                }

                activity.openSelectedItem(categoryItem);

                return false;
            }
        });

        return header;
    }

    /**
     * checked means expanded: headerLayout, which holds the inactive rows, is shown or hidden,
     * then the icon is set when one exists.
     */
    private void updateSectionVisibility(ListEntry sectionItem) {
        boolean isExpanded = sectionItem.checked;
        if (isExpanded) {
            sectionItem.headerLayout.setVisibility(View.VISIBLE);
            if (sectionItem.iconView == null) {
                return;
            }
            sectionItem.iconView.setImageResource(R.drawable.tasklist_expander_minus);
        } else {
            sectionItem.headerLayout.setVisibility(View.GONE);
            if (sectionItem.iconView == null) {
                return;
            }
            sectionItem.iconView.setImageResource(R.drawable.tasklist_expander_plus);
        }
    }

    /**
     * Walks up the goal's parent chain until the parent id is empty or "0". Example: C with parent
     * B, B with parent A, A with parent "0" returns A. The 50-step cap ends the walk even if
     * parents form a loop.
     */
    private ListEntry resolveRootGoal(ListEntry goalItem) {
        final int maxIterations = 50;

        for (int i = 0; i < maxIterations; i++) {
            String parentId = host.db.getGoalParent(goalItem.goalId);

            if (CommonUtils.isNotEmpty(parentId)) {

                if (parentId.equals("0")) {

                } else {
                    goalItem = findOrCreateGoal(parentId);
                    continue;
                }
            }

            break;

        }

        // The root sits at depth 1, so its header gets no indent.
        goalItem.position = 1;

        return goalItem;
    }

    /**
     * Flips the entry's collapsed flag (visible), shows or hides its rows, swaps the icon, updates
     * the stored collapsed set and refreshes the header text.
     */
    private void toggleCollapsed(ListEntry entry, ImageView expander) {
        int collapsedId = R.drawable.tasklist_expander_plus;
        int expandedId = R.drawable.tasklist_expander_minus;

        int icon;
        if (entry.visible) {

            entry.visible = false;
            LinearLayout rowLayout = entry.rowLayout;

            if (rowLayout != null) {
                rowLayout.setVisibility(View.VISIBLE);
            }

            icon = expandedId;

            host.prefs.removeCollapsedTaskCategory(entry);
        } else {

            entry.visible = true;
            host.prefs.addCollapsedTaskCategory(entry);

            icon = collapsedId;
            LinearLayout rowLayout = entry.rowLayout;
            if (rowLayout != null) {
                rowLayout.setVisibility(View.GONE);
            }

        }
        expander.setImageResource(icon);

        updateHeaderText(entry);

    }

    /**
     * Reads the stored expanded state into checked; the section starts collapsed unless the
     * preference says otherwise.
     */
    private void loadExpandedState(ListEntry entry) {
        boolean isExpanded = host.prefs.isExpandedInactiveTaskCategory(entry);

        entry.checked = isExpanded;

    }

    /**
     * footerLayout is the outer, indented block holding the header and then headerLayout; rows go
     * into headerLayout so collapsing hides only them while the header stays visible.
     */
    private void createInactiveSection(ListEntry entry) {
        LinearLayout parent = new LinearLayout(activity);
        parent.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        parent.setLayoutParams(layoutParams);
        parent.setPadding(host.largeGap, 0, 0, 0);

        parent.addView(createInactiveHeader(entry));

        LinearLayout headerLayout = new LinearLayout(activity);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerLayout.setLayoutParams(layoutParams);
        parent.addView(headerLayout);

        entry.headerLayout = headerLayout;
        entry.footerLayout = parent;
    }

    private void trackItem(ListEntry data) {
        seenItems.add(data);
    }

    /**
     * Publishes the header, then the container, both into listContainer, so the rows that follow
     * land under the right header. Collapsed state is read from preferences first because header
     * and container both depend on it.
     */
    private void addCategory(final ListEntry data, Cursor allTasks) {
        data.visible = host.prefs.isCollapsedTaskCategory(data);

        View header = createCategoryHeader(data);
        loadTask.publish(header);

        LinearLayout container = createItemContainer(data);
        categoryViews.add(container);

        loadTask.publish(container);

        // Rewound so every entry scans the whole cursor.
        allTasks.moveToFirst();
        addTaskRows(data, allTasks);

        // Tracked only after its rows are added; later entries with the same type, title and goal
        // id are then skipped.
        trackItem(data);

    }

    /**
     * Runs on the LoadTask's background thread.
     */
    public void loadOpenTasks() {

        items = fetchGoalsWithLinks();
        seenItems = new ArrayList<ListEntry>();

        categoryViews = new ArrayList<ViewGroup>();

        String selectedListMode = host.listState.sortOrder;
        long currentUserId = host.cloudUserId;
        final Cursor allTasks = host.db.getOpenTasks(selectedListMode, currentUserId);

        // With no cursor nothing is published and listContainer stays as restartLoad cleared it.
        if (allTasks == null) {
            return;
        }

        CommonUtils.logDebug("FETCH OPEN INACTIVE");

        columns = new CursorColumns(allTasks);
        categoryColumn = allTasks.getColumnIndex("category");
        goalIdColumn = allTasks.getColumnIndex("assGoalId");
        statusColumn = allTasks.getColumnIndex("status");
        idColumn = allTasks.getColumnIndex("_id");

        populateItems(allTasks);

        allTasks.close();
    }

    /**
     * Goal entries go through addGoalSection, which draws the whole tree from the root goal; other
     * entries get one section each.
     */
    private void populateItems(final Cursor allTasks) {
        for (ListEntry listItem : items) {

            boolean listed = isAlreadyListed(listItem);

            if (!listed) {

                boolean isGoal = isGoal(listItem);
                if (isGoal) {
                    addGoalSection(listItem, allTasks);

                } else {
                    // STANDARDITEM
                    addCategory(listItem, allTasks);
                }
            }

        }
    }

    /**
     * Posted so it runs after views already queued on the UI thread are laid out.
     */
    public void scrollToPosition(final int position) {
        scrollView.post(new Runnable() {
            @Override
            public void run() {

                scrollView.scrollTo(0, position);

            }
        });

    }

    /**
     * Draws the root of this goal's tree, then every non-deleted subgoal below it.
     */
    private void addGoalSection(ListEntry listItem, Cursor allItems) {

        ListEntry goal = resolveRootGoal(listItem);
        addCategory(goal, allItems);
        addSubGoals(goal, 1, allItems);
    }

    /**
     * Scans from the cursor's current row to its end: inactive rows are only counted in level,
     * every other matching row is counted in count and published into rowLayout. Completed-filter
     * rows are title-only; others are built and bound by host.
     */
    private void addTaskRows(ListEntry data, Cursor c) {
        data.level = 0;
        data.count = 0;
        while (!c.isAfterLast()) {

            if (matchesRow(c, data)) {
                String status = c.getString(statusColumn);
                String rowId = c.getString(idColumn);

                if (status.equals("inactive")) {

                    // SAVE FOR LATER
                    data.level++;

                } else {

                    data.count++;

                    View row;
                    if (host.listState.isCompletedFilter()) {

                        String taskTitle = c.getString(titleColumn);
                        row = createSimpleRow(rowId, taskTitle);

                        loadTask.publish(row, data);

                    } else {
                        row = host.buildRowView();
                        host.bindRow(row, activity, c, columns, false);
                        loadTask.publish(row, data);
                    }

                }
            }

            c.moveToNext();

        }

        CommonUtils.logDebug("CAT nrOfInactiveTasks " + data.level);
        if (data.level > 0) {
            // The inactive section is built only when at least one inactive row matched.
            addInactiveTasks(c, data);
        }

        // Three-argument publish, so the header text is set on the UI thread once both counts are
        // final.
        loadTask.publish(data.subtitleView, data, Integer.valueOf(data.count));
    }

    /**
     * Collapsed with rows: "Work" with count 3 reads "Work (3)". Expanded or empty: the bare
     * title.
     */
    public void updateHeaderText(ListEntry data) {
        int numberOfChildren;
        if (data.visible && data.subtitleView != null && data.count > 0) {
            String name = data.title;
            numberOfChildren = data.count;
            String headerText = name + " (" + Integer.toString(numberOfChildren) + ")";
            data.subtitleView.setText(headerText);
        } else if (!data.visible || data.count == 0) {
            String headerText = data.title;
            data.subtitleView.setText(headerText);
        }
    }

    /**
     * Cancels the old load, clears the list and starts a fresh load.
     */
    private void restartLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        listContainer.removeAllViews();
        loadTask = new LoadTask();
        loadTask.execute();
    }

    public void showAndRefresh(boolean keepScroll) {
        scrollView.setVisibility(View.VISIBLE);
        if (!keepScroll) {
            // Without keepScroll the finished list opens at the top.
            scrollY = 0;
        }
        restartLoad();
    }

    /**
     * Offset applied by restoreScroll when a load finishes.
     */
    int scrollY = 0;

    public void restoreScroll() {
        scrollToPosition(scrollY);

    }

    public void saveScroll() {
        scrollY = scrollView.getScrollY();
    }

    /**
     * Completes the task behind host.selectedRow when a row id can be read, keeping that row in
     * scrollGroup.
     */
    public void openSelectedCategory(int position, int first) {
        if (host.selectedRow != null) {
            View row = host.selectedRow;

            View timerRow = host.findTimerRow(((ViewGroup) row));
            String uniqueRowID = host.getRowId(timerRow);

            scrollGroup = host.selectedRow;

            if (CommonUtils.isNotEmpty(uniqueRowID)) {
                activity.completeTask(uniqueRowID);
            }
        }

    }

    /**
     * Runs on the LoadTask's background thread; fills the list from completed tasks.
     */
    public void loadCompletedTasks() {

        items = fetchAllGoals();
        seenItems = new ArrayList<ListEntry>();
        categoryViews = new ArrayList<ViewGroup>();

        long currentUserId = host.cloudUserId;
        String selectedListMode = host.listState.sortOrder;
        Cursor allTasks = host.db.getCompletedTasks(selectedListMode, currentUserId);

        if (allTasks == null) {
            return;
        }

        CommonUtils.logDebug("fetchAllCompletedTasks");

        // titleColumn is set here for createSimpleRow; columns is not set on this path.
        titleColumn = allTasks.getColumnIndex("title");
        categoryColumn = allTasks.getColumnIndex("category");
        goalIdColumn = allTasks.getColumnIndex("assGoalId");
        statusColumn = allTasks.getColumnIndex("status");
        idColumn = allTasks.getColumnIndex("_id");

        populateItems(allTasks);

        allTasks.close();

    }

}
