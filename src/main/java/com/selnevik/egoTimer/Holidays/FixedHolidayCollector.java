package com.selnevik.egoTimer.Holidays;

import com.selnevik.egoTimer.Holidays.rules.HolidayRuleBase;

import java.util.Set;

public class FixedHolidayCollector extends HolidayRuleBase {

    /**
     * Adds one entry per fixed rule valid for the year, with the date shifted by moveDate. The set
     * keeps only one of any entries equal by date, name and type.
     */
    @Override
    public void collectHolidays(int year, Set<HolidayColors> holidays, HolidayRuleSet holidayRuleSet) {
        for (i.f rule : holidayRuleSet.getFixedRules()) {
            if (isValid(rule, year)) {
                e.a.a.m startDate = moveDate(rule, calculator.holidayDate(year, rule));
                HolidayKind type = typeConverter.convert(rule.c());
                holidays.add(new HolidayColors(startDate, rule.a(), type));
            }
        }

    }

}
