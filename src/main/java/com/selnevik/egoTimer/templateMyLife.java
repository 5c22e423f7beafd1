/*
 * Shows one template entry for a category title, either as a list of goals, tasks and notes the
 * user can add to, or as a seek bar whose position picks one of several labels. Each onResume
 * rebuilds the screen through initScreen: readIntentExtras fills the string fields, setupScaffold
 * picks the outer layout by origin, and loadTemplate reads a database entry, inflates the matching
 * inner layout and wires its controls. New items go through the add-as dialog into the database
 * and a cloud push, and then reloadLists redraws all rows. The layoutResId, rowId and origin
 * fields are shared between loading and saveAndExit, which stores the seek bar label and then
 * either finishes or, for the "DF" origin, starts the next activity with an incremented number.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.SideActivities.Suggestions;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.StartMyDayBar;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

public class templateMyLife extends Activity {
	/**
	 * Request code for the Suggestions screen; onActivityResult compares against it to read back
	 * the chosen suggestion text.
	 */
	public static int suggestionsRequestCode = 783;

	EgoTimerDatabase bulletDb;
	SeekBar progressBar;
	TextView progressText;
	String bullet, bulletRowId, isList, dfNumbering;
	String parentName;
	String origin;
	int layoutResId;
	LinearLayout listContainer;

	EditText addEditText;
	String[] progressLabels;
	AppPrefs appSettings;

	TextView bulletTitleView;
	/**
	 * Id of the loaded template entry; it starts as "1", loadTemplate replaces it, and
	 * saveProgress writes the submission to this row.
	 */
	String rowId = "1";
	long currentDate;
	String accountId;

	/**
	 * When true, loadTemplate forces the list style and clears the container before inflating.
	 */
	boolean reinflate = false;
	Button speakButton;
	/**
	 * Colour applied to titles, rows and labels; setupScaffold assigns it before loadTemplate
	 * reads it.
	 */
	int textColor = -1;
	/**
	 * Text returned by the Suggestions screen; loadTemplate offers it in the add-as dialog once
	 * and then clears it.
	 */
	String suggestionText;

	AppController appController;

	/**
	 * Binds the toolbar done button for the "myLife" origin so it saves and leaves the same way
	 * the DF next button does.
	 */
	private void bindRefreshListener() {
		ToolbarButtons.bindDoneButton(this, new ResultListener() {
			@Override
			public void onResult(Object result) {
				saveAndExit();
			}
		});
	}

	/**
	 * Called only from the seek bar branch of loadTemplate; pressing the button stores the current
	 * label and then leaves through saveAndExit.
	 */
	private void setupOkButton() {
		Button btnOK = (Button) findViewById(R.id.btnOK);
		btnOK.setTextColor(Color.WHITE);
		btnOK.setBackgroundResource(R.drawable.bg_shape_app_alpha5);

		btnOK.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				saveProgress();
				saveAndExit();
			}
		}, R.drawable.bg_shape_app_alpha5, R.drawable.bg_shape_selector_yellow));
	}

	/**
	 * Passes the category title, parent and origin to Suggestions; the result arrives in
	 * onActivityResult under suggestionsRequestCode.
	 */
	private void openSuggestions() {
		Intent intent = new Intent(this, Suggestions.class);
		Bundle b = new Bundle();
		b.putString("suggestionsParent", bullet);
		b.putString("ParentofBullet", parentName);
		b.putString("origin", origin);

		intent.putExtras(b);

		startActivityForResult(intent, suggestionsRequestCode);
	}

	/**
	 * Keeps the label under the seek bar in step with its position while the user drags it.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekbar, int progres, boolean fromUser) {
			int progress = seekbar.getProgress();

			String sProgressLabel = labelForProgress(progress);

			progressText.setText(sProgressLabel);

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

	};

	/**
	 * Maps a seek bar position to a label in groups of three positions: 0-2 give
	 * progressLabels[0], 3-5 give [1], and so on up to 18-19, which give [6]. For example,
	 * position 7 falls in 6-8 and returns progressLabels[2]. Positions outside 0-19 return an
	 * empty string, and progressLabels must hold an entry for each group the bar can reach, or
	 * indexing throws.
	 */
	public String labelForProgress(int progress) {
		String sProgressLabel = "";
		switch (progress) {
		case 0:
			sProgressLabel = progressLabels[0];
			break;
		case 1:
			sProgressLabel = progressLabels[0];
			break;
		case 2:
			sProgressLabel = progressLabels[0];
			break;
		case 3:
			sProgressLabel = progressLabels[1];
			break;
		case 4:
			sProgressLabel = progressLabels[1];
			break;
		case 5:
			sProgressLabel = progressLabels[1];
			break;
		case 6:
			sProgressLabel = progressLabels[2];
			break;
		case 7:
			sProgressLabel = progressLabels[2];
			break;
		case 8:
			sProgressLabel = progressLabels[2];
			break;
		case 9:
			sProgressLabel = progressLabels[3];
			break;
		case 10:
			sProgressLabel = progressLabels[3];
			break;
		case 11:
			sProgressLabel = progressLabels[3];
			break;
		case 12:
			sProgressLabel = progressLabels[4];
			break;
		case 13:
			sProgressLabel = progressLabels[4];
			break;
		case 14:
			sProgressLabel = progressLabels[4];
			break;
		case 15:
			sProgressLabel = progressLabels[5];
			break;
		case 16:
			sProgressLabel = progressLabels[5];
			break;
		case 17:
			sProgressLabel = progressLabels[5];
			break;
		case 18:
			sProgressLabel = progressLabels[6];
			break;
		case 19:
			sProgressLabel = progressLabels[6];
			break;
		default:
		}
		return sProgressLabel;

	}

	/**
	 * Every missing extra becomes an empty string, so the later equals calls on origin and isList
	 * and the length check on bullet work when the launcher omits them.
	 */
	public void readIntentExtras() {
		if (getIntent().hasExtra("bullet")) {
			bullet = getIntent().getExtras().getString("bullet");
		} else
			bullet = "";

		if (getIntent().hasExtra("bulletRowId")) {
			bulletRowId = getIntent().getExtras().getString("bulletRowId");
		} else
			bulletRowId = "";

		if (getIntent().hasExtra("parent")) {
			parentName = getIntent().getExtras().getString("parent");
		} else
			parentName = "";

		if (getIntent().hasExtra("origin")) {
			origin = getIntent().getExtras().getString("origin");
		} else
			origin = "";

		if (getIntent().hasExtra("isList")) {
			isList = getIntent().getExtras().getString("isList");
		} else
			isList = "";

		if (getIntent().hasExtra("dfNumbering")) {
			dfNumbering = getIntent().getExtras().getString("dfNumbering");
		} else
			dfNumbering = "";

	}

	/**
	 * The index comes from the add-as dialog, whose options are ordered goal, task, note, so 0, 1
	 * and 2 must keep that order. Any other value adds nothing but still hides the keyboard.
	 */
	public void addItemOfType(final int i, String str) {
		switch (i) {
		case 0:
			addGoal(str);
			break;
		case 1:
			addTask(str);
			break;
		case 2:
			addNote(str);
			break;
		default:
		}
		KeyboardUtil.hideKeyboardDelayed(this, addEditText);
	}

	/**
	 * The type strings must match those passed by the load*Rows methods. Returning false leaves
	 * the long click unconsumed.
	 */
	public void bindLongClick(View rl, final String itemId, final String itemType) {
		rl.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (itemType.equals("Task")) {
					openEditTask(itemId);
				} else if (itemType.equals("Goal")) {

					openEditGoal(itemId);
				} else if (itemType.equals("Note")) {
					openEditNote(itemId);
				}

				return false;
			}
		});
	}

	/**
	 * Stores the goal under the current category title and queues the new row id for cloud sync in
	 * the goals table.
	 */
	public void addGoal(String title) {
		long goalId = bulletDb.insertGoal(title, "", "bullet", bullet, 0, 1, 0);
		appController.pushCloudChangeForId(Long.toString(goalId), SyncTable.GOALS);

	}

	/**
	 * Builds one row from the list_item_task layout with the delete icon hidden and appends it to
	 * listContainer, which reloadLists must have looked up first.
	 */
	public void addListRow(String textListElement, String itemId, String listType) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.list_item_task, null);

		TextView txtTitle = (TextView) rl.findViewById(R.id.listField1);
		txtTitle.setText(textListElement);
		txtTitle.setTextColor(textColor);
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

		ImageView btnDel = (ImageView) rl.findViewById(R.id.btnDel);
		btnDel.setVisibility(View.INVISIBLE);

		bindLongClick(rl, itemId, listType);

		listContainer.addView(rl);

	}

	/**
	 * With bFlag true and origin "DF", the next activity gets the incremented number and this
	 * activity stays open. With bFlag false, it gets the unchanged number and this activity
	 * finishes. Any other origin just finishes.
	 */
	public void exitAfterSave(boolean bFlag) {
		if (origin.equals("DF")) {
			AppController ctrlDf = new AppController(templateMyLife.this);
			ctrlDf.prepareFocusActivity();

			// prepareFocusActivity is called before nextActivityClass and launchExtras are read
			// from the same controller.
			Intent intent = new Intent(this, ctrlDf.nextActivityClass);
			ctrlDf.launchExtras.putString("dfNumbering", bFlag ? nextDfNumber() : dfNumbering);
			intent.putExtras(ctrlDf.launchExtras);
			startActivity(intent);

			if (bFlag) {
				return;
			}
		}

		finish();
	}

	/**
	 * Lists the recognizer results; the chosen phrase is appended to the add field, not submitted.
	 */
	public void showDidYouMean(String[] suggestions) {
		ItemsDialog dialog = new ItemsDialog(this);
		dialog.createDialog(getString(R.string.DidYouMean), suggestions, new ResultListener() {
			@Override
			public void onResult(Object args) {
				Integer itemPos = (Integer) args;
				// The field is looked up again when an item is picked, because onResume may have
				// rebuilt the content view since the dialog opened, so the phrase lands in the
				// field currently shown.
				addEditText = (EditText) findViewById(R.id.editTextAddGoal);
				if (addEditText != null) {
					addEditText.append(suggestions[itemPos]);
				}
				dialog.dismiss();

			}
		}).show();
	}

	/**
	 * Adds a "Goal" row for each goal of this category that matches the status and rank arguments.
	 * The loop runs until the cursor passes its last row, and the cursor is closed even when it is
	 * empty.
	 */
	public void loadGoalRows() {
		Cursor goals = bulletDb.getGoalsByCategoryStatusRank(bullet, "newGoal", "1");
		if (goals != null) {
			if (goals.getCount() > 0) {

				while (goals.isAfterLast() == false) {
					int iTitle = goals.getColumnIndex("title");
					int ID = goals.getColumnIndex("_id");

					String taskTitle = goals.getString(iTitle);
					String taskId = goals.getString(ID);

					addListRow(taskTitle, taskId, "Goal");

					goals.moveToNext();
				}
			}
			goals.close();
		}

	}

	/**
	 * Notes are stored with a fixed date string and queued for cloud sync in the notes table.
	 */
	public void addNote(String textListElement) {
		long iD = bulletDb.addNote(textListElement, "", bullet, "bullet", "2010-01-01 00:00:00", false);

		appController.pushCloudChangeForId(Long.toString(iD), SyncTable.NOTES);
	}

	/**
	 * Uses the same loop as loadGoalRows, for the notes of this category, tagging each row "Note".
	 */
	public void loadNoteRows() {
		Cursor notes = bulletDb.getNotesByCategory(bullet);
		if (notes != null) {
			if (notes.getCount() > 0) {

				while (notes.isAfterLast() == false) {
					int iTitle = notes.getColumnIndex("title");
					int ID = notes.getColumnIndex("_id");

					String taskTitle = notes.getString(iTitle);
					String taskId = notes.getString(ID);

					addListRow(taskTitle, taskId, "Note");

					notes.moveToNext();
				}
			}
			notes.close();
		}

	}

	/**
	 * The creation time is formatted as yyyy-MM-dd HH:mm:ss. After the insert, the id is queued
	 * for cloud sync and also passed to requestGoogleSync.
	 */
	public void addTask(String textListElement) {
		String created = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", false);
		long iD = bulletDb.addTask(textListElement, "", "bullet", "newTask", 1, bullet, "", "x", "", "", "",
				created, false);
		appController.pushCloudChangeForId(Long.toString(iD), SyncTable.TASKS);
		appController.requestGoogleSync(Long.toString(iD));

	}

	/**
	 * Loads the active tasks of this category, passing the currentDate value set in onCreate, and
	 * tags each row "Task".
	 */
	public void loadTaskRows() {
		Cursor tasks = bulletDb.getActiveTasksByCategory(bullet, "", currentDate);

		if (tasks != null) {
			if (tasks.getCount() > 0) {

				while (tasks.isAfterLast() == false) {
					int iTitle = tasks.getColumnIndex("title");
					int ID = tasks.getColumnIndex("_id");

					String taskTitle = tasks.getString(iTitle);
					String taskId = tasks.getString(ID);

					addListRow(taskTitle, taskId, "Task");

					tasks.moveToNext();
				}
			}
			tasks.close();
		}

	}

	/**
	 * Pressing Enter opens the add-as dialog with the current text, even when it is empty, and
	 * consumes the key-down. The add button, by contrast, only opens the dialog for non-empty
	 * text.
	 */
	public void setupAddField(String suggestion) {
		addEditText = (EditText) findViewById(R.id.editTextAddGoal);

		CommonUtils.limitEditTextLength(addEditText);

		addEditText.setText(suggestion);
		ViewStyler.styleEditText(addEditText);

		addEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String snrOf = "";

					if (addEditText.getText() != null) {
						snrOf = addEditText.getText().toString();

					}

					showAddAsDialog(snrOf);
					return true;
				}
				return false;

			}

		});

	}

	/**
	 * Reads one entry for the title and builds the inner layout from its style: "lisb" and "sb"
	 * give the seek bar, and "li" gives the list. When no entry exists, it calls
	 * exitAfterSave(false) and then finish().
	 */
	public void loadTemplate() {

		// When no title was passed, the title is looked up by bulletRowId instead.
		if (bullet == null || bullet.length() == 0)
			bullet = bulletDb.getBulletTitle(bulletRowId);

		Cursor cBulletItem = bulletDb.getRandomBulletEntries(bullet, accountId);

		if (cBulletItem.getCount() > 0) {
			int rowIdIndex = cBulletItem.getColumnIndex("_id");
			int listTitleIndex = cBulletItem.getColumnIndex("listtitle");
			int listSubtitleIndex = cBulletItem.getColumnIndex("listsubtitle");
			int sbTitleIndex = cBulletItem.getColumnIndex("sbtitle");
			int sbEntriesIndex = cBulletItem.getColumnIndex("sbentries");
			int sbNumberIndex = cBulletItem.getColumnIndex("sbnumber");
			int sbSubmissionIndex = cBulletItem.getColumnIndex("sbsubmission");
			int sbSubTitleIndex = cBulletItem.getColumnIndex("sbsubtitle");
			int styleIndex = cBulletItem.getColumnIndex("style");

			cBulletItem.moveToFirst();
			rowId = cBulletItem.getString(rowIdIndex);
			String listTitle = cBulletItem.getString(listTitleIndex);
			String listSubtitle = cBulletItem.getString(listSubtitleIndex);
			String sbTitle = cBulletItem.getString(sbTitleIndex);
			String sbEntries = cBulletItem.getString(sbEntriesIndex);
			String sbNumber = cBulletItem.getString(sbNumberIndex);
			String sbSubmission = cBulletItem.getString(sbSubmissionIndex);
			String sbSubTitle = cBulletItem.getString(sbSubTitleIndex);
			style = cBulletItem.getString(styleIndex);

			// Either reinflate or an isList value of "true" overrides the stored style with the
			// list.
			if (reinflate)
				style = "li";

			if (isList.equals("true"))
				style = "li";

			if (style.equals("lisb")) {
				layoutResId = R.layout.templateseekbar;
			} else if (style.equals("li")) {
				layoutResId = R.layout.templatelist;
			} else if (style.equals("sb")) {
				layoutResId = R.layout.templateseekbar;
			}

			LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			LinearLayout rl = (LinearLayout) findViewById(R.id.llContainer);

			// The container is cleared first only on reinflate; on a normal resume, setupScaffold
			// has just set a fresh content view, so llContainer starts out empty.
			if (reinflate) {
				rl.removeAllViews();
			}

			inflater.inflate(layoutResId, rl);

			// The DF origin gets a gradient background; any other origin has its background
			// cleared with resource 0.
			if (origin.equals("DF"))

			{

				rl.setBackgroundResource(R.drawable.gradient_royal_blue1);
			} else
				rl.setBackgroundResource(0);

			TextView txtTitle = (TextView) findViewById(R.id.txtEntryTitle);
			TextView txtSubTitle = (TextView) findViewById(R.id.txtEntrySubTitle);

			bulletTitleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			bulletTitleView.setBackgroundResource(0);

			if (layoutResId == R.layout.templatelist) {
				setupAddField("");
				txtTitle.setText(ViewHelpers.translateLabel(listTitle));
				bulletTitleView.setText(ViewHelpers.translateLabel(bullet));
				txtSubTitle.setText(listSubtitle);

				txtTitle.setTextColor(textColor);
				bulletTitleView.setTextColor(textColor);
				txtSubTitle.setTextColor(textColor);

				setupAddButton();
				setupSuggestionsButton();
				setupSpeechButton();

				reloadLists();

				// The suggestion text stored by onActivityResult is offered here once, after the
				// rows are drawn, and then cleared so the next resume does not show it again.
				if (CommonUtils.isNotEmpty(suggestionText)) {
					showAddAsDialog(suggestionText);
					suggestionText = "";
				}

			} else if (layoutResId == R.layout.templateseekbar) {
				bulletTitleView.setText(bullet);
				txtTitle.setText(sbTitle);
				txtSubTitle.setText(sbSubTitle);

				txtTitle.setTextColor(textColor);
				bulletTitleView.setTextColor(textColor);
				txtSubTitle.setTextColor(textColor);

				progressBar = (SeekBar) findViewById(R.id.seekBar);
				progressText = (TextView) findViewById(R.id.txtProgressBar);

				progressBar.setOnSeekBarChangeListener(seekBarListener);

				// sbEntries holds the labels separated by "/", and sbNumber must parse as an
				// integer or parseInt throws.
				progressLabels = sbEntries.split("/");

				int nrOfItems = Integer.parseInt(sbNumber);

				// For example, sbNumber "5" gives 4 preset points and a maximum of 12. The seek
				// bar then runs over positions 0-12, and labelForProgress turns those into labels
				// 0-4.
				int nrOfPresetPoints = nrOfItems - 1;
				int max = nrOfPresetPoints * 3;
				progressBar.setMax(max);
				progressText.setText(progressLabels[0]);
				progressText.setTextColor(textColor);

				// Preselect the stored submission if it matches one of the first three labels
				final int I = 3;
				int prog = 0;
				outerloop: {
					// The loop reads indices 0-2, so sbEntries must contain at least three labels.
					// Positions 1, 5 and 8 lie inside the groups for labels 0, 1 and 2 in
					// labelForProgress, so saving without moving the bar writes back the same
					// label. For example, a submission equal to progressLabels[1] sets position 5,
					// and labelForProgress(5) returns progressLabels[1]. With no match, the
					// position stays 0 and the text shows progressLabels[0].
					for (int i = 0; i < I; i++) {
						String progLabel = progressLabels[i];
						if (progLabel.equals(sbSubmission)) {
							switch (i) {
							case 0:
								prog = 1;
								break;
							case 1:
								prog = 5;
								break;
							case 2:
								prog = 8;

								break;
							default:
							}

							progressText.setText(sbSubmission);
							progressText.setTextColor(textColor);

							break outerloop;
						}
						progressText.setText(progressLabels[0]);
						progressText.setTextColor(textColor);
					}
				}
				// setProgress triggers seekBarListener when the value changes, which rewrites
				// progressText with the label for the same position.
				progressBar.setProgress(prog);

				setupOkButton();
			}

		} else {
			// With no entry for this title there is nothing to show; for DF, the flow moves on
			// with the unchanged number.
			exitAfterSave(false);
			finish();
		}

		cBulletItem.close();
	}

	/**
	 * Offers Goal, Task and Note in that order. The picked index goes to addItemOfType, then the
	 * field is cleared and all rows are reloaded so the new item appears.
	 */
	public void showAddAsDialog(final String text) {
		String sGoal = getString(R.string.Goal);
		String sTask = getString(R.string.Task);
		String sNote = getString(R.string.Note);

		String[] arrsave = { sGoal, sTask, sNote };

		ItemsDialog dialog = new ItemsDialog(this);
		dialog.createDialog(getString(R.string.AddAs), arrsave, new ResultListener() {

			@Override
			public void onResult(Object result) {
				Integer nrIndex = (Integer) result;
				addItemOfType(nrIndex, text);

				addEditText.setText("");
				reloadLists();
				dialog.dismiss();
			}
		}).show();

	}

	/**
	 * Rows are cleared and redrawn in a fixed order: goals, then tasks, then notes.
	 */
	public void reloadLists() {
		listContainer = (LinearLayout) findViewById(R.id.llListContainer);
		listContainer.removeAllViews();

		loadGoalRows();
		loadTaskRows();
		loadNoteRows();
	}

	/**
	 * Request code 10 is not handled in onActivityResult; edits still show because onResume
	 * rebuilds the screen when the editor closes.
	 */
	public void openEditGoal(String goalrowid) {
		Intent intent = new Intent(this, com.selnevik.egoTimer.Edit.EditGoal.class);

		Bundle b = new Bundle();
		b.putString("RowId", goalrowid);
		intent.putExtras(b);

		int requestCode = 10;
		startActivityForResult(intent, requestCode);

	}

	/**
	 * Only the seek bar layout has a label to store, since the list layout saves items as they are
	 * added. It then leaves with bFlag true.
	 */
	public void saveAndExit() {

		if (layoutResId == R.layout.templateseekbar) {
			saveProgress();
		}
		exitAfterSave(true);

	}

	public void openEditNote(String noterowid) {
		Intent intent = new Intent(this, com.selnevik.egoTimer.Edit.EditNote.class);

		Bundle b = new Bundle();
		b.putString("RowId", noterowid);
		intent.putExtras(b);

		int requestCode = 10;
		startActivityForResult(intent, requestCode);

	}

	/**
	 * Parses dfNumbering and adds one; for example, "3" gives "4". If it does not parse, as with
	 * the empty default, the result is "2".
	 */
	public String nextDfNumber() {
		String nextNumber = "";
		int nextNr = 2;
		try {
			nextNr = Integer.parseInt(dfNumbering);
			nextNr++;
		} catch (Exception e) {
			e.printStackTrace();
		}

		nextNumber = Integer.toString(nextNr);
		return nextNumber;
	}

	public void openEditTask(String taskrowid) {
		Intent intent = new Intent(this, com.selnevik.egoTimer.Edit.EditTask.class);

		Bundle b = new Bundle();
		b.putString("RowId", taskrowid);
		intent.putExtras(b);

		int requestCode = 10;
		startActivityForResult(intent, requestCode);

	}

	/**
	 * Depends on the seek bar layout, because progressBar and progressLabels are set only there.
	 * It writes the label, not the position, to the entry in rowId.
	 */
	public void saveProgress() {
		String sProgressLabel = labelForProgress(progressBar.getProgress());
		bulletDb.updateBulletSubmission(rowId, sProgressLabel);
	}

	public void myClickHandlerDel(View v) {

	}

	/**
	 * Only the row count matters, and the cursor is closed on both paths.
	 */
	public boolean hasSuggestions() {
		Cursor suggestions = bulletDb.getRandomSuggestions(bullet, "", accountId);
		if (suggestions.getCount() > 0) {
			suggestions.close();
			return true;
		}
		suggestions.close();
		return false;
	}

	/**
	 * Hides the suggestions button when the database has no suggestions for this title; otherwise,
	 * a touch opens the Suggestions screen.
	 */
	public void setupSuggestionsButton() {
		TextView txtSuggest = (TextView) findViewById(R.id.txtSuggestions);
		txtSuggest.setTextColor(textColor);
		LinearLayout btnSuggest = (LinearLayout) findViewById(R.id.btnSuggestions);

		if (!hasSuggestions()) {
			btnSuggest.setVisibility(View.GONE);

		} else {
			btnSuggest.setBackgroundResource(R.drawable.bg_shape_app_alpha7);

			btnSuggest.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
				@Override
				public void onResult(Object result) {
					openSuggestions();

				}
			}, R.drawable.bg_shape_app_alpha7, R.drawable.bg_shape_red_0corner));
		}

	}

	/**
	 * Reads the field at touch time and opens the add-as dialog only for non-empty text.
	 */
	public void setupAddButton() {

		Button btnAdd = (Button) findViewById(R.id.btnAddTemplateList);

		btnAdd.setBackgroundResource(R.drawable.btnadd);

		btnAdd.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				String snrOf = "";

				if (addEditText.getText().toString().length() > 0)
					snrOf = addEditText.getText().toString();

				if (CommonUtils.isNotEmpty(snrOf)) {
					showAddAsDialog(snrOf);
				}

			}
		}, R.drawable.btnadd, R.drawable.btnadd_pressed));
	}

	/**
	 * The DF next button leads through saveAndExit, which passes the incremented number on.
	 */
	public void setupBackAction() {
		ResultListener listener = new ResultListener() {

			@Override
			public void onResult(Object result) {
				saveAndExit();
			}
		};
		StartMyDayBar.bindNextButton(this, listener);

	}

	/**
	 * Sets the generic scaffold first, and "DF" replaces it with its own. The chosen scaffold
	 * decides which view becomes bulletTitleView, which loadTemplate then styles. layoutResId
	 * holds the scaffold id only until loadTemplate sets the template layout.
	 */
	public void setupScaffold() {
		layoutResId = R.layout.sideactivity_scaffold;
		setContentView(layoutResId);

		if (origin.equals("myLife")) {
			View mainLayer = findViewById(R.id.mainll1);
			mainLayer.setBackgroundResource(Settings.getProfiRedColor());

			bulletTitleView = (TextView) findViewById(R.id.TextViewEditTask);

			bindRefreshListener();

		} else if (origin.equals("DF")) {
			layoutResId = R.layout.df_scaffold;
			setContentView(layoutResId);

			ToolbarButtons.setNumbering(this, dfNumbering);
			setupBackAction();

			bulletTitleView = (TextView) findViewById(R.id.txtMyBullet);
			appSettings.setLastActivityStartMyDay("templateMyLife");

		}

		// Both branches set white, so all text driven by textColor is white for every origin.
		if (origin.equals("DF"))

			textColor = Color.WHITE;
		else
			textColor = Color.WHITE;

	}

	/**
	 * The button is hidden and disabled when no installed activity handles the speech recognizer
	 * intent, so startVoiceRecognition is reached only when one exists.
	 */
	public void setupSpeechButton() {
		speakButton = (Button) findViewById(R.id.btnSpeakTemplateList);
		speakButton.setBackgroundResource(R.drawable.btnmicrophone);

		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
				0);
		if (activities.size() == 0) {
			speakButton.setEnabled(false);
			speakButton.setVisibility(View.GONE);
		} else
			speakButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startVoiceRecognition();
				}
			});
	}

	/**
	 * Starts free-form recognition with a prompt; request code 12345 is matched in
	 * onActivityResult.
	 */
	public void startVoiceRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.VoiceRecognition));

		startActivityForResult(intent, 12345);
	}

	/**
	 * Runs on every onResume, so returning from an editor, Suggestions or the recognizer rebuilds
	 * the whole screen and re-reads the database. Margins and screen settings are applied only
	 * outside the DF flow.
	 */
	public void initScreen() {
		appSettings.setLastActivityStartMyDay("templateMyLife");
		readIntentExtras();
		setupScaffold();
		loadTemplate();

		if (!origin.equals("DF")) {
			ViewHelpers.setHorizontalMargins(findViewById(R.id.btnBack), findViewById(R.id.scrollView1), appSettings,
					this);
			ViewHelpers.setHorizontalMargins(null, findViewById(R.id.divider), appSettings, this);
			appSettings.applyScreenSettings();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Recognizer results arrive before the following onResume, so the did-you-mean dialog
		// opens first and the screen is rebuilt beneath it.
		if (requestCode == 12345) {
			if (resultCode == RESULT_OK) {

				ArrayList<String> thingsYouSaid = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				String[] thingsYouSaidStr = thingsYouSaid.toArray(new String[thingsYouSaid.size()]);

				showDidYouMean(thingsYouSaidStr);

			}
		} else if (requestCode == suggestionsRequestCode) {
			// The text is only stored here; loadTemplate shows it during the onResume that
			// follows.
			if (resultCode == RESULT_OK) {

				if (data != null && data.hasExtra("suggestionText")) {
					suggestionText = data.getExtras().getString("suggestionText");
				} else

				{
					suggestionText = "";
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back finishes without saving progress or moving to the next DF step, unlike the done and
	 * next buttons.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}

	/**
	 * Opens the database and reads settings once; the screen itself is built in onResume.
	 * accountId is passed to the entry and suggestion queries.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appController = new AppController(this);

		appSettings = new AppPrefs(this);
		currentDate = appSettings.getCloudUserId();

		setRequestedOrientation(appSettings.getOrientationCode());

		bulletDb = new EgoTimerDatabase(this);
		bulletDb.open();

		accountId = new DeviceUtils(this).getDatabaseLanguage();

	}

	/**
	 * Uses a fade transition when leaving.
	 */
	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Uses a fade transition on return, then rebuilds the screen from the database.
	 */
	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		initScreen();

	}

	/**
	 * Style code of the loaded entry, set by loadTemplate and possibly overridden to "li".
	 */
	String style;

}
