package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

/**
 * Binds a screen's title bar: the title (TextViewEditTask), the back arrow (btnBack), the step
 * number of a wizard (txtNumbering) and the done button (btnDone). Views the layout lacks are
 * skipped.
 */
public class ToolbarButtons {

    /**
     * A null listener makes the back arrow finish the activity.
     */
    public static void setTitle(Activity activity, String title, ResultListener backListener) {
        // The title is set only when the layout has the title view; the back arrow is bound either
        // way.
        TextView txtTitle = (TextView) activity.findViewById(R.id.TextViewEditTask);
        if (txtTitle != null) {
            txtTitle.setText(title);
            ViewStyler.stylePrimaryText(txtTitle);
        }
        setupHeader(activity, backListener);
    }

    public static void setupHeader(final Activity activity, final ResultListener backListener) {
        // Without a back view this returns before the default is made, so such a screen gets no
        // back action from here.
        ImageView btnBack = (ImageView) activity.findViewById(R.id.btnBack);
        if (btnBack == null) {
            return;
        }
        ResultListener listener = backListener;
        if (listener == null) {
            listener = new ResultListener() {
                @Override
                public void onResult(Object result) {
                    activity.finish();
                }
            };
        }
        // The normal image is set now so the arrow shows before any touch. The pressed image
        // (true) goes to the touch listener.
        btnBack.setImageResource(Settings.getBackArrow(false));
        btnBack.setOnTouchListener(new ImageTouchListener(listener, Settings.getBackArrow(false),
                Settings.getBackArrow(true)));
    }

    /**
     * With showShadow the action bar shadow follows the theme.
     */
    public static void setupHeaderShadow(Activity activity, ResultListener backListener, boolean showShadow) {
        // The header is bound first; the shadow changes only when asked.
        setupHeader(activity, backListener);
        if (showShadow) {
            ViewHelpers.updateActionBarShadow(activity);
        }
    }

    /**
     * Like setupHeaderShadow, with sidePadding left and right of the back arrow and backPadding
     * above and below it, in pixels.
     */
    public static void setupHeaderImages(Activity activity, ResultListener backListener, int sidePadding,
                                         int backPadding, boolean showShadow) {
        setupHeaderShadow(activity, backListener, showShadow);
        // Looked up again after the header is bound; with no back view nothing is padded. For
        // example, (8, 4) gives 8 px left and right and 4 px above and below.
        ImageView btnBack = (ImageView) activity.findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setPadding(sidePadding, backPadding, sidePadding, backPadding);
        }
    }

    /**
     * Shows the wizard step, e.g. "2".
     */
    public static void setNumbering(Activity activity, String numbering) {
        // Without the view, the number is dropped silently.
        TextView txtNumbering = (TextView) activity.findViewById(R.id.txtNumbering);
        if (txtNumbering != null) {
            txtNumbering.setText(numbering);
        }
    }

    public static void bindDoneButton(Activity activity, ResultListener listener) {
        View btnDone = activity.findViewById(R.id.btnDone);
        if (btnDone != null) {
            // With no btnDone, the listener is never called.
            btnDone.setOnTouchListener(new TouchFeedbackListener(listener,
                    Settings.getDoneButtonDrawable(), Settings.getDoneButtonPressedDrawable()));
        }
    }
}
