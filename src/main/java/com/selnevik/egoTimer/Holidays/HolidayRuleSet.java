/*
 * Groups jollyday rule configuration objects by kind in twelve lists. Each getter creates its list
 * on first call and then returns that same list, so callers add rules to it directly and later
 * readers, such as FixedHolidayCollector iterating getFixedRules, see those additions. A kind with
 * no rules yields an empty list rather than null. The fields are protected, so code in the package
 * or in subclasses may also assign or clear them directly; a null list is replaced with a fresh
 * empty one at the next getter call.
 */
package com.selnevik.egoTimer.Holidays;

import de.jollyday.config.ChristianHoliday;
import de.jollyday.config.EthiopianOrthodoxHoliday;
import de.jollyday.config.Fixed;
import de.jollyday.config.FixedWeekdayBetweenFixed;
import de.jollyday.config.FixedWeekdayInMonth;
import de.jollyday.config.FixedWeekdayRelativeToFixed;
import de.jollyday.config.HebrewHoliday;
import de.jollyday.config.HinduHoliday;
import de.jollyday.config.IslamicHoliday;
import de.jollyday.config.RelativeToEasterSunday;
import de.jollyday.config.RelativeToFixed;
import de.jollyday.config.RelativeToWeekdayInMonth;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the holiday rules grouped by kind, in the order of jollyday's rule configuration
 * (de.jollyday.config.Holidays). The fields are protected and may stay null until their getter is
 * first called.
 */
public class HolidayRuleSet {
    /**
     * Read through getFixedRules; the other fields follow the same create-on-first-access pattern
     * through their own getter.
     */
    protected List<Fixed> fixedRules;
    protected List<RelativeToFixed> monthRules;
    protected List<RelativeToWeekdayInMonth> dayRules;
    protected List<FixedWeekdayInMonth> weekdayRules;
    protected List<ChristianHoliday> rangeRules;
    protected List<IslamicHoliday> offsetRules;
    protected List<FixedWeekdayBetweenFixed> relativeRules;
    protected List<FixedWeekdayRelativeToFixed> easterRules;
    protected List<HinduHoliday> holidayRules;
    protected List<HebrewHoliday> sundayRules;
    protected List<EthiopianOrthodoxHoliday> lunarRules;
    protected List<RelativeToEasterSunday> shiftRules;

    /**
     * @return the sundayRules
     */
    public List<HebrewHoliday> getSundayRules() {
        // Created here rather than at construction, so a set that never asks for this kind holds
        // no list for it.
        if (this.sundayRules == null) {
            this.sundayRules = new ArrayList<HebrewHoliday>();
        }
        return this.sundayRules;
    }

    /**
     * @return the holidayRules
     */
    public List<HinduHoliday> getHolidayRules() {
        if (this.holidayRules == null) {
            this.holidayRules = new ArrayList<HinduHoliday>();
        }
        return this.holidayRules;
    }

    /**
     * @return the fixedRules
     */
    public List<Fixed> getFixedRules() {
        // Any rules added to the returned list stay in it, because later calls return the same
        // list instead of building a new one.
        if (this.fixedRules == null) {
            this.fixedRules = new ArrayList<Fixed>();
        }
        return this.fixedRules;
    }

    /**
     * @return the monthRules
     */
    public List<RelativeToFixed> getMonthRules() {
        if (this.monthRules == null) {
            this.monthRules = new ArrayList<RelativeToFixed>();
        }
        return this.monthRules;
    }

    /**
     * @return the offsetRules
     */
    public List<IslamicHoliday> getOffsetRules() {
        // If the field is set to null from outside, this check gives back an empty list, and rules
        // held before are no longer reached through the getter.
        if (this.offsetRules == null) {
            this.offsetRules = new ArrayList<IslamicHoliday>();
        }
        return this.offsetRules;
    }

    /**
     * @return the easterRules
     */
    public List<FixedWeekdayRelativeToFixed> getEasterRules() {
        if (this.easterRules == null) {
            this.easterRules = new ArrayList<FixedWeekdayRelativeToFixed>();
        }
        return this.easterRules;
    }

    /**
     * @return the shiftRules
     */
    public List<RelativeToEasterSunday> getShiftRules() {
        // Returned directly, so removing or clearing elements through the result changes what
        // every later caller sees.
        if (this.shiftRules == null) {
            this.shiftRules = new ArrayList<RelativeToEasterSunday>();
        }
        return this.shiftRules;
    }

    /**
     * @return the lunarRules
     */
    public List<EthiopianOrthodoxHoliday> getLunarRules() {
        if (this.lunarRules == null) {
            this.lunarRules = new ArrayList<EthiopianOrthodoxHoliday>();
        }
        return this.lunarRules;
    }

    /**
     * @return the dayRules
     */
    public List<RelativeToWeekdayInMonth> getDayRules() {
        if (this.dayRules == null) {
            this.dayRules = new ArrayList<RelativeToWeekdayInMonth>();
        }
        return this.dayRules;
    }

    /**
     * @return the rangeRules
     */
    public List<ChristianHoliday> getRangeRules() {
        if (this.rangeRules == null) {
            this.rangeRules = new ArrayList<ChristianHoliday>();
        }
        return this.rangeRules;
    }

    /**
     * @return the weekdayRules
     */
    public List<FixedWeekdayInMonth> getWeekdayRules() {
        if (this.weekdayRules == null) {
            this.weekdayRules = new ArrayList<FixedWeekdayInMonth>();
        }
        return this.weekdayRules;
    }

    /**
     * @return the relativeRules
     */
    public List<FixedWeekdayBetweenFixed> getRelativeRules() {
        if (this.relativeRules == null) {
            this.relativeRules = new ArrayList<FixedWeekdayBetweenFixed>();
        }
        return this.relativeRules;
    }

}
