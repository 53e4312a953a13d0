/*
 * doInBackground builds one POST from its two arguments and the default shared preferences. The -1
 * returned on any IOException is the only result that is not an HTTP status.
 */
package com.telrator.accuradio;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telrator.accuradio.utils.HostSetting;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts form parameters to a URL with the stored CSRF token and cookie, as the older screens'
 * own requests do: execute(params, url). Gives the response code.
 */
public class GenericPostRequest extends AsyncTask<String, Void, Integer> {
	private final Context context;

	public GenericPostRequest(Context context) {
		this.context = context;
	}

	@Override
	protected Integer doInBackground(String... args) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Line breaks are stripped so the stored token stays a single header line. An absent token
		// sends an empty header.
		String csrf = sp.getString("csrf", "").replace("\n", "").replace("\r", "");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(HostSetting.INSTANCE.resolve(args[1])).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Cookie", sp.getString("csrf_cookie", ""));
			conn.setRequestProperty("X-CSRFToken", csrf);
			try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
				// writeBytes keeps only the low byte of each char, so args[0] must already be
				// URL-encoded ASCII.
				dos.writeBytes(args[0]);
			}
			return conn.getResponseCode();
		} catch (IOException e) {
			Log.e("GenericPostRequest", String.valueOf(e.getMessage()));
			// A malformed URL is also an IOException, so it ends here as -1.
			return -1;
		}
	}
}
