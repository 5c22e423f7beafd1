package com.selnevik.egoTimer.UI;

import android.app.Activity;

import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;

/**
 * One-button message dialogs, such as hints.
 */
public class DialogHelper {

    /**
     * Shows the message with an OK button; OK closes the dialog and then calls the listener, if
     * any.
     */
    public static void showConfirmDialog(Activity activity, String message, final ResultListener listener) {
        final ConfirmDialog dialog = new ConfirmDialog(activity, ViewHelpers.getDisplayWidth(activity));
        dialog.createDialog(null, message, new ResultListener() {
            @Override
            public void onResult(Object result) {
                // The dialog closes before the listener runs.
                dialog.dismiss();
                // With no listener, OK only closes the dialog.
                if (listener != null) {
                    listener.onResult(null);
                }
            }
        }, null);
        dialog.show();
    }
}
