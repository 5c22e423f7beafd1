/*
 * Holds shared static values: an item cap and a note-type tag string.
 */
package com.selnevik.egoTimer.Helpers;

public class Constants {

	public static int maxItems = 200;

	public static String noteTypeText = "notetype_text";

}
