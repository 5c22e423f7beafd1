/*
 * Lets the user enter a promo code and unlocks the premium feature when a server confirms it. The
 * keyboard's Enter or Done action, or the OK button, calls submitLicenseKey, which hands a
 * non-empty code to checkPromoCode. That method rejects codes after a fixed cutoff time or after
 * five attempts in the process; otherwise, if the device is online, it calls validateOnServer. The
 * server call runs on an AsyncTask, posts to the check URL with the encoded code appended, and
 * treats an exact "VALID" body as success, which sets the premium prefs and closes the screen.
 */
package com.selnevik.egoTimer.SideActivities;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class UnlockFullVersion extends Activity {

	EgoTimerDatabase db;
	AppPrefs prefs;
	EditText licenseKeyField;

	private boolean isNonEmpty(String string) {
		return CommonUtils.isNotEmpty(string);
	}

	/**
	 * Sets both the premium flag and the promo-unlocked marker, confirms with a toast and closes
	 * the screen.
	 */
	private void unlockFeature() {
		prefs.setPremium(true);
		prefs.markPromoCodeUnlocked();
		String txt = getString(R.string.FeatureUnlocked);
		Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Static, so the count is shared by every instance and survives reopening the screen until the
	 * process ends; nothing here resets it.
	 */
	public static int promoAttempts;

	private void checkPromoCode(String promo) {

		// Counted before the checks, so attempts 1 to 5 may reach the server and the sixth shows
		// "Try again later."; attempts after the cutoff are counted as well.
		promoAttempts++;
		String msg = "";
		// A fixed epoch-millisecond cutoff is checked first, so once it has passed no other check
		// runs.
		if (System.currentTimeMillis() > 1470002400000L) {
			msg = "The promotion has ended.";
		} else if (promoAttempts > 5) {
			msg = "Try again later.";

		} else {
			DeviceUtils utils = new DeviceUtils(this);

			// The no-connection message is the default. It is replaced by the error text for an
			// empty code, and never shown when the code is sent, because that path returns before
			// the toast.
			msg = getString(R.string.NoInternetConnectionAvailable);
			if (isNonEmpty(promo))
			{
				if (utils.isOnline()) {
					validateOnServer(promo);
					return;
				}
			} else {
				msg = getString(R.string.Error);

			}

		}

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Sends a POST with an empty body and returns the response body decoded as UTF-8, or an empty
	 * string on any exception. HttpURLConnection throws from getInputStream for HTTP error
	 * statuses, so those also come back empty, which the caller treats as not valid.
	 */
	public static String postRequest(String link) {

		URL url;
		String response = "";
		InputStream is = null;
		try {
			url = new URL(link);

			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();

			// The 10 s read and 15 s connect timeouts bound how long the background task can wait.
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			OutputStream os = conn.getOutputStream();

			String encoding = "UTF-8";
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, encoding));
			writer.write("");
			writer.flush();
			writer.close();
			os.close();

			conn.connect();
			int responseCode = conn.getResponseCode();
			CommonUtils.logDebug("The response code is: " + responseCode);
			is = conn.getInputStream();

			response = CommonUtils.readStream(is, encoding);

		} catch (IOException e) {
			e.printStackTrace();

			return "";

		} catch (Exception e) {
			e.printStackTrace();

			return "";
		} finally {
			// The input stream is closed whether reading succeeded or not; a failing close is only
			// logged.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return response;

	}

	private void setupPromoButton() {
		TextView btnOKPromoCode = (TextView) findViewById(R.id.btnOKPromoCode);
		btnOKPromoCode.setTextColor(Settings.getThemeTextColor());
		int resBg = Settings.getButtonBackground();
		btnOKPromoCode.setBackgroundResource(resBg);

		ResultListener resultListener = new ResultListener() {
			@Override
			public void onResult(Object data) {
				submitLicenseKey();
			}
		};
		int resBgDone = R.drawable.bg_shape_orange_10corner;
		// TouchFeedbackListener gets the normal and the orange pressed backgrounds and calls the
		// listener, which submits the field's content.
		btnOKPromoCode.setOnTouchListener(new TouchFeedbackListener(resultListener, resBg, resBgDone));
	}

	private void setupLicenseField() {

		// Touch no longer opens the keyboard by itself; a click shows it explicitly instead.
		KeyboardUtil.disableKeyboardOnTouch(licenseKeyField);
		licenseKeyField.setInputType(InputType.TYPE_CLASS_TEXT);
		licenseKeyField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		licenseKeyField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KeyboardUtil.showKeyboard(UnlockFullVersion.this, licenseKeyField);
			}
		});

		licenseKeyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter key or the IME Done action both submit; returning true consumes
				// the event.
				if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)) {
					submitLicenseKey();
					return true;
				}

				return false;
			}
		});
	}

	private boolean isValidResponse(String result) {
		// Only an exact, case-sensitive "VALID" body counts as success.
		return CommonUtils.isNotEmpty(result) && result.equals("VALID");
	}

	private void submitLicenseKey() {
		String licenseKey = licenseKeyField.getText().toString();
		if (CommonUtils.isNotEmpty(licenseKey)) {
			checkPromoCode(licenseKey);
		}
		// The field is cleared after every submit, including an empty one.
		licenseKeyField.setText("");
	}

	public void showPromoDialog() {

		ResultListener resultListener = new ResultListener() {
			@Override
			public void onResult(Object result) {
				finish();
			}
		};
		// Sets the toolbar title; its listener finishes the activity without unlocking.
		ToolbarButtons.setTitle(this, getString(R.string.Promocode), resultListener);
	}

	public void validateOnServer(String promo) {
		// Uri.encode escapes the code before it is appended, e.g. "AB 12" becomes "AB%2012", so
		// spaces and reserved characters cannot break the URL.
		final String link = AppPrefs.codeCheckUrl + Uri.encode(promo);

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				// Runs off the main thread, since postRequest blocks on the network.
				String result = postRequest(link);
				CommonUtils.logDebug("RESULT " + result);

				return isValidResponse(result);
			}

			@Override
			protected void onPostExecute(Boolean result) {

				// onPostExecute runs on the main thread, so the prefs update, toast and finish
				// happen there. Any result other than VALID, including a failed request, shows the
				// generic error.
				if (result) {
					unlockFeature();
				} else {
					Toast.makeText(UnlockFullVersion.this, getString(R.string.Error), Toast.LENGTH_SHORT).show();
				}

			}

		}.execute();

	}

	public void initViews() {

		// licenseKeyField must already be assigned before these calls, as onCreate does.
		showPromoDialog();
		setupLicenseField();
		setupPromoButton();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		AppController applicationController = new AppController(this);
		prefs = new AppPrefs(this);
		int orientationCode = prefs.getOrientationCode();
		setRequestedOrientation(orientationCode);

		db = new EgoTimerDatabase(this);
		db.open();

		setContentView(R.layout.unlock_full_version);

		// Looked up before initViews, which configures this field.
		licenseKeyField = (EditText) findViewById(R.id.edLicenseKey);
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());
		initViews();
	}
}
