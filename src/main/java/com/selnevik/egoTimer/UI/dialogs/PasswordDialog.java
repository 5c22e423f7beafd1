package com.selnevik.egoTimer.UI.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;

import com.selnevik.egoTimer.UI.callback.ResultListener;

/**
 * Asks for a password. OK gives the listener a String[] whose first entry is the typed password
 * and leaves closing to it; Cancel closes.
 */
public class PasswordDialog extends SingleInputDialog {

    public PasswordDialog(Activity activity) {
        super(activity);
    }

    public Dialog createDialog(String title, String subtitle, final ResultListener okListener,
                               final ResultListener cancelListener) {
        return build(title, subtitle, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        // The password is wrapped in a one-entry array, so listeners read
                        // result[0].
                        okListener.onResult(new String[]{input.getText().toString()});
                    }
                }, new ResultListener() {
                    @Override
                    public void onResult(Object result) {
                        if (cancelListener != null) {
                            // The cancel listener always gets null.
                            cancelListener.onResult(null);
                        }
                        // cancel, unlike dismiss, also runs any OnCancelListener set on the
                        // dialog.
                        dialog.cancel();
                    }
                });
    }

    public void setCancelable(boolean cancelable) {
        // createDialog must have run first, because dialog is null before it.
        dialog.setCancelable(cancelable);
    }
}
