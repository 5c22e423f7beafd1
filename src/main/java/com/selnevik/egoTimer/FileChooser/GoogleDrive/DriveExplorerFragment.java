package com.selnevik.egoTimer.FileChooser.GoogleDrive;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.google.api.services.drive.model.File;
import com.selnevik.egoTimer.Cloud.CloudUploader;

import java.util.ArrayList;
import java.util.List;

/**
 * One Drive folder of the DriveFileChooserActivity: its files and folders by name (a folder's
 * name ends in "/"); a tap hands the file to the activity's onFileSelected. The folder is read
 * through the activity's CloudUploader off the main thread.
 */
public class DriveExplorerFragment extends ListFragment {

	/**
	 * Kept in the same order as the rows, so a row's position indexes this list.
	 */
	private final List<File> files = new ArrayList<File>();

	public static DriveExplorerFragment newInstance(String folderId) {
		DriveExplorerFragment fragment = new DriveExplorerFragment();
		Bundle args = new Bundle();
		args.putString("folderId", folderId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null helper makes the background step return null, so the list stays empty.
		final CloudUploader cloudHelper = ((DriveFileChooserActivity) getActivity()).getCloudHelper();
		final String folderId = getArguments().getString("folderId");

		// Listing a folder waits on the account token and the network, so it runs off the main
		// thread.
		new AsyncTask<Void, Void, List<File>>() {
			@Override
			protected List<File> doInBackground(Void... params) {
				return cloudHelper == null ? null : cloudHelper.listFolder(folderId);
			}

			@Override
			protected void onPostExecute(List<File> result) {
				// The fragment may have been detached by the time the listing ends. A failed
				// listing (null) leaves the list as it was.
				if (result != null && isAdded()) {
					showFiles(result);
				}
			}
		}.execute();
	}

	private void showFiles(List<File> result) {
		files.clear();
		files.addAll(result);
		List<String> names = new ArrayList<String>();
		for (File file : files) {
			// The "/" only marks folders for the user; a selection hands over the File from files,
			// not the shown name.
			names.add(CloudUploader.isFolder(file) ? file.getName() + "/" : file.getName());
		}
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((DriveFileChooserActivity) getActivity()).onFileSelected(files.get(position));
	}
}
