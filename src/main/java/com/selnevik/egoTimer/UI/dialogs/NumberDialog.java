package com.selnevik.egoTimer.UI.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;

import com.selnevik.egoTimer.UI.callback.ResultListener;

/**
 * Asks for a number. OK gives the listener the typed text as a String and leaves closing to it;
 * Cancel gives the cancel listener the text too and closes.
 */
public class NumberDialog extends SingleInputDialog {

    public NumberDialog(Activity activity) {
        super(activity);
    }

    public Dialog createDialog(String title, String label, final ResultListener okListener,
                               final ResultListener cancelListener) {
        // The keypad allows decimals and a sign. The text arrives unparsed as a String and may be
        // empty.
        return build(title, label, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED, new ResultListener() {
            @Override
            public void onResult(Object result) {
                // okListener must not be null, and OK leaves the dialog open.
                okListener.onResult(input.getText().toString());
            }
        }, new ResultListener() {
            @Override
            public void onResult(Object result) {
                if (cancelListener != null) {
                    cancelListener.onResult(input.getText().toString());
                }
                // Cancel closes with dismiss, so an OnCancelListener on the dialog does not run.
                dialog.dismiss();
            }
        });
    }

    public void setNumber(String number) {
        // Clearing and then appending leaves the cursor after the number.
        input.setText("");
        input.append(number);
    }
}
