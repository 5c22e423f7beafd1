package com.selnevik.egoTimer.Holidays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selnevik.egoTimer.AppHost;
import com.selnevik.egoTimer.Helpers.AppPrefs;

import de.jollyday.config.Fixed;
import de.jollyday.config.HolidayType;
import de.jollyday.config.Month;
import de.jollyday.config.MovingCondition;
import de.jollyday.config.Weekday;
import de.jollyday.config.With;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The holiday rules (Easter, fixed days with their validity and substitutes) and the holidays of a region. */
@RunWith(RobolectricTestRunner.class)
public class HolidayRulesTest {

    @org.junit.Before
    public void newInstall() throws Exception {
        // the database helper is kept for the process; each test starts from a new install
        java.lang.reflect.Field helper = com.selnevik.egoTimer.EgoTimerDatabase.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @Test
    public void easterSundayGregorianAfter1583AndJulianBefore() {
        EasterCalculator calc = new EasterCalculator();
        assertEquals(new LocalDate(2024, 3, 31), calc.easterSunday(2024));
        assertEquals(new LocalDate(2025, 4, 20), calc.easterSunday(2025));
        // April 19 of 1500 in the Julian calendar, given as the (ISO) Gregorian date
        assertEquals(new LocalDate(1500, 4, 29), calc.easterSunday(1500));
    }

    private static Fixed fixed(Month month, int day, String key) {
        Fixed f = new Fixed();
        f.setMonth(month);
        f.setDay(day);
        f.setDescriptionPropertiesKey(key);
        f.setLocalizedType(HolidayType.OFFICIAL_HOLIDAY);
        return f;
    }

    private static Set<String> collect(HolidayRuleSet rules, int year) {
        Set<HolidayColors> holidays = new HashSet<>();
        new FixedHolidayCollector().collectHolidays(year, holidays, rules);
        Set<String> out = new HashSet<>();
        for (HolidayColors h : holidays) {
            out.add(h.getName() + " " + h.getDate());
        }
        return out;
    }

    @Test
    public void fixedDaysFollowValidityCycleAndSubstitute() {
        HolidayRuleSet rules = new HolidayRuleSet();
        Fixed christmas = fixed(Month.DECEMBER, 25, "CHRISTMAS");
        MovingCondition weekend = new MovingCondition();
        weekend.setSubstitute(Weekday.SATURDAY);
        weekend.setWith(With.NEXT);
        weekend.setWeekday(Weekday.MONDAY);
        christmas.getMovingCondition().add(weekend);
        rules.getFixedRules().add(christmas);
        Fixed newRule = fixed(Month.MAY, 8, "NEW_RULE");
        newRule.setValidFrom(2022);
        rules.getFixedRules().add(newRule);
        Fixed everyOther = fixed(Month.JUNE, 1, "EVERY_OTHER");
        everyOther.setValidFrom(2019);
        everyOther.setEvery("2_YEARS");
        rules.getFixedRules().add(everyOther);

        // 2021-12-25 is a Saturday: the holiday moves to the next Monday
        assertEquals(Set.of("CHRISTMAS 2021-12-27", "EVERY_OTHER 2021-06-01"), collect(rules, 2021));
        assertEquals(Set.of("CHRISTMAS 2022-12-25", "NEW_RULE 2022-05-08"), collect(rules, 2022));
    }

    @Test
    public void holidaysOfCountryAndRegionForTheYear() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppPrefs prefs = new AppPrefs(host);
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
        assertTrue(texts.toString(), texts.contains("Corpus Christi"));
    }
}
