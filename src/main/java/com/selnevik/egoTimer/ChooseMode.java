package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selnevik.egoTimerLight.R;

public class ChooseMode extends Activity {

	RadioButton normalRadio, simpleRadio;
	TextView explanationView;

	public void saveMode(String theMode) {

		SharedPreferences settings = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("MODE", theMode);
		// commit writes synchronously, so the mode is stored before the next screen starts.
		editor.commit();
	}

	private void startWithMode(boolean bExtended) {
		if (bExtended) {
			saveMode("EXTENDED");
			Intent i = new Intent(this, ToDoList.class);
			startActivity(i);
			finish();
		} else {
			saveMode("SIMPLE");
			Intent i = new Intent(this, ToDoList.class);
			startActivity(i);
			finish();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_mode);

		// Created only for whatever its constructor does; the instance is not kept.
		new AppController(this);

		View btnStart = findViewById(R.id.btnStart);

		explanationView = (TextView) findViewById(R.id.txtExplanation);

		normalRadio = ((RadioButton) findViewById(R.id.radioNormal));
		simpleRadio = ((RadioButton) findViewById(R.id.radioSimple));

		// Normal mode is preselected, while the explanation keeps its layout text until a radio
		// button is clicked.
		normalRadio.setChecked(true);
		simpleRadio.setChecked(false);

		normalRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btnNormal) {
				explanationView.setText(getString(R.string.Mode_Extended_Explanation));
				normalRadio.setChecked(true);
				simpleRadio.setChecked(false);
			}
		});

		simpleRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btnSimple) {
				explanationView.setText(getString(R.string.Mode_Simple_Explanation));
				simpleRadio.setChecked(true);
				normalRadio.setChecked(false);

			}
		});

		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View btnStart) {

				startWithMode(normalRadio.isChecked());

			}

		});

		// Orange while pressed and blue on every other action; returning false lets the click
		// listener still fire.
		btnStart.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					v.setBackgroundResource(R.drawable.bg_shape_app_orange);
				} else {

					v.setBackgroundResource(R.drawable.bg_shape_app_blue_bb);

				}

				return false;
			}

		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// Fade animation on leaving, matching the one on resume.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	}
}
