/*
 * Shows the banned artists or banned songs of one channel and lets the user tap an entry to post
 * an add request for it. onCreate reads the user id from default preferences and the "param" and
 * "coid" extras, then builds a URL for either the removed_artists or the removed_tracks field. It
 * starts JSONFetchBanned through the main-thread handler. The task downloads the JSON body off the
 * UI thread and hands it to placeContent on the UI thread. placeContent then fills a SimpleAdapter
 * or shows an error text. bannedType decides the JSON field, the row text and the post action, and
 * any value other than "artists" is treated as tracks. Both Back and Up return to Player.
 */
package com.telrator.accuradio;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannedContent extends ListActivity {

	/**
	 * "artists" selects artist handling. Any other value selects track handling throughout the
	 * class.
	 */
	String bannedType = null;
	String coid = null;
	String CSRF = null;
	String USERID = null;
	HashMap<String, String> values = null;

	@Override
	public void onBackPressed() {
		// Brings the Player activity forward and clears activities above it instead of relying on
		// the back stack. The finish call then removes this screen.
		Intent i = new Intent(getApplicationContext(), Player.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance and send screen analytics.
		Tracker mTracker = ((AccuRadioApplication) this.getApplication()).getDefaultTracker();
		mTracker.setScreenName("Banned Content");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.listplaceholder);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

		CSRF = prefs.getString("csrf", null);
		// A missing preference yields null, which string concatenation turns into "u=null" in the
		// URL.
		USERID = prefs.getString("user_id", null);

		Intent intent = getIntent();
		bannedType = intent.getStringExtra("param");
		coid = intent.getStringExtra("coid");
		String final_url;

		Log.d("Banned Content", coid);
		if(bannedType.equals("artists")){
			final_url = "http://www.accuradio.com/c/m/json/channel/"+coid+"/get_field/?f=removed_artists&d=1&u="+USERID;
			setTitle("Banned artists");
		} else {
			final_url = "http://www.accuradio.com/c/m/json/channel/"+coid+"/get_field/?f=removed_tracks&d=1&u="+USERID;
			setTitle("Banned songs");
		}
		Log.e("BANNED URL", final_url);
		final String fetchURL = final_url;
		// onCreate already runs on the main thread. Posting defers the AsyncTask start until after
		// onCreate returns, and execute still happens on the UI thread as AsyncTask requires.
		Handler mainHandler = new Handler(getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				new BannedContent.JSONFetchBanned().execute(fetchURL);
			}
		};
		mainHandler.post(myRunnable);

	}

	public class JSONFetchBanned extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {
			InputStream is = null;
			// Stays "" when the request or read fails. new JSONObject("") then throws in
			// placeContent, which is caught in onPostExecute before any view is touched.
			String response = "";

			//http get
			try{
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httppost = new HttpGet(params[0]);
				HttpResponse response_f = httpclient.execute(httppost);
				HttpEntity entity = response_f.getEntity();
				is = entity.getContent();
			}catch(Exception e){

				// Error Message can be seen in LogCat as ERROR
				Log.e("JSONObject", "error in http connection "+e.toString());
			}

			//convert response to string

			try{
				// If is is still null after a failed request, building the reader throws and the
				// catch below handles it. ISO-8859-1 maps each byte to one char, and the 8-char
				// buffer size is passed explicitly.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// readLine strips line endings, so "\n" is added back. The trailing newline
					// does not affect JSON parsing.
					sb.append(line + "\n");
				}
				is.close();
				response=sb.toString();

			}catch(Exception e){
				Log.e("log_tag", "Error converting result "+e.toString());
			}
			return response;
		}

		@Override
		public void onPostExecute(String result){
			try {
				// onPostExecute runs on the UI thread, so placeContent can change views directly.
				placeContent(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void placeContent(String result) throws JSONException{
		JSONObject json_data = new JSONObject(result);
		JSONArray remove_array = null;
		if(bannedType.equals("artists")){
			if(json_data.has("removed_artists")){
				remove_array = json_data.getJSONArray("removed_artists");
			}
		} else {
			if(json_data.has("removed_tracks")){
				remove_array = json_data.getJSONArray("removed_tracks");
			}
		}

		// A missing key or an empty array both lead to the else branch and its error message.
		if(remove_array != null && remove_array.length() > 0){
			List<HashMap<String, String>> bannedList = new ArrayList<HashMap<String, String>>();

			// A JSONException stops the loop but keeps the rows built so far. If the third item
			// lacks "title", the list shows the first two.
			try {
				for(int i = 0; i < remove_array.length(); i++){
					HashMap<String, String> map = new HashMap<String, String>();
					JSONObject item = remove_array.getJSONObject(i);
					map.put("id", String.valueOf(i));
					if(bannedType.equals("artists")){
						map.put("title", item.getString("artistdisplay"));
						// Artist ids come from the nested _id.$oid, while track ids come from
						// track_id.$oid below.
						map.put("oid", item.getJSONObject("_id").getString("$oid"));
					} else {
						// For example, title Foo by artist Bar is shown as "'Foo' - Bar".
						map.put("title", "'"+item.getString("title")+"' - "+item.getString("track_artist"));
						map.put("oid", item.getJSONObject("track_id").getString("$oid"));
					}
					bannedList.add(map);
				}
			} catch (JSONException e) {
				Log.e("log_tag", "Error parsing data "+e.toString());
			}

			// SimpleAdapter binds from[i] to to[i] only for each index of to. So only "title" is
			// shown, and "oid" stays in the map for the click handler.
			ListAdapter adapter = new SimpleAdapter(this, bannedList, R.layout.inside_player, new String[]{ "title", "oid" }, new int[]{ R.id.title });


			setListAdapter(adapter);
			final ListView lv = getListView();
			lv.setTextFilterEnabled(true);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Reads the oid back from the row's map by position, which matches bannedList
					// order.
					final String ItemID = (String) ((HashMap)lv.getItemAtPosition(position)).get("oid");
					RelativeLayout row = (RelativeLayout) view;
					// The row's buttonDecoy text changes to "Added!" immediately, before the
					// request below has run.
					TextView tv = (TextView) row.findViewById(R.id.buttonDecoy);
					tv.setText("Added!");
					Handler mainHandler = new Handler(Looper.getMainLooper());

					Runnable myRunnable = new Runnable() {
						@Override
						public void run() {
							GenericPostRequest poster = new GenericPostRequest(getApplicationContext());
							String post_action;
							if(bannedType.equals("artists")){
								post_action = "add_artist";
							} else {
								post_action = "add_track";
							}
							// Passes the string "o=<oid>" and the channel's add_artist or
							// add_track endpoint, in that order.
							poster.execute("o="+ItemID, "http://www.accuradio.com/c/m/json/channel/"+coid+"/"+post_action+"/");
						}
					};
					mainHandler.post(myRunnable);
				}
			});
		} else {
			TextView errorMessageView = (TextView) findViewById(R.id.errorMessage);
			// For example, "No banned artists found in this channel" when bannedType is "artists".
			errorMessageView.setText("No banned "+bannedType+" found in this channel");
			errorMessageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
	    // The Up button takes the same route as onBackPressed, and any other item falls through to
	    // the default handling.
	    switch (id) {
	    case android.R.id.home:
	    	Intent i = new Intent(getApplicationContext(), Player.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			this.finish();
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
		}
	}
}
