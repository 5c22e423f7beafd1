/*
 * Lists random suggestions from EgoTimerDatabase for the screen named by the suggestionsParent
 * extra, in the device language when the database has it and in "eng" otherwise. onCreate opens
 * the database and prefs, then initViews reads the intent extras, detects the language, runs the
 * first query and wires the list and up to three category buttons. The extras must be read first
 * because later styling and queries compare against origin and suggestionsParent. Each button
 * click re-queries through loadSuggestions, replacing the managed cursor and adapter. Tapping a
 * row passes its text to selectSuggestion, which either returns it as an activity result or opens
 * MySpareTime, and then finishes.
 */
package com.selnevik.egoTimer.SideActivities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.MyGoalFinder;
import com.selnevik.egoTimer.MySpareTime;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.util.Locale;

@SuppressLint("ResourceAsColor")
public class Suggestions extends ListActivity {
	
	AppPrefs prefs;
	EgoTimerDatabase db;
	/**
	 * Current suggestions cursor; it is handed to the activity's managed-cursor lifecycle and
	 * swapped out on each new query.
	 */
	Cursor cursor;
	SuggestionCursorAdapter adapter;

	String suggestionsParent;
	String currentRowId;

	/**
	 * Category for the first query; filled from extras, then forced to Do or Sports for the two
	 * parents that show buttons.
	 */
	String category = "";

	String bulletParent;

	String origin;
	String language;

	String dfNumbering;

	int intState;

	int unselectedColor = Color.WHITE;

	/**
	 * 0x666666 minus 0x1000000 wraps to the int 0xFF666666, the same RGB value with a fully opaque
	 * alpha byte.
	 */
	int faintColor = Integer.parseInt("666666", 16) - 16777216;

	/**
	 * Highlights the selected category button. In the light theme or when origin is "DF" it gets
	 * the orange drawable with unselectedColor text; otherwise it gets the faint yellow background
	 * with faintColor text. origin must already be set by readIntentExtras.
	 */
	private void styleButton(TextView btn) {
		int yellow = R.drawable.bg_shape_orange_w;
		if (Settings.isLightTheme() || origin.equals("DF")) {
			btn.setBackgroundResource(yellow);
			btn.setTextColor(unselectedColor);
		} else {
			btn.setBackgroundResource(R.color.YellowFaint);
			btn.setTextColor(faintColor);
		}

	}

	private void closeActivity() {
		finish();
	}

	/**
	 * Clears the background and resets the text to white on all three buttons, so only the one
	 * styled afterwards appears selected.
	 */
	private void resetButtonColors() {
		TextView btn1 = (TextView) findViewById(R.id.btn1);
		btn1.setBackgroundResource(0);
		btn1.setTextColor(Color.WHITE);

		TextView btn2 = (TextView) findViewById(R.id.btn2);
		btn2.setBackgroundResource(0);
		btn2.setTextColor(Color.WHITE);

		TextView btn3 = (TextView) findViewById(R.id.btn3);
		btn3.setBackgroundResource(0);
		btn3.setTextColor(Color.WHITE);

		if (!origin.equals("DF")) {
			if (!Settings.isLightTheme()) {
				btn1.setTextColor(unselectedColor);
				btn2.setTextColor(unselectedColor);
				btn3.setTextColor(unselectedColor);
			}
		}

	}

	/*----------------------------------------------------------------------------
	| readIntentExtras()
	|
	---------------------------------------------------------------------------*/
	public void readIntentExtras() {

		// Every missing extra gets a default: empty strings, intState 0 and currentRowId "0". This
		// way the equals checks elsewhere do not hit an unset field when an extra is absent.
		if (getIntent().hasExtra("ParentofBullet")) {
			bulletParent = getIntent().getExtras().getString("ParentofBullet");
		} else {
			bulletParent = "";
		}

		if (getIntent().hasExtra("suggestionsParent")) {
			suggestionsParent = getIntent().getExtras().getString("suggestionsParent");
		} else {
			suggestionsParent = "";
		}

		if (getIntent().hasExtra("suggestionsCategory")) {
			category = getIntent().getExtras().getString("suggestionsCategory");
		} else {
			category = "";
		}

		if (getIntent().hasExtra("origin")) {
			origin = getIntent().getExtras().getString("origin");
		} else {
			origin = "";
		}

		if (getIntent().hasExtra("dfNumbering")) {
			dfNumbering = getIntent().getExtras().getString("dfNumbering");
		} else {
			dfNumbering = "";
		}

		if (getIntent().hasExtra("intState")) {
			intState = getIntent().getExtras().getInt("intState");
		} else {
			intState = 0;
		}

		if (getIntent().hasExtra("currentRowId")) {
			currentRowId = getIntent().getExtras().getString("currentRowId");
		} else {
			currentRowId = "0";
		}

	}

	/**
	 * Button one means Do for myGoalFinder and Sports for every other parent; the label is
	 * rewritten with the matching string before restyling and reloading.
	 */
	public void onFirstButtonClick(TextView btn) {
		String btnCat = null;
		if (suggestionsParent.equals("myGoalFinder")) {
			btnCat = "Do";
			btn.setText(getString(R.string.Do));
		} else {
			btnCat = "Sports";
			btn.setText(getString(R.string.Sports));
		}

		resetButtonColors();
		styleButton(btn);

		loadSuggestions(btnCat);
	}

	public void selectSuggestion(String text) {

		Intent intent;
		Bundle bundle;
		// For myGoalFinder the text is returned as a result, together with origin, numbering, row
		// id and intState.
		if (suggestionsParent.equals("myGoalFinder")) {
			intent = new Intent(this, MyGoalFinder.class);
			bundle = new Bundle();
			bundle.putString("text", text);
			bundle.putString("origin", origin);
			bundle.putString("dfNumbering", dfNumbering);
			bundle.putString("currentRowId", currentRowId);
			bundle.putInt("intState", intState);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
		} else if (suggestionsParent.equals("mySpareTimeActivities")) {
			intent = new Intent(this, MySpareTime.class);
			bundle = new Bundle();

			bundle.putString("suggestionText", text);
			bundle.putString("origin", origin);
			bundle.putString("suggestionsParent", suggestionsParent);
			bundle.putString("dfNumbering", dfNumbering);

			intent.putExtras(bundle);
			startActivity(intent);
		} else if (suggestionsParent.equals("MiniBreaks")) {
			intent = new Intent(this, MySpareTime.class);
			bundle = new Bundle();

			bundle.putString("suggestionText", text);
			bundle.putString("origin", origin);
			bundle.putString("suggestionsParent", suggestionsParent);
			bundle.putString("dfNumbering", dfNumbering);

			intent.putExtras(bundle);
			startActivity(intent);
		} else {
			// Any other parent returns the text as a list bullet: bullet carries
			// suggestionsParent, parent carries bulletParent, and isList is the string "true".
			intent = new Intent();
			bundle = new Bundle();
			bundle.putString("suggestionText", text);
			bundle.putString("bullet", suggestionsParent);
			bundle.putString("parent", bulletParent);
			bundle.putString("origin", origin);

			bundle.putString("isList", "true");
			bundle.putString("dfNumbering", dfNumbering);

			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);

		}
		// All four branches end here, closing the screen once a suggestion is chosen.
		finish();
	}

	public void detectLanguage() {
		String iso = null;
		// getISO3Language can throw when the locale has no three-letter code; that case falls back
		// to "eng".
		try {
			iso = Locale.getDefault().getISO3Language();
		} catch (Exception e) {
			e.printStackTrace();
			iso = "eng";
		}

		// The ISO3 code is kept only if the database has a matching language row. For example, a
		// German locale gives "deu", which is used only if getLanguageByIsoCode returns a row;
		// otherwise the language is "eng". Requires db to be open.
		Cursor c = db.getLanguageByIsoCode(iso);
		if (c.getCount() > 0) {
			language = iso;
		} else {
			language = "eng";
		}
		c.close();
	}

	/**
	 * Button two means Have for myGoalFinder and Entertainment otherwise, handled the same way as
	 * onFirstButtonClick.
	 */
	public void onSecondButtonClick(TextView btn) {

		String btnCat;
		if (suggestionsParent.equals("myGoalFinder")) {
			btnCat = "Have";
			btn.setText(getString(R.string.Have));
		} else {
			btnCat = "Entertainment";
			btn.setText(getString(R.string.Entertainment));
		}

		resetButtonColors();
		styleButton(btn);

		loadSuggestions(btnCat);
	}

	public void loadSuggestions(String categoryName) {
		// The previous cursor is taken out of managed-cursor handling before the field is
		// replaced, so the activity stops tracking a cursor that is no longer shown.
		if (cursor != null && !cursor.isClosed()) {
			stopManagingCursor(cursor);
		}
		
		String parent = suggestionsParent;
		// The spare-time screen's extra value differs from the parent value used for suggestions,
		// so it is mapped to "mySpareTime" before querying; initViews does the same mapping.
		if (parent.equals("mySpareTimeActivities")) {
			parent = "mySpareTime";
		}

		cursor = db.getRandomSuggestions(parent, categoryName, language);
		startManagingCursor(cursor);

		// the desired columns to be bound
		String[] columns = new String[] { "title" };

		// the XML defined views which the data will be bound to
		int[] to = new int[] { R.id.listField1 };

		// A fresh adapter wraps the new cursor each time, binding the title column to listField1.
		adapter = new SuggestionCursorAdapter(this, R.layout.list_item_empty, cursor, columns, to);

		setListAdapter(adapter);
	}

	public void setupTitle() {
		final ResultListener okListener = new ResultListener() {
			@Override
			public void onResult(Object data) {
				closeActivity();
			}
		};

		// The two layouts use different ids for the title view; the second is tried when the first
		// is missing.
		TextView txt = (TextView) findViewById(R.id.TextViewEditTask);
		if (txt == null) {
			txt = (TextView) findViewById(R.id.txtMyBullet);
		}

		txt.setText(getString(R.string.Suggestions));
		// Done closes the screen through closeActivity without setting a result.
		ToolbarButtons.bindDoneButton(this, okListener);

	}

	/**
	 * Button three means Be for myGoalFinder and Special Interests otherwise.
	 */
	public void onThirdButtonClick(TextView btn) {
		String btnCat;
		if (suggestionsParent.equals("myGoalFinder")) {
			btnCat = "Be";
			btn.setText(getString(R.string.Be));
		} else {
			btnCat = "Special Interests";
			btn.setText(getString(R.string.SpecialInterest));
		}
		resetButtonColors();
		styleButton(btn);

		loadSuggestions(btnCat);
	}

	public void setupListClicks() {
		ListView lv = this.getListView();
		// Keeps focus on the list itself so that row taps reach the item click listener below.
		lv.setItemsCanFocus(false);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The text is read from the row's view, which bindView filled from the title
				// column.
				TextView textView = (TextView) view.findViewById(R.id.listField1);
				selectSuggestion(textView.getText().toString());
			}
		});
	}

	@SuppressLint({ "ResourceAsColor", "ResourceAsColor" })
	public void initViews() {
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getProfiRedColor());

		// Extras must be read before the language lookup and before any check of suggestionsParent
		// or origin below.
		readIntentExtras();
		detectLanguage();

		// For the two parents that show buttons, the first query always uses Do or Sports,
		// whatever category was passed in.
		if (suggestionsParent.equals("myGoalFinder")) {
			category = "Do";
		} else if (suggestionsParent.equals("mySpareTimeActivities")) {
			category = "Sports";
		}

		String parent = suggestionsParent;
		if (parent.equals("mySpareTimeActivities")) {
			parent = "mySpareTime";
		}

		if (cursor != null && !cursor.isClosed()) {
			stopManagingCursor(cursor);
		}

		cursor = db.getRandomSuggestions(parent, category, language);
		startManagingCursor(cursor);

		// the desired columns to be bound
		String[] columns = new String[] { "title" };

		// the XML defined views which the data will be bound to
		int[] to = new int[] { R.id.listField1 };

		adapter = new SuggestionCursorAdapter(this, R.layout.list_item_empty, cursor, columns, to);

		
		resetButtonColors();

		TextView btn1 = (TextView) findViewById(R.id.btn1);
		TextView btn2 = (TextView) findViewById(R.id.btn2);
		TextView btn3 = (TextView) findViewById(R.id.btn3);
		View llButtonsHolder = findViewById(R.id.llButtonsHolder);

		// Button labels are 16sp on tablets and 12sp otherwise.
		float btnTextSize = (prefs.isTablet()) ? 16 : 12;
		btn1.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnTextSize);
		btn2.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnTextSize);
		btn3.setTextSize(TypedValue.COMPLEX_UNIT_SP, btnTextSize);

		Typeface font = ViewHelpers.getRobotoMedium(this);
		btn1.setTypeface(font);
		btn2.setTypeface(font);
		btn3.setTypeface(font);
		
		// Set initial button style
		if (category.equals("Be")) {
			styleButton(btn3);
		} else if (category.equals("Do")) {
			styleButton(btn1);
		} else if (category.equals("Have")) {
			styleButton(btn2);
		}

		if (category.equals("Entertainment")) {
			styleButton(btn3);
		} else if (category.equals("Sports")) {
			styleButton(btn1);
		} else if (category.equals("Special Interests")) {
			styleButton(btn2);
		}

		setListAdapter(adapter);

		setupListClicks();

		btn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView btn = (TextView) v;
				onFirstButtonClick(btn);
			}
		});

		btn2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView btn = (TextView) v;
				onSecondButtonClick(btn);
			}
		});
		btn3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView btn = (TextView) v;
				onThirdButtonClick(btn);
			}
		});

		// The buttons and their holder appear only for the two parents with categories. For all
		// other parents they are hidden, and the first query is the only one.
		if (suggestionsParent.equals("myGoalFinder")) {
			btn1.setText(getString(R.string.Do));
			btn2.setText(getString(R.string.Have));
			btn3.setText(getString(R.string.Be));
			llButtonsHolder.setVisibility(View.VISIBLE);
		} else if (suggestionsParent.equals("mySpareTimeActivities")) {
			btn1.setText(getString(R.string.Sports));
			btn2.setText(getString(R.string.Entertainment));
			btn3.setText(getString(R.string.SpecialInterest));
			llButtonsHolder.setVisibility(View.VISIBLE);
		} else {
			btn1.setVisibility(View.GONE);
			btn2.setVisibility(View.GONE);
			btn3.setVisibility(View.GONE);
			llButtonsHolder.setVisibility(View.GONE);
		}
	}

	/*----------------------------------------------------------------------------
	| onCreate()
	|
	| initialisation
	---------------------------------------------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The database is opened before AppPrefs, which receives it, and before initViews queries
		// suggestions.
		db = new EgoTimerDatabase(this);
		db.open();
		prefs = new AppPrefs(this, db);

		int orientationCode = prefs.getOrientationCode();
		setRequestedOrientation(orientationCode);

		setContentView(R.layout.suggestions);
		ViewHelpers.setHorizontalMargins(null, findViewById(R.id.llHolder), prefs, this);

		setupTitle();
		initViews();

	}

	/*----------------------------------------------------------------------------
	| onPause()
	|
	---------------------------------------------------------------------------*/
	@Override
	public void onPause() {
		super.onPause();
	}

	/*----------------------------------------------------------------------------
	| onResume()
	|
	---------------------------------------------------------------------------*/
	@Override
	public void onResume() {
		super.onResume();
	}

}
