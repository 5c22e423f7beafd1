package com.selnevik.egoTimer.Holidays;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.Helpers.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/** The holidays of the saved country and region for the year, stored and shown. */
@RunWith(RobolectricTestRunner.class)
public class HolidayViewerTest {

    @Before
    public void newInstall() {
        // A fresh database helper so the holiday rows come only from this test's initHolidays
        // call.
        AppHost.forgetDatabaseHelper();
    }

    @Test
    public void holidaysOfCountryAndRegionForTheYear() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppPrefs prefs = new AppPrefs(host);
        // Country and region must be saved before initHolidays runs, and that must finish before
        // the viewer opens.
        prefs.setCurrentHolidayIso("de");
        prefs.setCurrentHolidayIsoSub("by");
        HolidayHelper.initHolidays(host);

        Activity viewer = Robolectric.buildActivity(HolidayViewerActivity.class).setup().get();
        List<String> texts = AppHost.texts(viewer);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertTrue(texts.toString(), texts.contains("Germany"));
        assertTrue(texts.toString(), texts.contains("Bavaria"));
        assertTrue(texts.toString(), texts.contains(Integer.toString(year)));
        // Epiphany is a holiday in Bavaria only; New Year in every region
        assertTrue(texts.toString(), texts.contains("Epiphany"));
        assertTrue(texts.toString(), texts.contains("New Year"));
        // Corpus Christi moves with Easter, so it covers the Easter-based rules for this year too.
        assertTrue(texts.toString(), texts.contains("Corpus Christi"));
    }
}
