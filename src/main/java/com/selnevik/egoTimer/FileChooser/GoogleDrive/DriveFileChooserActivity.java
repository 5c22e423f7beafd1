/*
 * Lets the user browse Google Drive folders and pick one file, then returns its id, web link and
 * name to the caller. Each opened folder is a fragment that replaces the previous one on the back
 * stack, with the entry named by folder id. Back therefore walks up the folder path, and
 * onBackStackChanged restores currentPath from the top entry's name, or "root" when the stack is
 * empty. currentPath is saved across recreation, and getCloudHelper exposes the CloudUploader
 * created in onCreate.
 */
package com.selnevik.egoTimer.FileChooser.GoogleDrive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.api.services.drive.model.File;
import com.selnevik.egoTimer.Cloud.CloudUploader;
import com.selnevik.egoTimerLight.R;

public class DriveFileChooserActivity extends FragmentActivity implements  FragmentManager.OnBackStackChangedListener {


	private String currentPath;
	private FragmentManager fragmentManager;
	private CloudUploader cloudHelper;

	private void showFolder(String parentId) {
		// Opens currentPath rather than the argument; the only caller passes the same value.
		DriveExplorerFragment fragment = DriveExplorerFragment.newInstance(currentPath);

		// Added without a back-stack entry, so this root view is the base that Back from the first
		// folder returns to.
		fragmentManager.beginTransaction().add(R.id.explorer_fragment, fragment).commit();
	}


	private void returnSelectedFile(File file) {
		Intent intent = new Intent();

        intent.putExtra("gDriveID" ,  file.getId());
        intent.putExtra("googleDriveWebLink" ,  file.getWebViewLink());
        intent.putExtra("googleDriveFilename" ,  file.getName());

		// Only a picked file sets RESULT_OK; leaving by Back does not set a result here.
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

    private void pushFolder(String folderId) {
		DriveExplorerFragment fragment = DriveExplorerFragment.newInstance(folderId);

		// The entry name is the folder id, which onBackStackChanged reads back to restore
		// currentPath and the title.
		fragmentManager.beginTransaction().replace(R.id.explorer_fragment, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(folderId).commit();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// FragmentManager.OnBackStackChangedListener
	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onBackStackChanged() {
		// For example, after opening folder A and then folder B, popping B leaves count 1 and
		// currentPath "A". Popping both gives count 0 and "root".
		currentPath = "root";
		int count = fragmentManager.getBackStackEntryCount();
		if (count > 0) {
			currentPath = fragmentManager.getBackStackEntryAt(count - 1).getName();
		}
		setTitle(currentPath);
	}

    public void onFileSelected(File file) {
        if (file != null) {
            // Set before the folder check, so picking a file also changes currentPath just before
            // the activity finishes.
            currentPath = file.getId();

            if (CloudUploader.isFolder(file)) {
                pushFolder(currentPath);
            } else {
                returnSelectedFile(file);
            }
        } else {
            Toast.makeText(this, R.string.error_selecting_file, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public CloudUploader getCloudHelper() {
        return cloudHelper;
    }

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// android.app.Activity
	// ///////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chooser);

        fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);

		cloudHelper = CloudUploader.getCloudUploader(DriveFileChooserActivity.this, true);

		// On recreation the fragment manager restores the shown fragments itself, so only the path
		// is read back here.
		if (savedInstanceState == null) {
			currentPath = "root";
			showFolder(currentPath);
		} else {
			currentPath = savedInstanceState.getString("path");
		}
		
		setTitle(currentPath);

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "path" key.
		outState.putString("path", currentPath);
	}

}
