/*
 * Downloads holiday XML for a country code from the app's cloud endpoint and keeps it in AppPrefs.
 * fetchHolidayXml posts the code as the form field ISO_Code and reads the response body as UTF-8,
 * returning an empty string on any failure. downloadHolidayXml treats an empty result as failure
 * and returns false; otherwise it stores the text through setHolidayXml and returns true.
 */
package com.selnevik.egoTimer.Holidays;

import android.content.Context;
import android.util.Log;

import com.selnevik.egoTimer.Cloud.CloudSync2;
import com.selnevik.egoTimer.Helpers.AppPrefs;
import com.selnevik.egoTimer.Helpers.CommonUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

public class HolidayXmlDownloader {

    /**
     * The path is appended to AppPrefs.cloudUrl, so the host follows that setting.
     */
    private static final String holidayXmlUrl = AppPrefs.cloudUrl + "/remote/get_holidays_xml.php";

    public static String fetchHolidayXml(String countryCode) {

        List<AbstractMap.SimpleEntry<String, String>> postdata = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
        postdata.add(new AbstractMap.SimpleEntry<String, String>("ISO_Code", countryCode));

        InputStream in = null;
        String xmlOut = "";
        try {
            URL url = new URL(holidayXmlUrl);

            // Initialize HTTP Connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            // Read timeout 10 seconds and connect timeout 15 seconds; either one ends in the catch
            // and an empty result.
            connection.setReadTimeout(10000); /* milliseconds */
            connection.setConnectTimeout(15000); /* milliseconds */
            connection.setRequestMethod("POST");
            connection.setDoInput(true); // Allow Inputs
            connection.setDoOutput(true); // Allow Outputs

            // POST Variables
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The pairs are form-encoded by CloudSync2.encodeFormParams into the POST body.
            writer.write(CloudSync2.encodeFormParams(postdata));

            writer.flush();
            // getOutputStream has already opened the connection, so the following connect() call
            // has no further effect.
            writer.close();
            os.close();

            // Connect
            connection.connect();
            in = connection.getInputStream();
            String encoding = "UTF-8";
            xmlOut = CommonUtils.readStream(in, encoding);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
        }

        // An empty string here means the download failed or the server returned nothing.
        return xmlOut;

    }

    public static boolean downloadHolidayXml(Context context, String countryCode) {

        String xml = fetchHolidayXml(countryCode);

        Log.d("HolidayXml", "downloadXml  XML " + xml);

        if (CommonUtils.isNotEmpty(xml)) {

            saveHolidayXml(context, xml);
            return true;

        } else {

            CommonUtils.logDebug("FAILURE DOWNLOADING XML " + countryCode);
            return false;

        }

    }

    private static void saveHolidayXml(Context context, String xml) {

        AppPrefs prefs = new AppPrefs(context);

        prefs.setHolidayXml(xml);

    }

}
