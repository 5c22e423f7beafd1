/*
 * Email-and-password login screen for the cloud account, plus a password-reset request. onCreate
 * opens the database, restores the saved login email, and wires submit, the keyboard Done key and
 * the forgot-password link. attemptLogin checks the input and the network, then performLogin runs
 * CloudSync2.loginWithChallenge in an AsyncTask. Its result code leads either to
 * AppController.onLoginSuccessful or to an error toast. The reset path first asks for confirmation
 * in a ConfirmDialog, then posts the email to the reset URL in a second AsyncTask.
 */
package com.selnevik.egoTimer.Cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimer.UI.dialogs.ConfirmDialog;
import com.selnevik.egoTimerLight.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class CloudLogin extends Activity {

	/**
	 * Opened in onCreate; performLogin writes loginEmail into it from the background thread before
	 * the login call.
	 */
	com.selnevik.egoTimer.EgoTimerDatabase database;

	// UI references.
	EditText emailField, passwordField;
	View submitButton;

	AppController appController; 
	AppPrefs userSession;

	/**
	 * Android creates activities through this no-argument constructor; setup happens in onCreate.
	 */
	public CloudLogin() {
	}

	private void bindViews() {
		emailField = (EditText) findViewById(R.id.editTextEmail);
		passwordField = (EditText) findViewById(R.id.editTextPassword);
		submitButton = findViewById(R.id.btnSubmit);
	}

	/**
	 * Posts the email and a fixed form field to CloudSync2.FORGOT_PASSWORD_URL and returns the
	 * trimmed response. Any exception is printed and turned into an empty string.
	 */
	private String sendPasswordResetRequest(String email) {

		try {
			List<AbstractMap.SimpleEntry<String, String>> namevaluePair = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
			namevaluePair.add(new AbstractMap.SimpleEntry<String, String>("email", email));
			namevaluePair.add(new AbstractMap.SimpleEntry<String, String>("pwuf22323", "RESET_REQUEST_SECRET"));
			return CloudSync2.postFormDataTrimmed(CloudSync2.FORGOT_PASSWORD_URL, namevaluePair);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	/**
	 * A null result shows a generic error. "NO USER" and "RESULT OK" each get their own toast. Any
	 * other reply, including the empty string from a failed request, shows nothing.
	 */
	private void sendResetEmail(final String email) {

			AsyncTask<String, Void, String> asyncTask = new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {
					String email = params[0];
					return sendPasswordResetRequest(email);
				}

				@Override
				protected void onPostExecute(String result) {
					if (result == null) {
						String err = getString(R.string.Error);
						Toast.makeText(CloudLogin.this, err, Toast.LENGTH_LONG).show();
					} else {
						if (result.equals("NO USER")) {
							result = getString(R.string.PleaseEnterAValidEmailAddress);
							Toast.makeText(CloudLogin.this, result, Toast.LENGTH_SHORT).show();
						} else if (result.equals("RESULT OK")) {
							String str = getString(R.string.ResetPasswordCheckEmail);
							Toast.makeText(CloudLogin.this, str, Toast.LENGTH_LONG).show();
						}
					}
				}

			};

			asyncTask.execute(new String[] { email });

	}

	/**
	 * Confirming runs sendResetEmail and then closes the dialog; cancelling only closes it. The
	 * email is passed to the dialog along with the reset question.
	 */
	private void confirmPasswordReset(final String email) {
		final ConfirmDialog dialog = new ConfirmDialog(this, ViewHelpers.getRobotoBold(this));
		dialog.createDialog(getString(R.string.QuestionResetPassword), email, new ResultListener() {
			@Override
			public void onResult(Object result) {
				sendResetEmail(email);
				dialog.dismiss();
			}
		}, new ResultListener() {
			@Override
			public void onResult(Object result) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The database and userSession must exist before the margins and restoreEmail use them.
		// bindViews must come before restoreEmail, setupSubmitTouch and setupEditorAction, which
		// read the bound fields.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudlogin);
		findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());
		database = new com.selnevik.egoTimer.EgoTimerDatabase(this);
		database.open();

		appController = new AppController(this);

		userSession = new AppPrefs(this);
		ViewHelpers.setHorizontalMargins(null, findViewById(R.id.scrollView1), userSession, this);
		database.ensureCloudIdColumns();
		bindViews();
		restoreEmail();

		setupSubmitTouch();

		setupForgotPassword();
		applyFonts();
		setupEditorAction();

	}

	/**
	 * The email is checked with isValidEmail before the dialog opens; an invalid or empty one only
	 * shows a toast.
	 */
	private void setupForgotPassword() {
		View ll = findViewById(R.id.btnForgotPassword);
		ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = emailField.getText().toString();
				if (!CommonUtils.isValidEmail(email)) {
					String res = getString(R.string.PleaseEnterAValidEmailAddress);
					Toast.makeText(CloudLogin.this, res, Toast.LENGTH_LONG).show();
				} else {
					confirmPasswordReset(email);
				}
			}
		});
	}

	/**
	 * Touching submit calls attemptLogin through the ResultListener, with the shared alpha and
	 * selector backgrounds as touch feedback.
	 */
	private void setupSubmitTouch() {
		int bgAlp = ViewStyler.getAlphaBackground();
		int bgSel = ViewStyler.getSelectorBackground();
		TouchFeedbackListener tl = new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				attemptLogin();
			}
		}, bgAlp, bgSel);
		submitButton.setOnTouchListener(tl);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Prefills the email from prefs when it is non-empty. Focus goes to the email field in both
	 * cases.
	 */
	private void restoreEmail() {
		String loginEmail = userSession.getLoginEmail();
		if (CommonUtils.isNotEmpty(loginEmail)) {
			emailField.setText(loginEmail);
		}
		emailField.requestFocus();
	}

	private void applyFonts() {
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtAppName));
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.btnForgotPassword));
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtEmail));
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtPassword));
		ViewStyler.styleButtonText((TextView) findViewById(R.id.btnSubmit));
	}

	private void showWrongEmailOrPassword() {
		String txt = getString(R.string.WrongEmailOrPassword);
		Toast.makeText(CloudLogin.this, txt, Toast.LENGTH_LONG).show();
	}

	/**
	 * Codes from loginWithChallenge: 0 is success and passes the email and password to
	 * onLoginSuccessful. 1 and 2 both show the wrong-credentials text. 3 means the account has no
	 * password and shows the Google hint. Any other code is a general problem. Every code except 0
	 * and 3 switches auto-sync off.
	 */
	private void performLogin(final String email, final String password) {

		AsyncTask<String, Void, Integer> asyncTask = new AsyncTask<String, Void, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				String email = params[0];
				String password = params[1];
				// loginEmail is written before the request, whatever its outcome.
				database.updateConfigValue("loginEmail", email);
				CloudSync2 cloudSync = new CloudSync2(CloudLogin.this, false);
				return cloudSync.loginWithChallenge(email, password);
			}

			@Override
			protected void onPostExecute(Integer result) {

				if (result == 0) {
					appController.onLoginSuccessful(email, password);
					return;
				}

				if (result == 1) {
					showWrongLoginDetails();
				} else if (result == 2) {
					showWrongEmailOrPassword();
				} else if (result == 3) {
					showGoogleSignInHint();
					return;
				} else {
					showLoginProblem();
				}
				userSession.setAutoSyncCloud(false); 

			}

		};

		asyncTask.execute(new String[] { email, password });

	}

	private void showLoginProblem() {
		String txt = getString(R.string.ProblemLoggingIn);
		Toast.makeText(CloudLogin.this, txt, Toast.LENGTH_LONG).show();
	}

	private void showGoogleSignInHint() {
		String txt = getString(R.string.NoPasswordSignInWithGooglePlusInstead);
		Toast.makeText(CloudLogin.this, txt, Toast.LENGTH_LONG).show();
	}

	private void showWrongLoginDetails() {
		String txt = getString(R.string.WrongEmailOrPassword);
		Toast.makeText(CloudLogin.this, txt, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows at most one toast, checked in this order: empty email, empty password, no network. For
	 * example, with both fields empty only the email message appears. With both fields set and a
	 * connection, the login task starts and the activity finishes at once, so msg stays null.
	 */
	private void attemptLogin() {
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();

		String msg = null;

		if (!CommonUtils.isNotEmpty(email)) {
			msg = getString(R.string.PleaseEnterYourEmail);
		} else if (!CommonUtils.isNotEmpty(password)) {
			msg = getString(R.string.PleaseEnterPassword);
		} else {
			if (DeviceUtils.isNetworkConnected(this)) {
				performLogin(email, password);
				finishWithResult();
				
			} else {
				msg = getString(R.string.NoInternetConnectionAvailable);
			}
		}

		if (msg != null) {
			Toast.makeText(CloudLogin.this, msg, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Lets Enter or the IME Done action in the password field start the login and consume the
	 * event. Other actions return false.
	 */
	public void setupEditorAction() {
		EditText passwordEdit = passwordField;
		if (passwordEdit != null) {

			passwordEdit.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

					if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {

						attemptLogin();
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

	/**
	 * Hands the starting intent back as RESULT_OK data, then closes the screen.
	 */
	private void finishWithResult() {

		Intent data = getIntent();

		setResult(RESULT_OK, data);
		finish();

	}

}
