package com.selnevik.egoTimer.UI;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Shows and hides the soft keyboard for a view.
 */
public class KeyboardUtil {

    /**
     * Focus comes first because showSoftInput acts on the view that holds input focus; without it
     * the request can do nothing.
     */
    public static void showKeyboard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A null view is ignored, so callers may pass a view that was never found.
     */
    public static void hideKeyboard(Context context, View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Posted to the main looper, so showKeyboard runs on the UI thread whatever thread calls this,
     * after delayMillis.
     */
    public static void showKeyboardDelayed(final Context context, final View view, int delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(context, view);
            }
        }, delayMillis);
    }

    /**
     * Waits for the current touch or layout pass to finish before hiding.
     */
    public static void hideKeyboardDelayed(final Context context, final View view) {
        // The delay is fixed at 100 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideKeyboard(context, view);
            }
        }, 100);
    }

    /**
     * Touching or focusing the field no longer opens the keyboard; the caller opens it itself.
     */
    public static void disableKeyboardOnTouch(EditText editText) {
        editText.setShowSoftInputOnFocus(false);
    }
}
