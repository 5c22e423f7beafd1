package com.selnevik.egoTimer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimerLight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/** The loupe's search reaches the search screen, which finds an item by a word of its title. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void findsTheTaskWhoseTitleHoldsTheWord() {
        AppHost.startStubs();
        AppHost host = new AppHost();
        EgoTimerDatabase db = new EgoTimerDatabase(host.app());
        db.open();
        // A fixed timestamp; the search does not depend on it.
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
        // Exactly one row, so "Walk the dog", which lacks the word, must not be listed.
        assertEquals(List.of("Buy milk and bread"), titles);
    }

    @Test
    public void findsADiaryEntryWithAShortTitleWhenTheDiaryHasAPassword() {
        AppHost.startStubs();
        AppHost host = new AppHost();
        EgoTimerDatabase db = new EgoTimerDatabase(host.app());
        db.open();
        db.addNote("Gym", "Legs and back", "", "type_diary", "2030-01-01 10:00:00", false);
        // The password is set after the note is added, so the search must read it when the query
        // runs.
        new AppPrefs(host.app()).setDiaryPassword("secret");

        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(host.app(), SearchableActivity.class)
                .putExtra(SearchManager.QUERY, "Gym");
        Activity results = host.run(search);

        LinearLayout list = results.findViewById(R.id.llResultsList);
        assertEquals(1, list.getChildCount());
        // A protected diary entry shows its title, then "... (", the protected label and ")", and
        // never its text.
        assertEquals("Gym... (" + results.getString(R.string.PasswordProtected) + ")",
                ((TextView) list.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
    }

    /** The system hands the loupe's query to the app's searchable activity, found as Searchables finds it. */
    @Test
    public void theLoupesQueryGoesToTheSearchScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // setPackage limits the match to this app's activities; the first match is taken as the
        // searchable one.
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName());
        ActivityInfo searchable = pm.queryIntentActivities(search, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(SearchableActivity.class.getName(), searchable.name);
        XmlResourceParser xml = searchable.loadXmlMetaData(pm, "android.app.searchable");
        int event;
        // Skips the document start so the parser stands on the root tag.
        do event = xml.next(); while (event == XmlPullParser.START_DOCUMENT);
        assertEquals("searchable", xml.getName());
        // getAttributeResourceValue returns the default 0 unless the label is a resource
        // reference, so a literal label fails here.
        assertEquals(R.string.app_name, xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "label", 0));
        // The application-level default_searchable entry sends the search from any screen to this
        // activity.
        assertEquals(SearchableActivity.class.getName(), pm.getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable"));
    }
}
