/*
 * A focus-selection screen that lists goals and lets the user mark or unmark each one as a focus
 * by tapping its row. On creation and on every resume it reads a step number from the launching
 * intent. If the database holds no new goals and no goals timed for the current moment, it sends
 * the user to MyGoalFinder and closes. Otherwise it builds the goal list in setupLayout and
 * registers an EventBus callback that opens Step2_gtFocus once focus goals exist, or else shows a
 * confirm dialog. Each tap flips the goal's stored number between 3 and 0, sets the row background
 * to match and syncs the goal to the cloud.
 */
package com.selnevik.egoTimer.MinorActivities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.selnevik.egoTimer.Cloud.CloudSync.CloudDataType
import com.selnevik.egoTimer.Edit.EditGoalSpan
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.PlanFuture.PlanTask
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.UI.DialogHelper
import com.selnevik.egoTimer.UI.EventBus
import com.selnevik.egoTimer.UI.GoalListManager
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.TouchListener
import com.selnevik.egoTimer.myGoals
import dialogs.ConfirmDialog
import model.Goal
import util.DateHelper

open class Step1_myFocus : myGoals() {

    companion object {
        private const val screenName = "myFocus"

        /**
         * Builds a confirm dialog titled with the goal's title. The confirm action looks up the
         * goal's plan-task row and opens it in EditGoalSpan only when an id is found; both actions
         * dismiss the dialog.
         */
        fun showGoalSpanDialog(act: Activity, mDbHelper: TaskDatabase, goal_rowId: String) {
            val dial = ConfirmDialog(act, LayoutHelper.getDialogTheme(act))
            dial.setButtonTexts(act.getString(2131886353), act.getString(2131886193))
            val mes = act.getString(R.string.Ok)
            dial.setup(
                mes,
                mDbHelper.getGoalTitle(goal_rowId),
                {
                    val planTaskID = PlanTask.getGoalSpanRowId(mDbHelper, goal_rowId)
                    if (planTaskID.isNotEmpty()) startEditGoalSpan(act, planTaskID)
                    dial.dismiss()
                },
                {
                    dial.dismiss()
                }
            )
            dial.show()
        }

        /**
         * Opens EditGoalSpan for the given plan-task row id, with origin "Main".
         */
        fun startEditGoalSpan(act: Activity, rowId: String) {
            val editGoalSpan = Intent(act, EditGoalSpan::class.java)
            val b1 = Bundle()
            b1.putString("RowId", rowId)
            b1.putString("origin", "Main")
            editGoalSpan.putExtras(b1)
            act.startActivity(editGoalSpan)
        }
    }

    /**
     * Open so subclasses can supply a different drawable for focused rows.
     */
    open fun getFocusColor() = R.drawable.rectangle_border

    private fun setDefaultBackground(layout: LinearLayout) {
        layout.setBackgroundResource(2131230997)
    }

    /* Numbering */
    private var numbering = ""
    /**
     * Set in onCreate when the intent carries "fromGoalFinder"; launchFocusScreen(false) then
     * finishes without reopening MyGoalFinder.
     */
    private var fromGoalFinder = false
    private var btnEnterNewGoal: View? = null
    private var btnShowGoals: View? = null

    /**
     * Takes the step number from the "dfNumbering" extra, or "2" when the extra is missing. Called
     * from refreshFocusState on every create and resume.
     */
    open fun getFocus() {
        if (intent.hasExtra("dfNumbering")) {
            val extras = intent.extras
            numbering = extras!!.getString("dfNumbering").toString()
        } else {
            numbering = "2"
        }
    }

    /**
     * Needs numbering to hold a decimal integer, since toInt throws otherwise; for example "2"
     * gives "3".
     */
    fun getNextNumbering() = (numbering.toInt() + 1).toString()

    /* Database nums */
    override fun getGoalNum(strRowId: String): Int {
        // Returns 0 when the cursor is empty, the column is null or the text is not an integer;
        // "3" gives 3. The cursor is closed before returning.
        val c = dbHelper!!.fetchGoal(strRowId)!!
        var iNum = 0
        val colnum: Int = c.getColumnIndexOrThrow(TaskDatabase.KEY_NUM)
        if (c.count > 0) {
            val strNum = c.getString(colnum)
            if (strNum != null) {

                try {
                    iNum = strNum.toInt()
                } catch (ex: NumberFormatException) {
                    ex.printStackTrace()
                }
            }
        }
        c.close()
        return iNum
    }

    /**
     * Left empty, so nothing extra is set up when setupLayout calls it.
     */
    override fun setupGoalsList() {}

    override fun onResume() {
        super.onResume()
        LayoutHelper.refreshTheme(this)
        // Re-checks on each resume, so the screen can hand off to the goal finder after goals
        // change elsewhere.
        refreshFocusState()
    }

    override fun onCreate(bundle: Bundle?) {
        LayoutHelper.applyTheme(this)
        LayoutHelper.applyWindowFlags(this)
        // The database and settings must exist before refreshFocusState, which runs before
        // super.onCreate.
        dbHelper = TaskDatabase(this)
        dbHelper?.open()
        val db = dbHelper!!
        settings = Settings2(this, db)
        if (intent.hasExtra("fromGoalFinder")) fromGoalFinder = true
        refreshFocusState()
        super.onCreate(bundle)

        requestedOrientation = settings!!.getScreenOrientation()
    }

    open fun refreshFocusState() {
        settings!!.setLastScreen(screenName)
        getFocus()
        // Launches the goal finder and finishes only when both counts are 0; any new goal or
        // currently timed goal keeps this screen open.
        if (!(
                countNewGoals() > 0 ||
                    countRecentFocusRows() > 0
                )
        ) launchFocusScreen(false)
    }

    private fun registerFocusCallback() {
        // EventBus fires this later, and launchFocusScreen(true) then decides between moving on to
        // step 2 and showing the confirm dialog.
        EventBus.register(this) {
            launchFocusScreen(true)
        }
    }

    override fun setupLayout() {

        // The content view must be set before any findViewById call below.
        setContentView(R.layout.activity_focus_goals)

        LayoutHelper.setupBackground(this, findViewById<View>(2131297490) as ViewGroup)
        LayoutHelper.setHeaderTitle(this, R.string.btnMyGoals)

        setupHeader()

        bindTouchButtons()

        updateTitleTextSize()

        saveLastStarted()

        // Applies the numbering read in getFocus to the screen's numbering display.
        DialogHelper.setupNumbering(this, numbering)

        scrollView = findViewById(R.id.svScrollView)
        val scroll = scrollView
        val db = dbHelper!!
        val sync = syncHelper!!
        val prefs = settings!!
        val z = prefs.isCompactMode()
        // The list manager is created before goalsContainer and before refreshGoals fills the
        // list.
        setGoalListManager(GoalListManager(this, scroll, db, sync, z))
        goalsContainer = LinearLayout(this)
        goalsContainer!!.setOrientation(LinearLayout.VERTICAL)
        goalsContainer!!.setPadding(getRowPadding(), 0, getRowPadding(), getRowPadding())

        goalsContainer?.setBackgroundResource(2131099679)

        // Clears the placeholder so the new container is the only child; a missing layout is
        // skipped.
        findViewById<LinearLayout>(R.id.layGoalsList)?.let { parentView ->
            parentView.removeAllViews()
            parentView.addView(goalsContainer)
        }

        setupGoalsList()
        setDisplayMode(myGoals.defaultDisplayMode())
        // The callback is registered last, after the list has been built.
        refreshGoals(true)

        registerFocusCallback()
    }

    private fun updateTitleTextSize() {
        val title = findViewById<View>(R.id.textActVTitle) as TextView
        // Title size is 20sp in big-font mode, otherwise 16sp.
        if (settings!!.useBigFont()) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)
        } else {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
        }
    }

    fun saveLastStarted() {
        // Records when the screen was last opened under the setting key "myFocusDateLastStarted".
        val dateLastStarted = DateHelper.getCurrentDateString("yyyy-MM-dd HH:mm:ss", true)
        dbHelper!!.updateSetting("myFocusDateLastStarted", dateLastStarted)
    }

    private fun countRecentFocusRows(): Int {
        val currentTimeString = DateHelper.getCurrentDateString("yyyy-MM-dd HH:mm:ss", false)
        // The same current timestamp is passed as both bounds, so the count covers goals timed for
        // this moment. A null cursor counts as 0.
        val cur = dbHelper!!.fetchTimedGoals(currentTimeString, currentTimeString)
        if (cur == null) return 0
        val rows = cur.count
        cur.close()
        return rows
    }

    open fun countNewGoals(): Int {
        // Counts goals whose "newGoal" field is "1"; a null cursor gives 0.
        val cur = dbHelper!!.fetchGoals("newGoal", "1", "")
        if (cur == null) return 0
        val rows = cur.count
        cur.close()
        return rows
    }

    open fun launchFocusScreen(bFromYesterday: Boolean) {

        if (bFromYesterday) {

            dbHelper?.open()

            var bGoals = false

            // Focus goals are those with type "3"; a null cursor leaves bGoals false.
            val curCheckGoals = dbHelper!!.fetchGoalsByType("3")

            curCheckGoals?.let {
                if (it.count > 0) {
                    bGoals = true
                }
            }

            curCheckGoals?.close()

            var bGoalsWthTime = false

            if (countRecentFocusRows() > 0) {
                bGoalsWthTime = true
            }

            if (bGoals || bGoalsWthTime) {

                // Moves on to step 2 with the next step number, so "2" becomes "3".
                val intent = Intent(this, Step2_gtFocus::class.java)
                val b = Bundle()
                if (bFromYesterday) {
                    b.putString("dfNumbering", getNextNumbering())
                } else {
                    b.putString("dfNumbering", numbering)
                }
                b.putString("origin", "DF")
                intent.putExtras(b)
                startActivity(intent)
            } else {

                showConfirmDialog()
            }
        } else {

            // Path taken when nothing is found: opens the goal finder unless this screen came from
            // it, then closes this screen in both cases.
            val intent = Intent(this, MyGoalFinder::class.java)
            val b = Bundle()
            b.putString("dfNumbering", numbering)
            b.putString("origin", "DF")
            intent.putExtras(b)

            if (!fromGoalFinder) startActivity(intent)

            finish()
        }
    }

    override fun getTitleTextColor(): Int {
        return Color.BLACK
    }

    override fun getBackgroundColor(): Int {
        // 0xFFFFFF − 0x1000000 = 16777215 − 16777216 = −1, whose bits are 0xFFFFFFFF, opaque white
        // as an ARGB int.
        return "ffffff".toInt(16) - 0x1000000
    }

    override fun getListBackgroundResource(): Int {
        return 0
    }

    /* Event handling */
    private fun onNewGoalTouch(value: Any?) {
        reloadGoals()
    }

    private fun onShowGoalsTouch(value: Any?) {
        openEditGoals()
    }
    /* view Bindings */
    fun setBtnEnterNewGoal(v: View?) {
        btnEnterNewGoal = v
    }
    fun setBtnShowGoals(v: View?) {
        btnShowGoals = v
    }

    /* TouchBindings */
    override fun setupCategoryText(llCatTxt: View, category: String) {}

    /**
     * Only attaches the click listener; the title and category are not used here.
     */
    override fun bindGoalRow(layout: LinearLayout?, strTitle: String, strCategory: String, strRowId: String) {
        setRowClickListener(layout, strRowId)
    }

    override fun addGoalLayout(llInner: LinearLayout, goal: Goal, strCategory: String, bHideText: Boolean) {
        // Hides the row's text, adds the goal view and makes the row respond to taps.
        setTextVisibility(llInner, View.GONE)
        addGoalView(llInner, goal, 0, "addLayouts")
        setRowClickListener(llInner, goal.getRowId())
    }

    /**
     * Toggle rule: a goal stored as 3 becomes 0 and any other value becomes 3; for example 0
     * becomes 3 and 3 becomes 0.
     */
    open fun computeRowIndent(goalType: Int, row: LinearLayout): Int = if (goalType == 3) 0 else 3

    fun onRowClicked(goalType: Int, row: LinearLayout, strRowId: String) {
        // Goal spans are never toggled; they keep the default background and open the span dialog
        // instead.
        if (PlanTask.isGoalSpan(dbHelper!!, strRowId)) {
            setDefaultBackground(row)
            showGoalSpanDialog(this, dbHelper!!, strRowId)
        } else {
            val layoutIndent = computeRowIndent(goalType, row)
            setRowBackground(layoutIndent, row, strRowId)
            // The new number is written to the database and then synced, so it also sets the
            // background on the next bind.
            dbHelper?.updateGoalNum(strRowId, layoutIndent)
            syncHelper?.syncItem(strRowId, CloudDataType.GOALS)
        }
    }

    fun setRowClickListener(view: View?, rowId: String) {
        view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Reads the goal's current number from the database on each tap, so repeated taps
                // keep toggling. The clicked view is cast to LinearLayout.
                onRowClicked(getGoalNum(rowId), v as LinearLayout, rowId)
            }
        })
    }

    override fun setRowBackground(layoutIndent: Int, row: LinearLayout, strRowId: String) {
        if (PlanTask.isGoalSpan(dbHelper!!, strRowId)) {
            setDefaultBackground(row)
        } else {
            // Number 3 marks a focused row and gets the focus drawable; any other value clears the
            // background.
            if (layoutIndent == 3) {
                row.setBackgroundResource(getFocusColor())
            } else {
                row.setBackgroundResource(0)
            }
        }
    }

    override fun insertGoal(title: String, category: String): Long {
        val rowId = dbHelper!!.createGoal(title, "", "myGoals", category, 3, 1, 0)
        // Syncs each new goal to the cloud right after insertion, using its new row id.
        syncHelper!!.syncItem(rowId.toString(), CloudDataType.GOALS)
        return rowId
    }

    override fun setupHeader() {
        // The add button stays hidden; new goals come through btnEnterNewGoal instead.
        setShowAddButton(false)
    }

    /* Views */
    fun openEditGoals() {
        // Passes the current step number on to the edit screen.
        val editGoals = Intent(this, myFocus_editGoals::class.java)
        val b3 = Bundle()
        b3.putString("dfNumbering", numbering)
        b3.putString("origin", screenOrigin)
        editGoals.putExtras(b3)
        startActivity(editGoals)
    }

    fun bindTouchButtons() {
        btnEnterNewGoal = findViewById(R.id.btnEnterNewGoal)
        btnShowGoals = findViewById(R.id.btnShowGoals)
        // Both buttons use the same pair of drawables for their touch feedback and differ only in
        // their callback.
        btnEnterNewGoal?.setOnTouchListener(
            TouchListener(
                ::onNewGoalTouch,
                null,
                true,
                R.drawable.rectangle_background,
                R.drawable.rectangle_blue,
                TouchListener.DefaultTouchParams.getDefault()
            )
        )
        btnShowGoals?.setOnTouchListener(
            TouchListener(
                ::onShowGoalsTouch,
                null,
                true,
                R.drawable.rectangle_background,
                R.drawable.rectangle_blue,
                TouchListener.DefaultTouchParams.getDefault()
            )
        )
    }
    fun reloadGoals() {
        // Passes null, so the new-goal entry starts without a preset value.
        enterNewGoal(null)
    }

    /**
     * Shown by launchFocusScreen(true) when no focus goals or timed goals exist. Its confirm
     * action only dismisses the dialog.
     */
    open fun showConfirmDialog() {
        val dialog = ConfirmDialog(this, LayoutHelper.getDialogTheme(this))
        val mes = this.getString(2131886703)
        val mes2 = this.getString(
            R.string.LookLikeYouAlreadySetAFocusForToday
        )
        dialog.setup(
            mes,
            mes2,
            {
                dialog.dismiss()
            },
            {
            }
        )
        dialog.show()
    }
}
