package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;

/**
 * Gives a dialog-style screen's button the theme's dialog button colour.
 */
public class SetupDialogButtonTextColor {

    /**
     * The dark theme keeps the layout's colours. TextViews get a text colour and ImageViews a
     * colour filter; other views are left as they are.
     */
    public static void apply(Activity activity, View button) {
        if (Settings.isDarkTheme()) {
            return;
        }
        int color = Settings.getDialogButtonTextColor();
        if (button instanceof TextView) {
            ((TextView) button).setTextColor(color);
        } else if (button instanceof ImageView) {
            ((ImageView) button).setColorFilter(color);
        }
    }
}
