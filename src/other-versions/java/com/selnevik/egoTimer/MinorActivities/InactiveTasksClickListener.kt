/*
 * Opens the inactive-task list on click, but only when the count captured at construction is above
 * zero.
 */
package com.selnevik.egoTimer.MinorActivities

import android.view.View

class InactiveTasksClickListener(private val count: Int, private val act: Review1) : View.OnClickListener {
	override fun onClick(v: View?) {
		if (count > 0) {
			this.act.openReviewList("inactive")
		}
	}
}
