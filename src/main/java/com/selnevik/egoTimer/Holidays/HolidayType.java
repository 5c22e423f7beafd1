package com.selnevik.egoTimer.Holidays;

/**
 * Whether a holiday is official or not.
 */
public enum HolidayType implements HolidayKind {
    /**
     * Indicates official holidays.
     */
    OFFICIAL_HOLIDAY,
    /**
     * Indicates unofficial holidays.
     */
    UNOFFICIAL_HOLIDAY

}
