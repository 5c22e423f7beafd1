/*
 * Gathers id strings from EgoTimerDatabase cursors into three lists, skipping duplicates. Each
 * load method creates a fresh list in its field and fills it through a helper. The helper walks
 * the cursor from its current position until after the last row, reading column "p" (or "parent"),
 * and the load method then returns that same list. The contains methods scan those fields, so each
 * needs its matching load method to have run first.
 */
package com.selnevik.egoTimer.UI;

import android.app.Activity;
import android.database.Cursor;

import com.selnevik.egoTimer.EgoTimerDatabase;

import java.util.ArrayList;
import java.util.List;

public class TaskLinkLoader {

	EgoTimerDatabase dataSource;

	List<String> parentIds;
	List<String> subtaskIds;
	List<String> linkedItems;

	public TaskLinkLoader(Activity act, EgoTimerDatabase dataSource) {

		this.dataSource = dataSource;

	}

	/**
	 * Adds every "p" value for id from the given table to linkedItems. A null cursor adds nothing.
	 */
	private void collectIds(String table, String id) {
		Cursor c = dataSource.queryParentIdsJoined(table, id);
		if (c == null)
			return;
		int i = c.getColumnIndex("p");

		while (c.isAfterLast() == false) {
			addLinked(c.getString(i));
			c.moveToNext();
		}
		c.close();

	}

	/**
	 * The duplicate check is a linear scan, so building a list of n ids costs up to n²
	 * comparisons.
	 */
	private void addLinked(String id) {
		if (containsLinked(id) == false) {
			linkedItems.add(id);
		}
	}

	private void addSubtaskId(String id) {
		if (containsSubtask(id) == false) {
			subtaskIds.add(id);
		}
	}

	private void addParentId(String id) {
		if (containsParent(id) == false) {
			parentIds.add(id);
		}
	}

	private void collectIdsByTask(String id) {
		Cursor c = dataSource.getActiveParents(id);
		if (c == null)
			return;
		int i = c.getColumnIndex("p");

		while (!c.isAfterLast()) {
			addLinked(c.getString(i));
			c.moveToNext();
		}
		c.close();

	}

	private void collectSubtaskIds(String id) {
		Cursor c = dataSource.queryParentIdsJoinedNoType("subtasks", id);
		if (c == null) {
			return;
		}
		int i = c.getColumnIndex("p");

		while (!c.isAfterLast()) {
			addSubtaskId(c.getString(i));
			c.moveToNext();
		}
		c.close();

	}

	/**
	 * Queries four tables by name and merges the results into one list, so an id found in several
	 * tables appears once.
	 */
	public List<String> loadAssignedIds() {

		linkedItems = new ArrayList<String>();
		collectIdsByTask("ass_notes");
		collectIdsByTask("ass_contacts");
		collectIdsByTask("ass_location");
		collectIdsByTask("ass_attachments");
		return linkedItems;
	}

	public boolean containsLinked(String id) {
		for (String p : linkedItems) {
			if (p.equals(id)) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Returns an empty list when the query yields no cursor.
	 */
	public List<String> loadParentIds() {

		parentIds = new ArrayList<String>();
		Cursor c = dataSource.getTaskEventParents();
		if (c == null)
			return parentIds;
		int i = c.getColumnIndex("parent");

		while (!c.isAfterLast()) {
			addParentId(c.getString(i));
			c.moveToNext();
		}
		c.close();

		return parentIds;
	}

	public List<String> loadLinkedIds(String id) {
		linkedItems = new ArrayList<String>();
		collectIds("ass_notes", id);
		collectIds("ass_contacts", id);
		collectIds("ass_location", id);
		collectIds("ass_attachments", id);
		return linkedItems;
	}

	public List<String> loadSubtaskIds(String id) {
		subtaskIds = new ArrayList<String>();
		collectSubtaskIds(id);
		return subtaskIds;
	}

	public boolean containsSubtask(String id) {
		for (String p : subtaskIds) {
			if (p.equals(id)) {
				return true;
			}
		}
		return false;

	}

	public boolean containsParent(String id) {
		for (String p : parentIds) {
			if (p.equals(id)) {
				return true;
			}
		}
		return false;

	}

}
