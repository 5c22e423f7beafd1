/*
 * A ScrollView that forwards its activity to one TouchListener: each touch event seen by the
 * intercept check goes to onTouch, and each scroll change calls onTouchTarget with null. Nothing
 * is forwarded while no listener is set, and the base ScrollView results are returned unchanged,
 * so scrolling and interception behave as normal.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.selnevik.egoTimer.UI.callback.TouchListener;

public class ExpScrollView extends ScrollView {

	TouchListener listener;

	public ExpScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExpScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpScrollView(Context context) {
		super(context);
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

		// The intercept check runs before children receive the event, so the listener also sees
		// touches that a child goes on to handle.
		if (listener != null)
			listener.onTouch(event);

        return super.onInterceptTouchEvent(event);
    }
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		Log.e("", "onScrollChanged" );

		// A null target signals scroll movement rather than a touch on a particular view.
		if (listener != null)
			listener.onTouchTarget(null);
		
		
	}

	public void setOnScrollChangedListener(TouchListener listener) {
		this.listener = listener;

	}

}
