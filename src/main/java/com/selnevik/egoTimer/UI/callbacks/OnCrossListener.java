package com.selnevik.egoTimer.UI.callbacks;

import android.view.View;

/**
 * Receives the gestures of a list holder: a cross (or tap) at a row and a swipe.
 */
public interface OnCrossListener {

    /**
     * TaskListHolder always passes onTap true, and INVALID_POSITION when the stroke starts off the
     * list.
     */
    void onCross(int position, int x, int y, boolean onTap, View v);

    void onSwipe(View v);
}
