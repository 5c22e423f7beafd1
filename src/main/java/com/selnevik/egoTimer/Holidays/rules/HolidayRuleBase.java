package com.selnevik.egoTimer.Holidays.rules;

import com.selnevik.egoTimer.Holidays.EasterCalculator;
import com.selnevik.egoTimer.Holidays.HolidayColors;
import com.selnevik.egoTimer.Holidays.HolidayRuleSet;

import de.jollyday.config.Holiday;
import de.jollyday.config.MoveableHoliday;
import de.jollyday.config.MovingCondition;
import de.jollyday.config.With;
import de.jollyday.util.XMLUtil;

import org.joda.time.LocalDate;

import java.util.Set;

/**
 * Base of the holiday rule collectors: the rules' validity (years from/to, cycle) and the moving
 * of a date that falls on a substituted weekday, as jollyday's parsers do, on joda-time dates.
 */
public abstract class HolidayRuleBase {

    protected EasterCalculator calculator = new EasterCalculator();
    protected XMLUtil typeConverter = new XMLUtil();

    /**
     * Adds the holidays of the year that the rules of the set give.
     */
    public abstract void collectHolidays(int year, Set<HolidayColors> holidays, HolidayRuleSet holidayRuleSet);

    /**
     * A rule applies when the year lies within its validFrom and validTo (each optional) and matches
     * its cycle: every year, odd or even years, or every 2 to 6 years counted from validFrom.
     */
    protected <T extends Holiday> boolean isValid(T rule, int year) {
        if ((rule.getValidFrom() != null && rule.getValidFrom() > year)
                || (rule.getValidTo() != null && rule.getValidTo() < year)) {
            return false;
        }
        String every = rule.getEvery();
        if (every == null || "EVERY_YEAR".equals(every)) {
            return true;
        }
        if ("ODD_YEARS".equals(every)) {
            return year % 2 != 0;
        }
        if ("EVEN_YEARS".equals(every)) {
            return year % 2 == 0;
        }
        if (rule.getValidFrom() != null && every.matches("[2-6]_YEARS")) {
            int cycleYears = every.charAt(0) - '0';
            // Cycle years count from validFrom, which the check above makes no later than year:
            // with validFrom 2000 and 3_YEARS, 2003 and 2006 apply and 2004 does not.
            return (year - rule.getValidFrom()) % cycleYears == 0;
        }
        // A cycle without validFrom, or an unknown value, applies every year.
        return true;
    }

    /**
     * The first moving condition whose substituted weekday is the date's weekday moves the date to
     * the next or previous given weekday.
     */
    protected LocalDate moveDate(MoveableHoliday rule, LocalDate date) {
        for (MovingCondition condition : rule.getMovingCondition()) {
            // Weekdays are compared as numbers, so the converted values must follow joda's Monday
            // 1 to Sunday 7.
            if (date.getDayOfWeek() == typeConverter.getWeekday(condition.getSubstitute()).getValue()) {
                int weekday = typeConverter.getWeekday(condition.getWeekday()).getValue();
                int direction = condition.getWith() == With.NEXT ? 1 : -1;
                // This ends within six steps; if substitute and target weekday match, the date
                // stays.
                while (date.getDayOfWeek() != weekday) {
                    date = date.plusDays(direction);
                }
                // Only the first matching condition moves the date; the moved date is not checked
                // again.
                break;
            }
        }
        return date;
    }
}
