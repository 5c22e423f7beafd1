/*
 * Holds a goal's title, status, deadline, parent, category and completion date, with a getter and
 * setter for each and a readable toString.
 */
package com.selnevik.egoTimer.Models;

public class exp_goals_object_2 {
	
	private String title;
	private String status;
	private String deadline;
	private String parent;
	private String category;
	private String datecompleted;
	
	/**
	 * Leaves every field null.
	 */
	public exp_goals_object_2() {
		super();
	}

	/**
	 * The arguments are assigned in the same order as the fields: title, status, deadline, parent,
	 * category, datecompleted.
	 */
	public exp_goals_object_2( String title, String status,
			String deadline, String parent, String category, String datecompleted) {
		super();
		
		this.title = title;
		this.status = status;
		this.deadline = deadline;
		this.parent = parent;
		this.category = category;
		this.datecompleted = datecompleted;
	}
	
	public String getCategory() {
		return category;
	}
	
	public String getDatecompleted() {
		return datecompleted;
	}

	public String getDeadline() {
		return deadline;
	}

	public String getParent() {
		return parent;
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
	
	public void setDatecompleted(String datecompleted) {
		this.datecompleted = datecompleted;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	/**
	 * Prints every field in declaration order, with nulls shown as "null". There is no space
	 * between the category and datecompleted entries.
	 */
	@Override
	public String toString() {
		return String
				.format("exp_goals_object_2 [title=%s, status=%s, deadline=%s, parent=%s, category=%s,datecompleted=%s]",
						title, status, deadline, parent, category, datecompleted);
	}
	
}
