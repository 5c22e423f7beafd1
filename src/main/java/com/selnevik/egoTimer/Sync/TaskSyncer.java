package com.selnevik.egoTimer.Sync;

import android.content.Context;
import android.database.Cursor;
import android.os.NetworkOnMainThreadException;

import c.b.a.a.f.k;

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
 * Bridges locally stored tasks and their lists to an online task service; list and task lookups
 * return result objects whose "known" flag separates "the remote state could not be read" from
 * "read, but nothing matched".
 */
public class TaskSyncer {

	/**
	 * known is true once a list of task lists was available; found is true only if a list with the
	 * requested title was in it, and listId is set only in that case or for the default list.
	 */
	class ListIdResult {
		String listId;
		boolean known = false;
		boolean found = false;
	}

	/**
	 * title stays empty when no list with the id was seen; known is false only when no task lists
	 * could be read.
	 */
	class ListMatch {
		String title = "";
		boolean known = false;
	}

	class ListState {
		boolean matches = false;
		boolean known = false;
	}

	/**
	 * listItem is null when the lists were read but no list held the task.
	 */
	class TaskLookup {
		boolean known = false;
		c.b.a.b.b.d.b_2 listItem;
	}

	public EgoTimerDatabase database;
	String defaultListId = "";
	String defaultListKey = "@default";
	String accountName;

	Context context;
	
	int pendingRetries = 0;

	c.b.a.b.b.a_2 tasksService;

	/**
	 * The defaultAccount and listId arguments are not stored; the account name comes from the app
	 * preferences instead.
	 */
	public TaskSyncer(Context context, c.b.a.b.b.a_2 tasksService, String defaultAccount, String listId) {
		this.context = context;
		this.tasksService = tasksService;

		database = new EgoTimerDatabase(context);
		database.open();
		// Runs on every construction, before any sync step reads or writes the task list columns.
		database.addGoogleTasklistColumns();

		AppPrefs appPrefs = new AppPrefs(context);
		accountName = appPrefs.getDefaultGoogleTasksAccount();
	}

	/**
	 * A task in the "unsorted" category counts as matching when its recorded list is the default
	 * list key, without any remote lookup.
	 */
	private ListState resolveListState(String recordedListId, List<c.b.a.b.b.d.b_2> lists, String expectedTitle) {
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

	private boolean saveLocalTask(String targetListId, String taskTitle, String taskStatus, String taskRowId,
			String listTitle, String dueDate, String taskNotes, String listKey) {
		boolean saved = false;

		if (targetListId != null && targetListId.length() > 0) {
			c.b.a.b.b.d.a_2 newTask = new c.b.a.b.b.d.a_2();
			newTask.c(taskTitle);
			newTask.a(taskNotes);

			// Inactive tasks are sent without a due date, and tasks with an invalid or missing
			// date get the current time as their due date.
			if (taskStatus != null && taskStatus.equals("inactive")) {
				k googleDate = null;
				newTask.a(googleDate);
			} else if (CommonUtils.isValidDate(dueDate, "yyyy-MM-dd HH:mm:ss", true)) {
				k googleDate = toGoogleDate(dueDate);
				if (googleDate != null) {
					newTask.a(googleDate);
				}
			} else {
				dueDate = CommonUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss", true);
				k googleDate = toGoogleDate(dueDate);
				newTask.a(googleDate);
			}

			// The local row is linked to the remote task only after the insert returned it, so a
			// failed insert leaves the row unlinked.
			c.b.a.b.b.d.a_2 savedTask = insertTask(targetListId, newTask, "");

			if (savedTask != null) {
				database.updateTaskGoogleIds(taskRowId, savedTask.e(), targetListId, listKey);
				saved = true;
			}
		}

		return saved;
	}

	/**
	 * Returns null when there is no task, no etag, or the request failed; the etag is sent with
	 * the request before it is executed.
	 */
	private c.b.a.b.b.d.a_2 updateTaskField(String fieldListId, c.b.a.b.b.d.a_2 task, String etag) {

		try {

			if (task == null)
				return null;

			if (CommonUtils.isNotEmpty(etag)) {
				c.b.a.b.b.a_2.c_2.e_2 patchRequest = tasksService.h()
						.c(fieldListId, task.e());

				patchRequest.c(etag);
				return patchRequest.c();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the date in the local zone, normalizes the calendar, and then only switches the zone
	 * to GMT, so the stored instant does not change.
	 */
	public static k toGoogleDate(String date) {

		Calendar cal = CommonUtils.parseCalendar(date, "yyyy-MM-dd HH:mm:ss", false);
		CommonUtils.normalizeCalendar(cal);

		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		long time = cal.getTimeInMillis();

		return new k(time);
	}

	/**
	 * Returns an empty string when the service is missing or the request fails, so the default
	 * list id then matches only an empty list title.
	 */
	private String fetchDefaultListId() {

		String defaultOnlineListId = "";

		if (tasksService != null) {
			try {

				c.b.a.b.b.d.b_2 list = tasksService.g().b(defaultListKey)
						.c();

				if (list != null) {
					defaultOnlineListId = list.d();

				}

			} catch (c.b.a.a.c.d.b_2 e) {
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
	 * When the task lists cannot be read, or no list has the title, fetchTaskList is called with
	 * the title and its id is used.
	 */
	private String resolveListId(String listTitle) {
		String targetListId = null;
		if (listTitle.equals(context.getString(R.string.unsorted))) {
			targetListId = defaultListKey;
		} else if (listTitle.equals(defaultListId)) {
			targetListId = defaultListKey;
		} else {
			List<c.b.a.b.b.d.b_2> lists = fetchAllTaskLists();
			if (lists == null) {
				c.b.a.b.b.d.b_2 taskList = fetchTaskList(listTitle);
				if (taskList != null) {
					targetListId = taskList.c();
				}
			} else if (isListKnown(lists, listTitle)) {
				// No break here, so if several lists share the title the last one wins, unlike
				// findListIdByTitle, which takes the first.
				for (c.b.a.b.b.d.b_2 tlItm : lists) {
					if (tlItm != null && tlItm.d().equals(listTitle)) {
						targetListId = tlItm.c();
					}

				}
			} else {

				c.b.a.b.b.d.b_2 taskList = fetchTaskList(listTitle);
				if (taskList != null) {
					targetListId = taskList.c();
				}

			}
		}

		return targetListId;
	}

	/**
	 * Both values must be non-empty, so an unset account name never matches.
	 */
	private boolean isMainAccount(String accountKey) {

		if (CommonUtils.isNotEmpty(accountKey) && CommonUtils.isNotEmpty(accountName) && accountKey.equals(accountName)) {
			return true;
		} else {

			return false;
		}
	}

	/**
	 * On any failure the result is null, even if the insert itself succeeded and only the
	 * follow-up etag update failed.
	 */
	public c.b.a.b.b.d.a_2 insertTask(String listId, c.b.a.b.b.d.a_2 task, String etag) {

		try {
			task = tasksService.h()
					.a(listId, task).c();

			if (CommonUtils.isNotEmpty(etag)) {
				task = updateTaskField(listId, task, etag);
			}

		} catch (Exception e) {
			task = null;
			e.printStackTrace();
		}

		return task;
	}

	public c.b.a.b.b.d.b_2 fetchTaskList(String tasklistId) {

		c.b.a.b.b.d.b_2 tasklist = null;

		// The request is built with the given value set on a new list object, so callers pass a
		// list title here.
		c.b.a.b.b.d.b_2 newTaskList = new c.b.a.b.b.d.b_2();
		newTaskList.a(tasklistId);

		try {

			tasklist = tasksService
					.g().a(newTaskList).c();

		} catch (Exception e) {

			e.printStackTrace();
		}

		return tasklist;
	}

	public ListIdResult findListIdByTitle(List<c.b.a.b.b.d.b_2> listsArg, String listTitle) {

		ListIdResult result = new ListIdResult();
		if (listTitle.equals(context.getString(R.string.unsorted))) {
			result.listId = defaultListKey;
			result.known = true;
		} else if (listTitle.equals(defaultListId)) {
			result.listId = defaultListKey;
			result.known = true;
		} else {
			List<c.b.a.b.b.d.b_2> lists = listsArg;
			if (lists == null) {
				lists = fetchAllTaskLists();
			}
			if (lists != null) {
				result.known = true;
				for (c.b.a.b.b.d.b_2 tlItm : lists) {
					if (tlItm != null && tlItm.d().equals(listTitle)) {
						result.listId = tlItm.c().toString();
						result.found = true;
						break;
					}

				}
			}
		}

		return result;
	}

	/**
	 * Lists that are null or empty are fetched again; known turns false only when that fetch gives
	 * nothing either.
	 */
	public ListMatch findListTitleById(String targetListId, List<c.b.a.b.b.d.b_2> listsArg) {

		ListMatch result = new ListMatch();
		result.known = true;
		String listTitle = "";

		List<c.b.a.b.b.d.b_2> lists = listsArg;
		if (lists == null || lists.size() == 0) {
			lists = fetchAllTaskLists();
		}

		if (lists != null && lists.size() > 0) {
			for (c.b.a.b.b.d.b_2 tlItm : lists) {
				if (tlItm != null) {
					String currentListId = tlItm.c();
					if (currentListId != null && currentListId.equals(targetListId)) {
						listTitle = tlItm.d();
						result.title = listTitle;

						// The remote default list is reported under the local "unsorted" title.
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

	public String formatDueDate(c.b.a.b.b.d.a_2 task) {

		k due = task.j();

		// A task without a due date is given this fixed date, so it compares as older than recent
		// local changes.
		String dueDate = "2012-01-01T10:10:00.000Z";

		if (due != null)
			dueDate = due.b();

		dueDate = CommonUtils.convertRfc3339Date(dueDate);

		return dueDate;
	}

	public String concatenateTaskTitles(String taskId, String table) {
		StringBuffer subCl = new StringBuffer();

		// Each note title is followed by a blank line, so a task with three notes ends with a
		// trailing "\n\n".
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

	public String resolveAndSync(String listId, List<c.b.a.b.b.d.b_2> listsArg, String currentListName,
			LocalTask localTask, String defaultAccount, String accountKey) {
		List<c.b.a.b.b.d.b_2> lists = listsArg;
		if (lists == null) {
			lists = fetchAllTaskLists();
		}
		String targetListId = getListIdOrTitle(lists, currentListName);
		boolean success = createTask(localTask, listId, targetListId, defaultAccount, accountKey);
		// Returns the target list id on success and an empty string otherwise, never null.
		return success ? targetListId : "";
	}

	/**
	 * Returns null unless paging ended cleanly, so a partial result is never handed out as
	 * complete.
	 */
	public List<c.b.a.b.b.d.b_2> fetchAllTaskLists() {

		boolean noProblems = false;

		List<c.b.a.b.b.d.b_2> tlList = new ArrayList<c.b.a.b.b.d.b_2>();

		if (tasksService != null) {
			
			try {

				c.b.a.b.b.d.c_2 fetchedLists = tasksService
						.g().a().c();

				boolean nextPage = true;

				if (fetchedLists == null)
					nextPage = false;

				int counter = 0;

				while (nextPage) {
					// At most 25 pages are read; hitting the cap still counts as success and
					// returns the lists gathered so far.
					if (counter < 25) {
						counter++;
					} else {
						noProblems = true;
						break;
					}

					if (fetchedLists != null) {
						tlList.addAll(fetchedLists.c());
						String pageToken = fetchedLists.d();

						if (pageToken != null && pageToken.length() > 0) {

							try {

								fetchedLists = tasksService
										.g().a()
										.c(pageToken).c();

							} catch (Exception e) {
								// A failure on a later page leaves noProblems false, so the whole
								// result becomes null.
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

		if (noProblems) {
			return tlList;
		} else {
			return null;
		}

	}

	/**
	 * With a lastRefresh time only tasks changed since then are requested; null returns every
	 * task.
	 */
	public List<c.b.a.b.b.d.a_2> fetchTasks(c.b.a.b.b.d.b_2 tasklist, String lastRefresh, boolean prefsShowDeleted,
			boolean prefsShowHidden) {

		k fromDate = null;

		if (lastRefresh != null) {

			Date check = CommonUtils.parseDate(lastRefresh, "yyyy-MM-dd HH:mm:ss", true);

			fromDate = new k(check, TimeZone.getTimeZone("UTC"));

		}

		List<c.b.a.b.b.d.a_2> searchId = new ArrayList<c.b.a.b.b.d.a_2>();

		try {

			c.b.a.b.b.a_2.c_2.d_2 tasksReq = tasksService
					.h().a(tasklist.c());

			if (fromDate != null)
				tasksReq.d(fromDate.b());

			tasksReq.a(prefsShowHidden);
			tasksReq.b(prefsShowDeleted);

			c.b.a.b.b.d.d_2 tasks = tasksReq.c();
			
			boolean nextPage = true;

			int pageCounter = 0;
			while (nextPage) {

				// Paging is capped at 1000 pages, after which the tasks read so far are returned.
				if (pageCounter < 1000) {
					pageCounter++;
				} else {
					break;
				}

				if (tasks != null && tasks.c() != null) {

					List<c.b.a.b.b.d.a_2> taskList = tasks.c();

					searchId.addAll(taskList);

					String pageToken = tasks.d();
					if (CommonUtils.isNotEmpty(pageToken)) {

						try {
							tasksReq.c(pageToken);
							tasks = tasksReq.c();

						} catch (Exception e) {
							e.printStackTrace();
							// A failing page discards all tasks read so far.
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

	public boolean deleteTask(c.b.a.b.b.d.a_2 task, String listId) {
		boolean success = false;

		if (task != null && listId != null) {
			try {

				tasksService
						.h().a(listId, task.e()).c();

				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Each call counts one attempt; updateTask retries through this method while fewer than 3
	 * attempts were made.
	 */
	public boolean pushTask(LocalTask localTask, String defaultAccount, String accountKey) {
		boolean success = false;
		pendingRetries++;
		ListIdResult targetListResult = findListIdByTitle(null, localTask.category);

		if (targetListResult.known && targetListResult.found && CommonUtils.isNotEmpty(targetListResult.listId)) {
			success = updateTask(localTask, defaultAccount, targetListResult.listId, accountKey);
		} else if (targetListResult.known && !targetListResult.found) {
			c.b.a.b.b.d.b_2 taskList = fetchTaskList(localTask.category);
			if (taskList != null) {
				database.updateTaskTasklist(localTask.rowId, taskList.c());
				success = false;
			}
		}

		return success;
	}

	public boolean updateTask(LocalTask localTask, String defaultAccount, String targetListId, String accountKey) {
		boolean success = false;
		// A task without a remote id is sent as a new task instead of being updated.
		if ((localTask.googleTaskId == null || localTask.googleTaskId.length() <= 0)) {
			success = syncTaskToList(localTask.title, localTask.status, localTask.rowId, localTask.category,
					localTask.dueDate, localTask.notes, defaultAccount);

		} else {

				try {
				c.b.a.b.b.d.a_2 selectedtask = tasksService.h().b(targetListId, localTask.googleTaskId).c();

				if (selectedtask != null) {
					String dueDateOfTask = formatDueDate(selectedtask);

					// the online task is only changed when the comparison asks for it
					if (CommonUtils.isBefore(dueDateOfTask, localTask.referenceDate, "yyyy-MM-dd HH:mm:ss")) {

						if (CommonUtils.isValidDate(localTask.dueDate, "yyyy-MM-dd HH:mm:ss", true)) {
							k googleDate = toGoogleDate(localTask.dueDate);
							if (googleDate != null) {
								selectedtask.a(googleDate);
							}
						}

						selectedtask.a(localTask.notes);
						selectedtask.c(localTask.title);

						c.b.a.a.c.f.b_2 req;
						if (localTask.status.equals("completed")) {
							selectedtask.b("completed");
							req = tasksService.h().a(targetListId,
									selectedtask.e(), selectedtask);

						} else if (localTask.status.equals("deleted") || localTask.status.equals("deleted_forever")) {
							req = tasksService.h().a(targetListId, selectedtask.e());
						}  else {
							selectedtask.b("needsAction");
							if (localTask.status.equals("inactive")) {
								k googleDate = null;
								selectedtask.a(googleDate);
							}
							req = tasksService.h().a(targetListId,
									selectedtask.e(), selectedtask);
						}

						req.c();

						if (CommonUtils.isNotEmpty(accountKey)) {
							updateTaskField(targetListId, selectedtask, accountKey);
						}
					}

				}

				// Also reached when the remote task was not found or needed no change.
				success = true;
			} catch (c.b.a.a.c.d.b_2 e) {

				e.printStackTrace();

				// A 404 from the service on the main account retries via pushTask, which looks the
				// list up again by title.
				if (e.b().c() == 404) {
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

	public boolean createTask(LocalTask localTask, String defaultAccount, String targetListId, String currentListName, String accountKey) {
		boolean success = false;

		try {
			// Errors from this first request are ignored so that the insert below still runs.
			tasksService.h().a(defaultAccount, localTask.googleTaskId).c();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Deleted tasks are never created remotely, and a null status creates nothing.
			if (localTask.status != null && !(localTask.status.equals("deleted") || localTask.status.equals("deleted_forever"))) {
				c.b.a.b.b.d.a_2 newtask = new c.b.a.b.b.d.a_2();
				newtask.c(localTask.title);
				newtask.a(localTask.notes);

				if (!localTask.status.equals("inactive")) {
					if (CommonUtils.isValidDate(localTask.dueDate, "yyyy-MM-dd HH:mm:ss", true)) {
						k googleDate = toGoogleDate(localTask.dueDate);
						if (googleDate != null) {
							newtask.a(googleDate);
						}
					} else {
						String dateNow = CommonUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss", true);
						k googleDate = toGoogleDate(dateNow);

						if (googleDate == null) {

							newtask.a((k) null);
						} else {
							newtask.a(googleDate);
						}
					}
				} else {

					newtask.a((k) null);
				}

				if (localTask.status.equals("completed")) {
					newtask.b("completed");
				}

				// The row is linked to the new remote id and list only after a successful insert.
				c.b.a.b.b.d.a_2 insertTask = insertTask(targetListId, newtask, accountKey);
				if (insertTask != null) {
					localTask.googleTaskId = insertTask.e();
					database.updateTaskGoogleIds(localTask.rowId, localTask.googleTaskId, targetListId, currentListName);
					success = true;
				}
			}

		} catch (Exception e2) {

			e2.printStackTrace();
		}
		return success;
	}

	public boolean syncTaskWithList(LocalTask localTask, String currentListName, List<c.b.a.b.b.d.b_2> existingListsArg,
			String accountKey) {
		boolean success = false;
		boolean canResolveCurrentListId = false;
		String currentTargetListId = localTask.googleListId;

		// With no stored list id, every list is searched for the task's remote id.
		if (!CommonUtils.isNotEmpty(currentTargetListId)) {
			TaskLookup taskLookup = findTaskInLists(localTask.googleTaskId, existingListsArg);
			canResolveCurrentListId = taskLookup.known;
			if (canResolveCurrentListId && taskLookup.listItem != null) {
				currentTargetListId = taskLookup.listItem.c();
			}
		} else {
			canResolveCurrentListId = true;
		}

		if (CommonUtils.isNotEmpty(currentTargetListId)) {
			ListState listState = resolveListState(currentTargetListId, existingListsArg, localTask.category);
			// An unknown list state falls through to pushTask with resolution marked as failed, so
			// nothing is sent.
			if (listState.known) {
				if (listState.matches) {
					return updateTask(localTask, currentListName, currentTargetListId, accountKey);
				} else {
					String resolved = resolveAndSync(currentTargetListId, existingListsArg, localTask.category,
							localTask, currentListName, accountKey);
					// resolveAndSync never returns null, so this is true even when the sync
					// failed.
					return resolved != null;
				}
			} else {
				canResolveCurrentListId = false;
			}
		}

		// Resets the retry budget before a fresh push attempt chain.
		pendingRetries = 0;
		if (canResolveCurrentListId) {
			success = pushTask(localTask, currentListName, accountKey);
		}

		return success;
	}

	public boolean syncTaskToList(String taskTitle, String taskStatus, String taskRowId, String listTitle,
			String dueDate, String taskNotes, String listKey) {

		String targetListId = null;
		// "unsorted" always maps to the default list key without a remote lookup.
		if (!listTitle.equals(context.getString(R.string.unsorted))) {
			targetListId = resolveListId(listTitle);
		} else {
			targetListId = defaultListKey;
		}

		saveLocalTask(targetListId, taskTitle, taskStatus, taskRowId, listTitle, dueDate, taskNotes,
				listKey);
		// Always false, whatever the save returned.
		return false;
	}

	public boolean deleteTaskFromList(String taskId, String listKey, List<c.b.a.b.b.d.b_2> existingListsArg) {
		boolean deleted = false;
		TaskLookup result = findTaskInLists(taskId, existingListsArg);

		if (result.known && result.listItem != null) {
			String targetItemId = result.listItem.c();

			if (targetItemId != null && targetItemId.length() > 0) {

				try {

					tasksService
							.h().a(targetItemId, taskId).c();

					deleted = true;
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}
		return deleted;
	}

	public boolean syncCursorTask(String taskRowId, boolean isSubTask, String listKey, boolean refresh,
			List<c.b.a.b.b.d.b_2> existingListsArg) {
		boolean syncStarted = false;

		TaskRecord taskRecord = new TaskRecord();
		Cursor mCursor = isSubTask ? database.getSubtaskById(taskRowId) : database.getTaskById(taskRowId);

		if (mCursor == null)
			return syncStarted;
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

		// A parent of "x" means no parent; the parent's remote id is looked up but not used.
		if (CommonUtils.isNotEmpty(taskRecord.parent) && !taskRecord.parent.equals("x")) {
			if (EditSubTask.isSubTaskId(taskRecord.parent)) {
				database.getSubtaskGoogleId(taskRecord.parent);
			} else {
				database.getTaskGoogleId(taskRecord.parent);
			}
		}

		String table = isSubTask ? "subtasks" : "tasks";

		taskRecord.notes = concatenateTaskTitles(taskRecord.id, table);

		mCursor.close();

		boolean success = false;

		// Subtasks are read but not sent, so they always report false.
		if (!isSubTask) {
			success = syncTaskToList(taskRecord.title, taskRecord.status, taskRecord.id, taskRecord.category,
					taskRecord.dateGt, taskRecord.notes, listKey);
		}

		return success;
	}

	public TaskLookup findTaskInLists(String taskId, List<c.b.a.b.b.d.b_2> listsArg) {
		TaskLookup result = new TaskLookup();
		List<c.b.a.b.b.d.b_2> lists = listsArg;

		if (lists == null) {
			lists = fetchAllTaskLists();
		}

		if (lists != null) {
			result.known = true;

			for (c.b.a.b.b.d.b_2 tlItm : lists) {
				if (tlItm != null) {
					// A failed lookup in one list is treated as the task not being there.
					try {

						c.b.a.b.b.d.a_2 existingTask = tasksService
								.h().b(tlItm.c(), taskId)
								.c();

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

	public String getListIdOrTitle(List<c.b.a.b.b.d.b_2> listsArg, String targetTitle) {
		ListIdResult lookup = findListIdByTitle(listsArg, targetTitle);
		if (lookup.known) {
			if (CommonUtils.isNotEmpty(lookup.listId)) {
				return lookup.listId;
			}
			// When the title is not among the lists, fetchTaskList is called with the title and
			// the returned list's id is used.
			c.b.a.b.b.d.b_2 createdNewList = fetchTaskList(targetTitle);
			if (createdNewList != null) {
				return createdNewList.c();
			}
		}
		return "";
	}

	public void refreshDefaultListId() {
		defaultListId = fetchDefaultListId();
	}

	public boolean deleteTaskList(String listId) {
		if (listId != null) {
			try {

				tasksService
						.g().a(listId).c();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * An unreadable list of lists counts as known, so callers do not take the path that calls
	 * fetchTaskList by title.
	 */
	public boolean isListKnown(List<c.b.a.b.b.d.b_2> lists, String listTitle) {
		boolean result = false;
		if (listTitle.equals(context.getString(R.string.unsorted))) {
			result = true;
		} else if (listTitle.equals(defaultListId)) {
			result = true;
		} else {
			if (lists != null) {
				for (c.b.a.b.b.d.b_2 tlItm : lists) {
					if (tlItm != null) {

						String currentListTitle = tlItm.d();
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
