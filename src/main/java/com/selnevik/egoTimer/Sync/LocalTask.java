package com.selnevik.egoTimer.Sync;

/**
 * A local task row as the Google Tasks sync reads it (TaskSyncer, GoogleSyncManager,
 * mGoogleTasksSyncService).
 */
class LocalTask {
   String rowId;
   String googleTaskId;
   String googleListId;
   String title;
   String category;
   String status;
   String dueDate;
   String accountName;
   /**
    * The titles of the task's notes, sent as the Google task's notes.
    */
   String notes;
   /**
    * The row's change date ("date"), compared with the Google task's date.
    */
   String referenceDate;

}
