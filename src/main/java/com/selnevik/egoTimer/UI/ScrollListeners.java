package com.selnevik.egoTimer.UI;

import android.view.MotionEvent;

/**
 * Listener types of ObservableScrollView beside UI.callback.ScrollListener.
 */
public class ScrollListeners {

	/**
	 * Told of every touch event on the scroll view, so a sideways swipe or a tap on a row can be
	 * handled while the view itself scrolls vertically.
	 */
	public interface DragListener {

		/**
		 * Called after the scroll view has handled the event.
		 */
		void onDrag(MotionEvent event);

	}

}
