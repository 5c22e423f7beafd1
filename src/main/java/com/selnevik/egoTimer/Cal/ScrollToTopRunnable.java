/*
 * Scrolls the owner's scroll view to the target's top offset within its parent, either smoothly or
 * at once depending on owner.smooth. An offset of zero or below leaves the scroll position
 * untouched.
 */
package com.selnevik.egoTimer.Cal;

import android.widget.ScrollView;

class ScrollToTopRunnable implements Runnable {

	final ScrollOnLayoutListener owner;

	ScrollToTopRunnable(ScrollOnLayoutListener owner) {

		this.owner = owner;
	}

	@Override
	public void run() {

		int scrollPos;

		scrollPos = owner.target.getTop();

		if (scrollPos < 0)
			scrollPos = 0;

		if (scrollPos != 0) {

			if (owner.smooth) {
				owner.scrollView.smoothScrollTo(0, scrollPos);
			} else {
				owner.scrollView.scrollTo(0, scrollPos);
			}

		}
	}
}
