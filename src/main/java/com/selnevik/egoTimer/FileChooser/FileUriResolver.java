package com.selnevik.egoTimer.FileChooser;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * The Uri of a stored file path: a path on the device ("/...") as a file Uri, anything else (a
 * content Uri kept as text) as it is; null for an empty path.
 */
public class FileUriResolver {

	public static Uri getUri(Context context, String path) {
		if (path == null || path.length() == 0) {
			return null;
		}
		return path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
	}
}
