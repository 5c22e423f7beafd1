/*
 * Builds a list of task categories and goals into a ViewGroup, one inflated row per entry.
 * populate opens a per-goal task-count cursor and calls loadAll, which refills the categories and
 * goals caches. loadAll merges in open-task category counts and plan-future rows, and the result
 * is sorted. populate then appends sections in a fixed order, separated by spacers: Today, All,
 * sorted starred, sorted unstarred, unsorted starred, inactive, assigned, completed and unsorted
 * unstarred. The inflater, stickers and the two caches are shared fields; populate sets them
 * before addRows and findKind read them.
 */
package com.selnevik.egoTimer.Models;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Models.ListEntry.ListEntryType;
import com.selnevik.egoTimer.PlanFuture.PlanFuture;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.SideActivities.StickerPicker;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One instance can be populated repeatedly; every count query it makes is scoped to dateMillis.
 */
public class CategoryListBuilder {

	Context context;
	EgoTimerDatabase database;
	AppController appController;
	AppPrefs appPrefs;
	LayoutInflater inflater;
	/**
	 * Cache filled by loadAll and read by findKind; null before the first loadAll and after
	 * clearCache.
	 */
	List<ListEntry> categories;
	List<ListEntry> goals;
	/**
	 * Screen density used by toPixels to turn dp into pixels.
	 */
	float density;
	long dateMillis;

	/**
	 * Loaded once per populate and handed to bindRow for every row.
	 */
	List<ListPosition> stickers;

	/**
	 * HideFeature makes populate omit the inactive row, SetInactive swaps that row's label, and
	 * InactiveTasks keeps the default label.
	 */
	public enum InactiveMode {
		InactiveTasks, SetInactive, HideFeature
	}

	public CategoryListBuilder(final Context context, final EgoTimerDatabase database,
							   final AppController appController, final AppPrefs appPrefs, final long dateMillis,
							   final float density) {

		this.context = context;
		this.database = database;
		this.appController = appController;
		this.appPrefs = appPrefs;
		this.density = density;
		this.dateMillis = dateMillis;
	}

	/**
	 * Rewinds with moveToFirst, so the same cursor can be rescanned on every call. Returns the
	 * count column of the first row whose category equals entry and whose assGoalId column equals
	 * goal. Returns 0 for a null cursor or when no row matches.
	 */
	private int countTasks(Cursor cursor, final String entry, final String goal) {

		if (cursor == null)
			return 0;

		cursor.moveToFirst();

		int colCategory = cursor.getColumnIndex("category");
		int colGoal = cursor.getColumnIndex("assGoalId");
		int colCount = cursor.getColumnIndex("count");

		while (!cursor.isAfterLast()) {

			String category = cursor.getString(colCategory);
			String goalTitle = cursor.getString(colGoal);

			if (category.equals(entry) && goalTitle.equals(goal)) {
				int count = cursor.getInt(colCount);

				CommonUtils.logDebug("=========GET NR TASKS category " + entry);
				CommonUtils.logDebug("GET NR TASKS " + count);
				return count;
			}
			cursor.moveToNext();
		}

		return 0;
	}

	/**
	 * Returns the kind of the first entry with the given type and goalId, searching categories
	 * before goals. Returns 0 when either cache is null or nothing matches.
	 */
	private int findKind(ListEntryType type, String goalId) {

		if (categories == null || goals == null)
			return 0;

		for (ListEntry entry : categories) {

			if (entry.type == type) {
				if (entry.goalId.equals(goalId))
					return entry.kind;
			}
		}

		for (ListEntry goal : goals) {

			if (goal.type == type) {
				if (goal.goalId.equals(goalId))
					return goal.kind;
			}
		}
		return 0;
	}

	/**
	 * The root fills the parent's width and gets half the default display height, truncated to
	 * int; for example, a 1921 px display gives 960.
	 */
	public static void setHalfHeight(final Activity act, final View root,
									 final float dividingHeight) {
		WindowManager wm = act.getWindowManager();
		Display display = wm.getDefaultDisplay();
		double heightHalf = display.getHeight() * 0.5;
		root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) heightHalf));
	}

	/**
	 * Rows whose goalId is one of the special ids get the special bullet wrapper, colored per id;
	 * all other rows get the ordinary wrapper.
	 */
	private void bindRow(final ListEntry entry, final View dialogRoot,
						 final View rowRoot, final TextView txtTitle, final TextView txtParent,
						 final AppController appController, List<ListPosition> stickers) {

		View vBullet = dialogRoot.findViewById(R.id.vBullet);
		View vBulletSpacing = dialogRoot.findViewById(R.id.vBulletWrapper);
		View vBulletSpecial = dialogRoot.findViewById(R.id.vBulletSpecial);
		View vBulletSpacingSpecial = dialogRoot.findViewById(R.id.vBulletWrapperSpecial);
		ImageView imgGoal = (ImageView) dialogRoot.findViewById(R.id.imgGoal);

		boolean isExpanded = entry.isExpanded();
		imgGoal.setImageResource(isExpanded ? Settings.getGoalExpandedIcon() : Settings.getGoalCollapsedIcon());
		rowRoot.setBackgroundResource(Settings.getRowBackground());

		// Only starred rows get the themed bullet color; others get the no-tasks color.
		vBullet.setBackgroundResource(entry.starred ? Settings.getBulletColor() : R.color.dialog_lists_bullet_notasks);

		if (entry.goalId.equals("ALL") || entry.goalId.equals("TODAY") || entry.goalId.equals("inactive") || entry.goalId.equals("COMPLETED") || entry.goalId.equals("ASSIGNED")) {

			if (entry.goalId.equals("TODAY")) {
				vBulletSpecial.setBackgroundResource(R.color.dialog_lists_bullet_specialtoday);
			}
			if (entry.goalId.equals("ALL")) {
				vBulletSpecial.setBackgroundResource(R.color.dialog_lists_bullet_specialall);
			}
			if (entry.goalId.equals("inactive")) {
				vBulletSpecial.setBackgroundResource(R.color.dialog_lists_bullet_specialinactive);
			}
			if (entry.goalId.equals("ASSIGNED")) {
				vBulletSpecial.setBackgroundResource(R.color.dialog_lists_bullet_specialassigned);
			}
			if (entry.goalId.equals("COMPLETED")) {
				vBulletSpecial.setBackgroundResource(R.color.dialog_lists_bullet_specialcompleted);
			}

			vBulletSpacingSpecial.setVisibility(View.VISIBLE);
			vBulletSpacing.setVisibility(View.GONE);

		} else {

			vBulletSpacing.setVisibility(View.VISIBLE);
			vBulletSpacingSpecial.setVisibility(View.GONE);

		}

		// This runs after the special-id branch, so Goals rows end up with the ordinary bullet
		// wrapper hidden even though it was just made visible.
		if (entry.type == ListEntryType.Goals) {
			vBulletSpacing.setVisibility(View.GONE);
			imgGoal.setVisibility(View.VISIBLE);

			// An empty path hides the parent line; otherwise the path is shown above the title.
			String goal = appController.buildTaskPath(entry.goalId, false);
			if (CommonUtils.isNotEmpty(goal)) {
				txtParent.setVisibility(View.VISIBLE);
				txtParent.setText(goal);
				// setPadding takes raw pixels, so this 10 is not scaled by density the way
				// toPixels values are.
				txtTitle.setPadding(10, 0  , 0, 0);
			} else {
				txtParent.setVisibility(View.GONE);
			}

		} else {
			imgGoal.setVisibility(View.GONE);
			txtParent.setVisibility(View.GONE);
		}

		ViewHelpers.showStickerFromList(entry.goalId, entry.getTypeName(), stickers,
				rowRoot, Settings.getStickerDisplayMode());

	}

	/**
	 * InactiveTasks and Assigned rows show any positive count whether starred or not. Other rows
	 * show it only when starred and positive; for example, an unstarred category with count 5
	 * stays hidden. INVISIBLE keeps the view's layout space, so the row stays aligned.
	 */
	private void bindCount(final ListEntry row, final TextView txtCount) {

		if (row.type == ListEntryType.InactiveTasks
				|| row.type == ListEntryType.Assigned) {
			if (row.count > 0) {
				txtCount.setText("" + row.count);
			} else {
				txtCount.setVisibility(View.INVISIBLE);
			}
		} else if (!row.starred) {
			txtCount.setVisibility(View.INVISIBLE);
		} else if (row.count > 0) {
			txtCount.setText("" + row.count);
		} else {

			txtCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Inflates and binds a view for every entry, in list order, before deciding whether to add it
	 * to llRows.
	 */
	private void addRows(List<ListEntry> rows, final ViewGroup llRows, final OnTouchListener swipeListener) {

		for (int i = 0; i < rows.size(); i++) {

			ListEntry row = rows.get(i);
			View dialogRoot = inflater.inflate(R.layout.dialog_dump_category_row, null);

			// Kinds 1 and 2 both show the shared indicator; any other kind leaves the layout
			// default.
			if (row.kind == 1) {
				dialogRoot.findViewById(R.id.imgSharedIndicator).setVisibility(View.VISIBLE);
			} else if (row.kind == 2) {
				dialogRoot.findViewById(R.id.imgSharedIndicator).setVisibility(View.VISIBLE);
			}

			TextView txtTitle = (TextView) dialogRoot.findViewById(R.id.txtTitle);
			TextView txtParent = (TextView) dialogRoot.findViewById(R.id.txtParent);
			TextView txtCount = (TextView) dialogRoot.findViewById(R.id.txtNumber);

			if (txtCount != null) {

				bindCount(row, txtCount);

			}

			txtTitle.setText(row.title);
			txtTitle.setTextColor(Settings.getTextColor(row.isSorted()));
			txtCount.setTextColor(Settings.getTextColor(false));
			txtParent.setTextColor(Settings.getTextColor(false));
			txtParent.setTypeface(ViewHelpers.getRobotoRegular(context));
			View llRow = dialogRoot.findViewById(R.id.llRow);

			bindRow(row, dialogRoot, llRow, txtTitle, txtParent, appController, stickers);

			// The tag lets the swipe listener recover the ListEntry from the touched view.
			llRow.setTag(row);
			llRow.setOnTouchListener(swipeListener);

			// Only an unstarred Categories row titled with the unsorted string is left out; every
			// other row is added.
			if (row.starred
					|| row.type != ListEntryType.Categories
					|| !row.title.equals(context.getString(R.string.unsorted))) {
				llRows.addView(dialogRoot);
			}

		}

	}

	/**
	 * A match needs title, goalId and type all equal; callers use this to skip duplicates.
	 */
	private boolean containsRow(List<ListEntry> rows, String category,
								String assGoalId, ListEntryType type) {

		for (ListEntry row : rows) {
			if (row.title.equals(category)) {
				if (row.goalId.equals(assGoalId)) {
					if (row.type == type) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Rounds half up; for example, 5 dp at density 1.5 gives 7.5 + 0.5, truncated to 8 px.
	 */
	private int toPixels(final int dps) {
		return (int) ((dps * density) + 0.5f);
	}

	/**
	 * Matches exactly like containsRow but returns the entry itself, so loadAll can update its
	 * count in place.
	 */
	private ListEntry findRow(List<ListEntry> rows, String category,
							  String assGoalId, ListEntryType type) {

		for (ListEntry row : rows) {
			if (row.title.equals(category)) {
				if (row.goalId.equals(assGoalId)) {

					if (row.type == type) {
						return row;
					}

				}
			}
		}

		return null;
	}

	/**
	 * An empty, 1 px high, full-width view whose top margin is dpSpacing and whose other margins
	 * are 5 dp.
	 */
	private View createSpacer(final int dpSpacing) {

		LinearLayout llSimpleSeparator = new LinearLayout(context);

		LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, 1);
		params.setMargins(toPixels(5), toPixels(dpSpacing), toPixels(5), toPixels(5));

		llSimpleSeparator.setLayoutParams(params);
		return llSimpleSeparator;
	}

	private int assignedCount() {
		return database.countSharedTasks(dateMillis);
	}

	/**
	 * A single row with the fixed ASSIGNED id, always starred; bindCount shows its count only when
	 * positive.
	 */
	public List<ListEntry> assignedCategories(final int count) {

		List<ListEntry> rows = new ArrayList<ListEntry>();

		String singular = context.getString(R.string.AssignedTasks);

		ListEntry row = new ListEntry(singular, "ASSIGNED", ListEntryType.Assigned, false, 0, 0);
		row.count = count;
		row.starred = true;
		rows.add(row);

		return rows;

	}

	/**
	 * Each row with a non-empty category becomes one entry. A non-empty assGoalId makes it a Goals
	 * entry with that id; otherwise it is a Categories entry whose id is looked up by title.
	 * Duplicate (title, id, type) rows are skipped. Kind comes from findKind, so the caches must
	 * already be loaded for non-zero kinds.
	 */
	public List<ListEntry> categoriesFromCursor(final Cursor cursor) {
		List<ListEntry> rows = new ArrayList<ListEntry>();

		if (cursor != null) {
			if (cursor.getCount() > 0) {
				int colCategory = cursor.getColumnIndex("category");
				int colGoalId = cursor.getColumnIndex("assGoalId");

				// There is no moveToFirst here, so reading starts from the cursor's current
				// position.
				while (!cursor.isAfterLast()) {

					String category = cursor.getString(colCategory);
					String assignedGoalId = cursor.getString(colGoalId);

					ListEntryType type = ListEntryType.Categories;

					if (assignedGoalId.length() > 0) {
						type = ListEntryType.Goals;
					} else {
						assignedGoalId = database.getCategoryIdByTitle(category);
					}

					if (category.length() > 0) {
						if (!containsRow(rows, category, assignedGoalId, type)) {
							ListEntry row = new ListEntry(category,
									assignedGoalId, type, true, findKind(
									type, assignedGoalId), 0);
							// Only goals take their expanded state from the database.
							if (type == ListEntryType.Goals) {
								boolean hierarchy = database.isGoalExpanded(assignedGoalId);
								row.setExpanded(hierarchy);
							}
							rows.add(row);
						}
					}
					cursor.moveToNext();

				}
			}
		}
		// Closes the cursor it was given, so callers must not read it afterwards.
		if (cursor != null) {
			cursor.close();
		}

		return rows;
	}

	/**
	 * The count is the number of rows from getInactiveTasks at dateMillis, and the row is starred
	 * only when that count is positive.
	 */
	public List<ListEntry> inactiveTasksRow(final InactiveMode mode) {

		List<ListEntry> rows = new ArrayList<ListEntry>();
		String singular = context.getString(R.string.InactiveTasks);

		if (mode == InactiveMode.SetInactive) {
			singular = context.getString(R.string.SetTaskInactive);
		}

		ListEntry row = new ListEntry(singular, "inactive", ListEntryType.InactiveTasks, false, 0, 0);
		row.count = 0;
		Cursor c = database.getInactiveTasks(dateMillis);
		if (c != null) {
			row.count = c.getCount();
			c.close();
		}

		row.starred = row.count > 0 ? true : false;
		rows.add(row);
		return rows;

	}

	/**
	 * Each goal span covering the current moment yields its parent goal as an expanded Goals row.
	 * A goal already in foundItems with the same title, id and type is skipped.
	 */
	public List<ListEntry> parentGoals(List<ListEntry> foundItems) {
		List<ListEntry> rows = new ArrayList<ListEntry>();

		// Using the same timestamp for both ends limits the query to spans that contain this
		// moment.
		String date = CommonUtils.getCurrentDateString("yyyy-MM-dd HH:mm:ss", false);
		Cursor c = database.getGoalSpansInRange(date, date);


		while (!c.isAfterLast()) {

			String goalId = c.getString(c.getColumnIndex("parent"));
			Cursor cGoal = database.getGoalById(goalId);

			if (cGoal.getCount() > 0) {

				String title = cGoal.getString(cGoal.getColumnIndex("title"));
				int isShared = cGoal.getInt(cGoal.getColumnIndex("isShared"));

				ListEntryType type = ListEntryType.Goals;

				if (title.length() > 0) {
					if (!containsRow(foundItems, title, goalId, type)) {
						ListEntry row = new ListEntry(title, goalId, type, false, isShared, 1);
						row.setExpanded(true);

						rows.add(row);
					}

				}
			}
			cGoal.close();

			c.moveToNext();
		}

		c.close();

		return rows;
	}

	/**
	 * Keeps rows whose isSorted equals sorted and whose starred equals starred, preserving input
	 * order. For example, with (true, false), a sorted starred row is dropped and a sorted
	 * unstarred row is kept.
	 */
	public List<ListEntry> filterRows(final List<ListEntry> data, boolean sorted, boolean starred) {
		List<ListEntry> filtered = new ArrayList<ListEntry>();

		for (ListEntry row : data) {

			if (sorted) {
				if (!row.isSorted()) {
					continue;
				}
				if (starred) {
					if (row.starred == starred) {
						filtered.add(row);
					}
				} else {
					if (row.starred != starred) {
						continue;
					}
					filtered.add(row);
				}
			} else {
				if (sorted || row.isSorted()) {
					continue;
				}

				if (starred) {
					if (row.starred == starred) {
						filtered.add(row);
					}

				} else {
					if (row.starred != starred) {
						continue;
					}
					filtered.add(row);
				}

			}

		}
		return filtered;
	}

	public void reset() {
	}

	/**
	 * Order matters here. Views are cleared first, the inflater and stickers must exist before any
	 * addRows, and loadAll must run before sorting and filtering.
	 */
	public void populate(final ViewGroup llRows, final OnTouchListener swipeListener,
						 final int dpSpacing, final InactiveMode inactiveMode,
						 final boolean isPlanningActive, final boolean showInactiveTasksRow) {

		// Kept open through loadAll because countTasks rescans it for every category; it is closed
		// at the end.
		Cursor taskCursor = queryCursor();

		llRows.removeAllViews();

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		stickers = StickerPicker.getAllStickers(context, database);
		// loadAll also refills the categories and goals caches that findKind reads.
		List<ListEntry> all = loadAll(taskCursor);
		sortRows(all);

		// Today
		if (isPlanningActive) {

			addRows(todayRow(), llRows, swipeListener);
		}

		// All
		if (isPlanningActive || showInactiveTasksRow) {
			List<ListEntry> allRow = allTasksRow();
			// The All row appears only when at least one open task exists.
			if (allRow.get(0).count > 0) {
				addRows(allRow, llRows, swipeListener);
			}
		}

		llRows.addView(createSpacer(dpSpacing));

		// Starred - Sorted

		List<ListEntry> sortedStarred = filterRows(all, true, true);
		List<ListEntry> sortedUnStarred = filterRows(all, true, false);

		addRows(sortedStarred, llRows, swipeListener);
		addRows(sortedUnStarred, llRows, swipeListener);

		// Starred - UnSorted
		List<ListEntry> unstarredSorted = filterRows(all, false, true);
		addRows(unstarredSorted, llRows, swipeListener);

		llRows.addView(createSpacer(dpSpacing));

		// Inactive Tasks
		if (inactiveMode != InactiveMode.HideFeature) {
			List<ListEntry> inactive = inactiveTasksRow(inactiveMode);
			// The inactive row appears only with a positive count. Its own spacer is added only
			// when planning is off, because the planning block ends with a spacer.
			if (inactive.get(0).count > 0) {
				addRows(inactive, llRows, swipeListener);
				if (!isPlanningActive) {
					llRows.addView(createSpacer(dpSpacing));
				}
			}
		}

		// In planning mode, the completed row is always added; the assigned row is added only when
		// assignedCount is positive.
		if (isPlanningActive) {

			// Assigned
			int nrAssigned = assignedCount();
			CommonUtils.logDebug("NR ASSIGNED TASKS CAT " + nrAssigned);
			if (nrAssigned > 0) {
				addRows(assignedCategories(nrAssigned), llRows, swipeListener);
			}

			// Completed
			addRows(completedRow(), llRows, swipeListener);

			llRows.addView(createSpacer(dpSpacing));

		}

		// UnStarred - UnSorted
		List<ListEntry> unstarredUnsorted = filterRows(all, false, false);
		addRows(unstarredUnsorted, llRows, swipeListener);

		llRows.addView(createSpacer(dpSpacing));

		if (taskCursor != null) {
			taskCursor.close();
		}
	}

	/**
	 * Reads the taskCategory table ordered by title, skipping empty titles. The hasFocus column is
	 * optional: a missing column gives index -1 and the value defaults to 0.
	 */
	public List<ListEntry> fetchAllCategories() {

		List<ListEntry> categories = new ArrayList<ListEntry>();

		Cursor cursor = database.getCategories("taskCategory", "title ASC");

		if (cursor != null) {
			int colTitle = cursor.getColumnIndex("title");
			int colId = cursor.getColumnIndex("_id");
			int colShared = cursor.getColumnIndex("isShared");
			int colHasStickyNote = cursor.getColumnIndex("hasFocus");
			while (!cursor.isAfterLast()) {

				String title = cursor.getString(colTitle);
				String id = cursor.getString(colId);
				int isShared = cursor.getInt(colShared);
				int hasFocus = colHasStickyNote != -1 ? cursor.getInt(colHasStickyNote) : 0;
				CommonUtils.logDebug("fetchAllCategories " + title);
				CommonUtils.logDebug("fetchAllCategories hasFocus " + hasFocus);
				ListEntryType type = ListEntryType.Categories;

				if (CommonUtils.isNotEmpty(title)) {
					ListEntry row = new ListEntry(title, id, type, false, isShared, hasFocus);
					categories.add(row);
				}

				cursor.moveToNext();

			}
			cursor.close();
		}
		return categories;
	}

	/**
	 * Starts from every category and new goal. Each open-task category either updates the count of
	 * a matching existing entry or is appended with its own count. Plan-future rows only collapse
	 * and recount entries already in the list; they are never appended.
	 */
	public List<ListEntry> loadAll(final Cursor taskCursor) {

		List<ListEntry> all = new ArrayList<ListEntry>();

		// The caches must be set before taskCategories, because categoriesFromCursor calls
		// findKind.
		categories = fetchAllCategories();
		goals = fetchGoals();

		all.addAll(categories);
		all.addAll(goals);

		List<ListEntry> taskCategories = taskCategories();
		for (ListEntry cat : taskCategories) {
			CommonUtils.logDebug("FOR TASK CAT " + cat.title);
			ListEntry exists = findRow(all, cat.title, cat.goalId, cat.type);

			if (exists != null) {

				// getGoalTitle supplies the second key that countTasks compares against the
				// cursor's assGoalId column.
				int myCount = countTasks(taskCursor, exists.title, exists.getGoalTitle());
				exists.setCount(myCount);

				CommonUtils.logDebug("MY CAT " + exists.count);
			} else {

				int myCount = countTasks(taskCursor, cat.title, cat.getGoalTitle());
				cat.setCount(myCount);
				all.add(cat);
			}
		}

		List<ListEntry> planFutureRows = planFutureRows();

		for (ListEntry parent : planFutureRows) {
			ListEntry existing = findRow(all, parent.title, parent.goalId,
					parent.type);
			if (existing != null) {

				existing.collapse();
				existing.count = countTasks(taskCursor, parent.title, parent.getGoalTitle());
			}

		}

		return all;
	}

	/**
	 * Each new goal from getNewGoalsList with a non-empty title, and not already in items, becomes
	 * an expanded Goals row.
	 */
	public List<ListEntry> goalsFromItems(List<ListEntry> items) {


		List<ListEntry> rows = new ArrayList<ListEntry>();
		List<FocusItem> foundItems = database.getNewGoalsList();
		for (int i = 0; i < foundItems.size(); i++) {

			FocusItem focusItem = foundItems.get(i);
			String goalId = focusItem.id;
			String goalTitle = focusItem.title;
			int count = focusItem.count;

			ListEntryType type = ListEntryType.Goals;

			if (goalTitle.length() > 0) {
				if (!containsRow(items, goalTitle, goalId, type)) {
					ListEntry row = new ListEntry(goalTitle, goalId, type, false, count, 1);
					row.setExpanded(true);

					rows.add(row);
				}

			}


		}
		return rows;
	}

	/**
	 * Reads goals with status newGoal, ordered by title. Priority 3 maps the last constructor
	 * argument to 1 and any other priority to 0.
	 */
	public List<ListEntry> fetchGoals() {
		List<ListEntry> goals = new ArrayList<ListEntry>();
		Cursor cursor = database.getGoalsByStatusOrderedByTitle("newGoal");

		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String id = cursor.getString(cursor.getColumnIndex("_id"));

				int isShared = cursor.getInt(cursor.getColumnIndex("isShared"));
				int priority = cursor.getInt(cursor.getColumnIndex("priority"));
				boolean isImportant = priority == 3;

				ListEntryType type = ListEntryType.Goals;

				if (CommonUtils.isNotEmpty(title)) {
					ListEntry row = new ListEntry(title, id, type,
							false, isShared, isImportant ? 1 : 0);
					goals.add(row);
				}

				cursor.moveToNext();

			}
			cursor.close();
		}
		return goals;
	}

	/**
	 * Sorts in place using ListEntry.compareEntries and returns the same list.
	 */
	public List<ListEntry> sortRows(final List<ListEntry> rows) {
		Collections.sort(rows, new RowComparator());
		return rows;
	}

	/**
	 * The count is the number of open tasks at dateMillis, and the row is starred only when that
	 * count is positive.
	 */
	public List<ListEntry> allTasksRow() {

		List<ListEntry> rows = new ArrayList<ListEntry>();
		String singular = context.getString(R.string.AllTasks);

		ListEntry row = new ListEntry(singular, "ALL", ListEntryType.All, false, 0, 0);
		row.count = 0;
		Cursor c = database.getOpenTasks("priority ASC", dateMillis);
		if (c != null) {

			row.count = c.getCount();
			c.close();

		}

		row.starred = row.count > 0 ? true : false;
		rows.add(row);
		return rows;

	}

	/**
	 * Always starred with count 0, so bindCount keeps its number hidden.
	 */
	public List<ListEntry> completedRow() {

		List<ListEntry> rows = new ArrayList<ListEntry>();
		String singular = context.getString(R.string.CompletedTasks);

		ListEntry row = new ListEntry(singular, "COMPLETED", ListEntryType.Completed, false, 0, 0);
		row.count = 0;
		row.starred = true;
		rows.add(row);
		return rows;
	}

	/**
	 * Always starred with count 0, like the completed row.
	 */
	public List<ListEntry> todayRow() {

		List<ListEntry> rows = new ArrayList<ListEntry>();
		String singular = context.getString(R.string.Today);

		ListEntry row = new ListEntry(singular, "TODAY", ListEntryType.Today, false, 0, 0);
		row.count = 0;
		row.starred = true;
		rows.add(row);
		return rows;

	}

	/**
	 * Each span parent that is a category key is looked up by title after its prefix is stripped;
	 * any other parent is looked up as a goal id. Each resulting row with a non-empty title
	 * becomes one expanded entry, deduplicated by title, id and type. A null span cursor gives an
	 * empty list.
	 */
	public List<ListEntry> planFutureRows() {

		String date = CommonUtils.getCurrentDateString("yyyy-MM-dd HH:mm:ss", false);
		Cursor cEle = database.getGoalSpansInRange(date, date);

		List<ListEntry> result = new ArrayList<ListEntry>();
		if (cEle == null)
			return result;

		if (cEle != null) {

			if (cEle.getCount() > 0) {

				int ind = cEle.getColumnIndex("parent");
				while (!cEle.isAfterLast()) {

					String parent = cEle.getString(ind);

					Cursor cCat = null;
					ListEntryType type = ListEntryType.Categories;

					if (PlanFuture.isCategoryKey(parent)) {
						String category = PlanFuture.stripCategoryPrefix(parent);
						cCat = database.getCategoryByTitle(category);
						type = ListEntryType.Categories;
					} else {
						String goal = parent;
						cCat = database.getGoalById(goal);
						type = ListEntryType.Goals;
					}

					if (cCat != null) {

						while (!cCat.isAfterLast()) {

							String catTitle = cCat
									.getString(cCat.getColumnIndex("title"));
							String catId = cCat.getString(cCat
									.getColumnIndex("_id"));

							if (CommonUtils.isNotEmpty(catTitle)) {
								if (!containsRow(result, catTitle, catId,
										type)) {

									ListEntry row = new ListEntry(catTitle, catId, type, true, findKind(type, catId), 0);
									row.setExpanded(true);

									result.add(row);

								}
							}

							cCat.moveToNext();
						}

						cCat.close();
					}

					cEle.moveToNext();
				}
			}
		}

		cEle.close();
		return result;
	}

	/**
	 * The caller owns the returned cursor; populate closes it after the last countTasks call.
	 */
	public Cursor queryCursor() {
		return database.getTaskCountsByGoal(dateMillis);
	}

	/**
	 * Open-task category counts, ordered by the current day-of-week value and honoring the
	 * subtasks preference; categoriesFromCursor closes the cursor.
	 */
	public List<ListEntry> taskCategories() {

		int sortOrder = appController.getDayOfWeek(false);
		Cursor taskCursor = database.getCategoryCounts("opentasks",
				sortOrder, appPrefs.isShowSubtasks(), dateMillis);

		return categoriesFromCursor(taskCursor);
	}

	/**
	 * Same as taskCategories, except inactive tasks are included.
	 */
	public List<ListEntry> fetchAllTasks() {

		int sortOrder = appController.getDayOfWeek(false);
		Cursor taskCursor = database.getCategoryCounts("allIncludingInactive",
				sortOrder, appPrefs.isShowSubtasks(), dateMillis);

		return categoriesFromCursor(taskCursor);
	}

	/**
	 * Passes -1 as the sort order and excludes subtasks.
	 */
	public List<ListEntry> completedTasks() {
		Cursor taskCursor = database.getCategoryCounts("completed",
				-1, false, dateMillis);
		return categoriesFromCursor(taskCursor);
	}

	/**
	 * Drops the caches, so findKind returns 0 until the next loadAll.
	 */
	public void clearCache() {
		categories = null;
		goals = null;
	}

	/**
	 * Delegates ordering entirely to ListEntry.compareEntries.
	 */
	class RowComparator implements Comparator<ListEntry> {
		@Override
		public int compare(ListEntry alpha, ListEntry beta) {
			return alpha.compareEntries(beta);
		}
	}

}
