/*
 * Holds the state that decides which tasks a list shows and how: the FilterType, the project,
 * context and tag filters, list mode, sort order, click mode, and selection and paging fields. The
 * constructor calls initState, which resets the filters and reads showSubtasks from AppPrefs.
 * saveToSettings and loadFromSettings round-trip part of this state through AppPrefs. setFilter
 * and loadFromSettings keep completedView in step with filter, true only for All and Completed;
 * assigning the public filter field directly does not update it. updateListMode derives listMode
 * and sortOrder from the filter.
 */
package com.selnevik.egoTimer.UI;

import android.view.View;

import com.selnevik.egoTimer.Helpers.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class TaskListFilter {

    AppPrefs prefs;

    CategoryPanel host;

    /**
     * Defaults to true, but initState overwrites it from AppPrefs during construction.
     */
    boolean showSubtasks = true;

    public enum FilterType {
        Today, Postponed, AllOpen, Inactive, InactiveForFilter, All, Completed, Assigned
    }

    enum ClickMode {
        LongClick, Handle, Off
    }

    /**
     * Instance field initializers run before this body, so initState's values replace them.
     * initState is also the only place where tagFilter, views and ids become non-null.
     */
    public TaskListFilter(AppPrefs prefs, CategoryPanel host) {
        this.prefs = prefs;
        this.host = host;
        initState();
    }

    public void initState() {
        filter = FilterType.Today;
        projectFilter = "";
        contextFilter = "";
        tagFilter = new ArrayList<>();
        views = new ArrayList<>();
        ids = new ArrayList<>();
        
        showSubtasks = prefs.isShowSubtasks();
    }

    /**
     * Unknown strings, and the names Inactive and InactiveForFilter, all map to Today; for
     * example, "Inactive" returns Today. A null argument throws.
     */
    public static FilterType parseFilter(String sFilter) {
        if (sFilter.equals(FilterType.AllOpen.toString())) {
            return FilterType.AllOpen;
        } else if (sFilter.equals(FilterType.Postponed.toString())) {
            return FilterType.Postponed;
        } else if (sFilter.equals(FilterType.Today.toString())) {
            return FilterType.Today;
        } else if (sFilter.equals(FilterType.All.toString())) {
            return FilterType.All;
        } else if (sFilter.equals(FilterType.Completed.toString())) {
            return FilterType.Completed;
        } else if (sFilter.equals(FilterType.Assigned.toString())) {
            return FilterType.Assigned;
        } else
            return FilterType.Today;

    }

    public String projectFilter = "";
    public String contextFilter = "";
    public ArrayList<String> tagFilter;
    public long timestamp;
    public boolean flag;
    public boolean hideCompleted = false;

    public String sortOrder = "";
    public String listMode = "includeLater";
    public FilterType filter = FilterType.Today;

    public void setFilter(FilterType filter) {
        this.filter = filter;

        if (filter == FilterType.All || filter == FilterType.Completed)
            completedView = true;
        else
            completedView = false;

    }

    public boolean getHideCompleted() {
        return hideCompleted;
    }

    public boolean hasTag(String tag) {
        if (tagFilter.contains(tag) == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike parseFilter, this matches Inactive. A string matching no case, including
     * InactiveForFilter, leaves filter and completedView unchanged.
     */
    public void setFilterFromString(String sFilter) {
        if (sFilter.equals(FilterType.Today.toString())) {
            setFilter(FilterType.Today);
        } else if (sFilter.equals(FilterType.Postponed.toString())) {
            setFilter(FilterType.Postponed);
        } else if (sFilter.equals(FilterType.AllOpen.toString())) {
            setFilter(FilterType.AllOpen);
        } else if (sFilter.equals(FilterType.Inactive.toString())) {
            setFilter(FilterType.Inactive);
        } else if (sFilter.equals(FilterType.All.toString())) {
            setFilter(FilterType.All);
        }

        else if (sFilter.equals(FilterType.Completed.toString())) {
            setFilter(FilterType.Completed);
        } else if (sFilter.equals(FilterType.Assigned.toString())) {
            setFilter(FilterType.Assigned);
        }
    }

    public boolean isIncludeLater() {
        return listMode.equals("includeLater");
    }

    public boolean isHostEnabled() {
        if (host != null) {
            return host.isVisible();
        } else {
            return false;
        }
    }

    public boolean isHandleMode() {
        return clickMode == ClickMode.Handle;
    }

    public boolean isLongClickMode() {
        return clickMode == ClickMode.LongClick;
    }

    public boolean isAllFilter() {
        return filter == FilterType.All;
    }

    public boolean isAllOpenFilter() {
        return filter == FilterType.AllOpen;
    }

    public boolean isAssignedFilter() {
        return filter == FilterType.Assigned;
    }

    public boolean isCompletedFilter() {
        return filter == FilterType.Completed;
    }

    public boolean isInactiveFilter() {
        return filter == FilterType.Inactive;
    }

    public boolean isInactiveForFilter() {
        return filter == FilterType.InactiveForFilter;
    }

    public boolean isPostponedFilter() {
        return filter == FilterType.Postponed;
    }

    public boolean isAllOrCompleted() {
        return ((filter == FilterType.All) || (filter == FilterType.Completed));
    }

    public boolean isTodayFilter() {
        return filter == FilterType.Today;
    }

    public int selectedId = -1;
    public int offset = 0;
    public int position = 0;
    public boolean expanded = false;
    public boolean selectable = false;
    public boolean multiSelect = false;
    public int maxItems = 15;
    public String resetAction = "reset";
    public ClickMode clickMode = ClickMode.LongClick;

    /**
     * The filter is stored by its enum name, which loadFromSettings reads back with valueOf.
     * hideCompleted, projectFilter and contextFilter go to the category-filter, filter-category
     * and AssGoalId settings. Tags, showSubtasks and click mode are not saved.
     */
    public void saveToSettings() {
        prefs.setTaskListFiltering(listMode);
        prefs.setTaskListState(filter.toString());
        prefs.setCategoryFilterOn(hideCompleted);

        prefs.setTaskListFilterCategory(projectFilter);
        prefs.setTaskListFilterAssGoalId(contextFilter);
    }

    public List<View> views;
    public List<Integer> ids;

    public boolean completedView = false;

    // Derives the list mode and default sort order from the current filter
    public void updateListMode() {
        // Reads the stored sort order first, so the Postponed default applies only when none is
        // stored. Example: Postponed with an empty stored order gives "Postponed" and
        // "DateGT_sortingString".
        this.sortOrder = prefs.getSortTasksBy();

        if (filter == FilterType.Today) {
            listMode = "includeLater";
        } else if (filter == FilterType.Postponed) {
            listMode = "Postponed";
            if (sortOrder.length() == 0)
                sortOrder = "DateGT_sortingString";
        } else if (filter == FilterType.AllOpen) {
            if (hideCompleted)
                listMode = "opentasks_inclAssigned";
            else
                listMode = "opentasks";

        } else if (filter == FilterType.InactiveForFilter) {
            listMode = "inactive";
        } else if (filter == FilterType.Assigned) {
            listMode = "assigned";
        } else if (filter == FilterType.Completed) {
            // Completed only forces a date sort. Completed, All and Inactive keep whatever
            // listMode was set before, so switching from Postponed to All leaves "Postponed".
            sortOrder = "Date";
        }

    }

    /**
     * showSubtasks and tagFilter are not reloaded and keep their current values.
     */
    public void loadFromSettings() {
        this.sortOrder = prefs.getSortTasksBy();
        this.listMode = prefs.getTaskListFiltering();

        this.hideCompleted = prefs.isCategoryFilterOn();

        this.projectFilter = prefs.getTaskListFilterCategory();
        this.contextFilter = prefs.getTaskListFilterAssGoalId();

        // valueOf throws on a null or unknown name, and the catch falls back to Today.
        try {
            this.filter = FilterType.valueOf(prefs.getTaskListState());
        } catch (Exception e) {
            this.filter = FilterType.Today;
            e.printStackTrace();
        }

        // Mirrors setFilter, because filter was assigned directly above.
        if (filter == FilterType.All || filter == FilterType.Completed) {
            completedView = true;
        } else
            completedView = false;

    }

}
