package com.selnevik.egoTimer.Models;

/**
 * Task record of the CSV export and import (Helpers/DataTransfer, columns title, priority, category,
 * status, dateGT, date); every field is a string and may be null.
 */
public class exp_tasks_object {
	
	private String title;
	private String priority;
	private String category;
	private String status;
	private String dateGT;
	private String date;
	
	/**
	 * Leaves every field null until the setters fill it.
	 */
	public exp_tasks_object() {
		super();
	}

	/**
	 * Argument order differs from the appointment record: here dateGT follows status, and date
	 * comes last. Values are stored unchecked and may be null.
	 */
	public exp_tasks_object(String title, String priority, String category, String status, String dateGT, String date) {
		super();
		
		this.title = title;
		this.priority = priority;
		this.category = category;
		this.status = status;
		this.dateGT = dateGT;
		this.date = date;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getDateGT() {
		return dateGT;
	}
	
	public String getPriority() {
		return priority;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setDateGT(String dateGT) {
		this.dateGT = dateGT;
	}
	
	public void setPriority(String priority) {
		this.priority = priority;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
}
