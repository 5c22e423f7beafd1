/*
 * For each fixed rule that isValid accepts for the year, the date from calculator.holidayDate is
 * shifted by moveDate, its localized type is mapped by typeConverter, and a HolidayColors is added
 * to the caller's set, where equal date, name and type collapse into one entry.
 */
package com.selnevik.egoTimer.Holidays;

import com.selnevik.egoTimer.Holidays.rules.HolidayRuleBase;

import de.jollyday.config.Fixed;

import org.joda.time.LocalDate;

import java.util.Set;

public class FixedHolidayCollector extends HolidayRuleBase {

    @Override
    public void collectHolidays(int year, Set<HolidayColors> holidays, HolidayRuleSet holidayRuleSet) {
        for (Fixed rule : holidayRuleSet.getFixedRules()) {
            if (isValid(rule, year)) {
                LocalDate startDate = moveDate(rule, calculator.holidayDate(year, rule));
                de.jollyday.HolidayType type = typeConverter.getType(rule.getLocalizedType());
                holidays.add(new HolidayColors(startDate, rule.getDescriptionPropertiesKey(), type));
            }
        }

    }

}
