/*
 * Shows the holidays stored for the saved country and region in the current year and lets the user
 * change them. onCreate opens the database and reads the codes from AppPrefs once; each onResume
 * rebuilds the header and all rows from the database. A row's checkbox writes status show or hide,
 * and a tap on its title opens a text dialog that renames the holiday or restores the default name
 * from the holiday properties. Both writes are keyed by the holiday's descriptor, and renaming
 * reloads the list.
 */
package com.selnevik.egoTimer.Holidays;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.TextInputDialog;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

public class HolidayViewerActivity extends Activity {

    /**
     * Read once in onCreate; a change of the saved country or region is picked up only when the
     * activity is created again.
     */
    String countryCode;
    String regionCode;

    LinearLayout holderLayout;

    int dialogStyle;
    AppPrefs prefs;
    EgoTimerDatabase database;

    /**
     * Used here only to format the month and day of each row.
     */
    AppController monthNames;

    int textColor = ViewStyler.getGrayTextColor();

    private void setupTitleBar() {
        // The toolbar callback just closes the activity, whatever result it gets.
        ResultListener toolbarcallback = new ResultListener() {
            @Override
            public void onResult(Object result) {
                finish();
            }
        };
        String titleHolidays = getString(R.string.Holidays);
        ToolbarButtons.setTitle(this, titleHolidays, toolbarcallback);
    }

    private void loadHolidays(int year) {
        // Rows are cleared first so a reload does not append a second copy of the list.
        holderLayout.removeAllViews();
        Cursor cursor = database.getHolidaysByRegion(countryCode, regionCode, year);
        if (cursor != null) {
            // Expects the cursor from getHolidaysByRegion to be on its first row already; only
            // moveToNext advances it.
            while (!cursor.isAfterLast()) {
                String id;

                id = cursor.getString(cursor.getColumnIndex("_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String descriptor = cursor.getString(cursor.getColumnIndex("descriptor"));
                String status = cursor.getString(cursor.getColumnIndex("status"));

                CommonUtils.logDebug("loadHolidaysTITLE " + title);
                CommonUtils.logDebug("descriptor " + descriptor);
                CommonUtils.logDebug("status " + status);

                String dayS = cursor.getString(cursor.getColumnIndex("day"));
                String monthS = cursor.getString(cursor.getColumnIndex("month"));
                // Day and month are read as text; a value that does not parse becomes 0.
                int day = CommonUtils.parseIntOrZero(dayS);
                int month = CommonUtils.parseIntOrZero(monthS);

                addHolidayRow(title, id, status, descriptor, day, month);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    private void saveHolidayName(String text, String descriptor) {
        // Updated by descriptor, and the whole list is rebuilt so the row shows the new title.
        database.updateHolidayTitle(text, descriptor);
        reloadHolidays();
    }

    private void showHolidayChooser(String id, final String descriptor, String title) {
        final TextInputDialog dialog = new TextInputDialog(this, dialogStyle);
        ResultListener input = new ResultListener() {
            @Override
            public void onResult(Object result) {
                String text = (String) result;
                // Empty input neither saves nor closes the dialog, so the user has to enter a name
                // or cancel.
                if (CommonUtils.isNotEmpty(text)) {
                    saveHolidayName(text, descriptor);
                    dialog.dismissDialog();
                }
            }
        };

        dialog.showInputDialog(null, null, input, null);
        dialog.setText(title);
        dialog.show();
        HolidayHelper helper = new HolidayHelper(this);
        // The descriptor is the jollyday properties key stored by createHolidays, so it matches
        // the holiday description keys.
        final String description = helper.getHolidayDescription(descriptor);

        // A description with no properties entry comes back as an empty string, so no default
        // name is offered for it.
        if (description == null || description.length() == 0) {
            // ignore

        } else {

            // offers the default name from the holiday descriptions
            ResultListener saveDefaultName = new ResultListener() {
                @Override
                public void onResult(Object result) {
                    saveHolidayName(description, descriptor);
                    dialog.dismissDialog();
                }
            };
            dialog.setExtraAction(null, saveDefaultName);

        }
        dialog.show();

    }

    /**
     * Builds one row with the checkbox, the date with weight 4 and the title with weight 6 out of
     * a weight sum of 10.
     */
    private void addHolidayRow(String title, final String id, String status, final String descriptor, int day, int month) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        int topPadding = ViewHelpers.dpToPixels(this, 5);
        row.setPadding(0, topPadding, 0, 0);
        float weight = 10;
        row.setWeightSum(weight);

        CheckBox checkBox = new CheckBox(this);
        ViewStyler.styleCheckBox(checkBox);

        // Only the exact value hide unchecks the box; any other status shows the holiday as
        // checked.
        if (status.equals("hide")) {
            checkBox.setChecked(false);

        } else {
            checkBox.setChecked(true);
        }

        int leftPadding = ViewHelpers.dpToPixels(this, 15);
        checkBox.setPadding(leftPadding, 0, 0, 0);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String status;
                if (!isChecked) {
                    status = "hide";
                } else {
                    status = "show";
                }
                CommonUtils.logDebug("UPDATE HOLIDAY STATUS: " + status + " rowID: " + id);
                // Written at once and without a reload, since the checkbox already shows the new
                // state.
                database.updateHolidayStatus(status, descriptor);
            }
        });

        TextView txt = new TextView(this);
        txt.setText(title);
        int textSize = 16;
        int unit = TypedValue.COMPLEX_UNIT_SP;
        txt.setTextSize(unit, textSize);
        txt.setTextColor(textColor);
        LinearLayout.LayoutParams parTitle = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 6);
        txt.setLayoutParams(parTitle);

        TextView txtDate = new TextView(this);
        // Months are stored counting from 1, so one is subtracted here; for example a stored 12 is
        // passed as 11.
        txtDate.setText(monthNames.formatMonthAndDay(day, month - 1));
        txtDate.setTextSize(unit, textSize);
        txtDate.setTextColor(textColor);
        LinearLayout.LayoutParams parDate = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 4);

        row.setLayoutParams(rowParams);
        txtDate.setLayoutParams(parDate);
        row.addView(checkBox);
        row.addView(txtDate);
        row.addView(txt);

        ResultListener onClick = new ResultListener() {
            @Override
            public void onResult(Object result) {

                showHolidayChooser(id, descriptor, title);

            }
        };
        // Only the title reacts to taps; the date and the checkbox do not open the dialog.
        TouchFeedbackListener tfl = new TouchFeedbackListener(onClick, null, 0, 0, R.color.OrangeRed);
        txt.setOnTouchListener(tfl);

        holderLayout.addView(row);
    }

    private void reloadHolidays() {

        // The year comes from the clock on each reload, so the list follows the turn of the year.
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);

        updateHeader(year);

        loadHolidays(year);
    }

    private void updateHeader(int year) {
        TextView txtCountry = (TextView) findViewById(R.id.txtCountry);
        TextView txtRegion = (TextView) findViewById(R.id.txtRegion);
        TextView txtYear = (TextView) findViewById(R.id.txtYear);

        HolidayHelper helper = new HolidayHelper(this);
        String country = helper.getCountryName(countryCode);
        String region = helper.getRegionName(countryCode, regionCode);

        // The region line is hidden when no region is saved or its code has no name in the country
        // file.
        if (CommonUtils.isNotEmpty(region)) {
            txtRegion.setText(region);

        } else {
            txtRegion.setVisibility(View.GONE);
        }
        txtCountry.setText(country);
        txtYear.setText(Integer.toString(year));

        txtRegion.setTextColor(textColor);
        txtYear.setTextColor(textColor);
        txtCountry.setTextColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.holidays);
        database = new EgoTimerDatabase(this);
        database.open();
        prefs = new AppPrefs(this, database);

        monthNames = new AppController(this, database, prefs);

        int orientation = prefs.getOrientationCode();
        setRequestedOrientation(orientation);

        View v = findViewById(R.id.mainll1);
        v.setBackgroundResource(Settings.getSettingsBackground2());

        // The display width is kept and passed to each TextInputDialog as its style value.
        dialogStyle = ViewHelpers.getDisplayWidth(this);

        countryCode = prefs.getCurrentHolidayIso();

        regionCode = prefs.getCurrentHolidayIsoSub();

        holderLayout = (LinearLayout) findViewById(R.id.llHolder);
        setupTitleBar();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Reloading on every resume shows rows changed elsewhere, for example by
        // HolidayHelper.refresh.
        reloadHolidays();
    }

}
