package com.selnevik.egoTimer.Helpers;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Time zone provider backed by java.util.TimeZone. Each zone is resolved to a fixed offset
 * that includes daylight saving time at the moment of the lookup.
 */

public class FastDateTimeZoneProvider implements Provider {
    public static final Set<String> availableZoneIds = new HashSet<>();

    static {
        availableZoneIds.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
    }

    @Override
    public DateTimeZone getZone(String id) {
        // A null id or unresolved zone maps to UTC instead of failing.
        if (id == null) return DateTimeZone.UTC;
        TimeZone timeZone = TimeZone.getTimeZone(id);
        if (timeZone == null) return DateTimeZone.UTC;
        int rawOffset = timeZone.getRawOffset();
        // DST is judged at the moment of the call, so the offset is fixed for that instant; a zone
        // looked up in winter keeps its winter offset afterwards.
        if (timeZone.inDaylightTime(new Date())) {
            rawOffset += timeZone.getDSTSavings();
        }
        return DateTimeZone.forOffsetMillis(rawOffset);
    }

    @Override
    public Set getAvailableIDs() {
        return availableZoneIds;
    }

}
