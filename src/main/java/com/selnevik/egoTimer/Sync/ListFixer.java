/*
 * Resets Google Tasks sync by deleting every task in every remote list, then each list, then
 * clearing the local task and subtask Google ids. It returns false only when the lists cannot be
 * fetched.
 */
package com.selnevik.egoTimer.Sync;

import android.util.Log;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.util.List;

public class ListFixer {

		TaskSyncer taskSyncer;

		public ListFixer (TaskSyncer taskSyncer, String accountname) {
			this.taskSyncer = taskSyncer;
		}
		

		public boolean fixLists() {
			List<TaskList> lists = taskSyncer.fetchAllTaskLists();
			if (lists == null ) return false;

			for (TaskList tasklist : lists) {
				Log.e("FIXLISTS", "FIX LISTS " + tasklist.getId());

				List<Task> tasks = taskSyncer.fetchTasks(tasklist,  "2010-01-01 00:00:00", false, false);
				for (Task gtask : tasks) {
					taskSyncer.deleteTask(gtask, tasklist.getId());
				}

				// A list is removed only after its tasks have been deleted one by one.
				taskSyncer.deleteTaskList(tasklist.getId());
			}

			// Delete all IDs to start over
			taskSyncer.database.clearTaskGoogleIds();
			taskSyncer.database.clearSubtaskGoogleIds();
			
			return true;
		}


	}
