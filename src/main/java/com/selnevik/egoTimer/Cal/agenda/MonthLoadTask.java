/*
 * Loads a MonthView in the background and adds one TextView per entry to its day rows as progress
 * arrives. The constructor builds a MonthGrid bound to this task, calls updateImage and puts a
 * Loading label in the first row. doInBackground runs the grid's onShow, and publishUpdate lets
 * the grid send values back. onProgressUpdate unpacks each update and adds a plain or colored
 * entry view. Completion removes the label and calls onHide.
 */
package com.selnevik.egoTimer.Cal.agenda;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.CalendarGridHelper;
import com.selnevik.egoTimer.Cal.MonthView;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimerLight.R;

public class MonthLoadTask extends AsyncTask<Void, Object, Void> {

    /**
     * False while the Loading label is shown, true once it has been removed, so later removal
     * calls skip the lookup.
     */
    boolean loading = false;
    MonthGrid worker;
    MonthView host;
    CalendarGridHelper owner;

    public MonthLoadTask(MonthView monthView, CalendarGridHelper config) {
        worker = new MonthGrid(monthView, config, this);
        host = monthView;
        this.owner = config;

        worker.updateImage();
        showLoadingView();

    }

    private void removeLoadingView() {
        if (!loading) {
            // The label is always looked up in row 0, where showLoadingView put it; id 737 links
            // the two methods.
            ViewGroup firstRow = host.dayRows.get(0).layout;
            View earlierLoadView = firstRow.findViewById(737);
            if (earlierLoadView != null) {
                earlierLoadView.clearAnimation();
                firstRow.removeView(earlierLoadView);
            }
            loading = true;
        }
    }

    /**
     * Text-only entry laid out with labelParams; the colored variant below uses cellParams
     * instead.
     */
    private void addEntryView(String eventName, int color, int rowIdx) {

        LinearLayout row = worker.monthView.dayRows.get(rowIdx).layout;
        TextView entryView = new TextView(worker.screen.activity);

        entryView.setTextColor(color);
        entryView.setTypeface(worker.screen.primaryFont);
        entryView.setText(eventName);
        entryView.setLayoutParams(worker.labelParams);
        entryView.setSingleLine();
        entryView.setEllipsize(TextUtils.TruncateAt.END);
        entryView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                worker.screen.prefs.getFontSize(Settings.FontSizeTarget.Monthly));
        entryView.setPadding(worker.screen.pxFor3Min, 0, 0, 0);
        row.addView(entryView);
        AnimationHelper.fadeIn(entryView, 200);
    }

    private void showLoadingView() {
        loading = false;
        ViewGroup firstRow = host.dayRows.get(0).layout;

        TextView label = new TextView(owner.activity);
        label.setText(owner.activity.getString(R.string.Loading));
        label.setTextColor(Color.LTGRAY);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        label.setId(737); // id of the loading view
        firstRow.addView(label);
        AnimationHelper.fadeIn(label, 1000, null);

    }

    private void addColoredEntryView(String eventName, int color, int rowIdx) {
        // A row index of -1 means the entry has no row, so it is dropped.
        if (rowIdx == -1) {
            return;
        }

        LinearLayout row = worker.monthView.dayRows.get(rowIdx).layout;

        TextView entryView = new TextView(worker.screen.activity);

        entryView.setBackgroundColor(color);

        // White text on dark backgrounds and the secondary color otherwise, to keep the name
        // readable on the fill.
        if (CommonUtils.isDarkColorInt(color)) {
            entryView.setTextColor(Color.WHITE);
        } else {
            entryView.setTextColor(Settings.getSecondaryColor());
        }

        entryView.setText(eventName);
        entryView.setLayoutParams(worker.cellParams);
        entryView.setSingleLine();
        entryView.setEllipsize(TextUtils.TruncateAt.END);
        entryView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                worker.screen.prefs.getFontSize(Settings.FontSizeTarget.Monthly));
        entryView.setPadding(worker.screen.pxFor3Min, 0, 0, 0);
        row.addView(entryView);
        AnimationHelper.fadeIn(entryView, 200);

    }

    @Override
    protected Void doInBackground(Void... params) {
        worker.onShow();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        removeLoadingView();
        worker.onHide();
    }

    public void publishUpdate(Object... values) {
        publishProgress(values);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        removeLoadingView();
        // The label is removed before the cancel check, so a cancelled task still clears it.
        if (isCancelled()) {
            return;
        }

        // Values must be published in this order and with these types: name as String, row as
        // Integer, color as Integer, colored background as Boolean. Otherwise the casts throw
        // ClassCastException.
        String aEventName = (String) values[0];
        int aRowIdx = (Integer) values[1];
        int aColor = (Integer) values[2];
        Boolean aColoredBackground = (Boolean) values[3];

        if (aColoredBackground) {
            addColoredEntryView(aEventName, aColor, aRowIdx);
        } else {
            addEntryView(aEventName, aColor, aRowIdx);
        }
    }

    enum MonthViewType {
        MonthApp, MonthWidget
    }
}
