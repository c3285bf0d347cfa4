/*
 * Makes a blocking HTTP GET and parses the whole response body as one JSON object. It returns null
 * on a timeout, an I/O error, a read error or a parse error. The stream, raw text and result live
 * in static fields shared by every instance, while the connection is per instance.
 */
package com.belnomex.live4dtv.Main;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    static InputStream is = null;
    static JSONObject jObj = null;
    static String json = "";

    HttpURLConnection urlConnection;
    final String TAG = "JsonParser.java";

    // constructor
    public JsonParser() {

    }

    public JSONObject getJSONFromUrl(String urlx) {

        try {
            URL url = new URL(urlx);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Only the connect phase is limited, to 5 seconds; no read timeout is set.
            urlConnection.setConnectTimeout(5000);
            urlConnection.connect();
            //check the connection status
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "connection status 200 OK");
            } else {
                // A non-200 status is only logged; for error statuses getInputStream throws
                // IOException, which returns null below.
                Log.i(TAG, "connection problem " + urlConnection.getResponseCode());
            }

            is = new BufferedInputStream(urlConnection.getInputStream());
        } catch (SocketTimeoutException e) {
            Log.e("Timeout Exception: ", e.toString());
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

		try {
			// Read line by line as UTF-8 with a newline re-added after each line; the reader
			// buffer is 8 characters.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "Error converting result " + e.toString());
            return null;
		}
        urlConnection.disconnect();

		// try parse the string to a JSON object
		try {
			// The body has to be a JSON object; a top-level array or plain text fails here and
			// returns null.
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e(TAG, "Error parsing data " + e.toString());
            return null;
		}

		// return JSON object
		return jObj;
    }
}
