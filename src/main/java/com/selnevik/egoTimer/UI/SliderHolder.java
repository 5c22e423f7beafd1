package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Holds the category panel. It reads the strokes a TaskListHolder reads: a stroke across the panel
 * reaches onCross, which closes it.
 */
public class SliderHolder extends TaskListHolder {

	/**
	 * Only constructors here, so any change to TaskListHolder's stroke rules also changes this
	 * panel.
	 */
	public SliderHolder(Context context) {
		super(context);
	}

	public SliderHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SliderHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
