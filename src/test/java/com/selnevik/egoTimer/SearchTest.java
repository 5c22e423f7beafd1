package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The search screen finds an item by a word of its title. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void findsTheTaskWhoseTitleHoldsTheWord() {
        AppHost.startStubs();
        AppHost host = new AppHost();
        EgoTimerDatabase db = new EgoTimerDatabase(host.app());
        db.open();
        String now = "2030-01-01 10:00:00";
        db.addTask("Buy milk and bread", "", "Dump", "newTask", 1, "Health", "", "x", "", "", "", now, false);
        db.addTask("Walk the dog", "", "Dump", "newTask", 1, "Health", "", "x", "", "", "", now, false);

        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(host.app(), SearchableActivity.class)
                .putExtra(SearchManager.QUERY, "milk");
        Activity results = host.run(search);

        LinearLayout list = results.findViewById(R.id.llResultsList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        }
        assertEquals(List.of("Buy milk and bread"), titles);
    }
}
