/*
 * Swaps the add icon to its pressed image when a touch goes down and back to the normal image on
 * any other touch event.
 */
package com.selnevik.egoTimer.MinorActivities

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.selnevik.egoTimer.R

internal class ImageTouchListener(private val imageView: ImageView) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == android.view.MotionEvent.ACTION_DOWN) {
            imageView.setImageResource(R.drawable.ic_content_add_holo_dark_p)

        } else {
            imageView.setImageResource(R.drawable.ic_content_add_holo_dark)
        }

        // Returning false lets the view's click listener still fire.
        return false

    }

}
