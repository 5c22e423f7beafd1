/*
 * Runs a DayView load off the UI thread. Construction adds a faded-in Loading label to the day
 * layout, and doInBackground delegates to DayViewRenderer. Progress and completion are forwarded
 * to the renderer on the UI thread. The renderer gets this task so it can call publishUpdate, and
 * the first progress update or the completion removes the label.
 */
package com.selnevik.egoTimer.Cal.agenda;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.selnevik.egoTimer.Cal.CalendarGridHelper;
import com.selnevik.egoTimer.Cal.DayView;
import com.selnevik.egoTimer.UI.AnimationHelper;
import com.selnevik.egoTimerLight.R;

import java.util.List;

public class AgendaLoadTask extends AsyncTask<Void, Object, Void> {
	
	DayView host;

    DayViewRenderer worker;

    CalendarGridHelper owner;
    /**
     * False while the Loading label is shown; removeLoadingView sets it to true, so later calls
     * skip the view lookup.
     */
    boolean loading = false;

    /**
     * Adds a view to the layout, so the task has to be constructed on the UI thread.
     */
    public AgendaLoadTask(DayView dayView, CalendarGridHelper config, LoadCallback parentTaskList, List<String> calendarIds) {
        this.host = dayView;
        this.owner = config;
        worker = new DayViewRenderer(host, owner, calendarIds, parentTaskList, this);
        showLoadingView();
    }

    private void removeLoadingView() {
        if (!loading) {
            // 737 has to match the id given to the label in showLoadingView.
            View earlierLoadView = host.dayCellLayout.findViewById(737);
            if (earlierLoadView != null) {
                earlierLoadView.clearAnimation();
                host.dayCellLayout.removeView(earlierLoadView);
            }
            loading = true;
        }
    }

    private void showLoadingView() {
        loading = false;

        TextView label = new TextView(owner.activity);
        label.setText(owner.activity.getString(R.string.Loading));
        label.setTextColor(Color.LTGRAY);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        label.setId(737); // id of the loading view
        host.dayCellLayout.addView(label);
        AnimationHelper.fadeIn(label, 1000, null);

    }

    @Override
    protected Void doInBackground(Void... params) {
        return worker.loadInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        removeLoadingView();
        worker.onLoadFinished(result);
    }

    /**
     * publishProgress is protected, so this wrapper lets the renderer send progress through the
     * task.
     */
    public void publishUpdate(Object... values) {
        publishProgress(values);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        removeLoadingView();
        worker.onProgress(values);
    }
}
