package com.selnevik.egoTimer.Sync;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TimeZone;

/** The recurrence lines a repeating appointment of the app is sent to Google with. */
@RunWith(RobolectricTestRunner.class)
public class GoogleRecurrenceRulesTest {

    final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void repeatFieldsAndExceptionsBecomeRruleAndExdate() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // the app keeps exceptions in local time
        assertEquals(Arrays.asList("RRULE:FREQ=WEEKLY;INTERVAL=2;UNTIL=20310630;BYDAY=MO,WE",
                        "EXDATE:20310305T180000Z,20310312T180000Z"),
                GoogleEventSync.buildRecurrenceLines("7", "2031-06-30", "2", "5", "true", "false", "TRUE", "false",
                        "false", "false", "false", "2031-03-05 19:00:00,2031-03-12 19:00:00"));
        assertEquals(Arrays.asList("RRULE:FREQ=MONTHLY;INTERVAL=3;COUNT=4", ""),
                GoogleEventSync.buildRecurrenceLines("90", "", "", "4", "false", "false", "false", "false", "false",
                        "false", "false", ""));
        assertEquals(Arrays.asList("RRULE:FREQ=DAILY;INTERVAL=14", ""),
                GoogleEventSync.buildRecurrenceLines("14", "", "1", "", "", "", "", "", "", "", "", null));
    }

    @Test
    public void aDayCountWithAnIntervalKeepsItsFrequency() {
        // every 14 days, every second time: a 28-day step, as the app's own calendar repeats it
        assertEquals(Arrays.asList("RRULE:FREQ=DAILY;INTERVAL=28;COUNT=3", ""),
                GoogleEventSync.buildRecurrenceLines("14", "", "2", "3", "", "", "", "", "", "", "", ""));
    }
}
