package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.selnevik.egoTimer.UI.callbacks.OnCrossListener;

/**
 * Holds the task list and reads two strokes over it: a stroke across a row crosses that task out
 * (onCross with the list position under the stroke's start, or INVALID_POSITION off the list), and a
 * stroke that starts at the right edge and runs left pulls the category panel in (onSwipe). A stroke
 * counts when it runs horizontally for a quarter of the width. Taps, long presses and vertical
 * scrolls go on to the list.
 */
public class TaskListHolder extends RelativeLayout {

	OnCrossListener crossListener;

	float downX;
	float downY;
	/**
	 * Whether the current gesture has become a horizontal stroke. It is reset on every down, up
	 * and cancel.
	 */
	boolean stroking = false;

	public TaskListHolder(Context context) {
		super(context);
	}

	public TaskListHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TaskListHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnCrossListener(OnCrossListener listener) {
		this.crossListener = listener;
	}

	/**
	 * Returning true takes the rest of the gesture from the list and sends it to onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		track(event);
		return stroking;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always true, so the holder keeps receiving the events of a gesture it has claimed.
		super.onTouchEvent(event);
		track(event);
		return true;
	}

	private void track(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			stroking = false;
		} else if (action == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(event.getX() - downX);
			float dy = Math.abs(event.getY() - downY);
			// The stroke must pass the touch slop and run more than twice as far sideways as down.
			// For example, 40 px across with 25 px down does not count (40 < 50).
			if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > 2 * dy) {
				stroking = true;
			}
		} else if (action == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			if (stroking && crossListener != null && Math.abs(dx) >= getWidth() / 4f) {
				// A leftward stroke that starts in the right eighth is a swipe. At width 800 it
				// must start at x >= 700 and run 200 px. Any other qualifying stroke crosses at
				// its start point.
				if (dx < 0 && downX >= getWidth() * 7 / 8f) {
					crossListener.onSwipe(this);
				} else {
					crossListener.onCross(positionAt((int) downX, (int) downY), (int) downX, (int) downY, true, this);
				}
			}
			stroking = false;
		} else if (action == MotionEvent.ACTION_CANCEL) {
			stroking = false;
		}
	}

	/**
	 * Uses the first visible AbsListView child, with the point shifted into that child's frame.
	 */
	private int positionAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AbsListView && child.getVisibility() == View.VISIBLE) {
				return ((AbsListView) child).pointToPosition(x - child.getLeft(), y - child.getTop());
			}
		}
		return AdapterView.INVALID_POSITION;
	}
}
