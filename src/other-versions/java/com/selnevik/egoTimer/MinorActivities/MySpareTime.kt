/*
 * Shows the user's spare-time activities from the task database as a list and lets the user add
 * entries by typing or remove them with a delete icon. It can also open a suggestions screen, or
 * show a locked dialog when that feature is locked. Each resume runs onLoadContent. That reads the
 * intent extras, rebuilds the layout with setupContent, looks up the views again, wires the
 * buttons and refills the list from the database. The "origin" extra picks the layout, the colours
 * and where the back action goes: "DF", "DF_Edit", "AssTime_Main" or any other value. Each stop
 * asks for a sync of spare-time data.
 */
package com.selnevik.egoTimer.MinorActivities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.Helpers.ActivityHelper
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.SideActivities.Suggestions
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.UI.DialogHelper
import com.selnevik.egoTimer.UI.KeyboardHelper
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.ThemeColors
import com.selnevik.egoTimer.UI.TouchListener
import features.FeatureIds
import util.Logger

class MySpareTime : Activity_Template1() {

    private var timeLabel: TextView? = null
    private var listLayout: LinearLayout? = null
    private var addButtonLayout: LinearLayout? = null
    /**
     * Looked up again on every onLoadContent after setContentView, so it is null before the first
     * load and earlier view references are replaced.
     */
    var inputField: EditText? = null
        private set

    /**
     * Taken from the "dfNumbering" extra, or empty when that extra is absent; it is passed on to
     * Suggestions and assignTime, and nextDfNumber parses it as an integer.
     */
    private var dfNumbering = ""
    private var suggestionText = ""
    /**
     * Overwritten in setupContent, white for the "DF" origin and the theme text colour otherwise;
     * populateList uses it for every row label.
     */
    private var textColor: Int = ThemeColors.getTextColor()

    companion object {
        private const val SPARE_TIME_REQUEST_CODE = 124
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = getSettings()!!.getScreenOrientation()
    }

    public override fun onPause() {
        super.onPause()
        LayoutHelper.onActivityPause(this)
    }

    override fun onResume() {
        super.onResume()
        LayoutHelper.onActivityResume(this)
        // Reloading on every resume rebuilds the list from the database, so changes made on other
        // screens show up when this one returns.
        onLoadContent()
    }

    /**
     * Order matters: the extras must be read before setupContent because origin and dfNumbering
     * choose the layout and header, and inputField must be found after setContentView has replaced
     * the view hierarchy.
     */
    override fun onLoadContent() {
        readIntentExtras()
        setupContent()

        inputField = findViewById(R.id.myActivitiesInput)
        setInputText("")

        super.onLoadContent()
        // The DF layout skips the shared layout setup.
        if (getOrigin() != "DF") LayoutHelper.setupLayout(findViewById(R.id.mainscreentop), findViewById(R.id.listWrapper), getSettings()!!, this)

        bindViews()
        setupEnterButton()
        setupTouchButton()
        refreshView()
        KeyboardHelper.updateKeyboard(this, inputField)
    }

    fun bindViews() {
        timeLabel = findViewById(R.id.myActivitiesLabel)
        listLayout = findViewById(R.id.myActivitiesList)
        // The DF origin gets its own panel background, and the plain colour is used only outside
        // panel style; rebuildList runs later and sets the background again.
        if (getOrigin() == "DF") {
            listLayout!!.setBackgroundResource(R.drawable.bg_panel_layout_df)
        } else {
            if (!Theme.ThemeValues.isPanelStyle()) listLayout!!.setBackgroundResource(R.color.sb_bg_layout)
        }
        addButtonLayout = findViewById(R.id.buttonAddNewActivityLayout)
    }

    private fun setupEnterButton() {
        val addButton = findViewById<Button>(R.id.buttonAddNewActivity)
        // Panel style and the DF origin use the normal plus drawable, and every other case uses
        // the "_d" variant; the same value is given to TouchListener as the resting state.
        val normalBg = if (Theme.ThemeValues.isPanelStyle() || getOrigin() == "DF") {
            R.drawable.sb_plus_button
        } else {
            R.drawable.sb_plus_button_d
        }
        addButton.setBackgroundResource(normalBg)

        addButton.setOnTouchListener(
            TouchListener(
                { beginSuggestionAdd() },
                normalBg,
                R.drawable.sb_plus_button_pressed
            )
        )
    }

    /**
     * Empty input is ignored; otherwise the text is stored, the list is rebuilt and the field is
     * cleared.
     */
    private fun beginSuggestionAdd() {
        val inputText = inputField!!.text.toString()
        if (inputText.isNotEmpty()) {
            addActivity(inputText)
            inputField!!.setText("")
        }
    }

    fun setInputText(text: String) {
        if (getOrigin() != "DF") ThemeColors.styleEditText(inputField)
        KeyboardHelper.updateKeyboard(this, inputField)
        Logger.styleInput(inputField)
        inputField!!.setText(text)

        // A new listener replaces the old one on each call, so calling this more than once does
        // not stack handlers.
        inputField!!.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // Only Enter key-down is consumed, and it is consumed even when the field is
                // empty; key-up and other keys return false and pass on to the default handling.
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    val inputText = inputField!!.text.toString()
                    if (inputText.isNotEmpty()) {
                        addActivity(inputText)
                        inputField!!.setText("")
                    }
                    return true
                }
                return false
            }
        })
    }

    fun setupContent() {
        if (getOrigin() == "DF") {
            setContentView(R.layout.df_screen_spare_time_input)

            DialogHelper.setupDfHeader(this, dfNumbering)
            setupDfPlaceholder()
            registerListener()
            // Records the DF screen name in the settings.
            getSettings()!!.setDfScreen("MySpareTime")
        } else {
            // Non-DF origins share the main layout with its back handler, while "DF_Edit" shows
            // only a header label in place of the menu, tabs and header icon.
            setContentView(R.layout.new_activity_main)

            findViewById<View>(R.id.new_activity_main_topLayout)
                .setBackgroundResource(Theme.ThemeValues.getMainTopBackground())
            findViewById<View>(R.id.buttonHelp).visibility = View.GONE

            setupBackHandler()

            if (getOrigin() == "DF_Edit") {
                findViewById<View>(R.id.buttonHelp).visibility = View.GONE
                val label = findViewById<TextView>(R.id.settingsMainHeaderLabel)
                label.text = getString(R.string.spare_time)
            } else {
                setupMenuIcon()
                setupTabs()
                updateHeaderIcon()
            }
        }

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val listLayoutContainer = findViewById<LinearLayout>(R.id.listWrapper)
        // The wrapper is emptied before spare_time_list is inflated into it, so the list section
        // is added exactly once per load.
        listLayoutContainer.removeAllViews()

        inflater.inflate(R.layout.spare_time_list, listLayoutContainer)

        val settingsMainHeaderLabel = findViewById<TextView>(R.id.settingsMainHeaderLabel)
        val settingsHeaderLabelText = getString(R.string.spare_time)
        settingsMainHeaderLabel.text = settingsHeaderLabelText

        // Stored in the field so that populateList, which runs later, colours its labels to match
        // the origin.
        val textColor: Int
        if (getOrigin() == "DF") {
            textColor = Color.WHITE
        } else {
            textColor = ThemeColors.getTextColor()
        }
        this.textColor = textColor
    }

    private fun setupBackHandler() {
        DialogHelper.setupBackButton(this) { navigateBack() }
    }

    fun setupTouchButton() {
        val buttonRes: Int
        val pressedRes: Int

        // Outside DF the theme supplies the button drawables and the label colour; DF uses the
        // fixed touch_button drawables.
        if (getOrigin() != "DF") {
            buttonRes = ThemeColors.getButtonBackground()
            pressedRes = ThemeColors.getButtonPressedBackground()
        } else {
            buttonRes = R.drawable.touch_button
            pressedRes = R.drawable.touch_button_w_pressed
        }

        if (getOrigin() != "DF") {
            val textView = findViewById<TextView>(R.id.buttonAddNewActivityLabel)
            textView.setTextColor(ThemeColors.getTextColor())
        }

        addButtonLayout!!.setBackgroundResource(buttonRes)
        addButtonLayout!!.setOnTouchListener(
            TouchListener(
                {
                    // Suggestions open only while the feature is not locked.
                    if (!getActivityHelper()!!.isLocked(FeatureIds.suggestions())) {
                        openSuggestions()
                    } else {
                        getActivityHelper()!!.showLockedDialog()
                    }
                },
                buttonRes,
                pressedRes
            )
        )
    }

    private fun openSuggestions() {
        val i = Intent(this, Suggestions::class.java)
        val b = Bundle()
        // The origin and dfNumbering go with the fixed category and parent keys, so the
        // Suggestions screen gets the context of this screen.
        b.putString("origin", getOrigin())
        b.putString("ParentofBullet", "mySpareTime")
        b.putString("suggestionsCategory", "Do")
        b.putString("dfNumbering", dfNumbering)
        b.putString("suggestionsParent", "mySpareTimeActivities")
        i.putExtras(b)
        startActivity(i)
    }

    fun refreshView() {
        rebuildList()
    }

    private fun rebuildList() {
        listLayout!!.removeAllViews()

        // This runs after bindViews, so this background is the one that stays; the DF origin ends
        // with bg_panel here.
        if (!Theme.ThemeValues.isPanelStyle() && getOrigin() != "DF")
            listLayout!!.setBackgroundResource(R.color.sb_bg_layout)
        else listLayout!!.setBackgroundResource(R.drawable.bg_panel)

        timeLabel!!.text = getString(R.string.MySpareTimeActivities)
        if (getOrigin() != "DF") timeLabel!!.setTextColor(ThemeColors.getTextColor())

        populateList()
    }

    /**
     * A null cursor returns early and leaves the list empty. The loop starts at the cursor's
     * current position and adds one row per record until isAfterLast.
     */
    fun populateList() {
        getDatabase()!!.openDatabase()
        val cursor = getDatabase()!!.fetchMyActivities() ?: return
        while (!cursor.isAfterLast) {
            val text = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.KEY_TEXT))
            val rowId = cursor.getString(cursor.getColumnIndexOrThrow(TaskDatabase.KEY_ROWID))

            val row = LinearLayout(this)
            row.setPadding(5, 5, 5, 5)
            row.setPadding(5, 5, 5, 5)
            row.orientation = LinearLayout.HORIZONTAL
            row.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                0.0f
            )

            val label = TextView(this)
            label.text = text
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
            label.setTextColor(textColor)
            label.setPadding(5, 5, 5, 5)

            val deleteIcon = ImageView(this)
            // The row id is kept in the icon's tag so the shared click handler can read which
            // record to delete from the clicked view.
            deleteIcon.tag = rowId
            deleteIcon.setImageResource(
                if (!Theme.ThemeValues.isPanelStyle() && getOrigin() != "DF") R.drawable.sb_delete_d else R.drawable.sb_delete
            )
            deleteIcon.setPadding(5, 5, 5, 5)
            deleteIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    deleteActivity(v.tag as String)
                }
            })

            row.addView(label)
            row.addView(deleteIcon)
            listLayout!!.addView(row)
            cursor.moveToNext()
        }
        // Closed only after the loop; the null path above never opened a cursor.
        cursor.close()
    }

    /**
     * Every insert is tagged "myActivities" and is followed by a full rebuild, not a single-row
     * update.
     */
    fun addActivity(strText: String) {
        getDatabase()!!.openDatabase()
        getDatabase()!!.insertMyActivity(strText, "myActivities")
        refreshView()
    }

    fun deleteActivity(rowId: String) {
        getDatabase()!!.openDatabase()
        getDatabase()!!.deleteMyActivity(rowId)
        refreshView()
    }

    /**
     * Unlike populateList, a null cursor here throws through the !! operator and does not count as
     * zero.
     */
    fun countActivities(): Int {
        getDatabase()!!.openDatabase()
        val cursor = getDatabase()!!.fetchMyActivities()!!
        val count = cursor.count
        cursor.close()
        return count
    }

    /**
     * The origin decides the route: "DF" moves on to the next DF screen, "DF_Edit" starts
     * assignTime, "AssTime_Main" returns a result, and anything else just finishes.
     */
    fun navigateBack() {
        if (getOrigin() == "DF") {
            val helper = ActivityHelper(this)
            // prepareNextScreen must run before the next class and extras are read from the
            // helper.
            helper.prepareNextScreen()
            val i = Intent(this, helper.getNextScreenClass())
            // putExtras copies the bundle into the intent, so dfNumbering is written to the bundle
            // before it is copied.
            helper.getNextScreenExtras()!!.putString("dfNumbering", nextDfNumber())
            i.putExtras(helper.getNextScreenExtras()!!)
            startActivity(i)
            return
        }

        if (getOrigin() == "DF_Edit") {
            val i = Intent(this, assignTime::class.java)
            val b = Bundle()
            // The "showSpareTimeDialog" action is sent only when at least one activity exists.
            if (countActivities() > 0) b.putString("action", "showSpareTimeDialog")
            b.putString("dfNumbering", dfNumbering)
            i.putExtras(b)
            startActivity(i)
            return
        }

        if (getOrigin() == "AssTime_Main") {
            val i = Intent()
            // With no activities setResult is never called, so the caller receives Android's
            // default RESULT_CANCELED.
            if (countActivities() > 0) {
                i.putExtra("action", "showSpareTimeDialog")
                setResult(RESULT_OK, i)
            }
            finish()
            return
        }

        finish()
    }

    fun nextDfNumber(): String {
        // For example "3" becomes "4"; an empty or non-numeric dfNumbering makes toInt throw
        // NumberFormatException.
        return (dfNumbering.toInt() + 1).toString()
    }

    fun readIntentExtras() {
        // A missing or null "origin" extra becomes an empty origin, which follows the non-DF
        // paths.
        intent.takeIf { it.hasExtra("origin") }
            ?.let { setOrigin(it.getStringExtra("origin") ?: "") }
            ?: setOrigin("")

        suggestionText = intent.takeIf { it.hasExtra("suggestionText") }
            ?.getStringExtra("suggestionText")
            .orEmpty()
        // Runs on every resume; the extra is removed once inserted so later resumes do not insert
        // the same suggestion again.
        if (suggestionText.isNotEmpty()) {
            getDatabase()!!.insertMyActivity(suggestionText, "myActivities")
            intent.removeExtra("suggestionText")
        }

        dfNumbering = intent.takeIf { it.hasExtra("dfNumbering") }
            ?.getStringExtra("dfNumbering")
            .orEmpty()
    }

    fun setupDfPlaceholder() {
    }

    fun registerListener() {
        DialogHelper.setupDfBackButton(this, getOrigin()) { navigateBack() }
    }

    override fun closeScreen() {
        finish()
    }

    override fun onTextEntered(input: String, isVoice: Boolean, isLongPress: Boolean) {
        this.processTextInput(input)
    }

    override fun onRefreshed(isVoice: Boolean, isLongPress: Boolean) {}

    override fun onFlagChanged(isSchedulable: Boolean) {}

    override fun updateHeaderIcon() {
        super.updateHeaderIcon()
        getHeaderIconView()!!.setImageResource(
            Theme.ThemeValues.getHeaderIconRes(getSettings()!!.getThemeId())
        )
    }

    override fun onStop() {
        super.onStop()
        // Asks for a spare-time sync each time the screen stops, whatever the origin.
        getActivityHelper()!!.scheduleSync(CloudSync.CloudDataType.SPARETIME)
    }

    override fun onDump(dump: String) {}

}
