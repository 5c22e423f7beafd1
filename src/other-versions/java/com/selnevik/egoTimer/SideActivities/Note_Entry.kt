/*
 * Screen for editing the text of one note and returning it to the activity that started it.
 * onCreate builds the themed layout, wires the save and cancel buttons, sizes the text field for
 * tablets and restores text kept across recreation. Each onResume reads the intent extras (title,
 * row id, provider position, cursor) and then focuses the field with the keyboard shown. Save
 * returns the text, row id and provider position under RESULT_CODE. Cancel closes at once when the
 * text still matches the title that was passed in, and otherwise asks before discarding.
 */
package com.selnevik.egoTimer.SideActivities

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.selnevik.egoTimer.Helpers.ConnectivityChecker
import com.selnevik.egoTimer.Helpers.ConnectivityChecker.ScreenSize
import com.selnevik.egoTimer.Helpers.Settings2
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.UI.KeyboardHelper
import com.selnevik.egoTimer.UI.LayoutHelper
import com.selnevik.egoTimer.UI.Theme
import com.selnevik.egoTimer.UI.ThemeColors
import com.selnevik.egoTimer.UI.TouchListener

import o2.ConfirmDialog

class Note_Entry : AppCompatActivity() {

    private lateinit var settings: Settings2
    private lateinit var noteText: EditText
    /**
     * Position handed in by the caller and sent back unchanged on save; 0 when the extra is
     * absent.
     */
    private var calendarProviderPos = 0
    private var textColor = 0
    /**
     * Cursor target for focusEditText; -1 means put the cursor at the end of the text.
     */
    private var cursorPosition = -1
    /**
     * Row id from the caller, echoed back in the result so the caller can tell which note was
     * edited.
     */
    private var rowId = ""
    /**
     * Text the editor opened with; handleCancel compares against it to decide whether there are
     * edits to lose.
     */
    private var originalTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        settings = Settings2(this)
        requestedOrientation = settings.preferredOrientation

        setContentView(R.layout.noteentry)
        val root = findViewById<ViewGroup>(R.id.NOTEENTRYMAINROOT)
        LayoutHelper.setupLayout(this, root)
        findViewById<View>(R.id.NOTEENTRYMAINROOT).setBackgroundResource(Theme.getScreenBackground())

        textColor = ThemeColors.getTextColor()

        noteText = findViewById(R.id.noteet)
        ThemeColors.styleEditText(noteText)
        LayoutHelper.setupMenu(null, findViewById(R.id.notneentry_menu), settings, this)

        setupSaveButton()
        setupCancelButton()
        adjustLayoutForScreen()

        // Brings back the text that onSaveInstanceState stored when the activity is recreated.
        if (savedInstanceState != null) {
            val saved = savedInstanceState.getString(EXTRA_SAVED_TEXT)
            if (saved != null) {
                noteText.setText(saved)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the extras are read again and the keyboard reappears after
        // returning to this screen.
        restoreFocus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        noteText = findViewById(R.id.noteet)
        outState.putString(EXTRA_SAVED_TEXT, noteText.text.toString())
    }

    private fun restoreFocus() {
        loadIntentExtras()
        focusEditText(noteText)
    }

    private fun loadIntentExtras() {
        val intent = intent
        intent.run {
            if (hasExtra(EXTRA_TITLE)) {
                getStringExtra(EXTRA_TITLE)?.let {
                    noteText.setText(it)
                    originalTitle = it
                }
                // The title extra is removed after its first use, so a later resume does not
                // overwrite the user's edits with the original title.
                removeExtra(EXTRA_TITLE)
            } else {
                originalTitle = ""
            }
            rowId = if (hasExtra(EXTRA_ROW_ID)) {
                getStringExtra(EXTRA_ROW_ID).toString()
            } else ""

            calendarProviderPos = if (hasExtra(EXTRA_CALENDAR_PROVIDER_POS)) {
                getIntExtra(EXTRA_CALENDAR_PROVIDER_POS, 0)
            } else 0

            if (hasExtra(EXTRA_CURSOR_POSITION)) {
                val posStr = getStringExtra(EXTRA_CURSOR_POSITION)
                // The cursor extra arrives as a String. For example, "12" gives 12, while a
                // missing or non-numeric value throws and falls back to -1, which means the end of
                // the text.
                cursorPosition = try {
                    Integer.parseInt(posStr!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    -1
                }
            } else {
                cursorPosition = -1
            }
        }
    }

    private fun handleCancel() {
        KeyboardHelper.hideKeyboard(this, noteText)
        // With unchanged text there is nothing to lose, so the screen closes without a prompt and
        // without setting a result.
        if (originalTitle == noteText.text.toString()) {
            finish()
        } else {
            showDiscardDialog()
        }
    }

    private fun saveAndFinish() {
        val note = noteText.text.toString()
        note?.let {
            val result = Intent()
            result.putExtra(EXTRA_TITLE, it)
            result.putExtra(EXTRA_ROW_ID, rowId)
            result.putExtra(EXTRA_CALENDAR_PROVIDER_POS, calendarProviderPos)
            // Only this path sets a result. Cancel and discard finish without one, so the caller
            // sees no RESULT_CODE in those cases.
            setResult(RESULT_CODE, result)
        }
        KeyboardHelper.hideKeyboard(this, noteText)
        finish()
    }

    private fun setupCancelButton() {
        val background = ThemeColors.getBackgroundRes()
        val pressedColor = ThemeColors.getPressedColor()

        findViewById<View>(R.id.noteentry_cancel).apply {
            setBackgroundResource(background)
            this@Note_Entry.findViewById<TextView>(R.id.noteentry_cancel_text).setTextColor(textColor)
            if (Theme.isDarkTheme()) {
                this@Note_Entry.findViewById<ImageView>(R.id.noteentry_cancel_image).setImageResource(R.drawable.ic_menu_cancel_white)
            } else {
                this@Note_Entry.findViewById<ImageView>(R.id.noteentry_cancel_image).setImageResource(R.drawable.ic_menu_cancel)
            }
            // handleCancel is passed to TouchListener as the action, together with the normal
            // background and the pressed color.
            setOnTouchListener(
                TouchListener({ handleCancel() }, background, pressedColor)
            )
        }
    }

    fun showDiscardDialog() {
        // Shows a confirmation with an empty title and a data-loss warning. The first callback
        // closes the editor and drops the edits; the second only dismisses, so the user keeps
        // editing.
        ConfirmDialog(this, LayoutHelper.getDialogTheme(this)).apply {
            val message = this@Note_Entry.getString(R.string.warning_data_loss)
            prepare()
            configure(
                "",
                message,
                {
                    this@Note_Entry.finish()
                    dismiss()
                },
                {
                    dismiss()
                }
            )
            show()
        }
    }

    private fun setupSaveButton() {
        val background = ThemeColors.getBackgroundRes()
        val pressedColor = ThemeColors.getPressedColor()

        findViewById<View>(R.id.noteentry_save).apply {
            setBackgroundResource(background)
            this@Note_Entry.findViewById<TextView>(R.id.noteentry_save_text).setTextColor(textColor)
            if (Theme.isDarkTheme()) {
                this@Note_Entry.findViewById<ImageView>(R.id.noteentry_save_image).setImageResource(R.drawable.ic_menu_done_white)
            } else {
                this@Note_Entry.findViewById<ImageView>(R.id.noteentry_save_image).setImageResource(R.drawable.ic_menu_done_320)
            }
            setBackgroundResource(background)
            // Touching the save button stores the result and closes, with no confirmation step.
            setOnTouchListener(
                TouchListener({ saveAndFinish() }, background, pressedColor)
            )
        }
    }

    private fun adjustLayoutForScreen() {
        // On tablets the field's height and margins depend on screen size and on
        // ConnectivityChecker.isConnected(). For example, a seven-inch screen gets 400dp height
        // and a 50dp top margin when not connected, but 200dp and 20dp when connected. Sizes other
        // than seven or ten inch keep the layout's defaults, including text size. Phone layouts
        // only set 18sp.
        if (settings.useTabletLayout()) {
            val screenSize = ConnectivityChecker.screenSize(this)
            val conn = ConnectivityChecker(this)
            val wifiConnected = conn.isConnected()

            if (!wifiConnected) {
                when (screenSize) {
                    ScreenSize.SevenInch -> {
                        (noteText.layoutParams as LinearLayout.LayoutParams).apply {
                            height = LayoutHelper.dpToPx(this@Note_Entry, 400)
                            topMargin = LayoutHelper.dpToPx(this@Note_Entry, 50)
                            bottomMargin = LayoutHelper.dpToPx(this@Note_Entry, 10)
                            noteText.layoutParams = this
                        }
                        noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                    }

                    ScreenSize.TenInch -> {
                        (noteText.layoutParams as LinearLayout.LayoutParams).apply {
                            height = LayoutHelper.dpToPx(this@Note_Entry, 500)
                            topMargin = LayoutHelper.dpToPx(this@Note_Entry, 50)
                            bottomMargin = LayoutHelper.dpToPx(this@Note_Entry, 10)
                            noteText.layoutParams = this
                        }
                        noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                    }

                    else -> {}
                }
            } else {
                when (screenSize) {
                    ScreenSize.SevenInch -> {
                        (noteText.layoutParams as LinearLayout.LayoutParams).apply {
                            height = LayoutHelper.dpToPx(this@Note_Entry, 200)
                            topMargin = LayoutHelper.dpToPx(this@Note_Entry, 20)
                            bottomMargin = LayoutHelper.dpToPx(this@Note_Entry, 10)
                            noteText.layoutParams = this
                        }
                        noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                    }

                    ScreenSize.TenInch -> {
                        (noteText.layoutParams as LinearLayout.LayoutParams).apply {
                            height = LayoutHelper.dpToPx(this@Note_Entry, 200)
                            topMargin = LayoutHelper.dpToPx(this@Note_Entry, 30)
                            bottomMargin = LayoutHelper.dpToPx(this@Note_Entry, 10)
                            noteText.layoutParams = this
                        }
                        noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                    }

                    else -> {
                    }
                }
            }
        } else {
            noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        }
    }

    /**
     * Requests focus, then places the cursor. -1 moves it to the end of any text. A value from 1
     * up to the text length puts it there, so 4 lands after the fourth character. Zero or a value
     * past the end, such as 15 in a 10-character text, leaves the selection as it is. The view
     * must not be null, or the !! throws.
     */
    fun focusEditText(view: EditText?) {
        view!!.requestFocus()
        when {
            cursorPosition == -1 -> {
                val cilen = view.text.length
                if (cilen > 0) view.setSelection(cilen)
            }
            cursorPosition > 0 && cursorPosition <= view.text.length -> {
                view.setSelection(cursorPosition)
            }
        }
        KeyboardHelper.showKeyboard(this, view)
    }

    companion object {
        /**
         * Result code the caller checks to recognise a saved note.
         */
        val RESULT_CODE = 56
        /**
         * Key used both for the incoming starting text and for the edited text in the result.
         */
        val EXTRA_TITLE = "note_title"
        val EXTRA_CALENDAR_PROVIDER_POS = "note_calendar_provider_pos"
        val EXTRA_ROW_ID = "note_rowId"
        val EXTRA_CURSOR_POSITION = "note_cursor_position"
        /**
         * Bundle key for the instance state only; callers never use it.
         */
        private val EXTRA_SAVED_TEXT = "saved_text"
    }
}
