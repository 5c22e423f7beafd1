/*
 * Screen for creating a cloud account. onCreate opens the database, builds the prefs and the
 * AppController on top of it, binds and styles the views, and wires the submit button and the
 * keyboard Done key to validateAndSubmit. That method checks the input and the network, starts the
 * createAccount AsyncTask, and finishes the activity with RESULT_OK. The task calls
 * CloudSync2.createAccount in the background. Back on the main thread, its result code decides
 * between two paths: write the login email, auto-sync flag and stored account, or show an error
 * toast and clear the saved login.
 */
package com.selnevik.egoTimer.Cloud;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.ErrorReporter;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimerLight.R;

public class CloudCreateAccount extends Activity {

	/**
	 * Opened in onCreate and shared with userSession and appController; the task's result handler
	 * writes config values through it.
	 */
	com.selnevik.egoTimer.EgoTimerDatabase database;

	// UI references.
	EditText emailField, passwordField;
	EditText confirmField;
	TextView privacyLink;
	AppController appController;

	AppPrefs userSession;

	/**
	 * Codes from CloudSync2.createAccount: 1 is success, 0 is an existing account, -2 is an
	 * account tied to Google sign-up, and any other value is a general failure.
	 */
	private void createAccount(final String email, final String password, final String username) {
		AsyncTask<String, Void, Integer> asyncTask = new AsyncTask<String, Void, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				String email = params[0];
				String password = params[1];
				String usernameP = params[2];

				new AppController(CloudCreateAccount.this);
				CloudSync2 cloudSync = new CloudSync2(CloudCreateAccount.this, false);
				return cloudSync.createAccount(email, password, usernameP);

			}

			@Override
			protected void onPostExecute(Integer result) {

				// On success the email is stored in both the config table and prefs, and auto-sync
				// is switched on. The account is then registered with the cloud token read from a
				// fresh AppPrefs instance.
				if (result == 1) {
					database.updateConfigValue("loginEmail", email);
					userSession.setLoginEmail(email);
					setAutoSyncCloud(true);

					CloudAccount cloudAccount = new CloudAccount(CloudCreateAccount.this);

					com.selnevik.egoTimer.Helpers.AppPrefs userSession = new com.selnevik.egoTimer.Helpers.AppPrefs(CloudCreateAccount.this);
					String token = userSession.getCloudToken();
					cloudAccount.addAccount(email, token, true);
					appController.broadcastCloudLogin();
					Toast.makeText(CloudCreateAccount.this, getString(R.string.AccountCreationSuccessful), Toast.LENGTH_SHORT).show();
					// Sync starts only after the login broadcast and the account registration
					// above.
					appController.syncCloudIfEnabled();
				} else {
					// Every failure clears the stored login email and password. Only the
					// general-failure branch also switches auto-sync off.
					if (result == 0) {
						showAccountExistsError();
					} else if (result == -2) {
						showGooglePlusSignUpError();
					} else {
						showCreateAccountError();
						setAutoSyncCloud(false);
					}
					database.updateConfigValue("loginEmail", "");
					database.updateConfigValue("loginPassword", "");
				}
			}

		};

		asyncTask.execute(new String[] { email, password, username });

	}

	/**
	 * Stores the flag under isAutoSyncCloud in the MyPrefs file.
	 */
	private void setAutoSyncCloud(boolean b) {
		// commit writes synchronously.
		SharedPreferences settings = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("isAutoSyncCloud", b);
		editor.commit();

	}

	/**
	 * Returns the intent this activity was started with as its result data, so the caller gets
	 * back its own extras.
	 */
	private void finishWithResult() {

		Intent data = getIntent();

		setResult(RESULT_OK, data);
		finish();

	}

	private void bindViews() {
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());

		emailField = (EditText) findViewById(R.id.editTextEmail);
		passwordField = (EditText) findViewById(R.id.editTextPassword);
        confirmField = findViewById(R.id.editTextPassword2);

		privacyLink = (TextView) findViewById(R.id.txtPrivacyPolicyLink);

		// The text is the policy label, then ":\n", then the link string, so the link sits on its
		// own line.
		String privacyPolicy = getString(R.string.PrivacyPolicy) + ":\n";
		String privacyLink = privacyPolicy + getString(R.string.PrivacyPolicyLink);
		// The "this." is needed because the local String above hides the field of the same name.
		this.privacyLink.setText(privacyLink);
	}

	private void setupSubmitButton() {
		// Both background values go to TouchFeedbackListener, which calls validateAndSubmit
		// through its ResultListener.
		final int bgAlp = ViewStyler.getAlphaBackground();
		final int bgSel = ViewStyler.getSelectorBackground();
        final TextView submitBtn = findViewById(R.id.btnSubmit);
        ViewHelpers.applyRobotoMedium(submitBtn, this);
        ViewStyler.styleButtonText(submitBtn);
		TouchFeedbackListener l = new TouchFeedbackListener(new com.selnevik.egoTimer.UI.callback.ResultListener() {
			@Override
			public void onResult(Object result) {
				validateAndSubmit();
			}
		}, bgAlp, bgSel);
		submitBtn.setOnTouchListener(l);
	}

	private void focusEmailField() {
		// Prefills the email from the default account name and moves focus to the password field.
		// With no name, the email field gets focus instead.
		String prevSyncedEmail = appController.getDefaultAccountName();
		if (CommonUtils.isNotEmpty(prevSyncedEmail)) {
			emailField.setText(prevSyncedEmail);

			passwordField.requestFocus();
		} else {
			emailField.requestFocus();
		}
	}

	private void applyTextStyles() {
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtAutoSyncCloud));
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtHeader));
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtEmail));
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtUserName));
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtPassword));
        ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtPassword2));
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtPrivacyPolicyLink));
		ViewStyler.styleEditText((EditText) findViewById(R.id.editTextEmail));
		ViewStyler.styleEditText((EditText) findViewById(R.id.editTextPassword));
        ViewStyler.styleEditText((EditText) findViewById(R.id.editTextPassword2));
		ViewStyler.styleEditText((EditText) findViewById(R.id.editTextUserName));
		privacyLink.setLinkTextColor(Settings.getAccentColor());
	}

	private void showAccountExistsError() {
		String txt = getString(R.string.AccountAlreadyExists);
		Toast.makeText(CloudCreateAccount.this, txt, Toast.LENGTH_LONG).show();
	}

	private void showGooglePlusSignUpError() {
		String txt = getString(R.string.AccountAlreadyExistsGooglePlusSignUp);
		Toast.makeText(CloudCreateAccount.this, txt, Toast.LENGTH_LONG).show();
	}

	private void showCreateAccountError() {
		String txt = getString(R.string.ProblemCreatingAccount);
		Toast.makeText(CloudCreateAccount.this, txt, Toast.LENGTH_LONG).show();
	}

	private void validateAndSubmit() {
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
        String confirmPassword = confirmField.getText().toString();

		String msg = "";
		if (email != null && password != null) {
			if (!password.equals(confirmPassword)) {
				msg = getString(R.string.PasswordsDoNotMatch);
				Toast.makeText(CloudCreateAccount.this, msg, Toast.LENGTH_LONG).show();
				return;
			}

			if (email.length() > 0) {
				if (password.length() < 6) {
					msg = getString(R.string.PasswordMinLength);
					Toast.makeText(CloudCreateAccount.this, msg, Toast.LENGTH_LONG).show();
				} else {
					if (!CommonUtils.isValidEmail(email)) {
						msg = getString(R.string.PleaseEnterAValidEmailAddress);
						Toast.makeText(CloudCreateAccount.this, msg, Toast.LENGTH_LONG).show();
					} else {

						if (DeviceUtils.isNetworkConnected(this)) {
							// The username argument is always empty from this call.
							createAccount(email, password, "");
							// The activity finishes right after starting the task; the task
							// reports the outcome through its own toasts.
							finishWithResult();
						} else {

							Toast.makeText(CloudCreateAccount.this, getString(R.string.NoInternetConnectionAvailable), Toast.LENGTH_SHORT).show();

						}

					}
				}

			}
		} else {
			msg = getString(R.string.PleaseEnterAValidEmailAddress);
			Toast.makeText(CloudCreateAccount.this, msg, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Lets Enter or the IME Done action in the confirm-password field submit the form and consume
	 * the event. Other actions return false and are handled normally.
	 */
	public void setupEditorAction() {
		ErrorReporter.logError("Adder: setEditTextOnEditorAction");
        if (confirmField != null) {

            confirmField.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {

                        validateAndSubmit();
                        return true;
                    }
                    return false;
                }
            });
        }
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_createaccount);
		// This AppPrefs is a separate instance from userSession, which is built below.
		ViewHelpers.setHorizontalMargins(null, findViewById(R.id.scrollView1), new com.selnevik.egoTimer.Helpers.AppPrefs(this), this);
		database = new com.selnevik.egoTimer.EgoTimerDatabase(this);
		database.open();
		// The database must be open before AppPrefs and AppController are built on it. bindViews
		// must run before focusEmailField, applyTextStyles and setupEditorAction, because they
		// read the bound fields.
		userSession = new AppPrefs(this, database);
		appController = new AppController(this, database, userSession);

		bindViews();
		focusEmailField();
		setupSubmitButton();
        database.ensureCloudIdColumns();
		applyTextStyles();
		setupEditorAction();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
