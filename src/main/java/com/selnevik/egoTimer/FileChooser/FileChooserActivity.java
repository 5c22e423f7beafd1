package com.selnevik.egoTimer.FileChooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks a file by browsing the file system, for devices without the system document picker
 * (ImportExport's legacy chooser). Starts in the "pathextra" folder, or the external storage when
 * there is none; a folder opens, ".." goes up, a file is returned as the result's data and its
 * "absolutePath" extra.
 */
public class FileChooserActivity extends ListActivity {

	private File currentDir;
	/**
	 * Lists the entries in the same order as the rows, so a row's position indexes this list.
	 */
	private final List<File> entries = new ArrayList<File>();

	private void showDir(File dir) {
		currentDir = dir;
		entries.clear();
		List<String> names = new ArrayList<String>();
		// The root folder has no parent, so it gets no ".." row.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles gives null for a folder that can't be read; then only ".." is shown.
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorted by path, so folders and files are mixed in name order.
			Arrays.sort(files);
			for (File f : files) {
				entries.add(f);
				names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		setTitle(dir.getAbsolutePath());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = entries.get(position);
		// ".." is the parent folder itself, so tapping it opens the parent folder here.
		if (f.isDirectory()) {
			showDir(f);
			return;
		}
		Intent result = new Intent();
		result.setData(Uri.fromFile(f));
		result.putExtra("absolutePath", f.getAbsolutePath());
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String start = getIntent().getStringExtra("pathextra");
		// Without "pathextra" the browser starts in the external storage folder.
		showDir(start != null ? new File(start) : Environment.getExternalStorageDirectory());
	}
}
