package com.selnevik.egoTimer.UI.dialogs;

import android.app.Activity;
import android.app.Dialog;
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
 * The one-field dialog that NumberDialog and PasswordDialog share: the dialog_newsubtask layout
 * with a title, a subtitle hidden when empty, an input of the given type and OK/Cancel.
 */
abstract class SingleInputDialog {

    Activity activity;
    Dialog dialog;
    EditText input;

    SingleInputDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only builds the dialog; show() and dismiss() use the field set here, so build must run
     * first.
     */
    Dialog build(String title, String subtitle, int inputType, ResultListener okListener,
                 ResultListener cancelListener) {
        View layout = LayoutInflater.from(activity).inflate(R.layout.dialog_newsubtask, null);
        layout.setBackgroundResource(Settings.getDialogGradient());

        ((TextView) layout.findViewById(R.id.txtTitle)).setText(title);
        TextView txtSubTitle = (TextView) layout.findViewById(R.id.txtSubTitle);
        if (CommonUtils.isNotEmpty(subtitle)) {
            txtSubTitle.setText(subtitle);
        } else {
            // GONE rather than an empty text, so a missing subtitle takes no room.
            txtSubTitle.setVisibility(View.GONE);
        }

        // Kept in a field, so the input can be reached after build returns.
        input = (EditText) layout.findViewById(R.id.editextEnterCategory);
        input.setInputType(inputType);

        new DialogButtons(activity, layout, okListener, cancelListener);

        dialog = new Dialog(activity);
        // The title feature has to be requested before setContentView; Android refuses it once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
