package com.selnevik.egoTimer.Models;

/**
 * One exception event of a repeating calendar-provider event (a moved or changed occurrence),
 * known by its own event id.
 */
public class EventInstance {
    /**
     * Id of this exception event itself, not of the repeating event it belongs to.
     */
    public String eventId;
}
