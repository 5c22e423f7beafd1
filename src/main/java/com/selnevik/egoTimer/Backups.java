/*
 * Activity screen for making, listing, restoring and deleting database backups. onCreate builds
 * the helpers and opens the database, and onResume calls showListOrExit, which either rebuilds the
 * backup list or hands off to the freemium screen. The list pairs files in the app's external
 * backup folder with backup records from the database. Restores go through two confirm dialogs,
 * then RestoreTask or restoreBackup, and end in reopening the database and syncAndRefresh.
 * Document picker results come back through onActivityResult under request codes 192 (open) and
 * 193 (create).
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Cloud.CloudSync2.SyncTable;
import com.selnevik.egoTimer.Helpers.AppPrefs.SyncSource;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.Sync.GoogleSyncManager;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.monetization.PrefKey;
import com.selnevik.egoTimerLight.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Backups extends Activity {

	LayoutInflater inflater;
	EgoTimerDatabase database;
	DbBackupHelper backupManager;
	AppController settingsStore;
	com.selnevik.egoTimer.Helpers.AppPrefs appSettings;

	int textColor;
	/**
	 * The most recent toast is held here so each new message can cancel the one still on screen
	 * instead of queuing behind it.
	 */
	Toast lastToast;

	/**
	 * Called with the Uri the user picked in the create-document picker (request 193). The stream
	 * comes from the content resolver and is passed to the backup helper to write into. An
	 * IOException is only printed, so the user sees no message on failure.
	 */
	private void writeBackupToUri(final Uri uri) {
		try {
			android.content.ContentResolver resolver = getContentResolver();
			OutputStream outptstream = resolver.openOutputStream(uri);
			backupManager.writeDatabaseTo(outptstream);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores from a stream picked through the open-document picker. The stream is closed in the
	 * finally block whether the restore succeeded, failed or threw.
	 */
	private void restoreBackup(final InputStream inputStream) {

		CommonUtils.logDebug("restoreBackupFromSAF");
		boolean success = false;
		try {

			success = backupManager.restoreDatabaseFromStream(this, inputStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Toast toast;
		if (!success) {
			toast = Toast.makeText(this, "Backup Error", Toast.LENGTH_SHORT);
		} else {
			lastToast = Toast.makeText(this, getString(R.string.RestoreSuccessful), Toast.LENGTH_SHORT);
			toast = lastToast;
		}
		toast.show();
		// The success path uses the same reopen, reload and sync steps as
		// RestoreTask.onPostExecute, because the database was replaced under the open connection.
		if (success) {
			database.open();
			settingsStore = new AppController(this);
			appSettings = new com.selnevik.egoTimer.Helpers.AppPrefs(this);
			database.ensureCloudIdColumns();
			syncAndRefresh();
		}
	}

	/**
	 * The picker result returns to onActivityResult under request code 193, which writes the
	 * backup to the chosen Uri.
	 */
	private void startCreateDocument(String title) {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_TITLE, title);

		startActivityForResult(intent, 193);
	}

	/**
	 * The database record is removed only when the file itself was deleted; if deleteFile fails,
	 * nothing changes and no message is shown. Rows built from files without a record pass an
	 * empty id.
	 */
	private void deleteBackup(final String id, final String filePath) {
		if (backupManager.deleteFile(filePath)) {
			database.deleteBackup(id);
			if (lastToast != null) {
				lastToast.cancel();
			}
			lastToast = Toast.makeText(this, getString(R.string.FileDeleted), Toast.LENGTH_SHORT);
			lastToast.show();
			showListOrExit();
		}
	}

	/**
	 * Shows the file name with its prefix stripped. For example "isoTimer_Backup__X" loses the
	 * prefix to give "_X", and the leading underscore check then leaves "X". Names made by
	 * createBackup carry that extra underscore.
	 */
	private View buildBackupRow(final String id, String fileName, final String filePath) {
		View convertView = inflater.inflate(R.layout.list_item_task, null);

		TextView listField1 = (TextView) convertView.findViewById(R.id.listField1);
		View btnDel = convertView.findViewById(R.id.btnDel);

		String backupPrefix = "isoTimer_Backup_";
		if (!fileName.startsWith(backupPrefix)) {
			backupPrefix = "egoTimer_Backup_";
			if (fileName.startsWith(backupPrefix)) {
				fileName = fileName.replace(backupPrefix, "");
			}
		} else {
			fileName = fileName.replace(backupPrefix, "");
		}
		if (fileName.charAt(0) == '_') {
			fileName = fileName.substring(1);
		}

		listField1.setText(fileName);
		listField1.setTextColor(this.textColor);

		// The trimmed name is captured for both listeners so the dialogs show the same text as the
		// row.
		final String title = fileName;
		listField1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the two-step confirmation, so this first dialog only leads to a second
				// one.
				confirmRestoreFile(title, filePath, true);
			}
		});

		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete(id, title, filePath);
			}
		});

		return convertView;
	}

	/**
	 * Premium users also get a create-document picker, titled with the prefix, an extra
	 * underscore, the year, the month name, the day and the time. The internal backup task below
	 * runs for every user either way.
	 */
	private void createBackup() {
		if (new DeviceUtils(Backups.this).isPremium()) {
			String title = "isoTimer_Backup_" + "_" + CommonUtils.currentDateFormatted("yyyy", false) + "_"
					+ settingsStore.getMonthName(CommonUtils.getCalendarField(Calendar.MONTH, false), false)
					+ CommonUtils.currentDateFormatted("dd", false) + "_"
					+ CommonUtils.currentDateFormatted("HH_mm_ss", false);
			startCreateDocument(title);
		}
		// The progress dialog is shown in onPreExecute and dismissed in onPostExecute, both on the
		// UI thread, while the backup itself runs in the background.
		new AsyncTask<String, Void, Boolean>() {
			private final ProgressDialog progressDialog = new ProgressDialog(Backups.this);

			@Override
			protected Boolean doInBackground(String... params) {
				// Passes false here, whereas both restore paths call createBackup(true) just
				// before overwriting the database.
				return backupManager.createBackup(false);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (success) {
					if (lastToast != null) {
						lastToast.cancel();
					}
					lastToast = Toast.makeText(Backups.this, getString(R.string.BackupSuccessful), Toast.LENGTH_SHORT);
					lastToast.show();
					// Goes through showListOrExit so the new file appears in the list, or the
					// freemium screen opens instead.
					showListOrExit();
				} else {
					if (lastToast != null) {
						lastToast.cancel();
					}
					lastToast = Toast.makeText(Backups.this, getString(R.string.BackupFailed), Toast.LENGTH_SHORT);
					lastToast.show();
				}
			}

			@Override
			protected void onPreExecute() {
				progressDialog.setMessage(getString(R.string.BackupRunning));
				progressDialog.show();
			}
		}.execute();
	}

	/**
	 * Restores from a file path in the background, after first making a backup of the current
	 * database with createBackup(true). A null path returns false without backing anything up.
	 */
	private class RestoreTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog progressDialog = new ProgressDialog(Backups.this);

		@Override
		protected Boolean doInBackground(String... params) {
			String filePath = params[0];
			if (filePath != null) {
				backupManager.createBackup(true);
				return restoreFromFile(filePath);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (success) {
				if (lastToast != null) {
					lastToast.cancel();
				}
				lastToast = Toast.makeText(Backups.this, getString(R.string.RestoreSuccessful), Toast.LENGTH_SHORT);
				lastToast.show();
				// The restore replaced the database underneath the open connection, so it is
				// reopened (also for the controller and settings, which hold their own) and the
				// cloud columns are ensured before any table is read again.
				database.open();
				settingsStore = new AppController(Backups.this);
				appSettings = new com.selnevik.egoTimer.Helpers.AppPrefs(Backups.this);
				database.ensureCloudIdColumns();
				syncAndRefresh();
			} else {
				if (lastToast != null) {
					lastToast.cancel();
				}
				lastToast = Toast.makeText(Backups.this, getString(R.string.RestoreFailed), Toast.LENGTH_SHORT);
				lastToast.show();
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.BackupRunning));
			progressDialog.show();
		}
	}

	// Return true if Success
	private boolean restoreFromFile(final String filePath) {

		try {
			File from = getDatabasePath("data");
			if (from != null && from.exists()) {
				File to = new File(filePath);
				backupManager.restoreDatabase(this, to);
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The picker result returns to onActivityResult under request code 192, which opens the stream
	 * and starts confirmRestore.
	 */
	private void startOpenDocument() {
		CommonUtils.logDebug("OpenBackupFromSAF");
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.setType("*/*");

		startActivityForResult(intent, 192);
	}

	private void closeScreen() {
		finish();
	}

	/**
	 * Rebuilds the list from scratch. If listFiles returns null the folder is missing or
	 * unreadable, and the list is left empty. Files that have a database record come first, in
	 * cursor order, matched by absolute path. A second pass adds unrecorded files whose names
	 * carry either backup prefix, with an empty id.
	 */
	private void refreshBackupList() {
		final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.llHolder);
		viewGroup.removeAllViews();

		List<File> checkedFiles = new ArrayList<File>();

		final File dirFiles = new File(getExternalFilesDir(null), "/isoTimer/Backups/");
		final File[] filesAndroid = dirFiles.listFiles();

		if (filesAndroid == null)
			return;

		Cursor c = database.getBackups();
		if (c != null) {
			while (!c.isAfterLast()) {
				final String id = c.getString(c.getColumnIndex("_id"));
				String path = c.getString(c.getColumnIndex("path"));

				for (File f : filesAndroid) {
					String name = f.getName();
					String fileFromDb = f.getAbsolutePath();
					if (fileFromDb.equals(path)) {
						final View convertView = buildBackupRow(id, name, fileFromDb);
						viewGroup.addView(convertView);
						// Matched files are remembered so the second pass does not add them again.
						checkedFiles.add(f);
					}
				}
				c.moveToNext();
			}
			c.close();
		}

		for (File f : filesAndroid) {
			if (!checkedFiles.contains(f)) {
				String name = f.getName();
				if (name.startsWith("isoTimer_Backup_") || name.startsWith("egoTimer_Backup_")) {
					final View convertView = buildBackupRow("", name, f.getAbsolutePath());
					viewGroup.addView(convertView);
				}
			}
		}
	}

	/**
	 * After a restore, cloud sync state is reset. Cloud tables are touched, and automatic cloud
	 * sync is turned off, with its last-sync time set back to a fixed early value. Tables are then
	 * initialised.
	 */
	private void syncAndRefresh() {

		clearCloudData();
		if (appSettings.isAutoSyncCloud()) {
			appSettings.setAutoSync(SyncSource.Cloud, false);
			appSettings.setLastCloudSync("2010-01-01 00:00:00");
		}

		database.initTables();
		// With the calendar provider enabled, the list is not refreshed here. Instead, if any
		// accounts exist, an indeterminate progress dialog is shown and the account sync starts
		// asynchronously.
		if (appSettings.isCalendarProviderEnabled()) {
			GoogleSyncManager gSyncManager = new GoogleSyncManager(this, true);
			if (gSyncManager.hasAccounts()) {
				ProgressDialog.show(this, "", getString(R.string.LoadingCalendarList), true);
				gSyncManager.syncAccountsAsync();
			}
		} else {
			showListOrExit();
		}
	}

	/**
	 * The create button is wired for every user. The open-and-restore button is made visible and
	 * wired only for premium users; otherwise it keeps whatever visibility the layout gives it.
	 */
	private void setupButtons() {

		int pressed = ViewStyler.getAlphaBackground();
		int unpressed = ViewStyler.getSelectorBackground();

		TextView createBackup = (TextView) findViewById(R.id.txtCreateBackup);
		ViewStyler.styleButtonText(createBackup);
		createBackup.setOnTouchListener(
				new TouchFeedbackListener(new ResultListener() {
					@Override
					public void onResult(Object result) {
						createBackup();
					}
				}, pressed, unpressed));

		TextView txtOpenRestoreBackup = (TextView) findViewById(R.id.txtOpenRestoreBackup);
		ViewStyler.styleButtonText(txtOpenRestoreBackup);
		if (new DeviceUtils(Backups.this).isPremium()) {
			txtOpenRestoreBackup.setVisibility(View.VISIBLE);
			txtOpenRestoreBackup.setOnTouchListener(
					new TouchFeedbackListener(new ResultListener() {
						@Override
						public void onResult(Object result) {
							startOpenDocument();

						}
					}, pressed, unpressed));
		}
	}

	/**
	 * Called from onResume and after each backup, delete and sync. While the FreemiumLocked
	 * monetization check applies, the screen opens the freemium flow and closes instead of listing
	 * backups.
	 */
	private void showListOrExit() {
		if (!settingsStore.shouldMonetize(PrefKey.FreemiumLocked)) {
			refreshBackupList();
		} else {
			settingsStore.openFreemium();
			finish();
		}
	}

	/**
	 * Calls touchTable on the table of every sync table except the events and calendars tables,
	 * which are skipped by name.
	 */
	private void clearCloudData() {
		for (SyncTable table : SyncTable.values()) {
			String tableName = CloudSync2.getTableName(table);
			if (tableName.equals("isotimer_events"))
				continue;
			if (tableName.equals("isotimer_calendars"))
				continue;
			database.touchTable(tableName);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helpers are built before the database is opened, and setContentView must run before
		// any findViewById below.
		this.settingsStore = new AppController(this);
		this.appSettings = new com.selnevik.egoTimer.Helpers.AppPrefs(this);
		this.inflater = LayoutInflater.from(this);
		this.backupManager = new DbBackupHelper(this);
		this.database = new EgoTimerDatabase(this);

		this.database.open();

		setRequestedOrientation(appSettings.getOrientationCode());

		setContentView(R.layout.backup);

		this.textColor = ViewStyler.getGrayTextColor();
		final View topLayout = findViewById(R.id.mainll1);
		topLayout.setBackgroundResource(Settings.getSettingsBackground2());
		ViewHelpers.setHorizontalPadding(topLayout, appSettings, this);

		showTitleBar();
		setupButtons();

		// A non-premium user without storage permission gets a permission request (code 4405) and
		// the activity finishes at once. The listener passed in calls recreate.
		if (!new DeviceUtils(Backups.this).isPremium()) {
			if (!PermissionHelper.hasStoragePermissions(this)) {
				PermissionHelper.requestPermission(this, 4405, new ResultListener() {
					@Override
					public void onResult(Object result) {
						recreate();
					}
				}, null);
				finish();
			}
		}

	}

	public void showTitleBar() {
		ResultListener backFromTitleListener = new ResultListener() {
			@Override
			public void onResult(Object result) {
				closeScreen();
			}
		};
		ToolbarButtons.setTitle(this, getString(R.string.Backups), backFromTitleListener);
	}

	/**
	 * Two-step confirmation: with firstTry true, accepting only opens the same dialog again with
	 * firstTry false. Accepting that one makes a backup of the current data on the UI thread and
	 * then restores from the stream.
	 */
	public void confirmRestore(final InputStream in, final boolean firstTry) {
		final ConfirmDialog confirmDialog = new ConfirmDialog(this, ViewHelpers.getRobotoBold(this));
		String title = getString(R.string.RestoreThisBackup);
		String text = "";
		ResultListener yepListener = new ResultListener() {
			@Override
			public void onResult(Object result) {

				if (!firstTry) {
					backupManager.createBackup(true);
					restoreBackup(in);
				} else {
					confirmRestore(in, false);
				}

				confirmDialog.dismiss();
			}
		};
		ResultListener nopeListener = new ResultListener() {
			@Override
			public void onResult(Object result) {
				confirmDialog.dismiss();
			}
		};
		confirmDialog.createDialog(title, text, yepListener, nopeListener);
		confirmDialog.show();
	}

	public void confirmDelete(final String id, final String name, final String path) {
		final ConfirmDialog confirmDialog = new ConfirmDialog(this, ViewHelpers.getRobotoBold(this));
		String title = getString(R.string.DeleteThisBackup);
		String text = name;
		ResultListener yepListener = new ResultListener() {
			@Override
			public void onResult(Object result) {
				deleteBackup(id, path);
				confirmDialog.dismiss();
			}
		};
		ResultListener nopeListener = new ResultListener() {
			@Override
			public void onResult(Object result) {
				confirmDialog.dismiss();
			}
		};
		confirmDialog.createDialog(title, text, yepListener, nopeListener);
		confirmDialog.show();
	}

	/**
	 * Same two-step confirmation as confirmRestore, but the second acceptance launches
	 * RestoreTask, which makes its own backup in the background before restoring.
	 */
	public void confirmRestoreFile(final String name, final String path, final boolean firstTry) {
		final ConfirmDialog confirmDialog = new ConfirmDialog(this, ViewHelpers.getRobotoBold(this));
		String title = getString(R.string.RestoreThisBackup);
		String text = name;
		ResultListener yepListener = new ResultListener() {
			@Override
			public void onResult(Object result) {
				if (!firstTry) {
					new RestoreTask().execute(path);
				} else {
					confirmRestoreFile(name, path, false);
				}

				confirmDialog.dismiss();
			}
		};
		ResultListener nopeListener = new ResultListener() {
			@Override
			public void onResult(Object result) {
				confirmDialog.dismiss();
			}
		};
		confirmDialog.createDialog(title, text, yepListener, nopeListener);
		confirmDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		InputStream inputStream;

		// Codes 0, 1 and 2 start different Google sync actions after a successful result. Codes
		// 192 and 193 are the open-document and create-document picker results.
		switch (requestCode) {
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				GoogleSyncManager gSyncManager = new GoogleSyncManager(this, false);
				gSyncManager.syncAccountsAsync();
			}
			break;

		case 1:
			if (resultCode == Activity.RESULT_OK) {
				GoogleSyncManager gSyncManager = new GoogleSyncManager(this, false);
				gSyncManager.syncCalendarsIfOnline();
			}
			break;

		case 0:
			if (resultCode == Activity.RESULT_OK) {
				GoogleSyncManager gSyncManager = new GoogleSyncManager(this, false);
				gSyncManager.syncAllAccounts();
			}
			break;

		/*
		 * backups
		 */

		case 192:
			// A missing Uri or a null stream shows a generic error toast. An exception while
			// opening the stream is only printed.
			if (resultCode == RESULT_OK && intent != null) {
				CommonUtils.logDebug("ONACTIVITY RESULT BACKUP");

				Uri selectedFile = intent.getData();
				if (selectedFile == null) {
					Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
				} else {
					try {
						inputStream = getContentResolver().openInputStream(selectedFile);
						if (inputStream != null) {
							confirmRestore(inputStream, true);
						} else {
							Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;

		case 193:
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					if (intent.getData() != null) {
						Uri uri = intent.getData();
						writeBackupToUri(uri);
					}

				}
			}
			break;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// The same fade transition is applied when leaving and returning to this screen.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results are forwarded to PermissionHelper.
		PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		// The list is rebuilt on every return to this screen, such as after a picker closes.
		showListOrExit();

	}

}
