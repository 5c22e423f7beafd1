package com.selnevik.egoTimer.Holidays;

import e.a.a.v.t;
import e.a.a.v.v;
import e.a.a.v.w;

import java.util.HashSet;
import java.util.Set;

/**
 * Computes Easter Sunday and holiday dates for a given year.
 */
public class EasterCalculator {

    public EasterCalculator() {
        calculator = new MonthConverter();
    }

    private MonthConverter calculator = new MonthConverter();

    /**
     * Tries month/day in every year number from from.g() to to.g(). Only results that lp accepts
     * are kept, each passed through normalizeDate.
     */
    private Set<e.a.a.m> findDatesInYears(int month, int day, int nYears, e.a.a.a_2 chronology) {
        Set<e.a.a.m> result = new HashSet<e.a.a.m>();
        e.a.a.m from = new e.a.a.m(nYears, 1, 1, t.N());
        e.a.a.m to = new e.a.a.m(nYears, 12, 31, t.N());
        // convert the year boundaries into the given chronology
        from = new e.a.a.m(from.i().b(), chronology);
        to = new e.a.a.m(to.i().b(), chronology);
        e.a.a.u.c_2 lp = new e.a.a.l(from.i(), to.d(1).i());
        for (int i = from.g(); i <= to.g(); i++) {
            e.a.a.m date = new e.a.a.m(i, month, day, chronology);
            if (lp.a(date.i()))
                result.add(normalizeDate(date));
        }
        return result;
    }

    public e.a.a.m easterSunday(int year) {
        // Years up to and including 1583 use the Julian computation; later years use the Gregorian
        // one.
        if (year <= 1583)
            return julianEaster(year);
        return gregorianEaster(year);
    }

    public e.a.a.m holidayDate(int year, i.f p) {
        if (calculator == null)
            calculator = new MonthConverter();

        int month = calculator.toMonthNumber(p.h());
        int day = p.g().intValue();
        return createDate(year, month, day);
    }

    public e.a.a.m createDate(int year, int month, int day) {
        return createDate(year, month, day, t.N());
    }

    public e.a.a.m createDate(int year, int month, int day, e.a.a.a_2 chronology) {
        return new e.a.a.m(year, month, day, chronology);
    }

    /**
     * Values whose a() is not a t are rebuilt from i().b() with t.N(). Others are returned
     * unchanged.
     */
    public e.a.a.m normalizeDate(e.a.a.m date) {

        if (!(date.a() instanceof t)) {

            e.a.a.m modifiedDate = new e.a.a.m(date.i().b(), t.N());
            return modifiedDate;
        }

        return date;
    }

    /**
     * Integer arithmetic only. For 2024: a=10, b=20, c=24, h=4, l=5, m=0, giving 123, so month
     * 123/31=3 and day 123%31+1=31, that is March 31.
     */
    public e.a.a.m gregorianEaster(int year) {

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

        int month = (h + l - 7 * m + 114) / 31;
        int day = ((h + l - 7 * m + 114) % 31) + 1;
        if (month == 3)
            month = 3;
        else
            month = 4;
        return createDate(year, month, day);
    }

    public Set<e.a.a.m> datesForRule(int rule, int month, int day) {

        return findDatesInYears(month, day, rule, e.a.a.v.m.Z());
    }

    /**
     * For 1500: b=0, c=2, d=18, e becomes 142, so month 142/31=4 and day 142%31+1=19. The result
     * is created with w.Z() and then normalized.
     */
    public e.a.a.m julianEaster(int year) {
        int b = year % 4;
        int c = year % 7;
        int d = year % 19;
        int e = (19 * d + 15) % 30;
        e = (2 * b + 4 * c + 6 * e + 34) % 7 + e + 114;
        int month = e / 31;
        int day = e % 31 + 1;
        if (month == 3)
            month = 3;
        else
            month = 4;

        e.a.a.m date = createDate(year, month, day, w.Z());
        return normalizeDate(date);
    }

    public Set<e.a.a.m> datesForJulianRule(int rule, int month, int day) {

        return findDatesInYears(month, day, rule, v.a0());
    }
}
