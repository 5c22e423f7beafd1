/*
 * Shows the pressed home icon while a finger is down and the normal icon on every other touch
 * action, including moves; returning false lets click listeners still fire.
 */
package com.selnevik.egoTimer.MinorActivities

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import com.selnevik.egoTimer.UI.Theme

class HomeImageTouchListener(private val image: ImageView) : View.OnTouchListener {
	override fun onTouch(v: View?, event: MotionEvent): Boolean {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.image.setImageResource(
				Theme.getHomeIcon(
					true
				)
			)
		} else {
			this.image.setImageResource(
				Theme.getHomeIcon(
					false
				)
			)
		}
		return false
	}
}
