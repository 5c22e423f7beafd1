/*
 * Models one row of the goal and category list. It holds display state, counts, stars and
 * references to the row's views. compareEntries sorts rows in tiers: hidden first, then expanded,
 * then sorted. Each tier is broken by count and star, then by type with Goals first, then by
 * title.
 */
package com.selnevik.egoTimer.Models;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevik.egoTimer.Helpers.CommonUtils;

public class ListEntry {
	public ListEntryType type = ListEntryType.Categories;
	public String title = "";
	public String goalId = "";
	/**
	 * The value 1 means sorted (see isSorted). setExpanded keeps it in step with expanded.
	 */
	public int sortState = 0;
	private boolean expanded = false;
	private boolean hidden = false;
	public boolean starred = false;
	public int count = -1;
	public boolean visible = false;

	public int level = 0;

	public boolean checked = false;

	public LinearLayout rowLayout = null;
	public LinearLayout headerLayout = null;
	public LinearLayout footerLayout = null;
	
	public TextView titleView = null;
	public TextView subtitleView = null;
	
	public ImageView iconView = null;

	public int position = -1;
	/**
	 * Kinds 1 and 2 mark a shared entry (see isShared).
	 */
	int kind = 0;
	public String color = "";

	public enum ListEntryType {
		Goals, Categories, InactiveTasks, All, Today, Completed, Assigned
	}

	/**
	 * For Goals entries this returns goalId, not title. For every other type it returns "".
	 */
	public String getGoalTitle() {
		if (type == ListEntryType.Goals) {
			return goalId;
		} else {
			return "";
		}
	}

	/**
	 * An expanded entry also gets sortState 1, so it counts as sorted too.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		sortState = expanded ? 1 : 0;
	}

	/**
	 * A positive count stars the entry. A zero or negative count never clears an existing star.
	 */
	public void setCount(int count) {
		this.count = count;
		if (count > 0) {
			starred = true;
		}
	}

	public ListEntry() {
	}

	public ListEntry(String title, String goalId, boolean starred, int sortState) {
		this.title = title;
		this.goalId = goalId;
		this.starred = starred;
		this.sortState = sortState;
	}

	public ListEntry(String title, String goalId, ListEntryType aType,
			boolean starred, int kind, int sortState) {
		this.title = title;
		this.goalId = goalId;
		this.type = aType;
		this.starred = starred;
		this.kind = kind;
		this.sortState = sortState;
	}

	/**
	 * Compares that.title to this.title and returns 0 if either is empty. For example, that "b"
	 * and this "a" give a positive result.
	 */
	private int compareByName(ListEntry that){
		return CommonUtils.isNotEmpty(that.title) && CommonUtils.isNotEmpty(this.title) ? that.title.compareTo(this.title) : 0;
	}
	
	/**
	 * Entries with a positive count come first, ordered by larger count. Starred entries without a
	 * count come next, and plain entries last. For example, this.count 3 and that.count 5 return
	 * 1, so that goes first. Equal counts put Goals ahead of other types, then fall back to
	 * compareByName.
	 */
	private int compareWithPriority(ListEntry that){
		if ((that.count <= 0 && !that.starred)){
			if ((this.count <= 0 && !this.starred)){
				return compareByName(that);
			} else if ((this.count <= 0 && this.starred)){
				return -1;
			} else if ((this.count > 0 || this.starred)){
				return -1;
			} 
		} 
		
		if ((this.count <= 0 && !this.starred)){
			if ((that.count <= 0 && that.starred)){
				return 1;
			} else if ((that.count > 0 || that.starred)){
				return 1;
			} 
		}
		
		if ((that.count <= 0 && that.starred)){
			if ((this.count <= 0 && this.starred)){
				return compareByName(that);
			} else if ((this.count <= 0 && !this.starred)){
				return 1;
			} else if ((this.count > 0)){
				return -1;
			} 
		}
		
		if (that.count > this.count){
			return 1;
		} else if (that.count == this.count){
			if (that.type == ListEntryType.Goals){
				if (this.type == ListEntryType.Goals){
					return compareByName(that);
				} else {
					return 1;
				}
			} else {
				if (this.type == ListEntryType.Goals){
					return -1;
				} else {
					return compareByName(that);
				}
			}
		}
		
		return -1;
	}

	/**
	 * @param entry
	 * @return -1, 0 or 1
	 */
	public int compareEntries(ListEntry entry) {

		// A negative result puts this entry first. Each flag decides only when exactly one of the
		// two entries has it; when both do, compareWithPriority decides.
		if (entry.hidden){
			if (this.hidden){
				return compareWithPriority(entry);
			} else {
				return 1;
			}
		} else if (this.hidden){
			return -1;
		}
		
		if (entry.expanded){
			if (this.expanded){
				return compareWithPriority(entry);	
			} else {
				return 1;
			}
		} else if (this.expanded){
			return -1;
		}
		
		if (entry.isSorted()){
			if (this.isSorted()){
				return compareWithPriority(entry);	
			} else {
				return 1;
			}
		} else if (this.isSorted()){
			return -1;
		}
		
		return compareWithPriority(entry);
	}

	public String getGoalId() {
		if (type == ListEntryType.Goals) {
			return goalId;
		} else {
			return "";
		}
	}

	public String getColor() {
		return color;
	}

	/**
	 * Categories gives "categories"; every other type gives "goals".
	 */
	public String getTypeName() {
		return type == ListEntryType.Categories ? "categories" : "goals";
	}

	public boolean isExpanded() {
		return expanded;
	}

	public boolean isSorted() {
		return sortState == 1;
	}

	public boolean isCategories() {
		return type == ListEntryType.Categories;
	}

	public boolean isGoals() {
		return type == ListEntryType.Goals;
	}

	/**
	 * Marks the entry as both expanded (sortState 1) and hidden, which puts it in the top sorting
	 * tier. No shown code clears hidden.
	 */
	public void collapse() {
		setExpanded(true);
		hidden = true;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Kinds 1 and 2 mark a shared entry.
	 */
	public boolean isShared() {
		return kind == 1 || kind == 2;
	}


}
