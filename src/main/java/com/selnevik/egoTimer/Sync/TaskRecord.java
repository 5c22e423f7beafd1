package com.selnevik.egoTimer.Sync;

/**
 * A task or subtask row read by TaskSyncer.syncCursorTask before it is sent.
 */
class TaskRecord {
	String id;
	String title;
	String category;
	String dateGt;
	String parent;
	String status;
	String notes;
}
