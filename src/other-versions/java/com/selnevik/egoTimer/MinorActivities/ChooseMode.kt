package com.selnevik.egoTimer.MinorActivities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selnevik.egoTimer.Helpers.ActivityHelper
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.Settings
import com.selnevik.egoTimer.ToDoList
import com.selnevik.egoTimer.UI.LayoutHelper

class ChooseMode : AppCompatActivity() {
    private lateinit var firstModeButton: RadioButton
    private lateinit var secondModeButton: RadioButton
    private lateinit var modeDescription: TextView
    private lateinit var currentMode: String

    private lateinit var helper: ActivityHelper

    private fun saveModeAndOpen(firstModeSelected: Boolean) {
        if (firstModeSelected) {
            saveMode(Settings.privateMode())
            startActivity(Intent(this, ToDoList::class.java))
        } else {
            saveMode(Settings.collabMode())
            startActivity(Intent(this, ToDoList::class.java))
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.choose_mode)
        LayoutHelper.setupScreen(this, this.findViewById<View>(R.id.screen_root) as ViewGroup)
        helper = ActivityHelper(this)
        currentMode = Settings.privateMode()
        val saveButton: View? = this.findViewById(R.id.button1)
        modeDescription = this.findViewById<View>(R.id.mode_description_text) as TextView
        firstModeButton = this.findViewById<View>(R.id.radioButton1) as RadioButton
        secondModeButton = this.findViewById<View>(R.id.radioButton2) as RadioButton
        // The first button starts checked, so saving without touching either button stores the
        // private mode.
        firstModeButton.isChecked = true
        secondModeButton.isChecked = false

        firstModeButton.setOnClickListener {
            modeDescription.text = getString(R.string.choose_mode_text_private_mode)
            firstModeButton.isChecked = true
            secondModeButton.isChecked = false
        }
        secondModeButton.setOnClickListener {
            modeDescription.text = getString(R.string.choose_mode_text_collab_mode)
            secondModeButton.isChecked = true
            firstModeButton.isChecked = false
        }

        saveButton?.setOnClickListener { saveModeAndOpen(firstModeButton.isChecked) }
        // The background is orange while pressed and dark on every other action. Returning false
        // lets the click listener still receive the tap.
        saveButton?.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.bg_button_transparentorange)
            } else {
                v.setBackgroundResource(R.drawable.bg_button_transparentdark)
            }
            false
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        LayoutHelper.updateTheme(this)
        LayoutHelper.updateWindow(this)
    }

    /**
     * apply commits the change to memory at once and writes it to disk in the background. The key
     * "MODE" is the only value this screen stores.
     */
    fun saveMode(mode: String?) {
        val settings = getSharedPreferences(Settings.preferencesName(), Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString("MODE", mode)
        editor.apply()
    }

}
