/*
 * ScrollView that takes over a touch gesture only when it is mainly vertical, leaving horizontal
 * drags to child views, and draws no fading edges.
 */
package com.selnevik.egoTimer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class myScrollView_Cal extends ScrollView {

    private GestureDetector gestureDetector = new GestureDetector(
            new ScrollListener());

    public myScrollView_Cal(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // super runs first, so the detector sees only events the base class would intercept.
        // Example: distanceY 12, distanceX 5 gives true and the scroll view takes the gesture.
        return super.onInterceptTouchEvent(event)
                && this.gestureDetector.onTouchEvent(event);
    }

    class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
