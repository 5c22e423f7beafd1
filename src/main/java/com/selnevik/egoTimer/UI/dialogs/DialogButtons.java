package com.selnevik.egoTimer.UI.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

/**
 * Binds the OK (btnOK) and Cancel (btnCancel) buttons of a dialog layout to two listeners, with
 * the theme's dialog button backgrounds. A null listener hides its button.
 */
public class DialogButtons {

    TextView btnOK;
    TextView btnCancel;

    public DialogButtons(Context context, View layout, ResultListener okListener,
                         ResultListener cancelListener) {
        btnOK = (TextView) layout.findViewById(R.id.btnOK);
        btnCancel = (TextView) layout.findViewById(R.id.btnCancel);

        int background = Settings.getDialogButtonBackground();
        int pressed = Settings.getDialogButtonPressedBackground();
        // The dark theme keeps the layout's text colour and font. Other themes get the dialog
        // button colour and Roboto Medium.
        if (!Settings.isDarkTheme()) {
            btnOK.setTextColor(Settings.getDialogButtonTextColor());
            btnCancel.setTextColor(Settings.getDialogButtonTextColor());
            btnOK.setTypeface(ViewHelpers.getRobotoMedium(context));
            btnCancel.setTypeface(ViewHelpers.getRobotoMedium(context));
        }

        // Both buttons share one background pair, but each gets its own listener.
        bind(btnOK, okListener, background, pressed);
        bind(btnCancel, cancelListener, background, pressed);
    }

    private void bind(TextView button, ResultListener listener, int background, int pressed) {
        // A hidden button is neither styled nor bound, so only the visible buttons can fire.
        if (listener == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setBackgroundResource(background);
        // The second argument is the tap result, so these buttons report null to their listener.
        button.setOnTouchListener(new TouchFeedbackListener(listener, null, background, pressed,
                TouchFeedbackListener.defaultSlop));
    }

    /**
     * Both buttons must exist in the layout; a hidden one still takes its text.
     */
    public void setLabels(String ok, String cancel) {
        btnOK.setText(ok);
        btnCancel.setText(cancel);
    }
}
