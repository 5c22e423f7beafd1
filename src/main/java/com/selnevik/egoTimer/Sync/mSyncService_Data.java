/*
 * Downloads reference content from the cloud server into the local database as a queued background
 * job. onHandleWork opens the database, starts one worker thread when the intent carries extras,
 * and blocks until that thread finishes. The worker first syncs languages, retrying on failure. It
 * then syncs suggestions, and then concepts, bullets, bullet entries and info. Each step posts
 * date strings from the extras (plus a language ID for the last two) and parses the JSON reply.
 * The extras and database fields are set on the job thread before the worker starts and are then
 * read by the worker. The data-init state is reset only when both the suggestion and entry steps
 * succeed.
 */
package com.selnevik.egoTimer.Sync;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.selnevik.egoTimer.AppController;
import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.EgoTimerDatabase;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;
import com.selnevik.egoTimer.Helpers.DeviceUtils;

import java.util.AbstractMap;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class mSyncService_Data extends JobIntentService {

	public static void startSync(Context context, Intent intent) {

		// Job ID 1005 ties all work for this service to one job; JobIntentService expects the same
		// ID for every enqueue of the same class.
		JobIntentService.enqueueWork(context, mSyncService_Data.class, 1005, intent);

	}

	/**
	 * Volatile because the job thread reads it to join while the worker clears it through
	 * stopSyncThread; null means no worker is running.
	 */
	private volatile Thread syncThread;

	/**
	 * Opened in onHandleWork and then written from the worker thread by all three sync methods.
	 */
	EgoTimerDatabase database = null;

	/**
	 * Holds the date strings the sync methods send to the server; it must be set before
	 * startSyncThread, since the worker reads it.
	 */
	Bundle extras;

	AppController appController;

	/**
	 * The sync runs on its own thread, and this method waits for it to finish; without extras no
	 * thread starts and nothing is synced.
	 */
	@Override
	protected void onHandleWork(Intent intent) {

		appController = new AppController(this);

		AppPrefs prefs = new AppPrefs(this);

		database = new EgoTimerDatabase(this);
		database.open();

		if (intent != null) {

			extras = intent.getExtras();

			if (extras != null) {

				startSyncThread();

				// Read once into a local because the worker nulls the field when it finishes,
				// which could happen between a null check and join.
				Thread running = syncThread;
				if (running != null) {
					try {
						running.join();
					} catch (InterruptedException e) {
						// Restores the interrupt flag so the caller can still see the
						// interruption.
						Thread.currentThread().interrupt();
					}
				}

			}
		}

	}

	/**
	 * Returns true only when the reply parses, all four arrays are written and the transaction
	 * commits; an empty reply, a JSON error or an SQLException gives false.
	 */
	public boolean syncEntries(String languageID) {
		String strDateConcepts = extras.getString("strDateConcepts");
		String strDateBullets = extras.getString("strDateBullets");
		String strDateBulletEntries = extras.getString("strDateBulletEntries");
		String strDateInfo = extras.getString("strDateInfo");

		// An absent or empty date is replaced by the fixed default, so each of the four date
		// parameters is always sent with a value.
		if (!CommonUtils.isNotEmpty(strDateConcepts)) {
			strDateConcepts = "2010-01-01 00:00:00";
		}
		if (!CommonUtils.isNotEmpty(strDateBullets)) {
			strDateBullets = "2010-01-01 00:00:00";
		}
		if (!CommonUtils.isNotEmpty(strDateBulletEntries)) {
			strDateBulletEntries = "2010-01-01 00:00:00";
		}
		if (!CommonUtils.isNotEmpty(strDateInfo)) {
			strDateInfo = "2010-01-01 00:00:00";
		}

		ArrayList<AbstractMap.SimpleEntry<String, String>> nameValuePairs = new ArrayList<AbstractMap.SimpleEntry<String, String>>();

		nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>("strDateConcepts", strDateConcepts));
		nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>("strDateBullets", strDateBullets));
		nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>("strDateBulletEntries", strDateBulletEntries));
		nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>("strDateInfo", strDateInfo));

		nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>("languageID", languageID));

		String result = CloudSync2.postFormDataTrimmed(AppPrefs.cloudUrl
				+ "/remote/sync_conc_bull_bullentries_info.php", nameValuePairs);


		// A null or empty reply counts as failure and nothing is touched in the database.
		if (CommonUtils.isNotEmpty(result)) {


			try {
				JSONObject jObj = new JSONObject(result);

				// getJSONArray throws if any of the four keys is missing, so the reply is rejected
				// before the transaction begins.
				JSONArray conc = jObj.getJSONArray("concepts");
				JSONArray bull = jObj.getJSONArray("bullets");
				JSONArray bullentries = jObj.getJSONArray("bulletentries");
				JSONArray info = jObj.getJSONArray("info");

                DeviceUtils deviceUtils = new DeviceUtils(this);
                // In all four loops, rows whose languageID differs from this value are skipped, so
                // only the device's database language is stored.
                String deviceLanguageID = deviceUtils.getDatabaseLanguage();


				try {
					database.beginDatabaseTransaction();

					// Clearing happens inside the transaction, so if an insert later fails, the
					// cleared rows are restored.
					if (appController.isDataInitDone()) {
						// Clearing runs only once initial data setup is done; on the first sync
						// the rows are added without clearing.
						database.deleteBulletTables();
					}

					// Bullets
					for (int i = 0; i < bull.length(); i++) {

						// A missing field makes getString throw JSONException, which the inner
						// catch does not handle; finally ends the transaction without
						// commitTransaction and the outer catch returns false.
						JSONObject jobj = bull.getJSONObject(i);

						String LanguageID = jobj.getString("languageID");
						if (deviceLanguageID.equals(LanguageID)) {
							String title = jobj.getString("title");
							String entryID = jobj.getString("entry_id");

							String text = jobj.getString("body");
							String parentid = jobj.getString("parentid");
							String style = jobj.getString("style");

							String stringDate = jobj.getString("dateGT");

							database.insertBullet(title, entryID, LanguageID, text, parentid, stringDate, style);
						}

					}
					// Bullet entries
					for (int i = 0; i < bullentries.length(); i++) {

						JSONObject jobj = bullentries.getJSONObject(i);

						String LanguageID = jobj.getString("languageID");
						if (deviceLanguageID.equals(LanguageID)) {

							String entryID = jobj.getString("entry_id");

							String listTitle = jobj.getString("listtitle");
							String listInfoBody = jobj.getString("listinfobody");
							String listSubTitle = jobj.getString("listsubtitle");
							String listBody = jobj.getString("listbody");
							String sbTitle = jobj.getString("sbtitle");
							String sbSubTitle = jobj.getString("sbsubtitle");
							String sbBody = jobj.getString("sbbody");
							String sbInfoBody = jobj.getString("sbinfobody");
							String sbNumber = jobj.getString("sbnumber");
							String sbEntries = jobj.getString("sbentries");
							String style = jobj.getString("style");
							String parentBulletID = jobj.getString("parentbulletid");
							String sbSubmission = jobj.getString("sbsubmission");

							database.saveBulletEntry(entryID, LanguageID, listTitle, listInfoBody, listSubTitle, listBody,
									sbTitle, sbSubTitle, sbBody, sbInfoBody, sbNumber, sbEntries, style, parentBulletID,
									sbSubmission);

						}

					}

					// INFO
					for (int i = 0; i < info.length(); i++) {

						JSONObject jobj = info.getJSONObject(i);

						String LanguageID = jobj.getString("languageID");
						if (deviceLanguageID.equals(LanguageID)) {

							String title = jobj.getString("title");
							String entryID = jobj.getString("entry_id");

							String text = jobj.getString("body");
							String parentid = jobj.getString("parentid");
							String category = jobj.getString("category");
							String status = jobj.getString("status");

							database.saveInfo(title, entryID, LanguageID, text, parentid, category, status);
						}

					}

					// Concepts

					for (int i = 0; i < conc.length(); i++) {

						JSONObject jobj = conc.getJSONObject(i);

						String language = jobj.getString("languageID");
						if (deviceLanguageID.equals(language)) {

							String conceptTitle = jobj.getString("title");
							String entryID = jobj.getString("entry_id");

							String conceptText = jobj.getString("body");

							String parentConcept = jobj.getString("parentid");
							String conceptType = jobj.getString("style");

							String stringDate = jobj.getString("dateGT");

							database.saveConcept(conceptTitle, entryID, language, conceptText, parentConcept, stringDate,
									conceptType);
						}

					} // END FOR LOOP

					// Committed before returning; the finally block still runs endTransaction
					// afterwards.
					database.commitTransaction();
					return true;
				} catch (SQLException e) {
				} finally {

					database.endTransaction();

				}

				// Reached only after an SQLException was caught, since every other path returns or
				// throws earlier.
				return false;

			} catch (JSONException e) {

				Log.e("log_tag", "Error obtaining json object " + e.toString());

				return false;

			}
		}

		return false;
	}

	public boolean syncSuggestions(String languageID) {

		// Unlike syncEntries, a missing date gets no default and is sent as it comes from the
		// extras.
		String strDateSuggestions = extras.getString("strDateSuggestions");


		ArrayList<AbstractMap.SimpleEntry<String, String>> nameValuePairs = new ArrayList<AbstractMap.SimpleEntry<String, String>>();

		nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>("strDateSuggestions", strDateSuggestions));

		nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>("languageID", languageID));


        String result = CloudSync2.postFormDataTrimmed(AppPrefs.cloudUrl + "/remote/sync_suggestions.php",
                nameValuePairs);


          CommonUtils.logDebug("RESULT LANGUAGES " + result);

		if (CommonUtils.isNotEmpty(result)) {

			try {
				JSONObject jObj = new JSONObject(result);
				JSONArray array = jObj.getJSONArray("suggestions");

				try {
					database.beginDatabaseTransaction();
					// Clearing happens inside the transaction, so if an insert later fails, the
					// cleared rows are restored.
					if (appController.isDataInitDone()) {
						database.deleteSuggestions();
					}
					for (int i = 0; i < array.length(); i++) {

						JSONObject jobj = array.getJSONObject(i);

						// Suggestions are not filtered by language; each row is saved with its own
						// languageID.
						String LanguageID = jobj.getString("languageID");

						String title = jobj.getString("title");
						String entryID = jobj.getString("entry_id");

						String conceptText = jobj.getString("body");
						String parentConcept = jobj.getString("parentid");
						String category = jobj.getString("category");
						String status = jobj.getString("status");

						// Same transaction rule as syncEntries: a JSONException inside the loop
						// leaves the transaction uncommitted and yields false.
						database.saveSuggestion(title, entryID, LanguageID, conceptText, parentConcept, category, status);

					} // END FOR LOOP

					database.commitTransaction();
					return true;
				} catch (SQLException e) {
				} finally {

					database.endTransaction();

				}

				return false;

			} catch (JSONException e) {

				Log.e("log_tag", "Error obtaining json object " + e.toString());

				return false;

			}
		}

		return false;
	}

	/**
	 * Synchronized with stopSyncThread so that starting and clearing the field cannot interleave;
	 * a call while a worker exists does nothing.
	 */
	public synchronized void startSyncThread() {

		if (syncThread == null) {

			syncThread = new Thread() {

				@Override
				public void run() {

					// If stopSyncThread cleared the field before run began, the identity check
					// fails and the thread exits without syncing.
					if (Thread.currentThread() == syncThread) {

						int counter = 0;

						// Retry the language sync until it succeeds or the attempts run out
						do {

							counter++;

							if (syncLanguages()) {
								break;
							}

						} while (counter <= 10);



                        // Sync continues even when every language attempt failed.
                        DeviceUtils deviceUtils = new DeviceUtils(mSyncService_Data.this);
                        String deviceLanguageID = deviceUtils.getDatabaseLanguage();

                        // Entries are fetched only after suggestions succeed, and the init state
                        // resets only when both succeed.
                        if (syncSuggestions(deviceLanguageID)) {

							if (syncEntries(deviceLanguageID)) {

								appController.resetDataInitState();

							}
						}

						// Clears the field before stopSelf, which also lets the join in
						// onHandleWork finish as this run method returns.
						stopSyncThread();
						mSyncService_Data.this.stopSelf();
					}
				}
			};
			syncThread.start();
		}
	}

	public synchronized void stopSyncThread() {

		if (syncThread != null) {
			// The field is nulled before the interrupt so a thread seeing the interrupt no longer
			// matches syncThread.
			Thread moribund = syncThread;
			syncThread = null;

			moribund.interrupt();
		}
	}

	/**
	 * Runs without a transaction, so rows inserted before a JSON error stay. Any reply that parses
	 * returns true, even one with an empty languages array.
	 */
	public boolean syncLanguages() {

		String strDateLanguages = extras.getString("strDateLanguages");

		ArrayList<AbstractMap.SimpleEntry<String, String>> nameValuePairs = new ArrayList<AbstractMap.SimpleEntry<String, String>>();

		nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>("strDateLanguages", strDateLanguages));

        String result = CloudSync2
                .postFormDataTrimmed(AppPrefs.cloudUrl + "/remote/sync_languages.php", nameValuePairs);

		if (CommonUtils.isNotEmpty(result)) {

			// Declared outside the loop and overwritten on each row; after the loop they hold the
			// last language read.
			String isoCode = "";

			String title = "";
			String languageID = "";

			try {
				JSONObject jObj = new JSONObject(result);
				JSONArray array = jObj.getJSONArray("languages");
				for (int i = 0; i < array.length(); i++) {

					JSONObject jobj = array.getJSONObject(i);

					isoCode = jobj.getString("isoCode");
					title = jobj.getString("title");
					languageID = jobj.getString("languageID");

					database.insertLanguage(isoCode, title, languageID);

				}
				return true;
			} catch (JSONException e) {

				Log.e("log_tag", "Error obtaining json object " + e.toString());

				return false;
			}

		}
        // Reached only when the server returned an empty or null reply.
        CommonUtils.logDebug("RESULT LANGUAGES IS NOT OK " + result);
		return false;

	}

}
