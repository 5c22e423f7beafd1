/*
 * Shows inactive tasks through CleanupTasks and lets the user act on the ticked ones.
 * loadIntentExtras builds the layout, sets the Inactive filter and loads the items. The action
 * button goes through onAddTouch, either to a confirm dialog or straight to cleanupInactiveTasks.
 * Cleanup runs on a background thread, then RefreshRunnable finishes the screen on the UI thread.
 */
package com.selnevik.egoTimer.MinorActivities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.Helpers.AdHelper
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.TaskFilter
import com.selnevik.egoTimer.UI.ThemeColors
import com.selnevik.egoTimer.UI.TouchListener
import dialogs.ConfirmDialog

class InactiveTasks : CleanupTasks() {

    override fun setupActionButton() {

        val tvAdd = findViewById<View>(R.id.tvAdd) as TextView
        ThemeColors.l(tvAdd)

        val bgColor = ThemeColors.f()
        val textColor = ThemeColors.h()

        tvAdd.setBackgroundResource(bgColor)
        tvAdd.setOnTouchListener(TouchListener({ onAddTouch(this) }, null, bgColor, textColor, TouchListener.a()))
    }

    override fun finishAndOpenList() {
        // This is reached on the UI thread through RefreshRunnable, after the background cleanup
        // ends.
        ph()!!.m0(CloudSync.CloudDataType.TASKS)
        finish()
    }

    override fun showCategoryDialog() {
        val d = ConfirmDialog(this, LayoutHelper.p(this))
        d.i(true)

        // Yes cleans up and also deletes the selected items. No cleans up without deleting.
        val handleYesClick = { _: Any? -> onConfirmYes(this, d) }
        val handleNoClick = { _: Any? -> onConfirmNo(this, d) }

        d.d(getString(R.string.Ok), null, handleYesClick, handleNoClick)
        d.j()

    }

    override fun setProgressVisible() {
        AdHelper.q(this, false)
    }

    override fun loadIntentExtras() {
        settings = Settings2(this)
        requestedOrientation = settings!!.L0()

        // The layout must be set before the findViewById calls below, or those casts fail on null.
        setContentView(R.layout.todofilter_1)
        val ll = findViewById<View>(R.id.LLLine1) as ViewGroup
        LayoutHelper.L(this, ll)

        val tbTitle = findViewById<View>(R.id.tbTitle) as TextView
        tbTitle.text = getString(R.string.InactiveTasks)

        val tvAdd = findViewById<View>(R.id.tvAdd) as TextView
        tvAdd.text = getString(R.string.Cleanup)

        slotCount = ph()!!.d(false)
        listLayout = findViewById<View>(R.id.tdf_scroll) as LinearLayout
        (findViewById<View>(R.id.TVlistHeading) as TextView).text = getString(R.string.ToDo)

        setupToolbar()

        resultCount = 0

        // Category and goal filters are cleared and the Inactive mode is chosen before reloadItems
        // is called.
        categoryFilter = ""
        goalIdFilter = ""
        curFilterMode = "inactive"
        taskFilter = TaskFilter.FilterMode.Inactive

        reloadItems()

        tbTitle.setTextColor(-0x1)
        tvAdd.setTextColor(-0x1)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun setupToolbar() {
        // Writes the heading again after the superclass setup, so any text the super call puts
        // there is replaced.
        super.setupToolbar()

        (findViewById<View>(R.id.TVlistHeading) as TextView).text = getString(R.string.ToDo)
    }

    private fun onAddTouch(tasks: InactiveTasks) {
        val inActiveCount = tasks.checkedIds.size
        // With nothing ticked, only a toast is shown. Otherwise a non-empty taskIds asks first.
        // For example, 3 checked ids and 0 taskIds go straight to cleanupInactiveTasks(false).
        if (inActiveCount > 0) {

            if (tasks.taskIds.size > 0) {
                tasks.showCategoryDialog()
            } else {
                tasks.cleanupInactiveTasks(false)
            }

        } else {
            Toast.makeText(tasks, tasks.getString(R.string.PleaseSelectItemsToChangeTheirCategory), Toast.LENGTH_SHORT).show()
        }

    }

    private fun onConfirmYes(tasks: InactiveTasks, d: ConfirmDialog) {
        tasks.cleanupInactiveTasks(true)
        d.a()
    }

    private fun onConfirmNo(tasks: InactiveTasks, d: ConfirmDialog) {
        tasks.cleanupInactiveTasks(false)
        d.a()
    }

    fun cleanupInactiveTasks(delete: Boolean) {
        setProgressVisible()

        // deleteSelected runs only after every checked id has been processed, and only when delete
        // is true.
        Thread(Runnable {
            moveInactiveTasks()
            if (delete) {
                deleteSelected()
            }

            // Views may only be touched on the UI thread, so finishing goes through runOnUiThread.
            runOnUiThread(RefreshRunnable(this@InactiveTasks))
        }).start()
    }

    fun moveInactiveTasks() {

        // When called from cleanupInactiveTasks this runs off the UI thread. Each checked id gets
        // the same four calls in this order.
        for (id in checkedIds) {
            db()!!.jb(id, "newTask")
            ph()!!.l1(id, "newTask")
            db()!!.ab(id)
            ph()!!.l1(id, "newTask")

        }

        ph()!!.m0(CloudSync.CloudDataType.TASKS)
    }
}
