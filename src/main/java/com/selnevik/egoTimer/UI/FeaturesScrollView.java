/*
 * A ScrollView that forwards its touch and scroll activity to one TouchListener. Touch events seen
 * by the intercept check go to onTouch, as do up events that reach the view's own touch handling.
 * Each scroll change calls onTouchTarget with null. Every call is skipped while no listener is
 * set, and all base results are returned unchanged. Each intercepted and each handled event is
 * also logged.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.selnevik.egoTimer.UI.callback.TouchListener;

public class FeaturesScrollView extends ScrollView {

	TouchListener listener;

	public FeaturesScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FeaturesScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FeaturesScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {


		Log.e("FeaturesScrollView", "ON INTERCEPT TOUCH EVENT " + event.getAction());

		// The intercept check runs before children get the event, so the listener sees touches
		// that a child goes on to handle.
		if (listener != null)
			listener.onTouch(event);

		return super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		Log.e("", "onScrollChanged");

		// A null target signals scroll movement rather than a touch on a particular view.
		if (listener != null)
			listener.onTouchTarget(null);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.e("FeaturesScrollView", "FEATURES SCROLL VIEW onTouchEvent " + event.getAction());

		// Forwarding ACTION_UP here lets the listener learn a gesture ended once the scroll view
		// handles the gesture itself and the intercept check is no longer consulted.
		if (event.getAction() == MotionEvent.ACTION_UP) {

			if (listener != null)
				listener.onTouch(event);

		}

		return super.onTouchEvent(event);
	}

	/**
	 * Passing null stops all forwarding.
	 */
	public void setOnScrollChangedListener(TouchListener listener) {
		this.listener = listener;

	}

}
