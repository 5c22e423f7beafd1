/*
 * Screen that offers to remove the light edition of the app. onCreate inflates the layout, then
 * findViews and setupListeners run in that order, since the listener is attached to the view found
 * first. Tapping that view opens the system uninstall screen for the light package and closes this
 * activity. Pause and resume both use a fade transition.
 */
package com.selnevik.egoTimer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimerLight.R;

public class LightVersionStillInstalledDialog extends Activity {

	public LightVersionStillInstalledDialog() {
	}

	View hateLayout;

	public void findViews() {
		hateLayout = (View) findViewById(R.id.llHate);
	}

	public void uninstallPackage(String packageName) {
		// A "package:" URI names the installed app for ACTION_DELETE; finish closes this screen
		// right after the uninstall screen starts.
		Uri uri = Uri.parse("package:" + packageName);

		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		startActivity(intent);
		finish();
	}

	public void setupListeners() {
		hateLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				uninstallLight();
			}
		});
	}

	public void uninstallLight() {
		uninstallPackage("com.selnevik.egoTimerLight");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppController helper = new AppController(this);

		AppPrefs prefs = new AppPrefs(this);
		setContentView(R.layout.uninstall_light_dialog);

		// findViews must run before setupListeners, or hateLayout is still null when the listener
		// is set.
		findViews();

		setupListeners();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The same fade pair is applied on both pause and resume.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

}
