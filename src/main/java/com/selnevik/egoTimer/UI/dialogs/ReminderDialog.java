package com.selnevik.egoTimer.UI.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

/**
 * A slider with a label above it. The change listener runs on every move and usually rewrites
 * the label through setReminderText; OK and Cancel call their listeners and leave closing to them.
 */
public class ReminderDialog {

    Context context;
    Dialog dialog;
    SeekBar seekBar;
    TextView txtReminder;

    public ReminderDialog(Context context) {
        this.context = context;
    }

    public Dialog createDialog(String title, String text, ResultListener okListener,
                               ResultListener cancelListener, final ResultListener changeListener,
                               DialogInterface.OnCancelListener onCancelListener, int max, int progress) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_seekbar, null);
        layout.setBackgroundResource(Settings.getDialogGradient());

        TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        txtTitle.setTextColor(Settings.getDialogTextColor());

        txtReminder = (TextView) layout.findViewById(R.id.txtReminder);
        txtReminder.setText(text);
        txtReminder.setTextColor(Settings.getDialogTextColor());

        seekBar = (SeekBar) layout.findViewById(R.id.seekBar);
        // max is set before progress because setProgress clamps to the current max; the other
        // order could cut the progress short.
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        // The listener is attached after the initial progress, so building the dialog never calls
        // changeListener. Later setProgress calls do, whether or not the user moved the slider.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (changeListener != null) {
                    // value arrives boxed as an Integer.
                    changeListener.onResult(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // The buttons keep their layout labels, and a null listener hides its button.
        new DialogButtons(context, layout, okListener, cancelListener);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // cancel() and the back key reach onCancelListener; dismiss() does not.
        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
        return dialog;
    }

    /**
     * These accessors need createDialog to have run first.
     */
    public int getProgress() {
        return seekBar.getProgress();
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void setReminderText(String text) {
        txtReminder.setText(text);
    }

    public TextView getReminderTextView() {
        return txtReminder;
    }

    public void cancel() {
        dialog.cancel();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
