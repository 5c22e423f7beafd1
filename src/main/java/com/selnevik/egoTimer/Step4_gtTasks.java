package com.selnevik.egoTimer;

import android.content.Intent;
import android.os.Bundle;

import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.StartMyDayBar;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

public class Step4_gtTasks extends GTTasks {

	
	String numbering = "3";

	boolean skipCleanUpCheck = false;
	
	private void createTaskBox() {
		
		
		StartMyDayBar.bindNextButton(this, new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				if (!skipCleanUpCheck) {
					openToDoList();
				}
				
			}
		});
	}

	
	@Override
	public void setMainLayout() {
		
		setContentView(R.layout.step4_gt_tasks);
		
		ViewHelpers.setBulletText(this, R.string.CleanUp);

		createTaskBox();
		
	}
	
	@Override
	public void handleIntent() {
		super.handleIntent();
		
		if (getIntent().hasExtra("dfNumbering")) {
			numbering = getIntent().getExtras().getString("dfNumbering");
		} else {
			// With no extra present, "5" replaces the field's default of "3".
			numbering = "5";
		}
	}
	
	@Override
	public void finishCleanup() {
		// updateButtonVisibility returns true when it has already started assignTime. In that case
		// this activity stays open and the day is not marked as ended.
		boolean startNextActivity = !updateButtonVisibility();
		
	if (startNextActivity) {	
			skipCleanUpCheck = true;
		
			prefs.markDateLastMyDayEnded();
			
			startActivity(new Intent(this, ToDoList.class));
			finish();
	}
	}
	
	@Override
	public void highlightTitleBox() {
		topBox.setBackgroundResource(R.color.theme_profi_blue_highlighter);
	}
	
	/**
	 * Despite its name, this starts assignTime whenever prefs include assign time, passing
	 * numbering as "dfNumbering", and reports whether it did so.
	 */
	public boolean updateButtonVisibility() {
		if (prefs.isIncludeAssignTime()) {
			Intent ini = new Intent(this, assignTime.class);
			
			Bundle bundleb = new Bundle();
			bundleb.putString("dfNumbering", numbering);
			ini.putExtras(bundleb);
			
			startActivity(ini);
			
			return true;   
			
		} else {
			return false;
		}
	}

	@Override
	public void setupControls() {
		setupTitleHolder();
	}
	
	public void openToDoList() {
		final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getDisplayWidth(this));
		// The first listener dismisses the dialog and continues through finishCleanup. The second
		// listener only dismisses it.
		dialog.createDialog(null, getString(R.string.PleaseGoThroughAllTheTasksFirst), new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				dialog.dismiss();;
				finishCleanup();
			}
		}, new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		prefs.setLastActivityStartMyDay("Step4");
		// Runs after super.onCreate, which is expected to have called handleIntent, so the number
		// shown comes from the intent.
		ToolbarButtons.setNumbering(this, numbering);
	}
	
}
