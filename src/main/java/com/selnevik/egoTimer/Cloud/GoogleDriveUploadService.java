/*
 * Runs Drive uploads on the background worker of WakefulIntentService. An intent with
 * "uploadfilesnotuploaded" resolves the Drive account and passes it to a new CloudUploader. An
 * intent with "uploadFile" resolves that path to a Uri and uploads it as an attachment or drawing.
 * It then stores the returned Drive id on the database row named in the intent.
 */
package com.selnevik.egoTimer.Cloud;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selnevik.egoTimer.Cloud.CloudUploader.UploadType;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.FileChooser.FileUriResolver;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;

public class GoogleDriveUploadService extends WakefulIntentService {

	public GoogleDriveUploadService() {
		super(GoogleDriveUploadService.class.getSimpleName());
	}

	private void uploadAccountFiles(String accountName) {

		// The new uploader is not kept after it is constructed.
		new CloudUploader(GoogleDriveUploadService.this, accountName, false, true);

	}

	private void uploadFile(String filePath, Intent intent) {
		// A null uploader, an unresolved Uri or a null Drive id each ends the upload quietly, with
		// nothing written to the database.
		CloudUploader cloudUploader = CloudUploader.getCloudUploader(GoogleDriveUploadService.this, false);

		if (cloudUploader != null) {
			Uri uri = FileUriResolver.getUri(this, filePath);

			if (uri != null) {
				UploadType uploadType = getUploadType(intent);

				String driveId = cloudUploader.uploadFile(getApplicationContext(), uri, uploadType);

				if (driveId != null) {
					EgoTimerDatabase dba = new EgoTimerDatabase(GoogleDriveUploadService.this);
					dba.open();
					String dbRowId = getAssociatedRowId(intent);
					if (CommonUtils.isNotEmpty(dbRowId)) {
						// Only these two types get a Drive id written back, and only when the row
						// id is non-empty.
						if (uploadType == UploadType.Attachments) {
							dba.updateAttachmentDriveId(dbRowId, driveId);
						} else if (uploadType == UploadType.Drawings) {
							dba.updateDrawingDriveId(dbRowId, driveId);
						}
					}
				}
			}
		}
	}

	private String getAssociatedRowId(Intent intent) {
		String ret = "";
		if (intent.hasExtra("uploadType")) {
			ret = intent.getStringExtra("att_associatedRowId");
		}
		return ret;
	}

	private UploadType getUploadType(Intent intent) {
		// Defaults to Attachments. Only an exact match of the enum name (e.g. "Drawings") switches
		// the type, so a missing or misspelled value uploads as an attachment.
		UploadType uploadType = UploadType.Attachments;
		if (intent.hasExtra("uploadType")) {
			String type = intent.getStringExtra("uploadType");
			if (type != null && type.equals(UploadType.Drawings.toString())) {
				uploadType = UploadType.Drawings;
			}
		}
		return uploadType;
	}

	@Override
	protected void doWork(Intent intent) {

		Log.d("BG", "uploadFilesToGoogleDriveNotYetUploaded");

		if (intent != null) {
			// The bulk flag is checked first, so an intent carrying both extras never uploads its
			// single file.
			if (intent.hasExtra("uploadfilesnotuploaded")) {
				AppController appController = new AppController(GoogleDriveUploadService.this);
				AppPrefs prefs = new AppPrefs(GoogleDriveUploadService.this);
				String accountName = CloudUploader.getAccountName(appController, prefs);
				// An empty name or the NO_ACCOUNTS marker means there is no account to upload to,
				// so nothing runs.
				if (CommonUtils.isNotEmpty(accountName) && !accountName.equals("NO_ACCOUNTS")) {
					uploadAccountFiles(accountName);
				}
			} else if (intent.hasExtra("uploadFile")) {
				String filePath = intent.getStringExtra("uploadFile");
				if (CommonUtils.isNotEmpty(filePath)) {
					uploadFile(filePath, intent);
				}
			}
		}

	}
}
