package com.selnevik.egoTimer.Models;

/**
 * Note record of the CSV export and import (Helpers/DataTransfer, columns title, body, status,
 * date); every field is a string and may be null.
 */
public class exp_notes_object {
	
	private String title;
	private String body;
	private String status;
	private String date;
	
	/**
	 * Leaves every field null until the setters fill it.
	 */
	public exp_notes_object() {
		super();
	}

	/**
	 * Values are stored as given, without any checks; any of them may be null.
	 */
	public exp_notes_object(String title, String body, String status, String date) {
		super();
		
		this.title = title;
		this.body = body;
		this.status = status;
		this.date = date;
	}
	
	public String getBody() {
		return body;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getStatus() {
		return status;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
}
