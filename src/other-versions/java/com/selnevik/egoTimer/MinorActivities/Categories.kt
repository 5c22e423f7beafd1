/*
 * Shows a screen where the user adds category names and sees a single list of categories and goals
 * read through CategoryLoader. onCreate opens the database, builds the loader, inflates the layout
 * and wires the input field, the add button and the title bar. onResume then calls refreshView,
 * which clears the list and rebuilds it with one row per entry from createCategoryView. The touch
 * handlers on each row can delete a category, open an editor or toggle focus. Saving or deleting
 * writes to TaskDatabase and marks the row id for cloud sync under CATEGORIES before the list is
 * rebuilt.
 */
package com.selnevik.egoTimer.MinorActivities

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selnevik.egoTimer.Cloud.CloudSync.CloudDataType
import com.selnevik.egoTimer.Edit.EditCategory
import com.selnevik.egoTimer.Edit.EditGoal
import com.selnevik.egoTimer.Helpers.ActivityHelper
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.PlanFuture.PlanTask
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.UI.DialogHelper
import com.selnevik.egoTimer.UI.KeyboardHelper
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.ThemeColors
import com.selnevik.egoTimer.UI.TouchListener
import util.Logger
import categories.Category
import categories.CategoryLoader

class Categories : AppCompatActivity() {
    private lateinit var settings: Settings2
    private lateinit var database: TaskDatabase
    private lateinit var subtitleTypeface: Typeface
    private lateinit var titleTypeface: Typeface
    private lateinit var dataHelper: ActivityHelper
    private lateinit var symbolTypeface: Typeface
    private lateinit var categoryLoader: CategoryLoader

    private lateinit var inputText: EditText
    private lateinit var categoryList: LinearLayout
    private lateinit var inflater: LayoutInflater
    private var themeColor: Int = 0
    /**
     * This is never reassigned in this class, so every row's title and subtitle use the default
     * theme text color.
     */
    private var textColor: Int = ThemeColors.defaultTextColor()

    /**
     * Set from display metrics in onCreate before initCategoryLoader runs. Both dpToPx and the
     * loader depend on it, so rows must not be built before onCreate has set it.
     */
    private var density: Float = 0f

    /**
     * On a touch, non-empty input is saved, the field is cleared and the keyboard is hidden. Empty
     * input only raises the keyboard, so nothing is inserted. TouchListener receives the
     * theme-dependent normal background and a highlight drawable.
     */
    fun setupAddButton() {
        val btnAdd: Button = this.findViewById(R.id.btnAdd)
        val backgroundResId = if (!Theme.isDarkTheme()) R.drawable.button_100transparent else R.drawable.bg_flatbuttonstyle
        btnAdd.setBackgroundResource(backgroundResId)

        btnAdd.setOnTouchListener(TouchListener({
            val categoryName = inputText.text.toString()
            if (categoryName.isNotEmpty()) {
                saveCategory(categoryName)
                inputText.setText("")
                hideKeyboard(inputText)
            } else {
                showKeyboard(inputText)
            }
        }, backgroundResId, R.drawable.button_100transparent_highlight))
    }

    fun setupHeader() {
        val callback: (Any?) -> Unit = { closeScreen() }
        DialogHelper.setupTitleBar(this, getString(R.string.Categories_n), callback)
    }

    fun setupInputField() {
        ThemeColors.styleEditText(inputText)
        hideKeyboard(inputText)

        Logger.setupInput(inputText)
        // Only the key-down event of Enter saves, so one key press inserts once, and returning
        // true consumes it. Unlike the add button, this path passes whatever text is present,
        // including empty text, to saveCategory.
        inputText.setOnKeyListener { _, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                saveCategory(inputText.text.toString())
                hideKeyboard(inputText)
                return@setOnKeyListener true
            }
            false
        }
    }

    fun setupLayout() {
        this.setContentView(R.layout.categories)
        LayoutHelper.setupScreen(this, this.findViewById<View>(R.id.screen_root) as ViewGroup)
    }

    /**
     * EditCategory receives the row id under "RowId" and the visible title under "title".
     */
    private fun openEditCategory(rowId: String, title: String) {
        val intent = Intent(this, EditCategory::class.java)
        val bundle = Bundle()
        bundle.putString("RowId", rowId)
        bundle.putString("title", title)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 5 dp at density 2.75
     * gives 13.75 + 0.5 = 14.25, which becomes 14 px.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * this.density + 0.5f).toInt()
    }

    /**
     * A new loader is built from the current item height setting and density. reloadCategories
     * calls this on every reload, so each rebuild gets a fresh loader.
     */
    private fun initCategoryLoader() {
        val minCategoryHeightPx = this.settings.itemHeight()

        this.categoryLoader =
            CategoryLoader(this, this.database, this.dataHelper, this.settings, minCategoryHeightPx, this.density)
    }

    private fun createDivider(): View {
        return LinearLayout(this).apply {
            layoutParams = (LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1) as ViewGroup.MarginLayoutParams).apply {
                val margin = dpToPx(5)
                setMargins(margin, margin, margin, margin)
            }
            setBackgroundResource(R.drawable.bg_solid_white_o26)
        }
    }

    /**
     * Order matters here. Settings must exist before the orientation is read. The database and
     * density must be ready before initCategoryLoader. setupLayout must run before bindViews, and
     * bindViews before the setup calls that use inputText.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.dataHelper = ActivityHelper(this)
        this.settings = Settings2(this)
        this.requestedOrientation = this.settings.screenOrientation()
        this.database = TaskDatabase(this)
        this.database.open()
        this.dataHelper = ActivityHelper(this)
        this.dataHelper.initialize()
        this.titleTypeface = LayoutHelper.titleTypeface(this)
        this.symbolTypeface = LayoutHelper.boldTypeface(this)
        this.subtitleTypeface = LayoutHelper.textTypeface(this)
        this.themeColor = LayoutHelper.themeColor(this)

        val dm = this.resources.displayMetrics
        this.density = dm.density

        this.initCategoryLoader()

        this.setupLayout()
        this.bindViews()

        val screenRoot = this.findViewById<View>(R.id.screen_root)
        screenRoot?.setBackgroundResource(Theme.screenBackground())

        this.setupInputField()
        this.setupAddButton()
        this.setupHeader()

        KeyboardHelper.setupKeyboard(this, inputText)

        // The inflater is set last, but still before onResume, whose refreshView is the first path
        // that reaches createCategoryView.
        this.inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    public override fun onPause() {
        super.onPause()
    }

    /**
     * The list is rebuilt every time the screen returns to the foreground, so changes made in
     * EditCategory or EditGoal appear once the user comes back.
     */
    public override fun onResume() {
        super.onResume()

        LayoutHelper.updateWindow(this)
        LayoutHelper.updateTheme(this)

        this.refreshView()
    }

    /**
     * Each row is followed by a divider. A Categories row whose title equals the Myself string is
     * built but never added, so it is hidden. Goal rows are always added.
     */
    fun addCategoryViews(mylist: List<Category>) {
        val size = mylist.size
        for (i in 0 until size) {
            val category = mylist[i]
            val categoryView = this.createCategoryView(category)

            if (category.type() !== Category.CategoryType.Categories || category.title() != getString(R.string.Myself)) {
                this.categoryList.addView(categoryView)
                this.categoryList.addView(this.createDivider())
            }
        }
    }

    fun closeScreen() {
        this.finish()
    }

    /**
     * removeAllViews has to come before reloadCategories, because that method only appends rows.
     */
    fun refreshList() {
        this.inputText.setText("")
        hideKeyboard(this.inputText)
        this.categoryList.removeAllViews()

        this.reloadCategories()
    }

    fun refreshView() {
        this.refreshList()
    }

    fun showKeyboard(ettext: EditText) {
        KeyboardHelper.showKeyboard(this, ettext)
    }

    fun openEditGoal(rowId: String?) {
        val intent = Intent(this, EditGoal::class.java)
        val bundle = Bundle()
        bundle.putString("RowId", rowId)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * The insert always uses the type tag "taskCategory". The returned id is turned into a string
     * for the sync mark, and refreshList then clears the input and rebuilds the list.
     */
    fun saveCategory(strText: String) {
        val rowId = this.database.insertCategory(strText, "taskCategory").toString()

        this.dataHelper.markForSync(rowId, CloudDataType.CATEGORIES)

        this.refreshList()
    }

    /**
     * The four filterCategories calls cover each combination of its two boolean flags. Their
     * results are appended in this order, so the loader's sort order holds within each group. The
     * cursor is closed after all rows are built, and the safe call allows a null cursor.
     */
    fun reloadCategories() {
        this.initCategoryLoader()

        val cursor = this.categoryLoader.queryCategories()
        val categories = this.categoryLoader.readCategories(cursor)
        val sortedCategories = this.categoryLoader.sortCategories(categories)

        val customCategories = this.categoryLoader.filterCategories(sortedCategories, true, true)
        val defaultCategories = this.categoryLoader.filterCategories(sortedCategories, true, false)
        val customGoals = this.categoryLoader.filterCategories(sortedCategories, false, true)
        val defaultGoals = this.categoryLoader.filterCategories(sortedCategories, false, false)

        this.addCategoryViews(customCategories)
        this.addCategoryViews(defaultCategories)
        this.addCategoryViews(customGoals)
        this.addCategoryViews(defaultGoals)

        cursor?.close()
    }

    /**
     * The !! throws if editText is null, so callers must pass a bound view.
     */
    fun hideKeyboard(editText: EditText?) {
        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText!!.windowToken, 0)
    }

    fun bindViews() {
        this.inputText = this.findViewById<View>(R.id.categoryInputField) as EditText
        this.categoryList = this.findViewById<View>(R.id.categoryList) as LinearLayout
    }

    /**
     * Inflates one row and styles it by category type. Categories rows get a delete button and
     * open EditCategory. Goal rows show a summary, are bold when important or planned ahead, and
     * open EditGoal. Every row gets a focus symbol.
     */
    fun createCategoryView(cat: Category): View {
        val categoryView = this.inflater.inflate(R.layout.item_category, null)
        categoryView.setBackgroundResource(0)

        val textLayout: View = categoryView.findViewById(R.id.categoryTextLayout)
        val symbol = categoryView.findViewById<View>(R.id.symbol) as TextView
        val text1 = categoryView.findViewById<View>(R.id.text1) as TextView
        val text2 = categoryView.findViewById<View>(R.id.text2) as TextView
        val deleteButton = categoryView.findViewById<View>(R.id.deleteButton)
        val bullet = categoryView.findViewById<View>(R.id.bullet) as ImageView

        // Hidden by default. Only goal rows with a non-empty row id make it visible again below.
        bullet.visibility = View.INVISIBLE

        if (!Theme.isDarkTheme()) {
            bullet.setImageResource(R.drawable.is_default_goal)
        }

        // This looks up the same view as deleteButton, cast to ImageView, so that it can get the
        // dark delete icon on light themes.
        val bullet2 = categoryView.findViewById<View>(R.id.deleteButton) as ImageView

        if (!Theme.isDarkTheme()) {
            bullet2.setImageResource(R.drawable.icon_delete_dark)
        }

        text1.setTypeface(this.titleTypeface)
        text2.setTypeface(this.subtitleTypeface)
        text1.text = cat.title()

        text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F)

        text1.setTypeface(LayoutHelper.textTypeface(this))
        text2.setTypeface(LayoutHelper.textTypeface(this))
        text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F)

        text1.setTextColor(this.textColor)
        text2.setTextColor(this.textColor)

        // The delete button is shown for categories unless the category is protected, and then it
        // keeps its space but is invisible.
        if (cat.type() === Category.CategoryType.Categories) {
            text2.visibility = View.GONE
            deleteButton?.visibility = View.VISIBLE

            if (cat.isProtected()) {
                deleteButton?.visibility = View.INVISIBLE
            }

            // Tapping the Myself row does nothing. Every other category opens its editor.
            textLayout.setOnClickListener {
                if (cat.title() != this.getString(R.string.Myself)) {
                    this.openEditCategory(cat.rowId(), cat.title())
                }
            }

            // highlight colour resource
            deleteButton?.setOnTouchListener(TouchListener({
                // deleteCategory reloads the list, and refreshList then clears the list and
                // rebuilds it.
                Logger.log("ONCLICK DELET")
                this.deleteCategory(cat.rowId())
                this.refreshList()
            }, 0, 2131099675))
        } else if (cat.type() === Category.CategoryType.Goals) {
            deleteButton?.visibility = View.INVISIBLE

            val sumG = this.dataHelper.goalSummary(cat.rowId(), false)
            if (sumG.isNotEmpty()) {
                text2.text = sumG
                text2.visibility = View.VISIBLE
            } else {
                text2.visibility = View.GONE
            }

            if (cat.rowId().isNullOrEmpty()) {
                bullet.visibility = View.INVISIBLE
            } else {
                bullet.visibility = View.VISIBLE

                // The important check runs first, so hasFutureTasks is queried only for goals that
                // are not important. Both cases give the same bold 18 sp styling.
                if (this.database.isImportantGoal(cat.rowId())) {
                    text1.setTypeface(LayoutHelper.boldTypeface(this))
                    text2.setTypeface(LayoutHelper.boldTypeface(this))
                    text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F)
                } else if (PlanTask.hasFutureTasks(this.database, cat.rowId())) {
                    text1.setTypeface(LayoutHelper.boldTypeface(this))
                    text2.setTypeface(LayoutHelper.boldTypeface(this))
                    text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F)
                }
            }

            textLayout.setOnClickListener {
                this.openEditGoal(cat.rowId())
                this.refreshList()
            }
        }

        symbol.typeface = this.symbolTypeface
        symbol.setBackgroundResource(0)

        val colorNormal = Theme.focusColor(false)
        val colorFocus = Theme.focusColor(true)

        Logger.log("CAT " + cat.title())
        Logger.log("CAT HAS FOCUS" + cat.hasFocus())

        // The symbol color shows the current focus state. The touch handler below flips it between
        // these two colors.
        if (cat.hasFocus()) {
            symbol.setTextColor(colorFocus)
        } else {
            symbol.setTextColor(colorNormal)
        }

        // The symbol is hidden when Logger.hasText reports no text in the row id, though its touch
        // handler is still attached.
        if (!Logger.hasText(cat.rowId())) {
            symbol.visibility = View.INVISIBLE
        }

        // Categories that open the focus dialog pass their id with a "cat_" prefix, while goal ids
        // pass unchanged; for example, row id 7 gives "cat_7" for a category and "7" for a goal.
        // Otherwise the focus flag and the color are flipped at once and then stored, either by
        // toggling the focus key or by writing goal focus 3 when the row is now focused and 1 when
        // it is not.
        symbol.setOnTouchListener(TouchListener(touch@{
            if (cat.opensFocusDialog()) {
                var output = cat.rowId()
                if (cat.type() === Category.CategoryType.Categories) {
                    output = "cat_" + cat.rowId()
                }

                Step1_myFocus.showFocusDialog(this, this.database, output)

                return@touch
            }

            val hasFocus = cat.hasFocus()
            if (hasFocus) {
                cat.setFocus(0)
                symbol.setTextColor(colorNormal)
            } else {
                cat.setFocus(1)
                symbol.setTextColor(colorFocus)
            }

            if (cat.usesFocusKey()) {
                this.database.toggleFocus(cat.focusKey(), cat.rowId())
            } else if (cat.usesGoalFocus()) {
                var output = 1
                if (cat.hasFocus()) {
                    output = 3
                }

                this.database.setGoalFocus(cat.rowId(), output)
            }
        }, 0, R.drawable.button_transparent_highlight))

        return categoryView
    }

    /**
     * The same row id is deleted and then marked for sync. reloadCategories appends rows without
     * clearing the list first.
     */
    fun deleteCategory(rowId: String) {
        this.database.deleteCategory(rowId)

        this.dataHelper.markForSync(rowId, CloudDataType.CATEGORIES)
        this.reloadCategories()
    }

    companion object Companion
}
