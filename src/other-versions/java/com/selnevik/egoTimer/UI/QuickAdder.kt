/*
 * Quick-add dialog activity whose behavior comes through overrides of Activity_Template1. onCreate
 * applies theme, screen and language settings before inflating the layout, and every onResume
 * refocuses input and raises the keyboard on eText.
 */
package com.selnevik.egoTimer.UI

import android.os.Bundle
import android.widget.EditText
import com.selnevik.egoTimer.MinorActivities.Activity_Template1
import com.selnevik.egoTimer.R
import com.selnevik.egoTimer.Settings

class QuickAdder : Activity_Template1() {
    /**
     * Submitting closes the helper from getActivityHelper, whose !! requires it to be non-null,
     * then finishes the activity.
     */
    override fun onTextSubmitted(dump: String) {
        val helper = getActivityHelper()
        helper!!.close()
        finish()
    }


    override fun onToggleChanged(isChecked: Boolean) {
        // do nothing special
    }

    override fun onSyncChanged(isChecked: Boolean, changedManually: Boolean) {
    }

    override fun focusInput() {
        super.focusInput()

        initInput()

        val e = findViewById<EditText>(R.id.eText)
        KeyboardHelper.showKeyboard(this, e, 500)
    }

    /**
     * Leaving delegates to the template's save.
     */
    override fun saveAndExit() {
        save()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LayoutHelper.applyTheme(this)
        LayoutHelper.applyScreenSettings(this)
        Settings.applyLanguage(getSettings()!!.getLanguage())
        setContentView(R.layout.dialog_quick_add)
        LayoutHelper.setupRootView(this, findViewById(R.id.rlayMain))

    }


    override fun onPause() {
        super.onPause()
    }


    override fun onResume() {
        super.onResume()

        focusInput()
    }
}
