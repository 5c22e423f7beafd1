package com.selnevik.egoTimer.Cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.FileChooser.FileUriResolver;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Sync.GoogleSyncManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Drive for attachments and drawings: uploads a file and gives its Drive id, and lists a
 * folder for the Drive file chooser. The OAuth token of the Drive account comes from the device's
 * AccountManager when a request is made, so requests run off the main thread.
 */
public class CloudUploader {

	public enum UploadType {
		Attachments, Drawings
	}

	/**
	 * Passed to blockingGetAuthToken as the token type: the Drive scope behind the "oauth2:"
	 * prefix, which Google accounts read as an OAuth scope request.
	 */
	static final String DRIVE_SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
	static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

	Context context;
	String accountName;
	boolean interactive;

	/**
	 * interactive: the caller is a screen, which may show the account's consent screen. With
	 * uploadPending, every attachment and drawing of the app not yet on Drive is uploaded at once
	 * and its Drive id stored.
	 */
	public CloudUploader(Context context, String accountName, boolean interactive, boolean uploadPending) {
		this.context = context;
		this.accountName = accountName;
		this.interactive = interactive;

		// The uploads run inside the constructor, so with uploadPending set the constructor itself
		// makes network calls and must not be called on the main thread.
		if (uploadPending) {
			uploadPendingFiles("ass_attachments", UploadType.Attachments);
			uploadPendingFiles("ass_notes", UploadType.Drawings);
		}
	}

	/**
	 * The uploader of the Drive account (see getAccountName), or null when the device has no
	 * Google account.
	 */
	public static CloudUploader getCloudUploader(Context context, boolean interactive) {
		String accountName = getAccountName(new AppController(context), new AppPrefs(context));
		// "NO_ACCOUNTS" is the marker getAccountName returns when the device has no Google
		// account.
		if (accountName.equals("NO_ACCOUNTS")) {
			return null;
		}
		return new CloudUploader(context, accountName, interactive, false);
	}

	/**
	 * The account chosen for Drive while it is on the device, else the device's first Google
	 * account; "NO_ACCOUNTS" when there is none.
	 */
	public static String getAccountName(AppController appController, AppPrefs prefs) {
		Account[] accounts = appController.getGoogleAccounts();
		String saved = prefs.getGoogleDriveAccount();
		// A saved account that has since been removed from the device matches nothing here and
		// falls through to the first Google account.
		for (Account account : accounts) {
			if (account.name.equals(saved)) {
				return saved;
			}
		}
		if (accounts.length > 0) {
			return accounts[0].name;
		}
		return "NO_ACCOUNTS";
	}

	public static boolean isFolder(File file) {
		return FOLDER_MIME_TYPE.equals(file.getMimeType());
	}

	/**
	 * A Drive client with the account's current token, or null when no token can be had.
	 */
	Drive getDrive() {
		try {
			Account account = new Account(accountName, "com.google");
			// Blocks until the token arrives, so this is only for background threads. A caller
			// that is not interactive asks for a notification when the token needs the user's
			// consent; a null token then gives no client.
			String token = AccountManager.get(context).blockingGetAuthToken(account, DRIVE_SCOPE, !interactive);
			if (token == null) {
				return null;
			}
			GoogleCredential credential = new GoogleCredential().setAccessToken(token);
			return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
					.setApplicationName("egoTimer")
					.setRootUrl(GoogleSyncManager.getApiRootUrl(context, Drive.DEFAULT_ROOT_URL)).build();
		} catch (Exception e) {
			// Any failure becomes a null client, so callers only check for null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uploads the file behind uri into the Drive root and returns its Drive id; null when it
	 * could not be read or sent.
	 */
	public String uploadFile(Context ctx, Uri uri, UploadType uploadType) {
		Drive drive = getDrive();
		if (drive == null) {
			return null;
		}
		try {
			// The Drive name is the Uri's last path segment as it stands.
			String name = uri.getLastPathSegment();
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			// When the extension gives no mime type, drawings are sent as PNG and anything else as
			// raw bytes.
			if (mimeType == null) {
				mimeType = uploadType == UploadType.Drawings ? "image/png" : "application/octet-stream";
			}
			InputStream in = ctx.getContentResolver().openInputStream(uri);
			try {
				File metadata = new File().setName(name).setMimeType(mimeType);
				File uploaded = drive.files().create(metadata, new InputStreamContent(mimeType, in))
						.setFields("id").execute();
				return uploaded.getId();
			} finally {
				// The stream is closed even when the upload throws.
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The files and folders in the Drive folder ("root" for the top), folders first, then by name;
	 * null when Drive could not be read.
	 */
	public List<File> listFolder(String folderId) {
		Drive drive = getDrive();
		if (drive == null) {
			return null;
		}
		List<File> files = new ArrayList<File>();
		try {
			String pageToken = null;
			do {
				// Trashed files are left out; ordering by "folder,name" puts folders before files,
				// each group by name.
				com.google.api.services.drive.model.FileList page = drive.files().list()
						.setQ("'" + folderId + "' in parents and trashed = false")
						.setFields("nextPageToken, files(id, name, mimeType, webViewLink)")
						.setOrderBy("folder,name").setPageToken(pageToken).execute();
				// A page without files adds nothing instead of failing.
				files.addAll(page.getFiles() == null ? Collections.<File>emptyList() : page.getFiles());
				pageToken = page.getNextPageToken();
			} while (CommonUtils.isNotEmpty(pageToken));
		} catch (Exception e) {
			e.printStackTrace();
			// A failure on any page drops the pages already read; the caller gets null, not a
			// partial list.
			return null;
		}
		return files;
	}

	/**
	 * Row ids and paths are read first and the cursor closed before any upload starts. Column 0 is
	 * the row id, column 1 the stored path. A failed upload leaves the row without a Drive id, so
	 * the next run with uploadPending tries it again.
	 */
	private void uploadPendingFiles(String table, UploadType uploadType) {
		EgoTimerDatabase db = new EgoTimerDatabase(context);
		db.open();
		Cursor c = db.getFilesWithoutDriveId(table);
		List<String> ids = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
				paths.add(c.getString(1));
			}
			c.close();
		}
		for (int i = 0; i < ids.size(); i++) {
			String path = paths.get(i);
			// An empty path gives a null Uri; uploadFile then ends in its catch and returns null,
			// and the row stays pending.
			Uri uri = FileUriResolver.getUri(context, path);
			String driveId = uploadFile(context, uri, uploadType);
			if (driveId != null) {
				// Attachment rows and drawing rows keep their Drive ids in different places,
				// picked by uploadType.
				if (uploadType == UploadType.Attachments) {
					db.updateAttachmentDriveId(ids.get(i), driveId);
				} else {
					db.updateDrawingDriveId(ids.get(i), driveId);
				}
			}
		}
	}
}
