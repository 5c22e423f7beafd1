/*
 * Lists notes from the task database in a ListView, narrowed by a category filter that is kept in
 * Settings2 and shown in the title. onCreate builds the window, theme and touch handlers and reads
 * the filter through updateTitle. onResume then calls reloadNotes, which opens a new cursor, binds
 * it through NoteCursorAdapter and rewires the add, close and row listeners. Tapping a row opens
 * EditNote, tapping its icon asks to delete the note, and each deletion is also marked for cloud
 * sync. A floating input panel is positioned in code and shown or hidden according to the
 * inputVisible flag, which back presses, list touches and panel callbacks reset.
 */
package com.selnevik.egoTimer.MinorActivities

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.Edit.EditNote
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.Settings
import com.selnevik.egoTimer.TaskDatabase
import com.selnevik.egoTimer.TimeManagerActivity1
import com.selnevik.egoTimer.UI.AnimationHelper
import com.selnevik.egoTimer.UI.DrawerController
import com.selnevik.egoTimer.UI.IconTouchListener
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.TouchListener
import f2.AnimationConfig
import f2.Logger
import l2.Category
import o2.CategoryDialog
import o2.CategoryListener
import o2.ConfirmDialog

/**
 * Shows the notes from the database in a list, filtered by the chosen category.
 * From here notes may be opened for editing and deleted.
 */
open class Notes : Activity_Template1() {

    /**
     * Category name used by reloadNotes: empty text or the "all" string means no filtering, and
     * the "no category" string selects notes whose category is empty.
     */
    var filterText = ""

    /**
     * Replaced on every reloadNotes; refreshCursor and the delete flow dereference it, so they
     * only work after a reload has run.
     */
    private var cursor: Cursor? = null
    private var adapter: NoteCursorAdapter? = null

    var inputLayout: LinearLayout? = null
    private var inputVisible = false

    private var maxLines = 10

    /**
     * Bottom edge of the panel_notes_layout_open view, measured on window focus; while it is zero
     * the input panel falls back to a fixed top margin.
     */
    private var topOffset = 0
    lateinit private var listView: ListView

    /**
     * Read from settings in onCreate and only passed on to CategoryDialog.
     */
    private var lastUpdate: Long = 0

    /**
     * Exposes the same flag that toggleInputLayout reads.
     */
    var isInputVisible: Boolean
        get() = inputVisible
        set(visible) {
            inputVisible = visible
        }

    /**
     * Used for animated showing; the panel is set VISIBLE only when the animation ends.
     */
    private val showAnimationListener = object : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {
            if (inputLayout != null) {
                inputLayout!!.setVisibility(View.VISIBLE)
            }
        }

        override fun onAnimationRepeat(animation: Animation) {

        }

    }

    /**
     * Counterpart of the show listener: the panel becomes GONE only after the hide animation ends,
     * so it keeps its space while animating.
     */
    private val hideAnimationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {

        }

        override fun onAnimationEnd(animation: Animation) {
            if (inputLayout != null) {
                inputLayout!!.setVisibility(View.GONE)
            }
        }

        override fun onAnimationRepeat(animation: Animation) {

        }

    }

    private lateinit var titleView: TextView

    // Open the list on creation
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LayoutHelper.setupWindow(this)
        LayoutHelper.setupTheme(this)

        requestedOrientation = getSettings2().getOrientation()

        setContentView(R.layout.activity_notes)

        val mainTopLayout = findViewById<ViewGroup>(R.id.main_top_layout)
        LayoutHelper.setupTopLayout(this, mainTopLayout)

        findViewById<View>(R.id.main_top_layout).setBackgroundResource(Theme.getMainBackground())

        // listView must be assigned before setupTouchClosers below, which attaches a listener to
        // it.
        listView = findViewById(android.R.id.list)
        lastUpdate = getSettings2().getLastUpdate()
        Settings.applyDisplayOptions(getSettings2().getDisplayOptions())

        inputLayout = findViewById(R.id.inputlayout_notes)
        inputLayout!!.setBackgroundResource(Theme.getPanelBackground())

        // Order matters here: the closers need listView, and titleView must be found before
        // updateTitle writes to it.
        setupTouchClosers()
        setupTouchTargets()

        titleView = findViewById<TextView>(R.id.tvNotesTitle)
        titleView.setTextColor(Theme.getTitleTextColor())

        // updateTitle also loads filterText, which the reloadNotes call in onResume relies on.
        updateTitle()
    }

    /**
     * Reads the filter back from settings, so callers that change the filter must save it first,
     * as the category dialog does. Example: the filter "Work" shows "Work" as the title, while an
     * empty filter or the "all" string shows the plain notes title.
     */
    private fun updateTitle() {
        filterText = getSettings2().getNotesFilter()
        if (Logger.hasText(filterText) && filterText != getString(R.string.misc_all)) {
            titleView.setText(filterText)
        } else {

            titleView.setText(getString(R.string.nav_notes))
        }

        // A new touch listener replaces the old one on each call; tapping the title opens the
        // category picker.
        titleView.setOnTouchListener(TouchListener({
            showCategoryDialog()
        }, 0, R.drawable.arrow_down_blue))

    }

    override fun onDestroy() {

        super.onDestroy()
        // cursor is still null if reloadNotes never ran.
        if (cursor != null) {
            cursor!!.close()
        }
    }

    override fun onResume() {

        // Reloading on each resume picks up notes added or edited on other screens, and the panel
        // is then forced hidden.
        super.onResume()
        reloadNotes()
        resetInputPanel(false)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Measured when the window gains focus, because by then the layout has given the view
            // its size; once the value is nonzero, later focus changes keep it.
            if (topOffset == 0) {
                topOffset = findViewById<View>(R.id.panel_notes_layout_open).bottom
            }
        }

    }

    /**
     * Back closes the input panel first, then an open drawer, and only then falls through to the
     * default handling.
     */
    override fun handleBackPressed() {

        if (inputVisible) {
            resetInputPanel(true)
        } else {
            if (getDrawer().isOpen()) {
                getDrawer().close(false, false)
            } else {
                super.handleBackPressed()
            }

        }
    }

    private fun setupCloseIcon() {
        val ivClose = findViewById<ImageView>(R.id.imageCloseNotes)

        // The close icon is made visible only when notes are not the home screen; otherwise the
        // visibility from the layout is left as it is.
        if (getSettings2().getHomeScreen() != Settings.getNotesHomeScreen()) ivClose.visibility = View.VISIBLE
        val drawableRes = if (Theme.useDarkIcons()) R.drawable.ic_action_cancel else R.drawable.ic_menu_close_clear_cancel
        ivClose.setImageResource(drawableRes)
        // Tapping close finishes this activity.
        ivClose.setOnTouchListener(IconTouchListener({
            finish()
        }, drawableRes, R.drawable.com_facebook_close))
    }

    private fun setupTouchClosers() {
        // Any touch on the list hides the panel without animation and clears the flag; returning
        // false leaves scrolling and row clicks working.
        listView.setOnTouchListener(object : View.OnTouchListener {

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (inputLayout != null) {
                    if (isInputVisible) {
                        inputLayout!!.setVisibility(View.GONE)
                        isInputVisible = false
                    }
                }

                return false
            }
        })

        // Touch of background closes menu
        val lPanel = findViewById<View>(R.id.main_top_layout)
        // Background touches hide the panel view, and returning false passes the event on.
        if (lPanel != null) {
            lPanel.setOnTouchListener(object : View.OnTouchListener {

                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (inputLayout != null) {
                        if (isInputVisible) {

                            inputLayout!!.setVisibility(View.GONE)
                        }
                    }

                    return false
                }
            })
        }
    }

    /**
     * Hides the panel at once and wires its four buttons. Settings and sync also hide the panel
     * after acting, while More and sync info leave it as it is.
     */
    fun setupTouchTargets() {
        inputLayout = findViewById(R.id.inputlayout_notes)
        inputLayout!!.setBackgroundResource(Theme.getPanelBackground())
        resetInputPanel(false)

        val btnSettings = inputLayout!!.findViewById<View>(R.id.btnNotesSettings)
        val btnMore = inputLayout!!.findViewById<View>(R.id.btnNotesMore)
        val btnSync = inputLayout!!.findViewById<View>(R.id.btnNotesSync)
        val btnSyncInfo = inputLayout!!.findViewById<View>(R.id.btnNotesSyncInfo)

        btnSettings.setOnTouchListener(TouchListener({
            openSettings()
            resetInputPanel(false)
        }, 0, R.drawable.arrow_down_blue))
        btnMore.setOnTouchListener(TouchListener({
            openMore()
        }, null, 0, R.drawable.arrow_down_blue, TouchListener.getDefaultBackground()))
        btnSync.setOnTouchListener(TouchListener({
            // Starts a sync in the All mode.
            getSyncHelper().startSync(Settings2.SyncMode.All)
            resetInputPanel(false)
        }, null, 0, R.drawable.arrow_down_blue, TouchListener.getDefaultBackground()))
        btnSyncInfo.setOnTouchListener(TouchListener({
            getSyncHelper().showSyncDialog()
        }, null, 0, R.drawable.arrow_down_blue, TouchListener.getDefaultBackground()))
    }

    private fun showCategoryDialog() {

        // Only a category selection acts; typed text and cancel are ignored.
        val okHandler = object : CategoryListener {
            override fun onTextEntered(text: String) {

            }

            override fun onCancel() {

            }

            override fun onCategorySelected(cat: Category) {

                filterText = cat.getName()

                // Saved before updateTitle runs, because updateTitle reads the filter back from
                // settings.
                getSettings2().setNotesFilter(filterText)

                updateTitle()

                // Reloads so the list matches the new filter.
                reloadNotes()
            }

        }
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val catDialog = CategoryDialog(this, getDbHelper(), getSyncHelper(), getSettings2(), okHandler, getScreenWidth(), inflater, getDensity(), lastUpdate)
        catDialog.show(false, true)
    }

    private fun openMore() {
        startActivity(Intent(this, More::class.java))
    }

    /**
     * Finds the panel again, then applies inputVisible: when true it lays the panel out and shows
     * it, and when false it hides it, animated if smooth is set.
     */
    private fun toggleInputLayout(smooth: Boolean) {

        inputLayout = findViewById(R.id.inputlayout_notes)


        if (inputLayout != null) {

            if (inputVisible) {

                // The top margin is 5dp below the measured header, or 55dp before the header has
                // been measured.
                var mTop = toDp(55)
                if (topOffset != 0) {
                    mTop = topOffset + toDp(5)
                }

                val inputWidth = toDp(250)

                val parentWidth = getScreenWidth()

                // Used as the left margin, so the 250dp panel ends 15dp from the right screen
                // edge. Example at density 3 on a 1080px screen: the width is 750 and the margin
                // is 1080 − 45 − 750 = 285px.
                var mRight = (parentWidth - toDp(15) - inputWidth)


                val layoutParams = RelativeLayout.LayoutParams(inputWidth,
                        RelativeLayout.LayoutParams.WRAP_CONTENT)

                layoutParams.setMargins(mRight, mTop, toDp(15), 0)


                inputLayout!!.setLayoutParams(layoutParams)

                if (smooth) {

                    AnimationHelper.showAnimated(inputLayout!!, AnimationConfig.getDuration(), showAnimationListener)

                } else {
                    inputLayout!!.setVisibility(View.VISIBLE)


                }

            } else {
                if (smooth) {
                    AnimationHelper.hideAnimated(inputLayout!!, AnimationConfig.getDuration(), hideAnimationListener)
                } else {
                    inputLayout!!.setVisibility(View.GONE)
                }

            }

        }

    }

    /**
     * Scales the value by screen density and rounds to the nearest integer. At density 1.5, 55
     * gives 82.5 + 0.5 = 83.
     */
    private fun toDp(px: Int): Int {
        return (px * getDensity() + 0.5f).toInt()
    }

    /**
     * Forces the panel closed, whatever its previous state.
     */
    private fun resetInputPanel(smooth: Boolean) {
        inputVisible = false

        toggleInputLayout(smooth)

    }

    /**
     * Hides the panel before passing the input to the base handler.
     */
    override fun onInputEntered(input: String, IS_EditThisList_SELECTED: Boolean,
                                IS_EditThisTaskSelected_RADIO: Boolean) {

        resetInputPanel(false)

        super.onInputEntered(input, IS_EditThisList_SELECTED, IS_EditThisTaskSelected_RADIO)
    }

    /**
     * Clicking a row opens the note whose id is stored as the tag of the row's clickable view,
     * which bindView sets.
     */
    fun setupItemClick() {
        listView.setItemsCanFocus(false)
        listView.setOnItemClickListener { parent, view, position, id ->
            val ll = view.findViewById<LinearLayout>(R.id.notes_llClickableRow)
            val rowId = getRowIdFromTag(ll)
            openEditNote(rowId)

        }

    }

    /**
     * Long-pressing a row also opens the note editor.
     */
    fun setupLongClick() {
        listView.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, v, position, id ->
            val ll = v.findViewById<LinearLayout>(R.id.notes_llClickableRow)
            val rowId = getRowIdFromTag(ll)
            openEditNote(rowId)
            false
        }
    }

    /**
     * Open so subclasses can change what the add button does; here a click opens
     * TimeManagerActivity1, and ImageTouchListener swaps in the pressed image.
     */
    open fun setupAddButton() {
        val ivAdd = findViewById<ImageView>(R.id.imageAddNotes)
        ivAdd.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                openTimeManager()
            }
        })
        ivAdd.setOnTouchListener(ImageTouchListener(ivAdd))
    }

    /**
     * Returns the tag as a String; a missing or non-String tag is logged and gives an empty id.
     */
    fun getRowIdFromTag(v: View): String {
        var rowId = ""
        try {
            rowId = v.tag as String
        } catch (ignored: Exception) {
            Logger.logError("error no Tag")
        }

        return rowId
    }

    // User clicked on a list item -> edit the note
    fun openEditNote(rowId: String) {
        // EditNote receives the id under the "RowId" extra.
        val i = Intent(this, EditNote::class.java)
        val extras = Bundle()
        extras.putString("RowId", rowId)
        i.putExtras(extras)
        startActivity(i)
    }

    /**
     * Shows a confirm dialog that names the note title. OK deletes the note, requeries the list
     * and dismisses the dialog, while Cancel only dismisses it.
     */
    fun confirmDelete(rowId: String) {
        val r = this
        val mInflater = LayoutHelper.getInflater(this)
        val builder = ConfirmDialog(r, mInflater)

        val noteName = getDbHelper().getNoteTitle(rowId)

        val msg = getString(R.string.misc_msg_DoYouWantToDeleteNotesText)
        builder.setup(msg, noteName,
                //OK
                {
                    deleteNote(rowId)
                    refreshCursor()
                    builder.dismiss()
                },
                // Cancel
                {
                    builder.dismiss()
                }
        )

        builder.show()
    }


    /**
     * Requeries the current cursor in place and notifies the adapter; it throws if reloadNotes has
     * not yet set the cursor and adapter.
     */
    fun refreshCursor() {
        cursor!!.requery()
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Deletes the local row, then records the deletion for cloud sync as a notes item.
     */
    open fun deleteNote(rowId: String) {
        getDbHelper().deleteNote(rowId)
        getSyncHelper().markDeleted(rowId, CloudSync.CloudDataType.NOTES)
    }

    /**
     * Loads the notes of the current category filter into the list.
     */
    override fun reloadNotes() {
        super.reloadNotes()

        // Example: "Work" fetches that category, the "no category" string maps to "" so
        // uncategorised notes are fetched, and "" or "all" fetches every note.
        if (Logger.hasText(filterText) && filterText != getString(R.string.misc_all)) {
            var category = filterText
            if (filterText == getString(R.string.Notes_NoCategory)) {
                category = ""
            }

            cursor = getDbHelper().fetchNotesByCategory(category)
        } else {
            cursor = getDbHelper().fetchAllNotes()
        }

        // Hands the cursor to the activity's cursor management.
        startManagingCursor(cursor)

        // Only the title column is mapped automatically; bindView fills in the rest itself.
        val from = arrayOf(TaskDatabase.KEY_TITLE)

        val to = intArrayOf(R.id.Notes_Title)

        adapter = NoteCursorAdapter(this, R.layout.entry_notes, cursor, from, to, getDbHelper())
        listView.adapter = adapter
        listView.divider = Theme.getListDivider(this)

        // The add button, close icon and row listeners are set again on each reload.
        setupAddButton()

        setupCloseIcon()

        setupLongClick()
        setupItemClick()

    }

    open fun openSettings() {
        val prefsActivity = Intent(this, Settings::class.java)
        startActivity(prefsActivity)

    }

    /**
     * While the drawer is editing, the typed text updates that entry; otherwise the drawer is
     * switched to note input and opened.
     */
    override fun onInputSave() {
        val input = getDrawer().getInputField()
        val note_TEXT = input?.text.toString()
        if (getDrawer().isEditing()) {
            getDrawer().updateEntry(note_TEXT)
        } else {
            getDrawer().setInputType(DrawerController.InputType.Note)
            getDrawer().setOpen(true)
            onPanelAction(true, true)
        }
    }

    /**
     * Only a "Note" dump refreshes the list; any other value is ignored.
     */
    override fun onDumpRequested(dump: String) {
        if (dump == "Note") {
            refreshCursor()
        }
    }

    /**
     * Empty here, so the call from onInputSave has no effect in this class.
     */
    override fun onPanelAction(open: Boolean, smooth: Boolean) {
    }

    /**
     * Hides the panel without animation.
     */
    override fun onPanelClosed() {

        inputVisible = false
        toggleInputLayout(false)
    }


    /**
     * Flips the flag, refreshes the drawer, then shows or hides the panel to match the new state.
     */
    override fun togglePanel(smooth: Boolean) {
        if (inputVisible) {
            inputVisible = false
        } else {
            inputVisible = true
        }

        getDrawer().refresh(false)

        toggleInputLayout(smooth)
    }

    // Open timeManager
    fun openTimeManager() {
        val i = Intent(this@Notes, TimeManagerActivity1::class.java)

        startActivity(i)
    }

    /**
     * Binds the title and body columns by hand and puts a delete icon on each row.
     */
    inner class NoteCursorAdapter(context: Context, layout: Int, c: Cursor?, from: Array<String>,
                                  to: IntArray,
                                  private val dbHelper: TaskDatabase) : SimpleCursorAdapter(
            context, layout, c, from, to) {

        private val checkIcon: Int = Theme.getNoteIcon()
        private val textColor: Int = Theme.getTextColor()
        /**
         * Stays 0, so each row's background view has its background resource cleared.
         */
        private var backgroundRes: Int = 0

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val columnIndexId = cursor.getColumnIndexOrThrow(TaskDatabase.KEY_ROWID)
            val columnIndexTitle = cursor.getColumnIndexOrThrow(TaskDatabase.KEY_TITLE)
            val columnIndexBody = cursor.getColumnIndexOrThrow(TaskDatabase.KEY_BODY)

            val topLongString = view.findViewById<TextView>(R.id.Notes_Title)
            val botLongString = view.findViewById<TextView>(R.id.Notes_Content)

            // Tablets get 16sp text for both title and body, while phones keep the sizes from the
            // layout.
            val isTablet = isTablet()
            if (isTablet) {
                topLongString.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                botLongString.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }

            val checkImage = view.findViewById<ImageView>(R.id.imgCompleted)

            val bgColor = view.findViewById<View>(R.id.listBackGroundColor)
            val strRowId = cursor.getString(columnIndexId)
            val topLongStr = cursor.getString(columnIndexTitle)
            val botLongStr = cursor.getString(columnIndexBody)

            val typeface = Typeface.DEFAULT

            topLongString.setTypeface(typeface, Typeface.BOLD)
            topLongString.setTextColor(textColor)
            // A non-empty title gets the icon prefix built by buildTitleSpan.
            if (Logger.hasText(topLongStr)) {
                topLongString.visibility = View.VISIBLE
                topLongString.text = buildTitleSpan(
                    topLongString, strRowId ?: "",
                    topLongStr ?: "",
                    dbHelper, context
                )
            } else {
                // A row with no title hides the title view; the titled branch above shows it again
                // when the row is recycled.
                topLongString.visibility = View.GONE
            }

            // The body shows at most 10 lines and is cut with an ellipsis.
            if (Logger.hasText(botLongStr)) {
                botLongString.visibility = View.VISIBLE
                botLongString.ellipsize = TextUtils.TruncateAt.END
                botLongString.maxLines = 10

                botLongString.setTypeface(typeface, Typeface.NORMAL)
                botLongString.text = botLongStr

                botLongString.setTextColor(textColor)

            } else {
                botLongString.visibility = View.GONE
            }

            checkImage.setImageResource(checkIcon)
            val tvId = view.findViewById<View>(R.id.notes_llClickableRow)
            // This tag is read back by getRowIdFromTag on click and long click.
            tvId.tag = cursor.getString(columnIndexId)

            // tapping the icon asks whether to delete the note
            checkImage.setOnClickListener(RowClickListener(strRowId))


            bgColor.setBackgroundResource(backgroundRes)


        }

        /**
         * A null id makes the tap do nothing.
         */
        private inner class RowClickListener(private val rowId: String?) : View.OnClickListener {

            override fun onClick(v: View) {
                if (rowId != null) {
                    confirmDelete(rowId)
                }
            }

        }


    }

    companion object {

        /**
         * Prefixes the title with placeholder characters from Logger.getSpaces and lays icon spans
         * over them. Only attachments add an icon here, so resList holds 0 or 1 entries. With
         * none, the prefix has 3 characters and no span is set. With one, the prefix has 4
         * characters, a paperclip span covers index 2 up to 3, and the title starts at index 4.
         */
        fun buildTitleSpan(
            tvTitle: TextView, strRowId: String, strTitle: String,
            mDbHelper: TaskDatabase, context: Context
        ): SpannableString {

            val hasAttachments = hasAttachments(strRowId, mDbHelper)
            val resList = ArrayList<TimeManagerActivity1.ItemType>()
            if (hasAttachments) resList.add(TimeManagerActivity1.ItemType.Attachments)

            var startPosPlaceHolder = 3
            val placeHolderLength = when (resList.size){
                1 -> 4
                2 -> 6
                else -> 3
            }

            // the leading placeholder characters get replaced by icon spans
            val strIcons = Logger.getSpaces(placeHolderLength) + strTitle

            val ss = SpannableString(strIcons)

            var currentIconPos = 2
            for (currentItemType in resList) {

                val icon = when (currentItemType) {
                    TimeManagerActivity1.ItemType.Attachments -> R.drawable.paperclip
                    else -> 0
                }

                val iconSpan = ImageSpan(context, icon, ImageSpan.ALIGN_BASELINE)

                // Each further icon would sit two positions to the right, so a second one would
                // span index 4 up to 5.
                ss.setSpan(iconSpan, currentIconPos, startPosPlaceHolder, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                currentIconPos = currentIconPos + 2
                startPosPlaceHolder = startPosPlaceHolder + 2
            }


            return ss
        }

        /**
         * True when any of the four attachment counts for this note row is above zero.
         */
        fun hasAttachments(strRowId: String, mDbHelper: TaskDatabase): Boolean {

            val tablename = TaskDatabase.TABLE_NOTES
            val hasAttachmentPhotos = mDbHelper.countPhotos(strRowId, tablename)
            val hasAttachmentCalls = mDbHelper.countCalls(strRowId, tablename)
            val hasAttachmentNotes = mDbHelper.countNotes(strRowId, tablename)
            val hasAttachmentFiles = mDbHelper.countFiles(strRowId, tablename)

            return  (hasAttachmentPhotos > 0 || hasAttachmentCalls > 0 || hasAttachmentNotes > 0 || hasAttachmentFiles > 0)

        }

    }
}
