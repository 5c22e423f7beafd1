package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.view.MotionEvent;

import com.selnevik.egoTimer.UI.ScrollListeners.DragListener;

/**
 * ObservableScrollViewMini that also hands its touch events to a DragListener (the agenda uses it
 * for sideways swipes and row taps).
 */
public class ObservableScrollView extends ObservableScrollViewMini {

	DragListener dragListener;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public void setHorizontalScrollListener(DragListener listener) {
		this.dragListener = listener;
	}

	/**
	 * The scroll view handles the event first. The listener then sees every event, consumed or
	 * not, and never changes the result.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		if (dragListener != null) {
			dragListener.onDrag(ev);
		}
		return handled;
	}
}
