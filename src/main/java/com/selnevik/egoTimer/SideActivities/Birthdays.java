/*
 * Shows the saved birthdays as a list grouped by month, starting at the current month, and lets
 * the user add, rename, redate and delete entries. onCreate opens the database, records today's
 * date and calls refreshList. refreshList clears the thumbnail cache and starts a background task
 * that reads all rows (loadBirthdays), builds one view per header and birthday, and then hands the
 * finished views to BirthdayAdapter on the UI thread. Adding goes through a choice dialog to
 * either the system contact picker, whose result arrives in onActivityResult, or a name prompt;
 * both end in showBirthdayDialog, whose OK handler writes to the database and refreshes the list.
 * finish queues a cloud push when auto sync is on and cancels any pending load.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Models.ContactEvent;
import com.selnevik.egoTimer.Models.ContactInfo;
import com.selnevik.egoTimer.Models.FacebookPicture;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.DialogButtons;
import com.selnevik.egoTimer.UI.dialogs.ItemsDialog;
import com.selnevik.egoTimer.UI.dialogs.TextInputDialog;
import com.selnevik.egoTimerLight.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Birthdays extends Activity {
	/**
	 * Pixel sizes computed in onCreate from 5, 10 and 25 dp; largePadding also serves as the
	 * thumbnail's width and height.
	 */
	int largePadding;
	int mediumPadding;
	int smallPadding;
	BirthdayAdapter adapter;
	EgoTimerDatabase dataStore;
	/**
	 * The most recent list load; finish cancels it.
	 */
	AsyncTask<Void, Void, Void> loadTask;
	AppController appController;
	int textColor = ViewStyler.getGrayTextColor();
	AppPrefs prefs;
	ListView listView;
	/**
	 * Thumbnail bitmaps keyed by image URL, capped at 20 entries by cacheAndShowBitmap; bitmapKeys
	 * records insertion order so the oldest key is the one evicted. refreshList replaces both with
	 * empty collections.
	 */
	private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	private ArrayList<String> bitmapKeys = new ArrayList<String>();
	/**
	 * Today's date, captured once in onCreate; currentMonth is the zero-based Calendar month, so
	 * comparisons against the stored 1-based month add one.
	 */
	int currentDay;
	int currentMonth;
	int currentYear;
	DeviceUtils deviceHelper;

	/**
	 * Builds the title row placed before each month's group of birthdays; month is the zero-based
	 * Calendar month.
	 */
	private ViewGroup createHeaderView(int month, boolean tablet) {
		LinearLayout llHeader = new LinearLayout(this);
		llHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));

		String monthName = appController.getMonthName(month, true);
		TextView txtMonth = new TextView(this);
		txtMonth.setText(monthName);
		txtMonth.setPadding(0, largePadding, 0, smallPadding);
		txtMonth.setTypeface(ViewHelpers.getRobotoBold(this));
		txtMonth.setTextColor(textColor);
		if (tablet) {
			txtMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
		} else {
			txtMonth.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		llHeader.addView(txtMonth);
		return llHeader;
	}

	/**
	 * Builds one birthday row with thumbnail, day number and name, and stores the birthday as the
	 * row's tag so getView can find its image URL later. When the stored day (sortRank) is zero or
	 * negative, it returns null instead of a row.
	 */
	private ViewGroup createBirthdayRow(final FacebookPicture birthday, boolean tablet) {
		if (birthday.sortRank <= 0) {
			return null;
		}

		final LinearLayout llRow = new LinearLayout(this);
		llRow.setOrientation(LinearLayout.HORIZONTAL);
		// Tapping the row starts the edit flow: the rename prompt first, then the date dialog.
		llRow.setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editBirthday(birthday, llRow);
			}
		});
		llRow.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));

		ImageView imgThumb = null;
		// Three thumbnail sources are tried in order. A URL gets an empty ImageView that getView
		// fills asynchronously, a stored imageName is loaded through FacebookPicture, and anything
		// else gets a placeholder view.
		if (CommonUtils.isNotEmpty(birthday.imageUrl)) {
			imgThumb = new ImageView(this);

		} else if (CommonUtils.isNotEmpty(birthday.imageName)) {
			imgThumb = FacebookPicture.loadImageView(this, birthday.imageName);
		} else {
			imgThumb = FacebookPicture.createDummyView(this);
		}
		// getView finds this ImageView again through the fixed id 299, so both places must use the
		// same value.
		imgThumb.setId(299);
		llRow.addView(imgThumb, new LinearLayout.LayoutParams(largePadding, largePadding));

		// Birthdays falling on today get bold day and name text.
		boolean bToday = isBirthdayToday(birthday);

		TextView txtDay = new TextView(this);
		txtDay.setTypeface(ViewHelpers.getRobotoMedium(this));
		txtDay.setText(birthday.sortRank + ".");
		txtDay.setPadding(mediumPadding, 0, smallPadding, 0);
		if (bToday) {
			// A null family with BOLD replaces the Roboto Medium face set above with the default
			// family in bold.
			txtDay.setTypeface(null, Typeface.BOLD);
		}
		txtDay.setTextColor(textColor);
		if (tablet) {
			txtDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		} else {
			txtDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		}
		llRow.addView(txtDay);

		TextView txtName = new TextView(this);
		String name = birthday.cacheKey;
		// The age suffix appears only when a year is stored (baseIndex above zero) and
		// computeOffset returns a positive value; for example, name "Ann" with a result of 40
		// shows as "Ann (-> 40)".
		if (birthday.baseIndex > 0) {
			int ageInTime = FacebookPicture.computeOffset(birthday, currentYear, currentMonth);
			if (ageInTime > 0) {
				name += " (-> " + ageInTime + ")";
			}
		}
		txtName.setText(name);
		txtName.setTypeface(ViewHelpers.getRobotoMedium(this));
		txtName.setPadding(smallPadding, 0, smallPadding, 0);
		txtName.setTextColor(textColor);
		if (bToday) {
			txtName.setTypeface(null, Typeface.BOLD);
		}
		if (tablet) {
			txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		} else {
			txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
		}
		llRow.addView(txtName);

		llRow.setTag(birthday);
		return llRow;
	}

	/**
	 * Serves a prebuilt list of row views. For rows with an image URL, each display either applies
	 * a cached thumbnail or starts a load.
	 */
	class BirthdayAdapter extends BaseAdapter {
		private List<ViewGroup> items;

		public BirthdayAdapter(List<ViewGroup> theItems) {
			items = theItems;
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * getItem and getItemId both return the position itself.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewGroup row = (ViewGroup) convertView;
			// The stored row always replaces convertView, so each position keeps its own view.
			row = items.get(position);

			// Header rows carry no tag, so bday is null for them and they skip image loading.
			FacebookPicture bday = (FacebookPicture) row.getTag();

			if (bday != null && CommonUtils.isNotEmpty(bday.imageUrl)) {
				ImageView imgThumb = (ImageView) row.findViewById(299);
				if (imgThumb != null) {
					loadImage(imgThumb, bday.imageUrl);
				}
			}

			return row;
		}

		/**
		 * Loads one thumbnail off the UI thread. It tries loadCachedBitmap first and downloads
		 * only when that returns null and the device reports being online.
		 */
		private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

			ImageView imgView;
			String url;

			ImageLoadTask(ImageView imgView, String url) {
				this.imgView = imgView;
				this.url = url;
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = FacebookPicture.loadCachedBitmap(Birthdays.this, url);
				if (bitmap == null) {
					if (deviceHelper.isOnline()) {
						bitmap = FacebookPicture.downloadPicture(url, FacebookPicture.PictureSize.SMALL);
					}
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Runs on the UI thread, so the cache update and setImageBitmap both happen there.
				cacheAndShowBitmap(result, url, imgView);
			}

		}

		/**
		 * A cache hit sets the bitmap at once. A miss starts a new task, so a row shown again
		 * before its first load finishes starts another task for the same URL.
		 */
		protected void loadImage(ImageView imgThumb, final String url) {
			if (Birthdays.this.bitmapCache.containsKey(url)) {
				imgThumb.setImageBitmap(Birthdays.this.bitmapCache.get(url));
			} else {
				new ImageLoadTask(imgThumb, url).execute();
			}
		}
	}

	/**
	 * When the cache already holds 20 bitmaps, the earliest-added URL is removed before the new
	 * one goes in. For example, adding a 21st URL drops bitmapKeys[0] and its map entry, leaving
	 * 20. A null bitmap is neither cached nor shown, so the view keeps its current image.
	 */
	private void cacheAndShowBitmap(Bitmap result, String url, ImageView thumbnail) {

		if (result != null) {
			if (bitmapCache.size() >= 20) {
				String key = bitmapKeys.remove(0);
				bitmapCache.remove(key);
			}
			bitmapCache.put(url, result);
			bitmapKeys.add(url);

			thumbnail.setImageBitmap(result);
		}
	}

	/**
	 * Turns a picked contact's events into a birthday. It returns the first event of the contacts
	 * birthday type whose start date is exactly 10 characters and parses to a positive year, month
	 * and day. Other events are skipped, and null means none qualified.
	 */
	private FacebookPicture findBirthdayInEvents(String displayName, String lookupKey,
			List<ContactEvent> events) {

		if (events != null && events.size() > 0) {
			for (ContactEvent contactEvent : events) {
				if (CommonUtils.isNotEmpty(contactEvent.eventType)
						&& contactEvent.eventType.equals(String.valueOf(ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY))) {

					FacebookPicture newBday = new FacebookPicture();
					newBday.cacheKey = displayName;
					newBday.imageName = lookupKey;

					String startDate = contactEvent.startDate;
					// Expects the form yyyy-MM-dd; for example, "1985-03-07" gives year 1985 from
					// characters 0-3, month 3 from 5-6 and day 7 from 8-9. Dates of any other
					// length are ignored.
					if (startDate != null && startDate.length() == 10) {

						String year = startDate.substring(0, 4);

						String month = startDate.substring(5, 7);
						String day = startDate.substring(8, 10);

						newBday.baseIndex = CommonUtils.parseIntOrZero(year);
						newBday.firstIndex = CommonUtils.parseIntOrZero(month);
						newBday.sortRank = CommonUtils.parseIntOrZero(day);

						if (newBday.baseIndex > 0 && newBday.firstIndex > 0 && newBday.sortRank > 0) {
							return newBday;
						}
					}

				}
			}
		}
		return null;
	}

	@Override
	public void finish() {
		if (prefs.isAutoSyncCloud()) {
			appController.pushCloudChange(CloudSync2.SyncTable.BIRTHDAYS);
		}
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		super.finish();
	}

	/**
	 * On newer platforms, the year field is found through the platform's "year" view id inside the
	 * picker. Otherwise, reflection looks for the picker's year fields by name and toggles their
	 * visibility. If nothing is found, nothing changes, and reflection errors are only printed.
	 */
	private void setYearVisible(DatePicker datePicker, boolean visible) {
		// Show or hide the year field of the date picker

		if (DeviceUtils.isSdkAtLeast13()) {
			Resources system = Resources.getSystem();
			int yearId = system.getIdentifier("year", "id", "android");
			// getIdentifier returns 0 when no such resource exists.
			if (yearId != 0) {
				View yearPicker = datePicker.findViewById(yearId);
				if (yearPicker != null) {
					if (visible) {
						yearPicker.setVisibility(View.VISIBLE);
					} else {
						yearPicker.setVisibility(View.GONE);
					}
				}
			}
		} else {
			try {
				Field[] datePickerDialogFields = datePicker.getClass().getDeclaredFields();
				for (Field datePickerDialogField : datePickerDialogFields) {
					if (datePickerDialogField.getName().equals("mYearPicker")
							|| datePickerDialogField.getName().equals("mYearSpinner")
							|| datePickerDialogField.getName().equals("mYearSpinnerInput")) {

						datePickerDialogField.setAccessible(true);
						Object yearPicker = datePickerDialogField.get(datePicker);

						if (visible) {
							((View) yearPicker).setVisibility(View.VISIBLE);
						} else {
							((View) yearPicker).setVisibility(View.GONE);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * First step of editing: prompts for the name, prefilled with the current one. Both OK and
	 * cancel continue to the date dialog. A non-empty name is written through updateBirthday right
	 * away, before any date is chosen.
	 */
	private void editBirthday(final FacebookPicture birthday, final View rowView) {
		final TextInputDialog dialog = new TextInputDialog(this);

		dialog.showInputDialog(getString(R.string.Birthday),
				getString(R.string.Name), new ResultListener() {
					@Override
					public void onResult(Object result) {
						String name = (String) result;
						if (CommonUtils.isNotEmpty(name)) {
							birthday.cacheKey = name;
							dataStore.updateBirthday(birthday.cacheKey, birthday.fbId);
							dialog.dismissDialog();
						}
						showAddBirthdayDialog(birthday, rowView);
					}
				}, new ResultListener() {
					@Override
					public void onResult(Object result) {
						showAddBirthdayDialog(birthday, rowView);
					}
				});
		dialog.setText(birthday.cacheKey);
	}

	/**
	 * Shared date dialog. bAddNew false hides the picker and the year checkbox, bDeletePresent
	 * shows Delete, and bPreselectYear ticks the year box and shows the year field. rowView, when
	 * given, is hidden on delete. OK copies the picker values into the birthday and saves them.
	 */
	private void showBirthdayDialog(final FacebookPicture birthday, final boolean bAddNew,
			final boolean bDeletePresent, final boolean bPreselectYear, final View rowView) {

		LayoutInflater inflater = LayoutInflater.from(this);

		View alert = inflater.inflate(R.layout.dialog_birthday, null);

		alert.setBackgroundResource(Settings.getDialogBackground());

		TextView txtTitle = (TextView) alert.findViewById(R.id.txtTitle);
		txtTitle.setText(birthday.cacheKey);

		TextView txtBirthday = (TextView) alert.findViewById(R.id.txtBirthday);
		final CheckBox chkYear = (CheckBox) alert.findViewById(R.id.chkShowYear);

		View llTitleHolder = alert.findViewById(R.id.llTitleHolder);

		Button btnDelete = (Button) alert.findViewById(R.id.btnDelete);

		if (Settings.isLightTheme()) {
			txtTitle.setTextColor(Settings.getDialogTextColor());
			txtBirthday.setTextColor(Settings.getDialogTextColor());
			chkYear.setTextColor(Settings.getDialogTextColor());
			btnDelete.setTextColor(Settings.getDialogButtonTextColor());
			btnDelete.setBackgroundResource(Settings.getDialogButtonBackground());
			llTitleHolder.setBackgroundResource(0);
		}

		final DatePicker datePicker = (DatePicker) alert.findViewById(R.id.datePicker);
		CommonUtils.logDebug("DATE PICKER getMinDate " + datePicker.getMinDate());

		if (bAddNew == false) {
			datePicker.setVisibility(View.GONE);
			chkYear.setVisibility(View.GONE);
		}

		// The stored month is 1-based while DatePicker months are zero-based, hence the minus one;
		// for example, stored month 3 becomes picker month 2. The helpers bound the values before
		// they reach updateDate.
		int year = CommonUtils.validYearOrDefault(birthday.baseIndex);
		int month = CommonUtils.clampMonthIndex(birthday.firstIndex - 1);
		int day = CommonUtils.clampDayOfMonth(birthday.sortRank);

		datePicker.updateDate(year, month, day);

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The listener is attached before setChecked so that the initial state runs it. The
		// explicit setYearVisible call below covers the case where setChecked does not change the
		// state and no callback fires.
		chkYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				setYearVisible(datePicker, checked);
			}
		});

		chkYear.setChecked(bPreselectYear);

		setYearVisible(datePicker, bPreselectYear);

		// The dialog is at least four fifths of the display width; for example, a 1080 px display
		// gives (1080/5)*4 = 864.
		int minWidth = (getWindowManager().getDefaultDisplay().getWidth() / 5) * 4;
		alert.setMinimumWidth(minWidth);

		if (bDeletePresent) {
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			btnDelete.setVisibility(View.GONE);
		}

		ResultListener ok = new ResultListener() {
			@Override
			public void onResult(Object result) {
				// clearFocus commits any value still being typed into a picker field before the
				// fields are read.
				datePicker.clearFocus();
				birthday.sortRank = datePicker.getDayOfMonth();
				birthday.firstIndex = datePicker.getMonth() + 1;
				// -1 marks an entry without a year. Only a ticked year box stores the picker's
				// year.
				birthday.baseIndex = -1;
				if (chkYear.isChecked()) {
					birthday.baseIndex = datePicker.getYear();
					CommonUtils.logDebug("datePicker.getYear " + datePicker.getYear());
				}

				// A non-empty id means the entry was loaded from the database, so the whole record
				// is updated; otherwise saveBirthday inserts a new row.
				if (CommonUtils.isNotEmpty(birthday.fbId)) {
					storeBirthday(birthday);
				} else {
					saveBirthday(birthday.cacheKey, birthday.imageName, birthday.sortRank,
							birthday.firstIndex, birthday.baseIndex);
				}
				dialog.cancel();
				refreshList();
			}
		};
		ResultListener cancel = new ResultListener() {
			@Override
			public void onResult(Object result) {
				dialog.cancel();
			}
		};

		new DialogButtons(this, alert, ok, cancel);

		btnDelete.setOnClickListener(new  View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes by id, hides the row immediately, then rebuilds the list.
				dataStore.deleteBirthday(birthday.fbId);
				if (rowView != null) {
					rowView.setVisibility(View.GONE);
				}
				dialog.cancel();
				refreshList();
			}
		});

		// Only entries with an imageUrl get a tappable title, and the URL value is used as the
		// profile id.
		if (CommonUtils.isNotEmpty(birthday.imageUrl)) {
			llTitleHolder.setOnClickListener(new  View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFacebookProfile(birthday.imageUrl, "");
				}
			});
		}

		dialog.setContentView(alert);
		dialog.show();

		if (prefs.isTablet()) {
			ViewHelpers.resizeDialog(this, dialog, true, ViewHelpers.dpToPixels(this, 600));
		}

	}

	/**
	 * Tries the native app first: getPackageInfo throws when that package is not installed. The
	 * catch then builds a browser URL from link, but only when link is non-empty; with neither
	 * option, nothing is started.
	 */
	private void openFacebookProfile(String url, String link) {
		Intent intent = null;
		try {
			getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + url));
		} catch (Exception e) {
			if (CommonUtils.isNotEmpty(link)) {
				// opens the profile page in the browser
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + link));
			}
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Turns nulls into empty strings and skips empty names. The entry's source is recorded as
	 * "Contacts" when a contact key is present and as "Manual" otherwise.
	 */
	private void saveBirthday(String name, String contactId, int day, int month, int year) {
		name = CommonUtils.nullToEmpty(name);
		contactId = CommonUtils.nullToEmpty(contactId);

		if (CommonUtils.isNotEmpty(name)) {
			String type = "Manual";
			if (CommonUtils.isNotEmpty(contactId)) {
				type = "Contacts";
			}
			dataStore.insertOrUpdateBirthday(name, day, month, year, "", contactId, type);
		}

	}

	/**
	 * Compares the stored 1-based month with currentMonth plus one; for example, on 7 March
	 * currentMonth is 2, so sortRank 7 with firstIndex 3 matches.
	 */
	private boolean isBirthdayToday(FacebookPicture birthday) {
		return birthday.sortRank == currentDay && birthday.firstIndex == currentMonth + 1;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: prefs, dataStore, deviceHelper, the paddings and today's date must all be
		// set before refreshList builds rows that use them.
		super.onCreate(savedInstanceState);
		appController = new AppController(this);
		prefs = new AppPrefs(this);
		setRequestedOrientation(prefs.getOrientationCode());

		dataStore = new EgoTimerDatabase(this);
		dataStore.open();

		deviceHelper = new DeviceUtils(this);

		smallPadding = ViewHelpers.dpToPixels(this, 5);
		mediumPadding = ViewHelpers.dpToPixels(this, 10);
		largePadding = ViewHelpers.dpToPixels(this, 25);

		final Calendar calendar = Calendar.getInstance();
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		currentMonth = calendar.get(Calendar.MONTH);
		currentYear = calendar.get(Calendar.YEAR);

		setContentView(R.layout.birthdays);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setDivider(getResources().getDrawable(android.R.color.transparent));

		ViewHelpers.setHorizontalMargins(findViewById(R.id.header), findViewById(R.id.rlOuterHolder), prefs, this);
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());

		setupTitle();

		setupAddButton();

		refreshList();
	}

	/**
	 * Drops all cached thumbnails and starts a new background load. It is called once from
	 * onCreate and after every save or delete made through the dialogs.
	 */
	private void refreshList() {
		resetState();
		bitmapCache = new HashMap<String, Bitmap>();
		bitmapKeys = new ArrayList<String>();
		reloadList();
	}

	private void resetState() {
	}

	/**
	 * Delegates to FacebookPicture's own ordering; used to sort each month's birthdays.
	 */
	private class BirthdayComparator implements Comparator<FacebookPicture> {

		@Override
		public int compare(FacebookPicture object1, FacebookPicture object2) {
			return object1.compareTo(object2);
		}
	}

	private void setupAddButton() {
		// The orange-button setting picks the pair of backgrounds handed to TouchFeedbackListener
		// together with the click callback. trans is also applied as the starting background.
		View v = findViewById(R.id.btnAdd);
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.btnAdd));
		int trans;
		int white;
		
		if (!Settings.useOrangeButtons()) {
			trans = ViewStyler.getAlphaBackground();
			white = ViewStyler.getSelectorBackground();
		} else {
			trans = R.drawable.bg_shape_redbutton_w_bb;
			white = R.drawable.bg_shape_orange_w_bb;
		}
		
		v.setBackgroundResource(trans);
		
		ResultListener addClick = new ResultListener() {
			public void onResult(Object result) {
				onAddClicked();
			}
		};
		v.setOnTouchListener(new  TouchFeedbackListener(addClick, trans, white));
	}

	private void showAddChoiceDialog() {
		// The chosen index maps back to the option text, which is then matched against the same
		// string resources.
		final String[] options = { getString(R.string.PickFromContacts), getString(R.string.EnterManually) };
		final ItemsDialog dialog = new ItemsDialog(this);
		dialog.createDialog(getString(R.string.Birthday), options, new ResultListener() {
			@Override
			public void onResult(Object result) {

				Integer item = (Integer) result;

				final String choice = options[item].toString();
				if (choice.equals(getString(R.string.PickFromContacts))) {
					pickFromContacts();
				} else if (choice.equals(getString(R.string.EnterManually))) {
					showManualEntryDialog();
				}
				dialog.dismiss();
			}
		}).show();
	}

	private void onAddClicked() {
		showAddChoiceDialog();
	}

	private void showAddBirthdayDialog(FacebookPicture birthday, View rowView) {
		// When no valid day or month is stored, the date defaults to today thirty years ago with
		// that year preselected. Otherwise, the year box is ticked only if a year (baseIndex of 1
		// or more) is stored.
		if (birthday.sortRank < 1 || birthday.firstIndex < 1) {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -30);

			birthday.baseIndex = cal.get(Calendar.YEAR);
			birthday.firstIndex = cal.get(Calendar.MONTH) + 1;
			birthday.sortRank = cal.get(Calendar.DAY_OF_MONTH);
		}
		boolean bPreselectYear = birthday.baseIndex >= 1;
		showBirthdayDialog(birthday, true, true, bPreselectYear, rowView);
	}

	/**
	 * Starts an unsaved birthday dated today thirty years back. It is written only when the date
	 * dialog's OK runs, and because it has no id, that goes through saveBirthday as an insert. The
	 * year box starts unticked, so OK stores -1 unless the user ticks it.
	 */
	private void addManualBirthday(String displayName, String lookupKey) {

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -30);

		FacebookPicture newBday = new FacebookPicture();
		newBday.baseIndex = cal.get(Calendar.YEAR);
		newBday.firstIndex = cal.get(Calendar.MONTH) + 1;
		newBday.sortRank = cal.get(Calendar.DAY_OF_MONTH);
		newBday.imageName = lookupKey;
		newBday.cacheKey = displayName;
		showBirthdayDialog(newBday, true, false, false, null);
	}

	private void showManualEntryDialog() {

		// dismissDialog is called only for a non-empty name, and a null cancel listener means
		// cancelling goes no further.
		final TextInputDialog dialog = new TextInputDialog(this);

		dialog.showInputDialog(getString(R.string.Birthday),
				getString(R.string.Name), new ResultListener() {
					@Override
					public void onResult(Object result) {
						String name = (String) result;
						if (CommonUtils.isNotEmpty(name)) {
							addManualBirthday(name, "");
							dialog.dismissDialog();
						}
					}
				}, null);
		dialog.show();
	}

	private List<FacebookPicture> loadBirthdays() {
		// Reads rows from the cursor's current position until it is past the last row. It maps _id
		// to fbId, title to cacheKey, the day, month and year columns to sortRank, firstIndex and
		// baseIndex, facebook_id to imageUrl and contact_id to imageName. It runs on the load
		// task's background thread, and a null cursor yields an empty list.
		List<FacebookPicture> birthdays = new ArrayList<FacebookPicture>();

		Cursor cursor = dataStore.getBirthdays();
		if (cursor != null) {

			int idxId = cursor.getColumnIndex("_id");
			int idxTitle = cursor.getColumnIndex("title");
			int idxDay = cursor.getColumnIndex("birthday_day");
			int idxMonth = cursor.getColumnIndex("birthday_month");
			int idxYear = cursor.getColumnIndex("birthday_year");
			int idxUrl = cursor.getColumnIndex("facebook_id");
			int idxCId = cursor.getColumnIndex("contact_id");

			while (cursor.isAfterLast() == false) {

				FacebookPicture bday = new FacebookPicture();
				bday.fbId = cursor.getString(idxId);
				bday.cacheKey = cursor.getString(idxTitle);
				String day = cursor.getString(idxDay);
				String month = cursor.getString(idxMonth);
				String year = cursor.getString(idxYear);

				bday.sortRank = CommonUtils.parseDayOfMonthOrDefault(day);
				bday.firstIndex = CommonUtils.parseDayOfMonth(month);
				bday.baseIndex = CommonUtils.parseYear(year);
				bday.imageUrl = cursor.getString(idxUrl);
				bday.imageName = cursor.getString(idxCId);

				birthdays.add(bday);
				cursor.moveToNext();
			}
			cursor.close();

		}

		return birthdays;
	}

	private void storeBirthday(FacebookPicture birthday) {
		dataStore.updateBirthday(birthday);
	}

	public void pickFromContacts() {

		// Opens the system contact picker; the chosen contact comes back to onActivityResult with
		// request code SELECT_CONTACT.
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);

		if (deviceHelper.canHandleIntent(intent)) {
			startActivityForResult(intent, this.SELECT_CONTACT);
		} else {
			Toast.makeText(this, "CONTACT PICKER NOT FOUND!", Toast.LENGTH_SHORT).show();
		}
	}

	final int SELECT_CONTACT = 1001;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_CONTACT) {
				if (data != null) {

					List<ContactInfo> contacts = ContactInfo.loadContactFromIntent(data,
							getContentResolver());

					if (contacts.size() > 0) {
						ContactInfo contact = contacts.get(0);
						if (CommonUtils.isNotEmpty(contact.displayName)) {

							FacebookPicture bday = findBirthdayInEvents(contact.displayName,
									contact.lookupKey, contact.events);
							if (bday != null) {
								saveBirthday(bday.cacheKey, bday.imageName, bday.sortRank,
										bday.firstIndex, bday.baseIndex);
								refreshList();
							} else {
								addManualBirthday(contact.displayName, contact.lookupKey);
							}
						}

					}

				} else {
					Toast.makeText(this, "Error accessing contacts", Toast.LENGTH_SHORT).show();
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resetState();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setupTitle() {
		ToolbarButtons.setTitle(this, getString(R.string.Birthdays), null);
	}

	public void reloadList() {

		// The database read and all row construction happen in doInBackground; only the adapter
		// swap happens on the UI thread in onPostExecute.
		loadTask = new AsyncTask<Void, Void, Void>() {

			// Evaluated when the task object is created, on the thread that calls reloadList.
			final boolean tablet = prefs.isTablet();

			List<FacebookPicture> allBirthdays;
			List<ViewGroup> rows;

			// Keeps the birthdays whose stored 1-based month equals the zero-based month plus one,
			// then sorts them.
			private List<FacebookPicture> birthdaysInMonth(List<FacebookPicture> allBirthdays,
					int month) {
				List<FacebookPicture> birthdays = new ArrayList<FacebookPicture>();
				for (FacebookPicture bday : allBirthdays) {
					if (bday.firstIndex == month + 1) {
						birthdays.add(bday);
					}
				}

				sortBirthdays(birthdays);
				return birthdays;
			}

			// Walks twelve months starting from the current one, so the list wraps around the year
			// end; for example, in October the order is October to December, then January to
			// September. Months without birthdays get no header.
			private void buildRows() {

				final Calendar calendar = Calendar.getInstance();
				CommonUtils.setStartOfMonth(calendar);
				for (int i = 0; i < 12; i++) {

					int month = calendar.get(Calendar.MONTH);
					List<FacebookPicture> birthdays = birthdaysInMonth(allBirthdays, month);
					if (birthdays.size() > 0) {
						rows.add(createHeaderView(month, tablet));
						for (FacebookPicture bday : birthdays) {
							rows.add(createBirthdayRow(bday, tablet));
						}
					}

					calendar.add(Calendar.MONTH, 1);
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				allBirthdays = loadBirthdays();
				rows = new ArrayList<ViewGroup>();

				buildRows();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				adapter = new BirthdayAdapter(rows);
				listView.setAdapter(adapter);
			}

		};

		loadTask.execute();
	}

	void sortBirthdays(List<FacebookPicture> birthdays) {
		Collections.sort(birthdays, new BirthdayComparator());
	}

}
