/*
 * Holds one contact address as type, label and value strings.
 */
package com.selnevik.egoTimer.Models;

class ContactAddress {
    String type;
    String label;
    String value;
}
