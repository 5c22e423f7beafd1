/*
 * Holds a pending date (year, zero-based month as in Calendar, and day) plus two flags, and shows
 * it in one of three picker styles that showPicker chooses from AppPrefs. setDate and
 * showTodayPicker store the date and flags and then call showPicker; setToday only stores today's
 * date. Each style reports its result through the shared PickerListener as onPicked(year, month,
 * day, noDate). The digits and material styles also report cancellation through onPickerCancel.
 */
package com.selnevik.egoTimer.UI.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.MonthCalendarView;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.PickerListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

public class DatePickerDialogs {

    Activity activity;
    AppPrefs preferences;
    AppController controller;
    LayoutInflater inflater;

    PickerListener dateListener;

    /**
     * Defaults used if a show method runs before any date is set; month is zero-based, so 0 is
     * January.
     */
    int year = 2015;
    int month = 0;
    int day = 1;

    /**
     * Screen width in pixels supplied by the caller; only the digits dialog sizes itself from it.
     */
    int width;
    float density;

    /**
     * allowNoDate adds a no-date option to the classic and digits styles; showYear is passed only
     * to the digits calendar view.
     */
    boolean allowNoDate;
    boolean showYear;


    public DatePickerDialogs(Activity act, AppPrefs preferences,
                             AppController controller, PickerListener dateListener,
                             LayoutInflater inflater, int width, float density) {
        this.activity = act;
        this.preferences = preferences;
        this.controller = controller;
        this.width = width;
        this.density = density;
        this.inflater = inflater;

        this.dateListener = dateListener;
    }

    /**
     * Only stores today's date; nothing is shown until showPicker or another show method runs.
     */
    public void setToday() {
        Calendar calendar = Calendar.getInstance();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public void setDate(int year, int month, int day, boolean allowNoDate, boolean showYear) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.allowNoDate = allowNoDate;
        this.showYear = showYear;

        showPicker();
    }

    public void showTodayPicker(boolean allowNoDate, boolean showYear) {

        Calendar calendar = Calendar.getInstance();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);

        this.allowNoDate = allowNoDate;
        this.showYear = showYear;
        showPicker();
    }

    /**
     * Classic style built from the birthday layout. Its show-year checkbox is relabelled as the
     * no-date option, and the birthday line is hidden.
     */
    public void showClassicDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View datePickerView = layoutInflater.inflate(R.layout.dialog_birthday,
                null);
                datePickerView.setBackgroundResource(Settings
                        .getDialogGradient());

        final TextView txtTitle = (TextView) datePickerView
                .findViewById(R.id.txtTitle);

        final TextView txtBirthday = (TextView) datePickerView
                .findViewById(R.id.txtBirthday);

        final CheckBox chkShowYear =(CheckBox) datePickerView
                        .findViewById(R.id.chkShowYear);

        chkShowYear.setText(activity.getString(R.string.NoDateForTask));

        txtTitle.setText(activity.getString(R.string.setTheDate)); 
        txtBirthday.setVisibility(View.GONE);

        View llTitle = datePickerView
                .findViewById(R.id.llTitleHolder);

        Button btnDelete = (Button) datePickerView.findViewById(R.id.btnDelete);

        if (Settings.isLightOrColorTheme()) {
            txtTitle.setTextColor(Settings.getInactiveTextColor());
            txtBirthday.setTextColor(Settings.getInactiveTextColor());
           chkShowYear.setTextColor(Settings.getInactiveTextColor());

            btnDelete.setTextColor(Settings.getThemeTextColor());
            btnDelete.setBackgroundResource(Settings.getLightButtonBackground());

            llTitle.setBackgroundResource(0);
        }

        final DatePicker datePicker = (DatePicker) datePickerView
                .findViewById(R.id.datePicker);

        CommonUtils.logDebug("DATE PICKER getMinDate " + datePicker.getMinDate());

        // Seeds the platform DatePicker with the stored date; both use a zero-based month.
        datePicker.updateDate(year, month, day); 

        final Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Integer math divides first. A 1080 px display gives 1080 / 5 = 216, and 216 * 4 = 864
        // px. This uses the display width, not the width field.
        datePickerView.setMinimumWidth((activity.getWindowManager()
                .getDefaultDisplay().getWidth() / 5 * 4));

        btnDelete.setVisibility(View.GONE);

        ResultListener okListener = new ResultListener() {

            @Override
            public void onResult(Object object) {
                // The spinner values are read even when no-date is ticked, so the listener gets
                // both the shown date and the flag.
                if (datePicker != null && dateListener != null) {
                    // Clearing focus commits any value still being typed into a picker field
                    // before the values are read.
                    datePicker.clearFocus();
                    int day = datePicker.getDayOfMonth();
                    int month = datePicker.getMonth();

                    int year = datePicker.getYear();

                    boolean noDate = false;
                    if (chkShowYear != null)
                        noDate = chkShowYear.isChecked();

                    dateListener.onPicked(year, month, day, noDate);
                }
                if (d != null)
                    d.cancel();

            }
        };

        // Ticking no-date makes the picker INVISIBLE, which keeps its space so the dialog does not
        // shrink; unticking shows it again.
        if (allowNoDate) {
            chkShowYear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (datePicker != null && chkShowYear != null) {

                        int visibility = chkShowYear.isChecked() ? View.INVISIBLE : View.VISIBLE ;

                        datePicker.setVisibility(visibility);
                    }
                }
            });
        } else {
            chkShowYear.setVisibility(View.GONE);
        }


        // Cancel in this style only closes the dialog; onPickerCancel is not called.
        ResultListener cancelListener = new ResultListener() {

            @Override
            public void onResult(Object object) {
                if (d != null)
                    d.cancel();
            }
        };

        new DialogButtons(activity, datePickerView, okListener, cancelListener);

        
        d.setContentView(datePickerView);

         d.show();

        // On tablets, the dialog is resized after it is shown, using a 600 dp value.
        if (preferences.isTablet()) { 

            ViewHelpers.resizeDialog(activity, d, true,
                    ViewHelpers.dpToPixels(activity, 600));
        }

    }

    /**
     * Digits style. MonthCalendarView builds the calendar inside the inflated layout and holds the
     * picked date and no-date state that OK reads.
     */
    public void showDigitsDialog() {
        View dialogLayout = inflater.inflate(R.layout.dialog_date_picker, null);

        final MonthCalendarView calendarView = new MonthCalendarView(activity, controller, preferences, dialogLayout,
                year, month, day, allowNoDate, showYear);

        // Tablets in portrait take three fifths of the width, tablets in landscape take half, and
        // phones take four fifths. With width 1000 these give 600, 500 and 800 px. Dividing first
        // drops remainders, so 1004 on a phone gives 200 * 4 = 800.
        int dialogWidth = width;

        if (preferences.isTablet()) { 
            if (!DeviceUtils.isLandscape(activity)) {
                dialogWidth /= 5;
                dialogWidth *= 3;
            } else {
                dialogWidth /= 2;
            }

        } else {
            dialogWidth /= 5; 
            dialogWidth *= 4;
        }

        dialogLayout.setMinimumWidth(dialogWidth);

        View llBtnNone = dialogLayout.findViewById(R.id.llBtnNoDate);
        View llExtraButtons = dialogLayout.findViewById(R.id.llExtraButtons);
        if (allowNoDate) {
            llBtnNone.setVisibility(View.VISIBLE);
            if (DeviceUtils.isLandscape(activity))
                llExtraButtons.setVisibility(View.GONE);
        } else {
            llBtnNone.setVisibility(View.GONE);
            llExtraButtons.setVisibility(View.VISIBLE);
        }
        llExtraButtons.setVisibility(View.GONE);

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(calendarView.getRoot());

        ResultListener okListener = new ResultListener() {

            @Override
            public void onResult(Object object) {
                if (dateListener != null && calendarView != null)
                    dateListener.onPicked(calendarView.getYear(), calendarView.getMonth(), calendarView.getDay(),
                            calendarView.isNoDateSelected());

                dialog.cancel();
            }
        };

        ResultListener cancelListener = new ResultListener() {

            @Override
            public void onResult(Object object) {
                // Unlike the classic style, cancelling here tells the listener.
                if (dateListener != null)
                    dateListener.onPickerCancel();

                dialog.cancel();
            }
        };

        new DialogButtons(activity, dialogLayout, okListener, cancelListener);
        dialog.show();

        ViewHelpers.resizeDialog(activity, dialog, preferences.isTablet(),
                ViewHelpers.scaleToPixels(density, 600));

    }

    /**
     * Material style from the materialdatetimepicker library. It has no no-date option, so
     * onPicked always receives false.
     */
    public void showMaterialDialog() {

        boolean weekMonday = preferences.isStartWeekMonday();
        CommonUtils.logDebug("startWeekWithMo " + weekMonday);
        DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                if (dateListener != null)
                    dateListener.onPicked(year, month, day, false);
            }
        }, year, month, day);
        // The week starts on Monday when the user preference says so, and on Sunday otherwise.
        dpd.setFirstDayOfWeek(weekMonday ? Calendar.MONDAY : Calendar.SUNDAY);
        dpd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dateListener != null)
                    dateListener.onPickerCancel();
            }
        });
        // The cast requires the activity to be a FragmentActivity; any other Activity throws
        // ClassCastException here.
        dpd.show(((FragmentActivity) activity).getSupportFragmentManager(), "MaterialDatePicker");
    }

    /**
     * Dispatches on the stored picker type; a type matching none of the three branches shows
     * nothing.
     */
    public void showPicker() {
        if (preferences.getDatePickerType() == AppPrefs.DatePickerType.Digits) {
            showDigitsDialog();
        } else if (preferences.getDatePickerType() == AppPrefs.DatePickerType.Material) {
            showMaterialDialog();
        } else if (preferences.getDatePickerType() == AppPrefs.DatePickerType.Classic) {
            showClassicDialog();
        }
    }

}
