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
 * Lists the Google calendars selected for sync so an appointment of the app can be moved to one.
 * The pick is returned as "googleCalendarID".
 */
public class SelectGoogleCalendars_ForEditApp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(new AppPrefs(this).getOrientationCode());
        setContentView(R.layout.selectgooglecalendars);
        ToolbarButtons.setTitle(this, getString(R.string.SelectCalendar), null);

        // ids and titles are filled in the same order, so a list position is also an index into
        // ids.
        final List<String> ids = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        EgoTimerDatabase db = new EgoTimerDatabase(this);
        db.open();
        // With no cursor, the list stays empty and nothing can be picked.
        Cursor c = db.getSelectedGoogleCalendars();
        if (c != null) {
            while (!c.isAfterLast()) {
                ids.add(c.getString(c.getColumnIndex("googleID")));
                titles.add(c.getString(c.getColumnIndex("title")));
                c.moveToNext();
            }
            c.close();
        }

        ListView list = (ListView) findViewById(R.id.lvCalendars);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The position comes from the adapter built on titles, so it indexes the matching
                // calendar id.
                result.putExtra("googleCalendarID", ids.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
