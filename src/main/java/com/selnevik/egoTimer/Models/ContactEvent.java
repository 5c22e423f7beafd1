/*
 * Holds one contact event: start date, type and label strings.
 */
package com.selnevik.egoTimer.Models;

public class ContactEvent {
    public String startDate;
    public String eventType;
    public String eventLabel;

}
