/*
 * Waits for one global layout pass, then unregisters itself and posts a ScrollToTopRunnable to the
 * scroll view, so the scroll reads the target's position after layout has placed it. Removing
 * itself first keeps later layouts from scrolling again.
 */
package com.selnevik.egoTimer.Cal;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

final class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final View target;
	final ScrollView scrollView;
	final ViewGroup group;
	final boolean smooth;

	ScrollOnLayoutListener(ViewGroup container, ScrollView scrollView, View targetView, boolean smoothScroll) {

		this.group = container;
		this.scrollView = scrollView;
		this.target = targetView;
		this.smooth = smoothScroll;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {

		ViewTreeObserver vto = group.getViewTreeObserver();

		vto.removeGlobalOnLayoutListener(this);
		scrollView.post(new ScrollToTopRunnable(this));
	}
}
