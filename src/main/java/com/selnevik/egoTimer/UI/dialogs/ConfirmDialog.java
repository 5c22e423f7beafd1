package com.selnevik.egoTimer.UI.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

/**
 * A question with OK/Cancel (or Yes/No) buttons. Each button calls its listener and leaves the
 * dialog open, so the listener dismisses it; without a "no" listener only the first button shows.
 */
public class ConfirmDialog {

    Context context;
    /**
     * -1 means no width was given; only a positive width sets a minimum.
     */
    int width = -1;
    Typeface typeface;
    boolean isKindle;

    String yesLabel;
    String noLabel;
    /**
     * Applied when the dialog is built; setCancelable also updates a dialog that is already built.
     */
    boolean cancelable = true;
    DialogInterface.OnCancelListener cancelListener;

    Dialog dialog;

    public ConfirmDialog(Context context) {
        this.context = context;
        yesLabel = context.getString(R.string.OK);
        noLabel = context.getString(R.string.Cancel);
    }

    public ConfirmDialog(Context context, int width) {
        this(context);
        this.width = width;
    }

    public ConfirmDialog(Context context, Typeface typeface) {
        this(context);
        this.typeface = typeface;
    }

    /**
     * Kindle devices keep the system font.
     */
    public ConfirmDialog(Context context, boolean isKindle) {
        this(context);
        this.isKindle = isKindle;
    }

    public void useYesNo() {
        setButtonLabels(context.getString(R.string.Yes), context.getString(R.string.No));
    }

    public void setUseYesNo(boolean yesNo) {
        if (yesNo) {
            useYesNo();
        }
    }

    public void setButtonLabels(String yes, String no) {
        yesLabel = yes;
        noLabel = no;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    /**
     * Title and message are hidden when empty.
     */
    public Dialog createDialog(String title, String message, ResultListener yesListener,
                               ResultListener noListener) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        layout.setBackgroundResource(Settings.getDialogGradient());

        TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        TextView txtMessage = (TextView) layout.findViewById(R.id.txtMessage);

        // A typeface passed in wins. Otherwise Roboto Medium is used, except on Kindle, where face
        // stays null and the system font shows. Only the title gets this face.
        Typeface face = typeface;
        if (face == null && !isKindle) {
            face = ViewHelpers.getRobotoMedium(context);
        }

        if (CommonUtils.isNotEmpty(title)) {
            txtTitle.setText(title);
            txtTitle.setTextColor(Settings.getDialogTextColor());
            if (face != null) {
                txtTitle.setTypeface(face);
            }
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        if (CommonUtils.isNotEmpty(message)) {
            txtMessage.setText(message);
            txtMessage.setTextColor(Settings.getDialogTextColor());
        } else {
            txtMessage.setVisibility(View.GONE);
        }

        // The labels are set after binding. With a null noListener the second button is hidden but
        // still gets its label.
        new DialogButtons(context, layout, yesListener, noListener).setLabels(yesLabel, noLabel);

        if (width > 0) {
            // Integer maths divides first. Width 1003 gives 200 * 4 = 800, so the minimum is four
            // fifths rounded down.
            layout.setMinimumWidth(width / 5 * 4);
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // cancelable governs the back key. The cancel listener runs when the dialog is cancelled;
        // the buttons only call their own listeners.
        dialog.setCancelable(cancelable);
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        return dialog;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    /**
     * createDialog must have run first, because dialog is null before it.
     */
    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
