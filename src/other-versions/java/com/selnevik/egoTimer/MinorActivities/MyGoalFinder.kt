/*
 * Lets the user enter a goal, stores it as a "draft1" row in taskDatabase, and then walks it
 * through several screens: the draft list, a draft goal with three options, a chopped view, a
 * deadline chooser and a goal card where sub-goals are added. Every screen is the same set of
 * panels; each show method switches their visibility and then fills in titles and inputs. On every
 * resume, onResumeSetup rebuilds the layout, re-binds the views and restores a screen from the
 * intent extras or from fields that the Suggestions and EditGoal result callbacks set just before.
 * Each database write is followed by markForSync, so creates, title changes, deadlines and deletes
 * are all queued for cloud sync. bindViews must run after setContentView and before any show
 * method, because those methods dereference the panels with !!.
 */
package com.selnevik.egoTimer.MinorActivities

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.Edit.EditGoal
import com.selnevik.egoTimer.Helpers.ActivityHelper
import com.selnevik.egoTimer.Helpers.ConnectivityChecker
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.SideActivities.Suggestions
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.UI.DialogHelper
import com.selnevik.egoTimer.UI.DrawerController
import com.selnevik.egoTimer.UI.EventBus
import com.selnevik.egoTimer.UI.IconTouchListener
import com.selnevik.egoTimer.UI.KeyboardHelper
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.ThemeColors
import com.selnevik.egoTimer.UI.TouchListener
import dialogs.DatePickerHelper
import features.FeatureKeys
import java.util.Calendar
import utils.Logger

/**
 * Holds two kinds of state: screen state (currentState, currentRowId, goalTitle, the deadline
 * fields) that carries across resumes, and view references that setupLayout and bindViews replace
 * on every resume.
 */
class MyGoalFinder : Activity_Template1() {
    /**
     * The main title input; Enter or the arrow button saves its non-empty text through
     * saveGoalFromInput.
     */
    var mainEditText: EditText? = null
        private set
    /**
     * The sub-goal input on the goal card; it is bound in showGoalView, not bindViews, so it stays
     * null until a goal view has been shown, and addGoalRow and onSubmitTouch need it.
     */
    var goalEditText: EditText? = null
        private set
    /**
     * showChopperView sets its max to 13, and saveDeadlineGoal turns its progress into a number of
     * days.
     */
    private var deadlineSeekBar: SeekBar? = null
    /**
     * Shows the chosen deadline; the seek bar listener, showChopperView and updateDateLabel all
     * write to it.
     */
    var deadlineLabel: TextView? = null
        private set
    /**
     * The panel that opens Suggestions through onChopperTouch; only the draft list screen shows
     * it.
     */
    private var chopperLayout: LinearLayout? = null
    private var goalListLayout: LinearLayout? = null
    private var inputPanel: RelativeLayout? = null
    private var optionsPanel: RelativeLayout? = null
    private var saveBar: RelativeLayout? = null
    private var cancelBar: RelativeLayout? = null
    private var chooserPanel: LinearLayout? = null
    private var pendingPanel: LinearLayout? = null
    private var secondaryPanel: LinearLayout? = null
    private var tertiaryPanel: LinearLayout? = null
    private var draftPanel: LinearLayout? = null
    private var titleView: TextView? = null
    private var draftTextView: TextView? = null
    private var subtitleView: TextView? = null
    private var goalListContainer: LinearLayout? = null
    private var scrollView: ScrollView? = null
    /**
     * The database row id, kept as a string, of the goal being worked on; every update, sync mark
     * and sub-goal parent uses it, and readIntentExtras sets it to "1" when the intent has no
     * value.
     */
    var currentRowId = ""
    /**
     * The title shown on the draft, chopped and goal screens; handleGoalResult,
     * handleEditGoalResult, draft list clicks and onResumeSetup set it.
     */
    var goalTitle = ""
    /**
     * The text extra read in onResumeSetup; setupEditText pre-fills mainEditText with it, and
     * showDraftGoal uses it as the new row's title.
     */
    private var draftTitle = ""

    /**
     * The starting seek bar position; onResumeSetup sets it to 9, which maps to 180 days and
     * agrees with the "chopperMonths months" label that showChopperView shows first.
     */
    private var progressValue = 0
    /**
     * When true, saveDeadlineGoal derives the deadline from the seek bar; when false, from
     * yearValue, monthValue and dayValue.
     */
    var useDeadline = true
    /**
     * Set by handleEditGoalResult so that the next onResumeSetup reopens the goal view for
     * currentRowId.
     */
    private var hasPendingSave = false
    /**
     * Screen marker set to 0, 2 or 3 by the transitions; onOpenSuggestions sends it to Suggestions
     * as "intState".
     */
    private var currentState = 0

    private var subState = 0
    /**
     * The text colour of the entries in the draft list; setupLayout sets it.
     */
    private var textColor = 0
    /**
     * Registered while the activity is being constructed, which registerForActivityResult
     * requires, because registration has to happen before the activity starts.
     */
    private val suggestionsLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        StartActivityForResult()
    ) { result: ActivityResult ->
        handleGoalResult(
            this,
            result
        )
    }
    /**
     * Receives EditGoal's result; handleEditGoalResult copies the returned row id and title into
     * the fields.
     */
    private val editGoalLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        StartActivityForResult()
    ) { result: ActivityResult ->
        handleEditGoalResult(
            this,
            result
        )
    }

    /**
     * The origin strings are compared with the "origin" extra to choose the layout and the flow:
     * myLife, getStarted, yearlyGoals or DF.
     */
    companion object {
        private const val requestCodeBase = 152
        private var myLifeOrigin = "myLife"
        private var dfOrigin = "DF"
        var getStartedOrigin = "getStarted"
            private set
        var yearlyGoalsOrigin = "yearlyGoals"
            private set
        /**
         * Only used in the first deadline label that showChopperView writes; it agrees with seek
         * bar position 9 (180 days).
         */
        private const val chopperMonths = 6
        /**
         * Sent to EditGoal as "origin" for every origin except "DF".
         */
        val goalChopperOrigin = "GoalChopper"
        private const val goalChopperRowIdKey = 5
        val goalChopperTitleKey = "for_goalchopper_rowid"
        val goalChopperTitleExtra = "for_goalchopper_title"
    }

    /**
     * Runs when Suggestions returns, before the activity resumes, so the next onResumeSetup sees
     * these fields. It does nothing unless the result is RESULT_OK with data, and each extra is
     * only read when it is present.
     */
    private fun handleGoalResult(finder: MyGoalFinder, result: ActivityResult) {
        if (result.resultCode == RESULT_OK && result.data != null) {
            val myBundle = result.data!!.extras
            if (result.data!!.hasExtra("text")) {
                finder.goalTitle = myBundle!!.getString("text").toString()
            }
            if (result.data!!.hasExtra("origin")) {
                finder.origin = myBundle!!.getString("origin").toString()
            }
            if (result.data!!.hasExtra("dfNumbering")) {
                finder.dfNumbering = myBundle!!.getString("dfNumbering").toString()
            }
            if (result.data!!.hasExtra("currentRowId")) {
                finder.currentRowId = myBundle!!.getString("currentRowId").toString()
                // This removes an extra whose key is the row id value, not the "currentRowId" key
                // itself, so the "currentRowId" extra stays on the returned intent.
                result.data?.removeExtra(finder.currentRowId)
            }
            if (result.data!!.hasExtra("intState")) {
                finder.currentState = myBundle!!.getInt("intState")
            }
            // Tells onResumeSetup that this resume follows a suggestion result, so it saves
            // goalTitle as a new goal instead of clearing it; onResumeSetup resets the flag at its
            // end.
            finder.resumedFromResult = true
        }
    }

    /**
     * Runs when EditGoal returns RESULT_OK; onResumeSetup later checks hasPendingSave against the
     * row's status.
     */
    private fun handleEditGoalResult(finder: MyGoalFinder, result: ActivityResult) {
        if (result.resultCode == RESULT_OK && result.data != null) {
            finder.hasPendingSave = true
            // EditGoal hands back the row id and title under these keys; toString() turns a
            // missing extra into the text "null" instead of a null value.
            finder.currentRowId = result.data!!.getStringExtra(goalChopperTitleKey).toString()
            finder.goalTitle = result.data!!.getStringExtra(goalChopperTitleExtra).toString()
        }
    }

    /**
     * Reads the sub-goal input and files it under the parent row id in attr; an empty input is
     * ignored.
     */
    private fun onSubmitTouch(finder: MyGoalFinder, attr: String?, event: Any?) {
        val strDone = finder.goalEditText!!.text.toString()
        if (strDone.length > 0) {
            finder.saveChoppedGoal(strDone, attr)
        }
    }

    /**
     * Used only by the non-DF layouts; when DialogHelper fires its next event, openNextScreen
     * runs, which finishes the activity for these origins.
     */
    private fun registerSyncListener() {
        val finder = this
        DialogHelper.setNextListener(
            this
        ) { event: Any? -> onSyncDone(finder, event) }
    }

    /**
     * Ignores the event and only moves on.
     */
    private fun onSyncDone(finder: MyGoalFinder, event: Any?) {
        finder.openNextScreen()
    }

    /**
     * Used by the get-started close button set up in setupCloseButton.
     */
    private fun onCloseRequested(finder: MyGoalFinder, event: Any?) {
        finder.finish()
    }

    /**
     * Used only in the DF layout; when EventBus delivers an event, openNextScreen moves on to the
     * next DF screen.
     */
    private fun registerRefreshListener() {
        val finder = this
        EventBus.register(
            this
        ) { event: Any? ->
            onRefreshDone(
                finder,
                event
            )
        }
    }

    private fun onRefreshDone(finder: MyGoalFinder, event: Any?) {
        finder.openNextScreen()
    }

    /**
     * The inner header is styled only when the current layout contains it, since the lookup can
     * return null.
     */
    private fun setupCloseView() {
        ThemeColors.styleHeader(findViewById<View>(R.id.titleLayout))
        val innerLayout = findViewById<View>(R.id.titleLayoutInner)
        if (innerLayout != null) {
            ThemeColors.styleHeader(innerLayout)
        }
    }

    /**
     * Used by the button that setupSaveButton2 shows under the sub-goal list.
     */
    private fun onCancelTouch(finder: MyGoalFinder, event: Any?) {
        finder.resetInput()
    }

    /**
     * A locked suggestions feature shows the lock message instead. Otherwise the get-started flow
     * opens the "Be" category and every other origin opens "Do".
     */
    private fun onChopperTouch(finder: MyGoalFinder, event: Any?) {
        if (!finder.activityHelper!!.isFeatureLocked(
                FeatureKeys.suggestions()
            )
        ) {
            if (finder.origin == getStartedOrigin) {
                finder.onOpenSuggestions("Be")
            } else {
                finder.onOpenSuggestions("Do")
            }
        } else {
            finder.activityHelper!!.showFeatureLocked()
        }
    }

    /**
     * -0x1 is the ARGB value 0xFFFFFFFF, which is opaque white; a null view is skipped.
     */
    private fun setWhiteText(view: TextView?) {
        view?.setTextColor(-0x1)
    }

    /**
     * Each view is looked up in the current layout; a missing id gives null, which setWhiteText
     * ignores.
     */
    private fun setAllTextWhite() {
        setWhiteText(findViewById<TextView>(R.id.myTextView11))
        setWhiteText(findViewById<TextView>(R.id.myTextView21))
        setWhiteText(findViewById<TextView>(R.id.myTextView31))
        setWhiteText(findViewById<TextView>(R.id.myTextView100))
        setWhiteText(findViewById<TextView>(R.id.myTextView7))
        setWhiteText(findViewById<TextView>(R.id.doneBtnTop))
        setWhiteText(findViewById<TextView>(R.id.doneWithinTitle1))
        setWhiteText(findViewById<TextView>(R.id.option1))
        setWhiteText(findViewById<TextView>(R.id.goalTextView))
        setWhiteText(findViewById<TextView>(R.id.doneWithinTitle2))
        setWhiteText(findViewById<TextView>(R.id.option2))
        setWhiteText(findViewById<TextView>(R.id.subGoalTitleTextView))
        setWhiteText(findViewById<TextView>(R.id.taskChooserDeadlineTitle))
        setWhiteText(findViewById<TextView>(R.id.option3))
        setWhiteText(findViewById<TextView>(R.id.deadLineMonthYear))
        setWhiteText(findViewById<TextView>(R.id.textView4442))
    }

    /**
     * The chosen date replaces the date fields, and updateDateLabel then checks it and labels it.
     */
    private fun openDatePicker() {
        val myDateListener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
            yearValue = year
            monthValue = month
            dayValue = day
            updateDateLabel()
        }
        DatePickerHelper(this).show(myDateListener)
    }

    /**
     * Called from onResumeSetup after a text extra or a suggestion result. In the get-started flow
     * the goal-added count decides the state: with a count of 2 it is raised to 3 and the row gets
     * state 3; with a count of 3 the row keeps state 0.
     */
    private fun saveNewGoal(title: String) {
        var state = 0
        if (origin == getStartedOrigin) {
            settings2!!.setGoalAdded(
                true
            )
            // Only the first three goals added from the get-started flow get state 3; later ones
            // keep state 0.
            if (settings2!!.goalsAddedCount() < 3) {
                settings2!!.incrementGoalsAddedCount()
                state = 3
            }
        }
        // createGoal returns the new row id as a Long; it is kept as a string because the other
        // database calls here take string ids.
        currentRowId = java.lang.Long.toString(
            taskDatabase!!.createGoal(
                title,
                "",
                "draft1",
                defaultTitle,
                state,
                1,
                0
            )
        )
        // Other origins continue to the goal card for the new row, while get-started goes back to
        // the draft list so more goals can be entered.
        if (origin != getStartedOrigin) {
            showGoalView(title, currentRowId)
        } else {
            resetInput()
        }
        currentState = 0
        showSubmitButton()
    }

    /**
     * The top done button is made visible only in the get-started flow; other origins return
     * without changing it.
     */
    private fun showSubmitButton() {
        if (origin != getStartedOrigin) {
            return
        }
        val doneBtn = findViewById<View>(R.id.doneBtnTop) as TextView
        doneBtn.visibility = View.VISIBLE
    }

    private fun updateDateLabel() {
        // Opening the date picker switches off the seek-bar deadline; saveDeadlineGoal then uses
        // yearValue, monthValue and dayValue instead. Moving the seek bar sets useDeadline back to
        // true.
        useDeadline = false
        if (Logger.isValidDate(
                yearValue, monthValue, dayValue, true
            )
        ) {
            // monthValue is zero-based as delivered by DatePickerDialog and Calendar, hence the +
            // 1 for display; a March 5 pick shows as "3-5-year".
            deadlineLabel!!.text = (getString(R.string.DeadlineIs)
                    + " " + (monthValue + 1) + "-" + dayValue + "-" + yearValue
                    + " ")
        } else {
            val s = getString(R.string.DeadlineDateIsInThePast)
            val toast = Toast.makeText(
                applicationContext, s,
                Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
            // On a date in the past the fields are reset to today, but useDeadline stays false, so
            // a save right after this stores today's date.
            val c = Calendar.getInstance()
            yearValue = c[Calendar.YEAR]
            monthValue = c[Calendar.MONTH]
            dayValue = c[Calendar.DAY_OF_MONTH]
        }
    }

    /**
     * The DF step number as text; readIntentExtras uses "1" when it is absent, and nextDfNumbering
     * parses it as an integer.
     */
    private var dfNumbering: String? = ""
    private var layoutResId = 0
    private var iconView: ImageView? = null
    private var secondIconView: ImageView? = null
    /**
     * The last "intState" read from the activity's intent in onResumeSetup.
     */
    private var intStateValue = 0

    /**
     * Set when onResumeSetup consumes a "text" extra; together with resumedFromResult it triggers
     * saveNewGoal.
     */
    private var hasTextExtra = false
    /**
     * Set by handleGoalResult and cleared at the end of onResumeSetup; it stops a suggestion
     * result's title from being replaced by the intent extra or cleared.
     */
    private var resumedFromResult = false

    /**
     * handleInput processes the submitted text first, then the drawer input is cleared and the
     * extra bars are hidden. Without dump, only Note and Task inputs are cleared once more; with
     * dump, the secondary input is cleared and the drawer is marked as submitted.
     */
    override fun onTextSubmitted(input: String, dump: Boolean, showZMainSceen: Boolean) {
        handleInput(input)
        if (drawerController != null) {
            val inputView = drawerController!!.inputView()
            inputView?.text = ""
        }
        hideExtraBars()
        KeyboardHelper.updateKeyboard(this, drawerController!!.inputView())
        if (!dump) {
            if (drawerController!!.inputType() != DrawerController.InputType.Note
                && drawerController!!.inputType() != DrawerController.InputType.Task
            ) {
                return
            }
            if (drawerController != null) {
                val inputView = drawerController!!.inputView()
                inputView?.text = ""
            }
            hideExtraBars()
            return
        }
        drawerController!!.secondaryInputView()?.text = ""
        drawerController!!.setSubmitted(true)
    }

    override fun onStateChanged(summaryOn: Boolean, dump: Boolean) {

    }

    override fun onVisibilityChanged(dump: Boolean) {

    }

    override fun onDump(dump: String) {

    }

    /**
     * EditGoal receives the row id under "RowId"; its result goes to handleEditGoalResult through
     * editGoalLauncher.
     */
    public override fun onOpenGoal(attr: String?) {
        val intent = Intent(this, EditGoal::class.java)
        val b = Bundle()
        b.putString("RowId", attr)
        if (origin != "DF") {
            b.putString("origin", goalChopperOrigin)
        }
        intent.putExtras(b)
        editGoalLauncher.launch(intent)
    }

    /**
     * Sends the current screen state and row id so that Suggestions can hand them back;
     * handleGoalResult reads them from the result. dfNumbering is only sent for the DF origin.
     */
    fun onOpenSuggestions(category: String) {
        val intent = Intent(this@MyGoalFinder, Suggestions::class.java)
        val b = Bundle()
        b.putString("suggestionsParent", "myGoalFinder")
        b.putString("suggestionsCategory", category)
        b.putString("origin", origin)
        b.putInt("intState", currentState)
        b.putString("currentRowId", currentRowId)
        if (origin == "DF") {
            b.putString("dfNumbering", dfNumbering)
        }
        intent.putExtras(b)
        suggestionsLauncher.launch(intent)
    }

    /**
     * The back icon follows the compact-layout setting.
     */
    override fun onResumeUi() {
        super.onResumeUi()
        val imageResource1 = Theme.backIcon(
            settings2!!.isCompactLayout()
        )
        headerIconView!!.setImageResource(imageResource1)
    }

    /**
     * Runs on every onResume, so the layout is rebuilt and all view references are re-bound each
     * time; readIntentExtras must run before setupLayout because the layout choice depends on
     * origin.
     */
    override fun onResumeSetup() {
        settings2!!.setLastActivity("MyGoalFinder")
        // The screen state is reset on every resume, and only the intState extra or a pending
        // result moves it on again below.
        currentState = 0
        subState = 0
        // Position 9 of the seek bar maps to 180 days, which agrees with the six-month label shown
        // when the deadline panel opens.
        progressValue = 9
        readIntentExtras()
        setupLayout()
        super.onResumeSetup()
        // Only the non-DF layouts get the shared header applied.
        if (origin != "DF") {
            LayoutHelper.applyHeader(
                findViewById<View>(R.id.f6),
                findViewById<View>(R.id.menuLayout),
                settings2!!,
                this
            )
        }
        // Must follow setupLayout, because setContentView there replaced the view hierarchy and
        // the old references are stale.
        bindViews()
        setupGoalOptions()
        setupEditText()
        setupAddButton()
        setupChopperView()
        setupCloseButton()
        setupEmptyTwo()
        setupEmpty()
        setupCloseView()
        // Starts every resume on the draft list; the branches below can replace it.
        showDraftList()
        KeyboardHelper.setupKeyboard(mainEditText!!)
        // When coming back from a result, goalTitle was already set by handleGoalResult and must
        // not be overwritten here.
        if (!resumedFromResult) {
            if (intent.hasExtra("text")) {
                val myBundle = intent.extras
                draftTitle = myBundle!!.getString("text").toString()
                goalTitle = draftTitle
                hasTextExtra = true
                // The extra is removed so a later resume does not read the same text again and
                // create a duplicate goal.
                intent.removeExtra("text")
            } else if (hasPendingSave) {
                // A pending save from EditGoal is kept only while the row still has status
                // "newGoal"; otherwise the goal view is not reopened.
                if (taskDatabase!!.fetchGoalStatus(currentRowId) != "newGoal") {
                    hasPendingSave = false
                    goalTitle = ""
                }
            } else {
                goalTitle = ""
            }
        }
        // intState 0, 1 and 2 restore the draft list, the draft goal and the chopped view; any
        // other value leaves the screen as set up above.
        if (intent.hasExtra("intState")) {
            val myBundle = intent.extras
            intStateValue = myBundle!!.getInt("intState")
            // State 0 returns to the draft list with the current title placed back in the input.
            if (intStateValue == 0) {
                currentState = 0
                showDraftList()
                mainEditText!!.setText(goalTitle)
            } else if (intStateValue == 1) {
                subState = 1
                // showDraftGoal creates a draft row, so the extra is removed to keep a later
                // resume from creating another one.
                intent.removeExtra("intState")
                showDraftGoal(draftTitle)
                currentState = 2
            } else if (intStateValue == 2) {
                // State 2 reopens the chopped view for goalTitle without writing to the database.
                subState = 2
                showChoppedView(false, goalTitle)
                currentState = 3
            }
        }
        // Each resume with a text extra or a suggestion result creates a new draft row via
        // saveNewGoal.
        if (hasTextExtra || resumedFromResult) {
            saveNewGoal(goalTitle)
        }
        // Both title views show goalTitle, which may be empty when nothing was carried over.
        draftTextView!!.text = goalTitle
        titleView!!.text = goalTitle
        if (hasPendingSave) {
            hasPendingSave = false
            showGoalView(goalTitle, currentRowId)
        }
        resumedFromResult = false
    }

    /**
     * Chooses the layout from origin on every resume. The three list origins share my_goal_finder4
     * and the sync listener; DF uses its own layout, the numbering header and the refresh
     * listener. Each call registers its listener again.
     */
    fun setupLayout() {
        layoutResId = R.layout.my_goal_finder4
        // Only these origins and dfOrigin have a layout; any other origin, including the empty one
        // set when the extra is absent, finishes the activity.
        if (origin == myLifeOrigin || origin == getStartedOrigin || origin == yearlyGoalsOrigin) {
            layoutResId = R.layout.my_goal_finder4
            setContentView(R.layout.my_goal_finder4)
            LayoutHelper.applyBackground(
                this,
                findViewById<View>(R.id.myGoalsParent) as ViewGroup
            )
            val relLayout = findViewById<View>(R.id.myGoalsParent)
            // get-started then swaps the main background for the welcome background.
            relLayout.setBackgroundResource(Theme.mainBackground())
            if (origin == getStartedOrigin) {
                relLayout.setBackgroundResource(Theme.welcomeBackground())
            }
            findViewById<View>(R.id.overview).visibility = View.GONE
            if (origin == yearlyGoalsOrigin) {
                val v1 = findViewById<View>(R.id.myTextView100)
                v1?.visibility = View.GONE
            }
            registerSyncListener()
            setupActionBar()
            setupDrawer()
            onResumeUi()
        } else if (origin == dfOrigin) {
            layoutResId = R.layout.my_goal_finder_df
            setContentView(R.layout.my_goal_finder_df)
            LayoutHelper.applyBackground(
                this,
                findViewById<View>(R.id.myGoalsParent) as ViewGroup
            )
            DialogHelper.setupNumbering(this, dfNumbering)
            registerRefreshListener()
            settings2!!.setLastActivity("MyGoalFinder")
        } else {
            finish()
            return
        }
        // The container is emptied before inflating so that it holds exactly one copy of the
        // welcome layout.
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val welcomeLayout = findViewById<View>(R.id.welcome_layout) as LinearLayout
        welcomeLayout.removeAllViews()
        inflater.inflate(R.layout.goal_welcome_layout, welcomeLayout)

        // This title defaults to DfAllOptions; get-started and yearly goals replace it below.
        val welcomeTopLayout = findViewById<View>(R.id.swipeActions) as TextView
        welcomeTopLayout.text = getString(R.string.DfAllOptions)
        if (origin == getStartedOrigin) {
            welcomeTopLayout.text = getString(R.string.BeintextView)
            findViewById<View>(R.id.myTextView11).visibility = View.GONE
            findViewById<View>(R.id.myTextView21).visibility = View.GONE
            findViewById<View>(R.id.myTextView31).visibility = View.GONE
            findViewById<View>(R.id.titleLayout).visibility = View.GONE
        } else if (origin == yearlyGoalsOrigin) {
            // The yearly title shows the selected year; its text size is 24sp on a tablet, 16sp on
            // a small screen and 20sp otherwise.
            welcomeTopLayout.text = getString(R.string.Project) + " " + activityHelper!!.selectedYearText()
            if (ConnectivityChecker.isTablet(this)) {
                welcomeTopLayout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            } else if (ConnectivityChecker.isSmallScreen(this)) {
                welcomeTopLayout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            } else {
                welcomeTopLayout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            }
            findViewById<View>(R.id.myTextView11).visibility = View.GONE
            findViewById<View>(R.id.myTextView21).visibility = View.GONE
            findViewById<View>(R.id.myTextView31).visibility = View.GONE
            findViewById<View>(R.id.titleLayout).visibility = View.GONE
        } else {
            // Only the other origins reach here; the compact layout shrinks the three intro texts
            // to 16sp.
            if (settings2!!.isCompactLayout()) {
                val txt1 = findViewById<View>(R.id.myTextView11) as TextView
                val txt2 = findViewById<View>(R.id.myTextView21) as TextView
                val txt3 = findViewById<View>(R.id.myTextView31) as TextView
                txt1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                txt2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                txt3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
        }
        if (origin != dfOrigin) {
            setAllTextWhite()
        }
        if (origin == dfOrigin) {
            textColor = Color.WHITE
        } else {
            textColor = Color.WHITE
        }
    }

    /**
     * Each option's click reads goalTitle at click time, not when the listener is set, so it
     * always uses the title current at that moment.
     */
    fun setupGoalOptions() {
        val option1 = findViewById<View>(R.id.option1) as TextView
        option1.text = getString(R.string.AddSimply)
        option1.setOnClickListener { onOptionSelected(1, goalTitle) }
        val option2 = findViewById<View>(R.id.option2) as TextView
        option1.text = getString(R.string.AddSimply)
        option2.setOnClickListener { onOptionSelected(2, goalTitle) }
        val option3 = findViewById<View>(R.id.option3) as TextView
        option1.text = getString(R.string.AddSimply)
        option3.setOnClickListener { onOptionSelected(3, goalTitle) }
    }

    /**
     * The arrow saves only non-empty input, the same as Enter in setupEditText.
     */
    fun setupAddButton() {
        val simpleButton = findViewById<View>(R.id.extraBtnL1Start) as ImageView
        simpleButton.setBackgroundResource(R.drawable.arrow_ios)
        simpleButton.setOnClickListener {
            if (mainEditText!!.text.toString().length > 0) {
                saveGoalFromInput()
            }
        }
    }

    /**
     * attr is the parent row id captured when the listener is created; IconTouchListener swaps
     * between the normal and darker arrow drawables.
     */
    fun setupSubmitTouch(attr: String?) {
        val doneBtn = findViewById<View>(R.id.doneBtnTopNEW) as ImageView
        doneBtn.setImageResource(R.drawable.arrow_ios)
        val finder = this
        doneBtn.setOnTouchListener(
            IconTouchListener(
                { event: Any? -> onSubmitTouch(finder, attr, event) }, R.drawable.arrow_ios, R.drawable.arrow_ios_slightlydarker)
        )
    }

    /**
     * The touch listener swaps between btn_bg_style2 and the theme's pressed background.
     */
    fun setupChopperView() {
        chopperLayout = findViewById<View>(R.id.btnChooseBig) as LinearLayout
        val bg = ThemeColors.pressedBackground()
        chopperLayout!!.setBackgroundResource(R.drawable.btn_bg_style2)
        val finder = this
        chopperLayout!!.setOnTouchListener(TouchListener({ event: Any? ->
            onChopperTouch(
                finder,
                event
            )
        }, R.drawable.btn_bg_style2, bg))
    }

    /**
     * Only the get-started flow turns the top done button into a close button that finishes the
     * activity.
     */
    fun setupCloseButton() {
        if (origin != getStartedOrigin) {
            return
        }
        val close = findViewById<View>(R.id.doneBtnTop) as TextView
        val bg = ThemeColors.pressedBackground()
        close.setBackgroundResource(R.drawable.btn_bg_style2)
        val finder = this
        close.setOnTouchListener(TouchListener({ event: Any? ->
            onCloseRequested(
                finder,
                event
            )
        }, R.drawable.btn_bg_style2, bg))
    }

    /**
     * When an extra is absent, origin becomes "" (which makes setupLayout finish the activity),
     * dfNumbering becomes "1" and currentRowId becomes "1".
     */
    fun readIntentExtras() {
        if (intent.hasExtra("origin")) {
            val myBundle = intent.extras
            origin = myBundle!!.getString("origin").toString()
        } else {
            origin = ""
        }
        if (intent.hasExtra("dfNumbering")) {
            val myBundle = intent.extras
            dfNumbering = myBundle!!.getString("dfNumbering").toString()
        } else {
            dfNumbering = "1"
        }
        if (intent.hasExtra("currentRowId")) {
            val myBundle = intent.extras
            currentRowId = myBundle!!.getString("currentRowId").toString()
        } else {
            currentRowId = "1"
        }
    }

    /**
     * Closing the goal card clears it and returns to the draft list through resetInput.
     */
    fun setupCloseView2() {
        val close = findViewById<View>(R.id.closeGoalTxt) as TextView
        close.setOnClickListener { resetInput() }
    }

    /**
     * Computed on each read: for yearly goals it gives "Project" plus the selected year text; for
     * all other origins it gives the GreatGoal string.
     */
    private val defaultTitle: String
        get() {
            var s = getString(R.string.GreatGoal)
            if (origin == yearlyGoalsOrigin) {
                val project = getString(R.string.Project)
                s = project + " " + activityHelper!!.selectedYearText()
            }
            return s
        }

    /**
     * Saves the deadline for currentRowId and then shows the goal card.
     */
    fun setupSaveButton() {
        val saveBtn = findViewById<View>(R.id.saveBtn) as Button
        saveBtn.setOnClickListener { saveDeadlineGoal() }
    }

    /**
     * Styles and fills the main input. The key listener returns true for Enter even when the text
     * is empty, so Enter never inserts a line break.
     */
    fun setupEditText() {
        mainEditText = findViewById<View>(R.id.editText) as EditText
        if (origin != "DF") {
            ThemeColors.styleEditText(mainEditText)
        }
        KeyboardHelper.updateKeyboard(
            this, mainEditText
        )
        Logger.applyInputStyle(mainEditText)
        mainEditText!!.setText(draftTitle)
        mainEditText!!.setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (mainEditText!!.text.toString().length > 0) {
                    saveGoalFromInput()
                }
                return@OnKeyListener true
            }
            false
        })
        mainEditText!!.setText(draftTitle)
    }

    fun setupEmpty() {}
    fun setupEmptyTwo() {}
    /**
     * Shows the input and the draft panel, then lists the "draft1" rows. A null cursor leaves the
     * list hidden, and the list is only made visible once at least one row has been added.
     */
    fun showDraftList() {
        inputPanel!!.visibility = View.VISIBLE
        chooserPanel!!.visibility = View.GONE
        optionsPanel!!.visibility = View.GONE
        pendingPanel!!.visibility = View.GONE
        saveBar!!.visibility = View.GONE
        secondaryPanel!!.visibility = View.GONE
        cancelBar!!.visibility = View.GONE
        tertiaryPanel!!.visibility = View.GONE
        draftPanel!!.visibility = View.VISIBLE
        goalListLayout!!.visibility = View.GONE
        chopperLayout!!.visibility = View.VISIBLE
        val cur = taskDatabase!!.fetchGoalsByStatus("draft1")
        if (cur == null) {
            return
        }
        val keyTitle = cur.getColumnIndexOrThrow("title")
        val keyRowId = cur.getColumnIndexOrThrow("_id")
        // Rows left from an earlier call are removed before the list is filled again.
        goalListLayout!!.removeAllViewsInLayout()
        cur.moveToFirst()
        var i = 0
        // The draft list shows at most 100 rows; a null title or id becomes an empty string.
        while (i < 100) {
            if (cur.isAfterLast) {
                break
            }
            var title = cur.getString(keyTitle)
            if (title == null) title = ""
            var rowId = cur.getString(keyRowId)
            if (rowId == null) rowId = ""
            val item = LinearLayout(
                this
            )
            val itemTv = TextView(
                this
            )
            itemTv.text = title
            itemTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            itemTv.setPadding(5, 2, 5, 2)
            itemTv.setTextColor(textColor)
            item.addView(itemTv)
            goalListLayout!!.addView(item)
            // The row id and title are copied to vals so each click handler keeps the values of
            // its own row.
            val imageView_final = rowId
            val titleFinal = title
            // Clicking a draft makes it the current goal. get-started returns to the draft list
            // instead of opening its card.
            item.setOnClickListener {
                currentRowId = imageView_final
                goalTitle = titleFinal
                if (origin != getStartedOrigin) {
                    showGoalView(
                        goalTitle, currentRowId
                    )
                } else {
                    resetInput()
                }
            }
            goalListLayout!!.visibility = View.VISIBLE
            cur.moveToNext()
            i++
        }
        cur.close()
    }

    /**
     * Shows the title and the three options; it is reached when onResumeSetup restores intState 1.
     */
    fun showDraftGoal(goaltitle: String) {
        inputPanel!!.visibility = View.VISIBLE
        chooserPanel!!.visibility = View.VISIBLE
        optionsPanel!!.visibility = View.VISIBLE
        pendingPanel!!.visibility = View.GONE
        saveBar!!.visibility = View.GONE
        secondaryPanel!!.visibility = View.GONE
        cancelBar!!.visibility = View.GONE
        tertiaryPanel!!.visibility = View.GONE
        draftPanel!!.visibility = View.VISIBLE
        goalListLayout!!.visibility = View.GONE
        chopperLayout!!.visibility = View.GONE
        // Creates a new "draft1" row every time this view is shown, and makes it the current row.
        val id = taskDatabase!!.createGoal(
            goaltitle,
            "",
            "draft1",
            getString(R.string.GreatGoal),
            0,
            1,
            0
        )
        titleView!!.text = goaltitle
        mainEditText!!.setText("")
        // Scrolls to the bottom so that the options below the title are on screen.
        scrollView!!.fullScroll(ScrollView.FOCUS_DOWN)
        currentRowId = java.lang.Long.toString(id)
        KeyboardHelper.updateKeyboard(
            this, mainEditText
        )
        activityHelper!!.markForSync(currentRowId, CloudSync.CloudDataType.GOALS)
    }

    /**
     * A sub-goal row has status "GoalChopperProjects", the number 2 where top-level goals have 1,
     * and the parent id; loadSubGoals reads these rows back by that number and parent.
     */
    fun saveChoppedGoal(strChoppedGoal: String, parentId: String?) {
        // parentId must be a numeric row id; a null value or non-number throws here.
        val parent = Integer.parseInt(parentId!!)
        val id = taskDatabase!!.createGoal(
            strChoppedGoal,
            "",
            "GoalChopperProjects",
            defaultTitle,
            0,
            2,
            parent
        )
        activityHelper!!.markForSync(java.lang.Long.toString(id), CloudSync.CloudDataType.GOALS)
        // The new row is appended to the list at once, so the list is not reloaded.
        addGoalRow(strChoppedGoal, java.lang.Long.toString(id))
    }

    /**
     * With dump true, the new title is written to currentRowId and marked for sync; with false,
     * only the views change.
     */
    fun showChoppedView(dump: Boolean, newtitle: String) {
        inputPanel!!.visibility = View.VISIBLE
        chooserPanel!!.visibility = View.GONE
        optionsPanel!!.visibility = View.GONE
        pendingPanel!!.visibility = View.VISIBLE
        saveBar!!.visibility = View.VISIBLE
        secondaryPanel!!.visibility = View.GONE
        cancelBar!!.visibility = View.GONE
        tertiaryPanel!!.visibility = View.GONE
        draftPanel!!.visibility = View.VISIBLE
        goalListLayout!!.visibility = View.GONE
        chopperLayout!!.visibility = View.GONE
        titleView!!.text = newtitle
        if (dump) {
            taskDatabase!!.updateGoalTitle(newtitle, currentRowId)
            activityHelper!!.markForSync(currentRowId, CloudSync.CloudDataType.GOALS)
        }
        draftTextView!!.text = newtitle
        mainEditText!!.setText("")
        scrollView!!.scrollTo(0, scrollView!!.bottom)
        KeyboardHelper.updateKeyboard(
            this, mainEditText
        )
    }

    /**
     * Same flow as saveNewGoal, but the title comes from mainEditText.
     */
    fun saveGoalFromInput() {
        var state = 0
        if (origin == getStartedOrigin) {
            settings2!!.setGoalAdded(
                true
            )
            // Unlike saveNewGoal, this path also needs isOnboarding() before it counts the goal
            // and uses state 3.
            if (settings2!!.isOnboarding()) {
                if (settings2!!.goalsAddedCount() < 3) {
                    settings2!!.incrementGoalsAddedCount()
                    state = 3
                }
            }
        }
        val title = mainEditText!!.text.toString()
        val id = taskDatabase!!.createGoal(
            title,
            "",
            "draft1",
            defaultTitle,
            state,
            1,
            0
        )
        currentRowId = java.lang.Long.toString(id)
        // Other origins go straight to the card for the new row; get-started returns to the draft
        // list.
        if (origin != getStartedOrigin) {
            showGoalView(title, currentRowId)
        } else {
            resetInput()
        }
        currentState = 0
        showSubmitButton()
    }

    /**
     * Opens the deadline panel. With dump true, the input text becomes the row's title and is
     * saved and synced; with false, the title shown on the draft screen is reused. Either way the
     * input is cleared.
     */
    fun showChopperView(dump: Boolean) {
        inputPanel!!.visibility = View.VISIBLE
        chooserPanel!!.visibility = View.GONE
        optionsPanel!!.visibility = View.GONE
        pendingPanel!!.visibility = View.GONE
        saveBar!!.visibility = View.GONE
        secondaryPanel!!.visibility = View.VISIBLE
        cancelBar!!.visibility = View.VISIBLE
        tertiaryPanel!!.visibility = View.VISIBLE
        draftPanel!!.visibility = View.GONE
        goalListLayout!!.visibility = View.GONE
        chopperLayout!!.visibility = View.GONE
        if (dump) {
            val savedTitle = mainEditText!!.text.toString()
            taskDatabase!!.updateGoalTitle(savedTitle, currentRowId)
            activityHelper!!.markForSync(currentRowId, CloudSync.CloudDataType.GOALS)
            subtitleView!!.text = savedTitle
            mainEditText!!.setText("")
        }
        else {
            val savedTitle = draftTextView!!.text.toString()
            subtitleView!!.text = savedTitle
            mainEditText!!.setText("")
        }
        // A max of 13 gives 14 positions; the listener is attached after progress is set, so the
        // initial label comes from the line below.
        deadlineSeekBar!!.max = 13
        deadlineSeekBar!!.progress = progressValue
        deadlineLabel!!.text =
            "${getString(R.string.DeadlineIn)} ${chopperMonths} ${getString(R.string.Months)}"
        useDeadline = true
        deadlineSeekBar!!.setOnSeekBarChangeListener(seekBarListener)
        val deadlineValue = findViewById<View>(R.id.textView4442) as TextView
        deadlineValue.setOnClickListener { openDatePicker() }
        // The date fields start at today, so a save after a past-date pick stores today's date.
        val c = Calendar.getInstance()
        yearValue = c[Calendar.YEAR]
        monthValue = c[Calendar.MONTH]
        dayValue = c[Calendar.DAY_OF_MONTH]
        // Re-attaches the save listener every time the panel opens, replacing the previous one.
        setupSaveButton()
        KeyboardHelper.updateKeyboard(
            this, mainEditText
        )
        scrollView!!.scrollTo(0, scrollView!!.bottom)
    }

    /**
     * Takes the title from the deadline panel and stores a deadline for currentRowId.
     */
    fun saveDeadlineGoal() {
        val savedTitle = subtitleView!!.text.toString()
        val deadlineInSQLTime: String
        if (useDeadline) {
            val delay: Int
            // The seek bar max is set to 13, so progress + 1 runs 1..14 and each pair of positions
            // maps to one step; the else branch only fires if max is changed. Example: progress 9
            // gives 10, which maps to 180 days.
            when (deadlineSeekBar!!.progress + 1) {
                1, 2 -> delay = 7
                3, 4 -> delay = 14
                5, 6 -> delay = 30
                7, 8 -> delay = 60
                9, 10 -> delay = 180
                11, 12 -> delay = 270
                13, 14 -> delay = 365
                else -> delay = 180 // 6 months
            }
            // Adds the chosen number of days to the current time in the same pattern that the
            // stored deadline uses.
            val timeNow =
                Logger.currentTime("yyyy-MM-dd HH:mm:ss", false)
            deadlineInSQLTime = Logger.addDays(
                delay,
                timeNow, "yyyy-MM-dd HH:mm:ss"
            )
        } else {
            // A picked date is stored at 10:00:00 on that day, not at the current time of day.
            deadlineInSQLTime = Logger.formatDate(
                yearValue,
                monthValue,
                dayValue,
                10,
                0,
                0,
                0,
                "yyyy-MM-dd HH:mm:ss"
            )
        }

        // save goal
        val localT = Logger.convertTimeZone(deadlineInSQLTime, "yyyy-MM-dd HH:mm:ss")
        taskDatabase!!.updateGoalDeadline(localT, currentRowId)
        activityHelper!!.markForSync(currentRowId, CloudSync.CloudDataType.GOALS)
        KeyboardHelper.updateKeyboard(
            this,
            mainEditText
        )
        // The goal card is shown again with the saved title.
        showGoalView(savedTitle, currentRowId)
    }

    /**
     * Builds the goal card: it hides the other panels, inflates the pending card, sets its texts
     * and colours, and wires the sub-goal input, the submit arrow, the close text and the delete
     * icon. It then loads the existing sub-goals of currentRowId.
     */
    fun showGoalView(strMyGoal: String, rowId: String) {
        goalListContainer!!.visibility = View.VISIBLE
        inputPanel!!.visibility = View.VISIBLE
        chooserPanel!!.visibility = View.GONE
        optionsPanel!!.visibility = View.GONE
        pendingPanel!!.visibility = View.GONE
        saveBar!!.visibility = View.GONE
        secondaryPanel!!.visibility = View.GONE
        cancelBar!!.visibility = View.GONE
        tertiaryPanel!!.visibility = View.GONE
        draftPanel!!.visibility = View.GONE
        goalListLayout!!.visibility = View.GONE
        // The pending card is inflated into goalListContainer on each call; resetInput clears that
        // container before the draft list is shown again.
        val pendingInflated = View.inflate(
            this,
            R.layout.goal_pending_card, goalListContainer
        )
        if (origin == "DF") {
            pendingInflated.setBackgroundResource(R.drawable.bg_card_dark)
        }
        // These lookups search the whole activity layout, so they find views in the card that was
        // just inflated.
        val pendingTitle = findViewById<View>(R.id.detailText) as TextView
        val goalListCard = findViewById<View>(R.id.goalListLayoutCard)
        val deleteGoal = findViewById<View>(R.id.deleteGoalBtn) as ImageView
        goalListCard.visibility = View.VISIBLE

        val welcomeTitle = findViewById<View>(R.id.welcomeTitle) as TextView
        welcomeTitle.text = strMyGoal
        pendingTitle.text = getString(R.string.Tick)

        val clickHere = findViewById<View>(R.id.clickHereTxt) as TextView
        clickHere.text = getString(R.string.set)
        val badge = findViewById<View>(R.id.estimateBadge) as TextView
        badge.text = getString(R.string.subgoal_plural)

        setWhiteText(welcomeTitle)
        setWhiteText(pendingTitle)
        setWhiteText(findViewById<TextView>(R.id.closeGoalTxt))
        setWhiteText(clickHere)
        setWhiteText(badge)
        setWhiteText(welcomeTitle)
        val cardView_draft = findViewById<View>(R.id.cardGoalDraft)
        cardView_draft.setBackgroundResource(R.drawable.card_bg_style)
        goalListCard.setBackgroundResource(R.drawable.card_bg_style)
        setupCloseView()
        // Hidden until addGoalRow shows it through setupSaveButton2 for the first sub-goal.
        val chopperBtn = findViewById<View>(R.id.goalsSaveBtn) as Button
        chopperBtn.visibility = View.GONE
        goalEditText = findViewById<View>(R.id.goalEditText) as EditText
        // Both the arrow and Enter create sub-goals under currentRowId.
        setupSubmitTouch(currentRowId)
        setupCloseView2()
        setupGoalEditText(currentRowId)
        loadSubGoals(currentRowId)
        KeyboardHelper.updateKeyboard(
            this,
            mainEditText
        )
        // The delete icon's touch listener is given this row id.
        deleteGoal.setOnTouchListener(GoalRowTouchListener(deleteGoal, this, rowId))
    }

    /**
     * Deletes the row and queues the deletion for sync.
     */
    fun deleteGoal(strRowId: String) {
        taskDatabase!!.deleteGoal(strRowId)
        activityHelper!!.markForSync(strRowId, CloudSync.CloudDataType.GOALS)
    }

    /**
     * Appends one sub-goal row with its title (weight 0.95) and a 35 by 35 bin icon (weight 0.05);
     * tapping the bin deletes that row id and removes the row from the list.
     */
    fun addGoalRow(myGoal: String?, rowId: String) {
        val listLayout = findViewById<View>(R.id.goalListLayout) as LinearLayout
        val row = LinearLayout(this)
        row.setPadding(5, 5, 5, 5)
        row.orientation = LinearLayout.HORIZONTAL
        row.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT,
            0F
        )
        val mainGoal = TextView(this)
        mainGoal.text = myGoal
        mainGoal.setPadding(5, 5, 5, 5)
        mainGoal.setTextColor(-0x1)
        mainGoal.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            .95f
        )
        row.addView(mainGoal)
        val delete = ImageView(this)
        delete.setImageResource(R.drawable.glyphicons_193_bin)
        delete.setPadding(5, 5, 5, 5)
        delete.layoutParams = LinearLayout.LayoutParams(
            35, 35, .05f
        )
        delete.setOnClickListener { v ->
            deleteGoal(rowId)
            // The bin sits directly inside its row, so its parent is the whole row that is removed
            // from the list.
            val parentLayoutToDelete = v.parent as View
            listLayout.removeView(parentLayoutToDelete)
        }
        row.addView(delete)
        listLayout.addView(row)
        // Clears the sub-goal input after each added row, including rows loaded from the database.
        goalEditText!!.setText("") // individual goal input
        // Each added row makes the button under the list visible.
        setupSaveButton2()
    }

    /**
     * Loads the sub-goals of strParentId, which are the rows with the number "2", and adds each
     * one through addGoalRow; an empty or null result adds nothing.
     */
    fun loadSubGoals(strParentId: String) {
        val strSubGoalType = "2"
        val cursor = taskDatabase!!.fetchSubGoals(strSubGoalType, strParentId)
        if (cursor != null) {
            val countQueryResults = cursor.count
            if (countQueryResults > 0) {
                val keyTitle =
                    cursor.getColumnIndexOrThrow(TaskDatabase.KEY_TITLE)
                val keyRowId =
                    cursor.getColumnIndexOrThrow(TaskDatabase.KEY_ROWID)
                // The loop starts without moveToFirst, relying on the cursor being positioned on
                // the first row when it is returned.
                while (!cursor.isAfterLast) {
                    val strTitle = cursor.getString(keyTitle)
                    val strRowId: String = cursor.getString(keyRowId)
                    addGoalRow(strTitle, strRowId)
                    cursor.moveToNext()
                }
            }
            cursor.close()
        }
    }

    /**
     * The button takes the theme's normal and pressed backgrounds and is styled like the other
     * buttons.
     */
    fun setupSaveButton2() {
        val saveBtn = findViewById<View>(R.id.goalsSaveBtn) as Button
        saveBtn.visibility = View.VISIBLE
        val bg = Theme.buttonBackground()
        val bgPressed = Theme.buttonPressedBackground()
        ThemeColors.styleButton(saveBtn)
        val finder = this
        // Despite its name, this save button only runs onCancelTouch, which resets the input and
        // returns to the draft list.
        saveBtn.setOnTouchListener(TouchListener({ event: Any? ->
            onCancelTouch(
                finder,
                event
            )
        }, bg, bgPressed))
    }

    /**
     * rowId is captured for the Enter handler. Focus is requested so that the keyboard update
     * targets this input.
     */
    fun setupGoalEditText(rowId: String?) {
        if (origin != "DF") {
            ThemeColors.styleEditText(goalEditText)
        }
        Logger.applyInputStyle(goalEditText)
        goalEditText!!.setText("")
        goalEditText!!.setOnKeyListener(View.OnKeyListener { view, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                val strGoal = goalEditText!!.text.toString()
                if (strGoal.length > 0) {
                    saveChoppedGoal(strGoal, rowId)
                }
                return@OnKeyListener true
            }
            false
        })
        goalEditText!!.requestFocus()
        KeyboardHelper.updateKeyboard(this, goalEditText)
    }

    /**
     * Option 1 opens the chopped view (state 2), option 2 opens the deadline panel (state 3), and
     * option 3 clears the input and shows the goal card, or the draft list for get-started. Any
     * other value does nothing.
     */
    fun onOptionSelected(option: Int, oldGoalTitle: String) {
        if (option == 1) {
            showChoppedView(false, oldGoalTitle)
            currentState = 2
        } else if (option == 2) {
            showChopperView(false)
            currentState = 3
        } else if (option == 3) {
            mainEditText!!.setText("")
            if (origin != getStartedOrigin) {
                showGoalView(goalTitle, currentRowId)
            } else {
                resetInput()
            }
        }
    }

    /**
     * For DF, the next activity and its extras come from a new ActivityHelper, with the step
     * number raised by one. Every other origin just finishes.
     */
    fun openNextScreen() {
        if (origin == "DF") {
            val ah = ActivityHelper(
                this
            )
            ah.prepareNextScreen()
            val i = Intent(this, ah.nextActivityClass())
            val b = ah.nextExtras()
            // nextExtras() is called again below; the dfNumbering put here only reaches the intent
            // if that call returns the same bundle.
            b?.putString("dfNumbering", nextDfNumbering)
            i.putExtras(ah.nextExtras()!!)
            // Tells the next activity that it was started from this screen.
            i.putExtra("fromGoalFinder", true)
            startActivity(i)
        } else {
            finish()
        }
    }

    /**
     * Clears the goal cards, shows the draft list and empties the input, returning to state 0.
     */
    fun resetInput() {
        goalListContainer!!.removeAllViews()
        showDraftList()
        currentState = 0
        mainEditText!!.setText("")
        KeyboardHelper.updateKeyboard(
            this,
            mainEditText
        )
    }

    /**
     * Looks up every panel of the current layout; each show method dereferences these fields with
     * !!, so this must run after setContentView and before them.
     */
    fun bindViews() {
        scrollView = findViewById<View>(R.id.scrollView1) as ScrollView
        goalListLayout = findViewById<View>(R.id.draftListLayout) as LinearLayout
        inputPanel = findViewById<View>(R.id.llChooserPanel) as RelativeLayout
        optionsPanel = findViewById<View>(R.id.llOptionsPanel) as RelativeLayout
        saveBar = findViewById<View>(R.id.defaultBottomBar) as RelativeLayout
        cancelBar = findViewById<View>(R.id.closeRelLayout) as RelativeLayout
        chooserPanel = findViewById<View>(R.id.chooserPanel) as LinearLayout
        pendingPanel = findViewById<View>(R.id.pendingCard) as LinearLayout
        secondaryPanel = findViewById<View>(R.id.deadlinePanel) as LinearLayout
        tertiaryPanel = findViewById<View>(R.id.pendingList) as LinearLayout
        draftPanel = findViewById<View>(R.id.draftPanel3) as LinearLayout
        titleView = findViewById<View>(R.id.titleTextView) as TextView
        draftTextView = findViewById<View>(R.id.goalTextView) as TextView
        subtitleView = findViewById<View>(R.id.subGoalTitleTextView) as TextView
        deadlineSeekBar = findViewById<View>(R.id.deadlineSeekBar) as SeekBar
        deadlineLabel = findViewById<View>(R.id.deadLineMonthYear) as TextView
        goalListContainer = findViewById<View>(R.id.goalCardContainer) as LinearLayout
        iconView = findViewById<View>(R.id.extraBtnR1Start) as ImageView
        secondIconView = findViewById<View>(R.id.extraBtnR2Start) as ImageView
    }

    /**
     * Parses the current number and adds one, so "3" gives "4".
     */
    val nextDfNumbering: String
        get() {
            // dfNumbering must be numeric; "1" is used when the intent has none, giving "2" here.
            val startInt = Integer.parseInt(dfNumbering!!)
            return Integer.toString(startInt + 1)
        }

    /**
     * Sets up the window and an initial layout; onResume replaces it through setupLayout on every
     * resume.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LayoutHelper.setupWindow(this)
        LayoutHelper.setupSystemBars(this)
        // The screen orientation comes from the stored setting.
        requestedOrientation = settings2!!.screenOrientation()
        setContentView(R.layout.my_goal_finder4)
        LayoutHelper.applyBackground(
            this,
            findViewById<View>(R.id.myGoalsParent) as ViewGroup
        )
    }

    public override fun onPause() {
        super.onPause()
    }

    /**
     * The layout, views and screen state are rebuilt on every resume, including after a result
     * returns.
     */
    public override fun onResume() {
        super.onResume()
        onResumeSetup()
    }

    /**
     * Sets useDeadline back to true on any change, so a date picked earlier is ignored until the
     * date picker is used again.
     */
    private val seekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            useDeadline = true
            // These labels must stay in step with the day counts in saveDeadlineGoal: both switch
            // on progress + 1 with the same pairs, so editing one table without the other makes
            // the label disagree with the saved deadline.
            val strChosenDeadline = when (seekBar.progress + 1) {
                1, 2 -> """1 ${getString(R.string.Week)}"""
                3, 4 -> """2 ${getString(R.string.Weeks)}"""
                5, 6 -> getString(R.string.Month)
                7, 8 -> """2 ${getString(R.string.Months)}"""
                9, 10 -> """6 ${getString(R.string.Months)}"""
                11, 12 -> """9 ${getString(R.string.Months)}"""
                13, 14 -> getString(R.string.year)
                else -> ""
            }
            deadlineLabel!!.text = "Deadline in:  $strChosenDeadline"
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {

        }
    }

}
