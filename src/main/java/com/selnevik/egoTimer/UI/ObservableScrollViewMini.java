package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.selnevik.egoTimer.UI.callback.ScrollListener;

/**
 * ScrollView that tells its listener when it is scrolled to the top (onScrollStart) and when it
 * is scrolled to the bottom (onScrollChanged), so a list can load more rows at either end.
 */
public class ObservableScrollViewMini extends ScrollView {

	ScrollListener listener;

	public ObservableScrollViewMini(Context context) {
		super(context);
	}

	public ObservableScrollViewMini(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollViewMini(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollListener listener) {
		this.listener = listener;
	}

	/**
	 * Nothing fires without a listener or when only the horizontal offset changed. At t == 0 only
	 * onScrollStart fires.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener == null || t == oldt) {
			return;
		}
		if (t == 0) {
			listener.onScrollStart();
			return;
		}
		// The last child's bottom is the content end. With height 800 and child bottom 2000, this
		// fires once t >= 1200.
		View child = getChildAt(getChildCount() - 1);
		if (child != null && t + getHeight() >= child.getBottom()) {
			listener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
}
