package com.selnevik.egoTimer.UI.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.UI.DigitTimePicker;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.callback.TimeSetListener;
import com.selnevik.egoTimerLight.R;

/**
 * The digit time picker in a dialog. OK gives the listener the 24-hour time and the all-day flag.
 */
public class TimePickerDialog2 {

    Activity activity;
    AppPrefs prefs;
    TimeSetListener listener;
    LayoutInflater inflater;
    int width;
    float density;

    Dialog dialog;

    public TimePickerDialog2(Activity activity, AppPrefs prefs, TimeSetListener listener,
                             LayoutInflater inflater, int width, float density) {
        this.activity = activity;
        this.prefs = prefs;
        this.listener = listener;
        this.inflater = inflater;
        this.width = width;
        this.density = density;
    }

    /**
     * hour is 24-hour; showAllDay shows the "All day" key, allDay starts with it on.
     */
    public void showPicker(int hour, int minute, boolean allDay, boolean showAllDay) {
        View layout = inflater.inflate(R.layout.dialog_time_picker, null);

        // The picker shows 12- or 24-hour digits as the preference says. The listener always gets
        // the 24-hour value through getHour24.
        final DigitTimePicker picker = new DigitTimePicker(activity, prefs, layout, hour, minute,
                prefs.isAmPm(), showAllDay);
        if (allDay) {
            // Only switched on when asked, so the picker keeps its own default otherwise.
            picker.setAllDay(true);
        }

        new DialogButtons(activity, layout, new ResultListener() {
            @Override
            public void onResult(Object result) {
                if (listener != null) {
                    listener.onTimeSet(picker.getHour24(), picker.getMinute(), picker.isAllDay());
                }
                dialog.dismiss();
            }
        }, new ResultListener() {
            @Override
            public void onResult(Object result) {
                // Cancel runs any cancel listener of the dialog, and the time listener is never
                // told.
                dialog.cancel();
            }
        });

        // Integer division comes first: width 1080 gives 216 * 4 = 864, and 1083 gives 864 too.
        layout.setMinimumWidth(width / 5 * 4);

        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        // The dialog is shown before the resize, so the resize works on a window that is already
        // showing.
        dialog.show();

        // On tablets the dialog gets a size derived from 600 scaled by the density given to the
        // constructor.
        ViewHelpers.resizeDialog(activity, dialog, DeviceUtils.isTablet(activity),
                ViewHelpers.scaleToPixels(density, 600));
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
