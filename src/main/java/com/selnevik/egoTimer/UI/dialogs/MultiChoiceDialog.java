/*
 * Builds a title-less dialog of checkbox rows with OK and cancel buttons, and hands the ticked
 * states to the OK listener as a List<Boolean>. setCheckedStates must be called before buildDialog
 * with at least one entry per row, because createRow reads each row's starting tick from that
 * list. setOnCancelListener only takes effect if it is called before buildDialog. On OK,
 * collectCheckedStates replaces checkedStates with the boxes' current states in the order they
 * were created. show, dismiss and cancel act on the dialog that buildDialog stored.
 */
package com.selnevik.egoTimer.UI.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceDialog {

    Context context;
    LayoutInflater inflater;
    LinearLayout container;
    /**
     * Holds the starting ticks from setCheckedStates, and is replaced by a fresh list of collected
     * states on OK. Entry i belongs to row i.
     */
    List<Boolean> checkedStates;
    /**
     * Every checkbox made by createRow, in creation order. collectCheckedStates reads them in that
     * order.
     */
    List<CheckBox> checkBoxes;
    Dialog dialog;
    /**
     * Set on the Dialog as its OnCancelListener inside buildDialog. It is separate from the cancel
     * ResultListener given to buildDialog, which goes to DialogButtons.
     */
    DialogInterface.OnCancelListener cancelListener;
    /**
     * Read from AppPrefs. When true, the row's side padding shrinks from rowPaddingH (8dp) to
     * smallPadding (2dp).
     */
    boolean isSmallPhone = false;
    float density;

    int checkBoxPadding;
    int rowPaddingH;
    int rowPaddingV;
    int rowBackground;
    int selectedBackground;
    int smallPadding;
    /**
     * In sp, applied to every label.
     */
    int textSize = 20;
    int textColor;

    Typeface typeface;

    public MultiChoiceDialog(Context context, AppPrefs prefs) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        checkBoxPadding = dpToPx(25);
        rowPaddingV = dpToPx(10);
        rowPaddingH = dpToPx(8);
        smallPadding = dpToPx(2);

        isSmallPhone = prefs.isSmallPhone();

        rowBackground = R.color.GhostWhite;
        selectedBackground = R.drawable.bg_shape_selector_yellow;
        textColor = Settings.getDialogTextColor();

        typeface = ViewHelpers.getRobotoRegular(context);
        checkBoxes = new ArrayList<CheckBox>();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 1.5, 25dp becomes
     * 37.5 + 0.5 = 38px, and 10dp becomes 15.5, which truncates to 15px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * density + 0.5f);
    }

    /**
     * Builds one horizontal row holding a checkbox and a label. A touch on the row toggles the box
     * through TouchFeedbackListener, which is given rowBackground and selectedBackground.
     */
    private View createRow(final int index, String label) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        row.setLayoutParams(lParams);

        int pad = rowPaddingH;

        if (isSmallPhone) {
            CommonUtils.logDebug("IS SMALL PHONE");
            pad = smallPadding;
        } else {
            CommonUtils.logDebug("IS NOT SMALL PHONE");
        }

        row.setPadding(pad, 0, pad, 0);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        row.setBackgroundResource(rowBackground);

        final CheckBox checkBox = createCheckBox();
        checkBoxes.add(checkBox);
        // Throws if checkedStates is null or has fewer entries than there are rows.
        checkBox.setChecked(checkedStates.get(index));

        TouchFeedbackListener listener = new TouchFeedbackListener(new ResultListener(){
            public void onResult(Object res){
                checkBox.setChecked(!checkBox.isChecked());
            }
        }, null, rowBackground, selectedBackground, TouchFeedbackListener.defaultSlop);
        row.setOnTouchListener(listener);

        row.addView(checkBox);
        row.addView(createLabel(label));
        return row;
    }


    /**
     * Left padding is 0, while right, top and bottom all use rowPaddingV (10dp). TruncateAt.END
     * ends long text with an ellipsis.
     */
    private TextView createLabel(String text) {
        TextView txtLabel = new TextView(context);
        txtLabel.setText(text);
        txtLabel.setPadding(0, rowPaddingV, rowPaddingV, rowPaddingV);
        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        txtLabel.setTextColor(textColor);
        txtLabel.setTypeface(typeface);
        txtLabel.setEllipsize(TextUtils.TruncateAt.END);
        return txtLabel;
    }

    /**
     * Puts dividers only between rows. Three labels give row, divider, row, divider, row, and an
     * empty array adds nothing.
     */
    private void addRows(String[] rows) {
        int lastIndex = rows.length - 1;

        for (int i = 0; i < rows.length; ++i)
        {
            String row = rows[i];
            boolean isLast = (i == lastIndex);
            View rowView = createRow(i, row);
            container.addView(rowView);
            if (!isLast)
                container.addView(createDivider());
        }
    }

    /**
     * Left padding of 25dp sits before the box drawn from checkbox_black.
     */
    private CheckBox createCheckBox() {
        CheckBox cBox = new CheckBox(context);
        cBox.setButtonDrawable(R.drawable.checkbox_black);
        cBox.setPadding(checkBoxPadding, 0, 0, 0);
        return cBox;
    }

    private View createDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(Color.LTGRAY);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1));
        divider.setLayoutParams(lParams);
        return divider;
    }

    /**
     * Builds a new list rather than writing into the one given to setCheckedStates, so the
     * caller's list keeps its original values.
     */
    private void collectCheckedStates() {
        checkedStates = new ArrayList<Boolean>();
        for(CheckBox cb : checkBoxes) {
            boolean checked = cb.isChecked();
            checkedStates.add(checked);
        }
    }

    /**
     * Hides the title bar when title is empty. The OK callback is wrapped so the states are
     * gathered before okListener sees them, while cancelListener goes straight to DialogButtons.
     * The Dialog is created here but not shown, so show must be called afterwards.
     */
    public Dialog buildDialog(String title,
                              String[] rows,
                              final ResultListener okListener,
                              ResultListener cancelListener) {

        View view = inflater.inflate(R.layout.dialog_items_okcancel, null);
        view.setBackgroundResource(Settings.getDialogGradient());

        View vgTitle = view.findViewById(R.id.llTitle);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);

        int visibility = View.GONE;
        if (CommonUtils.isNotEmpty(title))
        {
            txtTitle.setText(title);
            txtTitle.setTypeface(ViewHelpers.getRobotoMedium(context));
            visibility = View.VISIBLE;
        }
        vgTitle.setVisibility(visibility);
        vgTitle.setBackgroundResource(Settings.getDialogTitleBackground());
        if (Settings.isLightOrColorTheme())
            txtTitle.setTextColor(Settings.getInactiveTextColor());

        ResultListener callback = new ResultListener() {
            @Override
            public void onResult(Object res) {
                collectCheckedStates();
                okListener.onResult(checkedStates);
            }
        };

        new DialogButtons(context, view, callback, cancelListener);

        container = (LinearLayout) view.findViewById(R.id.llHolder);
        addRows(rows);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Reads the field set by setOnCancelListener, not the parameter that shares its name.
        if (this.cancelListener != null) {
            dialog.setOnCancelListener(this.cancelListener);
        }

        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Unlike dismiss, cancel also runs the OnCancelListener, if one was set before buildDialog.
     */
    public void cancel() {
        dialog.cancel();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setCheckedStates(List<Boolean> checkedStates) {
        this.checkedStates = checkedStates;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }
}
