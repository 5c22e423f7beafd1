/*
 * Collects free-text feedback and a reply email, then posts them with device details to the app
 * server as a URL-encoded form. onCreate prefills the email field from the first device account
 * whose name looks like an email address, then binds views and wires the send button and two
 * social buttons. Pressing send copies both inputs into feedbackText and emailText. submitFeedback
 * checks those fields, and SendFeedbackTask later reads them on a background thread to call
 * postFeedback. On success the screen thanks the user and closes; on failure the typed text is put
 * back.
 */
package com.selnevik.egoTimer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;
import com.selnevik.egoTimer.Helpers.PermissionHelper;
import com.selnevik.egoTimer.UI.KeyboardUtil;
import com.selnevik.egoTimer.UI.ToolbarButtons;
import com.selnevik.egoTimer.UI.TouchFeedbackListener;
import com.selnevik.egoTimer.UI.ViewHelpers;
import com.selnevik.egoTimer.UI.ViewStyler;
import com.selnevik.egoTimerLight.R;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Feedback extends Activity {

    AppController navigator;

    // Vars
    String feedbackText = "";
    String emailText = "";
    /**
     * Stays null when permission is granted but no account name matches, and is set to empty
     * without permission.
     */
    String senderEmail;

	// Views
	EditText emailInput;
	EditText feedbackInput;

	ImageView googlePlusButton;
	ImageView facebookButton;


	/**
	 * Blocking network call, so it has to run off the main thread, as SendFeedbackTask does. It
	 * sends four form fields: Feedback, Email, device (OS version plus app version name) and
	 * model. It reads the whole response without inspecting it. Returns true only when the request
	 * and the read finish without an exception; any failure is printed and gives false.
	 */
	public static boolean postFeedback(Context fct, String feedback, String email) {
		boolean result = false;

		ArrayList params = new ArrayList();

		SimpleEntry commandPost = new SimpleEntry("Feedback", feedback);
		params.add(commandPost);

		SimpleEntry adminPost = new SimpleEntry("Email", email);
		params.add(adminPost);

        String deviceInfo = "Android " + DeviceUtils.getOsVersion() + " isoTimer v" + DeviceUtils.getAppVersionName(fct);
		SimpleEntry pwPost = new SimpleEntry("device",deviceInfo);
		params.add(pwPost);

        String modelInfo = DeviceUtils.getDeviceName();
        SimpleEntry dbId = new SimpleEntry("model",modelInfo);
        params.add(dbId);


		InputStream in = null;

        String myUrl = "";
        try {
            myUrl = AppPrefs.serverUrl + "/remote/feedback.php";
			CommonUtils.logDebug("myUrl " + myUrl);

            URL url = new URL(myUrl);

			HttpURLConnection conn;


			conn = (HttpURLConnection) url.openConnection();

			// Read timeout of 10 s and connect timeout of 15 s, so an unreachable server ends the
			// send with an exception instead of hanging the task.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			// The body is written and closed before connect and getInputStream. Reading the
			// response completes the request, and an HTTP error status surfaces as an IOException
			// from getInputStream.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			writer.write(CloudSync2.encodeFormParams(params));
			writer.flush();
			writer.close();
			os.close();

			conn.connect();

			in = conn.getInputStream();

			CommonUtils.readStream(in,
					"UTF-8");
			result = true;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the response stream on every path; the writer and output stream are closed
			// only inside the try.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

    /**
     * Counts whitespace-separated words after trimming; null or blank input gives 0. Example: "
     * nice  app " trims to "nice  app", splits on the run of spaces, and gives 2.
     */
    int countWords(String emailText) {

        if (emailText != null) {
            String s = emailText.trim();
            if (s != null && s.length()>0) {

                String[] theWhiteSpace = s.split("\\s+");
                int wordCount = theWhiteSpace.length;

                return wordCount;

            }
        }
        return 0;
    }

    /**
     * Feedback needs at least two words to be sent; empty or one-word feedback just closes the
     * screen. With valid feedback but an empty email nothing happens, so the user stays to fill it
     * in. Example: "great app" with an email starts the task, while "great" finishes the activity.
     */
    public void submitFeedback() {
        if (feedbackText.length() > 0 && countWords(feedbackText)>1) {
            if (emailText.length() > 0) {
                feedbackInput.setText("");
                KeyboardUtil.hideKeyboard(this, feedbackInput);
                new SendFeedbackTask().execute();
            }
        } else {
            finish();
        }
    }

	public void bindViews() {
		emailInput = (EditText) findViewById(R.id.edEmail);

        feedbackInput = (EditText) findViewById(R.id.edFeedback);


		googlePlusButton = (ImageView) findViewById(R.id.imgGooglePlus);

		facebookButton = (ImageView) findViewById(R.id.imgFacebook);
	}

    /**
     * Without the accounts permission senderEmail becomes empty; with it, only the first account
     * name matching Patterns.EMAIL_ADDRESS is taken.
     */
    public void loadAccountEmail() {
        if (PermissionHelper.hasAccountsPermission(this)) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();

            // Find email
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    senderEmail = account.name;
                    // Just grab the first one
                    break;
                }
            }
        } else {
            senderEmail = "";
        }
    }

	public void showHeader() {
        String header = getString(R.string.Feedback);
        ToolbarButtons.setTitle(this, header, null);
	}

	public void setupButtons() {
		TextView btnSend = (TextView) findViewById(R.id.txtSend);
        int transp = ViewStyler.getAlphaBackground();
        int blue = ViewStyler.getSelectorBackground();
        btnSend.setBackgroundResource(transp);
		// Send copies both inputs into the fields at the moment it fires, then leaves the checks
		// to submitFeedback.
		btnSend.setOnTouchListener(new TouchFeedbackListener(finishing -> {
            feedbackText = feedbackInput.getText().toString();
            emailText = emailInput.getText().toString();

            submitFeedback();
        }, null, transp, blue, TouchFeedbackListener.defaultSlop));

		googlePlusButton.setOnClickListener(v -> {
            navigator.openMarketListing();
            finish();
        });


		facebookButton.setOnClickListener(v -> {
            navigator.openFacebookPage();
            finish();
        });

		// Shows the pressed image on ACTION_DOWN and the normal one on any other action. Returning
		// false leaves the event unconsumed, so the click listener above still fires.
		googlePlusButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                googlePlusButton
                        .setImageResource(R.drawable.google_plus_one_pressed);
            } else {
                googlePlusButton.setImageResource(R.drawable.google_plus_one);
            }
            return false;
        });

		facebookButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                facebookButton.setImageResource(R.drawable.fb_pressed);
            } else {
                facebookButton.setImageResource(R.drawable.fb);
            }
            return false;
        });
	}

    public void setupKeyListeners() {
        // Enter only hides the keyboard; returning false lets the field still handle the key as
        // usual.
        feedbackInput.setOnKeyListener((view, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                KeyboardUtil.hideKeyboard(this, feedbackInput);
            }

            return false;
        });

        emailInput.setOnKeyListener((view, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                KeyboardUtil.hideKeyboard(this, emailInput);
            }

            return false;
        });
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        navigator = new AppController(this);
        AppPrefs prefs = new AppPrefs(this);

		setRequestedOrientation(prefs.getOrientationCode());


        // Runs before the layout exists; it only fills senderEmail, which is copied into
        // emailInput after bindViews.
        loadAccountEmail();

        setContentView(R.layout.feedback);

        View wrapper = findViewById(R.id.llWrapper);
        ViewHelpers.setHorizontalMargins(null, wrapper, prefs, this);


        int theme = Settings.getMainBackground();
        View mainll = findViewById(R.id.mainll1);
        mainll.setBackgroundResource(theme);

        // Must come before the setText, setupButtons and setupKeyListeners calls, which all use
        // the bound fields.
        bindViews();

        ViewStyler.styleSecondaryText(((TextView) findViewById(R.id.txtEmail)));
        ViewStyler.styleSecondaryText(((TextView) findViewById(R.id.txtSend)));


        // Set Text
        emailInput.setText(senderEmail);

        showHeader();

        setupButtons();

        setupKeyListeners();
	}

	@Override
	public void onPause() {
		super.onPause();

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

	@Override
	public void onResume() {
		super.onResume();

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

    /**
     * On failure both inputs are refilled from the saved fields, because the feedback box was
     * cleared before sending, and the screen stays open for another try.
     */
    class SendFeedbackTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return postFeedback(Feedback.this, feedbackText, emailText);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Toast.makeText(Feedback.this, getString(R.string.ThankYouForFeedback), Toast.LENGTH_LONG).show();
                finish();
            } else {
                emailInput.setText(emailText);
                feedbackInput.setText(feedbackText);
            }
        }
    }
}
