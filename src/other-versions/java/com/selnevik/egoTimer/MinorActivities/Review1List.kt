/*
 * Shows one task list as an expandable list grouped by task group, read from the task database
 * through a cursor tree adapter; the list is open, completed or deleted tasks, or a week or month
 * slice of one of them. Each onResume runs updateScreen. It takes the base filter from the
 * intent's "Filter" extra when present, resets listType to that base list, and rebuilds the
 * header, tabs, filter menu and adapter. Tab touches then switch listType and reload through
 * changeListType and loadList. The adapter and its group cursor live from loadList until onPause
 * or onStop close them, and group expansion plus scroll position are snapshotted before a reload
 * and reapplied after it. Child rows carry their id and status in a view tag, which the click,
 * long-press and row-action handlers read back to open, delete, restore or copy tasks.
 */
package com.selnevik.egoTimer.MinorActivities

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SimpleCursorTreeAdapter
import android.widget.TextView

import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.Edit.EditTask
import com.selnevik.egoTimer.Helpers.ConnectivityChecker
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.Settings
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.UI.AnimationHelper
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.TouchListener

import f2.AnimationConfig
import f2.Logger

import o2.ConfirmDialog
import o2.ListDialog

class Review1List: Activity_Template1() {

    /**
     * Name of the list shown, passed to the database queries. It is "no" after onCreate, reset to
     * "opentasks", "completed" or "deleted" by updateScreen, and set to a tab's list (for example
     * "includeLater" or Open_ThisWeek) by changeListType.
     */
    private var listType = ""
    /**
     * Built anew by every loadList call. It is set to null once onPause or onStop closes its
     * cursor, which is how those two methods avoid closing it twice.
     */
    private var adapter: SimpleCursorTreeAdapter? = null
    /**
     * Group cursor of the latest loadList. refreshList requeries it while it is open and falls
     * back to a full loadList once onPause has closed it through the adapter.
     */
    private var cursor: Cursor? = null
    private var edgeOffset: Int = 0
    /**
     * One expanded flag per group position, from the last saveExpandedStates. It stays null until
     * the first snapshot, and while it is null restoreExpandedStateIfAny does nothing.
     */
    private var expandedStates: BooleanArray? = null
    /**
     * True only from onCreate until the first loadList, which expands all groups instead of
     * restoring a snapshot.
     */
    private var firstLoad = false
    /**
     * Scroll position saved together with expandedStates and restored through setSelection.
     */
    private var firstVisiblePosition: Int = 0
    private var listView: ExpandableListView? = null
    private var filterMenuLayout: LinearLayout? = null
    private var tabOne: TextView? = null
    private var tabTwo: TextView? = null
    private var tabThree: TextView? = null
    private var tabFour: TextView? = null

    /**
     * Whether the filter menu should show. toggleFilterMenu reads it to choose between showing and
     * hiding, so it must be set before that call.
     */
    private var filterMenuVisible = false
    /**
     * Set by setAllGroupsExpanded, so that a repeated tap on the current tab alternates between
     * expanding and collapsing all groups.
     */
    private var allExpanded: Boolean = false
    /**
     * Bottom edge of the tab row in pixels, cached on window focus. A value of 0 means not yet
     * measured, and the filter menu then uses a fixed top offset.
     */
    private var anchorBottom: Int = 0
    private var anchorRight: Int = 0
    /**
     * Base filter: OPEN, COMPLETED or DELETED, or the intent's Filter extra. It selects which list
     * each tab maps to and which filter menu section shows. A Filter extra without a string value
     * makes it empty, and then no tab changes the list.
     */
    private var activeFilter = OPEN
    /**
     * Cached by applyThemeColors and read for every child row by bindChildView through the
     * getters.
     */
    private var rowBackground = 0
    private var rowTextColor = 0

    // Makes the filter menu visible once its show animation has finished
    private var showFilterMenuListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            if (getFilterMenuLayout() != null) {
                val view = getFilterMenuLayout()
                view!!.visibility = View.VISIBLE
            }
        }

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationStart(animation: Animation) {}
    }

    // Hides the filter menu once its hide animation has finished
    private var hideFilterMenuListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation) {
            if (getFilterMenuLayout() != null) {
                val view = getFilterMenuLayout()
                view!!.visibility = View.GONE
            }
        }

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationStart(animation: Animation) {}
    }

    /**
     * getChildrenCursor sets this to "Date" right before each read, so a value set from elsewhere
     * is overwritten before any child query uses it.
     */
    fun setSortField(sDateField: String) {
        sortField = sDateField
    }

    /**
     * Closes the filter menu without animation before the base class handles the input.
     */
    override fun handleDumpInput(input: String, animated: Boolean, confirmNewTask: Boolean) {
        hideFilterMenu(false)
        super.handleDumpInput(input, animated, confirmNewTask)
    }

    private var sortField = ""

    /**
     * Only finds views and sets defaults; the list itself is first loaded by updateScreen, which
     * onResume runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var db = getAppSettings()
        requestedOrientation = db!!.getOrientation()
        setContentView(R.layout.screen_simplelist_long)
        var v1: ViewGroup = findViewById<View>(R.id.top_layout) as ViewGroup
        LayoutHelper.setupLayout(this, v1)

        var v2: View = findViewById(R.id.top_layout)
        v2.setBackgroundResource(Theme.getListBackground())

        // Makes the first loadList expand every group instead of restoring a saved state.
        firstLoad = true

        listView = findViewById<View>(android.R.id.list) as ExpandableListView

        filterMenuLayout = findViewById<View>(R.id.filterMenu_Layout) as LinearLayout

        sortField = "Date"

        // Placeholder only; updateScreen replaces it before the first query.
        listType = "no"

        edgeOffset = LayoutHelper.dpToPx(this, 5)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        // The menu depends on listType: the deleted list offers deleting all deleted tasks, the
        // completed list inflates its own menu resource, and any other list gets an empty menu.
        if (listType == "deleted") {
            inflater.inflate(R.menu.timeline_deleted_delete_all, menu)
        } else if (listType == "completed") {
            inflater.inflate(2131623939, menu)
        }

        return true
    }

    /**
     * Both items go through the confirmation in deleteAllOfType, and every item is reported as
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.mnu_DeleteAllDeleted) {
            deleteAllOfType("deleted")
        } else if (item.itemId == R.id.mnu_DeleteAllCompleted) {
            deleteAllOfType("completed")
        }
        return true
    }

    /**
     * Shows a confirmation whose message matches type. Confirming "deleted" or "completed" runs
     * the matching bulk delete, which closes the screen. Any other type only shows a fallback
     * message, and either button just dismisses.
     */
    fun deleteAllOfType(type: String) {

        val dialog = ConfirmDialog(this, LayoutHelper.getDialogTheme(this))
        var strFrom = ""
        if (type == "deleted") {
            strFrom = getString(R.string.chk_delete_all_deleted)
        } else if (type == "completed") {
            strFrom = getString(R.string.chk_delete_all_completed)
        } else {
            strFrom = "deleting all"
        }

        dialog.setup("", strFrom,
            { o: Any? ->
                if (type == "deleted") {
                    deleteAllDeleted()
                } else if (type == "completed") {
                    deleteAllCompleted()
                }
                dialog.dismiss()
            }, { o: Any? ->
                dialog.dismiss()
            })
        dialog.show()
    }

    override fun onPause() {
        super.onPause()
        LayoutHelper.onPause(this)
        // saveExpandedStates must run before the adapter is dropped because it reads groupCount
        // from it; the list is rebuilt by updateScreen in onResume.
        saveExpandedStates()
        // Closing the adapter's cursor also closes the cursor field, since both hold the same
        // group cursor, so the next refreshList takes the loadList path.
        if (adapter != null) {
            adapter!!.cursor.close()
            adapter = null
        }
    }

    override fun onResume() {
        super.onResume()

        LayoutHelper.onResume(this)

        // Rebuilds everything, including a fresh adapter, because onPause released the previous
        // one.
        updateScreen()
    }

    override fun onStop() {
        super.onStop()
        var db = getTaskDatabase()
        // In the usual order onPause has already released the adapter, so this acts only if it is
        // still set.
        if (adapter != null) {
            adapter!!.cursor.close()
            adapter = null
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Remember where the tab row ends; the filter menu is placed below it
            if (anchorBottom == 0) {
                val anchor = findViewById<View>(R.id.tabClick_Layout)
                anchorBottom = anchor.bottom
            }
            if (anchorRight == 0) {
                val anchor = findViewById<View>(2131297068)
                anchorRight = anchor.right
            }
        }
    }

    override fun onTopMenuClick(fromMenu: Boolean, isLongPress: Boolean) {
    }

    /**
     * Back first closes an open drawer, then an open filter menu, and only after that falls
     * through to the default back handling.
     */
    override fun onBackAction() {

        if (getDrawerController()!!.isOpen()) {
            getDrawerController()!!.close(false, true)
            return
        } else if (filterMenuVisible) {
            hideFilterMenu(true)
            return
        }

        super.onBackAction()
    }

    /**
     * Flips the menu state and closes the drawer menu. The argument only decides whether the
     * change is animated.
     */
    override fun onFilterButtonClick(show: Boolean) {
        filterMenuVisible = !filterMenuVisible
        getDrawerController()!!.hideMenu(false)
        toggleFilterMenu(show)
    }


    /**
     * Of the dump actions, only a new task makes this screen reload.
     */
    override fun afterDumpAction(dump: String) {
        Logger.log("afterDumpAction " + dump)
        if (dump == "newtask") {
            updateScreen()
        }
    }

    override fun updateScreen() {
        super.updateScreen()
        // A Filter extra replaces activeFilter; without it the previous value stays.
        val bundle = intent
        if (bundle.hasExtra("Filter")) {
            Logger.log("HAS EXTRA FILTER")
            val statustag = bundle.getStringExtra("Filter")
            activeFilter = statustag ?: ""
        }

        // Order matters here. applyThemeColors caches the row colours that bindChildView reads,
        // and syncListTypeFromFilter resets listType to the base list before the header, the tabs
        // and loadList use it.
        setupFilterMenu()
        applyThemeColors()
        syncListTypeFromFilter()

        // Any listType other than the three base lists falls back to "opentasks" with the open
        // header; for example, the "no" placeholder from onCreate becomes "opentasks" here when
        // activeFilter is empty.
        var strHeader: String = getString(R.string.lbl_Task_Open)
        if (listType == "opentasks") {
            listType = "opentasks"
            strHeader = getString(R.string.lbl_Task_Open)
        } else if (listType == "completed") {
            strHeader = getString(R.string.lbl_Task_Completed)
        } else if (listType == "deleted") {
            strHeader = getString(R.string.lbl_Task_Deleted)
        } else {
            listType = "opentasks"
        }

        val txt_header: TextView = findViewById<View>(R.id.txt_Top_Header) as TextView
        txt_header.text = strHeader
        txt_header.setTypeface(null, Typeface.BOLD)
        txt_header.setTextColor(Theme.getHeaderTextColor())

        if (ConnectivityChecker.isTablet(this)) {
            txt_header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28F)
        }

        val headerLayout: View = findViewById(R.id.header_title_Layout)
        headerLayout.setBackgroundResource(Theme.getHeaderBackground())

        // initTabs highlights tab one, which matches the base list just chosen, before loadList
        // builds the adapter for it.
        initTabs()
        loadList()
        setupItemLongClick()
        setupBackButton()
    }

    /**
     * Replaces the snapshot with one flag per current group plus the first visible position. When
     * adapter or listView is null, the earlier snapshot is kept.
     */
    private fun saveExpandedStates() {
        if (adapter != null && listView != null) {
            val count = adapter!!.groupCount
            Logger.log("saveExpandedStates numberOfGroups $count")
            expandedStates = BooleanArray(count)

            for (i in 0 until count) {
                expandedStates!![i] = listView!!.isGroupExpanded(i)
                Logger.log("listView.isGroupExpanded(i) " + listView!!.isGroupExpanded(i))
            }
            firstVisiblePosition = listView!!.firstVisiblePosition
            Logger.log("saveExpandedStates. firstVisiblePosition $firstVisiblePosition")
        }
    }

    /**
     * Walks positions 0 up to the list view's childCount, expanding or collapsing each position.
     * An exception at a position is printed and that position is skipped. allExpanded then records
     * the requested state.
     */
    private fun setAllGroupsExpanded(expand: Boolean) {
        if (listView != null) {
            val count = listView!!.childCount
            for (i in 0 until count) {
                if (expand) {
                    try {
                        if (!listView!!.isGroupExpanded(i)) {
                            listView!!.expandGroup(i)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        if (listView!!.isGroupExpanded(i)) {
                            listView!!.collapseGroup(i)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            allExpanded = expand
        }
    }

    /**
     * Posted so that it runs after the list view has taken the new adapter.
     */
    private fun scheduleExpandAll() {
        listView!!.post { setAllGroupsExpanded(true) }
    }

    /**
     * Reapplies the snapshot by group position and scrolls back. It is called only through
     * restoreExpandedStateIfAny, which has checked that expandedStates is not null.
     */
    private fun restoreExpandedState() {
        val count = expandedStates!!.size

        for (i in 0 until count) {
            Logger.log("restoreExpandedState. state " + i + " " + expandedStates!![i])
            if (expandedStates!![i]) {
                listView!!.expandGroup(i)
            } else {
                listView!!.collapseGroup(i)
            }
        }
        listView!!.setSelection(firstVisiblePosition)
    }

    /**
     * Reads the id from the [id, status] array that bindChildView stores as the tag of
     * child_item_Layout. It returns an empty string when the tag is missing or is not such an
     * array, as for group rows, whose layout gets no tag.
     */
    fun getRowId(v: View): String {

        var id = ""

        try {
            val values: Array<String> = v.tag as Array<String>

            id = values[0]
        } catch (ex: Exception) {
            Logger.log("error no Tag")
        }

        return id
    }

    /**
     * Works like getRowId but returns the status at index 1.
     */
    fun getRowStatus(v: View): String {

        var id = ""

        try {
            val values: Array<String> = v.tag as Array<String>

            id = values[1]
        } catch (ex: Exception) {
            Logger.log("error no Tag")
        }

        return id
    }

    /**
     * Opens the editor for one row and passes its id as the "RowId" extra.
     */
    fun openEditTask(strRowId: String) {

        val i = Intent(this, EditTask::class.java)

        var b: Bundle = Bundle()
        b.putString("RowId", strRowId)
        i.putExtras(b)

        startActivity(i)
    }

    /**
     * Deletes the row and reloads the list; it is reached from the confirmation in onDeleteRow.
     */
    fun deleteRow(strRowId: String) {
        val sql = getTaskDatabase()
        sql!!.deleteTask(strRowId)
        refreshList()
    }

    /**
     * Only clears the deleted flag; confirmRestoreRow reloads the screen afterwards.
     */
    fun restoreRow(rowId: String) {
        val sql = getTaskDatabase()
        sql!!.resetField(TaskDatabase.KEY_DELETED, rowId)
    }

    /**
     * Asks for confirmation before deleting, with the task title as the message; RowClickListener
     * calls it from each row's more button.
     */
    fun onDeleteRow(strRowId: String, status: String) {

        val dialog = ConfirmDialog(this, LayoutHelper.getDialogTheme(this))

        var strFrom = ""
        strFrom = getString(2131886323)

        dialog.setup(strFrom, getTaskDatabase()!!.getTaskTitle(strRowId),
            { o: Any? ->
                deleteRow(strRowId)
                dialog.dismiss()
            }, { o: Any? ->
                dialog.dismiss()
            })
        dialog.show()
    }

    /**
     * Requeries the open group cursor in place and notifies the adapter. Once the cursor is
     * closed, it falls back to loadList, which builds a new adapter.
     */
    fun refreshList() {

        if (cursor != null && !cursor!!.isClosed) {

            cursor!!.requery()
            adapter!!.notifyDataSetChanged()
            return
        }

        loadList()
    }

    /**
     * Offers two actions for a deleted row. The chosen index is mapped back to its label, and
     * onRowActionChosen compares labels, so the two strings must differ.
     */
    fun showRowActionMenu(rowId: String) {

        val items = arrayOf(
            getString(R.string.lbl_Menu_RestoreToEdit),
            getString(R.string.mnu_restore)
        )

        val listDialog = ListDialog(this)
        listDialog.create("", items) { any ->
            val index = any as Int
            val chosen = items[index].toString()
            onRowActionChosen(chosen, rowId)
            listDialog.dismiss()
        }
        .show();
    }

    fun onRowActionChosen(choice: String, rowId: String) {

        if (choice == getString(R.string.lbl_Menu_RestoreToEdit)) {
            confirmCopyToNewTask(rowId)
        } else if (choice == getString(R.string.mnu_restore)) {
            confirmRestoreRow(rowId)
        }

    }

    /**
     * Confirming copies the task back as a new task, then refreshes this list so it shows the
     * changed status.
     */
    fun confirmCopyToNewTask(rowId: String) {

        val dialog = ConfirmDialog(this, LayoutHelper.getDialogTheme(this))

        var strFrom = ""
        strFrom = getString(R.string.stg_Menu_RestoreToEdit)

        dialog.setup(strFrom, getTaskDatabase()!!.getTaskTitle(rowId),
            { o: Any? ->
                openAsNewTask(rowId)
                refreshList()
                dialog.dismiss()
            }, { o: Any? ->
                dialog.dismiss()
            })
        dialog.show()
    }

    /**
     * Confirming clears the deleted flag and reruns updateScreen, which reloads the list from the
     * base filter.
     */
    fun confirmRestoreRow(rowId: String) {

        val dialog = ConfirmDialog(this, LayoutHelper.getDialogTheme(this))

        var strFrom = ""
        strFrom = getString(R.string.stg_DeleteTask_Restore)

        dialog.setup(strFrom, getTaskDatabase()!!.getTaskTitle(rowId),
            { o: Any? ->
                restoreRow(rowId)
                dialog.dismiss()
                updateScreen()
            }, { o: Any? ->
                dialog.dismiss()
            })
        dialog.show()
    }

    /**
     * Marks the task as "newTask", flags the row for cloud sync, then opens it through the
     * inherited openNewTask.
     */
    fun openAsNewTask(rowId: String) {
        val sql = getTaskDatabase()
        sql!!.setTaskStatus(rowId, "newTask")

        val helper = getActivityHelper()
        helper!!.markRowChanged(rowId, CloudSync.CloudDataType.TASKS)

        openNewTask(rowId)
    }

    fun setupItemLongClick() {
        listView!!.itemsCanFocus = false
        listView!!.onItemLongClickListener = object :
            AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(
                adapter: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ): Boolean {
                var lnl: LinearLayout = view.findViewById<View>(R.id.child_item_Layout) as LinearLayout

                // Group rows carry no tag, so their empty id skips the editor; deleted rows also
                // stay closed. Returning false leaves the long-press unconsumed.
                val strId = getRowId(lnl)
                val strRowStatus = getRowStatus(lnl)
                if (strId.length > 0 && strRowStatus != "deleted") {
                    openEditTask(strId)
                }
                return false
            }
        }
    }

    fun getListType(): String {
        return listType
    }

    fun getSortField(): String {
        return sortField
    }

    fun getRowBackground(): Int {
        return rowBackground
    }

    fun getRowTextColor(): Int {
        return rowTextColor
    }

    fun getFilterMenuLayout(): LinearLayout? {
        return filterMenuLayout
    }

    /**
     * The back image and its text both close the screen; PressImageListener swaps the image while
     * it is pressed.
     */
    fun setupBackButton() {

        val tmgOkButton: ImageView = findViewById<View>(R.id.tmgOkButton) as ImageView
        tmgOkButton.setImageResource(Theme.getBackButtonImage(false))


        tmgOkButton.setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View) {
                closeScreen()
            }
        });

        tmgOkButton.setOnTouchListener(PressImageListener(tmgOkButton))

        val txtOkButton: View = findViewById(R.id.txtTmgViewClose)

        txtOkButton.setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View) {
                closeScreen()
            }
        });
    }

    fun closeScreen() {
        finish()
    }

    fun openSettings() {
        startActivity(Intent(this, Settings::class.java))
    }

    private fun openMore() {
        startActivity(Intent(this, More::class.java))
    }

    /**
     * Bulk-deletes the tasks, flags tasks for cloud sync, then leaves the screen rather than
     * reloading.
     */
    fun deleteAllCompleted() {
        val sql = getTaskDatabase()
        sql!!.deleteCompletedTasks()
        val helper = getActivityHelper()
        helper!!.markChanged(CloudSync.CloudDataType.TASKS)
        closeScreen()
    }

    /**
     * Same sequence as deleteAllCompleted, for tasks marked deleted.
     */
    fun deleteAllDeleted() {
        val sql = getTaskDatabase()
        sql!!.deleteDeletedTasks()
        val helper = getActivityHelper()
        helper!!.markChanged(CloudSync.CloudDataType.TASKS)
        closeScreen()
    }

    /**
     * Looks the tab views up again on each updateScreen, then applies tablet sizes and the labels
     * for the current listType. It clears all highlights and then highlights tab one, the base
     * list that updateScreen has just selected.
     */
    private fun initTabs() {
        tabOne = findViewById<View>(R.id.tabOne) as TextView
        tabTwo = findViewById<View>(R.id.tabTwo) as TextView
        tabThree = findViewById<View>(R.id.tabThree) as TextView
        tabFour = findViewById<View>(R.id.tabFour) as TextView

        adjustForTablet()
        if (listType == "opentasks") {
            setTabLabels(true)
        } else {
            setTabLabels(false)
        }
        resetTabStyles()

        val selectedBackground = Theme.getTabSelectedBackground()
        tabOne!!.setBackgroundResource(selectedBackground)
        tabOne?.setTextColor(Theme.getTabSelectedTextColor())

        setupTab(1, tabOne, selectedBackground, 2131231388)
        setupTab(2, tabTwo, selectedBackground, 2131231388)
        setupTab(3, tabThree, selectedBackground, 2131231388)
        setupTab(4, tabFour, selectedBackground, 2131231388)
    }

    /**
     * Open lists and other lists use different label sets; the label that tab three shows for open
     * lists appears on tab two otherwise.
     */
    private fun setTabLabels(openTasks: Boolean) {
        if (openTasks) {
            tabOne!!.text = getString(2131886118)
            tabTwo!!.text = getString(2131887057)
            tabThree!!.text = getString(2131887034)
            tabFour!!.text = getString(2131886679)
            return
        }
        tabOne!!.text = getString(2131886118)
        tabTwo!!.text = getString(2131887034)
        tabThree!!.text = getString(2131886576)
        tabFour!!.text = getString(2131886575)
    }

    /**
     * When the TouchListener invokes its callback, every tab is reset, this tab is highlighted,
     * and its list is chosen through the captured tabIndex.
     */
    private fun setupTab(tabIndex: Int, tab: TextView?, background: Int, pressedBackground: Int) {
        tab!!.setOnTouchListener(TouchListener({ o: Any? ->
            resetTabStyles()
            tab.setBackgroundResource(background)
            tab.setTextColor(Theme.getTabSelectedTextColor())
            selectFilterTab(tabIndex)
        }, background, pressedBackground))
    }

    /**
     * Maps a tab to a list for the current base filter. Tab 1 is the base list, tab 2 is
     * includeLater or this week, tab 3 is this week or last week, and tab 4 is next week or last
     * month. For example, COMPLETED with tab 3 gives Completed_LastWeek. With any other
     * activeFilter the list is left unchanged.
     */
    private fun selectFilterTab(tab: Int) {
        if (tab == 1) {
            if (activeFilter == OPEN) {
                changeListType("opentasks")
            } else if (activeFilter == COMPLETED) {
                changeListType("completed")
            } else if (activeFilter == DELETED) {
                changeListType("deleted")
            }
        } else if (tab == 2) {
            if (activeFilter == OPEN) {
                changeListType("includeLater")
            } else if (activeFilter == COMPLETED) {
                changeListType(COMPLETED_THIS_WEEK)
            } else if (activeFilter == DELETED) {
                changeListType(DELETED_THIS_WEEK)
            }
        } else if (tab == 3) {
            if (activeFilter == OPEN) {
                changeListType(OPEN_THIS_WEEK)
            } else if (activeFilter == COMPLETED) {
                changeListType(COMPLETED_LAST_WEEK)
            } else if (activeFilter == DELETED) {
                changeListType(DELETED_LAST_WEEK)
            }
        } else if (tab == 4) {
            if (activeFilter == OPEN) {
                changeListType(OPEN_NEXT_WEEK)
            } else if (activeFilter == COMPLETED) {
                changeListType(COMPLETED_LAST_MONTH)
            } else if (activeFilter == DELETED) {
                changeListType(DELETED_LAST_MONTH)
            }
        }
        // Menu sections are refreshed on every tab tap, even when the list did not change.
        updateMainMenuVis()
    }

    // Selecting the current list again toggles between all groups expanded and collapsed
    private fun changeListType(type: String) {
        if (listType == type) {
            if (allExpanded) {
                setAllGroupsExpanded(false)
                return
            }
            setAllGroupsExpanded(true)
            return
        }
        // A new list first snapshots the old list's expansion; loadList then reapplies that
        // snapshot by group position to the groups of the new list.
        listType = type
        saveExpandedStates()
        loadList()
    }

    /**
     * Hides both sections and their companion views, then shows only the completed or the deleted
     * pair for the base filter; OPEN shows neither.
     */
    private fun updateMainMenuVis() {
        Logger.log("updateMainMenuVis Active_Filter " + activeFilter)
        val deletedSection = filterMenuLayout!!.findViewById<View>(2131298037)
        filterMenuLayout!!.findViewById<View>(2131297523).visibility = View.GONE
        val completedSection = filterMenuLayout!!.findViewById<View>(2131298036)
        filterMenuLayout!!.findViewById<View>(2131297524).visibility = View.GONE
        deletedSection.visibility = View.GONE
        completedSection.visibility = View.GONE
        if (activeFilter == COMPLETED) {
            completedSection.visibility = View.VISIBLE
            filterMenuLayout!!.findViewById<View>(2131297524).visibility = View.VISIBLE
            return
        }
        if (activeFilter == DELETED) {
            deletedSection.visibility = View.VISIBLE
            filterMenuLayout!!.findViewById<View>(2131297523).visibility = View.VISIBLE
        }
    }

    /**
     * Shows or hides the menu according to filterMenuVisible. Shown, it is 250 dp wide, 15 dp from
     * the right edge, and 5 dp under the tab row, or 55 dp from the top when anchorBottom is 0. At
     * density 3 on a 1080 px wide screen, the width is 750 and the left margin 1080 - 45 - 750 =
     * 285; with anchorBottom 300, the top is 15 + 300 = 315.
     */
    private fun toggleFilterMenu(animate: Boolean) {
        if (filterMenuVisible) {
            val defaultTop = toPixels(55)
            val bottom = anchorBottom
            val top = if (bottom != 0) toPixels(5) + bottom else defaultTop
            val width = toPixels(250)
            val left = getScreenWidth() - toPixels(15) - width
            val params = RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(left, top, toPixels(15), 0)
            filterMenuLayout!!.layoutParams = params
            filterMenuLayout!!.visibility = View.VISIBLE
            val syncItem = filterMenuLayout!!.findViewById<View>(2131297412)
            val syncDivider = filterMenuLayout!!.findViewById<View>(2131296827)
            // The sync entry and its divider follow the sync setting each time the menu opens.
            val settings = getAppSettings()
            if (settings!!.isSyncEnabled()) {
                syncItem.visibility = View.VISIBLE
                syncDivider.visibility = View.VISIBLE
            } else {
                syncItem.visibility = View.GONE
                syncDivider.visibility = View.GONE
            }
            // The view is already visible before the fade starts, and showFilterMenuListener sets
            // it visible again when the fade ends.
            if (animate) {
                AnimationHelper.fadeIn(filterMenuLayout!!, AnimationConfig.getDuration(), showFilterMenuListener)
                return
            }
            filterMenuLayout!!.visibility = View.VISIBLE
            return
        }
        // When the hide is animated, the view stays visible until hideFilterMenuListener sets it
        // gone at the end of the fade.
        if (animate) {
            AnimationHelper.fadeOut(filterMenuLayout!!, AnimationConfig.getDuration(), hideFilterMenuListener)
            return
        }
        filterMenuLayout!!.visibility = View.GONE
    }

    /**
     * Caches the row colours for bindChildView and themes the tab bar and the surrounding views;
     * it must run before loadList binds rows.
     */
    private fun applyThemeColors() {
        rowBackground = Theme.getListBackground()
        rowTextColor = Theme.getListTextColor()
        findViewById<View>(R.id.tabClick_Layout).setBackgroundResource(Theme.getTabBarBackground())
        findViewById<View>(2131297169).setBackgroundResource(Theme.getDividerBackground())
        findViewById<View>(2131297236).setBackgroundResource(Theme.getDividerBackground())
        findViewById<View>(2131297522).setBackgroundResource(Theme.getMenuBackground())
    }

    /**
     * Rounds dp times screen density to the nearest pixel: 5 dp at density 1.5 gives 7.5 + 0.5 =
     * 8, and 250 dp at density 2 gives 500.
     */
    private fun toPixels(dp: Int): Int {
        return (dp * getDensity() + 0.5f).toInt()
    }

    /**
     * Clears the flag first so that toggleFilterMenu takes the hide path.
     */
    private fun hideFilterMenu(animate: Boolean) {
        filterMenuVisible = false
        toggleFilterMenu(animate)
    }

    /**
     * Resets listType to the base list for activeFilter, dropping any week or month list chosen
     * earlier. An empty or unknown filter leaves listType as it is.
     */
    private fun syncListTypeFromFilter() {
        if (activeFilter == OPEN) {
            listType = "opentasks"
            return
        }
        if (activeFilter == COMPLETED) {
            listType = "completed"
            return
        }
        if (activeFilter == DELETED) {
            listType = "deleted"
        }
    }

    /**
     * Tablets get 16 sp tab text and tab bar side margins of 50 dp, or 160 dp on large tablets; at
     * density 2 that is 100 px or 320 px per side.
     */
    private fun adjustForTablet() {
        if (ConnectivityChecker.isTablet(this)) {
            tabOne!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
            tabTwo!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
            tabThree!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
            tabFour!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
            val tabBar = findViewById<View>(2131297353)
            val params = tabBar.layoutParams as LinearLayout.LayoutParams
            val checker = ConnectivityChecker(this)
            var margin = toPixels(50)
            if (checker.isLargeTablet()) {
                margin = toPixels(160)
            }
            params.leftMargin = margin
            params.rightMargin = margin
            tabBar.layoutParams = params
        }
    }

    /**
     * Runs on each updateScreen: refreshes the menu sections, closes the menu at once, and wires
     * every entry again. The delete entries go through confirmation, and the settings, delete and
     * sync entries also close the menu.
     */
    private fun setupFilterMenu() {
        updateMainMenuVis()
        hideFilterMenu(false)
        val btnDeleteAllDeleted = filterMenuLayout!!.findViewById<View>(2131297231)
        filterMenuLayout!!.findViewById<View>(2131297523).visibility = View.GONE
        val btnDeleteAllCompleted = filterMenuLayout!!.findViewById<View>(2131297230)
        filterMenuLayout!!.findViewById<View>(2131297524).visibility = View.GONE
        val btnSettings = filterMenuLayout!!.findViewById<View>(2131297382)
        val btnMore = filterMenuLayout!!.findViewById<View>(2131297314)
        val btnSync = filterMenuLayout!!.findViewById<View>(2131297412)
        val btnRefresh = filterMenuLayout!!.findViewById<View>(2131297241)
        btnDeleteAllDeleted.visibility = View.VISIBLE
        btnDeleteAllCompleted.visibility = View.VISIBLE
        btnDeleteAllDeleted.setOnTouchListener(TouchListener({ o: Any? ->
            deleteAllOfType("deleted")
            hideFilterMenu(false)
        }, 0, 2131230991))
        btnDeleteAllCompleted.setOnTouchListener(TouchListener({ o: Any? ->
            deleteAllOfType("completed")
            hideFilterMenu(false)
        }, 0, 2131230991))
        btnSettings.setOnTouchListener(TouchListener({ o: Any? ->
            openSettings()
            hideFilterMenu(false)
        }, 0, 2131230991))
        btnMore.setOnTouchListener(TouchListener({ o: Any? ->
            openMore()
        }, 0, 2131230991))
        btnSync.setOnTouchListener(TouchListener({ o: Any? ->
            val sync = getActivityHelper()
            sync!!.startSync(Settings2.SyncSource.All)
            hideFilterMenu(false)
        }, 0, 2131230991))
        btnRefresh.setOnTouchListener(TouchListener({ o: Any? ->
            val sync = getActivityHelper()
            sync!!.startRefresh()
        }, 0, 2131230991))
    }


    /**
     * Queries the groups for listType with the current filter mode, account filter and filter
     * value, then builds a new tree adapter over them and attaches it. Child rows are fetched
     * group by group in getChildrenCursor. The first load after onCreate expands every group;
     * later loads reapply a saved snapshot if one exists.
     */
    fun loadList() {
        val sql = getTaskDatabase()
        val groupCursor = sql!!.fetchTaskGroups(
            listType,
            getListFilterMode(),
            getActivityHelper()!!.getAccountFilter(),
            getListFilterValue()
        )
        cursor = groupCursor

        adapter = object : SimpleCursorTreeAdapter(
            this,
            groupCursor,
            R.layout.row_parent_item,
            arrayOf(TaskDatabase.KEY_GROUP_TITLE),
            intArrayOf(R.id.txt_Row_Header),
            R.layout.row_child_item,
            arrayOf(TaskDatabase.KEY_TITLE),
            intArrayOf(R.id.text_Row_Title)
        ) {


            // The sub header shows only when the group info is non-empty and formatHeader turns it
            // into a non-empty string. In every other case it is hidden, so a reused view does not
            // keep an old sub header.
            override fun bindGroupView(
                view: View,
                context: Context,
                cursor: Cursor,
                isExpanded: Boolean
            ) {
                val v = view.findViewById<View>(R.id.child_item_Layout)
                v.setBackgroundResource(Theme.getGroupBackground())

                val txtHeader: TextView = view.findViewById<View>(R.id.txt_Row_Header) as TextView
                val txtSubHeader: TextView = view.findViewById<View>(R.id.txt_Row_SubHeader) as TextView

                val strSubHeader: String =
                    cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.KEY_GROUP_INFO))
                val strTitle: String = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.KEY_GROUP_TITLE))
                if (strSubHeader.length > 0) {
                    val db = getActivityHelper()
                    val sSubHeader: String = db!!.formatHeader(strSubHeader, false)

                    if (sSubHeader.length > 0) {
                        txtSubHeader.text = sSubHeader
                        txtSubHeader.visibility = View.VISIBLE
                    } else {
                        txtSubHeader.visibility = View.GONE
                    }
                } else {
                    txtSubHeader.visibility = View.GONE
                }
                txtHeader.text = strTitle
            }


            // Fetches the tasks of one group, matched by its title and info columns, with the same
            // list type and filters as the group query. The non-null assertion makes a null result
            // throw.
            override fun getChildrenCursor(groupCursor: Cursor): Cursor {
                val parentField: String = groupCursor.getString(
                    groupCursor
                        .getColumnIndexOrThrow(TaskDatabase.KEY_GROUP_TITLE)
                )
                val strSecondView: String = groupCursor.getString(
                    groupCursor
                        .getColumnIndexOrThrow(TaskDatabase.KEY_GROUP_INFO)
                )

                // Forces date order for every group.
                setSortField("Date")

                val db = getTaskDatabase()
                return db!!.fetchTasks(
                    getSortField(),
                    getListType(),
                    true,
                    parentField,
                    "5000",
                    false,
                    strSecondView,
                    getListFilterMode(),
                    getActivityHelper()!!.getAccountFilter(),
                    getListFilterValue()
                )!!
            }


            // Sets up one task row. A tap opens the editor, or the restore menu for a deleted row.
            // The more button asks to delete through RowClickListener and is hidden for deleted
            // rows. The [id, status] tag feeds getRowId and getRowStatus.
            override fun bindChildView(
                view: View, context: Context, cursor: Cursor, isLastChild: Boolean
            ) {
                val v = view.findViewById<View>(R.id.child_item_Layout)
                v.setBackgroundResource(getRowBackground())

                val titleName = cursor.getColumnIndexOrThrow("title")
                val status = cursor.getColumnIndexOrThrow("status")
                val rowid: String? = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
                val strStatus: String? = cursor.getString(status)

                val txtTitle = view.findViewById<View>(R.id.text_Row_Title) as TextView

                var btnMore: ImageView = view.findViewById<View>(R.id.edit_btn) as ImageView

                if (!Theme.isLightTheme()) {
                    btnMore.setImageResource(R.drawable.ic_more_horiz_white_24dp)
                }
                btnMore.setOnClickListener(RowClickListener(rowid, this@Review1List, strStatus));
                v.setOnTouchListener(

                    TouchListener(
                        { o: Any? ->
                            if (Logger.hasValue(rowid)) {
                                if (strStatus == "deleted") {
                                    showRowActionMenu(rowid ?: "")
                                } else if (strStatus != "deleted") {
                                    openEditTask(rowid ?: "")
                                }
                            }
                        },
                        0,
                        Theme.getRowPressedBackground()
                    )
                )

                txtTitle.setTextColor(getRowTextColor())
                txtTitle.text = cursor.getString(titleName)
                // A null id or status is stored as an empty string, so the tag is always a
                // two-element array of strings.
                val values: Array<String> = arrayOf("", "")

                values[0] = rowid ?: ""
                values[1] = strStatus ?: ""

                if (strStatus == "deleted") {
                    btnMore.visibility = View.GONE
                }

                val child: View = view.findViewById<View>(R.id.child_item_Layout) as View
                child.tag = values
            }
        }


        // This is the same view as listView, so the work posted below acts on the list view that
        // just got the adapter.
        var lView = findViewById<View>(android.R.id.list) as ExpandableListView
        lView.setAdapter(adapter)

        // scheduleExpandAll and restoreExpandedStateIfAny both post their work, so it runs after
        // the list view has processed the new adapter.
        if (firstLoad) {
            scheduleExpandAll()
            firstLoad = false
            return
        }
        restoreExpandedStateIfAny()
    }

    /**
     * Names of the base filters and of the week and month lists. The list names are passed as
     * listType to the database queries, and the getters expose them outside the class.
     */
    companion object {
        private val TODO_LIST_NAME = "ToDolist"
        private val OPEN_THIS_WEEK = "Open_ThisWeek"
        private val OPEN_NEXT_WEEK = "Open_NextWeek"
        private val COMPLETED_THIS_WEEK = "Completed_ThisWeek"
        private val COMPLETED_LAST_WEEK = "Completed_LastWeek"
        private val COMPLETED_LAST_MONTH = "Completed_LastMonth"
        private val DELETED_THIS_WEEK = "Deleted_ThisWeek"
        private val DELETED_LAST_WEEK = "Deleted_LastWeek"
        private val DELETED_LAST_MONTH = "Deleted_LastMonth"
        private val OPEN = "Open"
        private val COMPLETED = "Completed"
        private val DELETED = "Deleted"

        fun getDeletedLastMonth(): String {
            return DELETED_LAST_MONTH
        }

        fun getDeletedLastWeek(): String {
            return DELETED_LAST_WEEK
        }

        fun getDeletedThisWeek(): String {
            return DELETED_THIS_WEEK
        }

        fun getOpen(): String {
            return OPEN
        }

        fun getOpenNextWeek(): String {
            return OPEN_NEXT_WEEK
        }

        fun getOpenThisWeek(): String {
            return OPEN_THIS_WEEK
        }

        fun getCompleted(): String {
            return COMPLETED
        }

        fun getCompletedLastMonth(): String {
            return COMPLETED_LAST_MONTH
        }

        fun getCompletedLastWeek(): String {
            return COMPLETED_LAST_WEEK
        }

        fun getCompletedThisWeek(): String {
            return COMPLETED_THIS_WEEK
        }

        fun getDeleted(): String {
            return DELETED
        }
    }

    /**
     * Skipped when nothing has been saved yet; otherwise the snapshot is posted so it is applied
     * after the list view has the new adapter.
     */
    private fun restoreExpandedStateIfAny() {
        if (expandedStates == null) return
        Logger.log("restoreExpandedState. firstVisiblePosition $firstVisiblePosition")
        listView!!.post { restoreExpandedState() }
    }



    /**
     * Clears the background and sets white text on all four tabs before one of them is
     * highlighted.
     */
    private fun resetTabStyles() {
        tabOne!!.setBackgroundResource(0)
        tabTwo!!.setBackgroundResource(0)
        tabThree!!.setBackgroundResource(0)
        tabFour!!.setBackgroundResource(0)

        tabOne!!.setTextColor(Color.WHITE)
        tabTwo!!.setTextColor(Color.WHITE)
        tabThree!!.setTextColor(Color.WHITE)
        tabFour!!.setTextColor(Color.WHITE)
    }

}
