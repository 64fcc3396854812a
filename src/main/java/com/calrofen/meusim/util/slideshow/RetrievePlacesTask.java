/*
 * Reads the whole response as UTF-8 text in 1024-char chunks on AsyncTask's background thread, and
 * that text becomes the task's result.
 */
package com.calrofen.meusim.util.slideshow;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the URL given to execute and returns the response body; on failure what was read, "" if
 * nothing.
 */
public class RetrievePlacesTask extends AsyncTask<String, Void, String> {

	private static final String LOG_TAG = RetrievePlacesTask.class.getSimpleName();

	@Override
	protected String doInBackground(String... params) {
		StringBuilder json = new StringBuilder();
		HttpURLConnection conn = null;
		try {
			// Only params[0] is read; other URLs given to execute are ignored.
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
			char[] buff = new char[1024];
			int read;
			while ((read = in.read(buff)) != -1) {
				json.append(buff, 0, read);
			}
		} catch (IOException e) {
			// An IOException, including the one getInputStream throws for an HTTP error status, is
			// logged and not rethrown, so the caller gets whatever text was read.
			Log.e(LOG_TAG, "Error connecting to Places API", e);
		} finally {
			if (conn != null) {
				// Runs after success and failure alike, so the connection is always disconnected
				// once opened.
				conn.disconnect();
			}
		}
		return json.toString();
	}
}
