/*
 * An EditText that reports its current text to a registered TextEntryListener when Back is
 * released while the input method has focus, then lets normal Back handling go on.
 */
package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditText_BE extends EditText {

	private TextEntryListener listener;

	public EditText_BE(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EditText_BE(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditText_BE(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the ACTION_UP of Back fires the callback, so one press reports the text once rather
		// than on both down and up.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			if (event.getAction() == KeyEvent.ACTION_UP) {

				if (listener != null) {

					listener.onTextEntered(this, getText().toString());
				}
			}
		// The event is still passed to super, so default Back handling is unchanged.
		return super.onKeyPreIme(keyCode, event);
	}

	/**
	 * Passing null stops the callback.
	 */
	public void setOnEditTextListener(TextEntryListener listener) {

		this.listener = listener;

	}

}
