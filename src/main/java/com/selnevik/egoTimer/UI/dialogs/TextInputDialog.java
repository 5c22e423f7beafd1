/*
 * Shows a single-line text entry dialog styled from Settings, with an optional title and subtitle
 * and the shared OK and cancel buttons. showInputDialog inflates the view and stores the input,
 * view and dialog in fields. It must run before setText, setExtraAction, show or dismissDialog,
 * which all use those fields. OK and the Enter key pass the current text to the listener but leave
 * the dialog open, so the caller closes it with dismissDialog. Cancel passes the text to the
 * optional cancel listener and then dismisses.
 */
package com.selnevik.egoTimer.UI.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

public class TextInputDialog {

    Activity activity;
    LayoutInflater inflater;
    /**
     * -1 means unset; initialize replaces any value of zero or less with the display width.
     */
    int width = -1;
    float density;

    EditText input;
    Dialog dialog;
    View contentView;

    public TextInputDialog(Activity activity) {
        initialize(activity);
    }

    public TextInputDialog(Activity activity, int width) {
        this.width = width;
        initialize(activity);
    }

    /**
     * Shared by both constructors. The width check runs after the two-argument constructor has
     * already stored its width.
     */
    private void initialize(Activity activity) {
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (width <= 0) {
            width = ViewHelpers.getDisplayWidth(activity);
        }

    }

    /**
     * text is the title and subtitle is the line under it. Either may be empty; when both are
     * empty, the whole title bar is hidden.
     */
    public Dialog showInputDialog(String text, String subtitle, final ResultListener listener,
            final ResultListener cancelListener) {
        contentView = inflater
                .inflate(R.layout.dialog_newsubtask, null);
        contentView.setBackgroundResource(Settings
                .getDialogGradient());

        input = (EditText) contentView
                .findViewById(R.id.editextEnterCategory);

        TextView txtTitle = (TextView) contentView
                .findViewById(R.id.txtTitle);

        TextView txtSubTitle = (TextView) contentView
                .findViewById(R.id.txtSubTitle);

        View llTitle = contentView
                .findViewById(R.id.llTitleHolder);

        if (Settings.isLightOrColorTheme()) {
            llTitle.setBackgroundResource(0);
        }

        Typeface tfRobotoMedium = ViewHelpers
                .getRobotoMedium(activity);

        // Non-dark themes use the diary text colour. Dark themes use the theme text colour and set
        // the dialog button drawable as the field background.
        if (!Settings.isDarkTheme()) {
            input.setTextColor(Settings.getDiaryTextColor());
        } else {
            input.setTextColor(Settings
                    .getThemeTextColor());
        }

        if (Settings.isDarkTheme()) {
            input.setBackgroundResource(Settings.getDialogButtonDrawable());
        }

        input.setTypeface(tfRobotoMedium);

        if (CommonUtils.isNotEmpty(text)) {
            txtTitle.setTextColor(Settings
                    .getDefaultColor());
            txtTitle.setTypeface(tfRobotoMedium);
        } else {
            txtTitle.setVisibility(View.GONE);
        }

        if (CommonUtils.isNotEmpty(subtitle)) {
            txtSubTitle.setTextColor(Settings
                    .getDefaultColor());
            txtSubTitle.setTypeface(tfRobotoMedium);
            txtSubTitle.setText(subtitle);
        } else {
            txtSubTitle.setVisibility(View.GONE);
        }

         if (!CommonUtils.isNotEmpty(text) && !CommonUtils.isNotEmpty(subtitle)) {
             llTitle.setVisibility(View.GONE);
         }

        CommonUtils.setEditTextMaxLength(input, 200);

        KeyboardUtil.showKeyboard(activity, input);

        txtTitle.setText(text);

        // OK does not dismiss; the listener gets the text and is responsible for calling
        // dismissDialog.
        ResultListener okButtonListener = new ResultListener() {

            @Override
            public void onResult(Object object) {
                String inputStr = input.getText().toString();

                listener.onResult(inputStr);

            }
        };

        ResultListener cancelButtonListener = new ResultListener() {

            @Override
            public void onResult(Object object) {

                // The cancel listener gets the text as typed so far, and the dialog is dismissed
                // whether or not a cancel listener was given.
                if (cancelListener != null) {
                    String inputStr = input.getText().toString();
                    cancelListener.onResult(inputStr);
                }
                dismissDialog();
            }
        };

        new DialogButtons(activity, contentView, okButtonListener, cancelButtonListener);

        // Minimum width is four fifths of the width field; for example, 1080 gives 216 * 4 = 864
        // px.
        contentView.setMinimumWidth(width / 5 * 4);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.show();

        ViewHelpers
                .resizeDialog(activity, dialog,
                        DeviceUtils.isTablet(activity),
                        ViewHelpers.scaleToPixels(density,
                                600));

        // Only the key-down of Enter is handled. It sends the text to the same listener as OK
        // without dismissing, and returning true keeps the Enter from reaching the EditText. Other
        // keys return false and are handled normally.
        input.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            String inputStr = input.getText().toString();
                            listener.onResult(inputStr);

                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }

        });

        return dialog;
    }

    /**
     * Hides the keyboard from the input before dismissing; both fields must already be set by
     * showInputDialog.
     */
    public void dismissDialog() {

        KeyboardUtil.hideKeyboard(activity, input);
        dialog.dismiss();
    }

    /**
     * Clearing the field and then appending the text leaves the cursor after the new text.
     */
    public void setText(String text) {
        input.setText("");
        input.append(text);
    }

    /**
     * Reveals the extra button, labelled with text or with the Reset string when text is empty.
     * Touches go through TouchFeedbackListener with the dialog-button background and the orange
     * pressed background.
     */
    public void setExtraAction(String text, final ResultListener listener) {
        TextView btnExtraAction = (TextView) contentView.findViewById(R.id.btnExtraAction);

        btnExtraAction.setText(activity.getString(R.string.Reset));

        btnExtraAction.setVisibility(View.VISIBLE);

        if (CommonUtils.isNotEmpty(text)) {
            btnExtraAction.setText(text);
        }

        int background = Settings.getDialogButtonBackground();
        int pressedBackground = Settings.getOrangeButtonBackground();

        if (Settings.isLightOrColorTheme())
            btnExtraAction.setTextColor(Settings.getInactiveTextColor());

        btnExtraAction.setOnTouchListener(new TouchFeedbackListener(listener,
                null, background, pressedBackground, TouchFeedbackListener.defaultSlop));
    }

    /**
     * Shows the dialog built by showInputDialog again; showInputDialog already shows it once.
     */
    public void show() {
        dialog.show();
    }

}
