package com.selnevik.egoTimer.Holidays;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the holiday rules grouped by kind. The fields are protected and may stay null until their
 * getter is first called.
 */
public class HolidayRuleSet {
    protected List<i.f> fixedRules;
    protected List<i.h> monthRules;
    protected List<i.n> dayRules;
    protected List<i.s> weekdayRules;
    protected List<i.r> rangeRules;
    protected List<i.g> offsetRules;
    protected List<i.t> relativeRules;
    protected List<i.i_2> easterRules;
    protected List<i.d_2> holidayRules;
    protected List<i.a_2> sundayRules;
    protected List<i.k> lunarRules;
    protected List<i.j> shiftRules;

    /**
     * @return the sundayRules
     */
    public List<i.a_2> getSundayRules() {
        // Each getter creates an empty list on first use, so callers never get null. The list
        // returned is the stored field, so items added to it stay in this rule set.
        if (this.sundayRules == null) {
            this.sundayRules = new ArrayList<i.a_2>();
        }
        return this.sundayRules;
    }

    /**
     * @return the holidayRules
     */
    public List<i.d_2> getHolidayRules() {
        if (this.holidayRules == null) {
            this.holidayRules = new ArrayList<i.d_2>();
        }
        return this.holidayRules;
    }

    /**
     * @return the fixedRules
     */
    public List<i.f> getFixedRules() {
        if (this.fixedRules == null) {
            this.fixedRules = new ArrayList<i.f>();
        }
        return this.fixedRules;
    }

    /**
     * @return the monthRules
     */
    public List<i.h> getMonthRules() {
        if (this.monthRules == null) {
            this.monthRules = new ArrayList<i.h>();
        }
        return this.monthRules;
    }

    /**
     * @return the offsetRules
     */
    public List<i.g> getOffsetRules() {
        if (this.offsetRules == null) {
            this.offsetRules = new ArrayList<i.g>();
        }
        return this.offsetRules;
    }

    /**
     * @return the easterRules
     */
    public List<i.i_2> getEasterRules() {
        if (this.easterRules == null) {
            this.easterRules = new ArrayList<i.i_2>();
        }
        return this.easterRules;
    }

    /**
     * @return the shiftRules
     */
    public List<i.j> getShiftRules() {
        if (this.shiftRules == null) {
            this.shiftRules = new ArrayList<i.j>();
        }
        return this.shiftRules;
    }

    /**
     * @return the lunarRules
     */
    public List<i.k> getLunarRules() {
        if (this.lunarRules == null) {
            this.lunarRules = new ArrayList<i.k>();
        }
        return this.lunarRules;
    }

    /**
     * @return the dayRules
     */
    public List<i.n> getDayRules() {
        if (this.dayRules == null) {
            this.dayRules = new ArrayList<i.n>();
        }
        return this.dayRules;
    }

    /**
     * @return the rangeRules
     */
    public List<i.r> getRangeRules() {
        if (this.rangeRules == null) {
            this.rangeRules = new ArrayList<i.r>();
        }
        return this.rangeRules;
    }

    /**
     * @return the weekdayRules
     */
    public List<i.s> getWeekdayRules() {
        if (this.weekdayRules == null) {
            this.weekdayRules = new ArrayList<i.s>();
        }
        return this.weekdayRules;
    }

    /**
     * @return the relativeRules
     */
    public List<i.t> getRelativeRules() {
        if (this.relativeRules == null) {
            this.relativeRules = new ArrayList<i.t>();
        }
        return this.relativeRules;
    }

}
