package com.selnevik.egoTimer.Models;

/**
 * Appointment record of the CSV export and import (Helpers/DataTransfer, columns title, dateGT,
 * enddate, status, date); every field is a string and may be null.
 */
public class exp_appointments_object {
	
	private String title;
	private String dateGT;
	private String enddate;
	private String status;
	private String date;
	
	/**
	 * Leaves every field null until the setters fill it.
	 */
	public exp_appointments_object() {
		super();
	}

	/**
	 * Values are stored exactly as given. Nothing is checked, trimmed or parsed, so the dates stay
	 * text and any field may be null.
	 */
	public exp_appointments_object(String title, String dateGT, String enddate, String status, String date) {
		super();
		
		this.title = title;
		this.dateGT = dateGT;
		this.enddate = enddate;
		this.status = status;
		this.date = date;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getDateGT() {
		return dateGT;
	}
	
	public String getEnddate() {
		return enddate;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setDateGT(String dateGT) {
		this.dateGT = dateGT;
	}
	
	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
}
