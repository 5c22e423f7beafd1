package com.selnevik.egoTimer.Holidays;

import static org.junit.Assert.assertEquals;

import de.jollyday.config.Fixed;
import de.jollyday.config.HolidayType;
import de.jollyday.config.Month;
import de.jollyday.config.MovingCondition;
import de.jollyday.config.Weekday;
import de.jollyday.config.With;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The holiday rules: Easter Sunday, and fixed days with their validity, cycle and substitute. */
@RunWith(RobolectricTestRunner.class)
public class HolidayRulesTest {

    @Test
    public void easterSundayGregorianAfter1583AndJulianBefore() {
        EasterCalculator calc = new EasterCalculator();
        // Easter Sunday 2024 falls on March 31 and in 2025 on April 20.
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

    /**
     * Each holiday is reduced to "NAME yyyy-MM-dd" so whole years compare as sets regardless of
     * order.
     */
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
        // Only a Saturday is substituted; the holiday then moves to the next Monday.
        weekend.setSubstitute(Weekday.SATURDAY);
        weekend.setWith(With.NEXT);
        weekend.setWeekday(Weekday.MONDAY);
        christmas.getMovingCondition().add(weekend);
        rules.getFixedRules().add(christmas);
        Fixed newRule = fixed(Month.MAY, 8, "NEW_RULE");
        // Valid from 2022, so the rule is absent in 2021.
        newRule.setValidFrom(2022);
        rules.getFixedRules().add(newRule);
        Fixed everyOther = fixed(Month.JUNE, 1, "EVERY_OTHER");
        everyOther.setValidFrom(2019);
        // Every two years counted from 2019 gives 2019, 2021, 2023; the rule is present in 2021
        // and absent in 2022.
        everyOther.setEvery("2_YEARS");
        rules.getFixedRules().add(everyOther);

        // 2021-12-25 is a Saturday: the holiday moves to the next Monday
        assertEquals(Set.of("CHRISTMAS 2021-12-27", "EVERY_OTHER 2021-06-01"), collect(rules, 2021));
        // 2022-12-25 is a Sunday, which the Saturday rule leaves in place.
        assertEquals(Set.of("CHRISTMAS 2022-12-25", "NEW_RULE 2022-05-08"), collect(rules, 2022));
    }
}
