package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resources reach first-commit code: a task row is inflated from its layout and bound by TaskCursorAdapter. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void taskRowIsInflatedAndBound() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A CursorAdapter needs an "_id" column; its value becomes the row's tag.
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "title"});
        c.addRow(new Object[] {7, "Water the plants"});
        TaskCursorAdapter adapter = new TaskCursorAdapter(ctx, R.layout.list_item_task_blue, c,
                new String[] {"title"}, new int[] {R.id.listField1});
        View row = adapter.getView(0, null, new FrameLayout(ctx));
        assertEquals("Water the plants", ((TextView) row.findViewById(R.id.listField1)).getText().toString());
        // The cursor holds the int 7, but the tag is the String "7".
        assertEquals("7", row.findViewById(R.id.llparent).getTag());
        // R comes from the Light package, and is_light confirms that build's resources are the
        // ones loaded.
        assertEquals("true", ctx.getString(R.string.is_light));
    }
}
