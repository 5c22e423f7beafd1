package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimerLight.R;

import java.util.Calendar;

public class About extends Activity {

	AppController licenseChecker;
	TextView tv2;

	/**
	 * Picks the edition label. The setting check with argument 0 is tested first. Otherwise the
	 * is_light resource decides: only the text "false", in any case, gives the second label, and
	 * any other value falls through to the last one. It reads licenseChecker, so it can only run
	 * after onCreate has set that field.
	 */
	private String getEditionName() {
		if (licenseChecker.isSettingEnabled(0)) {
			return "isoTimer Free Version";
		} else {
			if (getString(R.string.is_light).equalsIgnoreCase("false")) {
				return "isoTimer Plus";
			}
		}

		return "isoTimer Plus Upgrade";
	}

	Calendar calendar = Calendar.getInstance();
	int currentYear = calendar.get(Calendar.YEAR);

	private String copyrightText = "\n\n" + Html.fromHtml("\u00a9") + " isoTimer " + Integer.toString(currentYear)
			+ "  \n\n\n\n";

	String iconsCredit = "Icons provided by http://glyphish.com under the CC Attribution 4.0 License.";

	public void showTitle() {

		String title = getString(R.string.About);
		ToolbarButtons.setTitle(this, title, null);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The orientation is requested before the layout is inflated, and the controller is
		// created before getEditionName runs below.
		AppPrefs prefs = new AppPrefs(this);
		licenseChecker = new AppController(this);
		setRequestedOrientation(prefs.getOrientationCode());
		setContentView(R.layout.about);

		showTitle();

		tv2 = (TextView) findViewById(R.id.txtAbout);
		StringBuffer sb = new StringBuffer().append(getEditionName()).append(", Version ")
				.append(DeviceUtils.getAppVersionName(this)).append("\n\n").append(copyrightText).append("\n\n\n\n")
				.append("This software includes work licenced under the Apache License: http://www.apache.org/licenses/\n\n")
				.append("\n\n").append(iconsCredit).append("\n\n\n\n\n\n");

		tv2.setText(sb.toString());

	}

}
