/*
 * Builds a home list of channels from four JSON GET tasks that run one after another: getHistory,
 * getFavorites, getSimilar, then getFeatured. Each task appends a section header and a few entries
 * to the shared items list from its background thread, and its onPostExecute starts the next task
 * whatever it returned. getFeatured ends the chain by calling placeItems, which binds items to an
 * adapter and clears the gettingList flag that stops a second chain from starting. A local
 * REFRESH_NAVIGATOR broadcast discards the list and runs the chain again. Tapping an entry opens
 * the Player activity, either directly or, for suggested and featured entries, after CreateChannel
 * POSTs the channel and returns the id to open.
 */
package com.telrator.accuradio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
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

/**
 * The fragment instance holds items, USERID and the activity reference, which the inner tasks read
 * and write from both their background and main-thread steps.
 */
public class HomeFragment extends ListFragment {

	/**
	 * Captured in onActivityCreated so placeItems can attach the click listener; the refresh
	 * receiver also uses it as a sign that the view exists.
	 */
	ListView lv = null;
	/**
	 * Read from default preferences in onCreateView, then appended to every user-specific request
	 * URL and to the create and delete form bodies.
	 */
	public String USERID = null;
	public String CSRF = null;
	public String USEREMAIL = null;
	/**
	 * Null until the first load starts. The tasks append to it in chain order, so sections appear
	 * as Last played, Favorites, Suggested for You, then one per featured collection. Only
	 * placeItems hands it to an adapter.
	 */
	ArrayList<Item> items = null;
	Calendar calendar = Calendar.getInstance();
	/**
	 * Calendar.MONTH is zero-based, so January gives 0 and December 11; it is computed once when
	 * the fragment instance is created and appended to tile URLs, so their text changes with the
	 * month.
	 */
	int monthInt = calendar.get(Calendar.MONTH);
	String month = Integer.toString(monthInt);
	/**
	 * True from the moment a chain is posted until placeItems runs at its end; both places that
	 * start a chain check it, so at most one chain is started at a time.
	 */
	Boolean gettingList = false;
	/**
	 * Set in onAttach and cleared in onDetach; CreateChannel.onPostExecute checks it for null
	 * before touching the UI.
	 */
	public FragmentActivity thisActivity = null;
    public LocalBroadcastManager mLocalBroadcastManager;

    /**
     * The action the receiver below is registered for on the local broadcast manager; receiving it
     * reloads the whole list.
     */
    public static final String REFRESH_NAVIGATOR = "com.telrator.accuradio.playercommand.REFRESH_NAVIGATOR";

    /**
     * Registered in onActivityCreated and unregistered in onDestroyView, so each view lifetime
     * holds one registration.
     */
    BroadcastReceiver mReceiver;

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		lv = getListView();
		// A null list means nothing was loaded yet. When the view is rebuilt on the same instance,
		// items already holds the earlier result and placeItems shows it again with no network
		// request.
		if (items == null){
			this.items = new ArrayList<Item>();
			// The first task is posted to the main looper instead of run here, so it starts on a
			// later pass of the main loop; execute is still called on the main thread.
			Handler handlerTimer = new Handler(Looper.getMainLooper());
			Runnable r = new Runnable() {
			  public void run() {
				  new getHistory().execute("https://www.accuradio.com/c/m/json/channel/?u=" + USERID);
			  }
			 };
			 // The flag is set before posting, so a refresh broadcast arriving before the task
			 // runs will not start a second chain.
			 if(gettingList ==false){
				gettingList = true;
				handlerTimer.post(r);
			 }
		}else{
			this.placeItems();
		}

        // thisActivity is already set here, because onAttach runs before onActivityCreated.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(thisActivity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(REFRESH_NAVIGATOR);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This drops the current items and reloads from the start of the chain, but only
                // when the list view, the activity and the user id are there to reload with;
                // otherwise the items stay as they are.
                if (intent.getAction().equals(REFRESH_NAVIGATOR)){
					if(items != null && lv !=null && thisActivity !=null && USERID !=null){
						items = null;
					}
					if (items == null && lv !=null && thisActivity !=null && USERID !=null){
						// Detaching the old adapter first means the list view no longer reads
						// items while the new chain fills the new list from background threads.
						setListAdapter(null);
						items = new ArrayList<Item>();
						Handler handlerTimer = new Handler(Looper.getMainLooper());
						Runnable r = new Runnable() {
							public void run() {
								new getHistory().execute("https://www.accuradio.com/c/m/json/channel/?u=" + USERID);
							}
						};
						// A chain starts only when none is running; placeItems resets the flag
						// when the current chain finishes.
						if(gettingList ==false){
							gettingList = true;
							handlerTimer.post(r);
						}
					}
                }
            }
        };
        // Only intents sent in-process through LocalBroadcastManager reach this receiver.
        mLocalBroadcastManager.registerReceiver(mReceiver, intentFilter);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Stored so the tasks and listeners can reach the activity after their background work;
		// cleared again in onDetach.
		thisActivity = getActivity();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View home_view = inflater.inflate(R.layout.home_launchpad, container, false);

		// Preferences are read here because onCreateView runs before onActivityCreated, which
		// builds the first request URL from USERID.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(thisActivity);
		USERID = preferences.getString("user_id", null);
		USEREMAIL = preferences.getString("user_email", null);

		return home_view;
		
    }
    
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onActivityCreated; a later onActivityCreated on the same
		// instance registers a new receiver.
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so CreateChannel.onPostExecute can tell the fragment is no longer attached and
		// skip its UI work.
		thisActivity = null;
	}
    

	//populate the listview
	public void placeItems(){
		// Runs on the main thread, either from getFeatured.onPostExecute at the end of the chain
		// or directly when items were already loaded; a new EntryAdapter over the same list is
		// made each time.
		EntryAdapter adapter = new EntryAdapter(thisActivity, items);
		setListAdapter(adapter); 
	  	// Resetting the flag here marks the chain as finished, so the next refresh broadcast can
	  	// start another.
	  	gettingList = false;

		// A ListView keeps one item click listener, so this replaces any listener set by an
		// earlier call.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
				// Section headers do nothing when tapped; only entries are cast to EntryItem and
				// acted on.
				if(!items.get(position).isSection()) {
					final EntryItem item = (EntryItem) items.get(position);
					// getSimilar and getFeatured build their entries with the flag text "true",
					// getHistory and getFavorites with "false". Flagged entries go through
					// CreateChannel and open the player from its reply; the others open the player
					// at once with their stored oid.
					if (item.copyNeeded == "true"){
						// Posted to the main looper so the task is built and executed on the main
						// thread after the click handler returns; its field initializer reads
						// thisActivity.
						Handler handlerTimer = new Handler(Looper.getMainLooper());
						handlerTimer.post(new Runnable() {
							@Override
							public void run() {
								new CreateChannel().execute(item.coid, item.url_name);
							}
						});
						
					}else{
						// One tap sends two analytics events, player_launch and my_channel_launch,
						// both labelled with the channel name.
						Tracker tracker = ((AccuRadioApplication) thisActivity.getApplication()).getDefaultTracker();
						tracker.send(new HitBuilders.EventBuilder()
								.setCategory("ui_action")
								.setAction("player_launch")
								.setLabel(item.name)
								.build());
						tracker.send(new HitBuilders.EventBuilder()
								.setCategory("ui_action")
								.setAction("my_channel_launch")
								.setLabel(item.name)
								.build());
						// oid selects the channel in the player; bparam and bname are fixed to
						// "home" and "Home" here, while CreateChannel passes the channel name as
						// bname.
						Intent mpdIntent = new Intent(thisActivity.getApplicationContext(), Player.class);
						mpdIntent.putExtra("oid", item.coid);	
						mpdIntent.putExtra("bparam", "home");
						mpdIntent.putExtra("bname", "Home");
						mpdIntent.putExtra("name", item.name);
						startActivity(mpdIntent);
					}	
				}	
			}
		});
	}
	
	/**
	 * Third task: GETs channels related to the user, adds a Suggested for You header and at most
	 * the first two channels flagged "true", then starts getFeatured.
	 */
	public class getSimilar extends AsyncTask<String, String, String> {
    	@Override
    	protected String doInBackground(String... urls) {
    		// If the request throws, is stays null, the InputStreamReader constructor below then
    		// throws and is logged, json stays "", and new JSONObject("") throws, so the task
    		// returns "empty".
    		InputStream is = null;
    		String json = "";
    		  //http get
    		  try{
    		        HttpClient httpclient = new DefaultHttpClient();
    		        HttpGet httpget = new HttpGet(urls[0]);
    		        HttpResponse response = httpclient.execute(httpget);
    		        HttpEntity entity = response.getEntity();
    		        is = entity.getContent();
    		  }catch(Exception e){
    		      Log.e("JSONObject", "error in http connection "+e.toString());
    		  }
    		  //convert response to string
    		  try{
    		        // readLine drops the line endings, so a multi-line reply is joined into one
    		        // string; the JSON parser does not need the line breaks between tokens.
    		        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
    		        StringBuilder sb = new StringBuilder();
    		        String line = null;
    		        while ((line = reader.readLine()) != null) {
    		                sb.append(line);
    		        }
    		        is.close();
    		        json = sb.toString();
    		  }catch(Exception e){
    		      Log.e("log_tag", "Error converting result "+e.toString());
    		  }
    		//try parse the string to a JSON object
    		JSONObject jObj;
    		try{
    		     jObj = new JSONObject(json);
    			} catch (JSONException e) {
      	        e.printStackTrace();
      	        return "empty";
    		}
    		
    		//try to extract the related channels
    		JSONArray channels = null;
    		try {
    			channels = jObj.getJSONArray("related");
    		} catch (JSONException e) {
      	        e.printStackTrace();
      	        return "empty";
    		} catch(NullPointerException e){
    			return "empty";
    		}
    		// The header is added only when at least one related channel exists, so an empty array
    		// adds nothing to the list.
    		if(channels.length() > 0){
    			items.add(new SectionItem("Suggested for You"));
    		    //build the array list
		    	try{
		    		for(int i = 0; i < channels.length(); i++){
		    			// Only indexes 0 and 1 become entries; later ones are walked past. Five
		    			// related channels, for example, add one header and two entries.
		    			if(i < 2){
			    			HashMap<String, String> map = new HashMap<String, String>();
							JSONObject objChannel =  channels.getJSONObject(i);
							//channel name
							String channel_name = objChannel.getString("name");
				            // adding each child node to HashMap key => value
							map.put("id", String.valueOf(i) );
				            map.put("name", channel_name );
				            //channel icon
				            String channel_icon = "default_tile";
				            // The tile key comes from "oldid" when the channel has one, otherwise
				            // "default_tile" is used.
				            if(objChannel.has("oldid")){
								String icon_key = objChannel.getString("oldid");
								channel_icon = icon_key;
								map.put("oldid", icon_key );
				            }else{
				            	channel_icon = "default_tile";
				            	map.put("oldid", channel_icon );
				            }
							String full_icon_url = "http://c2.accu.fm/tiles/default/"+channel_icon+".jpg?cb="+month;				
				            //channel oid
							JSONObject objOid =  objChannel.getJSONObject("_id");
							// The id is nested as {"_id":{"$oid":...}}. A missing _id, name or
							// description throws JSONException, caught below, so entries added
							// before it stay in the list and the task returns "empty".
							String channel_oid = objOid.getString("$oid");
				            //channel description:
							String channel_description = objChannel.getString("description");
				            //channel name url encoded:
				            String url_name = null;
							try {
								// The name is URL-encoded once here so CreateChannel can put it
								// straight into its form body; a space becomes "+".
								url_name = URLEncoder.encode(channel_name, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
				            //add the channel to the listview items array
							items.add(new EntryItem(channel_name, channel_description, channel_oid, channel_icon, full_icon_url, "true", url_name));
				            
		    			} 		
		            }  
		    		// This status only reaches onPostExecute, which does not look at it.
		    		return "ok";
	     	      } catch (JSONException e) { 
	     	            Log.e("log_tag", "Error parsing data "+e.toString());
	      	      }
	   	    }  
    		return "empty";
    	}

        /**
         * The chain goes on to getFeatured whether this task returned "ok" or "empty".
         */
        @Override
        public void onPostExecute(final String mydata) {  
			Handler handlerTimer = new Handler(Looper.getMainLooper());
			handlerTimer.post(new Runnable() {
			  public void run() {
				  new getFeatured().execute("https://www.accuradio.com/c/m/json/featured/");
			  }
			 });
        }
	}
    

	/**
	 * Last task: GETs the featured collections, adds a header named after each collection that has
	 * channels and at most two of its channels flagged "true", then calls placeItems.
	 */
	public class getFeatured extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... urls) {
			InputStream is = null;
			String json = "";
			  //http get
			  try{
			        HttpClient httpclient = new DefaultHttpClient();
			        HttpGet httpget = new HttpGet(urls[0]);
			        HttpResponse response = httpclient.execute(httpget);
			        HttpEntity entity = response.getEntity();
			        is = entity.getContent();
			  }catch(Exception e){
			      Log.e("JSONObject", "error in http connection "+e.toString());
			  }
			  //convert response to string
			  try{
			        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
			        StringBuilder sb = new StringBuilder();
			        String line = null;
			        while ((line = reader.readLine()) != null) {
			                sb.append(line);
			        }
			        is.close();
			        json = sb.toString();
			  }catch(Exception e){
			      Log.e("log_tag", "Error converting result "+e.toString());
			  }
			// Stays "empty" unless the collections array has at least one element.
			String status = "empty";
			//try parse the string to a JSON object
			JSONObject jObj = null;
			// Unlike getSimilar, a parse failure here is logged and the code continues with a null
			// object instead of returning.
			try{
			     jObj = new JSONObject(json);
				} catch (JSONException e) {
	  	        e.printStackTrace();
			}

			if(jObj != null){
				//try to extract the collections
				JSONArray cols = new JSONArray();
				try {
					cols = jObj.getJSONArray("collections");
				} catch (JSONException e) {
		  	        e.printStackTrace();
				}

				if(cols.length() > 0){
					status = "ok";
					for(int i = 0; i < cols.length(); i++){
						JSONObject col = null;
						try {
							col = cols.getJSONObject(i);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						JSONArray channels = null;
						try {
							channels = col.getJSONArray("channels");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// A collection whose channels array is empty gets no header and no
						// entries.
						if(channels.length() > 0){
							try {
								// If the collection has no name its header is skipped, but its
								// channels are still added below the previous header.
								items.add(new SectionItem(col.getString("name")));
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
				    		for(int j = 0; j < channels.length(); j++){
				    			// Two entries per collection at most; three collections of five
				    			// channels each give three headers and six entries.
				    			if(j < 2){
					    			HashMap<String, String> map = new HashMap<String, String>();
									JSONObject objChannel = null;
									try {
										objChannel = channels.getJSONObject(j);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									//channel name
									String channel_name = "";
									try {
										channel_name = objChannel.getString("name");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									//channel description
									String channel_description = "";
									try {
										channel_description = objChannel.getString("description");
									} catch (JSONException e) {
										e.printStackTrace();
									}								
						            //channel icon
						            String channel_icon = "default_tile";
						            // As in getSimilar, the tile key is read from "oldid" and
						            // falls back to "default_tile".
						            if(objChannel.has("oldid")){
						        		try {
											channel_icon = objChannel.getString("oldid");
										} catch (JSONException e) {
											e.printStackTrace();
										}
						            }else{
						            	channel_icon = "default_tile";
						            	map.put("oldid", channel_icon );
						            }
									String full_icon_url = "http://c2.accu.fm/tiles/default/"+channel_icon+".jpg?cb="+month;				
						            //channel oid
									JSONObject objOid = null;
									try {
										objOid = objChannel.getJSONObject("_id");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Stays "" when the channel has no readable $oid, and the
									// entry is still added with that empty id.
									String channel_oid = "";
									try {
										channel_oid = objOid.getString("$oid");
									} catch (JSONException e) {
										e.printStackTrace();
									}
						            //channel name url encoded:
						            String url_name = null;
									try {
										url_name = URLEncoder.encode(channel_name, "UTF-8");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
						            items.add(new EntryItem(channel_name, channel_description, channel_oid, channel_icon, full_icon_url, "true", url_name));
				    			} 
				            }
					   }
					}	
			   	}
			}
			// onPostExecute ignores this status and builds the list either way.
			return status;
		}
	
	
	    @Override
	    public void onPostExecute(final String mydata) {   	
			// placeItems runs even when this or earlier tasks found nothing, showing whatever
			// items holds, possibly an empty list.
			placeItems();
        }
	
	}
    
	/**
	 * Second task: GETs the user's favorite channels, adds a Favorites header and at most two
	 * entries flagged "false", then starts getSimilar.
	 */
	public class getFavorites extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... urls) {
			InputStream is = null;
			String json = "";
			  //http get
			  try{
			        HttpClient httpclient = new DefaultHttpClient();
			        HttpGet httpget = new HttpGet(urls[0]);
			        HttpResponse response = httpclient.execute(httpget);
			        HttpEntity entity = response.getEntity();
			        is = entity.getContent();
			  }catch(Exception e){
			      Log.e("JSONObject", "error in http connection "+e.toString());
			  }
			  //convert response to string
			  try{
			        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
			        StringBuilder sb = new StringBuilder();
			        String line = null;
			        while ((line = reader.readLine()) != null) {
			                sb.append(line);
			        }
			        is.close();
			        json = sb.toString();
			  }catch(Exception e){
			      Log.e("log_tag", "Error converting result "+e.toString());
			  }

			//try parse the string to a JSON object
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(json);
			} catch (JSONException e) {
	  	        e.printStackTrace();
			}

			//try to extract the favorite channels
			JSONArray channels = null;
			if(jsonObj != null){
				try {
					channels = jsonObj.getJSONArray("channels");
				} catch (JSONException e) {
		  	        e.printStackTrace();
				}
				// The null check covers a missing or non-array "channels" key as well as a failed
				// parse.
				if(channels != null && channels.length() > 0){
					items.add(new SectionItem("Favorites"));
					// The month is recomputed here from a fresh Calendar instead of the field, so
					// favorite tiles use the month at the time this task runs.
					Calendar cal = Calendar.getInstance();
					int monthInt = cal.get(Calendar.MONTH);
					String month = Integer.toString(monthInt);
	    			//build the array list
					ArrayList<HashMap<String, String>> favorite_channels = new ArrayList<HashMap<String, String>>();
			    	try{
			    		for(int i = 0; i < channels.length(); i++){
			    			if(i < 2){
				    			HashMap<String, String> map = new HashMap<String, String>();
								JSONObject objChannel =  channels.getJSONObject(i);
								//channel name
								String channel_name = objChannel.getString("name");
					            // adding each child node to HashMap key => value
								map.put("id", String.valueOf(i) );
					            map.put("name", channel_name );
					            //channel icon
					            String channel_icon = "default_tile";
					            // Favorites read their tile key from "uoldid", not "oldid" as the
					            // suggested and featured tasks do.
					            if(objChannel.has("uoldid")){
									String icon_key = objChannel.getString("uoldid");
									channel_icon = icon_key;
									map.put("oldid", icon_key );
					            }else{
					            	channel_icon = "default_tile";
					            	map.put("oldid", channel_icon );
					            }
								String full_icon_url = "http://c2.accu.fm/tiles/default/"+channel_icon+".jpg?cb="+month;				
					            map.put("image", full_icon_url );
					            //channel oid
								JSONObject objOid =  objChannel.getJSONObject("_id");
								String channel_oid = objOid.getString("$oid");
					            map.put("oid", channel_oid );
					            
					            //channel_description
					            JSONArray added_channels_names = objChannel.getJSONArray("added_channels_names");
					            String channel_description = "";
					            // For ["Jazz","Blues","Soul"]: k=0 adds "Jazz, ", k=1 (length-2)
					            // adds "Blues and ", k=2 (last) adds "Soul.", giving "A custom mix
					            // featuring Jazz, Blues and Soul.". Two names give "A custom mix
					            // featuring Jazz and Blues.".
					            if(added_channels_names.length() > 1){
						            String description_string = "A custom mix featuring ";
						            for(int k = 0; k < added_channels_names.length(); k++){
						            	String name = added_channels_names.getString(k);
						            	if(k == added_channels_names.length()-1){
						            		description_string += name + ".";
						            	}else{
						            		if (k == added_channels_names.length()-2){
						            			description_string += name + " and ";
						            		}else{
						            			description_string += name + ", ";
						            		}
						            	}
						            }
						            channel_description = description_string;
					            }else{
					            	// With zero or one added name, the description sent by the
					            	// server is used instead.
					            	channel_description = objChannel.getString("description");
					            }
					            
					            //channel name url encoded:
					            String url_name = null;
								try {
									url_name = URLEncoder.encode(channel_name, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
					            // Flagged "false", so tapping a favorite opens the player directly
					            // with this oid.
					            items.add(new EntryItem(channel_name, channel_description, channel_oid, channel_icon, full_icon_url, "false", url_name));
								favorite_channels.add(map);
			    			} 	   
			            }
			    		// Returned after the loop inside the try, so "ok" means every examined
			    		// channel parsed.
			    		return "ok";

		     	      } catch (JSONException e) { 
		     	            Log.e("log_tag", "Error parsing data "+e.toString());
		      	      }		  		
			    }
			}
			return "empty";	
		}

        @Override
        public void onPostExecute(final String mydata) {
			// The chain goes on to getSimilar whatever this task returned.
			Handler handlerTimer = new Handler(Looper.getMainLooper());
			handlerTimer.post(new Runnable() {
			  public void run() {
				  new getSimilar().execute("https://www.accuradio.com/c/m/json/related_channels/?u=" + USERID);
			  }
			 });
        }
	}
	
    /**
     * POSTs a channel's oid and encoded name for the user to the channel endpoint. On HTTP 200 it
     * opens the player for the channel named in the JSON reply; any other status records an
     * analytics event and shows an error dialog.
     */
    public class CreateChannel extends AsyncTask<String, String, String> {
    	// Taken when the task is made: the fragment may be detached before it runs.
    	final AccuRadioApplication application = (AccuRadioApplication) thisActivity.getApplication();
    	@Override
    	protected String doInBackground(String... data) {
            // The CSRF token and cookie come from default preferences; a missing token becomes ""
            // and a missing cookie null.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
            String CSRF = prefs.getString("csrf", "");
            String CSRF_COOKIE = prefs.getString("csrf_cookie", null);
    	    //POST request to create the channel
    	    URL url = null;
    	    try {
    			url = new URL("https://www.accuradio.com/c/m/json/channel/");
    		} catch (MalformedURLException e1) {
    			e1.printStackTrace();
    		}
    	    
    	    //Build the form parameters
    	    String postDataString = "o="+data[0]+"&name="+data[1]+"&u=" + USERID;

    		HttpURLConnection connection = null;
    	    try {
    			connection = (HttpURLConnection)url.openConnection();
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
    	    // Output must be enabled before getOutputStream is called below, and useCaches false
    	    // keeps the POST from being served from a cache.
    	    connection.setDoInput(true);
    	    connection.setDoOutput(true);
    	    connection.setUseCaches(false);
    	    try {
    			connection.setRequestMethod("POST");
    		} catch (ProtocolException e1) {
    			e1.printStackTrace();
    		 }
    	    connection.setRequestProperty("Referer", "https://www.accuradio.com");
    	    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    	    // The token is sent under two header names, with CR and LF removed so the stored value
    	    // goes out as a single header line.
    	    connection.setRequestProperty("X-CSRFToken", CSRF.replace("\n", "").replace("\r", ""));
    	    connection.setRequestProperty("HTTP_X_CSRFTOKEN", CSRF.replace("\n", "").replace("\r", ""));   
    	    
    	    //try and write data to the server
    		connection.setRequestProperty("Connection", "Keep-Alive");   
    		connection.setRequestProperty("Cookie", CSRF_COOKIE); 
    		DataOutputStream dos = null;
    	    try {
    			// writeBytes keeps only the low eight bits of each char, which leaves ASCII form
    			// text unchanged.
    			dos = new DataOutputStream(connection.getOutputStream ());
    			dos.writeBytes (postDataString);
    		} catch (IOException e) {
    			e.printStackTrace();
    		} finally{
    			// Flushing and closing in finally sends the body even if writeBytes threw part
    			// way.
    			if(dos != null){
    				try {
    					dos.flush();
    					dos.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}

    		  //get response code
    		  int responseCode = 123;
    		  try {
    			// Reading the response code completes the request; if it throws, the placeholder
    			// value stays and, not being HTTP_OK, leads to the error branch.
    			responseCode = connection.getResponseCode();
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}

    		  // Only status 200 counts as success; 201 or 403, for example, both take the error
    		  // branch.
    		  if(responseCode == HttpURLConnection.HTTP_OK){
    			  //read output
        	      InputStream is = null;
      			try {
      				is = connection.getInputStream();
      			} catch (IOException e1) {
      				e1.printStackTrace();
      			}
    	          InputStreamReader isr = new InputStreamReader(is);
    	          BufferedReader rd = new BufferedReader(isr);
    	          String line;
    	          StringBuffer response = new StringBuffer(); 
    	            try {
						while((line = rd.readLine()) != null) {
						  response.append(line);
						}
						
	    	            rd.close();
					} catch (IOException e) {
						e.printStackTrace();
					}        

    	            
  	            connection.disconnect();
    	            return response.toString();
    	            
    		  }else{
    			  // The analytics label is the status code as text.
    			  Tracker tracker = application.getDefaultTracker();
    				tracker.send(new HitBuilders.EventBuilder()
    				    .setCategory("ui_action")
    				    .setAction("player launch error")
    				    .setLabel(responseCode+"")
    				    .build());
    			  // onPostExecute compares against this exact text to choose the error dialog.
    			  return "error";
    		  }   
    	}
        

        @Override
        public void onPostExecute(final String mydata) {
    		// A detached fragment has no activity for the dialog or for startActivity, so the
    		// result is dropped.
    		if(thisActivity == null){
				return;
    		}
        	//parse the json result and open the new channel in the player
      	    if(mydata.equals("error")){
        	    // The dialog's Ok button only dismisses it; nothing is retried.
        	    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        	    builder.setMessage("There was an error opening this channel. Please ensure you are connected to the Internet and try again.")
        	           .setTitle("Error");
        	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	               public void onClick(DialogInterface dialog, int id) {
        	            	   
        	               }
        	    });
        	    AlertDialog dialog = builder.create();
        	    dialog.show();
      	    }else{
        		try {
       		        // The reply must hold name and _id.$oid; if parsing fails it is only logged,
       		        // so neither the player nor a dialog opens.
       		        JSONObject jsonObj = new JSONObject(mydata);
       		        String oid = null;
       		        String name = null;
       		        name = jsonObj.getString("name");
        		    oid = jsonObj.getJSONObject("_id").getString("$oid");
					Intent mpdIntent = new Intent(thisActivity.getApplicationContext(), Player.class);
	       		    mpdIntent.putExtra("oid", oid);	        		 
					mpdIntent.putExtra("bparam", "home");
					// Here bname gets the channel name, where a direct tap in placeItems passes
					// "Home".
					mpdIntent.putExtra("bname", name);
					mpdIntent.putExtra("name", name);

					startActivity(mpdIntent);

					// The player_launch event is sent only after startActivity returns without
					// throwing.
					Tracker tracker = ((AccuRadioApplication) thisActivity.getApplication()).getDefaultTracker();
					tracker.send(new HitBuilders.EventBuilder()
					    .setCategory("ui_action")
					    .setAction("player_launch")
					    .setLabel(name)
					    .build());	
  		    
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}  
    		}  
    	}
    }
    
    /**
     * POSTs to the mdelete_channel path of the channel id given as data[0], with the user id in
     * the form body, and returns the reply text, or "" when no reply stream can be read.
     */
    public class DeleteChannelPost extends AsyncTask<String, String, String> {
    	// Taken when the task is made: the fragment may be detached before it runs.
    	final Context appContext = thisActivity.getApplicationContext();
    	@Override
    	protected String doInBackground(String... data) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            String CSRF = prefs.getString("csrf", "");
            String CSRF_COOKIE = prefs.getString("csrf_cookie", null);
    	    
    	    //Build the form parameters
    	    String postDataString = "&u=" + USERID;
    	    
    	    //POST request to delete
    	    String urlWithChannel = "https://www.accuradio.com/c/m/json/channel/"+data[0]+"/mdelete_channel/";
    	    URL url = null;
    	    try {
    			url = new URL(urlWithChannel);
    		} catch (MalformedURLException e1) {
    			e1.printStackTrace();
    		}

    		HttpURLConnection connection = null;
    	    try {
    			connection = (HttpURLConnection)url.openConnection();
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
    	    connection.setDoInput(true);
    	    connection.setDoOutput(true);
    	    connection.setUseCaches(false);
    	    try {
    			connection.setRequestMethod("POST");
    		} catch (ProtocolException e1) {
    			e1.printStackTrace();
    		 }
    	    connection.setRequestProperty("Referer", "https://www.accuradio.com");
    	    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    	    connection.setRequestProperty("X-CSRFToken", CSRF.replace("\n", "").replace("\r", ""));
    	    connection.setRequestProperty("HTTP_X_CSRFTOKEN", CSRF.replace("\n", "").replace("\r", ""));   
    	    
    	    //try and write data to the server
    		connection.setRequestProperty("Connection", "Keep-Alive");   
    		connection.setRequestProperty("Cookie", CSRF_COOKIE); 
    		DataOutputStream dos = null;
    	    try {
    			dos = new DataOutputStream(connection.getOutputStream ());
    			dos.writeBytes (postDataString);
    		} catch (IOException e) {
    			e.printStackTrace();
    		} finally{
    			if(dos != null){
    				try {
    					dos.flush();
    					dos.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}


  			// HttpURLConnection.getInputStream throws IOException for error status codes, so is
  			// stays null and the task disconnects and returns "".
  			InputStream is = null;
			try {
				is = connection.getInputStream();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			if (is == null) {
				connection.disconnect();
				return "";
			}
	          InputStreamReader isr = new InputStreamReader(is);
	          BufferedReader rd = new BufferedReader(isr);
	          String line;
	          StringBuffer response = new StringBuffer(); 
	            try {
					while((line = rd.readLine()) != null) {
					  response.append(line);
					}
					
    	            rd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}        
	            // There is no onPostExecute override, so this text goes to AsyncTask's default,
	            // which does nothing with it.
	            connection.disconnect();
	            return response.toString();
    	}
    }
    
    /**
     * First task of the chain: GETs the user's channels and adds a Last played header with only
     * the first one, flagged "false", then starts getFavorites.
     */
    public class getHistory extends AsyncTask<String, String, String> {
    	@Override
    	protected String doInBackground(String... urls) {
    		InputStream is = null;
    		String json = "";
    		  //http get
    		  try{
    		        HttpClient httpclient = new DefaultHttpClient();
    		        HttpGet httpget = new HttpGet(urls[0]);
    		        HttpResponse response = httpclient.execute(httpget);
    		        HttpEntity entity = response.getEntity();
    		        is = entity.getContent();
    		  }catch(Exception e){
    		      Log.e("JSONObject", "error in http connection "+e.toString());
    		  }
    		  //convert response to string
    		  try{
    		        BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
    		        StringBuilder sb = new StringBuilder();
    		        String line = null;
    		        while ((line = reader.readLine()) != null) {
    		                sb.append(line);
    		        }
    		        is.close();
    		        json = sb.toString();
    		  }catch(Exception e){
    		      Log.e("log_tag", "Error converting result "+e.toString());
    		  }
    		//try parse the string to a JSON object
    		JSONObject jObj;
    		try{
    		     jObj = new JSONObject(json);
    			} catch (JSONException e) {
      	        e.printStackTrace();
      	        return "empty";
    		}
    		
    		//try to extract the user channels
    		JSONArray channels = jObj.optJSONArray("user_channels");
    		// optJSONArray returns null for a missing or non-array "user_channels", so this
    		// returns "empty" without throwing.
    		if(channels == null){
    			return "empty";
    		}
    		// Only index 0 is read, so ten user channels still give one header and one entry.
    		if(channels.length() > 0){
    			items.add(new SectionItem("Last played"));
    			ArrayList<HashMap<String, String>> history_channels = new ArrayList<HashMap<String, String>>();
		    	try{
		    			HashMap<String, String> map = new HashMap<String, String>();
						JSONObject objChannel =  channels.getJSONObject(0);
						//channel name
						String channel_name = objChannel.getString("name");
			            // adding each child node to HashMap key => value
						map.put("id", String.valueOf(0) );
			            map.put("name", channel_name );
			            //channel icon
			            String channel_icon = "default_tile";
			            // Like favorites, the tile key comes from "uoldid" with "default_tile" as
			            // fallback.
			            if(objChannel.has("uoldid")){
							String icon_key = objChannel.getString("uoldid");
							channel_icon = icon_key;
							map.put("oldid", icon_key );
			            }else{
			            	channel_icon = "default_tile";
			            	map.put("oldid", channel_icon );
			            }
						String full_icon_url = "http://c2.accu.fm/tiles/default/"+channel_icon+".jpg?cb="+month;				
			            map.put("image", full_icon_url );
			            //channel oid
						JSONObject objOid =  objChannel.getJSONObject("_id");
						String channel_oid = objOid.getString("$oid");
			            map.put("oid", channel_oid );
			            
			            //channel_description
			            JSONArray added_channels_names = objChannel.getJSONArray("added_channels_names");
			            String channel_description = "";
			            // Same rule as in getFavorites: two names give "A custom mix featuring X
			            // and Y.", and zero or one name uses the server description.
			            if(added_channels_names.length() > 1){
				            String description_string = "A custom mix featuring ";
			            	for(int k = 0; k < added_channels_names.length(); k++){
				            	String name = added_channels_names.getString(k);
				            	if(k == added_channels_names.length()-1){
				            		description_string += name + ".";
				            	}else{
				            		if (k == added_channels_names.length()-2){
				            			description_string += name + " and ";
				            		}else{
				            			description_string += name + ", ";
				            		}
				            	}
				            }
				            channel_description = description_string;
			            }else{
			            	channel_description = objChannel.getString("description");
			            }
			            
			            //channel name url encoded:
			            String url_name = null;
						try {
							url_name = URLEncoder.encode(channel_name, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
			            items.add(new EntryItem(channel_name, channel_description, channel_oid, channel_icon, full_icon_url, "false", url_name));
						history_channels.add(map);
						// Returns right after the single entry is added.
						return "ok";
    			} catch (JSONException e) { 
	     	            Log.e("log_tag", "Error parsing data "+e.toString());
	      	    }		  		
	    }  
		return "empty";	
	}
    
    @Override
    public void onPostExecute(final String mydata) {
		// Chains to getFavorites whatever this task returned; the URL uses USERID as it is when
		// the runnable runs.
		Handler handlerTimer = new Handler(Looper.getMainLooper());
		handlerTimer.post(new Runnable() {
		  public void run() {
			  new getFavorites().execute("https://www.accuradio.com/c/m/json/favorites/?u=" + USERID);
		  }
		 });
    }
}

}
