/*
 * Swaps the back button image to its pressed look while a touch is down, and back to normal on any
 * other touch action.
 */
package com.selnevik.egoTimer.MinorActivities

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.selnevik.egoTimer.UI.Theme

public class PressImageListener(val image: ImageView) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            image.setImageResource(Theme.getBackButtonImage(true))
        } else {
            image.setImageResource(Theme.getBackButtonImage(false))
        }
        // Returns false so that click listeners still receive the touch.
        return false
    }
}
