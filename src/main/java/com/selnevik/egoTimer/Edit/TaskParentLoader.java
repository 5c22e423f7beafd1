/*
 * Loads a SubtaskEditor's rows off the UI thread. doInBackground runs loadSubtasks, and each row
 * the editor reports through onActionArgs goes through publishProgress to onProgressUpdate. That
 * step runs on the UI thread and builds the row view. onPostExecute then reports the final count.
 * onAction reloads by running a new loader on the same editor, because an AsyncTask instance can
 * execute only once.
 */
package com.selnevik.egoTimer.Edit;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.UI.callbacks.ActionListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;

public class TaskParentLoader extends AsyncTask<Void, Object, Void> implements ActionListener {

    SubtaskEditor editor;

	public TaskParentLoader(ViewGroup parent, String parentId, EgoTimerDatabase database, Activity activity,
                            AppController app, float density, ResultListener resultListener,
                            ResultListener optionalRowTapListener, boolean expandOnTap, ResultListener onLoaded) {
        editor = new SubtaskEditor(parent, parentId, database, activity, app, density, resultListener,
                optionalRowTapListener, expandOnTap, onLoaded, this, true);
	}

    /**
     * Clears the editor's views and row state before loading again, so a reload does not duplicate
     * rows.
     */
    public TaskParentLoader(SubtaskEditor editor) {
        this.editor = editor;
        this.editor.resetRows(true);
    }

	@Override
	protected Void doInBackground(Void... params) {
        return editor.loadSubtasks();
	}

	@Override
    public void onAction() {
        new TaskParentLoader(editor).execute();
	}

	public void setTextColor(int color) {
        editor.setTextColor(color);
	}

	@Override
	protected void onPostExecute(Void result) {
        editor.onLoadFinished();
	}

    @Override
    public void onActionArgs(Object... args) {
        // Values arrive as name, status, priority, id, then the int level, which is boxed to
        // Integer.
        publishProgress(args);
    }

    @Override
    public void onSecondaryAction(Object... args) {

    }

    @Override
	protected void onProgressUpdate(Object... values) {
        // Casts rely on the argument order used by the editor's onActionArgs calls.
        String name = (String)values[0];
        String status = (String)values[1];
        String priority = (String)values[2];
        String subtaskId = (String) values[3];
        int textPadding = (Integer) values[4];

        editor.addSubtaskRow(name, status, priority, subtaskId, textPadding);
	}

}
