/*
 * The main notes screen, built on Notes. It adds an options menu that opens settings or feedback,
 * and a header arrow that opens Review1 and swaps its icon while pressed. It also turns off the
 * add button and registers each deleted note for cloud sync. When the settings name the
 * time-manager start screen, loading hands off to TimeManagerActivity1 and finishes this screen.
 */
package com.selnevik.egoTimer.MinorActivities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.selnevik.egoTimer.Cloud.CloudSync
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.Settings
import com.selnevik.egoTimer.TimeManagerActivity1
import com.selnevik.egoTimer.UI.Theme

class Notes_Main : Notes() {

    /**
     * Shows downRes on ACTION_DOWN and upRes for any other action, such as move, up or cancel.
     * Returning false lets the view's click listener still fire.
     */
    private class IconTouchListener(
        private val imageView: ImageView,
        private val downRes: Int,
        private val upRes: Int
    ) : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) {
                imageView.setImageResource(downRes)
            } else {
                imageView.setImageResource(upRes)
            }
            return false
        }
    }

    companion object {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.settings, menu)
        return true
    }

    /**
     * Returns true for every item, including ids it does not handle.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == R.id.menu_action_settings -> openSettings()
            item.itemId == R.id.action_feedback -> openFeedback()
        }
        return true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        onFocusIdle()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun updateHeaderIcon() {
        val imageRedos = findViewById<ImageView>(R.id.imageArrowRight)
        // The click listener opens the review screen, and the touch listener set below only swaps
        // the icon, because it does not consume the event.
        imageRedos.setOnClickListener { openReview() }

        imageRedos.setImageResource(Theme.ThemeValues.getArrowIconRes(getSettings()!!.getThemeId()))
        val downRes = Theme.ThemeValues.getArrowIconPressedRes(getSettings()!!.getThemeId())
        val upRes = Theme.ThemeValues.getArrowIconRes(getSettings()!!.getThemeId())
        imageRedos.setOnTouchListener(IconTouchListener(imageRedos, downRes, upRes))
    }

    override fun setupAddButton() {
        // Disabled for Notes_Main.
    }

    override fun openSettings() {
        startActivity(Intent(this, Settings::class.java))
    }

    fun openFeedback() {
        startActivity(Intent(this, Feedback::class.java))
    }

    fun openReview() {
        startActivity(Intent(this, Review1::class.java))
    }

    /**
     * Besides removing the row, the row id is registered with the NOTES data type so that the sync
     * can take the deletion into account.
     */
    override fun deleteNote(rowId: String) {
        getDatabase()!!.deleteNote(rowId)
        getActivityHelper()!!.registerDeletion(rowId, CloudSync.CloudDataType.NOTES)
    }

    override fun onLoadContent() {
        super.onLoadContent()

        setInputLayoutListener(findViewById<LinearLayout>(R.id.root_note_input_layout))
        findViewById<View>(R.id.done_layout).visibility = View.VISIBLE
        // After the time-manager screen is started and this one finishes, applyColors still runs
        // on the finishing activity.
        if (getSettings()!!.getStartScreen() == Settings.timeManagerStartScreen()) {
            startActivity(Intent(this, TimeManagerActivity1::class.java))
            finish()
        }

        applyColors()
    }

    private fun onFocusIdle() {
    }

    private fun applyColors() {
        val topLayout: View = findViewById(R.id.new_activity_main_topLayout)
        val textFront = findViewById<TextView>(R.id.textFront)
        val leftMenu: View = findViewById(R.id.leftMenuFrame)

        textFront.setTextColor(Theme.ThemeValues.getTitleTextColor())
        leftMenu.setBackgroundResource(Theme.ThemeValues.getMenuBackground())
        topLayout.setBackgroundResource(Theme.ThemeValues.getNotesTopBackground())

        // The back button may be missing from the layout; INVISIBLE hides it but keeps its space
        // in the layout.
        val backButton = findViewById<View?>(R.id.btn_settings_back)
        if (backButton != null) {
            backButton.visibility = View.INVISIBLE
        }
    }
}
