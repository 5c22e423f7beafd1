/*
 * Entry screen where the user picks email login, account creation or Google sign-in. The first two
 * open CloudLogin or CloudCreateAccount and close this screen. Google sign-in launches the sign-in
 * intent with request code 991. onActivityResult turns the returned account into an email and an
 * ID token. loginWithGoogle sends these through CloudSync2.requestGooglePlusAccess in an
 * AsyncTask, and on code 0 calls AppController.onLoginSuccessful with an empty password. The
 * sign-up button is hidden once a login email is stored, and the Google button is hidden on Amazon
 * devices.
 */
package com.selnevik.egoTimer.Cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Settings;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimer.UI.callback.ResultListener;
import com.selnevik.egoTimerLight.R;

public class LoginChooser extends Activity {

	AppPrefs userSession;
	com.selnevik.egoTimer.EgoTimerDatabase database;
	AppController appController; 

	GoogleSignInOptions signInOptions;
	GoogleSignInClient signInClient;

	/**
	 * Starts empty and is set from the account returned by Google sign-in.
	 */
	String accountEmail = "";

	private void openCloudLogin() {

		Intent intent = new Intent(LoginChooser.this, CloudLogin.class);

		startActivity(intent);
		finish();
	}

	/**
	 * The ID token is present because the sign-in options built in onCreate request it. It goes to
	 * the server together with the account email.
	 */
	private void handleSignInAccount(GoogleSignInAccount acct) {
		accountEmail = acct.getEmail();
		CommonUtils.logDebug("XXXACCOUNTNAME " + accountEmail);
		final String idToken = acct.getIdToken();

		loginWithGoogle(acct.getEmail(),idToken);
	}

	/**
	 * A failed sign-in is only logged with its status code; the user sees no message and stays on
	 * this screen.
	 */
	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			handleSignInAccount(account);
		} catch (ApiException e) {
			// The ApiException status code indicates the detailed failure reason.
			CommonUtils.logDebug("signInResult:failed code=" + e.getStatusCode());
		}
	}

	private void loginWithGoogle(final String email,final String idToken) {
		AsyncTask<String, Void, Integer> asyncTask = new AsyncTask<String, Void, Integer>() {

			@Override
			protected Integer doInBackground(String... params) {
				String mail = params[0];
				String id = params[1];

				// loginEmail is written before the request, whatever its outcome.
				database.updateConfigValue("loginEmail", mail);
				CloudSync2 cloudSync = new CloudSync2(LoginChooser.this, false);
				return cloudSync.requestGooglePlusAccess(mail, id);
			}

			@Override
			protected void onPostExecute(Integer result) {

				// Only code 0 counts as success and closes the screen. Any other code shows the
				// login problem and switches auto-sync off.
				if (result == 0) {
					 
					appController.onLoginSuccessful(email,"");
					finish();
				} else {
					showLoginError();
					userSession.setAutoSyncCloud(false); 
				}
			}

		};

		asyncTask.execute(new String[]{email,idToken});

	}

	private void openCreateAccount() {

		Intent intent = new Intent(LoginChooser.this, CloudCreateAccount.class);

		startActivity(intent);
		finish();

	}

	/**
	 * Hides sign-up when a login email is already stored. Nothing here makes it visible again.
	 */
	private void updateSignUpVisibility() {
		TextView btnSignUp = (TextView) findViewById(R.id.btnSignUp);

		String userLoginEmail = userSession.getLoginEmail();

		if (CommonUtils.isNotEmpty(userLoginEmail)) {

			btnSignUp.setVisibility(View.GONE);
		}
	}

	private void setupButtons() {
		final int bgAlp = ViewStyler.getAlphaBackground();
		final int bgSel = ViewStyler.getSelectorBackground();
		TextView btnLogin = (TextView) findViewById(R.id.btnLogin);
		TextView btnSignUp = (TextView) findViewById(R.id.btnSignUp);
		View btnGoogleSignIn = findViewById(R.id.btnSignInWithGoogle);
		ViewHelpers.applyRobotoMedium(btnLogin, this);
		ViewHelpers.applyRobotoMedium(btnSignUp, this);

		ViewStyler.styleButtonText((TextView) findViewById(R.id.btnLogin));
		ViewStyler.styleButtonText((TextView) findViewById(R.id.btnSignUp));

		TouchFeedbackListener loginListener = new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				openCloudLogin();
			}
		}, bgAlp, bgSel);

		TouchFeedbackListener signUpListener = new TouchFeedbackListener(new ResultListener() {
			@Override
			public void onResult(Object result) {
				openCreateAccount();
			}
		}, bgAlp, bgSel);
		btnLogin.setOnTouchListener(loginListener);
		btnSignUp.setOnTouchListener(signUpListener);

		btnGoogleSignIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startGoogleSignIn();
			}
		});

		// On Amazon devices the Google button is hidden, leaving email login and sign-up.
		if (DeviceUtils.isAmazonPlatform(this)) {

			btnGoogleSignIn.setVisibility(View.GONE);
		}
		
		
	}

	private void applyTextStyles() {
		ViewStyler.styleSecondaryText((TextView) findViewById(R.id.txtAppName));

	}

	private void showLoginError() {
		String txt = getString(R.string.ProblemLoggingIn);
		Toast.makeText(LoginChooser.this, txt, Toast.LENGTH_LONG).show();
	}

	private void startGoogleSignIn() {

		Intent signInIntent = signInClient.getSignInIntent();
		startActivityForResult(signInIntent, 991);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		// Request code 991 matches startGoogleSignIn; results for other codes are ignored.
		if (requestCode == 991) {

			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

			handleSignInResult(task);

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
		setContentView(R.layout.cloudloginchooser);

		userSession = new AppPrefs(this);
		appController = new AppController(this);
		database = new com.selnevik.egoTimer.EgoTimerDatabase(this);
		database.open();

		findViewById(R.id.mainll1).setBackgroundResource(Settings.getSettingsBackground2());
		ViewHelpers.setHorizontalMargins(null, findViewById(R.id.scrollView1), userSession, this);

		// requestEmail and requestIdToken make the returned account carry the email and the ID
		// token that handleSignInAccount sends on.
		signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
				.requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com").build();

		signInClient = GoogleSignIn.getClient(this, signInOptions);

		setupButtons();
		applyTextStyles();
		updateSignUpVisibility();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

	
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
