package com.selnevik.egoTimer.UI;

import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text sizes of menu entries.
 */
public class TextSizeUtil {

    /**
     * Tablets get 22sp menu text; phones keep the layout's size.
     */
    public static void setLargeText(TextView textView, boolean isTablet) {
        // Null views are skipped. Phones keep the layout's size rather than getting a smaller one.
        if (textView != null && isTablet) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        }
    }
}
