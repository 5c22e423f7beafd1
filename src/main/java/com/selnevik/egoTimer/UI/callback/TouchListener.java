package com.selnevik.egoTimer.UI.callback;

import android.view.MotionEvent;

/**
 * Observes the touches of a scroll view; onTouchTarget is called when it scrolls.
 */
public interface TouchListener {

    void onTouch(MotionEvent event);

    void onTouchTarget(Object obj);
}
