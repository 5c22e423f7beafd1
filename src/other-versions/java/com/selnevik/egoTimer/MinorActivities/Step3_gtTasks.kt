package com.selnevik.egoTimer.MinorActivities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.ToDoList
import com.selnevik.egoTimer.UI.DialogHelper
import com.selnevik.egoTimer.UI.EventBus
import com.selnevik.egoTimer.UI.LayoutHelper
import o2.ConfirmDialog

class Step3_gtTasks : GTTasks() {

    private var numbering = "3"
    private var finished: Boolean = false

    private fun observeStep() {

        EventBus.subscribe(this) {
            if (!finished) {
                showConfirmDialog()
            }
        }
    }

    override fun setupContentView() {
        setContentView(R.layout.new_dialog_tasks)

        val dialog = findViewById<View>(R.id.dialogContainer) as ViewGroup
        LayoutHelper.setupDialogContainer(this, dialog)
        LayoutHelper.setHeaderTitle(this, R.string.LblTasks)

        observeStep()
    }

    override fun readTaskList() {
        super.readTaskList()
        if (intent.hasExtra("dfNumbering")) {
            // A present extra with a null value becomes the text "null" through the template, and
            // a missing extra gives "5".
            numbering = """${intent.extras!!.getString("dfNumbering")}"""
        } else {
            numbering = "5"
        }
    }

    override fun syncAndExit() {
        // When assignTime is started, finished stays false, so a later bus event can prompt again.
        if (!showAssignTimeIfNeeded()) {
            finished = true
            getSettings()!!.setStepsCompleted()
            val i = Intent(this, ToDoList::class.java)
            startActivity(i)
            finish()
        }
    }

    fun showAssignTimeIfNeeded(): Boolean {
        if (getSettings()!!.isAssignTimeEnabled()) {
            val i = Intent(this, assignTime::class.java)
            val bundl = Bundle()
            bundl.putString("dfNumbering", numbering)
            i.putExtras(bundl)
            startActivity(i)
            return true
        } else {
            return false
        }
    }

    fun showConfirmDialog() {
        val dialog = ConfirmDialog(this, LayoutHelper.getDialogTheme(this))
        dialog.setup(null, getString(R.string.ConfirmExit), {
            dialog.dismiss()
            syncAndExit()
        }, {
            dialog.dismiss()
        })
        dialog.show()
    }

    override fun setCurrentBackground() {
        val view = getCurrentView()
        view?.setBackgroundResource(R.color.white_clouds)
    }

    override fun updateActionButtons() {
        setupMenuButton()
    }

    companion object {
        private val TAG = "step4"
    }

    /**
     * The number shown is whatever readTaskList has set by this point, or the initial "3" if it
     * has not run yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getSettings()!!.setCurrentStep("Step4")
        DialogHelper.showStepNumber(this, numbering)
    }


}
