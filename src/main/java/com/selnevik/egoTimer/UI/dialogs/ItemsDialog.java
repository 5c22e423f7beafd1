package com.selnevik.egoTimer.UI.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

/**
 * A list of choices. A tap on a row gives the listener the row's index as an Integer; the dialog
 * stays open, so the listener dismisses it.
 */
public class ItemsDialog {

    Context context;
    Dialog dialog;
    DialogInterface.OnCancelListener cancelListener;
    /**
     * Sizes are in sp. Only the title size can be changed, and only before createDialog.
     */
    int titleTextSize = 20;
    int textSize = 18;

    public ItemsDialog(Context context) {
        this.context = context;
    }

    public void setTitleTextSize(int size) {
        titleTextSize = size;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    /**
     * An empty title hides the title bar.
     */
    public Dialog createDialog(String title, String[] items, final ResultListener listener) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_items, null);
        layout.setBackgroundResource(Settings.getDialogGradient());

        View llTitle = layout.findViewById(R.id.llTitle);
        TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        if (CommonUtils.isNotEmpty(title)) {
            txtTitle.setText(title);
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            txtTitle.setTypeface(ViewHelpers.getRobotoMedium(context));
            llTitle.setBackgroundResource(Settings.getDialogTitleBackground());
            // Light and colour themes override the title colour; the dark theme keeps the layout's
            // colour.
            if (Settings.isLightOrColorTheme()) {
                txtTitle.setTextColor(Settings.getInactiveTextColor());
            }
        } else {
            llTitle.setVisibility(View.GONE);
        }

        LinearLayout container = (LinearLayout) layout.findViewById(R.id.llHolder);
        // Rows get 12 dp of padding on every side, converted to pixels for this screen's density.
        int pad = ViewHelpers.scaleToPixels(context.getResources().getDisplayMetrics().density, 12);
        // A 1 px light grey divider goes before every row but the first, so n items give n - 1
        // dividers. An empty array leaves only the title.
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(Color.LTGRAY);
                container.addView(divider, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            TextView row = new TextView(context);
            row.setText(items[i]);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            row.setTextColor(Settings.getDialogTextColor());
            row.setPadding(pad, pad, pad, pad);
            // Each row reports its own index, so a tap on items[0] gives 0.
            row.setOnTouchListener(new TouchFeedbackListener(listener, Integer.valueOf(i), 0,
                    R.drawable.bg_shape_selector_yellow, TouchFeedbackListener.defaultSlop));
            container.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // Only cancels reach this listener; row taps do not cancel the dialog.
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }
        return dialog;
    }

    /**
     * createDialog must have run first.
     */
    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
