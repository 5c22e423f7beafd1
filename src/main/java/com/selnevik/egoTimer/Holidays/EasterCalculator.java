/*
 * Computes Easter Sunday for a year and builds ISO dates for holiday rules. easterSunday hands
 * years up to 1583 to julianEaster and later years to gregorianEaster, and both return dates in
 * the ISO chronology. holidayDate turns a jollyday Fixed rule into an ISO date through the XMLUtil
 * field. datesForRule and datesForJulianRule use findDatesInYears to collect every ISO date in a
 * year on which an Islamic or Julian month/day falls. normalizeDate is the shared step that moves
 * any non-ISO result into ISO.
 */
package com.selnevik.egoTimer.Holidays;

import de.jollyday.config.Fixed;
import de.jollyday.util.XMLUtil;

import org.joda.time.Chronology;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.ReadableInterval;
import org.joda.time.chrono.EthiopicChronology;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.chrono.IslamicChronology;
import org.joda.time.chrono.JulianChronology;

import java.util.HashSet;
import java.util.Set;

public class EasterCalculator {

    public EasterCalculator() {
        calculator = new XMLUtil();
    }

    private XMLUtil calculator = new XMLUtil();

    /**
     * Tries month/day in every year of the chronology that overlaps the given ISO year. Only dates
     * inside that ISO year are kept, each passed through normalizeDate.
     */
    private Set<LocalDate> findDatesInYears(int month, int day, int year, Chronology chronology) {
        Set<LocalDate> result = new HashSet<LocalDate>();
        LocalDate from = new LocalDate(year, 1, 1, ISOChronology.getInstance());
        LocalDate to = new LocalDate(year, 12, 31, ISOChronology.getInstance());
        // convert the year boundaries into the given chronology
        from = new LocalDate(from.toDateTimeAtStartOfDay().getMillis(), chronology);
        to = new LocalDate(to.toDateTimeAtStartOfDay().getMillis(), chronology);
        // The interval end is exclusive, so it runs to the start of the day after the last day;
        // without plusDays(1) a match on 31 December would be dropped.
        ReadableInterval interval = new Interval(from.toDateTimeAtStartOfDay(), to.plusDays(1).toDateTimeAtStartOfDay());
        // Every chronology year touching the ISO year is tried. For the Julian chronology the ISO
        // year starts in late December of the previous Julian year, so two years are tried: Julian
        // 25 December of the earlier one lands in early January and is kept, while that of the
        // later one lands in the next ISO year and is dropped. An Islamic year is shorter than an
        // ISO year, so one Islamic month/day can give two dates.
        for (int i = from.getYear(); i <= to.getYear(); i++) {
            // A month/day that does not exist in that chronology year makes this constructor
            // throw.
            LocalDate date = new LocalDate(i, month, day, chronology);
            if (interval.contains(date.toDateTimeAtStartOfDay()))
                result.add(normalizeDate(date));
        }
        return result;
    }

    public LocalDate easterSunday(int year) {
        // 1583 itself still takes the Julian path; 1584 is the first Gregorian year here.
        if (year <= 1583)
            return julianEaster(year);
        return gregorianEaster(year);
    }

    public LocalDate holidayDate(int year, Fixed rule) {
        if (calculator == null)
            calculator = new XMLUtil();

        // XMLUtil turns the rule's month into the month number passed to createDate.
        int month = calculator.getMonth(rule.getMonth());
        int day = rule.getDay().intValue();
        return createDate(year, month, day);
    }

    public LocalDate createDate(int year, int month, int day) {
        return createDate(year, month, day, ISOChronology.getInstance());
    }

    public LocalDate createDate(int year, int month, int day, Chronology chronology) {
        return new LocalDate(year, month, day, chronology);
    }

    /**
     * Dates of another chronology are rebuilt in the ISO chronology from their start-of-day
     * millis. ISO dates are returned unchanged.
     */
    public LocalDate normalizeDate(LocalDate date) {

        if (!(date.getChronology() instanceof ISOChronology)) {

            return new LocalDate(date.toDateTimeAtStartOfDay().getMillis(), ISOChronology.getInstance());
        }

        return date;
    }

    public LocalDate gregorianEaster(int year) {

        // Worked for 2024: a=10, b=20, c=24, d=5, e=0, f=1, g=6, h=4, i=6, k=0, l=5, m=0, giving
        // 123, so month 123/31=3 and day 123%31+1=31, i.e. 31 March.
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;

        // h is 0..29, l is 0..6 and m is 0 or 1, so the sum lies between 107 and 149 and the month
        // comes out as 3 or 4.
        int month = (h + l - 7 * m + 114) / 31;
        int day = ((h + l - 7 * m + 114) % 31) + 1;
        if (month == 3)
            month = 3;
        else
            month = 4;
        return createDate(year, month, day);
    }

    public Set<LocalDate> datesForRule(int year, int month, int day) {

        // Uses the UTC Islamic chronology, so the caller's month and day are Islamic calendar
        // values.
        return findDatesInYears(month, day, year, IslamicChronology.getInstanceUTC());
    }

    /**
     * For 1500: b=0, c=2, d=18, e becomes 142, so month 142/31=4 and day 142%31+1=19. The result
     * is created in the Julian chronology and then normalized.
     */
    public LocalDate julianEaster(int year) {
        int b = year % 4;
        int c = year % 7;
        int d = year % 19;
        // This first e lies in 0..29; the next line adds a 0..6 weekday offset and 114, so e ends
        // in 114..149 and the month is 3 or 4.
        int e = (19 * d + 15) % 30;
        e = (2 * b + 4 * c + 6 * e + 34) % 7 + e + 114;
        int month = e / 31;
        int day = e % 31 + 1;
        if (month == 3)
            month = 3;
        else
            month = 4;

        LocalDate date = createDate(year, month, day, JulianChronology.getInstance());
        return normalizeDate(date);
    }

    public Set<LocalDate> datesForJulianRule(int year, int month, int day) {

        // Same search as datesForRule, but the month and day are read in the UTC Julian
        // chronology.
        return findDatesInYears(month, day, year, JulianChronology.getInstanceUTC());
    }
}
