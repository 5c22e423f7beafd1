/*
 * Swaps a goal row's image while it is pressed and, on release, clears the finder's main text and
 * opens the goal for this row's id.
 */
package com.selnevik.egoTimer.MinorActivities

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.selnevik.egoTimer.R

class GoalRowTouchListener internal constructor(
    private val imageView: ImageView,
    private val finder: MyGoalFinder,
    private val myRowId: String
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            imageView.setImageResource(R.drawable.status1_desired)
        } else {
            imageView.setImageResource(R.drawable.status_bg)
            // Moves and cancels only restore the background, and only the final lift opens the
            // goal.
            if (event.action == MotionEvent.ACTION_UP) {
                val GoalsTitle = finder.mainEditText
                GoalsTitle!!.setText("")
                finder.onOpenGoal(myRowId)
            }
        }
        // Consuming every event keeps the gesture's later events, including ACTION_UP, coming
        // here.
        return true
    }
}
