/*
 * Abstract base for list screens that add tasks from a text field. onCreate builds the controller
 * and prefs, opens the database, and stamps defaultTag with the current UTC time. Only then does
 * it call the subclass's initContent, which can rely on all of them. Text reaches the subclass's
 * addTask from the add button or the Enter key. Voice input instead returns suggestions through
 * onActivityResult into a dialog that only fills the field. The delete handler marks a row's task
 * deleted, pushes the change, requeries the list and copies the row's title back into the field.
 */
package com.selnevik.egoTimer;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;

public abstract class List_Template2 extends ListActivity {

	public EgoTimerDatabase repository;

	long lastSyncTime;

	public Cursor cursor;
	public SimpleCursorAdapter adapter;

	String defaultTag;

	public Button addButton;

	public Button actionButton;

	public AppController helper;

	AppPrefs prefs;

	public EditText taskInput;

	public List_Template2() {
	}

	public void MyOnClickHandlerSpeak(View view) {
		startVoiceInput();
	}

	/**
	 * A non-String tag makes the cast throw, which is caught and logged so "" is returned; a null
	 * tag is returned as null.
	 */
	public String getTagText(View view) {
		String retrieved = "";
		try {
			retrieved = (String) view.getTag();
		} catch (Exception e) {
			Log.i("error", "no Tag");
		}
		return retrieved;
	}

	public void clearTextInput() {
		// The field is looked up again here, so this works even before setupInputField has run.
		taskInput = (EditText) findViewById(R.id.TextEnterTask);
		taskInput.setText("");
	}

	public abstract void addTask(String taskTitle);

	public void showSuggestions(final String suggestions[]) {
		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.createDialog(getString(R.string.DidYouMean), suggestions,
				new ResultListener() {
					public void onResult(Object result) {

						// The dialog reports the chosen index, and that suggestion replaces the
						// field's text without being added. taskInput must already be assigned.
						Integer i = (Integer) result;

						String newInput = suggestions[i];

						taskInput.setText(newInput);
						dialog.dismiss();
					}
				}).show();
	}

	public void refreshList() {
		// cursor and adapter are public fields that a subclass must set before this is called.
		cursor.requery();
		adapter.notifyDataSetChanged();
	}

	public void setupAddButton() {
		addButton = (Button) findViewById(R.id.buttonAdd);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.e("", "setButtonAdd ADD TO LIST "
						+ taskInput.getText().toString());
				addTask(taskInput.getText().toString());

			}
		});

		addButton.setBackgroundResource(R.drawable.btnadd);

		addButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Press shows the red drawable, and any other action (move, up, cancel) restores
				// the normal one. Returning false lets the click listener still fire.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					addButton.setBackgroundResource(R.drawable.btnadd_red);
				} else {
					addButton.setBackgroundResource(R.drawable.btnadd);
				}

				return false;
			}

		});

	}

	public void setupInputField() {
		taskInput = (EditText) findViewById(R.id.TextEnterTask);

		// The keyboard starts hidden when the field is set up.
		KeyboardUtil.hideKeyboard(this, taskInput);

		CommonUtils.limitEditTextLength(taskInput);
		taskInput.setSingleLine(false);
		taskInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(android.view.View v, int keyCode,
					KeyEvent event) {
				// Only the down event of Enter adds the task and is consumed; the matching up
				// event and all other keys fall through to the default handling.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {

					addTask(taskInput.getText().toString());
					return true;
				}

				return false;
			}
		});
	}

	public void startVoiceInput() {
		// Launches the speech recognition app; the detected speech is
		// delivered to onActivityResult when the user is done.
		Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
		intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
		intent.putExtra("android.speech.extra.PROMPT", "Voice recognition Demo...");
		// Request code 1234 is the one onActivityResult checks for.
		startActivityForResult(intent, 1234);
	}

	public abstract void initContent();

	public void myClickHandlerDel(View view) {

		// The button must sit two levels below the row, whose tag is the task id and whose first
		// child holds the title at index 1. For example, deleting row "X" marks task X deleted,
		// pushes X to the cloud and puts its title back in the input.
		LinearLayout tmpp = (LinearLayout) view.getParent();
		LinearLayout tmppp = (LinearLayout) tmpp.getParent();
		LinearLayout tmp = (LinearLayout) tmppp.getChildAt(0);
		String tag = getTagText(tmppp);
		String txt = (String) ((TextView) tmp.getChildAt(1)).getText();

		repository.markTaskDeleted(tag);
		
		helper.pushCloudChangeForId(tag, CloudSync2.SyncTable.TASKS);

		refreshList();

		EditText t = (EditText) findViewById(R.id.TextEnterTask);

		// Clearing and then appending leaves the cursor after the restored title.
		t.setText("");
		t.append(txt);

	}

	public void myClickHandlerNext(View v) {
		Intent i = new Intent(this, Step4_gtTasks.class);
		startActivity(i);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// This is the part that receives the results after speech recognition
		// is complete
		if (requestCode == 1234 && resultCode == RESULT_OK) {

			// Fill the list view with the strings the recognizer thought it
			// could have heard
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// The match list is copied into an array because the suggestions dialog takes a String
			// array.
			String[] suggestions = matches.toArray(new String[matches.size()]);

			showSuggestions(suggestions);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Controller, prefs and the opened database are in place before initContent, so subclasses
		// can use them there.
		helper = new AppController(this);
		prefs = new AppPrefs(this);
		lastSyncTime = prefs.getCloudUserId();
		repository = new EgoTimerDatabase(this);
		repository.open();
		defaultTag = CommonUtils.currentUtcTimestamp();
		initContent();

	}

}
