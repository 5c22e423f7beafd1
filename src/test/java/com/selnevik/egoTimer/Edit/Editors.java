package com.selnevik.egoTimer.Edit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimerLight.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the editor tests share: the host, the app's database, and answering dialogs as a user does. */
class Editors {

    final AppHost host;
    final EgoTimerDatabase db;

    Editors() {
        AppHost.startStubs();
        host = new AppHost();
        db = new EgoTimerDatabase(host.app()).open();
    }

    /** Opens the editor as the lists do: "RowId" names the item. */
    <T extends Activity> ActivityController<T> open(Class<T> editor, String rowId) {
        Intent intent = new Intent(host.app(), editor).putExtra("RowId", rowId);
        return open(editor, intent);
    }

    <T extends Activity> ActivityController<T> open(Class<T> editor, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(editor, intent).setup();
        host.settle();
        return c;
    }

    /** One value of the first row the query finds (null when none). */
    String value(String sql, String... args) {
        SQLiteDatabase d = SQLiteDatabase.openDatabase(host.app().getDatabasePath("data").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = d.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            d.close();
        }
    }

    void tap(View v) {
        assertNotNull(v);
        AppHost.tap(v);
        host.settle();
    }

    void tap(Activity screen, int id) {
        tap(screen.findViewById(id));
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        return d;
    }

    /** Taps the row of the shown list dialog that reads text. */
    void pick(String text) {
        ViewGroup rows = dialog().findViewById(R.id.llHolder);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof TextView && text.equals(((TextView) row).getText().toString())) {
                tap(row);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    void ok() {
        tap(dialog().findViewById(R.id.btnOK));
    }

    String string(int res) {
        return host.app().getString(res);
    }
}
