/*
 * Lets the user look up a place and return its coordinates, or displays a location passed in the
 * starting intent. onCreate loads saved places from the database and asks MapLocationHelper to
 * prepare the map; once it is ready, initFromIntent reads the extras and sets up either show mode
 * (marker placed, search bar hidden) or normal mode (search field with suggestions, map hidden
 * until a search succeeds). Typing runs a SuggestionTask that mixes geocoder suggestions with a
 * matching saved place, and submitting either jumps to a saved place or runs a GeocodeTask.
 * finishWithLocation returns latitude, longitude and title under the same extra keys used for
 * input. The fields showMode, suppressTextChange and suggestionAdapter are shared between the UI
 * callbacks and the task results.
 */
package com.selnevik.egoTimer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.MapLocationHelper;
import com.selnevik.egoTimer.UI.DialogHelper;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.monetization.Constants;
import com.selnevik.egoTimerLight.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class Map extends FragmentActivity {

	/**
	 * Touch modes passed to setTouchMode; any other value leaves the buttons unchanged.
	 */
	private static int modeDefault = 1;
	private static int modeSelected = 2;

	/**
	 * Upper bound on geocoder results per search; only the first one is used.
	 */
	private static int maxResults = 5;

	/**
	 * These keys are read from the starting intent and also written to the result intent.
	 */
	public static String EXTRA_LAT = "lat";
	public static String EXTRA_LNG = "lng";
	public static String EXTRA_TITLE = "title";
	public static String EXTRA_MODE_SHOW = "MODE_SHOW";

	EgoTimerDatabase database;
	AppController helper;
	AppPrefs prefs;

	/**
	 * Filled from the intent extras; a latitude and longitude both equal to 0.0 means no location
	 * was given.
	 */
	double latitude = 0.0;
	double longitude = 0.0;
	String title = "";
	boolean showMode = false;

	AutoCompleteTextView searchField;
	View searchButton;
	View selectButton;
	TextView doneButton;
	TextView locationText;

	ArrayAdapter<String> suggestionAdapter;

	/**
	 * Saved places from the database, loaded once in onCreate with titles unique ignoring case.
	 */
	List<PlaceEntry> places;
	// set when the search text is changed in code, so that change does not trigger suggestions
	boolean suppressTextChange = false;

	MapLocationHelper locationHelper;
	/**
	 * The latest tasks are kept only so onStop can cancel them.
	 */
	GeocodeTask geocodeTask;
	SuggestionTask suggestTask;

	private int zoomFor(Address address) {
		int count = 0;
		boolean hasMoreLines = true;
		if (address != null) {
			while (count < address.getMaxAddressLineIndex() && hasMoreLines) {
				hasMoreLines = address.getAddressLine(count) != null;
				if (hasMoreLines) {
					count++;
				}
			}
		}
		int zoom = MapLocationHelper.defaultZoom;
		if (count <= 1) {
			zoom = 6;
		} else if (count == 2) {
			zoom = 10;
		}
		return zoom;
	}

	/**
	 * modeSelected makes the select button exit with confirmation; modeDefault wires up all search
	 * and done buttons.
	 */
	private void setTouchMode(int mode) {
		if (mode == modeSelected) {
			setupSelectTouch();
		} else {
			if (mode == modeDefault){
				setupButtons();
				
			}
		}
	}

	/**
	 * A null location returns 0,0 coordinates; the title comes from the helper's current address,
	 * not the search text.
	 */
	private void finishWithLocation(MapLocationHelper.LocationPoint location) {
		Intent data = new Intent();
		double lat = 0;
		double lng = 0;
		if (location != null){
			LatLng latLng = location.position;
			lat = latLng.latitude;
			lng = latLng.longitude;
		}
		data.putExtra(EXTRA_LAT, lat);
		data.putExtra(EXTRA_LNG, lng);
		// The keyboard is hidden before finishing so it does not stay open over the previous
		// screen.
		data.putExtra(EXTRA_TITLE, locationHelper.getCurrentAddress());
		setResult(RESULT_OK, data);
		KeyboardUtil.hideKeyboard(this, searchField);
		finish();
	}

	/**
	 * Skips suggestions already in the adapter, compared exactly and case-sensitively.
	 */
	private void addSuggestions(ArrayList<String> suggestions){
		for (String suggestion  : suggestions){
			if (!containsSuggestion(suggestion)){
				suggestionAdapter.add(suggestion);
			}
		}
	}
	
	/**
	 * Skipped while the activity is finishing. Every show also schedules a long-press hint: the
	 * selection hint in show mode, the marker hint otherwise.
	 */
	private void toggleMapFragment(boolean show) {
		if (isFinishing()) return;
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment map = fragmentManager.findFragmentById(R.id.map);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (show) {
			transaction.show(map);
			
			if (showMode){
				scheduleSecondHint();
			} else {
				scheduleMarkerHint();
			}
		} else {
			transaction.hide(map);
		}
		transaction.commit();
	}

	/**
	 * A null text is never contained; empty adapter entries are skipped.
	 */
	private boolean containsSuggestion(String text){
		if (text == null) return false;
		int num = suggestionAdapter.getCount();
		for (int i=0; i< num; i++){
			String entry = suggestionAdapter.getItem(i);
			if (CommonUtils.isNotEmpty(entry)){
				if (entry.equals(text)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * findPlace matches by substring, so the chosen entry can differ from the one hasPlace matched
	 * exactly. Zoom is fixed at 8, and the keyboard is hidden even when no place matches.
	 */
	private void selectPlace(String title) {
		PlaceEntry place = findPlace(title);
		if (place != null) {
			locationHelper.setCurrentAddress(title);
			searchField.setText(title);
			suppressTextChange = true;
			locationHelper.placeMarkerZoom(new MapLocationHelper.LocationPoint(place.latitude, place.longitude), title, 8); 
			toggleMapFragment(true);
		}
		hideKeyboard(searchField);
	}

	/**
	 * Exact title match ignoring case, used for deduplication and for deciding whether a search
	 * can skip the geocoder.
	 */
	private boolean hasPlace(String title) {
		for (PlaceEntry entry : places) {
			if (entry.title.equalsIgnoreCase(title)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first place whose lowercase title contains the lowercase query, e.g. "oslo"
	 * matches "Oslo Airport"; an empty query matches the first entry.
	 */
	private PlaceEntry findPlace(String title) {
		for (PlaceEntry entry : places) {
			String entryTitle = entry.title.toLowerCase();
			if (entryTitle.contains(title.toLowerCase())) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Rows with empty titles are dropped, and for duplicate titles only the first row is kept; the
	 * cursor is closed after reading.
	 */
	private void loadPlaces() {
		places = new ArrayList<PlaceEntry>();
		Cursor cursor = database.getAllAssLocations();
		if (cursor != null) {
			while (!cursor.isAfterLast()) {
				PlaceEntry entry = new PlaceEntry();
				entry.title = cursor.getString(cursor.getColumnIndex("title"));
				if (CommonUtils.isNotEmpty(entry.title)) {
					entry.latitude = cursor
							.getDouble(cursor.getColumnIndex("latitude"));
					entry.longitude = cursor
							.getDouble(cursor.getColumnIndex("longitude"));
					if (!hasPlace(entry.title))
						places.add(entry);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		// Show mode depends only on the key being present, not on its value.
		showMode = intent.hasExtra(EXTRA_MODE_SHOW);
		// Missing coordinates or title keep their current field values.
		if (intent.hasExtra(EXTRA_LAT)) {
			latitude = intent.getDoubleExtra(EXTRA_LAT, 0);
		}
		if (intent.hasExtra(EXTRA_LNG)) {
			longitude = intent.getDoubleExtra(EXTRA_LNG, 0);
		}
		if (intent.hasExtra(EXTRA_TITLE)) {
			title = intent.getStringExtra(EXTRA_TITLE);
		}
	}

	private void hideSearchBar() {
		// Replaces the title text with the Back string and removes the search row entirely.
		TextView txtTitle = (TextView) findViewById(R.id.txtSelectLocation);
		txtTitle.setText(getString(R.string.Back));
		findViewById(R.id.llSearch).setVisibility(View.GONE);
	}

	private void hideHeader() {
		View headerView = findViewById(R.id.header);
		if (headerView != null) {
			headerView.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks before leaving only when the marker has been moved; otherwise finishes without a
	 * result.
	 */
	private void exitWithConfirm() {
		if (locationHelper.hasMovedMarker()) {
			showUpdateLocationDialog();
		} else {
			finish();
		}
	}

	/**
	 * Only show mode can ask for confirmation; normal mode leaves without a result.
	 */
	private void exitOrConfirm() {
		if (showMode) {
			exitWithConfirm();
		} else {
			finish();
		}
	}

	/**
	 * In normal mode, returns the marker position, or 0,0 with no marker, and uses the typed text
	 * as title when the helper has no address. In show mode it finishes without setting a result.
	 */
	private void onSelectLocationClicked() {
		if (!showMode) {
			MapLocationHelper.LocationPoint markerPos = null;
			if (locationHelper.getMarker() != null) {
				markerPos = locationHelper.getMarkerPosition();
			}
			if (!CommonUtils.isNotEmpty(locationHelper.getCurrentAddress())) {
				String text = searchField.getText().toString();
				locationHelper.setCurrentAddress(text);
			}
			finishWithLocation(markerPos);
		} else {
			showMode = false;
			finish();
		}
	}

	private void setupButtons() {
		// The select button stays hidden until a GeocodeTask finds an address.
		selectButton.setVisibility(View.GONE);
		selectButton.setBackgroundResource(R.drawable.bg_shape_app_blue);
		selectButton.setOnTouchListener(
				new TouchFeedbackListener(new ResultListener() {

					@Override
					public void onResult(Object result) {
						onSelectLocationClicked();
					}
				}, null, R.drawable.bg_shape_app_blue, R.drawable.bg_shape_app_orange,
						TouchFeedbackListener.defaultSlop));
		searchButton = findViewById(R.id.btnSearch);
		searchButton.setBackgroundResource(0);
		searchButton.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				// auto is false here, so the button always geocodes instead of jumping to a saved
				// place.
				searchLocation(searchField.getText().toString(), false);
			}
		}, null, 0, R.drawable.bg_shape_selector, TouchFeedbackListener.defaultSlop));
		doneButton.setBackgroundResource(0);
		doneButton.setOnTouchListener( new TouchFeedbackListener(new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				onSelectLocationClicked();
			}
		},null,0,R.drawable.bg_shape_selector,TouchFeedbackListener.defaultSlop));
	}

	/**
	 * Pressing turns the button orange and any other event restores blue; only ACTION_UP exits, so
	 * a cancelled gesture does not leave. Returning true consumes all events.
	 */
	private void setupSelectTouch() {
		selectButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					selectButton.setBackgroundResource(R.drawable.bg_shape_app_orange);
				} else {
					selectButton.setBackgroundResource(R.drawable.bg_shape_app_blue);
					int action = event.getAction();
					if (action == MotionEvent.ACTION_UP) {
						exitWithConfirm();
					}
				}
				return true;
			}
		});

	}

	/**
	 * The adapter starts empty and is filled by SuggestionTask results.
	 */
	private void setupSearchField() {
		searchField = (AutoCompleteTextView) findViewById(R.id.edSearch);
		suggestionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
				new ArrayList<String>());

		searchField.setAdapter(suggestionAdapter);
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The flag is consumed by the first change that sees it, so only one change is
				// suppressed per set.
				if (suppressTextChange) {
					suppressTextChange = false;
				} else {
					searchSuggestions(s.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Picking a suggestion or pressing search on the keyboard uses auto mode, so an exact
		// saved title is selected without geocoding.
		searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				searchLocation(parent.getItemAtPosition(pos).toString(), true);
			}
		});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String text = searchField.getText().toString();
					searchLocation(text, true);
				}
				// Returning false leaves the default editor action handling in place.
				return false;
			}
		});
	}

	/**
	 * The toolbar listener leaves through exitOrConfirm, so show mode can ask to save a moved
	 * marker.
	 */
	private void showLocationDialog() {
		ResultListener listener = new ResultListener() {

			@Override
			public void onResult(Object result) {
				exitOrConfirm();
			}
		};
		ToolbarButtons.setTitle(this, getString(R.string.Location), listener);
	}

	private void setupIcons() {
		EditText searchField = (EditText) findViewById(R.id.edSearch);
		ViewStyler.styleEditText(searchField);
		TextView acceptButton = (TextView) findViewById(R.id.btnOKDone);
		ViewStyler.styleSecondaryText(acceptButton);
		ImageView searchButton = (ImageView) findViewById(R.id.btnSearch);
		// The loupe icon variant follows the current theme.
		searchButton.setImageResource((Settings.isLightTheme()) ? R.drawable.loupe : R.drawable.loupe_grey);
	}

	/**
	 * The notice is hidden unless the start count exceeds Constants.maxLocationStarts and setting
	 * 0 is enabled. onCreate increments the count first, so the current start is included.
	 */
	private void showTrialNotice(){
		View noticeView = findViewById(R.id.txtTrialVersion);
		noticeView.setVisibility(View.GONE);
		if (prefs.getNrTimesAddLocationStarted() > Constants.maxLocationStarts){
			if (helper.isSettingEnabled(0)){
				noticeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Yes returns the marker position when a marker exists, otherwise finishes without a result;
	 * No always finishes without a result.
	 */
	private void showUpdateLocationDialog() {
		ConfirmDialog confirmDialog = new ConfirmDialog(this, ViewHelpers.getRobotoBold(this));
		confirmDialog.useYesNo();
		// Final copy so the anonymous listeners can dismiss the dialog.
		final ConfirmDialog dialog = confirmDialog;

		ResultListener yesClicked = new ResultListener() {

			@Override
			public void onResult(Object result) {
				dialog.dismiss();
				if (locationHelper.getMarker() != null) {
					finishWithLocation(locationHelper.getMarkerPosition());
				} else {
					finish();
				}
			}
		};
		ResultListener noClicked = new ResultListener() {

			@Override
			public void onResult(Object result) {
				dialog.dismiss();
				finish();
			}
		};

		confirmDialog.createDialog(null, getString(R.string.QuestionUpdateLocation), yesClicked, noClicked);
		confirmDialog.show();
	}

	private void showMarkerHint(){
		// The pref is marked only from the dialog listener, so the hint keeps appearing until that
		// listener runs.
		if (!prefs.isHintLongClickMapShown()){
			ResultListener listener = new ResultListener() {
				
				@Override
				public void onResult(Object result) {
					prefs.markHintLongClickMapShown();
				}
			};
			
			// Checked because the hint runs after a delay, when the activity may already be
			// closing.
			if (!isFinishing()){
				DialogHelper.showConfirmDialog(this, getString(R.string.HintLongClickToSetMarker), listener);
			}
		}
	}
	
	/**
	 * Shows the marker hint after 3 seconds on the thread that created the Handler. The runnable
	 * is never removed, so showMarkerHint guards itself.
	 */
	private void scheduleMarkerHint(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showMarkerHint();
			}
		}, 3000);
	}
	
	/**
	 * Uses its own pref flag but the same message as the marker hint.
	 */
	private void showSecondMarkerHint(){
		if (!prefs.isHintLongClickMapSelectShown()){
			ResultListener listener = new ResultListener() {
				
				@Override
				public void onResult(Object result) {
					prefs.markHintLongClickMapSelectShown();
				}
			};
			if (!isFinishing()){
				DialogHelper.showConfirmDialog(this, getString(R.string.HintLongClickToSetMarker), listener);
			}
		}
	}
	
	/**
	 * Same pattern as scheduleMarkerHint, with a 2 second delay.
	 */
	private void scheduleSecondHint(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showSecondMarkerHint();
			}
		}, 2000);
	}
	
	/**
	 * Does nothing if the map is still null; called from the map-prepared callback.
	 */
	private void initFromIntent() {
		if (locationHelper.getMap() != null){
			readIntentExtras();
			if (showMode) {
				initWithLocation();
			} else {
				initNormal();
			}
		}
	}

	private void initNormal() {
		showMode = false;
		setupSearchField();
		setTouchMode(modeDefault);
		locationText.setVisibility(View.GONE);
		
		// The map stays hidden until a search places a marker; the keyboard opens after 150 ms.
		toggleMapFragment(false);
		KeyboardUtil.showKeyboardDelayed(this,searchField,150);
	}

	private void initWithLocation() {
		// A 0,0 position counts as no location: normal mode starts with the title in the search
		// field, and these text changes also trigger suggestion searches.
		if ((latitude == 0.0) && (longitude == 0.0)) {
			initNormal();
			searchField.setText("");
			searchField.append(title);
		} else {
			setTouchMode(modeSelected);
			// showMode must be true before toggleMapFragment so the show-mode hint is scheduled
			// instead of the marker hint.
			showMode = true;

			MapLocationHelper.LocationPoint point = new MapLocationHelper.LocationPoint(latitude, longitude);
			locationHelper.placeMarker(point, title);

			locationText.setVisibility(View.VISIBLE);
			locationText.setText(title);
			locationText.setTextColor(ViewStyler.getGrayTextColor());
			hideSearchBar();
			toggleMapFragment(true);
			// Keeps the keyboard closed on the hidden search field until it is touched.
			disableKeyboardOnTouch(searchField);
			hideHeader();
		}
	}

	/**
	 * TYPE_NULL prevents the keyboard from opening; the first touch restores text input and
	 * forwards the event to the field.
	 */
	public void disableKeyboardOnTouch(final EditText field) {
		field.setInputType(InputType.TYPE_NULL);
		field.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				field.setInputType(InputType.TYPE_CLASS_TEXT);
				field.onTouchEvent(event);
				return true;
			}
		});
	}

	/**
	 * Starts a new task for every text change; earlier tasks keep running, and only the newest can
	 * be cancelled in onStop.
	 */
	public void searchSuggestions(String text) {
		suggestTask = new SuggestionTask();
		suggestTask.execute(text);
	}

	/**
	 * A saved place read from the database.
	 */
	class PlaceEntry {
		String title;
		double latitude;
		double longitude;
	}
	
	/**
	 * Runs the geocoder search off the main thread and applies the results to the adapter on the
	 * main thread.
	 */
	class SuggestionTask extends AsyncTask<String,Void,ArrayList<String>>{
		PlaceEntry matchedPlace;
		
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			String address = params[0];
			ArrayList<String> addresses = null;
			// The geocoder is queried only for queries longer than 2 characters; e.g. "Os" returns
			// no addresses but can still match a saved place.
			if ((address != null) && (address.length() > 2)){
				addresses = locationHelper.searchAddresses(address);		
			} 
			matchedPlace = findPlace(address);
			return addresses;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> addresses){
			if (suggestionAdapter != null){
				// The adapter is cleared only when both addresses and a saved place were found;
				// otherwise new entries add to the old ones.
				if ((addresses != null) && (matchedPlace != null)){
					suggestionAdapter.clear();
				}
				
				// Added before the addresses, so after a clear the saved place comes first in the
				// list.
				if (matchedPlace != null){
					if (!containsSuggestion(matchedPlace.title)){
						suggestionAdapter.add(matchedPlace.title);	
					}					
				}
				
				if ((addresses != null) && (addresses.size()>0)){
					addSuggestions(addresses);
					suggestionAdapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	/**
	 * showErrors controls whether an empty result shows a toast; searchLocation always passes
	 * true.
	 */
	class GeocodeTask extends AsyncTask<String,Void,List<Address>>{
		boolean showErrors = false;
		
		GeocodeTask(boolean showErrors){
			this.showErrors = showErrors;
		}
		
		@Override
		protected List<Address> doInBackground(String... params) {
			String address = params[0];
			List<Address> addresses = null;
			if (CommonUtils.isNotEmpty(address)){
			try {
				// Any geocoder exception, such as a network failure, is logged and leaves the
				// result null.
				addresses = locationHelper.getGeocoder().getFromLocationName(address, maxResults);
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
			return addresses;
		}
		
		@Override
		protected void onPostExecute(List<Address> addresses){
			if ((addresses != null) && (addresses.size()>0)){
					selectButton.setVisibility(View.VISIBLE);
					// Only the first result is used.
					Address address = addresses.get(0);
					if (address != null){
						locationHelper.showAddress(address);
						// Set so the next text change is not turned into a suggestion search.
						suppressTextChange = true;
						locationHelper.placeMarkerZoom(new MapLocationHelper.LocationPoint(address.getLatitude(), address.getLongitude()), address.getFeatureName(), zoomFor(address));	
						toggleMapFragment(true);
						hideKeyboard(searchField);
				}
			} else {
				if (showErrors){
					DeviceUtils du = new DeviceUtils(Map.this);
					Toast t = null;
					// The message depends on connectivity: offline shows the no-internet text,
					// online shows location not found.
					if (du.isOnline()){
						t = Toast.makeText(Map.this, getString(R.string.LocationNotFound), Toast.LENGTH_LONG);
					} else {
						t = Toast.makeText(Map.this, getString(R.string.NoInternetConnectionAvailable), Toast.LENGTH_SHORT);
					}
					t.show();
				}
			}
		}
	}
	
	/**
	 * Auto searches with an exact saved title use the stored coordinates; everything else goes
	 * through the geocoder.
	 */
	public void searchLocation(String text, boolean auto) {
		if (auto && hasPlace(text)) {
			selectPlace(text);
		} else {
			geocodeTask = new GeocodeTask(true);
			geocodeTask.execute(text);
		}

	}

	public void vibrate() {
		Vibrator vib = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
		// Hands the vibrator and location text to the helper's long-click setup; runs when the map
		// is ready and again on every resume.
		locationHelper.setupLongClick(vib, locationText);
	}

	public void initLocationService() {
		// Looked up here because show mode never calls setupSearchField but still uses this field
		// in disableKeyboardOnTouch and when hiding the keyboard.
		searchField = (AutoCompleteTextView) findViewById(R.id.edSearch);

		ResultListener mapPreparedListener = new ResultListener() {
			
			@Override
			public void onResult(Object result) {
				CommonUtils.logDebug("ON MAP PREPARED");
				initFromIntent();
				vibrate();
			}
		};
		// The rest of the setup waits for the helper's map-prepared callback.
		locationHelper.initMap(this, mapPreparedListener);
	}

	public void hideKeyboard(View v) {
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	@Override
	public void onBackPressed() {
		// Same choice as exitOrConfirm: only show mode may ask before leaving.
		if (showMode){
			exitWithConfirm();
		} else {
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new AppController(this);
		prefs = new AppPrefs(this);

		database = new EgoTimerDatabase(this);
		// The database must be open before loadPlaces reads from it.
		database.open();
		
		setRequestedOrientation(prefs.getOrientationCode());
		
		setContentView(R.layout.map);
		View contentView = findViewById(R.id.mainll1);
		contentView.setBackgroundResource(Settings.getSettingsBackground2());
		setupIcons();
		
		// These views must be found before initLocationService, since the map callback uses them.
		selectButton = findViewById(R.id.btnSelectLocation);
		doneButton = (TextView) findViewById(R.id.btnOKDone);
		locationText = (TextView) findViewById(R.id.txtShowLocationText);

		locationHelper = new MapLocationHelper(this);
		
		// Without map support the activity is asked to finish with a short message.
		if (!locationHelper.isSupported()){
			Toast.makeText(this, "A Maps Service must be installed for this feature to function.", Toast.LENGTH_SHORT).show();
			finish();
		}

		this.showMode = false;
		loadPlaces();
		initLocationService();

		showLocationDialog();
		// Counted before showTrialNotice so the current start is included.
		prefs.incrementAddLocationStarted();
		
		showTrialNotice();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Fade animation for the activity transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		vibrate();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onStop(){
		super.onStop();
		// Cancelling with interrupt stops pending results; AsyncTask does not call onPostExecute
		// for a cancelled task, so late results do not change the views.
		if (suggestTask != null){
			suggestTask.cancel(true);
		}
		if (geocodeTask != null){
			geocodeTask.cancel(true);
		}
	}
}
