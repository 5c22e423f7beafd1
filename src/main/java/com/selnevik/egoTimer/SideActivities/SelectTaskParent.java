package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the open tasks to pick the parent task of a task that becomes a subtask. The pick is
 * returned as "parent_rowId"; the task given as "RowId" is not offered.
 */
public class SelectTaskParent extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPrefs prefs = new AppPrefs(this);
        setRequestedOrientation(prefs.getOrientationCode());
        setContentView(R.layout.selecttaskparent);
        ToolbarButtons.setTitle(this, getString(R.string.SelectParentTask), null);

        // If "RowId" is absent, ownId is null and no task is left out.
        String ownId = getIntent().getStringExtra("RowId");
        final List<String> ids = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        EgoTimerDatabase db = new EgoTimerDatabase(this);
        db.open();
        Cursor c = db.getOpenTasks("Title", prefs.getCloudUserId());
        if (c != null) {
            while (!c.isAfterLast()) {
                String id = c.getString(c.getColumnIndex("_id"));
                // A task is never offered as its own parent. This compares _id with ownId, so each
                // _id must be non-null.
                if (!id.equals(ownId)) {
                    ids.add(id);
                    titles.add(c.getString(c.getColumnIndex("title")));
                }
                c.moveToNext();
            }
            c.close();
        }

        // ids and titles are filled in the same order, so a list position indexes ids. Excluded
        // tasks are missing from both lists.
        ListView list = (ListView) findViewById(R.id.lvTasks);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("parent_rowId", ids.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
