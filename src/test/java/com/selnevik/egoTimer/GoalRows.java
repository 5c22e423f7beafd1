package com.selnevik.egoTimer;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.selnevik.egoTimerLight.R;

import org.robolectric.shadows.ShadowDialog;

/** Goals the goal tests make through the app's database, and their rows read back from the file. */
class GoalRows {

    final EgoTimerDatabase db;

    GoalRows(Context context) {
        // This opens the app's database file, so rows added here are what the screens read.
        db = new EgoTimerDatabase(context);
        db.open();
    }

    String add(String title, String category, int rank, String parent) {
        // The parent must be a number, since Integer.parseInt throws on anything else. "0" files
        // the goal at the top.
        return Long.toString(db.insertGoal(title, "", "myGoals", category, 0, rank, Integer.parseInt(parent)));
    }

    String get(String table, String id, String column) {
        // Table and column go into the SQL as written; only the id is bound.
        return first("SELECT " + column + " FROM " + table + " WHERE _id=?", id);
    }

    String first(String sql, String... args) {
        return AppHost.value(sql, args);
    }

    /** Types the text into the latest input dialog and presses its OK. */
    static void enter(String text) {
        // This is the latest dialog shown, whether or not it is still showing, unlike the top-most
        // one Editors.dialog() finds.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editextEnterCategory)).setText(text);
        AppHost.tap(d.findViewById(R.id.btnOK));
    }

    /** Presses OK in the latest dialog. */
    static void ok() {
        AppHost.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
    }
}
