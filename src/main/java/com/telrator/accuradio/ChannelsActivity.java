/*
 * Shows a list of radio channels, either for one browse category or for a search term, and lets
 * the user start one of them. onCreate builds the request URL from the "param" and "name" extras.
 * JSONFetchChannels downloads the JSON, and placeChannels turns it into row maps for a
 * LazyAdapter. Tapping a row runs CreateChannel, which POSTs the chosen channel with stored CSRF
 * values and opens Player with the channel id from the reply. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, keeps the "now playing" bar in step with
 * playback, and onResume reloads that bar from AccuRadioService's static fields.
 */
package com.telrator.accuradio;

import com.telrator.accuradio.ui.NavigatorActivity;
import com.telrator.accuradio.utils.HostSetting;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ChannelsActivity extends AppCompatActivity {

	/**
	 * Set in onCreate after the button listeners are attached; the listeners only use it on click,
	 * which happens after onCreate has finished.
	 */
	public LocalBroadcastManager mLocalBroadcastManager;
	BroadcastReceiver mReceiver;

	/**
	 * The first four actions, COVER_DOWNLOADED and NO_COVER_FOUND are the ones the receiver
	 * listens for. RESUME_PLAYBACK and STOP_PLAYBACK are what the status bar buttons broadcast.
	 */
	public static final String PLAYLIST_FAIL = "com.example.android.supportv4.PLAYLIST_FAIL";
    public static final String ACTION_STARTED = "com.example.android.supportv4.STARTED";
    public static final String ACTION_STOPPED = "com.example.android.supportv4.STOPPED";
    public static final String ACTION_UPDATE = "com.example.android.supportv4.UPDATE";
    public static final String RESUME_PLAYBACK = "com.telrator.accuradio.playercommand.RESUME_PLAYBACK";
    public static final String STOP_PLAYBACK = "com.telrator.accuradio.playercommand.STOP_PLAYBACK";
    public static final String SKIP_PLAYBACK = "com.telrator.accuradio.playercommand.SKIP_PLAYBACK";
    public static final String COVER_DOWNLOADED = "com.telrator.accuradio.playercommand.COVER_DOWNLOADED";
    public static final String NO_COVER_FOUND = "com.telrator.accuradio.playercommand.NO_COVER_FOUND";

	ListView listView;
	LinearLayout nowPlaying;
	/**
	 * Either "search" or a browse category path segment; it picks both the request URL and the
	 * JSON shape that placeChannels expects. equals is called on it, so it must not be null.
	 */
	String param=null;
	ProgressBar progressBar;
	String searchKeyword;
	String name=null;
	/**
	 * Written by onResume and reapplied by placeChannels, so the bar's visibility after the list
	 * loads matches the last known playback state.
	 */
	Boolean nowPlayingVisible;

	/**
	 * Last known track info for updatePlayerStatusBar; SONGART holds a full cover URL made by
	 * prefixing the covers path to the path the service sends.
	 */
	String SONGTITLE="";
	String SONGARTIST="";
    String SONGART=null;
    String CACHED_SONGART="";
    String CURRENTART;


    ImageButton playButton=null, pauseButton=null;

    /**
     * Read from default shared preferences in onCreate and left null when absent; USERID goes into
     * CreateChannel's POST body, while CreateChannel reads its own CSRF value.
     */
    String CSRF=null, USERID=null;
    /**
     * Lets the inner AsyncTasks build dialogs, since inside them "this" is the task and not the
     * activity.
     */
    public Activity activity = this;
	HashMap<String, String> channelDetails=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_list);

        // Fetch the CSRF token
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // With a null default, missing preferences leave these fields null rather than empty.
        CSRF = sp.getString("csrf", null);
        USERID = sp.getString("user_id", null);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        listView = (ListView)findViewById(R.id.audio_list);

        Intent i = getIntent();
        param = null;
        name = null;

        // The launching intent must carry "param"; without it param is null and the equals check
        // below throws.
        param = i.getStringExtra("param");
        name = i.getStringExtra("name");
        nowPlayingVisible = false;
        searchKeyword = null;

        final String url;
        // For a search, name is both the keyword and the title, e.g. "jazz piano" is sent as
        // k=jazz%20piano and kept in searchKeyword for later Player intents. For a category, param
        // "xyz" gives the path browser/xyz/.
        if(param.equals("search"))
        {
            searchKeyword = name;
            url = "http://www.accuradio.com/c/m/json/channel_search/?k="+Uri.encode(name);
            setTitle("Search results: " + name);
        }
        else
        {
            url = "http://www.accuradio.com/c/m/json/browser/"+param+"/";
            setTitle(name);
        }

        // Posting to the main looper starts the fetch only after onCreate has returned, so
        // progressBar, listView and nowPlaying are already assigned when placeChannels runs, and
        // execute is called on the main thread as AsyncTask requires.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                //execute asynctask
                new JSONFetchChannels().execute(url);
            }
        });

        // Sends one screen-view hit with a fixed screen name each time the activity is created.
        AccuRadioApplication application = (AccuRadioApplication) getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Banned Content");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        nowPlaying = (LinearLayout) findViewById(R.id.playerStatus);
        // Reopens Player, reusing an existing instance through the flags. The browse details
        // always say "search" with searchKeyword, which is null when this screen shows a category.
        nowPlaying.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Player.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("oid", AccuRadioService.COID);
                intent.putExtra("bparam", "search");
                intent.putExtra("bname", searchKeyword);
                intent.putExtra("name", AccuRadioService.CNAME);
                startActivity(intent);
            }
        } );

        playButton = (ImageButton) findViewById(R.id.playerStatusResume);
        pauseButton = (ImageButton) findViewById(R.id.playerStatusPause);

        // Setup click listeners
        playButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                mLocalBroadcastManager.sendBroadcast(new Intent(RESUME_PLAYBACK));
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
        } );

        pauseButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                mLocalBroadcastManager.sendBroadcast(new Intent(STOP_PLAYBACK));
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        } );

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ACTION_STARTED);
        mIntentFilter.addAction(PLAYLIST_FAIL);
        mIntentFilter.addAction(ACTION_UPDATE);
        mIntentFilter.addAction(ACTION_STOPPED);
        mIntentFilter.addAction(COVER_DOWNLOADED);
        mIntentFilter.addAction(NO_COVER_FOUND);

        // Runs on the main thread for each matching local broadcast. PLAYLIST_FAIL passes the
        // filter but matches no branch, so it changes nothing.
        mReceiver = new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                Boolean paused;
                ImageView cover;

                if(intent.getAction().equals(ACTION_STARTED)){
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                }
                else if(intent.getAction().equals(ACTION_UPDATE)){
                    paused = intent.getBooleanExtra("paused", false);
                    if(paused)
                    {
                        pauseButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.VISIBLE);
                    }
                    // Refreshes the text and art from the extras; e.g. art "/a/b.jpg" becomes the
                    // covers300 prefix followed by "/a/b.jpg".
                    SONGTITLE = intent.getStringExtra("title");
                    SONGARTIST = intent.getStringExtra("artist");
                    SONGART = intent.getStringExtra("art");
                    SONGART = "http://www.accuradio.com/static/images/covers300" + SONGART;
                    updatePlayerStatusBar();
                }
                else if(intent.getAction().equals(NO_COVER_FOUND)){
                    Log.e("NAVIGATOR", "NO_COVER_FOUND called");

                    if(SONGART=="")
                    {
                        SONGART = intent.getStringExtra("coverURL");
                        SONGART = "http://www.accuradio.com/static/images/covers300" + SONGART;

                    }

                    // The view lookup may return null if the layout lacks it, so the placeholder
                    // cover is set only when the view exists.
                    cover = (ImageView)findViewById(R.id.playerStatusImage);
                    if(cover!=null) {
                        cover.setImageResource(R.drawable.emptyart);
                    }

                }
                else if(intent.getAction().equals(COVER_DOWNLOADED)){

                    Log.e("NAVIGATOR", "COVER_DOWNLOADED called");

                    if(SONGART=="")
                    {
                        SONGART = intent.getStringExtra("coverURL");
                        SONGART = "http://www.accuradio.com/static/images/covers300" + SONGART;
                    }

                    cover = (ImageView)findViewById(R.id.playerStatusImage);
                    if(cover!=null) {
                        // Loads a blurred cover from SONGART into the bar through the service's
                        // shared image loader.
                        AccuRadioService.imageLoader.DisplayBlurredImage(SONGART, cover, null);
                    }

                }
                else if(intent.getAction().equals(ACTION_STOPPED))
                {
                    pauseButton.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        };
        // Registered for the activity's whole life, including while paused, and matched by the
        // unregister call in onDestroy.
        mLocalBroadcastManager.registerReceiver(mReceiver, mIntentFilter);
    }


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.activity_genre, menu);

	    // Each submitted query opens a new instance of this same activity in search mode, stacked
	    // on top of this one. Returning true from onQueryTextChange means typing alone does
	    // nothing.
	    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

	    SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
	    searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

	        @Override
	        public boolean onQueryTextChange(String newText) {
	            return true;
	        }

	        @Override
	        public boolean onQueryTextSubmit(String query) {
	        	Intent i = new Intent(getApplicationContext(), ChannelsActivity.class);
	        	i.putExtra("param", "search");
	        	i.putExtra("name", query);
	        	startActivityForResult(i, 0);
	            return true;
	        }
	       });

	    return true;
	}

	@Override
	public void onDestroy() {
        // Undoes the registration from onCreate so the receiver stops getting broadcasts once the
        // activity is gone.
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        mReceiver = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // Home returns to NavigatorActivity, and CLEAR_TOP drops the activities above it. Now
        // playing passes the service's stored browse details, unlike the bar click, which passes
        // search ones.
        case android.R.id.home:
            Intent intent = new Intent(getApplicationContext(), NavigatorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;
        case R.id.menu_now_playing:
            intent = new Intent(getApplicationContext(), Player.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("oid", AccuRadioService.COID);
            intent.putExtra("bparam", AccuRadioService.BRAND_PARAM);
            intent.putExtra("bname", AccuRadioService.BRAND_NAME);
            intent.putExtra("name", AccuRadioService.CNAME);
            startActivity(intent);
            return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void onResume() {
		// Reads playback state straight from the service's static fields, so the bar is right when
		// first shown and on return, before any broadcast arrives.
		if(nowPlaying!=null)
		  if(AccuRadioService.PLAYING)
		  {
			  nowPlayingVisible = true;
			  nowPlaying.setVisibility(View.VISIBLE);

			  SONGTITLE = AccuRadioService.TRACKTITLE;
		      SONGARTIST = AccuRadioService.TRACKARTIST;
		      SONGART = AccuRadioService.TRACKCOVER;
              SONGART = "http://www.accuradio.com/static/images/covers300" + SONGART;
              updatePlayerStatusBar();

		      if(AccuRadioService.PAUSED)
		      {
                  pauseButton.setVisibility(View.GONE);
                  playButton.setVisibility(View.VISIBLE);
		      }
                else
              {
                  pauseButton.setVisibility(View.VISIBLE);
                  playButton.setVisibility(View.GONE);
              }
		  }
            else
          {
			  nowPlayingVisible = false;
			  nowPlaying.setVisibility(View.GONE);
		  }
		super.onResume();
	}

     @Override
	 public void onStop()
	 {
		 super.onStop();
	 }

	 // Placing the channels
	 public void placeChannels(String result) throws JSONException
	 {
	    	JSONArray jArray;

	    	// The pattern matches a backslash followed by a double quote. Each such escaped quote
	    	// in the raw text becomes a single quote before parsing, e.g. Rock \"n\" Roll becomes
	    	// Rock 'n' Roll.
	    	Pattern ampEscaping = Pattern.compile("\\\\\"");
	    	Matcher ampMatcher = ampEscaping.matcher(result);
	    	result = ampMatcher.replaceAll("'");

	    	// Every '#' anywhere in the text, names and descriptions included, becomes %23; e.g.
	    	// "C# Blues" is stored as "C%23 Blues".
	    	Pattern hashEscaping = Pattern.compile("#");
	    	Matcher hashMatcher = hashEscaping.matcher(result);
	    	result = hashMatcher.replaceAll("%23");

	   		JSONObject json_data;
	   		// Search replies are a top-level array, while category replies are an object with a
	   		// "channels" array. A wrong shape throws JSONException out of this method, and
	   		// JSONFetchChannels then shows its error dialog.
	   		if(param.equals("search"))// Data is in a direct JSON Array or search result
	   		{
	    		jArray = new JSONArray(result);
	    	}
	   		else // this department has an object "channels" and the array is inside this object
	   		{
	    		json_data = new JSONObject(result);
	    		jArray = json_data.getJSONArray("channels");
	    	}

	   		// Current month used as a cache buster for the tile images
	    	Calendar cal = Calendar.getInstance();
	    	// Calendar.MONTH is zero-based, so January gives "0" and December "11". The tile URLs
	    	// therefore change once a month.
	    	String imageChache = Integer.toString(cal.get(GregorianCalendar.MONTH));
	    	
	    	ArrayList<HashMap<String, String>> audioList = new ArrayList<HashMap<String, String>>();

	        // The try wraps the whole loop: a missing key in row i stops parsing there, but rows 0
	        // to i-1 are kept and still shown.
	        try{
	        	for(int i=0;i<jArray.length();i++){
	                HashMap<String, String> map = new HashMap<String, String>();
	                String imageAddress = "";
	                json_data = jArray.getJSONObject(i);
	                // "id" is just the row's index as a string, not a server id.
	                map.put("id", String.valueOf(i));
	                if(param.equals("search")) // Results of a search has a different structure than regular channel browsing menus
	                {
	                    // Convert the channel name to ASCII compatible string
	                    String channelName = json_data.getString("channel_name");
	                    try {
	                        // Form-encodes the name for the later POST body, e.g. "Jazz Piano"
	                        // becomes "Jazz+Piano". UTF-8 is a charset every Java platform must
	                        // support, so the catch is not expected to run; if it did, both
	                        // "url_name" and "name" would be missing from the row.
	                        String ascii_channel = URLEncoder.encode(channelName, "UTF-8");
	                        map.put("url_name", ascii_channel);
	                        map.put("name", channelName);

	                    } catch (UnsupportedEncodingException e) {
	                        e.printStackTrace();
	                    }
	                    map.put("description", json_data.getString("channel_description"));
	                    map.put("oid", json_data.getString("channel_uuid"));
	                    map.put("oldid", json_data.getString("channel_iid"));
	                    // Only search rows get "fa". Category rows have none, so CreateChannel
	                    // receives null as its third argument for them.
	                    map.put("fa", json_data.getString("artist_iid"));
	                    imageAddress = "http://c2.accu.fm/tiles/default/"+json_data.getString("channel_iid")+".jpg?cb="+imageChache;
	                    map.put("image", imageAddress);
	                }
	                else
	                {
	                	// Convert the channel name to ASCII compatible string
	                	String channelName = json_data.getString("name");
	                	try {
	                	    String ascii_channel = URLEncoder.encode(channelName, "UTF-8");
	                	    map.put("url_name", ascii_channel);
	                        map.put("name", channelName);
	                	} catch (UnsupportedEncodingException e) {
	                	    e.printStackTrace();
	                	}
	                	map.put("description", json_data.getString("description"));
	                	// Category rows keep their id in a nested "_id" object under "$oid", the
	                	// same shape CreateChannel reads from its reply.
	                	String id = json_data.getJSONObject("_id").getString("$oid");
	                	map.put("oldid", json_data.getString("oldid"));
	                	imageAddress = "http://c2.accu.fm/tiles/default/"+json_data.getString("oldid")+".jpg?cb="+imageChache;
		        	    map.put("oid", id);
		        	    map.put("image", imageAddress);
	                }
	                audioList.add(map);
	        	}
	        }catch(JSONException e){        
	                Log.e("log_tag", "Error parsing data "+e.toString());
	        }
	        
	        // The adapter is final so the click listener can read rows back from it by position.
	        final LazyAdapter adapter = new LazyAdapter (this, audioList,
	        		  R.layout.channel_images, R.drawable.no_image); 
        		
	     	// Reapplies the bar's visibility now that the list has loaded, then hides the loading
	     	// bar.
	     	if(nowPlayingVisible)
	      		nowPlaying.setVisibility(View.VISIBLE);
	      	else
	      		nowPlaying.setVisibility(View.GONE);
	     	progressBar.setVisibility(View.GONE);
	        listView.setAdapter(adapter);
	        listView.setTextFilterEnabled(true);

	        // The three values are passed in the order CreateChannel reads them: oid, url_name,
	        // then fa.
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        	public void onItemClick(AdapterView<?> a, View v, int position, long id){

					final HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);

					Handler handler = new Handler(Looper.getMainLooper());

					handler.post(new Runnable() {
						@Override
						public void run() {
							new CreateChannel().execute(item.get("oid"), item.get("url_name"), item.get("fa"));
						}
					});

                }
	        });
	 }

    /**
     * Registers the tapped channel with the server on a background thread and, on success, opens
     * Player for the channel id the server returns.
     */
    public class CreateChannel extends AsyncTask<String, String, String> {

        // First artist of the channel, passed on to the player
        String fa = null;

        /**
         * Builds the form body as o=oid&name=url_name&u=USERID, e.g. o=ab12&name=Jazz+Piano&u=7.
         * url_name is already form-encoded, while oid and USERID go in as they are.
         */
        protected String doInBackground(String...argChannel) {
            // Fetch the CSRF token and cookie

            int ResponseOfHttpClient = 123;
            String strLine, StringResponse = "";
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // An empty default, unlike onCreate's null, lets the replace calls below run when no
            // token is stored.
            String CSRF = sp.getString("csrf", "");
            String CSRFCOOKIE = sp.getString("csrf_cookie", null);
            fa = argChannel[2];

            String postServerCreateAddress = "o="+argChannel[0]+"&name="+argChannel[1]+"&u="+USERID;

            URL url = null;
            try {
                url = new URL("https://www.accuradio.com/c/m/json/channel/");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            connection.setDoInput(true); // Allow Inputs
            connection.setDoOutput(true); // Allow Outputs
            connection.setUseCaches(false); // Don't use a Cached Copy
            try {
                connection.setRequestMethod("POST");
            } catch (ProtocolException e) {
                e.printStackTrace();
            }

            // Remove any junk from the CSRF token
            CSRF = CSRF.replace("\n", "").replace("\r", "");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The stored cookie and token go out together, with the token in two differently named
            // headers.
            connection.setRequestProperty("Cookie", CSRFCOOKIE);
            connection.setRequestProperty("X-CSRFToken", CSRF);
            connection.setRequestProperty("HTTP_X_CSRFTOKEN", CSRF);
            connection.setRequestProperty("Referer", "https://www.accuradio.com");

            // The body is written and the stream closed, in finally, before the response code is
            // read.
            DataOutputStream dos = null;
            try {
                dos = new DataOutputStream(connection.getOutputStream());
                dos.writeBytes(postServerCreateAddress);
            } catch (IOException e1) {
                e1.printStackTrace();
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

            try {
                // Sends the request if it has not gone yet and blocks until the status line
                // arrives.
                ResponseOfHttpClient = connection.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only a 200 reply is read. Any other code returns "error" at once, after an analytics
            // event labelled with that code.
            if(ResponseOfHttpClient== HttpURLConnection.HTTP_OK)
            {
                InputStream is = null;
                try {
                    is = connection.getInputStream();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // Response lines are joined with no separators, which is fine for JSON.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                try {
                    while ((strLine = reader.readLine()) != null) {
                        StringResponse += strLine;
                    }
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                StringResponse = "error";
                AccuRadioApplication application = (AccuRadioApplication) getApplication();
                @SuppressWarnings("deprecation")
                Tracker mTracker = application.getDefaultTracker();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("play launch error")
                        .setLabel(ResponseOfHttpClient+"")
                        .build());
                return StringResponse;
            }

            connection.disconnect();

            return StringResponse;
        }

        /**
         * Runs on the main thread. "error" shows a dialog whose OK button only closes it.
         * Otherwise the reply must be a JSON object with "name" and "_id" holding "$oid". A parse
         * failure is only printed, so nothing opens.
         */
        @Override
        public void onPostExecute(String result) {
            if(result.equals("error"))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("There was an error opening this channel. Please ensure you are connected to the Internet and try again.")
                        .setTitle("Error");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else
            {
                try {
                    // Get the new channel details
                    JSONObject jChannel = new JSONObject(result);
                    String channelName = jChannel.getString("name");
                    String channelId = jChannel.getJSONObject("_id").getString("$oid");

                    Intent intent = new Intent(getApplicationContext(), Player.class);
                    intent.putExtra("oid", channelId);
                    intent.putExtra("first_artist", fa);

                    // We need to pass the browse details back to the player in case new channels are needed
                    intent.putExtra("bparam", "search");
                    intent.putExtra("bname", searchKeyword);

                    intent.putExtra("name", channelName);
                    startActivity(intent);

                    AccuRadioApplication application = (AccuRadioApplication) getApplication();
                    @SuppressWarnings("deprecation")
                    Tracker mTracker = application.getDefaultTracker();
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("player_launch").setLabel(channelName).build());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
	 
	 // Fetching the channels
     public class JSONFetchChannels extends AsyncTask<String, String, String> {

         /**
          * GETs the URL after passing it through HostSetting.INSTANCE.resolve. If the request
          * fails, is stays null and the read below throws, and that is caught too, so the result
          * is "". placeChannels then fails to parse "" and the error dialog appears.
          */
         protected String doInBackground(String...url) {

             InputStream is = null;
             String result = "";

             // http get
             try{
                 HttpClient httpclient = new DefaultHttpClient();
                 HttpGet httppost = new HttpGet(HostSetting.INSTANCE.resolve(url[0]));
                 HttpResponse response = httpclient.execute(httppost);
                 HttpEntity entity = response.getEntity();
                 is = entity.getContent();

             }catch(Exception e){
                 Log.e("JSONObject", "error in http connection "+e.toString());
             }

             //convert response to string
             try{
                 // An 8-char buffer with the lines joined without newlines, giving one long JSON
                 // string.
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
                 StringBuilder sb = new StringBuilder();
                 String line = null;
                 while ((line = reader.readLine()) != null) {
                     sb.append(line);
                 }
                 is.close();

                 result=sb.toString();
             }catch(Exception e){
                 Log.e("log_tag", "Error converting result "+e.toString());
             }

             return result;
         }

         /**
          * Runs on the main thread, so placeChannels can touch views; any JSONException from it
          * hides the loading bar and shows an error dialog.
          */
         @Override
         public void onPostExecute(String result) {
             try
             {
                 Log.d("SEARCH", result);
                 placeChannels(result);
             }
             catch(JSONException e)
             {
                 e.printStackTrace();
                 // No channels came (no connection, or a failed request): stop the loading bar and say so.
                 progressBar.setVisibility(View.GONE);
                 new AlertDialog.Builder(activity)
                         .setMessage("There was an error loading the channels. Please ensure you are connected to the Internet and try again.")
                         .setTitle("Error")
                         .setPositiveButton("Ok", null)
                         .show();
             }
         }

     }

    /**
     * Fills the bar's two text views from SONGTITLE and SONGARTIST; views missing from the layout
     * are skipped.
     */
    public void updatePlayerStatusBar()
    {
        TextView title = (TextView) findViewById(R.id.playerStatusText);
        TextView artist = (TextView) findViewById(R.id.playerStatusTextArtist);

        // Remove the annoying "runspot" jingle
        String finalTitle = "";
        String finalArtist = "";

        if(SONGTITLE!=null)
        {
            // A "runspot" title is blanked, and because the artist is shown only alongside a
            // title, both lines go blank; e.g. title "runspot" with artist "X" shows nothing.
            if(!"runspot".equals(SONGTITLE)) {
                finalTitle += SONGTITLE;
            }
        }

        if(SONGARTIST!=null)
        {
            if(finalTitle!="")
                finalArtist += SONGARTIST;
        }


        if(title!=null) {
            title.setText(finalTitle);
        }

        if(artist!=null) {
            artist.setText(finalArtist);
        }

    }

 }
