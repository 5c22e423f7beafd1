package com.selnevik.egoTimer.UI.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

/**
 * Asks for a number. OK gives the listener the typed text as a String and leaves closing to it;
 * Cancel gives the cancel listener the text too and closes.
 */
public class NumberDialog {

    Activity activity;
    Dialog dialog;
    EditText input;

    public NumberDialog(Activity activity) {
        this.activity = activity;
    }

    public Dialog createDialog(String title, String label, final ResultListener okListener,
                               final ResultListener cancelListener) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_newsubtask, null);
        layout.setBackgroundResource(Settings.getDialogGradient());

        ((TextView) layout.findViewById(R.id.txtTitle)).setText(title);
        TextView txtSubTitle = (TextView) layout.findViewById(R.id.txtSubTitle);
        if (CommonUtils.isNotEmpty(label)) {
            txtSubTitle.setText(label);
        } else {
            txtSubTitle.setVisibility(View.GONE);
        }

        input = (EditText) layout.findViewById(R.id.editextEnterCategory);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);

        new DialogButtons(activity, layout, new ResultListener() {
            @Override
            public void onResult(Object result) {
                okListener.onResult(input.getText().toString());
            }
        }, new ResultListener() {
            @Override
            public void onResult(Object result) {
                if (cancelListener != null) {
                    cancelListener.onResult(input.getText().toString());
                }
                dialog.dismiss();
            }
        });

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    public void setNumber(String number) {
        input.setText("");
        input.append(number);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
