/*
 * Shows a modal colour picker in two modes. createDialog fills twelve fixed swatch buttons of the
 * inflated layout with resources from CommonUtils, or only the first eight when fullPalette is
 * false, and records the tapped swatch's index and resource id. createDialogForColors instead
 * empties the holder and builds rows of three swatches from a list of NameValue entries, and
 * records the tapped NameValue. In both modes the listener passed in is called on release and the
 * dialog is dismissed; the caller then reads getSelectedIndex, getSelectedSwatchColor or
 * getSelectedColor. The cancel and default-colour listeners are read while the dialog is built, so
 * they must be set before a create call, and show() needs a prior create call.
 */
package com.selnevik.egoTimer.UI.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.NameValue;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.List;

public class ColorPickerDialog {

    /**
     * Called when a swatch is released; it receives the chosen NameValue in list mode and null in
     * resource mode.
     */
    ResultListener selectListener;

    Dialog dialog;

    /**
     * When false, createDialog uses the background resources and shows eight swatches, and both
     * create methods hide the default-colour button.
     */
    boolean fullPalette = true;

    /**
     * Index into the resource array of the last tapped swatch. It stays -1 until a resource-mode
     * swatch is tapped, and list mode never sets it.
     */
    int selectedIndex = -1;

    DialogInterface.OnCancelListener cancelListener;

    /**
     * When null, the default-colour button is hidden; when set, a tap on that button calls it with
     * null and dismisses.
     */
    ResultListener defaultColorListener;

    /**
     * Resource id of the swatch tapped in resource mode, later given to ContextCompat lookups; it
     * starts as Color.BLACK before any tap.
     */
    int selectedColorValue;

    /**
     * NameValue tapped in list mode; null until then.
     */
    NameValue selectedColor;

    Context context;
    /**
     * Five dp converted to pixels, used both as the swatch left margin and as row padding.
     */
    int margin;
    float density;

    LayoutInflater inflater;

    /**
     * Density and margin are computed once here; fullPalette decides which palette createDialog
     * uses and whether the default button can appear.
     */
    public ColorPickerDialog(Context context, boolean fullPalette) {
        this.selectedColorValue = Color.BLACK;
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        this.inflater =  (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Settings.getPrimaryThemeColor();
        Settings.getSecondaryThemeColor();
        ViewHelpers.getRobotoRegular(context);
        this.fullPalette = fullPalette;
        margin = CommonUtils.scaleToPx(5, density);
    }

    /**
     * Builds one list-mode swatch with width 0 and weight 1, so each swatch takes one third of a
     * row whose weight sum is 3, at full row height and filled with the entry's colour.
     */
    private View createColorView(final NameValue colorValue) {
        View colorView = new View(context);
        LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT);
        swatchParams.weight = (float) 1;
        swatchParams.leftMargin = margin;
        colorView.setLayoutParams(swatchParams);
        colorView.setBackgroundColor(colorValue.getColor());
        setColorClickListener(colorView, colorValue);
        return colorView;
    }

    private void setColorClickListener(View btn, final NameValue colorValue) {
        // Every event is consumed by returning true, so no click listener fires. Down paints the
        // OrangeRed highlight. Up restores the colour, records the selection, notifies and
        // dismisses. Any other action, such as a move or cancel, only restores the colour.
        btn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.color.OrangeRed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setBackgroundColor(colorValue.getColor());

                    selectedColor = colorValue;
                    if (selectListener != null)
                        selectListener.onResult(selectedColor);
                    // Dismisses the dialog held in the field, which is the one built by the latest
                    // create call.
                    dialog.dismiss();
                } else {
                    view.setBackgroundColor(colorValue.getColor());
                }

                return true;
            }
        });
    }

    private void setResourceClickListener(View btn, final int[] colors,
                                          final int index) {
        // Uses the same touch handling as list mode, but stores the selection as an index and a
        // resource id and passes null to the listener. Callers therefore read getSelectedIndex or
        // getSelectedSwatchColor.
        btn.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundResource(R.color.OrangeRed);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setBackgroundResource(colors[index]);
                    selectedIndex = index;
                    selectedColorValue = colors[selectedIndex];
                    if (selectListener != null)
                        selectListener.onResult(null);
                    dialog.dismiss();

                } else {
                    view.setBackgroundResource(colors[index]);
                }

                return true;
            }
        });

    }

    private void setSelectListener(ResultListener listener) {
        this.selectListener = listener;
    }

    /**
     * Row of fixed 50 dp height with weight sum 3. A last row holding one or two swatches leaves
     * the remaining thirds empty instead of stretching them.
     */
    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                CommonUtils.scaleToPx(50, density));
        row.setWeightSum((float) 3);
        row.setLayoutParams(lp);
        row.setPadding(margin, margin, margin, margin);
        return row;
    }

    /**
     * Reads selectedColorValue as a colour resource id. If the lookup throws, the stack trace is
     * printed and Color.BLUE is returned.
     */
    public int resolveColor() {
        int color = Color.BLUE;
        try {
            color = ContextCompat.getColor(context, selectedColorValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Resource mode. The array from CommonUtils must hold at least twelve entries for the full
     * palette and eight otherwise, or the indexing below throws.
     */
    public Dialog createDialog(ResultListener listener) {
        setSelectListener(listener);
        View contentView = inflater
                .inflate(R.layout.dialog_color_picker, null);

        int[] colorResources = CommonUtils.getColorResources();

        if (!fullPalette)
            colorResources = CommonUtils.getBackgroundResources();

        View btn1 = contentView.findViewById(R.id.btn1);
        View btn2 = contentView.findViewById(R.id.btn2);
        View btn3 = contentView.findViewById(R.id.btn3);
        View btn4 = contentView.findViewById(R.id.btn4);
        View btn5 = contentView.findViewById(R.id.btn5);
        View btn6 = contentView.findViewById(R.id.btn6);
        View btn7 = contentView.findViewById(R.id.btn7);
        View btn8 = contentView.findViewById(R.id.btn8);

        View btn9 = contentView.findViewById(R.id.btn9);
        View btn10 = contentView.findViewById(R.id.btn10);
        View btn11 = contentView.findViewById(R.id.btn11);
        View btn12 = contentView.findViewById(R.id.btn12);

        btn1.setBackgroundResource(colorResources[0]);
        btn2.setBackgroundResource(colorResources[1]);
        btn3.setBackgroundResource(colorResources[2]);
        btn4.setBackgroundResource(colorResources[3]);
        btn5.setBackgroundResource(colorResources[4]);
        btn6.setBackgroundResource(colorResources[5]);
        btn7.setBackgroundResource(colorResources[6]);
        btn8.setBackgroundResource(colorResources[7]);

        setResourceClickListener(btn1, colorResources, 0);
        setResourceClickListener(btn2, colorResources, 1);
        setResourceClickListener(btn3, colorResources, 2);
        setResourceClickListener(btn4, colorResources, 3);
        setResourceClickListener(btn5, colorResources, 4);
        setResourceClickListener(btn6, colorResources, 5);
        setResourceClickListener(btn7, colorResources, 6);
        setResourceClickListener(btn8, colorResources, 7);

        if (fullPalette) {

            btn9.setBackgroundResource(colorResources[8]);
            btn10.setBackgroundResource(colorResources[9]);
            btn11.setBackgroundResource(colorResources[10]);
            btn12.setBackgroundResource(colorResources[11]);

            setResourceClickListener(btn9, colorResources, 8);
            setResourceClickListener(btn10, colorResources, 9);
            setResourceClickListener(btn11, colorResources, 10);
            setResourceClickListener(btn12, colorResources, 11);
        } else {
            // The ninth button becomes INVISIBLE, so it keeps its space in the layout; the last
            // three become GONE and take no space.
            btn9.setVisibility(View.INVISIBLE);
            btn10.setVisibility(View.GONE);
            btn11.setVisibility(View.GONE);
            btn12.setVisibility(View.GONE);

        }

        View btnDefaultColor = contentView.findViewById(R.id.btnDefaultColor);
        // The default button passes null to the listener and dismisses, leaving selectedIndex and
        // selectedColor unchanged.
        if (defaultColorListener != null) {
            btnDefaultColor.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

                @Override
                public void onResult(Object object) {
                    defaultColorListener.onResult(null);
                    dialog.dismiss();
                }
            }, Settings.getTaskHeaderBackground(),
                    R.drawable.bg_shape_orange_5corner));

        } else {
            btnDefaultColor.setVisibility(View.GONE);
        }
        // Runs after the listener branch, so the button stays hidden for a reduced palette even
        // when a default listener is set.
        if (!fullPalette)
            btnDefaultColor.setVisibility(View.GONE);

        // Each call builds a new Dialog and stores it in the field read by show() and by the
        // swatch listeners.
        dialog = new Dialog(context);
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);

        return dialog;
    }

    /**
     * List mode. Swatches are laid out three per row in list order. For seven entries, rows start
     * at i = 0, 3 and 6, giving rows of 3, 3 and 1. An empty list leaves the holder with no
     * swatches.
     */
    public Dialog createDialogForColors(List<NameValue> colorValues, ResultListener listener) {
        setSelectListener(listener);
        View contentView = inflater
                .inflate(R.layout.dialog_color_picker, null);

        ViewGroup llHolder = (ViewGroup) contentView.findViewById(R.id.llHolder);
        // Empties the holder so that only the generated rows appear in it.
        llHolder.removeAllViews();


        LinearLayout row = null;
        int i = 0;
        for (NameValue colorValue : colorValues) {
            if (i % 3 == 0) {
                row = createRow();
                llHolder.addView(row);
            }

            if (row != null) {
                row.addView(createColorView(colorValue));
            }

            i++;
        }

        View btnDefaultColor = contentView.findViewById(R.id.btnDefaultColor);
        if (defaultColorListener != null) {
            btnDefaultColor.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {

                @Override
                public void onResult(Object object) {
                    defaultColorListener.onResult(null);
                    dialog.dismiss();
                }
            }, Settings.getTaskHeaderBackground(),
                    R.drawable.bg_shape_orange_5corner));

        } else {
            btnDefaultColor.setVisibility(View.GONE);
        }
        if (!fullPalette)
            btnDefaultColor.setVisibility(View.GONE);

        dialog = new Dialog(context);
        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);

        return dialog;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Meaningful only after a resource-mode tap; otherwise it is -1.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setDefaultColorListener(ResultListener listener) {
        this.defaultColorListener = listener;
    }

    /**
     * Set only by list-mode taps.
     */
    public NameValue getSelectedColor() {
        return selectedColor;
    }

    /**
     * Requires a prior createDialog or createDialogForColors call, since dialog is null until one
     * runs.
     */
    public void show() {
        this.dialog.show();
    }

    /**
     * The colour of the tapped palette swatch. The swatches are shape drawables (event_color_N),
     * so their solid colour is read; resolveColor, which reads them as colour resources, gives
     * blue for every swatch.
     */
    public int getSelectedSwatchColor() {
        android.graphics.drawable.Drawable swatch = ContextCompat.getDrawable(context, selectedColorValue);
        // GradientDrawable.getColor returns the solid fill as a ColorStateList, or null when the
        // shape uses a gradient, so null is checked before its default colour is taken.
        if (swatch instanceof android.graphics.drawable.GradientDrawable
                && ((android.graphics.drawable.GradientDrawable) swatch).getColor() != null) {
            return ((android.graphics.drawable.GradientDrawable) swatch).getColor().getDefaultColor();
        }
        // Any other drawable type falls back to reading the id as a colour resource.
        return resolveColor();
    }
}
