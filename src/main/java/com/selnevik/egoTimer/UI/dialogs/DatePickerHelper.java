/*
 * Opens a DatePickerDialog on today's date or on a given date. When DeviceUtils.isSdkAtLeast11 is
 * true it picks the Holo dark or Holo light dialog theme to match Settings.isDarkTheme. Otherwise
 * it uses the constructor without a theme.
 */
package com.selnevik.egoTimer.UI.dialogs;

import android.app.DatePickerDialog;
import android.content.Context;

import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Settings;

import java.util.Calendar;

public class DatePickerHelper {

    Context context;

    public DatePickerHelper(Context context) {
        this.context = context;
    }

    /**
     * Takes today's date from Calendar.getInstance. The month is zero-based as Calendar gives it,
     * which is also what DatePickerDialog expects, so March is passed as 2.
     */
    public void show(DatePickerDialog.OnDateSetListener callback) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        showWithDate(callback, year, month, day);
    }

    public void showWithDate(DatePickerDialog.OnDateSetListener callback, int year, int month, int day) {
        // Any exception while building or showing the picker is printed and swallowed, so no
        // dialog appears and callback is never called.
        try {
            DatePickerDialog dPicker;

            if (DeviceUtils.isSdkAtLeast11()) {
                int themeDate;
                if (Settings.isDarkTheme()) {
                    themeDate = android.R.style.Theme_Holo_Dialog_NoActionBar;
                } else {
                    themeDate = android.R.style.Theme_Holo_Light_Dialog_NoActionBar;
                }
                dPicker = new DatePickerDialog(context, themeDate, callback, year, month, day);

            } else {
                dPicker = new DatePickerDialog(
                        context,
                        callback, year, month, day
                        );
            }

            dPicker.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
