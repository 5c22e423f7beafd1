/*
 * Shows a pressed image while a finger is down on an ImageView, and fires the callback with the
 * tag when the finger lifts near where it went down. The touch-down point, slop, image resources,
 * callback, tag and consumeTouch are inherited from TouchFeedbackListener. ACTION_DOWN records the
 * start, and each later event measures drift from it.
 */
package com.selnevik.egoTimer.UI;

import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;

import com.selnevik.egoTimer.UI.callback.ResultListener;

/**
 * Image button touch helper that extends TouchFeedbackListener.
 */
public class ImageTouchListener extends TouchFeedbackListener {

	public ImageTouchListener(ResultListener callback, int normalResId,
			int pressedResId) {
		super(callback, normalResId, pressedResId);
	}

	public ImageTouchListener(ResultListener callback, Object tag,
			int normalResId, int pressedResId, int touchMode) {
		super(callback, tag, normalResId, pressedResId, touchMode);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		ImageView imageView = (ImageView) view;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			imageView.setImageResource(pressedResId);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int dx = (int) Math.abs(downX - event.getX());
			int dy = (int) Math.abs(downY - event.getY());
			// Drift beyond slop on either axis cancels the press: the normal image comes back and
			// false leaves the move unhandled here.
			if (dx > slop || dy > slop) {
				imageView.setImageResource(normalResId);
				return false;
			}
			imageView.setImageResource(pressedResId);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			int dx = (int) Math.abs(downX - event.getX());
			int dy = (int) Math.abs(downY - event.getY());
			// With slop 10, a release 4 px right and 12 px down restores nothing and fires
			// nothing.
			if (dx <= slop && dy <= slop) {
				imageView.setImageResource(normalResId);
				imageView.playSoundEffect(SoundEffectConstants.CLICK);
				callback.onResult(tag);
			}
		} else {
			// Any other action, such as a cancel, restores the normal image.
			imageView.setImageResource(normalResId);
			return false;
		}

		return consumeTouch;
	}
}
