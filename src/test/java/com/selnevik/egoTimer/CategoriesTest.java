package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.selnevik.egoTimerLight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Editing the category list: add, focus, rename (in the category editor it opens) and delete. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    AppHost host;

    @Before
    public void setUp() {
        AppHost.startStubs();
        host = new AppHost();
        // Only building it matters here; the instance is not kept.
        new TaskRows(host.app());
    }

    /**
     * Reads one column of the task category with that title; categories of other types are never
     * matched.
     */
    private String category(String column, String title) {
        return AppHost.value("SELECT " + column + " FROM categories WHERE title=? AND type='taskCategory'", title);
    }

    /** The row of the category list that shows the title. */
    private View row(Activity screen, String title) {
        // The title's own view sits inside the row, so this climbs to the nearest ancestor that
        // holds a delete button. A title outside any row fails at the top of the view tree.
        View v = TaskRows.withText(screen.findViewById(R.id.llContainer), title);
        while (v.findViewById(R.id.btnDel) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void addsFocusesRenamesAndDeletesACategory() {
        Activity screen = host.start(new Intent(host.app(), Categories.class));
        host.settle();
        ((EditText) screen.findViewById(R.id.TextEnterTask)).setText("Garden");
        AppHost.tap(screen.findViewById(R.id.btnAdd));
        host.settle();
        // The id is taken before the rename, so the check after it proves the same row was renamed
        // rather than a new one added.
        String id = category("_id", "Garden");
        assertEquals("newCategory", category("status", "Garden"));

        AppHost.tap(row(screen, "Garden").findViewById(R.id.btnFocus));
        host.settle();
        assertEquals("1", category("hasFocus", "Garden"));

        // Tapping the title opens the category editor, started with the row's id as "RowId".
        row(screen, "Garden").findViewById(R.id.llTitleHolder).performClick();
        Intent edit = host.nextStarted();
        assertEquals(id, edit.getStringExtra("RowId"));
        Activity editor = host.open(edit);
        host.settle();
        ((EditText) editor.findViewById(R.id.edTitle)).setText("Garden and yard");
        // The new title is saved only as the editor closes, so the test finishes it rather than
        // tapping a button.
        editor.finish();
        host.settle();
        assertEquals(id, category("_id", "Garden and yard"));

        // Started again so the list is built with the renamed title.
        screen = host.start(new Intent(host.app(), Categories.class));
        host.settle();
        AppHost.tap(row(screen, "Garden and yard").findViewById(R.id.btnDel));
        host.settle();
        // Deleting keeps the row and only sets its status.
        assertEquals("deleted", category("status", "Garden and yard"));
    }
}
