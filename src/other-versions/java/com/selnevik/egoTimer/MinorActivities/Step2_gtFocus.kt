/*
 * Walks the user through projects one at a time, pairing each project with its task list so new
 * tasks can be added under it. initList builds the dialog, reads the incoming step number,
 * subscribes to EventBus and loads the project queue, then shows the first project. Each EventBus
 * event calls advance, which shows the next project or, once the queue is used up, opens
 * Step3_gtTasks. currentId and currentName always hold the project on screen, and addTask, the
 * recycler query and saveCurrentTask all read them.
 */
package com.selnevik.egoTimer.MinorActivities

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.UI.AnimationHelper
import com.selnevik.egoTimer.UI.DialogHelper
import com.selnevik.egoTimer.UI.EventBus
import com.selnevik.egoTimer.UI.FocusAdapter
import com.selnevik.egoTimer.UI.LayoutHelper
import f2.Logger
import l2.FocusItem

class Step2_gtFocus : List_Template2() {
    /**
     * Becomes true in initViews once any project has been shown, and picks whether openNextStep
     * passes on an incremented number.
     */
    private var numbered: Boolean = false
    private lateinit var titleView: android.widget.TextView
    private lateinit var detailView: android.widget.TextView

    /**
     * Index into items of the next project to show; showNextItem increments it on both the show
     * and the hand-off paths.
     */
    private var currentPosition: Int = 0
    private var rowList: java.util.ArrayList<Any>? = null
    private lateinit var items: List<FocusItem>
    /**
     * Name and id of the project currently on screen, or empty before the first one.
     */
    private var currentName: String = ""
    private var currentId: String = ""

    private val requestCode = 33

    // HELPER

    private fun loadItems() {
        items = collectItems()
    }

    /**
     * Tests membership with FocusItem equality (==) rather than by reference, so how FocusItem
     * defines equals decides what counts as a duplicate.
     */
    private fun containsItem(items: List<FocusItem>, candidate: FocusItem): Boolean {
        for (existing in items) {
            if (candidate == existing) return true
        }
        return false
    }

    /**
     * Builds one FocusItem per project row from fetchProjectsWorkedOn, with the current timestamp
     * as both bounds, looking up each project's name and order by id.
     */
    private fun queryFocusItems(): MutableList<FocusItem> {
        val result = ArrayList<FocusItem>()
        val now = Logger.formatNow("yyyy-MM-dd HH:mm:ss", false)
        // If the cursor is null, the empty list is returned. The loop reads from the cursor's
        // current position without moving it to the first row.
        val projectsWorked = getTaskDb()!!.fetchProjectsWorkedOn(now, now) ?: return result
        while (!projectsWorked.isAfterLast) {
            val projId = projectsWorked.getString(projectsWorked.getColumnIndexOrThrow(TaskDatabase.KEY_ROWID))
            // A null lookup ends the whole loop, not just this row, so later projects are dropped,
            // although the outer cursor is still closed below.
            val name = getTaskDb()!!.fetchProject(projId ?: "") ?: break
            // An id with no matching project row is skipped and not added as an empty item.
            if (name.getCount() > 0) {
                val item = FocusItem(
                    projId ?: "",
                    name.getString(name.getColumnIndexOrThrow(TaskDatabase.KEY_NAME)),
                    "",
                    "",
                    name.getInt(name.getColumnIndexOrThrow(TaskDatabase.KEY_ORDER))
                )
                result.add(item)
            }
            projectsWorked.moveToNext()
        }
        projectsWorked.close()
        return result
    }

    /**
     * Each bus event moves the flow one project forward.
     */
    private fun registerListener() {
        EventBus.subscribe(this) {
            advance()
        }
    }

    /**
     * Creates a task named after the current project under the LblProj label string, not under the
     * project id. It then reports it with a toast and flags it for cloud sync.
     */
    fun saveCurrentTask() {
        val addRes = getTaskDb()!!.createTask(
            currentName, "", "step1",
            "newTask", 1, getString(R.string.LblProj), "", "x", "", "",
            "", getCreationDate(), false
        )
        Toast.makeText(this, getString(R.string.NewTaskCreated) + " " + currentName, Toast.LENGTH_SHORT).show()
        getTaskHelper()!!.markChanged(addRes.toString(), CloudSync.CloudDataType.TASKS)
    }

    /**
     * Tasks of the current project, filtered by the archive setting and the hours value from
     * settings.
     */
    fun getFocusList2v2(): Cursor? {
        val showArchProj = getTaskHelper()!!.getArchiveFilter(false)
        val cursor = getTaskDb()!!.fetchTasksForProject(currentId, showArchProj, getSettings()!!.getHours())
        return cursor
    }

    private var numbering = ""

    /**
     * A missing extra defaults to "3". An extra that is present but null becomes an empty string,
     * which nextNumbering cannot parse.
     */
    fun readNumbering() {
        if (intent.hasExtra("dfNumbering")) {
            numbering = intent.getStringExtra("dfNumbering") ?: ""
        } else {
            numbering = "3"
        }
    }

    // GET DATA

    fun collectItems(): MutableList<FocusItem> {
        // Worked-on projects come first and keep their order. Projects from
        // fetchProjectsWithoutRange are appended after them, unless an equal item is already in
        // the list.
        val result = queryFocusItems()
        val nomrangeprojects = getTaskDb()!!.fetchProjectsWithoutRange()

        // The fetched value is treated as a List<FocusItem>, so this cast throws if it is anything
        // else.
        for (item in nomrangeprojects as List<FocusItem>) {
            if (!containsItem(result, item)) {
                result.add(item)
            }
        }
        return result
    }

    // NAV
    fun openNextStep() {
        val i = Intent(this, Step3_gtTasks::class.java)
        val bundl = Bundle()
        // For example, with numbering "3", Step3 gets "4" after at least one project was shown. If
        // no project was shown, "3" is passed through unchanged.
        if (numbered) {
            bundl.putString("dfNumbering", nextNumbering())
        } else {
            bundl.putString("dfNumbering", numbering)
        }
        i.putExtras(bundl)
        startActivity(i)
    }

    fun showNextItem() {
        // Shows the project at currentPosition while one remains. When the list is empty or used
        // up, it hands off to the next step instead.
        if (items.size > currentPosition) {
            val item = items.get(currentPosition)
            val titleContainer = findViewById<View>(R.id.titleContainer)
            titleContainer.setBackgroundResource(R.drawable.ltgrey_rounded_button)
            titleView.text = item.name
            val detail = getTaskHelper()!!.getProjectDescription(item.id, false)
            // An empty description hides the detail view, so no blank gap is left.
            if (detail.length > 0) {
                detailView.text = detail
                detailView.setVisibility(android.view.View.VISIBLE)
            } else {
                detailView.setVisibility(android.view.View.GONE)
            }
            currentId = item.id
            currentName = item.name
            // Must follow the id assignment, because the recycler query in initViews reads
            // currentId.
            initViews()
        } else {
            openNextStep()
        }
        currentPosition++
    }

    fun advance() {
        showNextItem()
    }

    /**
     * Parses numbering as an integer. A non-numeric value such as "" throws NumberFormatException.
     */
    fun nextNumbering(): String {
        return ((numbering.toInt()) + 1).toString()
    }

    /**
     * Re-queries the current project's tasks and swaps the cursor into the existing adapter, after
     * an add or a delete.
     */
    override fun refreshAdapter() {
        val cursor = getFocusList2v2()
        getAdapter().swapCursor(cursor)
    }

    fun setupRecycler() {
        val cursor = getFocusList2v2()
        setAdapter2(FocusAdapter(cursor, this))
        setRecyclerView(findViewById<RecyclerView>(R.id.itemlistRecycler))
        getRecyclerView().setLayoutManager(LinearLayoutManager(this))
        getRecyclerView().setAdapter(getAdapter())
    }

    /**
     * Rebuilds the recycler for each new project, marks the flow as numbered and clears the input
     * before fading the add field and list.
     */
    private fun initViews() {
        numbered = true
        setupRecycler()
        clearEditText()
        val addHolder = findViewById<View>(R.id.addField)
        val itemList = findViewById<View>(R.id.itemlistRecycler)
        AnimationHelper.fade(addHolder, -1)
        AnimationHelper.fade(itemList, -1)
    }

    // GENERAL

    override fun addTask(textIP: String) {
        Logger.log("ADD to list " + textIP)
        if (Logger.hasText(textIP)) {
            val addRes = getTaskDb()!!.createTask(
                textIP, "", "Focus",
                "newTask", 1, currentName, currentId, "x", "", "", "",
                getCreationDate(), false
            )
            getTaskHelper()!!.markChanged(addRes.toString(), CloudSync.CloudDataType.TASKS)
            refreshAdapter()
            clearEditText()
        }
    }

    /**
     * The row tag holding the task id sits two layouts above the clicked view, at the row's
     * parent, so this depends on that exact layout nesting.
     */
    override fun myClickHandlerDel(v: View) {
        val row = v.parent as android.widget.LinearLayout
        val parent = row.parent as android.widget.LinearLayout
        val newRowID = getTagText(parent)
        getTaskDb()!!.deleteTask(newRowID)
        getTaskHelper()!!.markChanged(newRowID, CloudSync.CloudDataType.TASKS)
        refreshAdapter()
    }

    /**
     * Here the tag is read from the clicked view's direct parent, and an empty id opens nothing.
     */
    override fun myClickHandlerListItem1(v: View) {
        Logger.log("myClickHandlerListItem1 ")
        val row = v.parent as android.widget.LinearLayout
        val projID = getTagText(row)
        Logger.log("ON CLICK ROWID " + projID)
        if (Logger.hasText(projID)) {
            openEditTask(projID)
        }
    }

    // EVENTS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.requestedOrientation = getSettings()!!.getScreenOrientation()
        getSettings()!!.setCurrentStep("Step1")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.step2, menu)
        return true
    }

    /**
     * The previous-step item saves a task for the current project. Every item is reported as
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.previousStep) {
            saveCurrentTask()
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        LayoutHelper.onActivityPause(this)
    }

    override fun onResume() {
        super.onResume()
        LayoutHelper.onActivityResume(this)
    }

    companion object {
        private val TAG = "Step1"
    }

    /**
     * The order matters: the views and numbering must exist before showNextItem runs, and
     * loadItems must fill items before it is read. currentPosition is reset so a rebuilt list
     * starts at the first project.
     */
    override fun initList() {
        setContentView(R.layout.new_dialog)

        var dialogLayout = findViewById<View>(R.id.dialogContainer) as ViewGroup
        LayoutHelper.setupDialogContainer(this, dialogLayout)

        LayoutHelper.setHeaderTitle(this, R.string.DlgHdrChooseProject)

        rowList = java.util.ArrayList()
        titleView = findViewById<View>(R.id.taskTitle) as android.widget.TextView
        detailView = findViewById<View>(R.id.taskText) as android.widget.TextView
        readNumbering()
        DialogHelper.showStepNumber(this, numbering)

        setupEditText()
        setupAddButton()
        registerListener()
        loadItems()
        currentPosition = 0
        showNextItem()
    }
}
