/*
 * Holds one display row's text, color, selection and width bounds.
 */
package com.selnevik.egoTimer.Models;

public class RowData {
	
	public String title = ""; 
	public String status = "";
	public String note = "";
	public String color = "";
	public boolean selected = false;
	
	public int minWidth;
	public int maxWidth;

}
