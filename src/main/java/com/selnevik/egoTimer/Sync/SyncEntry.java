package com.selnevik.egoTimer.Sync;

import com.google.api.services.tasks.model.TaskList;

/**
 * A Google task read by mGoogleTasksSyncService, with its list, before it is saved as a local task.
 * Dates are "yyyy-MM-dd HH:mm:ss" (GMT).
 */
class SyncEntry {
	/**
	 * The task's id at Google, kept apart from any local row id.
	 */
	String googleId;
	String title;
	String status;
	/**
	 * The list's title, or the localized "unsorted" for the default list.
	 */
	String category;
	/**
	 * Same "yyyy-MM-dd HH:mm:ss" GMT form as updated.
	 */
	String dueDate;
	/**
	 * The parent task's id for a subtask, else "".
	 */
	String parent;
	String updated;
	/**
	 * The task's notes, one line a note.
	 */
	String notes;
	TaskList taskList;
}
