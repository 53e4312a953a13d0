/*
 * Shows a list of music channels fetched as JSON, and opens the player for the channel the user
 * taps. onCreateView builds a browse or search URL from the fragment arguments and queues
 * JSONFetchChannels on the main thread. That task parses the channel array into mylist, binds it
 * to the list and installs a click listener. The listener starts CreateChannel with the tapped
 * row's oid and encoded name. CreateChannel POSTs these with the user id and CSRF headers, then
 * either launches Player or shows an error dialog and starts FetchCSRF; thisActivity, set in
 * onAttach and cleared in onDetach, gates that last step.
 */
package com.telrator.accuradio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsFragment extends ListFragment {
	 
	/**
	 * Assigned in onActivityCreated; JSONFetchChannels.onPostExecute sets the click listener on
	 * it, so it relies on that having run first.
	 */
	ListView lv = null;
	MenuItem nowPlaying;
	HashMap<String, String> map = null;
	/**
	 * Rows built by JSONFetchChannels, each holding id, name, url_name, description, oldid, image
	 * and oid; replaced by a new list on every fetch.
	 */
	ArrayList<HashMap<String, String>> mylist = null;
	String param = null;
	String name = null;
	String CSRF = null;
	String USERID = null;
	HashMap<String, String> o = null;
	/**
	 * Calendar.MONTH is zero-based, so the first month gives "0" and the last "11"; it becomes the
	 * cb value on tile image URLs, so those URLs change once a month.
	 */
	Calendar c = Calendar.getInstance(); 
	int monthInt = c.get(Calendar.MONTH);
	String month = Integer.toString(monthInt);
	public FragmentActivity thisActivity = null;
	 
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		lv = getListView();
		
	}
	
	@Override
	public void onAttach(Context activity){
		super.onAttach(activity);
		// Cached because the task callbacks and CreateChannel's field initializer need the
		// activity after this call.
		thisActivity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View viewRoot = inflater.inflate(R.layout.listplaceholder, container, false);
		
		// Only USERID from here reaches the network, as the u value in CreateChannel's POST body;
		// a missing preference makes Java concatenation produce "u=null".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thisActivity);
		CSRF = prefs.getString("csrf",null);
		USERID  = prefs.getString("user_id", null);
		
		Bundle args = getArguments();
		
		// The arguments must carry "param", or the equals call below throws.
		param = args.getString("param");
		name = args.getString("name");
		String fetchURL = "";
		
		// Only "search" uses name, URI-encoded, as the keyword; any other param goes into the path
		// unencoded, so "jazz" fetches browser/jazz/.
		if (param.equals("search")) {
			fetchURL = "http://www.music-stream.example/c/m/json/channel_search/?k=" + Uri.encode(name); 
		}
		else {
			fetchURL = "http://www.music-stream.example/c/m/json/browser/" + param + "/";
		}
		
		Handler h = new Handler(Looper.getMainLooper());
		final String thisFetchURL = fetchURL;
		
		// Posting defers the task until the current main-thread message, including this view
		// creation, has finished.
		h.post(new Runnable(){
			public void run() {
				new JSONFetchChannels().execute(thisFetchURL);
			}
		});
		
		return viewRoot;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so CreateChannel.onPostExecute can tell the fragment is no longer attached and
		// skip its UI work.
		thisActivity = null;
	}
	
	/**
	 * Downloads the channel list on a background thread, fills mylist and returns "ok" or "error"
	 * for onPostExecute.
	 */
	public class JSONFetchChannels extends AsyncTask<String, String, String> {
        protected String doInBackground(String... myurl) {
			InputStream is = null;
			String json = "";
			JSONObject jObj = null;
			
			//Get JSON data
			try {
	            HttpClient httpclient = new DefaultHttpClient();                                            //Instantiating HttpGet Request
	            HttpGet httppost = new HttpGet(myurl[0]);
	            HttpResponse response = httpclient.execute(httppost);                                       //Executing the Request and storing the response
	            HttpEntity entity = response.getEntity();
	            is = entity.getContent();

	        } catch(Exception e) {
	            // A failed request leaves is null, so the read below throws and is logged, json
	            // stays "", the JSONObject constructor throws, jObj stays null and the
	            // NullPointerException catch returns "error".
	            Log.e("JSONObject", "error in http connection "+e.toString());
	        }
	        
	        // Convert response to a string format
	        try {
	            // readLine drops line breaks, so lines are joined without separators, which leaves
	            // the JSON text parseable.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }
	            is.close();
	            json = sb.toString();
	        } catch (Exception e) {
	            Log.e("log_tag", "Error converting result " + e.toString());
	        }

	            try {
	                jObj = new JSONObject(json);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	           
	       JSONArray channels;
	    		   
	       try{
	            channels = jObj.getJSONArray("channels");
	       } catch (JSONException e){
	            e.printStackTrace();
	            return "error";
	       } catch (NullPointerException e) {
	    	   return "error";
	       }
	       
	       // Written on the background thread and read only in onPostExecute, which runs after
	       // doInBackground returns.
	       mylist = new ArrayList<HashMap<String, String>>();
	       
	       //Parse Retrieved JSON
	    	try {       
	            // Any row missing name, description, _id.$oid or oldid throws, ending the whole
	            // parse with "error" even though earlier rows are already in mylist.
	            for (int i = 0; i < channels.length(); i++) {
	               HashMap<String, String> map = new HashMap<String, String>();
	               JSONObject e = channels.getJSONObject(i);
	               // The id is just the row's position in the array as a string.
	               map.put("id", String.valueOf(i));
	               String tempName = e.getString("name");
	               try {
	            	   // Form encoding turns "Jazz Piano" into "Jazz+Piano", the form
	            	   // CreateChannel sends as the name value.
	            	   map.put("url_name",URLEncoder.encode(tempName, "UTF-8"));
		               map.put("name",  tempName);
	            	   
	               } catch (UnsupportedEncodingException uee) {
	            	   uee.printStackTrace();
	               }
	               map.put("description", e.getString("description"));   
	               String oidString = e.getJSONObject("_id").getString("$oid");
	               map.put("oldid", e.getString("oldid"));
	               map.put("image", "http://c2.media-tiles.example/tiles/default/" + e.getString("oldid") + ".jpg?cb=" + month);
	               map.put("oid", oidString);               
	               mylist.add(map);
	            } //Close loop
	            
	            return "ok";
	            
	        } catch(JSONException e){
	            Log.e("log_tag", "Error parsing data "+e.toString()); 
	            return "error";

	        }
		}
        
        @Override
        public void onPostExecute(String errorState) {	
            // Only success binds the list; on "error" the list stays empty and no message is
            // shown.
            if (errorState == "ok") {
            	final LazyAdapter adapter = new LazyAdapter(thisActivity, mylist,R.layout.channel_images,R.drawable.no_image_new);    
            	setListAdapter(adapter);
            	
            	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            @Override
		            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		                @SuppressWarnings("unchecked")
						final HashMap<String, String> o = (HashMap<String, String>) adapter.getItem(position);
		                Handler h = new Handler(Looper.getMainLooper());
 		               
		                h.post(new Runnable(){
		                	public void run() {
		                		// These become channel[0] and channel[1] in
		                		// CreateChannel.doInBackground.
		                		new CreateChannel().execute(o.get("oid"), o.get("url_name"));
		                	}
		                });
		            }
		        });
            }
        }
	} //end async task

	public class CreateChannel extends AsyncTask<String, String, String> {
		 String urlString = "https://www.music-stream.example/c/m/json/channel/";
		 // Taken when the task is made: the fragment may be detached before it runs.
		 final AccuRadioApplication application = (AccuRadioApplication) thisActivity.getApplication();
		 @SuppressWarnings("resource")
		 @Override
		 protected String doInBackground(String... channel) {
			 
			 String response = "";
			 DataOutputStream dos = null;
		 	
			 // The default of "" keeps the replace calls below from failing when no token is
			 // stored.
			 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
			 String CSRF = prefs.getString("csrf","");
			 String cCSRF = prefs.getString("csrf_cookie",null);
					 
	         URL url = null;
	         try {
				url = new URL(urlString);
				
	         } 
	         catch (MalformedURLException e) {
					e.printStackTrace();
	         }

	         // Only the name arrives already encoded; with oid abc, name "Jazz+Piano" and user 42
	         // the body is o=abc&name=Jazz+Piano&u=42.
	         String urlParameters = "o=" + channel[0] + "&name=" + channel[1] + "&u=" + USERID;
				
	         HttpURLConnection conn = null;
	         try {
				conn = (HttpURLConnection)url.openConnection();
	         }
	        catch (IOException e1) {
	            e1.printStackTrace();
	        }

        	conn.setDoInput(true);
        	conn.setDoOutput(true);
        	conn.setUseCaches(false);
					  
        	try { 
        		conn.setRequestMethod("POST");
        	} catch (ProtocolException e) {
        		e.printStackTrace();
        	}
					          
        	// Line breaks are stripped because a header value cannot span lines.
        	String fixedCSRF = CSRF.replace("\n", "").replace("\r","");
					
        	conn.setRequestProperty("Connection", "Keep-Alive");
        	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        	conn.setRequestProperty("Cookie",cCSRF);
					        	
        	// The same cleaned token is sent under two header names.
        	conn.setRequestProperty("X-CSRFToken", fixedCSRF);
        	conn.setRequestProperty("HTTP_X_CSRFTOKEN", fixedCSRF);
        	conn.setRequestProperty("Referer", "https://www.music-stream.example");
		
        	try {
		    	dos = new DataOutputStream( conn.getOutputStream() );
                dos.writeBytes(urlParameters);
                
		    } catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (dos != null) {
					try {
						dos.flush();
						dos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			// Starts at a value other than HTTP_OK, so if getResponseCode throws, the error branch
			// runs and reports 123 as the label.
			int serverResponseCode = 123;
			try {
				serverResponseCode = conn.getResponseCode();
				
			} catch (IOException e) {
				e.printStackTrace();
			}

			InputStream is = null;
			
			// Any status other than 200 logs an analytics event labelled with the code and returns
			// "error", the string onPostExecute checks for.
			if (serverResponseCode != HttpURLConnection.HTTP_OK) {
				Tracker defaultTracker = application.getDefaultTracker();
				// send error log event.
				defaultTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("ui_action")
				    .setAction("play launch error")
				    .setLabel(serverResponseCode + "")
				    .build());
				
				return "error";
				
			}  else {
			
				try {
					is = conn.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
			       
				// No charset is given, so the platform default decodes the reply.
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				
				String responseString;
				
				try {
					while((responseString = br.readLine()) != null) {
						response += responseString;
					}			    
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			conn.disconnect();
            // The reply is empty if reading failed; onPostExecute then gets a JSONException from
            // the empty text, logs it and does nothing else.
            return response;
		}
	
		@Override
		public void onPostExecute(String result) {
			
			// Stops without touching the UI if the fragment was detached while the request ran.
			if (thisActivity == null) return;
			
			if (result.equals("error")) {
				  
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
				builder.setMessage("There was an error opening this channel. Please ensure you are connected to the Internet and try again.")
				.setTitle("Error");
				
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// User clicked OK button
						// Don't need to do anything
					}
				});
				
				AlertDialog dialog = builder.create();
				
				Handler h = new Handler(Looper.getMainLooper());
				
				// The runnable runs only after this callback returns, so FetchCSRF starts after
				// dialog.show below.
				h.post(new Runnable(){
					public void run() {
						new FetchCSRF(thisActivity.getApplicationContext()).execute();
					}
				});
				
				dialog.show();
				
			} else {
				try {				
					// The channel name comes from the server reply, not from the tapped list row,
					// and is used for the Player extras and the analytics label.
					JSONObject jObj = new JSONObject(result); 
					String channelName = jObj.getString("name");   
				    JSONObject oid = jObj.getJSONObject("_id");
				    String oidString = oid.getString("$oid");
					Intent intent = new Intent(thisActivity.getApplicationContext(), Player.class);
					
					intent.putExtra("oid", oidString);
					intent.putExtra("bparam", param);
					intent.putExtra("bparam", "browse");
					intent.putExtra("bname", channelName);
					intent.putExtra("name", channelName);
					
					startActivity(intent);
					
					// The play event is sent only after startActivity returns without throwing and
					// the reply parsed.
					Tracker defaultTracker = ((AccuRadioApplication)thisActivity.getApplication()).getDefaultTracker();
					// send play event.
					defaultTracker.send(new HitBuilders.EventBuilder()
					    .setCategory("ui_action")
					    .setAction("player_launch")
					    .setLabel(channelName)
					    .build());
					
				} catch (JSONException e) {
						e.printStackTrace();
				}
			}
		} 
	}
}
