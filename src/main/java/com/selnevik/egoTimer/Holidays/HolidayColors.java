package com.selnevik.egoTimer.Holidays;

import android.graphics.Color;

import org.joda.time.LocalDate;

/**
 * A single holiday with its date, name and type.
 */
public class HolidayColors {
    public static final int HOLIDAY_COLOR = Color.rgb(239, 96, 89);
    private final de.jollyday.HolidayType type;
    private final LocalDate date;
    private final String name;
    /**
     * 0 means the hash is not computed yet. All fields are final, so the cached value stays valid.
     * A computed hash of exactly 0 is simply recomputed on each call.
     */
    private int cachedHash = 0;

    /**
     * Provides a holiday event on the specified date.
     *
     * @param date the date of the holiday event
     */
    public HolidayColors(LocalDate date, String name, de.jollyday.HolidayType type) {
        this.type = type;
        this.date = date;
        // A null name is stored as an empty string, so equals and hashCode can call name methods
        // directly. date and type must be non-null for both.
        this.name = name == null ? "" : name;
    }

    /**
     * Get the date for this event
     */
    public LocalDate getDate() {
        return date;
    }

    /**
     * Get the text to show for this event.
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * Get the name of this holiday
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof HolidayColors) {
            HolidayColors other = (HolidayColors) obj;
            return other.date.equals(date) && other.name.equals(name) && type.equals(other.type);
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (cachedHash == 0) {
            int result = 1;
            result = result * 31 + date.hashCode();
            result = result * 31 + name.hashCode();
            result = result * 31 + type.hashCode();
            cachedHash = result;
        }
        return cachedHash;
    }

    @Override
    public String toString() {
        return date.toString() + " (" + getDisplayName() + ")";
    }
}
