/*
 * Turns content shared from another app, either text or a single stream URI, into a new task,
 * appointment, note or goal, or attaches it to an item the user finds through search. onCreate
 * opens the database, builds the screen and calls readIntent, which fills sharedText, sharedUri
 * and sharedMimeType. Each button handler then makes sure there is a title, asks for storage
 * permission when needed, creates the record, stores the text or attachment under it, opens the
 * record's editor and finishes. The search field sends its term to SearchChooser, and the row id
 * and table type that come back are handed to handleAttachment.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.SearchChooser;
import com.selnevik.egoTimer.Edit.EditAppointment;
import com.selnevik.egoTimer.Edit.EditGoal;
import com.selnevik.egoTimer.Edit.EditNote;
import com.selnevik.egoTimer.Edit.EditTask;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.Constants;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.UI.AttachmentsManager;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.TextInputDialog;
import com.selnevik.egoTimerLight.R;
import calendar.provider.access.CalendarProvider;

import java.util.ArrayList;
import java.util.Calendar;

public class ShareReceiver extends Activity {

	/**
	 * Passed on to AttachmentsManager when a stream or text is attached to a record.
	 */
	AppController appHelper;

	EgoTimerDatabase database;

	AppPrefs settings;

	/**
	 * Starts as an empty string rather than null, so isLongText and getTitleText can call length
	 * and indexOf when only a stream was shared.
	 */
	String sharedText = "";

	/**
	 * Non-null means a stream was shared, and every share path then takes the attachment branch
	 * instead of saving text.
	 */
	Uri sharedUri = null;

	EditText searchEdit;

	String sharedMimeType = "";

	/**
	 * Sent with the SearchChooser request; onActivityResult acts only on results carrying this
	 * value.
	 */
	int requestCode = 45;

	/**
	 * Shows a text dialog whose entry replaces sharedText, with null turned into an empty string,
	 * then calls r with null before dismissing. Callers pass a listener that re-enters their share
	 * method, which checks the title again, so an empty entry brings the dialog back.
	 */
	private void promptForTitle(final ResultListener r) {
		final TextInputDialog td = new TextInputDialog(ShareReceiver.this);
		td.showInputDialog(getString(R.string.Title), "", new ResultListener() {
			@Override
			public void onResult(Object result) {
				String title = (String) result;
				title = CommonUtils.nullToEmpty(title);
				sharedText = title;
				r.onResult(null);
				td.dismissDialog();
			}
		}, null);
		td.show();
	}

	/**
	 * Saves the text only when isLongText holds, because short text was already used whole as the
	 * record's title. For example, a 30-character single line gives an empty string from
	 * getShortText, and no note is added.
	 */
	private void saveShared(final String parent_rowId, final String table_type) {
		String shareTxt = getShortText();

		if (CommonUtils.isNotEmpty(shareTxt)) {

			database.addAssNote(shareTxt, "", parent_rowId, table_type, "", Constants.noteTypeText, "", true);

		}

	}

	/**
	 * Needs a non-empty sharedText as the title and reruns itself after the title prompt or the
	 * permission grant, so each pass repeats these checks from the top.
	 */
	private void shareAsAppointment() {
		boolean title_ok = CommonUtils.isNotEmpty(sharedText);
		if (!title_ok) {
			promptForTitle(new ResultListener() {

				@Override
				public void onResult(Object result) {
					shareAsAppointment();
				}
			});
			return;
		} else {

			// Storage permission is requested only below API 30 and only for a stream; on grant
			// the method runs again from the start.
			if (sharedUri != null && (!DeviceUtils.isSdkAtLeast30())
					&& !PermissionHelper.hasStoragePermissions(ShareReceiver.this)) {
				CommonUtils.logDebug("requestPermission checkExternalStorage");
				PermissionHelper.requestPermission(this, 4405,
						new ResultListener() {
							@Override
							public void onResult(Object result) {
								shareAsAppointment();
								CommonUtils.logDebug("on Permission granted");
							}
						}, null);
				return;
			}

			// The new appointment spans from now to one hour later.
			Calendar cal = Calendar.getInstance();
			long start = cal.getTimeInMillis();
			cal.add(Calendar.HOUR, 1);
			long end = cal.getTimeInMillis();

			String title = sharedText;

			String parent_rowId;
			String table_type;

			// With calendar sync on, the event goes into the device calendar; otherwise it goes
			// into the app's own appointments table.
			AppPrefs prefs = new AppPrefs(this);
			long eventID = 0;
			if (prefs.isCalendarProviderEnabled()) {

				// When sync is on but no default calendar is set, the activity finishes without
				// opening the editor.
				String calendarId = prefs.getDefaultCalendarId();
				if (!CommonUtils.isNotEmpty(calendarId)) {
					finish();
					return;
				} else {
					CalendarProvider provider = new CalendarProvider(getApplicationContext());
					// The id returned by the calendar provider becomes the parent row id, paired
					// with EditAppointment.calendarProviderType.
					eventID = provider.saveAppointment(provider.buildAppointment(title, start, end, calendarId, 0), calendarId);

					if (sharedUri == null) {

						parent_rowId = String.valueOf(eventID);
						table_type = EditAppointment.calendarProviderType;
						saveShared(parent_rowId, table_type);
						
					} else {
						parent_rowId = String.valueOf(eventID);
						table_type = EditAppointment.calendarProviderType;
						handleAttachment(parent_rowId, table_type);
					}

				}

			} else {

				// Both times are formatted strings; the end is start plus 60 minutes, giving the
				// same one-hour window as the provider path.
				String call_date_new = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);
				String call_time_new = CommonUtils.addMinutesFormatted(60, call_date_new, "yyyy-MM-dd HH:mm:ss", true);

				eventID = database.addAppointment(title, "", "shared", "", "", call_date_new, "", "", call_time_new, "",
						"", "x", "", "false", "false", "false", "false", "false", "false", "false", "", "", "", "",
						call_date_new, Integer.toString(CommonUtils.randomColorIndex("noAlpha")), "#FFFFFF",
						new ArrayList<>(), true, "", "");

				if (sharedUri != null ) {
					parent_rowId = String.valueOf(eventID);
					table_type = "appointments";
					handleAttachment(parent_rowId, table_type);

				} else {
					parent_rowId = String.valueOf(eventID);
					table_type = "appointments";
					saveShared(parent_rowId, table_type);

				}
			}

			// handleAttachment has already called finish, but finish does not return from this
			// method, so the editor is still started here.
			openAppointment(String.valueOf(eventID));
		}
	}

	/**
	 * Builds an AttachmentsManager bound to the given parent record. With a stream, it either
	 * stores the URI string or copies the content into a local file; with text only, it opens the
	 * note editor with -1. The toast and finish run in every case, including after a search
	 * result.
	 */
	private void handleAttachment(String parent_rowId, String table_type) {

		AttachmentsManager am = new AttachmentsManager(ShareReceiver.this, appHelper, parent_rowId, table_type, database);
		CommonUtils.logDebug("handleAttach ");
		if (sharedUri != null) {

			CommonUtils.logDebug("SHARED URI " + sharedUri.getScheme());
			CommonUtils.logDebug("SHARED URI " + sharedUri.getPath());
			CommonUtils.logDebug("SHARED URI " + sharedUri.getEncodedPath());
			CommonUtils.logDebug("SHARED URI parent_rowId " + parent_rowId);
			CommonUtils.logDebug("SHARED URI table_type " + table_type);
			CommonUtils.logDebug("SHARED URI shared_MIME_TYPE " + sharedMimeType);

			// When the sender lets the read grant be kept, only the URI string is stored and its
			// type gets a "URI_" prefix; otherwise the content is first copied to a local file,
			// since the grant ends with this activity.
			if (DeviceUtils.isSdkAtLeast26()
					&& (getIntent().getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {

				// Keeps read access to the URI after this activity ends, which is what lets the
				// stored URI string be opened later.
				getContentResolver().takePersistableUriPermission(sharedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// The title is the MIME type, an underscore and six random characters, for example
				// "image/png_" followed by six characters.
				String title = CommonUtils.nullToEmpty(sharedMimeType) + "_" + CommonUtils.randomString(6);
				String attachmentFileType = "URI_" + sharedMimeType;
				String name = "";

				database.insertAttachment(title, name, sharedUri.toString(), parent_rowId, table_type,
						attachmentFileType);

			} else {

				// The copy is made while the grant is still held, and the attachment then points
				// at the local file path.
				String path = AttachmentsManager.copyFileFromUri(this, sharedUri, sharedMimeType);

				am.createFileAttachmentFromFile(path);

			}

		} else if (CommonUtils.isNotEmpty(sharedText)) {
			am.openNoteEditor("", sharedText, -1);
		}
		Toast.makeText(this, getString(R.string.AttachmentCreated), Toast.LENGTH_SHORT).show();

		finish();
	}

	/**
	 * Same order as shareAsAppointment: title, permission, create the record, attach or save the
	 * text, open the editor. The goal's title is shortened by getTitleText.
	 */
	private void shareAsGoal() {
		boolean title_ok = CommonUtils.isNotEmpty(sharedText);
		if (!title_ok) {
			promptForTitle(new ResultListener() {

				@Override
				public void onResult(Object result) {
					shareAsGoal();
				}
			});
			return;
		} else {

			if (sharedUri != null && (!DeviceUtils.isSdkAtLeast30())
					&& !PermissionHelper.hasStoragePermissions(ShareReceiver.this)) {
				CommonUtils.logDebug("requestPermission checkExternalStorage");
				PermissionHelper.requestPermission(this, 4405,
						new ResultListener() {
							@Override
							public void onResult(Object result) {
								shareAsGoal();
								CommonUtils.logDebug("on Permission granted");
							}
						}, null);
				return;
			}

			String title = getTitleText();
			String parent_rowId = String.valueOf(database.insertGoal(title, "", "shared", getString(R.string.unsorted),
					0, 1, 0));


			String table_type;

			if (sharedUri != null) {
				table_type = "goals";
				handleAttachment(parent_rowId, table_type);
			}else {
				table_type = "goals";
				saveShared(parent_rowId, table_type);
			}

			openGoal(parent_rowId);
		}
	}

	/**
	 * Text goes into the title when it is one line of at most 50 characters, and into the body
	 * otherwise. For example, "Buy milk" becomes the title, while an 80-character text becomes the
	 * body with an empty title. saveShared is not called, because long text already sits in the
	 * body.
	 */
	private void shareAsNote() {
		boolean title_ok = CommonUtils.isNotEmpty(sharedText);
		if (!title_ok) {
			promptForTitle(new ResultListener() {

				@Override
				public void onResult(Object result) {
					shareAsNote();
				}
			});
			return;
		} else {

			if (sharedUri != null && (!DeviceUtils.isSdkAtLeast30())
					&& !PermissionHelper.hasStoragePermissions(ShareReceiver.this)) {
				CommonUtils.logDebug("requestPermission checkExternalStorage");
				PermissionHelper.requestPermission(this, 4405,
						new ResultListener() {
							@Override
							public void onResult(Object result) {
								shareAsNote();
								CommonUtils.logDebug("on Permission granted");
							}
						}, null);
				return;
			}

			String text = sharedText;
			String title = "";
			String add_txt = "";
			if (text.indexOf("\n") > 0 || sharedText.length() > 50) {
				add_txt = text;
			} else {
				title = text;
			}
			String parent_rowId = String.valueOf(database.addNote(title, add_txt, "", "shared",
					"2010-01-01 00:00:00", false));


			if (sharedUri != null) {
				String table_type = "notes";
				handleAttachment(parent_rowId, table_type);
			}

			openNote(parent_rowId);

		}
	}

	/**
	 * Shortens long text to its first line or its first 50 characters and adds "...". A
	 * 120-character text with a newline at index 20 gives its first 20 characters plus "..."; with
	 * the newline at index 70 it gives the first 50 plus "...". Short single-line text is returned
	 * whole.
	 */
	private String getTitleText() {
		String r = "";
		if (isLongText()) {
			// A newline at index 0 does not count, so text starting with a line break and longer
			// than 50 characters is cut at 50.
			if (sharedText.indexOf("\n") > 0 && sharedText.indexOf("\n") <= 51) {
				r = sharedText.substring(0, sharedText.indexOf("\n"));
			} else {
				r = sharedText.substring(0, 50);
			}
			r += "...";
		} else {
			r = sharedText;
		}

		return r;
	}

	/**
	 * Same order as shareAsGoal, with the creation time taken from the current moment and the
	 * title shortened by getTitleText.
	 */
	private void shareAsTask() {
		boolean title_ok = CommonUtils.isNotEmpty(sharedText);
		if (!title_ok) {
			promptForTitle(new ResultListener() {

				@Override
				public void onResult(Object result) {
					shareAsTask();
				}
			});
			return;
		} else {

			if (sharedUri != null && (!DeviceUtils.isSdkAtLeast30())
					&& !PermissionHelper.hasStoragePermissions(ShareReceiver.this)) {
				CommonUtils.logDebug("requestPermission checkExternalStorage");
				PermissionHelper.requestPermission(this, 4405,
						new ResultListener() {
							@Override
							public void onResult(Object result) {
								shareAsTask();
								CommonUtils.logDebug("on Permission granted");
							}
						}, null);
				return;
			}

			String table_type;

			String now = CommonUtils.currentDateFormatted("yyyy-MM-dd HH:mm:ss", true);

			String title = getTitleText();
			String parent_rowId = String.valueOf(database.addTask(title, "", "Shared", "newTask", 1,
					getString(R.string.unsorted), "", "", "", "", "", now, false));


			if (sharedUri != null) {
				table_type = "tasks";
				handleAttachment(parent_rowId, table_type);
			} else {

				table_type = "tasks";

				saveShared(parent_rowId, table_type);
			}

			openTask(parent_rowId);
		}
	}

	/**
	 * The chooser's answer comes back through onActivityResult under requestCode.
	 */
	private void startSearch(String searchTerm) {
		Intent chooser = new Intent(this, SearchChooser.class);
		chooser.setAction(Intent.ACTION_SEARCH);
		chooser.putExtra(SearchManager.QUERY, searchTerm);

		startActivityForResult(chooser, requestCode);
	}

	/**
	 * Returns the whole shared text only when it is long, so saveShared stores the full text
	 * beside the shortened title.
	 */
	private String getShortText() {
		String r = "";

		if (isLongText()) {
			r = sharedText;
		} else {
			r = "";
		}

		return r;
	}

	/**
	 * For text/plain, the first extra present wins in this order: text, HTML text, e-mail (which
	 * leaves sharedText empty), then phone number. Any other type is read as a stream along with
	 * its MIME type. Returns true when there is text or a URI; otherwise it shows a toast,
	 * finishes and returns false.
	 */
	private boolean readIntent() {
		Intent intent = getIntent();

		if (intent == null) {
			return false;
		} else {
			if (intent.getType().equals("text/plain")) {
				if (intent.hasExtra(Intent.EXTRA_TEXT)) {
					sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				} else if (intent.hasExtra(Intent.EXTRA_HTML_TEXT)) {
					sharedText = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
				} else if (intent.hasExtra(Intent.EXTRA_EMAIL)) {
					// e-mail addresses are not taken over as text
				} else if (intent.hasExtra(Intent.EXTRA_PHONE_NUMBER)) {
					sharedText = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				}
			} else if (intent.hasExtra(Intent.EXTRA_STREAM)) {


				CommonUtils.logDebug("EXTRA_STREAM");

				// An exception while reading the stream extra is only printed, and the MIME type
				// is still read below.
				try {
					Bundle extras = getIntent().getExtras();
					sharedUri = (Uri) extras.get(Intent.EXTRA_STREAM);

					CommonUtils.logDebug("SHARED URI " + sharedUri.getPath());
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				sharedMimeType = CommonUtils.nullToEmpty(intent.getType());

				CommonUtils.logDebug("shared_MIME_TYPE " + sharedMimeType);

			}
		}
		if (CommonUtils.isNotEmpty(sharedText) || sharedUri != null) {
			return true;
		} else {
			Toast.makeText(this, getString(R.string.NothingSelected), Toast.LENGTH_SHORT).show();
			finish();
			return false;
		}

	}

	/**
	 * The touch listener calls shareAsAppointment; the goal, note and task buttons below follow
	 * the same pattern with their own share method.
	 */
	private void setupAppointmentButton() {
		View b = findViewById(R.id.btnAppointment);
		b.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				shareAsAppointment();
			}
		}, null, R.drawable.bg_shape_app_alpha7, R.drawable.bg_shape_orange_w_bb,
				TouchFeedbackListener.defaultSlop));
	}

	private void setupGoalButton() {
		View b = findViewById(R.id.btnGoal);
		b.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				shareAsGoal();
			}
		}, null, R.drawable.bg_shape_app_alpha7, R.drawable.bg_shape_orange_w_bb,
				TouchFeedbackListener.defaultSlop));
	}

	private void setupNoteButton() {
		View n = findViewById(R.id.btnNote);
		n.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				shareAsNote();
			}
		}, null, R.drawable.bg_shape_app_alpha7, R.drawable.bg_shape_orange_w_bb,
				TouchFeedbackListener.defaultSlop));
	}

	private void setupTaskButton() {
		View t = findViewById(R.id.btnTask);
		t.setOnTouchListener(new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				shareAsTask();
			}
		}, null, R.drawable.bg_shape_app_alpha7, R.drawable.bg_shape_orange_w_bb,
				TouchFeedbackListener.defaultSlop));
	}

	/**
	 * Each lookup here needs the layout that onCreate sets just before calling this.
	 */
	private void setupViews() {
		setupTaskButton();
		setupAppointmentButton();
		setupNoteButton();
		setupGoalButton();
		searchEdit = (EditText) findViewById(R.id.edSearch);
		searchEdit.setSingleLine();
		searchEdit.setTextColor(Color.WHITE);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		KeyboardUtil.disableKeyboardOnTouch(searchEdit);

		setupSearchListener();
	}

	/**
	 * True for text over 50 characters or with a newline after its first character. For example,
	 * "a\nb" is long, while "\nabc" is not.
	 */
	private boolean isLongText() {
		if (sharedText.length() > 50 || sharedText.indexOf("\n") > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setupSearchListener() {
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Because && binds tighter than ||, this fires on an Enter key event, or on a
				// search or done action without any event.
				if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE)) {
					String txt = searchEdit.getText().toString();
					startSearch(txt);
					return true;
				}

				return false;
			}
		});
	}



	/**
	 * Passes the row id and the origin "ShareReceiver" to the editor; openGoal and openNote pass
	 * only the row id.
	 */
	public void openAppointment(String id) {

		Intent intent = new Intent(ShareReceiver.this, EditAppointment.class);
		Bundle bundle = new Bundle();
		bundle.putString("RowId", id);
		bundle.putString("origin", "ShareReceiver");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();

	}

	public void openGoal(String id) {

		Intent intent = new Intent(ShareReceiver.this, EditGoal.class);
		Bundle bundle = new Bundle();
		bundle.putString("RowId", id);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();

	}

	public void openNote(String id) {

		Intent intent = new Intent(ShareReceiver.this, EditNote.class);
		Bundle bundle = new Bundle();
		bundle.putString("RowId", id);
		intent.putExtras(bundle);
		startActivity(intent);
		finish();

	}

	public void openTask(String id) {

		Intent intent = new Intent(ShareReceiver.this, EditTask.class);
		Bundle bundle = new Bundle();
		bundle.putString("RowId", id);
		bundle.putString("origin", "ShareReceiver");
		intent.putExtras(bundle);
		startActivity(intent);
		finish();

	}

	/**
	 * Only results for requestCode are handled. Null data leaves the activity open, while a
	 * missing row id or table type finishes it.
	 */
	@Override
	protected void onActivityResult(int requestCode_, int resultCode, Intent data) {
		super.onActivityResult(requestCode_, resultCode, data);


		if (requestCode_ == requestCode) {

			if (data != null) {
				String parent_rowId = data.getStringExtra("STR_ROWID");
				String table_type = data.getStringExtra("STR_TABLE_TYPE");
				if (CommonUtils.isNotEmpty(parent_rowId) && CommonUtils.isNotEmpty(table_type)) {
					handleAttachment(parent_rowId, table_type);
				} else {
					finish();
				}
			}

		}

	}

	/**
	 * The database is opened before AppPrefs and AppController, which both take it. The layout is
	 * set before setupViews looks up its views, and readIntent runs last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = new EgoTimerDatabase(this);
		database.open();


		settings = new AppPrefs(this, database);
		appHelper = new AppController(this, database, settings);

		setRequestedOrientation(settings.getOrientationCode());

		setContentView(R.layout.share_receiver);

		View mainLayout = findViewById(R.id.mainll1);
		mainLayout.setBackgroundResource(R.color.black);

		setupViews();

		boolean ok = readIntent();

		if (!ok)
			finish();


	}

}
