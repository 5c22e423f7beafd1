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
 * Asks for a password. OK gives the listener a String[] whose first entry is the typed password
 * and leaves closing to it; Cancel closes.
 */
public class PasswordDialog {

    Activity activity;
    Dialog dialog;
    EditText input;

    public PasswordDialog(Activity activity) {
        this.activity = activity;
    }

    public Dialog createDialog(String title, String subtitle, final ResultListener okListener,
                               final ResultListener cancelListener) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_newsubtask, null);
        layout.setBackgroundResource(Settings.getDialogGradient());

        ((TextView) layout.findViewById(R.id.txtTitle)).setText(title);
        TextView txtSubTitle = (TextView) layout.findViewById(R.id.txtSubTitle);
        if (CommonUtils.isNotEmpty(subtitle)) {
            txtSubTitle.setText(subtitle);
        } else {
            txtSubTitle.setVisibility(View.GONE);
        }

        input = (EditText) layout.findViewById(R.id.editextEnterCategory);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        new DialogButtons(activity, layout, new ResultListener() {
            @Override
            public void onResult(Object result) {
                okListener.onResult(new String[]{input.getText().toString()});
            }
        }, new ResultListener() {
            @Override
            public void onResult(Object result) {
                if (cancelListener != null) {
                    cancelListener.onResult(null);
                }
                dialog.cancel();
            }
        });

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
