package com.selnevik.egoTimer.UI.callback;

import android.widget.ScrollView;

/**
 * Told when a scroll view reaches its top (onScrollStart) and when it scrolls.
 */
public interface ScrollListener {

    void onScrollStart();

    /**
     * ObservableScrollViewMini calls this only when scrolled to the bottom.
     */
    void onScrollChanged(ScrollView scrollView, int x, int y, int oldX, int oldY);
}
