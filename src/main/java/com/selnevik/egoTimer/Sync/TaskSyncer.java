/*
 * Pushes tasks from the app's local database to the Google Tasks service, picking or creating the
 * remote list whose title matches each task's category. syncTaskWithList finds the list a task
 * lives in now and checks that list's title against the category. A match updates the task in
 * place through updateTask; a mismatch goes through resolveAndSync and createTask; if undecided,
 * pushTask looks the list up by title and calls updateTask, which creates the task through
 * syncTaskToList and saveLocalTask when it has no Google id yet. Shared state is defaultListId,
 * which is empty until refreshDefaultListId runs, and pendingRetries, which bounds the retries
 * after a 404. Network failures are swallowed and reported as null, false or "".
 */
package com.selnevik.egoTimer.Sync;

import android.content.Context;
import android.database.Cursor;
import android.os.NetworkOnMainThreadException;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksRequest;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Edit.EditSubTask;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds one database connection, opened in the constructor, and one Tasks client; every remote
 * call blocks the calling thread until execute() returns.
 */
public class TaskSyncer {

	/**
	 * known means the list titles could be checked, or the title maps to the default list without
	 * a lookup; found means a list with that title exists, and listId is then its id.
	 */
	class ListIdResult {
		String listId;
		boolean known = false;
		boolean found = false;
	}

	/**
	 * Holds the title found for a list id; known is false only when no lists could be obtained.
	 */
	class ListMatch {
		String title = "";
		boolean known = false;
	}

	/**
	 * matches tells whether a recorded list has the expected title; known tells whether that could
	 * be decided at all.
	 */
	class ListState {
		boolean matches = false;
		boolean known = false;
	}

	/**
	 * known is false when the lists could not be fetched; listItem is the list that holds the
	 * task, or null if none does.
	 */
	class TaskLookup {
		boolean known = false;
		TaskList listItem;
	}

	public EgoTimerDatabase database;
	/**
	 * Holds the default list's title, not its id, as returned by fetchDefaultListId, and is
	 * compared against list titles; it stays "" until refreshDefaultListId is called.
	 */
	String defaultListId = "";
	String defaultListKey = "@default";
	/**
	 * Read from preferences and compared in isMainAccount to decide whether a 404 may be retried.
	 */
	String accountName;

	Context context;
	
	/**
	 * Incremented by every pushTask call and reset only in syncTaskWithList; updateTask retries
	 * after a 404 only while it is below 3.
	 */
	int pendingRetries = 0;

	Tasks tasksService;

	/**
	 * Opens the database and adds the Google list columns before any method reads or writes Google
	 * ids; the account name is taken from preferences.
	 */
	public TaskSyncer(Context context, Tasks tasksService, String defaultAccount, String listId) {
		this.context = context;
		this.tasksService = tasksService;

		database = new EgoTimerDatabase(context);
		database.open();
		database.addGoogleTasklistColumns();

		AppPrefs appPrefs = new AppPrefs(context);
		accountName = appPrefs.getDefaultGoogleTasksAccount();
	}

	private ListState resolveListState(String recordedListId, List<TaskList> lists, String expectedTitle) {
		ListState state = new ListState();
		if (expectedTitle.equals(context.getString(R.string.unsorted)) && recordedListId.equals(defaultListKey)) {
			state.matches = true;
			state.known = true;
			return state;
		}

		ListMatch match = findListTitleById(recordedListId, lists);
		if (match.known) {
			state.known = true;
			state.matches = match.title.equals(expectedTitle);
		}
		return state;
	}

	/**
	 * Creates a new remote task in targetListId, but only when an id is given and the status is
	 * not a deleted one. On success the row gets the new Google task id, the list id and listKey;
	 * the result is false when nothing was created.
	 */
	private boolean saveLocalTask(String targetListId, String taskTitle, String taskStatus, String taskRowId,
			String listTitle, String dueDate, String taskNotes, String listKey) {
		boolean saved = false;

		if (targetListId != null && targetListId.length() > 0
				&& !("deleted".equals(taskStatus) || "deleted_forever".equals(taskStatus))) {
			Task newTask = new Task();
			newTask.setTitle(taskTitle);
			newTask.setNotes(taskNotes);
			if ("completed".equals(taskStatus)) {
				newTask.setStatus("completed");
			}

			// An inactive task is sent with no due date, so any earlier due value is not carried
			// over.
			if (taskStatus != null && taskStatus.equals("inactive")) {
				String googleDate = null;
				newTask.setDue(googleDate);
			} else if (CommonUtils.isValidDate(dueDate, "yyyy-MM-dd HH:mm:ss", true)) {
				String googleDate = toGoogleDate(dueDate);
				if (googleDate != null) {
					newTask.setDue(googleDate);
				}
			} else {
				// A missing or invalid local due date is replaced by the current time, so every
				// active task created here gets a due date.
				dueDate = CommonUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss", true);
				String googleDate = toGoogleDate(dueDate);
				newTask.setDue(googleDate);
			}

			// An empty etag makes insertTask skip its follow-up patch.
			Task savedTask = insertTask(targetListId, newTask, "");

			if (savedTask != null) {
				// Recording the ids lets later syncs treat this row as already linked to the
				// remote task.
				database.updateTaskGoogleIds(taskRowId, savedTask.getId(), targetListId, listKey);
				saved = true;
			}
		}

		return saved;
	}

	/**
	 * Sends a PATCH with an If-Match header, so the server applies it only while the task's
	 * current etag still equals etag. The result is null when the task is null, the etag is empty,
	 * or the request fails.
	 */
	private Task updateTaskField(String fieldListId, Task task, String etag) {

		try {

			if (task == null)
				return null;

			if (CommonUtils.isNotEmpty(etag)) {
				Tasks.TasksOperations.Patch patchRequest = tasksService.tasks()
						.patch(fieldListId, task.getId(), task);

				patchRequest.getRequestHeaders().setIfMatch(etag);
				return patchRequest.execute();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Parses a local "yyyy-MM-dd HH:mm:ss" string, normalizes the calendar and renders the instant
	 * as an RFC 3339 timestamp, the form the Tasks API uses for due dates.
	 */
	public static String toGoogleDate(String date) {

		Calendar cal = CommonUtils.parseCalendar(date, "yyyy-MM-dd HH:mm:ss", false);
		CommonUtils.normalizeCalendar(cal);

		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		long time = cal.getTimeInMillis();

		return new DateTime(time).toStringRfc3339();
	}

	/**
	 * Reads the default list through its alias and returns its title; the result is "" when there
	 * is no client or the request fails.
	 */
	private String fetchDefaultListId() {

		String defaultOnlineListId = "";

		if (tasksService != null) {
			try {

				TaskList list = tasksService.tasklists().get(defaultListKey)
						.execute();

				if (list != null) {
					defaultOnlineListId = list.getTitle();

				}

			} catch (GoogleJsonResponseException e) {
				e.printStackTrace();
			} catch (NetworkOnMainThreadException e) {
				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		return defaultOnlineListId;
	}

	/**
	 * The unsorted label and the default list's title both map to the alias. Any other title is
	 * looked up among all lists; when listing fails, or no list has that title, a new list with
	 * that title is created and its id is used. Because the loop does not break, the last of
	 * several lists with the same title wins.
	 */
	private String resolveListId(String listTitle) {
		String targetListId = null;
		if (listTitle.equals(context.getString(R.string.unsorted))) {
			targetListId = defaultListKey;
		} else if (listTitle.equals(defaultListId)) {
			targetListId = defaultListKey;
		} else {
			List<TaskList> lists = fetchAllTaskLists();
			if (lists == null) {
				TaskList taskList = fetchTaskList(listTitle);
				if (taskList != null) {
					targetListId = taskList.getId();
				}
			} else if (isListKnown(lists, listTitle)) {
				for (TaskList tlItm : lists) {
					if (tlItm != null && tlItm.getTitle().equals(listTitle)) {
						targetListId = tlItm.getId();
					}

				}
			} else {

				TaskList taskList = fetchTaskList(listTitle);
				if (taskList != null) {
					targetListId = taskList.getId();
				}

			}
		}

		return targetListId;
	}

	/**
	 * True only when both values are non-empty and equal.
	 */
	private boolean isMainAccount(String accountKey) {

		if (CommonUtils.isNotEmpty(accountKey) && CommonUtils.isNotEmpty(accountName) && accountKey.equals(accountName)) {
			return true;
		} else {

			return false;
		}
	}

	/**
	 * Inserts the task. With a non-empty etag, the inserted task is then patched with If-Match,
	 * and the patch result replaces the insert result, so a failed patch also yields null. Any
	 * exception yields null.
	 */
	public Task insertTask(String listId, Task task, String etag) {

		try {
			task = tasksService.tasks()
					.insert(listId, task).execute();

			if (CommonUtils.isNotEmpty(etag)) {
				task = updateTaskField(listId, task, etag);
			}

		} catch (Exception e) {
			task = null;
			e.printStackTrace();
		}

		return task;
	}

	/**
	 * Creates a new task list on the server titled with the argument and returns it, or null if
	 * the insert fails.
	 */
	public TaskList fetchTaskList(String tasklistId) {

		TaskList tasklist = null;

		TaskList newTaskList = new TaskList();
		newTaskList.setTitle(tasklistId);

		try {

			tasklist = tasksService
					.tasklists().insert(newTaskList).execute();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return tasklist;
	}

	/**
	 * The unsorted label and the default title resolve to the alias without a network call.
	 * Otherwise the given lists, or freshly fetched ones when null, are searched, and the first
	 * list with an equal title gives its id. With the lists readable but no match, known is true,
	 * found is false and listId stays null.
	 */
	public ListIdResult findListIdByTitle(List<TaskList> listsArg, String listTitle) {

		ListIdResult result = new ListIdResult();
		if (listTitle.equals(context.getString(R.string.unsorted))) {
			result.listId = defaultListKey;
			result.known = true;
		} else if (listTitle.equals(defaultListId)) {
			result.listId = defaultListKey;
			result.known = true;
		} else {
			List<TaskList> lists = listsArg;
			if (lists == null) {
				lists = fetchAllTaskLists();
			}
			if (lists != null) {
				result.known = true;
				for (TaskList tlItm : lists) {
					if (tlItm != null && tlItm.getTitle().equals(listTitle)) {
						result.listId = tlItm.getId().toString();
						result.found = true;
						break;
					}

				}
			}
		}

		return result;
	}

	/**
	 * Fetches the lists when the given ones are null or empty. It returns the title of the list
	 * whose id matches, shown as the unsorted label when that title equals defaultListId.
	 */
	public ListMatch findListTitleById(String targetListId, List<TaskList> listsArg) {

		ListMatch result = new ListMatch();
		// known starts true and is cleared only in the branch where no lists could be obtained.
		result.known = true;
		String listTitle = "";

		List<TaskList> lists = listsArg;
		if (lists == null || lists.size() == 0) {
			lists = fetchAllTaskLists();
		}

		if (lists != null && lists.size() > 0) {
			for (TaskList tlItm : lists) {
				if (tlItm != null) {
					String currentListId = tlItm.getId();
					if (currentListId != null && currentListId.equals(targetListId)) {
						listTitle = tlItm.getTitle();
						result.title = listTitle;

						if (listTitle.equals(defaultListId)) {
							result.title = context.getString(R.string.unsorted);
						}

						return result;
					}
				}
			}
		} else {

			result.known = false;
		}

		result.title = listTitle;
		return result;
	}

	/**
	 * The task's last change on Google, as "yyyy-MM-dd HH:mm:ss" (GMT).
	 */
	public String formatDueDate(Task task) {

		String due = task.getUpdated();

		// A task without a change date is given this fixed date, so it compares as older than
		// recent local changes.
		String dueDate = "2012-01-01T10:10:00.000Z";

		if (due != null)
			dueDate = due;

		// Produces "yyyy-MM-dd HH:mm:ss", the form updateTask passes to CommonUtils.isBefore.
		dueDate = CommonUtils.convertRfc3339Date(dueDate);

		return dueDate;
	}

	/**
	 * Joins the title column of every row getNotes returns, each followed by a blank line. For
	 * example, "Buy milk" and "Call" become "Buy milk\n\nCall\n\n". A null or empty cursor gives
	 * "". The result becomes the remote task's notes.
	 */
	public String concatenateTaskTitles(String taskId, String table) {
		StringBuffer subCl = new StringBuffer();

		Cursor subCursor = database.getNotes(taskId, table);
		if (subCursor != null) {
			if (subCursor.getCount() > 0) {
				while (!subCursor.isAfterLast()) {
					String subTitle = subCursor.getString(subCursor.getColumnIndex("title"));
					subCl.append(subTitle);
					subCl.append("\n\n");
					subCursor.moveToNext();
				}
			}
			subCursor.close();
		}
		return subCl.toString();
	}

	/**
	 * The Google list id stored on the row of the table ("tasks" or "subtasks").
	 */
	public String findListIdForType(String rowId, String table) {
		String listId = "";
		// Any table name other than "subtasks" reads the tasks table.
		Cursor c = table.equals("subtasks") ? database.getSubtaskById(rowId) : database.getTaskById(rowId);
		if (c != null) {
			if (c.getCount() > 0) {
				listId = c.getString(c.getColumnIndex("google_tasklist_ID"));
			}
			c.close();
		}
		return listId;
	}

	/**
	 * Finds or creates the list titled currentListName, then hands the task to createTask with
	 * that id as its target. It returns the id on success and "" otherwise, including when no id
	 * could be found.
	 */
	public String resolveAndSync(String listId, List<TaskList> listsArg, String currentListName,
			LocalTask localTask, String defaultAccount, String accountKey) {
		List<TaskList> lists = listsArg;
		if (lists == null) {
			lists = fetchAllTaskLists();
		}
		String targetListId = getListIdOrTitle(lists, currentListName);
		boolean success = createTask(localTask, listId, targetListId, defaultAccount, accountKey);
		return success ? targetListId : "";
	}

	/**
	 * Pages through all task lists, following page tokens. The collected lists are returned only
	 * when paging ends normally: an empty token, a null page, or the cap of 25 pages. For example,
	 * 30 pages of lists yield only the first 25 pages. A missing client or any failed request
	 * returns null, even if some pages were already read.
	 */
	public List<TaskList> fetchAllTaskLists() {

		boolean noProblems = false;

		List<TaskList> tlList = new ArrayList<TaskList>();

		if (tasksService != null) {
			
			try {

				TaskLists fetchedLists = tasksService
						.tasklists().list().execute();

				boolean nextPage = true;

				if (fetchedLists == null)
					nextPage = false;

				int counter = 0;

				while (nextPage) {
					if (counter < 25) {
						counter++;
					} else {
						noProblems = true;
						break;
					}

					if (fetchedLists != null) {
						tlList.addAll(fetchedLists.getItems());
						String pageToken = fetchedLists.getNextPageToken();

						if (pageToken != null && pageToken.length() > 0) {

							try {

								fetchedLists = tasksService
										.tasklists().list()
										.setPageToken(pageToken).execute();

							} catch (Exception e) {
								nextPage = false;
								e.printStackTrace();
							}

						} else {
							noProblems = true;
							nextPage = false;
						}
					} else {
						noProblems = true;
						nextPage = false;
					}

				}

			} catch (Exception e) {
				// failure is reported by returning null below
			}

		}

		// noProblems is set only on a normal end, so a null result always means the lists are
		// unknown rather than empty.
		if (noProblems) {
			return tlList;
		} else {
			return null;
		}

	}

	/**
	 * Lists the tasks of one list. When lastRefresh is given, only tasks changed since then are
	 * returned, with the date parsed as "yyyy-MM-dd HH:mm:ss" and sent in UTC. Pages are followed
	 * up to 1000 times. Any failed request, on the first page or a later one, returns null instead
	 * of a partial list.
	 */
	public List<Task> fetchTasks(TaskList tasklist, String lastRefresh, boolean prefsShowDeleted,
			boolean prefsShowHidden) {

		DateTime fromDate = null;

		if (lastRefresh != null) {

			Date check = CommonUtils.parseDate(lastRefresh, "yyyy-MM-dd HH:mm:ss", true);

			fromDate = new DateTime(check, TimeZone.getTimeZone("UTC"));

		}

		List<Task> searchId = new ArrayList<Task>();

		try {

			Tasks.TasksOperations.List tasksReq = tasksService
					.tasks().list(tasklist.getId());

			if (fromDate != null)
				tasksReq.setUpdatedMin(fromDate.toStringRfc3339());

			tasksReq.setShowHidden(prefsShowHidden);
			tasksReq.setShowDeleted(prefsShowDeleted);

			com.google.api.services.tasks.model.Tasks tasks = tasksReq.execute();
			
			boolean nextPage = true;

			int pageCounter = 0;
			while (nextPage) {

				if (pageCounter < 1000) {
					pageCounter++;
				} else {
					break;
				}

				if (tasks != null && tasks.getItems() != null) {

					List<Task> taskList = tasks.getItems();

					searchId.addAll(taskList);

					String pageToken = tasks.getNextPageToken();
					if (CommonUtils.isNotEmpty(pageToken)) {

						try {
							// The same request object is reused, so updatedMin, showHidden and
							// showDeleted also apply to later pages.
							tasksReq.setPageToken(pageToken);
							tasks = tasksReq.execute();

						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}

					} else {
						nextPage = false;
					}

				} else {

					nextPage = false;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			searchId = null;
		}

		return searchId;

	}

	/**
	 * True only when the delete request returns without an exception; a null task or list id gives
	 * false.
	 */
	public boolean deleteTask(Task task, String listId) {
		boolean success = false;

		if (task != null && listId != null) {
			try {

				tasksService
						.tasks().delete(listId, task.getId()).execute();

				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Increments pendingRetries before anything else, which is what ends the 404 retry loop
	 * through updateTask. The list is always fetched fresh here, because null is passed.
	 */
	public boolean pushTask(LocalTask localTask, String defaultAccount, String accountKey) {
		boolean success = false;
		pendingRetries++;
		ListIdResult targetListResult = findListIdByTitle(null, localTask.category);

		if (targetListResult.known && targetListResult.found && CommonUtils.isNotEmpty(targetListResult.listId)) {
			success = updateTask(localTask, defaultAccount, targetListResult.listId, accountKey);
		} else if (targetListResult.known && !targetListResult.found) {
			TaskList taskList = fetchTaskList(localTask.category);
			if (taskList != null) {
				database.updateTaskTasklist(localTask.rowId, taskList.getId());
				success = false;
			}
		}

		return success;
	}

	/**
	 * A task with no Google id is created through syncTaskToList, with defaultAccount passed as
	 * the list key. Otherwise the remote task is fetched and written only when it is older than
	 * the local change. The result is true whenever that fetch succeeds, whether or not a write
	 * followed.
	 */
	public boolean updateTask(LocalTask localTask, String defaultAccount, String targetListId, String accountKey) {
		boolean success = false;
		if ((localTask.googleTaskId == null || localTask.googleTaskId.length() <= 0)) {
			success = syncTaskToList(localTask.title, localTask.status, localTask.rowId, localTask.category,
					localTask.dueDate, localTask.notes, defaultAccount);

		} else {

				try {
				Task selectedtask = tasksService.tasks().get(targetListId, localTask.googleTaskId).execute();

				if (selectedtask != null) {
					String dueDateOfTask = formatDueDate(selectedtask);

					// the online task is only changed when the comparison asks for it
					if (CommonUtils.isBefore(dueDateOfTask, localTask.referenceDate, "yyyy-MM-dd HH:mm:ss")) {

						// Reached only when Google's last change time is earlier than
						// localTask.referenceDate. For example, a remote change at 10:00 against a
						// local reference of 10:05 sends the local values, while a remote change
						// at 10:10 leaves the remote task alone.
						if (CommonUtils.isValidDate(localTask.dueDate, "yyyy-MM-dd HH:mm:ss", true)) {
							String googleDate = toGoogleDate(localTask.dueDate);
							if (googleDate != null) {
								selectedtask.setDue(googleDate);
							}
						}

						selectedtask.setNotes(localTask.notes);
						selectedtask.setTitle(localTask.title);

						TasksRequest<?> req;
						if (localTask.status.equals("completed")) {
							selectedtask.setStatus("completed");
							req = tasksService.tasks().update(targetListId,
									selectedtask.getId(), selectedtask);

						} else if (localTask.status.equals("deleted") || localTask.status.equals("deleted_forever")) {
							// A deleted local status removes the remote task rather than marking
							// it.
							req = tasksService.tasks().delete(targetListId, selectedtask.getId());
						}  else {
							// Any status that is not completed or deleted reopens the remote task;
							// inactive also clears its due date.
							selectedtask.setStatus("needsAction");
							if (localTask.status.equals("inactive")) {
								String googleDate = null;
								selectedtask.setDue(googleDate);
							}
							req = tasksService.tasks().update(targetListId,
									selectedtask.getId(), selectedtask);
						}

						// A single execute sends whichever update or delete was chosen above.
						req.execute();
					}

				}

				success = true;
			} catch (GoogleJsonResponseException e) {

				e.printStackTrace();

				// On a 404 for the main account, pushTask resolves the list again from the
				// category title and retries. Starting from 0, the count reaches 3 after three
				// pushTask calls, and the next 404 then ends in false.
				if (e.getStatusCode() == 404) {
					if (isMainAccount(defaultAccount)) {
						if (pendingRetries < 3) {

							return pushTask(localTask, defaultAccount, accountKey);
						}
					}

				} else {
					e.printStackTrace();
				}

			} catch (Exception e) {

				e.printStackTrace();

			}
		}

		return success;
	}

	/**
	 * Returns at once with an empty target id for a task that is not deleted. Otherwise it first
	 * deletes localTask.googleTaskId from the list given as defaultAccount, ignoring any failure.
	 * Then, unless the task is deleted, it inserts a fresh copy into targetListId and records the
	 * new id, the list id and currentListName on the row.
	 */
	public boolean createTask(LocalTask localTask, String defaultAccount, String targetListId, String currentListName, String accountKey) {
		boolean success = false;

		if (!CommonUtils.isNotEmpty(targetListId) && localTask.status != null
				&& !(localTask.status.equals("deleted") || localTask.status.equals("deleted_forever"))) {
			return success;
		}

		try {
			tasksService.tasks().delete(defaultAccount, localTask.googleTaskId).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (localTask.status != null && !(localTask.status.equals("deleted") || localTask.status.equals("deleted_forever"))) {
				Task newtask = new Task();
				newtask.setTitle(localTask.title);
				newtask.setNotes(localTask.notes);

				if (!localTask.status.equals("inactive")) {
					if (CommonUtils.isValidDate(localTask.dueDate, "yyyy-MM-dd HH:mm:ss", true)) {
						String googleDate = toGoogleDate(localTask.dueDate);
						if (googleDate != null) {
							newtask.setDue(googleDate);
						}
					} else {
						String dateNow = CommonUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss", true);
						String googleDate = toGoogleDate(dateNow);

						// If the current time cannot be converted, the task is sent without a due
						// date.
						if (googleDate == null) {

							newtask.setDue(null);
						} else {
							newtask.setDue(googleDate);
						}
					}
				} else {

					newtask.setDue(null);
				}

				if (localTask.status.equals("completed")) {
					newtask.setStatus("completed");
				}

				Task insertTask = insertTask(targetListId, newtask, "");
				if (insertTask != null) {
					localTask.googleTaskId = insertTask.getId();
					database.updateTaskGoogleIds(localTask.rowId, localTask.googleTaskId, targetListId, currentListName);
					success = true;
				}
			}

		} catch (Exception e2) {

			e2.printStackTrace();
		}
		return success;
	}

	/**
	 * Uses the stored Google list id. When that is empty, it probes every list for the task with
	 * one GET request per list. When the list's title matches the category, the task is updated
	 * there; when it differs, the task goes through resolveAndSync. In both cases the result
	 * returns directly.
	 */
	public boolean syncTaskWithList(LocalTask localTask, String currentListName, List<TaskList> existingListsArg,
			String accountKey) {
		boolean success = false;
		boolean canResolveCurrentListId = false;
		String currentTargetListId = localTask.googleListId;

		if (!CommonUtils.isNotEmpty(currentTargetListId)) {
			TaskLookup taskLookup = findTaskInLists(localTask.googleTaskId, existingListsArg);
			canResolveCurrentListId = taskLookup.known;
			if (canResolveCurrentListId && taskLookup.listItem != null) {
				currentTargetListId = taskLookup.listItem.getId();
			}
		} else {
			canResolveCurrentListId = true;
		}

		if (CommonUtils.isNotEmpty(currentTargetListId)) {
			ListState listState = resolveListState(currentTargetListId, existingListsArg, localTask.category);
			if (listState.known) {
				if (listState.matches) {
					return updateTask(localTask, currentListName, currentTargetListId, accountKey);
				} else {
					String resolved = resolveAndSync(currentTargetListId, existingListsArg, localTask.category,
							localTask, currentListName, accountKey);
					// resolveAndSync returns an empty string when the sync failed.
					return CommonUtils.isNotEmpty(resolved);
				}
			} else {
				// The list titles could not be read, so no push is attempted below either.
				canResolveCurrentListId = false;
			}
		}

		// Resetting here gives the pushTask and updateTask chain its full three attempts for this
		// task.
		pendingRetries = 0;
		if (canResolveCurrentListId) {
			success = pushTask(localTask, currentListName, accountKey);
		}

		return success;
	}

	/**
	 * The unsorted label maps straight to the alias. Any other title goes through resolveListId,
	 * which may create a new list. The result is whatever saveLocalTask reports.
	 */
	public boolean syncTaskToList(String taskTitle, String taskStatus, String taskRowId, String listTitle,
			String dueDate, String taskNotes, String listKey) {

		String targetListId = null;
		if (!listTitle.equals(context.getString(R.string.unsorted))) {
			targetListId = resolveListId(listTitle);
		} else {
			targetListId = defaultListKey;
		}

		// Reports whether the save succeeded.
		return saveLocalTask(targetListId, taskTitle, taskStatus, taskRowId, listTitle, dueDate, taskNotes,
				listKey);
	}

	/**
	 * Finds the list holding taskId by probing every list, then deletes the task there. It returns
	 * false when the lists cannot be fetched, no list holds the task, or the delete fails.
	 */
	public boolean deleteTaskFromList(String taskId, String listKey, List<TaskList> existingListsArg) {
		boolean deleted = false;
		TaskLookup result = findTaskInLists(taskId, existingListsArg);

		if (result.known && result.listItem != null) {
			String targetItemId = result.listItem.getId();

			if (targetItemId != null && targetItemId.length() > 0) {

				try {

					tasksService
							.tasks().delete(targetItemId, taskId).execute();

					deleted = true;
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}
		return deleted;
	}

	/**
	 * Reads one task or subtask row and builds its notes from the titles returned by
	 * concatenateTaskTitles. Only rows from the tasks table are sent, through syncTaskToList.
	 */
	public boolean syncCursorTask(String taskRowId, boolean isSubTask, String listKey, boolean refresh,
			List<TaskList> existingListsArg) {
		boolean syncStarted = false;

		TaskRecord taskRecord = new TaskRecord();
		Cursor mCursor = isSubTask ? database.getSubtaskById(taskRowId) : database.getTaskById(taskRowId);

		if (mCursor == null)
			return syncStarted;
		// An empty cursor is closed before returning; a null cursor has nothing to close.
		if (mCursor.getCount() <= 0) {
			mCursor.close();
			return syncStarted;
		}

		taskRecord.id = mCursor.getString(mCursor.getColumnIndex("_id"));
		taskRecord.title = mCursor.getString(mCursor.getColumnIndex("title"));
		taskRecord.category = mCursor.getString(mCursor.getColumnIndex("category"));
		taskRecord.dateGt = mCursor.getString(mCursor.getColumnIndex("dateGT"));
		taskRecord.parent = mCursor.getString(mCursor.getColumnIndex("parent"));
		taskRecord.status = mCursor.getString(mCursor.getColumnIndex("status"));

		if (CommonUtils.isNotEmpty(taskRecord.parent) && !taskRecord.parent.equals("x")) {
			if (EditSubTask.isSubTaskId(taskRecord.parent)) {
				database.getSubtaskGoogleId(taskRecord.parent);
			} else {
				database.getTaskGoogleId(taskRecord.parent);
			}
		}

		String table = isSubTask ? "subtasks" : "tasks";

		taskRecord.notes = concatenateTaskTitles(taskRecord.id, table);

		// The cursor is closed only after every column has been copied and the notes query has
		// run.
		mCursor.close();

		boolean success = false;

		// Subtasks are read but never sent, so the result for them is always false.
		if (!isSubTask) {
			success = syncTaskToList(taskRecord.title, taskRecord.status, taskRecord.id, taskRecord.category,
					taskRecord.dateGt, taskRecord.notes, listKey);
		}

		return success;
	}

	/**
	 * Sends one GET per list until a list returns the task. An exception for one list is taken to
	 * mean "not in this list", so n lists can cost up to n requests. known is false only when the
	 * lists cannot be fetched.
	 */
	public TaskLookup findTaskInLists(String taskId, List<TaskList> listsArg) {
		TaskLookup result = new TaskLookup();
		List<TaskList> lists = listsArg;

		if (lists == null) {
			lists = fetchAllTaskLists();
		}

		if (lists != null) {
			result.known = true;

			for (TaskList tlItm : lists) {
				if (tlItm != null) {
					try {

						Task existingTask = tasksService
								.tasks().get(tlItm.getId(), taskId)
								.execute();

						if (existingTask != null) {
							result.listItem = tlItm;
							break;
						}

					} catch (Exception e) {
						// the task is not in this list, try the next one
					}
				}
			}
		} else {
			result.known = false;
		}
		return result;
	}

	/**
	 * Returns the id of an existing list with that title, or the alias for the unsorted and
	 * default titles. When the lists are readable but none matches, a new list is created and its
	 * id returned. The result is "" when listing or creation fails.
	 */
	public String getListIdOrTitle(List<TaskList> listsArg, String targetTitle) {
		ListIdResult lookup = findListIdByTitle(listsArg, targetTitle);
		if (lookup.known) {
			if (CommonUtils.isNotEmpty(lookup.listId)) {
				return lookup.listId;
			}
			TaskList createdNewList = fetchTaskList(targetTitle);
			if (createdNewList != null) {
				return createdNewList.getId();
			}
		}
		return "";
	}

	/**
	 * Makes one network call; the default list's title is stored, not its id.
	 */
	public void refreshDefaultListId() {
		defaultListId = fetchDefaultListId();
	}

	/**
	 * True only when the delete request succeeds; a null id gives false without a call.
	 */
	public boolean deleteTaskList(String listId) {
		if (listId != null) {
			try {

				tasksService
						.tasklists().delete(listId).execute();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * True for the unsorted label, the default title, any list with an equal title, and also when
	 * lists is null, since nothing can be checked then. It is false only when given lists contain
	 * no match.
	 */
	public boolean isListKnown(List<TaskList> lists, String listTitle) {
		boolean result = false;
		if (listTitle.equals(context.getString(R.string.unsorted))) {
			result = true;
		} else if (listTitle.equals(defaultListId)) {
			result = true;
		} else {
			if (lists != null) {
				for (TaskList tlItm : lists) {
					if (tlItm != null) {

						String currentListTitle = tlItm.getTitle();
						if (currentListTitle != null && currentListTitle.equals(listTitle)) {
							result = true;
						}
					}
				}
			} else {
				result = true;
			}

		}
		return result;
	}
}
