/*
 * Runs a background radio service that plays a channel's JSON playlist through two MediaPlayer
 * instances, so one plays while the other prepares the next track. onStartCommand stores the
 * channel and starts a Playlist fetch. getNextSong then reads PLAYLIST at CURRENTSONG and loads
 * the entry into the slot named by LOADING_PLAYER: songs go through fileCheck, ads through AdsWizz
 * or RunSpot, and each ends in readyNextMediaPlayer when it succeeds. The player callbacks
 * onPrepared, onCompletion and onError move the PLAYING_PLAYER and LOADING_PLAYER tags, publish
 * metadata through setNextMeta and call getNextSong again, so the chain keeps itself going. Most
 * state lives in static fields shared with the rest of the app, and track changes, pauses and ad
 * events reach other components as local broadcasts.
 */
package com.telrator.accuradio;

import com.telrator.accuradio.receiver.MediaButtonIntentReceiver;
import android.annotation.TargetApi;
import android.app.MediaRouteButton;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The service is the focus listener and also the prepared, completion and error listener of both
 * players. Each player callback therefore has to work out which player `mp` is, and whether it is
 * the playing slot or the loading slot, before it acts.
 */
public class AccuRadioService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{

	/**
	 * Local broadcast action that setNextMeta sends when an ad from processAdsWizz starts playing.
	 * It carries the companion banner link and image as extras.
	 */
	public static final String ADSWIZZ_UPDATE = "com.telrator.accuradio.playercommand.ADSWIZZ";
    private static final String TAG = AccuRadioService.class.getSimpleName();
	/**
	 * Tags for the two player slots. PLAYING_PLAYER and LOADING_PLAYER are compared against these
	 * constants with ==, so those two fields must only ever be assigned these exact constants.
	 */
	public static final String PLAYER1 = "com.telrator.accuradio.mplayers.mMediaPlayer1";
	public static final String PLAYER2 = "com.telrator.accuradio.mplayers.mMediaPlayer2";
	/**
	 * Application context set in onCreate. acquireWifiLock and setNextMeta read it, so neither may
	 * run before onCreate.
	 */
	public static Context con;

	/**
	 * Action this service receives locally. On receipt, every click tracking URL collected for the
	 * current ad is requested.
	 */
	public static final String ADSWIZZ_CLICK = "com.telrator.accuradio.com.playercommand.ADSWIZZ_CLICK";

	public static String CHANNEL_ID = "201";
	public static String CHANNEL_NAME = "    static ForegroundService instance;\n";
    public static String CHANNEL_DESCRIPTION = "App is running";

	/**
	 * Set in onCreate. The static mHandler also uses it to send UPDATE broadcasts, so no
	 * MSG_UPDATE may be handled before the service is created.
	 */
	static LocalBroadcastManager mLocalBroadcastManager;
	AudioManager mAudioManager; 
	/**
	 * Holds the task most recently started by a playlist fetch, an inventory report or a tracking
	 * call. Each start overwrites it.
	 */
	private AsyncTask<String, String, String> pTask;
	/**
	 * Null whenever this slot is released. readyNextMediaPlayer builds a new instance for every
	 * track instead of reusing the old one.
	 */
	public MediaPlayer mMediaPlayer1 = null;
	public MediaPlayer mMediaPlayer2 = null;
	/**
	 * Set to true for targetspot entries and from the ad URL in AdsWizz and RunSpot.
	 * registerAdInventory reads it only for runspot sources.
	 */
	public Boolean adIsPaid = false;

	MediaRouteButton mMediaRouteButton = null;
	
	/**
	 * Channel parameters taken from the start intent. setNextMeta packs them back into the Player
	 * activity intent.
	 */
	public static String CNAME;
	public static String COID;
	public static String BRAND_PARAM;
	public static String BRAND_NAME;

	public static String SONGREFLECTIONART = "";
	public static String CACHED_COVER_URL;
	
	/**
	 * Static, so it outlives service restarts within the process. onCreate builds it only when it
	 * is still null.
	 */
	public static ImageCoverLoader imageLoader;
	
	/**
	 * Counts playlist fetches that failed in a row. retryPlaylist stops at 3, and a successful
	 * Playlist result resets it to 0.
	 */
	public Integer playlist_try = 0;
	/**
	 * Counts the ad slots since the last playlist fetch. It is reset to 0 before each fetch and
	 * raised by registerAdInventory, which reports it as the position.
	 */
	public Integer adPosition = 0;
	
	PowerManager.WakeLock wakeLock = null;
	
	/**
	 * True from the moment getNextSong starts until the loading player has prepared. A skip uses
	 * it to tell a load still in flight from an idle state.
	 */
	Boolean gettingNext = false;
	/**
	 * True only after the non-playing player has finished preparing. onCompletion switches
	 * straight to the other player only when this is set.
	 */
	Boolean nextReady = false;
	/**
	 * Set when a cover download broadcast arrives and cleared on every track change. A repeat
	 * start command re-sends the cover only while it still belongs to the current track.
	 */
	Boolean ART_FETCHED = false;
	
	/**
	 * Names the slot that readyNextMediaPlayer fills next.
	 */
	public String LOADING_PLAYER = PLAYER1;
	/**
	 * Names the slot that is audible, or that should play as soon as it is ready. onPrepared
	 * starts a prepared player immediately only when its slot matches this tag.
	 */
	public String PLAYING_PLAYER = PLAYER1;
	
	/**
	 * Read from preferences in onCreate. USERID is appended to every playlist URL.
	 */
	public String USERID = null;
	public String CSRF = null;
	/**
	 * Optional artist from the start intent. When set, the playlist URL gets an fa parameter.
	 */
	public String FIRST_ARTIST = null;

	/**
	 * Minute timer. onStartCommand schedules AndoTracker on it, and acquireWifiLock schedules a
	 * ping on it. releaseHolds cancels it.
	 */
	public Timer autoUpdate = new Timer();

	/**
	 * One-shot timer for the 20-minute listening event scheduled in onStartCommand.
	 */
	public Timer eventTwentyMin = new Timer();

	WifiManager.WifiLock wifiLock = null;

	/**
	 * Kept so that onDestroy can unregister the same receiver.
	 */
	BroadcastReceiver mReceiver = null;

	/**
	 * Replaced by BIG_PIC_NOTIFICATION broadcasts and, for ads, by setNextMeta. startForeground
	 * and the in-place notify calls use whatever is stored here.
	 */
	private Notification notification = new Notification();

	ComponentName mediaButtonReceiver = null;

	/**
	 * Ids of the current track. The LOADING placeholder means no id is known, and setNextMeta
	 * skips the track-history post for it.
	 */
	public static String TID = "LOADING";
	public static String AID = "LOADING";
	
	/**
	 * Values for the next track, staged by getNextSong, RunSpot or processAdsWizz. setNextMeta
	 * copies them into the current-track fields once that track starts.
	 */
	public static String NEXT_TID;
	public static String NEXT_AID;
	
	public static String TRACKTITLE;
	public static String TRACKARTIST;
	public static String TRACKALBUM;
	public static String TRACKCOVER;
	/**
	 * Default purchase link, used when the album has neither asin nor a non-empty buyalbum.
	 */
	public static String BUYALBUM = "http://www.amazon.com/?_encoding=UTF8&camp=1789&creative=390957&linkCode=ur2&tag=AFFILIATE_TAG";
	
	public static String NEXT_TRACKTITLE;
	public static String NEXT_TRACKARTIST;
	public static String NEXT_TRACKALBUM;
	public static String NEXT_TRACKCOVER;
	public static String NEXT_BUYALBUM = "http://www.amazon.com/?_encoding=UTF8&camp=1789&creative=390957&linkCode=ur2&tag=AFFILIATE_TAG";

	/**
	 * Index of the next PLAYLIST entry to read. Any value above 29 forces a new playlist fetch.
	 */
	public static Integer CURRENTSONG = 0; 
    static JSONArray PLAYLIST = new JSONArray();
    public static JSONObject SONG = new JSONObject();
    public static JSONObject NEXT_SONG = new JSONObject();

    
    //AdsWizz
    public static Element nextAdsWizzAd;
    /**
     * Base URL for song files. It comes from an entry's primary field when present, otherwise the
     * earlier value is kept, or a default is set if there is none.
     */
    public static String PRIMARY_CDN;
    public static String SECONDARY_CDN;
    
    /**
     * Tracking URLs of the current ad, grouped by event. resetAdsWizz replaces the lists and
     * processAdsWizz fills them.
     */
    public static List<String> ASimpressions  = new ArrayList<String>();
	public static List<String> ASclicks  = new ArrayList<String>();
	public static List<String> ASstart = new ArrayList<String>();
	public static List<String> ASfirstQuartile = new ArrayList<String>();
	public static List<String> ASmidpoint = new ArrayList<String>();
	public static List<String> ASthirdQuartile = new ArrayList<String>();
	public static List<String> AScomplete = new ArrayList<String>();
	
	/**
	 * Make sure each quartile event is sent at most once per ad. resetAdsWizz clears them.
	 */
	public static Boolean ASfirstQuartileSent = false;
	public static Boolean ASmidpointSent = false;
	public static Boolean ASthirdQartileSent = false;
	/**
	 * True while an ad set up by processAdsWizz plays. It keeps the heartbeat polling and triggers
	 * finish tracking in onCompletion.
	 */
	public static Boolean isPlayingAdsWizz = false;
	public static String ASboxLink = "";
	public static String ASboxImage = "";
	/**
	 * Random session number between 10000 and 7999999, created on each start command and appended
	 * to every ad request.
	 */
	public static String AWsessionID = "";
	public static String ANDO_SESSION;
	
	public static List<Long> PINGS = new ArrayList<Long>();
	
	/**
	 * Guards the minute timer tasks: once it is false, each task cancels itself on its next run.
	 * releaseHolds and onDestroy clear it.
	 */
	public static Boolean AndoRunning = false;
	/**
	 * True before onCreate and after onDestroy. Async results and prepare callbacks check it and
	 * drop their work when it is set.
	 */
	public static Boolean KILLED = true;
	/**
	 * Blocks further skip requests until a player prepares, completes or errors, each of which
	 * clears it.
	 */
	public static Boolean SKIPPING = false;
	public static Boolean nSongRunning = false;
	/**
	 * Set by a pause and cleared by a resume or a track change. pauseMusic resumes a player only
	 * while this is set.
	 */
	public static Boolean PAUSED = false;
	public static Boolean PLAYING = false;
	public static Boolean FIRST_RUN = false;
	/**
	 * When set, the next getNextSong call fetches a new playlist instead of reading an entry.
	 */
	public static Boolean RESET_PLAYLIST = false;
	/**
	 * Set when focus loss stopped or paused a playing player. AUDIOFOCUS_GAIN resumes or restarts
	 * playback only when this is set.
	 */
	public static Boolean PAUSED_BY_SYSTEM = false;

	/**
	 * Created only on API 14 and above. updateExternal uses it under the same version check.
	 */
	public static RemoteControlClient myRemoteControlClient;
	
	/**
	 * On API 14 and above, wraps the media button broadcast in a remote control client and
	 * registers it with the audio manager, so system transport controls send that intent.
	 * mAudioManager must already be set.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void addRemoteClient(PendingIntent mediaButtonIntent) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			myRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
		    mAudioManager.registerRemoteControlClient(myRemoteControlClient);
		}
	}
  
    /**
     * Stores the channel under channelID so a later start command for the same channel can be
     * recognised. A null channel leaves the stored value as it is.
     */
    private void setChannelID(String channelID){
    	if(channelID != null){
    		SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    	SharedPreferences.Editor sharedEditor = mSharedPref.edit();
	    	sharedEditor.putString("channelID", channelID);
	    	sharedEditor.commit();
    	}
    }
    
	/**
	 * Takes a full wifi lock and a partial wake lock unless each is already held, then starts the
	 * minute ping timer if AndoRunning is off. Calling it again while both locks are held only
	 * skips those steps.
	 */
	public void acquireWifiLock(){
		Boolean needsWifiLock = false;
		if(wifiLock == null){
			needsWifiLock = true;
		}else if(!wifiLock.isHeld()){
			needsWifiLock = true;
		}
		if(needsWifiLock){
	    	WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    	// A new lock object replaces the field whenever the old one is missing or no longer
	    	// held.
	    	wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
			wifiLock.acquire();
		}
		Boolean needsWakeLock = false;
		if(wakeLock == null){
			needsWakeLock = true;
		}else if(!wakeLock.isHeld()){
			needsWakeLock = true;
		}
		if(needsWakeLock){
			// Uses the static context, so it depends on onCreate having run.
			PowerManager pm = (PowerManager) con.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
			wakeLock.acquire();
		}
		// releaseHolds cancels autoUpdate and clears AndoRunning, so taking the locks again
		// recreates the timer here. A cancelled Timer cannot be scheduled again.
		if(!AndoRunning){
			autoUpdate = new Timer();
			AndoRunning = true;
	    	// Runs immediately, then every 60000 ms.
	    	autoUpdate.schedule(new TimerTask() {
	    	    @Override
	    	    public void run() {
	    	    	if(AndoRunning){
	    	    		Long time = System.currentTimeMillis();
	    	    		PINGS.add(time);
	    	    	}else{
	    	    		cancel();
	    	    	}
	    	    }
	    	}, 0, 60000);
		}
	}
    
    /**
     * Polls the playing ad once a second and sends each quartile's tracking URLs once, when
     * progress reaches 25, 50 and 75 percent. It stops rescheduling once isPlayingAdsWizz is
     * cleared or the playing player is null. new Handler() binds to the calling thread's looper,
     * so it needs a looper thread.
     */
    void adsWizzHeartbeat(){
    	if(!isPlayingAdsWizz){
    		return;
    	}
    	float currentTime = 0;
    	// 30 is only the starting value. Both player branches overwrite it with the player's
    	// duration in milliseconds.
    	float duration = 30;
    	if(PLAYING_PLAYER == PLAYER1){
    		if(mMediaPlayer1 == null){
				return;
			}
			duration = mMediaPlayer1.getDuration();
			currentTime = mMediaPlayer1.getCurrentPosition();
    	}else if(PLAYING_PLAYER == PLAYER2){
    		if(mMediaPlayer2 == null){
				return;
			}
			duration = mMediaPlayer2.getDuration();
			currentTime = mMediaPlayer2.getCurrentPosition();
    	}
    	// Example: 7500 ms into a 30000 ms ad gives 0.25, so firstQuartile is sent this tick and
    	// never again for this ad.
    	float percentComplete = currentTime / duration;
    	Log.e("ADSWIZZ", percentComplete + "");
		// The three checks are independent, so if one tick jumps past several marks, each of them
		// is sent in that tick.
		if(percentComplete >= .25 && !ASfirstQuartileSent){
			ASfirstQuartileSent = true;
			sendAWTracking("firstQuartile");
		}
		if(percentComplete >= .5 && !ASmidpointSent){
			ASmidpointSent = true;
			sendAWTracking("midpoint");
		}
		if(percentComplete >= .75 && !ASthirdQartileSent){
			ASthirdQartileSent = true;
			sendAWTracking("thirdQuartile");
		}
		// The next tick is queued only after this one finished its checks.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		    public void run() {
		    	adsWizzHeartbeat();
		    }
		}, 1000);
    }
	
	/**
	 * Returns the channel stored by setChannelID, or the empty string if none was stored.
	 */
	public String getChannelID() {
	 	   SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	 	   return mSharedPref.getString("channelID", "");
	}
	
	/**
	 * Reads the next PLAYLIST entry and starts loading it into the slot named by LOADING_PLAYER.
	 * Songs go through fileCheck, ads through AdsWizz or RunSpot, and a queued second ad through
	 * processAdsWizz. A used-up list triggers a refetch instead. Each task is posted to the main
	 * looper because AsyncTask.execute must be called on the UI thread.
	 */
	void getNextSong() throws IllegalArgumentException, SecurityException, IllegalStateException, IOException, JSONException, ParserConfigurationException, SAXException{
		// These flags are set before the PLAYING and KILLED check, so a skip sees a pending load
		// even when this call returns early.
		gettingNext = true;
		nextReady = false;
		if(!PLAYING || KILLED){
			return;
		}
		nSongRunning = true;
		// Ads never overwrite these placeholders, so setNextMeta skips the track-history post for
		// them.
		NEXT_TID="LOADING";
		NEXT_AID="LOADING";
		if(RESET_PLAYLIST){
			// 40 is past the limit of 29 checked below, so this forces a playlist fetch.
			CURRENTSONG = 40;
			RESET_PLAYLIST = false;
		}
		
		// Entries 0 to 29 are read, then CURRENTSONG reaches 30 and a fresh playlist is fetched,
		// even if PLAYLIST holds more entries.
		if(CURRENTSONG > 29){
			adPosition = 0;
			
			new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                	pTask = new Playlist().execute(COID);
        			acquireWifiLock();
                }
		    });
		}else{
			// A second playable Ad from the last ad reply plays before the next playlist entry.
			// The field is cleared so that ad plays only once.
			if(nextAdsWizzAd != null){
				processAdsWizz(nextAdsWizzAd);
				nextAdsWizzAd = null;
			}else{
				// A playlist with fewer than 30 entries is refetched once it is used up, and no
				// entry is read in this call.
				if(CURRENTSONG >= PLAYLIST.length()){
					adPosition = 0;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
		                public void run() {
		                	pTask = new Playlist().execute(COID);
		        			acquireWifiLock();
		                }
				    });
					return;
				}
				JSONObject song = PLAYLIST.getJSONObject(CURRENTSONG);
				// The index advances before the entry is handled, so a failed load moves on
				// instead of retrying the same entry.
				CURRENTSONG = CURRENTSONG + 1;
				String songTitle= song.getString("title");
				String trackArtist = "";
				if(song.has("track_artist")){
					 trackArtist = song.getString("track_artist");
				}
				
				if(song.has("primary")){
					PRIMARY_CDN = song.getString("primary");
				}else{
					if(PRIMARY_CDN == null){
						PRIMARY_CDN = "http://cdn-primary.example/";
					}
				}
				if(song.has("secondary")){
					SECONDARY_CDN = song.getString("secondary");
				}else{
					if(SECONDARY_CDN == null){
						SECONDARY_CDN = "http://cdn-secondary.example/";
					}
				}
				
				// An entry whose track_artist is targetspot is reported as an unfilled slot and
				// skipped by a recursive call. Several such entries in a row recurse once each.
				if(trackArtist.equals("targetspot")){
		        	adIsPaid = true;
		        	registerAdInventory("targetspot", false);
					getNextSong();
					
				}else if(songTitle.equals("sweeper") || songTitle.equals("runspot") || songTitle.equals("targetspot")){
					if(song.getString("ad_source").equals("adswizz")){
			        	adIsPaid = true;
			        	Log.e("ADSWIZZ", "FOUND ADSWIZZ AD");
			        	final String asURL = song.getString("fn_as");
				        new Handler(Looper.getMainLooper()).post(new Runnable() {
	                        public void run() {
	                        	new AdsWizz().execute(asURL);
	                        	acquireWifiLock();
	                        }
	                    });

			        }else{
						final String url = song.getString("fn");
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								new RunSpot().execute(url);
								acquireWifiLock();
							}
						});
			        }
				}else{
					String trackAlbum = "";
					String trackCover = "none";
					String buyAlbum = "http://www.amazon.com/?_encoding=UTF8&camp=1789&creative=390957&linkCode=ur2&tag=AFFILIATE_TAG";
					// org.json's getJSONObject throws JSONException when the key is missing, which
					// ends this call. The caller catches it.
					JSONObject album = song.getJSONObject("album");
					if(album != null){
						if(album.has("title")){
							trackAlbum = album.getString("title");
						}
						if(album.has("cdcover")){
							trackCover = album.getString("cdcover");
						}else{
							trackCover = "";
						}
						// An asin builds a product link. Otherwise a non-empty buyalbum value is
						// used. Otherwise the default link stays.
						if(album.has("asin")){
							buyAlbum = "http://www.amazon.com/exec/obidos/ASIN/"+album.getString("asin")+"/AFFILIATE_TAG/";
						}else if(album.has("buyalbum")){
							if(!album.getString("buyalbum").equals("")){
								buyAlbum = album.getString("buyalbum");
							}
						}
					}
					String tID;
					String aID= null;
					JSONObject jTID = song.getJSONObject("_id");
					if(jTID != null){
						tID = jTID.getString("$oid");
					}else{
						tID = null;
					}
					JSONObject jAID = song.getJSONObject("artist");
					if(jAID != null){
						aID = jAID.getString("$oid");
					}
					
					// Metadata is only staged in the NEXT_ fields here. The fields other
					// components read change when setNextMeta runs as the player starts.
					NEXT_TID = tID;
					NEXT_AID = aID;
					NEXT_TRACKARTIST = trackArtist;
					NEXT_SONG = song;
					NEXT_TRACKTITLE = songTitle;
					NEXT_TRACKALBUM = trackAlbum;
					NEXT_TRACKCOVER = trackCover;
					NEXT_BUYALBUM = buyAlbum;
					
					// fn is URL-encoded and joined to the primary base with an .m4a suffix. For
					// example, fn "a b" on base B gives B followed by a+b.m4a.
					String fn = URLEncoder.encode(song.getString("fn"), "UTF-8");
					final String fileURL = PRIMARY_CDN+fn+".m4a";
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						  public void run() {
							  new fileCheck().execute(fileURL);
						  }
					});
				}
			}
		}
	}

	/**
	 * Sends a HEAD request for a song URL. If there is no response, or the status is anything but
	 * 200, it swaps the primary base for the secondary one. It then loads the result into the
	 * loading player.
	 */
	public class fileCheck extends AsyncTask<String, String, String> {
		
	      String fileURL = null;
	      // Do the long-running work in here
	      @Override
	      protected String doInBackground(String... params) {
	    	  DefaultHttpClient client = new DefaultHttpClient();
	          fileURL = params[0];
		      HttpHead httpHead = new HttpHead(fileURL);

		      HttpResponse httpResponse = null;

		      try {
		          httpResponse = client.execute(httpHead);

		      } catch (ClientProtocolException e) {
		          e.printStackTrace();
		      } catch (IOException e) {
		          e.printStackTrace();
		      } 
		      if( httpResponse == null ){
		    	  // String.replace swaps every occurrence of PRIMARY_CDN in the URL, using the
		    	  // static bases as they are when the check runs.
		    	  return fileURL.replace(PRIMARY_CDN, SECONDARY_CDN);
		      }
		      if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
		    	  return fileURL.replace(PRIMARY_CDN, SECONDARY_CDN);
		      }
		      return fileURL;
	      }

	      // This is called when doInBackground() is finished
	      @Override
	      public void onPostExecute(String url) {
	          // A result that arrives after a stop or a destroy is dropped, so no player is built
	          // for a session that has ended.
	          if (!PLAYING || KILLED) {
	              return;
	          }
	          try {
				readyNextMediaPlayer(url);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		      
	      }
	}
	
	/**
	 * On gain, full volume is restored and whatever focus loss stopped is resumed. On permanent
	 * loss both players are released. On transient loss playback pauses. On ducking, the playing
	 * volume drops to 10 percent.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		  // Called by the system when the music focus has changed
		  Log.d("ACCURADIO SERVICE", "onAudioFocusChange called");
			
		  switch (focusChange) {
		    case AudioManager.AUDIOFOCUS_GAIN:
		      // resume playback
		    	Log.d("ACCUARDIO SERVICE", "AUDIOFOCUS_GAIN");
			      // Permanent loss has already released both players, so playback restarts from
			      // the next playlist entry, loaded into player 1, instead of resuming.
			      if (mMediaPlayer1 == null && mMediaPlayer2 == null){
			    	  if(PAUSED_BY_SYSTEM){
			    		  PAUSED_BY_SYSTEM = false;
				    		PLAYING_PLAYER = PLAYER1;
		        			LOADING_PLAYER = PLAYER1;
		        			
		        			try {
		        				Log.d("AudioFocusChange", "Calling getNextSong() from AudioFocusChange 1");
								getNextSong();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (ParserConfigurationException e) {
								e.printStackTrace();
							} catch (SAXException e) {
								e.printStackTrace();
							}
			    	  }
			      }
			      else if (mMediaPlayer1 != null) {
			    	  // Only a player that focus loss paused is restarted. A pause made by the
			    	  // user leaves PAUSED_BY_SYSTEM false and is kept.
			    	  if (!mMediaPlayer1.isPlaying() && PLAYING_PLAYER == PLAYER1 && PAUSED_BY_SYSTEM){
			    		  acquireWifiLock();
			    		  PAUSED_BY_SYSTEM = false;
			    		  mMediaPlayer1.start();
			    	  }
			          Log.d("PLAYER VOLUME", "SETTING TO PREVIOUS LEVEL");
			          // Volume is restored on both players, because ducking may have lowered
			          // either one.
			          mMediaPlayer1.setVolume(1.0f, 1.0f);
			          if(mMediaPlayer2 != null){
			        	  mMediaPlayer2.setVolume(1.0f, 1.0f);
			          }
			      }else if(mMediaPlayer2 != null) {
			    	  if (!mMediaPlayer2.isPlaying() && PLAYING_PLAYER == PLAYER2 && PAUSED_BY_SYSTEM){
			    		  acquireWifiLock();
			    		  PAUSED_BY_SYSTEM = false;
			    		  mMediaPlayer2.start();
			    	  }
			          Log.d("PLAYER VOLUME", "SETTING TO PREVIOUS LEVEL");
			          if(mMediaPlayer1 != null){
			        	  mMediaPlayer1.setVolume(1.0f, 1.0f);
			          }
			          mMediaPlayer2.setVolume(1.0f, 1.0f);
			      }
		      
		      break;

		    // Players are released even when they are not playing. PAUSED_BY_SYSTEM is set only if
		    // one was playing, and only that allows a restart when focus returns.
		    case AudioManager.AUDIOFOCUS_LOSS:
		      // Lost focus for an unbounded amount of time. Stop playback and release media player
		    	if (mMediaPlayer1 != null) {
		    		if(mMediaPlayer1.isPlaying()){
		    			mMediaPlayer1.stop();
		    			PAUSED_BY_SYSTEM = true;
		    			releaseHolds();
		    		}
		    		mMediaPlayer1.release();
		        }
		        if (mMediaPlayer2 != null) {
		        	if(mMediaPlayer2.isPlaying()){
		        		mMediaPlayer2.stop();
		        		PAUSED_BY_SYSTEM = true;
		        		releaseHolds();
		        	}
		        	mMediaPlayer2.release();
		        }
		        mMediaPlayer1 = null;
		        mMediaPlayer2 = null;
				// Both tags reset to player 1, so the next readyNextMediaPlayer and onPrepared
				// pair starts playback immediately.
				PLAYING_PLAYER = PLAYER1;
				LOADING_PLAYER = PLAYER1;
		        
		        Intent broadcastIntent = new Intent(
		                "com.example.android.supportv4.STOPPED");
		        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
				
		      break;

		    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		      // Lost focus for a short time, but we have to stop
		      // playback. We don't release the media player because playback
		      // is likely to resume
		    	if (mMediaPlayer1 != null) {
		    		if(mMediaPlayer1.isPlaying()){
		    			mMediaPlayer1.pause();
		    			// Reuses the variable declared under the LOSS case, because all cases of a
		    			// switch share one scope.
		    			broadcastIntent = new Intent(
			                    "com.example.android.supportv4.STOPPED");
			            mLocalBroadcastManager.sendBroadcast(broadcastIntent);
			            PAUSED_BY_SYSTEM = true;
		            	releaseHolds();
		    		}
		        }
		        if (mMediaPlayer2 != null) {
		        	if(mMediaPlayer2.isPlaying()){
		        		mMediaPlayer2.pause();
		    			broadcastIntent = new Intent(
			                    "com.example.android.supportv4.STOPPED");
			            mLocalBroadcastManager.sendBroadcast(broadcastIntent);
		            	PAUSED_BY_SYSTEM = true;
		            	releaseHolds();
		        	}
		        }
		      break;

		    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		      // Lost focus for a short time, but it's ok to keep playing
		      // at an attenuated level
			      Log.d("PLAYER VOLUME", "SETTING TO LOW LEVEL");
		    	  // Only a player that is playing is lowered. Its volume comes back on
		    	  // AUDIOFOCUS_GAIN.
		    	  if (mMediaPlayer1 != null && mMediaPlayer1.isPlaying())
			          mMediaPlayer1.setVolume(0.1f, 0.1f);
		    	  if (mMediaPlayer2 != null && mMediaPlayer2.isPlaying())
			          mMediaPlayer2.setVolume(0.1f, 0.1f);	
		      break;
		  }
	}
	
	/**
	 * Binding is not supported. The service is driven only by start commands and local broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
	
	/**
	 * Hands playback to the other slot: the finished player is released and PLAYING_PLAYER is
	 * flipped. If the other player is prepared, it starts and the next track loads into the freed
	 * slot. If the other player was never created, the next track is loaded into it. If it exists
	 * but is still preparing, onPrepared starts it, because it now holds the playing tag. Skips
	 * and errors also call this.
	 */
	@Override
	public void onCompletion(MediaPlayer mp){
		SKIPPING = false;
		Log.d(TAG, "onCompletionListener called");
		// Sends the complete-event URLs of the ad that just ended. Clearing the flag also ends the
		// heartbeat's polling.
		if(isPlayingAdsWizz){
			sendAWTracking("finish");
			isPlayingAdsWizz = false;
		}
		if(mp == mMediaPlayer1){
			Log.d("onCompletion", "mp is mMediaPlayer1");
			PLAYING_PLAYER = PLAYER2;
			if(mMediaPlayer1 != null){
				Log.d("onCompletion", "mMediaPlayer1 is not null, setting to null");
				mMediaPlayer1.release();
                mMediaPlayer1 = null;
			}
			if(nextReady && mMediaPlayer2 != null){
    			Log.d("onCompletion", "mMediaPlayer2 is ready");
	    		setNextMeta();
	            Log.d("MEDIAPLAYER", "Starting mMediaPlayer2 from onCompletion");
	    		mMediaPlayer2.start();
	    		// The freed slot becomes the loading player for the track after the one now
	    		// starting.
	    		LOADING_PLAYER = PLAYER1;
	    		try {
	    			Log.d("OnCompletion", "Calling getNextSong() from OnCompletion 1");
					getNextSong();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			} else if(!nextReady && mMediaPlayer2 == null){
				Log.e("onCompletion", "mMediaPlayer2 not even called to load a new song, so get a new song now");
				// Loading into the slot that is also the playing tag means onPrepared starts it as
				// soon as it is ready.
				LOADING_PLAYER = PLAYER2;
				try {
					Log.d("OnCompletion", "Calling getNextSong() from OnCompletion 2");
					getNextSong();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			}
			
		}else if(mp == mMediaPlayer2){
			Log.d("onCompletion", "mp is mMediaPlayer2");
			PLAYING_PLAYER = PLAYER1;
			if(mMediaPlayer2 != null){
				Log.d("onCompletion", "mMediaPlayer2 is not null, setting to null");
				mMediaPlayer2.release();
				mMediaPlayer2 = null;
			}
			if(nextReady && mMediaPlayer1 != null){
    			setNextMeta();
	            Log.d("MEDIAPLAYER", "Starting mMediaPlayer1 from onCompletion");
	    		mMediaPlayer1.start();
	    		LOADING_PLAYER = PLAYER2;
	    		try {
	    			Log.d("OnCompletion", "Calling getNextSong() from OnCompletion 3");
					getNextSong();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			} else if(!nextReady && mMediaPlayer1 == null){
				LOADING_PLAYER = PLAYER1;
				Log.e("onCompletion", "mMediaPlayer1 not even called to load a new song, so get a new song now");
				
				try {
					Log.d("OnCompletion", "Calling getNextSong() from OnCompletion 3");
					getNextSong();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
	    		
			}
		}
	}


	/**
	 * Sets up shared state, audio focus, a wake lock, media button routing, the cover loader and
	 * the local command receiver. A start command then chooses the channel.
	 */
	@Override
	public void onCreate(){
		// Cleared before anything else, so async results are accepted from this point on.
		KILLED = false;
		FIRST_RUN = true;
		con = getApplicationContext();
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		
		// The result is not checked, so setup continues whether or not focus was granted.
		requestFocus();
		
		PowerManager pm = (PowerManager) con.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		// This wake lock is held from creation until releaseHolds.
		wakeLock.acquire();
		
		mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
		mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// Routes hardware media buttons to MediaButtonIntentReceiver. onDestroy unregisters it.
		mAudioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
		
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
	    mediaButtonIntent.setComponent(mediaButtonReceiver);
	    addRemoteClient(PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0));

		SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		USERID = mSharedPref.getString("user_id", null);
		CSRF = mSharedPref.getString("csrf", null);
        
        // The static loader is built only once per process and is sized by the screen height.
        if (imageLoader == null){
        	WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		    Display d = w.getDefaultDisplay();
		    
		    Point sizep = new Point();
		    d.getSize(sizep);
		    
		    int screenHeight = sizep.y;
	    	imageLoader = new ImageCoverLoader(getApplicationContext(), R.drawable.emptyart, screenHeight);
        }
        // setup the filter

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telrator.accuradio.playercommand.STOP_PLAYBACK");
        filter.addAction("com.telrator.accuradio.playercommand.SKIP_PLAYBACK");
        filter.addAction("com.telrator.accuradio.playercommand.RESUME_PLAYBACK");
        filter.addAction("com.telrator.accuradio.playercommand.COVER_DOWNLOADED");
        filter.addAction(ADSWIZZ_CLICK);
        filter.addAction("com.telrator.accuradio.playercommand.BIG_PIC_NOTIFICATION");
        // Handles playback commands sent as local broadcasts from within the app.
        mReceiver = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent) {
            	if(intent.getAction().equals("com.telrator.accuradio.playercommand.STOP_PLAYBACK")){
            		Log.d("ACCURADIO SERVICE", "STOP_PLAYBACK called");

                    // Any non-null forceStop makes pauseMusic only pause: it never resumes or
                    // loads anything. Afterwards the notification shows resume instead of pause
                    // and hides skip.
                    String forceStop = intent.getStringExtra("forceStop");

                    if(forceStop == null){Log.d("ACCURADIO SERVICE", "forceStop is null!");}
            		
            		pauseMusic(forceStop);
            		
            		// also we should make the play/pause button visible and invisible
            		if(notification != null && notification.contentView != null){
                        notification.contentView.setViewVisibility(R.id.pausePlayback, View.GONE);
                        notification.contentView.setViewVisibility(R.id.resumePlayback, View.VISIBLE);
                        notification.contentView.setViewVisibility(R.id.skipPlayback, View.INVISIBLE);
                        NotificationManager notifyMNG = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        try{
                        	// NOTIFICATION_ID matches startForeground, so this updates the foreground
                        	// notification in place.
                        	notifyMNG.notify(NOTIFICATION_ID, notification);
                        }catch(NullPointerException e){
                        	Log.e(TAG, e.getLocalizedMessage());
            			}
                    }

            	}else if(intent.getAction().equals("com.telrator.accuradio.playercommand.COVER_DOWNLOADED")){
            		// Only records that the current cover arrived. A repeat start command uses
            		// this to re-send the cover.
            		ART_FETCHED = true;
            		
            	}else if(intent.getAction().equals("com.telrator.accuradio.playercommand.BIG_PIC_NOTIFICATION")){
            		// The sender builds the notification. Here it is only put in the foreground
            		// under NOTIFICATION_ID and kept for later in-place updates.
            		notification = (Notification) intent.getParcelableExtra("notification");
                    try{
                        if(notification != null){
                            startForeground(NOTIFICATION_ID, notification);
                        }
                    }catch (RuntimeException e){
                        Log.e(TAG, e.getLocalizedMessage());
                    }
                }else if(intent.getAction().equals(ADSWIZZ_CLICK)){
            		// Requests every stored click tracking URL of the current ad.
            		sendAWTracking("click");
            		
            	}else if(intent.getAction().equals("com.telrator.accuradio.playercommand.SKIP_PLAYBACK")){
            		Log.d("SKIPPING", "intent fired");
            		// SKIPPING stays true until the next onPrepared, onCompletion or onError, so
            		// repeated taps during a load are ignored.
            		if(!SKIPPING){
            			Log.d("SKIPPING", "We can skip!");
            			SKIPPING = true;
            			// With the title set to loading, the immediate MSG_UPDATE shows Loading...
            			// until setNextMeta publishes the next track.
            			TRACKTITLE="loading";
            			Message msg = mHandler.obtainMessage(MSG_UPDATE);
            			mHandler.sendMessageDelayed(msg, 1);

            			// When the next track is already prepared, a skip is a forced completion:
            			// the current player is paused and passed to onCompletion, which starts
            			// the other player.
            			if(nextReady){
            				Log.d("SKIPPING", "Attempting to seek to end");
	            			if(PLAYING_PLAYER == PLAYER1){
	            				if(mMediaPlayer1 != null){
	            					mMediaPlayer1.pause();
	           						onCompletion(mMediaPlayer1);
	            				}
	            			}else if(PLAYING_PLAYER == PLAYER2){
	            				if(mMediaPlayer2 != null){
	            					mMediaPlayer2.pause();
	            					onCompletion(mMediaPlayer2);
	            				}
	            			}
	            			
            			}else if(gettingNext){
            				Log.d("SKIPPING", "JUST WAITING LALALALAL");
            				if(PLAYING_PLAYER == PLAYER1){
	            				if(mMediaPlayer1 != null){
	            					if(mMediaPlayer1.isPlaying()){
	            						mMediaPlayer1.pause();
	            					}
	            					mMediaPlayer1.release();
	            					mMediaPlayer1 = null;
	            				}
	            			}else if(PLAYING_PLAYER == PLAYER2){
	            				if(mMediaPlayer2 != null){
	            					if(mMediaPlayer2.isPlaying()){
	            						mMediaPlayer2.pause();
	            					}
		           					mMediaPlayer2.release();
		           					mMediaPlayer2 = null;
	            				}
	            			}
            				if(LOADING_PLAYER == PLAYER1){
            					PLAYING_PLAYER = PLAYER1;
            				}else if(LOADING_PLAYER == PLAYER2){
            					PLAYING_PLAYER = PLAYER2;
            				}
            			}else{
            				// When neither case applies, nothing is released and SKIPPING stays
            				// set until a player callback clears it.
            				Log.d("SKIPPING", "HUH?");
            			}
            		}
            	}else if(intent.getAction().equals("com.telrator.accuradio.playercommand.RESUME_PLAYBACK")){
            		Log.d("ACCURADIO SERVICE", "RESUME_PLAYBACK CALLED");
            		
            		// pauseMusic toggles, so this resumes only a current player that is paused
            		// with PAUSED set. With no player at all, it loads the next track.
            		pauseMusic(null);
            		//also we should make the play/pause button visible and invisible
                    if(notification != null && notification.contentView != null){
                        notification.contentView.setViewVisibility(R.id.pausePlayback, View.VISIBLE);
                        notification.contentView.setViewVisibility(R.id.resumePlayback, View.GONE);
                        notification.contentView.setViewVisibility(R.id.skipPlayback, View.VISIBLE);
                        NotificationManager notifyMNG = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        try{
                            notifyMNG.notify(NOTIFICATION_ID, notification);
                        }catch(Exception e){
                            Log.e(TAG, e.getLocalizedMessage());
                        }

                    }
            	}
            	
            }
    	};
    	// Registered with the local broadcast manager, so only broadcasts sent inside this app
    	// arrive.
    	mLocalBroadcastManager.registerReceiver(mReceiver, filter);
	}

	/**
	 * Marks the service as killed before releasing the players, so tasks and prepare callbacks
	 * still in flight discard their work.
	 */
	@Override
	public void onDestroy(){	
		super.onDestroy();

        KILLED = true;
        AndoRunning = false;
		releaseHolds();
		
        if (mMediaPlayer1 != null){
        	if(mMediaPlayer1.isPlaying()){
    			mMediaPlayer1.stop();
    		}
            mMediaPlayer1.release();
        }
        mMediaPlayer1 = null;

		if (mMediaPlayer2 != null){
			if(mMediaPlayer2.isPlaying()){
    			mMediaPlayer2.stop();
    		}
            mMediaPlayer2.release();
        }
        mMediaPlayer2 = null;
        // Undoes the media button and receiver registrations made in onCreate.
        mAudioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        mLocalBroadcastManager.unregisterReceiver(mReceiver);
        
        
        // Clearing PLAYING makes any later getNextSong return at once. Clearing COID means a new
        // start must supply the channel again.
        PLAYING = false;
		COID = null;
		CNAME = null;
		SKIPPING = false;
		FIRST_RUN = false;
		nSongRunning = false;
	}

	/**
	 * Returning false lets MediaPlayer also call onCompletion for the failed player. An error on a
	 * player that is still playing is otherwise ignored. On the loading slot, that player is
	 * released and the next entry is requested into the same slot. On the current slot when it is
	 * not playing, the error is treated as a finished track.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("MEDIA PLAYER ERROR","onError called");
		nSongRunning = false;
		SKIPPING = false;
		if(mp == mMediaPlayer1 && mMediaPlayer1.isPlaying()){
			Log.e("MEDIA PLAYER ERROR","mMediaPlayer1 - everything is ok!");
			return false;
		}else if(mp == mMediaPlayer2 && mMediaPlayer2.isPlaying()){
			Log.e("MEDIA PLAYER ERROR","mMediaPlayer2 - everything is ok!");
			return false;
		}else if(mp == mMediaPlayer1 && PLAYING_PLAYER == PLAYER2){
			Log.e("MEDIA PLAYER ERROR","mMediaPlayer1 - getting the next song");
			nextReady = false;
			LOADING_PLAYER = PLAYER1;
			nextReady = false;
			if(mMediaPlayer1 != null){
				Log.e("onError", "mMediaPlayer1 is not null, setting to null");
				mMediaPlayer1.release();
                mMediaPlayer1 = null;
			}

			try {
				Log.e("ONERROR", "Calling getNextSong() from Error 1");
				getNextSong();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			
		} else if(mp == mMediaPlayer2 && PLAYING_PLAYER == PLAYER1){
			Log.e("MEDIA PLAYER ERROR","mMediaPlayer2 - getting the next song");
			nextReady = false;
			LOADING_PLAYER = PLAYER2;
			nextReady = false;
			if(mMediaPlayer2 != null){
				Log.e("onError", "mMediaPlayer2 is not null, setting to null");
				mMediaPlayer2.release();
				mMediaPlayer2 = null;
			}
			try {
				Log.e("ERROR", "Calling getNextSong() from Error 2");
				getNextSong();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		} else if (PLAYING_PLAYER == PLAYER1 && mp == mMediaPlayer1 ){
			//the current player is having an error, treat it as finished
			Log.e("onError", "Error occurred on current player, mMediaPlayer1.Calling onCompletion");
			onCompletion(mMediaPlayer1);
		}
		else if (PLAYING_PLAYER == PLAYER2 && mp == mMediaPlayer2){
			Log.e("onError", "Error occurred on current player, mMediaPlayer2. Calling onCompletion");
			onCompletion(mMediaPlayer2);
		}
		return false;
	}

	/**
	 * A prepared player in the playing slot starts at once, publishes its metadata and triggers
	 * the load of the following track into the other slot. A prepared loading player only sets
	 * nextReady, so onCompletion can later switch to it.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		nSongRunning = false;
		SKIPPING = false;
		// A prepare that finishes after destroy tears down both players and drops the locks.
		if(KILLED){
			if(mMediaPlayer1 != null){
				mMediaPlayer1.stop();
				mMediaPlayer1.release();
			}
			mMediaPlayer1 = null;
			if(mMediaPlayer2 != null){
				mMediaPlayer2.stop();
				mMediaPlayer2.release();
			}
			mMediaPlayer2 = null;
			releaseHolds();
		}else if(mp == mMediaPlayer1 && PLAYING_PLAYER == PLAYER1){
			acquireWifiLock();
			mp.start();
			// Metadata is published only after audio has started, so the broadcast matches what is
			// audible.
			setNextMeta();
			// The next load goes to the other slot. Its prepare then lands in the final branch and
			// only marks nextReady.
			LOADING_PLAYER = PLAYER2;
			nextReady = false;
			try {
				Log.d("onPrepared", "Calling getNextSong() from onPrepared 1");
				getNextSong();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}else if(mp == mMediaPlayer2 && PLAYING_PLAYER == PLAYER2){
			acquireWifiLock();
			mp.start();
			setNextMeta();
			LOADING_PLAYER = PLAYER1;
			nextReady = false;
			try {
				Log.d("OnPrepared", "Calling getNextSong() from OnPrepared() 1");
				getNextSong();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}else{
			// the player that is not playing has finished preparing the next track
			Log.d("NEXT PLAYER", "IS READY!");
			// gettingNext is cleared here, so a skip from now on takes the forced-completion path.
			nextReady = true;
			gettingNext = false;
		}
	}


	/**
	 * The "nothing" result means no HTTP response or an unparsable body, which leaves PLAYLIST and
	 * CURRENTSONG as they were, and triggers retryPlaylist.
	 */
	public class Playlist extends AsyncTask<String, String, String> {

		/**
		 * Builds the playlist URL from the channel id, user id and optional first artist, and
		 * reads the reply as UTF-8. Unless the service was killed, it then replaces PLAYLIST and
		 * resets CURRENTSONG to 0.
		 */
		@Override
        protected String doInBackground(String... params) {
            // String concatenation writes a null USERID as the text null.
            String playlistURL = "http://www.stream-site.example/playlist/json/"+params[0]+"/?ando=YOUR_ANDO_ID&intro=false&spotschedule=null&u="+USERID;
		    if(FIRST_ARTIST != null){
		    	playlistURL = playlistURL + "&fa="+FIRST_ARTIST;
		    	Log.e("PLAYLIST", "FOUND FIRST ARTIST!");
		    }
		    HttpClient client = new DefaultHttpClient();
		    HttpGet httpget = new HttpGet(playlistURL);
		                
		    HttpResponse response = null;
		    try {
		        response = client.execute(httpget);
		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    // No HTTP response is reported as nothing, which leads onPostExecute to retry.
		    if(response == null){
		    	return "nothing";
		    }
		    
		    InputStream inputStream = null;
	        try {
	            HttpEntity httpEntity = response.getEntity();
	            inputStream = httpEntity.getContent();
	        } catch (IllegalStateException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        StringBuilder stringBuilder = new StringBuilder();
	        char[] buffer = new char[1024];
	        Reader reader = null; 
	        try {
				reader = new InputStreamReader(inputStream, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

	        int read = 0;
	        try {
	            // Appends 1024-character chunks until the reader signals end of stream.
	            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
	                stringBuilder.append(buffer, 0, read);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        
	    	try {
	    		if(isCancelled()){
	    			return "DONE";
	    		}
	    		
	    		if(!KILLED){

		    		// A body that is not a JSON array throws JSONException and yields nothing, so
		    		// PLAYLIST keeps its old entries.
		    		PLAYLIST = new JSONArray(stringBuilder.toString());
		    		CURRENTSONG = 0;
	    		}
			} catch (JSONException e) {
				e.printStackTrace();
				return "nothing";
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
	                
	    	          
	        return "DONE";
		}

		
		/**
		 * On success, resets the retry count, marks playback active and reads the first entry.
		 * After destroy, it only releases the players.
		 */
		@Override
		public void onPostExecute(String result) {
			if(this.isCancelled()){
				return;
			}
			if(!KILLED){
				if(result.equals("nothing")){
					retryPlaylist();
				}else{
					playlist_try = 0;
					// PLAYING must be true before getNextSong runs, because getNextSong returns at
					// once otherwise.
					PLAYING = true;
					
					nSongRunning = false;
					try {
						Log.d("PLAYLIST", "Calling getNextSong() from Playlist 1");
						getNextSong();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					}
				}
			}else{

    			// After destroy, a late playlist reply only releases the players.
    			if(mMediaPlayer1 != null){
    			    mMediaPlayer1.release();
    			    mMediaPlayer1 = null;
    			}
    			if(mMediaPlayer2 != null){
    			    mMediaPlayer2.release();
    			    mMediaPlayer2 = null;
    			}
			}
		}
	}	

	/**
	 * Reads the channel extras. If the same channel is already running, it only re-publishes the
	 * current track and cover. Otherwise it releases both players, resets the slots and fetches a
	 * fresh playlist, restarting the minute AndoTracker timer and scheduling a 20-minute listening
	 * event.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// A null intent, as sent on a sticky restart, carries no channel, so nothing is started.
		if(intent == null){
			return START_NOT_STICKY;
		}
		FIRST_ARTIST = null;
		Bundle bundle = intent.getExtras();
		
		COID = bundle.getString("oid");
		CNAME = bundle.getString("name");
		BRAND_PARAM = bundle.getString("bparam");
		BRAND_NAME = bundle.getString("bname");
		FIRST_ARTIST = bundle.getString("first_artist");
		Random rnd = new Random();
		// nextInt(7990000) gives 0 to 7989999, so the session id runs from 10000 to 7999999.
		AWsessionID = (rnd.nextInt(7990000) + 10000) + "";
		
		Boolean startNew = true;
		// FIRST_RUN is true from onCreate until the first full start, so a newly created service
		// always starts fresh, even when the stored channel matches.
		if(getChannelID().equals(COID)){
			if(!FIRST_RUN){
				startNew = false;
				Message msg = mHandler.obtainMessage(MSG_UPDATE);
        		mHandler.sendMessageDelayed(msg, 1);
				// Re-sends the cover URL so a reopened screen shows the art that was already
				// fetched.
				if(ART_FETCHED){
	            		Intent localIntent = new Intent("com.telrator.accuradio.playercommand.COVER_DOWNLOADED");
		            	localIntent.putExtra("coverURL", TRACKCOVER);
		        		mLocalBroadcastManager.sendBroadcast(localIntent);
            	}
			}
		}
		// A new channel, or the first start after creation, resets both slots to player 1 so the
		// first prepared player starts immediately.
		if(startNew){
			if (mMediaPlayer1 != null){
				mMediaPlayer1.stop();
                mMediaPlayer1.release();
                mMediaPlayer1 = null;
			}
			if (mMediaPlayer2 != null){
				mMediaPlayer2.stop();
				mMediaPlayer2.release();
				mMediaPlayer2 = null;
			}
			PLAYING_PLAYER = PLAYER1;
			LOADING_PLAYER = PLAYER1;
			gettingNext = false;
			nextReady = false;
			FIRST_RUN = false;
			setChannelID(COID);
			adPosition = 0;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                	pTask = new Playlist().execute(COID);
                }
		    });
			// Captured as final so the timer task can use it on the timer's thread.
			final Context mContext = getApplicationContext();
    		AndoRunning = true;
			// A cancelled Timer cannot take new tasks, so a new one is made on each start; the
			// previous start's timer is cancelled first.
			autoUpdate.cancel();
			autoUpdate = new Timer();
			// Starts AndoTracker immediately and then every 60000 ms, until AndoRunning is
			// cleared.
			autoUpdate.schedule(new TimerTask() {
	    	    @Override
	    	    public void run() {
	    	    	if(AndoRunning){
	    	    		new AndoTracker(mContext).execute();
	    	    	}else{
	    	    		cancel();
	    	    	}
	    	    }
	    	}, 0, 60000);
			// Fires once after 1200000 ms, that is 20 minutes. The task cancels itself, so the 10
			// ms period never repeats it.
			eventTwentyMin = new Timer();
	    	eventTwentyMin.schedule(new TimerTask() {
	    	    @Override
	    	    public void run() {
	    	    	Log.d(TAG, "RUNNING 20 MIN EVENT");
	    	    	((AccuRadioApplication) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
	    	    			.setCategory("Player")
	    	    			.setAction("Listened 20 minutes")
	    	    			.build());
	    	    	cancel();
	    	    }
	    	}, 1200000, 10);
		}
		// Asks the system to restart the service after it is killed. The restart delivers a null
		// intent, which the first check handles.
		return START_STICKY;
	}

	
	/**
	 * Toggles playback: it pauses a playing player, or resumes the current player if it is paused.
	 * When neither applies and no forceStop is given, it loads the next track. Player 1 is checked
	 * first, and once it acts, player 2 is skipped.
	 */
	void pauseMusic(String forceStop){
		Log.d("pauseMusic", "pauseMusic fired!");
		Boolean passed = false;
		if (mMediaPlayer1 != null){
			if(mMediaPlayer1.isPlaying()){
				mMediaPlayer1.pause();
				PAUSED = true;
				Intent broadcastIntent = new Intent(
	                    "com.example.android.supportv4.STOPPED");
				// Sets the remote control client to the paused state before the local STOPPED
				// broadcast.
				updateExternal("com.example.android.supportv4.STOPPED");
	            mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	            passed = true;
	            // Locks are dropped while paused and taken again through acquireWifiLock on
	            // resume.
	            releaseHolds();
			}else if(PAUSED && PLAYING_PLAYER == PLAYER1 && forceStop == null){
				acquireWifiLock();
				mMediaPlayer1.start();
				PAUSED = false;
				// Playback resumes in the foreground with the same notification id.
				startForeground(NOTIFICATION_ID, notification);
				Intent broadcastIntent = new Intent(
	                    "com.example.android.supportv4.STARTED");
				updateExternal("com.example.android.supportv4.STARTED");
	            mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	            passed = true;
			}else if(forceStop != null){
				passed = true;
			}
		}
		if(mMediaPlayer2 != null && !passed){
			if(mMediaPlayer2.isPlaying()){
				mMediaPlayer2.pause();
				PAUSED = true;
				Intent broadcastIntent = new Intent(
	                    "com.example.android.supportv4.STOPPED");
				updateExternal("com.example.android.supportv4.STOPPED");
	            mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	            passed = true;
	            releaseHolds();
			}else if(PAUSED && PLAYING_PLAYER == PLAYER2 && forceStop == null){
				acquireWifiLock();
				mMediaPlayer2.start();
				PAUSED = false;
				startForeground(NOTIFICATION_ID, notification);
				Intent broadcastIntent = new Intent(
	                    "com.example.android.supportv4.STARTED");
				updateExternal("com.example.android.supportv4.STARTED");
	            mLocalBroadcastManager.sendBroadcast(broadcastIntent);
	            passed = true;
			}else if(forceStop != null){
				passed = true;
			}
		}
		// Example: with forceStop null and both players null, nothing is handled, so getNextSong
		// loads a track. That is how resuming with no players restarts playback.
		if(!passed){
			try {
				Log.d("PAUSE MUSIC", "Calling getNextSong() from Pause Music 1");
				getNextSong();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * The only message code mHandler handles. Skips, repeat start commands and setNextMeta post
	 * it.
	 */
	static final int MSG_UPDATE = 1;

	/**
	 * A static Handler built with the looper of the thread that loads this class. It turns
	 * MSG_UPDATE into a local UPDATE broadcast of the current track fields.
	 */
	static Handler mHandler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {

	            case MSG_UPDATE:
	            	
	            	Intent localIntent = new Intent("com.example.android.supportv4.UPDATE");
	            	// The runspot and adswizz titles map to a fixed resume message with
	            	// placeholder ids. The loading title maps to a Loading... placeholder. Any
	            	// other title publishes the current track fields.
	            	if(TRACKTITLE != "runspot" && TRACKTITLE != "adswizz"){
	            		if(TRACKTITLE == "loading"){
	            			localIntent.putExtra("title", "Loading...");
			            	localIntent.putExtra("artist", "");
			            	localIntent.putExtra("album", "");
			            	localIntent.putExtra("art", "loading");
			            	localIntent.putExtra("paused", PAUSED);
			            	localIntent.putExtra("buyalbum", "http://www.amazon.com/?_encoding=UTF8&camp=1789&creative=390957&linkCode=ur2&tag=AFFILIATE_TAG");
			            	localIntent.putExtra("tid", "LOADING");
			            	localIntent.putExtra("aid", "LOADING");
            			}else{
	            			localIntent.putExtra("title", TRACKTITLE);
			            	localIntent.putExtra("artist", TRACKARTIST);
			            	localIntent.putExtra("album", TRACKALBUM);
			            	localIntent.putExtra("art", TRACKCOVER);
			            	localIntent.putExtra("paused", PAUSED);
			            	localIntent.putExtra("buyalbum", BUYALBUM);
			            	localIntent.putExtra("tid", TID);
			            	localIntent.putExtra("aid", AID);
            			}
	            	}else{
	            		localIntent.putExtra("title", "Music will resume shortly...");
		            	localIntent.putExtra("artist", "");
		            	localIntent.putExtra("album", "");
		            	localIntent.putExtra("art", "loading");
		            	localIntent.putExtra("paused", PAUSED);
		            	localIntent.putExtra("tid", "LOADING");
		            	localIntent.putExtra("buyalbum", "http://www.amazon.com/?_encoding=UTF8&camp=1789&creative=390957&linkCode=ur2&tag=AFFILIATE_TAG");
		            	localIntent.putExtra("aid", "LOADING");
	            	}
	        		mLocalBroadcastManager.sendBroadcast(localIntent);
	                break;
	            default:
	                super.handleMessage(msg);
	        }
	    }

	};
	
	/**
	 * Requests lasting music-stream focus for this service. It returns true only when the request
	 * is granted.
	 */
	public boolean requestFocus() {
		  // Request audio focus for playback
		  int result = mAudioManager.requestAudioFocus(this,
		    // Use the music stream.
		    AudioManager.STREAM_MUSIC,
		    // Request permanent focus.
		    AudioManager.AUDIOFOCUS_GAIN);
		 
		  return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
		}
	
	/**
	 * Counts a failed playlist fetch. With playlist_try starting at 0, the first two failures
	 * raise it to 1 and 2 and refetch immediately. The third failure reaches 3 and passes
	 * PLAYLIST_FAIL to updateExternal.
	 */
	void retryPlaylist(){
		playlist_try = playlist_try + 1;
		if(playlist_try < 3){
			adPosition = 0;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                	pTask = new Playlist().execute(COID);
        			acquireWifiLock();
                }
		    });
		}else{
			updateExternal("com.example.android.supportv4.PLAYLIST_FAIL");
		}
	}

	/**
	 * Requests an ad XML document for this session and listener, then parses it on the main
	 * thread. The first Ad with a MediaFile plays through processAdsWizz, and the last later
	 * playable Ad is kept in nextAdsWizzAd. With no reply or no playable first Ad, it reports an
	 * unfilled slot and moves to the next entry.
	 */
	public class AdsWizz extends AsyncTask<String, String, String> {

		@Override
        protected String doInBackground(String... params) {
            String adsWizzURL = params[0];
            String andoID;
            Context mContext = getApplicationContext();
            SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	// The stored andoUser value, defaulting to 123, is sent as listenerId.
        	andoID = mSharedPref.getString("andoUser", "123");
        	AdvertisingIdClient.Info adInfo;
        	String failedLookupID;
        	// Failures of the advertising id lookup from Play services or I/O are caught, so the
        	// ad request still goes out.
        	try {
            	adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            	failedLookupID = null;
			} catch (IOException | GooglePlayServicesNotAvailableException | IllegalStateException | GooglePlayServicesRepairableException e) {
				failedLookupID = andoID;
				adInfo = null;
			}
        	if(failedLookupID == null){
        		adInfo.getId();
        	}
            
            HttpClient client = new DefaultHttpClient();
            adsWizzURL = adsWizzURL+"&sessionId="+AWsessionID+"&listenerId="+andoID;
		    // Brackets and braces are percent-encoded because HttpGet builds a java.net.URI, which
		    // rejects them in a query.
		    adsWizzURL = adsWizzURL.replace("[", URLEncoder.encode ( "[" ) );
		    adsWizzURL = adsWizzURL.replace("]", URLEncoder.encode ( "]" ) );
		    adsWizzURL = adsWizzURL.replace("{", URLEncoder.encode ( "{" ) );
		    adsWizzURL = adsWizzURL.replace("}", URLEncoder.encode ( "}" ) );
		    Log.e("ADSWIZZ", adsWizzURL);
		    // A URL containing unpaid marks the ad as unpaid. Any other URL marks it as paid.
		    if(adsWizzURL.contains("unpaid")){
		    	adIsPaid = false;
		    }else{
		    	adIsPaid = true;
		    }
		    HttpGet httpget = new HttpGet(adsWizzURL);
		    
		    HttpResponse response = null;
		    try {
		        response = client.execute(httpget);
		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    
		    InputStream inputStream = null;
			try {
				if(response != null){
					 HttpEntity httpEntity = response.getEntity();
					 inputStream = httpEntity.getContent();
				}else{
					// With no response, an unfilled adswizz slot is reported and the next entry is
					// requested directly from this worker thread.
					nSongRunning = false;
					Log.d("ADSWIZZ", "Calling getNextSong() from AdsWizz 1");
					getNextSong();
					registerAdInventory("adswizz", false);
					 return "DONE";
				}
		       
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
	        StringBuilder stringBuilder = new StringBuilder();
	        char[] buffer = new char[1024];
	        Reader reader = null; 
	        try {
				// A missing body stream also counts as unfilled and moves on.
				if(inputStream != null){
					reader = new InputStreamReader(inputStream, "UTF-8");
				}else{
					nSongRunning = false;
					Log.d("ADSWIZZ", "Calling getNextSong() from adswizz 2");
					getNextSong();
					registerAdInventory("adswizz", false);
					 return "DONE";
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

	        int read = 0;
	        try {
	            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
	                stringBuilder.append(buffer, 0, read);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        
	    	// The reply is handled on the main thread, which also runs the player callbacks and
	    	// skips that release and replace the players and move through the playlist.
	    	new Handler(Looper.getMainLooper()).post(new Runnable() {
	    	public void run() {
	    	try {
	    		if(isCancelled()){
	    			return;
	    		}
	    		if(!KILLED){
	    			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	    			// the ad response is remote, so external entities are not resolved
	    			try {
	    				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    			} catch (ParserConfigurationException e) {
	    				e.printStackTrace();
	    			}
					DocumentBuilder builder;
					Document d = null;
					try {
						builder = domFactory.newDocumentBuilder();
						d = builder.parse(new InputSource(new StringReader(stringBuilder.toString())));
					} catch (Exception e) {
						e.printStackTrace();
					} 
					String AS_MP3_URL_32;
					if(d != null){
						// Only Ad elements are considered. A document without any of them takes
						// the unfilled path.
						NodeList nl = d.getDocumentElement().getElementsByTagName("Ad");
						if(nl.getLength() >= 1){
							for(int i = 0; i<nl.getLength(); i++){
								Log.e("ADSWIZZ", "POTENTIAL AD FOUND");
								Element ele = (Element) nl.item(i);
								AS_MP3_URL_32 = null;
								Boolean hasMP3 = false;
								NodeList mediafiles = ele.getElementsByTagName("MediaFile");
						        if(mediafiles.getLength() >= 1){
						        	for(int j = 0; j<mediafiles.getLength(); j++){
						        		Element em = (Element) mediafiles.item(j);
					        			// If an Ad has several MediaFile elements, the text of the
					        			// last one is kept.
					        			AS_MP3_URL_32 = em.getFirstChild().getNodeValue();
					        			hasMP3 = true;
						        	}
						        }
						        if(hasMP3 && AS_MP3_URL_32 != null){
						        	// Example: with two playable Ads, index 0 starts now and index
						        	// 1 waits in nextAdsWizzAd for the next getNextSong.
						        	if(i == 0){
						        		processAdsWizz(ele);
						        	}else{
						        		nextAdsWizzAd = ele;
						        	}
						        }
						        else{
						        	// Only an unplayable first Ad is reported as unfilled.
						        	// Unplayable later Ads are skipped without a report.
						        	if(i == 0){
							        	nSongRunning = false;
										Log.d("ADSWIZZ", "Calling getNextSong() from adswizz 3");
										getNextSong();
										registerAdInventory("adswizz", false);
						        	}
						        }
							}
						}else{
							// A reply that did not parse, or had no Ad, is reported as unfilled
							// and skipped.
							nSongRunning = false;
							Log.d("ADSWIZZ", "Calling getNextSong() from adswizz 3");
							getNextSong();
							registerAdInventory("adswizz", false);
						}
					}else{
						nSongRunning = false;
						Log.d("ADSWIZZ", "Calling getNextSong() from adswizz 3");
						getNextSong();
						registerAdInventory("adswizz", false);
					}
	    		}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
	    	}
	    	});
	                
	    	          
	        // Returns right after posting, so the parse and the load happen later on the main
	        // thread.
	        return "DONE";
		}
		@Override
		public void onPostExecute(String result) {
			
		}
	}	
	
	/**
	 * Requests ad XML with the client id and picks a MediaFile whose bitrate is 32. That file
	 * loads as the next track, titled runspot. Without one, the task reports an unfilled slot and
	 * moves on.
	 */
	public class RunSpot extends AsyncTask<String, String, String> {

		@Override
        protected String doInBackground(String... params) {
			
            String andoID;
            SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	andoID = mSharedPref.getString("andoUser", "123");
            
            HttpClient client = new DefaultHttpClient();
		    String URL = params[0]+"&UniqueClientID="+andoID;
		    // AdCategory=32 in the URL marks the spot as unpaid, which registerAdInventory reports
		    // as paid=false.
		    if(URL.contains("AdCategory=32")){
		    	adIsPaid = false;
		    }else{
		    	adIsPaid = true;
		    }
		    HttpGet httpget = new HttpGet(URL);
		    
		    HttpResponse response = null;
		    try {
		        response = client.execute(httpget);
		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		    
		    InputStream inputStream = null;
			try {
				if(response != null){
					 HttpEntity httpEntity = response.getEntity();
					 inputStream = httpEntity.getContent();
				}else{
					nSongRunning = false;
					Log.d("RUNSPOT", "Calling getNextSong() from RunSpot 1");
					getNextSong();
					registerAdInventory("runspot", false);
					 return "DONE";
				}
		       
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
	        StringBuilder stringBuilder = new StringBuilder();
	        char[] buffer = new char[1024];
	        Reader reader = null; 
	        try {
				if(inputStream != null){
					reader = new InputStreamReader(inputStream, "UTF-8");
				}else{
					nSongRunning = false;
					Log.d("RUNSPOT", "Calling getNextSong() from RunSpot 2");
					getNextSong();
					registerAdInventory("runspot", false);
					 return "DONE";
				}
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}

	        int read = 0;
	        try {
	            while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
	                stringBuilder.append(buffer, 0, read);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        
	    	// The reply is handled on the main thread, which also runs the player callbacks and
	    	// skips that release and replace the players and move through the playlist.
	    	new Handler(Looper.getMainLooper()).post(new Runnable() {
	    	public void run() {
	    	try {
	    		if(isCancelled()){
	    			return;
	    		}
	    		if(!KILLED){
	    			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	    			// the ad response is remote, so external entities are not resolved
	    			try {
	    				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    			} catch (ParserConfigurationException e) {
	    				e.printStackTrace();
	    			}
					DocumentBuilder builder;
					Document d = null;
					try {
						builder = domFactory.newDocumentBuilder();
						d = builder.parse(new InputSource(new StringReader(stringBuilder.toString())));
					} catch (Exception e) {
						e.printStackTrace();
					} 
					String RUNSPOT_MP3_URL_32 = null;
					Boolean hasMP3 = false;
					if(d != null){
						// A parse failure leaves the document null, which falls through to the
						// unfilled path.
						NodeList nl = d.getDocumentElement().getElementsByTagName("MediaFile");
				        if(nl.getLength() >= 1){
				        	for(int i = 0; i<nl.getLength(); i++){
				        		Element el = (Element) nl.item(i);
				        		// Only bitrate 32 counts. If several match, the last one wins.
				        		if(el.getAttribute("bitrate").equals("32")){
				        			hasMP3 = true;
				        			RUNSPOT_MP3_URL_32 = el.getFirstChild().getNodeValue();
				        		}
				        	}
				        }
					}
					// The title runspot makes setNextMeta and mHandler treat this track as an ad.
					// Staging it before the load keeps the metadata ready for onPrepared.
					if(hasMP3 && RUNSPOT_MP3_URL_32 != null){
						NEXT_TRACKTITLE = "runspot";
						NEXT_TRACKARTIST = "Ad";
			        	readyNextMediaPlayer(RUNSPOT_MP3_URL_32);
			        	registerAdInventory("runspot", true);
					}else{
						nSongRunning = false;
						Log.d("RUNSPOT", "Calling getNextSong() from RunSpot 3");
						getNextSong();
						registerAdInventory("runspot", false);
					}
	    		}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
	    	}
	    	});
	                
	    	          
	        return "DONE";
		}
		
		@Override
		public void onPostExecute(String result) {
	
		}
	}	
	/**
	 * Sends one GET to the given URL and ignores the response and any failure.
	 */
	public class RegisterAdInventory extends AsyncTask<String, String, String> {

		@Override
        protected String doInBackground(String... params) {
            
            HttpClient client = new DefaultHttpClient();
		    String url = params[0];
		    HttpGet httpget = new HttpGet(url);
		    
		    try {
		        client.execute(httpget);
		    } catch (ClientProtocolException e) {
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
	    	            
	        return "DONE";
		}
		
	}	
	
	/**
	 * Clears the previous ad's state, then collects this Ad's MediaFile URL, impression and event
	 * tracking URLs, the companion banner of height 250 with its click-through, and click URLs
	 * with their macros filled. It then loads the media into the loading slot and reports a filled
	 * slot.
	 */
	public void processAdsWizz(Element inVAST) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException{
		resetAdsWizz();
		String boxLink, boxImage, MP3;
		boxLink = "";
		boxImage = "";
		MP3 = "";
		NodeList mp3 = inVAST.getElementsByTagName("MediaFile");
        if(mp3.getLength() >= 1){
        	for(int i = 0; i<mp3.getLength(); i++){
        		Element el = (Element) mp3.item(i);

    			// If there are several MediaFile elements, the last one's text is played.
    			MP3 = el.getFirstChild().getNodeValue();
        	}
        }
        NodeList impressionTags = inVAST.getElementsByTagName("Impression");
		if(impressionTags.getLength() >= 1){
			for(int i = 0; i<impressionTags.getLength(); i++){
				Element el = (Element) impressionTags.item(i);
				String newImp = el.getFirstChild().getNodeValue();
				// Impression URLs go into ASstart, so they are requested together with start
				// events when the ad begins.
				ASstart.add(newImp);
			}
		}
        NodeList trackingTags = inVAST.getElementsByTagName("Tracking");
		if(trackingTags.getLength() >= 1){
			for(int i = 0; i<trackingTags.getLength(); i++){
				Element el = (Element) trackingTags.item(i);
				String newTrack = el.getAttribute("event");
				String URL = el.getFirstChild().getNodeValue();
				if(newTrack.equals("start")){
					ASstart.add(URL);
				}else if(newTrack.equals("firstQuartile")){
					ASfirstQuartile.add(URL);
				}else if(newTrack.equals("midpoint")){
					ASmidpoint.add(URL);
				}else if(newTrack.equals("thirdQuartile")){
					ASthirdQuartile.add(URL);
				}else if(newTrack.equals("complete")){
					AScomplete.add(URL);
				}else{
					// Tracking events other than the five named ones are also sent at start.
					ASstart.add(URL);
				}
			}
		}
		NodeList companions = inVAST.getElementsByTagName("Companion");
		if(companions.getLength() >= 1){
			for(int i = 0; i<companions.getLength();i++){
				Element companion = (Element) companions.item(i);
				// Only a companion of height 250 supplies the banner image and link that
				// ADSWIZZ_UPDATE broadcasts.
				if(companion.getAttribute("height").equals("250")){
					NodeList imagelist = companion.getElementsByTagName("StaticResource");
					if(imagelist.getLength() > 0){
						boxImage = imagelist.item(0).getFirstChild().getNodeValue();
						ASboxImage = boxImage;
					}
					NodeList boxLinks = companion.getElementsByTagName("CompanionClickThrough");
					if(boxLinks != null){
						if(boxLinks.getLength() > 0){
							boxLink = boxLinks.item(0).getFirstChild().getNodeValue();
							ASboxLink = boxLink;
						}
					}
				}
			}
		}
		NodeList clickTracking = inVAST.getElementsByTagName("ClickTracking");
		if(clickTracking.getLength() >= 1){
			for(int i = 0; i<clickTracking.getLength();i++){
				Element clickEl = (Element) clickTracking.item(i);
				if(clickEl.getChildNodes().getLength() >0){
					String clickURL = clickEl.getFirstChild().getNodeValue();
					
					// Macros are filled once, when the ad is processed: [random] with a value from
					// 5000 to 79999, a fixed click position of 150 and 100, and [timestamp] with
					// current milliseconds divided by 1000.
					Random rnd = new Random();
					int rand = rnd.nextInt(75000) + 5000;
					
					long unix = System.currentTimeMillis() / 1000L;
					clickURL = clickURL.replace("[random]", rand+"");
					clickURL = clickURL.replace("[clickX]", "150");
					clickURL = clickURL.replace("[clickY]", "100");
					clickURL = clickURL.replace("[timestamp]", unix+"");
				
					ASclicks.add(clickURL);
				}
			}
		}
		// CustomClick URLs get the same macro filling and join the same click list.
		NodeList AWCTracking = inVAST.getElementsByTagName("CustomClick");
		if(AWCTracking.getLength() >= 1){
			for(int i = 0; i<AWCTracking.getLength();i++){
				Element clickEl = (Element) AWCTracking.item(i);
				if(clickEl.getChildNodes().getLength() >0){
					String clickURL = clickEl.getFirstChild().getNodeValue();
					
					Random rnd = new Random();
					int rand = rnd.nextInt(75000) + 5000;
					
					
					long unix = System.currentTimeMillis() / 1000L;
					clickURL = clickURL.replace("[random]", rand+"");
					clickURL = clickURL.replace("[clickX]", "150");
					clickURL = clickURL.replace("[clickY]", "100");
					clickURL = clickURL.replace("[timestamp]", unix+"");
				
					ASclicks.add(clickURL);
				}
			}
		}
		// The title adswizz makes setNextMeta send start tracking and start the heartbeat when
		// this track begins.
		NEXT_TRACKTITLE = "adswizz";
		NEXT_TRACKARTIST = "Ad";
		readyNextMediaPlayer(MP3);
		registerAdInventory("adswizz", true);
	}
	
	
	/**
	 * Builds a new MediaPlayer in the slot named by LOADING_PLAYER, releasing any old player
	 * there, and registers this service as its listeners. Preparation is asynchronous, and
	 * onPrepared decides whether the player starts now or waits. A tag matching neither slot does
	 * nothing.
	 */
	public void readyNextMediaPlayer(String url) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException{

			if(LOADING_PLAYER == PLAYER1){
				if (mMediaPlayer1 != null){
	                mMediaPlayer1.release();
	                mMediaPlayer1 = null;
				}
				mMediaPlayer1 = new MediaPlayer();
				mMediaPlayer1.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer1.setDataSource(url);
				mMediaPlayer1.setLooping(false);
	            mMediaPlayer1.setOnErrorListener(this);
	            // Keeps the CPU awake while this player plays. This needs the wake lock
	            // permission.
	            mMediaPlayer1.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	            mMediaPlayer1.setOnPreparedListener(this);
	    		mMediaPlayer1.setOnCompletionListener(this);
				mMediaPlayer1.prepareAsync();
			}
			else if(LOADING_PLAYER == PLAYER2){
				if (mMediaPlayer2 != null){
					mMediaPlayer2.release();
					mMediaPlayer2 = null;
				}
				mMediaPlayer2 = new MediaPlayer();
				mMediaPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer2.setDataSource(url);
				mMediaPlayer2.setLooping(false);
	            mMediaPlayer2.setOnErrorListener(this);
	            mMediaPlayer2.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
	            mMediaPlayer2.setOnPreparedListener(this);
	    		mMediaPlayer2.setOnCompletionListener(this);
	    		mMediaPlayer2.prepareAsync();
			}
		
	}

	/**
	 * Raises adPosition and reports one ad slot with its source, paid flag, channel and position.
	 * Example: source runspot with adIsPaid false and filled true, at adPosition 1, sends
	 * paid=false, position=2 and filled=true. Every other source reports paid=true.
	 */
	void registerAdInventory(String source, Boolean filled){
		adPosition = adPosition + 1;
		String filledParam = filled ? "true" : "false";
		final String registerAdInventoryURL = "http://www.stream-site.example/c/m/json/ad/inventory/?source="+source
				+"&paid="+(source.equals("runspot") && !adIsPaid ? "false" : "true")
				+"&coid="+COID+"&andoid=YOUR_ANDO_ID&tsid=null&intro=false&position="+adPosition
				+"&filled="+filledParam+"&a2xfilled=false";
		// Posted to the main looper because this may run on a task's worker thread, and
		// AsyncTask.execute must be called on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				pTask = new RegisterAdInventory().execute(registerAdInventoryURL);
				acquireWifiLock();
			}
		});
	}
	
	/**
	 * Releases the wifi and wake locks and stops the minute timer. Release errors are swallowed,
	 * so this can run when the locks are already free.
	 */
	public void releaseHolds(){
		if(wifiLock != null){
			try{
				wifiLock.release();
			}catch(Throwable th){
				// ignoring this exception, the lock may already be released
			}
		}
		if(wakeLock != null){
			try{
				wakeLock.release();
			}catch(Throwable th){
				// ignoring this exception, the lock may already be released
			}
		}
		// Cancels only autoUpdate. eventTwentyMin keeps its single pending run.
		if(autoUpdate != null){
			try{
				autoUpdate.cancel();
			}catch(Throwable th){
				// ignoring this exception
			}
		}
		AndoRunning = false;
	}
	
	/**
	 * Promotes the staged NEXT_ track to current and broadcasts an UPDATE. It also starts the
	 * blurred cover load, runs AndoTracker and posts listening history for real tracks. For
	 * adswizz ads, it builds an ad notification, sends start tracking, starts the heartbeat and
	 * broadcasts the companion.
	 */
	public void setNextMeta(){
		TID = NEXT_TID;
		AID = NEXT_AID;
		TRACKTITLE = NEXT_TRACKTITLE;
		TRACKARTIST = NEXT_TRACKARTIST;
		TRACKALBUM = NEXT_TRACKALBUM;
		TRACKCOVER = NEXT_TRACKCOVER;
		SONG = NEXT_SONG;
		BUYALBUM = NEXT_BUYALBUM;
		Bundle bundle = new Bundle();
		bundle.putString("oid", COID);
		bundle.putString("name", CNAME);
		bundle.putString("bparam", BRAND_PARAM);
		bundle.putString("bname", BRAND_NAME);
		bundle.putString("first_artist", FIRST_ARTIST);
		
		Intent i = new Intent(getApplicationContext(), Player.class);
		i.putExtras(bundle);
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// A track change clears a pause, because the new player has just been started.
		PAUSED = false;
		Message msg = mHandler.obtainMessage(MSG_UPDATE);
		mHandler.sendMessageDelayed(msg, 1);
		// Cleared so a repeat start command does not re-send the previous track's cover.
		ART_FETCHED = false;
    	// The cover value is appended as it stands to the covers path. For an ad, TRACKCOVER keeps
    	// the previous track's value, because ads never stage a cover.
    	imageLoader.LoadBlurredImage("http://www.stream-site.example/static/images/covers300"+TRACKCOVER);
    	Handler handler = new Handler(Looper.getMainLooper());
		final Context mContext = getApplicationContext();
		handler.post(new Runnable() {
			  public void run() {
			      new AndoTracker(mContext).execute();
			  }
		});
		// Ads and unknown tracks keep the LOADING placeholder or null, so only real tracks post t
		// and c to track history.
		if(TID != null){
			if(!TID.equals("LOADING")){
				new Handler(Looper.getMainLooper()).post(new Runnable() {
	                 public void run() {
	            	 GenericPostRequest postRequest = new GenericPostRequest(getApplicationContext());
             		 postRequest.execute("t="+TID+"&c="+COID, "http://www.stream-site.example/listener/track-history/");
	                 }
				});
			}
		}
    	// Ad titles are set only from the runspot and adswizz literals in RunSpot and
    	// processAdsWizz. Only adswizz ads get tracking and a notification.
    	if(TRACKTITLE == "runspot" || TRACKTITLE == "adswizz"){
    		if(TRACKTITLE == "adswizz"){
    			Bitmap bm = BitmapFactory.decodeResource(con.getResources(), R.drawable.notification);
    	    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, AccuRadioService.class), 0);
    	    	// Only stored in the field. It is shown the next time startForeground or notify
    	    	// uses the field.
    	    	notification = new Notification.Builder(getApplicationContext())
    	    	        .setContentTitle("Music will resume shortly...")
    	    	        .setContentText("")
    	    	        .setOngoing(true)
    	    	        .setContentIntent(pi)
    	    	        .setLargeIcon(bm)
    	    	        .setTicker("Music will resume shortly...")
    	    	        .build();
    	    	// Start tracking is sent before the flag is set, and the heartbeat starts last,
    	    	// because the heartbeat returns at once while isPlayingAdsWizz is false.
    	    	sendAWTracking("start");
    	    	isPlayingAdsWizz = true;
    	    	adsWizzHeartbeat();
    	    	Intent awIntent = new Intent(ADSWIZZ_UPDATE);
            	awIntent.putExtra("ASboxLink", ASboxLink);
            	awIntent.putExtra("ASboxImage", ASboxImage);
    			mLocalBroadcastManager.sendBroadcast(awIntent);
    		}
    	}else{
    		Log.e("ADSWIZZ", "TRACKTITLE: " + TRACKTITLE);
    	}
    	
	    
	}
	
	/**
	 * Gives each ad empty tracking lists, no companion and cleared quartile flags, so no URL
	 * carries over from the previous ad.
	 */
	void resetAdsWizz(){
		ASimpressions = new ArrayList<String>();
		ASclicks = new ArrayList<String>();
		ASstart = new ArrayList<String>();
		ASfirstQuartile = new ArrayList<String>();
		ASmidpoint = new ArrayList<String>();
		ASthirdQuartile = new ArrayList<String>();
		AScomplete = new ArrayList<String>();
		
		ASboxLink  = "";
		ASboxImage  = "";
		
		ASfirstQuartileSent = false;
		ASmidpointSent = false;
		ASthirdQartileSent = false;
	}
	
	/**
	 * Requests every URL stored for the event type, one AdsWizzTracking task per URL posted to the
	 * main looper. The start type also covers impressions, and finish uses the complete list. Any
	 * other type sends nothing.
	 */
	void sendAWTracking(String trackType){
		if(trackType == "start"){
			for(int i = 0;i<ASstart.size();i++){
				final String trackingURL = ASstart.get(i);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
                      public void run() {
                    	  pTask = new AdsWizzTracking().execute(trackingURL);
                      }
				});
			}
		}else if(trackType == "finish"){
			for(int i = 0;i<AScomplete.size();i++){
				final String trackingURL = AScomplete.get(i);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
                      public void run() {
                    	  Log.e("ADSWIZZ", trackingURL);
                    	  pTask = new AdsWizzTracking().execute(trackingURL);
                      }
				});
			}
		}else if(trackType == "firstQuartile"){
			for(int i = 0;i<ASfirstQuartile.size();i++){
				final String trackingURL = ASfirstQuartile.get(i);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
                      public void run() {
                    	  Log.e("ADSWIZZ", trackingURL);
                    	  pTask = new AdsWizzTracking().execute(trackingURL);
                      }
				});
			}
		}else if(trackType == "midpoint"){
			for(int i = 0;i<ASmidpoint.size();i++){
				final String trackingURL = ASmidpoint.get(i);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
                      public void run() {
                    	  Log.e("ADSWIZZ", trackingURL);
                    	  pTask = new AdsWizzTracking().execute(trackingURL);
                      }
				});
			}
		}else if(trackType == "thirdQuartile"){
			for(int i = 0;i<ASthirdQuartile.size();i++){
				final String trackingURL = ASthirdQuartile.get(i);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
                      public void run() {
                    	  Log.e("ADSWIZZ", trackingURL);
                    	  pTask = new AdsWizzTracking().execute(trackingURL);
                      }
				});
			}
		}else if(trackType == "click"){
			for(int i = 0;i<ASclicks.size();i++){
				final String trackingURL = ASclicks.get(i);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
                      public void run() {
                    	  Log.e("ADSWIZZ", trackingURL);
                    	  pTask = new AdsWizzTracking().execute(trackingURL);
                      }
				});
			}
		}
	}
	
	/**
	 * Sends a GET to one tracking URL if URLUtil accepts it. The response is ignored.
	 */
	public class AdsWizzTracking extends AsyncTask<String, String, String> {

		@Override
        protected String doInBackground(String... params) {
            String sendURL = params[0];
		    HttpClient httpClient = new DefaultHttpClient();
		    try {
				// A URL that URLUtil rejects is dropped without any request.
				if(URLUtil.isValidUrl(sendURL)){
				    HttpGet httpGet = new HttpGet(sendURL);
				    httpClient.execute(httpGet);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				// the URL is sent as given: one that is no valid URI, e.g. with an unreplaced
				// [macro], is not sent
				e.printStackTrace();
			}
            
        	return "DONE";
		}
	}
	
	
	/**
	 * The id of the foreground notification, passed to startForeground and notify.
	 */
	static final int NOTIFICATION_ID = 101;

	/**
	 * The STOPPED command sets the remote control client to paused, and any other command sets it
	 * to playing. Below API 14 nothing is changed.
	 */
	void updateExternal(String command){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
	        if(command == "com.example.android.supportv4.STOPPED"){
				myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}else{
				myRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			}
        }
	}
}
